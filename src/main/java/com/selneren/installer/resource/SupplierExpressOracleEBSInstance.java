/*
 * Narrows the inherited Oracle EBS instance resource to two required, visible components, a schema
 * user and a password. It registers them under its own type and a sequence number for that type.
 * No validate is declared, so validation comes from the superclass.
 */
package com.selneren.installer.resource;

import java.util.List;

public class SupplierExpressOracleEBSInstance extends
    OracleEBSInstance {

  public static final String TYPE = "SupplierExpressOracleEBSInstance";

  private final String[] COMPONENT_NAMES = new String[] { "user", "password" };

  private final String[] COMPONENT_TYPES = new String[] { "text", "password" };

  private final String[] COMPONENT_DISPLAYS = new String[] {
      "SupplierExpress Schema User", "SupplierExpress Schema Password" };

  private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = new String[] { "", "" };

  private final String[] COMPONENT_VALIDATOR_ARGUMENTS = new String[] { "", "" };

  private final String[] COMPONENT_DEFAULT_VALUES = new String[] { "", "" };

  private final String[] COMPONENT_COMMENTS = new String[] { "", "" };

  private final List[] COMPONENT_OPTIONS = new List[] { null, null };

  private final boolean[] COMPONENT_HIDDEN = new boolean[] { false, false };

  /**
   * setComponents takes the required flags before the hidden flags, the reverse of the declaration
   * order here. Both arrays must stay two long and keep the user, password order.
   */
  private final boolean[] COMPONENT_REQUIRED = new boolean[] { true, true };

  public SupplierExpressOracleEBSInstance() {
    this.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
        COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
        COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS,
        COMPONENT_REQUIRED, COMPONENT_HIDDEN);
    this.setType(SupplierExpressOracleEBSInstance.TYPE);
    this.setSequenceNumber(ResourceSequenceHandler
        .getSequence(SupplierExpressOracleEBSInstance.TYPE));
  }

  /**
   * Sets the name before the components, type and sequence number, and does not chain to the
   * no-argument constructor. The superclass constructor still runs first in both cases.
   */
  public SupplierExpressOracleEBSInstance(String name) {
    this.setName(name);
    this.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
        COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
        COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS,
        COMPONENT_REQUIRED, COMPONENT_HIDDEN);
    this.setType(SupplierExpressOracleEBSInstance.TYPE);
    this.setSequenceNumber(ResourceSequenceHandler
        .getSequence(SupplierExpressOracleEBSInstance.TYPE));
  }

}
