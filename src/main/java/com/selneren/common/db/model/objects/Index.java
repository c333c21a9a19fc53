/*
 * Models an index whose only attribute is a descending flag. fingerprint and toString render the
 * name with that flag, and update copies the flag from another index.
 */
package com.selneren.common.db.model.objects;

import com.selneren.common.db.model.compare.Visitable;
import com.selneren.common.db.model.compare.Visitor;

import java.text.MessageFormat;

public class Index extends DbObject implements Visitable {
    /**
     * Equals the field name isDescending, so DbObject.getElement can read it by reflection.
     */
    public static final String DESCENDING = "isDescending";
    Boolean isDescending;

    public Index(String name, String descending) {
        super(name);
        // true only for "true" in any letter case; null or any other text yields false.
        this.isDescending = Boolean.valueOf(descending);
    }

    public Index(Index other) {
        // Passes only the name to DbObject, so unlike the other copy constructors the patch
        // history is not copied.
        super(other.getName());
        this.isDescending = other.isDescending;
    }

    public String fingerprint() {
        String retval = "({0} : isDescending {1})";
        return MessageFormat.format(retval, new Object[] {getName(), isDescending()});
    }

    public Boolean isDescending() {
        return isDescending;
    }

    public void accept(Visitor v) {
        v.visit(this);
    }

    public void update(Index other) {
        this.isDescending = other.isDescending;
    }

    public String toString() {
        return fingerprint();
    }
}
