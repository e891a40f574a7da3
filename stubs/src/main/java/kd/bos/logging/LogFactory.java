// Stand-in for the host platform: loggers that write warnings and errors to standard error.
package kd.bos.logging;

public class LogFactory {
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

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + ": " + message + " " + e);
            }
        };
    }
}
