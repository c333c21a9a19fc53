package com.selneren.common.db.model.patch;

/**
 * A change that a patch script made to a database object. The object state is the fingerprint
 * of the object the patch left behind (or found, for a drop).
 */
public abstract class Patch {
    private String id;
    private String objectState;

    protected Patch(String id, String objectState) {
        this.id = id;
        this.objectState = objectState;
    }

    public String getId() {
        return id;
    }

    public String fingerprint() {
        return objectState;
    }
}
