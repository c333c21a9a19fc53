/*
 * Tests Gencomp's listing and recompiling of invalid stored objects, and Version's reading of the
 * installed schema version, each on a fresh schema from the class-wide database rule.
 */
package com.selneren.common.db;

import static com.selneren.common.db.StandInDatabase.execute;
import static com.selneren.common.db.StandInDatabase.install;
import static com.selneren.common.db.StandInDatabase.moduleDir;
import static com.selneren.common.db.StandInDatabase.sizing;
import static org.junit.Assert.assertEquals;

import com.selneren.common.Version;

import java.io.File;
import java.sql.Connection;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;

/** Stored code and the schema version. */
public class GencompTest {

    @ClassRule
    public static StandInDatabase db = new StandInDatabase();

    @Test
    public void invalidObjectsAreListedAndRecompiled() throws Exception {
        Connection c = db.newSchema().createConnection();
        install(c, "core-apps");
        execute(c, "DROP TABLE mv_document_note");
        // Dropping the table invalidates the package body of MV_DOCUMENT_API; the call with true
        // must return a map of just that object name to its type.
        assertEquals(Collections.singletonMap("MV_DOCUMENT_API", "PACKAGE BODY"), new Gencomp().executeProcedures(c, true));
        // With false the call still reports one invalid object, since the table the body needs is
        // still gone.
        assertEquals("cannot compile while the table is missing", 1, new Gencomp().executeProcedures(c, false).size());

        // Running the patch script recreates the table, after which one recompile leaves no
        // invalid objects.
        new SqlPlusEmulator(c, sizing()).executeScript(new File(moduleDir("core-apps"), "patches/101_note.sql"));
        new Gencomp().executeProcedures(c, true);
        assertEquals(Collections.emptyMap(), new Gencomp().executeProcedures(c, false));
    }

    @Test
    public void schemaVersionIsReadFromTheDatabase() throws Exception {
        Connection c = db.newSchema().createConnection();
        assertEquals("not installed", "0.0.0.0", Version.getMarkViewVersion(c));
        install(c, "core-apps");
        assertEquals("9.0.1.0", Version.getMarkViewVersion(c));
    }
}
