package com.selneren.installer.seed;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.seed.data.DataType;

import java.io.IOException;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * This class extends TableMap in order to combine the module's table map with
 * the table map from the previously installed/upgraded version of MarkView. 
 */
public class ModuleTableMap extends TableMap{
	/**
	 * Root attribute that must equal the installing module's name. A missing attribute reads as
	 * null and so fails the check in the constructor.
	 */
	public static final String MODULE_NAME = "ModuleName";
	private static final Log logger = Logging.getLog(ModuleTableMap.class);
	
	/**
	 * Empty constructor.
	 */
	protected ModuleTableMap() { 	
	}
	
	/**
	 * This constructor calls the storeModuleMapInDB() method in order to combine the TableMap specified
	 * in the current module's updates.xml file with the map for the currently installed version.  It
	 * uses that combined map to set tables and orderedTables.
	 * @param document A JDOM document containing the currently installing module's table map structure.
	 * @param moduleName Name of the currently installing module in order to validate the map.
	 * @param con Connection used to access the DB.
	 * @throws JDOMException
	 * @throws IOException
	 * @throws SeedDataException
	 * @throws SQLException
	 */
	protected ModuleTableMap(Document document, String moduleName, Connection con) throws JDOMException, IOException, SeedDataException, SQLException {
		
		super();
		
		tables = new HashMap<String, Table>();
		orderedTables = new ArrayList<Table>();
		
		Element root = document.getRootElement();
		String specModuleName = root.getAttributeValue(MODULE_NAME);
		// moduleName is the receiver here, so a null moduleName throws NullPointerException rather
		// than SeedDataException.
		if (!moduleName.equals(specModuleName)){
			throw new SeedDataException("ModuleTableMap specifies moduleName: "+specModuleName+", which does not match the current module: "+moduleName);
		}
		
		List<Element> tableChildren = root.getChildren("Table");
		// With no Table elements nothing is stored, but the merged map is still read back below,
		// so the module takes over the map already in the database.
		if (tableChildren.size() >0) {
			XMLOutputter xmlo = new XMLOutputter();
			// Only the Table children are serialized, concatenated with no enclosing root, so the
			// stored text is a fragment rather than a full document.
			String docAsString = xmlo.outputString(tableChildren);
			storeModuleMapInDB(moduleName, docAsString, con);
		}
		
		//Retrieve the new, merged map from the DB and use it as the table map
		String newMap = getTableMapFromDatabase(con);
		// The parser is named by class, so it has to be on the classpath or building the document
		// fails.
		SAXBuilder builder = new SAXBuilder("com.bluecast.xml.Piccolo");
		Document newDocument = builder.build(new StringReader(newMap));
		parseTableMap(newDocument);
		
	}
	
	/**
	 * This method generates a query to store the currently installing module's current TableMap.  The procedure called
	 * will combine the TableMap with that of the currently installed module.
	 * @param moduleName The name of the module currently installing.
	 * @param document String representation of the module's Table XML elements.
	 * @throws SeedDataException 
	 * @throws SQLException 
	 */
	private void storeModuleMapInDB(String moduleName, String document, Connection con) throws SeedDataException, SQLException{
		SqlQuery query = SqlQuery.generateStoreModuleMapProcedure(moduleName, document);
		logger.trace("Generated storeModuleTableMap query: " + query);
		CallableStatement cs = null;
		
		try {
			cs = query.generateCallableStatement(con);
			query.bindParameters(cs);
			query.execute(cs);
		} catch (SQLException e) {
			logger.error("SqlException while executing SqlQuery: \n" + query.toString());
			throw e;
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
		
	}
	
	/**
	 * This method generates a query to retrieve the updated TableMap after combining the module's TableMap with that of the currently
	 * installed module.  The procedure called returns a single value containing the table map as XML.
	 * @return The result of the query: a merged table map as an XML String
	 * @throws SeedDataException 
	 * @throws SQLException 
	 * @throws IOException
	 */
	public static String getTableMapFromDatabase(Connection con) throws SeedDataException, SQLException, IOException {
		// Static so the merged map can be read without building a ModuleTableMap. Only the first
		// returned value is used, as a String, and the caller has to parse it.
		SqlQuery query = SqlQuery.generateGetTableMapProcedure();
		logger.trace("Generated storeModuleTableMap query: " + query);
		CallableStatement cs = null;
		DataType[] results = null;
		
		try {
			cs = query.generateCallableStatement(con);
			query.bindParameters(cs);
			query.execute(cs);
			results = query.retrieveDataTypeResults(cs);
		} catch (SQLException e) {
			logger.error("SqlException while executing SqlQuery: \n" + query.toString());
			throw e;
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
		return results[0].toString();		
	}
	
}
