/*
 * Models a table column with its type, length, default value and nullability. It also keeps
 * per-column constraints and indexes in lazily created maps keyed by object name, so the iterators
 * yield them sorted by name. fingerprint, and toString through it, combine the name with the four
 * scalar attributes. update copies those attributes from a newer Column. The constraint and index
 * maps take no part in fingerprint, update or the copy constructor.
 */
package com.selneren.common.db.model.objects;

import com.selneren.common.db.model.compare.Visitable;
import com.selneren.common.db.model.compare.Visitor;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Column extends DbObject implements Visitable {
    /**
     * Each of these four constants equals the name of a field below, so it can be passed to
     * DbObject.getElement to read that field by reflection.
     */
    public static final String TYPE = "type";
    public static final String LENGTH = "length";
    public static final String DEFAULTVALUE = "defaultValue";
    public static final String NULLABLE = "isNullable";

    String type;
    String length;
    String defaultValue;
    Boolean isNullable;

    /**
     * Both maps stay null until the first add, and the has and iterator methods treat null as
     * empty. A second object with the same name replaces the first.
     */
    private Map constraints;
    private Map indexes;

    public Column(String name, String dataType, String length, String dataDefault, String nullable) {
        super(name);
        this.type = dataType;
        this.length = length;
        this.defaultValue = dataDefault;
        // Boolean.valueOf is true only for "true" in any letter case; null or any other text
        // yields false.
        this.isNullable = Boolean.valueOf(nullable);
    }

    /**
     * Copies the name and patch list (through DbObject) and the four scalar fields; constraints
     * and indexes are not copied.
     */
    public Column(Column c) {
        super(c);
        this.type = c.type;
        this.length = c.length;
        this.defaultValue = c.defaultValue;
        this.isNullable = c.isNullable;
    }

    //@see com.selneren.common.db.model.objects.DbObject#fingerprint()
    public String fingerprint() {
        // Null attributes are rendered as the text null; the Boolean is rendered as true or false.
        String retval = "({0} : type {1} : length {2} : defaultValue {3} : notNull {4})";
        return MessageFormat.format(retval, new Object[] {getName(), getType(), getLength(), getDefaultValue(), isNullable()});
    }

    public boolean hasConstraints() {
        return constraints != null && !constraints.isEmpty();
    }

    public void addConstraint(Constraint c) {
        if (constraints == null) {
            constraints = new TreeMap();
        }
        constraints.put(c.getName(), c);
    }

    public Iterator constraintIterator() {
        return constraints != null ? constraints.values().iterator() : getEmptyIterator();
    }

    public Constraint getConstraint(Constraint c) {
        return constraints != null ? (Constraint) constraints.get(c.getName()) : null;
    }

    /**
     * The map exists only after an addConstraint call, so calling this first throws
     * NullPointerException.
     */
    public void removeConstraint(Constraint c) {
        constraints.remove(c.getName());
    }

    public boolean hasIndexes() {
        return indexes != null && !indexes.isEmpty();
    }

    public void addIndex(Index i) {
        if (indexes == null) {
            indexes = new TreeMap();
        }
        indexes.put(i.getName(), i);
    }

    public Iterator indexIterator() {
        return indexes != null ? indexes.values().iterator() : getEmptyIterator();
    }

    public Index getIndex(Index i) {
        return indexes != null ? (Index) indexes.get(i.getName()) : null;
    }

    /**
     * Same precondition as removeConstraint: indexes must have been created by addIndex.
     */
    public void removeIndex(Index i) {
        indexes.remove(i.getName());
    }

    public String getType() {
        return type;
    }

    public String getLength() {
        return length;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Boolean isNullable() {
        return isNullable;
    }

    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    /**
     * Name, patch history, constraints and indexes stay as they were; only the scalar attributes
     * are replaced.
     */
    public void update(Column newObject) {
        this.type = newObject.type;
        this.length = newObject.length;
        this.defaultValue = newObject.defaultValue;
        this.isNullable = newObject.isNullable;
    }

    public String toString() {
        return fingerprint();
    }

}
