/*
 * Effect log rules: a line counts only when its CRC matches (corrupted or torn lines are skipped),
 * the last valid outcome of an op wins, and compaction keeps only the chosen ops while appends keep
 * working on the rewritten file.
 */
package com.fendavel.market.core.effect;

import static org.junit.jupiter.api.Assertions.*;

import com.fendavel.market.core.effect.EffectLog.Outcome;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading, CRC checks and compaction of {@link EffectLog}. */
final class EffectLogTest {
    @TempDir
    Path dir;

    private void raw(Path file, String text) throws Exception {
        Files.writeString(file, text, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    @Test // corrupted and torn lines are ignored; the last valid line of an op wins
    void readKeepsLastValidOutcome() throws Exception {
        Path file = dir.resolve("effects.log");
        assertEquals(Map.of(), EffectLog.read(file));
        try (EffectLog log = new EffectLog(file)) {
            log.append("a", Outcome.UNKNOWN);
            log.append("b", Outcome.FAILED);
            log.append("a", Outcome.CONFIRMED);
            log.append("c", Outcome.FAILED);
        }
        String lines = Files.readString(file);
        // flip c's outcome but keep its checksum; then a torn line for b
        raw(file, lines.substring(lines.lastIndexOf("c|")).replace("FAILED", "CONFIRMED"));
        raw(file, "b|CONFIRMED|5a1");
        assertEquals(Map.of("a", Outcome.CONFIRMED, "b", Outcome.FAILED, "c", Outcome.FAILED),
                EffectLog.read(file));
    }

    @Test // compaction drops unwanted ops and the torn tail; later appends are read back
    void compactKeepsOnlyChosenOps() throws Exception {
        Path file = dir.resolve("effects.log");
        try (EffectLog log = new EffectLog(file)) {
            log.append("keep", Outcome.UNKNOWN);
            log.append("drop", Outcome.CONFIRMED);
            log.append("keep", Outcome.CONFIRMED);
            raw(file, "torn|CONF");
            log.compact(Set.of("keep", "absent"));
            assertEquals(Map.of("keep", Outcome.CONFIRMED), EffectLog.read(file));
            log.append("late", Outcome.FAILED);
        }
        assertEquals(Map.of("keep", Outcome.CONFIRMED, "late", Outcome.FAILED), EffectLog.read(file));
        assertEquals(2, Files.readAllLines(file).size());
    }
}
