/*
 * Holds the three inputs for the analytics messaging link (a real-time queue name, a hot-sync
 * queue name and a passphrase) as named components of a Resource, and checks them before
 * installation. Both constructors register the same component arrays, set TYPE and take a sequence
 * number keyed by TYPE. validate checks each value in turn, then calls
 * initializeAppServerProperties on the dependent resources. That method builds JNDI lookup
 * properties from the first resource that yields application-server properties. The same call
 * stores the server type in appServerType, which validate reads right after it, so the two steps
 * must stay in this order.
 */
package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AnalyticsCommunicationResource extends Resource
{
    private static final Log log = Logging.getLog(AnalyticsCommunicationResource.class);
    
    // length limit for the real-time message queue, and the hot synch message queue
    private final int maxLength = 20;
            
    /** String identifying this class */
    public static final String TYPE = "AnalyticsCommunicationResource";
    
    /**
     * Read only inside ADVISOR_DEPENDENT_MESSAGE; nothing in this class performs a lookup at this
     * location.
     */
    private static final String ADVISOR_JNDI_LOCATION = "jms/MarkViewQueueConnectionFactory";

    private static final String ADVISOR_DEPENDENT_MESSAGE = 
        "The installer cannot set up a connection to the MarkView Advisor connection factory at the JNDI location \n" +
        ADVISOR_JNDI_LOCATION + " \n" +
        "because the dependent resources are not valid.";

    /**
     * Each initial-context factory constant is paired with a URL prefix below, and each pair is
     * used by one branch of initializeAppServerProperties.
     */
    private static final String OAS_INITIAL_CONTEXT_FACTORY = "com.evermind.server.rmi.RMIInitialContextFactory";

    private static final String OAS_PROVIDER_URL_PREFIX = "opmn:ormi://";

    private static final String NETWEAVER_INITIAL_CONTEXT_FACTORY = "com.sap.engine.services.jndi.InitialContextFactoryImpl";

    private static final String NETWEAVER_PROVIDER_URL_PREFIX = "service:jmx:rmi:///jndi/opmn://";

    private static final String WEBLOGIC_INITIAL_CONTEXT_FACTORY = "weblogic.jndi.WLInitialContextFactory";

    private static final String WEBLOGIC_PROVIDER_URL_PREFIX = "t3://";

    private static final String WEBLOGIC_PROVIDER_URL_PREFIX_SSL = "t3s://";
    
    private static final String LIB = "lib";

    public static final String AQAPIJAR = "aqapi13.jar";

    public static final String NLSCHARSETJAR = "nls_charset12.jar";
    
    /**
     * Key under which the domain location is added to the returned Properties, next to the
     * standard java.naming keys; only the branch that reads AppServer.domainLocation sets it.
     */
    private static final String WL_DOMAIN_LOC = "WL_DOMAIN_LOCATION";
    
    private static final String ADVISOR_JMS_JAR_NOT_FOUND =
        "The Oracle files required to support Advisor for WebLogic cannot be found in {0}.\n" +
        "See the Advisor pre-install steps in the MarkView Install Guide for more details.";

    /**
     * Each component array below has three entries, one per name here, in the same order; the
     * getters and setters reach a component by its index in this array, so reordering it changes
     * which value each accessor returns.
     */
    private final String[] COMPONENT_NAMES = {
        "realTimeQueue",
        "hotSyncQueue",
        "secretPassphrase"};
    
    private final String[] COMPONENT_TYPES = {
        "text", "text", "password"};
    
    private final String[] COMPONENT_DISPLAYS = {
        "Real Time Message Queue", "Hot Sync Message Queue", "Communication Secret Passphrase"};

    private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = {"", "", ""};
    
    private final String[] COMPONENT_VALIDATOR_ARGUMENTS = {"", "", ""};
 
    // default queue names
    private final String[] COMPONENT_DEFAULT_VALUES = {
        "MV_ADVISOR_RLTIME_Q",
        "MV_ADVISOR_HOTSYNC_Q",
        ""};
    
    private final String[] COMPONENT_COMMENTS = {
        "Create this queue to synchronize messages in real time.",
        "Create this queue to support batch message synchronization.",
        "This password secures the communication between Advisor and MarkView"};

    /**
     * The passphrase is the only component marked required, and the two queues are hidden, yet
     * validate rejects an empty value for all three.
     */
    private final boolean[] COMPONENT_REQUIRED = {false, false, true};

    private final boolean[] COMPONENT_HIDDEN = {true, true, false};

    private final List[] COMPONENT_OPTIONS = {null, null, null};

    /**
     * Null until initializeAppServerProperties sets it from the AppServer.type property of a
     * resource it reads; validate consults it right after that call.
     */
    private String appServerType;

    public AnalyticsCommunicationResource()
    {
        setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
                      COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
                      COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS, COMPONENT_REQUIRED,
                      COMPONENT_HIDDEN);
        setType(TYPE);
        // The sequence number is fetched by TYPE, so every instance of this class asks
        // ResourceSequenceHandler with the same key.
        setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }
    
    /**
     * Same setup as the no-argument constructor, with setName done first.
     */
    public AnalyticsCommunicationResource(String name)
    {
        setName(name);
        setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
                      COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
                      COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS, COMPONENT_REQUIRED,
                      COMPONENT_HIDDEN);
        setType(TYPE);
        setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }

    /**
     * The checks run in a fixed order and the first failing one throws, so a user sees one problem
     * per call; the method either returns true or throws, never false.
     */
    public boolean validate()
        throws InstallerException
    {
        // validate real time queue
        String realTimeQueue = getRealTimeQueueName();
        // Each queue name must be 1 to maxLength characters of letters, digits, underscore or
        // hyphen; the default MV_ADVISOR_HOTSYNC_Q has exactly 20 characters and passes, while one
        // more character would fail the length test before the format test is reached.
        if (realTimeQueue.length() < 1)
        {
            throw new UserVisibleException("A Real Time Queue Name must be specified");
        }
        else if (realTimeQueue.length() > maxLength)
        {
            throw new UserVisibleException(
                "The Real Time Queue is too long: " + realTimeQueue +
                ". The Name must be " + maxLength + " characters or less");
        }
        else if (! realTimeQueue.matches("[a-zA-Z0-9_-]+"))
        {
            throw new UserVisibleException(
                "The Real Time Queue has an invalid format: " + realTimeQueue + 
                ". Enter a queue name with alphanumeric and _ characters");
        }
                
        // validate hot sync queue
        String hotSyncQueue = getHotSyncQueueName();
        // Same three checks as for the real-time queue, in the same order.
        if (hotSyncQueue.length() < 1)
        {
            throw new UserVisibleException("A Hot Sync Queue Name must be specified");
        }
        else if (hotSyncQueue.length() > maxLength)
        {
            throw new UserVisibleException(
                "The Hot Sync Queue is too long: " + hotSyncQueue + 
                ". The Name must be " + maxLength + " characters or less");
        }
        else if (! hotSyncQueue.matches("[a-zA-Z0-9_-]+"))
        {
            throw new UserVisibleException(
                "The Hot Sync Queue has an invalid format: " + hotSyncQueue +
                ". Enter a queue name with alphanumeric and _ characters");
        }
                
        // validate password
        if (getSecretPassphrase().length() < 1)
        {
            throw new UserVisibleException("A Password must be specified");
        }

        // The returned Properties are not kept; the call serves as a check that some dependent
        // resource yields usable server properties, and it throws when there are no dependents or
        // the server type is not handled.
        Properties props = initializeAppServerProperties(getDependentResources());
        // Null is accepted only for the server type whose branch returns null without building
        // properties; any other null means no dependent resource supplied properties.
        if (props == null && ! "WebSphereAppServer".equals(appServerType))
        {
            log.error(ADVISOR_DEPENDENT_MESSAGE);
            throw new UserVisibleException (ADVISOR_DEPENDENT_MESSAGE);
        }
        return true;
    }

    public String getRealTimeQueueName()
    {
        return getCompValue(COMPONENT_NAMES[0]);
    }

    public void setRealTimeQueueName(String realTimeQueue)
    {
        setCompValue(COMPONENT_NAMES[0], realTimeQueue);
    }

    public String getHotSyncQueueName()
    {
        return getCompValue(COMPONENT_NAMES[1]);
    }

    public void setHotSyncQueueName(String hotSyncQueue)
    {
        setCompValue(COMPONENT_NAMES[1], hotSyncQueue);
    }

    public String getSecretPassphrase()
    {
        return getCompValue(COMPONENT_NAMES[2]);
    }

    public void setSecretPassphrase(String secretPassphrase)
    {
        setCompValue(COMPONENT_NAMES[2], secretPassphrase);
    }

    // builds the JNDI connection properties from the first dependent
    // application server resource that supplies its properties
    
    private Properties initializeAppServerProperties(Map<String, Resource> dependentResources)
        throws InstallerException
    {
        // An empty map throws a user-visible error instead of returning null, so validate never
        // reaches its own null check in that case.
        if (dependentResources.size() < 1)
        {
            throw new UserVisibleException (
                "The " + TYPE +
                " resource should have a dependency on the Application Server resources. " +
                "Found 0 dependent resources.");
        }
        Properties props = new Properties();
        Collection<Resource> resources = dependentResources.values();
        Iterator<Resource> iter = resources.iterator();
        while (iter.hasNext())
        {
            Resource resource = iter.next();
            String contextFactory = null;
            String providerUrl    = null;
            String user           = null;
            String password       = null;
            String domainLocation = null;
            boolean ssl           = false;
            
            Map<String, String> properties = null;
            // A resource whose properties are null or cannot be read is skipped, and the loop
            // moves on to the next dependent resource instead of failing.
            try 
            {
                properties = ApplicationServerProperties.getProperties(resource);
                if (properties == null)
                {
                    continue;
                }
            }
            catch (InstallerException e)
            {
                continue;
            }
            
            // appServerType is set from the resource that gets this far, and at most one does,
            // because every branch below either returns or throws.
            appServerType = properties.get("AppServer.type");
            String host = properties.get("AppServer.host");
            String port = properties.get("AppServer.requestPort");
            String instance = properties.get("AppServer.instance");

            if (appServerType.equals("OracleAppServer"))
            {
                contextFactory = OAS_INITIAL_CONTEXT_FACTORY;
                providerUrl = OAS_PROVIDER_URL_PREFIX + host + ":" + port + ":" + instance;
                user = properties.get("AppServer.user");
                password = properties.get("AppServer.password");
            }
            else if (appServerType.equals("NetWeaverAppServer"))
            {
                contextFactory = NETWEAVER_INITIAL_CONTEXT_FACTORY;
                providerUrl = NETWEAVER_PROVIDER_URL_PREFIX + host + ":" + port + ":" + instance;
                // no user name or password is passed for NetWeaver
                user = "";
                password = "";
            }
            else if (appServerType.equals("WebLogicAppServer"))
            {
                ssl =
                    Boolean.parseBoolean(properties.get("AppServer.ssl"));
                contextFactory = WEBLOGIC_INITIAL_CONTEXT_FACTORY;
                String prefix = ssl ? WEBLOGIC_PROVIDER_URL_PREFIX_SSL : WEBLOGIC_PROVIDER_URL_PREFIX;
                providerUrl = prefix + host + ":" + properties.get("AppServer.port");
                user = properties.get("AppServer.user");
                password = properties.get("AppServer.password");
                domainLocation = properties.get("AppServer.domainLocation");
                // The domain location is put into the same Properties object that later receives
                // the shared java.naming entries.
                props.put(WL_DOMAIN_LOC, domainLocation);
            }
            else if ("WebSphereAppServer".equals(appServerType))
            {
                log.trace("We do not verify JNDI mappings for WebSphereAPpServer.");
                // Returning null here ends the loop at once with appServerType holding this type,
                // which is how validate tells this case apart from finding no usable resource.
                return null;
            }
            else if ("JBossAppServer".equals(appServerType))
            {
                // Empty factory and URL still let this branch return non-null Properties, so
                // validate accepts it without any lookup details.
                contextFactory = "";
                providerUrl = "";
                user = properties.get("AppServer.user");
                password = properties.get("AppServer.password");
            }
            else
            {
                // An unrecognized type throws instead of being skipped, so such a dependent can
                // stop validation even if a later dependent would have worked.
                String error = "The " + resource.getType() + " has not been implemented yet.";
                log.error(error);
                throw new InstallerException(error);
            }
            // Only the first resource that reaches this point is used: the four standard JNDI keys
            // are added and the method returns, so later dependents are never read.
            props.put("java.naming.factory.initial", contextFactory);
            props.put("java.naming.provider.url", providerUrl);
            props.put("java.naming.security.principal", user);
            props.put("java.naming.security.credentials", password);
            return props;
        }
        // Reached only when every dependent resource was skipped because its properties were null
        // or could not be read.
        return null;
    }
}
