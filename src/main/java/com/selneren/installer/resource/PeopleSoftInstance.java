/*
 * Holds a server host and a port as two components of an installer question. Its accessors read
 * and write them through the component metadata kept by Resource. Nothing is checked, because
 * validate accepts any values.
 */
package com.selneren.installer.resource;

import com.selneren.installer.InstallerException;

import java.util.List;

public class PeopleSoftInstance extends Resource {
	
	public static final String TYPE = "PeopleSoftInstance";
	/**
	 * Index 0 is the host and index 1 the port. The accessors rely on this order, and every
	 * COMPONENT_ array must match it in length.
	 */
	private final String COMPONENT_NAMES [] = {"host", "joltPort" };
    private final String COMPONENT_TYPES []={"text", "password"};
    private final String COMPONENT_DISPLAYS []={"Server Host","JOLT Port"};
    private final String COMPONENT_VALIDATOR_CLASS_NAMES[]= { "", "" };
    private final String COMPONENT_VALIDATOR_ARGUMENTS []={ "", "" };
	private final String   COMPONENT_DEFAULT_VALUES[]= { "", "" };
	private final String   COMPONENT_COMMENTS[] ={ "", "" };
	private final List     COMPONENT_OPTIONS [] ={ null,null };	
    
	
    public PeopleSoftInstance() {
    	super.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
    			COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
    			COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
        super.setType( TYPE );
        super.setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }
    
    public PeopleSoftInstance(String name) {
    	super.setName(name);
    	super.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
    			COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
    			COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
        super.setType( TYPE );
        super.setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }
    
	public String getJoltPort(){
		return getCompValue( COMPONENT_NAMES[1] );
	}
	
	public void setJoltPort(String joltPort){
		setCompValue(COMPONENT_NAMES[1], joltPort);
	}

	public String getHost(){
		return getCompValue( COMPONENT_NAMES[0] );
	}
	
	public void setHost(String host){
		setCompValue(COMPONENT_NAMES[0], host);
	}
	
	/**
	 * Always returns true, so empty or malformed host and port values pass.
	 */
	public boolean validate() throws InstallerException {
		return true;
	}	
}
