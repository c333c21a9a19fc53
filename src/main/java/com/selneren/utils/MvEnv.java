package com.selneren.utils;

import com.selneren.common.exception.DatabaseErrorException;
import com.selneren.db.MvDataSource;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The environment of the application server the code runs in.
 */
public class MvEnv {

	private final Context context;

	private final String dataSourceName;

	private MvDataSource mvDS;

	/**
	 * @param context the naming context of the application server
	 * @param dataSourceName the JNDI name under which the MarkView DataSource is bound
	 */
	MvEnv(Context context, String dataSourceName) {
		this.context = context;
		this.dataSourceName = dataSourceName;
	}

	/**
	 * @return the MarkView DataSource
	 * @throws DatabaseErrorException if the DataSource cannot be looked up
	 */
	public synchronized MvDataSource getMvDS() throws DatabaseErrorException {
		if (mvDS == null) {
			try {
				mvDS = new MvDataSource((DataSource) context.lookup(dataSourceName));
			} catch (NamingException e) {
				throw new DatabaseErrorException(0L, "Cannot look up the DataSource " + dataSourceName, e);
			}
		}
		return mvDS;
	}
}
