/*
 * Stand-in server part: the one place everything printed goes through. Lines go to the host's
 * PrintStream (thread-safe) and, while a host line is being handled, into a capture buffer so
 * in-process callers get back what was printed. Also makes the loggers of the server and the
 * plug-ins, which print one line per record as "[<name>] <LEVEL>: <message>" plus the stack trace.
 */
package standin;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** The stand-in server's printer. */
public final class Output {

    private final PrintStream out;
    private StringBuilder capture;

    /** Prints to {@code out}. */
    public Output(PrintStream out) {
        this.out = out;
    }

    /** Prints one line (a text with line breaks prints several). */
    public synchronized void line(String text) {
        out.println(text);
        out.flush();
        if (capture != null) {
            capture.append(text).append('\n');
        }
    }

    /** Starts recording what is printed. */
    synchronized void startCapture() {
        capture = new StringBuilder();
    }

    /** Stops recording and returns what was printed since startCapture. */
    synchronized String endCapture() {
        String text = capture == null ? "" : capture.toString();
        capture = null;
        return text;
    }

    /** A logger that prints through this output, not registered with the LogManager. */
    Logger logger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new LineHandler(name));
        return logger;
    }

    /** Prints "[name] LEVEL: message" and the stack trace of the record's throwable. */
    private final class LineHandler extends Handler {

        private final String name;
        private final SimpleFormatter formatter = new SimpleFormatter();

        LineHandler(String name) {
            this.name = name;
        }

        @Override
        public void publish(LogRecord record) {
            StringBuilder text = new StringBuilder("[").append(name).append("] ")
                    .append(record.getLevel().getName()).append(": ")
                    .append(formatter.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                text.append('\n').append(trace.toString().stripTrailing());
            }
            line(text.toString());
        }

        @Override
        public void flush() {
            out.flush();
        }

        @Override
        public void close() {
        }
    }
}
