package com.selneren.installer.seed;

import com.selneren.common.db.SqlPlusEmulator;
import com.selneren.common.db.resource.DbResource;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.h2.tools.Server;

import stubs.oracle.OracleStandIn;

/**
 * The Oracle stand-in started in the test's JVM, with schemas of the sample module "workflow" of the sample image.
 */
public class SeedDatabase {

    /**
     * Resolved against the basedir property, so it also works when the tests run from target/.
     */
    public static final File MODULE_DB = new File(System.getProperty("basedir", "."), "stubs/image/modules/workflow/workflow-db");
    public static final String USER = "WORKFLOW";

    private final Server server;
    private final File dir;

    public SeedDatabase(File dir) throws SQLException {
        this.dir = dir;
        // Database files go under dir/db. Port 0 picks a free port, which port() reports.
        server = OracleStandIn.start(0, new File(dir, "db"));
    }

    public int port() {
        return server.getPort();
    }

    public void stop() {
        server.stop();
    }

    /** A copy of the sample seed data set, to change before a run. */
    public File copySeedData(String name) throws IOException {
        File copy = new File(dir, name);
        // A copy under dir, so tests can edit the CSV files without changing the sample module.
        FileUtils.copyDirectory(new File(MODULE_DB, "seed-data"), copy);
        return copy;
    }

    /** Creates the module's tables in a new database, with the site's volumes and mail account when asked. */
    public void createSchema(String sid, boolean site) throws Exception {
        Connection c = connect(sid);
        try {
            // The site script runs after the schema script, on the same connection, and only when
            // site is true.
            new SqlPlusEmulator(c).executeScript(new File(MODULE_DB, "sql/workflow_schema.sql"));
            if (site) {
                new SqlPlusEmulator(c).executeScript(new File(MODULE_DB, "sql/workflow_site.sql"));
            }
        } finally {
            // Closed even when a script fails.
            c.close();
        }
    }

    public Connection connect(String sid) {
        // DbResource reads keys prefixed by the resource name, so every key starts with "t.".
        Map<String, String> p = new HashMap<String, String>();
        p.put("t.host", "localhost");
        p.put("t.port", String.valueOf(server.getPort()));
        p.put("t.user", USER);
        p.put("t.password", "workflow");
        p.put("t.sid", sid);
        // The caller owns the connection and must close it.
        return DbResource.createDbResource("t", p).createConnection();
    }

    /** The rows of a query, each as its columns' text joined by "|". */
    public List<String> rows(String sid, String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        Connection c = connect(sid);
        try {
            PreparedStatement ps = c.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC column indexes start at 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A null column is appended as "null". Columns A and a give "A|a".
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** SeedTaskManager arguments for the action on the database, with the given extra arguments. */
    public String[] seedArgs(String action, String sid, File source, File dest, String... extra) {
        List<String> args = new ArrayList<String>();
        // The extra arguments come after these, so an option given in both appears twice.
        String[] common = {action, "-module", "workflow", "-sourcePath", source.getPath(), "-destPath", dest.getPath(),
            "-sourceVersion", "1.0.0", "-fromVersion", "1.0", "-dbUser", USER, "-dbPassword", "workflow",
            "-dbHostname", "localhost", "-dbPort", String.valueOf(server.getPort()), "-dbSID", sid,
            "-schemaFileName", "MV_Table_Map.xml"};
        for (String a : common) {
            args.add(a);
        }
        for (String a : extra) {
            args.add(a);
        }
        return args.toArray(new String[args.size()]);
    }

    /** -db arguments of the module and config tools. */
    public String[] toolArgs(String sid, String... first) {
        List<String> args = new ArrayList<String>();
        for (String a : first) {
            args.add(a);
        }
        // Uses the -name=value form, unlike the separate flag and value of seedArgs.
        String[] db = {"-dbHost=localhost", "-dbPort=" + server.getPort(), "-dbSid=" + sid, "-dbUser=" + USER,
            "-dbPassword=workflow"};
        for (String a : db) {
            args.add(a);
        }
        return args.toArray(new String[args.size()]);
    }
}
