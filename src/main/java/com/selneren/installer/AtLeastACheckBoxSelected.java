/*
 * Checks that a multiple-answer question has at least one selected answer, throwing a
 * UserVisibleException when nothing is selected or the question is of another type.
 */
package com.selneren.installer;

import java.util.List;

public class AtLeastACheckBoxSelected implements QuestionValidator
{

  protected InterviewQuestion question;
  public AtLeastACheckBoxSelected(InterviewQuestion question)
  {
    this.question = question;
  }

  public boolean validate() throws InstallerException
  {
    if (QuestionWithMultipleAnswers.class.isInstance(question))
    {
      QuestionWithMultipleAnswers multipleAnsQuestion =
           (QuestionWithMultipleAnswers) question;
      List<String> answer = multipleAnsQuestion.getAnswers();
      // A null list and an empty list are both treated as nothing selected.
      if ((answer == null) || (answer.isEmpty()))
      {
        throw new UserVisibleException("Select at least one option.");
      }
    }
    else
    {
      throw new UserVisibleException("Exception raised when validating question",
         question.getName() +
              " is not an instance of " + QuestionWithMultipleAnswers.class.getName());
    }
    return true;
  }
}
