/*
 * Runs the installer's WebLogic and Oracle AS Ant tasks against the in-process MBean servers that
 * AppServers sets up, and checks the MBean attributes, domain files and opmn log they change. Each
 * task gets a fresh Ant project from task, holding the resource properties the tasks look up by
 * resource id: WL for WebLogic, OAS for Oracle AS and a MarkViewDBConn resource. The servers and
 * the domain directory are created once and shared, so deployments from one test stay visible to
 * the next. Several tests run a task twice to show that the repeat changes nothing.
 */
package com.selneren.installer.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selneren.installer.container.AppServers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Ant tasks of the WebLogic and Oracle AS application servers against the stand-ins. */
public class AppServerTasksTest {
  /**
   * Resource ids; every property of a resource is prefixed with its id, e.g.
   * WebLogicAppServer.host.
   */
  private static final String WL = "WebLogicAppServer";
  private static final String OAS = "OracleAppServer";

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Created once for the class and closed after it.
   */
  private static AppServers servers;
  private static File domain;

  @BeforeClass
  public static void start() throws Exception {
    servers = new AppServers(tmp.newFolder());
    domain = tmp.newFolder("domain");
    // Tasks write into the domain's lib directory, e.g. lib/aqjms.properties, so it exists from
    // the start.
    new File(domain, "lib").mkdir();
  }

  @AfterClass
  public static void stop() throws Exception {
    servers.close();
  }

  /**
   * A new project per task keeps properties set in one test, such as ear.name, out of the others;
   * installerImageDirectory points at the temporary root, with a conf directory created under it.
   */
  private static <T extends Task> T task(T task) throws Exception {
    Project project = new Project();
    project.init();
    project.setProperty("installerImageDirectory", tmp.getRoot().getAbsolutePath());
    new File(tmp.getRoot(), "conf").mkdirs();
    project.setProperty(WL + ".type", WL);
    project.setProperty(WL + ".host", "localhost");
    // 7001 is what j2eeAppServerPublishesTheFirstServer expects back as AppServer.port.
    project.setProperty(WL + ".port", "7001");
    project.setProperty(WL + ".adminPort", servers.webLogicPort());
    project.setProperty(WL + ".adminUserName", AppServers.WL_USER);
    project.setProperty(WL + ".adminPassword", AppServers.PASSWORD);
    project.setProperty(WL + ".domainName", AppServers.DOMAIN);
    project.setProperty(WL + ".domain.location", domain.getAbsolutePath());
    project.setProperty(WL + ".asSSL", "false");
    project.setProperty(OAS + ".type", OAS);
    project.setProperty(OAS + ".host", "localhost");
    project.setProperty(OAS + ".requestPort", servers.opmnPort());
    project.setProperty(OAS + ".instance", "markview");
    project.setProperty(OAS + ".oasAdminUser", AppServers.OAS_USER);
    project.setProperty(OAS + ".oasAdminPassword", AppServers.PASSWORD);
    // Database values the startup class copies into aqjms.properties, e.g. Server=dbhost.
    project.setProperty("MarkViewDBConn.host", "dbhost");
    project.setProperty("MarkViewDBConn.port", "1521");
    project.setProperty("MarkViewDBConn.sid", "MV");
    task.setProject(project);
    return task;
  }

  /**
   * Invokes an MBean operation whose parameters are all Strings, with a signature of the same
   * length holding the String class name in every slot.
   */
  private static Object invoke(MBeanServer server, String mbean, String operation, String... params)
      throws Exception {
    String[] signature = new String[params.length];
    Arrays.fill(signature, String.class.getName());
    return server.invoke(new ObjectName(mbean), operation, params, signature);
  }

  @Test
  public void webLogicJmsModuleAppears() throws Exception {
    WebLogicJMSQueueConfig config = task(new WebLogicJMSQueueConfig());
    config.setResourceId(WL);
    config.setName("MarkViewJMSModule");
    config.setProjectName("markview");
    config.setJmsQueue("MarkViewQueue");
    config.setJmsQueueJndiName("jms/MarkViewQueue");
    config.setDataSourceLocation("jdbc/MarkViewDS");
    config.execute();
    config.execute(); // an installer run again finds the module and its queue

    // The module is one MBean whose DataSource, queue JNDI name and subdeployment name reflect the
    // task's settings.
    String module = "com.bea:Name=MarkViewJMSModule,Type=JMSSystemResource";
    assertEquals("jdbc/MarkViewDS", AppServers.get(servers.webLogic, module, "DataSource"));
    assertEquals("jms/MarkViewQueue", invoke(servers.webLogic, module, "lookupQueue", "MarkViewQueue"));
    assertArrayEquals(new String[] {"markview"}, (String[]) AppServers.get(servers.webLogic, module, "SubDeployments"));
  }

  @Test
  public void webLogicUndeployAndStartupClass() throws Exception {
    File ear = tmp.newFile("markview-ear.ear");
    String deployer = "com.bea:Name=DeployerRuntime,Type=DeployerRuntime";
    // Deploys an EAR first so undeploy has something to remove, matched through ear.name.
    invoke(servers.webLogic, deployer, "deploy", ear.getPath(), "markview", "AdminServer");

    J2EEAsUndeploy undeploy = task(new J2EEAsUndeploy());
    undeploy.setResourceId(WL);
    undeploy.getProject().setProperty("ear.name", ear.getName());
    undeploy.execute();
    assertEquals(0, ((String[]) AppServers.get(servers.webLogic, deployer, "Applications")).length);

    for (int run = 0; run < 2; run++) { // a second run adds no queue twice
      J2EEAsStartupClass startup = task(new J2EEAsStartupClass());
      startup.setResourceId(WL);
      startup.setProjectName("markview");
      startup.setDbResourceId("MarkViewDBConn");
      startup.setjmsQueues("MVQueue1,MVQueue2");
      startup.setjmsQueueJndiNames("jms/MVQueue1,jms/MVQueue2");
      startup.execute();
    }
    Properties aqjms = new Properties();
    try (FileInputStream in = new FileInputStream(new File(domain, "lib/aqjms.properties"))) {
      aqjms.load(in);
    }
    // The counter is 2, not 4, after two runs, and the second queue carries the second JNDI name.
    assertEquals("2", aqjms.getProperty("MarkViewQueueCounter"));
    assertEquals("jms/MVQueue2", aqjms.getProperty("QueueJNDIName2"));
    assertEquals("dbhost", aqjms.getProperty("Server"));
  }

  @Test(expected = BuildException.class)
  public void anActionOnAResourceThatIsNoApplicationServerFails() throws Exception {
    // MarkViewDBConn is a database resource, so a task given it as resource id throws
    // BuildException.
    J2EEAsUndeploy undeploy = task(new J2EEAsUndeploy());
    undeploy.setResourceId("MarkViewDBConn");
    undeploy.execute();
  }

  @Test
  public void oasJmsProviderAndFactoryAppearAndConnectorsAreRewritten() throws Exception {
    OASJMSUtility jms = task(new OASJMSUtility());
    jms.setResourceId(OAS);
    jms.setResourceAdapter("OracleOJMS");
    jms.setResourceProvider("MarkViewRP");
    jms.execute();

    // The provider is registered on the markview server and its queue connection factory on the
    // OracleOJMS adapter.
    assertArrayEquals(new String[] {"MarkViewRP"}, (String[]) AppServers.get(servers.markview,
        "oc4j:j2eeType=J2EEServer,name=markview", "ResourceProviders"));
    assertArrayEquals(new String[] {"MarkViewQueueConnectionFactory"}, (String[]) AppServers.get(servers.markview,
        "oc4j:j2eeType=JCAResourceAdapter,name=OracleOJMS,J2EEServer=markview", "ConnectionFactories"));
    String connectors = new String(Files.readAllBytes(new File(servers.oracleHome,
        "j2ee/markview/config/oc4j-connectors.xml").toPath()), StandardCharsets.UTF_8);
    // The connector now names MarkViewRP, and the ojmsRP provider no longer appears in the file.
    assertTrue(connectors, connectors.contains("name=\"resourceProviderName\" value=\"MarkViewRP\"/>\n\t</connector>"));
    assertFalse(connectors.contains("ojmsRP"));
    String opmn = new String(Files.readAllBytes(new File(servers.oracleHome, "opmn/logs/opmnctl.log").toPath()),
        StandardCharsets.UTF_8);
    // The log must end with a stop of all processes followed by a start; (?s) lets .* cross lines.
    assertTrue(opmn, opmn.matches("(?s).*opmnctl stopall\n.*opmnctl startall\n"));

    jms.execute(); // the provider is there: nothing changes
    // An unchanged log shows the second run did not restart opmn.
    assertEquals(opmn, new String(Files.readAllBytes(new File(servers.oracleHome, "opmn/logs/opmnctl.log").toPath()),
        StandardCharsets.UTF_8));
  }

  @Test
  public void oasDeployedEarIsStopped() throws Exception {
    File ear = tmp.newFile("markview.ear");
    invoke(servers.markview, "oc4j:j2eeType=J2EEServer,name=markview", "deploy", ear.getPath(), "markview");
    OASStopDeployedEar stop = task(new OASStopDeployedEar());
    stop.setResourceId(OAS);
    stop.setApplication("markview");
    stop.execute();
    // The EAR is deployed directly on the MBean server, and the task moves the application's State
    // to stopped.
    assertEquals("stopped", AppServers.get(servers.markview,
        "oc4j:j2eeType=J2EEApplication,name=markview,J2EEServer=markview", "State"));
  }

  @Test
  public void j2eeAppServerPublishesTheFirstServer() throws Exception {
    J2EEAppServer appServer = task(new J2EEAppServer());
    // NoSuchServer has no properties, so the first usable id in the comma list is WL, whose host,
    // port and type are published as AppServer.*; the protocol is http with asSSL false.
    appServer.setResourceId("NoSuchServer, " + WL);
    appServer.execute();
    Project project = appServer.getProject();
    assertEquals("localhost", project.getProperty("AppServer.host"));
    assertEquals("7001", project.getProperty("AppServer.port"));
    assertEquals(WL, project.getProperty("AppServer.type"));
    assertEquals("http", project.getProperty("AppServer.protocol"));
  }
}
