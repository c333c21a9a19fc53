/*
 * Describes a column whose insert value is the SQL text from GenerateIdSQL instead of row data.
 * The column must have that attribute and may not be part of the unique key.
 */
package com.selneren.installer.seed;

import org.jdom.Element;

public class GeneratedColumn extends ColumnStructure {

    protected String genIdSql;

    public GeneratedColumn(String tableName, Element columnXML) throws SeedDataException {

        super(tableName, columnXML);

        isGenerated = true;

        genIdSql = columnXML.getAttributeValue("GenerateIdSQL");
        if ((genIdSql == null) || (genIdSql.length() == 0)) {
            throw new SeedDataException("Column " + name + " in table " + tableName + " missing required attribute 'GenerateIdSQL'");
        }
        // The check runs after super, so isInUniqueKey already reflects the parsed attribute.
        if (isInUniqueKey()) {
            throw new SeedDataException("Generated column " + name + " in table " + tableName + " cannot be part of unique key");
        }
    }

    /**
     * Only insert is overridden. Update and delete still take the value from the row.
     */
    public String generateSqlInsertValue(Row r) throws SeedDataException {
        return genIdSql;
    }
    public String toString() {

        StringBuffer output = new StringBuffer(super.toString());

        output.append("    GeneratedIdSQL: ").append(genIdSql).append("\n");

        return output.toString();
    }
}
