package com.selneren.common.db.resource;

import com.selneren.common.db.SchemaException;

import java.sql.Connection;
import java.util.Map;

/**
 * A database schema the installer connects to, described by the properties
 * {@code <id>.dbType}, {@code <id>.host}, {@code <id>.port}, {@code <id>.user}, {@code <id>.password}
 * and {@code <id>.sid}.
 */
public abstract class DbResource {
    public static final String DB_TYPE = ".dbType";
    public static final String HOST = ".host";
    public static final String PORT = ".port";
    public static final String USER = ".user";
    public static final String PASSWORD = ".password";
    public static final String SID = ".sid";

    public static final String ORACLE = "oracle";

    private final String host;
    private final String port;
    private final String username;
    private final String password;
    private final String database;

    protected DbResource(String host, String port, String username, String password, String database) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.database = database;
    }

    /**
     * Creates the resource of the given id from the properties.
     *
     * @param id resource id, the prefix of the property names
     * @param props the properties (values are turned to strings)
     * @return the resource
     * @throws SchemaException if the database type is not supported
     */
    public static DbResource createDbResource(String id, Map props) {
        String dbType = get(props, id + DB_TYPE);
        if (dbType == null || ORACLE.equalsIgnoreCase(dbType)) {
            return new OracleDbResource(get(props, id + HOST), get(props, id + PORT), get(props, id + USER),
                get(props, id + PASSWORD), get(props, id + SID));
        }
        throw new SchemaException("Unsupported database type [" + dbType + "] for the resource [" + id + "].");
    }

    private static String get(Map props, String key) {
        Object value = props.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Opens a connection to the schema. Auto-commit is off: the writers that do not commit rely on the
     * commit when the connection is closed.
     *
     * @return the connection
     * @throws SchemaException if the connection cannot be made
     */
    public abstract Connection createConnection();

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDatabase() {
        return database;
    }
}
