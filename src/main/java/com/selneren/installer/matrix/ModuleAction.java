package com.selneren.installer.matrix;

import com.selneren.installer.matrix.constants.InstallAction;

/**
 * One module of the solution found by the dependency algorithm, with the action to take on it:
 * its name, the version to install, the action and, for an upgrade, the version installed before.
 */
public class ModuleAction {

    private String moduleName = null;
    private String moduleVersion = null;
    private InstallAction action = InstallAction.UNINITIALIZED;
    private String fromVersion = null;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleVersion() {
        return moduleVersion;
    }

    public void setModuleVersion(String moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    public InstallAction getAction() {
        return action;
    }

    public void setAction(InstallAction action) {
        this.action = action;
    }

    /**
     * @return the installed version of the module, null if the action is not an upgrade.
     */
    public String getFromVersion() {
        return fromVersion;
    }

    public void setFromVersion(String fromVersion) {
        this.fromVersion = fromVersion;
    }

    public String toString() {
        return moduleName + " " + moduleVersion + " (" + action + ")";
    }
}
