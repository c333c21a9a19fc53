package com.selneren.installer.container;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.ant.JBossShutdown;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.management.remote.JMXConnector;

import org.apache.commons.io.FileUtils;
import org.jboss.as.cli.scriptsupport.CLI;
import org.jboss.dmr.ModelNode;

/**
 * Container for JBoss / WildFly. The server is configured through the JBoss CLI API
 * (management port, user of the management realm) and read through JMX over the same port.
 * An empty domain means a standalone server, else the name of the profile of a managed domain.
 */
public class JBossContainer extends JmxContainer {
  private static final Log log = Logging.getLog(JBossContainer.class);

  public static final String CONTAINER_TYPE = "JBoss";

  /** the version whose messaging subsystem is HornetQ ("messaging"). */
  public static final int WILDFLY_8 = 8;

  private static final String PROTOCOL = "remote+http";
  private static final String SSL_PROTOCOL = "remote+https";
  private static final String SERVER_MBEAN = "jboss.as:management-root=server";
  private static final String HORNETQ_SERVER = "/subsystem=messaging/hornetq-server=default";
  private static final String ACTIVEMQ_SERVER = "/subsystem=messaging-activemq/server=default";
  private static final String SAP_JCO_MODULE = "com.sap.conn.jco";
  private static final String MODULES = "modules";
  private static final String MAIN_SLOT = "main";

  /** how long a start or a restart of the server may take. */
  private static final long START_TIMEOUT = 300000L;
  private static final long POLL_INTERVAL = 2000L;

  /**
   * These fields are static and so shared by every container and every static helper in the JVM.
   * Setting the domain or reading a version through one container changes them for all.
   */
  private static boolean ssl = false;
  private static String domain = "";
  private static String jbossHome = "";
  private static boolean jbossStartedByInstaller = false;
  private static int asVersion = 0;

  private final Properties properties = new Properties();
  private final Collection<String> targets = new ArrayList<String>();

  /**
   * Creates the container for the server's management port; nothing is connected yet.
   *
   * @param resourceId the id of the resource.
   * @param host the host of the server.
   * @param port the management port.
   * @param server the server instance (unused by WildFly).
   * @param user the management user.
   * @param pass the password of the management user.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public JBossContainer(String resourceId, String host, String port, String server, String user, String pass)
      throws InstallerException {
    super(host, port, server, user, pass);
    this.resourceId = resourceId;
  }

  /**
   * Creates the container from the installer properties of the resource
   * (<code>&lt;resourceId&gt;.host/adminPort/adminUserName/adminPassword</code>).
   *
   * @param buildFile the build file location (WildFly needs no Ant targets).
   * @param resourceId the id of the resource.
   * @param properties the installer properties.
   * @throws InstallerException the installation failed in a known fashion.
   */
  public JBossContainer(String buildFile, String resourceId, Properties properties) throws InstallerException {
    super(buildFile, resourceId);
    // A missing property leaves the field null.
    this.host = properties.getProperty(resourceId + ".host");
    this.port = properties.getProperty(resourceId + ".adminPort");
    this.username = properties.getProperty(resourceId + ".adminUserName");
    this.password = properties.getProperty(resourceId + ".adminPassword");
    // The entries are copied into this container's own Properties; later changes to the argument
    // are not seen.
    this.properties.putAll(properties);
  }

  @Override
  public String getContainerType() {
    return CONTAINER_TYPE;
  }

  @Override
  public Collection<String> getTargets() {
    // This is the live collection; resetTargets clears it.
    return targets;
  }

  /**
   * Deploys the archive named by {@link Container#EAR_FULL_PATH}, replacing an earlier deployment.
   */
  @Override
  public void setDeploy(Properties userProps, boolean testingMode) throws InstallerException {
    String path = userProps.getProperty(EAR_FULL_PATH);
    if (StringUtils.isNullOrEmpty(path)) throw new InstallerException("No archive to deploy (" + EAR_FULL_PATH + ")");
    // A standalone server replaces an existing deployment with --force; a domain deploys to all
    // server groups instead.
    String command = "deploy " + JBossDeployConfigure.preparePath(path) + " --force";
    if (!domain.isEmpty()) command = "deploy " + JBossDeployConfigure.preparePath(path) + " --all-server-groups";
    if (testingMode) {
      log.info("testing mode, not run: " + command);
      return;
    }
    CLI cli = null;
    try {
      cli = connectToJBoss(host, port, username, password);
      execute(cli, command);
    } finally {
      disconnectToJBossNoExceptions(cli);
    }
  }

  /**
   * Undeploys the deployment named by {@link Container#EAR_NAME}; a failure is logged.
   */
  @Override
  public void setUndeploy(Properties props, boolean testingMode) {
    String name = props.getProperty(EAR_NAME);
    // In a domain the deployment is removed from every server group that has it.
    String command = "undeploy " + name + (domain.isEmpty() ? "" : " --all-relevant-server-groups");
    if (testingMode || StringUtils.isNullOrEmpty(name)) {
      log.info("not run: " + command);
      return;
    }
    CLI cli = null;
    try {
      cli = connectToJBoss(host, port, username, password);
      execute(cli, command);
    } catch (InstallerException e) {
      log.warn("Could not undeploy " + name, e);
    } finally {
      disconnectToJBossNoExceptions(cli);
    }
  }

  /**
   * WildFly datasources and pools are set by the module instructions, nothing to do here.
   */
  @Override
  public void setConnectionPool(Properties props) {
    log.debug("setConnectionPool: nothing to do for WildFly");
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
   * Reads the product version (e.g. "8.2.0.Final") through JMX.
   */
  @Override
  public String getVersion() throws InstallerException {
    String version = getMBeanAttribute(SERVER_MBEAN, "productVersion");
    if (version == null) throw new InstallerException("The WildFly server did not return its version");
    // The major version is stored in the static asVersion, so getASVersion reports the last server
    // read.
    asVersion = parseMajorVersion(version);
    return version;
  }

  @Override
  public String getJmxServiceUrl(String host, String port, String instance) {
    return "service:jmx:" + getProtocol() + "://" + host + ":" + port;
  }

  @Override
  public Hashtable<String, Object> getJmxEnvironment(String host, String port, String instance, String username,
      String password) {
    Hashtable<String, Object> env = new Hashtable<String, Object>();
    // JMX credentials are given as a String array of user and password.
    env.put(JMXConnector.CREDENTIALS, new String[] {username, password});
    return env;
  }

  private static String getProtocol() {
    String protocol = getJBossProtocol();
    if (!StringUtils.isNullOrEmpty(protocol)) return protocol;
    // A protocol from getJBossProtocol takes precedence over the ssl flag.
    return ssl ? SSL_PROTOCOL : PROTOCOL;
  }

  private static int parseMajorVersion(String version) {
    try {
      // For "8.2.0.Final" this parses "8". A version without '.' makes indexOf return -1, and the
      // substring fails into the catch, giving 0.
      return Integer.parseInt(version.substring(0, version.indexOf('.')));
    } catch (RuntimeException e) {
      log.warn("Unexpected WildFly version " + version);
      return 0;
    }
  }

  public static void setSSL(boolean useSsl) {
    ssl = useSsl;
  }

  /**
   * @param domainName the profile of the managed domain, empty for a standalone server.
   */
  public static void setDomain(String domainName) {
    // The value is trimmed, so a blank name means a standalone server.
    domain = domainName == null ? "" : domainName.trim();
  }

  public static String getDomain() {
    return domain;
  }

  public static void setJBossHome(String home) {
    jbossHome = home == null ? "" : home;
  }

  /**
   * @return true if the running server was started by this installer (and so is to be shut down by it).
   */
  public static boolean isJBossStartedByInstaller() {
    return jbossStartedByInstaller;
  }

  /**
   * @return the major version of the server once read, 0 before.
   */
  public static int getASVersion() {
    return asVersion;
  }

  /**
   * Connects the CLI to the management port of the server.
   *
   * @return the connected CLI, to be disconnected by the caller.
   * @throws InstallerException if the server cannot be reached or refuses the user.
   */
  public static CLI connectToJBoss(String host, String port, String user, String pwd) throws InstallerException {
    CLI cli = CLI.newInstance();
    try {
      cli.connect(getProtocol(), host, Integer.parseInt(port), user, pwd == null ? null : pwd.toCharArray());
      return cli;
    } catch (RuntimeException e) {
      // The CLI is not returned on failure, so it is terminated here or nobody could release it.
      cli.terminate();
      throw new InstallerException("Could not connect to WildFly at " + host + ":" + port, e.getMessage(), e);
    }
  }

  public static void disconnectToJBossNoExceptions(CLI cli) {
    if (cli == null) return;
    try {
      cli.disconnect();
    } catch (Throwable e) {
      log.debug("Disconnecting from WildFly: " + e);
    }
  }

  /**
   * Runs a CLI command, failing if the server reports a failure.
   *
   * @return the response of the server (undefined for a local command).
   */
  private static ModelNode execute(CLI cli, String command) throws InstallerException {
    log.debug("executing " + command);
    CLI.Result result;
    try {
      result = cli.cmd(command);
    } catch (RuntimeException e) {
      throw new InstallerException("The WildFly command failed: " + command, e.getMessage(), e);
    }
    // A missing response becomes an empty node, so the hasDefined checks below work on it.
    ModelNode response = result.getResponse() == null ? new ModelNode() : result.getResponse();
    if (!result.isSuccess()) {
      throw new InstallerException("The WildFly command failed: " + command,
          response.hasDefined("failure-description") ? response.get("failure-description").asString() : null);
    }
    // The "result" member is returned when present, else the whole response, which stays undefined
    // for a local command such as module add.
    return response.hasDefined("result") ? response.get("result") : response;
  }

  /**
   * @return true if the server (the host controller in domain mode) answers on its management port as running.
   */
  public static boolean isJBossStarted(String host, int port, String user, String pwd) {
    CLI cli = null;
    try {
      cli = connectToJBoss(host, String.valueOf(port), user, pwd);
      String state;
      if (domain.isEmpty()) {
        state = execute(cli, ":read-attribute(name=server-state)").asString();
      } else {
        // The host controller's name is needed for the /host= addresses.
        String hostName = getLocalJBossHostName(cli);
        state = execute(cli, "/host=" + hostName + ":read-attribute(name=host-state)").asString();
        // the domain takes no configuration while one of its servers is starting or stopping
        for (ModelNode server : execute(cli, "/host=" + hostName + "/server-config=*:read-attribute(name=status)").asList()) {
          // Any status ending in "ING" counts as busy. "STARTING" and "STOPPING" match, "STARTED"
          // does not.
          if (server.get("result").asString().endsWith("ING")) return false;
        }
      }
      log.debug("WildFly server state: " + state);
      // "reload-required" and "restart-required" end with "-required" and count as running, so a
      // change that needs a reload does not make the server look down.
      return "running".equals(state) || state.endsWith("-required");
    } catch (InstallerException e) {
      log.debug("WildFly is not started: " + e.getMessage() + " " + e.getAdditionalReason());
      return false;
    } finally {
      disconnectToJBossNoExceptions(cli);
    }
  }

  /**
   * @return true if the directory holds a WildFly installation.
   */
  public static boolean isThereJBossOnFileSystem(String home) {
    return !StringUtils.isNullOrEmpty(home) && new File(home, "jboss-modules.jar").isFile()
        && new File(home, "bin").isDirectory();
  }

  /**
   * Makes sure the server is running: starts the WildFly the installer deploys (see
   * {@link #setJBossHome}) if it is down.
   *
   * @throws InstallerException if the server is down and cannot be started.
   */
  public static void startJBoss(String host, int port, String user, String pwd) throws InstallerException {
    // A server that already runs is left alone and is not marked as started by the installer.
    if (isJBossStarted(host, port, user, pwd)) return;
    if (!isThereJBossOnFileSystem(jbossHome)) {
      throw new InstallerException("WildFly server is down at " + host + ":" + port + " and no WildFly installation"
          + " to start was given.");
    }
    JBossDeployConfigure.startJBoss(jbossHome, host, port, user, pwd, domain);
  }

  /**
   * Reads the product version of the server through the CLI and keeps its major number.
   *
   * @return the version, e.g. "8.2.0.Final".
   */
  public static String getVersion(String host, String port, String user, String pwd) throws InstallerException {
    CLI cli = null;
    try {
      cli = connectToJBoss(host, port, user, pwd);
      String version = execute(cli, ":read-attribute(name=product-version)").asString();
      asVersion = parseMajorVersion(version);
      log.debug("WildFly version " + version);
      return version;
    } finally {
      disconnectToJBossNoExceptions(cli);
    }
  }

  private static String getProfilePrefix() {
    // For the domain "full" the addresses start with "/profile=full".
    return domain.isEmpty() ? "" : "/profile=" + domain;
  }

  /**
   * Adds a resource unless it is there already.
   */
  private static void addResource(String host, String port, String user, String pwd, String address, String params)
      throws InstallerException {
    CLI cli = null;
    try {
      cli = connectToJBoss(host, port, user, pwd);
      // This calls cli.cmd rather than execute: a failed read means the resource is absent, not an
      // error.
      if (cli.cmd(address + ":read-resource").isSuccess()) {
        log.info(address + " exists already");
        return;
      }
      execute(cli, address + ":add(" + params + ")");
      log.info(address + " added");
    } finally {
      disconnectToJBossNoExceptions(cli);
    }
  }

  /** Adds a JMS queue to the HornetQ messaging of WildFly 8. */
  public static void CreateJmxQueue8(String host, String port, String user, String pwd, String name, String jndiName)
      throws InstallerException {
    addResource(host, port, user, pwd, getProfilePrefix() + HORNETQ_SERVER + "/jms-queue=" + name,
        "entries=[\"" + jndiName + "\"]");
  }

  /** Adds a JMS queue to the ActiveMQ Artemis messaging of WildFly 10 and later. */
  public static void CreateJmxQueueX(String host, String port, String user, String pwd, String name, String jndiName)
      throws InstallerException {
    addResource(host, port, user, pwd, getProfilePrefix() + ACTIVEMQ_SERVER + "/jms-queue=" + name,
        "entries=[\"" + jndiName + "\"]");
  }

  /** Adds an in-vm JMS connection factory to the HornetQ messaging of WildFly 8. */
  public static void CreateJmxFactory8(String host, String port, String user, String pwd, String name,
      String jndiName) throws InstallerException {
    // HornetQ takes a connector map; the ActiveMQ form below takes a connectors list.
    addResource(host, port, user, pwd, getProfilePrefix() + HORNETQ_SERVER + "/connection-factory=" + name,
        "connector={\"in-vm\"=>undefined}, entries=[\"" + jndiName + "\"]");
  }

  /** Adds an in-vm JMS connection factory to the ActiveMQ Artemis messaging of WildFly 10 and later. */
  public static void CreateJmxFactory(String host, String port, String user, String pwd, String name,
      String jndiName) throws InstallerException {
    addResource(host, port, user, pwd, getProfilePrefix() + ACTIVEMQ_SERVER + "/connection-factory=" + name,
        "connectors=[\"in-vm\"], entries=[\"" + jndiName + "\"]");
  }

  /**
   * @return the modules directory of the server, read from the server itself.
   */
  private static File getModulesDir(CLI cli) throws InstallerException {
    String home;
    if (domain.isEmpty()) {
      // The home directory is read from the server but used on this machine's file system, so it
      // names the right files only when the server runs here.
      home = execute(cli, "/core-service=server-environment:read-attribute(name=home-dir)").asString();
    } else {
      home = execute(cli, "/host=" + getLocalJBossHostName(cli)
          + "/core-service=host-environment:read-attribute(name=home-dir)").asString();
    }
    return new File(home, MODULES);
  }

  /**
   * For "com.sap.conn.jco" with an empty slot this gives modules/com/sap/conn/jco/main.
   */
  private static File getModuleDir(File modules, String name, String slot) {
    String path = name.replace('.', File.separatorChar) + File.separator
        + (StringUtils.isNullOrEmpty(slot) ? MAIN_SLOT : slot);
    return new File(modules, path);
  }

  /**
   * Deletes the directory of a module, whatever it holds; nothing happens if it is not there.
   */
  public static void hardDeleteModule(String host, String port, String user, String pwd, String name, String slot)
      throws InstallerException {
    CLI cli = null;
    try {
      cli = connectToJBoss(host, port, user, pwd);
      File modules = getModulesDir(cli);
      File dir = getModuleDir(modules, name, slot);
      if (dir.exists()) {
        FileUtils.deleteDirectory(dir);
        // and the directories of the name left empty
        for (File parent = dir.getParentFile(); !parent.equals(modules) && parent.delete(); ) {
          parent = parent.getParentFile();
        }
        log.info("Module " + name + " deleted: " + dir);
      } else {
        log.info("Module " + name + " is not installed: " + dir);
      }
    } catch (IOException e) {
      throw new InstallerException("Could not delete the module " + name, e.getMessage(), e);
    } finally {
      disconnectToJBossNoExceptions(cli);
    }
  }

  /**
   * Adds a module to the server. An installed module of that name is replaced if override is set, else kept.
   *
   * @param resPath the resources of the module, separated by the path separator.
   * @param deps the modules it depends on, comma separated (unused with a module.xml).
   * @param moduleXml a module.xml to use instead of a generated one, may be empty.
   */
  public static void installModule(String host, String port, String user, String pwd, String name, String resPath,
      String deps, String moduleXml, String slot, boolean override) throws InstallerException {
    CLI cli = null;
    try {
      cli = connectToJBoss(host, port, user, pwd);
      File modules = getModulesDir(cli);
      File dir = getModuleDir(modules, name, slot);
      if (dir.exists()) {
        if (!override) {
          log.info("Module " + name + " is installed already and is kept: " + dir);
          return;
        }
        // The old directory is removed first, so no file of the earlier module stays next to the
        // new resources.
        FileUtils.deleteDirectory(dir);
      }
      StringBuilder command = new StringBuilder("module add --name=").append(name);
      command.append(" --module-root-dir=").append(JBossDeployConfigure.preparePath(modules.getPath()));
      if (!StringUtils.isNullOrEmpty(slot)) command.append(" --slot=").append(slot);
      // resPath holds paths joined by File.pathSeparator, for example "a.jar:b.so" on Unix.
      command.append(" --resources=").append(resPath);
      if (!StringUtils.isNullOrEmpty(moduleXml)) {
        command.append(" --module-xml=").append(JBossDeployConfigure.preparePath(moduleXml));
      } else if (!StringUtils.isNullOrEmpty(deps)) {
        command.append(" --dependencies=").append(deps);
      }
      // the module command works on the files, in a CLI not connected (a domain controller does not offer it)
      CLI local = CLI.newInstance();
      try {
        execute(local, command.toString());
      } finally {
        // The local CLI is terminated even when the command fails.
        local.terminate();
      }
      log.info("Module " + name + " installed: " + dir);
    } catch (IOException e) {
      throw new InstallerException("Could not replace the module " + name, e.getMessage(), e);
    } finally {
      disconnectToJBossNoExceptions(cli);
    }
  }

  /**
   * @return the name of the host controller the CLI is connected to (domain mode).
   */
  public static String getLocalJBossHostName(CLI cli) throws InstallerException {
    return execute(cli, ":read-attribute(name=local-host-name)").asString();
  }

  /**
   * Restarts the server process (not only a reload) and waits until it is running again.
   */
  public static void hardRestartServer(String host, String port, String user, String pwd) throws InstallerException {
    CLI cli = null;
    try {
      cli = connectToJBoss(host, port, user, pwd);
      if (domain.isEmpty()) {
        execute(cli, ":shutdown(restart=true)");
      } else {
        execute(cli, "/host=" + getLocalJBossHostName(cli) + ":shutdown(restart=true)");
      }
    } finally {
      disconnectToJBossNoExceptions(cli);
    }
    // The port was already parsed once by connectToJBoss, so it is known to be numeric here.
    int p = Integer.parseInt(port);
    // Both waits share one deadline: START_TIMEOUT is 300000 ms, five minutes. At POLL_INTERVAL
    // 2000 ms that is at most 150 sleeps, fewer because each poll also opens a connection.
    long end = System.currentTimeMillis() + START_TIMEOUT;
    // first let it go down, then wait for it to come back
    while (isJBossStarted(host, p, user, pwd) && System.currentTimeMillis() < end) sleep();
    while (!isJBossStarted(host, p, user, pwd)) {
      if (System.currentTimeMillis() > end) {
        throw new InstallerException("WildFly did not come back after the restart at " + host + ":" + port);
      }
      sleep();
    }
    log.info("WildFly restarted at " + host + ":" + port);
  }

  /**
   * Installs SAP JCo as the module com.sap.conn.jco: the given jar, or the jars and native
   * libraries of the given directory.
   */
  public static void installSapJco(String host, String port, String user, String pwd, String confPath)
      throws InstallerException {
    File path = new File(confPath);
    List<String> resources = new ArrayList<String>();
    if (path.isDirectory()) {
      File[] files = path.listFiles();
      // listFiles returns null when the directory cannot be read; that case ends in the exception
      // below.
      if (files != null) {
        for (File file : files) {
          String n = file.getName().toLowerCase();
          // The name is lower-cased so ".JAR" or ".DLL" match too.
          if (file.isFile() && (n.endsWith(".jar") || n.endsWith(".so") || n.endsWith(".dll") || n.endsWith(".jnilib"))) {
            resources.add(JBossDeployConfigure.preparePath(file.getPath()));
          }
        }
      }
    } else if (path.isFile()) {
      resources.add(JBossDeployConfigure.preparePath(confPath));
    }
    if (resources.isEmpty()) throw new InstallerException("No SAP JCo library found in " + confPath);
    StringBuilder res = new StringBuilder();
    for (String r : resources) {
      // The resources are joined by File.pathSeparator, for example
      // "C:/jco/sapjco3.jar;C:/jco/sapjco3.dll" on Windows.
      if (res.length() > 0) res.append(File.pathSeparator);
      res.append(r);
    }
    // override is true, so an installed JCo module is always replaced. Default slot, generated
    // module.xml, depending on javax.api.
    installModule(host, port, user, pwd, SAP_JCO_MODULE, res.toString(), "javax.api", null, null, true);
  }

  private static void sleep() {
    try {
      Thread.sleep(POLL_INTERVAL);
    } catch (InterruptedException e) {
      // The interrupt flag is restored. Thread.sleep then throws at once on every later call, so
      // the polling loops run without pause until their deadline.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Deployment of the WildFly the installer brings: its configuration, its start and paths.
   */
  public static class JBossDeployConfigure {

    /**
     * @return the configuration file the server runs with: standalone-full.xml, or domain.xml in domain mode.
     */
    public static File jbossConfigurationPath(String home) {
      if (domain.isEmpty()) {
        return new File(home, "standalone" + File.separator + "configuration" + File.separator + "standalone-full.xml");
      }
      return new File(home, "domain" + File.separator + "configuration" + File.separator + "domain.xml");
    }

    /**
     * Starts the server of the given installation on the host and management port, waits until it runs,
     * and registers it to be shut down by the installer at the end ({@link JBossShutdown}).
     *
     * @param domainName the profile of a managed domain, empty for a standalone server.
     * @throws InstallerException if the server did not start.
     */
    public static void startJBoss(String home, String host, int port, String user, String pwd, String domainName)
        throws InstallerException {
      setDomain(domainName);
      boolean standalone = domain.isEmpty();
      String script = (standalone ? "standalone" : "domain") + (IsWindows() ? ".bat" : ".sh");
      File bin = new File(home, "bin");
      List<String> command = new ArrayList<String>();
      if (IsWindows()) {
        command.add("cmd");
        command.add("/c");
      } else {
        command.add("sh");
      }
      command.add(new File(bin, script).getPath());
      // Only a standalone server is given the configuration name, standalone-full.xml.
      if (standalone) {
        command.add("-c");
        command.add(jbossConfigurationPath(home).getName());
      }
      command.add("-b");
      command.add(host);
      command.add("-bmanagement");
      command.add(host);
      command.add("-Djboss.management.http.port=" + port);
      File out = new File(home, (standalone ? "standalone" : "domain") + File.separator + "log" + File.separator
          + "installer-start.log");
      out.getParentFile().mkdirs();
      log.info("Starting WildFly: " + command);
      Process process;
      try {
        ProcessBuilder builder = new ProcessBuilder(command).directory(bin).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(out));
        // JBOSS_HOME tells the start script which installation to run.
        builder.environment().put("JBOSS_HOME", home);
        process = builder.start();
      } catch (IOException e) {
        throw new InstallerException("Could not start WildFly in " + home, e.getMessage(), e);
      }
      long end = System.currentTimeMillis() + START_TIMEOUT;
      while (!isJBossStarted(host, port, user, pwd)) {
        // A process that died ends the wait at once instead of after the full timeout.
        if (!process.isAlive()) {
          throw new InstallerException("WildFly stopped while starting, see " + out);
        }
        if (System.currentTimeMillis() > end) {
          throw new InstallerException("WildFly did not start in time, see " + out);
        }
        sleep();
      }
      // These are set only once the server answers as running, so a failed start leaves
      // jbossStartedByInstaller false and registers no shutdown.
      setJBossHome(home);
      jbossStartedByInstaller = true;
      JBossShutdown.init(home, host, port, user, pwd);
      log.info("WildFly started from " + home + " at " + host + ":" + port);
    }

    /**
     * @return the canonical path of the child in the parent directory.
     */
    public static String createPath(String parent, String child) throws IOException {
      // The canonical path resolves "." and "..", and may throw IOException.
      return new File(parent, child).getCanonicalPath();
    }

    public static boolean IsWindows() {
      // Without an os.name property the system is taken as not Windows.
      return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * @return the path in the form the CLI reads: forward slashes, which it does not take as escapes.
     */
    public static String preparePath(String path) {
      // null stays null.
      return path == null ? null : path.replace('\\', '/');
    }
  }
}
