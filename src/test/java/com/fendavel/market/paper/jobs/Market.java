/*
 * Test helper of the job tests: the plug-in, loaded from its plugin.yml on the test class path,
 * running in a stand-in server in a temporary folder and driven by console host lines.
 */
package com.fendavel.market.paper.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.ConsoleHost;

/** A stand-in server with the market plug-in; the test thread runs its ticks. */
final class Market implements AutoCloseable {

    private final Path dir;
    private final ByteArrayOutputStream all = new ByteArrayOutputStream();
    private ConsoleHost host;

    /** Boots a server in {@code dir} with the plug-in enabled. */
    Market(Path dir) throws IOException {
        this.dir = dir;
        start();
    }

    /** Boots the server again on the same folder after a stop or crash. */
    void start() throws IOException {
        host = ConsoleHost.start(dir, Market.class.getClassLoader(),
                new PrintStream(all, true, StandardCharsets.UTF_8));
    }

    /** Runs host lines; returns what they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(host.line(line));
        }
        return out.toString();
    }

    /**
     * Runs one line and asserts that each fragment was printed, waiting up to 5 s more for
     * asynchronous replies; returns what was printed.
     */
    String see(String line, String... fragments) {
        String out = host.line(line);
        for (int i = 0; i < 10 && !containsAll(out, fragments); i++) {
            out += host.line("wait 0.5");
        }
        for (String f : fragments) {
            assertTrue(out.contains(f), "'" + f + "' not printed by '" + line + "':\n" + out);
        }
        return out;
    }

    private static boolean containsAll(String out, String... fragments) {
        for (String f : fragments) {
            if (!out.contains(f)) {
                return false;
            }
        }
        return true;
    }

    /** Everything printed since the first start, log lines included. */
    String log() {
        return all.toString(StandardCharsets.UTF_8);
    }

    /** A file of the plug-in's folder. */
    Path file(String name) {
        return dir.resolve("plugins/FendavelMarket").resolve(name);
    }

    /** Replaces text in one of the plug-in's files; the text must be there. */
    void edit(String name, String from, String to) throws IOException {
        String text = Files.readString(file(name));
        assertTrue(text.contains(from), from + " not in " + name);
        Files.writeString(file(name), text.replace(from, to));
    }

    /** Runs SQL on market.db; returns the first column of the first row of a query, else null. */
    String sql(String statement) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file("market.db"));
                var s = c.createStatement()) {
            if (!s.execute(statement)) {
                return null;
            }
            try (ResultSet r = s.getResultSet()) {
                return r.next() ? r.getString(1) : null;
            }
        }
    }

    /** Stops the server (plug-in disabled, data saved). */
    void stop() {
        host.stop();
    }

    /** Abandons the server without disabling or saving anything. */
    void crash() {
        host.crash();
    }

    /** Whether the market plug-in is enabled. */
    boolean enabled() {
        return host.server().getPluginManager().isPluginEnabled("FendavelMarket");
    }

    @Override
    public void close() {
        if (!host.isStopped()) {
            host.stop();
        }
    }
}
