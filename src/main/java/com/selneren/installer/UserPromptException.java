package com.selneren.installer;

/**
 * 
 * Exception which will stop the operation (such as install module, upgrade module, instantiate agent,
 * etc) gracefully and prompt the corrective action to the user
 * 
 */
public class UserPromptException extends UserVisibleException {

    /**
     * Stops the current operation and asks the user to take corrective action.
     */
    private static final long serialVersionUID = 1L;

    public UserPromptException(String s) {
        super(s);
    }

    public UserPromptException(Throwable t) {
        super(t);
    }

    public UserPromptException(String s, Throwable t) {
        super(s, t);

    }

    /**
     * Joins the two parts with ": ". For example, ("Install failed", "disk full") gives "Install
     * failed: disk full".
     */
    public UserPromptException(String s, String additionalReason) {
        super(s + ": " + additionalReason);

    }

    public UserPromptException(String s, String additionalReason, Throwable t) {
        super(s + ": " + additionalReason, t);

    }

}
