// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void debug(String message);

    void info(String message);

    void info(String message, Object arg);

    void warn(String message);

    void warn(Throwable e);

    /** A warning whose message has arguments (shown after it). */
    void warn(String message, Object... args);

    void error(String message);

    void error(String message, Throwable e);
}
