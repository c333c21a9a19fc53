/*
 * Checks a multiple-answer question's comma-separated selections against per-answer requirement
 * and exclusion rules, and throws UserVisibleException with a readable message at the first
 * violation. A plain SimpleQuestion passes at once. For multiple-answer questions, the inherited
 * at-least-one-selected check runs first. Each answer is then checked, in list order, against the
 * question's requirement, operator and exclusion maps.
 */
package com.selneren.installer;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.CollectionUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProductSelectionValidator extends AtLeastACheckBoxSelected
        implements QuestionValidator {

    private static Log log = Logging.getLog(ProductSelectionValidator.class);

    public ProductSelectionValidator(InterviewQuestion iq) {
        super(iq);
    }

    @Override
    public boolean validate() throws InstallerException {
        // QuestionWithMultipleAnswers extends SimpleQuestion, so the outer test must come first:
        // only a SimpleQuestion that is not a multiple-answer question returns true here.
        if (!(question instanceof QuestionWithMultipleAnswers)) {
            if (question instanceof SimpleQuestion) {
                return true;
            }
        }
        // The inherited check runs only for the exceptions it may throw; its boolean result is not
        // used here.
        super.validate();
        QuestionWithMultipleAnswers multipleAnsQuestion = (QuestionWithMultipleAnswers) question;
        List<String> answers = multipleAnsQuestion.getAnswers();

        Map<String, Set<String>> requirements = multipleAnsQuestion.getRequirementMap();
        Map<String, String> reqOperators = multipleAnsQuestion.getRequirementsOperator();
        Map<String, Set<String>> exclusions = multipleAnsQuestion.getExclusionsMap();

        for (String a : answers) {
            log.trace("Answer: " + a);
            log.trace("requirements: " + requirements);
            log.trace("exclusions: " + exclusions);
            if ((requirements != null) && (!requirements.isEmpty())) {
                if (requirements.containsKey(a)) {
                    // Operators are matched exactly as "AND" or "OR"; any other value, or none,
                    // leaves that answer's requirements unchecked. Example: with answers [A, B]
                    // and A requiring {B, C}, AND throws because C is missing, while OR passes
                    // because B is present.
                    if ("AND".equals(reqOperators.get(a))) {
                        if (!answers.containsAll(requirements.get(a))) {
                            throw new UserVisibleException(a
                                    + " cannot be selected without all of the following:\n"
                                    + requirements.get(a) + ".");
                        }
                    } else if ("OR".equals(reqOperators.get(a))) {
                        if (!CollectionUtil.containsAny(answers, requirements.get(a))) {
                            throw new UserVisibleException(a
                                    + " cannot be selected without one or more of the following:\n"
                                    + requirements.get(a) + ".");
                        }
                    }
                }
            }

            // Only the current answer's own exclusion set is consulted: with A excluding {D},
            // selecting [A, D] throws when A is reached, whatever D's entry says.
            if ((exclusions != null) && (!exclusions.isEmpty()) && exclusions.containsKey(a)) {
                if (CollectionUtil.containsAny(answers, exclusions.get(a))) {
                    throw new UserVisibleException(a
                            + " cannot be selected at the same time as \n"
                            + exclusions.get(a) + ".");
                }
            }
        }

        return true;
    }
}
