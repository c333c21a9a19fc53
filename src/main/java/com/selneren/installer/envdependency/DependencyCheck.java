package com.selneren.installer.envdependency;

import com.selneren.installer.InstallerException;

/**
 * A <code>DependencyCheck</code> defines the criteria which must be met
 * to accept a dependency check.
 *
 */
public interface DependencyCheck {

    /**
     * Check if the criteria defined by <code>this</code> is met.
     *
     * @param info criteria which <code>this</code> should be checked
     * against.
     * @return true if <code>this</code> accepts <code>info</code> with
     * the criteria defined in <code>this</code> object.
     * @throws InstallerException on any errors occured during verification.
     */
    public boolean verify(DependencyInfo info) throws InstallerException;

    /**
     * To return value(s) returned in DependencyInfo.
     *
     * @return information contained in the DependencyInfo container to check.
     */
    public String checkInfo();
}
