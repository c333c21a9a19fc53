package com.selneren.common.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * An implementation of BuildListener that acts as a recorder of all events occuring during an ant build.  This impl logs
 * through the common logging facility, under the category com.selneren.common.ant.LoggingListener.
 */
public class LoggingListener implements BuildListener {

	/**
	 * Lifecycle events below go out only at trace, so they stay silent unless trace is enabled for
	 * this category.
	 */
	private static final Log log = Logging.getLog(LoggingListener.class);

	/**
	 * @see org.apache.tools.ant.BuildListener#buildStarted(org.apache.tools.ant.BuildEvent)
	 */
	public void buildStarted(BuildEvent buildEvent) {
		getLogger().trace(getEventAddress(buildEvent) + " event(buildStarted)");
	}

	/**
	 * @see org.apache.tools.ant.BuildListener#buildFinished(org.apache.tools.ant.BuildEvent)
	 */
	public void buildFinished(BuildEvent buildEvent) {
		getLogger().trace(getEventAddress(buildEvent) + " event(buildFinished)");
	}

	/**
	 * @see org.apache.tools.ant.BuildListener#targetStarted(org.apache.tools.ant.BuildEvent)
	 */
	public void targetStarted(BuildEvent buildEvent) {
		getLogger().trace(getEventAddress(buildEvent) + " event(targetStarted)");
	}

	/**
	 * @see org.apache.tools.ant.BuildListener#targetFinished(org.apache.tools.ant.BuildEvent)
	 */
	public void targetFinished(BuildEvent buildEvent) {
		getLogger().trace(getEventAddress(buildEvent) + " event(targetFinished)");
	}

	/**
	 * @see org.apache.tools.ant.BuildListener#taskStarted(org.apache.tools.ant.BuildEvent)
	 */
	public void taskStarted(BuildEvent buildEvent) {
		getLogger().trace(getEventAddress(buildEvent) + " event(taskStarted)");
	}

	/**
	 * @see org.apache.tools.ant.BuildListener#taskFinished(org.apache.tools.ant.BuildEvent)
	 */
	public void taskFinished(BuildEvent buildEvent) {
		getLogger().trace(getEventAddress(buildEvent) + " event(taskFinished)");
	}

	/**
	 * @see org.apache.tools.ant.BuildListener#messageLogged(org.apache.tools.ant.BuildEvent)
	 */
	public void messageLogged(BuildEvent buildEvent) {
		String message = buildEvent.getMessage();
		int priority = buildEvent.getPriority();

		// Messages are prefixed with "ANT" and the event address, which sets them apart from the
		// lifecycle trace lines that carry only the address.
		String out = "ANT " + getEventAddress(buildEvent) + " " + message;

		if (priority == Project.MSG_ERR) {
			// Whatever exception the event holds is passed along at every level, not only for
			// errors.
			getLogger().error(out, buildEvent.getException());
		} else if (priority == Project.MSG_WARN) {
			getLogger().warn(out, buildEvent.getException());
		} else if (priority == Project.MSG_INFO) {
			getLogger().info(out, buildEvent.getException());
		}
		// ant's verbose level is logged as debug; anything lower goes to trace
		else if (priority == Project.MSG_VERBOSE) {
			getLogger().debug(out, buildEvent.getException());
		} else {
			getLogger().trace(out, buildEvent.getException());
		}
	}

	// ~~~~~~~~ convenience methods ~~~~~~~~~~~~~~~~~~~~~~~

	/**
	 * Grab an identifying ant event address so that logs can be grouped at least by project, target and task
	 */
	protected String getEventAddress(BuildEvent event) {
		// Any part may be absent for a given event, such as a build-level event with no target or
		// task. A missing part renders as empty parentheses, e.g. project(p).target().task().
		return "project(" + (event.getProject() != null ? event.getProject().getName() : "") + ")"
				+ ".target(" + (event.getTarget() != null ? event.getTarget().getName() : "") + ")"
				+ ".task(" + (event.getTask() != null ? event.getTask().getTaskName() : "") + ")";
	}

	/**
	 * All logging in this class goes through here, so a subclass can override it to log under
	 * another category.
	 */
	protected Log getLogger() {
		return log;
	}
}
