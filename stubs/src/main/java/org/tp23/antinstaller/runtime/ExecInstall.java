/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): the entry point the project drives.
 */
package org.tp23.antinstaller.runtime;

import java.io.File;
import java.util.Collection;

import com.selneren.installer.Question;

import org.tp23.antinstaller.InstallException;
import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.runtime.exe.FilterChain;

/**
 * Runs an interview: reads <code>antinstall-config.xml</code> from the root directory and shows its pages.
 */
public class ExecInstall {

	public static final String CONFIG_FILE = "antinstall-config.xml";
	public static final String BUILD_FILE = "build.xml";

	private final FilterChain chain;
	private final InstallerContext ctx = new InstallerContext();

	public ExecInstall(FilterChain chain) {
		this.chain = chain;
	}

	public void setQuestions(Collection<? extends Question> questions) {
		ctx.setQuestions(questions);
	}

	public void enableValidation(boolean enable) {
		ctx.setValidationEnabled(enable);
	}

	/**
	 * @param args <code>{ui, rootDir}</code>; only the "swing" ui exists
	 * @param checkFiles whether the root directory must hold the configuration and the build file
	 * @return false when the arguments cannot be used
	 */
	public boolean parseArgs(String[] args, boolean checkFiles) {
		if (args == null || args.length < 2 || !"swing".equals(args[0])) {
			System.err.println("Usage: swing <directory holding " + CONFIG_FILE + ">");
			return false;
		}
		File root = new File(args[1]);
		if (checkFiles && !(new File(root, CONFIG_FILE).isFile() && new File(root, BUILD_FILE).isFile())) {
			System.err.println(root + " does not hold " + CONFIG_FILE + " and " + BUILD_FILE);
			return false;
		}
		ctx.setFileRoot(root);
		return true;
	}

	/**
	 * Shows the pages. Returns after the last page, or as soon as a progress page is reached
	 * (the window then stays until the caller hides it).
	 */
	public void exec() throws InstallException {
		if (ctx.getFileRoot() == null) {
			throw new InstallException("No root directory: parseArgs was not called");
		}
		chain.exec(ctx);
	}

	public InstallerContext getContext() {
		return ctx;
	}
}
