/*
 * Tests that XmlConverter writes a schema holding a table, a column with a modify patch, a
 * sequence and a recorded patch checksum, and that reading the XML back gives the same schema.
 */
package com.selneren.common.db.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selneren.common.db.model.objects.Column;
import com.selneren.common.db.model.objects.Schema;
import com.selneren.common.db.model.objects.Sequence;
import com.selneren.common.db.model.objects.Table;
import com.selneren.common.db.model.patch.ModifyPatch;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAndReadsBackASchema() throws Exception {
        Schema schema = new Schema("core-apps");
        Table table = new Table("mv_document");
        Column column = new Column("doc_id", "number", "22", null, "n");
        // The ModifyPatch says patch 002_doc.sql changed the column's LENGTH from "10" to "22",
        // keyed by the column's current fingerprint.
        column.addPatch(new ModifyPatch("002_doc.sql", column.fingerprint(), Column.LENGTH, "10", "22"));
        table.addColumn(column);
        schema.addTable(table);
        schema.addSequence(new Sequence("mv_doc_seq", "1", "999", "1"));
        // The patch name is stored with a checksum string that verifyPatch must match after the
        // round trip.
        schema.recordPatch("002_doc.sql", "0cc175b9c0f1b6a831c399e269772661");

        XmlConverter converter = new XmlConverter();
        String xml = converter.toXml(schema);
        assertTrue(xml, xml.contains("<modify-patch"));
        assertTrue(xml, xml.contains("<state>"));
        File file = tmp.newFile("schema.xml");
        FileWriter writer = new FileWriter(file);
        writer.write(xml);
        writer.close();

        Schema read = converter.fromXml(file.getAbsolutePath());
        // Fingerprints compare the whole schema, and then one column, as text.
        assertEquals(schema.fingerprint(), read.fingerprint());
        Table readTable = read.getTable(new Table("mv_document"));
        // The lookup Column carries only the name, so it finds the column by name alone.
        assertEquals(column.fingerprint(), readTable.getColumn(new Column("doc_id", null, null, null, null)).fingerprint());
        assertTrue(read.verifyPatch("002_doc.sql", "0cc175b9c0f1b6a831c399e269772661"));
        // Writing the read schema again must give the same XML text, so the round trip neither
        // loses nor reorders anything.
        assertEquals(xml, converter.toXml(read));
    }
}
