package com.selneren.installer.ant;

import com.selneren.common.utils.StringUtils;
import com.selneren.installer.container.JBossContainer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This class contains all the behavior necessary to reload the JBoss server.
 */
public class ReloadJBoss extends Task {

  /**
     * The resource id used as prefix for the JBoss property names
     */
    private String resourceId;

    /**
     * Error messages for properties
     */
    protected static final String RJB_INV_PROP_ERR = "Properties are null or empty.";
    /**
     * Placeholders are filled in order: host, user name, port. The password is never included.
     */
    protected static final String RJB_INV_PROP_ERROR_MESSAGE = "JBoss Properties hostName [{0}], userName[{1}], port[{2}] are required";
    protected static final String CANNOT_RELOAD_JBOSS = "It cannot reload JBoss. Error description: [{0}]";

    /**
     * This method performs a hard restart of the JBoss server.
     * It throws an exception if the properties are missing or the restart fails.
     */
    public void execute() throws BuildException
    {
        Hashtable<String, String> properties = getProject().getProperties();
        // An empty project property table fails before any JBoss key is looked up.
        if (properties == null || properties.size() <= 0) {
            throw new BuildException(RJB_INV_PROP_ERR);
        }
        try {
            // Keys are "<resourceId>.<name>", so resourceId "jboss" reads "jboss.host",
            // "jboss.adminUserName", "jboss.adminPassword" and "jboss.adminPort".
            String hostName = properties.get(resourceId + "." + "host");
            String userName = properties.get(resourceId + "." + "adminUserName");
            String password = properties.get(resourceId + "." + "adminPassword");
            String port = properties.get(resourceId + "." + "adminPort");

            // The password is not checked and may be null or empty.
            List<String> invalidProps = isNullOrEmpty(hostName, userName, port);

            if (invalidProps.size() > 0) {
                throw new BuildException(MessageFormat.format(RJB_INV_PROP_ERROR_MESSAGE, hostName, userName, port));
            }
            JBossContainer.hardRestartServer(hostName, port, userName, password);
            
        } catch (Exception err) {
        	// Every failure, including the missing-property BuildException above, is rewrapped
        	// with this message. The original exception survives only as its text.
        	throw new BuildException(MessageFormat.format(CANNOT_RELOAD_JBOSS, err.toString()));
        }

    }

    /**
     * Check for null or empty properties.
     *
     * @param props the values to check
     * @return the values that are null or empty
     */
    private List<String> isNullOrEmpty(String... props) {
        // Collects the offending values themselves (null or ""), so only the count says anything,
        // not which property failed.
        List<String> invalidAttrs = new ArrayList<String>();

        for (String str : props) {
            if (StringUtils.isNullOrEmpty(str)) {
                invalidAttrs.add(str);
            }
        }

        return invalidAttrs;
    }


    /**
     * @param resourceId
     *            The id of this resource to set.
     */
    public void setResourceId(String resourceId)
    {
        this.resourceId = resourceId;
    }
}
