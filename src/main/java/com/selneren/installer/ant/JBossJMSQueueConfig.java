/*
 * Ant task that creates one JMS queue on a JBoss or WildFly server. It reads host, admin user,
 * password and admin port from project properties prefixed by resourceId and checks them together
 * with the queue name and JNDI name. It then passes them to JBossContainer.startJBoss. The server
 * version is fetched when it reads as 0 and decides which JBossContainer queue call is made. Any
 * failure, including a failed check, reaches the build as a BuildException with the
 * CANNOT_CREATE_JMX text.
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

public class JBossJMSQueueConfig extends Task {

    private String resourceId;

    private String jmsQueue;

    private String jmsQueueJndiName;

    /**
     * Used when the project has no properties at all.
     */
    protected static final String INVALID_PROPERTIES_ERROR = "Internal error: Some parameters of the class are null or empty.";

    /**
     * Placeholders 0 to 4 are filled with host, user, port, queue and JNDI name, in that order.
     */
    protected static final String INVALID_PROP_ERROR_MESSAGE = "WildFly Properties hostName [{0}], userName[{1}], port[{2}], jmsQueue[{3}], jmsQueueJndiName[{4}] are required";

    protected static final String CANNOT_CREATE_JMX = "Could not create JMX queue, name: [{0}], JNDI name: [{1}]. Error description: [{2}]";

    @SuppressWarnings("unchecked")
    @Override
    public void execute() throws BuildException {
        Project project = getProject();
        @SuppressWarnings("rawtypes")
        Hashtable properties = project.getProperties();
        // An empty or missing property table cannot supply connection details, so the task fails
        // at once.
        if (properties != null && properties.size() > 0) {
            try {
                String hostName = (String) properties.get(resourceId + "." + "host");
                String userName = (String) properties.get(resourceId + "." + "adminUserName");
                String password = (String) properties.get(resourceId + "." + "adminPassword");
                String port = (String) properties.get(resourceId + "." + "adminPort");
                // The password is not checked and may be null.
                List<String> invalidProps = isNullOrEmpty(hostName, userName, port, jmsQueueJndiName,
                        jmsQueue);
                // This BuildException is itself caught below and wrapped again, so the caller sees
                // the CANNOT_CREATE_JMX text with this message inside its error description.
                if (invalidProps.size() > 0) {
                    throw new BuildException(MessageFormat.format(INVALID_PROP_ERROR_MESSAGE, hostName,
                            userName, port, jmsQueue, jmsQueueJndiName));
                }
                JBossContainer.startJBoss(hostName, Integer.parseInt(port), userName, password);
                
                // A version of 0 counts as unknown, so getVersion is called before the version is
                // read again to choose the queue call.
                if(JBossContainer.getASVersion() == 0){
                	JBossContainer.getVersion(hostName, port, userName, password);
                }
                // Any version other than WILDFLY_8 goes to CreateJmxQueueX.
                if(JBossContainer.getASVersion() == JBossContainer.WILDFLY_8){
                	JBossContainer.CreateJmxQueue8(hostName, port, userName, password, jmsQueue, jmsQueueJndiName);
                } else
                	JBossContainer.CreateJmxQueueX(hostName, port, userName, password, jmsQueue, jmsQueueJndiName);
                	
            } catch (Exception err) {
                throw new BuildException(MessageFormat.format(CANNOT_CREATE_JMX, jmsQueue,
                        jmsQueueJndiName, err.toString()));
            }
        } else {
            throw new BuildException(INVALID_PROPERTIES_ERROR);
        }
    }

    /**
     * Collects the null or empty values themselves; the caller uses only the list's size, so an
     * empty list means every value is present.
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

    public void setJmsQueue(String jmsQueue) {
        this.jmsQueue = jmsQueue;
    }

    public void setJmsQueueJndiName(String jmsQueueJndiName) {
        this.jmsQueueJndiName = jmsQueueJndiName;
    }
}
