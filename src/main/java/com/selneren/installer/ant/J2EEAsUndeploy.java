/*
 * Ant task whose execute only passes the UNDEPLOY action name to the inherited executeAction.
 */
package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import org.apache.tools.ant.BuildException;

public class J2EEAsUndeploy extends J2EEAsActions {

    public static final String ACTION_NAME = "UNDEPLOY";

    private static Log log = Logging.getLog(J2EEAsUndeploy.class);

    @Override
    public void execute() throws BuildException {
        executeAction(J2EEAsUndeploy.ACTION_NAME);
    }
}
