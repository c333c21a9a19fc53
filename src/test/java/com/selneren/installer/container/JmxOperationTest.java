/*
 * Runs a JmxOperation subclass that reads one attribute from the JVM's platform MBean server. It
 * checks that the value read is the Java specification version, and that a missing MBean surfaces
 * as InstallerException with the JMX exception kept as its cause.
 */
package com.selneren.installer.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selneren.installer.InstallerException;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;

import org.junit.Test;

/** JmxOperation against the JVM's own MBean server: the value read, and JMX errors as InstallerException. */
public class JmxOperationTest {

  /**
   * invoke only calls getAttribute, and the test reads the result afterwards through getValue.
   */
  private static JmxOperation read(String mBean, final String attribute) {
    return new JmxOperation(mBean) {
      @Override
      public void invoke(MBeanServerConnection conn) throws InstallerException {
        getAttribute(conn, attribute);
      }
    };
  }

  @Test
  public void readsAnAttributeAndWrapsJmxErrors() throws Exception {
    MBeanServerConnection conn = ManagementFactory.getPlatformMBeanServer();
    // The Runtime MBean's SpecVersion equals the java.specification.version property, so the
    // expected value depends on the running JVM.
    JmxOperation op = read("java.lang:type=Runtime", "SpecVersion");
    op.invoke(conn);
    assertEquals(System.getProperty("java.specification.version"), op.getValue());

    try {
      read("java.lang:type=NoSuchBean", "SpecVersion").invoke(conn);
      fail("a missing mbean must fail");
    } catch (InstallerException e) {
      // The original JMX exception is kept as the cause.
      assertTrue(e.getCause() instanceof InstanceNotFoundException);
    }
  }
}
