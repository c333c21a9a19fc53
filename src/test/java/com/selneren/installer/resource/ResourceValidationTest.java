/*
 * Creates each interview resource by type name through SampleDatabase.answer, which writes the
 * properties to an answers file and runs the silent interview on it. An accepted case returns
 * normally; a refused one throws InstallerException, and assertRejected looks for an expected
 * phrase in its message and additional reason. Database resources point at the class-wide sample
 * database, while the others are checked against this machine's JDK, ports, temporary folders and
 * environment variables. Resources that depend on others receive them as extra arguments, keyed by
 * name. For this, a MarkView connection answered first is passed to the EBS, Oracle Text,
 * Analytics and queue resources.
 */
package com.selneren.installer.resource;

import static com.selneren.installer.resource.SampleDatabase.answer;
import static com.selneren.installer.resource.SampleDatabase.answers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selneren.installer.InstallerException;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Validation of the resources of the interview, created by ResourceFactory and answered through the silent
 * interview, against the Oracle stand-in and this machine.
 */
public class ResourceValidationTest {
    /**
     * One sample database serves every test in the class: SID ENV holds the sample schemas and
     * BARE an empty one owned by markview.
     */
    @ClassRule
    public static SampleDatabase db = new SampleDatabase();

    /**
     * A fresh folder per test, so built jars and directories do not carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Passes only when answer throws InstallerException. An accepted resource fails the test with
     * its type named.
     */
    private static void assertRejected(String message, String type, String name, Properties answers,
            Resource... dependents) throws Exception {
        try {
            answer(type, name, answers, dependents);
            fail(type + " accepted");
        } catch (InstallerException e) {
            // The expected phrase may sit in either part. A null additional reason is printed as
            // "null" and does not stop contains.
            String reason = e.getMessage() + " " + e.getAdditionalReason();
            assertTrue(reason, reason.contains(message));
        }
    }

    @Test
    public void oracleSchemaIsCheckedForLoginTablespacesAndLoggingDirectory() throws Exception {
        // A valid login on ENV fills the database properties, keyed by resource name, with dbType
        // oracle.
        Resource mv = answer("OracleDatabaseConnection", "MarkViewDBConn", db.schema("MarkViewDBConn", "ENV", "markview", "markview"));
        assertEquals("oracle", ((OracleDatabaseConnection) mv).getDatabaseProperties().get("MarkViewDBConn.dbType"));

        // Each refused case changes one answer of the valid schema: the password, a tablespace
        // MV_DATA, the BARE SID, which has no valid logging directory, and a port nothing listens
        // on.
        assertRejected("An invalid username, password, or SID was supplied", "OracleDatabaseConnection", "MarkViewDBConn",
                db.schema("MarkViewDBConn", "ENV", "markview", "wrong"));
        Properties noSpace = db.schema("MarkViewDBConn", "ENV", "markview", "markview");
        noSpace.setProperty("MarkViewDBConn.tablespace", "MV_DATA");
        assertRejected("tablespace [MV_DATA]", "OracleDatabaseConnection", "MarkViewDBConn", noSpace);
        assertRejected("There are no valid logging directories", "OracleDatabaseConnection", "MarkViewDBConn",
                db.schema("MarkViewDBConn", "BARE", "markview", "markview"));
        Properties closed = db.schema("MarkViewDBConn", "ENV", "markview", "markview");
        // freePort returns a port that was just released, so the connection is refused at the host
        // and port.
        closed.setProperty("MarkViewDBConn.port", String.valueOf(freePort()));
        assertRejected("Correct the values in the Host field and Port field", "OracleDatabaseConnection", "MarkViewDBConn", closed);
    }

    @Test
    public void analyticsSchemaNeedsItsOwnUserBesideTheMarkViewSchema() throws Exception {
        Resource mv = answer("OracleDatabaseConnection", "MarkViewDBConn", db.schema("MarkViewDBConn", "ENV", "markview", "markview"));
        // "same" instance: host, port and SID come from the MarkView schema, not from the answers
        Properties advisor = db.schema("AnalyticsDBConn", "BARE", "advisor", "advisor");
        advisor.setProperty("AnalyticsDBConn.markViewDBInstance", "same");
        // Accepted with the MarkView connection as its dependent; then the same user as MarkView
        // is refused.
        answer("AnalyticsDatabaseConnection", "AnalyticsDBConn", advisor, mv);
        advisor.setProperty("AnalyticsDBConn.user", "markview");
        assertRejected("cannot be the same as the MarkView username", "AnalyticsDatabaseConnection", "AnalyticsDBConn", advisor, mv);
    }

    @Test
    public void ebsAndTextLoginsUseTheMarkViewDatabase() throws Exception {
        Resource mv = answer("OracleDatabaseConnection", "MarkViewDBConn", db.schema("MarkViewDBConn", "ENV", "markview", "markview"));
        // EBS and Oracle Text logins are checked through the MarkView connection passed as a
        // dependent; only the wrong apps password is refused.
        answer("OracleEBSInstance", "EBSInstance", answers("EBSInstance", "user", "apps", "password", "apps"), mv);
        assertRejected("Invalid username/password", "OracleEBSInstance", "EBSInstance",
                answers("EBSInstance", "user", "apps", "password", "wrong"), mv);
        answer("OracleText", "OracleText", answers("OracleText", "user", "CTXSYS", "password", "ctxsys"), mv);
    }

    @Test
    public void jdkDirectoryMustHoldJava() throws Exception {
        // The running JVM's java.home is accepted, while the empty per-test folder holds no Java
        // and is refused.
        assertTrue(answer("JDKResource", "JDK", answers("JDK", "jdkInstallDirectory", System.getProperty("java.home"))) != null);
        assertRejected("could not be validated", "JDKResource", "JDK", answers("JDK", "jdkInstallDirectory", tmp.getRoot().getPath()));
    }

    @Test
    public void sapConnectorJarMustHaveTheSupportedVersion() throws Exception {
        // The version in the jar decides: 3.0.20 is accepted, 2.1.10 is refused as unsupported,
        // and a path to no file is refused because no version can be read.
        answer("SAPJavaConnectorInstance", "SAPJco", sap(jcoJar("3.0.20")));
        assertRejected("The version[2.1.10] of SAP JCO Jar file entered is not supported", "SAPJavaConnectorInstance", "SAPJco",
                sap(jcoJar("2.1.10")));
        assertRejected("Unable to get Version from given Jar", "SAPJavaConnectorInstance", "SAPJco", sap(new File(tmp.getRoot(), "none.jar")));
    }

    @Test
    public void codesAndPortsAreChecked() throws Exception {
        // A one-letter hold code passes where HOLD is refused.
        answer("SAPHoldReleaseCodes", "SAPCodes", answers("SAPCodes", "holdCode", "H", "releaseCode", "R"));
        assertRejected("Hold Code", "SAPHoldReleaseCodes", "SAPCodes", answers("SAPCodes", "holdCode", "HOLD", "releaseCode", "R"));
        answer("SupplierExpressAgentPortNumber", "SXAgent", answers("SXAgent", "portNumber", String.valueOf(freePort())));
        // Port 0 binds some free port and keeps it open; it is closed in finally, so it is
        // released even when the assertion fails.
        ServerSocket busy = new ServerSocket(0);
        try {
            assertRejected("already in use", "SupplierExpressAgentPortNumber", "SXAgent",
                    answers("SXAgent", "portNumber", String.valueOf(busy.getLocalPort())));
        } finally {
            busy.close();
        }
    }

    @Test
    public void analyticsQueuesTakeTheJndiSettingsOfAnApplicationServer() throws Exception {
        Resource mv = answer("OracleDatabaseConnection", "MarkViewDBConn", db.schema("MarkViewDBConn", "ENV", "markview", "markview"));
        // an Advisor OC4J instance is an Oracle application server for the JNDI settings
        Resource oas = ResourceFactory.getResource("AnalyticsOracleAppServer", "AnalyticsOracleAppServer", "", false, false, (String) null, null, null);
        oas.getComponentsMetadata().get("host").setValue("localhost");
        oas.getComponentsMetadata().get("requestPort").setValue("6003");
        Properties queues = answers("AnalyticsComm", "realTimeQueue", "MV_RT_Q", "hotSyncQueue", "MV_HS_Q", "secretPassphrase", "secret");
        answer("AnalyticsCommunicationResource", "AnalyticsComm", queues, mv, oas);
        // Without the application server among the dependents, the queue resource is refused; with
        // it, a queue name containing spaces is refused by its format check.
        assertRejected("because the dependent resources are not valid", "AnalyticsCommunicationResource", "AnalyticsComm", queues, mv);
        queues.setProperty("AnalyticsComm.hotSyncQueue", "MV HS Q");
        assertRejected("The Hot Sync Queue has an invalid format", "AnalyticsCommunicationResource", "AnalyticsComm", queues, mv, oas);
    }

    @Test
    public void applicationServerEntriesAreCheckedBeforeTheServerIsReached() throws Exception {
        // A numeric http port is accepted, "http" is refused, and WebLogicAppServer is refused
        // first for a missing domain directory, then, with a real directory, for an admin port
        // with no listener.
        answer("WebSphereAppServer", "WebSphereAppServer", answers("WebSphereAppServer", "host", "localhost", "port", "9080"));
        assertRejected("http port number", "WebSphereAppServer", "WebSphereAppServer",
                answers("WebSphereAppServer", "host", "localhost", "port", "http"));
        Properties weblogic = answers("WebLogicAppServer", "host", "localhost", "port", "7001", "adminPort", "7001",
                "adminUserName", "weblogic", "adminPassword", "secret", "domainName", "mvdomain", "domain.location", "/no/domain");
        assertRejected("domain directory is not a valid directory", "WebLogicAppServer", "WebLogicAppServer", weblogic);
        weblogic.setProperty("WebLogicAppServer.domain.location", tmp.getRoot().getPath());
        weblogic.setProperty("WebLogicAppServer.adminPort", String.valueOf(freePort()));
        assertRejected("Error connecting to the WebLogic Admin Server", "WebLogicAppServer", "WebLogicAppServer", weblogic);
    }

    @Test
    public void ebsTierDirectoriesMustBeThoseOfTheEnvironment() throws Exception {
        // Needs APPL_TOP, AU_TOP, FND_TOP, JAVA_TOP, APPLTMP, APPLPTMP, ORACLE_HOME and COMMON_TOP
        // set in the environment. The directories are created so the paths exist, with forms under
        // ORACLE_HOME.
        String appl = System.getenv("APPL_TOP");
        for (String variable : new String[] {"AU_TOP", "FND_TOP", "JAVA_TOP", "APPLTMP", "APPLPTMP", "ORACLE_HOME"}) {
            new File(System.getenv(variable)).mkdirs();
        }
        new File(System.getenv("ORACLE_HOME"), "forms").mkdirs();
        Properties forms = answers("OAForms", "appl_top", appl, "au_top", System.getenv("AU_TOP"),
                "fnd_top", System.getenv("FND_TOP"), "c_markview_top", appl + "/markview/12.0.0");
        answer("OAFormsEnvInfoResource", "OAForms", forms);
        // c_markview_top must lie under APPL_TOP, so /tmp/markview/12.0.0 is refused.
        forms.setProperty("OAForms.c_markview_top", "/tmp/markview/12.0.0");
        assertRejected("c_MARKVIEW_TOP is not a subdirectory of APPL_TOP", "OAFormsEnvInfoResource", "OAForms", forms);
        forms.setProperty("OAForms.c_markview_top", appl + "/markview/12.0.0");
        // After restoring c_markview_top, giving FND_TOP the AU_TOP path is refused, so each
        // directory must be the one its own variable names.
        forms.setProperty("OAForms.fnd_top", System.getenv("AU_TOP"));
        assertRejected("The value for FND_TOP is invalid", "OAFormsEnvInfoResource", "OAForms", forms);
        Properties framework = answers("OAFramework", "appl_top", appl, "common_top", System.getenv("COMMON_TOP"),
                "java_top", System.getenv("JAVA_TOP"));
        answer("OAFrameworkEnvInfoResource", "OAFramework", framework);
        // The same rule holds for OAFramework: JAVA_TOP given the APPLTMP path is refused.
        framework.setProperty("OAFramework.java_top", System.getenv("APPLTMP"));
        assertRejected("The value for JAVA_TOP is invalid", "OAFrameworkEnvInfoResource", "OAFramework", framework);
    }

    /**
     * Port 0 lets the system pick a free port. The socket is closed, so nothing listens there,
     * though another process could take the port before it is used.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * A full SAPJco answer set in which only the jar path varies between cases.
     */
    private static Properties sap(File jar) {
        return answers("SAPJco", "SAPUserId", "MV_COMM", "SAPUserPassword", "secret", "SAPJcoJar", jar.getPath(),
                "systemId", "DEV", "host", "localhost", "clientId", "800", "defaultLanguage", "EN", "maximumConnections", "10");
    }

    /** The JCo stand-in (stubs/jco) built into a jar whose manifest carries the given version. */
    private File jcoJar(String version) throws Exception {
        // Compiles the JCo source under BASEDIR into a fresh folder with the system Java compiler,
        // which is present only when the tests run on a JDK; null streams leave the compiler on
        // its standard ones.
        File classes = tmp.newFolder();
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                new File(SampleDatabase.BASEDIR, "stubs/jco/com/sap/conn/jco/JCo.java").getPath());
        Manifest manifest = new Manifest();
        // Manifest-Version is set as the manifest format expects, and Implementation-Version
        // carries the version under test.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        // The version is in the file name, e.g. sapjco-3.0.20.jar, so two jars built in one test
        // do not overwrite each other.
        File jar = new File(tmp.getRoot(), "sapjco-" + version + ".jar");
        JarOutputStream out = new JarOutputStream(new java.io.FileOutputStream(jar), manifest);
        // The entry path matches the package path the class was compiled to.
        out.putNextEntry(new ZipEntry("com/sap/conn/jco/JCo.class"));
        out.write(FileUtils.readFileToByteArray(new File(classes, "com/sap/conn/jco/JCo.class")));
        out.close();
        return jar;
    }
}
