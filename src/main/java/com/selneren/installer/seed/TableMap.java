package com.selneren.installer.seed;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * TableMap is a class that provides interfaces to the XML-based Table Map. It returns Table
 * Objects created from elements of a table map XML doc.
 */
public class TableMap {

  /* Member Variables */
  protected Map<String, Table> tables;

  protected List<Table> orderedTables;

  /* Constants */
  protected static final String TABLE_MAP_ROOT = "TableMap";

  protected static final String MODULE_TABLE_MAP_ROOT = "ModuleTableMap";


  /**
   * Loads a table map from the given XML file, choosing the implementation by root element.
   * 
   * @param file the table map XML file
   * @param moduleName the module name, used for module table maps
   * @param con database connection, used for module table maps
   * @return the loaded table map
   * @throws JDOMException if the XML cannot be parsed
   * @throws IOException if the file cannot be read
   * @throws SeedDataException if the root element is not recognised
   * @throws SQLException on database errors
   */
  public static TableMap loadTableMap(File file, String moduleName, Connection con)
      throws JDOMException, IOException, SeedDataException, SQLException {
    // Builds with the named SAX driver class, which must be loadable at runtime or parsing fails.
    SAXBuilder builder = new SAXBuilder("com.bluecast.xml.Piccolo");
    Document document = builder.build(file);
    Element root = document.getRootElement();

    // Root names are matched ignoring case. moduleName and con are only passed on for module table
    // maps.
    if (root.getName().equalsIgnoreCase(MODULE_TABLE_MAP_ROOT)) {
      return new ModuleTableMap(document, moduleName, con);
    } else if (root.getName().equalsIgnoreCase(TABLE_MAP_ROOT)) {
      return new TableMap(document);
    } else {
      throw new SeedDataException("The root element for " + file.getName() + " must be "
          + TABLE_MAP_ROOT);
    }
  }


  /**
   * Empty constructor for subclasses.
   *
   */
  protected TableMap() {

  }


  /**
   * Main constructor. Parses an XML Document object to create the table map.
   * 
   * @param document the table map document
   * @throws JDOMException if the document cannot be processed
   * @throws IOException on read errors
   * @throws SeedDataException if the table map is invalid
   */
  protected TableMap(Document document) throws JDOMException, IOException, SeedDataException {
    // Both collections hold the same Table objects. The map is for lookup by name and the list is
    // for ordering.
    tables = new HashMap<String, Table>();
    orderedTables = new ArrayList<Table>();
    parseTableMap(document);
  }


  /**
   * parseTableMap iterates the XML DOM parsing tables.
   * 
   * @param document the table map document
   * @throws JDOMException if the document cannot be processed
   * @throws IOException on read errors
   * @throws SeedDataException on duplicate tables or sequence numbers
   */
  protected void parseTableMap(Document document) throws JDOMException, IOException,
      SeedDataException {
    Element root = document.getRootElement();

    // List to help catch duplicate sequence numbers
    List<Integer> sequences = new ArrayList<Integer>();

    // loop through all table elements
    List<Element> tableChildren = root.getChildren("Table");
    Iterator<Element> tableIt = tableChildren.iterator();
    while (tableIt.hasNext()) {
      // A duplicate name is rejected before either collection changes. The sequence check runs
      // after the add, but its exception aborts construction anyway.
      Table tabElem = new Table(tableIt.next());
      // check if table elem table has previously been mapped
      if (tables.containsKey(tabElem.getName())) {
        throw new SeedDataException("Duplicate TableMap record found for table: "
            + tabElem.getName());
      } else {
        tables.put(tabElem.getName(), tabElem);
        orderedTables.add(tabElem);

        // have we seen this same sequence number before
        if (sequences.contains(tabElem.getSequence())) {
          throw new SeedDataException(
              "Multiple tables in the TableMap have the same sequence number ("
                  + tabElem.getSequence() + ")");
        } else {
          sequences.add(tabElem.getSequence());
        }
      }
    }

    // Sorts once, after every table is loaded, using the natural order defined by Table's
    // compareTo.
    Collections.sort(orderedTables);
  }


  /**
   * getTable gets a Table containing all mapping information from the given table name.
   * 
   * @param tableName - The given table name
   * @return the related Table
   */
  public Table getTable(String tableName) {
    return tables.get(tableName);
  }


  /**
   * getOrderedTables returns the tables sorted in their natural order.
   * 
   * @return the ordered list of Tables
   */
  public List<Table> getOrderedTables() {
    // Returns the live sorted list. Changes made by callers affect later lookups of order.
    return orderedTables;
  }


  /*
   * toString prints a formatted representation of the TableMap.
   * 
   * @return the String representation of the TableMap.
   */
  @Override
  public String toString() {
    StringBuffer output = new StringBuffer("");

    // print out Table Map
    output.append("Table Map:").append("\n");
    // tables stays null when an object is built through the empty constructor.
    if (tables != null) {
      // Iterates a HashMap, so tables print in no defined order, not in sorted order.
      Iterator<Table> it = tables.values().iterator();
      while (it.hasNext()) {
        output.append(it.next().toString()).append("\n");
      }
    }

    return output.toString();
  }
}
