/*
 * Checks a database's version against regular-expression patterns. DBBean holds the patterns, and
 * the nested DbInfo holds the actual major, minor and patch strings copied from a
 * DatabaseResource. verify expects a DbInfo and matches each set pattern against the corresponding
 * value, while revisionLevel is stored but never compared.
 */
package com.selneren.installer.envdependency;

import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.DatabaseResource;

/**
 * Defines an objects dependencies.
 */
public class DBBean implements DependencyCheck {

    /** object name */
    private String name;

    /** version info */
    private String majorVersion;

    private String minorVersion;

    private String patchLevel;

    /**
     * Stored and returned, but used by neither verify nor checkInfo.
     */
    private String revisionLevel;

    /**
     * The name is required; a null name throws before any field is set.
     */
    public DBBean(String name) throws InstallerException {

        if (name == null) {
            throw new InstallerException("Required attribute 'name' is null");
        }

        setName(name);
    }

    public boolean verify(DependencyInfo info) throws InstallerException {

        // info must be a DbInfo; it is dereferenced only for patterns that are set, so with none
        // set the result is true even for null info.
        DbInfo dbInfo = (DbInfo) info;

        boolean retval = true;

        if (majorVersion != null) {
            // String.matches needs the whole value to match: pattern "1[01]" accepts "10" and "11"
            // but not "12" or "100". Once retval is false, later matches are skipped by the &&
            // short-circuit.
            retval = retval && dbInfo.getMajorVersion().matches(majorVersion);
        }

        if (minorVersion != null) {
            retval = retval && dbInfo.getMinorVersion().matches(minorVersion);
        }

        if (patchLevel != null) {
            retval = retval && dbInfo.getPatchLevel().matches(patchLevel);
        }

        return retval;
    }

    /**
     * @return Returns the majorVersion.
     */
    public String getMajorVersion() {
        return majorVersion;
    }

    /**
     * @param majorVersion
     *            The majorVersion to set.
     */
    public void setMajorVersion(String majorVersion) {
        this.majorVersion = majorVersion;
    }

    /**
     * @return Returns the minorVersion.
     */
    public String getMinorVersion() {
        return minorVersion;
    }

    /**
     * @param minorVersion
     *            The minorVersion to set.
     */
    public void setMinorVersion(String minorVersion) {
        this.minorVersion = minorVersion;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Returns the patchLevel.
     */
    public String getPatchLevel() {
        return patchLevel;
    }

    /**
     * @param patchLevel
     *            The patchLevel to set.
     */
    public void setPatchLevel(String patchLevel) {
        this.patchLevel = patchLevel;
    }

    /**
     * @return Returns the revisionLevel.
     */
    public String getRevisionLevel() {
        return revisionLevel;
    }

    /**
     * @param revisionLevel
     *            The revisionLevel to set.
     */
    public void setRevisionLevel(String revisionLevel) {
        this.revisionLevel = revisionLevel;
    }

    /**
     * Reports the configured patterns, not the database values, and leaves out the revision level.
     */
    public String checkInfo() {
        return "major [" + getMajorVersion() + "] : minor [" + getMinorVersion()
                + "] : patch [" + getPatchLevel() + "]";
    }

    /**
     * Snapshot of a database's version strings, used as the DependencyInfo passed to
     * DBBean.verify.
     */
    static class DbInfo implements DependencyInfo {

        private boolean isValid;

        private String majorVersion;

        private String minorVersion;

        private String patchLevel;

        public DbInfo(DatabaseResource resource) throws InstallerException {

            // A null resource is rejected here rather than failing later in setVersions.
            if (resource == null) {
                throw new InstallerException(
                        "Unable to validate database version without resource.");
            }

            setVersions(resource);
        }

        public boolean isValidDatabase() {
            return isValid;
        }

        public String getMajorVersion() {
            return majorVersion;
        }

        public String getMinorVersion() {
            return minorVersion;
        }

        /**
         * @return Returns the patchLevel.
         */
        public String getPatchLevel() {
            return patchLevel;
        }

        public String checkInfo() {

            return "(valid [" + isValidDatabase() + "] : major ["
                    + getMajorVersion() + "] : minor [" + getMinorVersion()
                    + "] : patch [" + getPatchLevel() + "])";
        }

        public void setVersions(DatabaseResource resource)
                throws InstallerException {

            majorVersion = resource.getMajorVersion();
            minorVersion = resource.getMinorVersion();
            patchLevel = resource.getPatch();
            // Marked valid whenever the versions are copied, so every constructed DbInfo reports
            // itself valid.
            isValid = true;
        }
    }
}
