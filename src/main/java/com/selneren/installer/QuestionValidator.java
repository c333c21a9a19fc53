package com.selneren.installer;

/**
 * Interface to be implemented by all InterviewQuestionValidators
 */
public interface QuestionValidator {

    /**
     * Validate an InterviewQuestion object
     * 
     * @return true if valid
     * @throws InstallerException
     */

    public boolean validate() throws InstallerException;
}
