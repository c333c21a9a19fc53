package com.selneren.installer.matrix.constants;

/**
 * This class is used to define the location of where the data
 * from source or destination.
 * In other words, if the target file or productSource is in
 * the target system, then the function is an upgrade.
 */
public class DataLocation
{
	private final String location;
	
	/**
	 * Private, so the four constants below are the only instances and can be compared with ==.
	 */
	private DataLocation(String location)
	{
		this.location = location;
	}
	
	/** The data is from the target system. */
	public static final DataLocation TARGET_SYSTEM = new DataLocation ("target system");
	
	/** The data is from the install image */
	public static final DataLocation INSTALL_IMAGE = new DataLocation ("install image");
	
	/** The data neither from target system nor from install image. */
	public static final DataLocation NOWHERE = new DataLocation ("neither target system nor install image");
	
	/**
	 * Has no doc of its own; toString returns its label unchanged, like the others.
	 */
	public static final DataLocation UNKNOWN_SRCLOCATION = new DataLocation ("unknown source. we don't care.");
	
	public String toString()
	{
		return location;
	}
}
