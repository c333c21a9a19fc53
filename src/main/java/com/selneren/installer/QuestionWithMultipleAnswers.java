/*
 * A SimpleQuestion whose single component value holds several comma-separated answers. It also
 * holds optional requirement, requirement-operator and exclusion maps keyed by answer, which
 * ProductSelectionValidator reads when checking a selection.
 */
package com.selneren.installer;

import com.selneren.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuestionWithMultipleAnswers extends SimpleQuestion {

    /**
     * All three maps stay null until their setters run, and each setter stores the caller's map
     * reference rather than a copy.
     */
    protected Map<String, Set<String>> requirements = null;
    protected Map<String, Set<String>> exclusions = null;
    protected Map<String, String> requirementsOperators = null;

    public QuestionWithMultipleAnswers(String questionName) {
        super(questionName);
        this.setType("MultipleAnswerQuestion");
    }

    /**
     * Splits the single component's value on commas and trims each piece, so " A, B ,C" yields [A,
     * B, C]. "A,B," yields [A, B] because String.split drops trailing empty strings, while "A,,B"
     * keeps an empty middle entry. No component, or a value that StringUtils.isNullOrEmpty
     * rejects, gives an empty list; more than one component throws.
     */
    public List<String> getAnswers() throws InstallerException {
        Map<String, ComponentMetadata> compMetadataMap = this.getComponentsMetadata();
        if (compMetadataMap.size() > 1) {
            throw new InstallerException("Bad interview question definition",
                    "QuestionWithMultipleAnswers " + this.getName()
                            + " has more then one components. "
                            + "QuestionWithMultipleAnswerss should only have one component");
        }
        Collection<ComponentMetadata> componentsMeta = compMetadataMap.values();

        String answer = null;
        for (ComponentMetadata meta : componentsMeta) {
            answer = meta.getValue();
        }

        List<String> answers = new ArrayList<String>();

        if (!StringUtils.isNullOrEmpty(answer)) {
            String tokens[] = answer.split(",");
            for (String token : tokens) {
                answers.add(token.trim());
            }
        }

        return answers;
    }

    public Map<String, Set<String>> getRequirementMap() {
        return requirements;
    }

    public void setRequirementMap(Map<String, Set<String>> req) {
        this.requirements = req;
    }

    public void setRequirementOperator(Map<String, String> operators) {
        this.requirementsOperators = operators;
    }

    public Map<String, String> getRequirementsOperator() {
        return requirementsOperators;
    }

    public Map<String, Set<String>> getExclusionsMap() {
        return exclusions;
    }

    public void setExclusionsMap(Map<String, Set<String>> excl) {
        this.exclusions = excl;
    }
}
