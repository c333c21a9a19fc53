/*
 * Checks that Container.getContainer maps each application server type name to its container class
 * through both overloads, and refuses unknown or null types. One test also runs a noisy shell
 * command through runtimeExecute.
 */
package com.selneren.installer.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selneren.installer.InstallerException;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The container factories pick the container of each application server type; nothing is connected. */
public class ContainerFactoryTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void eachTypeGivesItsContainer() throws Exception {
    assertTrue(Container.getContainer("WebLogic", "localhost", "7001", "d", "u", "p") instanceof WebLogicContainer);
    assertTrue(Container.getContainer("oracle", "localhost", "6003", "i", "u", "p") instanceof OracleContainer);
    assertTrue(Container.getContainer("NetWeaver", "localhost", "1", "s", "u", "p") instanceof NetWeaverContainer);
    assertTrue(Container.getContainer("JBoss", "localhost", "9090", "s", "u", "p") instanceof JBossContainer);

    Properties props = new Properties();
    // The Properties overload is given a temporary installer image directory, and a conf folder is
    // created in it before any container is asked for.
    props.setProperty("installerImageDirectory", tmp.getRoot().getAbsolutePath());
    tmp.newFolder("conf");
    assertEquals("WebLogic", Container.getContainer("WebLogic", props, "WebLogicAppServer").getContainerType());
    // Oracle is capitalised here, while the other overload was given oracle in lower case; both
    // spellings must succeed.
    assertEquals("Oracle", Container.getContainer("Oracle", props, "OracleAppServer").getContainerType());
    assertEquals("NetWeaver", Container.getContainer("NetWeaver", props, "NetWeaverAppServer").getContainerType());
    assertEquals("WebSphere", Container.getContainer("WebSphere", props, "WebSphereAppServer").getContainerType());
    assertTrue(Container.getContainer("JBoss", props, "JBossAppServer") instanceof JBossContainer);
  }

  /**
   * The command writes 100000 dots to standard error. If runtimeExecute stopped reading that
   * output while waiting, the child could fill its pipe and block, and the 20 second timeout turns
   * such a hang into a failure. ${IFS} keeps the script free of spaces, so splitting on whitespace
   * cannot cut it apart.
   */
  @Test(timeout = 20000)
  public void runtimeExecuteWaitsForAProgramWithMuchOutput() throws Exception {
    Container.getContainer("oracle", "localhost", "6003", "i", "u", "p")
        .runtimeExecute("sh -c head${IFS}-c${IFS}100000${IFS}/dev/zero|tr${IFS}'\\0'${IFS}.>&2", true);
  }

  @Test
  public void anUnknownOrMissingTypeIsRefused() {
    // null is tried as well as an unrecognised name, and each must throw InstallerException rather
    // than return a container.
    for (String type : new String[] {"Tomcat", null}) {
      try {
        Container.getContainer(type, "localhost", "1", "s", "u", "p");
        fail(type + " gave a container");
      } catch (InstallerException e) {
        // expected
      }
    }
  }
}
