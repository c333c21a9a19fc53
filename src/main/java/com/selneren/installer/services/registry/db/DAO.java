package com.selneren.installer.services.registry.db;

import com.selneren.common.exception.DatabaseErrorException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.db.MvDataSource;
import com.selneren.utils.MvEnv;
import com.selneren.utils.MvEnvFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * This DAO handles database operations required for the TargetRegistry.
 * It provides functionality to open/close connections, as well as
 * generic query and command execution methods.
 *
 */
public class DAO  {

    /** Log instance to use for this class. */
    private static Log log = Logging.getLog(DAO.class);

    /** the data source to grab all the connections from. */
    protected DataSource dataSource;

    /** Variable used by the DAO object to track number of open connections. */
    protected int connections;

    /**
     * Default constructor. This will initialize the DAO using the
     * init() method, which will call the MvEnvFactory to get the
     * DataSource to be used by the class.
     * @throws DatabaseErrorException if the MvEnvFactory or DataSource breaks.
     */
    public DAO() throws DatabaseErrorException {
        connections = 0;
        init();
    }

    /**
     * Gets the Connection from the DataSource (we have already set
     * autocommit to false, as we will manually be committing queries to
     * the database).
     * @return The Connection from the DataSource.
     * @throws SQLException if an error is encountered gathering the Connection.
     */
    public Connection getConnection() throws SQLException {
        log.debug("Getting database connection");
        Connection connection = dataSource.getConnection();
        // Auto-commit is off on every connection handed out, so changes last only once commit is
        // called. execute commits, but executeQuery does not.
        connection.setAutoCommit(false);

        // The counter is incremented only after the connection was obtained and configured. If
        // getConnection or setAutoCommit throws, the count is unchanged.
        incrementCounter();

        return connection;
    }

    /**
     * Closes the Connection.
     * @param connection    The Connection to close.
     */
    public void closeConnection(Connection connection) {
        log.debug("Closing database connection");
        try {
            connection.close();
            // The counter is decremented only after close succeeds, so a failed close leaves the
            // count one higher.
            decrementCounter();
        } catch (SQLException e) {
            log.error("Exception while closing connection: " + e.toString());
        }
    }

    /**
     * Synchronized increment of the number of Connections.
     */
    private synchronized void incrementCounter() {
        // The count is kept per DAO instance. synchronized keeps concurrent increments and
        // decrements from being lost.
        connections += 1;
    }

    /**
     * Synchronized decrement of the number of Connections.
     */
    private synchronized void decrementCounter() {
        connections -= 1;
    }

    /**
     * Synchronized read of number of Connections.
     * @return Current count of Connections.
     */
    public synchronized int getConnectionCount() {
        return connections;
    }

    /**
     * Initialize the DAO, by grabbing the DataSource from the MvEnvFactory and storing it in the DAO.
     * @throws DatabaseErrorException if the MvEnvFactory or DataSource break.
     */
    public void init() throws DatabaseErrorException {
        MvEnv env = MvEnvFactory.getEnv();
        MvDataSource mvds = env.getMvDS();
        dataSource = mvds.getDataSource();
    }

    /**
     * Executes a SQL SELECT statement as a database query against the
     * Connection passed in as a parameter.
     *
     * @param connection Open Connection used to query the database.
     * @param query SQL query to run against the database.
     * @param columnCount Number of columns returned.
     * @return Map of the returned rows, keyed by the value of the first column.
     * @throws SQLException if an error is encountered with the SQL or database connection.
     */
    public Map<String, String[]> executeQuery(Connection connection, String query, int columnCount) throws SQLException {
        PreparedStatement prep = null;
        ResultSet results = null;
        Map<String, String[]> nameMap = new HashMap<String, String[]>();

        try {
            prep = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            results = prep.executeQuery();
            while (results.next()) {
                String[] res = new String[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    // JDBC columns are 1-based. columnCount must not exceed the number of columns
                    // in the query, or getString throws SQLException.
                    String value = results.getString(i + 1);
                    if (value == null) {
                        // SQL NULL is returned as an empty string, so no element of a row array is
                        // null.
                        value = "";
                    }
                    res[i] = value;
                }
                // Rows are keyed by the first column. A later row with the same first value
                // replaces the earlier one.
                nameMap.put(res[0], res);
            }

        } finally {
            try {
                if (results != null) {
                    results.close();
                }
                if (prep != null) {
                    prep.close();
                }
            } catch (SQLException e) {
                log.warn("Error while closing PreparedStatement and ResultSet");
            }
        }
        return nameMap;
    }

    /**
     * Executes the SQL string passed in against the Connection passed into the method, and returns whether or not the command
     * was successful or failed. Commits the changes to the database.
     *
     * @param connection The Connection to be used to execute the SQL statement.
     * @param sql String with the SQL statement to be executed against the database.
     * @return boolean successful or unsuccessful execute.
     * @throws SQLException if an error is encountered with the SQL query or database connection.
     */
    public boolean execute(Connection connection, String sql) throws SQLException {
        PreparedStatement prep = null;

        try {
            prep = connection.prepareStatement(sql);
            // execute returns true when the first result is a ResultSet, and false for an update
            // count or no result. A false return does not mean the statement failed.
            boolean status = prep.execute();
            // The commit happens only if execute did not throw. On an exception, nothing is
            // committed or rolled back here.
            connection.commit();
            return status;
        } finally {
            try {
                if (prep != null) {
                    prep.close();
                }
            } catch (SQLException e) {
                log.warn("Error while closing PreparedStatement and ResultSet");
            }
        }
    }
}
