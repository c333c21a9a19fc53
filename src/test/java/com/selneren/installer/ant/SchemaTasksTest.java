/*
 * Runs the schema tasks against an H2 server that OracleStandIn starts once per class. newSchema
 * gives each call a new sid, and the tests assume a new sid means a separate schema. module copies
 * a versioned module from the test resources into a fresh folder, so tasks can write into it
 * without touching the resources. query connects through DbResource with the same properties the
 * tasks use and returns the first column of each row, so assertions compare lists by their
 * toString.
 */
package com.selneren.installer.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selneren.common.db.resource.DbResource;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.oracle.OracleStandIn;

/**
 * The database tasks of the module instructions, on the Oracle stand-in: modifySchema, extractSchemaXml,
 * extractPatchXml, runSqlScript, isMVInstalled.
 */
public class SchemaTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Server oracle;
    private static File dataDir;
    /**
     * Static and never reset, so each newSchema call in the class run gets a different sid.
     */
    private static int schemas;

    @BeforeClass
    public static void startOracle() throws Exception {
        dataDir = Files.createTempDirectory("oracle").toFile();
        oracle = OracleStandIn.start(0, dataDir);
    }

    @AfterClass
    public static void stopOracle() throws Exception {
        oracle.stop();
        FileUtils.deleteDirectory(dataDir);
    }

    /** The properties of the resource MarkViewDBConn on a new schema of the stand-in. */
    private static Properties newSchema() {
        Properties p = new Properties();
        p.setProperty("MarkViewDBConn.dbType", "oracle");
        p.setProperty("MarkViewDBConn.host", "127.0.0.1");
        p.setProperty("MarkViewDBConn.port", String.valueOf(oracle.getPort()));
        p.setProperty("MarkViewDBConn.user", "MV");
        p.setProperty("MarkViewDBConn.password", "mv");
        // Pre-increment: the first call gives ORCL1, the next ORCL2.
        p.setProperty("MarkViewDBConn.sid", "ORCL" + (++schemas));
        p.setProperty("MarkViewDBConn.tablespace", "MV_DATA");
        p.setProperty("MarkViewDBConn.indexspace", "MV_INDEX");
        // Module.name installer matches the module_name in the queries below and the installer-db
        // directory of the module.
        p.setProperty("Module.name", "installer");
        return p;
    }

    private File module(String version) throws Exception {
        File dir = tmp.newFolder();
        // The copy is where extractSchemaXml and extractPatchXml write schema.xml.
        FileUtils.copyDirectory(new File(getClass().getResource("/ant/installer-" + version).toURI()), dir);
        return dir;
    }

    private static List<String> query(Properties p, String sql) throws Exception {
        Connection c = DbResource.createDbResource("MarkViewDBConn", p).createConnection();
        try {
            ResultSet rs = c.createStatement().executeQuery(sql);
            List<String> rows = new ArrayList<String>();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            return rows;
        } finally {
            c.close();
        }
    }

    /**
     * Ordered by patch_id, so the list follows the order in which the patches were recorded.
     */
    private static final String PATCHES = "select patch_name from mv_module_patch where module_name = 'installer'"
        + " order by patch_id";

    @Test
    public void modifySchemaInstallsThenUpgradesAModule() throws Exception {
        Properties db = newSchema();
        Instructions.run(module("1.0"), db, "<modifySchema resourceId='MarkViewDBConn'/>");
        // A fresh 1.0 install records its table script and then its p100 patch.
        assertEquals("[tables.sql, p100_registry_index.sql]", query(db, PATCHES).toString());
        assertTrue(query(db, "select object_name from mv_module_object where module_name = 'installer'")
            .contains("MV_TARGET_REGISTRY"));

        // upgrade='true' on an existing 1.0 schema adds only the new 1.1 patch; the earlier rows
        // remain.
        Instructions.run(module("1.1"), db, "<modifySchema resourceId='MarkViewDBConn' upgrade='true'/>");
        assertEquals("[tables.sql, p100_registry_index.sql, p110_patch_version.sql]", query(db, PATCHES).toString());
        // The p110 patch adds the MODULE_VERSION column to MV_MODULE_PATCH.
        assertEquals("[MODULE_VERSION]", query(db, "select column_name from user_tab_columns"
            + " where table_name = 'MV_MODULE_PATCH' and column_name = 'MODULE_VERSION'").toString());

        assertTrue(Instructions.failure(module("1.0"), db, "<modifySchema/>")
            .contains("Attribute [resourceId] is required."));
    }

    @Test
    public void schemaXmlOfAnInstallVerifiesAnUpgradeMadeByItsPatches() throws Exception {
        // the schema.xml of a fresh 1.1 install
        Properties fresh = newSchema();
        File v11 = module("1.1");
        Instructions.run(v11, fresh, "<modifySchema resourceId='MarkViewDBConn'/><extractSchemaXml resourceId='MarkViewDBConn'/>");
        File schemaXml = new File(v11, "installer-db/schema/schema.xml");
        String xml = new String(Files.readAllBytes(schemaXml.toPath()), "UTF-8");
        assertTrue(xml, xml.contains("MV_TARGET_REGISTRY") && xml.contains("MODULE_VERSION"));
        // A fresh 1.1 install did not apply p110 as a patch, so schema.xml does not name it.
        assertFalse(xml, xml.contains("p110_patch_version.sql"));

        // a 1.0 schema does not meet it
        Properties upgraded = newSchema();
        File v10 = module("1.0");
        // The 1.1 schema.xml is placed in the 1.0 module. requireVerification then compares the
        // 1.0 schema with it, and the missing MODULE_VERSION makes the run fail.
        FileUtils.copyFileToDirectory(schemaXml, new File(v10, "installer-db/schema"));
        assertTrue(Instructions.failure(v10, upgraded, "<modifySchema resourceId='MarkViewDBConn' requireVerification='true'/>")
            .contains("[installer] Schema does not match"));

        // upgraded by the patches, it does, and the schema.xml records the patch
        Instructions.run(v11, upgraded, "<extractPatchXml resourceId='MarkViewDBConn' patchXmlFile='none.xml'/>");
        xml = new String(Files.readAllBytes(schemaXml.toPath()), "UTF-8");
        assertTrue(xml, xml.contains("p110_patch_version.sql"));

        assertTrue(Instructions.failure(v11, upgraded, "<extractSchemaXml/>")
            .contains("Attribute [resourceId] is required."));
        assertTrue(Instructions.failure(v11, upgraded, "<extractPatchXml/>")
            .contains("Attribute [resourceId] is required."));
    }

    @Test
    public void zippedModuleSchemaSqlScriptWithParametersAndIsMVInstalled() throws Exception {
        Properties db = newSchema();
        File dir = module("1.0");
        FileUtils.copyFileToDirectory(new File(getClass().getResource("/ant/registry.sql").toURI()), dir);
        // The zip holds installer-db, and that directory is then deleted, so modifySchema can read
        // the schema scripts only from zipFile.
        Instructions.run(dir, db, "<zip destfile='${basedir}/db.zip' basedir='${basedir}' includes='installer-db/**'/>"
            + "<delete dir='${basedir}/installer-db'/>"
            + "<modifySchema resourceId='MarkViewDBConn' zipFile='${basedir}/db.zip'/>"
            + "<runSqlScript resourceId='MarkViewDBConn' scriptFileName='registry.sql'>"
            + "<parameter name='KEY' value='MODULE.core-apps.version'/><parameter name='VERSION' value='1.1'/>"
            + "</runSqlScript>");
        // The KEY and VERSION parameters were substituted into registry.sql, so the row holds the
        // value 1.1.
        assertEquals("[1.1]", query(db, "select value from mv_target_registry").toString());

        // the registered version of core-apps is at least the one asked for; a schema without registry has none
        String check = "<condition property='installed'>"
            + "<isMVInstalled resourceId='MarkViewDBConn' module='core-apps' version='%s'/></condition>"
            + "<fail unless='installed' message='core-apps %<s not installed'/>";
        // 1.0 and 1.1 pass against the registered 1.1, and 1.2 fails: a version passes when the
        // registered one is at least as high.
        Instructions.run(dir, db, String.format(check, "1.0"));
        Instructions.run(dir, db, String.format(check, "1.1"));
        assertTrue(Instructions.failure(dir, db, String.format(check, "1.2")).contains("core-apps 1.2 not installed"));
        // A fresh schema has no registry, so the condition is false even for 1.0.
        assertTrue(Instructions.failure(dir, newSchema(), String.format(check, "1.0")).contains("not installed"));

        assertTrue(Instructions.failure(dir, db, "<runSqlScript resourceId='MarkViewDBConn'/>")
            .contains("No script file name has been provided"));
    }
}
