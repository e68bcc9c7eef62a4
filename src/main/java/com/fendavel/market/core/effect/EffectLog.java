/*
 * Durable log of per-operation outcomes, one line per append in the form opId|OUTCOME|crc, where
 * crc is eight hex digits of CRC32 over the first two fields. append writes and forces each line
 * before returning. read parses a file and keeps the last valid outcome per opId. compact rewrites
 * the file with only the chosen operations, via a temporary file. Instance methods share the
 * object's lock, so appends wait during compaction and then go to the reopened file.
 */
package com.fendavel.market.core.effect;

import com.fendavel.market.core.storage.StorageException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Log wyników efektów zewnętrznych per operacja: dla każdego opId jedna
 * linia z outcome ({@code CONFIRMED/FAILED/UNKNOWN}) i sumą CRC32.
 */
public final class EffectLog implements AutoCloseable {

    private final Path file;
    /**
     * Not final because compact closes it and reopens the replaced file.
     */
    private FileChannel channel;

    /** Wynik efektu wobec dostawcy. */
    public enum Outcome {
        CONFIRMED,
        FAILED,
        UNKNOWN
    }

    /**
     * Otwiera (tworzy jeśli brak) log efektów.
     *
     * @param file ścieżka pliku logu
     */
    public EffectLog(Path file) {
        this.file = file;
        this.channel = open(file);
    }

    private static FileChannel open(Path file) {
        try {
            // APPEND puts every write at the end, so existing lines are never overwritten.
            return FileChannel.open(file,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new StorageException("cannot open effect log " + file, e);
        }
    }

    /**
     * Dopisuje i utrwala na dysku outcome operacji.
     *
     * @param opId id operacji
     * @param outcome wynik operacji wobec dostawcy
     */
    public synchronized void append(String opId, Outcome outcome) {
        try {
            channel.write(ByteBuffer.wrap(line(opId, outcome).getBytes(StandardCharsets.UTF_8)));
            // force(true) flushes content and metadata to storage before append returns.
            channel.force(true);
        } catch (IOException e) {
            throw new StorageException("cannot write effect log", e);
        }
    }

    /**
     * Wczytuje wszystkie poprawne linie (zgodne CRC). Ostatni outcome per
     * opId wygrywa.
     *
     * @param file ścieżka logu
     * @return outcome per opId
     */
    public static Map<String, Outcome> read(Path file) {
        Map<String, Outcome> out = new HashMap<>();
        // A missing file reads as no outcomes rather than an error.
        if (!Files.exists(file)) {
            return out;
        }
        try {
            for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] p = raw.split("\\|");
                // Lines cut short or corrupted fail the length or CRC test and are skipped. An
                // opId containing '|' splits into more than three parts and is dropped too.
                // Because put overwrites, a later valid line replaces earlier ones for the same
                // opId.
                if (p.length == 3 && crc(p[0] + "|" + p[1]).equals(p[2])) {
                    try {
                        out.put(p[0], Outcome.valueOf(p[1]));
                    } catch (IllegalArgumentException ignore) {
                        // Nieznany outcome, ignorowany.
                    }
                }
            }
            return out;
        } catch (IOException e) {
            throw new StorageException("cannot read effect log " + file, e);
        }
    }

    /**
     * Przepisuje log, zachowując tylko ostatni outcome operacji z
     * {@code keep}. Nowa zawartość trafia do pliku tymczasowego, który
     * następnie zastępuje log.
     *
     * @param keep opId operacji do zachowania
     */
    public synchronized void compact(Set<String> keep) {
        // Holding the same lock as append means no line is being written while the file is read.
        Map<String, Outcome> current = read(file);
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            StringBuilder sb = new StringBuilder();
            // The rewritten order follows HashMap iteration; each kept opId appears once.
            current.forEach((op, outcome) -> {
                if (keep.contains(op)) {
                    sb.append(line(op, outcome));
                }
            });
            try (FileChannel out = FileChannel.open(tmp,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                out.write(ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.UTF_8)));
                // The temp file is forced before the move, so the renamed log already holds its
                // data on storage.
                out.force(true);
            }
            // The old channel still refers to the replaced file, so it is closed here and a new
            // one is opened after the move.
            channel.close();
            try {
                // The atomic rename means the path holds either the old log or the new one. The
                // plain replace is the fallback where the file system cannot rename atomically.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            this.channel = open(file);
        } catch (IOException e) {
            throw new StorageException("cannot compact effect log", e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            channel.close();
        } catch (IOException e) {
            throw new StorageException("cannot close effect log", e);
        }
    }

    private static String line(String opId, Outcome outcome) {
        String body = opId + "|" + outcome.name();
        return body + "|" + crc(body) + "\n";
    }

    private static String crc(String body) {
        CRC32 c = new CRC32();
        c.update(body.getBytes(StandardCharsets.UTF_8));
        // Zero-padded to eight digits with Locale.ROOT, so the text matches what read recomputes.
        return String.format(Locale.ROOT, "%08x", c.getValue());
    }
}
