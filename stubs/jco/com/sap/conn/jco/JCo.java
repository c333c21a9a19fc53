/*
 * Stand-in for the SAP Java Connector (sapjco3.jar, not served): only the static getVersion() that
 * SAPJavaConnectorInstance calls reflectively from the jar the interview names. Build the jar with
 *   javac --release 8 -d target/jco stubs/jco/com/sap/conn/jco/JCo.java && jar cf target/jco/sapjco3.jar -C target/jco com
 * The version is read from the jar's manifest (Implementation-Version) when there is one.
 */
package com.sap.conn.jco;

public final class JCo {

    private static final String DEFAULT_VERSION = "3.0.20";

    private JCo() {
    }

    public static String getVersion() {
        String version = JCo.class.getPackage() == null ? null : JCo.class.getPackage().getImplementationVersion();
        return (version != null ? version : DEFAULT_VERSION) + " (stand-in)";
    }
}
