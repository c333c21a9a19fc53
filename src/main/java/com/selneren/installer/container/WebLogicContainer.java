package com.selneren.installer.container;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;
import javax.naming.Context;

/**
 * Container for WebLogic, configured through the JMX server of the domain's administration server
 * (t3 or t3s protocol of the WebLogic remote JMX client).
 */
public class WebLogicContainer extends JmxContainer {
  private static final Log log = Logging.getLog(WebLogicContainer.class);

  public static final String CONTAINER_TYPE = "WebLogic";

  private static final String PROTOCOL_PROVIDER_PACKAGES = "weblogic.management.remote";
  private static final String DOMAIN_RUNTIME_SERVER = "/jndi/weblogic.management.mbeanservers.domainruntime";
  private static final String DOMAIN_MBEAN = "com.bea:Name={0},Type=Domain";
  private static final String DEPLOYER_MBEAN = "com.bea:Name=DeployerRuntime,Type=DeployerRuntime";
  private static final String JMS_MODULE_MBEAN = "com.bea:Name={0},Type=JMSSystemResource";
  private static final String[] STRING_1 = {String.class.getName()};
  private static final String[] STRING_2 = {String.class.getName(), String.class.getName()};
  private static final String[] STRING_3 = {String.class.getName(), String.class.getName(), String.class.getName()};

  private final Properties properties = new Properties();
  private final Collection<String> targets = new ArrayList<String>();
  private final Collection<String> servers = new ArrayList<String>();
  private boolean ssl = false;

  /**
   * Creates the container for the administration server.
   *
   * @param resourceId the id of the resource.
   * @param host the host of the administration server.
   * @param port its administration port.
   * @param domain the name of the domain.
   * @param user the administration user.
   * @param pass its password.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public WebLogicContainer(String resourceId, String host, String port, String domain, String user, String pass)
      throws InstallerException {
    super(host, port, domain, user, pass);
    this.resourceId = resourceId;
  }

  /**
   * Creates the container from the installer properties of the resource
   * (<code>&lt;resourceId&gt;.host/adminPort/domainName/adminUserName/adminPassword/asSSL</code>).
   */
  public WebLogicContainer(String buildFile, String resourceId, Properties properties) throws InstallerException {
    super(buildFile, resourceId);
    this.host = properties.getProperty(resourceId + ".host");
    this.port = properties.getProperty(resourceId + ".adminPort");
    this.instance = properties.getProperty(resourceId + ".domainName");
    this.username = properties.getProperty(resourceId + ".adminUserName");
    this.password = properties.getProperty(resourceId + ".adminPassword");
    this.ssl = "true".equalsIgnoreCase(properties.getProperty(resourceId + ".asSSL"));
    this.properties.putAll(properties);
  }

  /**
   * Creates the MarkView JMS module, unless the domain has it: a JMS system resource with a JDBC store on the
   * data source and the queue, deployed in the sub-deployment of the project.
   *
   * @param name the name of the JMS module.
   * @param dsLocation the JNDI name of the data source of the store.
   * @param queue the name of the queue.
   * @param queueJndi the JNDI name of the queue.
   * @param project the name of the sub-deployment.
   * @throws InstallerException the server refused the configuration.
   */
  public void setMarkViewJmsModule(String name, String dsLocation, String queue, String queueJndi, String project)
      throws InstallerException {
    String domainMBean = format(DOMAIN_MBEAN, instance);
    Object module = getMBeanObject(domainMBean, "lookupJMSSystemResource", new Object[] {name}, STRING_1);
    if (module == null) {
      log.info("Creating the JMS module " + name + " in the domain " + instance);
      getMBeanObject(domainMBean, "createJMSSystemResource", new Object[] {name, dsLocation}, STRING_2);
    }
    String moduleMBean = format(JMS_MODULE_MBEAN, name);
    Object existing = getMBeanObject(moduleMBean, "lookupQueue", new Object[] {queue}, STRING_1);
    if (existing == null) {
      log.info("Creating the JMS queue " + queue + " (" + queueJndi + ") for " + project);
      getMBeanObject(moduleMBean, "createQueue", new Object[] {queue, queueJndi, project}, STRING_3);
    } else {
      log.info("The JMS queue " + queue + " already exists in the module " + name);
    }
  }

  @Override
  public String getContainerType() {
    return CONTAINER_TYPE;
  }

  /**
   * WebLogic is configured through JMX: no Ant target to run.
   */
  @Override
  public Collection<String> getTargets() {
    return targets;
  }

  /**
   * @return the servers of the domain, the targets of the deployments.
   */
  private Collection<String> getServers() throws InstallerException {
    if (servers.isEmpty()) {
      Object names = getMBeanAttributeObject(format(DOMAIN_MBEAN, instance), "Servers", host, port, instance,
          username, password);
      if (names instanceof ObjectName[]) {
        for (ObjectName server : (ObjectName[]) names) {
          servers.add(server.getKeyProperty("Name"));
        }
      }
    }
    return servers;
  }

  /**
   * Deploys the archive named by {@link Container#EAR_FULL_PATH} to the servers of the domain.
   */
  @Override
  public void setDeploy(Properties userProps, boolean testingMode) throws InstallerException {
    StringBuilder names = new StringBuilder();
    for (String server : testingMode ? new ArrayList<String>() : getServers()) {
      names.append(names.length() == 0 ? "" : ",").append(server);
    }
    deployArchive(userProps, testingMode, DEPLOYER_MBEAN, "deploy", names.toString());
  }


  /**
   * Undeploys the deployment named by {@link Container#EAR_NAME}; a failure is logged.
   */
  @Override
  public void setUndeploy(Properties props, boolean testingMode) {
    undeployArchive(props, testingMode, DEPLOYER_MBEAN, "undeploy");
  }


  /**
   * The connection pools are data sources of the JMS module's store, set by {@link #setMarkViewJmsModule}.
   */
  @Override
  public void setConnectionPool(Properties props) {
    log.debug("setConnectionPool: nothing to do for WebLogic");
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
   * Reads the version (e.g. "12.2.1.4.0") of the domain, whatever the name of its administration server.
   */
  @Override
  public String getVersion() throws InstallerException {
    String text = getMBeanAttribute(format(DOMAIN_MBEAN, instance), "DomainVersion");
    Matcher matcher = Pattern.compile("\\d+(\\.\\d+)+").matcher(text == null ? "" : text);
    if (!matcher.find()) throw new InstallerException("The WebLogic server returned no version: " + text);
    return matcher.group();
  }

  @Override
  public String getJmxServiceUrl(String host, String port, String instance) {
    return "service:jmx:" + (ssl ? "t3s" : "t3") + "://" + host + ":" + port + DOMAIN_RUNTIME_SERVER;
  }

  @Override
  public Hashtable<String, Object> getJmxEnvironment(String host, String port, String instance, String username,
      String password) {
    Hashtable<String, Object> env = new Hashtable<String, Object>();
    env.put(Context.SECURITY_PRINCIPAL, username);
    env.put(Context.SECURITY_CREDENTIALS, password);
    env.put("jmx.remote.protocol.provider.pkgs", PROTOCOL_PROVIDER_PACKAGES);
    return env;
  }

  private static String format(String pattern, String name) {
    return MessageFormat.format(pattern, name);
  }
}
