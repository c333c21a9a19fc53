/*
 * Loads interview text properties from a named file into a caller-supplied Properties object. It
 * rejects a null or empty file name first and then a null target, in that order. The
 * PropertyManager instance is discarded, so the call matters only for what it does to props.
 */
package com.selneren.installer;

import com.selneren.common.PropertyManager;
import com.selneren.common.exception.CommonException;
import com.selneren.common.utils.StringUtils;

import java.util.Properties;

public class InterviewTextPropLoader {
    
    public static final String FILE_NOT_EXIST = "The interview text properties file does NOT exist in file system!";
    public static final String ERROR_READING_PROP_FILE = "An error occurred while reading data from the properties file.";
    public static final String EMPTY_PROPERTIES_FILENAME = "The specified properties filename is null!";
    public static final String UNINITIALIZED_PROPS = "Internal error: the properties variable has not yet been initialized!";
    
    public static void updateInterviewTextProps(Properties props, String newPropFileName) throws InstallerException{
        //validate the input params
        if ( StringUtils.isNullOrEmpty(newPropFileName)) {
            // Checked before props, so a call with both a bad name and a null props reports the
            // file name problem.
            throw new InstallerException("Exception raised when loading interview questions properties files.", EMPTY_PROPERTIES_FILENAME);
        }
        
        if ( props == null) {
            throw new InstallerException("Exception raised when loading interview questions properties files.", UNINITIALIZED_PROPS);
        }
        try {
            // Any CommonException here is reported as FILE_NOT_EXIST, whatever its actual cause,
            // with the original exception chained for diagnosis.
            new PropertyManager(newPropFileName, props);
        } catch (CommonException ex) {
            throw new InstallerException("Exception raised when loading interview questions properties files.", FILE_NOT_EXIST, ex);
        }
        
        
    }
}
