package com.selneren.installer.seed;

/**
 * This class represents an unexpected breakdown in the installation of seed data.  It is a RuntimeException
 * that should always have a base Exception cause.  Allow it to propogate up-stack, as this is not expected
 * to be an exceptional condition in an installation.
 */
public class SeedDataRuntimeException extends RuntimeException{

	/**
	 * The constructor that should be used for this Exception.
	 * @param e The exception that cause this RuntimeException to be thrown.
	 */
	public SeedDataRuntimeException(Exception e){
		// Every constructor takes a cause and there is no message-only form, so the underlying
		// exception always travels with this one.
		super(e);
	}
	
	/**
	 * @param message
	 * @param e
	 */
	public SeedDataRuntimeException(String message, Exception e) {
		super(message, e);
	}
}
