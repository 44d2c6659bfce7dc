// Stand-in for the Cosmic platform's Log: lines written to stderr with {} filled.
package kd.bos.logging;

public interface Log {

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable e);

    void error(Throwable e);
}
