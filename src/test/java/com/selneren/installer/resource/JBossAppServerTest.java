/*
 * Checks JBossAppServer validation against a server that is already running and that the installer
 * does not deploy. A reachable server must validate and split its version into the parts
 * JBossContainer.getVersion reports, and an unreachable port must be refused. The port and
 * credentials come from system properties, with defaults.
 */
package com.selneren.installer.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selneren.installer.Installer;
import com.selneren.installer.UserVisibleException;
import com.selneren.installer.container.JBossContainer;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;

/** Validation of a WildFly the installer does not deploy, against the one of stubs/wildfly/start.sh. */
public class JBossAppServerTest {
  /**
   * Integer.getInteger falls back to 9090 when the property is unset or not a number.
   */
  private static final int PORT = Integer.getInteger("wildfly.adminPort", 9090);
  private static final String USER = System.getProperty("wildfly.user", "jboss");
  private static final String PASSWORD = System.getProperty("wildfly.password", "MarkView1!");

  private static JBossAppServer resource(int adminPort) {
    JBossAppServer r = new JBossAppServer();
    r.setName(JBossAppServer.TYPE);
    r.setInstallerType(new Installer());
    r.setHost("localhost");
    r.setAdminPort(String.valueOf(adminPort));
    r.setHttpPort("26000");
    r.setAdminUserName(USER);
    r.setAdminPassword(PASSWORD);
    // The current directory and pom.xml serve as existing paths for the location and driver
    // checks.
    r.setJBossLocation(new File(".").getAbsolutePath());
    r.setOracleDriverPath("pom.xml");
    r.setJBossDeploy("no");
    return r;
  }

  @Test
  public void aRunningServerIsValidAndGivesItsVersion() throws Exception {
    // Skips the test, rather than failing it, when no server answers with these credentials.
    Assume.assumeTrue(JBossContainer.isJBossStarted("localhost", PORT, USER, PASSWORD));
    JBossAppServer r = resource(PORT);
    assertTrue(r.validate());
    String version = JBossContainer.getVersion("localhost", String.valueOf(PORT), USER, PASSWORD);
    // A version such as 26.1.0 must equal major 26, minor 1 and patch 0 joined by dots.
    assertEquals(version, r.getMajorVersion() + "." + r.getMinorVersion() + "." + r.getPatch());
  }

  @Test
  public void aServerDownIsRefused() throws Exception {
    try {
      // Nothing listens on port 1, so the message must end with JBOSS_SERVER_DOWN.
      resource(1).validate();
      fail("no WildFly answers on port 1");
    } catch (UserVisibleException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith(JBossAppServer.JBOSS_SERVER_DOWN));
    }
  }
}
