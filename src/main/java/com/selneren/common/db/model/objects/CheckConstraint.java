/*
 * Models a check constraint: a Constraint that also carries a search-condition string. That
 * condition appears in both fingerprint and toString, and update copies it over from another check
 * constraint.
 */
package com.selneren.common.db.model.objects;

import java.text.MessageFormat;

public class CheckConstraint extends Constraint {
    public static final String TYPE = "c";
    /**
     * Equals the name of the condition field, so DbObject.getElement(SEARCH_CONDITION) can read it
     * by reflection.
     */
    public static final String SEARCH_CONDITION = "condition";

    String condition;

    public CheckConstraint(String name, String searchCondition) {
        super(name);
        condition = searchCondition;
    }

    public String fingerprint() {
        String retval = "({0} : searchCondition [{1}])";
        String className = getClass().getName();
        // Keeps the text after the last dot, so a fully qualified name becomes CheckConstraint;
        // with no dot, lastIndexOf gives -1 and the whole name is kept.
        className = className.substring(className.lastIndexOf(".") + 1, className.length());
        return MessageFormat.format(retval, new Object[] {className, getSearchCondition()});
    }

    public String getSearchCondition() {
        return condition;
    }

    public String toString() {
        String retval = "({0} : {1} : searchCondition [{2}])";
        String className = getClass().getName();
        className = className.substring(className.lastIndexOf(".") + 1, className.length());
        return MessageFormat.format(retval, new Object[] {className, getName(), getSearchCondition()});
    }

    public void update(Constraint c) {
        // The cast throws ClassCastException if c is any other Constraint subclass.
        condition = ((CheckConstraint) c).condition;
    }

    protected String getType() {
        return TYPE;
    }

}
