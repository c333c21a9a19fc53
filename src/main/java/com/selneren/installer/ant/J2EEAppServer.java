/*
 * Selects the first application server, from a comma-separated list of IDs, whose "<id>.host" and
 * "<id>.port" project properties are both non-empty. It copies that server's settings into project
 * properties under the "AppServer." prefix. The protocol becomes https when either the wsSSL or
 * asSSL flag of that entry is true. After the loop, the AppServer values are read back from the
 * project and checked, so the task fails when no entry qualified and no such values were already
 * present.
 */
package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class J2EEAppServer extends Task {
	private static final Log log = Logging.getLog(J2EEAppServer.class);
	
	/**
	 * Each ID is the prefix of a group of project properties; for example, "wls1" is looked up as
	 * "wls1.host", "wls1.port" and so on.
	 */
	private String resourceId;
	
  private static final String HOST_PROP = "host";
  private static final String PORT_PROP = "port";
  private static final String PROTOCOL_PROP = "protocol";
  private static final String REQUEST_PORT_PROP = "requestPort";
  private static final String INSTANCE_PROP = "instance";
  private static final String APPSERVER_PROP = "AppServer";
  private static final String TYPE_PROP = "type";
	
	public void execute() throws BuildException {
		
		Project project = getProject();

		Map<String, String> props = new Hashtable<String, String>();
		props.putAll(project.getProperties());

		// IDs are tried in list order, and only the first entry that qualifies is used.
		Iterator<String> it = getAppServerList(resourceId).iterator();
		
		while (it.hasNext()) {
			String appServer = it.next();
			
      String host = project.getProperty(appServer + "." + HOST_PROP);
      String port = project.getProperty(appServer + "." + PORT_PROP);
      String requestPort = project.getProperty(appServer + "." + REQUEST_PORT_PROP);
      String instance = project.getProperty(appServer + "." + INSTANCE_PROP);
      String type = project.getProperty(appServer + "." + TYPE_PROP);

			// An entry missing host or port is skipped without any message, and the next ID is
			// tried.
			if (host != null && host.length() > 0 && port != null && port.length() > 0) {

				project.setProperty(APPSERVER_PROP + "." + HOST_PROP, host);
				project.setProperty(APPSERVER_PROP + "." + PORT_PROP, port);
        project.setProperty(APPSERVER_PROP + "." + TYPE_PROP, type);
        
        boolean ssl = false;
        
        // Boolean.parseBoolean gives false for a missing or non-"true" value, so absent flags lead
        // to http.
        boolean wssl = Boolean.parseBoolean(project.getProperty(appServer + "." + "wsSSL"));
        log.debug("wssl = " + wssl);
        ssl |= wssl;
        boolean assl = Boolean.parseBoolean(project.getProperty(appServer + "." + "asSSL"));
        ssl |= assl;
        log.debug("ssl = " + ssl);
        if (ssl) {
        	project.setProperty(APPSERVER_PROP + "." + PROTOCOL_PROP, "https");
        }
        else {
        	project.setProperty(APPSERVER_PROP + "." + PROTOCOL_PROP, "http");
        }
				if (instance != null && instance.length() > 0) {
					project.setProperty(APPSERVER_PROP + "." + INSTANCE_PROP, instance);
				}
				// A request port is copied only for these three types. An entry of one of them
				// with an empty request port matches neither branch and reaches the exception
				// below.
				if ((type.equals("OracleAppServer") || type.equals("AnalyticsOracleAppServer") || type.equals("NetWeaverAppServer")) && requestPort != null && requestPort.length() > 0) {
					project.setProperty(APPSERVER_PROP + "." + REQUEST_PORT_PROP, requestPort);
				}
				else if (type.equals("WebLogicAppServer") || type.equals("WebSphereAppServer") || type.equals("JBossAppServer")) {
					// supported type that needs no request port
				}
				else {
					throw new BuildException("Unimplemented AppServer Type: " + type + J2EEAppServer.class);
				}
				// Stops at the first qualifying server, so later entries never replace its values.
				break;
			}
		}
		
		String host = project.getProperty(APPSERVER_PROP + "." + HOST_PROP);
		String port = project.getProperty(APPSERVER_PROP + "." + PORT_PROP);
		String requestPort = project.getProperty(APPSERVER_PROP + "." + REQUEST_PORT_PROP);
		String type = project.getProperty(APPSERVER_PROP + "." + TYPE_PROP);

		// Host and port are always required. A request port is required only when the type is
		// exactly "OAS".
		if ((host == null || host.length() <= 0) || (port == null || port.length() <= 0) || ((requestPort == null || requestPort.length() <= 0) && type.equals("OAS"))) {
			throw new BuildException("The required values are not set for the application servers provided to the " + J2EEAppServer.class);
		}
		else {
			log.debug(APPSERVER_PROP + "." + HOST_PROP + " = " + host);
			log.debug(APPSERVER_PROP + "." + PORT_PROP + " = " + port);
			log.debug(APPSERVER_PROP + "." + REQUEST_PORT_PROP + " = " + requestPort);
			log.debug(APPSERVER_PROP + "." + INSTANCE_PROP + " = " + project.getProperty(APPSERVER_PROP + "." + INSTANCE_PROP));
		}
	}
	
	private ArrayList<String> getAppServerList(String resourceId) throws BuildException {
		
		if (resourceId == null) {
			throw new BuildException("Attribute [resourceId] is required.");
		}
		
		ArrayList<String> appServerList = new ArrayList<String>();
		// StringTokenizer skips empty tokens between adjacent commas, and each token is trimmed;
		// for example, "wls1, oas2" yields ["wls1", "oas2"].
		StringTokenizer st = new StringTokenizer(resourceId, ",");
		
	    while (st.hasMoreTokens()){
	    	String appServer = st.nextToken();
	    	appServerList.add(appServer.trim());		    	
	    }

		return appServerList;
	}


	/**
	 * Set the comma-separated list of application server resource IDs
	 */
	public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

	/**
	 * Get the comma-separated list of application server resource IDs
	 */
	public String getResourceId() {
        return resourceId;
    }


}
