/*
 * An Oracle schema's connection data is turned into a thin-driver URL and a JDBC connection opened
 * with auto-commit off. The static block sets a driver system property once, when the class is
 * first initialized, so before any connection is made.
 */
package com.selneren.common.db.resource;

import com.selneren.common.db.SchemaException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * An Oracle schema, reached through the thin driver at {@code jdbc:oracle:thin:@host:port:sid}.
 */
public class OracleDbResource extends DbResource {
    private static final Log log = Logging.getLog(OracleDbResource.class);

    private static final String DRIVER = "oracle.jdbc.OracleDriver";

    static {
        // Commits made with auto-commit on are not refused by the driver.
        System.setProperty("oracle.jdbc.autoCommitSpecCompliant", "false");
    }

    public OracleDbResource(String host, String port, String username, String password, String sid) {
        super(host, port, username, password, sid);
    }

    public String getSid() {
        return getDatabase();
    }

    /**
     * @return the thin driver URL of the schema.
     */
    public String getUrl() {
        // Host, port and SID are joined as given; for example "db1", "1521" and "ORCL" give
        // jdbc:oracle:thin:@db1:1521:ORCL.
        return "jdbc:oracle:thin:@" + getHost() + ":" + getPort() + ":" + getSid();
    }

    @Override
    public Connection createConnection() {
        try {
            // Loading the driver class registers it with DriverManager before the lookup by URL.
            Class.forName(DRIVER);
            Connection connection = DriverManager.getConnection(getUrl(), getUsername(), getPassword());
            connection.setAutoCommit(false);
            return connection;
        } catch (ClassNotFoundException e) {
            throw new SchemaException("The Oracle JDBC driver " + DRIVER + " is not available.", e);
        } catch (SQLException e) {
            // The driver's message is logged only at debug level; the thrown exception carries it
            // as its cause.
            log.debug("Connection to " + getUrl() + " as " + getUsername() + " failed: " + e.getMessage());
            throw new SchemaException("Cannot connect to " + getUrl() + " as " + getUsername() + ".", e);
        }
    }
}
