package com.selneren.installer.container;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Container for WebSphere, reached through the JMX connector of the deployment manager
 * (<code>&lt;resourceId&gt;.host/port</code>).
 */
public class WebSphereContainer extends JmxContainer {
  private static final Log log = Logging.getLog(WebSphereContainer.class);

  public static final String CONTAINER_TYPE = "WebSphere";

  private static final String APP_MANAGEMENT_MBEAN = "WebSphere:type=AppManagement,name=AppManagement";
  private static final String SERVER_MBEAN = "WebSphere:type=Server,name=server1";

  private final Properties properties = new Properties();
  private final Collection<String> targets = new ArrayList<String>();

  /**
   * Creates the container from the installer properties of the resource.
   *
   * @param resourceId the id of the resource.
   * @param properties the installer properties.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public WebSphereContainer(String resourceId, Properties properties) throws InstallerException {
    super(null, resourceId);
    this.host = properties.getProperty(resourceId + ".host");
    this.port = properties.getProperty(resourceId + ".port");
    this.properties.putAll(properties);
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
   * Installs the archive named by {@link Container#EAR_FULL_PATH} through the application management.
   */
  @Override
  public void setDeploy(Properties userProps, boolean testingMode) throws InstallerException {
    deployArchive(userProps, testingMode, APP_MANAGEMENT_MBEAN, "installApplication");
  }


  /**
   * Uninstalls the application named by {@link Container#EAR_NAME}; a failure is logged.
   */
  @Override
  public void setUndeploy(Properties props, boolean testingMode) {
    undeployArchive(props, testingMode, APP_MANAGEMENT_MBEAN, "uninstallApplication");
  }


  /**
   * The data sources of WebSphere are set by its own administration, nothing to do here.
   */
  @Override
  public void setConnectionPool(Properties props) {
    log.debug("setConnectionPool: nothing to do for WebSphere");
  }

  @Override
  public Properties getProperties() {
    return properties;
  }

  @Override
  public void resetTargets() {
    targets.clear();
  }

  /**
   * Reads the version of the server (e.g. "9.0.5.0").
   */
  @Override
  public String getVersion() throws InstallerException {
    String version = getMBeanAttribute(SERVER_MBEAN, "platformVersion");
    if (version == null) throw new InstallerException("The WebSphere server did not return its version");
    return version;
  }

  @Override
  public String getJmxServiceUrl(String host, String port, String instance) {
    return "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
  }

  @Override
  public Hashtable<String, Object> getJmxEnvironment(String host, String port, String instance, String username,
      String password) {
    return new Hashtable<String, Object>();
  }
}
