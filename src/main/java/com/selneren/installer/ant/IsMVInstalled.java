package com.selneren.installer.ant;

import com.selneren.common.db.resource.DbResource;
import com.selneren.installer.ModuleInstance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectComponent;
import org.apache.tools.ant.taskdefs.condition.Condition;

/**
 * Custom ant condition to detect if an instance of Markview or mvc is already installed
 * If a version is set, the installed version is compared with the requested version
 * if no version is defined, it will return true if mv is installed.
 */
public  class IsMVInstalled extends ProjectComponent implements Condition{

	private String resourceId; // A resource ID for a repository
	private Map properties;
	private String version; //Min version desired for the MV installation
	private String module;//Module of MV to check for (framework, webservices, etc)
    
	public boolean eval() throws BuildException{
		boolean result = false;
		try{
			/* Get variables set in the build file by running this task */
			Project project = getProject();
			// Must be set before getConnection, which builds the resource from these properties.
			properties = project.getProperties();	

			//First try to execute a query on the target registry
			try{
				String sql = "select * from MV_TARGET_REGISTRY";
				Connection connection =  getConnection();
				Statement statement = connection.createStatement(); 
				// This query only proves the registry table can be queried; its rows are not read.
				statement.executeQuery(sql);
				
				//If we have a version defined, compare the installed version with the requested version
				if (version !=null && !version.isEmpty()){
					//determine the name of the attribute to check the version
					String attribute = "MODULE.";
					if (module !=null && !module.isEmpty()){
						// For example, module "webservices" gives the attribute name
						// "MODULE.webservices.version".
						attribute+=module + ".version";
					}else{
						attribute+="frameworks.version";//legacy, the frameworks version is the default
					}
					sql = "select VALUE from MV_TARGET_REGISTRY where name_attribute=?";
					PreparedStatement query = connection.prepareStatement(sql);
					query.setString(1, attribute);
					ResultSet resultSet = query.executeQuery();
					//There should only be one row, but even if for some reason there is more, this should still work
					if (resultSet.next()){
						String currentVersion =  resultSet.getString("VALUE");
						int res = new ModuleInstance.ModuleVersionComparator().compare(currentVersion,version);
						// True only when the comparator ranks the installed version at or below
						// the requested one; no matching row leaves the result false.
						result = res<=0;
					}
				}else{
					result = true;//There is no version specified so any version will do.  Return true.
				}
			}catch (SQLException sqle){
				// Only an SQLException with error code -942 is swallowed, leaving the result
				// false; any other is rethrown and ends up logged by the outer handler.
				if (sqle.getErrorCode() != -942){
					throw sqle;
				}
			}
		}catch(Exception e){
			// Every failure is logged and never rethrown, so a connection or query error makes
			// eval return false rather than fail the build.
			log("Exception thrown while checking MV version: " + e.getMessage(), Project.MSG_ERR);
		}
		return result;
	}

	private Connection getConnection() {
		//set up a Data Source
		DbResource resource = DbResource.createDbResource(resourceId, properties);
		return resource.createConnection();
	}

	/**
	 * Set resource ID of a database repository
	 */
	public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
	/**
	 * Sets the version
	 */
	public void setVersion(String version) {
        this.version = version;
    }
	/**
	 * Sets the module to check the version of
	 */
	public void setModule(String module) {
        this.module = module;
    }
}
