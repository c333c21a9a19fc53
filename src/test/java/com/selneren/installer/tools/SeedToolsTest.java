package com.selneren.installer.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.selneren.installer.seed.SeedDatabase;
import com.selneren.installer.seed.SeedTaskManager;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The module and config export/import tools between two schemas of the Oracle stand-in.
 */
public class SeedToolsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SeedDatabase db;

    @BeforeClass
    public static void startDatabase() throws Exception {
        // No schema is created here; each test creates its own through install.
        db = new SeedDatabase(tmp.newFolder());
    }

    @AfterClass
    public static void stopDatabase() {
        db.stop();
    }

    @Test
    public void moduleExportThenImportIntoAnEmptySchema() throws Exception {
        // The left join keeps statuses that have no rules, and length(icon) compares icons by
        // size.
        String rows = "select s.status_code, s.description, length(s.icon), r.rule_name, r.priority, r.rule_text "
                + "from mv_workflow_status s left join mv_workflow_rule r on r.status_id = s.status_id order by 1";
        install("SOURCE", false, "-update");
        File zip = new File(tmp.getRoot(), "workflow.zip");
        new TestModuleExportTool().doExport(db.toolArgs("SOURCE", "-seedFile=" + zip, "-moduleName=workflow"));
        ZipFile entries = new ZipFile(zip);
        // Inside the zip, entries sit under a folder named after the module.
        assertNotNull(entries.getEntry("workflow/csv/MV_WORKFLOW_RULE.csv"));
        assertNotNull(entries.getEntry("workflow/png/MV_WORKFLOW_STATUS_OPEN.png"));
        entries.close();

        // -verify creates TARGET's tables and table map without loading seed data, so the rows
        // compared below must come from the import.
        install("TARGET", false, "-verify");
        new TestModuleImportTool().doImport(db.toolArgs("TARGET", "-seedFile=" + zip, "-moduleName=workflow"));
        // Every status and rule row, including icon sizes, must match SOURCE.
        assertEquals(db.rows("SOURCE", rows), db.rows("TARGET", rows));
    }

    @Test
    public void configExportThenImportIntoAClone() throws Exception {
        // Both config schemas are built with the site flag set to true, unlike the module test.
        install("PROD", true, "-verify");
        File zip = new File(tmp.getRoot(), "config.zip");
        new TestConfigExportTool().doExport(db.toolArgs("PROD", "-configFile=" + zip));

        install("CLONE", true, "-verify");
        Connection clone = db.connect("CLONE");
        // Gives every clone volume a path of its own so the check below shows that the import put
        // back PROD's paths.
        clone.createStatement().executeUpdate("update mv_volume set volume_path = '/clone/' || volume_name");
        clone.close();
        new TestConfigImportTool().doImport(db.toolArgs("CLONE", "-configFile=" + zip));
        // Volume paths are PROD's after the import, with status CLOSED and module CONFIG.
        assertEquals(Arrays.asList("VOL01|/data/markview/vol01|CLOSED|CONFIG", "VOL02|/data/markview/vol02|CLOSED|CONFIG"),
                db.rows("CLONE", "select volume_name, volume_path, status, module_name from mv_volume order by 1"));
        // Imported email accounts have "(CLONED) " put in front of the server and account names.
        assertEquals(Arrays.asList("(CLONED) mail.example.com|(CLONED) invoices"),
                db.rows("CLONE", "select server_name, account_name from mv_ifc_email_account"));
    }

    /** A schema with the module's tables and its table map in the database (-update also loads its seed data). */
    private static void install(String sid, boolean site, String action) throws Exception {
        db.createSchema(sid, site);
        // Uses the module's seed-data folder as the source and a new folder for the run's output.
        SeedTaskManager.main(db.seedArgs(action, sid, new File(SeedDatabase.MODULE_DB, "seed-data"), tmp.newFolder()));
    }

    /**
     * Each subclass turns terminate into a test failure that shows the exit code, so an error exit
     * from the tool fails the test.
     */
    static class TestModuleExportTool extends ModuleExportTool {
        @Override
        protected void terminate(int errCode) {
            fail("exit " + errCode);
        }
    }

    static class TestModuleImportTool extends ModuleImportTool {
        @Override
        protected void terminate(int errCode) {
            fail("exit " + errCode);
        }
    }

    static class TestConfigExportTool extends ConfigExportTool {
        @Override
        protected void terminate(int errCode) {
            fail("exit " + errCode);
        }
    }

    static class TestConfigImportTool extends ConfigImportTool {
        @Override
        protected void terminate(int errCode) {
            fail("exit " + errCode);
        }
    }
}
