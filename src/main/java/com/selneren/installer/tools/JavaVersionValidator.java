package com.selneren.installer.tools;

import com.selneren.common.VersionComparator;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

/**
 * Determine if the version of Java this tool was started under is a 
 * version of Java we accept, i.e., is at or above our minimum and at or
 * below our maximum version.
 */
public class JavaVersionValidator {
	private static Log log = Logging.getLog(JavaVersionValidator.class);
	
	/**
	 * Both bounds are inclusive: a version equal to the minimum or the maximum passes.
	 */
	public static final String DEFAULT_MIN_JAVA_VERSION = "1.6.0";
	public static final String DEFAULT_MAX_JAVA_VERSION = "1.8.9";
	
	/**
	 * Mutable statics, shared by every caller in the JVM. The setters change the accepted range
	 * for all later checks.
	 */
	private static String MIN_JAVA_VERSION = DEFAULT_MIN_JAVA_VERSION;
	private static String MAX_JAVA_VERSION = DEFAULT_MAX_JAVA_VERSION;
	
	/**
	 * Terminate the tool with the specified status code.
	 *
	 * @param status exit status that will be returned to OS.
	 */
	protected static void terminate(int status) {
		System.exit(status);
	}
	
	public static String formatVersion(String version){
		String[] versions = version.split("_");
		
		for(int i=0;i<versions.length;i++){
			if(i==0){
				version = versions[i];
			} else {
				version = version + "." + versions[i];
			}
		}
		
		return version;
	}
	
	/**
	 * A null version, or any exception from the comparison, counts as unsupported. The only
	 * outcome is the user-visible exception.
	 */
	public static void checkJavaVersion(String version) throws InstallerException {
		boolean hasErrors = false;
		
		try {
			if (version == null ||
				 VersionComparator.compare(version, MIN_JAVA_VERSION) < 0 ||
				 VersionComparator.compare(version, MAX_JAVA_VERSION) > 0) {
				hasErrors = true;
			} else {
				log.debug("The user's Java version is supported.");
			}
		} catch (Exception e) {
			log.error("Java version validation failed with an exception", e);
			hasErrors = true;
		}
		if (hasErrors) {
			throw new UserVisibleException("This installer does not support the version of Java you are running (" + version + "). " +
					"Please download and use a "+ MIN_JAVA_VERSION + " Java version from Sun Microsystems before running this installer.");
		}
	}
	
	/**
	 * This gives us some flexibility in changing what the minimum Java version 
	 * requirement is.
	 * 
	 * @param minJavaVersion New minimum Java version.
	 */
	public static void setMinJavaVersion(String minJavaVersion) {
		MIN_JAVA_VERSION = minJavaVersion;
	}
	
	public static String getMaxJavaVersion() {
		return MAX_JAVA_VERSION;
	}

	public static void setMaxJavaVersion(String maxJavaVersion) {
		MAX_JAVA_VERSION = maxJavaVersion;
	}

	public static String getMinJavaVersion() {
		return MIN_JAVA_VERSION;
	}
	
	public static void main(String[] args) {
		String version = System.getProperty("java.version");
		
		log.trace("user java full version="+version);
		
		version = formatVersion(version);
		log.debug("The Java version is " + version);
		
		try {
			checkJavaVersion(version);
		} catch (InstallerException e) {
			 System.out.println(e.getMessage());
			 // Status 20 means the running Java is outside the accepted range.
			 terminate(20);
		}
	}	
}
