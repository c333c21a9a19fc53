/*
 * Loads an install script of the sample image, treats the given name$version strings as the
 * target's installed modules and asks DependencyAlgo which modules to install or upgrade. The
 * answer is compared as one compact string. Every call to solve builds a fresh image, instance and
 * registry, but it also sets the static InstallerImage.imageLocation, which all tests share. The
 * matrix directory decides which module versions need which others; the last test writes its own
 * CSV matrices to provoke an unsatisfiable dependency and a cycle.
 */
package com.selneren.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selneren.installer.matrix.CompatibilityMatrix;
import com.selneren.installer.matrix.DependencyAlgo;
import com.selneren.installer.matrix.ModuleAction;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dependency algorithm on the sample image (stubs/image) and the modules a target registry holds.
 */
public class DependencyAlgoTest {
    /**
     * Falls back to the current directory when the basedir system property is unset.
     */
    private static final File IMAGE = new File(System.getProperty("basedir", "."), "stubs/image");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sets the static image location before loading, because the loader is given only the script's
     * file name.
     */
    private List<ModuleAction> solve(String script, File matrixDir, String... installed) throws Exception {
        InstallerImage.imageLocation = IMAGE.getAbsolutePath();
        InstallerImage image = new InstallerImage();
        new InstallerImageLoader(image).load(script);
        InstallerInstance instance = new InstallerInstance();
        instance.setProducts(image.getProducts());
        TargetRegistry registry = new TargetRegistry();
        // An empty installed list is an empty target, so every module of the image becomes a fresh
        // install.
        registry.setModules(Arrays.asList(installed));
        return new DependencyAlgo(instance, image, registry, new CompatibilityMatrix(matrixDir.getAbsolutePath()),
            true, false, false).getModulesToInstallOrUpgrade();
    }

    /**
     * Renders each action as "name version action[ from old];", e.g. "core-apps 1.1 upgrade from
     * 1.0;", so a whole solution, with its order, compares as one string.
     */
    private static String describe(List<ModuleAction> actions) {
        StringBuilder text = new StringBuilder();
        for (ModuleAction action : actions) {
            text.append(action.getModuleName()).append(' ').append(action.getModuleVersion()).append(' ')
                .append(action.getAction()).append(action.getFromVersion() == null ? "" : " from " + action.getFromVersion())
                .append(';');
        }
        return text.toString();
    }

    @Test
    public void emptyTargetInstallsEveryModuleInDependencyOrder() throws Exception {
        String solution = describe(solve("install_script.xml", new File(IMAGE, "conf")));

        assertTrue(solution, solution.startsWith("installer 1.0 fresh install;"));
        assertTrue(solution, solution.contains("core-apps 1.0 fresh install;"));
        // Comparing first positions checks that frameworks is placed before core-apps in the
        // install order.
        assertTrue(solution, solution.indexOf("frameworks") < solution.indexOf("core-apps"));
    }

    @Test
    public void newerImageUpgradesOnlyTheChangedModule() throws Exception {
        List<ModuleAction> actions = solve("install_script_1.1.xml", new File(IMAGE, "conf"),
            "installer$1.0", "envchecks$1.0", "frameworks$1.0", "core-apps$1.0");

        // Exact equality also proves that no other installed module gets an action.
        assertEquals("core-apps 1.1 upgrade from 1.0;", describe(actions));
    }

    @Test
    public void sameVersionsNeedNoAction() throws Exception {
        assertTrue(solve("install_script.xml", new File(IMAGE, "conf"),
            "installer$1.0", "envchecks$1.0", "frameworks$1.0", "core-apps$1.0").isEmpty());
    }

    @Test
    public void incompatibleMatrixIsRefused() throws Exception {
        File matrix = tmp.newFolder("matrix");
        FileWriter writer = new FileWriter(new File(matrix, "COMP_MATRIX_1.csv"));
        // Each line is a module$version followed by the module versions it needs; core-apps needs
        // frameworks 2.0, which the image lacks.
        writer.write("installer$1.0\nenvchecks$1.0\nframeworks$1.0,installer$1.0\nframeworks$2.0\n"
            + "core-apps$1.0,frameworks$2.0\ncore-apps$1.1,frameworks$2.0\n");
        writer.close();
        try {
            solve("install_script.xml", matrix);
            fail("core-apps 1.0 needs a frameworks the image does not have");
        } catch (InstallerException e) {
            // An unsatisfiable matrix is reported with a message containing "no solution".
            assertTrue(e.getMessage(), e.getMessage().contains("no solution"));
        }
        // two modules that depend on each other
        writer = new FileWriter(new File(matrix, "COMP_MATRIX_1.csv"));
        // frameworks 1.0 needs core-apps 1.0 and core-apps 1.0 needs frameworks 1.0, so no install
        // order exists; the same CSV file is overwritten.
        writer.write("installer$1.0\nenvchecks$1.0\nframeworks$1.0,installer$1.0,core-apps$1.0\n"
            + "core-apps$1.0,frameworks$1.0\ncore-apps$1.1,frameworks$1.0\n");
        writer.close();
        try {
            solve("install_script.xml", matrix);
            fail("frameworks and core-apps depend on each other");
        } catch (InstallerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cycle"));
        }
    }
}
