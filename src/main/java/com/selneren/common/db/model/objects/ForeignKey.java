/*
 * Foreign-key constraint, created by Constraint.createConstraint for type code r.
 */
package com.selneren.common.db.model.objects;

public class ForeignKey extends Constraint {
    public static final String TYPE = "r";

    public ForeignKey(String name) {
        super(name);
    }

    protected String getType() {
        return TYPE;
    }
}
