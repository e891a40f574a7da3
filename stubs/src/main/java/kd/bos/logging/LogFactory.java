// Stand-in for the host platform: loggers that write warnings and errors to standard error; the errors
// of a run are also kept (first line each) for the launcher to print.
package kd.bos.logging;

import java.util.ArrayList;
import java.util.List;

public class LogFactory {
    private static final List<String> ERRORS = new ArrayList<>();

    /** The errors logged in this run, the first line of each. */
    public static List<String> getErrors() {
        return ERRORS;
    }

    /** Forgets the errors, for a new run. */
    public static void reset() {
        ERRORS.clear();
    }

    private static void keep(String name, String message) {
        ERRORS.add(name + ": " + (message == null ? null : message.split("\\R", 2)[0]));
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(final String name) {
        return new Log() {
            public void debug(String message) {
            }

            public void info(String message) {
            }

            public void info(String message, Object arg) {
            }

            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void warn(Throwable e) {
                System.err.println("WARN " + name + ": " + e);
            }

            public void warn(String message, Object... args) {
                System.err.println("WARN " + name + ": " + message + " " + java.util.Arrays.toString(args));
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
                keep(name, message);
            }

            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + ": " + message + " " + e);
                keep(name, message + " " + e);
            }
        };
    }
}
