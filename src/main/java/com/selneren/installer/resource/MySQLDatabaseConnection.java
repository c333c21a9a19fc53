package com.selneren.installer.resource;

import com.selneren.installer.InstallerException;

import java.util.List;

/**
 * The Class MySQLDatabaseConnection.
 */
public class MySQLDatabaseConnection extends OracleDatabaseConnection {

    /** The TYPE. */
    public static final String TYPE = "MySQLDatabaseConnection";

    /** The names of the components. */
    private final String COMPONENT_NAMES[] = { "user", "password", "host",
            "port" };

    /** The types of the components. */
    private final String COMPONENT_TYPES[] = { "text", "password", "text",
            "text" };

    /** The values shown of the components. */
    private final String COMPONENT_DISPLAYS[] = { "Schema Username",
            "Schema Password", "Host", "Port" };

    /** The names of the validator classes. */
    private final String COMPONENT_VALIDATOR_CLASS_NAMES[] = { "", "", "", "" };

    /** The names of the validator classes' arguments. */
    private final String COMPONENT_VALIDATOR_ARGUMENTS[] = { "", "", "", "" };

    /** The default values of the components. */
    private final String COMPONENT_DEFAULT_VALUES[] = { "", "", "", "" };

    /** The comments of the components. */
    private final String COMPONENT_COMMENTS[] = { "", "", "", "" };

    /** The options of the components. */
    private final List COMPONENT_OPTIONS[] = { null, null, null, null };

    /**
     * Instantiates a new mySQL database connection.
     */
    public MySQLDatabaseConnection() {
        // The component arrays are read position by position, so entry i of each array describes
        // the same component. All eight must keep the same length (four here) and the same order.
        setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
                COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
                COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS,
                COMPONENT_OPTIONS);
        setType(TYPE);
        // The sequence number is looked up under the same TYPE string passed to setType.
        setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }

    /**
     * Instantiates a new MySQLDatabaseConnection.
     * 
     * @param name
     *            the name of the MySQLDatabaseConnection
     */
    public MySQLDatabaseConnection(String name) {
        setName(name);
        setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
                COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
                COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS,
                COMPONENT_OPTIONS);
        setType(TYPE);
        setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }

    /**
     * @see com.selneren.installer.resource.Resource#validate()
     */
    public boolean validate() throws InstallerException {
        // Accepts any component values, including empty ones. Nothing is checked and no connection
        // is attempted.
        return true;
    }

}
