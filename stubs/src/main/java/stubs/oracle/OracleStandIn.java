/*
 * Stand-in for an Oracle Database server: an H2 TCP server (Oracle mode) on a local port, one database
 * file per SID under a directory. Clients reach it through the unchanged jdbc:oracle:thin:@host:port:sid
 * URL by way of OracleStandInDriver. The first user to open a SID creates it and owns it (like the DBA);
 * every Oracle user is an H2 user with a schema of the same name.
 *
 * Start: java -cp target/markview-installer-1.0.0.jar:target/lib/* stubs.oracle.OracleStandIn [port] [dir]
 */
package stubs.oracle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.Server;

public final class OracleStandIn {

    /** Oracle release the stand-in reports in v$version (system property stubs.oracle.version). */
    static final String VERSION = System.getProperty("stubs.oracle.version", "19.0.0.0.0");

    private OracleStandIn() {
    }

    /**
     * Starts the server on the given port (0 picks a free one; see Server.getPort()), keeping the
     * databases under dir.
     */
    public static Server start(int port, File dir) throws SQLException {
        dir.mkdirs();
        // -ifNotExists creates the database of any SID on its first connection, unlike a real
        // Oracle listener, which refuses an unknown SID (ORA-12505).
        return Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", dir.getAbsolutePath(),
                "-ifNotExists").start();
    }

    public static void main(String[] args) throws SQLException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1521;
        File dir = new File(args.length > 1 ? args[1] : "oracle-standin");
        Server server = start(port, dir);
        System.out.println("Oracle stand-in listening on port " + server.getPort() + ", databases in "
                + dir.getAbsolutePath());
    }

    /**
     * Prepares a fresh connection: creates the dictionary on the first connection to a SID, the user's
     * schema, and makes the user's schema current with the dictionary (SYS) behind it.
     */
    static synchronized void open(Connection c, String sid) throws SQLException {
        String user = c.getMetaData().getUserName().toUpperCase();
        Statement s = c.createStatement();
        try {
            if (!exists(c, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'SYS' AND TABLE_NAME = 'SOURCE$'")) {
                createDictionary(c, sid);
            }
            // Any user who connects gets a schema here, unlike a real Oracle server, which refuses
            // a user that was never created (ORA-01017).
            if (!exists(c, "SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '" + user + "'")) {
                s.execute("CREATE SCHEMA \"" + user + "\" AUTHORIZATION \"" + user + "\"");
            }
            s.execute("SET SCHEMA \"" + user + "\"");
            s.execute("SET SCHEMA_SEARCH_PATH \"" + user + "\", SYS");
        } finally {
            s.close();
        }
    }

    private static void createDictionary(Connection c, String sid) throws SQLException {
        StringBuilder script = new StringBuilder();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    OracleStandIn.class.getResourceAsStream("dictionary.sql"), "UTF-8"));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (!line.startsWith("--")) {
                    script.append(line).append('\n');
                }
            }
            r.close();
        } catch (IOException e) {
            throw new SQLException("Cannot read the stand-in dictionary", e);
        }
        Statement s = c.createStatement();
        try {
            for (String sql : script.toString().split(";\n")) {
                if (sql.trim().length() > 0) {
                    s.execute(sql);
                }
            }
        } finally {
            s.close();
        }
        String major = VERSION.substring(0, VERSION.indexOf('.'));
        String[] banners = {
            "Oracle Database " + major + "c Enterprise Edition Release " + VERSION + " - Production",
            "PL/SQL Release " + VERSION + " - Production",
            "CORE\t" + VERSION + "\tProduction",
            "TNS for Linux: Version " + VERSION + " - Production",
            "NLSRTL Version " + VERSION + " - Production"
        };
        for (String banner : banners) {
            update(c, "INSERT INTO SYS.VERSION$ VALUES (?)", banner);
        }
        update(c, "INSERT INTO SYS.PARAMETER$ VALUES ('db_name', ?)", sid);
        update(c, "INSERT INTO SYS.PARAMETER$ VALUES ('compatible', ?)", VERSION);
        update(c, "INSERT INTO SYS.PARAMETER$ VALUES ('utl_file_dir', ?)", (Object) null);
    }

    static boolean exists(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next();
        } finally {
            ps.close();
        }
    }

    static int update(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** The first column of the first row, or null. */
    static Object value(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            ps.close();
        }
    }

    /** An error as the Oracle server reports it: "ORA-nnnnn: text" with the number as error code. */
    static SQLException ora(int code, String text) {
        return new SQLException(String.format("ORA-%05d: %s", code, text), code >= 20000 && code < 21000 ? "72000" : "42000", code);
    }
}
