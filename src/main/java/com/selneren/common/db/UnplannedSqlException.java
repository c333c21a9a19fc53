package com.selneren.common.db;

/**
 * User-defined error used when errors occur while executing a SQL script.
 */
public class UnplannedSqlException extends Exception {
    /**
     * A fixed value keeps serialized instances readable after recompiling this class.
     */
    private static final long serialVersionUID = 6818643496925845735L;

    public UnplannedSqlException(String message, Throwable cause) {
        super(message, cause);
    }
}
