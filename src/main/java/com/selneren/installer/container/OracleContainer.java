package com.selneren.installer.container;

import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.management.remote.JMXConnector;

/**
 * Container for Oracle Application Server (OC4J), reached through OPMN by the OC4J remote JMX client
 * (<code>opmn://host:requestPort/instance</code>).
 */
public class OracleContainer extends JmxContainer {
  private static final Log log = Logging.getLog(OracleContainer.class);

  public static final String CONTAINER_TYPE = "Oracle";

  private static final String PROTOCOL_PROVIDER_PACKAGES = "oracle.oc4j.admin.jmx.remote";
  private static final String SERVER_MBEAN = "oc4j:j2eeType=J2EEServer,name={0}";
  private static final String INSTANCE_MBEAN = "ias:type=OC4JInstance,name={0}";
  private static final String ADAPTER_MBEAN = "oc4j:j2eeType=JCAResourceAdapter,name={0},J2EEServer={1}";
  private static final String APPLICATION_MBEAN = "oc4j:j2eeType=J2EEApplication,name={0},J2EEServer={1}";

  private final Collection<String> targets = new ArrayList<String>();

  /**
   * Creates the container for an OC4J instance.
   *
   * @param host the host of OPMN.
   * @param requestPort the OPMN request port.
   * @param instance the OC4J instance.
   * @param user the administration user.
   * @param pass its password.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public OracleContainer(String host, String requestPort, String instance, String user, String pass)
      throws InstallerException {
    super(host, requestPort, instance, user, pass);
  }

  /**
   * Creates the container that runs the Ant targets of the image's <code>conf</code> directory.
   */
  public OracleContainer(String buildFile, String resourceId) throws InstallerException {
    super(buildFile, resourceId);
  }

  /**
   * @return the Oracle home of the application server.
   * @throws InstallerException the server could not be reached.
   */
  public String getOracleHome() throws InstallerException {
    return getJvmSystemProperty("oracle.home");
  }

  /**
   * Checks that the instance belongs to the group.
   *
   * @param inst the OC4J instance.
   * @param group the OPMN group.
   * @return true if no application is deployed in the instance.
   * @throws InstallerException the instance is not in the group, or the server could not be reached.
   * @throws CommonException never, kept for the callers.
   */
  public boolean isInstanceRemovable(String inst, String group) throws InstallerException, CommonException {
    String mbean = MessageFormat.format(INSTANCE_MBEAN, inst);
    String instanceGroup = getMBeanAttribute(mbean, "Group");
    if (!StringUtils.isEqual(group, instanceGroup, true)) {
      throw new InstallerException("The instance [" + inst + "] is in the group [" + instanceGroup
          + "], not in [" + group + "]");
    }
    Object applications = getMBeanAttributeObject(mbean, "Applications", host, port, instance, username, password);
    return !(applications instanceof String[]) || ((String[]) applications).length == 0;
  }

  /**
   * @param name the resource provider.
   * @return true if the instance has the resource provider.
   */
  public boolean isResourceProvider(String name) throws InstallerException {
    return contains(getMBeanAttributeObject(MessageFormat.format(SERVER_MBEAN, instance), "ResourceProviders",
        host, port, instance, username, password), name);
  }

  /**
   * Adds a resource provider to the instance.
   */
  public void setResourceProvider(String name, String description, String className, Map<String, String> props)
      throws InstallerException {
    getMBeanObject(MessageFormat.format(SERVER_MBEAN, instance), "addResourceProvider",
        new Object[] {name, description, className, new HashMap<String, String>(props)},
        new String[] {String.class.getName(), String.class.getName(), String.class.getName(), PROPERTY_TYPE_MAP});
  }

  /**
   * @param adapter the JMS resource adapter.
   * @param name the connection factory.
   * @return true if the adapter has the connection factory.
   */
  public boolean isJMSConnectionFactory(String adapter, String name) throws InstallerException {
    return contains(getMBeanAttributeObject(MessageFormat.format(ADAPTER_MBEAN, adapter, instance),
        "ConnectionFactories", host, port, instance, username, password), name);
  }

  /**
   * Adds a JMS connection factory to a resource adapter of the instance.
   */
  public void setJMSConnectionFactory(String adapter, String location, String name, Map<String, String> props)
      throws InstallerException {
    getMBeanObject(MessageFormat.format(ADAPTER_MBEAN, adapter, instance), "addConnectionFactory",
        new Object[] {location, name, new HashMap<String, String>(props)},
        new String[] {String.class.getName(), String.class.getName(), PROPERTY_TYPE_MAP});
  }

  /**
   * Stops a deployed application; a failure is logged.
   *
   * @param application the application name.
   */
  public void stopApplication(String application) {
    try {
      getMBeanObject(MessageFormat.format(APPLICATION_MBEAN, application, instance), "stop", new Object[0],
          new String[0]);
    } catch (InstallerException e) {
      log.warn("Could not stop the application " + application, e);
    }
  }

  /**
   * A container made from a build file takes the connection to the instance from the installer properties of
   * its resource (<code>&lt;resourceId&gt;.host/requestPort/instance/oasAdminUser/oasAdminPassword</code>).
   */
  private void useResource(Properties props) {
    if (host != null || resourceId == null) return;
    host = props.getProperty(resourceId + ".host");
    port = props.getProperty(resourceId + ".requestPort");
    instance = props.getProperty(resourceId + ".instance");
    username = props.getProperty(resourceId + ".oasAdminUser");
    password = props.getProperty(resourceId + ".oasAdminPassword");
  }

  private static boolean contains(Object names, String name) {
    return names instanceof String[] && Arrays.asList((String[]) names).contains(name);
  }

  @Override
  public String getContainerType() {
    return CONTAINER_TYPE;
  }

  @Override
  public Collection<String> getTargets() {
    return targets;
  }

  /**
   * Deploys the archive named by {@link Container#EAR_FULL_PATH} in the instance.
   */
  @Override
  public void setDeploy(Properties userProps, boolean testingMode) throws InstallerException {
    useResource(userProps);
    deployArchive(userProps, testingMode, MessageFormat.format(SERVER_MBEAN, instance), "deploy");
  }


  /**
   * Undeploys the deployment named by {@link Container#EAR_NAME}; a failure is logged.
   */
  @Override
  public void setUndeploy(Properties props, boolean testingMode) {
    useResource(props);
    undeployArchive(props, testingMode, MessageFormat.format(SERVER_MBEAN, instance), "undeploy");
  }


  /**
   * The connection pools are set with the resource providers, see {@link #setResourceProvider}.
   */
  @Override
  public void setConnectionPool(Properties props) {
    log.debug("setConnectionPool: nothing to do for Oracle AS");
  }

  @Override
  public Properties getProperties() {
    return new Properties();
  }

  @Override
  public void resetTargets() {
    targets.clear();
  }

  /**
   * Reads the version of the instance (e.g. "10.1.3.5.0").
   */
  @Override
  public String getVersion() throws InstallerException {
    String version = getMBeanAttribute(MessageFormat.format(SERVER_MBEAN, instance), "serverVersion");
    if (version == null) throw new InstallerException("The instance [" + instance + "] did not return its version");
    return version;
  }

  @Override
  public String getJmxServiceUrl(String host, String port, String instance) {
    return "service:jmx:rmi:///opmn://" + host + ":" + port + "/" + instance;
  }

  @Override
  public Hashtable<String, Object> getJmxEnvironment(String host, String port, String instance, String username,
      String password) {
    Hashtable<String, Object> env = new Hashtable<String, Object>();
    env.put(JMXConnector.CREDENTIALS, new String[] {username, password});
    env.put("jmx.remote.protocol.provider.pkgs", PROTOCOL_PROVIDER_PACKAGES);
    return env;
  }
}
