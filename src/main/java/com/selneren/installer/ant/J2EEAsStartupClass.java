/*
 * Ant task that runs the STARTUPCLASS action through the inherited executeAction and then
 * maintains an aqjms.properties file in the lib folder under the domain location. It loads the
 * file if one exists and overlays database and connection-factory settings built from the
 * dbResourceId project properties. It then adds each queue from the comma-separated jmsQueues
 * attribute that is not already present and writes the file back. Queue names and JNDI names are
 * paired by position, and a MarkViewQueueCounter entry holds the highest QueueName/QueueJNDIName
 * suffix used, so later runs continue the numbering from there.
 */
package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.tools.ant.BuildException;

public class J2EEAsStartupClass extends J2EEAsActions {

    private static final Log log = Logging.getLog(J2EEAsStartupClass.class);

    /**
     * Action name handed to the inherited executeAction.
     */
    public static final String ACTION_NAME = "STARTUPCLASS";

    /**
     * Key in aqjms.properties that holds the last queue suffix number used.
     */
    private static final String MARKVIEW_QUEUE_COUNTR = "MarkViewQueueCounter";

    private static final String AQJMS_QUEUE_NAME = "QueueName";

    private static final String AQJMS_QUEUE_NAME_JNDI = "QueueJNDIName";

    private static final String AQJMS_DB_SERVER = "Server";

    private static final String AQJMS_DB_PORT = "Port";

    private static final String AQJMS_DB_INSTANCE = "DBInstance";

    private static final String AQJMS_DRIVER_TYPE_CONST = "DriverType";

    private static final String AQJMS_DRIVER_TYPE = "thin";

    private static final String AQJMS_QUEUE_CONN_FACT = "QueueConnectionFactoryJNDIName";

    private static final String MV_QUEUE_CONN_FACT = "jms.MarkViewQueueConnectionFactory";

    private static final String LIB = "lib";

    private static final String AQJMS_FILE = "aqjms.properties";

    /**
     * Prefix of the database project properties read as <dbResourceId>.host, .port and .sid.
     */
    private String dbResourceId;

    /**
     * Comma-separated queue names, matched by index with jmsQueueJndiNames.
     */
    private String jmsQueues;

    private String jmsQueueJndiNames;

    @Override
    public void execute() throws BuildException {

        // The action runs first, and an exception from it propagates, so the properties file is
        // written only after executeAction returns normally.
        executeAction(J2EEAsStartupClass.ACTION_NAME);

        createAqjmsPropertiesFile();

    }

    @SuppressWarnings({ "deprecation", "unchecked" })
    public Properties createAqjmsPropertiesFile() {

        Properties aqjmsProperties = new Properties();

        Hashtable<String, String> properties = getProjectProperties();

        // Built from the <resourceId>.domain.location project property; if that property is
        // absent, the path starts with the text null.
        final String aqjmsLoc = properties.get(resourceId + "." + "domain.location")
                + File.separator + LIB + File.separator + AQJMS_FILE;

        loadProperties(aqjmsProperties, aqjmsLoc);


        // Applied after the load, so these defaults replace any values the existing file held for
        // the same keys.
        aqjmsProperties.putAll(getDefaultProperties());

        // Starts from the stored counter so new entries continue the numbering; a non-numeric
        // stored value makes parseInt throw NumberFormatException.
        Integer queueCounter = 0;
        String queueCount = aqjmsProperties.getProperty(MARKVIEW_QUEUE_COUNTR);
        if (queueCount != null) {
            queueCounter = Integer.parseInt(queueCount);
        }

        int jndiQueueCount = 0;
        // split does not trim, so "A, B" yields " B" with its leading space, and trailing empty
        // pieces are dropped.
        String[] jmsQueueArr = getStrArrayFromCommaSeparatedStr(jmsQueues);
        String[] jmsQueueJndiNamesArr = getStrArrayFromCommaSeparatedStr(jmsQueueJndiNames);

        // The lengths must match because each queue takes the JNDI name at the same index.
        if (jmsQueueArr.length != jmsQueueJndiNamesArr.length) {
            throw new BuildException(
                    "Mismatch for the values of attributes [jmsQueues] and [jmsQueueJndiNames]");
        }

        for (String queueName : jmsQueueArr) {
            // queue names and JNDI names are parallel lists
            String queueJndiName = jmsQueueJndiNamesArr[jndiQueueCount++];
            // Example: with a stored counter of 2, jmsQueues "A,B" and JNDI names "jms/A,jms/B",
            // where A already appears as a value, only B is added, as QueueName3 and
            // QueueJNDIName3, and the counter becomes 3.
            if (!aqjmsProperties.containsValue(queueName)) {
                queueCounter++;
                aqjmsProperties.setProperty(AQJMS_QUEUE_NAME + queueCounter.toString(), queueName);
                aqjmsProperties.setProperty(AQJMS_QUEUE_NAME_JNDI + queueCounter.toString(),
                        queueJndiName);
            }
        }

        // Written even when no queue was added, so after the first run the key always exists, with
        // 0 if an empty file gained no queues.
        aqjmsProperties.setProperty(MARKVIEW_QUEUE_COUNTR, queueCounter.toString());

        // Overwrites the file at the same path it was read from.
        storeAqjmsProperties(aqjmsProperties, aqjmsLoc);

        return aqjmsProperties;
    }

    @SuppressWarnings("deprecation")
    Properties getDefaultProperties() {

        Properties props = new Properties();

        Hashtable<String, String> properties = getProjectProperties();

        props.setProperty(AQJMS_DB_SERVER, properties.get(dbResourceId + ".host"));
        props.setProperty(AQJMS_DB_PORT, properties.get(dbResourceId + ".port"));
        props.setProperty(AQJMS_DB_INSTANCE, properties.get(dbResourceId + ".sid"));
        props.setProperty(AQJMS_DRIVER_TYPE_CONST, AQJMS_DRIVER_TYPE);

        props.setProperty(AQJMS_QUEUE_CONN_FACT, MV_QUEUE_CONN_FACT);
        props.setProperty("XAQueueConnectionFactoryJNDIName", "AQJMS_XAQueueConnectionFactory");
        props.setProperty("XATopicConnectionFactoryJNDIName", "AQJMS_XATopicConnectionFactory");
        props.setProperty("TopicConnectionFactoryJNDIName", "AQJMS_TopicConnectionFactory");
        props.setProperty("XAConnectionFactoryJNDIName", "AQJMS_XAConnectionFactory");
        props.setProperty("ConnectionFactoryJNDIName", "AQJMS_ConnectionFactory");

        return props;
    }

    /**
     * Splits on commas; a null input is rejected with IllegalStateException instead of giving an
     * empty array.
     */
    private String[] getStrArrayFromCommaSeparatedStr(String str) {
        if (str == null) {
            throw new IllegalStateException("String" + str + " should not be null");
        }

        return str.split(",");
    }

    /**
     * A write failure is logged and rethrown as BuildException; a failure while closing is only
     * logged.
     */
    void storeAqjmsProperties(Properties aqjmsProperties, final String aqjmsLoc) {

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(aqjmsLoc);
            aqjmsProperties.store(fout, "");
            log.debug("AQJMS file created");
        } catch (IOException ioe) {
            log.error("Problems while trying to store AQJMS.properties file ", ioe);
            throw new BuildException("Problems while trying to store AQJMS.properties file ", ioe);
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                log.error("Problem while closing the Output Stream for storing AQJMS.properties", e);
            }
        }
    }

    /**
     * Fills the given object in place. A missing file leaves it unchanged, and store later creates
     * the file; any other read error becomes a BuildException.
     */
    void loadProperties(Properties aqjmsProperties, final String aqjmsLoc) {

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(aqjmsLoc);
            aqjmsProperties.load(fis);
        } catch (FileNotFoundException fne) {
            // a missing file is fine, a new one is written later
            log.debug("Cannot find the AQJMS.properties file . Create a new properties file ", fne);
        } catch (IOException ioe) {
            log.error("Problems while trying to load AQJMS.properties file ", ioe);
            throw new BuildException("Cannot find the AQJMS.properties file", ioe);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                log.error("Problem while closing the Input Stream while loading AQJMS.properties file", e);
            }
        }
    }

    @Override
    public void verifyAttributes() {
        if (resourceId == null) {

            throw new BuildException("Attribute [resourceId] is required.");

        } else if (projectName == null && "WebLogicAppServer".equals(resourceId)) {
            throw new BuildException("Attribute [projectName] is required.");
        }
        
        if (dbResourceId == null) {
            throw new BuildException("Atribute [dbResourceId] is required.");
        } else if (jmsQueues == null) {
            throw new BuildException("Attributes [jmsQueues] is required");
        } else if (jmsQueueJndiNames == null) {
            throw new BuildException("Attributes [jmsQueueJndiNames] is required");
        }
    }

    public void setDbResourceId(final String dbResourceId) {
        this.dbResourceId = dbResourceId;
    }

    public void setjmsQueues(String jmsQueues) {
        this.jmsQueues = jmsQueues;
    }

    public void setjmsQueueJndiNames(String jmsQueueJndiNames) {
        this.jmsQueueJndiNames = jmsQueueJndiNames;
    }

    /**
     * Returns the key name of the counter entry, not the counter's value.
     */
    public String getMarkViewCounter() {
        return MARKVIEW_QUEUE_COUNTR;
    }
}
