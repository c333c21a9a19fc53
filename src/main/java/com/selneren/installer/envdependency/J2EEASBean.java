/*
 * Checks an application server's version against expected values, each treated as a regular
 * expression that must match the whole actual string. J2EEInfo copies the version fields from an
 * ApplicationServerResource, and verify casts its argument to that type. The major version is
 * always compared, while the minor version and patch level are compared only when set.
 */
package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.ApplicationServerResource;

public class J2EEASBean implements DependencyCheck
{
	private String majorVersion;
	private String minorVersion;
	private String patchLevel;

	private static final Log log = Logging.getLog( J2EEASBean.class);
	
	public boolean verify(DependencyInfo info) throws InstallerException
    {
		// Any DependencyInfo that is not a J2EEInfo causes a ClassCastException.
		J2EEInfo j2eeInfo = (J2EEInfo) info;
		boolean retval = true;
		
		// The && short-circuits, so once a check fails the later comparisons are skipped.
		retval = retval && verify(majorVersion, j2eeInfo.getMajorVersion());
		if(minorVersion!=null)
			retval = retval && verify(minorVersion, j2eeInfo.getMinorVersion());
		if(patchLevel !=null)
			retval = retval && verify(patchLevel, j2eeInfo.getPatchLevel());
		
		return retval;
    }
	
	
	public String getPatchLevel()
	{
		return patchLevel;
	}

	public void setPatchLevel(String patchLevel)
	{
		this.patchLevel = patchLevel;
	}

	public String getMajorVersion()
    {
        return majorVersion;
    }
    public void setMajorVersion(String version)
    {
        this.majorVersion = version;
    }
    public String getMinorVersion()
    {
        return minorVersion;
    }    
    public void setMinorVersion(String version)
    {
        this.minorVersion = version;
    }
	public String checkInfo()
	{
		return "major version ["+getMajorVersion()+"]"+
										  " : minor version ["+getMinorVersion()+"]"+
										  " : patchLevel ["+getPatchLevel()+"]";
	}
    
    /**
     * A null actual value always fails, even when no expected value is set; a null expected value
     * otherwise passes. String.matches needs a full match, so "1[0-2]" accepts "11" but not "110".
     */
    private boolean verify(String base, String actual)
    {
    	if(actual==null)
    		return false;
		if(base!=null && !actual.matches(base))
		{
			log.debug("J2EE Dependency "+actual+" does not match "+base);
		}
		return (base!=null)?actual.matches(base):true;
    }
    
    /**
     * <p>
     * Application server information taken from an ApplicationServerResource.
     * This class can be used as an argument to 
     * {@link com.selneren.installer.envdependency.J2EEASBean#verify(DependencyInfo) 
     * J2EEASBean.verify(DependencyInfo info)}.
     * </p>
     */
    public static class J2EEInfo implements DependencyInfo
    {
        private boolean isInstalled;
        private String majorVersion;
        private String minorVersion;
        private String patchLevel;
        private String minMemory;
        private String appServerType;
        
        public J2EEInfo(ApplicationServerResource resource) throws InstallerException
        {
			majorVersion = resource.getMajorVersion();
			minorVersion = resource.getMinorVersion(); 
			patchLevel = resource.getPatch();
			appServerType = resource.getType();
            // Always set to true, since an instance exists only when a resource was supplied.
            isInstalled = true;
            // Logged after all fields are assigned, so the message shows the copied values.
            log.info( checkInfo() );
        }
        public boolean isInstalled()
        {
            return isInstalled;
        }
        public String getMajorVersion()
        {
            return majorVersion;
        }
        public String getMinorVersion()
        {
            return minorVersion;
        }
        public String getPatchLevel()
        {
            return patchLevel;
        }
        public String getMinMemory()
        {
            return minMemory;
        }

        public String getAppServerType()
        {
            return appServerType;
        }   
        
        public String checkInfo()
        {
            return "(Is installed ["+isInstalled()+"] : major version ["+getMajorVersion()+"]"+
                  " : minor version ["+getMinorVersion()+"]"+
                  " : patch level ["+getPatchLevel()+"])" ;
        }
    }
}
