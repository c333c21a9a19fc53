/*
 * Adapts AntInstaller's Logger to the application log: messages and codes go to info, throwables
 * go to error, and the installer argument is ignored. No file is kept, so getFileName returns null
 * and the file and close methods do nothing.
 */
package com.selneren.installer.antInstaller;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.IOException;

import org.tp23.antinstaller.Installer;
import org.tp23.antinstaller.runtime.Logger;

public class AntInstallerLogger implements Logger {
	private static final Log log = Logging.getLog(AntInstallerLogger.class);
	public void log(String message) {
		log.info(message);
	}

	public void log(Throwable e) {
		log.error(e);
	}

	public void log(Installer installer,Throwable e) {
		log.error(e);
	}
	public void loge(int code) {
		log.info(String.valueOf(code));
		
	}
	public void loge(String message) {
		log.info(message);
		
	}
	public String getFileName() {
		return null;
	}
	public void setFileName(String fileName) throws IOException {
		
	}
	public void close() {
		
	}
}
