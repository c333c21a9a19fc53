/*
 * Asks for a MarkView administrator user name and password, with the user defaulting to ADMIN, and
 * accepts any values without checking them. Because it extends SupplierExpressOracleEBSInstance,
 * Java runs that class's no-argument constructor first, which calls setComponents, setType and
 * setSequenceNumber with the parent's arrays and type. This class's own private arrays are then
 * initialised, and the constructor body makes the same three calls with them.
 */
package com.selneren.installer.resource;

import com.selneren.installer.InstallerException;

import java.util.List;

/**
 * This resource simply dumps MarkView Administrator information for Oracle EBS
 */
public class SupplierExpressMarkViewAdminResource extends
    SupplierExpressOracleEBSInstance {

  public static final String TYPE = "SupplierExpressMarkViewAdminResource";

  private final String[] COMPONENT_NAMES = new String[] { "user", "password" };

  private final String[] COMPONENT_TYPES = new String[] { "text", "password" };

  private final String[] COMPONENT_DISPLAYS = new String[] {
      "MarkView Administrator User", "MarkView Administrator Password" };

  private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = new String[] { "", "" };

  private final String[] COMPONENT_VALIDATOR_ARGUMENTS = new String[] { "", "" };

  private final String[] COMPONENT_DEFAULT_VALUES = new String[] { "ADMIN", "" };

  private final String[] COMPONENT_COMMENTS = new String[] { "", "" };

  private final List[] COMPONENT_OPTIONS = new List[] { null, null };

  public SupplierExpressMarkViewAdminResource() {
    // Uses the eight-argument setComponents and passes no required or hidden flags, unlike the
    // parent, which passes both.
    this.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
        COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
        COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
    this.setType(SupplierExpressMarkViewAdminResource.TYPE);
    this.setSequenceNumber(ResourceSequenceHandler
        .getSequence(SupplierExpressMarkViewAdminResource.TYPE));
  }

  public SupplierExpressMarkViewAdminResource(String name) {
    this.setName(name);
    this.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
        COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
        COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
    this.setType(SupplierExpressMarkViewAdminResource.TYPE);
    this.setSequenceNumber(ResourceSequenceHandler
        .getSequence(SupplierExpressMarkViewAdminResource.TYPE));
  }

  /**
   * This does nothing... returns true.
   */
  public boolean validate() throws InstallerException {
    // Replaces any inherited validate, so neither component value is examined.
    return true;
  }

}
