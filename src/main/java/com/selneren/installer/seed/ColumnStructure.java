/*
 * Describes one column of a seed-data table, read from a JDOM column element. The constructor
 * checks the required attributes and maps the Type text to a java.sql.Types code. The generate*
 * methods supply the name and the row value used when building select, insert, delete and update
 * statements. For a plain column each name is the column name and each value is the row's data
 * under that name. The query methods return null here, and subclasses override them. Natural order
 * is by sequence and then by name, while equality and hash use only the table and column names.
 */
package com.selneren.installer.seed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ColumnStructure implements Comparable<Object> {

    /**
     * Only these eight Type strings are accepted. Any other value fails construction, and so does
     * a missing Type, because a null key returns null here.
     */
    public final static Map<String, Integer> sqlTypeMap = new HashMap<String, Integer>(7, 1);
    protected String name;
    protected String type;
    protected String displayName;
    /**
     * Boolean.valueOf never returns null, so after construction this holds true or false.
     */
    protected Boolean inUniqueKey;
    protected String tableRef;
    protected boolean isDerived = false;
    protected boolean isGenerated = false;
    protected boolean isSourceCode = false;
    /**
     * Stays -1 when the element has no Sequence attribute, so unsequenced columns sort before
     * sequenced ones.
     */
    protected int sequence = -1;
    protected String tableName;
    protected Integer sqlType;

    static {
        sqlTypeMap.put("VARCHAR2", java.sql.Types.VARCHAR);
        sqlTypeMap.put("CLOB", java.sql.Types.CLOB);
        sqlTypeMap.put("BLOB", java.sql.Types.BLOB);
        sqlTypeMap.put("LONG RAW", java.sql.Types.LONGVARBINARY);
        sqlTypeMap.put("DATE", java.sql.Types.DATE);
        sqlTypeMap.put("NUMBER", java.sql.Types.NUMERIC);
        sqlTypeMap.put("MVCN_FORMAT_DATA", java.sql.Types.OTHER);
        sqlTypeMap.put("MVCN_TYPE_DATA", java.sql.Types.OTHER);
    }

    public ColumnStructure(String tableName, Element columnXML) throws SeedDataException {

        // The table name is assigned before initParams so that its error messages can name the
        // table.
        this.tableName = tableName;
        initParams(columnXML);
    }

    private void initParams(Element columnXML) throws SeedDataException {

        name = columnXML.getAttributeValue("Name");
        if ((name == null) || (name.length() == 0)) {
            throw new SeedDataException("Column in table " + tableName + " missing required attribute 'Name'");
        }
        displayName = columnXML.getAttributeValue("DisplayName");
        if ((displayName == null) || (displayName.length() == 0)) {
            throw new SeedDataException("Column " + name + " in table " + tableName + " missing required attribute 'DisplayName'");
        }
        // True only for the text "true" in any letter case. A missing attribute or any other text
        // gives false.
        inUniqueKey = Boolean.valueOf(columnXML.getAttributeValue("InUniqueKey"));
        type = columnXML.getAttributeValue("Type");
        // The lookup is case-sensitive, so "varchar2" counts as an unknown type.
        sqlType = sqlTypeMap.get(type);
        if (sqlType == null) {
            throw new SeedDataException("Column " + name + "in table " + tableName + " has an unknown dataType: " + type);
        }
        // Large-object types cannot be part of the unique key. getSqlType is non-null here because
        // the unknown-type check has already passed.
        if ((isInUniqueKey()) && (
                (getSqlType().intValue() == java.sql.Types.CLOB) ||
                (getSqlType().intValue() == java.sql.Types.BLOB) ||
                (getSqlType().intValue() == java.sql.Types.LONGVARBINARY)
                )) {
            throw new SeedDataException("Column " + name + " in table " + tableName + " has invalid data type for unique key: " + type);
        }
        String seq = columnXML.getAttributeValue("Sequence");
        if (seq != null) {
            // A non-numeric Sequence throws NumberFormatException, not SeedDataException. For
            // example, "3" gives 3.
            sequence = new Integer(seq).intValue();
        }

    }

    public String getTableName() {
        return tableName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public Integer getSqlType() {
        return sqlType;
    }

    public boolean isInUniqueKey() {
        return (inUniqueKey == null) ? false : inUniqueKey.booleanValue();
    }

    /**
     * A plain column expands to exactly one name. DerivedColumn returns one name per reference
     * column instead.
     */
    public List<String> generateExpandedName() {
        List<String> al = new ArrayList<String>();
        al.add(name);
        return al;
    }

    public List<String> generateExpandedDisplayName() {
        List<String> al = new ArrayList<String>();
        al.add(displayName);
        return al;
    }

    public String generateSqlSelectName() {
        return name;
    }

    public String generateSqlInsertName() {
        return name;
    }

    public Object generateSqlInsertValue(Row r) throws SeedDataException {
        return r.getData(name);
    }

    /**
     * Null means the column's value needs no lookup query.
     */
    public SqlQuery generateSqlInsertQuery(Row r) throws SeedDataException {
        return null;
    }

    public String generateSqlDeleteName() {
        return name;
    }

    public Object generateSqlDeleteValue(Row r) throws SeedDataException {
        return r.getData(name);
    }

    public SqlQuery generateSqlDeleteQuery(Row r) throws SeedDataException {
        return null;
    }

    public String generateSqlUpdateName() {
        return name;
    }

    public Object generateSqlUpdateValue(Row r) throws SeedDataException {
        return r.getData(name);
    }

    public SqlQuery generateSqlUpdateQuery(Row r) throws SeedDataException {
        return null;
    }

    public boolean isGenerated() {
        return isGenerated;
    }

    public boolean isDerived() {
        return isDerived;
    }

    public boolean isSourceCode() {
        return isSourceCode;
    }

    public int getSequence() {
        return sequence;
    }

    public String toString() {

        StringBuffer output = new StringBuffer("");

        output.append("  Column Structure: ").append("\n");
        output.append("    Column Name: ").append(name).append("\n");
        output.append("    Display name: ").append(displayName).append("\n");
        output.append("    Type: ").append(type).append("\n");
        output.append("    InUniqueKey: ").append(inUniqueKey).append("\n");
        output.append("    Sequence: ").append(sequence).append("\n");

        // TableRef is printed only when it is non-null.
        if (tableRef != null) {
            output.append("    TableRef: ").append(tableRef).append("\n");
        }

        return output.toString();
    }

    /**
     * Sequence decides first: sequences 2 and 5 give 2 - 5 = -3, so the first column sorts
     * earlier. Only equal sequences, such as two unsequenced -1 columns, fall back to comparing
     * names.
     */
    public int compareTo(Object o) throws ClassCastException {

        if (!(o instanceof ColumnStructure)) {
            throw new ClassCastException(o.getClass() + " is not an instance of ColumnStructure");
        }
        int lastCmp = getSequence() - ((ColumnStructure) o).getSequence();
        return (lastCmp != 0) ? lastCmp : getName().compareTo(((ColumnStructure) o).getName());
    }


    /**
     * A non-ColumnStructure argument falls back to identity, so it never matches. Columns are
     * equal when their table and column names match, whatever their type or sequence. hashCode
     * sums those same two hashes so it stays consistent with equals.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ColumnStructure)) {
            return super.equals(o);
        } else {
            return tableName.equals(((ColumnStructure)o).getTableName())
                    && name.equals(((ColumnStructure)o).getName());
        }
    }

    public int hashCode() {
        return tableName.hashCode() + name.hashCode();
    }
}
