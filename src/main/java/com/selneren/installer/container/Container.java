package com.selneren.installer.container;

import com.selneren.common.ant.ProjectLauncher;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;

public abstract class Container {
  private static final Log log = Logging.getLog(Container.class);

  /** ant project. */
  protected ProjectLauncher project;
  /** resource id. */
  protected String resourceId;

  public static final String EAR_NAME = "ear.name";
  public static final String EAR_LOC = "ear.location";
  public static final String EAR_FULL_PATH = "ear.full.path";
  public static final String DEPLOYMENT_NAME_OVERRIDE = "DEPLOYMENT_NAME_OVERRIDE";

  public static final String PROPERTY_TYPE_STRING = "java.lang.String";
  public static final String PROPERTY_TYPE_INTEGER = "java.lang.Integer";
  public static final String PROPERTY_TYPE_LONG = "java.lang.Long";
  public static final String PROPERTY_TYPE_OBJECTNAME = "javax.management.ObjectName";
  public static final String PROPERTY_TYPE_MAP = "java.util.Map";
  public static final String PROPERTY_TYPE_BOOLEAN = "boolean";
  public static final String PROPERTY_TYPE_INT = "int";


  private static final String EAR = "ear";
  private static final String RAR = "rar";


  /* location of the files required by the ant scripts */
  private static final String CONF_DIR = File.separator + "conf";

  /**
   * Container object for communicating with the application server.
   *
   * @param buildFile location of the build file that is executed to do operations.
   * @param resourceId id for selecting the strings.
   *
   * @throws InstallerException the installation failed in a known fashion.
   */
  protected Container(String buildFile, String resourceId) throws InstallerException {
    try {
      if (!StringUtils.isNullOrEmpty(buildFile)) {
        File targetsXml = new File(buildFile);
        project = getProjectLauncher(targetsXml);
        project.setBaseDir(targetsXml.getParentFile());
      } else project = new ProjectLauncher();
    } catch (CommonException e) {
      throw new InstallerException(e);
    }
    this.resourceId = resourceId;
  }

  /**
   * Initialize the Ant build file.
   * @param build is the file to execute.
   * @return the initialized project.
   * @throws CommonException if the project could not be initalized.
   */
  protected ProjectLauncher getProjectLauncher(File build) throws CommonException {
    return new ProjectLauncher(build);
  }

  /**
   * Runs the container configuration by setting the properties on the Ant project
   * and running its targets.
   *
   * @param testingMode if true, the properties are set but the Ant targets are not run.
   * @throws InstallerException the operation failed.
   */
  public void execute(boolean testingMode) throws InstallerException{
    project.setProperties(getProperties(), false);
    if (!testingMode) {
      try {
        project.runTargets(getTargets());
      } catch (CommonException e) {
        throw new InstallerException(e);
      }
    }
  }

  /**
   * Creates the container using the given host type and port.
   *
   * @param container type of container to use.
   * @param host address or name of server to communicate to.
   * @param port the JMX port to use for communication.
   * @param server for default.
   * @param user for to access the server.
   * @param pass for the user to access.
   * @return container using JMX.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public static Container getContainer(String container, String host, String port, String server, String user, String pass)
      throws InstallerException {
    Container appServer = null;

    // check if the user specified a non null application server
    if (StringUtils.isNullOrEmpty(container)) {
      throw new InstallerException("No application server was supplied.");
    }

    if (container.equalsIgnoreCase("WebLogic")) {
      appServer = new WebLogicContainer("WebLogicAppServer", host, port, server, user, pass);
    } else if (container.equalsIgnoreCase("Oracle")) {
        appServer = new OracleContainer(host, port, server, user, pass);
    } else if (container.equalsIgnoreCase("NetWeaver")) {
      appServer = new NetWeaverContainer(host, port, server, user, pass);
    } else if (container.equalsIgnoreCase("JBoss")) {
      appServer = new JBossContainer("JBossAppServer", host, port, server, user, pass);
    } else {
      log.trace("the container is "+container);
      throw new InstallerException("Expecting an application server of \"WebLogic\" or \"Oracle\", but recieved \""
          + container+"\"");
    }

    return appServer;
  }

  /**
   * Creates the application server to base the Ant files off of.  The
   * passed in properties must be from the AntInstallerFrame.
   *
   * @param container type of container to use.
   * @param properties installer properties, including the installer image directory.
   * @param resourceId for property files.
   * @return appropriate container.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public static Container getContainer(String container, Properties properties, String resourceId)
      throws InstallerException {
    Container appServer = null;

    String buildFile = properties.getProperty("installerImageDirectory") + CONF_DIR;

    // check that a build file location was given
    if (StringUtils.isNullOrEmpty(buildFile)) {
      throw new InstallerException("The file supplied ("+buildFile+") does not exist");
    }

    // check if the user specified a non null application server
    if (StringUtils.isNullOrEmpty(container)) {
      throw new InstallerException("No application server was supplied.");
    }

    if (container.equalsIgnoreCase("WebLogic")) {
      appServer = new WebLogicContainer(buildFile, resourceId, properties);
    } else if (container.equalsIgnoreCase("Oracle")) {
      appServer = new OracleContainer(buildFile, resourceId);
    } else if (container.equalsIgnoreCase("NetWeaver")) {
      appServer = new NetWeaverContainer(buildFile, resourceId);
    } else if (container.equalsIgnoreCase("WebSphere")) {
      appServer = new WebSphereContainer(resourceId, properties);
    } else if (container.equalsIgnoreCase("JBoss")) {
      appServer = new JBossContainer(buildFile, resourceId, properties);
    } else {
      throw new InstallerException(
        "Expecting an application server of \"WebLogic\" or \"Oracle\", but recieved \"" + container +"\"");
    }

    return appServer;
  }

  /**
   * Runs the specified executable, and waits for the program to finish depending on the boolean.
   *
   * @param executable  the executable program to execute.
   * @param waitForComplete boolean if want to wait for the executable to finish before returning
   * @throws InstallerException exception thrown if an IO / Interrupted Exception was thrown
   */
  public void runtimeExecute(String executable, boolean waitForComplete) throws InstallerException
  {
    try
    {
      // perform the executable; its output goes to the installer's console, so no pipe fills
      Process process = new ProcessBuilder(executable.trim().split("\\s+")).inheritIO().start();

      if (waitForComplete)
      {
        process.waitFor(); // this will block the process until completed.
      }
    }
    catch (IOException ioe)
    {
      String s = "Error thrown while executing: " + executable;
      log.error(s, ioe);
      throw new InstallerException(s, ioe.getMessage(), ioe);
    }
    catch (InterruptedException e)
    {
      String s = "Error thrown while executing: " + executable;
      log.error(s, e);
      throw new InstallerException(s, e.getMessage(), e);
    }
  }

  /**
   * Create a human readable deployment name by stripping the ".ear"/".rar"
   * extension and a trailing "-ear" from the given file name.
   *
   * @param name of installation property.
   * @return name.
   */
  protected String getDeploymentNameFromFilename(String name) {
    if (StringUtils.isNullOrEmpty(name)) return name;

    // strip off the .ear
    if (name.endsWith(".ear")) {
      name = name.substring(0, name.lastIndexOf(".ear"));
    } else if (name.endsWith(".rar")) {
      name = name.substring(0, name.lastIndexOf(".rar"));
    }
    // sometimes the ear file has a "-ear" using markview, so strip that off too
    if (name.endsWith("-ear")) name = name.substring(0, name.lastIndexOf("-ear"));
    return name;
  }

  /**
   * Returns the type of container that this is.
   * @return this container.
   */
  public abstract String getContainerType();

  /**
   * Returns the targets to be executed. These targets should be the names of the targets that are to be executed.
   *
   * @return the targets to be executed
   * @throws InstallerException
   */
  public abstract Collection<String> getTargets() throws InstallerException;

  /**
   * Sets the deploy tasks for the given container. This allows the
   * different containers to call different targets for making the
   * deployment.
   *
   * @param userProps properties for installation.
   * @param testingMode the deploy file should be in a testing mode and not
   *        do anything really dangerous.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public abstract void setDeploy(final Properties userProps, boolean testingMode) throws InstallerException;

  /**
   * Sets the undeploy tasks for the given container. This allows the different containers to call different targets
   * for making the deployment.
   *
   * @param props properties for installation.
   * @param testingMode the deploy file should be in a testing mode and not do anything really dangerous.
   */
  public abstract void setUndeploy(Properties props, boolean testingMode);

  /**
   * Sets the connection pool tasks which are run by the specific container.
   *
   * @throws InstallerException
   */
  public abstract void setConnectionPool(Properties props) throws InstallerException;

  public void setConnectionPoolBackup(Properties props) {}

  public void removeConnectionPool(Properties props) {}

  public void testConnectionPool(Properties props) throws InstallerException {}

  public void testConnectionPoolBackup(Properties props) {}

  public void setConnectionFactory(Properties props) {}

  public void removeConnectionFactory(Properties props) {}

  public void addDataSource(Properties props) {}

  public void addDataSourceBackup(Properties props) {}

  public void setMachine(Properties props) throws InstallerException {}

  public void setServer(Properties props) throws InstallerException {}

  public void setServerStartArguments(Properties props) throws InstallerException {}

  public void deployPool(Properties props) throws InstallerException {}

  public void startServer(Properties props) throws InstallerException {}

  public void restartServer(Properties props) throws InstallerException {}

  public void testDataSource(Properties props) throws InstallerException{}

  /**
   * Returns the property to be set on Ant.
   *
   * @return the property that needs to be placed onto the Ant project
   */
  public abstract Properties getProperties();

  /**
   * Resets the targets to be executed.
   */
  public abstract void resetTargets();

  /**
   * Creates the startup class for the aqjms connection pool.
   * @param props contains the needed properties for the startup class associated to aqjms.
   * @throws InstallerException
   */
  public void createAqjmsStartUpClass(Properties props) throws InstallerException {}

  /**
   * Sets the deployment order.
   * @param order the order of the target to perform.
   * @param props contains the needed properties.
   * @throws InstallerException
   */
  public void setDeploymentOrder(Properties props, Integer order) throws InstallerException {}


  /**
   * Returns the version of the application server.
   *
   * @return the version of the application server.
   *
   * @throws InstallerException if the version could not be obtained from the application server.
   */
  public abstract String getVersion() throws InstallerException;

  /**
   * Returns the JDK home directory.
   *
   * @return the JDK home directory.
   *
   * @throws InstallerException if the JDK home could not be obtained from the application server.
   */
  public abstract String getJdkHome() throws InstallerException;

   /**
   * Returns the JDK version.
   *
   * @return the  JDK version.
   *
   * @throws InstallerException if the JDK version info. could not be obtained from the application server.
   */
  public abstract String getJdkVersion() throws InstallerException;

   /**
   * Creates a JMX URL using the given host, port and instance.
   *
   * @param host
   * @param port
   * @param instance
   * @return the JMX service URL.
   */
  public abstract String getJmxServiceUrl(String host, String port, String instance);

  /**
   * Gets the JMX environment to be used for the JMX connection.
   *
   * @param host machine to communicate with.
   * @param port the port to use.
   * @param instance server instance to use.
   * @param username username for communicating with.
   * @param password password for the given user.
   * @return the properties to be used for the connection.
   */
  public abstract Hashtable<String, Object> getJmxEnvironment(String host, String port, String instance, String username,
      String password);


  /**
   * Makes the string of the major version that will be passed into the ant scripts.
   *
   * @return the major version from an exploded string. (i.e. 9 from "9.1.2")
   */
  public String getMajorVersion() throws InstallerException {
  	String version = getVersion();
    int index = version.indexOf(".");

    if (index > 0) return version.substring(0,index);
    else throw new InstallerException("The version returned ["+version+
                                      "] by the JMX call does not have the right format." +
                                          " At least one dot is expected.");
  }

  /**
   * Makes the string of the minor version that will be passed into the ant scripts.
   *
   * @return the minor version from an exploded string. (i.e. 1 from "9.1.2")
   */
  public String getMinorVersion()  throws InstallerException  {
  	String substr;
    String version = getVersion();
    int index = version.indexOf(".");

    if (index > 0)  {
      substr = version.substring(index +1);
      index = substr.indexOf(".");
      if (index > 0) return substr.substring(0,index);
      else return substr;
    } else {
      throw new InstallerException("The version returned ["+version
          +"] by the JMX call does not have the right format. At least one dot is expected.");
    }
  }

  /**
   * Makes the string of the patch level that will be passed into the ant scripts.
   *
   * @return the patch number from an exploded string. (i.e. 2 from "9.1.2")
   */
  public String getPatch() throws InstallerException {
    String version = getVersion();
    String patch = null;
    int index = version.indexOf(".");

    if (index > 0) {
      String[] tokens = version.split("\\.");
      if (tokens.length > 2) {
        patch = tokens[2];
        for (int i = 0; i < tokens.length - 3; i++) {
          patch = patch.concat(".").concat(tokens[i + 3]);
        }
      }
      return patch;
    } else throw new InstallerException("The version returned ["+version+
                                        "] by the JMX call does not have the right format." +
                                        " At least one dot is expected.");
  }

  /**
   * Returns the physical memory of the host.
   *
   * @return the physical memory of the host.
   *
   * @throws InstallerException if the physical memory could not be obtained from the application server.
   */
  public abstract String getPhysicalMemory() throws InstallerException;
}
