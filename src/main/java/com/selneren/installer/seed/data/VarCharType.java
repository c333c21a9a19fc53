package com.selneren.installer.seed.data;

import com.selneren.installer.seed.SeedDataRuntimeException;

import java.io.UnsupportedEncodingException;
import java.sql.Types;

/**
 * VarCharType is the wrapper class for a java.sql.Types.VARCHAR.
 * 
 */
public class VarCharType extends DataType {
  /**
   * Encoding for converting string from DB to the required Encoding.
   */
  private String encoding;

  /**
   * Constructor.
   * 
   * @param data
   *          String contained in VarChar.
   */
  public VarCharType(String data) {
    type = Types.VARCHAR;
    this.data = data;
  }

  /**
   * Constructor.
   * 
   * @param data  - String contained in Varchar.
   * @param encoding - The encoding that this String is from.
   */
  public VarCharType(String data, String encoding) {
    type = Types.VARCHAR;
    this.data = data;
    // The encoding is used only by toString. An unsupported name fails there, not here.
    this.encoding = encoding;
  }

  /**
   * Override toString.
   * 
   * @return String representation of data; empty if there is no data.
   */
  @Override
  public String toString() {
    String result = (data == null ? "" : (String) data);
     
    if (encoding == null) {
      return result;
    } else {
      try {
        // Encodes and decodes in the same charset, so unmappable characters become its
        // replacement. Example: with US-ASCII, "é" becomes "?".
        return new String(result.getBytes(encoding), encoding);
      } catch (UnsupportedEncodingException ex) {
        // toString cannot throw checked exceptions, so the failure is wrapped in an unchecked
        // exception.
        throw new SeedDataRuntimeException("Encoding passed into this VarCharType is not supported.", ex);
      }
    }
  }

  /**
   * override equals.
   * 
   * @param o
   *          object to check equality
   * @return true if equal
   */
  @Override
  public boolean equals(Object o) {
    // Ignores encoding, so two values can be equal even when their toString results differ.
    if (o instanceof VarCharType) {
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
