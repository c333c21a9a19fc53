package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * This class replaces the inherited component list with five required, visible fields.
 */
public class SupplierExpressDatabaseConnection extends OracleDatabaseConnection {

  private static final Log log = Logging.getLog(SupplierExpressDatabaseConnection.class);

  public static final String TYPE = "SupplierExpressDatabaseConnection";

  /**
   * The accessors below use fixed indexes: 1 password, 2 host, 3 port, 4 sid. Reordering this
   * array, or any array parallel to it, changes what they read and write.
   */
  private final String[] COMPONENT_NAMES = new String[] { "user", "password", "host",
      "port", "sid" };

  private final String[] COMPONENT_TYPES = new String[] { "text", "password", "text",
      "text", "text" };

  private final String[] COMPONENT_DISPLAYS = new String[] { "Schema Username",
      "Schema Password", "Host", "Port", "SID" };

  private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = new String[] { "", "", "",
      "", "" };

  private final String[] COMPONENT_VALIDATOR_ARGUMENTS = new String[] { "", "", "",
      "", "" };

  private final String[] COMPONENT_DEFAULT_VALUES = new String[] { "", "", "", "", "" };

  private final String[] COMPONENT_COMMENTS = new String[] { "", "",
      "Enter host with fully qualified domain", "", "" };

  private final boolean[] COMPONENT_REQUIRED = new boolean[] { true, true, true, true,
      true };

  private final boolean[] COMPONENT_HIDDEN = new boolean[] { false, false, false, false,
      false };

  private final List[] COMPONENT_OPTIONS = new List[] { null, null, null, null, null };

  public SupplierExpressDatabaseConnection() {
    this.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
        COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
        COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS,
        COMPONENT_REQUIRED, COMPONENT_HIDDEN);
    this.setType(SupplierExpressDatabaseConnection.TYPE);
    this.setSequenceNumber(ResourceSequenceHandler
        .getSequence(SupplierExpressDatabaseConnection.TYPE));
  }

  /**
   * This repeats the default constructor's setup instead of calling this(). Keep the two in step.
   */
  public SupplierExpressDatabaseConnection(String name) {
    this.setName(name);
    this.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
        COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
        COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS,
        COMPONENT_REQUIRED, COMPONENT_HIDDEN);
    this.setType(SupplierExpressDatabaseConnection.TYPE);
    this.setSequenceNumber(ResourceSequenceHandler
        .getSequence(SupplierExpressDatabaseConnection.TYPE));
  }

  /**
   * Tablespace validation does not apply to this resource. We override and do
   * nothing.
   */
  protected String validateTablespaces(Connection connection) throws SQLException {
    // do nothing
    return null;
  }

  /**
   * Skips the logging directory check.
   */
  protected String validateLoggingDirectory(Connection connection) throws SQLException {
    System.out.println("validateLoggingDirectory in SupplierExpressDatabaseConnection "
        + null);
    return null;
  }

  /**
   * Returns the password
   * 
   * @return The get password property.
   */
  public String getPassword() {
    // COMPONENT_NAMES is this class's own private array and hides any field of the same name in
    // the parent. Index 1 is therefore always "password", whatever layout the parent uses.
    return this.getCompValue(COMPONENT_NAMES[1]);
  }

  /**
   * The Password
   * 
   * @param password
   *          The new password property value.
   */
  public void setPassword(String password) {
    this.setCompValue(COMPONENT_NAMES[1], password);
  }

  /**
   * The hostname
   * 
   * @return Value of hostname property.
   */
  public String getHost() {
    return this.getCompValue(COMPONENT_NAMES[2]);
  }

  /**
   * The Hostname
   * 
   * @param host
   *          New value of the Host property.
   */
  public void setHost(String host) {
    this.setCompValue(COMPONENT_NAMES[2], host);
  }

  /**
   * The port
   * 
   * @return Value of port property.
   */
  public String getPort() {
    return this.getCompValue(COMPONENT_NAMES[3]);
  }

  /**
   * The Port
   * 
   * @param port
   *          New value of the Port property.
   */
  public void setPort(String port) {
    this.setCompValue(COMPONENT_NAMES[3], port);
  }

  /**
   * The Sid
   * 
   * @return Value of SID property.
   */
  public String getSid() {
    return this.getCompValue(COMPONENT_NAMES[4]);
  }

  /**
   * The Sid
   * 
   * @param sid
   *          New value of the Sid property.
   */
  public void setSid(String sid) {
    this.setCompValue(COMPONENT_NAMES[4], sid);
  }

}
