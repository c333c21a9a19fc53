/*
 * Common contract for installer interview questions: validation, naming, type and display data,
 * per-component metadata, and a sequence number that QuestionSequenceComparator orders by.
 */
package com.selneren.installer;

import java.util.List;
import java.util.Map;

public interface Question {
    public boolean validate() throws InstallerException;

    public boolean validateSilent() throws InstallerException;

    public Map<String, ComponentMetadata> getComponentsMetadata();

    public List<String> getComponentNames();

    public String getName();

    public int getSequenceNumber();

    public String getType();

    public String getDescription();

    public String getComments();

    public String getDisplayType();

    public void preLoad();

}
