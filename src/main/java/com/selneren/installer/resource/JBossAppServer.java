/*
 * Defines the WildFly application-server resource for the installer. Ten fields (admin
 * credentials, domain, server directory, Oracle driver file, host, ports, SSL flag and deploy
 * choice) are declared as parallel arrays, handed to the base class by the constructors, and read
 * back by name through getter/setter pairs. validate() checks the values in a fixed order, then
 * probes ports, starts the server or requires it to be running, depending on the deploy choice and
 * whether an earlier run was left in progress. Results go into static JBossContainer settings and
 * the static isInstRunning flag.
 */
package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.InstallerException;
import com.selneren.installer.InstallerType;
import com.selneren.installer.UserVisibleException;
import com.selneren.installer.container.JBossContainer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JBoss App server configuration component of MarkView Installer
 *
 */

public class JBossAppServer extends ApplicationServerResource {

	/**
	 * Same string that both constructors pass literally to setType and
	 * ResourceSequenceHandler.getSequence.
	 */
	public static final String TYPE = "JBossAppServer";
	/**
	 * Component keys; COMPONENT_NAMES lists them in the order fixed by the *_IDX constants, and
	 * each getter and setter reaches its value through COMPONENT_NAMES[index].
	 */
	public static final String HOST = "host";
	public static final String ADMIN_USER_NAME = "adminUserName";
	public static final String ADMIN_PASSWORD = "adminPassword";
	public static final String JBOSS_LOCATION = "jbossLocation";
	public static final String JBOSS_ORACLE_DB_DRIVER = "oracleDriver";
	public static final String ADMIN_PORT = "adminPort";	
	public static final String HTTP_PORT = "port";
	public static final String JBOSS_DEPLOY = "needsDeploy";
	public static final String DOMAIN_NAME = "domain";
	public static final String APP_SERVER_SSL = "asSSL";

	/**
	 * Positions shared by every COMPONENT_* array, HIDDEN and COMPONENT_REQUIRED, so all of them
	 * must keep this order; for example, index 4 is the driver entry, which HIDDEN marks true and
	 * initOracleDriverFields overwrites in the defaults.
	 */
	protected static final int ADMIN_USER_NAME_IDX = 0;
	protected static final int ADMIN_PASSWORD_IDX = 1;
	protected static final int DOMAIN_NAME_IDX = 2;
	protected static final int JBOSS_LOCATION_IDX = 3;
	protected static final int JBOSS_ORACLE_DB_DRIVER_IDX = 4;
	protected static final int HOST_IDX = 5;
	protected static final int ADMIN_PORT_IDX = 6;
	protected static final int APP_SERVER_SSL_IDX = 7;
	protected static final int SERVER_PORT_IDX = 8;
	protected static final int  JBOSS_DEPLOY_IDX = 9;
	
	private static final String BIN = "bin";

	private static final Log log = Logging.getLog(JBossAppServer.class);

	/** The user.dir property name. */
	public static final String USER_DIR = "user.dir";

	/**
	 * Messages carried by the InstallerException or UserVisibleException raised from validate and
	 * its helpers.
	 */
	public static final String CHECKING_HOST_FAIL = "Could not validate the WildFly host name. \n" + "Correct the value in the Host Name field.";
	public static final String CHECKING_ADMIN_PORT_FAIL = "Could not validate the WildFly admin port number. \n" + "Correct the value in the Admin Port field.";
	public static final String CHECKING_HTTP_PORT_FAIL = "Could not validate the WildFly http port number. \n" + "Correct the value in the HTTP Port field.";
	public static final String CHECKING_ADMIN_USER_NAME_FAIL = "Could not validate the WildFly Admin User name. \n" + "Correct the value in the Admin User Name field.";
	public static final String CHECKING_JBOSS_DIR_FAIL = "The WildFly directory is not a valid directory.  " + "Please specify a valid directory.";
	public static final String CHECKING_DRIVER_DIR_FAIL = "The Oracle Driver file path is not valid.  " + "Please specify a valid path to the driver file.";
	public static final String JBOSS_SERVER_DOWN = "WildFly server is down. Check your settings, and click Next one more time.";
	public static final String JBOSS_INSTALLED = "WildFly is already installed, and cannot be reinstalled in the current version of MarkView";
	public static final String JBOSS_RUNNING = "WildFly cannot be reinstalled because it is running now.\n" + "Shut down WildFly and continue installation.";
	public static final String JBOSS_IS_FOUND = "The installer did not find WildFly in: ";
	public static final String JBOSS_WILL_BE_DELETED = "\nNote: The installer will delete WildFly from a disk.\n\n" + "Do you want to continue?";
	public static final String JBOSS_DIR_NOT_EMPTY = "The WildFly directory is not empty.\n" + "The existing files will be deleted.\n\n" + "Do you want to continue?";
	public static final String WILDFLY_DEF_FOLDER_NAME = "wildfly";
	public static final String JBOSS_CONTAINER_CANNOT_BE_NULL = "The WildFly Container cannot be null";
	public static final String ADMIN_PORT_UNAVAILABLE = "Admin port is unavailable.\nIt may be used by another application or closed by a brandmauer.\n"
			+ "Resolve the conflict and continue installation.";
	public static final String HTTP_PORT_UNAVAILABLE = "HTTP port is unavailable.\nIt may be used by another application or closed by a brandmauer.\n"
			+ "Resolve the conflict and continue installation.";
	public static final String JBOSS_CONFIG_NOT_EXIST = "WildFly config file does not exist. Enter the correct WildFly path and continue installation.";
	public static final String CHECKING_DOMAIN_FAIL = "The domain cannot have whitespaces only";

	/**
	 * First of the parallel arrays, ten slots each, that setComponents receives together, so their
	 * lengths and order must match.
	 */
	private final String[] COMPONENT_NAMES = { ADMIN_USER_NAME, ADMIN_PASSWORD, DOMAIN_NAME, JBOSS_LOCATION, JBOSS_ORACLE_DB_DRIVER, HOST, ADMIN_PORT, APP_SERVER_SSL, HTTP_PORT, JBOSS_DEPLOY };

	private final String[] COMPONENT_TYPES = { "text", "password", "text", "directory", "file", "text",
			"text", "xcheckbox", "text", "checkbox" };

	private final String[] COMPONENT_DISPLAYS = { "Admin Username", "Admin User Password", "Domain", "App Server Directory", "Oracle Driver", "Host Name", "Admin Port", "SSL", "HTTP Port",
			"Install Wildfly" };

	private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = { "", "", "", "", "", "", "", "", "", "" };

	private final String[] COMPONENT_VALIDATOR_ARGUMENTS = { "", "", "", "", "", "", "", "", "", "" };

	/**
	 * Not final because initJBossLocationFields and initOracleDriverFields replace slots 3 and 4
	 * before the constructor passes the array to setComponents; the other defaults are admin port
	 * 9090, HTTP port 26000 and SSL "false".
	 */
	private String[] COMPONENT_DEFAULT_VALUES = { "jboss", "", "", "", "", "", "9090", "false", "26000", "" };

	private final String[] COMPONENT_COMMENTS = { "", "", "", "", "", "", "", "", "", "" };

	/**
	 * Only the deploy checkbox at index 9 has an option list, with the single entry "Install
	 * Wildfly".
	 */
	private final List<?>[] COMPONENT_OPTIONS = { null, null, null, null, null, null, null, null, null, Arrays.asList( new String[] { "Install Wildfly" } ) };

	private final String[] APP_SERVER_TYPES = { "JBoss" };

	/**
	 * Only the Oracle driver field, index 4, is hidden.
	 */
	private final boolean[] HIDDEN = { false, false, false, false, true, false, false, false, false, false };

	/**
	 * Domain is the only optional field, and validate also accepts an empty domain.
	 */
	private final boolean[] COMPONENT_REQUIRED = { true, true, false, true, true, true, true, true, true, true };

	/**
	 * Static, so one value is shared by all instances; it is set in validate just before the
	 * deploy branch and read through getInstRunning.
	 */
	private static boolean isInstRunning = false;

	public JBossAppServer() {
		log.debug("JBossAppServer constructor is started");
		// Registers "JBoss" as the only application server type this resource applies to.
		final List<String> appServers = new ArrayList<String>();
		for (int i = 0; i < APP_SERVER_TYPES.length; i++) {
			appServers.add(APP_SERVER_TYPES[i]);
		}
		setForAppServer(appServers);

		// These must run before setComponents so that the computed default paths are already in
		// COMPONENT_DEFAULT_VALUES when the base class receives the array.
		initOracleDriverFields();
		initJBossLocationFields();

		// This form also passes COMPONENT_REQUIRED and HIDDEN; the named constructor below uses
		// the eight-argument form.
		setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS, COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS,
				COMPONENT_REQUIRED, HIDDEN);
		setType("JBossAppServer");

		setGeneratedComponents();
		setSequenceNumber(ResourceSequenceHandler.getSequence("JBossAppServer"));
	}

	/**
	 * Constructor.
	 * 
	 * @param name The name of the resource.
	 */
	public JBossAppServer(final String name) {
		log.debug("JBossAppServer constructor is started, name: " + name);
		final List<String> appServers = new ArrayList<String>();
		for (int i = 0; i < APP_SERVER_TYPES.length; i++) {
			appServers.add(APP_SERVER_TYPES[i]);
		}
		setForAppServer(appServers);
		// The name is set before the component setup and the rest of the steps match the
		// no-argument constructor.
		setName(name);
		initOracleDriverFields();
		initJBossLocationFields();

		setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS, COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS,
				COMPONENT_OPTIONS);
		setType("JBossAppServer");
		setGeneratedComponents();
		setSequenceNumber(ResourceSequenceHandler.getSequence("JBossAppServer"));
	}

	public String getDomain() {
		return getCompValue(COMPONENT_NAMES[DOMAIN_NAME_IDX]);
	}

	public void setDomain(final String domain) {
		setCompValue(COMPONENT_NAMES[DOMAIN_NAME_IDX], domain);
	}

	public String getOracleDriverPath() {
		return getCompValue(COMPONENT_NAMES[JBOSS_ORACLE_DB_DRIVER_IDX]);
	}

	public void setOracleDriverPath(final String oracleDriverPath) {
		setCompValue(COMPONENT_NAMES[JBOSS_ORACLE_DB_DRIVER_IDX], oracleDriverPath);
	}

	public String getJBossDeploy() {
		return getCompValue(COMPONENT_NAMES[JBOSS_DEPLOY_IDX]);
	}

	public void setJBossDeploy(final String deploy) {
		setCompValue(COMPONENT_NAMES[JBOSS_DEPLOY_IDX], deploy);
	}

	public String getAdminUserName() {
		return getCompValue(COMPONENT_NAMES[ADMIN_USER_NAME_IDX]);
	}

	public void setAdminUserName(final String adminUser) {
		setCompValue(COMPONENT_NAMES[ADMIN_USER_NAME_IDX], adminUser);
	}

	public String getAdminPassword() {
		return getCompValue(COMPONENT_NAMES[ADMIN_PASSWORD_IDX]);
	}

	public void setAdminPassword(final String adminPassword) {
		setCompValue(COMPONENT_NAMES[ADMIN_PASSWORD_IDX], adminPassword);
	}

	public String getJBossLocation() {
		return getCompValue(COMPONENT_NAMES[JBOSS_LOCATION_IDX]);
	}

	public void setJBossLocation(final String jbossLocation) {
		setCompValue(COMPONENT_NAMES[JBOSS_LOCATION_IDX], jbossLocation);
	}

	public String getHost() {
		return getCompValue(COMPONENT_NAMES[HOST_IDX]);
	}

	public void setHost(final String host) {
		setCompValue(COMPONENT_NAMES[HOST_IDX], host);
	}

	public String getHttpPort() {
		return getCompValue(COMPONENT_NAMES[SERVER_PORT_IDX]);
	}

	public void setHttpPort(final String httpPort) {
		setCompValue(COMPONENT_NAMES[SERVER_PORT_IDX], httpPort);
	}

	public String getSSL() {
		return getCompValue(COMPONENT_NAMES[APP_SERVER_SSL_IDX]);
	}

	public void setSSL(final String ssl) {
		setCompValue(COMPONENT_NAMES[APP_SERVER_SSL_IDX], ssl);
	}

	public String getAdminPort() {
		return getCompValue(COMPONENT_NAMES[ADMIN_PORT_IDX]);
	}

	public void setAdminPort(final String adminPort) {
		setCompValue(COMPONENT_NAMES[ADMIN_PORT_IDX], adminPort);
	}

	@Override
	public void preLoad() {
		// Hides the deploy checkbox when the installer type requires legacy TRS; does nothing if
		// the installer type, the metadata map or its entry for the key is null.
		if (getInstallerType() != null) {
			if (getInstallerType().getNeedLegacyTRS() && getComponentsMetadata() != null) {
				if (getComponentsMetadata().get(JBOSS_DEPLOY) != null) {
					((ComponentMetadata) getComponentsMetadata().get(JBOSS_DEPLOY)).setHidden(true);
				}
			}
		}
	}

	@Override
	public boolean validate() throws InstallerException {
		log.debug("validate function is started");

		// Stays true unless a required value is empty or the server directory is missing outside
		// silent mode; every other failed check throws instead.
		boolean result = true;
		try {
			final String adminUserName = getAdminUserName();
			final String adminPassword = getAdminPassword();
			final String jbossLocation = getJBossLocation();
			final String host = getHost();
			final String adminPort = getAdminPort();
			final String httpPort = getHttpPort();
			final String isDeploy = getJBossDeploy();
			final String oracleDriverPath = getOracleDriverPath();
			// A null domain becomes "" so the isEmpty checks below cannot hit a null.
			final String domain = getDomain() == null ? "" : getDomain();

			log.debug("adminUserName = " + adminUserName + " jbossLocation = " + jbossLocation + " host = " + host + " adminPort = " + adminPort + " httpPort = " + httpPort + " isDeploy = " + isDeploy
					+ " oracleDriverPath = " + oracleDriverPath + " domain = " + domain);

			// SSL is pushed to the container before any check; Boolean.parseBoolean yields false
			// for null or for anything other than "true" in any case.
			JBossContainer.setSSL(Boolean.parseBoolean(getSSL()));

			// Domain and SSL are not in this list, so they may still be empty here.
			if (!areAnyParametersEmpty(adminUserName, adminPassword, jbossLocation, host, adminPort, httpPort, oracleDriverPath)) {
				// Builds the container from host, admin port and credentials and stores it through
				// setContainer; this throws if no container is returned.
				getJBossContainer();

				log.debug("Checking host");
				try {
					if (isNumeric(host)) {
						throw new InstallerException(CHECKING_HOST_FAIL);
					} else {
						InetAddress.getByName(host);
					}
				} catch (final UnknownHostException uh) {
					throw new InstallerException(CHECKING_HOST_FAIL, uh);
				}

				log.debug("Checking domain");
				// A domain of only whitespace, such as "  ", is rejected, while "" is accepted and
				// passed on to the container as is.
				if (domain.isEmpty() == false && domain.replaceAll("\\s", "").isEmpty()) {
					throw new InstallerException(CHECKING_DOMAIN_FAIL);
				}
				JBossContainer.setDomain(domain);

				// Check that port is number
				try {
					log.debug("Checking admin port");
					// Only the syntax is checked, with no range test: "9090" passes, "90a" fails.
					Integer.parseInt(adminPort);
				} catch (final NumberFormatException ne) {
					throw new InstallerException(CHECKING_ADMIN_PORT_FAIL, ne);
				}

				try {
					log.debug("Checking http port");
					Integer.parseInt(httpPort);
				} catch (final NumberFormatException ne) {
					throw new InstallerException(CHECKING_HTTP_PORT_FAIL, ne);
				}

				log.debug("Checking admin user name");
				if (adminUserName == null || adminUserName.isEmpty()) {
					throw new InstallerException(CHECKING_ADMIN_USER_NAME_FAIL);
				}

				// A missing server directory makes validate return false without an exception,
				// unless silent-mode verification is on, in which case the checks continue.
				if (!new File(jbossLocation).exists() && !isSilentModeVerify()) {
					return false;
				}
				// Check that Oracle Driver file found
				log.debug("Checking driver path");
				if (oracleDriverPath == null || oracleDriverPath.isEmpty()) {
					throw new InstallerException(CHECKING_DRIVER_DIR_FAIL);
				} else {
					// The driver file must exist only when the deploy value is non-null and not
					// "no"; an IOException from getCanonicalFile reaches the outer catch.
					if (isDeploy != null && isDeploy.equalsIgnoreCase("no") == false) {
						if (new File(oracleDriverPath).getCanonicalFile().exists() == false) {
							throw new InstallerException("The Oracle Driver file does not exist");
						}
					}
				}

				// True when the installer type reports modules still in progress, which the branch
				// below treats as a repeat run after a failure.
				isInstRunning = getInstallerType() != null && isInstallerRunning(getInstallerType());
				// There are three cases: deploy after an unfinished run, a fresh deploy, or no
				// deploy when the value is null or "no".
				if (isDeploy != null && isDeploy.equalsIgnoreCase("no") == false) {
					if (getInstallerType() != null && isInstRunning) {
						log.warn("MV Installer failed and has been run again");

						// On a repeat run the existing configuration file must be present; the
						// server home is then set, and if the server does not answer, both ports
						// must be free before it is started with getDomain().
						final File configFile = JBossContainer.JBossDeployConfigure.jbossConfigurationPath(jbossLocation);

						if (configFile.exists() == false) {
							throw new UserVisibleException(JBOSS_CONFIG_NOT_EXIST);
						}
						JBossContainer.setJBossHome(jbossLocation);

						if (JBossContainer.isJBossStarted(host, Integer.parseInt(adminPort), adminUserName, adminPassword) == false) {
							checkPorts(adminPort, httpPort);
							JBossContainer.JBossDeployConfigure.startJBoss(jbossLocation, host, Integer.parseInt(adminPort), adminUserName, adminPassword, getDomain());
						}
					} else {
						// On a fresh deploy both ports must be free, and a server that is found on
						// disk and already answering at the admin port is refused.
						checkPorts(adminPort, httpPort);

						// check JBoss running
						if (JBossContainer.isThereJBossOnFileSystem(jbossLocation) && JBossContainer.isJBossStarted(host, Integer.parseInt(adminPort), adminUserName, adminPassword)) {
							throw new UserVisibleException(JBOSS_RUNNING);
						}
					}
				} else {
					// Without deploy, an existing server must already answer with the given
					// credentials.
					if (JBossContainer.isJBossStarted(host, Integer.parseInt(adminPort), adminUserName, adminPassword) == false) {
						throw new UserVisibleException(JBOSS_SERVER_DOWN);
					}
				}
			} else {
				result = false;
			}
		} catch (final Exception ie) {
			log.error(ie);
			throw new UserVisibleException(ie);
		}

		log.debug("Verifying is ok, result: " + result);
		// SSL is copied to the installer type only when no exception was thrown, including when
		// result is false.
		if (getInstallerType() != null) {
			getInstallerType().setSSL(Boolean.parseBoolean(getSSL()));
		}
		return result;
	}

	/**
	 * Checks the admin port first, so the first busy port decides which message is thrown; a
	 * NumberFormatException is not caught here, but validate has already parsed both values.
	 */
	private void checkPorts(final String adminPort, final String httpPort) throws InstallerException {
		try {
			// Check that admin port is available
			portAvailable(Integer.parseInt(adminPort));
		} catch (final IOException err) {
			throw new InstallerException(ADMIN_PORT_UNAVAILABLE, err);
		}

		try {
			// Check that http port is available
			portAvailable(Integer.parseInt(httpPort));
		} catch (final IOException err) {
			throw new InstallerException(HTTP_PORT_UNAVAILABLE, err);
		}
	}

	@Override
	public String getMajorVersion() throws InstallerException {
		// When deployment is chosen (value non-null and not "no") the version is the fixed 8.2.0
		// across these three getters; otherwise each part is read from contain.
		String result = "8";
		final String isDeploy = getJBossDeploy();
		if (isDeploy == null || isDeploy.equalsIgnoreCase("no")) {
			result = contain.getMajorVersion();
		}
		return result;
	}

	@Override
	public String getMinorVersion() throws InstallerException {
		String result = "2";
		final String isDeploy = getJBossDeploy();
		if (isDeploy == null || isDeploy.equalsIgnoreCase("no")) {
			result = contain.getMinorVersion();
		}
		return result;
	}

	@Override
	public String getPatch() throws InstallerException {
		String result = "0";
		final String isDeploy = getJBossDeploy();
		if (isDeploy == null || isDeploy.equalsIgnoreCase("no")) {
			result = contain.getPatch();
		}
		return result;
	}

	@Override
	public String getJdkVersion() throws InstallerException {
		// Reports the JVM running the installer, not the server's runtime.
		final String result = System.getProperty("java.version");
		return result;
	}

	@Override
	public String getJdkHome() throws InstallerException {
		final String result = System.getProperty("java.home");
		return result;
	}

	/**
	 * Holds the value from the last validate that got past the driver check; false until then.
	 */
	public static boolean getInstRunning() {
		return isInstRunning;
	}

	/**
	 * Verify that directory exists and contains files.
	 * 
	 * @param path The path of directory.
	 * @return True if directory not empty.
	 */
	protected boolean IsDirectoryNotEmpty(final String path) {
		log.debug("IsDirectoryEmpty function is started");

		boolean result = false;
		final File distDirectory = new File(path);

		// A missing path, a path that is not a directory (listFiles returns null) or an empty
		// directory all give false.
		if (distDirectory.exists()) {
			final File[] files = distDirectory.listFiles();
			result = files != null && files.length > 0;
		}

		log.debug("Result of IsDirectoryEmpty: " + result);
		return result;
	}

	/**
	 * Verify that installer running .
	 * 
	 * @param installerType The installerType installation type.
	 * @return True if installer running.
	 */
	protected boolean isInstallerRunning(final InstallerType installerType) {
		log.debug("isInstallerRunning function is started");

		final boolean result = installerType.isModulesNameWithStateInProgress();

		log.debug("Result of isInstallerRunning: " + result);
		return result;
	}

	/**
	 * Init GUI location field for Oracle driver.
	 */
	protected void initOracleDriverFields() {
		log.debug("initOracleDriverFields function is started");
		try {
			// The default driver path is built from the parent of the canonical working directory
			// via createPath with "distr", and then the jar file name is appended.
			final File driverPath = new File(System.getProperty("user.dir")).getCanonicalFile().getParentFile();
			log.debug("driverPath = " + driverPath.getCanonicalPath());

			String path = JBossContainer.JBossDeployConfigure.createPath(driverPath.getCanonicalPath(), "distr");
			path = path + File.separator + "ojdbc6-11.2.0.3.jar";
			log.debug("path = " + path);
			COMPONENT_DEFAULT_VALUES[JBOSS_ORACLE_DB_DRIVER_IDX] = path;
		} catch (final IOException e) {
			// On an IOException the default stays as declared ("") and the error is only logged.
			log.error("The Installation Image Directory is invalid. This should not occur." + e.toString());
		}
	}

	/**
	 * Init GUI location field for Jboss location.
	 */
	protected void initJBossLocationFields() {
		log.debug("initJBossLocationFields function is started");
		try {
			// Goes two levels above the canonical working directory and combines that with the
			// "wildfly" folder name to form the default server directory.
			final File locPath = new File(System.getProperty("user.dir")).getCanonicalFile().getParentFile().getParentFile();
			log.debug("locPath = " + locPath.getCanonicalPath());

			String path = JBossContainer.JBossDeployConfigure.createPath(locPath.getCanonicalPath(), WILDFLY_DEF_FOLDER_NAME);
			log.debug("path = " + path);

			COMPONENT_DEFAULT_VALUES[JBOSS_LOCATION_IDX] = path;
		} catch (final IOException e) {
			log.error("The Installation Image Directory is invalid. This should not occur." + e.toString());
		}
	}

	public JBossContainer getJBossContainer() throws InstallerException {
		log.debug("getJBossContainer function is started");

		// The fourth argument is always "", and the returned object is cast to JBossContainer
		// before the null check.
		final JBossContainer contain = (JBossContainer) JBossContainer.getContainer("JBoss", getHost(), getAdminPort(), "", getAdminUserName(), getAdminPassword());
		if (contain == null) {
			throw new InstallerException(JBOSS_CONTAINER_CANNOT_BE_NULL);
		}
		setContainer(contain);
		return contain;
	}
	
	/**
	 * Treats a port as free only if both a TCP ServerSocket and a UDP DatagramSocket can bind it;
	 * any bind failure is logged and rethrown, and the finally block releases whichever sockets
	 * were opened before returning.
	 */
	private static void portAvailable(final int port) throws IOException {
		log.debug("portAvailable function is started, port = " + port);

		ServerSocket serverSocket = null;
		DatagramSocket datagramSocket = null;

		try {
			serverSocket = new ServerSocket(port);
			serverSocket.setReuseAddress(true);
			datagramSocket = new DatagramSocket(port);
			datagramSocket.setReuseAddress(true);

		} catch (final IOException err) {
			log.warn("Exception has happened while verifying socket: " + err.toString());
			throw err;
		} finally {
			if (datagramSocket != null) {
				datagramSocket.close();
			}
			if (serverSocket != null) {
				try {
					// A failure while closing is only logged, so it never hides the result of the
					// bind test.
					serverSocket.close();
				} catch (final IOException err) {
					log.warn("Exception has happened while closing socket: " + err.toString());
				}
			}
		}
	}

	/**
	 * Checking the parameters for Empty value.
	 * 
	 * @param values are checking parameters.
	 * @return is result of checking.
	 */
	private static boolean areAnyParametersEmpty(final String... values) {
		// Returns true at the first null or empty value; with no arguments it returns false.
		for (final String str : values) {
			if (StringUtils.isNullOrEmpty(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checking string for number.
	 * 
	 * @param str is string for checking.
	 * @return is result of checking.
	 */
	private static boolean isNumeric(final String str) {
		// Accepts anything Double.parseDouble accepts, such as "1e3" or "NaN".
		try {
			Double.parseDouble(str);
		} catch (final NumberFormatException nfe) {
			return false;
		}
		return true;
	}

}
