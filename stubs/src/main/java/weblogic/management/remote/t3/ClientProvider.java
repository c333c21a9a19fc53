/*
 * Stand-in for the WebLogic t3 JMX client provider (weblogic.management.remote): a t3 service URL
 * service:jmx:t3://host:port/jndi/<mbean server> reaches the stand-in (stubs.appserver.AppServerStandIns) through
 * the JDK's RMI connector, service:jmx:rmi:///jndi/rmi://host:port/<mbean server>. The JNDI principal and
 * credentials of the environment become the JMX credentials.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider {

    private static final String JNDI = "/jndi/";

    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
        if (!url.getURLPath().startsWith(JNDI)) {
            throw new MalformedURLException("The t3 URL path must begin with " + JNDI + ": " + url);
        }
        Map<String, Object> env = new HashMap<String, Object>(environment);
        env.remove(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES);
        Object user = env.remove(Context.SECURITY_PRINCIPAL);
        Object password = env.remove(Context.SECURITY_CREDENTIALS);
        if (user != null) {
            env.put(JMXConnector.CREDENTIALS, new String[] {user.toString(), password == null ? "" : password.toString()});
        }
        String server = url.getURLPath().substring(JNDI.length());
        return JMXConnectorFactory.newJMXConnector(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + "/" + server), env);
    }
}
