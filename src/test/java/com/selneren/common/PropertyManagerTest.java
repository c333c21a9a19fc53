/*
 * Tests PropertyManager loading: from an absolute file path with or without the ".properties"
 * suffix, from the classpath when no file matches, and refusal of a missing file. The @After hook
 * clears the static cache, so a manager cached by one test cannot leak into the next.
 */
package com.selneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.selneren.common.exception.CommonException;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        PropertyManager.clearCache();
    }

    @Test
    public void loadsFromFileSystemWithOrWithoutSuffix() throws Exception {
        File file = tmp.newFile("answers.properties");
        FileWriter writer = new FileWriter(file);
        writer.write("key=from file\n");
        writer.close();
        String name = file.getAbsolutePath();

        // The constructor gets the full path including ".properties", while the lookup below
        // strips it, for example ".../answers.properties" becomes ".../answers"; both must read
        // the same key.
        assertEquals("from file", new PropertyManager(name).getProperty("key"));
        PropertyManager cached = PropertyManager.getPropertyManager(name.substring(0, name.length() - ".properties".length()));
        assertEquals("from file", cached.getProperty("key"));
        // assertSame requires the second lookup to return the identical cached instance rather
        // than a reloaded one.
        assertSame(cached, PropertyManager.getPropertyManager(name.substring(0, name.length() - ".properties".length())));
    }

    @Test
    public void fallsBackToClasspath() throws Exception {
        // "log4j" names no file path here, so the expected value must come from a log4j.properties
        // on the test classpath.
        assertEquals("INFO, file", new PropertyManager("log4j").getProperty("log4j.rootLogger"));
    }

    @Test
    public void missingFileIsCannotOpenFile() {
        try {
            new PropertyManager(new File(tmp.getRoot(), "none").getAbsolutePath());
        } catch (CommonException e) {
            // The test passes only if the message equals CommonException.CANNOT_OPEN_FILE;
            // reaching the AssertionError means nothing was thrown.
            assertEquals(CommonException.CANNOT_OPEN_FILE, e.getMessage());
            return;
        }
        throw new AssertionError("a missing file must be refused");
    }
}
