/*
 * Holds one text component, the port the agent will use, and checks that nothing on this machine
 * already answers on it. validate resolves localhost, tries to open a TCP connection to the stored
 * port, and takes a failed connection to mean the port is free. Each failure path ends in a
 * UserVisibleException carrying a message for the user, so validate either returns true or throws,
 * and never returns false.
 */
package com.selneren.installer.resource;

import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

/**
 * This resource simply dumps Port information for SupplierExpress Agent
 */
public class SupplierExpressAgentPortNumber extends Resource {

  public static final String TYPE = "SupplierExpressAgentPortNumber";

  private final String[] COMPONENT_NAMES = new String[] { "portNumber" };

  private final String[] COMPONENT_TYPES = new String[] { "text" };

  private final String[] COMPONENT_DISPLAYS = new String[] { "Agent Port Number " };

  private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = new String[] { "" };

  private final String[] COMPONENT_VALIDATOR_ARGUMENTS = new String[] { "" };

  private final String[] COMPONENT_DEFAULT_VALUES = new String[] { "" };

  private final String[] COMPONENT_COMMENTS = new String[] { "The agent will run on the specified port." };

  private final List[] COMPONENT_OPTIONS = new List[] { null };

  public SupplierExpressAgentPortNumber() {
    this.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
        COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
        COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
    this.setType(SupplierExpressAgentPortNumber.TYPE);
    this.setSequenceNumber(ResourceSequenceHandler
        .getSequence(SupplierExpressAgentPortNumber.TYPE));
  }

  /**
   * Repeats the no-argument setup instead of chaining to it, and sets the name before the
   * components, type and sequence number.
   */
  public SupplierExpressAgentPortNumber(String name) {
    this.setName(name);
    this.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
        COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
        COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
    this.setType(SupplierExpressAgentPortNumber.TYPE);
    this.setSequenceNumber(ResourceSequenceHandler
        .getSequence(SupplierExpressAgentPortNumber.TYPE));
  }

  /**
   * The port is considered free when connecting to it on localhost fails.
   */
  public boolean validate() throws InstallerException {
    InetAddress localHost = null;
    try {
      // If localhost cannot be resolved, validation stops here, since no connection attempt can be
      // made without an address.
      localHost = InetAddress.getByName("localhost");
    } catch (UnknownHostException uh) {
      throw new UserVisibleException(
          "Could not validate the Server host localhost. \n "
              + "Add an entry for localhost in the local DNS file and try again.",
          uh);
    }

    boolean portFree = false;
    try {
      // A successful connect means a listener already holds the port. A value such as "abc" or
      // null makes parseInt throw NumberFormatException. A number outside 0 to 65535, such as
      // "70000", makes the Socket constructor throw IllegalArgumentException. Both cases land in
      // the IllegalArgumentException branch.
      Socket socket = new Socket(localHost, Integer.parseInt(this
          .getPortNumber()));
    } catch (IOException io) {
      // A refused connection arrives as an IOException. For example, port "9090" with nothing
      // listening sets portFree, and validate returns true.
      portFree = true;
    } catch (IllegalArgumentException ia) {
      throw new UserVisibleException(
          "Port number specified is not a valid port number. \n "
              + "Please specify another port number.",
          ia);
    } catch (SecurityException se) {
      se.printStackTrace();
      throw new UserVisibleException(
          "The Security Manager did not allow the connection "
              + "to the specified port. "
              + "Please change port number and try again.",
          se);
    }

    if (portFree) {
      return true;
    } else {
      throw new UserVisibleException(
          "Port number specified is already in use. \n "
              + "Please specify another port number.");
    }
  }

  public String getPortNumber() {
    return this.getCompValue(COMPONENT_NAMES[0]);
  }

  public void setPortNumber(String portNumber) {
    this.setCompValue(COMPONENT_NAMES[0], portNumber);
  }

}
