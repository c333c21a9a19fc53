/*
 * Describes a landscape-directory connection resource as five components held in parallel arrays,
 * where position i of every array describes the same component. The constructor passes those
 * arrays to setComponents, then records the type and a sequence number looked up for that type.
 * The named constructor runs the same setup before it sets the name. The getters and setters read
 * and write component values by name, so host maps to sldHost through index 0.
 */
package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.util.List;

/**
 * Represents the SAPSystemLandscapeDirectory Resource
 */
public class SAPSystemLandscapeDirectory extends Resource {

  private static final Log log = Logging.getLog(SAPSystemLandscapeDirectory.class);

  public static final String TYPE = "SAPSystemLandscapeDirectory";

  /**
   * Every COMPONENT_ array must keep this order and a length of five, so adding a component means
   * adding an entry at the same index in each array.
   */
  private final String[] COMPONENT_NAMES = new String[] { "sldHost", "sldPort", "sldUser",
      "sldPwrd", "shouldRegister" };

  private final String[] COMPONENT_TYPES = new String[] { "text", "text", "text", "password",
      "text" };

  private final String[] COMPONENT_DISPLAYS = new String[] { "SLD Host", "SLD Port",
      "SLD Username", "SLD Password", "Should Register w/SLD" };

  private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = new String[] { "", "", "",
      "", "" };

  private final String[] COMPONENT_VALIDATOR_ARGUMENTS = new String[] { "", "", "",
      "", "" };

  /**
   * Only shouldRegister has a default, "true". It is also the one component marked optional and
   * hidden, and it has no getter or setter in this class.
   */
  private final String[] COMPONENT_DEFAULT_VALUES = new String[] { "", "", "",
      "", "true" };

  private final boolean[] COMPONENT_REQUIRED = new boolean[] { true, true, true,
      true, false };

  private final boolean[] COMPONENT_HIDDEN = new boolean[] { false, false, false,
      false, true };

  private final String[] COMPONENT_COMMENTS = new String[] {
      "Enter host with fully qualified domain", "", "", "", "" };

  private final List[] COMPONENT_OPTIONS = new List[] { null, null, null, null,
      null };

  public SAPSystemLandscapeDirectory() {
    setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
        COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
        COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS,
        COMPONENT_REQUIRED, COMPONENT_HIDDEN);
    this.setType(SAPSystemLandscapeDirectory.TYPE);
    this.setSequenceNumber(ResourceSequenceHandler
        .getSequence(SAPSystemLandscapeDirectory.TYPE));
  }

  public SAPSystemLandscapeDirectory(String name) {
    this();

    this.setName(name);
  }

  public String getHost() {
    return this.getCompValue(COMPONENT_NAMES[0]);
  }

  public void setHost(String host) {
    this.setCompValue(COMPONENT_NAMES[0], host);
  }

  public String getPort() {
    return this.getCompValue(COMPONENT_NAMES[1]);
  }

  public void setPort(String port) {
    this.setCompValue(COMPONENT_NAMES[1], port);
  }

  public String getUsername() {
    return this.getCompValue(COMPONENT_NAMES[2]);
  }

  public void setUsername(String username) {
    this.setCompValue(COMPONENT_NAMES[2], username);
  }

  public String getPassword() {
    return this.getCompValue(COMPONENT_NAMES[3]);
  }

  public void setPassword(String password) {
    this.setCompValue(COMPONENT_NAMES[3], password);
  }

  /**
   * This does nothing... returns true.
   */
  public boolean validate() throws InstallerException {
    // No check is made on the host, port or credentials, and no InstallerException is thrown.
    return true;
  }

}
