/*
 * Converts a Schema model to and from XML with XStream and its DOM driver. The constructor sets up
 * one XStream instance that limits which types may be read, gives model and patch classes short
 * element names, writes chosen scalar fields as attributes and leaves bookkeeping fields out.
 * toXml writes a Schema to a string and fromXml reads one back from a file path, both through that
 * same configuration.
 */
package com.selneren.common.db.model;

import com.selneren.common.db.model.objects.CheckConstraint;
import com.selneren.common.db.model.objects.Column;
import com.selneren.common.db.model.objects.Constraint;
import com.selneren.common.db.model.objects.DbObject;
import com.selneren.common.db.model.objects.ForeignKey;
import com.selneren.common.db.model.objects.Index;
import com.selneren.common.db.model.objects.PrimaryKey;
import com.selneren.common.db.model.objects.Schema;
import com.selneren.common.db.model.objects.Sequence;
import com.selneren.common.db.model.objects.Synonym;
import com.selneren.common.db.model.objects.Table;
import com.selneren.common.db.model.objects.UniqueConstraint;
import com.selneren.common.db.model.patch.CreatePatch;
import com.selneren.common.db.model.patch.DropPatch;
import com.selneren.common.db.model.patch.ModifyPatch;
import com.selneren.common.db.model.patch.Patch;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;

public class XmlConverter {

    /**
     * A single configured instance serves both directions, so XML that is written and XML that is
     * read use the same aliases and attribute rules.
     */
    private XStream xstream = new XStream(new DomDriver());    

    public XmlConverter() {
        // Only the standard value and collection types plus the model's own classes may be read.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] {
            "com.selneren.common.db.model.**"
        });

        // Each alias maps an element name to a class both ways, so changing one stops XML written
        // under the old name from being read back.
        xstream.alias("schema", Schema.class);
        xstream.alias("sequence", Sequence.class);
        xstream.alias("table", Table.class);
        xstream.alias("synonym", Synonym.class);
        xstream.alias("column", Column.class);

        xstream.alias("constraint", Constraint.class);
        xstream.alias("primary-key", PrimaryKey.class);
        xstream.alias("foreign-key", ForeignKey.class);
        xstream.alias("unique-constraint", UniqueConstraint.class);
        xstream.alias("check-constraint", CheckConstraint.class);

        xstream.alias("index", Index.class);
        
        xstream.alias("add-patch", CreatePatch.class);
        xstream.alias("modify-patch", ModifyPatch.class);
        xstream.alias("drop-patch", DropPatch.class);

        // Treat all the names as attributes rather than elements.
        xstream.useAttributeFor("name", String.class);
        // Don't include these fields in the XML.
        xstream.omitField(DbObject.class, "wasCreated");
        // Omitted fields are neither written nor read, so after fromXml they are not restored from
        // the XML.
        xstream.omitField(DbObject.class, "isDropped");
        xstream.omitField(DbObject.class, "wasDropped");
        xstream.omitField(DbObject.class, "createdPatch");
        xstream.omitField(DbObject.class, "droppedPatch");

        // useAttributeFor matches on field name and declared type, so any model field with that
        // name and type is written as an attribute, not only the one in a single class.
        xstream.useAttributeFor("minValue", String.class);
        xstream.useAttributeFor("maxValue", String.class);
        xstream.useAttributeFor("increment", String.class);
        xstream.useAttributeFor("table", String.class);
        xstream.useAttributeFor("type", String.class);
        xstream.useAttributeFor("length", String.class);
        xstream.useAttributeFor("defaultValue", String.class);
        xstream.useAttributeFor("isNullable", Boolean.class);

        // Write the patches' objectState field under the name "state".
        xstream.aliasField("state", Patch.class, "objectState");
        // The alias is repeated for each patch subclass as well as for Patch, so every patch type
        // writes the field as "state".
        xstream.aliasField("state", CreatePatch.class, "objectState");
        xstream.aliasField("state", DropPatch.class, "objectState");
        xstream.aliasField("state", ModifyPatch.class, "objectState");

        xstream.useAttributeFor("isDescending", Boolean.class);

        xstream.omitField(Comparator.class, "comparator");
    }

    public String toXml(Schema schema) {
        return xstream.toXML(schema);
    }

    /**
     * The root element must decode to a Schema or the cast fails with ClassCastException; a
     * missing file is rethrown as a RuntimeException, and the stream is closed on every path.
     */
    public Schema fromXml(String fileName) {
        File f = new File(fileName);
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            return (Schema)xstream.fromXML(is);
        } catch(FileNotFoundException fnfe) {
            throw new RuntimeException(fnfe);
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(IOException ignored) {
                    // Nothing useful to do if closing fails.
                }
            }
        }
    }

}
