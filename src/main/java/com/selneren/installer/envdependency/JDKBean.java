package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.ApplicationServerResource;

import java.io.File;
import java.io.FilenameFilter;

/** Defines the JDK version */
public class JDKBean implements DependencyCheck {

    private static final Log log = Logging.getLog (JDKBean.class);
    
    public static final String JAVA_VERSION_PROPERTY = "java.version";
    public static final String JAVA_HOME_PROPERTY = "java.home";

    private static final String BINDIR = File.separator + "bin";
    private static final String JAVAC = "javac";
    
    private String majorVersion; // Cannot be null
    private String minorVersion;
    private String patchLevel;
    private String osName;
    private String osVersion;
    
    /**
     * majorVersion is mandatory; a null value throws through setMajorVersion.
     */
    public JDKBean (String majorVersion) throws InstallerException {
        setMajorVersion (majorVersion);
    }
    
    @Override
    public boolean verify (DependencyInfo info) throws InstallerException {
        // info must be a JdkInfo; any other DependencyInfo type throws ClassCastException here.
        JdkInfo jdkInfo = (JdkInfo) info;
        
        boolean retval = true;

        // Each attribute is a regular expression that must match the whole detected value. A check
        // is skipped when either side is null, so an unset attribute or an undetected part never
        // fails verification. Once retval is false, the short-circuit skips the remaining matches.
        if (majorVersion != null && jdkInfo.majorVersion != null) {
            retval = retval && jdkInfo.majorVersion.matches (majorVersion);
        }
        
        if (minorVersion != null && jdkInfo.minorVersion != null) {
            retval = retval && jdkInfo.minorVersion.matches (minorVersion);
        }
        
        if (patchLevel != null && jdkInfo.patchLevel != null) {
            retval = retval && jdkInfo.patchLevel.matches (patchLevel);
        }
        
        if (osName != null && jdkInfo.osName != null) {
            retval = retval && jdkInfo.osName.matches (osName);
        }
        
        if (osVersion != null && jdkInfo.osVersion != null) {
            retval = retval && jdkInfo.osVersion.matches (osVersion);
        }
        
        return retval;
        
    }
    
    /**
     * @return Returns the majorVersion.
     */
    public String getMajorVersion () {
        return majorVersion;
    }

    /**
     * @param version The major version to set.
     */
    public void setMajorVersion (String version) throws InstallerException {
        // Major version is a mandatory value
        if (version == null) {
            throw new InstallerException ("Required attribute 'majorVersion' was null.");
        }
        majorVersion = version;
    }

    /**
     * @return Returns the minorVersion.
     */
    public String getMinorVersion () {
        return minorVersion;
    }

    /**
     * @param version The minor version to set.
     */
    public void setMinorVersion (String version) {
        minorVersion = version;
    }

    /**
     * @return Returns the patchLevel.
     */
    public String getPatchLevel () {
        return patchLevel;
    }

    /**
     * @param version The patch level to set.
     */
    public void setPatchLevel (String version) {
        patchLevel = version;
    }

    /**
     * @return Returns the presumed OS name.
     */
    public String getOSName () {
        return osName;
    }

    /**
     * @param name The presumed OS name.
     */
    public void setOSName (String name) {
        osName = name;
    }
    
    /**
     * @return Returns the presumed OS version.
     */
    public String getOSVersion () {
        return osVersion;
    }

    /**
     * @param version The presumed OS version.
     */
    public void setOSVersion (String version) {
        osVersion = version;
    }
    
    
    @Override
    public String checkInfo () {
        return new StringBuilder ( )
            .append ("majorVersion [")
            .append (getMajorVersion ())
            .append ("] : minorVersion [")
            .append (getMinorVersion ())
            .append ("] : patchLevel [")
            .append (getPatchLevel ())
            .append ("]")
            .append ("] : osName [")
            .append (getOSName ())
            .append ("]")
            .append ("] : osVersion [")
            .append (getOSVersion ())
            .append ("]")

            .toString ();
    }
    
    /**
     * Version details of the JDK behind an application server resource, with OS name and version
     * taken from OSBean.OsInfo.
     */
    static class JdkInfo implements DependencyInfo {
        
        private boolean isValidJdk;
        private String majorVersion;
        private String minorVersion;
        private String patchLevel;
        private String osName;
        private String osVersion;

        // Stores the last resource used to set this
        private ApplicationServerResource resource;

        /** Get the majorVersion, minorVersion and patchLevel from the application server's JDK */
        public JdkInfo (ApplicationServerResource resource) throws InstallerException {
                        
            if (resource == null) {
                throw new InstallerException ("Must validate JDK against an active running application server.");
            }
            
            // Both the version string and the java home come from the resource, not from the JVM
            // running this code.
            String version = getExternalJdkVersion (resource);
            String jdkLocation = getExternalJdkLocation (resource);
            
            osName = OSBean.OsInfo.getName ();
            osVersion = OSBean.OsInfo.getVersion ();
            
            setup (jdkLocation, version);
            // Recorded only after setup succeeds. JDKDependency compares this reference with its
            // current resource to decide whether to rebuild.
            this.resource = resource;
            
            log.info (checkInfo ());
        }
        
        public boolean isJdk () {
            return isValidJdk;
        }

        public String getMajorVersion () {
            return majorVersion;
        }

        public String getMinorVersion () {
            return minorVersion;
        }

        public String getPatchLevel () {
            return patchLevel;
        }
        
        public String getOSName () {
            return osName;
        }

        public String getOSVersion () {
            return osVersion;
        }
        
        @Override
        public String checkInfo () {
            return new StringBuilder ()
                .append ("(isJdk [")
                .append (isJdk ())
                .append ("] : majorVersion [")
                .append (getMajorVersion ())
                .append ("] : minorVersion [")
                .append (getMinorVersion ())
                .append ("] : patchLevel [")
                .append (getPatchLevel ())
                .append ("])")
                .append ("] : osName [")
                .append (getOSName ())
                .append ("]")
                .append ("] : osVersion [")
                .append (getOSVersion ())
                .append ("]")
                .toString ();
        }
        
        /** Gets the local JDK version */
        protected String getRunningJdkVersion () {
            // This reads the JVM running the installer, not the one behind the application server.
            return System.getProperty (JDKBean.JAVA_VERSION_PROPERTY);
        }
        
        /** Remotely inspects the external JDK version from the application server. */
        protected String getExternalJdkVersion (ApplicationServerResource resource) throws InstallerException {
            return resource.getJdkVersion ();
        }
        
        protected String getExternalJdkLocation (ApplicationServerResource resource) throws InstallerException {
            return resource.getJdkHome ();
        }
        
        /** Set the member variables from the java home and the version string */
        protected void setup (String javaHome, String versionInfo) throws InstallerException {
            
            // Check whether javac is present under the java home
            isValidJdk = validateJdk (javaHome);
                        
            // version is of the form "majorVersion.minorVersion_patchLevel"
            int majorDelim = versionInfo.lastIndexOf (".");
            // The last '.' separates major from minor and the last '_' separates minor from patch.
            // Example "1.6.0_20": majorDelim 3, minorDelim 5, giving majorVersion "1.6",
            // minorVersion "0", patchLevel "20".
            int minorDelim = versionInfo.lastIndexOf ("_");

            // Validate the string
            if (majorDelim < 0) {
                // No '.' but a '_' is rejected, e.g. "6_1". With neither, the whole string becomes
                // majorVersion, e.g. "9".
                if (minorDelim >= 0) {
                    throw new InstallerException ("Invalid version: " + versionInfo);
                }
                majorDelim = versionInfo.length ();
            } else if (minorDelim < 0) {
                // A '.' without any '_' leaves patchLevel null: "1.6.0" gives majorVersion "1.6"
                // and minorVersion "0".
                minorDelim = versionInfo.length ();
            } else if (! (minorDelim > majorDelim)) {
                // A '_' before the last '.' is rejected, e.g. "1_6.0".
                throw new InstallerException ("Invalid version: " + versionInfo);
            }

            // At this point, it can assumed that the version info was "valid"

            // This allows the version to be as small as a single digit
            if (majorDelim > 0) {
                // A leading '.' (majorDelim 0) leaves all three versions null, and verify then
                // skips every version check.
                majorVersion = versionInfo.substring (0, majorDelim);
                // When there is no '.', minorDelim is still -1, so only majorVersion is set.
                if (minorDelim >= majorDelim+1) {
                    minorVersion = versionInfo.substring (majorDelim+1, minorDelim);

                    // False only when there was no '_' and minorDelim was set to the length,
                    // leaving patchLevel null. A trailing '_' gives an empty patchLevel.
                    if (versionInfo.length () >= minorDelim + 1) {
                        patchLevel = versionInfo.substring (minorDelim+1);
                    }
                }
            }
        }
        
        protected ApplicationServerResource getAssociatedResource () {
            return resource;
        }
        
        /**
         * A home counts as a JDK only if javac sits directly in its bin directory.
         */
        protected boolean validateJdk (String javaHome) {
            // Validate existance of java "javac" in one of the allowed locations
            File f = new File (javaHome);
            // A home ending in a "jre" directory is a JDK's bundled JRE, so the search steps up to
            // its parent to find the JDK's bin.
            if ("jre".equalsIgnoreCase (f.getName ())) {
                // Hit the ol' "JRE" directory, one up if it's a piece of a JDK
                f = new File (f.getParent ());
            }

            f = new File (f,BINDIR); // At this point, try to find javac in BIN

            // The name match ignores case and accepts "javac" or "javac.exe". list returns null
            // when bin does not exist or cannot be read, and that case counts as not a JDK.
            String[] files = f.list (new FilenameFilter () {
                @Override
                public boolean accept (File dir, String name) {
                    return name.equalsIgnoreCase (JAVAC) || name.equalsIgnoreCase (JAVAC+".exe");
                }
            });

            if (files != null && files.length > 0) {
                return true;
            }

            return false;

        }
    }
}
