/*
 * Starts three JmxStandIn endpoints on free loopback ports. It registers a WebLogic domain on the
 * first, three OC4J instances under one Oracle home on the second, and a NetWeaver system on the
 * third. The WebLogic and markview MBean servers are kept so tests can read attributes through
 * get. The constructor starts everything, and callers must call close to stop the endpoints.
 */
package com.selneren.installer.container;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import stubs.appserver.AppServerStandIns;
import stubs.appserver.JmxStandIn;

/** The WebLogic, Oracle AS and NetWeaver stand-ins of stubs/, started in-process on free loopback ports for the tests. */
public class AppServers {
  /**
   * These domain and credential values are used to set up the servers and by the tests that
   * connect to them.
   */
  public static final String DOMAIN = "markview_domain";
  public static final String WL_USER = "weblogic";
  public static final String OAS_USER = "oc4jadmin";
  public static final String PASSWORD = "welcome1";

  public final JmxStandIn webLogicJmx;
  public final JmxStandIn opmn;
  public final JmxStandIn netWeaver;
  public final MBeanServer webLogic;
  public final MBeanServer markview;
  public final File oracleHome;

  public AppServers(File dir) throws Exception {
    // Each endpoint is created before the servers registered on it.
    webLogicJmx = new JmxStandIn(freePort());
    webLogic = AppServerStandIns.webLogic(webLogicJmx, DOMAIN, "12.2.1.4.0", WL_USER, PASSWORD, "AdminServer",
        "MarkViewServer");
    oracleHome = AppServerStandIns.oracleHome(new File(dir, "oracle_home"));
    opmn = new JmxStandIn(freePort());
    // The home, markview and advisor instances all share the opmn endpoint, and only markview's
    // MBean server is kept.
    AppServerStandIns.oc4j(opmn, oracleHome, "home", "default_group", "10.1.3.5.0", OAS_USER, PASSWORD);
    markview = AppServerStandIns.oc4j(opmn, oracleHome, "markview", "markview_group", "10.1.3.5.0", OAS_USER,
        PASSWORD);
    AppServerStandIns.oc4j(opmn, oracleHome, "advisor", "advisor_group", "10.1.3.5.0", OAS_USER, PASSWORD);
    netWeaver = new JmxStandIn(freePort());
    AppServerStandIns.netWeaver(netWeaver, "7.50.3301", null, null);
  }

  public String webLogicPort() {
    return String.valueOf(webLogicJmx.getPort());
  }

  public String opmnPort() {
    return String.valueOf(opmn.getPort());
  }

  /**
   * The name is parsed here, so a malformed MBean name throws before the server is asked.
   */
  public static Object get(MBeanServer server, String mbean, String attribute) throws Exception {
    return server.getAttribute(new ObjectName(mbean), attribute);
  }

  /**
   * Only the endpoints are closed; the Oracle home stays in the directory the caller passed.
   */
  public void close() throws IOException {
    webLogicJmx.close();
    opmn.close();
    netWeaver.close();
  }

  /**
   * Port 0 lets the system pick a free port. The socket is closed before the number is returned,
   * so the endpoint can bind to it.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
