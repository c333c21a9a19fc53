package com.selneren.common.logging;

/**
 * Provider of the underlying logging framework, wrapped by {@link LogImpl}.
 */
public interface LogProvider {

    /**
     * @return info about the file appender used by this category; never null.
     */
    FileAppenderInfo getFileAppenderInfo();

    boolean isDebugEnabled();

    boolean isErrorEnabled();

    boolean isFatalEnabled();

    boolean isInfoEnabled();

    boolean isTraceEnabled();

    boolean isWarnEnabled();

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(Object message);

    void error(String message, Throwable t);

    void fatal(String message);

    void fatal(String message, Throwable t);

    void trace(String message);

    void trace(String message, Throwable t);

    /**
     * Sets the level of the logger that owns the file appender.
     *
     * @param level level name
     */
    void setLevel(String level);

    /**
     * @return the level of the logger that owns the file appender; never null.
     */
    String getLevel();

    /**
     * @return the level of this category, or null if it is inherited.
     */
    String getCurrentLevel();

    /**
     * Sets the level of this category.
     *
     * @param level level name
     */
    void setCurrentLevel(String level);

    /**
     * Attach console log appender to this logger.
     */
    void enableConsoleLogging();
}
