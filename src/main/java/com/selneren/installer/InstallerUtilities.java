package com.selneren.installer;

import com.selneren.common.PropertyManager;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.customization.CustomizationException;
import com.selneren.installer.customization.IdentifyCustomizations;
import com.selneren.installer.envdependency.EnvDependency;
import com.selneren.installer.matrix.ModuleAction;
import com.selneren.installer.resource.AnalyticsDatabaseConnection;
import com.selneren.installer.resource.OracleDatabaseConnection;
import com.selneren.installer.resource.Resource;
import com.selneren.installer.tools.SchemaPatchIdentificationTool;
import com.selneren.installer.tools.TargetRegistryTool;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.FileSystemUtils;

public class InstallerUtilities {
    private static Log log = Logging.getLog(InstallerUtilities.class);

    //Prefixes:
    public static final String MODULE_PREFIX = "MODULE";
    public static final String DISK_SPACE = "disk_space";
    public static final String TEMPDIRNAME = "mv_install";
    public static final String APPLICATION_DIR_NAME = "applications";
    public static final String SCRIPT_DIR_NAME = "scripts";

    public static final String MARKVIEW_CONNECTION_ID = "MarkViewDBConn";
    public static final String ADVISOR_CONNECTION_ID = "AnalyticsDBConn";
    /**
     * One shared Random is used for every temporary name in the process.
     */
    public static final Random rnd = new Random();

    protected static Properties getTopLevelProperties(InstallerInstance installerInstance) {
        Properties props = new Properties();
        Collection<Resource> resources = installerInstance.getResources().values();

        Properties resourceProps = InstallerProperties.generateQuestionsPropertyMap(resources);
        props.putAll(resourceProps);

        // The global properties are added last, so they overwrite any resource property with the
        // same key.
        props.putAll(InstallerUtilities.getGlobalProperties(installerInstance));
        return props;
    }

    protected static Properties getGlobalProperties(InstallerInstance installerInstance) {
        Properties props = new Properties();

        // Properties is a Hashtable and rejects null values, so the target directory and ERP must
        // be set before this is called. The temporary and image directories are guarded for the
        // same reason.
        props.put("installDirectory", installerInstance.getTargetDirectory());
        props.put("appInstallDirectory", installerInstance.getTargetDirectory() + File.separator + APPLICATION_DIR_NAME);
        props.put("scriptInstallDirectory", installerInstance.getTargetDirectory() + File.separator + SCRIPT_DIR_NAME);
        props.put("erpType", installerInstance.getErp());
        props.put("servicePack", String.valueOf(installerInstance.isServicePack()));
        props.put("hotfix", String.valueOf(installerInstance.isHotfix()));

        if (installerInstance.getTemporaryDirectory() != null) {
            props.put("tempDirectory", installerInstance.getTemporaryDirectory());
        }

        //provide the property for the location of the installer image that was run.
        String installerImageLoc = InstallerImage.getImageLocation();
        if (installerImageLoc != null) {
            props.put("installerImageDirectory", installerImageLoc);
        }

        return props;
    }

    protected static void runPreUpgradeTools(InstallerInstance installerInstance,
                                             Interview currentInterview, InstallerImage installerImage,
                                             TargetRegistryManager targetRegistryManager, String resourceId,
                                             Map<String, String> properties)
            throws InstallerException {
        // Schema patches are identified only when DB components are installed and the run is not a
        // hotfix. Otherwise nothing happens.
        if (installerInstance.installDBComponents() && !installerInstance.isHotfix()) {
            log.debug("Starting the schema patch identification tool for " + properties.get(resourceId + ".user"));
            currentInterview.tickProgress("Identifying the schema patches to run for user " + properties.get(resourceId + ".user") + "...");

            SchemaPatchIdentificationTool spit = new SchemaPatchIdentificationTool(
                    installerInstance, InstallerImage.getImageLocation(),
                    resourceId, properties,
                    targetRegistryManager.getTargetRegistry().getProperties(),
                    currentInterview);
            spit.identifyPatches(targetRegistryManager);

            log.debug("Finished the schema patch identification tool for " + properties.get(resourceId + ".user"));
        }
    }

    /**
     * Runs the customization identification tool against the MarkView database.
     *
     * @param backupFileDir    the location of file to be used in the verification
     * @param fileName         the name of file to verify record counts.
     * @param dbProperties     the database connection properties
     */
    public static void runCustomizationTool(String backupFileDir,
                                            String fileName,
                                            Map<String, String> dbProperties)
            throws CustomizationException {
        // The keys are read in the MarkViewDBConn.<attribute> form built by
        // getConnectionProperties, and a missing key yields null. The constructor takes them in a
        // different order: host, sid, port, user, password.
        String user = dbProperties.get(MARKVIEW_CONNECTION_ID + ".user");
        String password = dbProperties.get(MARKVIEW_CONNECTION_ID + ".password");
        String host = dbProperties.get(MARKVIEW_CONNECTION_ID + ".host");
        String port = dbProperties.get(MARKVIEW_CONNECTION_ID + ".port");
        String sid = dbProperties.get(MARKVIEW_CONNECTION_ID + ".sid");

        IdentifyCustomizations myIdCust = new IdentifyCustomizations(backupFileDir, fileName, host, sid, port, user, password);
        myIdCust.execute();

    }

    protected static Map<String, String> getConnectionProperties(InstallerInstance installerInstance, String resourceId)
            throws InstallerException {
        //Step 1: Extract the db connection information from the resources defined by the user.
        Resource mvResource = installerInstance.getResource(resourceId);

        if (mvResource == null) {
            throw new InstallerException("The " + resourceId + " resource is null.");
        }

        // The type is compared by name before the casts below. Any type other than these two is
        // rejected here, so the casts cannot reach an unchecked type.
        if (!mvResource.getType().equals("OracleDatabaseConnection") &&
                !mvResource.getType().equals("AnalyticsDatabaseConnection")) {
            throw new InstallerException("The " + resourceId + " does not support " +
                    "type " + mvResource.getType() + " at this time.");
        }

        //Step 2: Get the values from the resource, depending on its type
        String user = null;
        String password = null;
        String host = null;
        String port = null;
        String sid = null;
        String tablespace = null;
        String indexspace = null;

        if (mvResource.getType().equals("OracleDatabaseConnection")) {
            user = ((OracleDatabaseConnection) mvResource).getUser();
            password = ((OracleDatabaseConnection) mvResource).getPassword();
            host = ((OracleDatabaseConnection) mvResource).getHost();
            port = ((OracleDatabaseConnection) mvResource).getPort();
            sid = ((OracleDatabaseConnection) mvResource).getSid();
            tablespace = ((OracleDatabaseConnection) mvResource).getTablespace();
            indexspace = ((OracleDatabaseConnection) mvResource).getIndexspace();
        } else if (mvResource.getType().equals("AnalyticsDatabaseConnection")) {
            user = ((AnalyticsDatabaseConnection) mvResource).getUser();
            password = ((AnalyticsDatabaseConnection) mvResource).getPassword();
            host = ((AnalyticsDatabaseConnection) mvResource).getHost();
            port = ((AnalyticsDatabaseConnection) mvResource).getPort();
            sid = ((AnalyticsDatabaseConnection) mvResource).getSid();
            tablespace = ((AnalyticsDatabaseConnection) mvResource).getTablespace();
            indexspace = ((AnalyticsDatabaseConnection) mvResource).getIndexspace();

        }

        //Step 3: If a required attribute's value is null or empty, throw exception.
        InstallerUtilities.verifyAttributes(resourceId,
                user, password, host,
                port, sid, tablespace, indexspace);

        // verifyAttributes does not check the sid, so it may still be null here. It is stored as
        // an empty string to keep every map value non-null.
        if (sid == null) {
            sid = ""; //an empty string is stored instead of a null value
        }

        //Step 4: If all values are not null, then populate the map.
        Map<String, String> dbProperties = new HashMap<String, String>();
        // Both accepted connection types are reported as dbType oracle. Keys are prefixed with the
        // resource ID, for example MarkViewDBConn.host, which is the form runCustomizationTool
        // reads.
        dbProperties.put(resourceId + ".dbType", "oracle");
        dbProperties.put(resourceId + ".host", host);
        dbProperties.put(resourceId + ".port", port);
        dbProperties.put(resourceId + ".user", user);
        dbProperties.put(resourceId + ".password", password);
        dbProperties.put(resourceId + ".sid", sid);
        dbProperties.put(resourceId + ".tablespace", tablespace);
        dbProperties.put(resourceId + ".indexspace", indexspace);

        return dbProperties;
    }

    protected static void verifyAttributes(String resourceName,
                                           String user, String password, String host,
                                           String port, String sid,
                                           String tablespace, String indexspace)
            throws InstallerException {
        // The checks run in order and only the first failure is reported. The sid is not checked,
        // and unlike the other messages the password message does not echo the value.
        if (StringUtils.isNullOrEmpty(resourceName)) {
            throw new InstallerException("The MarkView database resource is invalid.");
        } else if (StringUtils.isNullOrEmpty(user)) {
            throw new InstallerException("The MarkView database user retrieved " +
                    "from the " + resourceName +
                    " resource is invalid (" + user + ").");
        } else if (StringUtils.isNullOrEmpty(password)) {
            throw new InstallerException("The MarkView database password retrieved " +
                    "from the " + resourceName +
                    " resource is invalid.");
        } else if (StringUtils.isNullOrEmpty(host)) {
            throw new InstallerException("The MarkView database host retrieved " +
                    "from the " + resourceName +
                    " resource is invalid (" + host + ").");
        } else if (StringUtils.isNullOrEmpty(port)) {
            throw new InstallerException("The MarkView database port retrieved " +
                    "from the " + resourceName +
                    " resource is invalid (" + port + ").");
        } else if (StringUtils.isNullOrEmpty(tablespace)) {
            throw new InstallerException("The MarkView database tablespace retrieved " +
                    "from the " + resourceName +
                    " resource is invalid (" + tablespace + ").");
        } else if (StringUtils.isNullOrEmpty(indexspace)) {
            throw new InstallerException("The MarkView database indexspace retrieved " +
                    "from the " + resourceName +
                    " resource is invalid (" + indexspace + ").");
        }
    }

    /**
     * Perform verification so that there is enough disk space
     * on the volume for the target installation location.
     * <p/>
     * Delegates determination of what is enough disk space.
     *
     * @param installerInstance
     * @throws InstallerException if the calculations fail, encounters problems or
     *                            there is not enough disk space.
     */
    protected static void checkPhysicalResources(InstallerInstance installerInstance, String installPropertyFile)
            throws InstallerException {
        String volumeName = null;
        long freeSpace = 0;
        try {

            //Step 1: Extract the physically available free space from the given volume.
            volumeName = installerInstance.getTargetDirectory();
            // Free space is measured in kilobytes on the volume that holds the target directory,
            // so that directory must already be set.
            freeSpace = FileSystemUtils.freeSpaceKb(volumeName);

            log.debug("There are " + freeSpace + " Kb free space on volume " +
                    volumeName);

        } catch (Exception e) {
            throw new InstallerException("Exception while getting the free space from " +
                    volumeName, e);
        }

        //Step 2: Extract the needed free space

        long minRequiredDiskSpace = 0; //Work in kilobytes
        long maxLogSpace = 0; //Work in kilobytes
        // A non-numeric module size from getMinDiskSpace surfaces here as a NumberFormatException,
        // which is wrapped into an InstallerException.
        try {
            minRequiredDiskSpace = InstallerUtilities.getMinDiskSpace(installerInstance, installPropertyFile);
            // The log size is divided by 1024 to convert it to kilobytes, and integer division
            // drops the remainder. For example, 10485760 bytes of logs is 10240 Kb. With modules
            // needing 500000 Kb, the check then requires 510240 Kb free.
            maxLogSpace = Logging.getMaxLogsSize() / 1024;
        } catch (Exception e) {
            throw new InstallerException("Exception while getting information " +
                    "about the required disk space", e);
        }

        if (freeSpace < (minRequiredDiskSpace + maxLogSpace)) {
            throw new InstallerException(
                    "Disk space verification failed. Not enough space to install. Total " +
                            "required space to is " + (minRequiredDiskSpace + maxLogSpace) +
                            " Kb. " + minRequiredDiskSpace + " Kb to install the required modules and " +
                            maxLogSpace + " Kb for log files. There are only " + freeSpace + " Kb on "
                            + volumeName);
        }
    }

    /**
     * @param installerInstance
     * @param installPropertyFile
     * @return the min value in Kb needed to install all the selected modules
     * @throws InstallerException
     */
    protected static long getMinDiskSpace(InstallerInstance installerInstance, String installPropertyFile)
            throws InstallerException {
        List<ModuleInstance> modules = installerInstance.getModuleInstances();
        long totalMinDiskSize = 0;
        PropertyManager pm;
        try {
            // The property manager is looked up by
            // InstallerProperties.getInstallPropertyFileName(), while installPropertyFile is used
            // only in the error message.
            pm = PropertyManager.getPropertyManager(InstallerProperties.getInstallPropertyFileName());
        } catch (CommonException ce) {
            throw new InstallerException(
                    "Could not load property file " + installPropertyFile, ce.getMessage());
        }

        for (ModuleInstance modInst : modules) {
            String moduleName = modInst.getName();

            // The key has the form MODULE.<moduleName>.disk_space, for example
            // MODULE.Foo.disk_space=2048 for 2048 Kb.
            String moduleDiskSpace = pm.getProperty(MODULE_PREFIX + "." + moduleName + "." + DISK_SPACE);

            // A missing or blank size counts as zero. A value with surrounding spaces passes this
            // test, but it is then parsed untrimmed.
            if (moduleDiskSpace != null && !moduleDiskSpace.trim().equals("")) {
                long numDiskSpace = Long.parseLong(moduleDiskSpace);
                totalMinDiskSize += numDiskSpace;
            }

        }
        return totalMinDiskSize;
    }

    /**
     * Generates a unique name for a file/directory to be created
     * in the temp (mv_install followed by a random number)
     *
     * @return String unique file name
     */
    public static String getTempFileName() {
        // The mask keeps the low 16 bits, so the suffix is between 0 and 65535, as in
        // mv_install4821. Two calls can return the same name.
        return TEMPDIRNAME + Integer.toString(rnd.nextInt() & 0xFFFF);
    }

    /**
     * @return the filename to the compability matrix to be checked.
     */
    public static String getCompMatrixFilePath() {
        String installScriptDir = InstallerImage.getImageLocation();
        String fileName = InstallerProperties.getProperty(InstallerProperties.COMP_MATRIX_PROP);


        // Without an image location, the configured name is returned as is and resolves against
        // the working directory.
        if (!StringUtils.isNullOrEmpty(installScriptDir)) {
            fileName = installScriptDir.concat(File.separator).concat(fileName);
            log.info("Loading compatibility matrix form file " + fileName);
        }

        return fileName;
    }

    /**
     * @return the path to the default interview question property file
     */
    public static String getInterviewTextDefaultPropFilePath() throws InstallerException {
        String installScriptDir = InstallerImage.getImageLocation();
        log.debug("installScriptDir=" + installScriptDir);
        String defaultPropFileName = InstallerProperties
                .getProperty(InstallerProperties.INTERVIEW_TEXT_DEFAULT_PROP_FILE);
        // Only the default interview text file is required. The custom and verify variants below
        // return null when their property is unset.
        if (StringUtils.isNullOrEmpty(defaultPropFileName)) {
            throw new InstallerException("Exception raised when loading interview questions properties files.",
                    "No default interview question propereties file could be found!");
        }

        if (!StringUtils.isNullOrEmpty(installScriptDir)) {
            defaultPropFileName = installScriptDir.concat(File.separator)
                    .concat(defaultPropFileName);
            log.info("Loading interview text properties file fromn directory:" +
                    defaultPropFileName);
        }

        return defaultPropFileName;
    }

    /**
     * @return the filename to the custom interview question text file
     */
    public static String getInterviewTextCustomPropFilePath() {
        String installScriptDir = InstallerImage.getImageLocation();
        String customPropFileName = InstallerProperties
                .getProperty(InstallerProperties.INTERVIEW_TEXT_CUSTOM_PROP_FILE);

        if (!StringUtils.isNullOrEmpty(customPropFileName) && !StringUtils.isNullOrEmpty(installScriptDir)) {
            customPropFileName = installScriptDir.concat(File.separator)
                    .concat(customPropFileName);
            log.info("Loading custom interview text properties file from directory:" +
                    customPropFileName);
        }
        return customPropFileName;
    }

    /**
     * @return the filename to the new interview question text file
     */
    public static String getInterviewTextVerifyPropFilePath() {
        String installScriptDir = InstallerImage.getImageLocation();
        String newPropFileName = InstallerProperties
                .getProperty(InstallerProperties.INTERVIEW_TEXT_VERIFY_PROP_FILE);

        if (!StringUtils.isNullOrEmpty(newPropFileName) && !StringUtils.isNullOrEmpty(installScriptDir)) {
            newPropFileName = installScriptDir.concat(File.separator)
                    .concat(newPropFileName);
            log.info("Loading custom interview text properties file from directory:" +
                    newPropFileName);
        }
        return newPropFileName;
    }

    /**
     * Find out if a target registry service exists on the selected schema
     *
     * @param installerInstance an installer instance
     * @return a boolean indicating if a target registry service has already
     *         been installed on the selected schema.
     */
    public static boolean checkTRSInstalled(InstallerInstance installerInstance)
            throws InstallerException {
        Map<String, String> dbProperties = getConnectionProperties(installerInstance,
                InstallerUtilities.MARKVIEW_CONNECTION_ID);
        Connection conn = null;
        boolean isTRSInstalled;

        // The connection is built from the MarkViewDBConn resource, which must pass the same
        // checks as in getConnectionProperties.
        DbResource resource = DbResource.createDbResource(InstallerUtilities.MARKVIEW_CONNECTION_ID,
                dbProperties);
        conn = resource.createConnection();
        isTRSInstalled = TargetRegistryTool.isTRSInstalled(conn);
        return isTRSInstalled;
    }

    /**
     * Verify if a module should be considered based on the module attribute spec.
     * The spec is a set of attributes used to restrict the cases when the module is installed
     * based on products selected by the user, erp, or whether the installation is an upgrade only
     * or an install only.
     *
     * @param forProducts     list of products, this module can be included for
     * @param forErps         list of erp, this module can be included for
     * @param forUpgradeOnly  boolean indicating if this module should be considered
     *                        only for upgrade cases.
     * @param forInstallOnly  boolean indicating if this module should be considered
     *                        only for install cases.
     * @param forDBComponents boolean indicating if this is a modules with DB Components, which
     *                        will only be included if the 'Standard Full Install' option is selected.
     * @param instInstance    installer instance, containing the products, erp, and installation type
     *                        selected by the user.
     * @param module          the module
     * @param forAppServers   array of lists, containing the supported appServers to be considered
     * @return true if this module should be considered
     */
    protected static boolean verifyIncludeConditions(List<String> forProducts,
                                                     List<String> forErps, boolean forUpgradeOnly, boolean forInstallOnly,
                                                     boolean forDBComponents,
                                                     InstallerInstance instInstance,
                                                     ModuleInstance module,
                                                     List<List> forAppServers) {
        boolean include = false;

        List<Product> productsToInstall = instInstance.getProducts();
        List<String> productNamesToInstall = new ArrayList<String>();
        for (Product product : productsToInstall) {
            productNamesToInstall.add(product.getName());
        }
        String erp = instInstance.getErp();
        boolean installDBComponents = instInstance.installDBComponents();
        String modAction = module.getAction();


        // A module with no product, ERP or DB-component restriction is always considered.
        // Otherwise the product, ERP and DB-component conditions are alternatives, and any one
        // that matches includes it.
        if (forProducts.isEmpty() && forErps.isEmpty() && !forDBComponents) {
            include = true; //Consider this module
        }

        if (!include) {
            for (String name : forProducts) {
                if (productNamesToInstall.contains(name)) {
                    include = true;
                    break;
                }
            }
        }
        if (!include && !forErps.isEmpty()) {
            include = forErps.contains(erp);
        }

        if (!include && forDBComponents) {
            include = installDBComponents;
        }

        // The upgrade-only and install-only checks apply only after one of those conditions
        // matched. If both flags are set, upgrade-only wins and install-only is never checked.
        if (include && forUpgradeOnly) {
            include = modAction.equals("upgrade");
        } else if (include && forInstallOnly) {
            include = modAction.equals("install");
        }

        // The app-server filter passes when every list in forAppServers is empty or when at least
        // one non-empty list contains the selected app server. An empty list leaves include
        // unchanged, and a non-matching list sets it to false until a later list matches.
        if (include && (forAppServers != null) && !forAppServers.isEmpty()) {
            for (List apps : forAppServers) {
                if (!apps.isEmpty()) {
                    include = apps.contains(instInstance.getAppServerType());
                    log.debug("set include=" + include);
                }
                if (include) {
                    log.debug("Resource or dependency will be used because " + instInstance.getAppServerType() +
                            " is contained within forAppServers array");

                    break;
                }
            }
        }

        log.debug("include=" + include);
        return include;
    }

    /**
     * Update the target registry with appropriate properties
     *
     * @param installerInstance installerInstance
     * @param trManager         Target registry manager
     * @throws InstallerException
     */
    public static void updateTargetRegistry(InstallerInstance installerInstance, TargetRegistryManager trManager)
            throws InstallerException {
        //Prepare the target registry.
        Map<String, Resource> resourcesMap = installerInstance.getResources();
        Collection<Resource> resourcesSet = resourcesMap.values();
        // All resources of the instance are passed on, not only those bound to dependencies.
        log.debug("Updating resources in target registry");
        trManager.updateResources(resourcesSet);
    }

    /**
     * return the absolute file name for the TRS file in the given directory
     */
    public static String getAbsoluteTRSFileName(String targetDir) {
        // The name is appended without normalising, so a targetDir ending in a separator produces
        // a doubled separator.
        return targetDir + File.separator + "target_registry_service.properties";
    }

    /**
     * Sets the default value for the target registry.
     * <p/>
     * Finds out where the question components map exists in the target registry,
     * and if a value is found under one of the components, use this value in the corresponding
     * interaction question (if available in the installer image).
     * <p/>
     * This has the effect of removing the specified interactive component from it the interploation
     * phase of the interview as it is handled as an answered interaction question.
     *
     * @param interviewQuestions all available questions in Markview
     * @param targetRegistry     pointer to the target registry instance
     */
    public static void setDefaultValues(Map<String, Resource> interviewQuestions,
                                        TargetRegistry targetRegistry) {
        // Each value found here becomes a component default in the question metadata, which is
        // then handled as an already answered question.
        for (Map.Entry<String, Resource> entry : interviewQuestions.entrySet()) {
            String questionName = entry.getKey();

            Resource interviewQuestion = entry.getValue();
            Map<String, ComponentMetadata> componentsMap = interviewQuestion.getComponentsMetadata();

            for (Map.Entry<String, ComponentMetadata> componentEntry : componentsMap.entrySet()) {
                String compName = componentEntry.getKey();
                ComponentMetadata compMeta = componentEntry.getValue();
                String targetRegPropName = "";

                // interviewQuestion is declared as Resource, so every non-null value gets the
                // RESOURCE prefix. For question MarkViewDBConn and component host, the key is
                // RESOURCE.MarkViewDBConn.host.
                if (Resource.class.isInstance(interviewQuestion)) {
                    targetRegPropName = targetRegPropName.concat("RESOURCE").concat(".");
                }

                targetRegPropName = targetRegPropName.concat(questionName).concat(".");
                targetRegPropName = targetRegPropName.concat(compName);
                String compValueObj = targetRegistry.getProperty(targetRegPropName);

                // A missing or empty registry value leaves the component's existing default
                // untouched.
                if (compValueObj != null) {
                    String compValue = compValueObj;
                    if (!("".equals(compValue))) {
                        compMeta.setDefaultValue(compValue);
                    }
                }
            }
        }
    }


    /**
     * Determines if the specified module is part of the installer modules.
     *
     * @param modName      Name of the module to lookup
     * @param modVersion   Version of the module to lookup
     * @param instInstance Instance of the InstallerInstance
     * @return true if the specified module is part of the installer modules, false otherwise
     */
    protected static boolean isModuleInProduct(String modName, String modVersion,
                                               InstallerInstance instInstance) {
        List<Product> products = instInstance.getProducts();

        for (Product prod : products) {
            List<String> versionList = prod.getVersionList(modName);

            // A null version list means the product does not contain the module. Versions must
            // match as exact strings.
            if (versionList != null) {
                if (versionList.contains(modVersion)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets the installationType answer.
     */
    protected static InstallerException setInstallationTypeAnswer(InstallerInstance instance,
                                                                  Map<String, InterviewQuestion> interviewAnswers,
                                                                  boolean display)
            throws InstallerException {
        SimpleQuestion q = (SimpleQuestion) interviewAnswers.get("InstallationType");

        // In silent mode the InstallationType question is ignored and DB components are always
        // installed.
        if (!display) {
            //set the default 'Standard Full Install' value
            instance.setInstallDBComponents(true);
        } else {

            if (q == null) {
                InstallerException ie = new InstallerException("Missing interview question.",
                        "Could not find question InstallationType after running the preliminary interview");
                return ie;
            }
            String installationTypeAns = q.getAnswer();

            if (StringUtils.isNullOrEmpty(installationTypeAns)) {
                InstallerException ie = new InstallerException("Missing interview answer",
                        "Could not find answer for question InstallationType");
                return ie;
            }

            log.debug(" installationTypeAns=" + installationTypeAns);
            // Only the exact answer Standard Full Install turns DB components on. Any other
            // non-empty answer turns them off.
            instance.setInstallDBComponents(installationTypeAns.equals("Standard Full Install"));
        }

        return null;
    }

    /**
     * Sets the AppServerType answer.
     */
    protected static InstallerException setAppServerTypeAnswer(InstallerInstance instance,
                                                               Map<String, InterviewQuestion> interviewAnswers,
                                                               boolean display)
            throws InstallerException {
        SimpleQuestion q = (SimpleQuestion) interviewAnswers.get("AppServerType");

        // In silent mode the AppServerType question is ignored and the app server is always
        // WebLogic.
        if (!display) {
            // for silent mode and modules, default to 'WebLogic'
            instance.setAppServerType("WebLogic");
        } else {

            if (q == null) {
                InstallerException ie = new InstallerException("Missing interview question.",
                        "Could not find question AppServerType after running the preliminary interview");
                return ie;
            }
            String appServerType = q.getAnswer();

            if (StringUtils.isNullOrEmpty(appServerType)) {
                InstallerException ie = new InstallerException("Missing interview answer",
                        "Could not find answer for question AppServerType");
                return ie;
            }
            instance.setAppServerType(appServerType);
        }

        return null;
    }

    /**
     * Sets the ERP type answer.
     *
     * @throws InstallerException
     */
    protected static InstallerException setErpTypeAnswer(InstallerInstance instance,
                                                         Map<String, InterviewQuestion> interviewAnswers,
                                                         boolean display)
            throws InstallerException {
        // In silent mode the ERP is left as already set on the instance.
        if (display) {
            SimpleQuestion q = (SimpleQuestion) interviewAnswers.get("ErpType");

            if (q == null) {
                return new InstallerException("Missing interview question.",
                        "Could not find question ErpType after running the preliminary interview");
            }

            String erpType = q.getAnswer();
            if (StringUtils.isNullOrEmpty(erpType)) {
                return new InstallerException("Missing interview answer",
                        "Could not find answer for question ErpType");
            }

            instance.setErp(erpType);
        }

        return null;
    }

    /**
     * Sets the Install Directory type answer.
     *
     * @throws InstallerException
     */
    protected static InstallerException setInstallDirectoryAnswer(InstallerInstance instance,
                                                                  Map<String, InterviewQuestion> interviewAnswers,
                                                                  boolean display)
            throws InstallerException {
        SimpleQuestion q = (SimpleQuestion) interviewAnswers.get("InstallDirectory");

        // Unlike the other answers, the install directory is required in silent mode as well.
        if (q == null) {
            InstallerException ie =
                    new InstallerException("Missing interview question.",
                            "Could not find question InstallDirectory after running the preliminary interview");
            return ie;
        }

        String targetDirectory = q.getAnswer();
        if (StringUtils.isNullOrEmpty(targetDirectory)) {
            InstallerException ie = new InstallerException("Missing interview answer",
                    "Could not find answer for question InstallDirectory");
            return ie;
        }

        log.debug("setting target dirctory to " + targetDirectory);
        instance.setTargetDirectory(targetDirectory);
        return null;
    }

    /**
     * Sets the answer for the products to be installed.
     *
     * @param instance         Installer instance to update
     * @param interviewAnswers Answers to the interview.
     * @param display          Denotes if the run is silent.
     * @return an exception, if invalid.
     */
    protected static InstallerException setProductsAnswer(InstallerInstance instance,
                                                          InstallerImage installerImage,
                                                          Map<String, InterviewQuestion> interviewAnswers,
                                                          boolean display)
            throws InstallerException {
        // Silent runs and hotfix images install every product in the image, and the
        // SelectedProducts answer is not read.
        if (!display || installerImage.isHotfix()) {
            instance.setProducts(installerImage.getProducts()); //default to everything
        } else {
            QuestionWithMultipleAnswers q = (QuestionWithMultipleAnswers)
                    interviewAnswers.get("SelectedProducts");
            if (q == null) {
                InstallerException ie =
                        new InstallerException("Missing interview question.",
                                "Could not find question SelectedProducts " +
                                        "after running the preliminary interview");
                return ie;
            }
            List<String> productsToInstall = q.getAnswers(); //from interactive mode: of the form "Product version"
            if (productsToInstall == null || productsToInstall.isEmpty()) {
                InstallerException ie =
                        new InstallerException("Missing interview answer",
                                "No products were selected to be installed. " +
                                        "See the answer for SelectedProducts");
                return ie;
            }

            // The answers must equal a product display name exactly. An answer with no match adds
            // null to the returned list.
            List<Product> products = getProductsFromDisplayNameAndVersion(productsToInstall, installerImage);

            instance.setProducts(products);
        }

        return null;
    }

    /**
     * Given a list of [productName version], find the associated products
     * in the installer image
     * @param productsDisplayAndVersion array of productName  version
     * @param installerImage hook into installer image
     * @return list of products
     */
    protected static List<Product> getProductsFromDisplayNameAndVersion(List<String> productsDisplayAndVersion, InstallerImage installerImage) {
        List<Product> prod = new ArrayList<Product>();
        List<Product> products = installerImage.getProducts();
        Map<String, Product> prodDisplayToProdMap = new HashMap<String, Product>();
        for (Product product : products) {
            // When two products share a display name, the later one in the image replaces the
            // earlier one.
            prodDisplayToProdMap.put(product.getDisplayName(), product);
        }
        for (String prodDisplayName : productsDisplayAndVersion) {
            prod.add(prodDisplayToProdMap.get(prodDisplayName));
        }
        return prod;
    }

    /**
     * Converts a list of module instances to a map of key -> Module name, value -> Module instance.
     *
     * @param mis List of module instances.
     * @return Module instance list mapped to each module name.
     */
    public static Map<String, ModuleInstance> getModuleInstanceMap(List<ModuleInstance> mis) {
        // A LinkedHashMap keeps the list order. A repeated module name keeps its first position
        // but maps to the last instance, and a null list gives an empty map.
        Map<String, ModuleInstance> modules = new LinkedHashMap<String, ModuleInstance>();

        if (mis != null) {
            for (ModuleInstance mi : mis) {
                modules.put(mi.getName(), mi);
            }
        }

        return modules;
    }

    /**
     * Returns the given module actions, or an empty list if there are none.
     *
     * @return list of the module actions.
     */
    public static List<ModuleAction> setupModuleActions(List<ModuleAction> ma) {

        log.debug("Loading modules to install");

        // This never returns null. A null or empty input yields a new, empty, mutable list.
        if (ma == null || ma.isEmpty()) {
            log.warn("No modules need to be installed or updated.");
            List<ModuleAction> moduleActions = new ArrayList<ModuleAction>();
            return moduleActions;
        } else {
            return ma;
        }
    }

    /**
     * Filter the dependencies that will be required by the products to install.
     *
     * @param installerInstance the installer instance
     * @return a list of dependencies needed for the products to install.
     */
    public static List<EnvDependency> filterDependencies(InstallerInstance installerInstance) {
        List<Product> productsToInstall = installerInstance.getProducts();
        Map<String, ModuleInstance> modules = getModuleInstanceMap(installerInstance.getModuleInstances());

        //Ensure that only the distinct dependencies are included; the secondary ones are verified last.
        Set<EnvDependency> requiredDeps = new LinkedHashSet<EnvDependency>();
        Set<EnvDependency> secondaryDeps = new LinkedHashSet<EnvDependency>();

        for (Product product : productsToInstall) {
            //The upgrade-only and install-only dependencies follow the actions on the product's modules.
            Set<String> actions = new HashSet<String>();
            for (String moduleName : product.getDistinctModuleNames()) {
                if (modules.containsKey(moduleName)) {
                    actions.add(modules.get(moduleName).getAction());
                }
            }
            for (EnvDependency dep : product.getEnvDeps()) {
                if ((dep.isForUpgradeOnly() && !actions.contains(ModuleInstance.Action.UPGRADE))
                        || (dep.isForInstallOnly() && !actions.contains(ModuleInstance.Action.INSTALL))) {
                    continue;
                }
                (dep.isSecondaryDependency() ? secondaryDeps : requiredDeps).add(dep);
            }
        }
        // addAll skips secondary dependencies that are already among the required ones, so each
        // appears only once.
        requiredDeps.addAll(secondaryDeps);

        return new ArrayList<EnvDependency>(requiredDeps);
    }

    /**
     * For each dependency associate its resource based on the instance's resources only if one needs to be paired;
     * if no corresponding resource is found for a given dependency, the dependency is marked for removal;
     * if a dependency defines a list of dependent resources, then all resources need to be declared before dependencies are selected.
     * At the end of this method, all selected dependencies should be identified with their resources (if they have a corresponding resource declared).
     *
     * @param installerInstance InstallerInstance containing relevant information.
     * @return the list of {@link EnvDependency}s which should *not* be added to the imager
     *         because their associated resources was not declared or dependent resources could not be specified.
     * @throws InstallerException
     */
    public static List<EnvDependency> assignResourcesToDependencies(InstallerInstance installerInstance)
            throws InstallerException {
        List<Product> products = installerInstance.getProducts();
        Map<String, Resource> resources = installerInstance.getResources();
        List<EnvDependency> requiredDeps = installerInstance.getDependencies();
        List<EnvDependency> envDepsToRemove = new ArrayList<EnvDependency>();

        // The ERP and app server are read for each dependency, but they come from the instance and
        // are the same on every pass.
        for (EnvDependency envDep : requiredDeps) {
            String resourceId = envDep.getResourceId();
            String theErp = installerInstance.getErp();
            String theAppServer = installerInstance.getAppServerType();

            //only check for a dependency where specifies that it needs a resource
            if (!StringUtils.isNullOrEmpty(resourceId)) {
                if (resources.containsKey(resourceId)) {
                    Resource resource = resources.get(resourceId);

                    //assign to it the resource and add it to the list
                    boolean include = false;

                    // When a dependency lists dependent resources, all of them must be declared,
                    // or the dependency goes into the removal list. When they are all declared,
                    // the ERP, app-server and product restrictions are not checked at all.
                    if (!envDep.getDependentResources().isEmpty()) {
                        if (dependentResourcesAreDefined(envDep.getDependentResources(), resources)) {
                            include = true;
                        } else {
                            StringBuffer dependentResources = new StringBuffer();
                            List<String> dependentResourcesList = envDep.getDependentResources();

                            for (String res : dependentResourcesList) {
                                dependentResources.append(res + ",");
                            }

                            log.info("One or more of the dependent resource(s) " + "{" + dependentResources.toString() + "}" +
                                    " needed to verify env dependency '" + envDep.getType() + "' are not defined; " +
                                    "removing env dependency '" + envDep.getType() + "' from " +
                                    "environmental dependency list.");
                            envDepsToRemove.add(envDep);
                            continue;
                        }
                    } else if (!include && envDep.getForERPs().isEmpty() && envDep.getForAppServer().isEmpty() && envDep.getForProducts().isEmpty()) {
                        include = true;
                    } else if (!include && !envDep.getForERPs().isEmpty() && !StringUtils.isNullOrEmpty(theErp) && envDep.getForERPs().contains(theErp)) {
                        include = true;
                    } else if (!include && !envDep.getForAppServer().isEmpty() && !StringUtils.isNullOrEmpty(theAppServer) && envDep.getForAppServer().contains(theAppServer)) {
                        include = true;
                    } else if (!include && !envDep.getForProducts().isEmpty()) {
                        for (Product p : products) {
                            if (envDep.getForProducts().contains(p.getName())) {
                                include = true;
                                break;
                            }
                        }
                    }

                    if (include) {
                        envDep.setResource(resource);
                    }
                } else {
                    log.info("Resource with ID '" + resourceId + "' referenced from within env dependency '" + envDep.getType() + "'" +
                            " is not defined; removing env dependency '" + envDep.getType() + "' from " +
                            "environmental dependency list.");
                    envDepsToRemove.add(envDep);
                }
            }
        }

        return envDepsToRemove;
    }

    public static boolean dependentResourcesAreDefined(List<String> dependentResourceNames, Map<String, Resource> declaredResources) {
        boolean resourcesExist = true;

        for (String dependentResourceName : dependentResourceNames) {
            if (!declaredResources.containsKey(dependentResourceName)) {
                resourcesExist = false;
                break;
            }
        }

        return resourcesExist;
    }

    /**
     * Exits the program with the given exit message.
     *
     * @param reason Exit message
     */
    static void terminate(String reason) {
        InstallerUtilities.terminate(reason, 0);
    }

    /**
     * Exits the program with the given exit message and error code
     *
     * @param reason   Exit message
     * @param exitCode the error code to exit with
     */
    static void terminate(String reason, int exitCode) {
        log.info("Exiting: " + reason
                + ", Exit code: " + String.valueOf(exitCode));

        // A reason of Error, in any letter case, forces exit code 1 whatever code was passed.
        if ("Error".equalsIgnoreCase(reason)) {
            exitCode = 1;
        }

        log.info("Exit code was changed to 1, actually value is " + String.valueOf(exitCode));
        // System.exit does not return, so no code after a terminate call runs.
        System.exit(exitCode);
    }

    /**
     * Create the target installation area - if it does not exist
     * Also changes log directory to be targetDirectory/log based on the passed in argument "targetDirectory"
     *
     * @param targetDirectory
     * @return a boolean indicating if the directory was created.
     * @throws InstallerException
     */
    static boolean createInstallationTarget(String targetDirectory) throws InstallerException {
        boolean createdDir = false;

        File targetDirFile = new File(targetDirectory);

        if (!targetDirFile.exists()) {
            // mkdir creates only the last path element, so the parent directory must already
            // exist. An existing target is reused and false is returned.
            createdDir = targetDirFile.mkdir();

            if (!createdDir) {
                throw new InstallerException("Installer exception",
                        "Could not create target directory " + targetDirectory);
            }

        }

        //Changing the log directory may throw runtime exceptions, which are logged and rethrown
        try {
            String logDir = targetDirectory.concat(File.separator).concat("log");
            File logDirectory;
            logDirectory = new File(logDir);
            // The result of mkdir is ignored, so an existing log directory is fine. Logging is
            // redirected to targetDirectory/log even when the target already existed.
            logDirectory.mkdir();
            Logging.changeLogDirectory(logDir);

        } catch (RuntimeException re) {
            log.error("Error while changing the log directory ", re);
            throw re;

        }

        return createdDir;
    }

}
