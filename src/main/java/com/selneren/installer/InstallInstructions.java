/*
 * Collects instruction components and turns them into a generated Ant build file with a single
 * install target, which it runs and then deletes. Callers add components and then call
 * runInstructions with the module properties. composeInstructions builds the XML text from those
 * properties and from the components in insertion order, and the same properties are passed to the
 * Ant project. Database components are left out unless the caller asks for them.
 */
package com.selneren.installer;

import com.selneren.common.ant.ProjectLauncher;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildListener;
import org.jdom.output.XMLOutputter;

/**
 * <code>InstallInstructions</code> represent a set of instructions for the installation process.
 * 
 */
public class InstallInstructions {

	private String LIB_DIR = "lib";

	private String CONF_DIR = "conf";

	private static final Log log = Logging.getLog(InstallInstructions.class);

	private static final String BUILD_HEADER_START = "<project name=\"{0}\" default=\"install\" basedir=\"{1}\">\n ";

	private static final String BUILD_HEADER_PATH = "    <path id=\"common.classpath\">\n"
			+ "        <fileset dir=\"{0}/{1}\">\n"
			+ "            <include name=\"*.jar\"/>\n"
			+ "        </fileset>\n"
			+ "        <pathelement location=\"{2}/{3}\"/>\n" + "    </path> \n";

	private static final String BUILD_HEADER_TASKDEF = "    <taskdef classpathref=\"common.classpath\" resource=\"ant-tasks.properties\" /> \n"
			+ "    <taskdef classpathref=\"common.classpath\" resource=\"net/sf/antcontrib/antcontrib.properties\" /> \n"
			+ "    <typedef classpathref=\"common.classpath\" resource=\"ant-types.properties\" /> \n";

	private static final String BUILD_TARGET = "    <target name=\"install\">\n";

	private static final String BUILD_FOOTER = "    </target>\n</project>";

	/**
	 * Kept in insertion order; that order becomes the task order inside the install target.
	 */
	private List<InstructionComponent> components = new ArrayList<InstructionComponent>();

	public InstallInstructions() {
	}

	public void add(InstructionComponent ic) {
		components.add(ic);
	}

	public void runInstructions(Properties moduleProps, boolean withDbComponents, BuildListener listener) throws InstallerException {
		String buildInfo = composeInstructions(moduleProps, withDbComponents);
		log.trace("Composed InstallInstructions: \n" + buildInfo);
		File tempFile = null;
		try {
			// The temporary build file is removed in the finally block whether the run succeeds or
			// throws.
			tempFile = FileUtils.writeToTempFile(buildInfo);
			ProjectLauncher launcher = new ProjectLauncher(tempFile);
			// The module properties used to compose the file are also handed to the launcher
			// before the install target runs.
			launcher.setProperties(moduleProps, false);
			launcher.addListener(listener);
			launcher.runTarget("install");
		} catch (CommonException ce) {
			throw new InstallerException("Encountered problem while trying to execute InstallInstructions", ce.getMessage(), ce);
		} catch (IOException ioe) {
			throw new InstallerException("Encountered problem while trying to execute InstallInstructions", ioe.getMessage(), ioe);
		}finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	private String composeInstructions(Properties moduleProps,boolean withDBComponents) {
		String installerImageDir = moduleProps.getProperty("installerImageDirectory");
		StringBuffer sb = new StringBuffer("");
		// A missing or blank name falls back to "top level install", and a missing or blank module
		// location falls back to the installer image directory as basedir.
		String projectName = (String) moduleProps.get("Module.name");
		if (projectName == null || "".equals(projectName.trim())) {
			projectName = "top level install";
		}
		String basedir = (String) moduleProps.get("Module.absoluteLocation");
		if (basedir == null || "".equals(basedir.trim())) {
			basedir = moduleProps.getProperty("installerImageDirectory");
		}
		String buildStart = MessageFormat.format(BUILD_HEADER_START, new Object[] { projectName, basedir });
		sb.append(buildStart);
		// "".endsWith(x) is true only for an empty x, so the classpath and task definitions are
		// added only when the image directory is non-null and non-empty; for /img the jars come
		// from /img/lib and /img/conf is put on the path.
		if (installerImageDir != null && !"".endsWith(installerImageDir)) {
			sb.append(MessageFormat.format(BUILD_HEADER_PATH,
			        new Object[] { installerImageDir, LIB_DIR, installerImageDir, CONF_DIR }));
			sb.append(BUILD_HEADER_TASKDEF);
		}
		sb.append(BUILD_TARGET);
		InstructionComponent inComp;
		XMLOutputter xmlo = new XMLOutputter();
		Iterator<InstructionComponent> it = components.iterator();
		while (it.hasNext()) {
			inComp = it.next();
			// DB components are skipped unless withDBComponents is true; every other component is
			// rendered with the shared XMLOutputter and indented inside the target.
			if(inComp.isDbComponent() && !withDBComponents) {
				// do nothing - only full installation will comprise DB components installation
			} else {
				sb.append("        ").append(inComp.getChildren(xmlo)).append("\n");
			}
		}
		sb.append(BUILD_FOOTER);
		return sb.toString();
	}

	/**
	 * Returns the internal list itself, so changes made by the caller affect later runs.
	 */
	public List<InstructionComponent> getComponents() {
		return components;
	}

}
