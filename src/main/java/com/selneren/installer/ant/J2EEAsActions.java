package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.container.Container;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Base of the tasks that run an action of the container of an application server resource (undeploy, the
 * startup class of the AQ JMS connections) with the installer properties of the Ant project.
 */
public abstract class J2EEAsActions extends Task {

    private static final Log log = Logging.getLog(J2EEAsActions.class);

    /** The property holding the projectName attribute for the container. */
    public static final String PROJECT_NAME = "projectName";

    /** The container of each application server resource type. */
    private static final Map<String, String> CONTAINER_TYPES = new HashMap<String, String>();
    static {
        CONTAINER_TYPES.put("WebLogicAppServer", "WebLogic");
        CONTAINER_TYPES.put("OracleAppServer", "Oracle");
        CONTAINER_TYPES.put("AnalyticsOracleAppServer", "Oracle");
        CONTAINER_TYPES.put("NetWeaverAppServer", "NetWeaver");
        CONTAINER_TYPES.put("WebSphereAppServer", "WebSphere");
        CONTAINER_TYPES.put("JBossAppServer", "JBoss");
    }

    /** The id of the application server resource. */
    protected String resourceId;

    /** The name of the project (application) the action is for. */
    protected String projectName;

    /**
     * Runs the action on the container of the resource: {@link J2EEAsUndeploy#ACTION_NAME} undeploys the
     * application named by the property <code>ear.name</code>, {@link J2EEAsStartupClass#ACTION_NAME} creates the
     * startup class of the AQ JMS connections.
     *
     * @param action the action to run.
     * @throws BuildException the attributes are wrong or the container failed.
     */
    protected void executeAction(String action) throws BuildException {
        verifyAttributes();
        Properties props = new Properties();
        props.putAll(getProjectProperties());
        if (projectName != null) props.setProperty(PROJECT_NAME, projectName);

        String type = props.getProperty(resourceId + ".type", resourceId);
        String containerType = CONTAINER_TYPES.get(type);
        if (containerType == null) {
            throw new BuildException("The resource [" + resourceId + "] of type [" + type
                + "] is not an application server");
        }
        log.debug("Running " + action + " on the " + containerType + " container of " + resourceId);
        try {
            Container container = Container.getContainer(containerType, props, resourceId);
            if (J2EEAsUndeploy.ACTION_NAME.equals(action)) {
                container.setUndeploy(props, false);
            } else if (J2EEAsStartupClass.ACTION_NAME.equals(action)) {
                container.createAqjmsStartUpClass(props);
            } else {
                throw new BuildException("Unknown action [" + action + "]");
            }
            container.execute(false);
        } catch (InstallerException e) {
            log.error("The action " + action + " failed on " + resourceId, e);
            throw new BuildException("The action " + action + " failed on " + resourceId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Checks the attributes of the task.
     */
    public void verifyAttributes() {
        if (resourceId == null) {
            throw new BuildException("Attribute [resourceId] is required.");
        }
    }

    /**
     * @return the properties of the Ant project.
     */
    @SuppressWarnings("rawtypes")
    protected Hashtable getProjectProperties() {
        return getProject().getProperties();
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
