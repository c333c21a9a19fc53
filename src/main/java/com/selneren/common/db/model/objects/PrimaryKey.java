/*
 * Primary-key constraint, created by Constraint.createConstraint for type code p.
 */
package com.selneren.common.db.model.objects;

public class PrimaryKey extends Constraint {
    public static final String TYPE = "p";

    public PrimaryKey(String name) {
        super(name);
    }

    protected String getType() {
        return TYPE;
    }

}
