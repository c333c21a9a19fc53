package com.selneren.common.ant;

import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;

/**
 * A utility class to launch an ant Project.  Listeners can be added and
 * targets designated in code, rather than in an xml file.
 * Properties can be declared for the project, and Targets
 * can be added and declared.
 *
 */

public class ProjectLauncher {

	private static final Log log = Logging.getLog(ProjectLauncher.class);

	private Project project;
	private boolean loadedFromFile = false;

	/** Construct a project that will accept targets added in code **/
	public ProjectLauncher() throws CommonException {
		init();
	}

	/** Create this project using a build file.  **/
	public ProjectLauncher(File f) throws CommonException {
		// init must run first, because parseBuildFile configures the Project that init creates.
		init();
		parseBuildFile(f);
	}

	public void parseBuildFile(File f) throws CommonException {
		if (loadedFromFile) {
			throw new CommonException("Project already populated from file");
		}
		try {
			ProjectHelper.configureProject(project, f);
		} catch (BuildException be) {
			throw new CommonException("Problem loading xml source file for build: " + f, be);
		}
		// Set only after a successful parse, so a file that failed to load still allows another
		// parse or targets added in code.
		loadedFromFile = true;
	}

	/**  Basic project setup in the event that a build file is not used.  Sets a
	 *  default listener  */
	protected void init() throws CommonException {
		// Each call replaces the project with a fresh one whose first listener is a
		// LoggingListener. Listeners and targets added before are not carried over.
		project = new Project();
		try {
			project.init();
			project.addBuildListener(new LoggingListener());
		} catch (BuildException be) {
			throw new CommonException("Cannot initialize ant Project", be);
		}
	}

	public void setBaseDir(File f) {
		project.setBaseDir(f);
	}

	/**
	 *  Adds a target to the project.  Not allowed once the project was loaded from a file.
	 */
	public void setTarget(Target target) throws CommonException {
		// Only file loading blocks code targets. A file can still be parsed after targets were
		// added here.
		if (loadedFromFile) {
			throw new CommonException("Cannot add target to Project loaded from file");
		}
		project.addTarget(target);
	}

	/** Adds a listener that will receive all ant events.  Null listeners are ignored. */
	public void addListener(BuildListener listener) {
		if (listener != null) {
			project.addBuildListener(listener);
		}
	}

	/**
	 * Set properties as defined in Project. These properties can be set either
	 * as plain project properties or as user level properties.
	 * @param canOverride if true, properties are set as plain project properties.
	 * If false, they are set as user properties.
	 */
	public void setProperties(Properties props, boolean canOverride) {
		if (props == null) {
			log.warn("There are no properties to set in the project");
			return;
		}
		for (Map.Entry<Object, Object> mes : props.entrySet()) {
			// Keys and values are cast to String. A non-String entry fails with ClassCastException
			// after the earlier entries were already set.
			String propName = (String) mes.getKey();
			// Ant user properties take precedence over properties defined later in the build, so
			// canOverride false makes these values stick.
			if (canOverride) {
				project.setProperty(propName, (String) mes.getValue());
			} else {
				project.setUserProperty(propName, (String) mes.getValue());
			}
			log.trace("Adding property to project " + project.getName() + ": " + propName + " = " + (String) mes.getValue());
		}
	}

	/**
	 *  Runs the specified target in the project, or the default target if none is given.
	 */
	public void runTarget(String targetName)
			throws CommonException {

		if (targetName == null)
			targetName = project.getDefaultTarget();

		try {
			// Listeners get one started event before the target runs and exactly one finished
			// event after. That event carries null on success or the BuildException on failure.
			project.fireBuildStarted();
			project.executeTarget(targetName);
			project.fireBuildFinished(null);
		} catch (BuildException be) {
			// report the failed build to the listeners
			project.fireBuildFinished(be);

			throw new CommonException(
					"Failure executing target '" + targetName + "' in project '"
							+ project.getName() + "' " + be.getMessage(), be);
		}
	}

	/**
	 *  Runs the default target in the project.
	 */
	public void runTarget()
			throws CommonException {
		runTarget(null);
	}

	public void runTargets(Collection<String> targets) throws CommonException {

		// A null collection runs the default target. An empty one fires both build events but runs
		// no target.
		if (targets == null) {
			runTarget(null);
			return;
		}

		// need to adapt the passed in collection for use by ant
		Vector<String> v = new Vector<String>(targets);
		try {
			project.fireBuildStarted();
			project.executeTargets(v);
			project.fireBuildFinished(null);
		} catch (BuildException be) {
			// report the failed build to the listeners
			project.fireBuildFinished(be);

			throw new CommonException(
					"Failure executing targets " + v + " in project '"
							+ project.getName() + "' " + be.getMessage(), be);
		}
	}

	// ~~~ getters/ setters

	public Project getProject() {
		return project;
	}

	/**
	 * Replacing the project drops its listeners and leaves loadedFromFile unchanged.
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	public boolean isLoadedFromFile() {
		return loadedFromFile;
	}

	/** Typically set automatically, but can be used to force the loadedFromFile flag, if the build file was internally parsed. */
	public void setLoadedFromFile(boolean loadedFromFile) {
		this.loadedFromFile = loadedFromFile;
	}


}
