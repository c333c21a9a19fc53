/*
 * Tests the schema model jobs end to end: DbModel reads an installed schema, XmlConverter writes
 * it as schema/schema.xml under a temporary root, and SchemaVerification compares a database with
 * that file. The upgrade scripts are also replayed on an older database through a SchemaPatcher,
 * which records the patch that created each object; PatchApplicator then uses that XML to decide
 * which patches another database already holds. Each test takes a fresh schema from the class-wide
 * database rule, so no data is shared between tests.
 */
package com.selneren.common.db;

import static com.selneren.common.db.StandInDatabase.execute;
import static com.selneren.common.db.StandInDatabase.install;
import static com.selneren.common.db.StandInDatabase.moduleDir;
import static com.selneren.common.db.StandInDatabase.patches;
import static com.selneren.common.db.StandInDatabase.sizing;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selneren.common.db.model.DbModel;
import com.selneren.common.db.model.XmlConverter;
import com.selneren.common.db.model.compare.PatchApplicator;
import com.selneren.common.db.model.compare.SchemaPatcher;
import com.selneren.common.db.model.objects.Column;
import com.selneren.common.db.model.objects.Schema;
import com.selneren.common.db.model.objects.Table;

import java.io.File;
import java.sql.Connection;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The schema model jobs: schema.xml from the database, its verification, and patch identification. */
public class SchemaModelTest {

    @ClassRule
    public static StandInDatabase db = new StandInDatabase();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes the schema as <root>/schema/schema.xml and returns the root. */
    private File writeXml(Schema schema) throws Exception {
        // TemporaryFolder.newFolder refuses a name that already exists, so writeXml can be called
        // only once per test.
        File root = tmp.newFolder("core-apps-db");
        FileUtils.writeStringToFile(new File(root, "schema/schema.xml"), new XmlConverter().toXml(schema), "UTF-8");
        return root;
    }

    /** A core-apps database from before the patches 101_note.sql and 102_owner.sql. */
    private Connection oldDatabase() throws Exception {
        Connection c = db.newSchema().createConnection();
        install(c, "core-apps");
        // The three statements undo what 101_note.sql and 102_owner.sql add: the note table, the
        // owner column, and every patch record whose name starts with "10".
        execute(c, "DROP TABLE mv_document_note", "ALTER TABLE mv_document DROP COLUMN owner",
            "DELETE FROM mv_module_patch WHERE patch_name LIKE '10%'");
        return c;
    }

    @Test
    public void installedSchemaIsWrittenAsXmlAndVerified() throws Exception {
        Connection c = db.newSchema().createConnection();
        install(c, "core-apps");

        Schema schema = new DbModel(c).getSchema("core-apps");
        Table document = schema.getTable(new Table("MV_DOCUMENT"));
        Column title = document.getColumn(new Column("TITLE", null, null, null, null));
        // The fingerprint lists name, type, length, default and not-null, so this pins the title
        // column as varchar2 of length 200 and nullable.
        assertEquals("(TITLE : type varchar2 : length 200 : defaultValue null : notNull false)", title.fingerprint());
        File root = writeXml(schema);
        String xml = FileUtils.readFileToString(new File(root, "schema/schema.xml"), "UTF-8");
        // The XML must hold the note table, a foreign key, the sequence and the synonym; the whole
        // XML is the failure message.
        assertTrue(xml, xml.contains("name=\"MV_DOCUMENT_NOTE\"") && xml.contains("<foreign-key")
            && xml.contains("name=\"MV_DOCUMENT_SEQ\"") && xml.contains("<synonym name=\"MV_DOC\""));

        assertTrue(new SchemaVerification(root, "core-apps", c).verifySchemas());
        execute(c, "ALTER TABLE mv_document DROP COLUMN status");
        // Dropping a column that the XML still lists must make verification fail.
        assertFalse(new SchemaVerification(root, "core-apps", c).verifySchemas());
    }

    /** The build's step: patch information from running the upgrade scripts on an old database. */
    private File patchedXml() throws Exception {
        Connection c = oldDatabase();
        // The patcher starts from the old database's model and is handed to the script run, so
        // each change the upgrade scripts make is tied to the patch that made it.
        SchemaPatcher patcher = new SchemaPatcher(new DbModel(c).getSchema("core-apps"));
        ScriptRunner.getInstance("core-apps", true, moduleDir("core-apps"), null).run(c, sizing(), patcher);
        c.close();
        return writeXml(patcher.getResult());
    }

    @Test
    public void upgradePatchesAreIdentifiedInADatabase() throws Exception {
        File root = patchedXml();
        // Reads the file back from root plus SchemaVerification.DIRECTORY_STRUCTURE, which must
        // name the same file writeXml wrote.
        Schema patched = new XmlConverter().fromXml(root + SchemaVerification.DIRECTORY_STRUCTURE);
        assertEquals("101_note.sql", patched.getTable(new Table("MV_DOCUMENT_NOTE")).getCreatePatch().getId());
        assertEquals("102_owner.sql", patched.getTable(new Table("MV_DOCUMENT"))
            .getColumn(new Column("OWNER", null, null, null, null)).getCreatePatch().getId());

        // 101_note.sql was run by hand, without being recorded; 102_owner.sql was not run.
        Connection c = oldDatabase();
        new SqlPlusEmulator(c, sizing()).executeScript(new File(moduleDir("core-apps"), "patches/101_note.sql"));
        // 101_note.sql must be recorded because its table now exists, and 102_owner.sql must not
        // because its column is absent, giving the list below.
        new PatchApplicator(c).applyPatches("core-apps", root.getPath());
        assertEquals(asList("001_document.sql", "002_document_api.sql", "003_version.sql", "101_note.sql"),
            patches(c, "core-apps"));
    }

    @Test(expected = SchemaException.class)
    public void missingObjectThatNoPatchCreatedIsAnError() throws Exception {
        File root = patchedXml();
        Connection c = oldDatabase();
        // No upgrade patch created this sequence, so its absence has no patch to account for it
        // and applyPatches must throw SchemaException.
        execute(c, "DROP SEQUENCE mv_document_seq");
        new PatchApplicator(c).applyPatches("core-apps", root.getPath());
    }
}
