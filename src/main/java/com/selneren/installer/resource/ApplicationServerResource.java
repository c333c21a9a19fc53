package com.selneren.installer.resource;

import com.selneren.installer.InstallerException;
import com.selneren.installer.container.Container;

/**
 * An application server entered in the interview. The versions of the server and of
 * its JDK are read through the container set by the resource's validation.
 */
public abstract class ApplicationServerResource extends Resource {

	/** Container used to communicate with the application server. */
	protected Container contain;

	/**
	 * @param container the container used to communicate with the application server.
	 */
	public void setContainer(Container container) {
		this.contain = container;
	}

	/**
	 * @return the version of the application server.
	 * @throws InstallerException if the server cannot be reached.
	 */
	public String getVersion() throws InstallerException {
		return getContainer().getVersion();
	}

	/**
	 * @return the major version of the application server (i.e. 9 from "9.1.2").
	 * @throws InstallerException if the server cannot be reached.
	 */
	public String getMajorVersion() throws InstallerException {
		return getContainer().getMajorVersion();
	}

	/**
	 * @return the minor version of the application server (i.e. 1 from "9.1.2").
	 * @throws InstallerException if the server cannot be reached.
	 */
	public String getMinorVersion() throws InstallerException {
		return getContainer().getMinorVersion();
	}

	/**
	 * @return the patch level of the application server (i.e. 2 from "9.1.2").
	 * @throws InstallerException if the server cannot be reached.
	 */
	public String getPatch() throws InstallerException {
		return getContainer().getPatch();
	}

	/**
	 * @return the version of the JDK the application server runs on.
	 * @throws InstallerException if the server cannot be reached.
	 */
	public String getJdkVersion() throws InstallerException {
		return getContainer().getJdkVersion();
	}

	/**
	 * @return the home directory of the JDK the application server runs on.
	 * @throws InstallerException if the server cannot be reached.
	 */
	public String getJdkHome() throws InstallerException {
		return getContainer().getJdkHome();
	}

	private Container getContainer() throws InstallerException {
		if (contain == null) {
			throw new InstallerException("The application server [" + getName() + "] of type " + getType()
					+ " has no container: validate the resource first.");
		}
		return contain;
	}
}
