/*
 * Tests SqlPlusEmulator on module scripts: substitution of sizing variables and DEFINE values, @@
 * includes of other scripts, PL/SQL blocks whose inserts get committed, and failure when a
 * variable has no value.
 */
package com.selneren.common.db;

import static com.selneren.common.db.StandInDatabase.list;
import static com.selneren.common.db.StandInDatabase.moduleDir;
import static com.selneren.common.db.StandInDatabase.sizing;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.selneren.common.db.resource.DbResource;

import java.io.File;
import java.sql.Connection;

import org.junit.ClassRule;
import org.junit.Test;

public class SqlPlusEmulatorTest {

    @ClassRule
    public static StandInDatabase db = new StandInDatabase();

    @Test
    public void runsScriptsWithVariablesDefinesIncludesAndBlocks() throws Exception {
        DbResource schema = db.newSchema();
        Connection c = schema.createConnection();
        SqlPlusEmulator sqlPlus = new SqlPlusEmulator(c, sizing());
        // The three scripts run in this order on one connection, each with the same sizing
        // variables.
        sqlPlus.executeScript(new File(moduleDir("installer"), "schema/001_module_tables.sql"));
        sqlPlus.executeScript(new File(moduleDir("core-apps"), "schema/001_document.sql"));
        sqlPlus.executeScript(new File(moduleDir("core-apps"), "schema/003_version.sql"));

        assertEquals("DEFINE sets the title length", asList("200"),
            list(c, "SELECT char_length FROM user_tab_columns WHERE table_name = 'MV_DOCUMENT' AND column_name = 'TITLE'"));
        assertEquals("@@ runs the included scripts", asList("MV_DOCUMENT_NOTE", "MV_DOCUMENT_TITLE_IX"),
            list(c, "SELECT object_name FROM user_objects WHERE object_name IN ('MV_DOCUMENT_NOTE', 'MV_DOCUMENT_TITLE_IX') ORDER BY 1"));
        // A second connection sees only committed rows, so finding "Welcome" there proves the
        // block's insert was committed and not merely run.
        Connection other = schema.createConnection();
        assertEquals("the block's rows are committed", asList("Welcome"), list(other, "SELECT title FROM mv_document"));
        other.close();
    }

    @Test(expected = UnplannedSqlException.class)
    public void scriptWithAnUndefinedVariableFails() throws Exception {
        // This emulator is built without sizing variables, so a variable in the installer's table
        // script stays unresolved and UnplannedSqlException is expected.
        new SqlPlusEmulator(db.newSchema().createConnection()).executeScript(new File(moduleDir("installer"), "schema/001_module_tables.sql"));
    }
}
