/*
 * Generates an answers template in properties format by running the preliminary interview from a
 * flat file and then deriving the remaining resource questions. main calls setArgs, which fills in
 * default file names, and then createInterviewFile. createInterviewFile loads the installer image
 * and the interview text, answers the preliminary questions, resolves module actions against the
 * target registry and writes every question key to interviewFileName plus ".properties".
 * getInterviewTextProps will not hand out the text properties until createInterviewFile has loaded
 * them and set the ready flag, so the preliminary questions must be built after that point.
 */
package com.selneren.installer;

import com.selneren.common.PropertyHelper;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.resource.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FlatFileInterviewTemplate {
	private static Log log = Logging
			.getLog(FlatFileInterviewTemplate.class);

	private String preliminaryInterviewFileName;

	private String topLevelScriptFile;

	private String interviewFileName;

	/**
	 * Appended in createInterviewFile to whichever base name is in effect, so the file written
	 * always ends in this extension.
	 */
	private String INTERVIEW_FILE_EXTENSION = ".properties";

	private String DEFAULT_PRELIMINARY_INTERVIEW_FILE = "preliminary_interview";

	/**
	 * Command-line prefix recognized by setArgs; the text after it becomes the base name of the
	 * output file, for example interview_file=/tmp/answers gives /tmp/answers.properties.
	 */
	private String INTERVIEW_FILE_NAME = "interview_file=";

	private String PRELIMINARY_INTERVIEW_FILE_NAME = "preliminary_interview_file=";

	// Start: Variables related to InterviewTextProps:

	private Properties interviewTextProps = new Properties();

	/**
	 * Stays false until createInterviewFile has loaded the text property files; main also sets it
	 * to false explicitly before parsing arguments.
	 */
	private boolean isInterviewTextPropsReady = false;

	/**
	 * @param value
	 */
	public void setIsInterviewTextPropsReady(boolean value) {
		this.isInterviewTextPropsReady = value;
	}

	/**
	 * @return isInterviewTextPropsReady
	 */
	public boolean getIsInterviewTextPropsReady() {
		return this.isInterviewTextPropsReady;
	}

	/**
	 * Keeps callers from using a set that is not yet filled: it throws with a short reason and an
	 * explanation instead of returning an empty Properties.
	 */
	public Properties getInterviewTextProps() throws InstallerException {
		if (getIsInterviewTextPropsReady()) {
			return this.interviewTextProps;
		} else {
			throw new InstallerException("Exception raised "
					+ "when loading interview questions properties files.",
					" The properties have not yet been loaded!");
		}
	}

	// End: Variables related to InterviewTextProps

	public void createInterviewFile() throws InstallerException,
			CommonException {
		// setArgs always supplies a name first, so this fallback applies only when
		// createInterviewFile is called without setArgs; it then writes
		// installer_interview.properties in the working directory.
		if (interviewFileName == null) {
			interviewFileName = "installer_interview"
					.concat(INTERVIEW_FILE_EXTENSION);
		} else {
			interviewFileName = interviewFileName
					.concat(INTERVIEW_FILE_EXTENSION);
		}

		// Needed to be able to launch the interview.
		Installer inst = new Installer();
		inst.loadInstallerImage(topLevelScriptFile);
		inst.loadCompatibilityMatrix();
		InstallerImage installerImage = inst.getInstallerImage();
		InstallerInstance installerInstance = inst.getInstallerInstance();
		String defaultPropFileName = InstallerUtilities
				.getInterviewTextDefaultPropFilePath();
		// Defaults are loaded first and the custom file, when its path is known, second, so custom
		// entries are applied after the defaults.
		InterviewTextPropLoader.updateInterviewTextProps(
				this.interviewTextProps, defaultPropFileName);
		// Check if custom text properties file exists.
		// If it does exist, update text properties
		String customPropFileName = InstallerUtilities
				.getInterviewTextCustomPropFilePath();
		if (customPropFileName != null) {
			InterviewTextPropLoader.updateInterviewTextProps(
					this.interviewTextProps, customPropFileName);
		}
		// Must come before getInterviewTextProps is called below, otherwise that call throws.
		this.setIsInterviewTextPropsReady(true);

		// Answers are read from the preliminary answers file named in setArgs rather than asked
		// interactively.
		Interview interview = new FlatFileInterview(preliminaryInterviewFileName);
		Map<String, InterviewQuestion> interviewQuestions = new InterviewQuestionsLoader()
				.getPreliminiaryInterviewQuestions(installerImage,
						inst.displayProducts, false, inst.displayInstallType,
						inst.displayErp, inst.displayAppServer, getInterviewTextProps(), null);
		List<InterviewQuestion> questions = new ArrayList<InterviewQuestion>(
				interviewQuestions.values());
		// Sorted by the question sequence comparator so the interview sees questions in their
		// defined order, not in map order.
		Collections.sort(questions, QuestionSequenceComparator.getInstance());
		interview.loadQuestions(questions);
		Map<String, InterviewQuestion> preliminaryInterviewAnswers = (Map<String, InterviewQuestion>) interview
				.executeInterview();

		Properties props = InstallerProperties
				.generateQuestionsPropertyMap(preliminaryInterviewAnswers
						.values());
		// Fills installerInstance from the answers; the target directory used next comes from this
		// step.
		inst.loadPreliminaryAnswers(installerInstance,
				preliminaryInterviewAnswers, inst.displayProducts,
				inst.displayInstallType, inst.displayErp, inst.displayAppServer);
		// following piece of code is needed to be able to create questions -
		// depdending on the selected modules and actions
		String targetDirectory = installerInstance.getTargetDirectory();
		File targetDirFile = new File(targetDirectory);
		if (!targetDirFile.exists()) {
			// mkdir creates only the last path element, so a target whose parent is missing fails
			// here and raises an InstallerException.
			boolean createdDir = targetDirFile.mkdir();
			if (!createdDir) {
				throw new InstallerException("Installer exception",
						"Could not create target directory "
								+ targetDirectory);
			}
		}

		try {
			inst.loadTargetRegistry(installerInstance);
		} catch (Exception err) {
			log.warn("Error while loading TRS. Description: " + err.toString());
			log.debug("Trying to load TRS locally");
			// Falls back to reading the target registry locally when loading it through the
			// service throws for any reason; a failure of the fallback itself propagates.
			inst.loadTargetRegistryNotService(installerInstance);
		}

		inst.setModuleActions(installerInstance, installerImage,
				inst.getTargetRegistry(), inst.getCompatibilityMatrix());

		inst.loadModulesToInstall(inst.getModuleActions(), installerImage,
				installerInstance);
		inst.setResources(installerInstance);

		Map<String, Resource> resourcesMap = installerInstance.getResources();
		Properties interviewProps = InstallerProperties.generateQuestionsPropertyMap(resourcesMap.values());

		// Resource question keys are merged over the preliminary answers, so a key present in both
		// keeps the resource value.
		props.putAll(interviewProps);

		log.debug("Trying to write interview questions to file "
				+ interviewFileName);
		try {
			FileOutputStream outStr = new FileOutputStream(interviewFileName);
			// The stream is flushed and closed only on success; file-not-found and other I/O
			// errors are wrapped with the output path in the message.
			PropertyHelper.store(props, outStr);
			outStr.flush();
			outStr.close();
		} catch (FileNotFoundException fe) {
			throw new InstallerException("Installer exception",
					"Error while saving interview template file. "
							+ "Could not find interview template file "
							+ interviewFileName, fe);
		} catch (IOException ie) {
			throw new InstallerException("Installer exception",
					"Error while interview template file "
							+ interviewFileName, ie);
		}

	}// createInterviewFile

	private void printUsage() {
		System.out
				.println("Wrong arguments. Check documentation Print usage will come soon.");
	}

	/**
	 * Each argument must start with one of the two prefixes; anything else prints usage and is
	 * skipped, and a later argument with the same prefix overrides an earlier one. Example: with
	 * user.dir /opt/inst/bin and no interview_file argument, the base name becomes
	 * /opt/inst/conf/installer_interview.
	 */
	void setArgs(String[] args) throws InstallerException {
		// argument length can be 0 if we want to get preliminary interview template
		if (args.length != 0) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith(INTERVIEW_FILE_NAME)) {
					this.interviewFileName = args[i]
							.substring(INTERVIEW_FILE_NAME.length());
				} else if (args[i].startsWith(PRELIMINARY_INTERVIEW_FILE_NAME)) {
					this.preliminaryInterviewFileName = args[i]
							.substring(PRELIMINARY_INTERVIEW_FILE_NAME.length());
				} else
					printUsage();
			}// for
		}
		if (interviewFileName == null) {
			String defaultConfDir = new File(System.getProperty("user.dir"))
					.getParent()
					+ File.separator + "conf";
			interviewFileName = defaultConfDir + File.separator
					+ "installer_interview";
		}
		if (preliminaryInterviewFileName == null) {
			preliminaryInterviewFileName = DEFAULT_PRELIMINARY_INTERVIEW_FILE;
		}
	}// setArgs

	public static void main(String[] args) throws InstallerException,
			CommonException {
		FlatFileInterviewTemplate interviewTemplate = new FlatFileInterviewTemplate();
		// Order matters: setArgs must run before createInterviewFile so that both file names are
		// non-null.
		interviewTemplate.setIsInterviewTextPropsReady(false);
		interviewTemplate.setArgs(args);
		interviewTemplate.createInterviewFile();
	}// main
}// class FlatFileInterviewTemplate
