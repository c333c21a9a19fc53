/*
 * Holds one shared PropertyManager loaded from the install property file, gives read access to its
 * values, and turns interview questions into a Properties object. The static initializer loads the
 * default file on first use. setInstallPropertyFile swaps the file name and reloads at once, so
 * later getProperty calls read the new file.
 */
package com.selneren.installer;

import com.selneren.common.PropertyManager;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class InstallerProperties {
    /**
     * Installer properties
     */
	public static String COMP_MATRIX_PROP = "compatibility_matrix_file";
	public static String INTERVIEW_TEXT_DEFAULT_PROP_FILE = "interview_questions_default";
	public static String INTERVIEW_TEXT_CUSTOM_PROP_FILE = "interview_questions_overwrite";
	public static String INTERVIEW_TEXT_VERIFY_PROP_FILE = "interview_questions_verify";
	public static String INSTALLER_SCRIPT_DIR_PROP ="installer_script_directory";
	public static String INSTALLER_DEAULT_SCRIPT_FILE_PROP="install_script.xml";
	public static String SILENT_INTERVIEW_FILE_NAME_PROP="silent_interview_file_name";
	public static String CONF_DIR_DEFAULT="conf";
	public static String ENV_DEP_DEFINITION_FILE_NAME_PROP="environmental_dependency_defns_file_name";
	public static String ENV_DEP_DEFINITION_FILE_DEFAULT="env_dependency_defns.xml";
	public static String OMIT_DEPEDENCY_VALIDATION_PROP = "omit_dep_checking";
	public static String OMIT_RESOURCE_VERIFICATION_PROP = "omit_resource_checking";

	public static String NEED_RESTART_PRODUCTS="need_restart_products";
	
	/**
	 * the manager use to load the installer properties
	 */
	private static PropertyManager pm = null;
	
	/**
	 * logging
	 */
	private static Log log = Logging.getLog(InstallerProperties.class);
	
	/**
	 * The default install property file name. 
	 */
	public final static String INSTALL_PROPERTY_FILE = "install";
	
	/**
	 * Null until setInstallPropertyFile is called; getInstallPropertyFileName then falls back to
	 * INSTALL_PROPERTY_FILE.
	 */
	protected static String installPropertyFile;
	static {
		
		// Runs once when the class is initialized, so the first call to any static method triggers
		// the load.
		if (pm == null) {
			// load the install.properties file
			InstallerProperties.reload();
		}
	}
	
	public static String getInstallPropertyFileName() {
		if (InstallerProperties.installPropertyFile == null)
			return InstallerProperties.INSTALL_PROPERTY_FILE;
		else	
			return InstallerProperties.installPropertyFile;
	}
	
	public static void setInstallPropertyFile(String installPropFileName) {
		InstallerProperties.installPropertyFile = installPropFileName;
		// Reloads right after changing the name; otherwise pm would keep serving the previously
		// loaded file.
		InstallerProperties.reload();
	}
	/**
	 * clear PropertyManager's cache
	 */
	public static void clear() {
		// Only clears the PropertyManager cache; the pm field is left as it is.
		PropertyManager.clearCache();
	}

	public static void reload() {
		try {
			pm = PropertyManager.getPropertyManager(getInstallPropertyFileName());
		} catch (CommonException ce) {
			// On failure only a fatal log line is written, and pm keeps its previous value.
			log.fatal("ERROR!!! Could not load property file " +  getInstallPropertyFileName());
		}
	}

	/**
	 * delegate to the property manager
	 * @param propertyName the name of the property
	 * @return the property value, or null if it is not defined
	 */
	public static String getProperty(String propertyName) {
		String prop = null;
		Object propObj = pm.getProperty(propertyName);
		if (propObj != null) {
			// Values are cast to String, so a non-String value would raise ClassCastException.
			prop = (String)propObj;
		}
		return prop;
	}
	
	/**
	 * Builds one key per component as questionName.componentName; e.g. question Sample with
	 * components host and enabled yields Sample.host, Sample.enabled and Sample.type.
	 */
	public static Properties generateQuestionsPropertyMap(Collection<? extends com.selneren.installer.Question> interviewQuestions) {
		Properties ip = new Properties();
		for (Iterator<? extends Question> it = interviewQuestions.iterator(); it.hasNext(); ) {
			Question question = it.next();
			String interviewQuestionName = question.getName();
			Map<String, ComponentMetadata> compMeta = question.getComponentsMetadata();
			if (compMeta != null && ! compMeta.isEmpty()) {
				for (Iterator<String> cit = compMeta.keySet().iterator(); cit.hasNext(); ) {
					String compName = cit.next();
					StringBuffer propName = new StringBuffer()
						.append(interviewQuestionName)
						.append(".")
						.append(compName);
					if (propName != null && ! "".equals(propName)) {
						String propValue = compMeta.get(compName).getValue();
						// Properties is a Hashtable and rejects null values, so missing values are
						// stored as empty strings.
						propValue = (propValue == null ) ? "" : propValue; 
						// The debug line prints the component's log value, not the value actually
						// stored.
						String propLogValue = compMeta.get(compName).getLogValue();
						propLogValue = (propLogValue == null ) ? "" : propLogValue; 
						log.debug("InstallerProperties:: generateQuestionsPropertyMap setting prop name "
								+ propName.toString() + " to value " + propLogValue);
						ip.setProperty(propName.toString(), propValue);
					}				
				}
				// The type entry is written only for questions with at least one component, after
				// all their component entries.
				ip.setProperty(interviewQuestionName.concat(".").concat(InterviewQuestion.INTERVIEW_TYPE_PROP_NAME),
						question.getType());
			}
		}
		return(ip);
	}
}
