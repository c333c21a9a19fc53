package com.selneren.common;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.DateUtils;
import com.selneren.common.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

/**
 * This class reads the version number from the mv_version.properties file, which
 * should be included in the application's class path. The version is retrieved
 * at class static initialization time and is subsequently available only through
 * access methods.
 */
public class Version {
					/** The logger. */
	private static Log		log			= Logging.getLog(Version.class);

					/** The properties file which contains the version information. */
	private static final String	VERSION_FILE		= "mv_version.properties";
	/** The header which contains the full version. */
	private static final String	VERSION				= "version";
	/** The header which contains the build version. */
	private static final String	BUILD_VERSION		= "buildVersion";
	/** The header which contains the build date. */
	private static final String	BUILD_DATE			= "buildDate";
	/** The default value to use if no version is available. */
	private static final String	DEFAULT_FULL_VERSION = "0.0.0.0";
	/** The default value to use if no version is available. */
	private static final String	DEFAULT_VERSION		= "0";

					/** The major value. */
	private static String		major;
	/** The minor value. */
	private static String		minor;
	/** The patch value. */
	private static String		patch;
	/** The build value. */
	private static String		build;
	/** The build date. */
	private static Date			date;

	/** The full version (major.minor.patch.build). */
	private static String		full;

					/**
	 * This static block does the initialization at class loading time.
	 */
	static {
		// This runs once, when the class is first loaded. The getters never reload, so a version
		// file that appears later is not seen. A missing or malformed file leaves the defaults in
		// place and does not stop the class from loading.
		initVersions(VERSION_FILE);
	}

					/**
	 * Init the versions.
	 * 
	 * @param versionFile
	 *            The file that contains the versions (can't be null or empty).
	 */
	protected static void initVersions(String versionFile) {
		// The file is found through the context class loader of whichever thread first touches
		// this class, so the thread decides which file is found.
		try {
			// Attempt to load the file from the context classloader.
			URL url = Thread.currentThread().getContextClassLoader().getResource(versionFile);
			// Attempt to read the properties that the versions serialized to.
			Properties props = readPropertiesFromFile(url);
			// Extract the version and parse into its parts.
			parseVersionString(props, url);
			// Extract the build version.
			parseBuildVersion(props);
			// Extract the build date
			parseBuildDate(props);
			StringBuilder version = new StringBuilder();
			version.append(major).append(".").append(minor).append(".").append(patch).append(".").append(build);
			full = version.toString();
			log.info("Module version is: " + full);
			log.info("Module build date is: " + date);
			// The early return keeps the parsed values; only the catch paths fall through to the
			// defaults below.
			return;
		} catch (FileNotFoundException e) {
			// Nothing to do, we will set versions to default.
			log.error(e);
		} catch (IOException e) {
			// Thrown if there's an error parsing versions. We will set
			// versions to default.
			log.error(e);
		}
		// We should only reach this point if there is an error. Default all of the
		// versions.
		major = DEFAULT_VERSION;
		minor = DEFAULT_VERSION;
		patch = DEFAULT_VERSION;
		build = DEFAULT_VERSION;
		// Every field is reset because parseVersionString can assign major, minor and patch before
		// it throws. Resetting all of them keeps full consistent with the parts.
		full = DEFAULT_FULL_VERSION;
		date = null;
	}

				    /**
	 * Read properties from a file using the given URL.
	 * 
	 * @param url
	 *            The URL of the file to read.
	 * @throws FileNotFoundException
	 *             If the url is null or cannot be opened for read.
	 * @throws IOException
	 *             If there's an error reading the properties.
	 * @return The properties file.
	 */
	private static Properties readPropertiesFromFile(URL url) throws FileNotFoundException, IOException {
		// A missing resource is raised as FileNotFoundException so that initVersions takes the
		// default path.
		if (url == null) {
			throw new FileNotFoundException("The version file could not be found!");
		}
		log.trace("The MarkView version will be retrieved from " + url.getPath());
		InputStream in = null;
		Properties props = null;
		try {
			in = url.openStream();
			props = new Properties();
			props.load(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					log.debug("Error closing property file: " + url);
				}
			}
		}
		return props;
	}

				    /**
	 * Parse the contents of the version property.
	 * 
	 * @param props
	 *            The properties read in from the file.
	 * @param url
	 *            The url of the version file.
	 * @throws IOException
	 *             If there's an error parsing the version.
	 */
	private static void parseVersionString(Properties props, URL url) throws IOException {
		String versionString = props.getProperty(VERSION);
		if (versionString == null) {
			throw new IOException("Version version cannot be retrieved from " + url.getPath() + ".");
		}
		// Triggered when the version is in form 1.2.3-SNAPSHOT for instance.
		if (versionString.contains("-")) {
			// Everything from the first '-' onward is dropped, so "1.2.3-SNAPSHOT" becomes
			// "1.2.3".
			versionString = versionString.substring(0, versionString.indexOf("-"));
		}
		// split drops trailing empty strings, so "1.2." gives two parts and patch "0". An empty
		// string gives one empty part and is rejected. Parts are not checked to be numeric.
		String[] vers = versionString.split("\\.");
		// We must have at least 2 version parts for a valid version.
		if (vers != null && vers.length > 1) {
			// If we only have 2 parts, set patch to zero.
			if (vers.length == 2) {
				patch = DEFAULT_VERSION;
			} else {// Extract the patch version.
				// Any parts after the third are ignored.
				patch = vers[2];
			}
			major = vers[0];
			minor = vers[1];
			// This catches empty parts, such as the minor part in "1..3".
			if (StringUtils.isNullOrEmpty(major) || StringUtils.isNullOrEmpty(minor) || StringUtils.isNullOrEmpty(patch)) {
				throw new IOException("The version retrieved from " + url.getPath() + " was not recognized (" + versionString + ")");
			}
		} else {
			throw new IOException("The version version retrieved from " + url.getPath() + " was not recognized (" + versionString + ")");
		}
	}

				    /**
	 * Parse the contents of the build version property.
	 * 
	 * @param props
	 *            The properties read in from the file.
	 */
	private static void parseBuildVersion(Properties props) {
		build = props.getProperty(BUILD_VERSION);
		if (StringUtils.isNullOrEmpty(build)) {
			build = DEFAULT_VERSION;
		}
	}

				    /**
	 * Parse the contents of the build date property.
	 * 
	 * @param props
	 *            The properties read in from the file.
	 */
	private static void parseBuildDate(Properties props) {
		// The date is reset first, so a missing or unparsable date reads as null rather than a
		// value left from an earlier call.
		date = null;
		String propDate = props.getProperty(BUILD_DATE);
		if (!StringUtils.isNullOrEmpty(propDate)) {
			try {
				date = DateUtils.getDateFromString(propDate);
			} catch (ParseException pe) {
				log.debug("Could not parse build date: " + propDate);
			}
		}
	}

				    /**
	 * Gets the full version in form major.minor.patch.build.
	 * 
	 * @return The full version.
	 */
	public static String getVersion() {
		return full;
	}

				    /**
	 * Gets the major version number.
	 * 
	 * @return The major version.
	 */
	public static String getMajorVersion() {
		return major;
	}

				    /**
	 * Gets the minor version number.
	 * 
	 * @return The minor version.
	 */
	public static String getMinorVersion() {
		return minor;
	}

				    /**
	 * Gets the patch version number.
	 * 
	 * @return The patch version.
	 */
	public static String getPatchVersion() {
		return patch;
	}

				    /**
	 * Gets the build version number.
	 * 
	 * @return The build version.
	 */
	public static String getBuildVersion() {
		return build;
	}

				    /**
	 * Gets a copy of the build date.
	 * 
	 * @return The build date
	 */
	public static Date getBuildDate() {
		if (date != null) {
			// Returns a copy so callers cannot change the stored date.
			return ( Date ) date.clone();
		}
		return null;
	}

				    /**
	 * Query the metadata for a MarkView version.
	 * 
	 * @param con
	 *            The connection to use.
	 * @return The MarkView metadata version.
	 */
	public static String getMarkViewVersion(Connection con) {
		String version;
		CallableStatement cs = null;
		try {
			// JDBC escape syntax for calling a stored function; its return value comes back as out
			// parameter 1.
			cs = con.prepareCall("{? = call MV_Version.PackageVersion}"); //$NON-NLS-1$
			cs.registerOutParameter(1, Types.CHAR);
			cs.execute();
			version = cs.getString(1);
		} catch (SQLException e) {
			log.error("Error while calling mv_version.PackageVersion", e.getMessage());
			version = DEFAULT_FULL_VERSION;
		} finally {
			if (cs != null) {
				try {
					cs.close();
				} catch (SQLException sqle) {
					log.debug("Error closing statement: " + sqle.getMessage());
				}
			}
		}
		return version;
	}
}
