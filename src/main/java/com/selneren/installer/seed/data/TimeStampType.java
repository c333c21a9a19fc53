package com.selneren.installer.seed.data;

import java.sql.Types;
import java.util.Date;

/**
 * TimeStampType is the wrapper class for a java.sql.Types.TIMESTAMP.
 * 
 */
public class TimeStampType extends DataType {
    /**
     * Constructor.
     * 
     * @param data
     *            Date contained in the timestamp.
     */
    public TimeStampType(Date data) {
        type = Types.TIMESTAMP;
        this.data = data;
    }

    /**
     * Override toString.
     * 
     * @return String representation of data; empty if there is no data.
     */
    @Override
    public String toString() {
        return data == null ? "" : data.toString();
    }

    /**
     * override equals.
     * 
     * @param o
     *            object to check equality
     * @return true if equal
     */
    @Override
    public boolean equals(Object o) {
        // Equal when both hold null, or when data.equals accepts the other value.
        if (o instanceof TimeStampType) {
            if (data == null) {
                return ((DataType) o).getData() == null;
            } else {
                return data.equals(((DataType) o).getData());
            }
        } else {
            return false;
        }
    }

    /**
     * @return hashCode of data, 0 if there is no data.
     */
    @Override
    public int hashCode() {
        // Null data hashes to 0, matching equals, where two null-data values are equal.
        return data == null ? 0 : data.hashCode();
    }
}
