package com.selneren.installer;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.customization.IdentifyCustomizations;
import com.selneren.installer.matrix.ModuleAction;
import com.selneren.installer.matrix.constants.InstallAction;
import com.selneren.installer.resource.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class implements all the functionality of the verification class that
 * reads an existing IAS installation and detects the modules each product has
 * installed.
 */

public class InstallerVerify extends InstallerType {

	private static final Log log = Logging.getLog(InstallerVerify.class);

	/**
	 * initializes a new instance of the verification class
	 */
	public InstallerVerify() {
		// The base constructor runs first, so the verify flag is set on the instance it prepared.
		super();

		// set the installer instance to be verify only
		installerInstance.setVerifyOnly(true);
	}

	/**
	 * main class method
	 * 
	 * @param args
	 * @throws InstallerException
	 */
	public static void main(String[] args) throws InstallerException {

		// initialize a new instance of the installer verification class
		InstallerVerify installer = new InstallerVerify();

		// set the arguments to given by the user
		installer.setArgs(args);

		// execute the installer logic
		installer.runInstaller();

		// if the installer can't display the UI, print the final
		// report
		if (!installer.canDisplayUI()) {
			// The console report is printed only when no UI is shown; the exit handling below runs
			// in both cases.
			if (installer.exitedWithError()) {
				System.out.println("");
				System.out.println("Verification failed with errors:");
				System.out.println(installer.getErrorMessage());
			} else {
				System.out.println("Verification completed successfully");
			}
		}

		// show the final message and return with an appropriate exit code
		if (installer.exitedWithError()) {
			// Exit code 1 marks a failed verification.
			InstallerUtilities.terminate("Error", 1);
		}
		InstallerUtilities.terminate("finished");
	}

	/**
	 * executes the verification specific logic for the given module
	 * 
	 * @param installImage
	 *            the installer image
	 * @param instInstance
	 *            the current installer instance
	 * @param act
	 *            the action that needs to be taken on this module
	 * @param modAction
	 *            the current module action
	 * @param modInstance
	 *            the current module instance
	 * @param modName
	 *            the name of the module
	 * @param modVersion
	 *            the version to where we are upgrading (for verification,
	 *            should be the same as the old version)
	 * @param existingVersion
	 *            the existing version of the module
	 * @return returns the directory name where the module is located in the
	 *         installer image
	 * @throws InstallerException
	 */
	@Override
	protected String doSpecificInstallerTypeLogic(InstallerImage installImage,
			InstallerInstance instInstance, InstallAction act,
			ModuleAction modAction, ModuleInstance modInstance,
			String modName, String modVersion, String existingVersion)
			throws InstallerException {

		// make sure the module needs to be installed
		if (!InstallerUtilities.isModuleInProduct(modName, modVersion,
				instInstance)) {
			// Null means this module is not part of the chosen products, and the module instance
			// is left untouched.
			return null;
		}

		// Also set the installed version field in module instance (customized
		// module (locally modified) e.g. reports will have installed )
		modInstance.setInstalledVersion(existingVersion);

		// get the location of the module into the installer image
		String moduleLocation = installImage.getModuleLocation(modName,
				modVersion);

		// set the location of it into the module instance, prefixed with
		// the installer image folder
		modInstance.setLocation(installerImageDir.concat(File.separator)
				.concat(moduleLocation));

		// Installed version and location are set above before the action is checked. They are
		// therefore recorded even for DO_NOTHINIG modules that go on to return null.
		log.debug(" Dependency algoritm returned module " + modName
				+ " with version " + modVersion + " and action "
				+ act.toString());

		// set the module action
		if (act.equals(InstallAction.FRESH_INSTALL)) {

			// Action strings are "install" and "upgrade"; this method sets no other values.
			modInstance.setAction("install");

			log.info("Module to install " + modName + " ver " + modVersion
					+ " from version " + existingVersion);
		} else if (act.equals(InstallAction.UPGRADE)) {

			modInstance.setAction("upgrade");
			log.info("Module to upgrade " + modName + " ver " + modVersion
					+ " from version " + existingVersion);

		} else if (act.equals(InstallAction.DO_NOTHINIG)) {

			// Do-nothing modules return null like modules outside the products, but they keep the
			// version and location set above.
			return null;

		} else {

			// if no action (fresh install, upgrade, do nothing) was set, there
			// was an error
			throw new InstallerException("Installer exception",
					"No action was set by dependency algorithm for module "
							+ modName + " version " + modVersion);
		}

		// return the location in the image of the given module
		return moduleLocation;
	}

	/**
	 * loads the start interview questions specific for verification
	 * 
	 * @param mode
	 *            the interview mode (UI/Silent)
	 * @param im
	 *            the installer image
	 * @param interviewTextProps
	 *            the interview properties
	 * @return a set of initial interview questions
	 * @throws InstallerException
	 */
	@Override
	Map<String, InterviewQuestion> getStartInterviewAnswers(String mode,
			InstallerImage im, Properties interviewTextProps)
			throws InstallerException {
		log.debug("Getting interview for mode " + mode);

		// get the interview
		currentInterview = InterviewFactory.getInterview(mode);
		// The installer is attached before the questions are loaded and answered.
		currentInterview.setInstaller(this);

		Map<String, InterviewQuestion> interviewQuestions = new InterviewQuestionsLoaderVerify()
				.getStartInterviewQuestions(im, interviewTextProps);
		return getStartInterviewAnswersCommon(
				interviewQuestions, currentInterview);
	}

	/**
	 * loads the preliminary interview answers specific for verification
	 * 
	 * @param mode
	 *            the interview mode (UI/Silent)
	 * @param im
	 *            the installer image
	 * @param displayProducts
	 *            if to display products
	 * @param displayInstallType
	 *            if to display install type
	 * @param displayErp
	 *            if to display erp
	 * @param displayAppServer
	 *            if to display app server type
	 * @param interviewTextProps
	 *            the interview properties
	 * @param productsToPreselect
	 *            a list of products to preselect
	 * @return a set of preliminary interview questions
	 * @throws InstallerException
	 */
	@Override
	Map<String, InterviewQuestion> getPreliminaryInterviewAnswers(
			String mode, InstallerImage im, boolean displayProducts,
			boolean displayInstallType, boolean displayErp,
			boolean displayAppServer, Properties interviewTextProps,
			List<String> productsToPreselect) throws InstallerException {

		// Setup must run before the questions are loaded, and the finishing step must run before
		// the interview executes.
		setupForGettingPrelimInterviewAnswers(this);

		// The literal true argument is fixed for verification, whatever the caller passed.
		Map<String, InterviewQuestion> interviewQuestions = new InterviewQuestionsLoaderVerify()
				.getPreliminiaryInterviewQuestions(im, displayProducts, true,
						displayInstallType, displayErp, displayAppServer,
						interviewTextProps, productsToPreselect);

		finishSetupForGettingPrelimInterviewAnswers(interviewQuestions);

		// Unchecked cast: executeInterview is declared to return a map of Question subtypes.
		return (Map<String, InterviewQuestion>) currentInterview
				.executeInterview();
	}

	/**
	 * loads and validatees the peliminary interview answers specific for
	 * verification
	 * 
	 * @param instance
	 *            the installer instance object
	 * @param interviewAnswers
	 *            the answers obtained during the interview
	 * @param displayProducts
	 *            if to display products
	 * @param displayInstallType
	 *            if to display install type
	 * @param displayErp
	 *            if to display erp
	 * @param displayAppServer
	 *            if to display app server type
	 * @throws InstallerException
	 */
	@Override
	void loadPreliminaryAnswers(InstallerInstance instance,
			Map<String, InterviewQuestion> interviewAnswers,
			boolean displayProducts, boolean displayInstallType,
			boolean displayErp, boolean displayAppServer)
			throws InstallerException {

		// for verification install of db components flow in the same manner as
		// existing installations
		instance.setInstallDBComponents(true);

		// displayInstallType is not passed on, so the install type answer is not loaded in this
		// flow. DB components are set to true before this call.
		List<InstallerException> prelimInterviewExceptions = super
				.loadCommonPreliminaryAnswers(instance, interviewAnswers,
						displayProducts, displayErp, displayAppServer);

		// All errors are collected first and reported together, one per line, so every problem
		// shows at once.
		if (!prelimInterviewExceptions.isEmpty()) {
			// each exception should point pinpoint a different reason, so the
			// detail messages from each exception are added up into a single
			// exception
			StringBuilder errorMessages = new StringBuilder();
			for (InstallerException ie : prelimInterviewExceptions) {
				errorMessages = errorMessages.append(ie.getMessage()).append(
						"\n");
			}
			throw new InstallerException("Preliminary interview exception",
					" Errors while setting preliminary interview answers "
							+ errorMessages);
		}
	}

	/**
	 * executes the pre-upgrades actions specific for verification
	 * 
	 * @param installerInstance
	 *            the installer instance object
	 * @throws InstallerException
	 */
	@Override
	protected void runPreUpgradeTools(InstallerInstance installerInstance)
			throws InstallerException {
		// Verification runs no pre-upgrade tools; only a debug line is logged.
		log.debug("No Pre-upgrade Verify actions taken.");
	}

	/**
	 * executes the post interview actions specific for verification
	 * 
	 * @param installerInstance
	 *            the installer instance object
	 * @throws InstallerException
	 */
	@Override
	void setPostInterviewActions(InstallerInstance installerInstance)
			throws InstallerException {
		log.info("Setting the post interview actions");

		// Only OracleDatabaseConnection resources run the customization tool, and null entries are
		// skipped.
		for (Resource resource : installerInstance.getResources().values()) {
			if (resource != null
					&& resource.getType().equals(
							"OracleDatabaseConnection")) {

				log
						.debug("Populating customization tool attributes for resource "
								+ resource.getName());
				// Connection properties are read under a fixed connection name, not the current
				// resource's name, so every matching resource uses the same properties.
				Map<String, String> dbProperties = InstallerUtilities
						.getConnectionProperties(installerInstance,
								"MarkViewDBConn");
				String user = dbProperties
						.get("MarkViewDBConn.user");
				// Example: target /opt/inst and user RPT give /opt/inst/reports/RPT_ followed by
				// the install date stamp, using the platform separator. A null user throws
				// NullPointerException from concat.
				String customizationDir = installerInstance.getTargetDirectory()
						.concat(File.separator).concat("reports")
						.concat(File.separator).concat(user).concat("_")
						.concat(getInstallDateStamp());

				File reports = new File(customizationDir);
				// mkdirs also returns false when the directory already exists or cannot be made.
				// Either way, the tool still runs with this path.
				if (reports.mkdirs()) {
					log.trace("file created at " + reports.getAbsolutePath());
				}
				String backupFileDir = reports.getAbsolutePath();
				String fileName = IdentifyCustomizations
						.buildReportFileName(user);

				log.debug("Running customization tool for resource "
						+ resource.getName());
				InstallerUtilities.runCustomizationTool(backupFileDir,
						fileName, dbProperties);

				log.debug("Finished running customization tool for resource "
						+ resource.getName());

			}
		}
	}

	/**
	 * executes the pre interview actions specific for verification
	 * 
	 * @param installerInstance
	 *            the installer instance object
	 * @throws InstallerException
	 */
	@Override
	void setPreInterviewActions(InstallerInstance installerInstance)
			throws InstallerException {
		// Verification has no pre-interview actions.
		log.debug("No Pre-interview Verify actions taken");
	}

	/**
	 * sets the quarternary interview answers specific for verification
	 * 
	 * @param installerInstance
	 *            the installer instance object
	 * @param mode
	 *            the interview mode (UI/Silent)
	 * @param success
	 * @param errorMsg
	 * @param installerImageDir
	 * @param interviewTextProps
	 * @param foreignKeysMissing
	 *            if there are foreign keys missing or not
	 * @throws InstallerException
	 */
	@Override
	void setQuartenaryInterviewAnswers(InstallerInstance installerInstance,
			String mode, boolean success, String errorMsg,
			String installerImageDir, Properties interviewTextProps,
			int foreignKeysMissing) throws InstallerException {

		// Only UI mode shows the final interview; any other mode returns without asking questions.
		if ("UI".equals(mode)) {
			// we're already interacting with the user, we need to continue
			// that way.
			log.debug("Setting up quarternary interview.");
			if (currentInterview != null) {
				// The earlier window is hidden before a new interview is created in its place.
				currentInterview.hide();
			}

			currentInterview = InterviewFactory.getInterview(mode);
			currentInterview.setInstaller(this);

			Map<String, InterviewQuestion> interviewQuestions = new InterviewQuestionsLoaderVerify()
					.getQuartenaryInterviewQuestions(installerInstance,
							success, errorMsg, installerImageDir,
							interviewTextProps, foreignKeysMissing);

			List<InterviewQuestion> questions = new ArrayList<InterviewQuestion>(
					interviewQuestions.values());

			// Sorted with QuestionSequenceComparator because the map values come in no defined
			// order.
			Collections.sort(questions, QuestionSequenceComparator
					.getInstance());
			currentInterview.loadQuestions(questions);
			currentInterview.executeInterview();
		}
	}
}
