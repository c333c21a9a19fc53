/*
 * One Log4j logger for a category is wrapped here, and each level check and log call goes straight
 * to it. Level changes and file-appender info act on the "owner", the nearest logger from this one
 * up through its parents that holds a file appender, with the root logger as fallback. The current
 * level acts on this category's own logger only. The static methods act on every file appender of
 * the root logger and all current loggers.
 */
package com.selneren.common.logging;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link LogProvider} over Log4j 1.x.
 */
public class Log4jProvider implements LogProvider {
    /**
     * Class name that is skipped when Log4j looks for the location of the log call.
     */
    private static final String FQCN = LogImpl.class.getName();

    /**
     * Layout of the console appender.
     */
    private static final String CONSOLE_PATTERN = "%m%n";

    /**
     * Log4j logger of the category.
     */
    private final Logger logger;

    /**
     * True if the class names and line numbers should be left out.
     */
    private final boolean isOriginHidden;

    /**
     * Constructor.
     *
     * @param isOriginHidden true to omit location info
     * @param category category name
     */
    public Log4jProvider(boolean isOriginHidden, String category) {
        this.isOriginHidden = isOriginHidden;
        // Log4j returns the same Logger for the same name, so providers of one category share its
        // level and appenders.
        this.logger = Logger.getLogger(category);
    }

    /**
     * Change the directory of all file appenders. The file names stay the same.
     *
     * @param logDirectory new log directory
     */
    public static void changeLogDirectory(String logDirectory) {
        // The directory is made first so that activateOptions can open the files in it.
        File dir = new File(logDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        for (FileAppender appender : getFileAppenders()) {
            if (appender.getFile() != null) {
                // Only the file name is kept; for example /old/app.log moved to /tmp/logs becomes
                // /tmp/logs/app.log.
                appender.setFile(new File(dir, new File(appender.getFile()).getName()).getAbsolutePath());
                // activateOptions reopens the file at its new path; without it the appender would
                // keep writing to the old file.
                appender.activateOptions();
            }
        }
    }

    /**
     * @return maximum amount of bytes used by all the rolling log files.
     */
    public static long getMaxLogsSize() {
        long size = 0;
        for (FileAppender appender : getFileAppenders()) {
            if (appender instanceof RollingFileAppender) {
                RollingFileAppender rolling = (RollingFileAppender) appender;
                // The current file and each backup can reach the maximum size; for example 10 MB
                // with 3 backups counts 40 MB.
                size += rolling.getMaximumFileSize() * (rolling.getMaxBackupIndex() + 1);
            }
        }
        return size;
    }

    /**
     * @return the file appenders of the root logger and all the current loggers.
     */
    private static Set<FileAppender> getFileAppenders() {
        List<Category> loggers = new ArrayList<Category>();
        // The root logger is added here because getCurrentLoggers does not return it.
        loggers.add(LogManager.getRootLogger());
        for (Enumeration<?> e = LogManager.getCurrentLoggers(); e.hasMoreElements();) {
            loggers.add((Category) e.nextElement());
        }
        // The set holds an appender shared by several loggers once, so it is neither counted twice
        // nor moved twice.
        Set<FileAppender> appenders = new LinkedHashSet<FileAppender>();
        for (Category category : loggers) {
            for (Enumeration<?> e = category.getAllAppenders(); e.hasMoreElements();) {
                Object appender = e.nextElement();
                if (appender instanceof FileAppender) {
                    appenders.add((FileAppender) appender);
                }
            }
        }
        return appenders;
    }

    /**
     * @return the logger that holds the file appender of this category, or the root logger.
     */
    private Category getFileAppenderOwner() {
        // The first logger with any file appender wins, even one whose file is not set yet.
        for (Category category = logger; category != null; category = category.getParent()) {
            for (Enumeration<?> e = category.getAllAppenders(); e.hasMoreElements();) {
                if (e.nextElement() instanceof FileAppender) {
                    return category;
                }
            }
        }
        return LogManager.getRootLogger();
    }

    @Override
    public FileAppenderInfo getFileAppenderInfo() {
        Category owner = getFileAppenderOwner();
        for (Enumeration<?> e = owner.getAllAppenders(); e.hasMoreElements();) {
            Object appender = e.nextElement();
            // Appenders without a file are skipped here, so an owner holding only such appenders
            // yields no name.
            if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null) {
                // rootLog is true only when the owner found is this category's own logger.
                return new FileAppenderInfo(new File(((FileAppender) appender).getFile()).getName(), owner == logger);
            }
        }
        return new FileAppenderInfo(null, false);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isEnabledFor(Level.ERROR);
    }

    @Override
    public boolean isFatalEnabled() {
        return logger.isEnabledFor(Level.FATAL);
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isEnabledFor(Level.WARN);
    }

    /**
     * Logs the message through Log4j, so that the location points to the caller of {@link LogImpl}.
     *
     * @param level level
     * @param message message
     * @param t throwable or null
     */
    private void log(Level level, Object message, Throwable t) {
        // Without the LogImpl class name, Log4j takes this class's log call, not LogImpl's caller,
        // as the location.
        if (isOriginHidden) {
            logger.log(level, message, t);
        } else {
            logger.log(FQCN, level, message, t);
        }
    }

    @Override
    public void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    @Override
    public void debug(String message, Throwable t) {
        log(Level.DEBUG, message, t);
    }

    @Override
    public void info(String message) {
        log(Level.INFO, message, null);
    }

    @Override
    public void info(String message, Throwable t) {
        log(Level.INFO, message, t);
    }

    @Override
    public void warn(String message) {
        log(Level.WARN, message, null);
    }

    @Override
    public void warn(String message, Throwable t) {
        log(Level.WARN, message, t);
    }

    @Override
    public void error(Object message) {
        if (message instanceof Throwable) {
            // The throwable's message becomes the text (null if it has none) and the throwable
            // itself supplies the stack trace.
            log(Level.ERROR, ((Throwable) message).getMessage(), (Throwable) message);
        } else {
            log(Level.ERROR, message, null);
        }
    }

    @Override
    public void error(String message, Throwable t) {
        log(Level.ERROR, message, t);
    }

    @Override
    public void fatal(String message) {
        log(Level.FATAL, message, null);
    }

    @Override
    public void fatal(String message, Throwable t) {
        log(Level.FATAL, message, t);
    }

    @Override
    public void trace(String message) {
        log(Level.TRACE, message, null);
    }

    @Override
    public void trace(String message, Throwable t) {
        log(Level.TRACE, message, t);
    }

    @Override
    public void setLevel(String level) {
        // Level.toLevel turns an unknown name into DEBUG; the level is set on the owner, so
        // descendants without their own level follow it.
        getFileAppenderOwner().setLevel(Level.toLevel(level));
    }

    @Override
    public String getLevel() {
        // The effective level is taken from the nearest ancestor that has one.
        return getFileAppenderOwner().getEffectiveLevel().toString();
    }

    @Override
    public String getCurrentLevel() {
        Level level = logger.getLevel();
        // Null means this category inherits its level.
        return level == null ? null : level.toString();
    }

    @Override
    public void setCurrentLevel(String level) {
        logger.setLevel(Level.toLevel(level));
    }

    @Override
    public void enableConsoleLogging() {
        // Only this logger's own appenders are checked, so repeated calls add one console
        // appender; a parent's console appender still lets a second one be added here.
        for (Enumeration<?> e = logger.getAllAppenders(); e.hasMoreElements();) {
            if (e.nextElement() instanceof ConsoleAppender) {
                return;
            }
        }
        logger.addAppender(new ConsoleAppender(new PatternLayout(CONSOLE_PATTERN)));
    }
}
