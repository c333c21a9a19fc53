/*
 * Adapts the inherited registry-database access to a connection opened from the installer
 * instance, and commits after each add or remove. The constructor stores the instance, obtains a
 * DAO through getDao and takes its connection. addValues and removeValues hand the writes to the
 * superclass and then commit on that same connection through DAOlocal.sqlCommit.
 */
package com.selneren.installer;

import com.selneren.common.exception.DatabaseErrorException;
import com.selneren.installer.services.exception.TargetRegistryServiceException;
import com.selneren.installer.services.registry.db.DAO;
import com.selneren.installer.services.registry.fileaccess.AccessRegistryDatabase;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class AccessRegistryDatabaseLocal extends AccessRegistryDatabase {

	InstallerInstance installerInstance = null;

	/**
	 * Constructor
	 * 
	 * @param key
	 *            to be searched in the database
	 * @param installerInstance
	 *            instance of the InstallerInstance class
	 */
	public AccessRegistryDatabaseLocal(String key, InstallerInstance installerInstance) {
		super(key);

		log.debug("AccessRegistryDatabaseLocal constructor is started, key: " + key);

		// Must be assigned before getDao runs below, because getDao passes this instance to the
		// DAOlocal it creates.
		this.installerInstance = installerInstance;

		// opening the database connection
		try {
			dao = getDao();
			connection = dao.getConnection();
		} catch (Exception err) {
			// Failures here are only logged, so the object is still built and dao or connection
			// may remain unset.
			log.error("Exception has happened while the getting elements from the database: " + err.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selneren.installer.services.registry.fileaccess.AccessRegistryDatabase#
	 * addValues(java.util.Map)
	 */
	public void addValues(Map<String, String> elements) throws TargetRegistryServiceException {
		log.debug("addValues function is started");

		super.addValues(elements);
		// The commit follows the inherited write so the changes are made durable; a SQLException
		// becomes a TargetRegistryServiceException.
		try {
			((DAOlocal) dao).sqlCommit(connection);
		} catch (SQLException e) {
			throw new TargetRegistryServiceException(e);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selneren.installer.services.registry.fileaccess.AccessRegistryDatabase#
	 * removeValues(java.util.List)
	 */
	public void removeValues(List<String> elements) throws TargetRegistryServiceException {
		log.debug("removeValues function is started");

		super.removeValues(elements);

		try {
			((DAOlocal) dao).sqlCommit(connection);
		} catch (SQLException e) {
			throw new TargetRegistryServiceException(e);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selneren.installer.services.registry.fileaccess.AccessRegistryDatabase#getDao()
	 */
	protected DAO getDao() throws DatabaseErrorException {
		// Reuses a dao that is already set; otherwise it builds a DAOlocal, whose constructor
		// opens its connection at once.
		return (dao == null) ? new DAOlocal(installerInstance) : dao;
	}
}
