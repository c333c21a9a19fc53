/*
 * Builds the interview questions for the verify flow. The opening set can hold questions for
 * product selection, the licence agreement, ERP type and application server type, plus the install
 * directory. The closing set holds one question saying whether the environment check succeeded.
 * The closing step first collects references to existing customization reports for each Oracle
 * database user among the instance's resources. It then writes an environment report file into the
 * target directory's reports folder and builds a Success or Failure question whose comments
 * combine the report location with those references. Displayed texts are read by key from the
 * supplied interview text properties.
 */
package com.selneren.installer;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.customization.IdentifyCustomizations;
import com.selneren.installer.resource.OracleDatabaseConnection;
import com.selneren.installer.resource.Resource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class InterviewQuestionsLoaderVerify extends InterviewQuestionsLoader {
    
	private static Log log = Logging.getLog(InterviewQuestionsLoaderVerify.class);
	
    /**
     * Sequence numbers handed to the preliminary questions through setSequenceNumber; the returned
     * HashMap keeps no order of its own, so these values carry the intended ordering.
     */
    public static final int INSTALLER_PRODUCTS_SEQUENCE = 1;
    public static final int ERP_TYPE_SEQUENCE = 2;
    public static final int APP_SERVER_TYPE_SEQUENCE = 3;
    public static final int INSTALL_DIRECTORY_SEQUENCE = 4;
    
    /**
     * This method returns the set of preliminary interview questions corresponding to selection of
     * products to be installed
     *  
     * @param im the installer image
     * @param displayEULA boolean indicating whether or not to display the End User License Agreement
     * @param displayProducts boolean value indicating whether or not to display the products
     * 							selection interview question
     * @param displayInstallType boolean value set to true when the user can choose the type of
     * 								install to perform.
     * @param interviewTextProps Properties object with all displayable texts that can be included in
     * 							interview questions, e.g. description of interview questions
     * @param productsToPreselect List of products to be preselected in the displayed interview question
     * 
     * @return a map of interview questions necessary to gather input data on the customer environment
     *          as necessary for install
     *          
     * @throws InstallerException if an error occurs while generating the set of interview questions
     */
    @Override
    public Map<String,InterviewQuestion> getPreliminiaryInterviewQuestions(InstallerImage im,
														    		boolean displayProducts,
														    		boolean displayEULA,
														    		boolean displayInstallType,
														    		boolean displayErp,
														    		boolean displayAppServer,
														    		Properties interviewTextProps,
														    		List<String> productsToPreselect) throws InstallerException {
    	
    	// The map is keyed by question name, and each flag adds one entry. With every flag true
    	// the map holds five questions; with every flag false it holds only InstallDirectory.
    	log.debug("Loading preliminary interview questions.");
    	
        Map<String,InterviewQuestion> interviewQuestions = new HashMap<String,InterviewQuestion>();
        
        //pre-installation questions
        if (displayProducts) {
        	// productsToPreselect is passed through as the checkbox defaults; an image without
        	// products makes this call throw, so no partial map is returned.
        	interviewQuestions.put("SelectedProducts", 
        					getProductSelectionQuestion(im, INSTALLER_PRODUCTS_SEQUENCE, 
        								interviewTextProps, productsToPreselect));
        }
        if (displayEULA) {
        	interviewQuestions.put("InstallationEULA", 
        					getInstallationEULAQuestion(im, ERP_TYPE_SEQUENCE,
        											interviewTextProps));
        }        
        if (displayErp) {
        	interviewQuestions.put("ErpType", 
        			getErpTypeQuestion(im, ERP_TYPE_SEQUENCE, interviewTextProps));
        }
        if (displayAppServer) {
        	interviewQuestions.put("AppServerType", 
        			getAppServerTypeQuestion(im, APP_SERVER_TYPE_SEQUENCE, interviewTextProps));
        }
        // Added unconditionally, so the caller can always expect an InstallDirectory entry.
        interviewQuestions.put("InstallDirectory",
        		getInstallationDirectoryQuestion(im, INSTALL_DIRECTORY_SEQUENCE, interviewTextProps));
        	
        
        return interviewQuestions;
    }
    
	/**
	 * Returns a map with exactly one entry, keyed Success or Failure. The incoming success flag
	 * and errorMsg decide which one, but they are overridden when the report file cannot be
	 * opened. In that case the Failure question is built, with the IOException message as errorMsg
	 * and no report location. The writers are closed in the finally block even if building a
	 * question throws.
	 */
	@Override
	public Map<String, InterviewQuestion> getQuartenaryInterviewQuestions(
			InstallerInstance instInst, boolean success, String errorMsg, String installerImageDir,
			Properties interviewTextProps, int foreignKeysMissing)
			throws InstallerException {
		
		PrintWriter report = null;
		FileWriter fileWriter = null;
		File reports = null;
		File directory = null;
		String envLogMsg = null;
       	Map<String, InterviewQuestion> interviewQuestions = new HashMap<String, InterviewQuestion>();
       	
       	try {
	    	log.debug("Loading quartenary interview questions.");
	       	
	       	// Collected before the report is opened, so an invalid database user aborts with an
	       	// InstallerException before any file is created.
	       	StringBuffer logs = getCustomizationLogs(instInst, interviewTextProps);
	       	
			// Example: a target directory of /opt/app gives /opt/app/reports, with the platform
			// separator in between.
			directory = new File(instInst.getTargetDirectory().concat(File.separator)
										.concat("reports"));
			// mkdirs returns false when the folder already exists, which is normal on a rerun;
			// only the trace message is skipped then, and a real creation failure surfaces later
			// as the IOException below.
			if (directory.mkdirs()) {
				log.trace("created directory " + directory.getAbsolutePath());
			}
			reports = new File(directory, "EnvironmentReport.txt");
		    try {
				fileWriter = new FileWriter(reports);
				report = new PrintWriter(fileWriter);
			    envLogMsg = "The environmental dependency report is located at " +
		    		reports.getAbsolutePath();
			    log.debug(envLogMsg);
			} catch (IOException e) {
				log.warn("An IOException was caught creating the FileWriter for file " +
							reports.getAbsolutePath());
				// From here on both the question and the report (which is null) follow the failure
				// path, and envLogMsg stays null.
				success = false;
				errorMsg = e.getMessage();
			}
			
			// report is null only when opening the writer failed, and that also forces success to
			// false; the null checks keep either branch from dereferencing it.
			if (success) {
				if (report != null) {
					report.println(interviewTextProps.getProperty("SUCCESS_ENV_DEPENDENCY"));
				}
				interviewQuestions.put("Success",
						getSuccessQuestion(errorMsg, envLogMsg, logs.toString(), interviewTextProps));
			} else {
				if (report != null) {
					report.println(interviewTextProps.getProperty("FAILURE_ENV_DEPENDENCY"));
					report.println();
					// A blank or whitespace-only message adds nothing beyond the header and the
					// empty line.
					if (null != errorMsg && !errorMsg.trim().equals("")) {
						report.println(errorMsg);
					}
				}
				interviewQuestions.put("Failure",
						getFailureQuestion(errorMsg, envLogMsg, logs.toString(), interviewTextProps));
			}
			log.debug("The quartenary interview questions has been loaded.");
       	} finally {
       		// Closing the PrintWriter also closes the FileWriter it wraps, so its buffered text is
       		// flushed to EnvironmentReport.txt here.
       		if (report != null) {
       			report.close();
       		}
       		// Covers the case where the FileWriter opened but the PrintWriter was never assigned;
       		// an error while closing is only logged so that it cannot mask the result.
       		try {
       			if (fileWriter != null) {
       				fileWriter.close();
       			}
       		} catch (IOException e) {
       			log.warn("IOException caught while closing FileWriter ");
       		}
       	}
		return interviewQuestions;
	}

	/**
	 * Builds the closing question for a failed check. Its comments are set only when errorMsg has
	 * non-blank text; otherwise the question carries just its description and end display type.
	 */
	private InterviewQuestion getFailureQuestion(String errorMsg,
			String envLogMsg, String logs, Properties interviewTextProps)
			throws InstallerException {
		InterviewQuestion failureQuestion = new SimpleQuestion("Failure");
    	failureQuestion.setDescription(interviewTextProps.getProperty("FAILURE_QUESTION_DESCRIPTION"));
    	failureQuestion.setDisplayType("end");
    	failureQuestion.setSequenceNumber(FAILURE_SEQUENCE);
    	// Comment layout: failure comment, blank line, refer-to-logs text, blank line, report
    	// location (or empty), blank line, customization report references.
    	if (null != errorMsg && !errorMsg.trim().equals("")) {
    		// envLogMsg is null when the report file could not be created
    		failureQuestion.setComments((interviewTextProps.getProperty("FAILURE_COMMENT")).concat("\n\n")
    							.concat(interviewTextProps.getProperty("FAILURE_REFER_TO_LOGS"))
    							.concat("\n\n").concat(envLogMsg != null ? envLogMsg : "")
    							.concat("\n\n").concat(logs));
    	}
		return failureQuestion;
	}

	/**
	 * Builds the closing question for a successful check, using the same layout as the failure
	 * question but with the success property keys.
	 */
	private InterviewQuestion getSuccessQuestion(String errorMsg,
			String envLogMsg, String logs, Properties interviewTextProps)
			throws InstallerException {
		InterviewQuestion successQuestion = new SimpleQuestion("Success");
		successQuestion.setDescription(interviewTextProps.getProperty("SUCCESS_QUESTION_DESCRIPTION"));
		successQuestion.setDisplayType("end");
		successQuestion.setSequenceNumber(SUCCESS_SEQUENCE);
    	// Unlike the failure question, these comments are always set, and a null envLogMsg is
    	// joined as the text "null".
    	successQuestion.setComments(interviewTextProps.getProperty("SUCCESS_COMMENT") + "\n\n" +
    								interviewTextProps.getProperty("REFER_TO_LOGS") + "\n\n" +
    								envLogMsg + "\n\n" +
    								logs);
		return successQuestion;
	}
	
    
    /**
     * Produces one checkbox component named selected_products. Its options are the display names
     * of the image's products in the order getProducts returns them, and its defaults are the
     * preselected list. It throws when the image has no products.
     */
    @Override
    protected InterviewQuestion getProductSelectionQuestion(InstallerImage im, int sequence, Properties interviewTextProps,
    														List<String> productsToPreselect) throws InstallerException {
    	// Create the Installer Products Question
    	InterviewQuestion productsQuestion = new QuestionWithMultipleAnswers("SelectedProducts");
    	productsQuestion.setDescription(interviewTextProps.getProperty("INSTALLER_PRODUCTS_QUESTION_DISPLAY_TXT"));
        productsQuestion.setDisplayType("middle");
        productsQuestion.setSequenceNumber(sequence);        
        
        //Create ComponentMetadata for the set of selected products
        Map<String, ComponentMetadata> productsCompMetadata = new HashMap<String, ComponentMetadata>();
        List<String> productsCommNames = new ArrayList<String>();
        // The same property text serves as both the component's comment and its display text.
        ComponentMetadata productMetadata = new ComponentMetadata();
        productMetadata.setName("selected_products");
        productMetadata.setComment(interviewTextProps.getProperty("INSTALLER_PRODUCTS_DESCRIPTION"));
        productMetadata.setDisplayText(interviewTextProps.getProperty("INSTALLER_PRODUCTS_DESCRIPTION"));
        productMetadata.setType("checkbox");
        
        List<Product> products = im.getProducts();

        if (products != null && !products.isEmpty()) {
            List<String> prodOptionsList = new ArrayList<String>();
            for (int i = 0; i < products.size(); i++){
              Product prod = products.get(i);
              String prodDisplayName = prod.getDisplayName();
              prodOptionsList.add(prodDisplayName);
            }
            productMetadata.setOptionsList(prodOptionsList);
            // Defaults are matched against options by whatever logic reads this metadata; display
            // names, not other product identifiers, are what the options list holds.
            productMetadata.setDefaultValuesList(productsToPreselect);
                
            // The component name is both the metadata map key and the single entry of the
            // component name list; both must match for the component to be found by name.
            productsCompMetadata.put("selected_products", productMetadata);
            productsCommNames.add("selected_products");
            productsQuestion.setComponentsMetadata(productsCompMetadata);
            productsQuestion.setComponentNames(productsCommNames);
        } else {
          // A null or empty product list is treated as a broken installer image, not as a question
          // with no choices.
          throw new InstallerException("Installer image parsing exception.", "No products found in the installer image");
        }
        return productsQuestion;
    }
    
    /**
     * Collects references to the customization reports of the Oracle database users
     * of the instance's resources.
     */
    private StringBuffer getCustomizationLogs(InstallerInstance instInst, Properties interviewTextProps)
    																throws InstallerException {
    	// Returns an empty buffer when no resource qualifies or when none of the expected report
    	// files exists on disk.
    	StringBuffer logs = new StringBuffer();
		Map<String, Resource> resources = instInst.getResources();
		File reports = null;
		
		for (Iterator it = resources.keySet().iterator(); it.hasNext(); ) {
			String resourceName = (String)(it.next());
			Resource resource = resources.get(resourceName);
			
			log.trace("Checking if " + resourceName + " is of type " +
					"OracleDatabaseConnection");
			
			// Only resources whose getType is exactly OracleDatabaseConnection are examined; null
			// entries in the map are skipped.
			if ((resource != null) && 
					(resource.getType().equals("OracleDatabaseConnection"))) {
			// The cast relies on the type string; a resource reporting this type must be an
			// OracleDatabaseConnection.
			String user = ((OracleDatabaseConnection)resource).getUser();
				
				// A null or blank user stops the whole closing step, since the report path below
				// is built from the user name.
				if ((user == null) || user.trim().equals("")) {
					throw new InstallerException("The MarkView database user retrieved from the " +
							resourceName + " resource is invalid (" + user + ").");
				}

				String fileName = IdentifyCustomizations.buildReportFileName(user);
				
				// Path shape: target/reports/<user>_<install date stamp>/<report file name>. For a
				// target of /opt/app, user MV and a date stamp D this gives /opt/app/reports/MV_D/
				// followed by the name from buildReportFileName.
				reports = new File(instInst.getTargetDirectory().concat(File.separator)
						.concat("reports").concat(File.separator).concat(user).concat("_")
						.concat(InstallerType.getInstallDateStamp()).concat(File.separator).concat(fileName)); 
				
				// Only reports already present on disk are referenced, each followed by a blank
				// line; missing ones are passed over without a message.
				if (reports.exists()) {
					logs.append(interviewTextProps.getProperty("REFER_CUSTOM_LOGS") +
							user + ": " + reports.getAbsolutePath() + "\n\n");
					// Logs the whole buffer so far, so earlier references are repeated each time
					// another one is found.
					log.debug(logs.toString());
				}
			}
			log.trace("Finished checking if " + resourceName + " is of type " +
					"OracleDatabaseConnection");
		}
		return logs;
	}
    
}
