package com.selneren.installer.seed;

import org.jdom.Element;

/**
 * Represents a column in a table that stores source code, such as a stored procedure, or image file.
 */
public class SourceCodeColumn extends ColumnStructure {
	protected String sourceCodeSql;
	protected String creationProcedure;
	protected String filenamePrefix;
	protected String storedExternally;
	
	/**
	 * Constructor for a SourceCodeColumn. This will create a SourceCodeColumn object for
	 * a given element within the Table element.
	 * @throws SeedDataException If the element JDOM element is missing required attributes, or 
	 * is part of the unique key.
	 */
	public SourceCodeColumn (String tableName, Element columnXML) throws SeedDataException{
		// Here we're just using parent classes to do the work
		super(tableName, columnXML);
		
		// Set after the parent constructor has run, so it holds whatever the parent assigned.
		this.isSourceCode = true;
		
		// Optional, and stays null when the attribute is absent.
		storedExternally = columnXML.getAttributeValue("StoredExternally");
		
		// Required attributes are checked in this order, so only the first missing one is
		// reported.
		filenamePrefix = columnXML.getAttributeValue("FilenamePrefix");
		if (filenamePrefix == null || filenamePrefix.length() == 0){
			throw new SeedDataException("Column " + name + " in table " + tableName + " missing required attribute '" +"FilenamePrefix"+"'");		
		}
		
		creationProcedure = columnXML.getAttributeValue("CreateProcedure");
		if (creationProcedure == null || creationProcedure.length() == 0){
			throw new SeedDataException("Column " + name + " in table " + tableName + " missing required attribute '" +"CreateProcedure"+"'");
		}
		
		sourceCodeSql = columnXML.getAttributeValue("SourceCodeSQL");
		if (sourceCodeSql == null || sourceCodeSql.length() == 0){
			throw new SeedDataException("Column " + name + " in table " + tableName + " missing required attribute '" +"SourceCodeSQL"+"'");		
		}
		
		// Source code columns are refused as key columns, so they never feed a row's unique key or
		// its file names.
		if (isInUniqueKey()){
			throw new SeedDataException("SourceCode column "+ name + " in table " + tableName + " cannot be part of unique key!");	
		}
	}
	
	/**
	 * Override to return an SQL representation of this column.
	 * @return The SQL select string with table and column data.
	 */
	@Override
	public String generateSqlSelectName(){
		// The configured SQL becomes a parenthesised subquery aliased with the column name, such
		// as "(SELECT body FROM src) BODY".
		return new StringBuffer().append("(").append(sourceCodeSql).append(") ").append(name).toString();
	}

	/**
	 * @return The creationProcedure for this source code column.
	 */
	public String getCreationProcedure() {
		return creationProcedure;
	}

	/**
	 * @return The filenamePrefix for this column's stored procedures.
	 */
	public String getFilenamePrefix() {
		return filenamePrefix;
	}
}
