/*
 * Supplies database access through a single connection held in a field, opened from the installer
 * instance's MarkViewDBConn connection properties. The constructor and getConnection both go
 * through init, which opens a connection only when none is held. closeConnection closes and clears
 * it, so the next getConnection reopens it. execute runs one statement on the passed connection,
 * and sqlCommit commits whatever is pending there.
 */
package com.selneren.installer;

import com.selneren.common.db.resource.DbResource;
import com.selneren.common.exception.DatabaseErrorException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.services.registry.db.DAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

public class DAOlocal extends DAO
{

	public final static String EXCEPTION_WHILE_OPENING_CONNECTION =  "Exception while opening connection";
	public final static String EXCEPTION_WHILE_INIT_CONNECTION =  "Exception while init connection";
	
	private static Log log = Logging.getLog(DAOlocal.class);

	private Connection connection = null;

	InstallerInstance installerInstance = null;

	/**
	 * Constructor
	 * @param installerInstance instance of the InstallerInstance class
	 * @throws DatabaseErrorException
	 */
	public DAOlocal( InstallerInstance installerInstance)
		throws DatabaseErrorException
	{
		this.installerInstance = installerInstance;
		init();
	}

	/*
	 * (non-Javadoc)
	 * @see com.selneren.installer.services.registry.db.DAO#getConnection()
	 */
	public Connection getConnection()
		throws SQLException
	{
		try
		{
			log.debug("Getting database connection");
	
			// The inherited connections counter is raised on every call, even when the held
			// connection is reused.
			connections++;
	
			// A connection closed by closeConnection is null here, so it is reopened; if
			// installerInstance is null, init opens nothing and null is returned.
			if (connection == null)
			{
				init();
			}
		}
		catch (DatabaseErrorException e)
		{
			throw new SQLException(EXCEPTION_WHILE_OPENING_CONNECTION, e);
		}
		return connection;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selneren.installer.services.registry.db.DAO#closeConnection(java.sql.Connection)
	 */
	public void closeConnection(Connection connection)
	{
		try
		{
		  log.debug("Closing database connection");
		  
		  connections--;
			
			// Closes the connection held in this object, not necessarily the one passed in, and
			// clears the field so a later getConnection opens a new one.
			if(this.connection != null)
			{
				this.connection.close();
				this.connection = null;
			}
		}
		catch (SQLException e)
		{
		  log.error("Exception while closing connection: " + e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.selneren.installer.services.registry.db.DAO#init()
	 */
	public void init() throws DatabaseErrorException
	{
		log.debug("init function is started");

		try
		{
			// Because of the guard on an existing connection, repeated init calls reuse it instead
			// of opening another.
			if(installerInstance != null && connection == null)
			{
				log.debug("Connecting to DB...");

				// getting properties of the current connection
				Map<String,String> dbProperties = InstallerUtilities.getConnectionProperties(installerInstance, 
						"MarkViewDBConn");
				DbResource resource = DbResource.createDbResource("MarkViewDBConn", dbProperties);
				connection = resource.createConnection();
			}
		}
		catch (Exception e)
		{
			// Any failure, from reading the properties to creating the connection, is wrapped with
			// code 0.
			throw new DatabaseErrorException(0L, EXCEPTION_WHILE_INIT_CONNECTION, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.selneren.installer.services.registry.db.DAO#execute(java.sql.Connection, java.lang.String)
	 */
	public boolean execute(Connection connection, String sql) throws SQLException
	{
		log.debug("execute function is started, sql command: " + sql);
		
		PreparedStatement prep = null;
		
		try
		{
			prep = connection.prepareStatement(sql);
			// As defined by JDBC, the result is true when the statement's first result is a
			// ResultSet, and false for an update count or no result.
			return prep.execute();
		}
		finally
		{
			try
			{
				// A failure to close is only logged, so it does not replace the returned value or
				// an exception thrown by execute.
				if (prep != null) {prep.close();}
			}
			catch (SQLException e)
			{
				log.warn("Error while closing PreparedStatement and ResultSet");
			}
		}
	}
	
	/**
	 * Commits sql command on the database
	 * @param connection db connection instance
	 * @throws SQLException
	 */
	public void sqlCommit(Connection connection)  throws SQLException
	{
		log.debug("sqlCommit function is started");
		
		connection.commit();
	}
}
