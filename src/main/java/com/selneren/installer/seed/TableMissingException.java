/*
 * Wraps a SQLException as its cause but reports the caller's message, which getMessage returns
 * instead of the superclass message.
 */
package com.selneren.installer.seed;

import java.sql.SQLException;

public class TableMissingException extends java.sql.SQLException {

  private static final long serialVersionUID = 1L;

  private String message;
  public TableMissingException(String message , SQLException e) {
    this.message = message;
    this.initCause(e);
  }
  
  @Override
  public String getMessage() {
    return message;
  }
}
