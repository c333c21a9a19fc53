package com.selneren.common.db.model.compare;

import com.selneren.common.db.model.objects.CheckConstraint;
import com.selneren.common.db.model.objects.Column;
import com.selneren.common.db.model.objects.Constraint;
import com.selneren.common.db.model.objects.Index;
import com.selneren.common.db.model.objects.Schema;
import com.selneren.common.db.model.objects.Sequence;
import com.selneren.common.db.model.objects.Synonym;
import com.selneren.common.db.model.objects.Table;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.ObjectUtil;

import java.util.Iterator;

/**
 * Reverse visitor which can be used to verify if a supplied Schema object
 * is a subset of a Visitable.
 */
public class SchemaSubsetVisitor implements Visitor {

    /**
     * dbSchema is consumed while visiting. Every matched object is removed from it, so after
     * visit(Schema) it holds only what the expected schema did not account for.
     */
    private Schema dbSchema;
    /**
     * dbTable and dbColumn carry the current parent between nested visits. visit(Column) reads
     * dbTable set by visit(Table), and visit(Index) and visit(Constraint) read dbColumn set by
     * visit(Column), so these visits must be reached through their parent's visit.
     */
    private Table dbTable;
    private Column dbColumn;

    /**
     * Starts true and is only cleared by failVisit. Nothing in this class sets it back, so one
     * instance serves one comparison.
     */
    boolean result = true;

    private static final Log log = Logging.getLog(SchemaSubsetVisitor.class);

    /**
     * Constructor for the subset visitor in order to supply the source of
     * truth Schema object that will be blessed as the final result of the
     * compare.
     * 
     * @param dbSchema
     *            schema derived from an RDBMS.
     */
    public SchemaSubsetVisitor(Schema dbSchema) {
        // The supplied schema is modified in place by the visits, not copied here.
        this.dbSchema = dbSchema;
    }

    /**
     * Method to perform actions on Schema objects.
     * 
     * @param xmlSchema
     *            schema to compare with instance.
     */
    public void visit(Schema xmlSchema) {

        // Expected objects marked dropped are not required to exist in the database.
        if (xmlSchema.hasTables()) {
            Iterator visitTables = xmlSchema.tableIterator();
            while (visitTables.hasNext()) {
                Table xmlTable = (Table) visitTables.next();
                if (!xmlTable.isDropped()) {
                    xmlTable.accept(this);
                }
            }
        }
        // This runs after every expected table was visited and removed on a match, so only
        // unmatched tables remain. They are warnings only and never fail the visit, which is what
        // makes this a subset check.
        Iterator i = dbSchema.tableIterator();
        while (i.hasNext()) {
            Table x = (Table) i.next();
            if (!x.isDropped()) {
                log.warn("UNEXPECTED: Table [" + x.getName()
                        + "] exists in database schema.");
            }

        }

        if (xmlSchema.hasSequences()) {
            Iterator visitSequences = xmlSchema.sequenceIterator();
            while (visitSequences.hasNext()) {
                Sequence xmlSequence = (Sequence) visitSequences.next();
                if (!xmlSequence.isDropped()) {
                    xmlSequence.accept(this);
                }
            }
        }
        // As with tables, only sequences left unmatched by the loop above are reported, without
        // failing.
        Iterator i1 = dbSchema.sequenceIterator();
        while (i1.hasNext()) {
            Sequence x = (Sequence) i1.next();
            if (!x.isDropped()) {
                log.warn("UNEXPECTED: Sequence [" + x
                        + "] exists in database schema.");
            }
        }

        if (xmlSchema.hasSynonyms()) {
            Iterator visitSynonyms = xmlSchema.synonymIterator();
            while (visitSynonyms.hasNext()) {
                Synonym xmlSynonym = (Synonym) visitSynonyms.next();
                if (!xmlSynonym.isDropped()) {
                    xmlSynonym.accept(this);
                }
            }
        }
        // Leftover synonyms are reported the same way, without failing.
        Iterator i2 = dbSchema.synonymIterator();
        while (i2.hasNext()) {
            Synonym x = (Synonym) i2.next();
            if (!x.isDropped()) {
                log.warn("UNEXPECTED: Synonym [" + x.getName()
                        + "] exists in database schema");
            }
        }
    }

    /**
     * Method to perform actions on Table objects.
     * 
     * @param xmlTable
     *            table to compare with instance.
     */
    public void visit(Table xmlTable) {
        // Kept in the field so the column visits below compare against this table.
        dbTable = dbSchema.getTable(xmlTable);
        if (dbTable == null) {
            log.error("Table [" + xmlTable.getName()
                    + "] missing from database schema.");
            failVisit();
        } else {
            if (xmlTable.hasColumns()) {
                Iterator visitColumns = xmlTable.columnIterator();
                while (visitColumns.hasNext()) {
                    Column xmlColumn = (Column) visitColumns.next();
                    if (!xmlColumn.isDropped()) {
                        xmlColumn.accept(this);
                    }
                }
            }
            // Matched columns were removed during the loop above, so anything listed here is extra
            // in the database. The table itself is removed afterwards so the schema-level leftover
            // report skips it.
            if (dbTable.hasColumns()) {
                log.warn("UNEXPECTED: The following columns exist on table ["
                        + dbTable.getName() + "] in database schema.");

                Iterator i = dbTable.columnIterator();
                while (i.hasNext()) {
                    Column x = (Column) i.next();
                    if (!x.isDropped()) {
                        log.warn("-- " + x);
                    }
                }
            }

            // Remove what we are done with...
            dbSchema.removeTable(dbTable);
        }
    }

    /**
     * Method to perform actions on Sequence objects.
     * 
     * @param xmlSequence
     *            sequence to compare with instance.
     */
    public void visit(Sequence xmlSequence) {
        Sequence dbSequence = dbSchema.getSequence(xmlSequence);
        if (dbSequence == null) {
            log.error("Sequence [" + xmlSequence.getName()
                    + "] missing from database schema.");
            failVisit();
        } else {
            // A differing minimum value only warns, while a differing maximum or increment fails
            // the visit.
            if (!areEqual(xmlSequence.getMinValue(), dbSequence.getMinValue())) {
                log.warn("UNEXPECTED: Sequence [" + xmlSequence.getName()
                        + "] min value is different in schema.");
            }
            if (!areEqual(xmlSequence.getMaxValue(), dbSequence.getMaxValue())
                    || !areEqual(xmlSequence.getIncrement(), dbSequence
                            .getIncrement())) {
                log.error("Sequence [" + dbSequence.getName()
                        + "] attributes are different between schemas.");
                log.error("-- Expected sequence [" + xmlSequence + "]");
                log.error("-- Database sequence [" + dbSequence + "]");
                failVisit();
            }
            // Removing the match keeps it out of the leftover report in visit(Schema).
            dbSchema.removeSequence(dbSequence);
        }
    }

    /**
     * Method to perform actions on Column objects.
     * 
     * @param xmlColumn
     *            column to compare with instance.
     */
    public void visit(Column xmlColumn) {
        // Relies on dbTable being non-null; visit(Table) only visits columns when it found the
        // database table.
        dbColumn = dbTable.getColumn(xmlColumn);
        if (dbColumn == null) {
            log.error("Column [" + xmlColumn.getName()
                    + "] missing from table [" + dbTable.getName() + "].");
            failVisit();
        } else {
            if (xmlColumn.hasIndexes()) {
                Iterator visitIndexes = xmlColumn.indexIterator();
                while (visitIndexes.hasNext()) {
                    Index xmlIndex = (Index) visitIndexes.next();
                    if (!xmlIndex.isDropped()) {
                        xmlIndex.accept(this);
                    }
                }
            }

            // Verify there are no unaccounted for indexes
            if (dbColumn.hasIndexes()) {
                // Indexes matched above were removed, so what remains is unaccounted for. Entries
                // whose wasCreated() is true are left out of the listing, and nothing here fails
                // the visit.
                log.warn("UNEXPECTED: The following indexes exist on column ["
                        + dbColumn.getName() + "] on table ["
                        + dbTable.getName() + "] in database schema.");
                Iterator i = dbColumn.indexIterator();
                while (i.hasNext()) {
                    Index x = (Index) i.next();
                    if (!x.wasCreated()) {
                        log.warn("-- " + x);
                    }
                }
            }

            if (xmlColumn.hasConstraints()) {
                Iterator visitConstraints = xmlColumn.constraintIterator();
                while (visitConstraints.hasNext()) {
                    Constraint xmlConstraint = (Constraint) visitConstraints
                            .next();
                    if (!xmlConstraint.isDropped()) {
                        xmlConstraint.accept(this);
                    }
                }
            }

            // Verify there are no unaccounted for constraints
            if (dbColumn.hasConstraints()) {
                log.warn("UNEXPECTED: The following constraints exist on column ["
                        + dbColumn.getName()
                        + "] on table ["
                        + dbTable.getName() + "] in database schema.");
                Iterator i = dbColumn.constraintIterator();
                while (i.hasNext()) {
                    Constraint x = (Constraint) i.next();
                    if (!x.wasCreated()) {
                        log.warn("-- " + x);
                    }
                }
            }
            // Nullability, length, type and default value must all match, or the visit fails.
            if (!areEqual(xmlColumn.isNullable(), dbColumn.isNullable())
                    || !areEqual(xmlColumn.getLength(), dbColumn.getLength())
                    || !areEqual(xmlColumn.getType(), dbColumn.getType())
                    || !areEqual(xmlColumn.getDefaultValue(), dbColumn
                            .getDefaultValue())) {
                log.error("Column [" + xmlColumn.getName()
                        + "] attributes are different for table ["
                        + dbTable.getName() + "] between schemas.");
                log.error("-- Expected column: [" + xmlColumn + "]");
                log.error("-- Database column: [" + dbColumn + "]");
                failVisit();
            }
            // Removed after its indexes and constraints were handled, so the leftover report in
            // visit(Table) lists only unmatched columns.
            dbTable.removeColumn(dbColumn);
        }
    }

    /**
     * Method to perform actions on Synonym objects.
     * 
     * @param xmlSynonym
     *            synonym to compare with instance.
     */
    public void visit(Synonym xmlSynonym) {
        Synonym dbSynonym = dbSchema.getSynonym(xmlSynonym);
        if (dbSynonym == null) {
            log.error("Synonym [" + xmlSynonym.getName()
                    + "] missing from schema for table ["
                    + xmlSynonym.getTable() + "].");
            failVisit();
        } else {
            // A synonym found by name must also point at the same table.
            if (!dbSynonym.getTable().equals(xmlSynonym.getTable())) {
                log
                        .error("Synonym ["
                                + xmlSynonym.getName()
                                + "] is not mapped to expected table in schema.");
                failVisit();
            }
            dbSchema.removeSynonym(dbSynonym);
        }
    }

    /**
     * Method to perform actions on Index objects.
     * 
     * @param xmlIndex
     *            index to compare with instance.
     */
    public void visit(Index xmlIndex) {
        // A lookup by the expected index comes first. Otherwise the first remaining index on the
        // column with the same descending flag is taken. Because matches are removed below, two
        // unnamed expected indexes with the same flag pair with two different database indexes
        // rather than both with the first.
        Index dbIndex = dbColumn.getIndex(xmlIndex) == null ? lookupAnonymousIndex(
                dbColumn, xmlIndex)
                : dbColumn.getIndex(xmlIndex);

        if (dbIndex == null) {
            log.error("Index [" + xmlIndex + "] is missing from schema for column ["
                    + dbColumn.getName() + "] on table [" + dbTable.getName()
                    + "].");
            failVisit();
        } else {
            if (!areEqual(xmlIndex.isDescending(), dbIndex.isDescending())) {
                log.error("Index [" + dbIndex + "] is not the expected [" + xmlIndex
                        + "] on column [" + dbColumn.getName() + "] for table ["
                        + dbTable.getName() + "] in schema.");
                failVisit();
            }
            dbColumn.removeIndex(dbIndex);
        }
    }

    /**
     * Looks up anonymous index objects in the database schema.
     * 
     * @param dbColumn
     *            column to perform lookup on.
     * @param xmlIndex
     *            index to compare with objects on the column.
     * @return index value found in database schema (may be null).
     */
    protected Index lookupAnonymousIndex(Column dbColumn, Index xmlIndex) {
        Index retval = null;
        // The first qualifying index in iterator order wins, so the pairing depends on that order.
        Iterator i = dbColumn.indexIterator();
        while (i.hasNext()) {
            // Elements that are not Index objects raise ClassCastException and are skipped.
            try {
                Index temp = (Index) i.next();

                if (areEqual(xmlIndex.isDescending(), temp.isDescending())) {
                    log.warn("ATTENTION: Verifying requested index ["
                            + xmlIndex.getName() + "] on column ["
                            + dbColumn.getName() + "] in table ["
                            + dbTable.getName() + "] with [" + temp.getName()
                            + "].");
                    retval = temp;
                    break;
                }
            } catch (ClassCastException cce) {
                // ignore it
            }
        }
        return retval;
    }

    /**
     * Method to perform actions on Constraint objects.
     * 
     * @param xmlConstraint
     *            constraint to compare with instance.
     */
    public void visit(Constraint xmlConstraint) {
        // Same fallback as for indexes: a lookup by the expected constraint first, then the first
        // remaining constraint of the same class (and, for check constraints, the same search
        // condition).
        Constraint dbConstraint = dbColumn.getConstraint(xmlConstraint) == null ? lookupAnonymousConstraint(
                dbColumn, xmlConstraint)
                : dbColumn.getConstraint(xmlConstraint);

        if (dbConstraint == null) {
            log.error("Constraint [" + xmlConstraint
                    + "] is missing from schema for column ["
                    + dbColumn.getName() + "] on table [" + dbTable.getName()
                    + "].");
            failVisit();
        } else {
            // The classes must be identical, not merely related. The cast of dbConstraint is only
            // reached when the classes are equal, because || evaluates the second operand only
            // when the first is false.
            if (!dbConstraint.getClass().equals(xmlConstraint.getClass())
                    || (xmlConstraint instanceof CheckConstraint && !areEqual(
                            ((CheckConstraint) xmlConstraint)
                                    .getSearchCondition(),
                            ((CheckConstraint) dbConstraint).getSearchCondition()))) {
                log.error("Constraint [" + dbConstraint
                        + "] is not the expected [" + xmlConstraint
                        + "] on column [" + dbColumn.getName()
                        + "] for table [" + dbTable.getName() + "] in schema.");
                failVisit();
            }
            dbColumn.removeConstraint(dbConstraint);
        }
    }

    /**
     * Looks up anonymous constraint objects in the database schema.
     * 
     * @param dbColumn
     *            column to perform lookup on.
     * @param xmlConstraint
     *            constraint to compare with objects on the column.
     * @return constraint value found in database schema (may be null).
     */
    protected Constraint lookupAnonymousConstraint(Column dbColumn,
            Constraint xmlConstraint) {
        Constraint retval = null;
        // Decided once, since only check constraints need their search condition compared.
        boolean checkConstraintCheck = xmlConstraint instanceof CheckConstraint;

        Iterator i = dbColumn.constraintIterator();
        while (i.hasNext()) {
            try {
                Constraint temp = (Constraint) i.next();
                // For check constraints, one with a different search condition is passed over
                // rather than paired, so a later one on the same column can still match.
                if (temp.getClass().equals(xmlConstraint.getClass())) {
                    if (checkConstraintCheck) {
                        CheckConstraint check1 = (CheckConstraint) xmlConstraint;
                        CheckConstraint check2 = (CheckConstraint) temp;
                        if (!areEqual(check1.getSearchCondition(),
                                check2.getSearchCondition())) {
                            continue;
                        }
                    }
                    log.warn("ATTENTION: Verifying requested constraint ["
                            + xmlConstraint.getName() + "] on column ["
                            + dbColumn.getName() + "] in table ["
                            + dbTable.getName() + "] with [" + temp.getName()
                            + "].");
                    retval = temp;
                    break;
                }
            } catch (ClassCastException cce) {
                // ignored
            }
        }
        return retval;
    }

    /**
     * Retrieve the final result of a visitation sequence.
     * 
     * @return the result of a visitation sequence.
     */
    public Schema getResult() {
        // After a visit this holds only the database objects that were not matched, dropped ones
        // included.
        return this.dbSchema;
    }

    /**
     * Verifies the results of a visitation sequence.
     * 
     * @return true if the visitation sequence was successful.
     */
    public boolean verify() {
        // False if any expected object was missing or differed. Extra database objects alone leave
        // it true.
        return result;
    }

    /**
     * Notes a failure of the current visitation sequence.
     * 
     */
    protected void failVisit() {
        result = false;
    }

    /**
     * Simple delegation method to avoid null pointer exceptions...
     * 
     * @param value1
     *            first object to compare.
     * @param value2
     *            second objet to compare.
     * @return true if the objects are equal.
     */
    private boolean areEqual(Object value1, Object value2) {
        return ObjectUtil.getInstance().areEqual(value1, value2);
    }
}
