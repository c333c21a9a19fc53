package com.selneren.installer.ant;

import com.selneren.common.ant.LoggingListener;
import com.selneren.installer.AntComponent;
import com.selneren.installer.InstallInstructions;
import com.selneren.installer.InstallerException;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Runs module instructions as the installer does: {@link InstallInstructions} writes the build file, which
 * loads the tasks from ant-tasks.properties and ant-types.properties, and runs it with Ant in the module
 * directory.
 */
class Instructions {

    /**
     * Lays out the module directory the build file expects (image/lib, image/conf) and sets the
     * properties it reads. Module.name defaults to demo. props is changed in place, and tests
     * reuse it across runs.
     */
    static void run(File moduleDir, Properties props, String instructions) throws Exception {
        File image = new File(moduleDir, "image");
        new File(image, "lib").mkdirs();
        new File(image, "conf").mkdirs();
        props.setProperty("installerImageDirectory", image.getAbsolutePath());
        props.setProperty("Module.absoluteLocation", moduleDir.getAbsolutePath());
        if (props.getProperty("Module.name") == null) {
            props.setProperty("Module.name", "demo");
        }
        // The instructions are wrapped in one dbComponent element, so several tasks can be passed
        // as one string; the string must be well-formed XML.
        Element component = new SAXBuilder()
            .build(new StringReader("<dbComponent>" + instructions + "</dbComponent>")).getRootElement();
        // surefire's system property basedir would take over the build file's basedir
        String basedir = System.clearProperty("basedir");
        // The finally puts basedir back even when the run throws.
        try {
            InstallInstructions ii = new InstallInstructions();
            ii.add(new AntComponent(component));
            ii.runInstructions(props, true, new LoggingListener());
        } finally {
            if (basedir != null) {
                System.setProperty("basedir", basedir);
            }
        }
    }

    /** Runs instructions that must fail; returns the messages of the failure and its causes. */
    static String failure(File moduleDir, Properties props, String instructions) throws Exception {
        try {
            run(moduleDir, props, instructions);
        } catch (InstallerException e) {
            StringBuilder sb = new StringBuilder();
            // Walks the whole cause chain, as the expected text may sit on a nested cause. A null
            // message is appended as "null".
            for (Throwable t = e; t != null; t = t.getCause()) {
                sb.append(t.getMessage()).append('\n');
            }
            return sb.toString();
        }
        // Reached only when run returned without an InstallerException.
        throw new AssertionError("the instructions must fail: " + instructions);
    }
}
