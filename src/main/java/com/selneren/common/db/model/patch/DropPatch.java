package com.selneren.common.db.model.patch;

/**
 * A patch that dropped a database object.
 */
public class DropPatch extends Patch {

    public DropPatch(String patchId, String fingerprint) {
        super(patchId, fingerprint);
    }
}
