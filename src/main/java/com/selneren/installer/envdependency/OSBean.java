package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The bean object representation of OSBean dependency verification class.
 */
public class OSBean implements DependencyCheck {
    public static final String ARCHITECTURE_PROPERTY = "os.arch";
    public static final String NAME_PROPERTY = "os.name";
    public static final String VERSION_PROPERTY = "os.version";
    public static final String PATCH_LEVEL_PROPERTY = "sun.os.patch.level";

    private String architecture;

    private String name;

    private String version;

    private String patchLevel;

    private static final Log log = Logging.getLog(OSBean.class);

    @Override
    public boolean verify(DependencyInfo info) throws InstallerException {
        // info must be an OsInfo, or the cast throws ClassCastException; the checks below read the
        // detected values through OsInfo's static getters.
        OsInfo osInfo = (OsInfo) info;

        boolean retval = true;

        // Each criterion is a regular expression that must match the whole detected value. A null
        // or blank criterion is skipped, and so is any criterion whose detected value is null.
        // With every criterion empty, the result is true.
        if (architecture != null && !architecture.trim().equals("") && OsInfo.getArchitecture() != null) {
            // Example: the pattern "x86.*" matches "x86_64", but "x86" alone does not, because
            // matches() needs a full match.
            retval = retval && OsInfo.getArchitecture().matches(architecture);
        }
        if (name != null && !name.trim().equals("") && OsInfo.getName() != null) {
            retval = retval && OsInfo.getName().matches(name);
        }
        if (version != null && !version.trim().equals("") && OsInfo.getVersion() != null) {
            retval = retval && OsInfo.getVersion().matches(version);
        }
        if (patchLevel != null && !patchLevel.trim().equals("") && OsInfo.getPatchLevel() != null) {
            // On Linux and Solaris the detected patch level stays null, so a patchLevel criterion
            // only takes effect on other systems.
            retval = retval && OsInfo.getPatchLevel().matches(patchLevel);
        }
        return retval;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        // In case someone specifies a version like "Enterprise
        // Server" or "Advanced Server", we cut up the version
        // string to match with the version we get back from the OS
        this.version = version != null ? OsInfo.filterVersion(version) : null;
    }

    public String getPatchLevel() {
        return patchLevel;
    }

    public void setPatchLevel(String patchLevel) {
        this.patchLevel = patchLevel;
    }

    @Override
    public String checkInfo() {
        return "arch [" + architecture + "] : name [" + name + "] : version [" + version + "]";
    }

    /**
     * All detected values are static and are filled when the class loads. Creating an instance
     * only logs them.
     */
    public static class OsInfo implements DependencyInfo {

        private static String osArchProp = System.getProperty(ARCHITECTURE_PROPERTY);

        private static String osNameProp = System.getProperty(NAME_PROPERTY);

        private static String osVersionProp = System.getProperty(VERSION_PROPERTY);

        private static String osPatchLevelProp = System.getProperty(PATCH_LEVEL_PROPERTY);

        private static final String REDHAT_OS_DETAIL_FILE = "/etc/redhat-release";

        private static final String SOLARIS_OS_DETAIL_FILE = "/etc/release";

        private static final String SUSE_OS_DETAIL_FILE = "/etc/SuSE-release";

        private static String name;

        private static String version;

        private static String arch = null;

        private static String patchLevel = null;

        /**
         * Only the Red Hat release file path uses this prefix. The SuSE and Solaris files are
         * always read from their absolute paths.
         */
        static String pathPrefix ="";

        static {
            setupOsInfo();
        }

        /**
         * A null prefix is treated as "". Detection is rerun so the static fields reflect the new
         * prefix.
         */
        static void setPathPrefix(String pathPrefix){
            OsInfo.pathPrefix = (pathPrefix != null) ? pathPrefix : "";
            setupOsInfo();
        }
        /*
         * On Linux and Solaris the name and version are read from the
         * release files. On any other OS the system properties are used.
         *
         * arch remains just the architecture.
         */
        private static void setupOsInfo() {

            FileInputStream osDetailFileStream = null;
            arch = osArchProp;

            try {
                // A missing os.name property throws here and ends in the generic catch below.
                if (osNameProp.startsWith("Linux")) {
                    parseLinuxRelease();
                } else if (osNameProp.startsWith("SunOS")) {
                    parseSolarisRelease();
                } else {
                    // Unknown OS, just take the system properties as they are
                    name = osNameProp;
                    version = filterVersion(osVersionProp);
                    // patchLevel is set only in this branch.
                    patchLevel = osPatchLevelProp;
                }
            } catch (IOException ie) {
                log.fatal("Error while getting operating system information. Ensure that the file containing the " +
                        "release number of the operating system is intact: " + SUSE_OS_DETAIL_FILE + " for Suse Linux, " + REDHAT_OS_DETAIL_FILE + " for Red Hat Linux, " + SOLARIS_OS_DETAIL_FILE + " for Solaris.", ie);
            } catch (Exception e) {
                log.fatal("Error while getting operating system information. Ensure that the file containing the " +
                        "release number of the operating system is intact: " + SUSE_OS_DETAIL_FILE + " for Suse Linux, " + REDHAT_OS_DETAIL_FILE + " for Red Hat Linux, " + SOLARIS_OS_DETAIL_FILE + " for Solaris.", e);
            }
        }

        /*
         * Filter the version string to remove any extra info after the
         * first space, like "Advanced Server" or "Enterprise Server".
         */
        private static String filterVersion(String version) {

            // version must not be null. Example: " 10.0 Enterprise " becomes "10.0".
            String versionStr = version.trim();
            // Remove all extra info in the version
            int extraVersionInfoIndex = versionStr.indexOf(" ");
            if (extraVersionInfoIndex != -1) {
                versionStr = versionStr.substring(0, extraVersionInfoIndex);
            }
            return versionStr;
        }

        // Utility method to read the content of the release file into a string.
        private static String getReleaseFileContent(FileInputStream osDetailFileStream) throws IOException {
            InputStreamReader reader = new InputStreamReader(osDetailFileStream, "UTF-8");
            BufferedReader br = new BufferedReader(reader);
            String releaseInfo = new String();
            String line = null;

            // Lines are joined without a separator, so "a\nb" is read as "ab".
            while ((line = br.readLine()) != null) {
                releaseInfo = releaseInfo.concat(line);
            }

            return releaseInfo;
        }

        /*
         * This is called if the os.name prop starts with "Linux".
         * We get the distribution name and version from the release files.
         */
        private static void parseLinuxRelease() throws IOException {

            FileInputStream osDetailFileStream = null;

            File redHatFile = new File(pathPrefix + REDHAT_OS_DETAIL_FILE);
            File suseFile = new File(SUSE_OS_DETAIL_FILE);

            // Red Hat is checked first. If both release files exist, the Red Hat one is used.
            if (redHatFile.exists()) {
                osDetailFileStream = new FileInputStream(redHatFile);
                String fileContent = getReleaseFileContent(osDetailFileStream);
                name = "Red Hat";
                parseRedHatRelease(fileContent);
            } else if (suseFile.exists()) {
                osDetailFileStream = new FileInputStream(SUSE_OS_DETAIL_FILE);
                String fileContent = getReleaseFileContent(osDetailFileStream);
                name = "SuSE";
                parseSuSERelease(fileContent);
            } else {

                // The caller logs this exception; name and version are left unchanged.
                throw new FileNotFoundException("Linux release is neither RedHat nor SuSE!\n" +
                        "Files searched for are " + redHatFile + " and " + SUSE_OS_DETAIL_FILE);
            }
        }

        // Parse the content given and fetch the version by doing a string search
        private static void parseRedHatRelease(String fileContent) throws IOException {
            String patternToMatch = "release";

            int index = fileContent.indexOf(patternToMatch);

            // Fetch the distribution name and version
            fileContent = fileContent.substring(index +
                    patternToMatch.length() + 1).trim();
            // Remove any extra information
            index = fileContent.indexOf(" ");
            // With no further space, the version runs to the end of the content.
            if (index == -1) {
                index = fileContent.length();
            }
            version = fileContent.substring(0, index).trim();
        }

        // Parse the content given and fetch the version by doing a string search
        private static void parseSuSERelease(String fileContent) throws IOException {

            // Example: "SUSE Linux Enterprise Server 11 (x86_64)" gives the version "11".
            String patternToMatch = "SUSE Linux Enterprise Server";

            int index = fileContent.indexOf(patternToMatch);

            // Fetch the distribution name and version
            fileContent = fileContent.substring(index + patternToMatch.length() + 1).trim();

            // Remove any extra information
            index = fileContent.indexOf(" ");
            if (index == -1) {
                index = fileContent.length();
            }

            version = fileContent.substring(0, index).trim();
        }

        /*
         * This is called if the os.name prop starts with "SunOS".
         * The version is read from the Solaris release file.
         */
        private static void parseSolarisRelease() throws IOException {
            FileInputStream osDetailFileStream = new FileInputStream(SOLARIS_OS_DETAIL_FILE);
            String fileContent = getReleaseFileContent(osDetailFileStream);
            name = "Solaris";

            // The version is the first word after the first "Solaris". Example: "  Solaris 10 5/09
            // SPARC" gives "10".
            int index = fileContent.indexOf(name);

            // the version runs till the next space (more stuff follows)
            fileContent = fileContent.substring(index + name.length() + 1).trim();
            index = fileContent.indexOf(" ");
            if (index == -1) {
                index = fileContent.length();
            }
            version = fileContent.substring(0, index).trim();
        }

        public static String getArchitecture() {
            // This returns the raw os.arch property, which is the same value setupOsInfo stores in
            // arch.
            return osArchProp;
        }

        public static String getName() {
            return name;
        }

        public static String getVersion() {
            return version;
        }

        public static String getPatchLevel() {
            return patchLevel;
        }

        /**
         * Nothing is detected here; this only logs the values found by the static initialiser.
         */
        public OsInfo() {
            log.info(checkInfo());
        }

        @Override
        public String checkInfo() {
            return "(arch [" + arch + "] : name [" + name + "] : version [" + version + "] : patch level [" + patchLevel + "] )";
        }
    }
}
