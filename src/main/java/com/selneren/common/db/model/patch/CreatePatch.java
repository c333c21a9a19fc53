package com.selneren.common.db.model.patch;

/**
 * A patch that created a database object.
 */
public class CreatePatch extends Patch {

    public CreatePatch(String patchId, String fingerprint) {
        super(patchId, fingerprint);
    }
}
