/*
 * Stand-in for the OC4J remote JMX client provider of Oracle Application Server (oracle.oc4j.admin.jmx.remote):
 * an OPMN service URL service:jmx:rmi:///opmn://host:requestPort/instance reaches the OC4J instance of the stand-in
 * (stubs.appserver.AppServerStandIns) through the JDK's RMI connector,
 * service:jmx:rmi:///jndi/rmi://host:requestPort/instance. Other rmi URLs go to the JDK's connector unchanged.
 */
package oracle.oc4j.admin.jmx.remote.rmi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

public class ClientProvider implements JMXConnectorProvider {

    private static final String OPMN = "/opmn://";

    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
        Map<String, Object> env = new HashMap<String, Object>(environment);
        env.remove(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES);
        String path = url.getURLPath();
        if (path.startsWith(OPMN)) {
            url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + path.substring(OPMN.length()));
        }
        return JMXConnectorFactory.newJMXConnector(url, env);
    }
}
