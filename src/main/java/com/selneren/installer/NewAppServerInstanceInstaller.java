package com.selneren.installer;

import com.selneren.common.Version;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.envdependency.EnvDependency;
import com.selneren.installer.envdependency.EnvDependencyFactory;
import com.selneren.installer.matrix.CompatibilityMatrix;
import com.selneren.installer.matrix.ModuleAction;
import com.selneren.installer.matrix.constants.InstallAction;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Installer that sets up a new application server instance by upgrading
 * the installer module.
 */
public class NewAppServerInstanceInstaller extends Installer {

	private static final Log log = Logging.getLog(NewAppServerInstanceInstaller.class);

/**
 * @param args command line arguments passed to the installer
 */
	public static void main(String[] args) throws InstallerException {
		NewAppServerInstanceInstaller installer = new NewAppServerInstanceInstaller();
		log.info("Executing New App Server Instance Version " + Version.getVersion());
		installer.setArgs(args);

		installer.runInstaller();

		// Console messages are printed only when no UI is shown; the exit status is set below
		// either way.
		if ( !(installer.canDisplayUI()) ) {
			if ( !(installer.exitedWithError()) ) {
				System.out.println("New App Server completed successfully");
			} else {
				/*
				 * Display user-friendly error messages.
				 */
				System.out.println("");
				System.out.println("New App Server failed with errors:");
				System.out.println(installer.getErrorMessage());
			}
		}
		if (installer.exitedWithError()) {
			// An error ends the process with status 1; otherwise terminate is called with only a
			// message.
			InstallerUtilities.terminate("Error", 1);
		}
		InstallerUtilities.terminate("finished");
	}

	/**
	 * Execute the work of the installer
	 */
	@Override
	void runInstaller() throws InstallerException {
		// Any exception is recorded as an error message and the error flag is set instead of being
		// propagated, and finishInstall() always runs.
		try {
			log.info("Executing new app server instance in " + mode + " mode using install script file " + installScriptFile);
			/*
			 * We set InstallerInstance's temporary directory right away.
			 */
			installerInstance.setTemporaryDirectory(tempDir);

			loadInstallerImage(installScriptFile);
			createTempFiles();
			loadCompatibilityMatrix();

			// Start of new install logic
			setPreInterviewActions(installerInstance);
			loadInterviewTextProps();

			Map<String, InterviewQuestion> preliminaryInterviewAnswers = getPreliminaryInterviewAnswers(mode,
							installerImage, this.displayProducts, this.displayInstallType, this.displayErp, this.displayAppServer,
							this.getInterviewTextProps(), null);
			log.debug(" Got " + preliminaryInterviewAnswers.size() + " preliminary questions for new app server instance.");

			loadPreliminaryAnswers(installerInstance, preliminaryInterviewAnswers,
										displayProducts, displayInstallType, displayErp,  displayAppServer);
			
			/*
			 * Before we implement the required logic let's create the target directory
			 * provided by the user in the preliminary phase.
			 */
			createdDir = InstallerUtilities.createInstallationTarget(installerInstance.getTargetDirectory());

			// The target directory exists at this point, so the registry can be loaded from it and
			// checked for writability.
			loadTargetRegistry(installerInstance);
			checkWritableTargetRegistry(installerInstance.getTargetDirectory());
			setModuleActions(installerInstance, installerImage, getTargetRegistry(), compatibilityMatrix);

			/*
			 * Now we have determined modules for which resources should be loaded.
			 */
			loadModulesToInstall(moduleActions, installerImage, installerInstance);

			/*
			 * All modules have been loaded; now let's determine resources that we
			 * need to work with and which should be provided to the user and grab
			 * default values for these resources to show to the user.
			 */
			setResources(installerInstance);
			/*
			 * The FIRST time!
			 */
			InstallerUtilities.setDefaultValues(installerInstance.getResources(), targetRegistryManager.getTargetRegistry());

			// The resource answers can change which module actions apply, so module actions,
			// modules, resources and defaults are determined a second time below.
			loadResourcePreliminaryAnswers(installerInstance);
			/*
			 * Determine the module actions again now that the resource answers are known.
			 */
			setModuleActions(installerInstance, installerImage, getTargetRegistry(), compatibilityMatrix);

			/*
			 * Now we have determined modules for which resources should be loaded.
			 */
			loadModulesToInstall(moduleActions, installerImage, installerInstance);

			/*
			 * All modules have been loaded; now let's determine resources that we
			 * need to work with and which should be provided to the user and grab
			 * default values for these resources to show to the user.
			 */
			setResources(installerInstance);
			InstallerUtilities.setDefaultValues(installerInstance.getResources(), targetRegistryManager.getTargetRegistry());

			/*
			 * Now we have set InstallAction for each module to provide to the user
			 * but first we have to query the user for the secondary interview.
			 */
			setSecondaryInterviewAnswers(installerInstance, mode);

			/*
			 * Put the preliminary resources back on the installer instance.
			 */
			this.installerInstance.setResources(preliminaryResources);
			
			/*
			 * We have to set resources that could be installed (i.e. those resources for modules which
			 * will be used on the target system. The environment dependency checking occurs next.
			 */
			EnvDependencyFactory.setEnvDepResources(installerInstance.getResources());
			// The environment-dependency resources must be set first, since filtering uses them.
			installerInstance.setDependencies(InstallerUtilities.filterDependencies(installerInstance));
			
			
			/*
			 * The user could have changed products to install; we would like to update
			 * resources once product question has been answered.
			 */
			setTertiaryInterviewAnswers(installerInstance, mode, true);
			// Resources changed by the tertiary interview are merged back into the preliminary set
			// that is later used for the service URL.
			this.preliminaryResources.putAll(this.installerInstance.getResources());

            List<EnvDependency> envDepsToRemove = InstallerUtilities.assignResourcesToDependencies(this.installerInstance);
            if (!(envDepsToRemove.isEmpty())) {
            	/*
            	 * Whoops! Some dependencies have turned irrelevant.
            	 */
            	List<EnvDependency> requiredDeps = this.installerInstance.getDependencies();
            	// Dependencies made irrelevant by the final resource assignment are dropped before
            	// preInstall().
            	requiredDeps.removeAll(envDepsToRemove);
            	this.installerInstance.setDependencies(requiredDeps);
            }
            
            /*
             * From now on, we have a fully inflated ModuleInstances
             */
			preInstall();

			/*
			 * Now we perform the actual install.
			 */
			install();

			/*
			 * Populate the TargetRegistry Service
			 */
			String trsUrl = setServiceUrl(this.preliminaryResources);
			this.targetRegistryManager.populateTargetRegistryService(installerInstance, trsUrl);

			postInstall();
		} catch (Exception e) {
			this.exitedWithError = true;
			log.fatal("Error while running installer", e);
			// set a user-friendly error message
			this.errorMsg = e.getMessage();
		} finally {
			finishInstall();
		}
	}

	@Override
	void loadInstallerImage(String topLevelScriptFile)
			throws InstallerException {
		super.loadInstallerImage(topLevelScriptFile);

		// These run after the superclass load so they replace its values: only the app server
		// question is shown, the registry service is not used, and dependency verification is
		// skipped.
		this.displayProducts = false;
		this.displayInstallType = false;
		this.displayErp = false;
		this.displayAppServer = true;
		this.useTrs = false;
		this.skipDepVerification = true;
	}	
	
	@Override
	void setModuleActions(InstallerInstance instInstance,
			InstallerImage instImage, TargetRegistry targetRegistry, CompatibilityMatrix compMatrix)
			throws InstallerException {
		super.setModuleActions(instInstance, instImage, targetRegistry,
				compMatrix);

		// If several actions are named "installer" the last one is used; if none is, a new
		// ModuleAction is marked for upgrade instead. Every other module is dropped.
		ModuleAction modAction = new ModuleAction();
		for (ModuleAction action : this.moduleActions) {
			if (action.getModuleName().equals("installer")) {
				modAction = action;
			}
		}
		modAction.setAction(InstallAction.UPGRADE);
		this.moduleActions = Collections.singletonList(modAction);
		
		/*
		 * Avoid installing DB components and set the only product that could be installed.
		 */
		instInstance.setInstallDBComponents(false);
		// Only the first product is kept, so the product list must not be empty.
		Product product = (Product) instInstance.getProducts().get(0);
		product.setDisplayName("Setup New Application Server Instance");
		instInstance.setProducts(Collections.singletonList(product));
	}

	@Override
	protected String doSpecificInstallerTypeLogic(
			InstallerImage installImage, InstallerInstance instInstance,
			InstallAction act, ModuleAction modAction,
			ModuleInstance modInstance, String modName, String modVersion,
			String existingVersion) throws InstallerException {
		/*
		 * Point the module at its location in the installer image and mark it for upgrade.
		 */
		String moduleLocation = installImage.getModuleLocation(modName, modVersion);
		// With no location in the image the module instance is left untouched and null is
		// returned.
		if (StringUtils.isNullOrEmpty(moduleLocation)) return null;	 
		modInstance.setLocation(installerImageDir.concat(File.separator).concat(moduleLocation));
		modInstance.setAction("upgrade");
   
		return moduleLocation;
	}

}
