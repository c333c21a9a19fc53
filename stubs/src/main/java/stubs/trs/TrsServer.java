/*
 * Stand-in for the application server that hosts the MarkView Target Registry Service: Jetty 9.4 (the
 * real container) with the web application target/mvastrs.war at /mvastrs and the JNDI DataSource
 * jdbc/MarkViewDS (a DBCP pool) on the Oracle stand-in. The service works on the schema's
 * MV_TARGET_REGISTRY, which the installer module's schema creates (stubs/image/installer/installer-db).
 *
 * Start (after mvn package, with the Oracle stand-in running):
 *   java -cp "target/markview-installer-1.0.0.jar:target/lib/*:target/jetty/*" stubs.trs.TrsServer
 *        [port [jdbc-url [user [password]]]]
 * defaults: 8080 jdbc:oracle:thin:@localhost:1521:MV markview markview (-Dtrs.war=<war> elsewhere than the
 * repository root); the service is then at
 * http://localhost:8080/mvastrs/markview
 */
package stubs.trs;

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
        // Unlike Jetty's default, which logs a failed web application and keeps serving, start()
        // then throws.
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

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String url = args.length > 1 ? args[1] : "jdbc:oracle:thin:@localhost:1521:MV";
        String user = args.length > 2 ? args[2] : "markview";
        String password = args.length > 3 ? args[3] : "markview";
        // the stand-in driver goes ahead of the real Oracle driver
        Class.forName("stubs.oracle.OracleStandInDriver");
        BasicDataSource ds = dataSource(url, user, password);
        Server server = start(port, System.getProperty("trs.war", "target/mvastrs.war"), ds);
        System.out.println("Target Registry Service at http://localhost:" + getPort(server) + "/mvastrs/markview");
        server.join();
    }
}
