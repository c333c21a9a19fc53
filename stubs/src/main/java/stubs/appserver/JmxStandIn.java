/*
 * Stand-in for the remote JMX endpoint of a proprietary application server: an RMI registry on a loopback
 * port, in which each server (the WebLogic domain runtime, an OC4J instance started by OPMN, a NetWeaver node,
 * a WebSphere server) binds the JDK's own RMI connector under its name. Each server has its own MBean server
 * holding the JVM's runtime and operating-system MBeans; a user name, when given, is checked with its password.
 */
package stubs.appserver;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public class JmxStandIn {

    static final String LOOPBACK = "127.0.0.1";

    /** Server sockets bound to the loopback interface only. */
    private static final RMIServerSocketFactory LOOPBACK_SOCKETS = new RMIServerSocketFactory() {
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 50, InetAddress.getByName(LOOPBACK));
        }
    };

    private final int port;
    private final Registry registry;
    private final Map<String, JMXConnectorServer> servers = new LinkedHashMap<String, JMXConnectorServer>();

    public JmxStandIn(int port) throws IOException {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", LOOPBACK);
        }
        this.port = port;
        this.registry = LocateRegistry.createRegistry(port, null, LOOPBACK_SOCKETS);
    }

    public int getPort() {
        return port;
    }

    /**
     * Starts a server: a new MBean server reachable as service:jmx:rmi:///jndi/rmi://127.0.0.1:port/name.
     *
     * @param name the name bound in the registry.
     * @param user the user allowed in, or null to let anyone in.
     * @param password the password of the user.
     * @return the MBean server, for the vendor's MBeans.
     */
    public synchronized MBeanServer start(String name, final String user, final String password)
        throws IOException, JMException {
        MBeanServer mbeans = MBeanServerFactory.newMBeanServer();
        mbeans.registerMBean(ManagementFactory.getRuntimeMXBean(), new ObjectName(ManagementFactory.RUNTIME_MXBEAN_NAME));
        mbeans.registerMBean(ManagementFactory.getOperatingSystemMXBean(),
            new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME));
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOOPBACK_SOCKETS);
        if (user != null) {
            env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
                public Subject authenticate(Object credentials) {
                    String[] pair = credentials instanceof String[] ? (String[]) credentials : new String[2];
                    if (pair.length != 2 || !user.equals(pair[0]) || !password.equals(pair[1])) {
                        throw new SecurityException("Invalid user name or password");
                    }
                    return new Subject(true, Collections.singleton(new JMXPrincipal(user)),
                        Collections.emptySet(), Collections.emptySet());
                }
            });
        }
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + LOOPBACK + "/jndi/rmi://" + LOOPBACK + ":" + port
            + "/" + name);
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeans);
        server.start();
        servers.put(name, server);
        return mbeans;
    }

    /** Stops a server: its name is no longer bound. */
    public synchronized void stop(String name) throws IOException {
        JMXConnectorServer server = servers.remove(name);
        if (server != null) server.stop();
    }

    /** Stops every server and the registry. */
    public synchronized void close() throws IOException {
        for (String name : servers.keySet().toArray(new String[0])) {
            stop(name);
        }
        try {
            UnicastRemoteObject.unexportObject(registry, true);
        } catch (NoSuchObjectException e) {
            // already closed
        }
    }
}
