/*
 * Orders ColumnStructure objects by column name alone, ignoring their sequence, and hands out one
 * lazily created shared instance.
 */
package com.selneren.installer.seed;

import java.util.Comparator;

public class AlphabeticColumnNameComparator implements Comparator<Object> {

    private static AlphabeticColumnNameComparator instance = null;

    public static AlphabeticColumnNameComparator getInstance() {
        if (instance == null) {
            instance = new AlphabeticColumnNameComparator();
        }
        return instance;
    }

    /**
     * Any argument that is not a ColumnStructure throws ClassCastException, and a null argument
     * throws NullPointerException from getClass. Names compare with String.compareTo, so the order
     * is case-sensitive and every uppercase letter sorts before every lowercase one.
     */
    public int compare(Object o1, Object o2) {
        if (!(o1 instanceof ColumnStructure)) {
            throw new ClassCastException(o1.getClass() + " is not an instance of ColumnStructure");
        }
        ColumnStructure cs1 = (ColumnStructure) o1;
        if (!(o2 instanceof ColumnStructure)) {
            throw new ClassCastException(o2.getClass() + " is not an instance of ColumnStructure");
        }
        ColumnStructure cs2 = (ColumnStructure) o2;
        return cs1.getName().compareTo(cs2.getName());
    }
}
