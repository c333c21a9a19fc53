package com.selneren.common.logging;

import com.selneren.common.exception.DatabaseErrorException;
import com.selneren.common.exception.UnknownPlatformException;
import com.selneren.common.utils.UniqueObjects;
import com.selneren.db.MvDataSource;
import com.selneren.utils.MvEnvFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of {@link com.selneren.common.logging.Log}.
 */
public class LogImpl implements Log {
    /**
     * Instance of logger.
     */
    private LogProvider log;

    /**
     * Level of logging. Is synchronized between logger and database.
     */
    private LogLevel logLevel;

    /**
     * Lock for synchronization of defined logging level for {@link #getLogLevel()}.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * Info about file of file appender.
     */
    private FileAppenderInfo fileAppenderInfo;

    /**
     * Period of time to refresh defined logging level.
     */
    private static final int REFRESH_TIME = 1000 * 60; // = 1 min.

    /**
     * Const of Oracle's error "Preference not found".
     */
    private static final int PREFERENCE_NOT_FOUND_ERROR = 20901;

    /**
     * Mapping of file names to preference names for get defining logging level.
     */
    private static final Map<String, String> fileNameToPreferenceMap = new HashMap<String, String>();

    /**
     * Cache of logging level for preference name.
     */
    private static final Map<String, LogLevel> preferenceToLogLevelMap = new HashMap<String, LogLevel>();

    /**
     * Cache of file appenders for categories.
     */
    private static final Map<String, FileAppenderInfo> fileAppenderInfoMap = new ConcurrentHashMap<String, FileAppenderInfo>();

    /**
     * This map contains unique file appenders. It is necessary for considering of setting current level by category.
     */
    private static final UniqueObjects<FileAppenderInfo> uniqueFileAppenders = new UniqueObjects<FileAppenderInfo>();

    /**
     * List of log files that should be ignored. Log files aren't mapped to preference yet.
     */
    private static final Collection<String> ignoredLogFiles;

    static {
        // Several files map to the same preference (both corda-server files, the four usermgmt
        // files, hotsync.log with analytics-markview.log). Loggers of those files therefore share
        // one cached LogLevel entry and one refresh schedule. Keys are bare file names, exactly as
        // the provider reports them. The map is only written here, so later reads need no lock.
        fileNameToPreferenceMap.put("about-service.log",               "ABOUT_SERVICE_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("analytics-markview.log",          "ANALYTICS_MARKVIEW_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("corda-server.log",                "CORDA_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("corda-server-access.log",         "CORDA_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("docserver.log",                   "DOCSERVER_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("erp-oracle.log",                  "ERP_ORACLE_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("erp-services.log",                "MVERP_SERVICE_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("hotsync.log",                     "ANALYTICS_MARKVIEW_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("migration.log",                   "MIGRATION_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("mobile.log",                      "MOBILE_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("mvac-analytics-actionable.log",   "ANALYTICS_ACTIONABLE_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("mvac-analytics-core.log",         "ANALYTICS_CORE_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("mvas-process-monitor.log",        "PROCESS_MONITOR_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("mvbcg.log",                       "MVAS_BCG_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("mvdtm.log",                       "MVAS_DTM_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("mvfilecapture.log",               "DOCSERVER_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("mvplsql.log",                     "PLSQLSERVLET_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("mvsap-gw.log",                    "MVERP_GATEWAY_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("mvssi.log",                       "SSI_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("usermgmt.log",                    "USERMGMT_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("usermgmt-auss.log",               "USERMGMT_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("usermgmt-auth.log",               "USERMGMT_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("usermgmt-cas.log",                "USERMGMT_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("viewer.log",                      "VIEWER_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("mvas-archivelink.log",            "MVSAP_ARCHIVELINK_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("help.log",                        "HELP_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("cmsync.log",                      "CMSYNC_LOGGING_LEVEL");
        fileNameToPreferenceMap.put("automated-actions.log",           "AUTOMATED_ACTIONS_LOGGING_LEVEL");

        // These files have no preference and never get a refreshed level. Listing a file here only
        // suppresses the "Not defined preference" warning for it.
        ignoredLogFiles = Arrays.asList(
            "mvtrs.log",
            "installer.log",
            "coldsync-export-error.log",
            "coldsync-export-debug.log",
            "coldsync-import.log",
            "coldsync-import-statistics.log"
        );
    }

    /**
     * Constructor. Deny creation of logger object without specified category.
     *
     * @param category category name.
     */
    LogImpl(String category) {
        // Logging.getLogProvider throws IllegalStateException when Log4j is absent, so no LogImpl
        // can be built without Log4j.
        log = Logging.getLogProvider(category);

        // The lookup and the put below are not atomic. Two threads creating the same category at
        // once may both run this block, and the later put wins.
        fileAppenderInfo = fileAppenderInfoMap.get(category);
        if (fileAppenderInfo == null) {
            // The interned instance is the one that receives the preference name and is cached for
            // the category.
            fileAppenderInfo = uniqueFileAppenders.intern(log.getFileAppenderInfo());

            // Without an appender name the preference stays unset here, and refreshLevel leaves
            // this logger's level to the provider.
            if (fileAppenderInfo.fileAppenderName == null) {
                log.warn("*** Not found file appender for the category " + category);
            } else {
                fileAppenderInfo.setPreferenceName(fileNameToPreferenceMap.get(fileAppenderInfo.fileAppenderName));

                if (fileAppenderInfo.getPreferenceName() == null) {
                    // A missing mapping also means the level is never refreshed from the database
                    // for this file.
                    if (!ignoredLogFiles.contains(fileAppenderInfo.fileAppenderName)) {
                        // No corresponding preference was found.
                        log.warn("*** Not defined preference for the file " + fileAppenderInfo.fileAppenderName);
                    }
                } else {
                    log.trace("*** Defined preference '" + fileAppenderInfo.getPreferenceName()
                        + "' for the file '" + fileAppenderInfo.fileAppenderName + "'");
                }
            }

            // The entry is cached even when no appender or preference was found, so the warnings
            // above are not repeated for later loggers of this category.
            fileAppenderInfoMap.put(category, fileAppenderInfo);
        }
    }

    /**
     * {@inheritDoc}
     * Has additional functionality of refreshing logging level.
     */
    @Override
    public boolean isDebugEnabled() {
        // Every logging method below checks its level through one of these methods. Any log call
        // can therefore trigger a refresh, and at most once a minute a database query.
        refreshLevel();

        return log.isDebugEnabled();
    }

    /**
     * {@inheritDoc}
     * Has additional functionality of refreshing logging level.
     */
    @Override
    public boolean isErrorEnabled() {
        refreshLevel();

        return log.isErrorEnabled();
    }

    /**
     * {@inheritDoc}
     * Has additional functionality of refreshing logging level.
     */
    @Override
    public boolean isFatalEnabled() {
        refreshLevel();

        return log.isFatalEnabled();
    }

    /**
     * {@inheritDoc}
     * Has additional functionality of refreshing logging level.
     */
    @Override
    public boolean isInfoEnabled() {
        refreshLevel();

        return log.isInfoEnabled();
    }

    /**
     * {@inheritDoc}
     * Has additional functionality of refreshing logging level.
     */
    @Override
    public boolean isTraceEnabled() {
        refreshLevel();

        return log.isTraceEnabled();
    }

    /**
     * {@inheritDoc}
     * Has additional functionality of refreshing logging level.
     */
    @Override
    public boolean isWarnEnabled() {
        refreshLevel();

        return log.isWarnEnabled();
    }

    /**
     * Utility method for wrapping incoming message in log debug level.
     *
     * @param m message which will be logged
     */
    @Override
    public void debug(String m) {
        // The cast selects the Object[] overload rather than debug(String, Object). With null
        // params the message is not passed through MessageFormat, so braces and quotes print as
        // written.
        debug(m, (Object[]) null);
    }

    /**
     * Utility method for wrapping incoming message in log debug level.
     *
     * @param message  message which will be logged
     * @param param param object for using as a parameter in the message
     */
    @Override
    public void debug(String message, Object param) {
        // Even a null param becomes a one-element array, so the message is always run through
        // MessageFormat. In that pattern syntax a single quote starts a quoted section, so "can't
        // {0}" does not substitute {0}.
        debug(message, new Object[] {param});
    }

    /**
     * Utility method for wrapping incoming message in log debug level.
     *
     * @param message message which will be logged
     * @param params array of parameters which will be inserted in the message
     */
    @Override
    public void debug(String message, Object[] params) {
        if (isDebugEnabled()) {
            log.debug(formatMessage(message, params));
        }
    }

    /**
     * Utility method for wrapping incoming message in log debug level.
     *
     * @param t Throwable object which will be logged
     */
    @Override
    public void debug(Throwable t) {
        // With a null message and null params, formatMessage returns null, and the provider gets a
        // null message plus the throwable.
        debug(null, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log debug level.
     *
     * @param m message which will be logged
     * @param t Throwable object which will be logged
     */
    @Override
    public void debug(String m, Throwable t) {
        debug(m, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log debug level.
     *
     * @param message message which will be logged
     * @param t Throwable object which will be logged
     * @param params array of parameters which will be inserted in the message
     */
    @Override
    public void debug(String message, Throwable t, Object[] params) {
        if (isDebugEnabled()) {
            log.debug(formatMessage(message, params), t);
        }
    }

    /**
     * Utility method for wrapping incoming message in log error level.
     *
     * @param m message which will be logged
     */
    @Override
    public void error(String m) {
        error(m, (Object[]) null);
    }

    /**
     * Utility method for wrapping incoming message in log error level.
     *
     * @param message message which will be logged
     * @param param parameter object for using as a parameter in the message
     */
    @Override
    public void error(String message, Object param) {
        // The message is formatted before the level check. The result goes through error(String)
        // with null params, so it is not formatted a second time.
        error(formatMessage(message, new Object[] {param}));
    }


    /**
     * Utility method for wrapping incoming message in log error level.
     *
     * @param message  message which will be logged
     * @param params parameters which will be inserted in the message
     */
    @Override
    public void error(String message, Object[] params) {
        if (isErrorEnabled()) {
            log.error(formatMessage(message, params));
        }
    }

    /**
     * Utility method for wrapping incoming message in log error level.
     *
     * @param t Throwable object which will be logged
     */
    @Override
    public void error(Throwable t) {
        error(null, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log error level.
     *
     * @param m message which will be logged
     * @param t Throwable object which will be logged
     */
    @Override
    public void error(String m, Throwable t) {
        error(m, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log error level.
     *
     * @param message message which will be logged
     * @param t Throwable object which will be logged
     * @param params parameters which will be inserted in the message
     */
    @Override
    public void error(String message, Throwable t, Object[] params) {
        if (isErrorEnabled()) {
            log.error(formatMessage(message, params), t);
        }
    }

    /**
     * Utility method for wrapping incoming message in log fatal level.
     *
     * @param m message which will be logged
     */
    @Override
    public void fatal(String m) {
        fatal(m, (Object[]) null);
    }

    /**
     * Utility method for wrapping incoming message in log fatal level.
     *
     * @param message message which will be logged
     * @param param parameter object for using as a parameter in the message
     */
    @Override
    public void fatal(String message, Object param) {
        fatal(formatMessage(message, new Object[] {param}));
    }

    /**
     * Utility method for wrapping incoming message in log fatal level.
     *
     * @param message message which will be logged
     * @param params parameters which will be inserted in the message
     */
    @Override
    public void fatal(String message, Object[] params) {
        if (isFatalEnabled()) {
            log.fatal(formatMessage(message, params));
        }
    }

    /**
     * Utility method for wrapping incoming message in log fatal level.
     *
     * @param t Throwable object which will be logged
     */
    @Override
    public void fatal(Throwable t) {
        fatal(null, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log fatal level.
     *
     * @param m message which will be logged
     * @param t Throwable object which will be logged
     */
    @Override
    public void fatal(String m, Throwable t) {
        fatal(m, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log fatal level.
     *
     * @param message message which will be logged
     * @param t Throwable object which will be logged
     * @param params parameters which will be inserted in the message
     */
    @Override
    public void fatal(String message, Throwable t, Object[] params) {
        if (isFatalEnabled()) {
            log.fatal(formatMessage(message, params), t);
        }
    }

    /**
     * Utility method for wrapping incoming message in log info level.
     *
     * @param m message which will be logged
     */
    @Override
    public void info(String m) {
        info(m, (Object[]) null);
    }

    /**
     * Utility method for wrapping incoming message in log info level.
     *
     * @param message message which will be logged
     * @param param parameter object for using as a parameter in the message
     */
    @Override
    public void info(String message, Object param) {
        if (isInfoEnabled()) {
            log.info(formatMessage(message, new Object[] {param}));
        }
    }

    /**
     * Utility method for wrapping incoming message in log info level.
     *
     * @param message message which will be logged
     * @param params parameters which will be inserted in the message
     */
    @Override
    public void info(String message, Object[] params) {
        if (isInfoEnabled()) {
            log.info(formatMessage(message, params));
        }
    }

    /**
     * Utility method for wrapping incoming message in log info level.
     *
     * @param t Throwable object which will be logged
     */
    @Override
    public void info(Throwable t) {
        info(null, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log info level.
     *
     * @param m message which will be logged
     * @param t Throwable object which will be logged
     */
    @Override
    public void info(String m, Throwable t) {
        info(m, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log info level.
     *
     * @param message message which will be logged
     * @param t Throwable object which will be logged
     * @param params parameters which will be inserted in the message
     */
    @Override
    public void info(String message, Throwable t, Object[] params) {
        if (isInfoEnabled()) {
            log.info(formatMessage(message, params), t);
        }
    }

    /**
     * Utility method for wrapping incoming message in log trace level.
     *
     * @param m message which will be logged
     */
    @Override
    public void trace(String m) {
        trace(m, (Object[]) null);
    }

    /**
     * Utility method for wrapping incoming message in log trace level.
     *
     * @param message message which will be logged
     * @param param parameter object for using as a parameter in the message
     */
    @Override
    public void trace(String message, Object param) {
        trace(formatMessage(message, new Object[] {param}));
    }

    /**
     * Utility method for wrapping incoming message in log trace level.
     *
     * @param message message which will be logged
     * @param params parameters which will be inserted in the message
     */
    @Override
    public void trace(String message, Object[] params) {
        if (isTraceEnabled()) {
            log.trace(formatMessage(message, params));
        }
    }

    /**
     * Utility method for wrapping incoming message in log trace level.
     *
     * @param t Throwable object which will be logged
     */
    @Override
    public void trace(Throwable t) {
        trace(null, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log trace level.
     *
     * @param m message which will be logged
     * @param t Throwable object which will be logged
     */
    @Override
    public void trace(String m, Throwable t) {
        trace(m, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log trace level.
     *
     * @param message message which will be logged
     * @param t Throwable object which will be logged
     * @param params parameters which will be inserted in the message
     */
    @Override
    public void trace(String message, Throwable t, Object[] params) {
        if (isTraceEnabled()) {
            log.trace(formatMessage(message, params), t);
        }
    }

    /**
     * Utility method for wrapping incoming message in log warn level.
     *
     * @param m message which will be logged
     */
    @Override
    public void warn(String m) {
        warn(m, (Object[]) null);
    }

    /**
     * Utility method for wrapping incoming message in log warn level.
     *
     * @param message message which will be logged
     * @param param parameter object for using as a parameter in the message
     */
    @Override
    public void warn(String message, Object param) {
        if (isWarnEnabled()) {
            log.warn(formatMessage(message, new Object[] {param}));
        }
    }

    /**
     * Utility method for wrapping incoming message in log warn level.
     *
     * @param message message which will be logged
     * @param params parameters which will be inserted in the message
     */
    @Override
    public void warn(String message, Object[] params) {
        if (isWarnEnabled()) {
            log.warn(formatMessage(message, params));
        }
    }

    /**
     * Utility method for wrapping incoming message in log warn level.
     *
     * @param t Throwable object which will be logged
     */
    @Override
    public void warn(Throwable t) {
        warn(null, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log warn level.
     *
     * @param m message which will be logged
     * @param t Throwable object which will be logged
     */
    @Override
    public void warn(String m, Throwable t) {
        warn(m, t, null);
    }

    /**
     * Utility method for wrapping incoming message and error as message in log warn level.
     *
     * @param message message which will be logged
     * @param t Throwable object which will be logged
     * @param params parameters which will be inserted in the message
     */
    @Override
    public void warn(String message, Throwable t, Object[] params) {
        if (isWarnEnabled()) {
            log.warn(formatMessage(message, params), t);
        }
    }

    /**
     * Creates a formatted message using the message text and the parameters.
     *
     * @param message message text with possible place holders for parameters
     * @param params parameters which will be inserted in the message
     *
     * @return formatted message
     */
    private static String formatMessage(String message, Object[] params) {
        // Null or empty params leave the message untouched, including null. For example, "Loaded
        // {0} rows" with [5] becomes "Loaded 5 rows", but with an empty array stays "Loaded {0}
        // rows".
        if (params != null && params.length > 0) {
            return MessageFormat.format(message, params);
        }

        return message;
    }

    /**
     * Forwards the logging level to the log provider.
     *
     * @param logLevel trace levels that will be written in log file
     */
    @Override
    public void setLevel(String logLevel) {
        log.setLevel(logLevel);
    }

    /**
     * Return the configured logging level of the log provider.
     *
     * @return the configured logging level of the log provider
     */
    @Override
    public String getLevel() {
        return log.getLevel();
    }

    /**
     * Return the currently active trace level that will be written in log.
     *
     * @return the currently active trace level that will be written in log file
     */
    @Override
    public String getCurrentLevel() {
        return log.getCurrentLevel();
    }

    /**
     * Set the currently active trace level that will be written in log file.
     *
     * @param logLevel the currently active trace level that will be written in log file
     */
    @Override
    public void setCurrentLevel(String logLevel) {
        log.setCurrentLevel(logLevel);
    }

    /**
     * Attach console log appender to this logger.
     * Mostly needed for console output.
     */
    @Override
    public void enableConsoleLogging() {
        log.enableConsoleLogging();
    }

    /**
     * If it is necessary updates logging level for this logger.
     */
    private void refreshLevel() {
        // Only loggers mapped to a preference are adjusted. A null from getLogLevel means another
        // thread holds the refresh lock, or this thread is already inside a refresh. The level is
        // then left as is for this call rather than waiting.
        if (fileAppenderInfo.getPreferenceName() != null && getLogLevel() != null) {

            // So if it is root of category hierarchy then we will change logging level without attention to current level.
            if (fileAppenderInfo.rootLog && !getLevel().equals(logLevel.level)) {
                String previousLevel = getLevel();
                log.setLevel(logLevel.level);
                logChangingLevel(previousLevel, logLevel.level);
            } else {
                String currentLevel = log.getCurrentLevel();
                if (currentLevel != null && !currentLevel.equals(logLevel.level)) {
                    log.setCurrentLevel(logLevel.level);
                    logChangingLevel(currentLevel, logLevel.level);
                }
            }

        }
    }

    /**
     * Logs about changing of logging level.
     *
     * @param previousLevel previous logging level
     * @param level new logging level
     */
    private void logChangingLevel(String previousLevel, String level) {
        // needToLog lives on the LogLevel shared by all loggers of one preference. So only the
        // first logger to apply a new level reports it, and the rest change silently. It starts
        // false, so the initial level is never reported.
        if (logLevel.needToLog) {
            logByMinimalLevel("*** Logging level has been changed from '" + previousLevel + "' to '" + level + "'");
            logLevel.needToLog = false;
        }
    }

    /**
     * Logs the message with the lowest possible logging level.
     *
     * @param message message to log.
     */
    private void logByMinimalLevel(String message) {
        // This checks the provider directly, not this class's is*Enabled methods, so it cannot
        // re-enter refreshLevel. The lowest enabled level is chosen so the notice appears whatever
        // the threshold; at ERROR or FATAL it is tagged as information.
        if (log.isTraceEnabled()) {
            log.trace(message);
        } else if (log.isDebugEnabled()) {
            log.debug(message);
        } else if (log.isInfoEnabled()) {
            log.info(message);
        } else if (log.isWarnEnabled()) {
            log.warn(message);
        } else if (log.isErrorEnabled()) {
            log.error(message + " (just information)");
        } else {
            log.fatal(message + " (just information)");
        }
    }

    /**
     * Gets defining logging level for this logger.
     *
     * @return logging level
     */
    private String getLogLevel() {
        // The ownership check must come first because ReentrantLock.tryLock succeeds for a thread
        // that already holds it. Code reached from the database call (for example other loggers)
        // then gets null instead of starting a nested refresh. tryLock never blocks, so logging
        // never waits on another thread's query. The lock is static, so at most one query runs at
        // a time across all loggers.
        if (!LOCK.isHeldByCurrentThread() && LOCK.tryLock()) {
            try {
                // logLevel is bound once, to the entry shared per preference. The first logger of
                // a preference seeds that entry with its own configured level.
                // preferenceToLogLevelMap is a plain HashMap and is only touched while LOCK is
                // held.
                if (logLevel == null) {
                    logLevel = preferenceToLogLevelMap.get(fileAppenderInfo.getPreferenceName());
                    if (logLevel == null) {
                        logLevel = new LogLevel(log.getLevel());
                        preferenceToLogLevelMap.put(fileAppenderInfo.getPreferenceName(), logLevel);
                    }
                }

                long currentTime = System.currentTimeMillis();
                // Gets logging level from database if last self-getting was more then a minute ago.
                if (currentTime - logLevel.lastRefreshTime > REFRESH_TIME) {
                    String lastLevel = getPreference(fileAppenderInfo.getPreferenceName());

                    // getPreference also returns null on database errors, not only when the
                    // preference is missing. Either way lastRefreshTime becomes Long.MAX_VALUE.
                    // currentTime minus that value is negative and never exceeds REFRESH_TIME, so
                    // the preference is not queried again in this process by any logger sharing
                    // it.
                    if (lastLevel != null) {
                        if (!logLevel.level.equals(lastLevel)) {
                            logLevel.level = lastLevel;
                            logLevel.needToLog = true;
                        }

                        // The refresh time only advances on a successful read. needToLog is set
                        // only when the stored level actually changes.
                        logLevel.lastRefreshTime = currentTime;

                        log.trace("*** Got preference " + fileAppenderInfo.getPreferenceName()
                            + " for the file " + fileAppenderInfo.fileAppenderName);
                    } else {
                        // No need to refresh because preference is not defined.
                        logLevel.lastRefreshTime = Long.MAX_VALUE;

                        logByMinimalLevel("*** Not found preference " + fileAppenderInfo.getPreferenceName()
                            + " for the file " + fileAppenderInfo.fileAppenderName);
                    }
                }
            } finally {
                LOCK.unlock();
            }

            // Reading the level after unlocking is safe for this thread because logLevel was
            // assigned above in the same thread.
            return logLevel.level;
        } else {
            return null;
        }
    }

    /**
     * Gets the preference with the defined name.
     *
     * @param name name of preference.
     *
     * @return the preference, otherwise null.
     */
    private String getPreference(String name) {
        // Each call opens its own connection and closes the statement and then the connection in
        // the finally block. This also happens on the early returns.
        CallableStatement cs = null;
        Connection connection = null;

        try {
            MvDataSource mvDataSource = MvEnvFactory.getEnv().getMvDS();
            connection = mvDataSource.getDataSource().getConnection();

            // Parameter 1 is the preference name (IN) and parameter 2 receives its value (OUT,
            // VARCHAR).
            cs = mvDataSource.prepareCall(connection,
                "begin MV_Preference_Util.GetPreference(PreferenceName => ? ,PreferenceValue => ?); end;");

            cs.setString(1, name);
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.execute();

            return cs.getString(2);
        } catch (UnknownPlatformException e) {
            log.error(e);
        } catch (SQLException e) {
            // The "Preference not found" error is expected for unset preferences and is not
            // logged. Every SQLException still yields null.
            if (e.getErrorCode() != PREFERENCE_NOT_FOUND_ERROR) {
                log.error(e);
            }
            return null;
        } catch (DatabaseErrorException e) {
            log.error(e);
            return null;
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException e) {
                    log.error(e);
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.error(e);
                }
            }
        }

        // Reached only after UnknownPlatformException. Other runtime exceptions propagate to
        // getLogLevel, whose finally block still releases the lock.
        return null;
    }

    /**
     * Container of logging level and last refreshing time.
     */
    private static class LogLevel {
        /**
         * Logging level.
         */
        private String level;
        /**
         * Time of last refreshing.
         */
        private long lastRefreshTime;
        /**
         * Flag of need to log about changing of logging level.
         */
        private volatile boolean needToLog;

        /**
         * Constructor.
         *
         * @param level logging level.
         */
        private LogLevel(String level) {
            // Starting from the current time defers the first database query by REFRESH_TIME, and
            // needToLog starts false.
            this.level = level;
            this.lastRefreshTime = System.currentTimeMillis();
        }
    }
}
