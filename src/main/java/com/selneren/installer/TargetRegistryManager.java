/*
 * Keeps the installer's target registry as one shared in-memory Properties map and writes changes
 * either back to a local properties file or to a remote HTTP service, depending on a service flag.
 * A static factory caches one instance per file name. The constructor reads the file and, in
 * service mode, takes the service base URL from the "RESOURCE.mvtrs_url" key. load turns the flat
 * keys into a TargetRegistry holding resources and module instances. The update and add methods
 * edit keys under the MODULE., RESOURCE., PRODUCT. and MODULE.HOTFIX. prefixes and mostly persist
 * the whole map afterwards. Every service call goes through one connection builder that appends
 * action and key query parameters to the static service URL.
 */
package com.selneren.installer;

import com.selneren.common.PropertyHelper;
import com.selneren.common.VersionComparator;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.resource.Resource;
import com.selneren.installer.resource.ResourceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class TargetRegistryManager {

    /**
     * The one map that every read and write goes through. Properties.load and putAll merge into it
     * rather than replace it, so keys from earlier loads stay until they are removed explicitly.
     */
    protected Properties prop = new Properties();

    /**
     * Structured view of prop. It is created empty in the constructor and filled each time
     * load(Map) runs.
     */
    private TargetRegistry tr = null;

    /**
     * Cached instance handed out by the factory. store, removeInProgressModule and
     * populateTargetRegistryService call through this static rather than through this, so they act
     * on whichever instance is currently cached.
     */
    protected static TargetRegistryManager targetRegistryManager = null;

    private static Log log = Logging.getLog(TargetRegistryManager.class);

    /**
     * File name of the cached instance. It is static, so targetRegistryExists, load() and
     * writeTargetRegistryProperties use the most recently requested file, not a per-instance name.
     */
    protected static String targetRegistryFileName = null;

    /**
     * Chooses where persistence goes: false writes the local file, true sends HTTP requests to
     * serviceURL.
     */
    private boolean isService = false;

    /**
     * Base URL of the service, shared by all instances. The constructor makes it end with "?" so
     * query parameters can be appended directly.
     */
    protected static String serviceURL = null;

    private boolean isDepricated = false;

    /**
     * The start of the message for errors communicating with the TRS
     */
    private static final String TRS_ERROR_1 = "An error was encountered while transferring data "
            + "to the Target Registry Service. The installer returned with response code ";

    /**
     * The message used when the TRS cannot be reached
     */
    private static final String TRS_ERROR_2 = "The Target Registry Service must be running prior to upgrading if "
            + "it has been previously installed.";

    /**
     * The message used for an IOException reading from the TRS
     */
    private static final String TRS_ERROR_3 = "An error was encountered communicating with the Target Registry "
            + "Service. This is most likely due to one of the following errors:\n\n"
            + "   * The Target Registry Service was not running prior to upgrading even though it's been previously "
            + "installed\n"
            + "   * The hash calculated by the Target Registry Service does not correspond to the hash retrieved from "
            + "the database.";
    /**
     * This error occurs when the file to be written cannot be found.
     */
    protected static final String TRS_ERROR_4 = "Error while saving target registry service file. Could not find "
            + "target registry ";

    /**
     * This error occurs when an exception occurs while writing the target registry service file.
     */
    private static final String TRS_ERROR_5 = "Error while saving target registry service file ";
    /**
     * This error occurs when an exception occurs while writing the target registry file.
     */
    protected static final String TR_ERROR_1 = "Error while saving target registry ";

    /**
     * Prefix for failures while building resources in load(Map); the cause's message and
     * additional reason are appended to it.
     */
    private static final String TR_ERROR_2 = "Could not load resources. ";

    /**
     * Used when reading the registry file fails with an IOException other than a missing file.
     */
    private static final String TR_ERROR_3 = "Could not load target registry ";

    /**
     * Used when the registry file cannot be opened for reading.
     */
    private static final String TR_ERROR_4 = "Could not find target registry ";

    /**
     * Raised by load() before any file access when no file name has been recorded by the factory.
     */
    private static final String TR_ERROR_5 = "Target registry file name is null or empty string.";

    /**
     * Charset used to encode the URL parameters sent to the TRS.
     */
    protected static final String UTF8 = "UTF-8";

    /** Method for HTTP retrieve. */
    private static final String HTTP_RETRIEVE_METHOD = "GET";

    /** Action for HTTP retrieve. */
    private static final String HTTP_RETRIEVE_ACTION = "GET";

    /** Method for HTTP store. */
    private static final String HTTP_STORE_METHOD = "PUT";

    /** Action for HTTP store. */
    private static final String HTTP_STORE_ACTION = "PUT";

    /**
     * Removal requests still use the PUT method; only this action query value differs from a
     * store.
     */
    private static final String HTTP_REMOVE_ACTION = "DELETE";

    /**
     * Every key starting with this prefix is treated as a hotfix entry and is dropped by
     * removeHotFixesFromProp.
     */
    protected static final String HOTFIX_PREFIX = "MODULE.HOTFIX.";

    /**
     * addProduct writes keys of the form "PRODUCT.<name>" with the version as value, and
     * getProducts reads them back.
     */
    private static final String PRODUCT_PREFIX = "PRODUCT.";

    /**
     * Appended to HOTFIX_PREFIX to form the single line that removeHotfixes sends to the service.
     */
    protected static final String HOTFIX_REMOVAL_SUFFIX = "EXPUNGE=true";

    /**
     * MessageFormat pattern in which {0} becomes the module name; for a module named core the key
     * is "MODULE.IN_PROGRESS.core.version".
     */
    private static final String IN_PROGRESS = "MODULE.IN_PROGRESS.{0}.version";

    /**
     * Constructor for the TargetRegistryManager object.
     *
     * @param fileName
     *            file name
     * @param isService
     *            is service
     * @throws InstallerException
     */
    protected TargetRegistryManager(String fileName, boolean isService) throws InstallerException {
        this.isService = isService;
        // Created before the file is read, so getTargetRegistry never returns null, even when the
        // file is missing.
        tr = new TargetRegistry(fileName);
        FileInputStream fs = null;
        try {
            File file = new File(fileName);
            // A missing file is not an error here. prop stays empty, and in service mode
            // serviceURL keeps whatever static value it already had.
            if (file.exists()) {
                fs = new FileInputStream(file);
                prop.load(fs);
                if (this.isService) {
                    // If the key is absent, serviceURL becomes null, which replaces any URL set
                    // earlier.
                    serviceURL = (String) prop.get("RESOURCE.mvtrs_url");

                    // Normalizes the URL for query building: a value ending in "/trs" becomes
                    // "/trs?", while one already ending in "?" is left as it is.
                    if (serviceURL != null && !serviceURL.endsWith("?")) {
                        serviceURL = serviceURL + "?";
                    }
                }
            }
        } catch (FileNotFoundException fe) {
            // FileInputStream can still raise this after the exists check, for example when the
            // path names a directory.
            throw new InstallerException("Target registry not found exception.", TR_ERROR_4 + fileName);
        } catch (IOException ie) {
            throw new InstallerException("Target registry exception.", TR_ERROR_3 + fileName);
        }
        finally{
        	try{   
        		if(fs != null){
        			fs.close();
        		}
        	} catch (IOException e) {
                // An exception thrown here replaces any exception already propagating from the try
                // block.
                throw new InstallerException("Target registry exception.","Error while closing the FileInputStream for " + fileName);
            }
        }
    }

    /**
     * Gets the targetRegistryManager attribute of the TargetRegistryManager class.
     *
     * @param fileName
     *            file name
     * @return The targetRegistryManager value
     * @throws InstallerException
     */
    public static synchronized TargetRegistryManager getTargetRegistryManager(String fileName)
            throws InstallerException {
        // Returns the cached instance unchanged when the file name matches, whatever mode that
        // instance was built in.
        return getTargetRegistryManager(fileName, false);
    }

    public static synchronized TargetRegistryManager getTargetRegistryManagerAsServiseAnyway(String fileName)
            throws InstallerException {
        // Clearing the cache forces a fresh construction in service mode, even for a file name
        // that is already cached.
        targetRegistryManager = null;
        return getTargetRegistryManager(fileName, true);

    }

    /**
     * Gets the targetRegistryManager attribute of the TargetRegistryManager class.
     *
     * @param fileName
     *            file name
     * @param isService
     *            is service
     * @return The targetRegistryManager value
     * @throws InstallerException
     */
    public static synchronized TargetRegistryManager getTargetRegistryManager(String fileName, boolean isService)
            throws InstallerException {
        // The instance is reused only when the file name matches. The isService argument matters
        // only when a new instance is built.
        if (targetRegistryManager == null || !fileName.equals(targetRegistryFileName)) {
            targetRegistryManager = new TargetRegistryManager(fileName, isService);
            // Set only after the constructor succeeds, so a failing construction leaves the file
            // name unchanged.
            targetRegistryFileName = fileName;
        }
        return targetRegistryManager;
    }

    /**
     * Checks whether target registry exists as a file on the machine where the installer is currently running. Target
     * registry name is supplied as a constructor parameter.
     *
     * @return <code>true</code> if target registry exists, <code>false</code> otherwise.
     */
    public boolean targetRegistryExists() {
        // Checks the file last requested from the factory, not a name stored in this instance.
        return new File(targetRegistryFileName).exists();
    }

    /**
     * Gets a target registry representation.
     *
     * @return a TargetRegistry object.
     */
    public TargetRegistry getTargetRegistry() {
        return tr;
    }

    /**
     * Sets the is service flag for this instance to the value specified.
     *
     * @param isService
     *            <code>true</code> if the target registry is a service, <code>false</code> otherwise
     */
    public void setIsService(boolean isService) {
        this.isService = isService;
    }

    /**
     * Returns the value of the flag indicating if the target registry is a service.
     *
     * @return <code>true</code> if the target registry is a service, <code>false</code> otherwise
     */
    public boolean isService() {
        return isService;
    }

    /**
     * Loads the target registry file and returns the properties map.
     *
     * @return <code>Map</code> of properties
     */
    public Map load() throws InstallerException {

        // Guards the FileInputStream call below; the name comes from the static field set by the
        // factory.
        if (targetRegistryFileName == null || targetRegistryFileName.equals("")) {
            throw new InstallerException("Target registry exception.", TargetRegistryManager.TR_ERROR_5);
        }
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(targetRegistryFileName);
            // Adds to the existing keys and overwrites matching ones. Keys that exist only in
            // memory survive the reload.
            prop.load(fs);
        } catch (FileNotFoundException fe) {
            throw new InstallerException("Target registry not found exception.", TR_ERROR_4
                    + targetRegistryFileName);
        } catch (IOException ie) {
            throw new InstallerException("Target registry exception.", TR_ERROR_3 + targetRegistryFileName);
        } finally {
            try{
        	    if(fs != null){
        	        fs.close();
        	    }
            } catch (IOException e) {
                throw new InstallerException("Target registry exception.","Error while closing the InputStream for " + targetRegistryFileName);
            }
        }

        // Rebuilds the structured view from the freshly merged map, with no extra properties.
        return load(null);
    }

    /**
     * Returns the properties map.
     *
     * @param serviceProperties
     *            <code>Map</code> extra target registry properties.
     * @return <code>Map</code> of properties
     */
    public Map load(Map serviceProperties) throws InstallerException {
        // Extra entries overwrite keys of the same name and stay in prop, so a later store writes
        // or sends them too.
        if (serviceProperties != null && serviceProperties.size() > 0) {
            prop.putAll(serviceProperties);
        }

        // Copies the properties into a fresh String-typed map for the TargetRegistry. Later edits
        // to prop do not show in this copy until the next load.
        Map<String, String> propMap = new HashMap<String, String>();
        Enumeration properties = prop.propertyNames();
        while (properties.hasMoreElements()) {
            String propName = (String) properties.nextElement();
            String propValue = prop.getProperty(propName);
            propMap.put(propName, propValue);
        }
        tr.setProperties(propMap);

        try {
            // CommonException from resource building is wrapped here. InstallerException from
            // getResources, such as missing component metadata, passes straight through.
            tr.setResources(getResources(prop));
        } catch (CommonException ce) {
            throw new InstallerException("Target registry exception." , TR_ERROR_2 + ce.getMessage()
                    + ce.getAdditionalReason(), ce);
        }

        // Module instances are derived from the MODULE.names list and each module's version key.
        tr.setModuleInstances(getModuleInstances(prop));

        // Returns the live map rather than the copy, so changes made by the caller affect what is
        // stored later.
        return prop;
    }

    /**
     * Stores the current properties map. If the isService flag is false the
     * properties are saved in the target registry file. Otherwise they are
     * sent to the Target Registry Service.
     *
     * @exception InstallerException
     */
    protected void store() throws InstallerException {

        if (isService) {
        	try{
        		// Loading with an empty map merges nothing and only rebuilds the registry's
        		// resources and modules from prop before sending.
        		targetRegistryManager.load(new HashMap());
                log.debug("Updating the properties stored by the Target Registry Service");
                HttpURLConnection httpURL = getHttpURLConnection(serviceURL, HTTP_STORE_METHOD, HTTP_STORE_ACTION);
                OutputStream out = null;
                try{

                	// all properties are sent in a single request
                	out = httpURL.getOutputStream();
                	// Every key in prop is sent as one "key=value" line in a single request body,
                	// so the service receives the whole map.
                	Iterator it2 = prop.keySet().iterator();
                	StringBuffer output = new StringBuffer();
                	while (it2.hasNext()) {
                            String currentProp = (String) it2.next();
                            String value = (String) prop.get(currentProp);
                            output.append(currentProp + "=" + value + "\n");
                    }
                    // getBytes uses the platform default charset to encode the body.
                    out.write(output.toString().getBytes());
                    int responseCode = httpURL.getResponseCode();
                    // Only 202 counts as success here, whereas removeHotfixes and
                    // removeInProgressModule also accept 204.
                    if (responseCode != 202) {
                    	String error = TRS_ERROR_1 + responseCode+ ": " + httpURL.getResponseMessage();
                        throw new InstallerException(error);
                    }
            	} finally {
            		if (out!=null)
            			out.close();
            	}
            } catch (IOException e) {
                // Connection and write failures are reported with the message that the service
                // must be running.
                log.error(e);
                throw new InstallerException(TRS_ERROR_2);
            }
        } else {
            writeTargetRegistryProperties();
        }
    }

    /**
     * Stored the properties to disk.
     *
     * @throws InstallerException
     */
    private void writeTargetRegistryProperties() throws InstallerException {
        FileOutputStream outStr = null;
        try {
            try {
                log.debug("Saving target registry " + targetRegistryFileName);
                // Overwrites the whole file named by the static field with the current contents of
                // prop.
                outStr = new FileOutputStream(targetRegistryFileName);
                PropertyHelper.store(prop, outStr);
                outStr.flush();
            } catch (FileNotFoundException fe) {
                // An unwritable path or a missing parent directory ends up here.
                throw new InstallerException("Target registry exception.", TRS_ERROR_4 + targetRegistryFileName);
            } finally{
            	if(outStr != null){
            	    // An IOException from close is caught by the outer handler and reported as a
            	    // save error.
            	    outStr.close();
            	}
            }
        } catch (IOException ie) {
            // Covers IOExceptions from PropertyHelper.store, flush and close.
            throw new InstallerException("Target registry exception.", TR_ERROR_1 + targetRegistryFileName);

        }
    }

    /**
     * This upadate a particular property in the property file.
     */
    public void updateProperty(String propertyName, String propertyValue) throws InstallerException {
        // Unlike load(Map), this hands prop itself to the registry rather than a copy, then
        // persists everything.
        prop.put(propertyName, propertyValue);
        tr.setProperties(prop);
        store();
    }

    /**
     * Records the given module instance in the target registry properties and module lists.
     *
     * @param mi
     *            module instance
     */
    public void updateModuleInstance(ModuleInstance mi, InstallerInstance installerInstance) throws InstallerException {
        String moduleName = mi.getName();
        String moduleVersion = mi.getVersion();

        // MODULE.names holds a comma-separated list of module names.
        String modNamesPropName = "MODULE.names";
        String modNamesProp = prop.getProperty(modNamesPropName);
        log.debug("Module names in target registry " + modNamesProp);
        if (modNamesProp == null || "".equals(modNamesProp)) {
            prop.put(modNamesPropName, moduleName);

            log.debug("Added module names property to target registry " + moduleName);
        } else {
            // The name is added only when no piece of the split list equals it exactly; for
            // example "core,ui" plus "db" gives "core,ui,db", while adding "ui" again leaves the
            // list unchanged.
            String [] modNames = modNamesProp.split(",");
            List modNamesList = Arrays.asList(modNames);
            if (!modNamesList.contains(moduleName)) {
                modNamesProp = modNamesProp.concat(",").concat(moduleName);
                prop.put(modNamesPropName, modNamesProp);
            }
        }

        // Persists at this point, writing the file or calling the service, so the version and date
        // keys set below stay only in memory until a later store or write.
        removeInProgressModule(mi);

        String previousVersion = (String) prop.get("MODULE." + moduleName + "."
                + "version");

        /*
         * if previous version of module is not found in target registry or it is not later than the newly added
         * version, put new version to the properties map with the new module version.
         */
        int result = 0;
        // With no previous version, result stays 0 and the new version is recorded.
        if (previousVersion != null) {
            result = VersionComparator.compare(previousVersion, moduleVersion);
        }
        // A comparison result of 1 or more keeps the stored version and its dates untouched.
        if (result < 1) {
            prop.put("MODULE." + moduleName + "." + "version",
                    moduleVersion);

            String installDate = prop.getProperty("MODULE." + moduleName + "."
                    + "install_date");
            // Dates are formatted as month/day/two-digit year from the current clock.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
            String date = sdf.format(new Date());
            // The first install records install_date; later installs record upgrade_date and leave
            // install_date as it was.
            if (installDate == null) {
                prop.put("MODULE." + moduleName + "."
                        + "install_date", date);
            } else {
                prop.put("MODULE." + moduleName + "."
                        + "upgrade_date", date);
            }
        }
        // add module to modules list into installerinstance and target registry
        List<ModuleInstance> modules = tr.getModuleInstances();
        // At most one entry with the same name is removed, after which the loop stops; mi is then
        // appended, so a replaced module moves to the end of the list.
        boolean add = true;
        for (int i = 0; i < modules.size() && add; i++) {
            ModuleInstance mod = modules.get(i);
            if (mod.getName().equals(moduleName)) {
                mod = mi;
                modules.remove(i);
                add = false;
            }
        }
        modules.add(mi);

        tr.setModuleInstances(modules);
        // The installer instance receives the list back from the registry after it has been set
        // there.
        installerInstance.setModuleInstances(tr.getModuleInstances());

    }

    public void removeInProgressModule(ModuleInstance mi) throws InstallerException {
        removeInProgressModule(mi.getName());
    }

    public void removeInProgressModule(String moduleName) throws InstallerException {
        String inProgressPropName = composeInProgressModuleProp(moduleName);

        // The value is read before removal so the removed pair can be sent to the service; if the
        // key is absent, the line reads "<key>=null".
        String value = (String)prop.get(inProgressPropName);
        String output =  inProgressPropName + "=" + value + "\n";

        prop.remove(inProgressPropName);
        if (isService) {
        	try {
        		// Rebuilds the registry view from prop, now without the in-progress key, before
        		// contacting the service.
        		targetRegistryManager.load(new HashMap());
                log.debug("Updating the properties stored by the Target Registry Service");


                boolean OK = false;
                log.debug(String.format("request body '%s'", output));
                // Up to 16 attempts, sleeping 9*i seconds before attempt i (0, 9, 18, ..., 135),
                // which adds up to 1080 seconds of waiting before the method gives up.
                for(int i=0; i<16; i++) {
                	log.debug(String.format("attempt %d, sleep %d secs", i, 9*i));
                	Thread.sleep((long)9*i*1000L);
                	try {
                        log.debug(String.format("getHttpURLConnection"));

                        // The body is only the single removed line, sent with PUT and action
                        // DELETE.
                        HttpURLConnection httpURL = getHttpURLConnection(serviceURL, HTTP_STORE_METHOD, HTTP_REMOVE_ACTION);
                        log.debug(String.format("HttpURLConnection = %s", httpURL.toString()));
                        OutputStream out = httpURL.getOutputStream();
                        try{
                            log.debug(String.format("about to write bytes"));


                            out.write(output.getBytes());
                            out.flush();
                                              int responseCode = httpURL.getResponseCode();
                            log.debug(String.format("response code = %d, msg '%s'", responseCode, httpURL.getResponseMessage()));

                        // Either 202 or 204 ends the retries as a success; any other code just
                        // moves on to the next attempt.
                        if (responseCode==202 || responseCode==204) { OK=true; break; }

                    	} finally {
                    		out.close();
                    	}
                	}
                	catch (Exception x) { log.error(x); }

                }
                log.debug(String.format("exit from loop: %s", OK?"OK":"FAIL"));
                // The message carries no response code, because the codes of individual attempts
                // are only logged.
                if (!OK) {
                	// final attempt failed
                    throw new InstallerException(TRS_ERROR_1);
                }
            } catch (InterruptedException e1){
            	// An interrupt during a sleep ends the retries without an exception reaching the
            	// caller.
            	e1.printStackTrace();
            }
        } else {
            // In file mode the removal is saved by rewriting the whole file.
            writeTargetRegistryProperties();
        }
    }

    public void addInProgressModule(String moduleName, String moduleVersion) throws InstallerException {
        // Records the module's version under its in-progress key, then store persists the whole
        // map.
        prop.put(composeInProgressModuleProp(moduleName), moduleVersion);
        store();
    }

    public void addInProgressModule(ModuleInstance mi) throws InstallerException {
        addInProgressModule(mi.getName(), mi.getVersion());
    }

    protected String composeInProgressModuleProp(String moduleName)
    {return MessageFormat.format(IN_PROGRESS, moduleName);}

    /**
     * add hotfix
     */
    public void addHotfix(String hotfixId, String hotfixDescription){
        // Changes only the in-memory map; it is saved by the next store or file write.
        prop.put(HOTFIX_PREFIX + hotfixId, hotfixDescription);
    }

    private void addProduct(String productName, String productVersion){
        prop.put(PRODUCT_PREFIX + productName, productVersion);
    }

    public void addProducts(List<Product> products) throws InstallerException{
        for (Product prod: products) {
            String displayName = prod.getDisplayName();
            String version = prod.getVersion();
            // The " <version>" text is stripped from the display name; for example "Suite 4.2"
            // with version "4.2" is stored as "PRODUCT.Suite" with value "4.2".
            String productWithoutVersion = displayName.replace(" " + version, "");
            addProduct(productWithoutVersion, version);
        }
        // Persists once, after all products have been added.
        store();
    }

    /**
     * Removes hotfixes from the properties map and writes expunge instruction to the target registry to the TRS to
     * ensure all hotfixes are removed
     */
    public void removeHotfixes() throws InstallerException {

        try {
            log.debug("Removing the hotfixes stored by the Target Registry Service");
            // Hotfix keys are removed from memory even in file mode. File mode then returns
            // without writing, so the file keeps them until the next write.
            removeHotFixesFromProp();
            if (!isService) {
                return;
            }
            HttpURLConnection httpURL = getHttpURLConnection(serviceURL, HTTP_STORE_METHOD, HTTP_REMOVE_ACTION);
            OutputStream out = null;

            try{
            	out = httpURL.getOutputStream();
            	// A single line with no trailing newline tells the service to drop all hotfix
            	// entries.
            	String expungeInstruction = HOTFIX_PREFIX + HOTFIX_REMOVAL_SUFFIX;
            	out.write(expungeInstruction.getBytes());
            	int responseCode = httpURL.getResponseCode();

            	// Any code other than 202 or 204 is reported together with the service's response
            	// message.
            	if (responseCode!=202 && responseCode!=204) {
            		String error = TRS_ERROR_1 + responseCode+ ": " + httpURL.getResponseMessage();
            		throw new InstallerException(error);
            	}

            } finally {
              	if (out!=null)
            		out.close();
            }
        } catch (IOException e) {
            // IOExceptions are reported with the message that the service must be running.
            log.info(e);
            throw new InstallerException(TRS_ERROR_2);
        }


    }

    /**
     * Removes the hotfixes from the properties map
     */
    protected void removeHotFixesFromProp() {
        // Removing through the iterator allows deletion while iterating over the entry set.
        Iterator<Map.Entry<Object,Object>> iter = prop.entrySet().iterator();
        while (iter.hasNext()){
            Map.Entry<Object,Object> entry = iter.next();
            // The cast relies on every key in prop being a String.
            String key = (String)entry.getKey();
            if (key.startsWith(HOTFIX_PREFIX)){
                log.debug("Removing entry with key '" + key + "' from TRS property map");
                iter.remove();
            }
        }
    }

    public void updateResources(Collection<? extends Resource> resources) throws InstallerException {
        // Each processed resource is put into the map returned by the registry, under its name.
        Map<String, Resource> trResources = tr.getResources();
        Iterator<? extends Resource> resIter = resources.iterator();
        Set trResNames = trResources.keySet();

        // Current comma-separated resource list, extended below with names the registry did not
        // already hold.
        String resourceNames = prop.getProperty("RESOURCE.names");

                while (resIter.hasNext()) {
            Resource resource = resIter.next();
            String resourceName = resource.getName();
            String resourceType = resource.getType();
            String resourceDescription = resource.getDescription();
            boolean resourceUpgradeOnly = resource.isForUpgradeOnly();
            boolean resourceInstallOnly = resource.isForInstallOnly();

            List<String> forErps = resource.getForERPs();
            String forErpStr="";
            // Joins the ERP names with commas and then drops the trailing one; ["a","b"] becomes
            // "a,b," and then "a,b".
            for(int erpCount = 0;erpCount<forErps.size();erpCount++){
            String erp = forErps.get(erpCount);
                forErpStr = forErpStr.concat(erp).concat(",");
             }
            if(forErps.size()>0 && forErpStr.length()>0)
                forErpStr = forErpStr.substring(0,forErpStr.lastIndexOf(','));
            List<String> forProd = resource.getForProducts();
            String forProdStr="";
            for(int proCount = 0;proCount<forProd.size();proCount++) {
                String prod = forProd.get(proCount);
                forProdStr = forProdStr.concat(prod).concat(",");
            }
            // Same trimming as for ERPs; for example ["p"] becomes "p," and then "p".
            if(forProd.size()>0){
            forProdStr = forProdStr.substring(0,forProdStr.lastIndexOf(','));
            }
            List<String> compNames = resource.getComponentNames();
            Map<String, ComponentMetadata> compMetadata = resource.getComponentsMetadata();
            // Each resource writes its keys as "RESOURCE.<name>.<field>", the same layout
            // getResources reads back.
            prop.put("RESOURCE." + resourceName + "." + "type",
                    resourceType);

            if (resourceDescription != null) {
                prop.put("RESOURCE." + resourceName + "."
                        + "description", resourceDescription);
            }
            prop.put("RESOURCE." + resourceName + "."
                    + "upgrade_only", Boolean.toString(resourceUpgradeOnly));
            prop.put("RESOURCE." + resourceName + "."
                    + "install_only", Boolean.toString(resourceInstallOnly));
            // An empty list writes no key, so any value already held for this resource remains in
            // prop.
            if(!("".equals(forProdStr))){
                prop.put("RESOURCE." + resourceName + "."
                    + "for_products", forProdStr);
            }
             if(!("".equals(forErpStr))){
            prop.put("RESOURCE." + resourceName + "."
                    + "for_erps", forErpStr);
             }
            // Only non-empty component values are written, one key per component name.
            for (int i = 0; i < compNames.size(); i++) {
                String compName = compNames.get(i);
                ComponentMetadata cm = compMetadata.get(compName);
                String value = cm.getLogValue();
                if(value!=null && !value.equals("")){
                    prop.put("RESOURCE." + resourceName + "."
                            + compName, value);
                }
            }

            // New names extend the list; a null or empty list plus "db" gives "db", and "app" plus
            // "db" gives "app,db".
            if (!trResNames.contains(resourceName)) {

                if (resourceNames == null || "".equals(resourceNames)) {
                    resourceNames = "";
                } else {
                    resourceNames = resourceNames.concat(",");
                }
                resourceNames = resourceNames.concat(resourceName);
            }
            trResources.put(resourceName, resource);
        }

        prop.put("RESOURCE.names", resourceNames);

        // Persists the updated resource keys and list together.
        store();

    }

    /**
     * Returns module instances described in the given properties.
     *
     * @param prop
     *            Properties
     * @return The moduleInstances value
     * @throws InstallerException
     */
    private List<ModuleInstance> getModuleInstances(Properties prop) throws InstallerException {
        String moduleNames = prop.getProperty("MODULE.names");
        List<ModuleInstance> modules = new ArrayList<ModuleInstance>();
        if (moduleNames != null) {
            // StringTokenizer skips empty tokens, and each name is trimmed; names with no version
            // key produce no module.
            StringTokenizer st = new StringTokenizer(moduleNames, ",");
            while (st.hasMoreTokens()) {
                String moduleName = st.nextToken().trim();
                String moduleVersion = prop.getProperty("MODULE." + moduleName + "."
                        + "version");
                if (moduleVersion != null) {
                    ModuleInstance module = new ModuleInstance();
                    module.setName(moduleName);
                    module.setVersion(moduleVersion.trim());
                    modules.add(module);
                }
            }
        }
        return modules;
    }

    /**
     * Returns all resources described in the given properties.
     *
     * @param prop
     *            Properties
     * @return map of resources keyed by resource name
     * @exception CommonException
     */
    private Map<String, Resource> getResources(Properties prop) throws CommonException, InstallerException {
        String resourceNames = prop.getProperty("RESOURCE.names");
        Map<String, Resource> resourcesMap = new HashMap<String, Resource>();
        if (resourceNames != null) {
            // Each listed name is trimmed and used to look up its type, description, flags,
            // product and ERP lists.
            StringTokenizer st = new StringTokenizer(resourceNames, ",");
            while (st.hasMoreTokens()) {
                String resourceName = st.nextToken().trim();
                String resourceType = prop.getProperty("RESOURCE." + resourceName + "."
                        + "type");
                String resourceDescription = prop.getProperty("RESOURCE." + resourceName
                        + ".description");
                String resourceUpgradeOnlyStr = prop.getProperty("RESOURCE." + resourceName + "."
                        + "upgrade_only");
                boolean resourceUpgradeOnly = StringUtils.toBoolean(resourceUpgradeOnlyStr);
                String resourceInstallOnlyStr = prop.getProperty("RESOURCE." + resourceName + "."
                        + "install_only");
                boolean resourceInstallOnly = StringUtils.toBoolean(resourceInstallOnlyStr);
                String resourceForProducts = prop.getProperty("RESOURCE." + resourceName + "."
                        + "for_products");
                String resourceForERPs = prop.getProperty("RESOURCE." + resourceName + "."
                        + "for_erps");
                // The factory builds the resource from its type; the component names then come
                // from the built resource, not from prop.
                Resource res = ResourceFactory.getResource(resourceType, resourceName, resourceDescription,
                        resourceUpgradeOnly, resourceInstallOnly, resourceForProducts, resourceForERPs, null);
                List<String> componentNames = res.getComponentNames();
                Iterator<String> iter = componentNames.iterator();

                Map<String, ComponentMetadata> compMetadata = res.getComponentsMetadata();
                while (iter.hasNext()) {
                    String compName = iter.next();

                    String componentValue = prop.getProperty("RESOURCE." + resourceName + "." + compName);

                    ComponentMetadata compMet = compMetadata.get(compName);

                    // A component without metadata aborts the whole load.
                    if (compMet == null) {
                        throw new InstallerException("Resource definition exception.",
                                "Can not get component metadata for component " + compName + " of resource "
                                        + resourceName);
                    }
                    // A missing component value leaves the metadata's existing value in place.
                    if(componentValue!=null){
                        compMet.setValue(componentValue.trim());
                    }
                }
                resourcesMap.put(resourceName, res);
            }
        }
        return resourcesMap;
    }

    private Product findMatchingCandidateProduct(String productNameKey, List<Product> candidateProducts){
        for (Product prod: candidateProducts){
            // replaceAll treats " "+version as a regular expression, unlike the literal replace
            // used in addProducts; the first candidate whose stripped display name equals the key
            // wins.
            if (prod.getDisplayName().replaceAll(" "+prod.getVersion(), "").equals(productNameKey)){
                return prod;
            }
        }
        return null;
    }
    /**
     * fetches a list of product names based on matching values that are present in the candidatePropduct list passed in.
     * @param allProducts
     * @return display names of the matching products
     */
    public List<String> getProducts(List<Product> allProducts){
        ArrayList<String> productNames = new ArrayList<String>();
         for (Map.Entry<Object, Object> property : prop.entrySet()){
            String key = property.getKey().toString();
            // The test uses "PRODUCT" without the dot, and the substring below drops the first
            // eight characters, so "PRODUCT.Suite" yields "Suite".
            if (key.startsWith(PRODUCT_PREFIX.substring(0,PRODUCT_PREFIX.length()-1))) {
                Product matchingProduct = findMatchingCandidateProduct(
                        key.substring(PRODUCT_PREFIX.length()),
                        allProducts);
                // Keys with no matching candidate are skipped; the result follows the map's
                // iteration order, not the order of allProducts.
                if (matchingProduct!=null){
                    String productName = matchingProduct.getDisplayName();
                    productNames.add(productName);
                    log.debug("Adding product '"+productName+"' to list of products to pre-select.");
                }
            }
        }
        return productNames;
    }


    protected String getModuleInProgress(String moduleName){
        // Returns null when the module has no in-progress key.
        return prop.getProperty(composeInProgressModuleProp(moduleName));
    }

    public static List<String> getModuleInProgress(Map<String, String> prop) {
        List<String> result = new LinkedList<String>();
        for (Map.Entry<String, String> property : prop.entrySet()){
            // The match can occur anywhere in the key, not only at its start.
            if (property.getKey().contains("MODULE.IN_PROGRESS")){
                // Splitting "MODULE.IN_PROGRESS.core.version" on dots gives "core" at index 2; a
                // module name that itself contains dots yields only its first segment.
                String[] partsOfKey = property.getKey().split("\\.");

                // component name is on third position
                if (partsOfKey.length > 2 && partsOfKey[2] != null && !partsOfKey[2].isEmpty()){
                    result.add(partsOfKey[2]);
                }
            }
        }
        return result;
    }

    /**
     * Returns the service url.
     *
     * @return the service url.
     */
    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) throws InstallerException {

        InputStream in = null;
        try {
            // check if the TRS is running -- if not, retry it a few more times
            boolean notDone = true;
            int count = 0;
            // Up to 30 attempts. Only FileNotFoundException, which HttpURLConnection raises for
            // 404 and 410 responses, is retried, after a 3-second pause; other IOExceptions stop
            // at once.
            while (notDone && count < 30) {
                try {
                    count++;
                    log.debug("The service URL for attempt " + count + " is = " + serviceURL);
                    HttpURLConnection httpURL = getHttpURLConnection(serviceURL, HTTP_RETRIEVE_METHOD,HTTP_RETRIEVE_ACTION);
                    in = httpURL.getInputStream();

                    int responseCode = httpURL.getResponseCode();
                    log.debug("response code from TRS is = " + responseCode);

                    // Any code from 200 to 204 counts as the service running.
                    if (responseCode >= 200 && responseCode <= 204) {
                        notDone = false;
                    } else {
                        throw new  InstallerException("The Target Registry Service returned a status code of " +
                                responseCode + " when setting the service URL.");
                    }

                } catch (FileNotFoundException e){
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1){
                        log.debug(e1);
                    }
                }
            }
            // Assigned even when all attempts failed with FileNotFoundException. No trailing "?"
            // is added here; getHttpURLConnection adds it per request.
            TargetRegistryManager.serviceURL = serviceURL;
        } catch (IOException e){
            log.debug(e);
            throw new InstallerException(TRS_ERROR_2);
        } finally {
            try{
                if(in != null){
                    in.close();
                }
            } catch(IOException ioe) {
                log.warn("The InputStream did not close correctly");
            }
        }


    }

    public Map<String,String> getPropertiesFromTRS(String mvtrsUrl) throws InstallerException {
        BufferedReader br = null;
        InputStream in = null;
        Map<String,String> responseMap = new HashMap<String, String>();
        try {
                // A GET with action GET returns the stored properties as text lines.
                HttpURLConnection httpURL = getHttpURLConnection(mvtrsUrl, HTTP_RETRIEVE_METHOD,HTTP_RETRIEVE_ACTION);
                in = httpURL.getInputStream();
                String line;
                HashMap<String,String> propMap = new HashMap<String, String>();

                // InputStreamReader without a charset argument decodes using the platform default
                // charset.
                br = new BufferedReader(new InputStreamReader(in));

                // Each line is split at its first "=", so "a=b=c" gives key "a" and value "b=c";
                // lines without "=" are dropped.
                while((line = br.readLine()) != null){
                    String[] result = line.split("=", 2);
                    if (result.length == 2) {
                        propMap.put(result[0], result[1]);
                    }
                }

                preparePropFromTRS(mvtrsUrl, responseMap, propMap);
        } catch (IOException e){
            // Any read failure is reported with the message listing the likely causes.
            throw new InstallerException(TRS_ERROR_3);
        } finally {
            try{
                if(br != null){
                    // Closing the reader also closes the stream beneath it; the separate close of
                    // in below then runs on a stream that is already closed.
                    br.close();
                }
            } catch(IOException ioe) {
                log.warn("The BufferedReader did not close correctly");
            }
            try{
                if(in != null){
                    in.close();
                }
            } catch(IOException ioe) {
                log.warn("The InputStream did not close correctly");
            }
        }
        return responseMap;
    }

    /**
     * getKey()
     * @return String
     */
    protected String getKey() {
        try {
            // The same encoded value that getHttpURLConnection sends as its key parameter.
            return URLEncoder.encode(Installer.class.getName(), UTF8);
        } catch (UnsupportedEncodingException err) {
            log.error(err.toString());
            // UTF-8 must be supported by every Java platform, so this branch is not expected to
            // run.
            return "";
        }
    }

    protected void preparePropFromTRS(String mvtrsUrl, Map<String, String> responseMap, HashMap<String, String> propMap) {
        // The URL is added before filtering, so it passes through the same value rules as the
        // fetched entries.
        propMap.put("RESOURCE.mvtrs_url", mvtrsUrl);

        for (Map.Entry<String, String> property : propMap.entrySet()){
            String propKey = property.getKey();
            String value = property.getValue();
            // A value is cut before its first ",RESOURCE" or ",MODULE"; for example "x,RESOURCE.y"
            // becomes "x". Entries whose value contains neither word never reach responseMap.
            if (value.contains("RESOURCE")){
                responseMap.put(propKey, value.substring(0, value.indexOf(",RESOURCE")));
            } else if (value.contains("MODULE")) {
                responseMap.put(propKey, value.substring(0, value.indexOf(",MODULE")));
            }
        }
    }

    private HttpURLConnection getHttpURLConnection (String url, String method,String action) throws InstallerException {

        try {
            // Lets callers pass a base URL with or without the trailing "?".
            if (url != null && !url.endsWith("?")) {
                url = url + "?";
            }

            // Builds "action=<action>&key=<encoded installer class name>"; the action value itself
            // is not encoded.
            URL mvtrsUrl = new URL(url +
                    URLEncoder.encode("action", UTF8) +"="+ action+"&"+
                    URLEncoder.encode("key", UTF8) +"="+ URLEncoder.encode(Installer.class.getName(), UTF8));

            URLConnection urlConn = mvtrsUrl.openConnection();
            // A URL that is not HTTP fails this cast, and the exception is wrapped below.
            HttpURLConnection httpURL = (HttpURLConnection) urlConn;
            httpURL.setRequestMethod(method);
            // Output is enabled for PUT requests so callers can write a body; GET connections keep
            // the defaults.
            if (!method.equalsIgnoreCase(HTTP_RETRIEVE_METHOD)) {
                urlConn.setDoOutput(true);
                urlConn.setDoInput(true);
                urlConn.setAllowUserInteraction(true);

            }
            return httpURL;
        } catch (Exception e) {
            // Every failure, from URL parsing to setting the method, is wrapped as an
            // InstallerException.
            throw new InstallerException(e);
        }
    }

    protected void populateTargetRegistryService(InstallerInstance instance, String trsLocation) throws InstallerException {
        // Probes the service with retries and then sets the shared static URL that the next line
        // reads.
        targetRegistryManager.setServiceURL(trsLocation);
        // Fetches the remote properties, merges them into prop and rebuilds the registry view.
        targetRegistryManager.load(targetRegistryManager.getPropertiesFromTRS(targetRegistryManager.getServiceURL()));

        String targetDirectory = instance.getTargetDirectory();
        // The local service file holds only the URL key, which the constructor reads back in
        // service mode.
        String fileName = InstallerUtilities.getAbsoluteTRSFileName(targetDirectory);
        try {
            File mvtrs = new File(fileName);
            Properties prop = new Properties();
            prop.put("RESOURCE.mvtrs_url",
                    targetRegistryManager.getServiceURL());

            log.debug("Saving target registry service file " + fileName);
            FileOutputStream outStr = new FileOutputStream(mvtrs);
            PropertyHelper.store(prop, outStr);
            outStr.flush();
            outStr.close();
        } catch (FileNotFoundException fe) {
            throw new InstallerException("Target registry exception.", TRS_ERROR_4 + fileName);
        } catch (IOException ie) {
            throw new InstallerException("Target registry exception.", TRS_ERROR_5 + fileName);
        }
    }

    public boolean isDepricated() {
        return isDepricated;
    }

    public void setDepricated(boolean isDepricated) {
        this.isDepricated = isDepricated;
    }

    /**
     * Returns the live map, so changes made by the caller affect later stores.
     */
    protected Map getProperties() {
        return prop;
    }

}
