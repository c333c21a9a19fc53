package com.selneren.common.db.model.compare;

import com.selneren.common.db.model.objects.Column;
import com.selneren.common.db.model.objects.Constraint;
import com.selneren.common.db.model.objects.Index;
import com.selneren.common.db.model.objects.Schema;
import com.selneren.common.db.model.objects.Sequence;
import com.selneren.common.db.model.objects.Synonym;
import com.selneren.common.db.model.objects.Table;

/**
 * Visitor definition which provides a handy interface which can be used in
 * programming functionality through a visitable hierarchy.
 * 
 */
public interface Visitor {

    /**
     * Method to perform actions on Schema objects.
     * 
     * @param schema
     *            schema which is being visited. If any cascading behavior is
     *            required, this method should call accept(this) on Table
     *            objects in the schema.
     */
    public void visit(Schema schema);

    /**
     * Method to perform actions on Table objects.
     * 
     * @param table
     *            table which is being visited. If any cascading behavior is
     *            required, this method should call accept(this) on Column
     *            objects in the table.
     */
    public void visit(Table table);

    /**
     * Method to perform actions on Sequence objects.
     * 
     * @param sequence
     *            sequence which is being visited. If any cascading behavior is
     *            required, this method should call accept(this) on child
     *            objects of the sequence.
     */
    public void visit(Sequence sequence);

    /**
     * Method to perform actions on Column objects.
     * 
     * @param column
     *            column which is being visited. If any cascading behavior is
     *            required, this method should call accept(this) on child
     *            objects of the column.
     */
    public void visit(Column column);

    /**
     * Method to perform actions on Synonym objects.
     * 
     * @param synonym
     *            synonym which is being visited. If any cascading behavior is
     *            required, this method should call accept(this) on child
     *            objects of the synonym.
     */
    public void visit(Synonym synonym);

    /**
     * Method to perform actions on Constraint objects.
     * 
     * @param constraint
     *            constraint which is being visited. If any cascading behavior
     *            is required, this method should call accept(this) on child
     *            objects of the constraint.
     */
    public void visit(Constraint constraint);

    /**
     * Method to perform actions on Index objects.
     * 
     * @param index
     *            index which is being visited. If any cascading behavior is
     *            required, this method should call accept(this) on child
     *            objects of the index.
     */
    public void visit(Index index);

    /**
     * Retrieve the final result of a visitation sequence.
     * 
     * @return the result of a visitation sequence.
     */
    public Schema getResult();

    /**
     * Verifies the results of a visitation sequence.
     * 
     * @return true if the visitation sequence was successful.
     */
    public boolean verify();

}
