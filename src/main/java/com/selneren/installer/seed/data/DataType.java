package com.selneren.installer.seed.data;

/**
 * DataType is a superclass representing a generic SQL Type.
 * 
 */
public abstract class DataType {
    /**
     * Type's java.sql.Types representation.
     */
    protected int type;

    /**
     * The wrapped data value.
     */
    protected Object data;

    /**
     * Implement toString.
     * 
     * @return string representation
     */
    @Override
    public abstract String toString();

    /**
     * Implement equals.
     * 
     * @param o
     *            object to compare against
     * @return true if equal
     */
    @Override
    public abstract boolean equals(Object o);

    /**
     * Implement hashCode.
     * 
     * @return hashCode.
     */
    @Override
    public abstract int hashCode();

    /**
     * Gets the Type's Types value.
     * 
     * @return value of field type.
     */
    public int getType() {
        // Holds a java.sql.Types constant. Each subclass constructor sets it.
        return type;
    }

    /**
     * Gets the data item. Used when implementing compare.
     * 
     * @return data item.
     */
    public Object getData() {
        // Returns the wrapped object itself. For byte arrays, changes made by the caller alter
        // this value and its hashCode.
        return data;
    }
}
