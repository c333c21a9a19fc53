/*
 * Drives one installer run from start to end: it reads the arguments, loads the installer image,
 * the compatibility matrix and the interview text, runs a chain of interviews, and loads a target
 * registry either from a local properties file or through a Target Registry Service. It then works
 * out module actions with DependencyAlgo, builds the module and resource model, verifies
 * environment dependencies, and runs the pre-install, per-module and post-install Ant
 * instructions, recording each module in the registry. Subclasses supply the interview stages and
 * the per-type module logic through the abstract methods. State is shared through fields such as
 * currentInterview, targetRegistryManager, preliminaryResources, moduleActions and several flags,
 * so calls must follow the order in runInstaller. setArgs runs before runInstaller, and
 * runInstaller always ends in finishInstall.
 */
package com.selneren.installer;

import com.selneren.common.ant.LoggingListener;
import com.selneren.common.db.Gencomp;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.envdependency.EnvDependency;
import com.selneren.installer.envdependency.EnvDependencyFactory;
import com.selneren.installer.matrix.CompatibilityMatrix;
import com.selneren.installer.matrix.DependencyAlgo;
import com.selneren.installer.matrix.InstallerDependencyException;
import com.selneren.installer.matrix.ModuleAction;
import com.selneren.installer.matrix.constants.InstallAction;
import com.selneren.installer.resource.JBossAppServer;
import com.selneren.installer.resource.NetWeaverAppServer;
import com.selneren.installer.resource.OracleAppServer;
import com.selneren.installer.resource.Resource;
import com.selneren.installer.resource.WebLogicAppServer;
import com.selneren.installer.resource.WebSphereAppServer;
import com.selneren.installer.tools.Module;
import com.selneren.installer.tools.TargetRegistryTool;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.tools.ant.BuildEvent;

/**
 * Contains session data related to the current installation state. Holds the
 * set of modules, dependencies and resources of the installation.
 */
public abstract class InstallerType {

	public static final String SAX_BUILDER_CLASS = "com.bluecast.xml.Piccolo";

    // This section contains messages related to missing foreign keys that can be used for error handling
    // in the UI or other purposes.
	public static final String FOREIGN_KEY_MISSING_ERROR_BASE = 
	        "Because some dependent data was missing from the database, "
	        + "{0} rows were not updated. ";
    /**
     * Full user-facing text: the base sentence plus guidance on finding the matching log entries.
     * TerminatingListener.messageLogged matches build messages against the unformatted base text,
     * placeholder included, and reads a bracketed count from the end of any message that starts
     * with it.
     */
    public static final String FOREIGN_KEY_MISSING_ERROR_FMT = 	        
        FOREIGN_KEY_MISSING_ERROR_BASE
	        + "Search the installer log files for messages containing 'Foreign key seed data missing for table' to "
            + "determine which tables could not be updated. Contact your MarkView System Consultant to determine "
            + "if the data was removed as part of a customization and, if necessary, for information about "
            + "what to do next.";

    /**
     * Build messages that start with this prefix are forwarded to the interview console with the
     * prefix removed, so a message "DISPLAY:Copying" is shown as "Copying".
     */
    public static final String DISPLAY_TO_CONSOLE = "DISPLAY:";

    /**
     * setArgs accepts "silent" or "-silent" in any case and then switches mode away from UI_MODE;
     * mode is later handed to InterviewFactory for every interview stage.
     */
    private static final String SILENT_MODE = "silent";
    private static final String INSTALL_SCRIPT_NAME = "install_script=";
    /**
     * Only in this mode does setTertiaryInterviewAnswers build and run an interview; in silent
     * mode that stage does nothing.
     */
    private static final String UI_MODE = "UI";

    /**
     * Messages thrown by setServiceUrl, for a null resource map and for a map with none of the
     * known app server keys.
     */
    private static final String TRS_ERROR_1 = "The Map supplied while creating the Target Registry Service URL was null.";
    private static final String TRS_ERROR_2 = "The Target Registry Service requires at least one Application Server to be specified.";
    /**
     * Wraps any SQLException raised while install() runs Gencomp against the database connection.
     */
    private static final String GENCOMP_ERROR_1 = "Error while recompiling database objects.";
    
    private static final Log log = Logging.getLog(InstallerType.class);
    /**
     * Computed once when the class is loaded, as 14 digits from year down to second, so every call
     * to getInstallDateStamp in one JVM run returns the same stamp.
     */
    private static final String date;
    
    static {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date currentTime = new Date(System.currentTimeMillis());
        date = formatter.format(currentTime);
    }

    protected String INSTALL_ACTION = "install";
    protected String VERIFY_ACTION  = "verify";
    /**
     * Argument prefixes that setArgs strips before storing the rest, so "temp_dir=work" sets
     * tempDir to "work". Prefix matching is case-sensitive, unlike the silent keyword.
     */
    protected String TEMP_DIR = "temp_dir=";
    protected String INSTALLER_IMAGE_DIR = "installer_image_dir=";
    
    /** Session properties */
    protected Properties interviewTextProps        = new Properties();
    /**
     * Set to true only at the end of a successful loadInterviewTextProps; until then
     * getInterviewTextProps throws and canDisplayUI returns false.
     */
    protected boolean    isInterviewTextPropsReady = false;

    protected InstallerImage       installerImage;
    protected InstallerInstance    installerInstance;
    protected TargetRegistryManager targetRegistryManager;
    protected CompatibilityMatrix  compatibilityMatrix;
    /**
     * Null until setModuleActions runs; each call builds a new list, so the second call in
     * runInstaller replaces the first result entirely.
     */
    protected List<ModuleAction>         moduleActions;

    /**
     * Reset to UI_MODE at the start of setArgs and changed only by the silent argument.
     */
    protected String mode;
    /**
     * Defaults to a generated name under java.io.tmpdir and can be replaced by a temp_dir=
     * argument; runInstaller hands it to installerInstance before the image is loaded.
     */
    protected String tempDir;
    /**
     * The lock file lives directly in the system temp directory, not in tempDir, so two runs given
     * different temp_dir= values still find the same lock file.
     */
    protected String lockTempDir;
    /**
     * Assigned first by createTempFiles when it makes the temp directory, and later by the result
     * of InstallerUtilities.createInstallationTarget; finishInstall reads whatever value was set
     * last to decide whether to delete tempDirFile.
     */
    boolean createdDir              = false;
    /**
     * True only when this run created the lock file itself, so finishInstall never deletes a lock
     * file that belongs to another running installer.
     */
    boolean lockDir                 = false;
    String  lockFileName            = "lock_installer";
    File    lockFile;
    File    tempDirFile;
    protected String installerImageDir;
    /**
     * Set in runInstaller from the omit-dependency-validation property; when true, verify is not
     * called and installation goes ahead without dependency checks.
     */
    protected boolean skipDepVerification = false;
    /**
     * Replaced at each interview stage; most stages hide the previous interview first. verify,
     * install, runModuleInstructions and TerminatingListener use it without a null check, so an
     * interview must already exist when they run.
     */
    protected Interview currentInterview = null;
    /**
     * Collects one message per failed dependency in verify; runInstaller puts the whole text into
     * the exception it throws when verification fails.
     */
    protected StringBuffer failureMessage = new StringBuffer();
    protected boolean isAborted = false;
    /**
     * Summed by TerminatingListener.messageLogged across all instruction runs and handed to the
     * final interview stage.
     */
    protected int foreignKeysMissing = 0;
    /**
     * Starts true; cleared when the main DBConn resource is missing or when the local registry
     * path is taken, and it gates the schema scan by runTargetRegistryTool.
     */
    protected boolean runTart = true;
    /**
     * Set only when an AnalyticsDBConn resource exists; adds that connection to the resources that
     * runTargetRegistryTool scans.
     */
    protected boolean runTartAdvisor = false;
    protected boolean exitedWithError = false;
    /**
     * Resources answered in the preliminary resource interview, keyed by resource name. install()
     * and verify() swap these objects in for same-named resources elsewhere, so the answers given
     * early are the ones used at install time.
     */
    protected Map<String, Resource> preliminaryResources = new HashMap<String, Resource>();
    /**
     * True until a registry has been loaded from the service properties file or a service location
     * interview has completed; while true, runInstaller may still ask the user for the service
     * location.
     */
    protected boolean checkTRSRunning = true;
    /**
     * Becomes true once the service properties file has been found, and is then passed on to later
     * getTargetRegistryManager calls for the plain registry file.
     */
    protected boolean isService = false;
    /**
     * These four flags are overwritten by loadInstallerImage from the image loader and are passed
     * to the preliminary interview to choose which questions appear.
     */
    protected boolean displayErp = false;
    protected boolean displayProducts = true;
    protected boolean displayInstallType = true;
    protected boolean displayAppServer = true;
    /**
     * Chooses between https and http in getHttpString, and so the scheme of the service URL built
     * by setServiceUrl.
     */
    protected boolean ssl = false;
    protected boolean useTrs = true;
    
    /**
     * Holds the message of the exception caught in runInstaller or finishInstall, and is shown by
     * the final interview when the run failed.
     */
    protected String errorMsg = "";

	/**
	 * Create and initialize an instance
	 */
	public InstallerType() {
        // For a temp root T and a generated name N this gives T, the file separator, then N. The
        // image directory defaults to the parent of the working directory, so a run started in a
        // subdirectory of the image finds the image root without an argument.
        tempDir         = System.getProperty("java.io.tmpdir").concat(File.separator).concat(InstallerUtilities.getTempFileName());
        lockTempDir     = System.getProperty("java.io.tmpdir");
		installerImageDir = new File(System.getProperty("user.dir")).getParent();
		installerImage = new InstallerImage();
		installerInstance = new InstallerInstance();
	}

	/**
	 * setArgs stores the text after this prefix in interviewFileName.
	 */
	protected String INTERVIEW_FILE_NAME = "interview_file=";
	
	/**
	 * Returns the display formatted timestamp which is the start of the installer run.
	 * 
	 * @return timestamp
	 */
    public static String getInstallDateStamp() {
        return date;
    }
    
    public boolean getSSL() {
        return ssl;
    }

    public void setSSL(boolean value) {
        ssl = value;
    }

    /**
     * Retrieves the loaded interview text properties.
     *
     * @return  Properties  Loaded interview text properties.
     *
     * @throws InstallerException if interview text properties are not yet loaded.
     */
	public Properties getInterviewTextProps() throws InstallerException {
		// Callers must run loadInterviewTextProps first; every interview stage that calls this
		// before then fails with this exception.
		if(getIsInterviewTextPropsReady()) {
			return interviewTextProps;
		} else {
            throw new InstallerException("Exception raised when loading interview questions properties files.",
                                         " The properties have not yet been loaded!");
        }
	}

    public boolean canDisplayUI() {
        // finishInstall uses this to decide whether to show the final interview, so a run that
        // fails before the text properties are loaded ends without a final screen.
        return getIsInterviewTextPropsReady() && currentInterview != null && currentInterview.hasUI();
    }

    public boolean isVerifyOnly() {
        return this.installerInstance.isVerifyOnly();
    }

	/**
	 * Loads the installer image to be installed
	 */
	void loadInstallerImage(String topLevelScriptFile) throws InstallerException {
		//set the value of the file location once
        installerImage.setImageLocation(installerImageDir);
        // The loader fills installerImage from the top-level script, so setImageLocation has to
        // come first; the copies below then move image attributes into installerInstance, where
        // setModuleActions, verify and setResources read them.
        InstallerImageLoader iml = new InstallerImageLoader(installerImage);
        iml.load(topLevelScriptFile);
        this.installerInstance.setServicePack(installerImage.isServicePack());
        this.installerInstance.setHotfix(installerImage.isHotfix());
        this.installerInstance.setPreInstallInstructions(installerImage.getPreInstallInstructions());
        this.installerInstance.setPostInstallInstructions(installerImage.getPostInstallInstructions());
        // Display flags and the service settings come from the loader, not the image, and
        // overwrite the defaults set on the fields.
        this.displayProducts = iml.isProductsDisplay();
        this.displayInstallType = iml.isInstallTypeDisplay();
        this.displayErp = iml.isErpDisplay();
        this.displayAppServer = iml.isAppServerTypeDisplay();
        // Feeds the first isNeedLegacyTRS decision in runInstaller.
        this.legacyTRS = iml.isLegacyTRS();
        this.installerInstance.setErp(installerImage.getERP());
        this.useTrs = iml.isUseTrs();
	}

    public InstallerImage getInstallerImage() {
        return this.installerImage; 
    }
	
	void loadCompatibilityMatrix() throws InstallerException {
		// The matrix is built once per run here and passed to DependencyAlgo on each
		// setModuleActions call.
		String compDir = InstallerUtilities.getCompMatrixFilePath();
		compatibilityMatrix = new CompatibilityMatrix(compDir);
	}

    public CompatibilityMatrix getCompatibilityMatrix() {
        return compatibilityMatrix;
    }

    public boolean isSkipDepVerification() {
        return skipDepVerification;
    }

    public void setAborted(boolean isAborted) {
        this.isAborted = isAborted;
    }

    public void setIsInterviewTextPropsReady(boolean value) {
        isInterviewTextPropsReady = value;
    }
    
    public boolean getIsInterviewTextPropsReady() {
        return isInterviewTextPropsReady;
    }

    public boolean exitedWithError() {
        return exitedWithError;
    }
    
    public String getErrorMessage() {
        return errorMsg;
    }
    
	/**
	 * Runs the interview that asks for the Target Registry Service location.
	 *
	 * @param	mode   The installer mode to use.
	 *
	 * @return	Map	The answered interview questions.
	 */
	Map<String, InterviewQuestion> getTargetRegistryServiceAnswers(String mode, InstallerImage im, Properties interviewTextProps) throws InstallerException {

		log.debug("Getting interview for mode " + mode);
		
    	// A new interview is created for each call, and the questions are sorted by sequence
    	// number so they are asked in a fixed order whatever the map order was.
    	currentInterview = InterviewFactory.getInterview(mode);
    	currentInterview.setInstaller(this);
		
        Map<String, InterviewQuestion> interviewQuestions = new InterviewQuestionsLoader().getTargetRegistryServiceQuestion(im, interviewTextProps);
        List<InterviewQuestion> questions = new ArrayList<InterviewQuestion>(interviewQuestions.values());
        Collections.sort(questions, QuestionSequenceComparator.getInstance());
        currentInterview.loadQuestions(questions);

		// The result is keyed by question name; loadTRSAnswers reads the "TRSLocation" entry from
		// it.
		return (Map<String, InterviewQuestion>) currentInterview.executeInterview();
	}

    public TargetRegistry getTargetRegistry() {
        // Requires that one of the load methods has already set targetRegistryManager.
        return targetRegistryManager.getTargetRegistry(); 
    }

    public TargetRegistryManager loadTargetRegistryLocal(InstallerInstance installerInstance)
    throws InstallerException {
        return loadTargetRegistry(installerInstance, null, true);
    }

    public TargetRegistryManager loadTargetRegistry(InstallerInstance installerInstance)
    throws InstallerException {
        return loadTargetRegistry(installerInstance, null, false);
    }
    
    public TargetRegistryManager loadTargetRegistry(InstallerInstance installerInstance, Map<String, String> properties, boolean loadLocal)
    throws InstallerException {
        // The service properties file name is derived from the target directory; its existence
        // chooses between the two branches below.
        String targetDirectory = installerInstance.getTargetDirectory();
    	String fileName = InstallerUtilities.getAbsoluteTRSFileName(targetDirectory);

        File mvtrs = new File(fileName); 
            // Use the Target Registry Service when its properties file exists.
            if(useTrs && mvtrs.exists()) {
                isService = true;
                if (loadLocal) {
                    // Local mode reads the service properties file without a URL and marks the
                    // manager deprecated, so the first updateTargetRegistry call later pushes its
                    // contents to the running service.
                    targetRegistryManager = TargetRegistryManagerLocal.getTargetRegistryManagerLocal(fileName, installerInstance);
                    targetRegistryManager.setDepricated(true);
                    targetRegistryManager.load(targetRegistryManager.getPropertiesFromTRS(""));
                }
                else {
                	// Load the registry from the running Target Registry Service.
            		targetRegistryManager = TargetRegistryManager.getTargetRegistryManager(fileName, true);

            		// When the file gives no URL this returns null, but the field has already been
            		// replaced by the new manager, which has nothing loaded.
            		String mvtrsUrl = targetRegistryManager.getServiceURL();
                	
		           	if (mvtrsUrl == null || mvtrsUrl.trim().equals("")) {
		           		return null;
		           	}
                	
            		targetRegistryManager.load(targetRegistryManager.getPropertiesFromTRS(mvtrsUrl));
                }
            	// Extra properties are loaded after the service data; updateTargetRegistry passes
            	// the properties of the manager it is replacing here.
            	if (properties != null) {
            		targetRegistryManager.load(properties);
            	}
                // Stops runInstaller from asking for the service location again once a
                // service-backed registry is loaded.
                checkTRSRunning = false;
            }
            else {
                // Fallback to target_registry.properties in the target directory;
                // getAbsoluteTargetDirFileName throws when that directory is missing, and the file
                // is loaded only if it exists, so a first install starts with an empty registry.
                fileName     = getAbsoluteTargetDirFileName(targetDirectory);
                targetRegistryManager = TargetRegistryManager.getTargetRegistryManager(fileName, isService);
                targetRegistryManager.setDepricated(true);
                if(targetRegistryManager.targetRegistryExists()) {
                    targetRegistryManager.load();
                } 
            }
        return this.targetRegistryManager;
    }
    
    public TargetRegistryManager loadTargetRegistryNotService(InstallerInstance installerInstance)
    throws InstallerException {
        String targetDirectory = installerInstance.getTargetDirectory();
        String fileName = InstallerUtilities.getAbsoluteTRSFileName(targetDirectory);

        File mvtrs = new File(fileName); 
            // Always takes the plain target_registry.properties path, even when a service
            // properties file exists next to it.
            fileName     = getAbsoluteTargetDirFileName(targetDirectory);
            targetRegistryManager = TargetRegistryManager.getTargetRegistryManager(fileName, isService);
            targetRegistryManager.setDepricated(true);
            if(targetRegistryManager.targetRegistryExists()) {
                targetRegistryManager.load();
            } 
        return this.targetRegistryManager;
    }    
	
	/**
	 * Runs the Target Registry Tool (tart) to discover which modules and version are
	 * installed in a particular database schema.  If a module is installed in a schema
	 * and the module is not in progress in the Target Registry, it will be recorded
	 * in the Target Registry, as if it had been installed by this installer.
	 * 
	 * @param installerInstance The settings of the installation.
	 * @param resourceIds The list of resource names that point to database connections on
	 *            which to run the tart tool.
	 * @throws InstallerException If an error occurs while attempting to determine which modules are
	 *            installed.
	 */
	public void runTargetRegistryTool(InstallerInstance installerInstance, List<String> resourceIds)
	throws InstallerException {

	    // For each resource name, connection properties come from the instance and a fresh
	    // DbResource connection is opened, then every module known to TargetRegistryTool is
	    // checked against that schema.
	    for(Iterator<String> iter=resourceIds.iterator(); iter.hasNext();) {
	        String resourceId = iter.next();
	        Map<String, String> dbProperties = InstallerUtilities.getConnectionProperties(installerInstance, resourceId);

	        Connection conn = null;
	        DbResource resource = null;
	        resource = DbResource.createDbResource(resourceId,  dbProperties);
	        conn = resource.createConnection();
	        Module m;
	        for(int k=0; k<TargetRegistryTool.MODULES.length; k++) {
	            m = TargetRegistryTool.MODULES[k];
	            // The in-progress check comes first, so modules that a run left part-way are not
	            // overwritten as installed, and the && skips the database query for them.
	            if ((targetRegistryManager.getModuleInProgress(m.getName()) == null) && TargetRegistryTool.isInstalled(conn, m)) {
	                targetRegistryManager.updateModuleInstance(m, installerInstance);
	            }
	        }
	    }
	    // A single store after all resources; if any resource throws first, the in-memory updates
	    // are never written out.
	    targetRegistryManager.store();
	}

	/**
	 * Returns the version of the first module named "installer", in any case, among the selected
	 * products' module versions, or "" when there is none or an exception occurs.
	 */
	private String getChosenInstallerVersion() {
		try {
			log.debug("getChosenInstallerVersion function is started");
			for (Product product : getInstallerInstance().getProducts()) {
				log.debug("Product name is " + product.getName());
				for (Map.Entry<String, String> versions : product.getModuleVersions().entrySet()) {
					log.debug("Module name is " + versions.getKey() + " and version is " + versions.getValue());
					if (versions.getKey().equalsIgnoreCase("installer")) {
						log.debug("Found module name is " + versions.getKey() + " and version is " + versions.getValue());
						return versions.getValue();
					}
				}
			}
		} catch (Exception err) {
			log.warn("Error while getting TRS version", err);
		}
		return "";
	}

	/**
	 * Looks up the key "MODULE.installer.version" without regard to case, so
	 * "module.INSTALLER.version" matches too; returns "" when absent or when iteration throws.
	 */
	private String getPreviousInstallerVersion(Map<String, String> prop) {
		log.debug("getPreviousInstallerVersion function is started");
		String result = "";
		try {
			for (Map.Entry<String, String> property : prop.entrySet()) {
				log.debug("Property name is " + property.getKey() + " and value is " + property.getValue());
				if (property.getKey().compareToIgnoreCase("MODULE.installer.version") == 0) {
					log.debug("Found property name is " + property.getKey() + " and value is " + property.getValue());
					return property.getValue();
				}
			}
		} catch (Exception err) {
			log.warn("Error while getting previous TRS version", err);
		}
		return result;

	}
							   
	/**
	 * Set from the image loader in loadInstallerImage and read by isNeedLegacyTRS.
	 */
	protected boolean legacyTRS = false;
	public boolean getNeedLegacyTRS() { return needLegacyTRS; }
	/**
	 * Decided in runInstaller; while false, updateTargetRegistry first switches to a service-form
	 * manager before pushing data to the service.
	 */
	private boolean needLegacyTRS = false;

	/**
	 * True when any one of four conditions holds: the image asks for it, no db components are
	 * installed, the image is a hotfix, or no selected product carries an "installer" module
	 * version. A hotfix run therefore always gets true. Any exception leaves the result false.
	 */
	protected boolean isNeedLegacyTRS() {
		log.debug("isNeedLegacyTRS function is started");
		boolean result = false;
		try {
		result = legacyTRS		
			|| !installerInstance.installDBComponents()
			|| installerInstance.isHotfix()
			|| getChosenInstallerVersion().isEmpty();
		} catch (Exception err) {
			log.warn("Error while getting modules from TRS", err);
		}
		
		log.debug("isNeedLegacyTRS function is finished, result is " + result);
		return result;
	}
	
	/**
	 * Returns true as soon as a module of a selected product, other than "installer", is listed as
	 * in progress in the given properties; it returns false when none match and also when anything
	 * throws.
	 */
	private boolean isInstallerNotCompleted(Map<String, String> prop) {
		try {
			log.debug("isInstallerNotCompleted function is started");
			List<String> modules = targetRegistryManager.getModuleInProgress(prop);
			for (Product product : getInstallerInstance().getProducts()) {
				log.debug("Product name is " + product.getName());
				for (Map.Entry<String, String> versions : product.getModuleVersions().entrySet()) {
					log.debug("Module name is " + versions.getKey() + " and version is " + versions.getValue());
					for (String module : modules) {
						log.debug("Module in progress name is " + module);
						if (versions.getKey().equalsIgnoreCase(module)
							&& !module.equalsIgnoreCase("installer")) {
							log.debug("Module in progress is found");
							return true;
						}
					}
				}
			}
		} catch (Exception err) {
			log.warn("Error while getting in progress state modules from TRS", err);
		}
		log.debug("Module in progress is not found");
		return false;
	}

	/**
	 * Second legacy decision, made after the resource interview. A true previousResult returns
	 * false at once. Otherwise it returns false when a module is still in progress or either
	 * version is empty, and true only when both versions match ignoring case: previous "5.0" and
	 * chosen "5.0" give true, "5.0" and "5.1" give false. Any exception also gives false.
	 */
	protected boolean isNeedLegacyTRS(boolean previousResult) {
		try {
			log.debug("isNeedLegacyTRS function is started, previousResult is " + previousResult);
			if (previousResult) {
				return false;
			}
			String targetDirectory = installerInstance.getTargetDirectory();
			String fileName = InstallerUtilities.getAbsoluteTRSFileName(targetDirectory);

			TargetRegistryManager targetRegistryManagerLocal = TargetRegistryManagerLocal.getTargetRegistryManagerLocal(
					fileName,
					installerInstance);
			
			Map<String, String> prop = targetRegistryManagerLocal.getPropertiesFromTRS("");
			if (isInstallerNotCompleted(prop)) {
				log.debug("Installer is not completed");
				return false;
			}
			String oldVersion = getPreviousInstallerVersion(prop);
			log.debug("oldVersion " + oldVersion);
			String currentVersion = getChosenInstallerVersion();
			log.debug("currentVersion " + currentVersion);
			if (oldVersion.isEmpty() || currentVersion.isEmpty()) {
				return false;
			}
			return oldVersion.equalsIgnoreCase(currentVersion);
		} catch (Exception err) {
			log.warn("Error while getting modules from TRS", err);
		}
		return false;
	}
	
	
	/**
	 * Checks whether a module of the selected products is in progress state
	 * in the target registry.
	 * 
	 * @return true - at least one module is in progress state
	 *         false - there is no module in progress state among the modules
	 *         selected for installation     
	 */
	public boolean isModulesNameWithStateInProgress() {
		// Returns false when no registry manager is loaded. The module names found are matched,
		// ignoring case, against the selected products' modules, and "installer" itself is never
		// counted.
		log.debug("isModulesNameWithStateInProgress function is started");
		List<String> modulesInProgress = new LinkedList<String>();
		if(targetRegistryManager != null) {
		    try {
		        //try to get properties from new properties file 
		    	log.debug("First try to get inProgress modules");
		    	// The first attempt reads the in-progress list from the service properties file;
		    	// the catch block below rebuilds it from the registry's module instances when that
		    	// read fails.
		    	modulesInProgress =
		    		targetRegistryManager.getModuleInProgress(targetRegistryManager.getPropertiesFromTRS(""));
		        
		    } catch (Exception err) {
		    	log.warn("Error while getting properties from TRS", err);
		    	log.debug("Second try to get inProgress modules");
		    	List<ModuleInstance> modules =  targetRegistryManager.getTargetRegistry().getModuleInstances();
		    	for(ModuleInstance moduleInstance : modules)
		    	{
		    		// In the fallback, a module counts as in progress when the manager returns a
		    		// non-null, non-empty name for it.
		    		String moduleName = targetRegistryManager.getModuleInProgress(moduleInstance.getName());
		    		if(moduleName != null
		    				&& !moduleName.isEmpty())
		    		{
		    			modulesInProgress.add(moduleInstance.getName());
		    		}
		    	}
		    } 
			for (Product product : getInstallerInstance().getProducts()) {
				log.debug("Product name is " + product.getName());
				for (Map.Entry<String, String> versions : product.getModuleVersions().entrySet()) {
					log.debug("Module name is " + versions.getKey() + " and version is " + versions.getValue());
					for (String module : modulesInProgress) {
						log.debug("Module in progress name is " + module);
						if (versions.getKey().equalsIgnoreCase(module)
							&& !module.equalsIgnoreCase("installer")) {
							log.debug("Module in progress is found");
							return true;
						}
					}
				}
			}
		}		
		log.debug("Module in progress is not found");
		return false;
	}

    /**
     * Creates the service properties file only when it is missing and leaves an existing one
     * untouched; once the file exists, later loadTargetRegistry calls take the service branch
     * whenever useTrs is set.
     */
    protected void CreateEmptyPropFile() throws IOException{ 
        String targetDirectory = installerInstance.getTargetDirectory();
        String fileName = InstallerUtilities.getAbsoluteTRSFileName(targetDirectory);
        File mvtrs = new File(fileName); 
		if(!mvtrs.exists()){
            mvtrs.createNewFile(); 
		}
    }
	
    /**
     * Checks only that the directory exists, not the file; a target directory D gives D, the
     * separator, then target_registry.properties.
     */
    protected String getAbsoluteTargetDirFileName(String targetDir) throws InstallerException {
        File   targetDirectory = new File(targetDir);
        if(!targetDirectory.exists())
    	{
    		throw new InstallerException("The target directory " + targetDir + " does not exist");
    	}
        String fileName        = targetDir + File.separator + "target_registry.properties";

        return fileName;
    }
	
    public void checkWritableTargetRegistry(String targetRegFileName) throws InstallerException {
        File f = new File(targetRegFileName);
        // A missing file passes, so a first install is accepted; only an existing read-only file
        // fails.
        if(f.exists() && !f.canWrite()) {
            throw new InstallerException("Target registry exception.",
                                         "Target registry file " + targetRegFileName + " is read only. The target registry needs to be writable.");
        }
    }

    void loadTRSAnswers(InstallerInstance instance,
            Map<String, InterviewQuestion> interviewAnswers,
            Properties interviewTextProps) throws InstallerException {

        // Needs targetRegistryManager and currentInterview to be set already, which the calls
        // before it in runInstaller ensure. The branches below are exclusive, so this list holds
        // at most one exception.
        List<InstallerException> prelimInterviewExceptions = new ArrayList<InstallerException>();
        InstallerException ie;

        InterviewQuestion questionObj;
        SimpleQuestion trsLocationQuestion;
        String trsLocation;

        questionObj = interviewAnswers.get("TRSLocation");
        if (questionObj == null) {
            ie = new InstallerException("Missing interview question.",
                                        "Could not find question TRSLocation after running the preliminary interview");
            prelimInterviewExceptions.add(ie);
        }
        else {
            trsLocationQuestion = (SimpleQuestion) questionObj;
            trsLocation = trsLocationQuestion.getAnswer();

            if (StringUtils.isNullOrEmpty(trsLocation)) {
                ie = new InstallerException("Missing interview answer",
                                            "Could not find answer for question InstallDirectory");
                prelimInterviewExceptions.add(ie);
            }  else {
                // The manager is pointed at the answered location; callers then reload through
                // loadTargetRegistry to read the service's data.
                currentInterview.sendToConsole("Connecting to the Target Registry Service");
                targetRegistryManager.populateTargetRegistryService(instance, trsLocation);
            }
        }
        // Errors are gathered and then thrown as one exception whose detail joins each message
        // with a newline.
        if (!prelimInterviewExceptions.isEmpty()) {
            StringBuilder errorMessage = new StringBuilder();
            for (InstallerException e : prelimInterviewExceptions) {
                errorMessage.append(e.getMessage()).append("\n");
            }
            throw new InstallerException("Target Registry Service interview exception",
                                         " Error while setting Target Registry Service answers: " + errorMessage);
        }
    }
    
	void loadResourcePreliminaryAnswers(InstallerInstance instance) throws InstallerException {

	    log.debug("Loading second preliminary Resource answers");
	    // The previous interview is hidden before a new one for the current mode replaces it.
	    if (currentInterview != null) currentInterview.hide();

	    currentInterview = InterviewFactory.getInterview(mode);
    	currentInterview.setInstaller(this);

    	// Only this resource and the AnalyticsDBConn resource are asked early; without the first
    	// one the schema scan is switched off for the run.
    	Resource mvDBConn = this.installerInstance.getResource("MarkViewDBConn");
        if(mvDBConn != null) {
            preliminaryResources.put(mvDBConn.getName(), mvDBConn);
        } else {
            runTart = false;
        }

        Resource advisorDBConn = this.installerInstance.getResource("AnalyticsDBConn");
        if(advisorDBConn != null) {
            runTartAdvisor = true;
            preliminaryResources.put(advisorDBConn.getName(), advisorDBConn);
        }

        // Resources are sorted with the question comparator, so each Resource is treated as an
        // interview question for this stage.
        List<Resource> interviewQuestions = new ArrayList<Resource>(preliminaryResources.values());
        Collections.sort(interviewQuestions, QuestionSequenceComparator.getInstance());
        currentInterview.loadQuestions(interviewQuestions);
        currentInterview.executeInterview();

        // Generated components are set only after the interview, so they are derived from the
        // answers just given.
        for(Iterator<Resource> iter=interviewQuestions.iterator(); iter.hasNext();) {
            Resource resource = iter.next();
            resource.setGeneratedComponents();
        }
    }

    void setSecondaryInterviewAnswers(
                InstallerInstance installerInstance, 
                String mode) throws InstallerException {

        if (currentInterview != null) currentInterview.hide();

        currentInterview = InterviewFactory.getInterview(mode);
    	currentInterview.setInstaller(this);

		Map<String, Resource> resources = installerInstance.getResources();
        List<Resource> interviewQuestions = new ArrayList<Resource>(resources.values());
        Collections.sort(interviewQuestions, QuestionSequenceComparator.getInstance());
        
        // Resources already answered in the preliminary resource stage are removed, so the user is
        // not asked for them twice.
        for(String preRes: preliminaryResources.keySet()) {
            Resource resource = installerInstance.getResource(preRes);
            if(interviewQuestions.contains(resource)) {
                interviewQuestions.remove(resource);
            }
        }
        currentInterview.loadQuestions(interviewQuestions);
        currentInterview.executeInterview();

        for(Iterator<Resource> iter=interviewQuestions.iterator(); iter.hasNext();) {
            Resource resource = iter.next();
            resource.setGeneratedComponents();
        }
    }
    
    /**
     * actionNeeded is passed to the question loader to choose the tertiary questions;
     * getInterviewTextProps throws if the text properties were never loaded.
     */
    void setTertiaryInterviewAnswers(
                InstallerInstance installerInstance, 
                String mode, boolean actionNeeded) throws InstallerException {

        log.debug("Loading the tertiary answers");
        if(UI_MODE.equals(mode)) {
            log.debug("Setting up tertiary interview.");
            
    		if (currentInterview != null)
    			currentInterview.hide();

    		currentInterview = InterviewFactory.getInterview(mode);
    		currentInterview.setInstaller(this);

    		Map<String, InterviewQuestion> interviewQuestions = new InterviewQuestionsLoader()
    				.getTertiaryInterviewQuestions(installerInstance, actionNeeded, getInterviewTextProps());
    		List<InterviewQuestion> questions = new ArrayList<InterviewQuestion>(interviewQuestions.values());
    		Collections.sort(questions, QuestionSequenceComparator.getInstance());
    		currentInterview.loadQuestions(questions);

    		currentInterview.executeInterview();
    	}
    }

	public InstallerInstance getInstallerInstance() {
		return installerInstance;
	}
	
    void setModuleActions(InstallerInstance instInstance, InstallerImage instImage, TargetRegistry targetRegistry, CompatibilityMatrix compMatrix)
	throws InstallerException {
	    // DependencyAlgo works out an action for every module from the instance, image, registry
	    // and matrix, taking the db-components, hotfix and service pack flags into account.
	    try {
			DependencyAlgo depAlgo = new DependencyAlgo(instInstance, instImage, targetRegistry, compMatrix
					, instInstance.installDBComponents()
					, instInstance.isHotfix()
					, instInstance.isServicePack());
			moduleActions = new ArrayList<ModuleAction>();
	
	        // get the modules to install/upgrade
	        List<ModuleAction> allActions = depAlgo.getModulesToInstallOrUpgrade();
	
	        // Take every action when installing db components from a non-hotfix image.
	        // Otherwise keep only the actions for modules of the selected products.
            if(instInstance.installDBComponents() && !instImage.isHotfix()) {
	            moduleActions = allActions;
	        } else {
                // Module names are collected across all selected products; duplicates do no harm
                // because the list is only used for contains.
                List<String> moduleNames = new ArrayList<String>();
                for(Product prod: instInstance.getProducts()) {
                    moduleNames.addAll(prod.getDistinctModuleNames());
                }
	            for(ModuleAction modAction: allActions) {
	                if(moduleNames.contains(modAction.getModuleName())) {
	                    //For a hotfix, upgrade the modules that would be left alone and leave the others alone
	                    if(instImage.isHotfix()) {
	                        // For a hotfix image each kept action is inverted: DO_NOTHINIG becomes
	                        // UPGRADE and any other action becomes DO_NOTHINIG, so a module the
	                        // algorithm left alone gets the hotfix applied.
	                        modAction.setAction(InstallAction.DO_NOTHINIG == modAction.getAction() ?
	                                                InstallAction.UPGRADE : InstallAction.DO_NOTHINIG);
	                    }
	                    moduleActions.add(modAction);
	                }
	            }
	        }
            
            // For hotfixes the selected products are narrowed to those owning at least one module
            // in moduleActions, whatever its action; the break adds each product at most once.
            if(instImage.isHotfix()) {
                List<Product> allProducts = instInstance.getProducts();
                List<Product> productsToInclude = new ArrayList<Product>();
                for(Product prod : allProducts) {
                    Set<String> productModules = prod.getDistinctModuleNames();
                    for(ModuleAction moduleAction: moduleActions) {
                        String moduleName = moduleAction.getModuleName();
                        if(productModules.contains(moduleName)) {
                            log.debug("adding " + prod.getName() + " to the list of hotfixes to include");
                            productsToInclude.add(prod);
                            break;
                        }
                    }
                }
                // When no selected product has a module with an action, the hotfix run stops here
                // with a message about the service properties file.
                if(productsToInclude.isEmpty()) {
                    throw new InstallerException("Fix pack and hotfix installations need access to the target_registry_service.properties file, " + 
                                                 "which points to a running instance of the Target Registry Service (TRS). " + 
                                                 "Verify that the TRS is running and that you supply the correct path to the MarkView installation directory, " + 
                                                 "which contains the required file.");
                }
                // The instance's product list is replaced, so later code such as the addHotfix
                // loop in runInstaller sees only these products.
                instInstance.setProducts(productsToInclude);
            }
       
            log.debug("The list of module actions to perform is: ");
            for(ModuleAction modAct: moduleActions) {
                log.debug("    " + modAct.getModuleName() + " will " + modAct.getAction());
            }
        } catch(InstallerDependencyException ex) {
        	// The dependency failure is wrapped with its message and cause, so callers handle only
        	// InstallerException.
        	throw new InstallerException("Error while executing dependency algorithm", ex.getMessage(), ex);
        } 
	}

	List<ModuleAction> getModuleActions() {
		return moduleActions;
	}

	public String getTempDirectory() {
        return tempDir; 
    }
    
	
	protected boolean hasAborted() {
		// Without an interview nothing can be aborted, so this returns false; verify, install and
		// TerminatingListener call it between steps.
		if (currentInterview != null) {
			return currentInterview.hasAborted();
		} else {
			return false;
		}
	}
	
	/**
	 * Load the list of installed and new modules to install into the installer instance
	 */
	protected void loadModulesToInstall(List<ModuleAction> moduleActions, InstallerImage installImage, InstallerInstance instInstance) 
	throws InstallerException, CommonException {
		// Each action returned by InstallerUtilities.setupModuleActions becomes a ModuleInstance
		// with its name, target version and installed version; modules for which the subclass
		// returns no location are skipped.
		List<ModuleInstance> modules = new ArrayList<ModuleInstance>();

		for(ModuleAction modAction: InstallerUtilities.setupModuleActions(moduleActions)) {
			String modName = modAction.getModuleName();
			String modVersion = modAction.getModuleVersion();
			String existingVersion = modAction.getFromVersion();  // May be null if install not upgrade

			ModuleInstance modInstance = new ModuleInstance();
			modInstance.setName(modName);
			modInstance.setVersion(modVersion);
			// An install has no previous version; it is stored as "", so the installed version is
			// never null.
			if(existingVersion == null) existingVersion = "";
			modInstance.setInstalledVersion(existingVersion);
			
			InstallAction act = modAction.getAction();
			// The subclass decides where the module's files are, or returns null to leave the
			// module out.
			String moduleLocation = doSpecificInstallerTypeLogic(installImage, instInstance, act, modAction,
																 modInstance, modName, modVersion, existingVersion);

			if (moduleLocation == null) {
				continue;
			}
			// The loader receives preliminaryResources, so resources answered early are shared
			// with the modules being loaded.
			ModuleInstanceLoader ml = new ModuleInstanceLoader(modInstance, moduleLocation, preliminaryResources);
			ml.setInstallerType(this);
			ml.load();
            log.debug("loadModulesToInstall:: target directory = " + installerInstance.getTargetDirectory());
			modules.add(modInstance);
		}
		// The instance's module list is replaced, not appended to; runInstaller calls this method
		// twice and the second call decides the final list.
		instInstance.setModuleInstances(modules);
	}

	/**
	 * Called at the start of install(), after pre-install instructions and before any module
	 * instructions run.
	 */
	protected abstract void runPreUpgradeTools(InstallerInstance installerInstance) throws InstallerException;
	
	/**
	 * Must return the module location for ModuleInstanceLoader, or null to skip the module.
	 */
	protected abstract String doSpecificInstallerTypeLogic(InstallerImage installImage, InstallerInstance instInstance,
														   InstallAction act, ModuleAction modAction,
														   ModuleInstance modInstance, String modName, String modVersion,
														   String existingVersion) throws InstallerException;
	

	void setResources(InstallerInstance installerInstance) {
        // Merges resources across modules by name: the first declaration of a name that passes its
        // include conditions is kept. A declaration that fails leaves the name unmapped, so a
        // later module's declaration of it is tested afresh.
        Map<String, Resource> resources = new HashMap<String, Resource>();
        
        List<ModuleInstance> modules = installerInstance.getModuleInstances();
        for(int i=0; i<modules.size(); i++) {
            ModuleInstance modInst = modules.get(i);
            Map<String, Resource> modResources = modInst.getResources();
            List<String> modResourceNames = modInst.getResourceNames();
            
            // Each module gets app server type, ERP type, service pack and hotfix as string
            // properties, so its instructions can read them; the type properties are set only when
            // non-null.
            String appServerType = installerInstance.getAppServerType();
            if(appServerType != null) {
                log.debug("AppServer.type=" + appServerType);
                modInst.setProperty("AppServer.type", appServerType);
            }

            String erpType = installerInstance.getErp();
            if(erpType != null) {
                log.debug("ERP.type=" + erpType);
                modInst.setProperty("ERP.type", erpType);
            }
            modInst.setProperty("servicePack", String.valueOf(installerInstance.isServicePack()));
            modInst.setProperty("hotfix", String.valueOf(installerInstance.isHotfix()));
            
            // A module with a null or empty name list only has its properties set.
            if(modResourceNames != null && modResourceNames.size() > 0) {
                for(String resourceName : modResourceNames) {
                    if (!resources.keySet().contains(resourceName)) {
                    	Resource resource = modResources.get(resourceName);
                        boolean include = InstallerUtilities.verifyIncludeConditions(resource.getForProducts(),
                                                                                     resource.getForERPs(),
                                                                                     resource.isForUpgradeOnly(),
                                                                                     resource.isForInstallOnly(),
                                                                                     resource.isForDBComponentsOnly(),
                                                                                     installerInstance,
                                                                                     modInst,
                                                                                     resource.getForAppServer());
                        if (include) {
                            resources.put(resourceName, resource);
                            resource.setSequenceNumber(resource.getSequenceNumber());
                        }
                    } else {
                    	// A later module declaring an already-kept resource reuses the kept
                    	// resource's components metadata, so both copies describe the same
                    	// components.
                    	Resource modResource = modResources.get(resourceName);
                    	Resource resource = resources.get(resourceName);
                    	modResource.setComponentsMetadata(resource.getComponentsMetadata());
                    }
                }
            }
        }
        installerInstance.setResources(resources);
    }

	/**
	 * Verifies the environment dependencies of the installation.
	 */
	boolean verify(InstallerInstance installerInstance) {
		log.debug("Verifying dependencies....");
		
		List<EnvDependency> dependencies = installerInstance.getDependencies();
		Map<EnvDependency, InstallerException> failedDependenciesMap = new HashMap<EnvDependency, InstallerException>();
		boolean verified = true;

		//No need for depedencies check for hotfix.
		if(installerInstance.isHotfix()) {
		    return true;
		}
		
		currentInterview.tickProgress("Verifying dependencies...");
		
		for(EnvDependency dep: dependencies) {
		    
		    // For a service pack only dependencies of type DBPrivilegeDependency are checked; all
		    // others are skipped.
		    if (installerInstance.isServicePack()) {
		        if (!"DBPrivilegeDependency".equals(dep.getType())) {
		            continue;
		        }
		    } 
		    
		    Resource res = dep.getResource();
		    // A dependency whose resource shares a name with a preliminary resource is pointed at
		    // the preliminary object, so it is checked against the answers given early.
		    if(res != null && preliminaryResources.containsKey(res.getName())) {
		        dep.setResource(preliminaryResources.get(res.getName()));
		    }
					
			log.debug("Verifying dependency of type " + dep.getType() + " for the selected product(s)");
			currentInterview.tickProgress("Verifying dependency of type "
					+ dep.getType() + " for the selected product(s).");
			try {
				// A false result and a thrown InstallerException both count as failures; the loop
				// goes on so that every failure is reported, not just the first.
				if(!dep.verify()) {
					failedDependenciesMap.put(dep, new InstallerException(dep.getErrorMessage()));
					verified = false;
				} else {
					log.info("Dependency of type '" + dep.getType() + 
							 "' for the selected product(s) PASSED");
				}
			} catch (InstallerException ie) {
				verified = false;
				failedDependenciesMap.put(dep, ie);
			}
			
			// Checked after each dependency, so a user abort stops validation between checks.
			if(hasAborted()) {
				InstallerUtilities.terminate("Terminated by user during validation.");
			}
		}
		
		// Each failure is logged with its exception and appended to failureMessage; runInstaller
		// uses that text when it throws.
		if(!verified) {
			Set<EnvDependency> failedDependencies = failedDependenciesMap.keySet();
			if(!failedDependencies.isEmpty()) {
				log.info("The verify operation failed. Here are the dependencies that did not pass the verfication process.");
			}
			for(EnvDependency envDep: failedDependencies) {
				InstallerException e = failedDependenciesMap.get(envDep);
				
				String message = new StringBuilder("Dependency of type ").append(
						envDep.getType())
						.append(" for the selected product(s)")
						.append(" FAILED with the following exception: \n")
						.append(e.getShortReason()).append("\n").toString();
				
				log.error(message, e);
				failureMessage.append(message);
			}
		}
		return verified;
	}

	protected void preInstall() throws InstallerException {
		// Image-level instructions run with the top-level properties; the listener lets a user
		// abort stop the Ant build, and a null instruction set means nothing runs.
		Properties installProps =
			InstallerUtilities.getTopLevelProperties(installerInstance);
		InstallInstructions preInstallInstructions =
				installerInstance.getPreInstallInstructions();
		if(preInstallInstructions != null) {
			log.info("Executing pre-install instructions");
			preInstallInstructions.runInstructions(installProps,
					installerInstance.installDBComponents(), 
                    new TerminatingListener());
		}
	}

	protected void install() throws InstallerException {
	    List<ModuleInstance> modules = installerInstance.getModuleInstances();
	    // An empty module list is only logged; pre-upgrade tools and the database recompile still
	    // run.
	    if(modules.isEmpty()) {
            log.info("There is no operation to be performed. " +
                    "All the required modules are installed on your system.");
	    }
	    
	    runPreUpgradeTools(installerInstance);

	    currentInterview.tickProgress("Installing/Upgrading modules...");
	    for(Iterator<ModuleInstance> iter=modules.iterator(); iter.hasNext();) {
	        ModuleInstance module = (ModuleInstance) iter.next();
	        currentInterview.tickProgress(null);

	        //Got to set once again here as the earlier resources are not the ones we're going to use here.
	        for(String resName: module.getResourceNames()) {
	            // The module's resource map is changed in place and then set back on the module.
	            if(preliminaryResources.containsKey(resName)) {
	                Resource res = preliminaryResources.get(resName);
	                Map<String, Resource> tmpResources = module.getResources();
	                tmpResources.put(resName, res);
	                module.setResources(tmpResources);
	            }
	        }

	        String action = module.getAction();
            // The module's property map is generated before the global installer properties are
            // set on it, and those properties are what runModuleInstructions passes to the build.
            module.generateModulePropertyMap();
            module.setProperties( InstallerUtilities.getGlobalProperties(installerInstance) );

            log.debug( "Updating target registry with in progress info for module " + module.getName() + " version " + module.getVersion() );
            currentInterview.tickProgress(null);
            // The module is marked in progress before its instructions run; if they fail, that
            // mark stays, and the next run sees it through isInstallerNotCompleted,
            // isModulesNameWithStateInProgress and the skip check in runTargetRegistryTool.
            targetRegistryManager.addInProgressModule(module);
            runModuleInstructions(module, action);
            currentInterview.tickProgress(null);
            // Clears the in-progress mark once the instructions succeed, and records the module as
            // installed when db components are installed.
            updateTargetRegistry(module);
            currentInterview.tickProgress(null);

            currentInterview.tickProgress(null);
            // The abort check comes after the registry update, so a module that finished is
            // recorded before the run stops.
            if(hasAborted()) {
                InstallerUtilities.terminate("Terminated by user after installing module " + module.getName());
            }
	    }
	    
	    // Connection properties come from the fixed main DBConn resource name; a fresh connection
	    // is opened for the recompile below.
	    Map<String, String> dbProperties = InstallerUtilities.getConnectionProperties(installerInstance, "MarkViewDBConn");

        Connection conn = null;
        DbResource resource = null;
        resource = DbResource.createDbResource("MarkViewDBConn",  dbProperties);
        conn = resource.createConnection();
	    
	    if (installerInstance.installDBComponents()) {
	    	try {
	    	    Gencomp gencomp = new Gencomp();
                currentInterview.tickProgress("Recompiling the MarkView database objects...");
                // A non-empty result from the first pass triggers exactly one more pass; the
                // second result is not examined.
                Map gencompMap = gencomp.executeProcedures(conn, true);
	    	    if ( !gencompMap.isEmpty() ) {
	    	        gencompMap = gencomp.executeProcedures(conn, true);
	    	    }
	    	}
	    	catch (SQLException e) {
	    	    log.debug(e);
	    	    throw new InstallerException(GENCOMP_ERROR_1, e);
	    	}
	    }
	    
	}

	protected void runModuleInstructions(ModuleInstance module, String action)
			throws InstallerException {
		InstallInstructions instructions;
		// Comparisons are case-sensitive: only "install" and "upgrade" are accepted. Any other
		// action first shows an "Upgrading module" tick and then throws.
		if(action.equals("install")) {
		    currentInterview.tickProgress("Installing module " + module.getName());
			instructions = module.getInstallInstructions();
		} else {
		    currentInterview.tickProgress("Upgrading module " + module.getName());
			if(action.equals("upgrade")) {
				instructions = module.getUpgradeInstructions();
			} else {
				throw new InstallerException(
						"Bad module instance action.",
						"Found " + action + " action for module "
						+ module.getName() + " verison "  + module.getVersion()
						+ " when expected " + "install" + " or "
						+ "upgrade");
			}
		}
		log.info("Executing " + action + " instructions for module " + module
				.getName() + " version " + module.getVersion());
		// Each run gets a new TerminatingListener, which watches for user aborts and counts
		// foreign-key messages during the build.
		instructions.runInstructions(module.getProperties(), installerInstance.installDBComponents(),
									 new TerminatingListener());

	}

	protected void updateTargetRegistry(ModuleInstance module)
			throws InstallerException {
        
	    log.debug("Updating target registry  for module " + module.getName() + " version " + module.getVersion());

        // Runs only while the manager is marked deprecated, which the local loading paths set. The
        // flag is cleared at the end, so the service is populated once per run, on the first
        // module.
        if(useTrs && targetRegistryManager.isDepricated()) {
        	Map properties = targetRegistryManager.getProperties();
            // The service URL is built from the preliminary app server resource before connecting.
            String trsUrl = setServiceUrl(preliminaryResources);
            currentInterview.sendToConsole("Connecting to the Target Registry Service");
            // When the legacy path is not in use, the manager is rebuilt in service form from the
            // current registry file name before it is populated.
            if (!needLegacyTRS) {
            	// Use the service form of the target registry rather than a local one.
            	targetRegistryManager = TargetRegistryManager.getTargetRegistryManagerAsServiseAnyway(targetRegistryManager.getTargetRegistry().getFileName());
        	}
            targetRegistryManager.populateTargetRegistryService(installerInstance, trsUrl);
            // Reloads from the service and reapplies the properties of the previous manager
            // through the properties argument.
            targetRegistryManager = loadTargetRegistry(installerInstance, properties, false);
            targetRegistryManager.setDepricated(false);
        }
		if(installerInstance.installDBComponents()) {
			targetRegistryManager.updateModuleInstance(module, installerInstance);
			targetRegistryManager.store();
		} else {
			// Without db components the module is not recorded as installed and nothing is stored
			// here; only its in-progress mark is removed.
			targetRegistryManager.removeInProgressModule(module); // Do not use updateModuleInstance here
		}
	}

	protected void postInstall() throws InstallerException {
		// Mirrors preInstall for the image-level post-install instructions.
		Properties installProps =
			InstallerUtilities.getTopLevelProperties(installerInstance);
		InstallInstructions postInstallInstructions =
			installerInstance.getPostInstallInstructions();
		if(postInstallInstructions != null) {
			log.info("Executing post-install instructions");
			postInstallInstructions.runInstructions(installProps,
					installerInstance.installDBComponents(), 
                    new TerminatingListener());
		}
	}

	protected String setServiceUrl(Map<String, Resource> resources) throws InstallerException {

	    if(resources == null) {
	        throw new InstallerException(TRS_ERROR_1);
	    }

	    String host = null;
	    String port = null;

	    // When several app server resources exist, the first key in this chain wins. Two of the
	    // five types read getHttpPort instead of getPort.
	    if(resources.containsKey("OracleAppServer")) {
	        Resource res = resources.get("OracleAppServer");
	        host = ((OracleAppServer)res).getHost();
	        port = ((OracleAppServer)res).getPort();
	    } else if(resources.containsKey("WebLogicAppServer")) {
	        Resource res = resources.get("WebLogicAppServer");
	        host = ((WebLogicAppServer)res).getHost();
	        port = ((WebLogicAppServer)res).getHttpPort();
	    } else if(resources.containsKey("NetWeaverAppServer")) {
	        Resource res = resources.get("NetWeaverAppServer");
	        host = ((NetWeaverAppServer)res).getHost();
	        port = ((NetWeaverAppServer)res).getPort();
	    } else if(resources.containsKey("WebSphereAppServer")) {
	        Resource res = resources.get("WebSphereAppServer");
	        host = ((WebSphereAppServer)res).getHost();
	        port = ((WebSphereAppServer)res).getPort();
	    } else if(resources.containsKey("JBossAppServer")) {
	        Resource res = resources.get("JBossAppServer");
	        host = ((JBossAppServer)res).getHost();
	        port = ((JBossAppServer)res).getHttpPort();
	    }  else {
	        throw new InstallerException(TRS_ERROR_2);
	    }

	    String targetRegistryServiceUrl = getHttpString()+"://"+host+":"+port+"/mvastrs/markview";
        return targetRegistryServiceUrl;
	    
	}
	
    String getHttpString() {
        return ssl ? "https" : "http"; 
    }
	
	void setArgs(String[] args) {
        // Arguments are handled in order, so a repeated prefix overwrites the earlier value:
        // "temp_dir=a temp_dir=b" leaves "b". This must run before runInstaller, which reads mode,
        // tempDir and installScriptFile.
        mode = UI_MODE;
        for(int i=0; i<args.length; i++) {
        	log.info("Processing installer argument: " + args[i]);
        	// "silent", "SILENT" and "-silent" all match; an unrecognised argument is printed and
        	// logged but does not stop the run.
        	if(args[i].equalsIgnoreCase(SILENT_MODE) || args[i].equalsIgnoreCase("-".concat(SILENT_MODE))) {
            	mode = SILENT_MODE;
        	} else if(args[i].startsWith(TEMP_DIR)) {
            	tempDir = args[i].substring(TEMP_DIR.length());
        	} else if (args[i].startsWith(INTERVIEW_FILE_NAME)) {
        	    interviewFileName = args[i].substring(INTERVIEW_FILE_NAME.length());
        	} else if(args[i].startsWith(INSTALLER_IMAGE_DIR)) {
            	setInstallerImageDir(args[i].substring(INSTALLER_IMAGE_DIR.length()));
        	} else if(args[i].startsWith(INSTALL_SCRIPT_NAME)) {
            	setInstallScriptFile(args[i].substring(INSTALL_SCRIPT_NAME.length()));
        	} else {
        		System.out.println("Ignoring invalid argument: " + args[i]);
        		log.warn("Ignoring invalid argument: " + args[i]);
        	}
        }
    }
	
	String getInstallScriptFile() {
        return installScriptFile; 
    }

	/**
	 * Passed to loadInstallerImage as the top-level script; it stays null unless an
	 * install_script= argument or the setter provides it.
	 */
	protected String installScriptFile;
    
	void setInstallScriptFile(String installScriptFile) {
        this.installScriptFile = installScriptFile; 
    }
	
    protected String interviewFileName;

    /**
     * Sets the directory path to the root of the image where the pre built images
     *      and files exist.
     *
     * @param   installerImageDir
     *      The root directory of the images.
     */
    void setInstallerImageDir(String installerImageDir) {
        // Must be set before loadInstallerImage, which copies it into the image location.
        this.installerImageDir = installerImageDir;
    }

    String getInterviewVerifyPropFileName() {
        return InstallerUtilities.getInterviewTextVerifyPropFilePath();
    }

    String getInterviewOverwritePropFileName() {
        return InstallerUtilities.getInterviewTextCustomPropFilePath();
    }

    String getInterviewDefaultPropFileName() throws InstallerException {
        return InstallerUtilities.getInterviewTextDefaultPropFilePath();
    }

    /**
     * Reads the interview text messages from the properties files.
     *
     */
    public void loadInterviewTextProps() throws InstallerException {
        // The default text file is read first; in verify-only mode the verify file is then read
        // into the same Properties object, otherwise the custom overwrite file is. isVerifyOnly
        // must therefore already be set on the instance.
        String defaultPropFileName   = getInterviewDefaultPropFileName();
        log.debug("defaultPropFileName=" + defaultPropFileName);
        InterviewTextPropLoader.updateInterviewTextProps(interviewTextProps, defaultPropFileName);
        
        if(installerInstance.isVerifyOnly()) {
            String verifyPropFileName = getInterviewVerifyPropFileName();
            log.debug("verifyPropFileName=" + verifyPropFileName);
            InterviewTextPropLoader.updateInterviewTextProps(interviewTextProps, verifyPropFileName);
        } else {
            String overwritePropFileName = getInterviewOverwritePropFileName();
            if (overwritePropFileName != null) {
                log.debug("overwritePropFileName=" + overwritePropFileName);
                try {
                    InterviewTextPropLoader.updateInterviewTextProps(interviewTextProps, overwritePropFileName);
                    log.debug("The overwrite properties file is loaded.");
                } catch (InstallerException ex) {
                    // A failure reading the overwrite file is tolerated, while failures on the
                    // default or verify file propagate and leave the ready flag false.
                    log.debug("There is no overwrite properties file!");
                }
            }
        }
        
        // Set only after every required file has loaded, which unlocks getInterviewTextProps and
        // canDisplayUI.
        setIsInterviewTextPropsReady(true);

    }

    /**
     * Used by prepareStartAndPrelimInterviews; loadStartAnswers expects the install directory
     * answer among the results.
     */
    abstract Map<String, InterviewQuestion> getStartInterviewAnswers(String mode, InstallerImage installerImage, Properties interviewTextProps) throws InstallerException;

    /**
     * Called before the interview text is loaded, so an implementation cannot use
     * getInterviewTextProps.
     */
    abstract void setPreInterviewActions(InstallerInstance installerInstance) throws InstallerException;

    /**
     * Called first in finishInstall whether or not the run failed; an exception from it is only
     * logged.
     */
    abstract void setPostInterviewActions(InstallerInstance installerInstance) throws InstallerException;

    /**
     * runInstaller passes null for productsToPreselect; prepareStartAndPrelimInterviews returns
     * the list a caller could pass instead.
     */
    abstract Map<String, InterviewQuestion> getPreliminaryInterviewAnswers(String mode,
                                                                           InstallerImage installerImage,
                                                                           boolean displayProducts,
                                                                           boolean displayInstallType,
                                                                           boolean displayErp,
                                                                           boolean displayAppServer,
                                                                           Properties interviewTextProps,
                                                                           List<String> productsToPreselect) throws InstallerException;

    /**
     * Final stage: success is the inverse of exitedWithError, and the error message and
     * foreign-key count are shown to the user.
     */
    abstract void setQuartenaryInterviewAnswers(InstallerInstance installerInstance,
    											String mode, boolean success,
    											String errorMessage,
    											String installerImageDir,
    											Properties interviewTextProps,
    											int foreignKeysMissing) throws InstallerException;

    /**
     * loadCommonPreliminaryAnswers offers the shared part of this work as a list of collected
     * errors.
     */
    abstract void loadPreliminaryAnswers(InstallerInstance installerInstance,
                                         Map<String, InterviewQuestion> interviewAnswers,
                                         boolean displayProducts,
                                         boolean displayInstallType,
                                         boolean displayErp,
                                         boolean displayAppServer
                                         ) throws InstallerException;

    /**
     * Shorter start sequence: it loads the same inputs as runInstaller but asks only for the
     * install directory before loading the registry. It has no catch or finally, so exceptions
     * propagate and finishInstall is not called here.
     */
    List<String> prepareStartAndPrelimInterviews() throws InstallerException, IOException {

        log.info("Executing installer in " + mode + " mode using install script file " + installScriptFile);

        installerInstance.setTemporaryDirectory(tempDir);

        loadInstallerImage(installScriptFile);
        createTempFiles();
        loadCompatibilityMatrix();

        setPreInterviewActions(installerInstance);
        loadInterviewTextProps();


        Map<String, InterviewQuestion> startInterviewAnswers = getStartInterviewAnswers(mode,
                                                                                        installerImage,
                                                                                        getInterviewTextProps());
        log.debug(" Got " +  startInterviewAnswers.size() + " start questions.");
        loadStartAnswers(installerInstance, startInterviewAnswers);

        // Replaces the flag set by createTempFiles with whether the installation target was
        // created.
        createdDir =
                InstallerUtilities.createInstallationTarget(this.installerInstance.getTargetDirectory());

        //Now that we've got the installation directory firmed up, we can go load the TRS.

        loadTargetRegistry(installerInstance);
		// Checks the plain registry file under the target directory, which also throws if that
		// directory is missing.
		checkWritableTargetRegistry(getAbsoluteTargetDirFileName(this.installerInstance.getTargetDirectory()));

        List<String> productsToPreselect = null;

        // In verify-only mode nothing is preselected and null is returned; otherwise the image
        // products already recorded in the registry are returned.
        if(!installerInstance.isVerifyOnly()) {
        	productsToPreselect = targetRegistryManager.getProducts(installerImage.getProducts());
        }

        return productsToPreselect;
    }

    void runInstaller() throws InstallerException {
        try {

            // Stays null on this path, so the preliminary interview preselects nothing.
            List<String> productsToPreselect = null;
            log.info("Executing installer in " + mode + " mode using install script file " + installScriptFile);

            installerInstance.setTemporaryDirectory(tempDir);

            loadInstallerImage(installScriptFile);
            // Runs after the image load; if another run's lock file exists this throws, the catch
            // below records the error, and finishInstall leaves that lock file in place because
            // lockDir is still false.
            createTempFiles();

            loadCompatibilityMatrix();
        
            // Subclass setup comes before the interview text is loaded, and the text must be
            // loaded before any interview stage below.
            setPreInterviewActions(installerInstance);
            loadInterviewTextProps();

            // Load preliminary answers
            Map<String, InterviewQuestion>  preliminaryInterviewAnswers =
                    getPreliminaryInterviewAnswers(mode, installerImage, displayProducts, displayInstallType, displayErp, displayAppServer, getInterviewTextProps(), productsToPreselect);
            log.debug(" Got " +  preliminaryInterviewAnswers.size() + " preliminary questions.");
            // Copies the preliminary answers (products, types and install directory) into
            // installerInstance, which the legacy decision and target directory below depend on.
            loadPreliminaryAnswers(installerInstance, preliminaryInterviewAnswers, displayProducts, displayInstallType, displayErp, displayAppServer);

            createdDir =
                    InstallerUtilities.createInstallationTarget(this.installerInstance.getTargetDirectory());


            // First legacy decision, made from the image settings and the chosen products.
            needLegacyTRS = isNeedLegacyTRS();
        	// Images not listed in InstallerImage.secondaryImages that do not need the legacy path
        	// read the plain registry file; all others go through the service-aware loader.
        	if(!InstallerImage.secondaryImages.contains(installerImage.getName().trim()) && !needLegacyTRS) {
                log.debug("loading local TRS");
                loadTargetRegistryNotService(installerInstance);
             } else {
                log.debug("loading TRS as service");
                loadTargetRegistry(installerInstance);
            }

			// Stops here if the registry file exists but is read only.
			checkWritableTargetRegistry(getAbsoluteTargetDirFileName(this.installerInstance.getTargetDirectory()));

        	//Load the TRS preliminary answers so we can query the TRS later on.
            if(useTrs && checkTRSRunning &&
            		InstallerImage.secondaryImages.contains(installerImage.getName().trim())) {
            	loadTRSAnswers(installerInstance, 
            	        getTargetRegistryServiceAnswers(mode, installerImage, getInterviewTextProps()), 
            	        getInterviewTextProps());
            	loadTargetRegistry(installerInstance);
            	setResources(installerInstance);
                InstallerUtilities.setDefaultValues(installerInstance.getResources(), targetRegistryManager.getTargetRegistry());
            	checkTRSRunning = false;
            }


            //We've connected to the target registry now let's do the modules
            setModuleActions(installerInstance, installerImage, getTargetRegistry()/* all modules */, compatibilityMatrix);

            //To work out what application server type etc., etc., we need the preliminaryResources up and running
            boolean actionNeeded = moduleActions != null && !moduleActions.isEmpty();
            // Goes on when there are module actions or when db components are not installed; a
            // db-components run with nothing to do jumps to the tertiary interview with
            // actionNeeded false and returns, and finishInstall still runs.
            if(actionNeeded || !installerInstance.installDBComponents()){
                loadModulesToInstall(moduleActions, installerImage, installerInstance);
                if(!skipDepVerification) {
                    InstallerUtilities.checkPhysicalResources(installerInstance, InstallerProperties.getInstallPropertyFileName());
                }
                // Resources are rebuilt from the loaded modules and filled with registry defaults
                // before the preliminary resource interview, which asks only the two connection
                // resources.
                setResources(installerInstance);
                InstallerUtilities.setDefaultValues(installerInstance.getResources(), targetRegistryManager.getTargetRegistry());
                loadResourcePreliminaryAnswers(installerInstance);
                    
                // Stays true unless the legacy path below finds an "installer" module in progress,
                // in which case the service branch further down is skipped.
                boolean installerInProgress  = true;
                // Only a run that was not legacy gets the second decision; if it turns legacy the
                // registry is reloaded, otherwise an empty service properties file is created so
                // later loads take the service branch.
                if (!needLegacyTRS) {
                	needLegacyTRS = isNeedLegacyTRS(needLegacyTRS);
                	if (needLegacyTRS) {
                		this.loadTargetRegistry(installerInstance);
                		installerInProgress =
                				this.targetRegistryManager.getModuleInProgress("installer") == null;
                	} else {
                		CreateEmptyPropFile();
                	}
                }
            	
                //Some convoluted logic is going on here, but it's more precise with the if's nested so...
                if(useTrs && checkTRSRunning &&
                         InstallerUtilities.checkTRSInstalled(installerInstance)&&
                         installerInProgress) {
                	// Reached only while the service has not been loaded this run, the service is
                	// installed per InstallerUtilities.checkTRSInstalled, and installerInProgress
                	// is true.
                	if (!needLegacyTRS) {
                		//Try to do a local TRS against the current system 
                        //First see if we have a local TRS, default to a service TRS
                        runTart = false;
                        // runTart is cleared on this path, so the schemas are not scanned; if
                        // loading the local registry throws, the error is logged and the user is
                        // asked for the service location instead.
                        try { 
                            loadTargetRegistryLocal(installerInstance);
                        } catch(Exception err) {
                        	log.error(err.toString());
                        	loadTRSAnswers(installerInstance, 
                                    getTargetRegistryServiceAnswers(mode, installerImage, getInterviewTextProps()), 
                                    getInterviewTextProps());
                            loadTargetRegistry(installerInstance);
                        }
                	} else {
                		// The legacy path always asks for the service location and loads the
                		// registry from it.
                		loadTRSAnswers(installerInstance, 
                                getTargetRegistryServiceAnswers(mode, installerImage, getInterviewTextProps()), 
                                getInterviewTextProps());
                    	loadTargetRegistry(installerInstance);                		
                	}
                    // Resources are rebuilt against the newly loaded registry so their defaults
                    // come from it.
                    setResources(installerInstance);
                    InstallerUtilities.setDefaultValues(installerInstance.getResources(), targetRegistryManager.getTargetRegistry());
                }

                // Scans the main DBConn schema, and the AnalyticsDBConn schema when that resource
                // exists, recording detected modules that are not in progress.
                if(runTart) { 
                	//Discover the installed modules directly from the database schemas
                    List<String> resourceList = new ArrayList<String>();
                    resourceList.add("MarkViewDBConn");
                    if(runTartAdvisor) resourceList.add("AnalyticsDBConn");
                    runTargetRegistryTool(installerInstance, resourceList);
                }

                //Now that we know what modules will be installed, we can do the dependent stuff.
                setModuleActions(installerInstance, installerImage, getTargetRegistry()/* all modules */, compatibilityMatrix);
                // Recomputed after the scan and registry reload; this second result decides
                // whether anything is installed.
                actionNeeded = moduleActions != null && !moduleActions.isEmpty();
            } else {
                setTertiaryInterviewAnswers(installerInstance, mode, false);
                return;
            }
            // A db-components run with nothing left to do ends with the tertiary interview, as in
            // the earlier branch.
            if(!actionNeeded && installerInstance.installDBComponents()){
                setTertiaryInterviewAnswers(installerInstance, mode, false);
                return;
            }

            //We still need to load the installer modules to run non-db components
            loadModulesToInstall(moduleActions, installerImage, installerInstance);
            // Resources are rebuilt from the final module list before the secondary interview asks
            // for the rest.
            setResources(installerInstance);
            InstallerUtilities.setDefaultValues(installerInstance.getResources(), 
                                                targetRegistryManager.getTargetRegistry());

            //We've populated the app server stuff, now load the secondary answers that are dependent on it.
            setSecondaryInterviewAnswers(installerInstance, mode);

            //Reset the resources so all preliminary answers are used.
            installerInstance.setResources(preliminaryResources);
            
            // From here on the instance resources are the preliminary set, so dependencies are
            // resolved against the answered objects.
            EnvDependencyFactory.setEnvDepResources(installerInstance.getResources());

            List<EnvDependency> deps = InstallerUtilities.filterDependencies(installerInstance);
            installerInstance.setDependencies(deps);
           
            // The registry is updated from the instance before any verification or installation
            // step.
            InstallerUtilities.updateTargetRegistry(installerInstance, targetRegistryManager);
            
        	String skipVerificationProp = InstallerProperties.getProperty(InstallerProperties.OMIT_DEPEDENCY_VALIDATION_PROP);
	        // Only a non-empty property changes the flag: "true", "t", "yes" and "y" in any case
	        // turn verification off, and any other value turns it on.
	        if(skipVerificationProp != null && !"".equals(skipVerificationProp)) {
	        	skipDepVerification = skipVerificationProp.equalsIgnoreCase("true")
		            || skipVerificationProp.equalsIgnoreCase("t")
		            || skipVerificationProp.equalsIgnoreCase("yes")
		            || skipVerificationProp.equalsIgnoreCase("y");
	        } 
	        
	        // In verify-only mode with verification skipped, only a warning is logged: verify is
	        // not called and installation is gated on not being verify-only.
	        if(skipDepVerification && installerInstance.isVerifyOnly()) {
	            log.warn("Installer is running in verify only mode, and " + InstallerProperties.OMIT_DEPEDENCY_VALIDATION_PROP
	            		 + " property is set to omit dependency verification so no action is performed");
	        }
	        
	        // The tertiary stage runs with actionNeeded true because this point is reached only
	        // when there are module actions.
	        setTertiaryInterviewAnswers(installerInstance, mode, true);

	        // All current resources join the preliminary set, so install() and verify() substitute
	        // them for same-named resources in modules and dependencies.
	        preliminaryResources.putAll(installerInstance.getResources());
	        
	        // Dependencies returned by assignResourcesToDependencies are removed from the required
	        // list before verification.
	        List<EnvDependency> envDepsToRemove = InstallerUtilities.assignResourcesToDependencies(installerInstance);
	        if(!envDepsToRemove.isEmpty()) {
	            List<EnvDependency> requiredDeps = installerInstance.getDependencies();
	            requiredDeps.removeAll(envDepsToRemove);
	            installerInstance.setDependencies(requiredDeps);
	        }
	        
            // Verification runs unless skipped; a verify-only run stops after it succeeds,
            // otherwise pre-install, install and post-install run in that order.
            if(skipDepVerification || verify(installerInstance)) {
                if(!installerInstance.isVerifyOnly()) {
                    preInstall();
                    install();
                    postInstall();

                    //Update the TRS
                    if (this.installerInstance.isHotfix()) {
                        // A hotfix records each product left by setModuleActions as a hotfix and
                        // stores the registry; a db-components install instead clears recorded
                        // hotfixes and adds the products.
                        for(Product prod: installerInstance.getProducts()) {
                            this.targetRegistryManager.addHotfix(prod.getName(), prod.getDisplayName());
                        }
                        this.targetRegistryManager.store();
                    } else if (this.installerInstance.installDBComponents()) {
                    	this.targetRegistryManager.removeHotfixes();
                    	this.targetRegistryManager.addProducts(installerInstance.getProducts());
                    }
                }
			} else {
				// failureMessage holds one entry per dependency that failed in verify.
				throw new InstallerException(
						"One or more environmental dependencies did not pass.\n" + failureMessage.toString());
	        }
	    } catch(Exception e) {

			// Any exception ends the run here without being rethrown; callers detect failure
			// through exitedWithError and getErrorMessage.
			exitedWithError = true;
			log.fatal("Error while running installer", e);
			errorMsg = e.getMessage();

	    } finally {
            // Runs on success, on failure and on the early returns above.
            finishInstall();
        }
	}

    protected void finishInstall() {
		// Errors from the subclass post-interview actions are logged but do not mark the run as
		// failed.
		try {
			setPostInterviewActions(installerInstance);
		} catch (InstallerException e) {
			log.error(e);
		}
		
		if(canDisplayUI()) {
			try {
				// If the success flag is false, the error message is shown.
				setQuartenaryInterviewAnswers(installerInstance, mode,
						!exitedWithError, errorMsg, installerImageDir, getInterviewTextProps(), foreignKeysMissing);
			} catch (InstallerException e) {
				// A failure in the final interview marks the run as failed and drops the
				// interview, so later code cannot reuse it.
				exitedWithError = true;
				log.error("Error while running installer", e);
				errorMsg = e.getMessage();
				// If we got an error, let's not try to reuse the interview.
				currentInterview = null;
			}
		}
		if(createdDir) {
			// File.delete removes a directory only when it is empty.
			tempDirFile.delete();
		}
		if(lockDir) {
			// Deleted only when this run created the lock file.
			lockFile.delete();
		}
	}

	protected void createTempFiles() throws InstallerException, IOException {
	    // Both files are assigned before any check can throw, so finishInstall can refer to them.
	    lockFile        = new File(lockTempDir, lockFileName);
        tempDirFile     = new File(tempDir);
        // An existing temp directory is reused and leaves createdDir unchanged; a missing one is
        // created, registered for deletion on exit, and the run fails if mkdir returns false.
        if(!tempDirFile.exists()) {
            tempDirFile.deleteOnExit();
            createdDir = tempDirFile.mkdir();
            if(!createdDir) {
                throw new InstallerException("Installer exception", "Could not create directory " + tempDir);
            }
        }
        // An existing lock file means another run appears active, so this run stops before
        // creating its own.
        if(lockFile.exists()) {
    		throw new InstallerException("Installer exception", "Instance of an Installer appears to be running - found lock file: " + lockFile);
    	}
    	lockFile.deleteOnExit();
    	// createNewFile creates the file only if it does not already exist and returns false
    	// otherwise, so a run started at the same moment makes this one fail.
    	lockDir = lockFile.createNewFile();
    	if(!lockDir) {
    		throw new InstallerException("Installer exception", "Could not create Lock directory " + lockTempDir);
    	}
	}

	protected List<InstallerException> loadCommonPreliminaryAnswers(InstallerInstance instance,
                                                                    Map<String, InterviewQuestion> interviewAnswers,
                                                                    boolean displayProducts,
                                                                    boolean displayErp,
                                                                    boolean displayAppServer) throws InstallerException {
		// The four setters run in a fixed order (app server, ERP, products, install directory),
		// and each non-null error is collected instead of thrown, so the list holds between zero
		// and four entries for the caller to combine.
		List<InstallerException> prelimInterviewExceptions = new ArrayList<InstallerException>();
		InstallerException ie;

        ie = InstallerUtilities.setAppServerTypeAnswer(instance, interviewAnswers, displayAppServer);
        if (ie != null) {
            prelimInterviewExceptions.add(ie);
        }
		ie = InstallerUtilities.setErpTypeAnswer(instance, interviewAnswers, displayErp);
		if (ie != null) {
			prelimInterviewExceptions.add(ie);
		}
        ie = InstallerUtilities.setProductsAnswer(instance, 
        										  installerImage, 
        										  interviewAnswers, 
        										  displayProducts);
        if (ie != null) {
            prelimInterviewExceptions.add(ie);
        }

    	// The install directory answer is always applied with true, unlike the other setters,
    	// which take their display flag.
    	ie = InstallerUtilities.setInstallDirectoryAnswer(instance, interviewAnswers, true);
		if (ie != null) {
			prelimInterviewExceptions.add(ie);
		}

		return prelimInterviewExceptions;
	}

	protected void loadStartAnswers(InstallerInstance instance,
                Map<String, InterviewQuestion> interviewAnswers) throws InstallerException {

		InstallerException ie;

		// The start interview carries only the install directory, and its error is thrown at once
		// with the message appended to the detail.
		ie = InstallerUtilities.setInstallDirectoryAnswer(instance, interviewAnswers, true);
		if (ie != null) {
		    StringBuilder errorMessage = new StringBuilder();
		    errorMessage = errorMessage.append(ie.getMessage()).append("\n");
			throw new InstallerException("Start interview exception", " Error while setting start interview answers: " + errorMessage);
		}
	}

     /**
      * Runs the interview passed in, not the field, after loading the questions sorted by sequence
      * number.
      */
     Map<String, InterviewQuestion> getStartInterviewAnswersCommon(Map<String, InterviewQuestion> interviewQuestions,
                     Interview currentInterview) throws InstallerException {
        List<InterviewQuestion> questions = new ArrayList<InterviewQuestion>(interviewQuestions.values());
        Collections.sort(questions, QuestionSequenceComparator.getInstance());
        currentInterview.loadQuestions(questions);
        return (Map<String, InterviewQuestion>)currentInterview.executeInterview();
    }

   /**
    * Creates the interview for the current mode and binds it to the given installer object; the
    * previous interview is not hidden here.
    */
   void setupForGettingPrelimInterviewAnswers(InstallerType installerTypeObject)
    throws InstallerException {
        log.debug("Getting interview for mode " + mode);
        currentInterview = InterviewFactory.getInterview(mode);
        currentInterview.setInstaller(installerTypeObject);
    }

    /**
     * Loads the sorted questions into the field's interview; the caller must run
     * setupForGettingPrelimInterviewAnswers first and execute the interview itself.
     */
    void finishSetupForGettingPrelimInterviewAnswers(Map<String, InterviewQuestion> interviewQuestions) {
        List<InterviewQuestion> questions = new ArrayList<InterviewQuestion>(interviewQuestions.values());
        Collections.sort(questions, QuestionSequenceComparator.getInstance());
        currentInterview.loadQuestions(questions);

    }

    /**
     * Same sequence as getStartInterviewAnswersCommon, with the interview passed in by the caller.
     */
    Map<String, InterviewQuestion> getPreliminaryInterviewAnswersCommon(
        Map<String, InterviewQuestion> interviewQuestions,
        Interview currentInterview) throws InstallerException {

        List<InterviewQuestion> questions = new ArrayList<InterviewQuestion>(interviewQuestions.values());
        Collections.sort(questions, QuestionSequenceComparator.getInstance());
        currentInterview.loadQuestions(questions);
        return (Map<String, InterviewQuestion>)currentInterview.executeInterview();
    }

    /**
     * Ant build listener passed to every instruction run. Each build, target and task start and
     * finish checks for a user abort and terminates with a message naming the stage, and logged
     * messages feed the outer foreign-key count and the console.
     */
    protected class TerminatingListener extends LoggingListener {

        /**
         * The fixed start of every termination message built by getMessage.
         */
        protected final String reason = "Terminated by user";

        @Override
        public void buildFinished(BuildEvent event) {
            if(hasAborted()) {
                InstallerUtilities.terminate(getMessage("after finishing", event));
            }
        }

        @Override
        public void buildStarted(BuildEvent event) {
            if(hasAborted()) {
                InstallerUtilities.terminate(getMessage("before starting", event));
            }
        }

        @Override
        public void messageLogged(BuildEvent event) {
        	// Messages are tested against the foreign-key prefix first; a message that matches it
        	// is never forwarded to the console.
        	String message = event.getMessage();
        	if(message.startsWith(FOREIGN_KEY_MISSING_ERROR_BASE)) {
	           // The count is the text between the last "[" and the final character: a message
	           // ending "[12]" adds 12 to foreignKeysMissing.
	           foreignKeysMissing += Integer.valueOf(message.substring(message.lastIndexOf("[")+1, message.length()-1)).intValue();
	        } else if(message.startsWith(DISPLAY_TO_CONSOLE)) {
	            // The prefix is stripped before the text reaches the interview console.
	            currentInterview.sendToConsole(message.substring(DISPLAY_TO_CONSOLE.length()));
	        }

        }

        @Override
        public void targetFinished(BuildEvent event) {
            if(hasAborted()) {
                InstallerUtilities.terminate(getMessage("after finishing", event));
            }
        }

        @Override
        public void targetStarted(BuildEvent event) {
            if(hasAborted()) {
                InstallerUtilities.terminate(getMessage("before starting", event));
            }
        }
        @Override
        public void taskFinished(BuildEvent event) {
            if(hasAborted()) {
                InstallerUtilities.terminate(getMessage("after finishing", event));
            }
        }

        @Override
        public void taskStarted(BuildEvent event) {
            if(hasAborted()) {
                InstallerUtilities.terminate(getMessage("before starting", event));
            }
        }

        /**
         * Builds reason, action and event address separated by spaces, for example "Terminated by
         * user before starting" followed by the address from LoggingListener.getEventAddress.
         */
        protected String getMessage(String action, BuildEvent event) {
            return new StringBuffer(reason)
                                .append(" ")
                                .append(action)
                                .append(" ")
                                .append(getEventAddress(event)).toString();
        }
    }
}
