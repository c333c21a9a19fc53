package com.selneren.installer.resource;

import com.selneren.installer.InstallerException;
import com.selneren.installer.container.Container;

/**
 * An application server resource: its version and the JDK it runs on are read
 * through the container set by the resource when it is validated.
 */
public abstract class ApplicationServerResource extends Resource {

	/** The container of the application server, set on validation. */
	protected Container contain;

	public void setContainer(Container contain) {
		this.contain = contain;
	}

	/**
	 * Returns the version of the application server.
	 *
	 * @return the version read from the server.
	 * @throws InstallerException if the server could not be reached.
	 */
	public String getVersion() throws InstallerException {
		return getAppServerContainer().getVersion();
	}

	public String getMajorVersion() throws InstallerException {
		return getAppServerContainer().getMajorVersion();
	}

	public String getMinorVersion() throws InstallerException {
		return getAppServerContainer().getMinorVersion();
	}

	public String getPatch() throws InstallerException {
		return getAppServerContainer().getPatch();
	}

	public String getJdkVersion() throws InstallerException {
		return getAppServerContainer().getJdkVersion();
	}

	public String getJdkHome() throws InstallerException {
		return getAppServerContainer().getJdkHome();
	}

	private Container getAppServerContainer() throws InstallerException {
		if (contain == null) {
			throw new InstallerException("The application server " + getName()
					+ " has not been validated: no connection to it is set up.");
		}
		return contain;
	}
}
