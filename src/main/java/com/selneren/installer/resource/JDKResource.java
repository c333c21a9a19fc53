/*
 * Describes a one-field installer resource holding the JDK directory. The constructors register
 * the single-slot component arrays with the base class, and validate accepts the directory only if
 * its bin folder contains javac or javac.exe as a regular file.
 */
package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.io.File;
import java.util.List;

/**
 * Java JDK/JRE configuration component of MarkView Installer
 *
 */

public class JDKResource extends Resource {

	private final static Log log = Logging.getLog(JDKResource.class);
	
	public static final String TYPE = "JDKResource";
	
	private final static String BIN = "bin";
	private final static String JAVAC_EXE = "javac.exe";
	private final static String JAVAC = "javac";

	/**
	 * Single-slot parallel arrays passed together to setComponents; index 0 is the only component,
	 * used by the getter and setter.
	 */
	private final String[] COMPONENT_NAMES = {
		"jdkInstallDirectory"
	};
	
	private final String[] COMPONENT_TYPES = {
		"directory"
	};
	
	private final String[] COMPONENT_DISPLAYS = {
		"JDK Install Directory"
	};

	private final String [] COMPONENT_VALIDATOR_CLASS_NAMES = {
	  ""
	};
	
	private final String[] COMPONENT_VALIDATOR_ARGUMENTS = {
		""
	};
	private final String[] COMPONENT_DEFAULT_VALUES = {
			""
	};

	protected String[] COMPONENT_COMMENTS = { 
		"Identify the directory of JDK that the installer should use"
	};
	
	private final List [] COMPONENT_OPTIONS = {
		null
	};
	
	/**
	 * Constructor.
	 */
	public JDKResource() {
		setComponents(COMPONENT_NAMES,COMPONENT_TYPES,COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
				      COMPONENT_DEFAULT_VALUES,COMPONENT_COMMENTS,COMPONENT_OPTIONS);
		setType("JDKResource");
		// Both constructors follow the same steps, and the named one sets the name first.
		setSequenceNumber(ResourceSequenceHandler.getSequence("JDKResource"));
	}
	
	/**
	 * Constructor.
	 *  
	 * @param name The name of the resource.
	 */
	public JDKResource(String name) {
		setName(name);
		setComponents(COMPONENT_NAMES,COMPONENT_TYPES,COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,COMPONENT_DEFAULT_VALUES,COMPONENT_COMMENTS,COMPONENT_OPTIONS);
		setType("JDKResource");
		setSequenceNumber(ResourceSequenceHandler.getSequence("JDKResource"));
	}

	@Override
	public boolean validate() throws InstallerException {
		try {
			// Both the Windows and Unix compiler names are tried so the same check works on either
			// platform; either existing as a regular file is enough.
			File windows = new File(getJdkInstallDirectory() + File.separator + BIN + File.separator + JAVAC_EXE);
			File unix = new File(getJdkInstallDirectory() + File.separator + BIN + File.separator + JAVAC);
			if (!windows.isFile() && !unix.isFile()) {
				// A missing compiler yields false rather than an exception.
				return false;
			} else {
				log.debug("Validated: JDKResource successfully found a java compiler.");
				return true;
			}
		} catch (final Exception e) {
			// Any exception is logged and rethrown as UserVisibleException carrying only its
			// message, not the original cause.
			String s = "Error thrown while validating JDK: " + e.getMessage();
			log.error(s);
			throw new UserVisibleException(s);
		}
	}
	
	public String getJdkInstallDirectory(){
		return getCompValue(COMPONENT_NAMES[0]);
	}

	public void setJdkInstallDirectory(String jdkInstallDirectory){
		setCompValue(COMPONENT_NAMES[0],jdkInstallDirectory);
	}
	
}
