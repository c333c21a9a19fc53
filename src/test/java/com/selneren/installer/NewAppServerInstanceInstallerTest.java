package com.selneren.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selneren.common.PropertyManager;
import com.selneren.installer.container.JBossContainer;
import com.selneren.installer.services.registry.TrsFixture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NewAppServerInstanceInstaller on the sample image with the Target Registry Service (install_script_trs.xml):
 * the installer module is upgraded and the service URL of the application server is registered. Needs the
 * WildFly of stubs/wildfly/start.sh for the JBossAppServer validation (skipped when it is not up).
 */
public class NewAppServerInstanceInstallerTest {

    private static final int ADMIN_PORT = Integer.getInteger("wildfly.adminPort", 9090);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addsTheInstanceAndRegistersTheServiceUrl() throws Exception {
        Assume.assumeTrue(JBossContainer.isJBossStarted("localhost", ADMIN_PORT, "jboss", "MarkView1!"));
        TrsFixture.start();
        TrsFixture.update("DELETE FROM MV_TARGET_REGISTRY");
        File target = tmp.newFolder("target");
        TrsFixture.update("CREATE OR REPLACE DIRECTORY MV_LOG AS '" + target + "'");
        TrsFixture.update("GRANT READ, WRITE ON DIRECTORY MV_LOG TO markview");

        // the image's answers, pointed at this run's target, database, WildFly and service
        // the sample image, with the lib/ directory the build fills (the classes are on the test class path)
        File image = tmp.newFolder("image");
        FileUtils.copyDirectory(new File(TrsFixture.basedir(), "stubs/image"), image);
        new File(image, "lib").mkdir();
        Properties answers = new Properties();
        FileInputStream in = new FileInputStream(new File(image, "conf/installer_interview.properties"));
        answers.load(in);
        in.close();
        answers.setProperty("InstallDirectory.install_directory", target.getPath());
        answers.setProperty("MarkViewDBConn.port", String.valueOf(TrsFixture.oraclePort));
        answers.setProperty("MarkViewDBConn.loggingDirectory", "MV_LOG");
        answers.setProperty("JBossAppServer.port", String.valueOf(new URL(TrsFixture.serviceUrl).getPort()));
        answers.setProperty("JBossAppServer.adminPort", String.valueOf(ADMIN_PORT));
        answers.setProperty("JBossAppServer.jbossLocation", target.getPath());
        File answersFile = new File(tmp.getRoot(), "installer_interview.properties");
        FileOutputStream out = new FileOutputStream(answersFile);
        answers.store(out, null);
        out.close();
        PropertyManager.clearCache();
        PropertyManager.propMap.put(InstallerProperties.getProperty(InstallerProperties.SILENT_INTERVIEW_FILE_NAME_PROP),
                new PropertyManager(answersFile.getPath()));

        String tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.newFolder("tmp").getPath());
        NewAppServerInstanceInstaller installer;
        try {
            installer = new NewAppServerInstanceInstaller();
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        installer.setArgs(new String[] {"silent", "installer_image_dir=" + image.getPath(), "install_script=install_script_trs.xml"});
        installer.runInstaller();

        assertFalse(installer.getErrorMessage(), installer.exitedWithError());
        Properties pointer = new Properties();
        in = new FileInputStream(InstallerUtilities.getAbsoluteTRSFileName(target.getPath()));
        pointer.load(in);
        in.close();
        assertEquals(TrsFixture.serviceUrl, pointer.getProperty("RESOURCE.mvtrs_url"));
        assertEquals("installer upgraded to 1.0", new String(java.nio.file.Files.readAllBytes(
                new File(target, "applications/installer/version.txt").toPath()), "UTF-8").trim());
    }
}
