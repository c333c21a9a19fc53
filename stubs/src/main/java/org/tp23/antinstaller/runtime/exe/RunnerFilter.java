/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): shows the pages of the loaded installer.
 */
package org.tp23.antinstaller.runtime.exe;

import org.tp23.antinstaller.InstallException;
import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.runtime.SwingRunner;

public class RunnerFilter implements ExecuteFilter {

	public void exec(InstallerContext ctx) throws InstallException {
		SwingRunner runner = new SwingRunner(ctx);
		ctx.setRunner(runner);
		runner.run();
	}
}
