package com.selneren.installer.matrix;

import java.util.ArrayList;
import java.util.List;

/**
 *This class wraps a node with its candidate versions, and implement the
 * interface about how these versions are used during the search process.
 */
public class ElementInSearch {

    private String moduleName = null;
    /**
     * -1 means no version is chosen yet; getCurrentModuleVersion must not be called in that state,
     * since List.get(-1) throws IndexOutOfBoundsException.
     */
    private int currentVersionIndex = -1;
    private List candidateVerList = new ArrayList();
    /**
     *  Each element in the found path has a tail index:
     *   - Its default is 0.
     *   - When the search enters this node, we record the tail index at that time instant.
     *   - When we try to iterate on this node, it is unnecessary to iterate on
     *     the elements in the found path already with smaller indices. Because
     *     the only elements with bigger indices can lead to possibly better solution.
     */
    private int oldTail = 0;

    public ElementInSearch(String givenModName) {
        moduleName = givenModName;
        setOldTail(0);
        setCurrentVersionIndex(-1);
    }

    /**
     * up to the search (other class) to guarantee the given index number is valid.
     * @param currentVersionIndex
     */
    public void setCurrentVersionIndex(int currentVersionIndex) {
        this.currentVersionIndex = currentVersionIndex;
    }

    public int getCurrentVersionIndex() {
        return currentVersionIndex;

    }

    protected int getMaxVersionIndex() {
        if (candidateVerList == null) {
            return -1;
        }
        // Gives -1 for a null or an empty list, so there is nothing to try; three candidates give
        // 2.
        return candidateVerList.size() - 1;
    }

    /**
     * @param verList the candidate versions of this module
     */
    public void setCandidateVerList(List verList) {
        // The given list is stored, not copied, so later changes to it show up here.
        candidateVerList = verList;
    }

    public List getCandidateVerList() {
        return candidateVerList;
    }

    /**
     *
     * @return current version according to currentVersionIndex.
     */
    public String getCurrentModuleVersion() {
        return (String) getCandidateVerList().get(currentVersionIndex);
    }

    public String getModuleName() {
        return moduleName;

    }

    public int getOldTail() {
        return oldTail;
    }

    public void setOldTail(int givenTail) {
        oldTail = givenTail;
    }

    /**
     * Produce a string format of all version candidates.
     * @return
     */
    public String getModVersionList() {
        // Versions [1.0, 2.0] give " 1.0 2.0 ", and toString then gives "core{ 1.0 2.0  } " for
        // module core.
        String verList = " ";
        List allVer = getCandidateVerList();
        for (int i = 0; i < allVer.size(); i++) {
            verList = verList + allVer.get(i) + " ";
        }
        return verList;
    }

    @Override
    public String toString() {
        String value = moduleName + "{" + getModVersionList() + " } ";
        return value;
    }
}
