package com.selneren.installer.envdependency;

/**
 *  The interface defines the basic methods for any Relation class. The relation
 * can be "AND", "OR" or "IF". All these relations "AND", "OR", "IF" have both
 * boolean values and a list of children. The list of children is a common
 * container for any relations which can have one, two, three or some
 * environment elements as children.
 */
public interface Relation {

  /**
   * Evaluates all the children elements of a relation (AND, OR, IF) and verify
   * the relation.
   * 
   * @return true if the environment element value meet all relations.
   */
  public boolean verify();

  /**
   * Compares two boolean values according to this relation.
   * 
   * @param a the first value.
   * @param b the second value.
   * @return the result of the comparison.
   */
  public boolean compare(boolean a, boolean b);

  /**
   * Returns relation's value.
   * 
   * @return true or false depending on the relation value ("AND", "OR" or "IF")
   */
  public boolean seed();

  /**
   * Stops with false if the value of relation is false; Otherwise, return the
   * current verify value.
   * 
   * @param value the current value.
   * @return the current verify value.
   */
  public boolean stop(boolean value);

  /**
   * Returns type information: "AND" or "OR" or "IF".
   * 
   * @return type information: "AND" or "OR" or "IF".
   */
  public String getType();

}
