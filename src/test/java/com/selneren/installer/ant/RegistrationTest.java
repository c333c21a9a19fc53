/*
 * Checks the registration of tasks and conditions: it lists the compiled top-level classes of
 * installer.ant and asserts that each concrete Condition is a value in ant-types.properties and
 * each other concrete Task is a value in ant-tasks.properties. Both files are loaded from the
 * classpath.
 */
package com.selneren.installer.ant;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.condition.Condition;
import org.junit.Test;

/**
 * Every task and condition of installer.ant in the build is named in ant-tasks.properties or
 * ant-types.properties, the files the generated build files load.
 */
public class RegistrationTest {

    private static Properties load(String name) throws Exception {
        Properties p = new Properties();
        // Resolved through the class loader, so the files must be on the test classpath.
        InputStream in = RegistrationTest.class.getClassLoader().getResourceAsStream(name);
        p.load(in);
        in.close();
        return p;
    }

    @Test
    public void everyTaskAndConditionIsRegistered() throws Exception {
        Properties tasks = load("ant-tasks.properties");
        Properties types = load("ant-types.properties");
        // The package directory is found from the location of ModifySchema.class, which works only
        // when the classes are loaded from a directory.
        File dir = new File(ModifySchema.class.getResource("ModifySchema.class").toURI()).getParentFile();
        for (String file : dir.list()) {
            // Names with $ are nested or anonymous classes and are not checked.
            if (!file.endsWith(".class") || file.contains("$")) {
                continue;
            }
            // Removes the six characters of .class to get the simple class name.
            Class<?> c = Class.forName("com.selneren.installer.ant." + file.substring(0, file.length() - 6));
            if (Modifier.isAbstract(c.getModifiers())) {
                continue;
            }
            // Conditions are tested first, so a class that is both a Condition and a Task must be
            // in ant-types.properties.
            if (Condition.class.isAssignableFrom(c)) {
                // The property values are fully qualified class names, so the check uses
                // containsValue; the keys, the names used in the build files, are not checked.
                assertTrue(c.getName(), types.containsValue(c.getName()));
            } else if (Task.class.isAssignableFrom(c)) {
                assertTrue(c.getName(), tasks.containsValue(c.getName()));
            }
        }
    }
}
