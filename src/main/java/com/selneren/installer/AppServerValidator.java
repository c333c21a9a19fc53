/*
 * Accepts a SimpleQuestion's answer only when it equals one of the names in webAppNames, returning
 * true on a match and throwing a UserVisibleException otherwise.
 */
package com.selneren.installer;

/**
 * Design Comment: this is not-UI aware class
 *
 */
public class AppServerValidator implements QuestionValidator
{

  private InterviewQuestion question;
  public static String[] webAppNames = {"OAS", "WebLogic", "NetWeaver", "JBoss"};
  public AppServerValidator(InterviewQuestion question)
  {
    this.question = question;
  }

  public boolean validate() throws InstallerException
  {
    if (SimpleQuestion.class.isInstance(question))
    {
      SimpleQuestion simpleQuestion = (SimpleQuestion) question;
      String answer = simpleQuestion.getAnswer();
      if (answer != null)
      {
        for(int i = 0; i < webAppNames.length; i++) {
          // Matching is exact and case-sensitive, so "jboss" fails while "JBoss" passes.
          if(answer.equals(webAppNames[i])) {
            return true;
          }            
        }
      }
      // Reached for a null answer as well as an unlisted one; a null answer yields a message
      // ending in null.
      throw new UserVisibleException(
          "This version of the installer does not support " + answer);
    }
    else
    {
      throw new UserVisibleException("Exception raised when validating question",
         question.getName() +
              " is not an instance of " + SimpleQuestion.class.getName());
    }

  }
}
