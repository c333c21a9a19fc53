/*
 * Root of the model: holds a schema's tables, sequences and synonyms, each in a lazily created
 * TreeMap keyed by object name. The iterators therefore return them sorted by name, and adding a
 * second object with the same name replaces the first. A separate map records applied patches as
 * patch id to hash; containsPatch and verifyPatch query it. fingerprint renders only the schema
 * name.
 */
package com.selneren.common.db.model.objects;

import com.selneren.common.db.model.compare.Visitable;
import com.selneren.common.db.model.compare.Visitor;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Schema extends DbObject implements Visitable {
    private Map tables;
    private Map sequences;
    private Map synonyms;
    /**
     * Maps patch id to patch hash; recording the same id again overwrites its hash.
     */
    private Map patchRecord;

    public Schema(String name) {
        super(name);
    }

    public String fingerprint() {
        String retval = "({0})";
        return MessageFormat.format(retval, new Object[] {getName()});
    }

    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    public void addTable(Table t) {
        if (tables == null) {
            tables = new TreeMap();
        }
        tables.put(t.getName(), t);
    }

    public Table getTable(Table t) {
        return tables != null ? (Table) tables.get(t.getName()): null;
    }

    public boolean hasTables() {
        return tables != null && !tables.isEmpty();
    }

    public void removeTable(Table t) {
        // The map exists only after addTable, so calling this first throws NullPointerException;
        // the same holds for removeSequence and removeSynonym.
        tables.remove(t.getName());
    }

    public Iterator tableIterator() {
        return (tables != null) ? tables.values().iterator() : getEmptyIterator();
    }

    public void addSequence(Sequence s) {
        if (sequences == null) {
            sequences = new TreeMap();
        }
        sequences.put(s.getName(), s);
    }

    public Sequence getSequence(Sequence s) {
        return sequences != null ? (Sequence) sequences.get(s.getName()) : null;
    }

    public boolean hasSequences() {
        return sequences != null && !sequences.isEmpty();
    }

    public void removeSequence(Sequence s) {
        sequences.remove(s.getName());
    }

    public Iterator sequenceIterator() {
        return sequences != null ? sequences.values().iterator() : getEmptyIterator();
    }

    public void addSynonym(Synonym s) {
        if (synonyms == null) {
            synonyms = new TreeMap();
        }
        synonyms.put(s.getName(), s);
    }

    public Synonym getSynonym(Synonym s) {
        return synonyms != null ? (Synonym) synonyms.get(s.getName()) : null;
    }

    public boolean hasSynonyms() {
        return synonyms != null && !synonyms.isEmpty();
    }

    public void removeSynonym(Synonym s) {
        synonyms.remove(s.getName());
    }

    public Iterator synonymIterator() {
        return synonyms != null ? synonyms.values().iterator() : getEmptyIterator();
    }

    public void recordPatch(String patchId, String patchHash) {
        if (patchRecord == null) {
            patchRecord = new TreeMap();
        }

        patchRecord.put(patchId, patchHash);
    }

    public boolean containsPatch(String patchId) {
        return patchRecord != null && patchRecord.containsKey(patchId);
    }

    public boolean verifyPatch(String patchId, String patchHash) {
        boolean retval = false;

        if (patchRecord != null) {
            String existingHash = (String) patchRecord.get(patchId);
            // Equal references, including both null, count as a match. Since get returns null for
            // an unrecorded id, verifyPatch(unknownId, null) returns true; containsPatch tells
            // that case apart. Example: after recordPatch("p1", "abc"), ("p1", "abc") is true and
            // ("p1", "xyz") is false.
            retval = (patchHash == existingHash) || (patchHash != null && existingHash != null && patchHash.equals(existingHash));
        }

        return retval;
    }

}
