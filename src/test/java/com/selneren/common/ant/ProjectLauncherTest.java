/*
 * Tests ProjectLauncher running targets of an Ant build file with caller-supplied properties, and
 * turning a failed target into a CommonException.
 */
package com.selneren.common.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selneren.common.exception.CommonException;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectLauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a fresh launcher for each test: "install" echoes "installed ${module}" into the file
     * ${out}, and "broken" always fails with a fixed message.
     */
    private ProjectLauncher launcher() throws Exception {
        File build = tmp.newFile("build.xml");
        FileWriter writer = new FileWriter(build);
        writer.write("<project name='sample' default='install'>"
            + "<target name='install'><echo file='${out}' message='installed ${module}'/></target>"
            + "<target name='broken'><fail message='cannot install'/></target>"
            + "</project>");
        writer.close();
        ProjectLauncher launcher = new ProjectLauncher(build);
        Properties props = new Properties();
        props.setProperty("out", new File(tmp.getRoot(), "out.txt").getAbsolutePath());
        props.setProperty("module", "core-apps");
        // The properties must be set before any target runs so ${out} and ${module} resolve; with
        // module=core-apps the echo writes "installed core-apps".
        launcher.setProperties(props, true);
        return launcher;
    }

    @Test
    public void runsTheTargetsOfABuildFile() throws Exception {
        launcher().runTargets(Arrays.asList("install"));

        // The file holds exactly the echoed message and nothing else, read back as UTF-8.
        assertEquals("installed core-apps",
            new String(Files.readAllBytes(new File(tmp.getRoot(), "out.txt").toPath()), "UTF-8"));
    }

    @Test
    public void failedTargetIsACommonException() throws Exception {
        try {
            launcher().runTarget("broken");
        } catch (CommonException e) {
            // The Ant fail message must appear inside the CommonException message, which is also
            // passed as the assertion text to show what came back.
            assertTrue(e.getMessage(), e.getMessage().contains("cannot install"));
            return;
        }
        throw new AssertionError("a failed target must be reported");
    }
}
