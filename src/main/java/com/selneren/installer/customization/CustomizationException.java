package com.selneren.installer.customization;

import com.selneren.installer.InstallerException;

/**
 * Raised when the customizations of the MarkView database packages cannot be identified.
 */
public class CustomizationException extends InstallerException {

    private static final long serialVersionUID = -2576571027796655551L;

    /**
     * @param s the reason
     */
    public CustomizationException(String s) {
        super(s);
    }

    /**
     * @param t the cause
     */
    public CustomizationException(Throwable t) {
        super(t);
    }
}
