package com.selneren.installer.services.exception;

/**
 * Class that represents Java Exceptions that occur within the Target Registry Service servlet.
 */
public class TargetRegistryServiceException extends Exception {
    
    /** Serial version ID. */
    private static final long serialVersionUID = 1L;

    /** 
     * TargetRegistryException constructor, required by implementation.
     */
    public TargetRegistryServiceException() {
    }
    
    /**
     * TargetRegistryException constructor, required by implementation.
     * @param message  A text message describing the exception.
     */
    public TargetRegistryServiceException(String message) {
        super(message);
    }
    
    /**
     * TargetRegistryException constructor, which wraps another Exception inside of itself.
     * @param cause Another Exception that caused the TargetRegistryException to be thrown.
     */
    public TargetRegistryServiceException(Throwable cause) {
        // With only a cause, getMessage returns the cause's toString, so the wrapped error's text
        // still appears in logs.
        super(cause);
    }
    
    /**
     * TargetRegistryException constructor, which wraps another Exception inside of itself
     * and requires a descriptive text message to be passed in.
     * @param message   A text message describing the exception.
     * @param cause     Another Exception that caused the TargetRegistryException to be thrown.
     */
    public TargetRegistryServiceException(String message, Throwable cause) {
        // Both the message and the cause are kept, and the cause's stack trace is printed after
        // this one.
        super(message, cause);
    }
}
