/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): the state shared by the parts of one run.
 */
package org.tp23.antinstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import com.selneren.installer.Question;

import org.tp23.antinstaller.runtime.SwingRunner;

/**
 * Holds the root directory, the loaded installer, the runner and the project's questions.
 */
public class InstallerContext {

	private File fileRoot;
	private Installer installer;
	private SwingRunner runner;
	private Collection<Question> questions = new ArrayList<Question>();
	private boolean validationEnabled = true;

	public File getFileRoot() {
		return fileRoot;
	}

	public void setFileRoot(File fileRoot) {
		this.fileRoot = fileRoot;
	}

	public Installer getInstaller() {
		return installer;
	}

	public void setInstaller(Installer installer) {
		this.installer = installer;
	}

	public SwingRunner getRunner() {
		return runner;
	}

	public void setRunner(SwingRunner runner) {
		this.runner = runner;
	}

	/** @return the questions the pages were generated from; pages name them by <code>resourceName</code> */
	public Collection getQuestions() {
		return questions;
	}

	public void setQuestions(Collection<? extends Question> questions) {
		this.questions = new ArrayList<Question>(questions);
	}

	public boolean isValidationEnabled() {
		return validationEnabled;
	}

	public void setValidationEnabled(boolean validationEnabled) {
		this.validationEnabled = validationEnabled;
	}
}
