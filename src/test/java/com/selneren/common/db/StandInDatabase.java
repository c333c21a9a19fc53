package com.selneren.common.db;

import com.selneren.common.db.resource.DbResource;
import com.selneren.common.db.sizing.SQLSizingVariables;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.h2.tools.Server;
import org.junit.rules.ExternalResource;

import stubs.oracle.OracleStandIn;

/**
 * Test helper: runs the Oracle stand-in for a test class; each call of {@link #newSchema()} gives a fresh
 * database. The module scripts of the tests are under {@code src/test/resources/db/<module>-db}.
 */
public class StandInDatabase extends ExternalResource {
    /**
     * Shared by every instance, so each schema gets a distinct sid (DB1, DB2, …) and therefore a
     * fresh database.
     */
    private static int count;
    private File dir;
    private Server server;

    @Override
    protected void before() throws Throwable {
        dir = Files.createTempDirectory("oracle-standin").toFile();
        // newSchema reads the port back from the server rather than relying on the 0 passed here.
        server = OracleStandIn.start(0, dir);
    }

    @Override
    protected void after() {
        // The server is stopped before its directory is deleted.
        server.stop();
        FileUtils.deleteQuietly(dir);
    }

    /** A new, empty schema, as the installer describes one. */
    public DbResource newSchema() {
        Map<String, String> props = new HashMap<String, String>();
        props.put("mvdb.dbType", "oracle");
        props.put("mvdb.host", "localhost");
        props.put("mvdb.port", String.valueOf(server.getPort()));
        props.put("mvdb.user", "markview");
        props.put("mvdb.password", "mv");
        // The sid is bumped before use, so the first is "DB1" and sids never repeat in one JVM.
        props.put("mvdb.sid", "DB" + (++count));
        return DbResource.createDbResource("mvdb", props);
    }

    /** The directory of a module's scripts. */
    public static File moduleDir(String module) throws Exception {
        // The module directory must be on the test classpath. If getResource returns null, toURI
        // throws NullPointerException.
        return new File(StandInDatabase.class.getResource("/db/" + module + "-db").toURI());
    }

    /**
     * Returns a new variables object on each call.
     */
    public static Map<String, String> sizing() {
        return new SQLSizingVariables("USERS", "USERS").VARIABLES;
    }

    /** Installs the installer's bookkeeping tables and then the given modules from their schema scripts. */
    public static void install(Connection c, String... modules) throws Exception {
        // The installer goes first, with false, so its bookkeeping tables exist before other
        // modules record scripts and objects in them.
        ScriptRunner.getInstance("installer", false, moduleDir("installer"), null).run(c, sizing());
        for (String module : modules) {
            ScriptRunner.getInstance(module, false, moduleDir(module), null).run(c, sizing());
        }
    }

    public static void execute(Connection c, String... statements) throws SQLException {
        Statement s = c.createStatement();
        for (String sql : statements) {
            s.execute(sql);
        }
        s.close();
        // Commits, so other connections and later reads see the changes.
        c.commit();
    }

    /** The first column of every row, as strings. */
    public static List<String> list(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        // JDBC parameter indexes start at 1.
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        ResultSet rs = ps.executeQuery();
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            values.add(rs.getString(1));
        }
        // Closing the statement also closes its result set.
        ps.close();
        return values;
    }

    public static List<String> patches(Connection c, String module) throws SQLException {
        // Ordered by name so lists compare stably, e.g. "001_document.sql" before "101_note.sql".
        return list(c, "SELECT patch_name FROM mv_module_patch WHERE module_name = ? ORDER BY patch_name", module);
    }
}
