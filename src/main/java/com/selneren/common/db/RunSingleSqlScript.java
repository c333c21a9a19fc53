package com.selneren.common.db;

import com.selneren.common.db.resource.DbResource;
import com.selneren.common.db.sizing.SQLSizingVariables;

import java.io.File;
import java.sql.Connection;
import java.util.Map;

/**
 * Runs a single script file using a connection created by a database resource
 * built from the resource id and properties.
 * 
 * The script file is run using an emulator of SQL*PLUS.
 * 
 *
 */
public class RunSingleSqlScript {

	static final String TABLESPACE = ".tablespace";
	static final String INDEXSPACE = ".indexspace";
	private String scriptFileName;
	private String resourceId;
	private Map properties;

	public void run() throws UnplannedSqlException {
		DbResource resource = getDbResource();

		Connection con = resource.createConnection();

		// Both <resourceId>.tablespace and <resourceId>.indexspace must be present. For resource
		// "app" that means app.tablespace and app.indexspace; a missing key fails with
		// NullPointerException.
		String tableSpace = properties.get(resourceId + TABLESPACE).toString();
		String indexSpace = properties.get(resourceId + INDEXSPACE).toString();
		SQLSizingVariables ssv = new SQLSizingVariables(tableSpace, indexSpace);

		// The sizing variables go into the caller's own map, overwriting any entries with the same
		// keys, before the emulator reads it.
		properties.putAll(ssv.VARIABLES);

		SqlPlusEmulator sqlRun = new SqlPlusEmulator(con, properties);

		File script = new File(scriptFileName);

		sqlRun.executeScript(script);

	}

	protected DbResource getDbResource() {
		return DbResource.createDbResource(resourceId,
				properties);
	}

	public void setScriptFileName(String scriptFileName) {
		this.scriptFileName = scriptFileName;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}
}
