package com.selneren.installer.customization;

import static com.selneren.common.db.StandInDatabase.execute;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selneren.common.db.StandInDatabase;
import com.selneren.common.db.resource.DbResource;
import com.selneren.installer.InstallerUtilities;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The customization report of verify, on the Oracle stand-in. */
public class CustomizationReportTest {

    @ClassRule
    public static StandInDatabase db = new StandInDatabase();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reportNamesTheChangedPackageAndItsDifferences() throws Exception {
        DbResource schema = db.newSchema();
        Connection c = schema.createConnection();
        execute(c, "CREATE TABLE mv_package_version (package_name VARCHAR2(30), component_name VARCHAR2(100), "
                + "major_version NUMBER(4), minor_version NUMBER(4), patch_version NUMBER(4), populated_version NUMBER(6))",
                "INSERT INTO mv_package_version VALUES ('MV_VERSION', 'MarkView', 6, 0, 1, 0)",
                "INSERT INTO mv_package_version VALUES ('MVERP_VERSION', 'MarkView ERP', 5, 1, 0, 0)",
                CustomFile.readFile("CORE/6.0/MV_ADMIN_CUSTOM"),
                CustomFile.readFile("CORE/6.0/MV_PREFERENCE_CUSTOM").replace("RETURN NULL;", "RETURN 'A4';"));
        c.close();

        File dir = folder.newFolder("reports");
        String fileName = IdentifyCustomizations.buildReportFileName(schema.getUsername());
        InstallerUtilities.runCustomizationTool(dir.getPath(), fileName, properties(schema, schema.getPassword()));

        String report = FileUtils.readFileToString(new File(dir, fileName), "UTF-8");
        assertTrue(report, report.contains("Module CORE version 6.0.1.0\n"));
        assertTrue(report, report.contains("    Package MV_PREFERENCE_CUSTOM:\n"
                + "        database line 6:     RETURN 'A4';\n"
                + "        shipped line 6:     RETURN NULL;\n"));
        assertTrue(report, report.contains("    Package MV_ADMIN_CUSTOM: no differences.\n"));
        assertTrue("a module without custom packages", report.contains("Module MVERP version 5.1.0.0\n"
                + "    Package NONE:\n        No Custom Packages Defined.\n"));
        assertFalse("modules not installed", report.contains("MVAP") || report.contains("MVRM"));
        assertTrue(FileUtils.readFileToString(new File(dir, "MV_PREFERENCE_CUSTOM.pkb"), "UTF-8").contains("RETURN 'A4';"));
    }

    @Test(expected = CustomizationException.class)
    public void failedConnectionIsACustomizationError() throws Exception {
        DbResource schema = db.newSchema();
        schema.createConnection().close();
        InstallerUtilities.runCustomizationTool(folder.getRoot().getPath(), "report.txt", properties(schema, "wrong"));
    }

    private static Map<String, String> properties(DbResource schema, String password) {
        Map<String, String> props = new HashMap<String, String>();
        props.put(InstallerUtilities.MARKVIEW_CONNECTION_ID + ".host", schema.getHost());
        props.put(InstallerUtilities.MARKVIEW_CONNECTION_ID + ".port", schema.getPort());
        props.put(InstallerUtilities.MARKVIEW_CONNECTION_ID + ".sid", schema.getDatabase());
        props.put(InstallerUtilities.MARKVIEW_CONNECTION_ID + ".user", schema.getUsername());
        props.put(InstallerUtilities.MARKVIEW_CONNECTION_ID + ".password", password);
        return props;
    }
}
