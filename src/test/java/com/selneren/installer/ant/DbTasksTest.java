/*
 * Exercises runGencomp, runRuleScript and determineAppsVersion against an H2 server that
 * OracleStandIn starts once for the class in a temporary data directory, which is deleted
 * afterwards. schema builds the connection properties of a resource, all keyed by its id. Each
 * test first uses runSqlScript to create the tables the task under test needs, then reads back the
 * report or the properties the task produced.
 */
package com.selneren.installer.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.oracle.OracleStandIn;

/** The database tasks runGencomp, runRuleScript and determineAppsVersion, on the Oracle stand-in. */
public class DbTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests in the class; set in startOracle and stopped in stopOracle.
     */
    private static Server oracle;
    private static File dataDir;

    @BeforeClass
    public static void startOracle() throws Exception {
        dataDir = Files.createTempDirectory("oracle").toFile();
        // The port the server actually listens on is read back with oracle.getPort() in schema.
        oracle = OracleStandIn.start(0, dataDir);
    }

    @AfterClass
    public static void stopOracle() throws Exception {
        oracle.stop();
        FileUtils.deleteDirectory(dataDir);
    }

    private Properties schema(String id, String user, String sid) {
        Properties p = new Properties();
        p.setProperty(id + ".host", "127.0.0.1");
        p.setProperty(id + ".port", String.valueOf(oracle.getPort()));
        p.setProperty(id + ".user", user);
        p.setProperty(id + ".password", "pw");
        p.setProperty(id + ".sid", sid);
        p.setProperty(id + ".tablespace", "MV_DATA");
        p.setProperty(id + ".indexspace", "MV_INDEX");
        return p;
    }

    private File write(String name, String content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    /**
     * %s is the script name; it resolves against the module directory, the temporary root, where
     * write puts the scripts.
     */
    private static final String SQL = "<runSqlScript resourceId='MarkViewDBConn' scriptFileName='%s'/>";
    /**
     * runGencomp writes Gencomp.log under ${installDirectory}/reports, so that directory is
     * created first.
     */
    private static final String GENCOMP = "<mkdir dir='${installDirectory}/reports'/><runGencomp resourceId='MarkViewDBConn'/>";

    @Test
    public void gencompReportsTheRuleThatNoLongerCompiles() throws Exception {
        Properties db = schema("MarkViewDBConn", "MV", "RULES");
        File report = new File(tmp.getRoot(), "install/reports/Gencomp.log");
        // installDirectory is <tmp>/install, the grandparent of report, so GENCOMP writes exactly
        // the file the assertions read.
        db.setProperty("installDirectory", report.getParentFile().getParent());
        write("data.sql", "CREATE TABLE mv_rule_data (amount NUMBER);\n");
        write("drop.sql", "DROP TABLE mv_rule_data;\n");
        write("rule.sql", "CREATE OR REPLACE PROCEDURE check_rule AS\n  n NUMBER;\nBEGIN\n"
            + "  SELECT count(*) INTO n FROM mv_rule_data;\nEND;\n");

        Instructions.run(tmp.getRoot(), db, String.format(SQL, "data.sql")
            + "<runRuleScript resourceId='MarkViewDBConn' scriptFileName='rule.sql'/>" + GENCOMP);
        // An empty report means every object compiled.
        assertEquals("", new String(Files.readAllBytes(report.toPath()), "UTF-8"));

        // Dropping mv_rule_data invalidates check_rule, so the second gencomp run reports that
        // procedure.
        Instructions.run(tmp.getRoot(), db, String.format(SQL, "drop.sql") + GENCOMP);
        assertEquals("PROCEDURE CHECK_RULE has compiled with errors",
            new String(Files.readAllBytes(report.toPath()), "UTF-8").trim());

        assertTrue(Instructions.failure(tmp.getRoot(), db, "<runGencomp/>")
            .contains("Attribute [resourceId] is required."));
        assertTrue(Instructions.failure(tmp.getRoot(), db, "<runRuleScript resourceId='MarkViewDBConn'/>")
            .contains("No script file name has been provided"));
    }

    @Test
    public void determineAppsVersionReadsTheEbsRelease() throws Exception {
        Properties apps = schema("MarkViewDBConn", "APPS", "EBS");
        // Both the MarkViewDBConn and the EBS resources point at user APPS on sid EBS. The table
        // that runSqlScript creates through MarkViewDBConn is therefore the one
        // determineAppsVersion reads through EBS.
        apps.putAll(schema("EBS", "APPS", "EBS"));
        write("fnd.sql", "CREATE TABLE fnd_product_groups (release_name VARCHAR2(50));\n"
            + "INSERT INTO fnd_product_groups VALUES ('12.1.3');\n");
        String determine = "<determineAppsVersion resourceId='EBS' host='127.0.0.1' port='" + oracle.getPort()
            + "' sid='EBS' dbType='oracle'/>"
            + "<echo file='${basedir}/apps.txt' message='${Apps.major.version} ${Apps.inter.version} ${Apps.minor.version}'/>";
        Instructions.run(tmp.getRoot(), apps, String.format(SQL, "fnd.sql") + determine);
        // Release 12.1.3 gives major 12-1 and inter and minor 12-1-3: the dots become dashes, and
        // the major version keeps two parts.
        assertEquals("12-1 12-1-3 12-1-3",
            new String(Files.readAllBytes(new File(tmp.getRoot(), "apps.txt").toPath()), "UTF-8"));

        // host is given but sid is not, so the task stops on the missing sid.
        assertTrue(Instructions.failure(tmp.getRoot(), apps, "<determineAppsVersion resourceId='EBS' host='h'/>")
            .contains("Attribute [sid] is required."));
    }
}
