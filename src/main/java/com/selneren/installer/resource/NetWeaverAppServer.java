package com.selneren.installer.resource;

import com.selneren.installer.InstallerException;
import com.selneren.installer.container.Container;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class NetWeaverAppServer.
 */
public class NetWeaverAppServer extends ApplicationServerResource {

    /** The TYPE. */
    public static final String TYPE = "NetWeaverAppServer";

    /** The names of the components. */
    private final String COMPONENT_NAMES[] = { "host", "port", "requestPort" };

    /** The types of the components. */
    private final String COMPONENT_TYPES[] = { "text", "text", "text" };

    /** The values shown of the components. */
    private final String COMPONENT_DISPLAYS[] = { "NetWeaver Host",
            "HTTP Server Port", "RMI Request Port" };

    /** The names of the validator classes. */
    private final String COMPONENT_VALIDATOR_CLASS_NAMES[] = { "", "", "" };

    /** The names of the validator classes' arguments. */
    private final String COMPONENT_VALIDATOR_ARGUMENTS[] = { "", "", "" };

    /** The default values of the components. */
    private final String COMPONENT_DEFAULT_VALUES[] = { "", "", "" };

    /** The comments of the components. */
    private final String COMPONENT_COMMENTS[] = { "", "", "" };

    /** The options of the components. */
    private final List COMPONENT_OPTIONS[] = { null, null, null };

    /** The NetWeaver Application Server types the component is for. */
    private final String[] APP_SERVER_TYPES = { "NetWeaver" };

    /**
     * Instantiates a new NetWeaverAppServer.
     */
    public NetWeaverAppServer() {
        // Initialize the required attributes.
        List<String> appServers = new ArrayList<String>();
        // Each instance gets its own list, built fresh from APP_SERVER_TYPES.
        for (int i = 0; i < APP_SERVER_TYPES.length; i++) {
            appServers.add(APP_SERVER_TYPES[i]);
        }
        setForAppServer(appServers);

        // The three component arrays run in parallel. The accessors below rely on the positions 0
        // = host, 1 = port and 2 = requestPort.
        setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
                COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
                COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS,
                COMPONENT_OPTIONS);
        setType(TYPE);
        setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }

    /**
     * Instantiates a new NetWeaverAppServer.
     * 
     * @param name
     *            the name of the NetWeaverAppServer
     */
    public NetWeaverAppServer(String name) {
        // Initialize the required attributes.
        List<String> appServers = new ArrayList<String>();
        for (int i = 0; i < APP_SERVER_TYPES.length; i++) {
            appServers.add(APP_SERVER_TYPES[i]);
        }
        setForAppServer(appServers);

        setName(name);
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
        // The index must match the position of "host" in COMPONENT_NAMES. Reordering that array
        // changes which value each accessor reads and writes.
        return getCompValue(COMPONENT_NAMES[0]);
    }

    /**
     * Sets the host.
     * 
     * @param host
     *            the new host
     */
    public void setHost(String host) {
        setCompValue(COMPONENT_NAMES[0], host);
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
     * Sets the port.
     * 
     * @param port
     *            the new port
     */
    public void setPort(String port) {
        setCompValue(COMPONENT_NAMES[1], port);
    }

    /**
     * Gets the requestPort.
     * 
     * @return the requestPort
     */
    public String getRequestPort() {
        return getCompValue(COMPONENT_NAMES[2]);
    }

    /**
     * Sets the requestPort.
     * 
     * @param requestPort
     *            the new requestPort
     */
    public void setRequestPort(String requestPort) {
        setCompValue(COMPONENT_NAMES[2], requestPort);
    }

    /**
     * Sets the container of the engine (reached on its RMI request port), through which the version and the JDK
     * are read; nothing is connected here.
     *
     * @see com.selneren.installer.resource.Resource#validate()
     */
    public boolean validate() throws InstallerException {
        // Only the host and requestPort are used. The HTTP port is never read here, and the last
        // three arguments are passed as null. This returns true unless getContainer throws.
        setContainer(Container.getContainer("NetWeaver", getHost(), getRequestPort(), null, null, null));
        return true;
    }

}
