/*
 * Reuses the credential check of OracleEBSInstance but re-registers the components. The user
 * becomes hidden, not required, and defaults to a fixed account name, so only the password is left
 * for the user to enter.
 */
package com.selneren.installer.resource;

import com.selneren.installer.InstallerException;

import java.util.List;

public class OracleText extends OracleEBSInstance {

	public static final String TYPE = "OracleText";
	private final String COMPONENT_NAMES[] = { "user", "password"  };
	private final String COMPONENT_TYPES[] = { "text",	"password" };
	private final String COMPONENT_DISPLAYS[] = { "User", "CTXSYS Password" };
	private final String COMPONENT_VALIDATOR_CLASS_NAMES[] = { "", ""};
    private final String COMPONENT_VALIDATOR_ARGUMENTS []={ "", "" };
	private final String COMPONENT_DEFAULT_VALUES[] = { "CTXSYS", "" };
	private final String COMPONENT_COMMENTS[] = { "", ""};
	private final List COMPONENT_OPTIONS[] = { null, null };
    private final boolean COMPONENT_REQUIRED[] = { false, true };
    private final boolean COMPONENT_HIDDEN[] = { true, false };

	/**
	 * The implicit super() first registers the parent's components and sequence. The call below
	 * then replaces that metadata with these arrays, so this constructor's values win. The
	 * parent's getUser and setPassword still work because the component names match.
	 */
	public OracleText() {
		super.setComponents(COMPONENT_NAMES, COMPONENT_TYPES,COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
				COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS, COMPONENT_REQUIRED, COMPONENT_HIDDEN );
		super.setType(TYPE);
        super.setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}

	public OracleText(String name) {
		super.setName(name);
		super.setComponents(COMPONENT_NAMES, COMPONENT_TYPES,COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
				COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS, COMPONENT_REQUIRED, COMPONENT_HIDDEN );
		super.setType(TYPE);
        super.setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));		
	}
    
 
	public boolean validate() throws InstallerException {
		// The user is forced back to its default before each check, so whatever value the hidden
		// component holds is ignored.
		setUser(COMPONENT_DEFAULT_VALUES[0]);
		return super.validate();
	}
}
