/*
 * Stateless helpers and a thread-safe cooldown table that decide which mailbox rows the
 * auto-collect worker takes and when a player may be tried again.
 */
package com.fendavel.market.paper;

import com.fendavel.market.core.storage.jdbc.JdbcJournal;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pure policies of the auto-collect worker. {@link #pick} selects only available money
 * rows.
 */
public final class AutoCollectPolicy {

  private AutoCollectPolicy() {}

  /** Returns at most {@code max} available money rows, in input order. */
  public static List<JdbcJournal.MailboxRow> pick(List<JdbcJournal.MailboxRow> rows, int max) {
    // The constant-first equals calls treat a null kind or status as no match.
    return rows.stream()
        .filter(r -> "MONEY".equals(r.kind()) && "AVAILABLE".equals(r.status()))
        .limit(max)
        .toList();
  }

  /** Per-player cooldown after a failed attempt. */
  public static final class Backoff {

    private final long waitMillis;
    private final Map<UUID, Long> until = new ConcurrentHashMap<>();

    public Backoff(long waitMillis) {
      this.waitMillis = waitMillis;
    }

    public boolean ready(UUID player, long now) {
      Long u = until.get(player);
      // Example with waitMillis 30000: failed at 1000 stores 31000, so ready is false at 30999 and
      // true from 31000 on. An entry stays until forget removes it.
      return u == null || now >= u;
    }

    public void failed(UUID player, long now) {
      until.put(player, now + waitMillis);
    }

    public void forget(UUID player) {
      until.remove(player);
    }
  }
}
