package com.selneren.installer.resource;

import com.selneren.installer.FlatFileInterview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.rules.ExternalResource;

import stubs.oracle.OracleStandIn;

/**
 * Test helper: the Oracle stand-in holding the sample customer database (SID "ENV", set up by the image's
 * stubs/image/db-options scripts) and an empty one (SID "BARE", owned by markview); resources answered and
 * validated as the silent interview does it.
 */
public class SampleDatabase extends ExternalResource {
    /** The project directory (surefire runs the tests in target/). */
    public static final File BASEDIR = new File(System.getProperty("basedir", "."));
    /**
     * Holds the setup scripts run on ENV.
     */
    private static final File OPTIONS = new File(BASEDIR, "stubs/image/db-options");
    private File dir;
    private Server server;

    @Override
    protected void before() throws Throwable {
        // A new directory for each use of the rule, so every test class starts from fresh database
        // files.
        dir = Files.createTempDirectory("sample-db").toFile();
        // Port 0 lets the server pick a free port. url and port read the actual port afterwards.
        server = OracleStandIn.start(0, dir);
        // Each script runs on ENV as the user it is written for.
        run("ENV", "markview", "markview", "dba.sql");
        run("ENV", "xdb", "xdb", "xdb.sql");
        run("ENV", "apps", "apps", "apps.sql");
        // Only a connection is opened, so BARE exists with markview as its user and holds none of
        // the scripts' objects.
        DriverManager.getConnection(url("BARE"), "markview", "markview").close();
    }

    @Override
    protected void after() {
        server.stop();
        // The files are deleted only after the server has stopped.
        FileUtils.deleteQuietly(dir);
    }

    public String url(String sid) {
        return "jdbc:oracle:thin:@localhost:" + server.getPort() + ":" + sid;
    }

    public String port() {
        return String.valueOf(server.getPort());
    }

    private void run(String sid, String user, String password, String script) throws Exception {
        Connection c = DriverManager.getConnection(url(sid), user, password);
        RunScript.execute(c, new FileReader(new File(OPTIONS, script)));
        // Commits before closing so the script's changes are visible on later connections.
        c.commit();
        c.close();
    }

    /** The answers of an OracleDatabaseConnection named name on the given SID. */
    public Properties schema(String name, String sid, String user, String password) {
        Properties answers = new Properties();
        answers.setProperty(name + ".host", "localhost");
        answers.setProperty(name + ".port", port());
        answers.setProperty(name + ".sid", sid);
        answers.setProperty(name + ".user", user);
        answers.setProperty(name + ".password", password);
        // USERS and MV_LOG are the values ENV accepts. Tests overwrite them to cause refusals.
        answers.setProperty(name + ".tablespace", "USERS");
        answers.setProperty(name + ".indexspace", "USERS");
        answers.setProperty(name + ".loggingDirectory", "MV_LOG");
        return answers;
    }

    /**
     * Creates the resource through ResourceFactory, reads its answers and validates it through the silent
     * interview, as the installer does.
     */
    public static Resource answer(String type, String name, Properties answers, Resource... dependents)
            throws Exception {
        // The same factory call the installer makes, with no location and both flags off.
        Resource resource = ResourceFactory.getResource(type, name, "", false, false, (String) null, null, null);
        for (Resource dependent : dependents) {
            // Dependents are keyed by their names, which the resource uses to find them.
            resource.getDependentResources().put(dependent.getName(), dependent);
        }
        // FlatFileInterview reads its answers from a file, so the properties are stored in a
        // temporary file that is removed at JVM exit.
        File file = File.createTempFile("answers", ".properties");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        answers.store(out, null);
        out.close();
        FlatFileInterview interview = new FlatFileInterview(file.getPath());
        interview.loadQuestions(Collections.singletonList(resource));
        // A refused answer surfaces here as an InstallerException.
        interview.executeInterview();
        return resource;
    }

    /** Answers name.key=value from the pairs key, value, ... */
    public static Properties answers(String name, String... pairs) {
        Properties answers = new Properties();
        // pairs must hold an even number of values, or pairs[i + 1] throws. For example, ("JDK",
        // "jdkInstallDirectory", "/x") gives JDK.jdkInstallDirectory=/x.
        for (int i = 0; i < pairs.length; i += 2) {
            answers.setProperty(name + "." + pairs[i], pairs[i + 1]);
        }
        return answers;
    }
}
