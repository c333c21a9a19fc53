/*
 * Models a synonym as a name pointing at a table name. fingerprint renders it as name -> table,
 * and update retargets it.
 */
package com.selneren.common.db.model.objects;

import com.selneren.common.db.model.compare.Visitable;
import com.selneren.common.db.model.compare.Visitor;

import java.text.MessageFormat;

public class Synonym extends DbObject implements Visitable {
    /**
     * Equals the field name table, so DbObject.getElement(TABLE_NAME) reads the target.
     */
    public static final String TABLE_NAME = "table";

    String table;
    
    public Synonym(String name, String tableName) {
        super(name);
        this.table = tableName;
    }
    
    public Synonym(Synonym s) {
        super(s);
        this.table = s.table;
    }
    
    public String fingerprint() {
        String retval = "({0} : table -> {1})";
        return MessageFormat.format(retval, new Object[] {getName(), getTable()});
    }

    public String getTable() {
        return table;
    }
    
    public void accept(Visitor v) {
        v.visit(this);
    }
    
    public void update(Synonym s) {
        this.table = s.table;
    }

}
