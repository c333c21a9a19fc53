/*
 * Interview question holding one answer, read as the value of its only component metadata entry.
 */
package com.selneren.installer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class SimpleQuestion extends InterviewQuestion {

    /**
     * Marks the type as "SimpleQuestion"; subclasses such as QuestionWithMultipleAnswers overwrite
     * it after this constructor runs.
     */
    public SimpleQuestion(String questionName) {
        this.setName(questionName);
        this.setType("SimpleQuestion");
        return;
    }

    /**
     * More than one component throws InstallerException, and an empty component map returns null.
     * Otherwise the single entry's value is returned unchanged, with no trimming or splitting.
     */
    public String getAnswer() throws InstallerException {
        Map<String, ComponentMetadata> compMetadataMap = this.getComponentsMetadata();
        if (compMetadataMap.size() > 1) {
            throw new InstallerException("Bad interview question definition",
                    "SimpleQuestion " + this.getName()
                            + " has more then one component. SimpleQuestion should only have one component");
        }
        Collection<ComponentMetadata> componentsMeta = compMetadataMap.values();

        Iterator<ComponentMetadata> iter = componentsMeta.iterator();
        ComponentMetadata compMetadata = null;
        if (iter.hasNext()) {
            compMetadata = iter.next();
        }
        return compMetadata != null ? compMetadata.getValue() : null;
    }
}
