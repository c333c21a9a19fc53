/*
 * Holds two installer text fields, a hold code and a release code, each with a default value, in
 * the base class component store. Unlike the connection resource, it has no required or hidden
 * flags, and validate performs no checks and always returns true.
 */
package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.util.List;

public class OracleEBSCodes extends Resource {

	private static final Log log = Logging.getLog(OracleEBSCodes.class);

	public final static String TYPE = "OracleEBSCodes";
	
	/**
	 * The arrays are parallel by position; getHoldCode reads position 0 and getReleaseCode reads
	 * position 1, so reordering the names would shift which value each accessor sees.
	 */
	private final String[] COMPONENT_NAMES             = { "holdCode", "releaseCode" };
	private final String[] COMPONENT_TYPES             = { "text", "text"};
	private final String[] COMPONENT_DISPLAYS          = { "MarkView Hold Code", "MarkView Release Code"};
	private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = { "", ""};
	private final String[] COMPONENT_VALIDATOR_ARGUMENTS   = { "", ""};
	private final String[] COMPONENT_DEFAULT_VALUES    = { "170_SYSTEMS_HOLD", "170_SYSTEMS_RELEASE" };
	private final String[] COMPONENT_COMMENTS          = { "", ""};

	@SuppressWarnings("unchecked")
	private final List[]   COMPONENT_OPTIONS           = { null, null};
	
	public OracleEBSCodes() {
		super();

		setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS, COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
		setType(TYPE);
		// The sequence number comes from ResourceSequenceHandler, keyed by this class's TYPE.
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}
	
	public OracleEBSCodes(String name) {
		super();

		// Unlike the no-argument constructor, this one sets the name before the components are
		// defined.
		setName(name);

		setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS, COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
		setType(TYPE);
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}


	@Override
	public boolean validate() throws InstallerException 
	{
		return true;
	}

	public String getHoldCode() {
		return getCompValue(COMPONENT_NAMES[0]);
	}

	public void setHoldCode(String holdCode) {
		setCompValue(COMPONENT_NAMES[0],holdCode);
	}
	
	public String getReleaseCode() {
		return getCompValue(COMPONENT_NAMES[1]);
	}

	public void setReleaseCode(String releaseCode) {
		setCompValue(COMPONENT_NAMES[1],releaseCode);
	}

	
}
