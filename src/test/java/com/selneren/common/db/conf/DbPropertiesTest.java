/*
 * Tests DbProperties reading a script-order.properties file: plain lines name scripts, blank and
 * "#" lines are skipped, a "#!--" line sets directives for the lines after it, and a line naming
 * another script-order.properties splices in that file's scripts at that point.
 */
package com.selneren.common.db.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selneren.common.db.SchemaException;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbPropertiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent folders first, so names such as "sub/views.sql" can be written.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    @Test
    public void readsScriptsDirectivesAndNestedIncludes() throws Exception {
        write("tables.sql", "");
        write("data.sql", "");
        write("sub/views.sql", "");
        write("sub/script-order.properties", "views.sql\n");
        // The blank line and "# tables first" yield no script; the directive line turns recording
        // off and patch reloading on for data.sql and for the include that follows it.
        File order = write("script-order.properties",
            "# tables first\ntables.sql\n\n#!-- record-off reload-on\ndata.sql\nsub/script-order.properties\n");

        Iterator scripts = DbProperties.createFromFileSystem(order.getAbsolutePath()).dbScriptIterator();

        DbScript tables = (DbScript) scripts.next();
        assertEquals("tables.sql", tables.getFile().getName());
        // tables.sql comes before the directive line, so it keeps the defaults: recordable and no
        // reload.
        assertTrue(tables.isRecordable());
        assertFalse(tables.reloadPatches());
        DbScript data = (DbScript) scripts.next();
        assertFalse(data.isRecordable());
        assertTrue(data.reloadPatches());
        DbScript views = (DbScript) scripts.next();
        assertEquals("views.sql", views.getFile().getName());
        // views.sql comes from the nested file, yet it takes record-off from the directive line
        // above the include.
        assertFalse("the include inherits the directives", views.isRecordable());
        assertFalse(scripts.hasNext());
    }

    @Test(expected = SchemaException.class)
    public void missingScriptIsRefused() throws Exception {
        // absent.sql was never written, so building the DbProperties fails at once, before any
        // iteration.
        DbProperties.createFromFileSystem(write("script-order.properties", "absent.sql\n").getAbsolutePath());
    }
}
