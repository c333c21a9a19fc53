package com.selneren.installer.seed.data;

import java.sql.Types;

/**
 * DoubleType is the wrapper class for double values, typed as java.sql.Types.NUMERIC.
 * 
 */
public class DoubleType extends DataType {
  /**
   * Constructor.
   * 
   * @param data
   *          data contained in Double.
   */
  public DoubleType(double data) {
    type = Types.NUMERIC;
    // data is never null here, so toString, equals and hashCode do not check for null.
    this.data = new Double(data);
  }

  /**
   * Get the data representation.
   * 
   * @return data
   */
  @Override
  public Object getData() {
    return data;
  }

  /**
   * Override toString.
   * 
   * @return String representation of data.
   */
  @Override
  public String toString() {
    return data.toString();
  }

  /**
   * equals shortcut to reduce autoboxing.
   * 
   * @param d
   *          double to compare
   * @return true if equal.
   */
  public boolean equals(double d) {
    // Uses primitive ==, so NaN never equals itself and 0.0 equals -0.0.
    return ((Double) data).doubleValue() == d;
  }

  /**
   * Override equals.
   * 
   * @param o
   *          object to check equality
   * @return true if equal
   */
  @Override
  public boolean equals(Object o) {
    // Double.equals compares bit patterns: NaN equals NaN, while 0.0 and -0.0 differ.
    return (o instanceof DoubleType && ((DataType) o).getData().equals(data));
  }

  /**
   * @return hashCode of data.
   */
  @Override
  public int hashCode() {
    return data.hashCode();
  }
}
