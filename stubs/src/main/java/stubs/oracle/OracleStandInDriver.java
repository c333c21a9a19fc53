/*
 * Stand-in for the Oracle JDBC thin driver (oracle.jdbc.OracleDriver). It accepts the unchanged
 * jdbc:oracle:thin:[user/password]@host:port:sid (or @//host:port/service) URL and opens that database
 * on the OracleStandIn server listening on host:port. It is registered ahead of the real driver
 * (META-INF/services/java.sql.Driver, and by moving the real one behind it), which stays on the class path.
 * Connections and statements are proxies over H2's: Oracle SQL is rewritten (OracleSql), PL/SQL calls
 * are run by PlsqlBlock, and errors carry Oracle's numbers (ORA-00942 as error code 942 ...).
 * Statements also implement oracle.jdbc.OraclePreparedStatement/OracleCallableStatement when ojdbc is on
 * the class path, so casts to them work; of their own methods only setStringForClob is served.
 */
package stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandInDriver implements Driver {

    private static final Pattern URL = Pattern.compile(
            "jdbc:oracle:thin:(?:([^/@]+)/([^@]*))?@(?://)?([^:/]+):(\\d+)[:/]([\\w$#.]+)");

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
            // Drivers registered before this one that also take Oracle URLs go behind it.
            for (Driver d : Collections.list(DriverManager.getDrivers())) {
                if (!(d instanceof OracleStandInDriver) && d.acceptsURL("jdbc:oracle:thin:@localhost:1521:ORCL")) {
                    DriverManager.deregisterDriver(d);
                    DriverManager.registerDriver(d);
                }
            }
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            return null;
        }
        Properties p = new Properties();
        String user = m.group(1) != null ? m.group(1) : info.getProperty("user");
        String password = m.group(1) != null ? m.group(2) : info.getProperty("password");
        p.setProperty("user", user == null ? "" : user);
        p.setProperty("password", password == null ? "" : password);
        Connection h2;
        try {
            h2 = new org.h2.Driver().connect("jdbc:h2:tcp://" + m.group(3) + ":" + m.group(4) + "/" + m.group(5)
                    + ";MODE=Oracle;NON_KEYWORDS=VALUE", p);
            OracleStandIn.open(h2, m.group(5));
        } catch (SQLException e) {
            throw OracleSql.map(e);
        }
        return (Connection) Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new ConnectionHandler(h2));
    }

    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url).matches();
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 19;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** Calls the H2 object's method of the same name and parameters; errors come back as Oracle's. */
    static Object delegate(Object target, Method m, Object[] args) throws Throwable {
        Method real = m;
        if (!m.getDeclaringClass().isInstance(target)) {
            try {
                real = target.getClass().getMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw OracleStandIn.ora(17023, "Unsupported feature: " + m.getName());
            }
        }
        try {
            return real.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof SQLException) {
                throw OracleSql.map((SQLException) e.getCause());
            }
            throw e.getCause();
        }
    }

    static Object wrap(Statement s, Connection h2, Connection owner) {
        List<Class<?>> types = new ArrayList<Class<?>>();
        types.add(s instanceof CallableStatement ? CallableStatement.class
                : s instanceof PreparedStatement ? PreparedStatement.class : Statement.class);
        if (s instanceof PreparedStatement) {
            addIfPresent(types, s instanceof CallableStatement ? "oracle.jdbc.OracleCallableStatement"
                    : "oracle.jdbc.OraclePreparedStatement");
        }
        return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(),
                types.toArray(new Class<?>[types.size()]), new StatementHandler(s, h2, owner));
    }

    /**
     * A statement whose SQL the database refused. Oracle parses a statement when it is run, so the error (ORA-00942
     * for a missing table ...) comes from execute; binding and closing pass.
     */
    static Object failing(Class<?> type, final SQLException error, final Connection owner) {
        List<Class<?>> types = new ArrayList<Class<?>>();
        types.add(type);
        addIfPresent(types, type == CallableStatement.class ? "oracle.jdbc.OracleCallableStatement"
                : "oracle.jdbc.OraclePreparedStatement");
        return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), types.toArray(new Class<?>[types.size()]),
                (proxy, m, args) -> {
                    Class<?> r = m.getReturnType();
                    if (m.getName().startsWith("execute")) {
                        throw error;
                    } else if (m.getName().equals("getConnection")) {
                        return owner;
                    } else if (m.getName().equals("equals")) {
                        return proxy == args[0];
                    } else if (m.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    return r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
                });
    }

    static void addIfPresent(List<Class<?>> types, String name) {
        try {
            types.add(Class.forName(name));
        } catch (ClassNotFoundException e) {
            // ojdbc is not on the class path; plain JDBC types only.
        }
    }

    /** Connection proxy: rewrites SQL, hands PL/SQL to PlsqlBlock, commits on close as Oracle does. */
    static final class ConnectionHandler implements InvocationHandler {
        private final Connection h2;

        ConnectionHandler(Connection h2) {
            this.h2 = h2;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String n = m.getName();
            Connection owner = (Connection) proxy;
            if ((n.equals("prepareStatement") || n.equals("prepareCall")) && args[0] instanceof String) {
                String sql = (String) args[0];
                if (PlsqlBlock.isBlock(sql)) {
                    return PlsqlBlock.prepare(h2, owner, sql);
                }
                Object[] a = args.clone();
                a[0] = OracleSql.rewrite(sql);
                try {
                    return wrap((Statement) delegate(h2, m, a), h2, owner);
                } catch (SQLException e) {
                    return failing(m.getReturnType(), e, owner);
                }
            }
            if (n.equals("createStatement")) {
                return wrap((Statement) delegate(h2, m, args), h2, owner);
            }
            if (n.equals("close") && !h2.isClosed() && !h2.getAutoCommit()) {
                h2.commit();
            }
            if (n.equals("unwrap") || n.equals("isWrapperFor")) {
                return delegate(h2, m, args);
            }
            if (n.equals("equals")) {
                return proxy == args[0];
            }
            if (n.equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            return delegate(h2, m, args);
        }
    }

    /** Statement proxy: SQL text given to execute* is rewritten or run as Oracle DDL/PL-SQL. */
    static final class StatementHandler implements InvocationHandler {
        private final Statement target;
        private final Connection h2;
        private final Connection owner;

        StatementHandler(Statement target, Connection h2, Connection owner) {
            this.target = target;
            this.h2 = h2;
            this.owner = owner;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String n = m.getName();
            if (n.startsWith("execute") && args != null && args.length > 0 && args[0] instanceof String) {
                String sql = (String) args[0];
                boolean update = !n.equals("execute") && !n.equals("executeQuery");
                if (!n.equals("executeQuery") && (PlsqlBlock.isBlock(sql) || OracleSql.executeSpecial(h2, sql))) {
                    if (PlsqlBlock.isBlock(sql)) {
                        PlsqlBlock.run(h2, sql);
                    }
                    return update ? (Object) (n.equals("executeLargeUpdate") ? (Object) 0L : (Object) 0) : Boolean.FALSE;
                }
                Object[] a = args.clone();
                a[0] = OracleSql.rewrite(sql);
                Object result = delegate(target, m, a);
                OracleSql.afterDdl(h2, sql);
                return result;
            }
            if (n.equals("addBatch") && args != null && args[0] instanceof String) {
                return delegate(target, m, new Object[] {OracleSql.rewrite((String) args[0])});
            }
            if (n.equals("setStringForClob")) {
                target.getClass().getMethod("setString", int.class, String.class).invoke(target, args);
                return null;
            }
            if (n.equals("getConnection")) {
                return owner;
            }
            if (n.equals("equals")) {
                return proxy == args[0];
            }
            if (n.equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            return delegate(target, m, args);
        }
    }
}
