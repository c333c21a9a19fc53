/*
 * Describes a WebLogic Admin Server as an installer resource with eight interview components:
 * host, HTTP and admin ports, admin user and password, domain name and directory, and an SSL flag.
 * The constructor hands the component arrays to the Resource base class and registers the type
 * with its sequence number. The getters read the entered values back by component name. validate
 * first checks the entries locally, then sets the WebLogic container and reads the server version
 * through it. The inherited version and JDK getters need that container, so they work only after
 * validate has got that far.
 */
package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;
import com.selneren.installer.container.Container;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * WebLogic App server configuration component of MarkView Installer
 */
public class WebLogicAppServer extends ApplicationServerResource {

	private static final Log log = Logging.getLog(WebLogicAppServer.class);

	public static final String TYPE = "WebLogicAppServer";

	/**
	 * Positions in COMPONENT_NAMES used by the getters; they must match that array's order. The
	 * SSL entry at position 7 has no constant.
	 */
	protected static final int HOST_IDX = 0;
	protected static final int HTTP_PORT_IDX = 1;
	protected static final int ADMIN_PORT_IDX = 2;
	protected static final int ADMIN_USER_NAME_IDX = 3;
	protected static final int ADMIN_PASSWORD_IDX = 4;
	protected static final int DOMAIN_NAME_IDX = 5;
	protected static final int DOMAIN_LOCATION_IDX = 6;

	public static final String CHECKING_HOST_FAIL = "Could not validate the WebLogic host name. \n" + "Correct the value in the Host Name field.";
	public static final String CHECKING_ADMIN_PORT_FAIL = "Could not validate the WebLogic admin port number. \n" + "Correct the value in the Admin Port field.";
	public static final String CHECKING_HTTP_PORT_FAIL = "Could not validate the WebLogic http port number. \n" + "Correct the value in the HTTP Port field.";
	public static final String CHECKING_DOMAIN_DIR_FAIL = "The WebLogic domain directory is not a valid directory. \n" + "Correct the value in the Domain Directory field.";
	public static final String WEBLOGIC_SERVER_DOWN = "\nError connecting to the WebLogic Admin Server. Make sure it is running. \n"
			+ "One of the following parameters may not be correct: \nHost Name, Admin Port, Admin Username, Admin User Password\n";

	/**
	 * The ten component arrays are parallel: entry i of each describes the same component, so all
	 * must keep eight entries in the same order.
	 */
	private final String[] COMPONENT_NAMES = { "host", "port", "adminPort", "adminUserName", "adminPassword", "domainName", "domain.location", "asSSL" };

	private final String[] COMPONENT_TYPES = { "text", "text", "text", "text", "password", "text", "directory", "xcheckbox" };

	private final String[] COMPONENT_DISPLAYS = { "Host Name", "HTTP Port", "Admin Port", "Admin Username", "Admin User Password", "Domain Name", "Domain Directory", "SSL" };

	private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = { "", "", "", "", "", "", "", "" };

	private final String[] COMPONENT_VALIDATOR_ARGUMENTS = { "", "", "", "", "", "", "", "" };

	/**
	 * The HTTP and admin ports both default to 7001, the admin user defaults to weblogic, and SSL
	 * defaults to off.
	 */
	private final String[] COMPONENT_DEFAULT_VALUES = { "", "7001", "7001", "weblogic", "", "", "", "false" };

	private final String[] COMPONENT_COMMENTS = { "Enter host with fully qualified domain", "", "", "", "", "", "", "" };

	private final List<?>[] COMPONENT_OPTIONS = { null, null, null, null, null, null, null, null };

	/**
	 * Every component is required except the SSL checkbox.
	 */
	private final boolean[] COMPONENT_REQUIRED = { true, true, true, true, true, true, true, false };

	private final boolean[] COMPONENT_HIDDEN = { false, false, false, false, false, false, false, false };

	private final String[] APP_SERVER_TYPES = { "WebLogic" };

	public WebLogicAppServer() {
		List<String> appServers = new ArrayList<String>();
		for (int i = 0; i < APP_SERVER_TYPES.length; i++) {
			appServers.add(APP_SERVER_TYPES[i]);
		}
		setForAppServer(appServers);
		setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS, COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS,
				COMPONENT_REQUIRED, COMPONENT_HIDDEN);
		setType(TYPE);
		// The sequence number comes from ResourceSequenceHandler for this type and is set after
		// the type itself.
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}

	public String getHost() {
		return getCompValue(COMPONENT_NAMES[HOST_IDX]);
	}

	public String getHttpPort() {
		return getCompValue(COMPONENT_NAMES[HTTP_PORT_IDX]);
	}

	public String getAdminPort() {
		return getCompValue(COMPONENT_NAMES[ADMIN_PORT_IDX]);
	}

	public String getAdminUserName() {
		return getCompValue(COMPONENT_NAMES[ADMIN_USER_NAME_IDX]);
	}

	public String getAdminPassword() {
		return getCompValue(COMPONENT_NAMES[ADMIN_PASSWORD_IDX]);
	}

	public String getDomainName() {
		return getCompValue(COMPONENT_NAMES[DOMAIN_NAME_IDX]);
	}

	public String getDomainLocation() {
		return getCompValue(COMPONENT_NAMES[DOMAIN_LOCATION_IDX]);
	}

	/**
	 * Checks the host, the ports and the domain directory, then connects to the
	 * Admin Server and reads its version.
	 *
	 * @return true if the WebLogic Admin Server answers.
	 * @throws InstallerException if an entry is wrong or the server cannot be reached.
	 */
	@Override
	public boolean validate() throws InstallerException {
		try {
			// An empty host is rejected before the lookup, because InetAddress.getByName on an
			// empty string returns the loopback address instead of failing.
			if (StringUtils.isNullOrEmpty(getHost())) {
				throw new UserVisibleException(CHECKING_HOST_FAIL);
			}
			// Only resolvability is checked and the address is discarded; an unknown name becomes
			// the user-visible host message with its cause kept.
			InetAddress.getByName(getHost());
		} catch (UnknownHostException uh) {
			throw new UserVisibleException(CHECKING_HOST_FAIL, uh);
		}
		// Ports are only tested with StringUtils.isInteger, and no range check is made here.
		if (!StringUtils.isInteger(getHttpPort())) {
			throw new UserVisibleException(CHECKING_HTTP_PORT_FAIL);
		}
		if (!StringUtils.isInteger(getAdminPort())) {
			throw new UserVisibleException(CHECKING_ADMIN_PORT_FAIL);
		}
		// The null or empty test comes first because new File(null) throws NullPointerException.
		// The directory must exist on the machine running the installer.
		if (StringUtils.isNullOrEmpty(getDomainLocation()) || !new File(getDomainLocation()).isDirectory()) {
			throw new UserVisibleException(CHECKING_DOMAIN_DIR_FAIL);
		}

		// The domain name and admin credentials go to the container. The HTTP port and the SSL
		// flag are not passed to it.
		setContainer(Container.getContainer("WebLogic", getHost(), getAdminPort(), getDomainName(), getAdminUserName(), getAdminPassword()));
		try {
			// Reading the version is the reachability test, since getVersion goes through the
			// container just set. Any InstallerException is logged and rethrown with the
			// server-down text, but the container stays set.
			log.debug("WebLogic version: " + getVersion());
		} catch (InstallerException ie) {
			log.error(WEBLOGIC_SERVER_DOWN, ie);
			throw new UserVisibleException(WEBLOGIC_SERVER_DOWN, ie);
		}
		// The method never returns false; every failed check throws instead.
		return true;
	}
}
