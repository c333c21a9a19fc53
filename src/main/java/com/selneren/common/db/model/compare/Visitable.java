package com.selneren.common.db.model.compare;

/**
 * Interface that when implemented allows for a Visitor object to visit the
 * components and execute methods on that object.
 */
public interface Visitable {

    /**
     * Method called in order to begin a visitation of this object.
     * 
     * @param visitor
     *            the visitor object which contains methods which should be
     *            applied against this object.
     */
    public void accept(Visitor visitor);

}
