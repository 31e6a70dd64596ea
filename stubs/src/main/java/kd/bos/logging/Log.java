// Stand-in for the Kingdee Cosmic platform (kd.bos): a logger; "{}" placeholders take the arguments in order, a trailing Throwable is printed with its stack.
package kd.bos.logging;

public interface Log {
    boolean isInfoEnabled();

    void debug(String msg);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
