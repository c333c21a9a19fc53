/*
 * Creates the Interview implementation for a mode by reading its class name from the installer
 * properties and instantiating that class reflectively.
 */
package com.selneren.installer;

/**
 * Factory for creating Interview objects.
 */
public class InterviewFactory {
		
	/**
	 * The key is interview_class_name.<mode>, e.g. mode UI reads interview_class_name.UI; each
	 * call returns a new object.
	 */
	public static Interview getInterview(String mode) throws InstallerException{
        /* First. Find the name of the class from which we need to instantiate.
         */
        String interviewClassName = InstallerProperties.getProperty(Interview.CLASS_NAME_PROPERTY_PREFIX + "." + mode);
        if (interviewClassName == null || "".equals(interviewClassName)){
            throw new InstallerException(
            "Could not find the class name definition for interviw of mode " + mode
            		+ " Please make sure property " + Interview.CLASS_NAME_PROPERTY_PREFIX + "."
            		+ mode + " is defined in " + InstallerProperties.getInstallPropertyFileName()
            		+ ".properties file.");
        }
        try{
			Class interviewClass = Class.forName(interviewClassName);
			// Needs an accessible no-argument constructor; a class not implementing Interview
			// fails the cast with an uncaught ClassCastException.
			Interview interview = (Interview) interviewClass.newInstance();
			return interview;
        } catch (ClassNotFoundException cnf) {
            // Each reflection failure is rethrown as an InstallerException carrying the class name
            // and the original cause.
            throw new InstallerException(
            		"Exception while creating the interview class for "
                    + interviewClassName
                    , cnf);
        } catch (InstantiationException ie){
        	throw new InstallerException(
            		"Exception while creating the interview object for "
                    + interviewClassName
                    , ie);
        } catch (IllegalAccessException iae){
        	throw new InstallerException(
            		"Exception while creating the interview object for "
                    + interviewClassName
                    , iae);
        }
	}
}
