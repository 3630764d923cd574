package kd.bos.logging;

/**
 * Stand-in for the Cosmic platform's log.
 */
public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void error(String format, Object... args);

    void debug(String msg);

    void debug(String format, Object... args);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
