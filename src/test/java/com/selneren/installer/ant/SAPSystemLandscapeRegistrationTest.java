/*
 * Tests sapSystemLandscapeRegistration against SldEndpoint, a local endpoint that is started
 * before each test with credentials sldadmin/secret. It stores each registration it accepts as a
 * file in the received directory and is stopped after the test. The test compares the file that
 * arrives with the one sent and checks that a wrong password is refused.
 */
package com.selneren.installer.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.sld.SldEndpoint;

public class SAPSystemLandscapeRegistrationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SldEndpoint sld;

    @Before
    public void startSld() throws Exception {
        // Port 0 is passed, and the port the endpoint really uses is read back through getPort in
        // register.
        sld = new SldEndpoint(0, "sldadmin", "secret", new File(tmp.getRoot(), "received"));
    }

    @After
    public void stopSld() {
        sld.stop();
    }

    /**
     * ${basedir} is the module directory, here the temporary root, so the task posts the
     * sld/markview.xml that the test writes.
     */
    private String register(String password) {
        return "<sapSystemLandscapeRegistration host='127.0.0.1' port='" + sld.getPort()
            + "' username='sldadmin' password='" + password + "' registrationFile='${basedir}/sld/markview.xml'/>";
    }

    @Test
    public void postsTheRegistrationFileWithTheCredentials() throws Exception {
        File xml = new File(tmp.getRoot(), "sld/markview.xml");
        xml.getParentFile().mkdirs();
        Files.write(xml.toPath(), "<SLD_DATA><SYSTEM name='MarkView'/></SLD_DATA>".getBytes("UTF-8"));

        Instructions.run(tmp.getRoot(), new Properties(), register("secret"));
        File[] received = new File(tmp.getRoot(), "received").listFiles();
        assertEquals(1, received.length);
        // The endpoint must receive the file byte for byte.
        assertArrayEquals(Files.readAllBytes(xml.toPath()), Files.readAllBytes(received[0].toPath()));

        assertTrue(Instructions.failure(tmp.getRoot(), new Properties(), register("wrong"))
            .contains("Registration failed with return code [401]"));
        // The refused registration stores nothing, so the count stays at 1.
        assertEquals(1, new File(tmp.getRoot(), "received").listFiles().length);
    }
}
