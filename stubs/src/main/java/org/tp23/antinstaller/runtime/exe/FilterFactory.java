/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): builds the run's steps from a filter configuration.
 */
package org.tp23.antinstaller.runtime.exe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.tp23.antinstaller.InstallException;

public class FilterFactory {

	/**
	 * Reads a classpath resource listing one {@link ExecuteFilter} class a line
	 * (blank lines and lines starting with # are skipped) and builds the chain.
	 */
	public static FilterChain factory(String classpathResource) throws InstallException {
		InputStream in = FilterFactory.class.getResourceAsStream(classpathResource);
		if (in == null) {
			throw new InstallException("Filter configuration not found: " + classpathResource);
		}
		FilterChain chain = new FilterChain();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					chain.add((ExecuteFilter) Class.forName(line).newInstance());
				}
			}
			reader.close();
		} catch (IOException e) {
			throw new InstallException("Cannot read filter configuration " + classpathResource, e);
		} catch (ReflectiveOperationException e) {
			throw new InstallException("Cannot create filter of " + classpathResource, e);
		} catch (ClassCastException e) {
			throw new InstallException("Not a filter in " + classpathResource, e);
		}
		return chain;
	}
}
