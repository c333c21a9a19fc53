package com.selneren.installer.seed.data;

import java.sql.Types;
import java.util.Arrays;

/**
 * LongVarBinaryType is the wrapper class for a java.sql.Types.LONGVARBINARY.
 * 
 */
public class LongVarBinaryType extends DataType {
  /**
   * Constructor.
   * 
   * @param data
   *          binary data.
   */
  public LongVarBinaryType(byte[] data) {
    type = Types.LONGVARBINARY;
    // Null data is allowed. toString, equals and hashCode all accept it.
    this.data = data;
  }

  /**
   * Override toString.
   * 
   * @return String representation of data; empty if there is no data.
   */
  @Override
  public String toString() {
    // Decodes the bytes with the platform default charset, so output can vary between machines.
    return data == null ? "" : new String((byte[]) data);
  }

  /**
   * Override equals.
   * 
   * @param o
   *          DataType to compare against.
   * @return true if all members of the arrays are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof LongVarBinaryType) {
      // Any LongVarBinaryType subclass, BlobType included, matches on byte content.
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
    return Arrays.hashCode((byte[]) data);
  }

  /**
   * shortcut method to bypass autoboxing.
   * 
   * @param byteData
   *          byte array to compare
   * @return true if the entire array is equal.
   */
  public boolean isEqual(byte[] byteData) {
    // Arrays.equals treats two null arrays as equal, and null as unequal to any array.
    return Arrays.equals((byte[]) data, byteData);
  }
}
