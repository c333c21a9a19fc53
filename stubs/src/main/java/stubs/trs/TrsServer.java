/*
 * Stand-in for the application server that hosts the MarkView Target Registry Service: Jetty 9.4 (the
 * real container) with the web application target/mvastrs.war at /mvastrs and the JNDI DataSource
 * jdbc/MarkViewDS (a DBCP pool) on the Oracle stand-in. A schema without MV_TARGET_REGISTRY gets it
 * from mv_target_registry.sql.
 *
 * Start (after mvn package, with the Oracle stand-in running):
 *   java -cp "target/markview-installer-1.0.0.jar:target/lib/*:target/jetty/*" stubs.trs.TrsServer
 *        [port [jdbc-url [user [password]]]]
 * defaults: 8080 jdbc:oracle:thin:@localhost:1521:MV markview markview (-Dtrs.war=<war> elsewhere than the
 * repository root); the service is then at
 * http://localhost:8080/mvastrs/markview
 */
package stubs.trs;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

public final class TrsServer {

    private TrsServer() {
    }

    /**
     * Starts Jetty on the given port (0 picks a free one) with the web application (a war file or an
     * unpacked directory) at /mvastrs and jdbc/MarkViewDS bound to the given DataSource.
     */
    public static Server start(int port, String war, DataSource dataSource) throws Exception {
        Server server = new Server(port);
        Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        new Resource(server, "jdbc/MarkViewDS", dataSource);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/mvastrs");
        webapp.setWar(war);
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        return server;
    }

    /** The port the started server listens on. */
    public static int getPort(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** A pool of connections through the JDBC driver that takes the URL. */
    public static BasicDataSource dataSource(String url, String user, String password) {
        BasicDataSource ds = new BasicDataSource();
        ds.setUrl(url);
        ds.setUsername(user);
        ds.setPassword(password);
        return ds;
    }

    /** Creates MV_TARGET_REGISTRY in the schema of the DataSource when it is not there. */
    public static void createRegistryTable(DataSource ds) throws SQLException {
        Connection c = ds.getConnection();
        try {
            Statement s = c.createStatement();
            ResultSet rs = s.executeQuery("SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = 'MV_TARGET_REGISTRY'");
            boolean exists = rs.next();
            rs.close();
            if (!exists) {
                InputStream in = TrsServer.class.getResourceAsStream("mv_target_registry.sql");
                String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "").trim();
                s.execute(sql);
            }
            s.close();
        } finally {
            c.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String url = args.length > 1 ? args[1] : "jdbc:oracle:thin:@localhost:1521:MV";
        String user = args.length > 2 ? args[2] : "markview";
        String password = args.length > 3 ? args[3] : "markview";
        // the stand-in driver goes ahead of the real Oracle driver
        Class.forName("stubs.oracle.OracleStandInDriver");
        BasicDataSource ds = dataSource(url, user, password);
        createRegistryTable(ds);
        Server server = start(port, System.getProperty("trs.war", "target/mvastrs.war"), ds);
        System.out.println("Target Registry Service at http://localhost:" + getPort(server) + "/mvastrs/markview");
        server.join();
    }
}
