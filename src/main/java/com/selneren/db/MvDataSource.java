package com.selneren.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * The MarkView DataSource of the application server.
 */
public class MvDataSource {

	private final DataSource dataSource;

	public MvDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Prepares a call of a stored procedure on a connection of this DataSource.
	 *
	 * @param connection the connection
	 * @param sql the call
	 * @return the statement
	 * @throws SQLException if the call cannot be prepared
	 */
	public CallableStatement prepareCall(Connection connection, String sql) throws SQLException {
		return connection.prepareCall(sql);
	}
}
