/*
 * Base for table constraints and a factory that maps one-letter type codes to subclasses: p
 * primary key, r foreign key, u unique, c check. Each subclass returns its own code from getType.
 * That code is what lets createConstraint(Constraint) rebuild an equivalent constraint from an
 * existing one. fingerprint renders only the simple class name, while toString adds the constraint
 * name.
 */
package com.selneren.common.db.model.objects;

import com.selneren.common.db.model.compare.Visitable;
import com.selneren.common.db.model.compare.Visitor;

import java.text.MessageFormat;

public abstract class Constraint extends DbObject implements Visitable {

    /**
     * Package-private constructors, so only classes in this package can subclass Constraint.
     */
    Constraint(String name) {
        super(name);
    }

    Constraint(Constraint constraint) {
        super(constraint);
    }

    public static Constraint createConstraint(String name, String type, String searchCondition) {
        // The trim is used only to reject blank codes; matching below uses the untrimmed code, so
        // " p" fails as unsupported.
        if (type == null || "".equals(type.trim())) {
            throw new IllegalArgumentException("Type not specified for constraint [" + name + "].");
        }

        if (PrimaryKey.TYPE.equals(type)) {
            return new PrimaryKey(name);
        } else if (ForeignKey.TYPE.equals(type)) {
            return new ForeignKey(name);
        } else if (UniqueConstraint.TYPE.equals(type)) {
            return new UniqueConstraint(name);
        } else if (CheckConstraint.TYPE.equals(type)) {
            return new CheckConstraint(name, searchCondition);
        } else {
            throw new IllegalArgumentException("Type [" + type + "] not supported for constraint [" + name + "].");
        }
    }

    public static Constraint createConstraint(Constraint constraint) {
        // Builds a fresh instance from the name, type code and, for check constraints, the search
        // condition; patch history is not carried over.
        return createConstraint(constraint.getName(), constraint.getType(), constraint instanceof CheckConstraint ? ((CheckConstraint) constraint).getSearchCondition() : null);
    }

    protected abstract String getType();

    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    //@see com.selneren.common.db.model.objects.DbObject#fingerprint()
    public String fingerprint() {
        // The name is left out, so for example every primary key fingerprints as (PrimaryKey).
        String retval = "({0})";
        String className = getClass().getName();
        className = className.substring(className.lastIndexOf(".") + 1, className.length());
        return MessageFormat.format(retval, new Object[] {className});
    }

    public String toString() {
        String retval = "({0} : {1})";
        String className = getClass().getName();
        className = className.substring(className.lastIndexOf(".") + 1, className.length());
        return MessageFormat.format(retval, new Object[] {className, getName()});
    }


    /**
     * Does nothing by default; CheckConstraint overrides it to copy its condition.
     */
    public void update(Constraint c) {
    }
}
