/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): the installer's log sink.
 */
package org.tp23.antinstaller.runtime;

import java.io.IOException;

import org.tp23.antinstaller.Installer;

/**
 * A log for messages and errors of an install run.
 */
public interface Logger {

	void log(String message);

	void log(Throwable e);

	void log(Installer installer, Throwable e);

	void loge(int code);

	void loge(String message);

	String getFileName();

	void setFileName(String fileName) throws IOException;

	void close();
}
