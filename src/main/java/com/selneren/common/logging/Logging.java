package com.selneren.common.logging;

/**
 * This class is responsible for returning a reference to an appropriate Log provider.
 */
public class Logging {

    /**
     * Flag to indicate whether or not Log4j is available in the current environment.
     */
    private static final boolean isLog4jAvailable;

    /**
     * Set to true if location info should be hidden in the log (class names, line numbers, etc).
     */
    private static boolean isOriginHidden = false;

    static {
        // Log4j support is decided once, at class load, by whether the Log4j 1.x Logger class can
        // be loaded. Every later call depends on this flag.
        boolean log4jAvailable;

        try {
            Class.forName("org.apache.log4j.Logger");
            log4jAvailable = true;
        } catch (ClassNotFoundException cnfe) {
            log4jAvailable = false;
        }

        isLog4jAvailable = log4jAvailable;
    }

    /**
     * Returns a new logger instance with the specified category name.
     *
     * @param  category category for this log.
     * @return           an appropriate Log from the available logging framework.
     */
    public static Log getLog(String category) {
        // A new LogImpl is built on every call. Only the file appender info is cached per
        // category, inside LogImpl.
        return new LogImpl(category);
    }

    /**
     * Returns a new logger instance with category name specified by fully-qualified class name of
     * this class.
     *
     * @param  clazz The class. Its name is used to define the category.
     *
     * @return           an appropriate Log from the available logging framework.
     */
    public static Log getLog(Class clazz) {
        return new LogImpl(clazz.getName());
    }


    /**
     * Returns a new log provider with the specified category name.
     *
     * @param  category category for this log provider.
     * @return           an appropriate LogProvider from the available logging framework.
     */
    static LogProvider getLogProvider(String category) {
        // isOriginHidden is read when the provider is created. Later calls to setIsOriginHidden do
        // not affect providers that already exist.
        if (isLog4jAvailable) {
            return new Log4jProvider(isOriginHidden, category);
        } else {
            throw new IllegalStateException("Logging provider is currently undefined.");
        }
    }

    /**
     * Returns a new log provider with category name specified by fully-qualified class name of
     * this class.
     *
     * @param  isWrapped currently unused
     * @param  clazz The class. Its name is used to define the category.
     *
     * @return           an appropriate LogProvider from the available logging framework.
     */
    public static LogProvider getLogProvider(boolean isWrapped, Class clazz) {
        // isWrapped has no effect on the result.
        return getLogProvider(clazz.getName());
    }

    /**
     * Sets whether or not detailed information about log events (such as class names, file names,
     * and line numbers) should be included in the log. Some log frameworks run
     * considerably slower when this info is included.
     * @param hideOrigin true to omit this info, false to include it.
     */
    public static void setIsOriginHidden(boolean hideOrigin) {
        // This only affects providers created after the call, including those inside LogImpl
        // instances created later. The field is not volatile.
        isOriginHidden = hideOrigin;
    }

    /**
     * Change the log directory. This will only work with Log4J. Because it uses specific Log4J
     * methods. If the Log4j environment is not available, it will throw an IllegalStateException.
     *
     * @param logDirectory new log directory for all log files.
     */
    public static void changeLogDirectory(String logDirectory) {
        if (isLog4jAvailable) {
            Log4jProvider.changeLogDirectory(logDirectory);
        } else {
            throw new IllegalStateException("Logging provider is currently undefined.");
        }
    }

    /**
     * @return maximum amount of storage that will be used for all logs.
     */
    public static long getMaxLogsSize() {
        if (isLog4jAvailable) {
            return Log4jProvider.getMaxLogsSize();
        } else {
            throw new IllegalStateException("Logging provider is currently undefined.");
        }
    }
}
