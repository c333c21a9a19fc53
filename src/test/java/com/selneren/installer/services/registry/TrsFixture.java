package com.selneren.installer.services.registry;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;

import stubs.oracle.OracleStandIn;
import stubs.trs.TrsServer;

/**
 * The target registry service for the tests: the Oracle stand-in and Jetty with the project's web
 * application, started once for the test run (the servlet's MvEnvFactory keeps the DataSource it found).
 */
public final class TrsFixture {

    /**
     * Sent as key= on every request and part of each version row's hash.
     */
    public static final String KEY = "com.selneren.installer.Installer";

    public static int oraclePort;
    public static BasicDataSource dataSource;
    public static Server jetty;
    public static String serviceUrl;

    private TrsFixture() {
    }

    public static synchronized void start() throws Exception {
        // Started once per run, whichever test class comes first; nothing here stops the server or
        // the database.
        if (jetty != null) {
            return;
        }
        File db = new File(basedir(), "target/trs-db");
        // Removes the previous run's database files so every run starts empty.
        FileUtils.deleteDirectory(db);
        // Port 0 picks a free port; the actual ports are read back for the URLs.
        oraclePort = OracleStandIn.start(0, db).getPort();
        Class.forName("stubs.oracle.OracleStandInDriver");
        dataSource = TrsServer.dataSource("jdbc:oracle:thin:@localhost:" + oraclePort + ":MV", "markview", "markview");
        File webapp = new File(basedir(), "src/main/webapp");
        jetty = TrsServer.start(0, webapp.getPath(), dataSource);
        serviceUrl = "http://localhost:" + TrsServer.getPort(jetty) + "/mvastrs/markview";
    }

    /** The project directory (above target/test-classes; the basedir system property may be gone). */
    public static File basedir() throws Exception {
        // The code source is target/test-classes; two parents up is the project directory.
        return new File(TrsFixture.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getParentFile();
    }

    /** An empty MV_TARGET_REGISTRY, as the installer module's schema creates it (stubs/image/installer/installer-db). */
    public static void emptyRegistry() throws SQLException {
        // The table is created once per database; later calls only delete its rows.
        if (select("SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = 'MV_TARGET_REGISTRY'") == null) {
            update("CREATE TABLE MV_TARGET_REGISTRY (NAME_ATTRIBUTE VARCHAR2(400) NOT NULL PRIMARY KEY,"
                    + " VALUE VARCHAR2(4000), TYPE VARCHAR2(30), HASH VARCHAR2(200))");
        }
        update("DELETE FROM MV_TARGET_REGISTRY");
    }

    public static void update(String sql) throws SQLException {
        Connection c = dataSource.getConnection();
        try {
            c.createStatement().executeUpdate(sql);
        } finally {
            c.close();
        }
    }

    /** The first column of the first row, or null. */
    public static String select(String sql) throws SQLException {
        Connection c = dataSource.getConnection();
        try {
            ResultSet rs = c.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        } finally {
            c.close();
        }
    }
}
