package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.io.File;
import java.util.List;

/**
 * Represents a JDK
 */
public class SupplierExpressJDKResource extends Resource {

  private static final Log log = Logging.getLog(SupplierExpressJDKResource.class);

  /**
   * Comments
   */
  protected String[] COMPONENT_COMMENTS = new String[] { "Identify the directory of JDK 1.6 that the agent should use" };

  /**
   * Type
   */
  public static final String TYPE = "JDKResource";

  /**
   * Names
   */
  private final String[] COMPONENT_NAMES = new String[] { "jdkInstallDirectory" };

  /**
   * Types
   */
  private final String[] COMPONENT_TYPES = new String[] { "directory" };

  /**
   * Displays
   */
  private final String[] COMPONENT_DISPLAYS = new String[] { "JDK Install Directory" };

  /**
   * Validator Class Names
   */
  private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = new String[] { "" };

  /**
   * Validator Arguments
   */
  private final String[] COMPONENT_VALIDATOR_ARGUMENTS = new String[] { "" };

  /**
   * Default Values
   */
  private final String[] COMPONENT_DEFAULT_VALUES = new String[] { "" };

  /**
   * Options
   */
  private final List[] COMPONENT_OPTIONS = new List[] { null };

  /**
   * These constants build the two candidate paths. For a directory "/opt/jdk" they give
   * "/opt/jdk/bin/java.exe" and "/opt/jdk/bin/java".
   */
  private static final String BIN = "bin";

  private static final String JAVA_EXE = "java.exe";

  private static final String JAVA = "java";

  /**
   * Constructor.
   */
  public SupplierExpressJDKResource() {
    this.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
        COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
        COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
    // TYPE is "JDKResource", not the class name. That string is what setType and the sequence
    // lookup receive.
    this.setType(SupplierExpressJDKResource.TYPE);
    this.setSequenceNumber(ResourceSequenceHandler
        .getSequence(SupplierExpressJDKResource.TYPE));
    // Only the default constructor pre-fills the directory, with the java.home of the running JVM.
    // The named constructor leaves it at the empty default value.
    this.setJdkInstallDirectory(System.getProperty("java.home"));
  }

  /**
   * Constructor.
   * 
   * @param name
   *          The name of the resource.
   */
  public SupplierExpressJDKResource(String name) {
    this.setName(name);
    this.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
        COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
        COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
    this.setType(SupplierExpressJDKResource.TYPE);
    this.setSequenceNumber(ResourceSequenceHandler
        .getSequence(SupplierExpressJDKResource.TYPE));
  }

  /**
   * This tries to simply verify that the location the user specified does point
   * to a JDK. It does so by simply checking for the existence of a "java.exe"
   * or "java" file in the "bin" directory.
   */
  public boolean validate() throws InstallerException {
    // Both layouts are checked on every platform, so either file is accepted whatever the
    // operating system. File.isFile() is false for a missing path and for a directory.
    File windows = new File(this.getJdkInstallDirectory() + File.separator
        + BIN + File.separator + JAVA_EXE);

    File unix = new File(this.getJdkInstallDirectory() + File.separator + BIN
        + File.separator + JAVA);

    if (windows.isFile() || unix.isFile()) {
      log.debug("Validated: JDKResource successfully found a java runtime.");
      return true;
    } else {
      // A failure is thrown rather than returned as false, so the message reaches the user.
      throw new UserVisibleException("Could not locate JDK in this folder. "
          + "Please enter the correct folder location and try again.");
    }
  }

  /**
   * The Jdk Install Directory.
   * 
   * @return Value of Jdk Install Directory property.
   */
  public String getJdkInstallDirectory() {
    return this.getCompValue(COMPONENT_NAMES[0]);
  }

  /**
   * The Jdk Install Directory.
   * 
   * @param jdkInstallDirectory
   *          New value of Jdk Install Directory property.
   */
  public void setJdkInstallDirectory(String jdkInstallDirectory) {
    this.setCompValue(COMPONENT_NAMES[0], jdkInstallDirectory);
  }

}
