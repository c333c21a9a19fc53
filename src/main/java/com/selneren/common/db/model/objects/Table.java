/*
 * Models a table as a named holder of columns, kept in a TreeMap keyed by column name. It is
 * created on the first addColumn, so columnIterator yields columns sorted by name. fingerprint
 * renders the table name only.
 */
package com.selneren.common.db.model.objects;

import com.selneren.common.db.model.compare.Visitable;
import com.selneren.common.db.model.compare.Visitor;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Table extends DbObject implements Visitable {
    private Map columns;

    public Table(String name) {
        super(name);
    }

    /**
     * Copies the name and patch history only; the copy starts with no columns.
     */
    public Table(Table t) {
        super(t);
    }
    
    public String fingerprint() {
        String retval = "({0})";
        return MessageFormat.format(retval, new Object[] {getName()});
    }
    
    public boolean hasColumns() {
        return columns != null && !columns.isEmpty();
    }

    public void addColumn(Column column) {
        if (columns == null) {
            columns = new TreeMap();
        }
        columns.put(column.getName(), column);
    }
    
    public Iterator columnIterator() {
        return (columns != null) ? columns.values().iterator() : getEmptyIterator();
    }
    
    public Column getColumn(Column c) {
        return columns != null ? (Column) columns.get(c.getName()) : null;
    }

    /**
     * The map exists only after addColumn, so calling this first throws NullPointerException.
     */
    public void removeColumn(Column column) {
        columns.remove(column.getName());
    }
    
    public void accept(Visitor v) {
        v.visit(this);
    }    
    
}
