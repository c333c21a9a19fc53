package com.selneren.installer.matrix.constants;

/**
 * This class defines the possible installation actions for a module:
 * freshInstall, upgrade and doNothing, undefined.
 *
 */
public class InstallAction
{
	private final String action;
	
	/**
	 * Private, so the four constants below are the only instances; with no equals override,
	 * callers compare them by identity.
	 */
	private InstallAction(String action)
	{
		this.action = action;
	}
	
	/** Fresh install */
	public static final InstallAction FRESH_INSTALL = new InstallAction("fresh install");
	
	/** Upgrade */
	public static final InstallAction UPGRADE = new InstallAction("upgrade");
	
	/** Do nothing */
	public static final InstallAction DO_NOTHINIG = new InstallAction("do nothing");
	
	/** Uninitialized state */
	public static final InstallAction UNINITIALIZED = new InstallAction("uninitialized state");
	
	public String toString()
	{
		return action;
	}
}
