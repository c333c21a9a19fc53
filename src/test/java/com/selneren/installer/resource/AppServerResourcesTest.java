/*
 * Validates the WebLogic, Oracle and NetWeaver resources against servers that AppServers starts
 * once for the whole class. It then checks J2EE and JDK dependencies against the versions those
 * resources report. Each resource is built from the shared servers' settings and validated, then
 * paired with an AndRelation in a dependency before verify is called. Because all tests share the
 * servers, a test that changes server state restores it in a finally block.
 */
package com.selneren.installer.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selneren.installer.UserPromptException;
import com.selneren.installer.UserVisibleException;
import com.selneren.installer.container.AppServers;
import com.selneren.installer.envdependency.AndRelation;
import com.selneren.installer.envdependency.J2EEASDependency;
import com.selneren.installer.envdependency.JDKDependency;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Validation of the WebLogic, Oracle AS and NetWeaver resources, and the dependencies on their versions, against the stand-ins. */
public class AppServerResourcesTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Created in start and closed in stop; every test reads its ports, users and homes from it, so
   * each test must leave its state as it found it.
   */
  private static AppServers servers;

  @BeforeClass
  public static void start() throws Exception {
    servers = new AppServers(tmp.newFolder());
  }

  @AfterClass
  public static void stop() throws Exception {
    servers.close();
  }

  /**
   * Only the password varies, so the refusal test can pass a wrong one against the same domain.
   */
  private static WebLogicAppServer webLogic(String password) throws Exception {
    WebLogicAppServer r = new WebLogicAppServer();
    r.setName(WebLogicAppServer.TYPE);
    r.setCompValue("host", "localhost");
    r.setCompValue("adminPort", servers.webLogicPort());
    r.setCompValue("adminUserName", AppServers.WL_USER);
    r.setCompValue("adminPassword", password);
    r.setCompValue("domainName", AppServers.DOMAIN);
    r.setCompValue("domain.location", tmp.getRoot().getAbsolutePath());
    return r;
  }

  private static OracleAppServer oracle(String instance, String group) {
    OracleAppServer r = new OracleAppServer();
    r.setName(OracleAppServer.TYPE);
    r.setHost("localhost");
    r.setRequestPort(servers.opmnPort());
    r.setAdminUser(AppServers.OAS_USER);
    r.setAdminPassword(AppServers.PASSWORD);
    r.setInstance(instance);
    r.setClusterGroup(group);
    return r;
  }

  /**
   * Builds an element named type holding one child element with the given majorVersion attribute.
   * For example, J2EEASDependency, J2EEAS and 12 give a J2EEAS child with majorVersion 12.
   */
  private static Element dependency(String type, String child, String major) {
    Element e = new Element(type);
    e.addContent(new Element(child).setAttribute("majorVersion", major));
    return e;
  }

  @Test
  public void webLogicIsValidAndItsVersionAndJdkAreChecked() throws Exception {
    WebLogicAppServer r = webLogic(AppServers.PASSWORD);
    assertTrue(r.validate());
    assertEquals("12.2.1.4.0", r.getVersion());

    J2EEASDependency j2ee = new J2EEASDependency(dependency("J2EEASDependency", "J2EEAS", "12"));
    j2ee.setRelation(new AndRelation());
    j2ee.setResource(r);
    assertTrue(j2ee.verify());
    // The reported version starts with 12, so a required major version of 10 must fail: the check
    // is a match, not a minimum.
    J2EEASDependency older = new J2EEASDependency(dependency("J2EEASDependency", "J2EEAS", "10"));
    older.setRelation(new AndRelation());
    older.setResource(r);
    assertFalse(older.verify());

    // Sets the domain version to the two-part 12.2, so the dependency with majorVersion 12 and
    // minorVersion 2 is checked against it. The finally block puts back 12.2.1.4.0 for the other
    // tests.
    ObjectName domain = new ObjectName("com.bea:Name=" + AppServers.DOMAIN + ",Type=Domain");
    servers.webLogic.setAttribute(domain, new Attribute("DomainVersion", "12.2"));
    Element minor = dependency("J2EEASDependency", "J2EEAS", "12");
    minor.getChild("J2EEAS").setAttribute("minorVersion", "2");
    J2EEASDependency twoParts = new J2EEASDependency(minor);
    twoParts.setRelation(new AndRelation());
    twoParts.setResource(r);
    try {
      assertTrue(twoParts.verify());
    } finally {
      servers.webLogic.setAttribute(domain, new Attribute("DomainVersion", "12.2.1.4.0"));
    }

    String version = System.getProperty("java.version"); // the stand-in's JVM is this one
    // java.version loses its last dotted part and is quoted so the dots match literally: 1.8.0_292
    // gives 1.8, and 11.0.2 gives 11.0.
    JDKDependency jdk = new JDKDependency(dependency("JDKDependency", "JDK",
        Pattern.quote(version.substring(0, version.lastIndexOf('.')))));
    jdk.setRelation(new AndRelation());
    jdk.setResource(r);
    assertTrue(new File(r.getJdkHome()).isDirectory());
    assertTrue(jdk.verify());
  }

  @Test
  public void netWeaverVersionIsCheckedThroughItsContainer() throws Exception {
    NetWeaverAppServer r = new NetWeaverAppServer(NetWeaverAppServer.TYPE);
    r.setHost("localhost");
    // Only host and request port are set, yet validation succeeds and the reported major version
    // must be 7.
    r.setRequestPort(String.valueOf(servers.netWeaver.getPort()));
    assertTrue(r.validate());
    J2EEASDependency j2ee = new J2EEASDependency(dependency("J2EEASDependency", "J2EEAS", "7"));
    j2ee.setRelation(new AndRelation());
    j2ee.setResource(r);
    assertTrue(j2ee.verify());
  }

  @Test(expected = UserVisibleException.class)
  public void webLogicRefusesAWrongPassword() throws Exception {
    // A wrong administrator password must surface as a UserVisibleException from validate, not as
    // a false result.
    webLogic("wrong").validate();
  }

  @Test
  public void oracleInstanceInItsGroupIsValid() throws Exception {
    OracleAppServer r = oracle("markview", "markview_group");
    assertTrue(r.validate());
    assertEquals("10", r.getMajorVersion());
    assertTrue(new File(servers.oracleHome, "opmn/logs/opmnctl.log").isFile());

    AnalyticsOracleAppServer advisor = new AnalyticsOracleAppServer();
    advisor.setInstance("advisor");
    advisor.setClusterGroup("advisor_group");
    Map<String, Resource> dependent = new HashMap<String, Resource>();
    dependent.put(OracleAppServer.TYPE, r);
    // The advisor resource gets no host or credentials; it is given the validated Oracle resource
    // under OracleAppServer.TYPE instead.
    advisor.setDependentResources(dependent);
    assertTrue(advisor.validate());
    // Reusing markview_group for the advisor must be refused with a message naming the Advisor
    // Group.
    advisor.setClusterGroup("markview_group");
    try {
      advisor.validate();
      fail("the advisor group is the MarkView group");
    } catch (UserVisibleException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Advisor Group"));
    }
  }

  @Test
  public void oracleInstanceMissingOrInAnotherGroup() throws Exception {
    OracleAppServer r = oracle("markview2", "markview_group");
    try {
      // An unknown instance makes validate throw UserPromptException, while validateSilent accepts
      // the same settings and returns true.
      r.validate();
      fail("no instance markview2");
    } catch (UserPromptException e) {
      assertTrue(r.validateSilent());
    }
    try {
      // An instance that exists but belongs to another group fails with a message about the
      // different group.
      oracle("markview", "other_group").validate();
      fail("markview is in markview_group");
    } catch (UserVisibleException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("different group"));
    }
  }
}
