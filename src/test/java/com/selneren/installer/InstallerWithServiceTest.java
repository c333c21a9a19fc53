/*
 * Drives the installer as a child JVM on a copied sample image while TrsFixture provides both the
 * registry service and the database that holds MV_TARGET_REGISTRY. setUp drops any registry table
 * left from earlier runs, copies the image, loads the customer schemas and points the answers at
 * the fixture's ports and the shared target. install copies one image script over
 * install_script.xml and passes a second script as the install_script argument; the tests then
 * query the service's table directly. a2 builds on the installation a1 leaves.
 */
package com.selneren.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selneren.common.utils.HashUtil;
import com.selneren.installer.container.JBossContainer;
import com.selneren.installer.services.registry.TrsFixture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.h2.tools.RunScript;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Installer silent on the sample image with useTRS="true" (install_script*_trs.xml), started as bin/run.sh starts
 * it, with the target registry service running: the registry is written to the service, a hotfix is recorded
 * through it and the next upgrade removes the hotfixes through it. Needs the WildFly of stubs/wildfly/start.sh
 * for the JBossAppServer validation (skipped when it is not up).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstallerWithServiceTest {

    /**
     * WildFly admin port, taken from the wildfly.adminPort system property when set, else 9090.
     */
    private static final int ADMIN_PORT = Integer.getInteger("wildfly.adminPort", 9090);

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File image;

    @BeforeClass
    public static void setUp() throws Exception {
        // Skips the whole class, before the service is started, when no WildFly answers on the
        // admin port with these credentials.
        Assume.assumeTrue(JBossContainer.isJBossStarted("localhost", ADMIN_PORT, "jboss", "MarkView1!"));
        TrsFixture.start();
        // the customer's database is the service's: the installer module's schema makes MV_TARGET_REGISTRY
        if (TrsFixture.select("SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = 'MV_TARGET_REGISTRY'") != null) {
            // Dropping the table lets the installer module's schema create it anew, so a1 starts
            // with no registry rows.
            TrsFixture.update("DROP TABLE MV_TARGET_REGISTRY");
        }
        image = tmp.newFolder("image");
        FileUtils.copyDirectory(new File(TrsFixture.basedir(), "stubs/image"), image);
        // Keeps the image's 1.0 script under its own name, since install overwrites
        // install_script.xml.
        Files.copy(new File(image, "install_script.xml").toPath(), new File(image, "install_script_1.0.xml").toPath());
        new File(image, "lib").mkdir();
        File target = tmp.newFolder("markview");
        String url = "jdbc:oracle:thin:@localhost:" + TrsFixture.oraclePort + ":MV";
        String[][] setup = {{"markview", "markview", "dba"}, {"xdb", "xdb", "xdb"}, {"apps", "apps", "apps"}};
        for (String[] s : setup) {
            RunScript.main("-url", url, "-user", s[0], "-password", s[1],
                "-script", new File(image, "db-options/" + s[2] + ".sql").getPath());
        }
        File answersFile = new File(image, "conf/installer_interview.properties");
        Properties answers = new Properties();
        FileInputStream in = new FileInputStream(answersFile);
        answers.load(in);
        in.close();
        for (String key : answers.stringPropertyNames()) {
            if (key.endsWith(".port") && key.contains("DBConn")) {
                answers.setProperty(key, String.valueOf(TrsFixture.oraclePort));
            }
        }
        answers.setProperty("InstallDirectory.install_directory", target.getPath());
        answers.setProperty("JDK.jdkInstallDirectory", System.getProperty("java.home"));
        // The application server port is the service URL's port, so the JBossAppServer resource
        // points at the server hosting the registry service.
        answers.setProperty("JBossAppServer.port", String.valueOf(new URL(TrsFixture.serviceUrl).getPort()));
        answers.setProperty("JBossAppServer.adminPort", String.valueOf(ADMIN_PORT));
        // The WildFly location is the target directory itself.
        answers.setProperty("JBossAppServer.jbossLocation", target.getPath());
        FileOutputStream out = new FileOutputStream(answersFile);
        answers.store(out, null);
        out.close();
    }

    /**
     * Runs the installer from the image's bin directory with the given image script (install_script.xml being the
     * image's own, which the schema patch identification reads); returns its output.
     */
    private static String install(String imageScript, String installScript) throws Exception {
        // For example, a2's upgrade copies install_script_1.1.xml over install_script.xml and runs
        // install_script_1.1_trs.xml.
        Files.copy(new File(image, imageScript).toPath(), new File(image, "install_script.xml").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        // tmp.getRoot() is a File appended by its path.
        String command = ". ./ebs-env.sh && exec java --add-opens java.base/java.util=ALL-UNNAMED -Djava.io.tmpdir="
            + tmp.getRoot() + " -cp '../conf:" + System.getProperty("java.class.path") + "' com.selneren.installer.Installer silent"
            + " install_script=" + installScript;
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", command);
        builder.directory(new File(image, "bin"));
        builder.redirectErrorStream(true);
        File output = new File(tmp.getRoot(), "output.txt");
        builder.redirectOutput(output);
        builder.start().waitFor();
        return new String(Files.readAllBytes(output.toPath()), "UTF-8");
    }

    private static String registry(String name) throws Exception {
        // Reads one row's VALUE by name; a2 expects null once a hotfix row has been removed.
        return TrsFixture.select("SELECT VALUE FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE = '" + name + "'");
    }

    @Test
    public void a1_freshInstallWritesTheRegistryToTheService() throws Exception {
        String output = install("install_script_1.0.xml", "install_script_trs.xml");

        assertTrue(output, output.contains("Connecting to the Target Registry Service"));
        assertTrue(output, output.contains("Installation completed successfully"));
        assertEquals("1.0", registry("MODULE.core-apps.version"));
        // A row's HASH covers name, value and the fixture's key, e.g. "MODULE.core-apps.version" +
        // "1.0" + KEY.
        assertEquals(HashUtil.hashTextString("MODULE.core-apps.version1.0" + TrsFixture.KEY),
            TrsFixture.select("SELECT HASH FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE = 'MODULE.core-apps.version'"));
        assertEquals("1.0", registry("PRODUCT.MarkView Process"));
    }

    @Test
    public void a2_hotfixIsRecordedAndTheNextUpgradeRemovesItThroughTheService() throws Exception {
        // The hotfix runs with the 1.0 image script in place and records MODULE.HOTFIX.core
        // through the service.
        assertTrue(install("install_script_1.0.xml", "install_script_hotfix_trs.xml").contains("Installation completed successfully"));
        assertEquals("MarkView Core", registry("MODULE.HOTFIX.core"));

        String output = install("install_script_1.1.xml", "install_script_1.1_trs.xml");

        assertTrue(output, output.contains("Installation completed successfully"));
        assertEquals("1.1", registry("MODULE.core-apps.version"));
        // The 1.1 upgrade removes the hotfix rows through the service.
        assertNull(registry("MODULE.HOTFIX.core"));
    }
}
