/*
 * Builds the installer's interview in stages, each a fresh map from question name to
 * InterviewQuestion: start, preliminary (interactive or silent), target registry location,
 * tertiary (summary and progress, or no-action) and quaternary (success or failure). Shared
 * protected builders make each question, filling in text from the caller's Properties through
 * private key constants. The public constants supply names, sequence numbers, display types and
 * option values. logSummary turns an InstallerInstance's choices into tab-aligned text for the
 * summary question. Apart from the static logger, no state is kept between calls.
 */
package com.selneren.installer;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.resource.Resource;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps no instance fields, so one loader can serve every stage; each call makes new question
 * objects and a new HashMap.
 */
public class InterviewQuestionsLoader {

	/**
	 * Keys looked up in the interviewTextProps passed to each builder for descriptions, comments,
	 * labels and option texts; Properties.getProperty returns null for a missing key, and that
	 * null is stored on the question as is.
	 */
	private final static String TRS_LOCATION_DEFAULT_VALUE = "TRS_LOCATION_DEFAULT_VALUE";
	private final static String TRS_LOCATION_QUESTION_DISPLAY_TXT = "TRS_LOCATION_QUESTION_DISPLAY_TXT";
	private final static String TRS_LOCATION_COMMENT = "TRS_LOCATION_COMMENT";
	private final static String TRS_LOCATION_DESCRIPTION = "TRS_LOCATION_DESCRIPTION";
	private final static String INSTALL_DIRECTORY_QUESTION_DISPLAY_TXT = "INSTALL_DIRECTORY_QUESTION_DISPLAY_TXT";
	private final static String INSTALL_DIRECTORY_COMMENT = "INSTALL_DIRECTORY_COMMENT";
	private final static String INSTALL_DIRECTORY_DESCRIPTION = "INSTALL_DIRECTORY_DESCRIPTION";
	private final static String ERP_TYPE_OPTION_2_TEXT = "ERP_TYPE_OPTION_2_TEXT";
	private final static String ERP_TYPE_OPTION_1_TEXT = "ERP_TYPE_OPTION_1_TEXT";
	private final static String ERP_TYPE_QUESTION_DISPLAY_TXT = "ERP_TYPE_QUESTION_DISPLAY_TXT";
	private final static String ERP_TYPE_COMPONENT_DESCRIPTION = "ERP_TYPE_COMPONENT_DESCRIPTION";
	private final static String ERP_TYPE_DESCRIPTION = "ERP_TYPE_DESCRIPTION";
	private final static String APP_SERVER_TYPE_OPTION_4_TEXT = "APP_SERVER_TYPE_OPTION_4_TEXT";
	private final static String APP_SERVER_TYPE_OPTION_3_TEXT = "APP_SERVER_TYPE_OPTION_3_TEXT";
	private final static String APP_SERVER_TYPE_OPTION_2_TEXT = "APP_SERVER_TYPE_OPTION_2_TEXT";
	private final static String APP_SERVER_TYPE_OPTION_1_TEXT = "APP_SERVER_TYPE_OPTION_1_TEXT";
	private final static String APP_SERVER_TYPE_OPTION_5_TEXT = "APP_SERVER_TYPE_OPTION_5_TEXT";
	private final static String APP_SERVER_TYPE_QUESTION_DISPLAY_TXT = "APP_SERVER_TYPE_QUESTION_DISPLAY_TXT";
	private final static String INSTALLATION_TYPE_OPTION_2_TEXT = "INSTALLATION_TYPE_OPTION_2_TEXT";
	private final static String INSTALLATION_TYPE_OPTION_1_TEXT = "INSTALLATION_TYPE_OPTION_1_TEXT";
	private final static String INSTALLATION_TYPE_QUESTION_DISPLAY_TXT = "INSTALLATION_TYPE_QUESTION_DISPLAY_TXT";
	private final static String INSTALLATION_TYPE_COMMENT = "INSTALLATION_TYPE_COMMENT";
	private final static String INSTALLATION_TYPE_DESCRIPTION = "INSTALLATION_TYPE_DESCRIPTION";
	private final static String INSTALLATION_EULA_COMMENT = "INSTALLATION_EULA_COMMENT";
	private final static String INSTALLATION_EULA_DESCRIPTION = "INSTALLATION_EULA_DESCRIPTION";
	private final static String INSTALLER_PRODUCTS_QUESTION_DISPLAY_TXT = "INSTALLER_PRODUCTS_QUESTION_DISPLAY_TXT";
	private final static String INSTALLER_PRODUCTS_DESCRIPTION = "INSTALLER_PRODUCTS_DESCRIPTION";

	/**
	 * Keys for the summary, progress, success, failure and no-action texts, and for the hotfix
	 * variants of the product and summary questions.
	 */
	private final static String FAILURE_QUESTION_DESCRIPTION = "FAILURE_QUESTION_DESCRIPTION";
	private final static String SUCCESS_QUESTION_DESCRIPTION = "SUCCESS_QUESTION_DESCRIPTION";
	private final static String SUCCESS_WITH_WARNINGS_QUESTION_DESCRIPTION = "SUCCESS_WITH_WARNINGS_QUESTION_DESCRIPTION";
	private final static String PROGRESS_QUESTION_DESCRIPTION = "PROGRESS_QUESTION_DESCRIPTION";
	private final static String SUMMARY_QUESTION_DESCRIPTION = "SUMMARY_QUESTION_DESCRIPTION";
	private final static String SUMMARY_CONTENT = "SUMMARY_CONTENT";
	private final static String NO_ACTION_COMMENT = "NO_ACTION_COMMENT";
	private final static String NO_ACTION_QUESTION_DESCRIPTION = "NO_ACTION_QUESTION_DESCRIPTION";
	private final static String APP_SERVER_TYPE_COMPONENT_DESCRIPTION = "APP_SERVER_TYPE_COMPONENT_DESCRIPTION";
	private final static String APP_SERVER_TYPE_DESCRIPTION = "APP_SERVER_TYPE_DESCRIPTION";
	private final static String HOTFIX_PRODUCT_SELECTION = "HOTFIX_PRODUCT_SELECTION";
	private final static String HOTFIX_PRODUCTS_DESCRIPTION = "HOTFIX_PRODUCTS_DESCRIPTION";
	private final static String HOTFIX_SUMMARY_CONTENT = "HOTFIX_SUMMARY_CONTENT";
	private final static String HOTFIX_SUMMARY_DESCRIPTION = "HOTFIX_SUMMARY_DESCRIPTION";

	/**
	 * Sequence numbers order questions only within the map one stage returns, which is why values
	 * such as 1 and 2 recur across stages.
	 */
	public final static int SUMMARY_SEQUENCE = 1;
	public final static String SUMMARY_QUESTION_NAME = "Summary";
	public final static String SUMMARY_DISPLAY_TYPE = "middle";
	public final static String NO_ACTION_QUESTION_NAME = "NoAction";
	public final static String NO_ACTION_DISPLAY_TYPE = "end";
	public final static int PROGRESS_SEQUENCE = 2;
	public final static String PROGRESS_QUESTION_NAME = "progress";
	public final static String PROGRESS_DISPLAY_TYPE = "progress";
	public final static int SUCCESS_SEQUENCE = 1;
	public final static String SUCCESS_QUESTION_NAME = "Success";
	public final static String SUCCESS_DISPLAY_TYPE = "end";
	public final static int FAILURE_SEQUENCE = 1;
	public final static String FAILURE_QUESTION_NAME = "Failure";
	public final static String FAILURE_DISPLAY_TYPE = "end";
	public final static int INSTALLER_PRODUCTS_SEQUENCE = 1;
	public final static String INSTALLER_PRODUCTS_QUESTION_NAME = "SelectedProducts";
	public final static String INSTALLER_PRODUCTS_COMPONENT_NAME = "selected_products";
	public final static String INSTALLER_PRODUCTS_DISPLAY_TYPE = "middle";
	public final static int INSTALLATION_TYPE_SEQUENCE = 3;
	public final static String INSTALLATION_TYPE_QUESTION_NAME = "InstallationType";
	public final static String INSTALLATION_TYPE_COMPONENT_NAME = "installation_type";
	public final static String INSTALLATION_TYPE_DISPLAY_TYPE = "middle";
	/**
	 * These option strings are the values stored as answers; the labels users see come from the
	 * matching *_OPTION_*_TEXT properties.
	 */
	public final static String INSTALLATION_TYPE_OPTION_1_VALUE = "Standard Full Install";
	public final static String INSTALLATION_TYPE_OPTION_2_VALUE = "Partial Install (no DB components)";
	public final static int INSTALLATION_EULA_SEQUENCE = 2;
	public final static String INSTALLATION_EULA_QUESTION_NAME = "InstallationEULA";
	public final static String INSTALLATION_EULA_COMPONENT_NAME = "installation_eula";
	public final static String INSTALLATION_EULA_DISPLAY_TYPE = "license";
	public final static int ERP_TYPE_SEQUENCE = 4;
	public final static String ERP_TYPE_QUESTION_NAME = "ErpType";
	public final static String ERP_TYPE_COMPONENT_NAME = "erp_type";
	public final static String ERP_TYPE_DISPLAY_TYPE = "middle";
	public final static String ERP_TYPE_OPTION_1_VALUE = "Oracle";
	public final static String ERP_TYPE_OPTION_2_VALUE = "SAP";
	/**
	 * Equals the first ERP option value, so the default matches an offered choice.
	 */
	public final static String ERP_TYPE_DEFAULT_VALUE = "Oracle";
	public final static int APP_SERVER_TYPE_SEQUENCE = 5;
	public final static String APP_SERVER_TYPE_QUESTION_NAME = "AppServerType";
	public final static String APP_SERVER_TYPE_COMPONENT_NAME = "app_server_type";
	public final static String APP_SERVER_TYPE_DISPLAY_TYPE = "middle";
	public final static String APP_SERVER_TYPE_OPTION_1_VALUE = "OAS";
	public final static String APP_SERVER_TYPE_OPTION_2_VALUE = "WebLogic";
	public final static String APP_SERVER_TYPE_OPTION_3_VALUE = "NetWeaver";
	public final static String APP_SERVER_TYPE_OPTION_4_VALUE = "WebSphere";
	public final static String APP_SERVER_TYPE_OPTION_5_VALUE = "JBoss";
	/**
	 * Equals the option 2 value, which getAppServerTypeQuestion offers as its second choice, so
	 * the default is selectable.
	 */
	public final static String APP_SERVER_TYPE_DEFAULT_VALUE = "WebLogic";
	public final static int INSTALL_DIRECTORY_SEQUENCE = 6;
	public final static int INSTALL_DIRECTORY_SEQUENCE_SILENT = 6;
	public final static String INSTALL_DIRECTORY_QUESTION_NAME = "InstallDirectory";
	public final static String INSTALL_DIRECTORY_COMPONENT_NAME = "install_directory";
	public final static String INSTALL_DIRECTORY_DISPLAY_TYPE = "middle";
	public final static int TRS_LOCATION_SEQUENCE = 7;
	public final static String TRS_LOCATION_QUESTION_NAME = "TRSLocation";
	public final static String TRS_LOCATION_COMPONENT_NAME = "trs_location";
	public final static String TRS_LOCATION_DISPLAY_TYPE = "middle";

	private static Log log = Logging.getLog(InterviewQuestionsLoader.class);

	/**
	 * Returns a single-entry map holding only the install-directory question, keyed by
	 * INSTALL_DIRECTORY_QUESTION_NAME, with sequence 6.
	 */
	public Map<String, InterviewQuestion> getStartInterviewQuestions(
			InstallerImage im, Properties interviewTextProps)
			throws InstallerException {

		log.debug("Loading start interview questions.");

		Map<String, InterviewQuestion> interviewQuestions = new HashMap<String, InterviewQuestion>();

		interviewQuestions.put(INSTALL_DIRECTORY_QUESTION_NAME,
				getInstallationDirectoryQuestion(im, INSTALL_DIRECTORY_SEQUENCE,
						interviewTextProps));

		return interviewQuestions;
	}

	/**
	 * Each flag adds one question with a fixed sequence: products 1, EULA 2, installation type 3,
	 * ERP type 4, app server 5. The install-directory question at 6 is added whatever the flags,
	 * so with every flag false the map has exactly one entry. productsToPreSelect goes straight to
	 * the product question as its default selection.
	 */
	public Map<String, InterviewQuestion> getPreliminiaryInterviewQuestions(
			InstallerImage im, boolean displayProducts, boolean displayEULA,
			boolean displayInstallType, boolean displayErp,
			boolean displayAppServer, Properties interviewTextProps,
			List<String> productsToPreSelect) throws InstallerException {

		log.debug("Loading preliminary interview questions.");

		Map<String, InterviewQuestion> interviewQuestions = new HashMap<String, InterviewQuestion>();

		// The product builder can throw InstallerException when a non-hotfix image has no
		// products, so that failure can only occur when this flag is set.
		if (displayProducts) {

			interviewQuestions
					.put(INSTALLER_PRODUCTS_QUESTION_NAME,
							getProductSelectionQuestion(im,
									INSTALLER_PRODUCTS_SEQUENCE,
									interviewTextProps, productsToPreSelect));
		}
		
		if (displayEULA) {

			interviewQuestions.put(INSTALLATION_EULA_QUESTION_NAME,
					getInstallationEULAQuestion(im, INSTALLATION_EULA_SEQUENCE,
							interviewTextProps));
		}

		if (displayInstallType) {
			interviewQuestions.put(INSTALLATION_TYPE_QUESTION_NAME,
					getInstallationTypeQuestion(im,
							INSTALLATION_TYPE_SEQUENCE, interviewTextProps));
		}

		if (displayErp) {

			interviewQuestions.put(ERP_TYPE_QUESTION_NAME, getErpTypeQuestion(
					im, ERP_TYPE_SEQUENCE, interviewTextProps));
		}

		if (displayAppServer) {

			interviewQuestions.put(APP_SERVER_TYPE_QUESTION_NAME,
					getAppServerTypeQuestion(im, APP_SERVER_TYPE_SEQUENCE,
							interviewTextProps));
		}

		// Added unconditionally, which means a later put under the same key from another stage's
		// map would replace this entry.
		interviewQuestions.put(INSTALL_DIRECTORY_QUESTION_NAME,
				getInstallationDirectoryQuestion(im, INSTALL_DIRECTORY_SEQUENCE,
						interviewTextProps));

		return interviewQuestions;
	}
	

	/**
	 * Same as the interactive version but with no EULA question and no pre-selected products. The
	 * sequence numbers are unchanged, so when every flag is set the numbers run 1, 3, 4, 5, 6.
	 */
	public Map<String, InterviewQuestion> getPreliminaryInterviewQuestionsSilent(
			InstallerImage im, boolean displayProducts,
			boolean displayInstallType, boolean displayErp,
			boolean displayAppServer, Properties interviewTextProps)
			throws InstallerException {

		log.debug("Loading preliminary interview questions (silent).");

		Map<String, InterviewQuestion> interviewQuestions = new HashMap<String, InterviewQuestion>();

		if (displayProducts) {

			// A null preselection list is handed through to ComponentMetadata.setDefaultValuesList
			// unchanged.
			interviewQuestions.put(INSTALLER_PRODUCTS_QUESTION_NAME,
					getProductSelectionQuestion(im,
							INSTALLER_PRODUCTS_SEQUENCE, interviewTextProps, null));
		}

		if (displayInstallType) {
			interviewQuestions.put(INSTALLATION_TYPE_QUESTION_NAME,
					getInstallationTypeQuestion(im,
							INSTALLATION_TYPE_SEQUENCE, interviewTextProps));
		}

		if (displayErp) {

			interviewQuestions.put(ERP_TYPE_QUESTION_NAME, getErpTypeQuestion(
					im, ERP_TYPE_SEQUENCE, interviewTextProps));
		}

		if (displayAppServer) {

			interviewQuestions.put(APP_SERVER_TYPE_QUESTION_NAME,
					getAppServerTypeQuestion(im, APP_SERVER_TYPE_SEQUENCE,
							interviewTextProps));
		}

		interviewQuestions.put(INSTALL_DIRECTORY_QUESTION_NAME,
				getInstallationDirectoryQuestion(im, INSTALL_DIRECTORY_SEQUENCE,
						interviewTextProps));

		return interviewQuestions;
	}

	/**
	 * Wraps the target-registry location question at sequence 7 in its own map; unlike the other
	 * stages it declares no checked exception.
	 */
	public Map<String, InterviewQuestion> getTargetRegistryServiceQuestion(
			InstallerImage im, Properties interviewTextProps) {

		log.debug("Loading target registry service interview question.");

		Map<String, InterviewQuestion> interviewQuestions = new HashMap<String, InterviewQuestion>();

		interviewQuestions.put(TRS_LOCATION_QUESTION_NAME,
				getTargetRegistryLocationQuestion(im, TRS_LOCATION_SEQUENCE,
						interviewTextProps));

		return interviewQuestions;
	}

	/**
	 * Produces a block that begins with a newline and holds label, tab, value lines: target
	 * directory, action, application server, installation type, products, then each resource's
	 * component values. getTertiaryInterviewQuestions appends it after SUMMARY_CONTENT.
	 * String.concat throws NullPointerException on a null argument, so the target directory and
	 * app server type must not be null.
	 */
	String logSummary(InstallerInstance inst) {
		String comments = "\n";

		comments = comments.concat("Target Directory").concat("\t")
				.concat(inst.getTargetDirectory()).concat("\n");

		// Labels are padded with one or two tabs so values roughly line up; "Action" is shorter,
		// so it takes two.
		comments = comments.concat("Action").concat("\t\t")
				.concat(inst.isVerifyOnly() ? "verify" : "standard installation")
				.concat("\n");

		comments = comments.concat("Application server").concat("\t")
				.concat(inst.getAppServerType()).concat("\n");

		// The label comes from installDBComponents(), not from a stored answer: true gives the
		// same text as INSTALLATION_TYPE_OPTION_1_VALUE, false a wording longer than the option 2
		// value.
		comments = comments
				.concat("Installation type")
				.concat("\t")
				.concat(inst.installDBComponents() ? "Standard Full Install"
						: "Partial Install (no database components)")
				.concat("\n");

		// Products
		String productsStr = "";

		List<Product> products = inst.getProducts();
		Map<String, Resource> resources = inst.getResources();
		
		// Each display name is followed by ", ", so the string always ends with that separator
		// once the loop has run at least once.
		for (Product prod : products) {
			 productsStr = productsStr.concat(prod.getDisplayName()).concat(", ");
		}
		
		// Cuts off the trailing ", ": products A and B give "A, B, " and then "A, B". At least one
		// product is needed, since on an empty string substring(0, -2) throws
		// StringIndexOutOfBoundsException.
		productsStr = productsStr.substring(0, productsStr.length() - 2);
		
		comments = comments.concat("Products to install").concat("\t")
				.concat(productsStr).concat("\n");

		// Each resource adds a blank line and then one line per component metadata entry, in the
		// iteration order of the map getResources returns.
		Collection<String> modResNames = resources.keySet();
		
		// Column layout settings: the assumed widest "resource: component" text and the width of
		// one tab stop, used to pad each line to a shared value column.
		int maxKeySize = 36;
		int tabSize = 12;
		
		for (String resName : modResNames) {
			
			comments = comments.concat("\n");
			Resource res = resources.get(resName);
			
			Map<String, ComponentMetadata> compMtdMap = res.getComponentsMetadata();
			
			for (Map.Entry<String, ComponentMetadata> entry : compMtdMap.entrySet()) {
				
				ComponentMetadata compMetadata = entry.getValue();
				String compMetdDisplayName = compMetadata.getDisplayText();
				String line = resName.concat(": ").concat(compMetdDisplayName);
				
				int numTabs = (1 + (maxKeySize - line.length()) / tabSize);
				
				for (int i = 0; i < numTabs; i++) {
					line = line.concat("\t");
				}
				
				// Components without a log value are left out, but the blank line for their
				// resource has already been written, so a resource whose components all lack a log
				// value still adds an empty line.
				if (compMetadata.getLogValue() != null) {
					comments = comments.concat(line).concat(compMetadata.getLogValue()).concat("\n");
				}
			}

		}

		return comments;
	}

	/**
	 * When no action is needed, returns only the NoAction end question. Otherwise returns the
	 * Summary question (sequence 1) and the progress question (sequence 2). For a hotfix the
	 * summary lists the products; for any other install it embeds logSummary.
	 */
	public Map<String, InterviewQuestion> getTertiaryInterviewQuestions(
			InstallerInstance instInst, boolean actionNeeded,
			Properties interviewTextProps) {

		// Summary question
		log.debug("Loading tertiary interview questions.");

		Map<String, InterviewQuestion> interviewQuestions = new HashMap<String, InterviewQuestion>();

		// This early return means a no-action map never contains the summary or progress keys, so
		// callers must check which key is present.
		if (!actionNeeded) {

			InterviewQuestion noActionQuestion = new SimpleQuestion(
					NO_ACTION_QUESTION_NAME);
			noActionQuestion
					.setDescription(interviewTextProps
							.getProperty(NO_ACTION_QUESTION_DESCRIPTION));
			noActionQuestion.setDisplayType(NO_ACTION_DISPLAY_TYPE);
			noActionQuestion
					.setComments(interviewTextProps.getProperty(NO_ACTION_COMMENT));
			noActionQuestion.setSequenceNumber(1);

			interviewQuestions.put(NO_ACTION_QUESTION_NAME, noActionQuestion);

			return interviewQuestions;
		} else {

			InterviewQuestion summaryQuestion = new SimpleQuestion(
					SUMMARY_QUESTION_NAME);
			summaryQuestion.setDisplayType(SUMMARY_DISPLAY_TYPE);
			summaryQuestion.setSequenceNumber(SUMMARY_SEQUENCE);

			StringBuilder comments = new StringBuilder();

			// Hotfix summaries skip logSummary, so they do not need the target directory or app
			// server type that logSummary concatenates.
			if (instInst.isHotfix()) {
				summaryQuestion
						.setDescription(interviewTextProps
								.getProperty(HOTFIX_SUMMARY_DESCRIPTION));
				comments.append(interviewTextProps
						.getProperty(HOTFIX_SUMMARY_CONTENT));

				List<Product> prods = instInst.getProducts();
				int i = 0;

				for (Product prod : prods) {
					i++;
					// i is incremented before appending, so numbering starts at 1: two products
					// give "1.)  A\n2.)  B\n".
					comments.append(i + ".)  " + prod.getDisplayName() + "\n");
				}

			} else {

				summaryQuestion
						.setDescription(interviewTextProps
								.getProperty(SUMMARY_QUESTION_DESCRIPTION));
				comments.append(interviewTextProps.getProperty(SUMMARY_CONTENT));
				// StringBuilder.append with a null String appends the text "null", so a missing
				// SUMMARY_CONTENT key puts "null" in front of the logSummary block.
				comments.append(this.logSummary(instInst));
			}

			summaryQuestion.setComments(comments.toString());
			// Logs the whole summary text at debug level, so the chosen settings appear in the
			// installer log as well as on the summary question.
			log.debug("Summary of selections:\n" + comments);
			interviewQuestions.put(SUMMARY_QUESTION_NAME, summaryQuestion);

			// Built only in the action branch, so the progress step always follows a summary
			// inside the same map.
			InterviewQuestion progressQuestion = new SimpleQuestion(
					PROGRESS_QUESTION_NAME);
			progressQuestion.setDescription(interviewTextProps
					.getProperty(PROGRESS_QUESTION_DESCRIPTION));
			progressQuestion.setDisplayType(PROGRESS_DISPLAY_TYPE);
			progressQuestion.setSequenceNumber(PROGRESS_SEQUENCE);

			interviewQuestions.put(PROGRESS_QUESTION_NAME, progressQuestion);
		}

		return interviewQuestions;
	}

	/**
	 * On success builds one Success question whose comments collect notes: a foreign-key warning,
	 * an app-server restart note, system restart notes, and finally where the logs are. On failure
	 * builds one Failure question that carries errorMsg and the log location. In both cases the
	 * map holds exactly one entry.
	 */
	public Map<String, InterviewQuestion> getQuartenaryInterviewQuestions(
			InstallerInstance instInst, boolean success, String errorMsg,
			String installerImageDir, Properties interviewTextProps,
			int foreignKeysMissing) throws InstallerException {

		log.debug("Loading quartenary interview questions.");

		Map<String, InterviewQuestion> interviewQuestions = new HashMap<String, InterviewQuestion>();

		if (success) {

			log.debug("Loading success questions.");

			String successComent = "";
			boolean warnings = false;
			
			// Only a positive count adds the warning paragraph and switches the description to the
			// with-warnings text; zero or a negative count leaves the plain success text.
			if (foreignKeysMissing > 0) {

				// In MessageFormat patterns a doubled single quote prints one literal quote, and
				// {0} is filled from values[0].
				MessageFormat fmt = new MessageFormat(
						"Because some dependent data was missing from the database, {0} rows were not updated. "
								+ "Search the installer log files for messages containing ''Foreign key seed data missing"
								+ " for table'' to determine which tables could not be updated. "
								+ "Contact your MarkView System Consultant to determine if the data was removed "
								+ "as part of a customization and, if necessary, "
								+ "for information about what to do next.");
				Object[] values = new Object[1];
				// The int is autoboxed to Integer, and MessageFormat formats it as a number using
				// the default locale, so in an English locale 1234 appears as "1,234".
				values[0] = foreignKeysMissing;
				successComent = successComent.concat("\n"
						+ fmt.format(values) + "\n");
				
				warnings = true;
			}

			Map<String, Resource> resources = instInst.getResources();
			Collection<Resource> modResources = resources.values();

			// The break stops at the first resource of this type, so the restart note is added at
			// most once however many such resources exist. getType() must not be null, because
			// equals is called on it.
			for (Resource resource : modResources) {
				String resType = resource.getType();

				if (resType.equals("OracleAppServer")) {

					successComent = successComent
							.concat("\nYou have to restart opmn before using the products.");
					break;
				}
			}

			log.debug("Checked the resource.");

			List<Product> products = instInst.getProducts();

			log.debug("got products.");

			// A comma-separated list of product names taken from installer properties; when it is
			// null or only whitespace, no system-restart notes are added.
			String prodToRestartProp = InstallerProperties
					.getProperty(InstallerProperties.NEED_RESTART_PRODUCTS);

			log.debug("got products to restart: " + prodToRestartProp);

			if (prodToRestartProp != null
					&& !"".equals(prodToRestartProp.trim())) {

				// The pieces are not trimmed, so each entry must match Product.getName() exactly:
				// "a, b" gives " b", which does not match "b".
				String[] prodToRestart = prodToRestartProp.split(",");

				log.debug("Made array from products");

				List<String> prodToRestartList = Arrays.asList(prodToRestart);

				log.debug("Made list from products.");
				log.debug("checking the products.");

				for (Product product : products) {

					String prodName = product.getName();

					// The note is appended once for each matching product, so two matching
					// products add the same sentence twice.
					if (prodToRestartList.contains(prodName)) {
						successComent = successComent
								.concat("\nYou have to restart the system before using the products.");
					}
				}
			}

			log.debug("Setting success questions.");
			// Always added last, after a blank line; a target directory of /opt/app on a system
			// whose separator is "/" gives "/opt/app/log".
			successComent = successComent.concat("\n\n").concat(
					"For more installation information see "
							+ instInst.getTargetDirectory() + File.separator + "log.");

			InterviewQuestion successQuestion = new SimpleQuestion(
					SUCCESS_QUESTION_NAME);
			
			// Only the foreign-key branch sets warnings; restart notes alone keep the plain
			// success description.
			if (warnings) {
			
				successQuestion
				.setDescription(interviewTextProps
						.getProperty(SUCCESS_WITH_WARNINGS_QUESTION_DESCRIPTION));
				
			} else {
			
				successQuestion
						.setDescription(interviewTextProps
								.getProperty(SUCCESS_QUESTION_DESCRIPTION));
			
			}
			
			successQuestion.setDisplayType(SUCCESS_DISPLAY_TYPE);
			successQuestion.setSequenceNumber(SUCCESS_SEQUENCE);
			successQuestion.setComments(successComent);

			interviewQuestions.put(SUCCESS_QUESTION_NAME, successQuestion);
			
			log.debug("Finished loading questions.");

			return interviewQuestions;
		} else {

			log.debug("Loading failure questions.");

			InterviewQuestion failureQuestion = new SimpleQuestion(
					FAILURE_QUESTION_NAME);
			failureQuestion.setDescription(interviewTextProps
					.getProperty(FAILURE_QUESTION_DESCRIPTION));
			failureQuestion.setDisplayType(FAILURE_DISPLAY_TYPE);
			failureQuestion.setSequenceNumber(FAILURE_SEQUENCE);

			// When errorMsg is null or empty, no comments are set, so the failure question carries
			// only its description.
			if (!StringUtils.isNullOrEmpty(errorMsg)) {

				failureQuestion.setComments(errorMsg
						.concat("\n\n")
						.concat("For more information see the log files from "
								+ instInst.getTargetDirectory() + File.separator
								+ "log"));
			}

			interviewQuestions.put(FAILURE_QUESTION_NAME, failureQuestion);

			log.debug("Finished loading failure questions.");

			return interviewQuestions;
		}
	}

	/**
	 * A non-hotfix image yields a checkbox question listing every product's display name, with
	 * requirement, operator and exclusion maps keyed by those names. A hotfix image yields a
	 * simple question whose comments list the products as numbered text, with nothing to select.
	 * Throws InstallerException when a non-hotfix image has a null or empty product list.
	 */
	protected InterviewQuestion getProductSelectionQuestion(
			InstallerImage im, int sequence, Properties interviewTextProps,
			List<String> productsToPreselect)
			throws InstallerException {

		if (!im.isHotfix()) {

			QuestionWithMultipleAnswers productsQuestion = new QuestionWithMultipleAnswers(
					INSTALLER_PRODUCTS_QUESTION_NAME);
			productsQuestion.setDescription(interviewTextProps
					.getProperty(INSTALLER_PRODUCTS_QUESTION_DISPLAY_TXT));
			productsQuestion.setDisplayType(INSTALLER_PRODUCTS_DISPLAY_TYPE);
			productsQuestion.setSequenceNumber(sequence);

			// The one checkbox component is registered both in the metadata map and in the ordered
			// name list, under the same component name.
			Map<String, ComponentMetadata> productsCompMetadata = new HashMap<String, ComponentMetadata>();
			List<String> productsCommNames = new ArrayList<String>();

			ComponentMetadata productMetadata = new ComponentMetadata();
			productMetadata.setName(INSTALLER_PRODUCTS_COMPONENT_NAME);
			productMetadata.setComment(interviewTextProps
					.getProperty(INSTALLER_PRODUCTS_DESCRIPTION));
			productMetadata.setDisplayText(interviewTextProps
					.getProperty(INSTALLER_PRODUCTS_DESCRIPTION));
			productMetadata.setType("checkbox");

			List<Product> products = im.getProducts();

			// Checked before any option is built; a null or empty list goes to the exception below
			// instead of producing a question with no choices.
			if (products != null && !products.isEmpty()) {

				List<String> prodOptionsList = new ArrayList<String>();
				Map<String, Set<String>> prodRequirements = new HashMap<String, Set<String>>();
				Map<String, String> prodReqOperators = new HashMap<String, String>();
				Map<String, Set<String>> prodExclusions = new HashMap<String, Set<String>>();

				for (Product prod : products) {

					String prodDisplayName = prod.getDisplayName();

					// Options are added in the order of im.getProducts(), and that order becomes
					// the order of the checkboxes.
					prodOptionsList.add(prodDisplayName);

					// The operator is stored only for products that have requirements, under the
					// same display-name key, so the two maps keep the same keys.
					if (prod.hasRequiredProducts()) {
						prodRequirements.put(prodDisplayName,
								prod.getRequiredProductsDisplay());
						prodReqOperators.put(prodDisplayName,
								prod.getRequiredOperator());
					}

					if (prod.hasExcludedProducts()) {
						prodExclusions.put(prodDisplayName,
								prod.getExcludedProductsDisplay());
					}
				}
				
				productMetadata.setOptionsList(prodOptionsList);
				// Passed on as given; the silent path supplies null here.
				productMetadata.setDefaultValuesList(productsToPreselect);
				productsCompMetadata.put(INSTALLER_PRODUCTS_COMPONENT_NAME,
						productMetadata);

				productsCommNames.add(INSTALLER_PRODUCTS_COMPONENT_NAME);
				productsQuestion.setComponentsMetadata(productsCompMetadata);
				productsQuestion.setComponentNames(productsCommNames);

				// The maps are attached only when they have entries, so a product set without
				// dependencies leaves those question properties unset.
				if (!prodRequirements.isEmpty()) {
					productsQuestion.setRequirementMap(prodRequirements);
					productsQuestion.setRequirementOperator(prodReqOperators);
				}

				if (!prodExclusions.isEmpty()) {
					productsQuestion.setExclusionsMap(prodExclusions);
				}

			} else {
				throw new InstallerException(
						"Installer image parsing exception.",
						"No products found in the installer image");
			}

			return productsQuestion;
		} else {

			SimpleQuestion productsQuestion = new SimpleQuestion(
					INSTALLER_PRODUCTS_QUESTION_NAME);
			productsQuestion.setDescription(interviewTextProps
					.getProperty(HOTFIX_PRODUCTS_DESCRIPTION));
			productsQuestion.setDisplayType(INSTALLER_PRODUCTS_DISPLAY_TYPE);
			productsQuestion.setSequenceNumber(sequence);

			ComponentMetadata pdata = new ComponentMetadata();
			pdata.setName(INSTALLER_PRODUCTS_COMPONENT_NAME);

			// StringBuilder(String) throws NullPointerException on null, so the
			// HOTFIX_PRODUCT_SELECTION property must exist. Products are then appended as "1.)
			// name" lines, as in the hotfix summary.
			StringBuilder sb = new StringBuilder(
					interviewTextProps.getProperty(HOTFIX_PRODUCT_SELECTION));

			List<Product> prods = im.getProducts();
			int i = 0;

			for (Product prod : prods) {
				i++;
				sb.append(i + ".)  " + prod.getDisplayName() + "\n");
			}

			pdata.setDisplayText(interviewTextProps
					.getProperty(HOTFIX_PRODUCTS_DESCRIPTION));

			// The numbered list becomes the question's comments; no components or component names
			// are set on the hotfix question.
			productsQuestion.setComments(sb.toString());

			return productsQuestion;
		}
	}

	/**
	 * Builds a single radio-button component with two fixed choices. The stored values come from
	 * the option constants and the labels from properties; index i of the value list matches index
	 * i of the label list.
	 */
	protected InterviewQuestion getInstallationTypeQuestion(
			InstallerImage im, int sequence, Properties interviewTextProps) {

		InterviewQuestion installerTypeQuestion = new SimpleQuestion(
				INSTALLATION_TYPE_QUESTION_NAME);
		installerTypeQuestion.setDescription(interviewTextProps
				.getProperty(INSTALLATION_TYPE_DESCRIPTION));
		installerTypeQuestion.setDisplayType(INSTALLATION_TYPE_DISPLAY_TYPE);
		installerTypeQuestion.setSequenceNumber(sequence);
		installerTypeQuestion.setComments(interviewTextProps
				.getProperty(INSTALLATION_TYPE_COMMENT));

		Map<String, ComponentMetadata> instTypeCompMetadata = new HashMap<String, ComponentMetadata>();
		List<String> instTypeCommNames = new ArrayList<String>();

		ComponentMetadata instTypeMetadata = new ComponentMetadata();
		instTypeMetadata.setName(INSTALLATION_TYPE_COMPONENT_NAME);
		instTypeMetadata.setComment(interviewTextProps
				.getProperty(INSTALLATION_TYPE_DESCRIPTION));
		instTypeMetadata.setDisplayText(interviewTextProps
				.getProperty(INSTALLATION_TYPE_QUESTION_DISPLAY_TXT));
		// The question's comments and the component's comment come from different keys:
		// INSTALLATION_TYPE_COMMENT and INSTALLATION_TYPE_DESCRIPTION.
		instTypeMetadata.setType("radiobutton");

		List<String> instTypeOptionsList = new ArrayList<String>();
		instTypeOptionsList.add(INSTALLATION_TYPE_OPTION_1_VALUE);
		instTypeOptionsList.add(INSTALLATION_TYPE_OPTION_2_VALUE);

		List<String> instTypeOptionsTextList = new ArrayList<String>();
		instTypeOptionsTextList.add(interviewTextProps
				.getProperty(INSTALLATION_TYPE_OPTION_1_TEXT));
		instTypeOptionsTextList.add(interviewTextProps
				.getProperty(INSTALLATION_TYPE_OPTION_2_TEXT));

		instTypeMetadata.setOptionsList(instTypeOptionsList);
		instTypeMetadata.setOptionsDisplayTextList(instTypeOptionsTextList);
		// The default is the first value in the list, so the full install is preselected.
		instTypeMetadata.setDefaultValue(INSTALLATION_TYPE_OPTION_1_VALUE);
		instTypeCompMetadata.put(INSTALLATION_TYPE_COMPONENT_NAME,
				instTypeMetadata);

		instTypeCommNames.add(INSTALLATION_TYPE_COMPONENT_NAME);
		installerTypeQuestion.setComponentsMetadata(instTypeCompMetadata);
		installerTypeQuestion.setComponentNames(instTypeCommNames);

		return installerTypeQuestion;
	}

	/**
	 * Builds a license-display question with no input components; its comments hold the resource
	 * path "/EULA.txt" instead of prose.
	 */
	protected InterviewQuestion getInstallationEULAQuestion(
			InstallerImage im, int sequence, Properties interviewTextProps) {

		InterviewQuestion eulaQuestion = new SimpleQuestion(
				INSTALLATION_EULA_QUESTION_NAME);
		eulaQuestion.setDescription(interviewTextProps
				.getProperty(INSTALLATION_EULA_DESCRIPTION));
		eulaQuestion.setDisplayType(INSTALLATION_EULA_DISPLAY_TYPE);
		eulaQuestion.setSequenceNumber(sequence);
		// Replaces the name given to the constructor with the display-type value, while the
		// callers' maps still key this question by INSTALLATION_EULA_QUESTION_NAME.
		eulaQuestion.setName(INSTALLATION_EULA_DISPLAY_TYPE);

		eulaQuestion.setComments("/EULA.txt");

		// An empty map and an empty list are set instead of leaving them unset, so the question
		// has no input fields.
		Map<String, ComponentMetadata> instTypeCompMetadata = new HashMap<String, ComponentMetadata>();
		List<String> instTypeCommNames = new ArrayList<String>();

		eulaQuestion.setComponentsMetadata(instTypeCompMetadata);
		eulaQuestion.setComponentNames(instTypeCommNames);

		return eulaQuestion;
	}

	/**
	 * Builds a single radio-button component that offers only two of the five option value
	 * constants, with the option 2 value as the default.
	 */
	protected InterviewQuestion getAppServerTypeQuestion(InstallerImage im,
			int sequence, Properties interviewTextProps)
			throws InstallerException {

		InterviewQuestion appServerTypeQuestion = new SimpleQuestion(
				APP_SERVER_TYPE_QUESTION_NAME);
		appServerTypeQuestion.setDescription(interviewTextProps
				.getProperty(APP_SERVER_TYPE_DESCRIPTION));
		appServerTypeQuestion.setDisplayType(APP_SERVER_TYPE_DISPLAY_TYPE);
		appServerTypeQuestion.setSequenceNumber(sequence);

		Map<String, ComponentMetadata> appServerTypeCompMetadata = new HashMap<String, ComponentMetadata>();
		List<String> appServerTypeCommNames = new ArrayList<String>();

		ComponentMetadata appServerTypeMetadata = new ComponentMetadata();
		appServerTypeMetadata.setName(APP_SERVER_TYPE_COMPONENT_NAME);
		appServerTypeMetadata.setComment(interviewTextProps
				.getProperty(APP_SERVER_TYPE_COMPONENT_DESCRIPTION));
		appServerTypeMetadata.setDisplayText(interviewTextProps
				.getProperty(APP_SERVER_TYPE_QUESTION_DISPLAY_TXT));
		appServerTypeMetadata.setType("radiobutton");

		// Order matters: the option 5 value comes first and the option 2 value second, and the
		// label list below must follow the same order.
		List<String> appServerTypeOptionsList = new ArrayList<String>();
		appServerTypeOptionsList.add(APP_SERVER_TYPE_OPTION_5_VALUE);
		appServerTypeOptionsList.add(APP_SERVER_TYPE_OPTION_2_VALUE);

		List<String> appServerTypeOptionsTextList = new ArrayList<String>();
		// The first label is a fixed literal, while the second comes from
		// APP_SERVER_TYPE_OPTION_2_TEXT; the other *_TEXT keys are not read here.
		appServerTypeOptionsTextList.add("Wildfly/JBoss");
		appServerTypeOptionsTextList.add(interviewTextProps
				.getProperty(APP_SERVER_TYPE_OPTION_2_TEXT));

		appServerTypeMetadata.setOptionsList(appServerTypeOptionsList);
		appServerTypeMetadata.setOptionsDisplayTextList(appServerTypeOptionsTextList);
		appServerTypeMetadata.setDefaultValue(APP_SERVER_TYPE_DEFAULT_VALUE);
		appServerTypeCompMetadata.put(APP_SERVER_TYPE_COMPONENT_NAME,
				appServerTypeMetadata);

		appServerTypeCommNames.add(APP_SERVER_TYPE_COMPONENT_NAME);
		appServerTypeQuestion.setComponentsMetadata(appServerTypeCompMetadata);
		appServerTypeQuestion.setComponentNames(appServerTypeCommNames);

		return appServerTypeQuestion;
	}

	/**
	 * Builds a radio-button question with the two ERP option values as choices and property-driven
	 * labels, and preselects the first value.
	 */
	protected InterviewQuestion getErpTypeQuestion(InstallerImage im,
			int sequence, Properties interviewTextProps) {

		InterviewQuestion erpTypeQuestion = new SimpleQuestion(
				ERP_TYPE_QUESTION_NAME);
		erpTypeQuestion.setDescription(interviewTextProps
				.getProperty(ERP_TYPE_DESCRIPTION));
		erpTypeQuestion.setDisplayType(ERP_TYPE_DISPLAY_TYPE);
		erpTypeQuestion.setSequenceNumber(sequence);

		Map<String, ComponentMetadata> erpTypeCompMetadata = new HashMap<String, ComponentMetadata>();
		List<String> erpTypeCommNames = new ArrayList<String>();

		ComponentMetadata erpTypeMetadata = new ComponentMetadata();
		erpTypeMetadata.setName(ERP_TYPE_COMPONENT_NAME);
		erpTypeMetadata.setComment(interviewTextProps
				.getProperty(ERP_TYPE_COMPONENT_DESCRIPTION));
		erpTypeMetadata.setDisplayText(interviewTextProps
				.getProperty(ERP_TYPE_QUESTION_DISPLAY_TXT));
		erpTypeMetadata.setType("radiobutton");

		List<String> erpTypeOptionsList = new ArrayList<String>();
		erpTypeOptionsList.add(ERP_TYPE_OPTION_1_VALUE);
		erpTypeOptionsList.add(ERP_TYPE_OPTION_2_VALUE);

		// The value list is attached before the label list is built; their order must still match,
		// the first label going with the first value.
		erpTypeMetadata.setOptionsList(erpTypeOptionsList);

		List<String> erpTypeOptionsTextList = new ArrayList<String>();
		erpTypeOptionsTextList.add(interviewTextProps
				.getProperty(ERP_TYPE_OPTION_1_TEXT));
		erpTypeOptionsTextList.add(interviewTextProps
				.getProperty(ERP_TYPE_OPTION_2_TEXT));

		erpTypeMetadata.setOptionsDisplayTextList(erpTypeOptionsTextList);
		erpTypeMetadata.setDefaultValue(ERP_TYPE_DEFAULT_VALUE);
		erpTypeCompMetadata.put(ERP_TYPE_COMPONENT_NAME, erpTypeMetadata);

		erpTypeCommNames.add(ERP_TYPE_COMPONENT_NAME);
		erpTypeQuestion.setComponentsMetadata(erpTypeCompMetadata);
		erpTypeQuestion.setComponentNames(erpTypeCommNames);

		return erpTypeQuestion;
	}

	/**
	 * Builds one "directory" component with a display label and no default value; the question's
	 * comments come from INSTALL_DIRECTORY_COMMENT.
	 */
	protected InterviewQuestion getInstallationDirectoryQuestion(
			InstallerImage im, int sequence, Properties interviewTextProps)
			throws InstallerException {
		
		InterviewQuestion installDirectory = new SimpleQuestion(
				INSTALL_DIRECTORY_QUESTION_NAME);
		installDirectory.setDescription(interviewTextProps
				.getProperty(INSTALL_DIRECTORY_DESCRIPTION));
		installDirectory.setDisplayType(INSTALL_DIRECTORY_DISPLAY_TYPE);
		installDirectory.setSequenceNumber(sequence);
		
		installDirectory.setComments(interviewTextProps
				.getProperty(INSTALL_DIRECTORY_COMMENT));
		
		Map<String, ComponentMetadata> installDirCompMetadata = new HashMap<String, ComponentMetadata>();
		List<String> installDirCompNames = new ArrayList<String>();
	
		ComponentMetadata installDirMetadata = new ComponentMetadata();
		installDirMetadata.setName(INSTALL_DIRECTORY_COMPONENT_NAME);
		installDirMetadata.setDisplayText(interviewTextProps
				.getProperty(INSTALL_DIRECTORY_QUESTION_DISPLAY_TXT));
		// No default value is set here, unlike the text component in the target-registry question.
		installDirMetadata.setType("directory");
		installDirCompMetadata.put(INSTALL_DIRECTORY_COMPONENT_NAME,
				installDirMetadata);
	
		installDirCompNames.add(INSTALL_DIRECTORY_COMPONENT_NAME);
		installDirectory.setComponentsMetadata(installDirCompMetadata);
		installDirectory.setComponentNames(installDirCompNames);

		return installDirectory;
	}

	/**
	 * Builds one free-text component whose default value comes from properties.
	 */
	protected InterviewQuestion getTargetRegistryLocationQuestion(
			InstallerImage im, int sequence, Properties interviewTextProps) {
		
		InterviewQuestion targetRegistryURL = new SimpleQuestion(
				TRS_LOCATION_QUESTION_NAME);
		targetRegistryURL.setDescription(interviewTextProps
				.getProperty(TRS_LOCATION_DESCRIPTION));
		targetRegistryURL.setDisplayType(TRS_LOCATION_DISPLAY_TYPE);
		targetRegistryURL.setSequenceNumber(sequence);
		
		targetRegistryURL
				.setComments(interviewTextProps.getProperty(TRS_LOCATION_COMMENT));
		
		Map<String, ComponentMetadata> targetRegistryMetadata = new HashMap<String, ComponentMetadata>();
		List<String> targetRegistryNames = new ArrayList<String>();
	
		ComponentMetadata trsMetadata = new ComponentMetadata();
		trsMetadata.setName(TRS_LOCATION_COMPONENT_NAME);
		trsMetadata.setDisplayText(interviewTextProps
				.getProperty(TRS_LOCATION_QUESTION_DISPLAY_TXT));
		trsMetadata.setType("text");
		// A missing TRS_LOCATION_DEFAULT_VALUE key sets a null default instead of an empty string.
		trsMetadata.setDefaultValue(interviewTextProps
				.getProperty(TRS_LOCATION_DEFAULT_VALUE));
		
		targetRegistryMetadata.put(TRS_LOCATION_COMPONENT_NAME, trsMetadata);
	
		targetRegistryNames.add(TRS_LOCATION_COMPONENT_NAME);
		targetRegistryURL.setComponentsMetadata(targetRegistryMetadata);
		targetRegistryURL.setComponentNames(targetRegistryNames);

		return targetRegistryURL;
	}
}
