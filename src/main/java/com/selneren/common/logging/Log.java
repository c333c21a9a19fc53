package com.selneren.common.logging;

/**
 * Log used by the installer classes. Obtained from {@link Logging#getLog(Class)}.
 * Messages with parameters are formatted with {@link java.text.MessageFormat}.
 */
public interface Log {
    /**
     * @return true if the debug level is enabled for this log.
     */
    boolean isDebugEnabled();

    /**
     * @return true if the error level is enabled for this log.
     */
    boolean isErrorEnabled();

    /**
     * @return true if the fatal level is enabled for this log.
     */
    boolean isFatalEnabled();

    /**
     * @return true if the info level is enabled for this log.
     */
    boolean isInfoEnabled();

    /**
     * @return true if the trace level is enabled for this log.
     */
    boolean isTraceEnabled();

    /**
     * @return true if the warn level is enabled for this log.
     */
    boolean isWarnEnabled();

    /**
     * Logs a message at the debug level.
     *
     * @param m message to log
     */
    void debug(String m);

    /**
     * Logs a message with one parameter at the debug level.
     *
     * @param message message to log
     * @param param parameter inserted in the message
     */
    void debug(String message, Object param);

    /**
     * Logs a message with parameters at the debug level.
     *
     * @param message message to log
     * @param params parameters inserted in the message
     */
    void debug(String message, Object[] params);

    /**
     * Logs a throwable at the debug level.
     *
     * @param t throwable to log
     */
    void debug(Throwable t);

    /**
     * Logs a message and a throwable at the debug level.
     *
     * @param m message to log
     * @param t throwable to log
     */
    void debug(String m, Throwable t);

    /**
     * Logs a message with parameters and a throwable at the debug level.
     *
     * @param message message to log
     * @param t throwable to log
     * @param params parameters inserted in the message
     */
    void debug(String message, Throwable t, Object[] params);

    /**
     * Logs a message at the error level.
     *
     * @param m message to log
     */
    void error(String m);

    /**
     * Logs a message with one parameter at the error level.
     *
     * @param message message to log
     * @param param parameter inserted in the message
     */
    void error(String message, Object param);

    /**
     * Logs a message with parameters at the error level.
     *
     * @param message message to log
     * @param params parameters inserted in the message
     */
    void error(String message, Object[] params);

    /**
     * Logs a throwable at the error level.
     *
     * @param t throwable to log
     */
    void error(Throwable t);

    /**
     * Logs a message and a throwable at the error level.
     *
     * @param m message to log
     * @param t throwable to log
     */
    void error(String m, Throwable t);

    /**
     * Logs a message with parameters and a throwable at the error level.
     *
     * @param message message to log
     * @param t throwable to log
     * @param params parameters inserted in the message
     */
    void error(String message, Throwable t, Object[] params);

    /**
     * Logs a message at the fatal level.
     *
     * @param m message to log
     */
    void fatal(String m);

    /**
     * Logs a message with one parameter at the fatal level.
     *
     * @param message message to log
     * @param param parameter inserted in the message
     */
    void fatal(String message, Object param);

    /**
     * Logs a message with parameters at the fatal level.
     *
     * @param message message to log
     * @param params parameters inserted in the message
     */
    void fatal(String message, Object[] params);

    /**
     * Logs a throwable at the fatal level.
     *
     * @param t throwable to log
     */
    void fatal(Throwable t);

    /**
     * Logs a message and a throwable at the fatal level.
     *
     * @param m message to log
     * @param t throwable to log
     */
    void fatal(String m, Throwable t);

    /**
     * Logs a message with parameters and a throwable at the fatal level.
     *
     * @param message message to log
     * @param t throwable to log
     * @param params parameters inserted in the message
     */
    void fatal(String message, Throwable t, Object[] params);

    /**
     * Logs a message at the info level.
     *
     * @param m message to log
     */
    void info(String m);

    /**
     * Logs a message with one parameter at the info level.
     *
     * @param message message to log
     * @param param parameter inserted in the message
     */
    void info(String message, Object param);

    /**
     * Logs a message with parameters at the info level.
     *
     * @param message message to log
     * @param params parameters inserted in the message
     */
    void info(String message, Object[] params);

    /**
     * Logs a throwable at the info level.
     *
     * @param t throwable to log
     */
    void info(Throwable t);

    /**
     * Logs a message and a throwable at the info level.
     *
     * @param m message to log
     * @param t throwable to log
     */
    void info(String m, Throwable t);

    /**
     * Logs a message with parameters and a throwable at the info level.
     *
     * @param message message to log
     * @param t throwable to log
     * @param params parameters inserted in the message
     */
    void info(String message, Throwable t, Object[] params);

    /**
     * Logs a message at the trace level.
     *
     * @param m message to log
     */
    void trace(String m);

    /**
     * Logs a message with one parameter at the trace level.
     *
     * @param message message to log
     * @param param parameter inserted in the message
     */
    void trace(String message, Object param);

    /**
     * Logs a message with parameters at the trace level.
     *
     * @param message message to log
     * @param params parameters inserted in the message
     */
    void trace(String message, Object[] params);

    /**
     * Logs a throwable at the trace level.
     *
     * @param t throwable to log
     */
    void trace(Throwable t);

    /**
     * Logs a message and a throwable at the trace level.
     *
     * @param m message to log
     * @param t throwable to log
     */
    void trace(String m, Throwable t);

    /**
     * Logs a message with parameters and a throwable at the trace level.
     *
     * @param message message to log
     * @param t throwable to log
     * @param params parameters inserted in the message
     */
    void trace(String message, Throwable t, Object[] params);

    /**
     * Logs a message at the warn level.
     *
     * @param m message to log
     */
    void warn(String m);

    /**
     * Logs a message with one parameter at the warn level.
     *
     * @param message message to log
     * @param param parameter inserted in the message
     */
    void warn(String message, Object param);

    /**
     * Logs a message with parameters at the warn level.
     *
     * @param message message to log
     * @param params parameters inserted in the message
     */
    void warn(String message, Object[] params);

    /**
     * Logs a throwable at the warn level.
     *
     * @param t throwable to log
     */
    void warn(Throwable t);

    /**
     * Logs a message and a throwable at the warn level.
     *
     * @param m message to log
     * @param t throwable to log
     */
    void warn(String m, Throwable t);

    /**
     * Logs a message with parameters and a throwable at the warn level.
     *
     * @param message message to log
     * @param t throwable to log
     * @param params parameters inserted in the message
     */
    void warn(String message, Throwable t, Object[] params);

    /**
     * Sets the level of the logger that owns the file appender.
     *
     * @param logLevel level name
     */
    void setLevel(String logLevel);

    /**
     * @return the level of the logger that owns the file appender.
     */
    String getLevel();

    /**
     * @return the currently active level of this category.
     */
    String getCurrentLevel();

    /**
     * Sets the level of this category.
     *
     * @param logLevel level name
     */
    void setCurrentLevel(String logLevel);

    /**
     * Attach console log appender to this logger.
     */
    void enableConsoleLogging();
}
