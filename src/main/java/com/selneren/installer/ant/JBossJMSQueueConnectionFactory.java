/*
 * Ant task that creates one JMS connection factory on a JBoss or WildFly server, in the same way
 * as the queue task. Host, admin user, password and admin port come from project properties
 * prefixed by resourceId. JBossContainer.startJBoss is called with them before the factory name
 * and JNDI name are checked. The server version, fetched when it reads as 0, chooses between
 * CreateJmxFactory8 and CreateJmxFactory, and any exception ends as a BuildException with the
 * JMX_FACTORY_FAIL text.
 */
package com.selneren.installer.ant;

import com.selneren.common.utils.StringUtils;
import com.selneren.installer.container.JBossContainer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class JBossJMSQueueConnectionFactory extends Task {

    public static final String EMPTY_PROPERTIES = "Internal error: Some parameters of the class are null or empty.";

    /**
     * Placeholders 0 to 4 take host, user, port, factory name and factory JNDI name.
     */
    public static final String PROP_INVALID = "WildFly Properties hostName [{0}], userName[{1}], port[{2}], jmsFactory[{3}], jmsFactoryJndiName[{4}] are required";

    public static final String JMX_FACTORY_FAIL = "Could not create JMX factory, name: [{0}], JNDI name: [{1}]. Error description: [{2}]";

    private String resourceId;

    private String jmsFactory;

    private String jmsFactoryJndiName;

    @SuppressWarnings("unchecked")
    @Override
    public void execute() throws BuildException {
        Project project = getProject();
        Hashtable<String, String> properties = project.getProperties();
        // Fails at once when the project holds no properties.
        if (properties != null && properties.size() > 0) {
            try {
                String hostName = properties.get(resourceId + "." + "host");
                String userName = properties.get(resourceId + "." + "adminUserName");
                String password = properties.get(resourceId + "." + "adminPassword");
                String port = properties.get(resourceId + "." + "adminPort");
                // Runs before the checks, so a missing or non-numeric port already fails here in
                // parseInt and is reported through the catch below.
                JBossContainer.startJBoss(hostName, Integer.parseInt(port), userName, password);
                List<String> invalidProps = isNullOrEmpty(hostName, userName, port, jmsFactoryJndiName,
                        jmsFactory);
                // Thrown inside the try, so the catch wraps it again into the JMX_FACTORY_FAIL
                // message.
                if (invalidProps.size() > 0) {
                    throw new BuildException(MessageFormat.format(PROP_INVALID, hostName, userName, port,
                            jmsFactory, jmsFactoryJndiName));
                }
                
                // 0 is read as an unknown version, so getVersion is called before the branch
                // below.
                if(JBossContainer.getASVersion() == 0){
                	JBossContainer.getVersion(hostName, port, userName, password);
                }
                if(JBossContainer.getASVersion() == JBossContainer.WILDFLY_8){
                	JBossContainer.CreateJmxFactory8(hostName, port, userName, password, jmsFactory, jmsFactoryJndiName);
                } else
                	JBossContainer.CreateJmxFactory(hostName, port, userName, password, jmsFactory, jmsFactoryJndiName);
                
            } catch (Exception err) {
                throw new BuildException(MessageFormat.format(JMX_FACTORY_FAIL, jmsFactory,
                        jmsFactoryJndiName, err.toString()));
            }
        } else {
            throw new BuildException(EMPTY_PROPERTIES);
        }
    }

    /**
     * Returns the offending values, not their names; execute only checks whether the list is
     * empty.
     */
    private List<String> isNullOrEmpty(String... values) {
        List<String> invalidAttrs = new ArrayList<String>();
        for (String str : values) {
            if (StringUtils.isNullOrEmpty(str)) {
                invalidAttrs.add(str);
            }
        }
        return invalidAttrs;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setJmsFactory(String jmsFactory) {
        this.jmsFactory = jmsFactory;
    }

    public void setJmsFactoryJndiName(String jmsFactoryJndiName) {
        this.jmsFactoryJndiName = jmsFactoryJndiName;
    }
}
