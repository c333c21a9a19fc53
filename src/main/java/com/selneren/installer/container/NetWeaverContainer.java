package com.selneren.installer.container;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.remote.JMXConnector;

/**
 * Container for SAP NetWeaver, reached through the JMX connector of the J2EE engine's RMI port.
 */
public class NetWeaverContainer extends JmxContainer {
  private static final Log log = Logging.getLog(NetWeaverContainer.class);

  public static final String CONTAINER_TYPE = "NetWeaver";

  private static final String DEPLOY_SERVICE_MBEAN = "com.sap.default:name=Deploy,j2eeType=SAP_J2EEServicePerNode";
  private static final String ENGINE_MBEAN = "com.sap.default:name=Kernel,j2eeType=SAP_J2EEKernelPerNode";

  private final Collection<String> targets = new ArrayList<String>();

  public NetWeaverContainer(String host, String port, String server, String user, String pass)
      throws InstallerException {
    super(host, port, server, user, pass);
  }

  public NetWeaverContainer(String buildFile, String resourceId) throws InstallerException {
    super(buildFile, resourceId);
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
   * Deploys the archive named by {@link Container#EAR_FULL_PATH} through the deploy service, under the name
   * {@link #setUndeploy} removes.
   */
  @Override
  public void setDeploy(Properties userProps, boolean testingMode) throws InstallerException {
    useResource(userProps);
    deployArchive(userProps, testingMode, DEPLOY_SERVICE_MBEAN, "deploy");
  }


  /**
   * Removes the application named by {@link Container#EAR_NAME}; a failure is logged.
   */
  @Override
  public void setUndeploy(Properties props, boolean testingMode) {
    useResource(props);
    undeployArchive(props, testingMode, DEPLOY_SERVICE_MBEAN, "remove");
  }


  /**
   * A container made from a build file takes the engine's host and RMI request port from the installer
   * properties of its resource (<code>&lt;resourceId&gt;.host/requestPort</code>).
   */
  private void useResource(Properties props) {
    if (host != null || resourceId == null) return;
    host = props.getProperty(resourceId + ".host");
    port = props.getProperty(resourceId + ".requestPort");
  }

  /**
   * The data sources of NetWeaver are set by its own administration, nothing to do here.
   */
  @Override
  public void setConnectionPool(Properties props) {
    log.debug("setConnectionPool: nothing to do for NetWeaver");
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
   * Reads the version of the J2EE engine (e.g. "7.50.3301").
   */
  @Override
  public String getVersion() throws InstallerException {
    String version = getMBeanAttribute(ENGINE_MBEAN, "Version");
    if (version == null) throw new InstallerException("The NetWeaver engine did not return its version");
    return version;
  }

  @Override
  public String getJmxServiceUrl(String host, String port, String instance) {
    return "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
  }

  @Override
  public Hashtable<String, Object> getJmxEnvironment(String host, String port, String instance, String username,
      String password) {
    Hashtable<String, Object> env = new Hashtable<String, Object>();
    if (username != null) env.put(JMXConnector.CREDENTIALS, new String[] {username, password});
    return env;
  }
}
