package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.util.List;

/**
 * This class contains values necessary to create a Hold Code and Release Code resource in an
 * InstallerDocument.
 */
public class SAPHoldReleaseCodes extends Resource
{
    private static final Log   log         = Logging.getLog(SAPHoldReleaseCodes.class);
	/**The specific Type for this Resource.*/
	public static final String TYPE 	   = "SAPHoldReleaseCodes";
	
	/**Component Names*/
	private final        String[] COMPONENT_NAMES = {
	    "holdCode",
	    "releaseCode"
	};
	
	/**Component Types*/
	private final        String[] COMPONENT_TYPES = {
	    "text",
	    "text"
	};
	    
	/**Component Display Names*/
	private final        String[] COMPONENT_DISPLAYS =
		{
	    	"MarkView Block Indicator",
	    	"Free for Payment Indicator"
	     };

	/**
	 * Component Validator Classes.
	 */
	private final        String[] COMPONENT_VALIDATOR_CLASS_NAMES = {
		"",
		""
	};
	
	/**Component arguments for each Component Validator.*/
	private final        String[] COMPONENT_VALIDATOR_ARGUMENTS = {
		"",
		""
	};
	
	/**Component Default Values.*/
	private final        String[] COMPONENT_DEFAULT_VALUES =
		{
	    	"7",
			" "
	     };
		
	/**Component Comments.*/
	private final        String[] COMPONENT_COMMENTS =
		{
	    	"",
			""
	     };
		
	/**Component Options.*/
	@SuppressWarnings("rawtypes")
	private final        List[] COMPONENT_OPTIONS = {
		null,
		null
	};

	/**
	 * Constructor - Constructs an InstallerDocument of type "SAPHoldReleaseCodes", sets the components,
	 * and sets it's sequence number.
	 */
	public SAPHoldReleaseCodes() {
		super();
		// These arrays are parallel: index i in each one describes the same component, so all of
		// them must keep the same length and order. holdCode defaults to "7" and releaseCode
		// defaults to a single space.
		setComponents(COMPONENT_NAMES,
					  COMPONENT_TYPES,
					  COMPONENT_DISPLAYS,
					  COMPONENT_VALIDATOR_CLASS_NAMES,
					  COMPONENT_VALIDATOR_ARGUMENTS,
					  COMPONENT_DEFAULT_VALUES,
					  COMPONENT_COMMENTS,
					  COMPONENT_OPTIONS);
		setType(TYPE);
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}
	
	/**
	 * Sets up the same components as the no-argument constructor, with the name set first.
	 */
	public SAPHoldReleaseCodes(String name) {
		super();
		setName(name);
		setComponents(COMPONENT_NAMES,
					  COMPONENT_TYPES,
					  COMPONENT_DISPLAYS,
					  COMPONENT_VALIDATOR_CLASS_NAMES,
					  COMPONENT_VALIDATOR_ARGUMENTS,
					  COMPONENT_DEFAULT_VALUES,
					  COMPONENT_COMMENTS,
					  COMPONENT_OPTIONS);
		setType(TYPE);
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}
	
	/**
	 * Return the hold code for markview.
	 * 
	 * @return The hold code for markview.
	 */
	public String getHoldCode() {
		return getCompValue(COMPONENT_NAMES[0]);
	}

	/**
	 * Set the hold code for markview.
	 * 
	 * @param holdCode The hold code for markview.
	 */
	public void setHoldCode(String holdCode) {
		setCompValue(COMPONENT_NAMES[0], holdCode);
	}

	/**
	 * Return the release code for markview.
	 * 
	 * @return The release code for markview.
	 */
	public String getReleaseCode() {
		return getCompValue(COMPONENT_NAMES[1]);
	}

	/**
	 * Set the release code for markview.
	 * 
	 * @param releaseCode The release code for markview.
	 */
	public void setReleaseCode(String releaseCode) {
		setCompValue(COMPONENT_NAMES[1], releaseCode);
	}

	/**
	 * Returns true or throws UserVisibleException. The hold code is checked before the release
	 * code, so only the first failure is reported.
	 */
	@Override
	public boolean validate() throws InstallerException
	{
		// Each code may be at most one character. An empty value passes, and so does the
		// single-space default of the release code.
		if(this.getHoldCode().length()>1) {
			String error = "The Hold Code supplied to the SAP Instance is not a character [" + getHoldCode() +"]";
			log.debug(error);
			throw new UserVisibleException(error);
		}
		
		if(this.getReleaseCode().length()>1) {
			String error = "The Release Code supplied to the SAP Instance is not a character [" + getReleaseCode() +"]";
			log.debug(error);
			throw new UserVisibleException(error);
		}
		
		return true;
	}
}
