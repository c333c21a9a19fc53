/*
 * Runs the installer's main classes as separate JVM processes on a copied sample image and one
 * shared target directory, with the customer schemas loaded into the H2 server that OracleStandIn
 * starts. setUp starts the server, copies the image, creates the schemas and rewrites the image's
 * silent answers; run then copies the chosen script over install_script.xml, launches the class
 * through a shell that sources ebs-env.sh and returns its combined output. The a-tests rely on
 * each other's effects on the target and its registry, which the name ordering fixes; the b-tests
 * rewrite the image's interview files and so run last.
 */
package com.selneren.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import stubs.oracle.OracleStandIn;

/**
 * The installer's programs, each started as the image's bin/run.sh starts it, on a copy of the sample image
 * (stubs/image) and a customer database on the Oracle stand-in. The tests run in order on one target:
 * install, upgrade, verify, hotfix.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstallerSilentTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests: the database server, the copied image each run changes, and the target
     * every a-test installs into.
     */
    private static Server server;
    private static File image;
    private static File target;

    @BeforeClass
    public static void setUp() throws Exception {
        // The port passed as 0 is read back through server.getPort() for the JDBC URL and the
        // answers.
        server = OracleStandIn.start(0, tmp.newFolder("oracle"));
        image = tmp.newFolder("image");
        FileUtils.copyDirectory(new File(System.getProperty("basedir", "."), "stubs/image"), image);
        // lib is left empty; the classes reach the child JVM through the -cp built in run.
        new File(image, "lib").mkdir();
        target = tmp.newFolder("markview");
        String url = "jdbc:oracle:thin:@localhost:" + server.getPort() + ":MV";
        // Each row is user, password and the db-options script run as that user; the markview user
        // runs dba.sql.
        String[][] setup = {{"markview", "markview", "dba"}, {"xdb", "xdb", "xdb"}, {"apps", "apps", "apps"}};
        for (String[] s : setup) {
            RunScript.main("-url", url, "-user", s[0], "-password", s[1],
                "-script", new File(image, "db-options/" + s[2] + ".sql").getPath());
        }
        // Both products are selected for the a-tests; b1 later rewrites the selection and the
        // target.
        writeAnswers(target, "MarkView Core,MarkView Process");
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    /** The image's answers, for the given target directory and products on the stand-in's port. */
    private static void writeAnswers(File installDirectory, String products) throws Exception {
        Properties answers = load(new File(image, "conf/installer_interview.properties"));
        for (String key : answers.stringPropertyNames()) {
            // Every DBConn resource's port is pointed at the server, whatever the resource is
            // called; other keys keep the image's values.
            if (key.endsWith(".port") && key.contains("DBConn")) {
                answers.setProperty(key, String.valueOf(server.getPort()));
            }
        }
        answers.setProperty("InstallDirectory.install_directory", installDirectory.getAbsolutePath());
        answers.setProperty("JDK.jdkInstallDirectory", System.getProperty("java.home"));
        answers.setProperty("SelectedProducts.selected_products", products);
        // The answers are written back over the image's own file, so the change holds for every
        // later run.
        OutputStream out = new FileOutputStream(new File(image, "conf/installer_interview.properties"));
        answers.store(out, null);
        out.close();
    }

    private static Properties load(File file) throws Exception {
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        props.load(in);
        in.close();
        return props;
    }

    /** Runs a program of the image from its bin directory, with the EBS tier's environment of the answers; returns its output. */
    private static String run(String installScript, String mainClass, String... args) throws Exception {
        // The chosen script is copied over install_script.xml before each launch, replacing the
        // previous run's copy.
        Files.copy(new File(image, installScript).toPath(), new File(image, "install_script.xml").toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // exec makes java replace the shell once ebs-env.sh has set the environment; --add-opens
        // opens java.util to reflection.
        StringBuilder command = new StringBuilder(". ./ebs-env.sh && exec java --add-opens java.base/java.util=ALL-UNNAMED");
        command.append(" -Djava.io.tmpdir=").append(tmp.getRoot().getAbsolutePath());
        // ../conf is resolved from bin, so the image's conf directory precedes the test class path
        // and its files are found first as resources.
        command.append(" -cp '../conf:").append(System.getProperty("java.class.path")).append("' ").append(mainClass);
        for (String arg : args) {
            command.append(' ').append(arg);
        }
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", command.toString());
        builder.directory(new File(image, "bin"));
        builder.redirectErrorStream(true);
        builder.redirectOutput(new File(tmp.getRoot(), "output.txt"));
        // The exit code is not checked; each test judges a run only by its output and the files it
        // leaves.
        builder.start().waitFor();
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "output.txt").toPath()), "UTF-8");
    }

    private static Properties registry() throws Exception {
        return load(new File(target, "target_registry.properties"));
    }

    @Test
    public void a1_freshInstallRunsEveryModule() throws Exception {
        // Keeps the image's own script as install_script_1.0.xml before run overwrites
        // install_script.xml, so later tests can go back to 1.0; the copy fails if that file
        // already exists.
        Files.copy(new File(image, "install_script.xml").toPath(), new File(image, "install_script_1.0.xml").toPath());
        String output = run("install_script_1.0.xml", "com.selneren.installer.Installer", "silent");

        assertTrue(output, output.contains("Installation completed successfully"));
        // Registry keys take the form MODULE.<name>.version, and the module's install writes a
        // version.txt naming what it did.
        assertEquals("1.0", registry().getProperty("MODULE.core-apps.version"));
        assertEquals("core-apps 1.0 installed",
            FileUtils.readFileToString(new File(target, "applications/core-apps/version.txt"), "UTF-8"));
        assertTrue(new File(target, "log/installer.log").isFile());
    }

    @Test
    public void a2_newerImageUpgrades() throws Exception {
        // Runs on a1's target, so core-apps moves from 1.0 to 1.1 and the product entry follows.
        String output = run("install_script_1.1.xml", "com.selneren.installer.Installer", "silent");

        assertTrue(output, output.contains("Upgrading module core-apps"));
        assertTrue(output, output.contains("Installation completed successfully"));
        assertEquals("1.1", registry().getProperty("MODULE.core-apps.version"));
        assertEquals("1.1", registry().getProperty("PRODUCT.MarkView Process"));
    }

    @Test
    public void a3_verifyOnTheInstalledTarget() throws Exception {
        String output = run("install_script_1.1.xml", "com.selneren.installer.InstallerVerify", "silent");

        assertTrue(output, output.contains("Verification completed successfully"));
    }

    @Test
    public void a4_hotfixImageRecordsItsProducts() throws Exception {
        // The hotfix records the hotfixed product under MODULE.HOTFIX.<module> in the registry.
        String output = run("install_script_hotfix.xml", "com.selneren.installer.Installer", "silent");

        assertTrue(output, output.contains("Installation completed successfully"));
        assertEquals("MarkView Core", registry().getProperty("MODULE.HOTFIX.core"));
    }

    @Test
    public void b1_unknownProductIsRefused() throws Exception {
        // Rewrites the shared answers with a new target and a product list naming MarkView Fax,
        // which the refusal message attributes to preliminary_interview.properties.
        writeAnswers(tmp.newFolder("other"), "MarkView Core,MarkView Fax");
        String output = run("install_script_1.0.xml", "com.selneren.installer.Installer", "silent");

        assertTrue(output, output.contains("Installation failed with errors"));
        assertTrue(output, output.contains("The Product supplied in the preliminary_interview.properties file is not valid"));
    }

    @Test
    public void b2_templateAsksEveryResourceOfANewTarget() throws Exception {
        // FlatFileInterviewTemplate appends .properties to the given interview_file path.
        File answers = new File(tmp.getRoot(), "template");
        Properties preliminary = load(new File(image, "conf/preliminary_interview.properties"));
        // A fresh empty install directory, so the template is built for a target with no registry.
        preliminary.setProperty("InstallDirectory.install_directory", tmp.newFolder("new").getAbsolutePath());
        OutputStream out = new FileOutputStream(new File(image, "conf/preliminary_interview.properties"));
        preliminary.store(out, null);
        out.close();

        run("install_script_1.0.xml", "com.selneren.installer.FlatFileInterviewTemplate",
            "interview_file=" + answers.getAbsolutePath());

        Properties template = load(new File(answers.getAbsolutePath() + ".properties"));
        assertEquals("MarkView Core,MarkView Process", template.getProperty("SelectedProducts.selected_products"));
        // Keys for both the MarkView connection and the EBS instance must appear among the
        // template's entries.
        assertTrue(template.toString(), template.containsKey("MarkViewDBConn.user"));
        assertTrue(template.toString(), template.containsKey("EBSInstance.password"));
    }
}
