/*
 * Unique constraint, created by Constraint.createConstraint for type code u.
 */
package com.selneren.common.db.model.objects;

public class UniqueConstraint extends Constraint {
    public static final String TYPE = "u";
    
    public UniqueConstraint(String name) {
        super(name);
    }

    protected String getType() {
        return TYPE;
    }

}
