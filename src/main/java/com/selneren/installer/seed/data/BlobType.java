package com.selneren.installer.seed.data;

import java.sql.Types;
import java.util.Arrays;

/**
 * Extends LongVarBinaryType.
 * 
 */
public class BlobType extends LongVarBinaryType {

    /**
     * Constructor.
     * 
     * @param data
     *            binary data.
     */
    public BlobType(byte[] data) {
        super(data);
        // Overrides the LONGVARBINARY type that the superclass constructor set.
        type = Types.BLOB;
    }

    /**
     * Override equals.
     * 
     * @param o
     *            DataType to compare against.
     * @return true if equal using shortcut method.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BlobType) {
            // Equality is by byte content. It matches only other BlobType instances.
            return isEqual((byte[]) ((DataType) o).getData());
        } else {
            return false;
        }
    }

    /**
     * @return the data's content-based hashCode.
     */
    @Override
    public int hashCode() {
        // Matches Arrays.equals: equal contents give equal hashes, and null data gives 0.
        return Arrays.hashCode((byte[]) data);
    }
}
