/*
 * Tests the file tasks hashCopy, createDocRoot and checkResource by running them through
 * Instructions in a temporary module directory. Files are written and read as UTF-8, and each case
 * ends by checking the message of a run that must fail.
 */
package com.selneren.installer.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file tasks of the module instructions: hashCopy, createDocRoot, checkResource. */
public class FileTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Makes the parent directories, so write accepts nested names such as conf/app.properties.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private String[] backups() {
        // Backups are the files in conf named app.properties. followed by a suffix. The live file
        // app.properties does not match because of the trailing dot.
        return new File(tmp.getRoot(), "conf").list((dir, name) -> name.startsWith("app.properties."));
    }

    @Test
    public void hashCopyCopiesOnlyChangedContentAndKeepsABackup() throws Exception {
        write("new/app.properties", "a=2\n");
        File to = write("conf/app.properties", "a=1\n");
        String copy = "<hashCopy fromFile='new/app.properties' toFile='conf/app.properties'/>";

        Instructions.run(tmp.getRoot(), new Properties(), copy);
        assertEquals("a=2\n", read(to));
        // Copying changed content leaves exactly one backup, and that backup holds the old content
        // a=1.
        assertEquals(1, backups().length);
        assertEquals("a=1\n", read(new File(to.getParentFile(), backups()[0])));

        // same content: nothing copied, no new backup
        to.setLastModified(0);
        // The timestamp is set to 0 beforehand, so a timestamp still at 0 after this run proves
        // the file was not rewritten.
        Instructions.run(tmp.getRoot(), new Properties(), copy);
        assertEquals(0, to.lastModified());
        assertEquals(1, backups().length);

        // missing destination: copied, parent directories made
        Instructions.run(tmp.getRoot(), new Properties(),
            "<hashCopy fromFile='new/app.properties' toFile='fresh/dir/app.properties'/>");
        // The target's directories fresh/dir did not exist; the copy creates them.
        assertEquals("a=2\n", read(new File(tmp.getRoot(), "fresh/dir/app.properties")));

        assertTrue(Instructions.failure(tmp.getRoot(), new Properties(), "<hashCopy toFile='conf/x'/>")
            .contains("Missing required attribute [fromFile]"));
    }

    @Test
    public void createDocRootCreatesAndRemovesTheDocumentRoot() throws Exception {
        File root = new File(tmp.getRoot(), "docroot/markview");
        Instructions.run(tmp.getRoot(), new Properties(),
            "<createDocRoot resourceId='DocRoot' rootLocation='" + root + "'/>");
        assertTrue(root.isDirectory());

        write("docroot/markview/doc.tif", "x");
        Instructions.run(tmp.getRoot(), new Properties(),
            "<createDocRoot resourceId='DocRoot' rootLocation='" + root + "' removeDocRoot='true'/>");
        // With removeDocRoot='true' the root is deleted even though it holds doc.tif.
        assertFalse(root.exists());

        assertTrue(Instructions.failure(tmp.getRoot(), new Properties(), "<createDocRoot resourceId='DocRoot'/>")
            .contains("The DTM document root was not supplied"));
    }

    @Test
    public void checkResourceComparesTheFreeDiskSpace() throws Exception {
        Properties props = new Properties();
        // volumeName names the volume whose free space checkResource measures; here it is the
        // temporary folder.
        props.setProperty("volumeName", tmp.getRoot().getAbsolutePath());
        // A minimum of 1 passes. The run with 999999999999 below fails with the verification
        // message.
        Instructions.run(tmp.getRoot(), props, "<checkResource resourceType='disk_space' minResource='1'/>");

        assertTrue(Instructions.failure(tmp.getRoot(), props,
            "<checkResource resourceType='disk_space' minResource='999999999999'/>")
            .contains("Disk space verification failed"));
        assertTrue(Instructions.failure(tmp.getRoot(), props, "<checkResource resourceType='disk_space'/>")
            .contains("The minResource is a required attribute"));
    }
}
