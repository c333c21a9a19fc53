/*
 * Drives the JBoss Ant tasks directly, each on a new Project that carries the JBossAppServer
 * connection properties, and then checks their effect by querying the running WildFly through a
 * static CLI connection. Method names fix the order: test e must come last because it stops and
 * restarts the server. Tests d and e break the CLI connection and must reconnect. If the server is
 * not reachable at class start, every test is skipped, and the queue and connection factory
 * created in test a are removed after the class.
 */
package com.selneren.installer.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selneren.installer.container.JBossContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.jboss.as.cli.scriptsupport.CLI;
import org.jboss.dmr.ModelNode;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The JBoss Ant tasks against the WildFly started by stubs/wildfly/start.sh (skipped when it is not up).
 * The server is read back through the CLI directly. The shutdown test runs last and leaves the server running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JBossTasksTest {
  private static final String ID = "JBossAppServer";
  private static final String HOST = "127.0.0.1";
  /**
   * The admin port and credentials come from the system properties wildfly.adminPort, wildfly.user
   * and wildfly.password, with these defaults.
   */
  private static final int PORT = Integer.getInteger("wildfly.adminPort", 9090);
  private static final String USER = System.getProperty("wildfly.user", "jboss");
  private static final String PASSWORD = System.getProperty("wildfly.password", "MarkView1!");
  /**
   * The management address of the default ActiveMQ server, under which the queue and the factory
   * are created.
   */
  private static final String ACTIVEMQ = "/subsystem=messaging-activemq/server=default";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static CLI cli;

  @BeforeClass
  public static void wildFlyUp() {
    // A failed assumption in @BeforeClass skips all tests of the class instead of failing them.
    Assume.assumeTrue("WildFly is not up on " + HOST + ":" + PORT,
        JBossContainer.isJBossStarted(HOST, PORT, USER, PASSWORD));
    connect();
  }

  private static void connect() {
    cli = CLI.newInstance();
    cli.connect(HOST, PORT, USER, PASSWORD.toCharArray());
  }

  @AfterClass
  public static void disconnect() {
    if (cli != null) {
      // The removal results are not checked, so cleanup also goes through when an earlier test did
      // not create these resources.
      cli.cmd(ACTIVEMQ + "/jms-queue=MVTestQueue:remove");
      cli.cmd(ACTIVEMQ + "/connection-factory=MVTestFactory:remove");
      cli.disconnect();
    }
  }

  /**
   * Each task gets a new initialized Project holding <ID>.host, <ID>.adminPort, <ID>.adminUserName
   * and <ID>.adminPassword. The tests set resourceId to ID so that these keys apply.
   */
  private static <T extends Task> T task(T task) {
    Project project = new Project();
    project.init();
    project.setProperty(ID + ".host", HOST);
    project.setProperty(ID + ".adminPort", String.valueOf(PORT));
    project.setProperty(ID + ".adminUserName", USER);
    project.setProperty(ID + ".adminPassword", PASSWORD);
    task.setProject(project);
    return task;
  }

  private static ModelNode read(String command) {
    CLI.Result result = cli.cmd(command);
    // Fails the test with the full response unless the command succeeded, then returns only its
    // result node.
    assertTrue(command + ": " + result.getResponse(), result.isSuccess());
    return result.getResponse().get("result");
  }

  private File jar(String name) throws Exception {
    File jar = tmp.newFile(name);
    // Closing the stream at once produces a valid, empty jar, which is enough for the module
    // tasks.
    new JarOutputStream(new FileOutputStream(jar)).close();
    return jar;
  }

  private static File moduleDir(String name) {
    String home = read("/core-service=server-environment:read-attribute(name=home-dir)").asString();
    // The module name maps to a path under the server home: com.selneren.mvtest becomes
    // modules/com/selneren/mvtest/main.
    return new File(home, "modules/" + name.replace('.', '/') + "/main");
  }

  @Test
  public void a_jmsQueueAndConnectionFactoryAppear() {
    JBossJMSQueueConfig queue = task(new JBossJMSQueueConfig());
    queue.setResourceId(ID);
    queue.setJmsQueue("MVTestQueue");
    queue.setJmsQueueJndiName("java:/jms/queue/MVTestQueue");
    queue.execute();
    // The second execute must succeed even though the queue already exists.
    queue.execute(); // an installer run again finds it there
    assertEquals("java:/jms/queue/MVTestQueue",
        read(ACTIVEMQ + "/jms-queue=MVTestQueue:read-attribute(name=entries)").get(0).asString());

    JBossJMSQueueConnectionFactory factory = task(new JBossJMSQueueConnectionFactory());
    factory.setResourceId(ID);
    factory.setJmsFactory("MVTestFactory");
    factory.setJmsFactoryJndiName("java:/jms/MVTestFactory");
    factory.execute();
    ModelNode cf = read(ACTIVEMQ + "/connection-factory=MVTestFactory:read-resource");
    assertEquals("java:/jms/MVTestFactory", cf.get("entries").get(0).asString());
    // The factory is bound to the in-vm connector.
    assertEquals("in-vm", cf.get("connectors").get(0).asString());
  }

  @Test
  public void b_moduleInstalledThenDeleted() throws Exception {
    File jar = jar("mvtest.jar");
    JBossModule module = task(new JBossModule());
    module.setResourceId(ID);
    module.setName("com.selneren.mvtest");
    module.setSourcePath(jar.getParent());
    module.setFile(jar.getName());
    module.setDependencies("javax.api");
    module.execute();
    File dir = moduleDir("com.selneren.mvtest");
    assertTrue(new File(dir, "mvtest.jar").isFile());
    assertTrue(new File(dir, "module.xml").isFile());

    // The same task with delete set removes the whole module directory.
    module.setDelete("true");
    module.execute();
    assertFalse(dir.exists());
  }

  @Test
  public void c_sapJcoBecomesAModule() throws Exception {
    File jco = tmp.newFolder("jco");
    // SapJco gets the folder, not the jar, and installs sapjco3.jar from it as module
    // com.sap.conn.jco.
    jar("jco/sapjco3.jar");
    SapJco task = task(new SapJco());
    task.setResourceId(ID);
    task.setPath(jco.getPath());
    task.execute();
    File dir = moduleDir("com.sap.conn.jco");
    assertTrue(new File(dir, "sapjco3.jar").isFile());
    // The module is removed again so it does not remain on the server after the test.
    JBossContainer.hardDeleteModule(HOST, String.valueOf(PORT), USER, PASSWORD, "com.sap.conn.jco", null);
  }

  @Test
  public void d_reloadRestartsTheServer() {
    String started = read("/core-service=platform-mbean/type=runtime:read-attribute(name=start-time)").asString();
    // The reload breaks the CLI connection, so the test disconnects first and reconnects after the
    // task. A changed start time then shows that the server restarted.
    cli.disconnect();
    ReloadJBoss reload = task(new ReloadJBoss());
    reload.setResourceId(ID);
    reload.execute();
    connect();
    assertNotEquals(started, read("/core-service=platform-mbean/type=runtime:read-attribute(name=start-time)").asString());
  }

  @Test
  public void e_shutdownStopsOnlyAServerTheInstallerStarted() throws Exception {
    String home = read("/core-service=server-environment:read-attribute(name=home-dir)").asString();
    // This server was started outside the installer, so shutdown must leave it running.
    new JBossShutdown().execute();
    assertTrue("not started by the installer: left running", JBossContainer.isJBossStarted(HOST, PORT, USER, PASSWORD));

    cli.cmd(":shutdown");
    cli.disconnect();
    while (JBossContainer.isJBossStarted(HOST, PORT, USER, PASSWORD)) Thread.sleep(500);
    JBossContainer.setDomain("");
    // Starting through JBossDeployConfigure marks the server as started by the installer, which
    // the next assertion checks.
    JBossContainer.JBossDeployConfigure.startJBoss(home, HOST, PORT, USER, PASSWORD, "");
    assertTrue(JBossContainer.isJBossStartedByInstaller());
    new JBossShutdown().execute();
    // Polls every 500 ms, at most 60 times (30 s), for the server to go down.
    for (int i = 0; i < 60 && JBossContainer.isJBossStarted(HOST, PORT, USER, PASSWORD); i++) Thread.sleep(500);
    assertFalse("started by the installer: stopped", JBossContainer.isJBossStarted(HOST, PORT, USER, PASSWORD));

    // leave a server running, as found
    JBossContainer.JBossDeployConfigure.startJBoss(home, HOST, PORT, USER, PASSWORD, "");
    // Reconnects so that disconnect in @AfterClass can remove the test queue and factory on the
    // restarted server.
    connect();
  }
}
