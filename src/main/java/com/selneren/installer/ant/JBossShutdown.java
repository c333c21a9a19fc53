/*
 * Ant task that shuts down the JBoss server through its CLI, using connection settings held in
 * static fields that init must fill first. Shutdown happens only when JBossContainer reports that
 * the installer started the server and both jbossHome and hostName are non-empty. Any error is
 * logged as a warning instead of failing the build.
 */
package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.container.JBossContainer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jboss.as.cli.scriptsupport.CLI;

public class JBossShutdown extends Task {

	private static final Log log = Logging.getLog(JBossShutdown.class);

	/**
	 * Shared by every instance and set only through init; while they keep their empty defaults,
	 * shutdown is skipped.
	 */
	private static String jbossHome = "";
	private static String hostName = "";
	private static int port = 0;
	private static String userName = "";
	private static String password = "";

	public static void init (String jbossHome, String hostName, int port, String userName, String password) {

		JBossShutdown.jbossHome = jbossHome;
		JBossShutdown.hostName = hostName;
		JBossShutdown.port = port;
		JBossShutdown.userName = userName;
		JBossShutdown.password = password;

	}

	@Override
	public void execute() throws BuildException {
		shutdown();
	}

	protected static void shutdown() {
		log.debug("shutdown function is started");
		CLI cli = null;
		String shutdownCommand = "";
		try {
			if (JBossContainer.isJBossStartedByInstaller()) {
				if (!jbossHome.isEmpty() && !hostName.isEmpty()) {
					cli = JBossContainer.connectToJBoss(hostName, String.valueOf(port), userName, password);
					// An empty domain uses the root :shutdown operation; otherwise the host named
					// by getLocalJBossHostName is shut down.
					if (JBossContainer.getDomain().isEmpty()){
						shutdownCommand = ":shutdown";
					} else {
						shutdownCommand = String.format("/host=%s:shutdown", JBossContainer.getLocalJBossHostName(cli));
					}
					log.debug("executing " + shutdownCommand);
					cli.cmd(shutdownCommand);
				} else {
					log.debug("jbossHome or hostName is empty");
				}
			}
			else {
				log.debug("JBoss shutdown procedure has been skipped");
			}
		} catch (Throwable err) {
			log.warn("JBoss server cannot be stopped.", err);
		} finally {
			// Runs even when cli was never assigned, so on the skip paths the disconnect helper
			// receives null.
			JBossContainer.disconnectToJBossNoExceptions(cli);
			log.debug("shutdown function is finished");
		}
	}
}
