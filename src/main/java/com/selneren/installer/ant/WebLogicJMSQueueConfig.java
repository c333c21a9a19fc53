package com.selneren.installer.ant;

import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.container.WebLogicContainer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * A Task that creates the MarkView JMS module on a WebLogic App Server,
 * using the WebLogic properties of the project.
 * 
 */

public class WebLogicJMSQueueConfig extends Task {

   
	
    /** This field holds the value of the resourceId attribute */
    private String resourceId;

    /** This field holds the value of the jmsQueue attribute */
    private String jmsQueue;

    /** This field holds the value of the jmsQueueJndiName attribute */
    private String jmsQueueJndiName;

    /** This field holds the value of the projectName attribute */
    private String projectName;

    /** This field holds the value of the name attribute */
    private String name;

    /** This field holds the value of the dataSourceLocation attribute */
    private String dataSourceLocation;

    /** This field holds the value of the hostName attribute */
    private String hostName;
    
    /** This field holds the value of the port attribute */
    private String port;

    /** This field holds the value of the userName attribute */
    private String userName;

    /** This field holds the value of the passWord attribute */
    private String password;

    /** This field holds the value of the domain attribute */
    private String domain;
    
    /** This field to hold Project Properties */
    private Hashtable<String, String> properties;

    /**
     * These are MessageFormat templates. The placeholder order must match the argument order at
     * each call, and an apostrophe would be treated as a quote.
     */
    protected static final String OPERATION_NOT_SUPPORTED = "This operation is "
        + "supported only for WebLogicAppServer";
    protected static final String INVALID_ATTR_ERROR_MESSAGE = "Attributes "
        + "resourceId [{0}], name[{1}], projectName[{2}],jmsQueue[{3}],"
        + "jmsQueueJndiName[{4}],dataSourceLocation[{5}] are required";
    protected static final String INVALID_PROP_ERROR_MESSAGE = "WebLogic "
        + "Properties hostName [{0}], userName[{1}],domainName[{2}],port[{3}]] "
        + "are required";
    protected static final String INVALID_PROPERTIES_ERROR = "Properties are "
        + "null or empty.";
    protected static final String JMS_MODULE_ERROR = "Error while trying "
        + "to create JMS Module";

    /**
     * create the MarkView JMS module on the WebLogic App Server
     */
    public void execute() throws BuildException {
        // Attributes are checked first, so an unsupported resourceId fails before any properties
        // are read. verifyProperties must run before getWeblogicContainer, because it fills the
        // host, port, domain and credential fields that the container uses.
        verifyAttributes();
        verifyProperties();
        WebLogicContainer container = null;
        try {
            // The container comes from an overridable factory, so a subclass can replace it.
            container = getWeblogicContainer();
        } catch (InstallerException e) {
            throw new BuildException("Unable to get the Weblogic Container",e);
        }
        try {
            container.setMarkViewJmsModule(name,dataSourceLocation,jmsQueue,
                                        jmsQueueJndiName,projectName);
        } catch (InstallerException e) {
            throw new BuildException(JMS_MODULE_ERROR,e);
        }
    }

    /*
     * Protected so it can be sub-classed for testing
     */
    protected WebLogicContainer getWeblogicContainer() throws InstallerException {
        // The cast requires that the "WebLogic" container type is a WebLogicContainer. Any other
        // type throws ClassCastException, which is not caught here.
        return (WebLogicContainer) WebLogicContainer.getContainer("WebLogic", hostName, port,
            domain, userName, password);
    }
    
    /**
     * verify the attributes by getting project level properties
     */
    private void verifyProperties() {
        // Overwrites the connection fields on every run. Since verifyAttributes passed, the keys
        // are "WebLogicAppServer.host" and so on. The password is not required and may be null.
        properties = getprojectProperties();
        if (properties != null && properties.size() > 0) {
            
            // each parameter is prefixed with resourceId
            hostName = properties.get(resourceId + ".host");
            userName = properties.get(resourceId+
                                      ".adminUserName");
            password = properties.get(resourceId+
                                      ".adminPassword");
            domain = properties.get(resourceId+
                                      ".domainName");
            port = properties.get(resourceId+
                                      ".adminPort");

            List<String> invalidProps = isNullOrEmpty(hostName,
                                                   userName,domain,port);
            if (invalidProps.size() > 0) {
                // The arguments host, user, domain, port fill {0} to {3} in that order.
                throw new BuildException(MessageFormat.format(INVALID_PROP_ERROR_MESSAGE,
                                                             hostName, userName, domain, port));
            }

        } else {
            throw new BuildException(INVALID_PROPERTIES_ERROR);
        }
    }
    
    /*
     * Protected so it can be sub-classed for testing
     */
    protected Hashtable<String, String> getprojectProperties() {
        return  getProject().getProperties();
    }

    /**
     * dont proceed unless the resource is WebLogicAppServer and all attributes are set
     */
    private void verifyAttributes() {
        // Only the exact, case-sensitive value "WebLogicAppServer" is accepted, so resourceId is
        // never null or empty past this check.
        if(!"WebLogicAppServer".equals(resourceId)) {
            throw new BuildException(OPERATION_NOT_SUPPORTED);
        }
        // All five remaining attributes must be non-empty. The message lists every value, not only
        // the missing ones.
        List<String> invalidAttr = isNullOrEmpty(resourceId, name,
                                                 projectName,jmsQueue,
                                                 jmsQueueJndiName,dataSourceLocation);
        if (invalidAttr.size() > 0) {
            throw new BuildException(MessageFormat.format(INVALID_ATTR_ERROR_MESSAGE,
                                                          resourceId, name, projectName,
                                                          jmsQueue, 
                                                          jmsQueueJndiName,
                                                          dataSourceLocation));

        }
    }
    /**
     * Returns the null or empty values themselves, so only the size of the list is meaningful.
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
    /**
     * @param resourceId The resourceId to set.
     */
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * @param jmsQueue The jmsQueue to set.
     */
    public void setJmsQueue(String jmsQueue) {
        this.jmsQueue = jmsQueue;
    }

    /**
     * @param jmsQueueJndiName The jmsQueueJndiName to set.
     */
    public void setJmsQueueJndiName(String jmsQueueJndiName) {
        this.jmsQueueJndiName = jmsQueueJndiName;
    }

    /**
     * @param projectName The projectName to set.
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param dataSourceLocation The dataSourceLocation to set.
     */
    public void setDataSourceLocation(String dataSourceLocation) {
        this.dataSourceLocation = dataSourceLocation;
    }
}
