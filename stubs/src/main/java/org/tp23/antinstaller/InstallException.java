/*
 * Stand-in for AntInstaller (org.tp23.antinstaller), the Swing host of the installer's interview.
 * Only the members the project calls, written from its callers.
 */
package org.tp23.antinstaller;

/**
 * Raised when the installer configuration or the filter chain cannot be loaded or run.
 */
public class InstallException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstallException(String msg) {
		super(msg);
	}

	public InstallException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
