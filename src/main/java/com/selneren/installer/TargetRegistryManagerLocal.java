/*
 * Keeps the target registry in a local database through AccessRegistryDatabaseLocal, as one shared
 * manager built by a synchronized factory. store copies the inherited prop entries into the
 * database, then writes them to target_registry.properties in the installer's target directory.
 * Reading runs the other way: database rows pass through processResponse, which verifies
 * ".version" hashes with the same key used to open the database, and then into preparePropFromTRS.
 * The removal methods update both the database and prop.
 */
package com.selneren.installer;

import com.selneren.common.PropertyHelper;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.HashUtil;
import com.selneren.installer.services.exception.TargetRegistryServiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TargetRegistryManagerLocal extends TargetRegistryManager {

    public static final String EXCEPTION_WHILE_UPDATING = "Exception has happened while inserting/updating the elements " +
            "in the database";
    public static final String EXCEPTION_WHILE_REMOVING = "Exception has happened while the removing elements " +
            "from the database";
    public static final String EXCEPTION_WHILE_REMOVING_HOTFIX = "Exception has happened while the removing Hotfixes" +
            " elements from the database";
    public static final String EXCEPTION_WHILE_GETTING_ELEMENTS = "Exception has happened while the getting " +
            "elements from the database";
    public static final String EXCEPTION_WHILE_GET_PROP = "Exception while getting prop from TRS";
    public static final String EXCEPTION_HASH = "The hash retrieved from the database does not correspond to " +
            "the hash calculated.";

    private static Log log = Logging.getLog(TargetRegistryManagerLocal.class);

    InstallerInstance installerInstance = null;
    /**
     * Singleton built by getTargetRegistryManagerLocal and returned by every later call.
     */
    protected static TargetRegistryManagerLocal targetRegistryManagerLocal = null;
    AccessRegistryDatabaseLocal accessRegistryDatabaseLocal = null;

    protected TargetRegistryManagerLocal(String fileName, InstallerInstance installerInstance) throws InstallerException {
        super(fileName,false);
        log.debug("TargetRegistryManagerLocal constructor is started, fileName: " + fileName);
        this.installerInstance = installerInstance;
        // The same getKey() result also verifies ".version" hashes in processResponse.
        accessRegistryDatabaseLocal = new AccessRegistryDatabaseLocal(getKey(),installerInstance);
    }

    /**
     * Only the first call builds the manager; later calls return it and ignore their fileName and
     * installerInstance. On that first call, the shared targetRegistryFileName is set if it is
     * still null, and the inherited targetRegistryManager reference is cleared.
     */
    public static synchronized TargetRegistryManager getTargetRegistryManagerLocal(String fileName,InstallerInstance installerInstance)
            throws InstallerException {
        log.debug("getTargetRegistryManagerLocal constructor is started, fileName: " + fileName);
        if (targetRegistryManagerLocal == null){
            targetRegistryManagerLocal = new TargetRegistryManagerLocal(fileName,installerInstance);
            if (targetRegistryFileName == null) {
                targetRegistryFileName = fileName;
            }
            targetRegistryManager = null;
        }
        return targetRegistryManagerLocal;
    }

    @Override
    protected void store() throws InstallerException {
        log.debug("store function is started");
        try{
            // Copies every string-keyed property, including any defaults that stringPropertyNames
            // reports, into a plain map for the database call.
            Map<String,String> elements = new HashMap<String,String>(prop.size());
            for (String name : prop.stringPropertyNames()){
                log.debug("element's name: " + name + " value: " + prop.getProperty(name));
                elements.put(name, prop.getProperty(name));
            }
            // A database failure aborts store with EXCEPTION_WHILE_UPDATING before the file is
            // written.
            accessRegistryDatabaseLocal.addValues(elements);
        }
        catch (Exception err){
            throw new InstallerException(EXCEPTION_WHILE_UPDATING,err);
        }
        /*
         * Save local target registry
         */
        try {
            // Failures writing the file are only logged as warnings, so store still succeeds once
            // the database update has.
            writeTargetRegistryProperties();
        }
        catch (Exception err){
            log.warn(err.toString());
        }
    }

    /**
     * Removes a module from IN_PROGRESS state. Should be called after the
     * successful completion of installing or upgrading the module
     */

    @Override
    public void removeInProgressModule(String moduleName) throws InstallerException {
        log.debug("removeInProgressModule function is started, moduleName: " + moduleName);
        try{
            String inProgressPropName = composeInProgressModuleProp(moduleName);
            log.debug("inProgressPropName = " + inProgressPropName);
            // This value is read only for the debug log; the removal does not depend on it.
            String value = (String) prop.get(inProgressPropName);
            log.debug("value = " + value);
            // The database entry is removed first; if that throws, prop keeps the in-progress
            // entry and the caller gets EXCEPTION_WHILE_REMOVING.
            accessRegistryDatabaseLocal.removeValue(inProgressPropName);
            prop.remove(inProgressPropName);
        }
        catch (Exception err){
            throw new InstallerException(EXCEPTION_WHILE_REMOVING,err);
        }
    }

    /**
     * Finds the hotfixes and remove them as entries in the target_registry file,
     * MODULE.<module>.HOTFIX.expunge remove from database
     * 
     * @throws InstallerException
     */

    @Override
    public void removeHotfixes() throws InstallerException {
        log.debug("removeHotfixes function is started");
        try{
            // Hotfix entries leave prop before the database key "MODULE.HOTFIX.EXPUNGE" is
            // removed, so a database failure here leaves prop already changed.
            removeHotFixesFromProp();
            accessRegistryDatabaseLocal.removeValue("MODULE.HOTFIX.EXPUNGE");
        }
        catch(Exception err){
            throw new InstallerException(EXCEPTION_WHILE_REMOVING_HOTFIX,err);
        }
    }

    @Override
    public void setServiceURL(String serviceURL) throws InstallerException {
        log.debug("setServiceURL function is started, serviceURL: " + serviceURL);
        // Only the static field inherited from TargetRegistryManager changes, so every manager
        // shares the URL and nothing is written to the database.
        TargetRegistryManager.serviceURL = serviceURL;
    }

    /**
     * Fetch the property values from the local registry database.
     * 
     * @param mvtrsUrl
     * @return
     * @throws InstallerException
     */
    @Override
    public Map<String, String> getPropertiesFromTRS(String mvtrsUrl) throws InstallerException {
        // Apart from logging, mvtrsUrl is only handed to preparePropFromTRS; the values themselves
        // come from the local database.
        log.debug("getPropertiesFromTRS function is started, mvtrsUrl: " + mvtrsUrl);
        Map<String, String> responseMap = new HashMap<String, String>();
        try {
            Map<String, String[]> propFromTRS = accessRegistryDatabaseLocal.getValues();
            HashMap<String, String> propMap = processResponse(propFromTRS);
            preparePropFromTRS(mvtrsUrl, responseMap, propMap);
        }
        catch (Exception err) {
            // Hash mismatches and malformed rows raised in processResponse reach the caller
            // wrapped here as EXCEPTION_WHILE_GETTING_ELEMENTS.
            throw new InstallerException(EXCEPTION_WHILE_GETTING_ELEMENTS,err);
        }
        return responseMap;
    }

    /**
     * Process the values read from the registry database and return an HashMap to be stored in the
     * request prop.
     * 
     * @param responseValues
     * @return
     * @throws TargetRegistryServiceException
     */

    protected HashMap<String, String> processResponse(Map<String, String[]> responseValues) throws TargetRegistryServiceException {
        log.debug("processResponse function is started");
        // Each database row is a String array read as [name, value, type, hash]. The map key
        // becomes the result key, while the row name serves only for the hash check.
        String key, current, allValues[], name, value, type, hash;
        HashMap<String, String> result = new HashMap<String, String>(responseValues.size());
        try {
            key = getKey();
            log.debug("key retrieved");
            Set<Map.Entry<String,String[]>> responseSet = responseValues.entrySet();
            Iterator<Map.Entry<String,String[]>> it = responseSet.iterator();
            while (it.hasNext()){
                Map.Entry<String,String[]> entry = it.next();
                current = entry.getKey();
                log.debug("current = " + current);

                allValues = entry.getValue();
                name = allValues[0];
                log.debug("name = " + name);
                value = allValues[1];
                log.debug("value = " + value);
                type = allValues[2];
                log.debug("type = " + type);
                hash = allValues[3];
                log.debug("hash = " + hash);

                // Only names ending in ".version" are verified: the hash of name + value + key
                // must equal the stored hash. For example, name "MODULE.core.version" with value
                // "2.1" hashes the text "MODULE.core.version2.1" followed by the key.
                if ((name.endsWith(".version")) && (!HashUtil.hashTextString(name + value + key).
                        equals(hash))) {
                    throw new TargetRegistryServiceException(EXCEPTION_HASH);
                }
                // The result value packs value, type and hash with commas, as in
                // "2.1,<type>,<hash>".
                result.put(current,value + "," + type + "," + hash);
            }
            return result;
        }
        catch (Exception err) {
            // Every failure is rewrapped with EXCEPTION_WHILE_GET_PROP, including the hash
            // mismatch thrown above and a row array shorter than four entries, so EXCEPTION_HASH
            // appears only as the cause.
            throw new TargetRegistryServiceException(EXCEPTION_WHILE_GET_PROP,err);
        }
    }

    private void writeTargetRegistryProperties() throws InstallerException {
        FileOutputStream outStr = null;
        String targetDirectory = installerInstance.getTargetDirectory();
        // The file always goes to target_registry.properties in the installer's target directory,
        // not to the fileName given to the constructor.
        String fileName = targetDirectory + File.separator + TargetRegistry.DEFAULT_TARGET_REGISTRY_FILE_NAME;
        try {
            try {
                log.debug("Saving target registry to local file: " + fileName);
                outStr = new FileOutputStream(fileName);
                PropertyHelper.store(prop,outStr);
                outStr.flush();
            }
            catch (FileNotFoundException fe) {
                // Raised when the stream cannot be opened; outStr is then still null, so the
                // finally block skips close.
                throw new InstallerException("Target registry exception.",
                        "Error while saving target registry service file. Could not find target registry " + fileName);
            }
            finally {
                if (outStr != null)
                    outStr.close();
            }
        }
        catch (IOException ie) {
            // Any IOException from storing, flushing or closing the stream is reported here with
            // the file path.
            throw new InstallerException("Target registry exception.","Error while saving target registry " + fileName);
        }
    }
}
