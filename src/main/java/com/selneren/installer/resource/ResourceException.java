/*
 * An installer exception for resource problems that can keep a second, more specific reason apart
 * from the message.
 */
package com.selneren.installer.resource;

import com.selneren.installer.InstallerException;

public class ResourceException extends InstallerException {

	private static final long serialVersionUID = -257657102779663333L;
	public static String MISSING_RESOURCE_INFORMATION = "Some information required by the resource is missing.";
	public static String UNEXPECTED_RESOURCE_VALUE= "Unexpected resource value.";
	private String additionalReason=null;

    public ResourceException( String s ) {
        super(s);
    }

    public ResourceException( String s, Throwable t ) {
        super(s, t);
    }
    
	public ResourceException(String s, String additionalReason) {
		// The message joins both parts with a colon. For example, s = "Unexpected resource value."
		// and reason "port" give "Unexpected resource value.: port", while getAdditionalReason
		// returns "port" alone.
		super(s + ": " + additionalReason);
		this.additionalReason=additionalReason;
	}
	
	public ResourceException(String s, String additionalReason, Throwable t) {
		super(s + ": " + additionalReason, t);
		this.additionalReason=additionalReason;
	}
	
	public String getAdditionalReason() {
		return additionalReason;
	}
}
