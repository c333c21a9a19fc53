package com.selneren.common.logging;

/**
 * Info about the file appender of a category: the base name of its log file and whether the appender
 * is attached to the category's own logger.
 */
public class FileAppenderInfo {
    /**
     * Base name of the log file, null if no file appender was found.
     */
    final String fileAppenderName;

    /**
     * True if the file appender is attached to this very logger.
     */
    final boolean rootLog;

    /**
     * Preference name which defines the logging level of the file.
     */
    private volatile String preferenceName;

    /**
     * Constructor.
     *
     * @param fileAppenderName base name of the log file, or null
     * @param rootLog true if the appender is attached to the logger itself
     */
    FileAppenderInfo(String fileAppenderName, boolean rootLog) {
        this.fileAppenderName = fileAppenderName;
        this.rootLog = rootLog;
    }

    public String getPreferenceName() {
        return preferenceName;
    }

    public void setPreferenceName(String preferenceName) {
        this.preferenceName = preferenceName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileAppenderInfo)) {
            return false;
        }
        FileAppenderInfo other = (FileAppenderInfo) o;
        return rootLog == other.rootLog
            && (fileAppenderName == null ? other.fileAppenderName == null : fileAppenderName.equals(other.fileAppenderName));
    }

    @Override
    public int hashCode() {
        return (fileAppenderName == null ? 0 : fileAppenderName.hashCode()) * 31 + (rootLog ? 1 : 0);
    }
}
