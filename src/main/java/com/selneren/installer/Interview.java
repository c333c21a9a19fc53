package com.selneren.installer;

import java.util.Collection;
import java.util.Map;

/**
 * Interface used to generalize the interaction between the installer type object
 * and the user interface class.
 */
public interface Interview {
    void loadQuestions (Collection<? extends Question> questions);
    Map<String, ? extends Question>   executeInterview()throws InstallerException;
	void setInstaller(InstallerType installer);
	void enableValidation(boolean validate);
	/**
	 * The full property key is this prefix, a dot and the mode, for example
	 * interview_class_name.UI.
	 */
	public static final String CLASS_NAME_PROPERTY_PREFIX = "interview_class_name";
	void tickProgress(String componentName);
	void sendToConsole(String componentName);
	void hide();
	boolean hasAborted();
	boolean hasUI();
}
