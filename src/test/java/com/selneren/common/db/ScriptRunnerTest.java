/*
 * Tests ScriptRunner on fresh schemas: an install records every script as a patch along with the
 * module's objects, an upgrade runs only the scripts not yet recorded, and a failing script ends
 * the run with nothing recorded for its module.
 */
package com.selneren.common.db;

import static com.selneren.common.db.StandInDatabase.execute;
import static com.selneren.common.db.StandInDatabase.install;
import static com.selneren.common.db.StandInDatabase.list;
import static com.selneren.common.db.StandInDatabase.moduleDir;
import static com.selneren.common.db.StandInDatabase.patches;
import static com.selneren.common.db.StandInDatabase.sizing;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;

public class ScriptRunnerTest {

    @ClassRule
    public static StandInDatabase db = new StandInDatabase();

    @Test
    public void installRecordsTheScriptsAndTheModuleObjects() throws Exception {
        Connection c = db.newSchema().createConnection();
        install(c, "core-apps");

        // Patches come back sorted by patch_name, and both the schema scripts and the 10x patches
        // count as applied after a fresh install.
        assertEquals("schema scripts run, patches recorded as applied",
            asList("001_document.sql", "002_document_api.sql", "003_version.sql", "101_note.sql", "102_owner.sql"),
            patches(c, "core-apps"));
        assertEquals(asList("MV_DOC", "MV_DOCUMENT", "MV_DOCUMENT_NOTE", "MV_DOCUMENT_SEQ"),
            list(c, "SELECT object_name FROM mv_module_object WHERE module_name = 'core-apps' ORDER BY 1"));
        // The installer's own bookkeeping tables and sequence are recorded under the module name
        // 'installer'.
        assertEquals(asList("MV_MODULE_OBJECT", "MV_MODULE_PATCH", "MV_MODULE_PATCH_ID_SEQ", "MV_PACKAGE_VERSION"),
            list(c, "SELECT object_name FROM mv_module_object WHERE module_name = 'installer' ORDER BY 1"));
    }

    @Test
    public void upgradeRunsOnlyTheScriptsNotYetRecorded() throws Exception {
        Connection c = db.newSchema().createConnection();
        install(c, "core-apps");
        // A database from before 102_owner.sql (101_note.sql would fail if run again: its table exists).
        execute(c, "ALTER TABLE mv_document DROP COLUMN owner",
            "DELETE FROM mv_module_patch WHERE patch_name = '102_owner.sql'");

        // Called with true where install uses false; in this mode only the unrecorded
        // 102_owner.sql may run, since running 101_note.sql again would fail on its existing
        // table.
        ScriptRunner.getInstance("core-apps", true, moduleDir("core-apps"), null).run(c, sizing());

        // The owner column is back, proving 102_owner.sql ran, and it is recorded again below.
        assertEquals(asList("OWNER"),
            list(c, "SELECT column_name FROM user_tab_columns WHERE table_name = 'MV_DOCUMENT' AND column_name = 'OWNER'"));
        assertEquals(asList("001_document.sql", "002_document_api.sql", "003_version.sql", "101_note.sql", "102_owner.sql"),
            patches(c, "core-apps"));
    }

    @Test
    public void failingScriptStopsTheRunAndIsNotRecorded() throws Exception {
        Connection c = db.newSchema().createConnection();
        // Only the installer's tables are installed, so 201_step.sql of the process module alters
        // a table that does not exist.
        install(c);
        try {
            ScriptRunner.getInstance("process", true, moduleDir("process"), null).run(c, sizing());
            fail("the script alters a missing table");
        } catch (SchemaException e) {
            // The SchemaException message must name the failing script.
            assertTrue(e.getMessage(), e.getMessage().contains("201_step.sql"));
        }
        // After the failure no patch of the process module may be recorded.
        assertEquals(Collections.emptyList(), patches(c, "process"));
    }
}
