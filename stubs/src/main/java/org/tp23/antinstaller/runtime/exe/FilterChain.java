/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): the steps of an install run, in order.
 */
package org.tp23.antinstaller.runtime.exe;

import java.util.ArrayList;
import java.util.List;

import org.tp23.antinstaller.InstallException;
import org.tp23.antinstaller.InstallerContext;

public class FilterChain {

	private final List<ExecuteFilter> filters = new ArrayList<ExecuteFilter>();

	void add(ExecuteFilter filter) {
		filters.add(filter);
	}

	/** Runs every step in turn on the context. */
	public void exec(InstallerContext ctx) throws InstallException {
		for (ExecuteFilter filter : filters) {
			filter.exec(ctx);
		}
	}
}
