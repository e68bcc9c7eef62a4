/*
 * Collapses queued notifications into display lines. digest looks up a Rule for each entry by
 * message key and argument count. Entries without a usable rule each become their own line. The
 * others are grouped under the key plus their non-summed arguments, and their summed positions are
 * added with overflow checking. Lines keep the order in which each group first appeared.
 */
package com.fendavel.market.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges queued notifications into lines fit to show one player.
 *
 * Entries with the same key and the same non-summed arguments are merged into one
 * line, whose summed arguments are added up and which lists the ids of every entry
 * it covers. Keys without a known rule merge only when they carry no arguments.
 */
public final class NotificationDigest {

    /** One queued notification. */
    public record Entry(long id, String key, List<Long> args) {
        public Entry {
            args = List.copyOf(args);
        }
    }

    /** One line to show: the message key, its merged arguments, the ids it covers. */
    public record Line(String key, List<Long> args, List<Long> ids) {
        public Line {
            args = List.copyOf(args);
            ids = List.copyOf(ids);
        }
    }

    private NotificationDigest() {
    }

    /** Groups the entries into display lines, in the order each group first appears. */
    public static List<Line> digest(List<Entry> entries) {
        List<Group> groups = new ArrayList<>();
        // Maps a group key to the group still taking entries for it; the lists compare by content,
        // so equal Long arguments find the same group.
        Map<List<Object>, Group> open = new HashMap<>();
        for (Entry e : entries) {
            Rule rule = ruleFor(e);
            if (rule == null) {
                groups.add(new Group(e));
                continue;
            }
            List<Object> key = rule.groupKey(e);
            Group g = open.get(key);
            // When adding would overflow a summed value, a new group starts and replaces the old
            // one in the map. Later matching entries join the new group, so two lines with the
            // same key can appear.
            if (g == null || !g.tryAdd(e, rule.sums())) {
                Group fresh = new Group(e);
                groups.add(fresh);
                open.put(key, fresh);
            }
        }
        // For sold entries with args [5, 10, 7] and [5, 3, 7], the result is one line with args
        // [5, 13, 7] and both ids.
        return groups.stream().map(Group::toLine).toList();
    }

    /** The expected argument count and which positions are summed; the other positions form the group key. */
    private record Rule(int arity, Set<Integer> sums) {
        Rule(int arity, Integer... sums) {
            this(arity, Set.of(sums));
        }

        List<Object> groupKey(Entry e) {
            List<Object> key = new ArrayList<>();
            key.add(e.key());
            // Summed positions are left out of the key, so differing summed values never split a
            // group.
            for (int i = 0; i < e.args().size(); i++) {
                if (!sums.contains(i)) {
                    key.add(e.args().get(i));
                }
            }
            return key;
        }
    }

    private static Rule ruleFor(Entry e) {
        Rule rule = knownRule(e.key());
        if (rule == null) {
            // An unknown key with no arguments has nothing to sum and can always merge.
            rule = e.args().isEmpty() ? new Rule(0) : null;
        }
        // A known key with the wrong argument count, or an unknown key that has arguments, gets no
        // rule and is shown on its own line.
        return rule != null && rule.arity() == e.args().size() ? rule : null;
    }

    private static Rule knownRule(String key) {
        return switch (key) {
            // In each rule the first number is the argument count and the rest are the summed
            // positions.
            case "notify.trade.sold", "notify.trade.bought" -> new Rule(3, 1);
            case "notify.trade.sold-taxed" -> new Rule(4, 1, 3);
            case "notify.order.cancelled", "notify.order.expired", "notify.recovery.items" -> new Rule(2, 1);
            case "notify.recovery.refund" -> new Rule(1, 0);
            default -> null;
        };
    }

    /** True when the key has no known rule, or the argument count matches the one its rule expects. */
    public static boolean hasExpectedArgs(String key, List<Long> args) {
        Rule rule = knownRule(key);
        // Unknown keys pass whatever their arguments, although digest merges them only when they
        // have none.
        return rule == null || rule.arity() == args.size();
    }

    private static final class Group {
        private final String key;
        private final List<Long> args;
        private final List<Long> ids = new ArrayList<>();

        Group(Entry first) {
            this.key = first.key();
            this.args = new ArrayList<>(first.args());
            ids.add(first.id());
        }

        /** Adds the entry if its summed values stay within the number range; otherwise nothing changes. */
        boolean tryAdd(Entry e, Set<Integer> sums) {
            // All sums are computed on a copy first, so an overflow at any position leaves the
            // group's arguments and ids unchanged.
            List<Long> candidate = new ArrayList<>(args);
            try {
                for (int i : sums) {
                    candidate.set(i, Math.addExact(args.get(i), e.args().get(i)));
                }
            } catch (ArithmeticException overflow) {
                return false;
            }
            for (int i : sums) {
                args.set(i, candidate.get(i));
            }
            ids.add(e.id());
            return true;
        }

        Line toLine() {
            return new Line(key, args, ids);
        }
    }
}
