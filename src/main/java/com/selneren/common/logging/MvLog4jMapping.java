package com.selneren.common.logging;

/**
 * This is a utility class for mapping old logging levels to new Log4j logging levels.
 */
public class MvLog4jMapping {
    /**
     * logger.
     */
    private static Log log = Logging.getLog(MvLog4jMapping.class);

    /**
     * Old logging constants.
     */
    public static final int MV_LOG_DISABLED   = -2;
    /**
     * Old logging constants.
     */
    public static final int RESERVED_DO_NOT_USE = -1;

    /**
     * Old logging constants.
     */
    public static final int MV_LOG_ERRORS     = 1;
    /**
     * Old logging constants.
     */
    public static final int MV_LOG_SUMMARY    = 2;
    /**
     * Old logging constants.
     */
    public static final int MV_LOG_MEDIUM     = 3;
    /**
     * Old logging constants.
     */
    public static final int MV_LOG_DETAILS    = 4;
    /**
     * Old logging constants.
     */
    public static final int MV_LOG_METHOD_NAMES = 5;
    /**
     * Old logging constants.
     */
    public static final int MV_LOG_ACTIONS    = 6;
    /**
     * Old logging constants.
     */
    public static final int MV_LOG_FORM_MARKUP = 7;
    /**
     * Old logging constants.
     */
    public static final int MV_LOG_EJB          = 8;
    /**
     * Old logging constants.
     */
    public static final int MV_LOG_MOUSE      = 9;
    /**
     * Old logging constants.
     */
    public static final int MV_LOG_DEBUG      = 10;

    /**
     * Maps a MarkView logging level to a Log4j level.
     *
     * @param logLevel MarkView logging level.
     * @return the corresponding Log4j logging level. For any unexpected values, it
     * assumes ERROR and logs a warning.
     */
    public static String intToLevel (int logLevel) {
        // Several old levels collapse into one. 1 and 2 give ERROR, 3 gives INFO, 4 gives DEBUG,
        // and 5 to 10 give TRACE. RESERVED_DO_NOT_USE (-1), 0 and anything above 10 fall to the
        // default.
        switch(logLevel) {
            case MV_LOG_DISABLED:
                return "OFF";
            case MV_LOG_ERRORS:
                return "ERROR";
            case MV_LOG_SUMMARY:
                return "ERROR";
            case MV_LOG_MEDIUM:
                return "INFO";
            case MV_LOG_DETAILS:
                return "DEBUG";
            case MV_LOG_METHOD_NAMES:
                return "TRACE";
            case MV_LOG_ACTIONS:
                return "TRACE";
            case MV_LOG_FORM_MARKUP:
                return "TRACE";
            case MV_LOG_EJB:
                return "TRACE";
            case MV_LOG_MOUSE:
                return "TRACE";
            case MV_LOG_DEBUG:
                return "TRACE";
            default:
                log.warn("Unexpected logging level (" + logLevel + ") requested. Setting level to ERROR.");
                return "ERROR";
        }
    }

    /**
     * Converts the MarkView EE logging level to a Log4j level.
     *
     * @param logLevel the MarkView logging level.
     * @return the Log4j level.
     */
    public static String convertEELoggingLevel(String logLevel) {
        String log4jlevel = null;

        // Only null yields OFF. "-2" is not all digits and maps to ERROR below.
        if (logLevel == null) {
            log4jlevel = MvLog4jMapping.intToLevel(MvLog4jMapping.MV_LOG_DISABLED);
        } else if (! logLevel.matches("^[\\d]+")) {
            // String does not consist of digits only
            log4jlevel = MvLog4jMapping.intToLevel(MvLog4jMapping.MV_LOG_ERRORS);
        } else {
            // matches() must cover the whole string, so this branch sees only one or more ASCII
            // digits. An empty string took the ERROR branch above. Each digit parses without
            // error.
            int level = MvLog4jMapping.MV_LOG_ERRORS;
            // "10" anywhere wins, so "3104" gives TRACE.
            if (logLevel.contains("10")) {
                // the highest level is present
                log4jlevel = MvLog4jMapping.intToLevel(MvLog4jMapping.MV_LOG_DEBUG);
            } else if (logLevel.length() == 1) {
                // simple case, exactly one digit typed
                log4jlevel = MvLog4jMapping.intToLevel(new Integer(logLevel));
            } else {
                // treat string as array of single-digit levels and take the largest one
                for (int i = 0; i < logLevel.length(); i++) {
                    // The maximum starts at 1, so zeros never lower it. "243" gives 4 (DEBUG), and
                    // "00" gives ERROR with no warning, whereas a single "0" reaches the default
                    // case and logs a warning.
                    if (new Integer(logLevel.substring(i,i+1)) > level) {
                        level = new Integer(logLevel.substring(i,i+1));
                    }
                }

                log4jlevel = MvLog4jMapping.intToLevel(level);
            }
        }

        return log4jlevel;
    }
}
