/*
 * Describes a column whose value is an id found through SQL from one or more reference columns,
 * rather than read directly from the row. FromIdSQL is placed in the select list as a
 * parenthesized subquery aliased to the column name. ToIdSQL is turned into a bind-variable query
 * for insert, update and delete, using this row's reference values. Child RefColumn elements are
 * parsed as plain ColumnStructure objects. They are kept in a map keyed by their unique positive
 * sequence and in a list sorted by sequence.
 */
package com.selneren.installer.seed;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class DerivedColumn extends ColumnStructure {

    private static final Log logger = Logging.getLog(DerivedColumn.class);
    /**
     * Joins the column and reference names: column OWNER with reference LOGIN becomes OWNER.LOGIN.
     * This is both the expanded name and the key used to read the value from a Row.
     */
    public static final String REF_CSV_DELIM = ".";
    public static final String REF_DB_DELIM = "###";
    protected String fromIdSql;
    protected String toIdSql;
    /**
     * Keyed by sequence, so that :RefColumnN in ToIdSQL resolves to the reference with sequence N.
     */
    protected Map<Integer, ColumnStructure> refColumns;
    protected List<ColumnStructure> orderedRefColumns;
    protected List<String> refNames;
    protected List<String> refDisplayColumnNames;

    public DerivedColumn(String tableName, Element columnXML) throws  SeedDataException {

        super(tableName, columnXML);

        isDerived = true;

        fromIdSql = columnXML.getAttributeValue("FromIdSQL");
        if ((fromIdSql == null) || (fromIdSql.length() == 0)) {
            throw new SeedDataException("Column " + name +  " in table " + tableName + " missing required attribute 'FromIdSQL'");
        }

        toIdSql = columnXML.getAttributeValue("ToIdSQL");
        if ((toIdSql == null) || (toIdSql.length() == 0)) {
            throw new SeedDataException("Column " + name +  " in table " + tableName + " missing required attribute 'ToIdSQL'");
        }

        List<Element> refCols = columnXML.getChildren("RefColumn");
        refNames = new ArrayList<String>(refCols.size());
        refColumns = new HashMap<Integer, ColumnStructure>(refCols.size(), 1);
        orderedRefColumns = new ArrayList<ColumnStructure>(refCols.size());
        refDisplayColumnNames = new ArrayList<String>(refCols.size());
        for (Iterator<Element> it = refCols.iterator(); it.hasNext();) {
            Element curCol = it.next();

            // Sequence must parse as an int and be at least 1. Zero or a negative value is
            // reported as missing.
            int refSequence = -1;
            try {
                refSequence = curCol.getAttribute("Sequence").getIntValue();
            } catch (DataConversionException e) {
                String errorMsg = "DataConversionException encountered during retrieval of Sequence for RefColumn " + curCol.getAttributeValue("Name") + " : " + e;
                logger.fatal(errorMsg);
                throw new SeedDataException(errorMsg);
            }
            if (refSequence <= 0) {
                throw new SeedDataException("Column " + name + " in table " + tableName + " missing required attribute 'Sequence'");
            }

            String refName = curCol.getAttributeValue("Name");
            // Names and sequences must each be unique within this column. A duplicate fails before
            // the reference is recorded.
            if (refNames.contains(refName)) {
                throw new SeedDataException("RefColumn name " + refName + " already exists for column " + name + " table " + tableName);
            }

            Integer seq = new Integer(refSequence);
            if (refColumns.containsKey(seq)) {
                throw new SeedDataException("Multiple RefColumns in the table " + tableName + " column " + name + " have the same sequence number (" + refSequence + ")");
            }

            // Each reference is validated as a full ColumnStructure, so it needs Name, DisplayName
            // and a known Type. Its Sequence attribute also sets its sort order.
            ColumnStructure cs = new ColumnStructure(tableName, curCol);

            refColumns.put(seq, cs);
            orderedRefColumns.add(cs);
            refNames.add(refName);
            // Display names are collected in document order, not sorted by sequence as
            // orderedRefColumns is.
            refDisplayColumnNames.add(cs.getDisplayName());
        }
        // Uses ColumnStructure.compareTo. Sequences here are unique and positive, so names never
        // decide the order.
        Collections.sort(orderedRefColumns);
    }

    public List<String> generateExpandedName() {

        List<String> refs = new ArrayList<String>();
        // With no RefColumn children, the column expands to its bare name.
        if (refColumns.size() > 0) {
            for (Iterator<ColumnStructure> it = getOrderedRefColumns().iterator(); it.hasNext();) {
                refs.add(name + REF_CSV_DELIM + it.next().getName());
            }
        } else {
            refs.add(name);
        }
        return refs;
    }

    /**
     * For example, FromIdSQL "select x from t" on column ID gives "(select x from t) ID".
     */
    public String generateSqlSelectName() {
        return new StringBuffer().append("(").append(fromIdSql).append(") ").append(name).toString();
    }

    /**
     * Each :RefColumnN becomes a ?, and its bind value and SQL type are appended in order of
     * appearance, so a placeholder used twice binds twice. "a = :RefColumn2 and b = :RefColumn1"
     * yields "a = ? and b = ?", binding reference 2 and then reference 1.
     */
    private SqlQuery generateDerivedQuery(Row r) throws SeedDataException {

        SqlQuery query = new SqlQuery();
        StringBuffer sb = new StringBuffer("");

        // Replace each :RefColumnN placeholder with a bind variable
        Matcher m = Pattern.compile("(:RefColumn(\\d+))").matcher(toIdSql);
        while (m.find()) {
            // The digit group is greedy, so :RefColumn12 refers to sequence 12, not 1.
            Integer refNum = new Integer(m.group(2));
            ColumnStructure cs = refColumns.get(refNum);
            if (cs == null) {
                throw new SeedDataException("Unable to retrieve RefColumn number " + refNum + " in table " + tableName + " column " + name);
            }
            // The row value is bound as a String whatever its type. The reference's SQL type is
            // recorded alongside it.
            query.addBindData(r.getData(name + REF_CSV_DELIM + cs.getName()).toString());
            query.addBindTypes(cs.getSqlType());
            // The replacement "?" contains no $ or backslash, so it is inserted literally.
            m.appendReplacement(sb, "?");
        }
        m.appendTail(sb);
        query.setStatement(sb.toString());
        return query;
    }

    /**
     * Insert, delete and update all use the same id lookup query.
     */
    public SqlQuery generateSqlInsertQuery(Row r) throws SeedDataException {
        return generateDerivedQuery(r);
    }

    public SqlQuery generateSqlDeleteQuery(Row r) throws SeedDataException {
        return generateDerivedQuery(r);
    }

    public SqlQuery generateSqlUpdateQuery(Row r) throws SeedDataException {
        return generateDerivedQuery(r);
    }

    public List<ColumnStructure> getOrderedRefColumns() {
        return orderedRefColumns;
    }

    public String toString() {

        StringBuffer output = new StringBuffer(super.toString());

        output.append("    fromIdSql: ").append(fromIdSql).append("\n");
        output.append("    toIdSQL: ").append(toIdSql).append("\n");

        if (refColumns != null) {
            // Iterates HashMap keys, so references may print out of sequence order.
            for (Iterator<Integer> it = refColumns.keySet().iterator(); it.hasNext();) {
                Integer sequence = it.next();
                output.append("    RefColumn: ").append(" Sequence: ").append(sequence);
                output.append(refColumns.get(sequence).toString());
            }
        }

        return output.toString();
    }

    /**
     * Returns the internal list in document order, so a caller that modifies it modifies this
     * column.
     */
    public List<String> generateExpandedDisplayName() {
        return refDisplayColumnNames;
    }
}
