/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): reads antinstall-config.xml.
 */
package org.tp23.antinstaller.runtime.exe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.tp23.antinstaller.InstallException;
import org.tp23.antinstaller.Installer;
import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.runtime.ExecInstall;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Parses and validates the configuration against the DTD shipped on the classpath (never the network).
 */
public class LoadConfigFilter implements ExecuteFilter {

	public static final String DTD_RESOURCE = "/org/tp23/antinstaller/antinstall-config-0.8.dtd";

	public void exec(InstallerContext ctx) throws InstallException {
		File config = new File(ctx.getFileRoot(), ExecInstall.CONFIG_FILE);
		SAXBuilder builder = new SAXBuilder(true);
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				if (systemId != null && systemId.endsWith("antinstall-config-0.8.dtd")) {
					InputStream in = LoadConfigFilter.class.getResourceAsStream(DTD_RESOURCE);
					InputSource source = new InputSource(in);
					source.setSystemId(systemId);
					return source;
				}
				return null;
			}
		});
		try {
			Document doc = builder.build(config);
			ctx.setInstaller(new Installer(doc.getRootElement()));
		} catch (JDOMException e) {
			throw new InstallException("Invalid " + config + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new InstallException("Cannot read " + config, e);
		}
	}
}
