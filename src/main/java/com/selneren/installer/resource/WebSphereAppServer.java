package com.selneren.installer.resource;

import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class WebSphereAppServer.
 */
public class WebSphereAppServer extends ApplicationServerResource {

    /** The TYPE. */
    public static final String TYPE = "WebSphereAppServer";

    public static final String CHECKING_HOST_FAIL = "Could not validate the WebSphere host name. \n" + "Correct the value in the Host field.";
    public static final String CHECKING_PORT_FAIL = "Could not validate the WebSphere http port number. \n" + "Correct the value in the HTTP Server Port field.";

    /** The names of the components. */
    private final String COMPONENT_NAMES[] = { "host", "port" };

    /** The types of the components. */
    private final String COMPONENT_TYPES[] = { "text", "text" };

    /** The values shown of the components. */
    private final String COMPONENT_DISPLAYS[] = { "WebSphere Host", "HTTP Server Port" };

    /** The names of the validator classes. */
    private final String COMPONENT_VALIDATOR_CLASS_NAMES[] = { "", "" };

    /** The names of the validator classes' arguments. */
    private final String COMPONENT_VALIDATOR_ARGUMENTS[] = { "", "" };

    /** The default values of the components. */
    private final String COMPONENT_DEFAULT_VALUES[] = { "", "9080" };

    /** The comments of the components. */
    private final String COMPONENT_COMMENTS[] = { "Enter host with fully qualified domain", "" };

    /** The options of the components. */
    private final List COMPONENT_OPTIONS[] = { null, null };

    /** The WebSphere Application Server types the component is for. */
    private final String[] APP_SERVER_TYPES = { "WebSphere" };

    /**
     * Instantiates a new WebSphereAppServer.
     */
    public WebSphereAppServer() {
        List<String> appServers = new ArrayList<String>();
        for (int i = 0; i < APP_SERVER_TYPES.length; i++) {
            appServers.add(APP_SERVER_TYPES[i]);
        }
        setForAppServer(appServers);

        setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
                COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
                COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS,
                COMPONENT_OPTIONS);
        setType(TYPE);
        setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }

    /**
     * Gets the host.
     * 
     * @return the host
     */
    public String getHost() {
        return getCompValue(COMPONENT_NAMES[0]);
    }

    /**
     * Gets the port.
     * 
     * @return the port
     */
    public String getPort() {
        return getCompValue(COMPONENT_NAMES[1]);
    }

    /**
     * Checks that the host is known and the port is a number.
     * 
     * @return true if both are valid
     * @throws InstallerException if one is not
     */
    @Override
    public boolean validate() throws InstallerException {
        try {
            if (StringUtils.isNullOrEmpty(getHost())) {
                throw new UserVisibleException(CHECKING_HOST_FAIL);
            }
            InetAddress.getByName(getHost());
        } catch (UnknownHostException uh) {
            throw new UserVisibleException(CHECKING_HOST_FAIL, uh);
        }
        if (!StringUtils.isInteger(getPort())) {
            throw new UserVisibleException(CHECKING_PORT_FAIL);
        }
        return true;
    }
}
