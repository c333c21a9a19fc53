/*
 * Checks that a log obtained from Logging writes formatted messages to installer.log in the
 * directory given to changeLogDirectory, leaves out a debug message, and that the maximum total
 * log size is at least 10 MiB.
 */
package com.selneren.common.logging;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logWritesToTheConfiguredFileAndFollowsTheDirectoryChange() throws Exception {
        Log log = Logging.getLog(LoggingTest.class);
        File logDir = new File(tmp.getRoot(), "log");

        // The log is obtained before the directory changes, so this checks that an existing log
        // follows the change rather than only new ones.
        Logging.changeLogDirectory(logDir.getAbsolutePath());
        log.info("Installed {0} modules", 3);
        log.debug("not at the configured level");

        String text = new String(Files.readAllBytes(new File(logDir, "installer.log").toPath()), "UTF-8");
        // The {0} placeholder is filled with the argument, and the line carries the simple class
        // name in brackets.
        assertTrue(text, text.contains("[LoggingTest] Installed 3 modules"));
        assertTrue(text, !text.contains("not at the configured level"));
        assertTrue(Logging.getMaxLogsSize() >= 10L * 1024 * 1024);
    }
}
