package com.selneren.common.db.model.patch;

/**
 * A patch that changed one element of a database object from an old value to a new value.
 */
public class ModifyPatch extends Patch {
    private String element;
    private Object oldValue;
    private Object newValue;

    public ModifyPatch(String id, String fingerprint, String element, Object oldValue, Object newValue) {
        super(id, fingerprint);
        this.element = element;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getElement() {
        return element;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
