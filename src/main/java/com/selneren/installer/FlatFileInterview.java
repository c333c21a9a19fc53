package com.selneren.installer;

import com.selneren.common.PropertyManager;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Class gets all the questions loaded by installer
 * from a properties file
 */
public class FlatFileInterview implements Interview {

	Collection<? extends Question> questions;
	PropertyManager interviewProp;
	InstallerType installer;
	String interviewFileName;
	private boolean enableValidation = true;

	private static Log log = Logging.getLog(FlatFileInterview.class);
	
	public final static String DEFAULT_INTERVIEW_FILE_NAME = "installer_interview";
	/**
	 * Default constructor - takes the interview file name from the installer
	 * properties, falling back to the default file name
	 * @throws InstallerException
	 */
	public FlatFileInterview() throws InstallerException
	{
		try
		{
			interviewFileName = InstallerProperties.getProperty(InstallerProperties.SILENT_INTERVIEW_FILE_NAME_PROP);
			// An empty property value also falls back to the default file name.
			if (interviewFileName == null || interviewFileName.equals("")) {
				interviewFileName = DEFAULT_INTERVIEW_FILE_NAME;
			}
			log.info("Loading interview answers from file " + interviewFileName);
			interviewProp = PropertyManager.getPropertyManager(interviewFileName);
		} catch (CommonException ce) {
			throw new InstallerException("Exception while loading interview answers from properties file", 
					"Could not load interview answers from file " + interviewFileName, ce);
		}
		
	}
	
	/**
	 * Constructor that loads the interview properties
	 * from the passed file name
	 * @param fileName String, the name of the properties file
	 * @throws InstallerException
	 */
	public FlatFileInterview(String fileName) throws InstallerException
	{
		try
		{
			this.interviewFileName = fileName;
			log.info("Loading interview answers from file " + interviewFileName);
			interviewProp = PropertyManager.getPropertyManager(fileName);
		} catch (CommonException ce) {
			throw new InstallerException("Exception while loading interview answers from properties file", 
					"Could not load interview answers from file " + fileName, ce);
		}
		
	}

	/**
	 * Reads the answer for every component of every loaded question
	 * from the properties file and validates the questions
	 * 
	 * @return Map<String questionName, Question answeredQuestion>
	 */
	public Map<String,? extends Question> executeInterview() throws InstallerException 
	{
		Map<String,Question> interviewAnswers = new HashMap<String ,Question>();
		Question answeredQuestion ;
		//For all the answers, ask them
		for(Iterator<? extends Question> iter = questions.iterator(); iter.hasNext();)
		{
			answeredQuestion = (Question) iter.next();
			String questionName = answeredQuestion.getName();
			// A question without component metadata is still validated and returned.
			Map<String, ComponentMetadata> compMetadataMap = answeredQuestion.getComponentsMetadata();
      if (compMetadataMap != null)  {
        Set<String> compNames = compMetadataMap.keySet();
        Iterator<String> compIter = compNames.iterator();
        log.debug("Loading answers for " + questionName) ;
        while (compIter.hasNext()) {
          String compName = (String) compIter.next();
          log.debug("compName =" + compName);
          ComponentMetadata compMetadata = compMetadataMap.get(compName);
          log.debug("answer's Name=" +questionName.concat(".").concat(compName));
          // The key is question name, dot, component name. For example, question dbSetup with
          // component port reads dbSetup.port.
          String answer = interviewProp.getProperty(questionName.concat(".").concat(compName));
          // An empty value counts as missing. A required component aborts the whole interview,
          // while an optional one takes its default, which may itself be null.
          if (answer == null || "".equals(answer)) {
            if (compMetadata.isRequired()) {
              throw new InstallerException("Missing interview answer", "Could not find required answer for component " + compName + " of question " + questionName + " in file " + interviewFileName);
            }
            log.warn("Could not find answer for optional component " + compName + " of question "+ questionName + " in file " + interviewFileName + ". The default value will be used.");
            answer = compMetadata.getDefaultValue();
          } 
          log.debug("Setting " + answer + " for component " + compName);
          compMetadata.setValue(answer);
        }
      }

			//skip validation if OMIT_RESOURCE_VERIFICATION_PROP in installer.properties is true
			String skipVerificationProp = null;
			// Read again for every question, but once validation is off it stays off for the rest
			// of this and any later interview on this object.
			skipVerificationProp = InstallerProperties.getProperty(InstallerProperties.OMIT_RESOURCE_VERIFICATION_PROP);
			// The property can only turn validation off, never back on, so enableValidation(false)
			// from the caller always wins.
			if (enableValidation && skipVerificationProp != null && !skipVerificationProp.equals("")) {
				// Only true, t, yes or y, in any case, skip validation; any other non-empty value
				// keeps it.
				enableValidation = !(skipVerificationProp.equalsIgnoreCase("true") || skipVerificationProp.equalsIgnoreCase("t") 
									|| skipVerificationProp.equalsIgnoreCase("yes") || skipVerificationProp.equalsIgnoreCase("y"));
			}
			// Question object will call the validate method 
			// of the concrete Question object that will in turn 
			// load the instantiated validator object 
			// to validate the input ...
			if (enableValidation) {
			  // Runs after all component values of this question are set, so validators see the
			  // answers read above.
			  boolean validQuestion = answeredQuestion.validateSilent();
			  if (!validQuestion) {
			    throw new InstallerException("Exception raised when validating question", 
			        "Question " + answeredQuestion.getName() + " could not be validated.");
			  }
			}
			// A later question with the same name replaces the earlier entry; the map does not
			// keep load order.
			interviewAnswers.put(questionName,answeredQuestion);
		}
		return interviewAnswers;
	}

	/**
	 * Set of questions must be set by the caller
	 * before the interview starts
	 * 
	 * @param interviewQuestions Collection
	 */
	public void loadQuestions(Collection<? extends Question> interviewQuestions)
	{
		this.questions = interviewQuestions;
	}
	
	/**
	 * Installer engine may provide a reference to the 
	 * installer type being executed
	 * @param installer Type
	 */
	public void setInstaller(InstallerType installer)
	{
		this.installer = installer;
	}
	
	public void tickProgress(String message)
	{
		// Null messages are dropped.
		if (message != null)
			sendToConsole(message);
	}
	
	public void sendToConsole(String message)
	{
		log.info(message);
		// Written to both the log and standard output, since this interview has no UI.
		System.out.println(message);
	}

	public boolean hasUI()
	{
		return false;
	}

	public boolean hasAborted()
	{
		// A file-driven interview never aborts on its own.
		return false;
	}

	public void hide()
	{
		// no action taken
		
	}

  public void enableValidation(boolean enable) {
    enableValidation = enable;
  }
}
