/*
 * Drives a standard installation as a concrete InstallerType: main parses arguments, runs the
 * installer and ends the process with status 1 when it reported an error. The overridden hooks
 * decide the install or upgrade action for each module and build interviews for the requested
 * mode. The active interview is kept in currentInterview, which later steps reuse for the
 * pre-upgrade tools and the final quartenary screen. Preliminary answers are checked in one pass,
 * and every problem found is reported together in a single exception.
 */
package com.selneren.installer;

import com.selneren.common.Version;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.ant.JBossShutdown;
import com.selneren.installer.matrix.ModuleAction;
import com.selneren.installer.matrix.constants.InstallAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Installer extends InstallerType {

	private static final Log log = Logging.getLog(Installer.class);

	public Installer() {
		// Marks the run as a real installation rather than a verification-only pass.
		installerInstance.setVerifyOnly(false);
	}

	public static void main(String[] args) throws InstallerException {
		try {
			Installer installer = new Installer();
			log.info("Executing Installer " + "Module Version " + Version.getVersion());
			installer.setArgs(args);
			installer.runInstaller();
			// The outcome is printed to the console only when no UI is shown; the error exit
			// status is set either way.
			if (!installer.canDisplayUI()) {
				if (installer.exitedWithError()) {
					System.out.println("");
					System.out.println("Installation failed with errors:");
					System.out.println(installer.getErrorMessage());
				} else {
					System.out.println("Installation completed successfully");
				}
			}

			if (installer.exitedWithError()) {
				InstallerUtilities.terminate("Error", 1);
			}
			InstallerUtilities.terminate("finished");
		} catch (Throwable err) {
			log.error("Internal error.",err);
		}
	}

	@Override
	protected String doSpecificInstallerTypeLogic(InstallerImage installImage,
			InstallerInstance instInstance, InstallAction act, ModuleAction modAction,
			ModuleInstance modInstance, String modName, String modVersion,
			String existingVersion) throws InstallerException {
		String moduleLocation;
		moduleLocation = installImage.getModuleLocation(modName, modVersion);
		// A module for which the image has no location is skipped by returning null, before any
		// action checks.
		if (moduleLocation == null || moduleLocation.equals(""))
			return null;

		// The module location is resolved relative to the installer image directory, for example
		// image /img and location modules/core give /img/modules/core.
		modInstance.setLocation(installerImageDir
				.concat(File.separator).concat(moduleLocation));
		log.debug(" Dependency algoritm returned module " + modName + " with version "
				+ modVersion + " and action " + act.toString());

		// When DB components are excluded (a partial install), any action other than DO_NOTHINIG
		// aborts with a user-visible message, so only modules needing no change get past this
		// check.
		if (!instInstance.installDBComponents() && !act.equals(InstallAction.DO_NOTHINIG)) {
			throw new UserVisibleException(InstallerException.PARTIAL_INSTALL_VALIDATION_FAILURE);
		}
		
		if (act.equals(InstallAction.FRESH_INSTALL)) {
			modInstance.setAction("install");
			log.info("Module to install " + modName + " ver " + modVersion
					+ " from version " + existingVersion);
		} else if (act.equals(InstallAction.UPGRADE)) {
			modInstance.setAction("upgrade");
			log.info("Module to upgrade " + modName + " ver " + modVersion
					+ " from version " + existingVersion);
		} else if (act.equals(InstallAction.DO_NOTHINIG)) {
			// For a partial install or a hotfix, an unchanged module is still applied as an
			// upgrade; modAction and modInstance are both updated so they agree. Because of the
			// check above, every module that reaches this point in a partial install ends up as an
			// upgrade.
			if (!instInstance.installDBComponents() || instInstance.isHotfix()) {
				modAction.setAction(InstallAction.UPGRADE);
			  modInstance.setAction("upgrade");
			}
		} else {
			// Any other action from the dependency algorithm is treated as an error.
			throw new InstallerException(InstallerException.INSTALLER_EXCEPTION,
					"No action was set by dependency algorithm for module "
							+ modName + " version " + modVersion);
		}

		return moduleLocation;
	}

	@Override
	protected Map<String, InterviewQuestion> getStartInterviewAnswers(String mode, InstallerImage im,
	    Properties interviewTextProps) throws InstallerException {
		// The interview built here becomes currentInterview, which later hooks reuse.
		this.currentInterview = InterviewFactory.getInterview(mode);
		this.currentInterview.setInstaller(this);
		log.debug("Getting interview for mode " + mode);
		Map<String, InterviewQuestion> interviewQuestions = new InterviewQuestionsLoader().getStartInterviewQuestions(im, interviewTextProps);
		return getStartInterviewAnswersCommon(interviewQuestions, this.currentInterview);
	}

	@Override
	Map<String, InterviewQuestion> getPreliminaryInterviewAnswers(String mode,
			InstallerImage im, boolean displayProducts, boolean displayInstallType,
			boolean displayErp, boolean displayAppServer, Properties interviewTextProps,
			List<String> productsToPreselect) throws InstallerException {
		
		// The superclass setup and finish helpers are called around question loading, and
		// currentInterview is then executed to collect the answers.
		this.setupForGettingPrelimInterviewAnswers(this);
		
		Map<String, InterviewQuestion> interviewQuestions = new InterviewQuestionsLoader().getPreliminiaryInterviewQuestions(im,
				displayProducts, true, displayInstallType, displayErp, displayAppServer, interviewTextProps, productsToPreselect);
		
		this.finishSetupForGettingPrelimInterviewAnswers(interviewQuestions);
		
		return (Map<String, InterviewQuestion>) this.currentInterview.executeInterview();
	}

	@Override
	void loadPreliminaryAnswers(InstallerInstance instance,
			Map<String, InterviewQuestion> interviewAnswers, boolean displayProducts,
			boolean displayInstallType, boolean displayErp, boolean displayAppServer)
			throws InstallerException {
		
		// Errors are accumulated instead of thrown one by one, so all problems are reported at
		// once; with messages A and B the thrown message is "Preliminary interview exception:
		// Errors while setting preliminary interview answers " followed by A, a newline, B and a
		// newline.
		List<InstallerException> prelimInterviewExceptions = super.loadCommonPreliminaryAnswers(instance,
				interviewAnswers, displayProducts, displayErp, displayAppServer);

		InstallerException ie = InstallerUtilities.setInstallationTypeAnswer(
				instance, interviewAnswers, displayInstallType);
		if (ie != null) {
			prelimInterviewExceptions.add(ie);
		}

		if (!prelimInterviewExceptions.isEmpty()) {
			StringBuilder errorMessages = new StringBuilder();
			for (InstallerException ie2 : prelimInterviewExceptions) {
				errorMessages = errorMessages.append(ie2.getMessage()).append("\n");
			}
			throw new InstallerException(InstallerException.PRELIMINARY_INTERVIEW_EXCEPTION,
					" Errors while setting preliminary interview answers " + errorMessages);
		}
	}
	
	/**
	 * Works like loadPreliminaryAnswers but also takes the install directory from the answers,
	 * adding any error from that step to the same combined report.
	 */
	void loadPreliminaryAnswersSilent(InstallerInstance instance,
	    Map<String, InterviewQuestion> interviewAnswers, boolean displayProducts, boolean displayInstallType, boolean displayErp,
	    boolean displayAppServer) throws InstallerException {
	
		List<InstallerException> prelimInterviewExceptions = super.loadCommonPreliminaryAnswers(instance,
				interviewAnswers, displayProducts, displayErp, displayAppServer);
	
		InstallerException ie = InstallerUtilities.setInstallationTypeAnswer(instance, interviewAnswers,
		    displayInstallType);
		if (ie != null) {
			prelimInterviewExceptions.add(ie);
		}
		ie = InstallerUtilities.setInstallDirectoryAnswer(instance, interviewAnswers, false);
		if (ie != null) {
			prelimInterviewExceptions.add(ie);
		}
	
		if (!prelimInterviewExceptions.isEmpty()) {
			StringBuilder errorMessages = new StringBuilder();
			for (InstallerException ie2 : prelimInterviewExceptions) {
				errorMessages = errorMessages.append(ie2.getMessage()).append("\n");
			}
			throw new InstallerException(InstallerException.PRELIMINARY_INTERVIEW_EXCEPTION,
					" Errors while setting preliminary interview answers " + errorMessages);
		}
	}
	
	@Override
	protected void runPreUpgradeTools(InstallerInstance installerInstance) throws InstallerException {
    // Pre-upgrade tools always run for this connection resource, and run a second time for the
    // analytics connection only when the superclass flag runTartAdvisor is set.
    String resourceId = "MarkViewDBConn";
    Map<String, String> properties = InstallerUtilities.getConnectionProperties(installerInstance, resourceId);
    InstallerUtilities.runPreUpgradeTools(installerInstance, currentInterview, installerImage,
        targetRegistryManager, resourceId, properties);
    
    if (super.runTartAdvisor) {
			resourceId = "AnalyticsDBConn";
			properties = InstallerUtilities.getConnectionProperties(installerInstance, resourceId);
			InstallerUtilities.runPreUpgradeTools(installerInstance, currentInterview, installerImage,
			    targetRegistryManager, resourceId, properties);
    }
  }

	@Override
	void setPostInterviewActions(InstallerInstance installerInstance) throws InstallerException {
		log.debug("No Post-interview Installer actions taken.");
		// Stopping the JBoss server is attempted after the interview; any throwable is logged as a
		// warning, so a failed shutdown never stops the installation.
		try {
			new JBossShutdown().execute();
		} catch (Throwable err) {
			log.warn("JBoss server cannot be stopped.", err);
		}
	}

	@Override
	void setPreInterviewActions(InstallerInstance installerInstance) throws InstallerException {
		log.debug("No Pre-interview Installer actions taken.");		
	}

	@Override
	void setQuartenaryInterviewAnswers(InstallerInstance installerInstance, String mode,
	    boolean success, String errorMsg, String installerImageDir, Properties interviewTextProps, int foreignKeysMissing)
	    throws InstallerException {
	
		log.debug("Loading the quartenary answers");
		// Only UI mode shows this final interview; other modes return without doing anything.
		if ("UI".equals(mode)) {
			log.debug("Setting up quarternary interview.");
			// The previous interview is hidden before a new one replaces it in currentInterview.
			if (this.currentInterview != null) {
				this.currentInterview.hide();
			}
			this.currentInterview = InterviewFactory.getInterview(mode);
			this.currentInterview.setInstaller(this);
			Map<String, InterviewQuestion> interviewQuestions = new InterviewQuestionsLoader()
					.getQuartenaryInterviewQuestions(installerInstance, success,
							errorMsg, installerImageDir, interviewTextProps, foreignKeysMissing);
			// Questions are sorted into their sequence order before loading, as in the other
			// interviews.
			List<InterviewQuestion> questions = new ArrayList<InterviewQuestion>(
					interviewQuestions.values());
			Collections.sort(questions, QuestionSequenceComparator.getInstance());
			this.currentInterview.loadQuestions(questions);
	
			this.currentInterview.executeInterview();
		}
	}	
}
