/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): one step of an install run.
 */
package org.tp23.antinstaller.runtime.exe;

import org.tp23.antinstaller.InstallException;
import org.tp23.antinstaller.InstallerContext;

/**
 * A step of the run, named by a line of the filter configuration.
 */
public interface ExecuteFilter {

	void exec(InstallerContext ctx) throws InstallException;
}
