/*
 * InstallerException subtype that ProductSelectionValidator throws with selection-conflict
 * messages. The two-string constructors join their parts with ": ", so ("Cannot continue", "disk
 * full") gives "Cannot continue: disk full".
 */
package com.selneren.installer;

public class UserVisibleException extends InstallerException {

    public UserVisibleException(String s) {
        super(s);
    }

    public UserVisibleException(Throwable t) {
        super(t);
    }

    public UserVisibleException(String s, Throwable t) {
        super(s, t);
    }

    public UserVisibleException(String s, String additionalReason) {
        super(s + ": " + additionalReason);
    }

    public UserVisibleException(String s, String additionalReason, Throwable t) {
        super(s + ": " + additionalReason, t);
    }
}
