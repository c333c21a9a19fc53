package com.selneren.installer.seed.data;

import java.sql.Types;

/**
 * NullType represents a Null data type.
 * 
 */
public class NullType extends DataType {
    /**
     * Constructor.
     */
    public NullType() {
        type = Types.NULL;
        // Every NullType carries null data, so all NullType instances are interchangeable.
        data = null;
    }

    /**
     * Override toString.
     * 
     * @return String representation of data; will always be an empty string.
     */
    @Override
    public String toString() {
        return "";
    }

    /**
     * Override equals to confirm.
     * 
     * @param o
     *            object that needs to implement NullType
     * @return true if it is a NullType
     */
    @Override
    public boolean equals(Object o) {
        // Only another NullType is equal. Other types whose data is null are not.
        return o instanceof NullType;
    }

    /**
     * hashcode must return zero.
     * 
     * @return 0
     */
    @Override
    public int hashCode() {
        // All NullTypes are equal, so a constant hash keeps the equals and hashCode contract.
        return 0;
    }
}
