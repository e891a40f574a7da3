// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void debug(String message);

    void debug(String message, Throwable e);

    void info(String message);

    void info(String message, Object arg);

    void warn(String message);

    void warn(Throwable e);

    /** A warning whose message is a format of the arguments. */
    void warn(String format, Object... args);

    void error(String message);

    void error(String message, Throwable e);
}
