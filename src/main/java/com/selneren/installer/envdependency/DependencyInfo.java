package com.selneren.installer.envdependency;

/**
 * A <code>DependencyInfo</code> is a container class to hold
 * information related to a <code>DependencyCheck</code>.
 * @see DependencyCheck
 *
 */
public interface DependencyInfo {

    /**
     * A test to return value(s) returned in DependencyInfo.
     *
     * @return information contained in the DependencyInfo container to check.
     */
    public String checkInfo();
}
