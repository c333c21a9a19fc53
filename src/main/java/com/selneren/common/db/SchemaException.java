package com.selneren.common.db;

/**
 * Raised when a schema cannot be installed, read or verified.
 */
public class SchemaException extends RuntimeException {
    private static final long serialVersionUID = -1867013279437632106L;

    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(String message, Throwable cause) {
        super(message, cause);
    }

    public SchemaException(Throwable cause) {
        super(cause);
    }
}
