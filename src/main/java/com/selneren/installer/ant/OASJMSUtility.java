package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.container.OracleContainer;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * Ant task that registers a JMS resource provider and a connection factory on an Oracle container,
 * then points oc4j-connectors.xml at that provider.
 */
public class OASJMSUtility extends OASInstanceUtility {

	/** The class logger */
	private static final Log log = Logging.getLog(OASJMSUtility.class);

	protected String resourceAdapter;

	/** The resource provider to use */
	protected String resourceProvider;

	/** The description for the resource provider */
	protected String resourceProviderDescription;

	/** The resource provider class to use */
	protected String resourceProviderClass;

	/** The resource provider data source */
	protected String datasource;

	private String connectionFactoryName;

	private String connectionFactoryLocation;

	/** The path to the ojms resource adapter */
	protected static final String OJMS_RAR_PATH = "{0}{1}j2ee{1}{2}{1}connectors{1}ojms.rar";

	/** The path to the oc4j connectors xml file */
	protected static final String OC4J_CONNECTORS_PATH = "{0}{1}j2ee{1}{2}{1}config{1}oc4j-connectors.xml";

	/** The data source property */
	protected static final String OAS_DATASOURCE_PROP = "datasource";

	/**
	 * Template for the connector's resourceProviderName property, where {0} is the provider name.
	 * For example, "ojmsRP" gives value="ojmsRP".
	 */
	protected static final String OC4J_CONNECTOR_RES_PROV_NAME =
		"<config-property name=\"resourceProviderName\" value=\"{0}\"/>";

	/** The default description for the resource provider */
	protected static final String RESOURCE_PROVIDER_DESC_PROP_DEFAULT = "";

	/** The default resource provide class */
	protected static final String RESOURCE_PROVIDER_CLASS_PROP_DEFAULT = "oracle.jms.OjmsContext";

	/** The default name for the jms connection factory */
	protected static final String CONN_FACTORY_NAME_DEFAULT = "MarkViewQueueConnectionFactory";

	/** The default location for the jms connection factory */
	protected static final String CONN_FACTORY_LOCATION_DEFAULT =
		"jms/MarkViewQueueConnectionFactory";

	/** The default connection domain for the jms connection factory */
	protected static final String CONNECTION_FACTORY_DOMAIN_DEFAULT = "queue";

	/**
	 * Creates the resource provider and the connection factory needed by MarkView for the
	 * application server JMS resource adapter. If the resource provider already exists the task
	 * is skipped.
	 */
	public void execute() throws BuildException
	{
		this.verifyAttributes();

		this.verifyProperties();

		log.debug("Retrieving the container");

		OracleContainer contain = null;
		try {
			contain = this.getOracleContainer();
			// The whole task keys on the resource provider. If it already exists, the connection
			// factory and the connectors file are left alone even if they are missing.
			boolean exists = contain.isResourceProvider(resourceProvider);
			if (!exists) {
				Map<String, String> map = new HashMap<>();
				map.put(OASJMSUtility.OAS_DATASOURCE_PROP, datasource);
				log("DISPLAY:Setting resource provider " + resourceProvider);
				contain.setResourceProvider(resourceProvider, resourceProviderDescription,
						resourceProviderClass, map);

				// The connectors file is rewritten only when a new factory is added. A rerun that
				// finds the factory skips the OPMN restart.
				if (!contain.isJMSConnectionFactory(resourceAdapter, connectionFactoryName)) {
					log("DISPLAY:Adding connection factory " + connectionFactoryName
							+ " to resource adapter " + resourceAdapter);

					contain.setJMSConnectionFactory(resourceAdapter,
							connectionFactoryLocation, connectionFactoryName,
							new HashMap<String, String>());

					this.updateOC4JConnectors(contain);
				}
			}
		} catch (InstallerException e) {
			log.error("Exception thrown while updating the application server with the "
					+ instance, e);

			// Wrapping makes Ant report a build failure. Changes already made on the container
			// stay in place.
			throw new BuildException(e);
		}
	}

	/**
	 * A helper method to update the oc4j-connectors config xml file.
	 *
	 * @param contain
	 *            The oracle container used to stop/start the opmn instances
	 *
	 * @exception InstallerException
	 *                Thrown if the file could not be updated
	 */
	protected void updateOC4JConnectors(OracleContainer contain) throws InstallerException
	{
		String oracleHome = contain.getOracleHome();

		/* Stop instances */
		log("DISPLAY:Restarting the OPMN instances");
		log("DISPLAY:Executing opmnctl stopall");
		// Instances are stopped before the file is edited. With oracleHome "/opt/oracle" and
		// separator "/", the command is "/opt/oracle/opmn/bin/opmnctl stopall".
		contain.runtimeExecute(java.text.MessageFormat.format("{0}{1}opmn{1}bin{1}opmnctl {2}",
				new Object[] { oracleHome, File.separator, "stopall" }), true);

		try {
		File oc4jConnectors = this.getOc4JConnectorFile(oracleHome,
				instance);

		// The base getOc4JConnectorFile never returns null, so this check only matters for an
		// override. A missing file is caught by the isFile check below.
		if (oc4jConnectors == null) {
			throw new InstallerException("The " + oracleHome + "/j2ee/" + instance
					+ "/config/oc4j-connectors.xml file does not exist.");
		}

		if (!oc4jConnectors.isFile()) {
			throw new InstallerException("The " + oc4jConnectors.getAbsolutePath()
					+ " file does not exist or is a directory.");
		}

		// The temporary copy sits next to the source, e.g. ".../config/oc4j-connectors.xml.tmp".
		File backup = new File(oc4jConnectors.getAbsolutePath() + ".tmp");
		/* Write the substituted content to the backup, then move it over the source */
		this.writeSubstitutedFile(
				oc4jConnectors,
				backup,
				java.text.MessageFormat.format(
						OASJMSUtility.OC4J_CONNECTOR_RES_PROV_NAME,
						new Object[] { "ojmsRP" }),
				java.text.MessageFormat.format(
						OASJMSUtility.OC4J_CONNECTOR_RES_PROV_NAME,
						new Object[] { resourceProvider }) + "\n",
				java.text.MessageFormat.format(
						OASJMSUtility.OC4J_CONNECTOR_RES_PROV_NAME,
						new Object[] { "ojmsRP" }), false);
		// Reached only if the substituted copy was written without throwing.
		this.moveBackupToSource(oc4jConnectors, backup);
		} finally {
		// This is in finally so the instances come back up even when the file is missing or the
		// rewrite fails.
		log("DISPLAY:Executing opmnctl startall");
		contain.runtimeExecute(java.text.MessageFormat.format("{0}{1}opmn{1}bin{1}opmnctl {2}",
				new Object[] { oracleHome, File.separator, "startall" }), true);
		}

		// Not logged when an exception propagates, although the restart still ran.
		log.info("DISPLAY:The OPMN instances have been restarted");
	}

	/**
	 * @see com.selneren.installer.ant.OASInstanceUtility#verifyProperties()
	 */
	protected void verifyProperties()
	{
		// The parent checks run first. Here adapter and provider are required, and every other
		// value falls back to a default.
		super.verifyProperties();

		if (StringUtils.isNullOrEmpty(resourceAdapter)) {
			throw new BuildException("The application server resource adapter was not supplied");
		}

		if (StringUtils.isNullOrEmpty(resourceProvider)) {
			throw new BuildException("The application server resource provider was not supplied");
		}

		if (StringUtils.isNullOrEmpty(resourceProviderDescription)) {
			resourceProviderDescription = OASJMSUtility.RESOURCE_PROVIDER_DESC_PROP_DEFAULT;
		}

		if (StringUtils.isNullOrEmpty(resourceProviderClass)) {
			resourceProviderClass = OASJMSUtility.RESOURCE_PROVIDER_CLASS_PROP_DEFAULT;
		}

		if (StringUtils.isNullOrEmpty(datasource)) {
			// The data source default is written inline rather than as a constant.
			datasource = "jdbc/MarkViewDS";
		}

		if (StringUtils.isNullOrEmpty(connectionFactoryName)) {
			connectionFactoryName = OASJMSUtility.CONN_FACTORY_NAME_DEFAULT;
		}

		if (StringUtils.isNullOrEmpty(connectionFactoryLocation)) {
			connectionFactoryLocation = OASJMSUtility.CONN_FACTORY_LOCATION_DEFAULT;
		}
	}

	protected File getOc4JConnectorFile(String oracleHome, String instance)
	{
		// With oracleHome "/opt/oracle" and instance "home", the result is
		// "/opt/oracle/j2ee/home/config/oc4j-connectors.xml".
		return new File(MessageFormat.format(OASJMSUtility.OC4J_CONNECTORS_PATH, new Object[] {
				oracleHome, File.separator, instance }));
	}

	/**
	 * @return Returns the resourceProvider.
	 */
	public String getResourceProvider()
	{
		return resourceProvider;
	}

	/**
	 * @param resourceProvider
	 *            The resourceProvider to set.
	 */
	public void setResourceProvider(String resourceProvider)
	{
		this.resourceProvider = resourceProvider;
	}

	/**
	 * @return Returns the resourceProviderDescription.
	 */
	public String getResourceProviderDescription()
	{
		return resourceProviderDescription;
	}

	/**
	 * @param resourceProviderDescription
	 *            The resourceProviderDescription to set.
	 */
	public void setResourceProviderDescription(String resourceProviderDescription)
	{
		this.resourceProviderDescription = resourceProviderDescription;
	}

	/**
	 * @return Returns the resourceProviderClass.
	 */
	public String getResourceProviderClass()
	{
		return resourceProviderClass;
	}

	/**
	 * @param resourceProviderClass
	 *            The resourceProviderClass to set.
	 */
	public void setResourceProviderClass(String resourceProviderClass)
	{
		this.resourceProviderClass = resourceProviderClass;
	}

	/**
	 * @return Returns the datasource.
	 */
	public String getDatasource()
	{
		return datasource;
	}

	/**
	 * @param datasource
	 *            The datasource to set.
	 */
	public void setDatasource(String datasource)
	{
		this.datasource = datasource;
	}

	/**
	 * @return Returns the resourceAdapter.
	 */
	public String getResourceAdapter()
	{
		return resourceAdapter;
	}

	/**
	 * @param resourceAdapter
	 *            The resourceAdapter to set.
	 */
	public void setResourceAdapter(String resourceAdapter)
	{
		this.resourceAdapter = resourceAdapter;
	}

	/**
	 * @return Returns the connectionFactoryName.
	 */
	public String getConnectionFactoryName()
	{
		return connectionFactoryName;
	}

	/**
	 * @param connectionFactoryName
	 *            The connectionFactoryName to set.
	 */
	public void setConnectionFactoryName(String connectionFactoryName)
	{
		this.connectionFactoryName = connectionFactoryName;
	}

	/**
	 * @return Returns the connectionFactoryLocation.
	 */
	public String getConnectionFactoryLocation()
	{
		return connectionFactoryLocation;
	}

	/**
	 * @param connectionFactoryLocation
	 *            The connectionFactoryLocation to set.
	 */
	public void setConnectionFactoryLocation(String connectionFactoryLocation)
	{
		this.connectionFactoryLocation = connectionFactoryLocation;
	}
}
