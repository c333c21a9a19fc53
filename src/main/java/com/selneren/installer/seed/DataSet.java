/*
 * Holds the seed-data manifest: for each table name, stored upper-cased, the list of data file
 * names that belong to it. The manifest can be read from an XML file whose SeedDataSet root holds
 * Table elements with Name and Filename attributes. It can also be built up through addData and
 * written back in the same form by saveToFile. Every entry reaches the map through addData, which
 * upper-cases the key and rejects a file name repeated for the same table.
 */
package com.selneren.installer.seed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DataSet {

    private Map<String, List<String>> dataSet = new HashMap<String, List<String>>();
    private final static String SEED_DATA_SET_ROOT = "SeedDataSet";

    public DataSet() {
    }

    public DataSet(File f) throws JDOMException, IOException, SeedDataException {

        // Parses with the Piccolo SAX parser. The root-name check below ignores case.
        SAXBuilder builder = new SAXBuilder("com.bluecast.xml.Piccolo");
        Document document = builder.build(f);
        Element root = document.getRootElement();
        if (!root.getName().equalsIgnoreCase(SEED_DATA_SET_ROOT)) {
            throw new SeedDataException("The root element for " + f.getName() + " must be " + SEED_DATA_SET_ROOT);
        }

        List<Element> tables = root.getChildren("Table");
        ListIterator<Element> it = tables.listIterator();
        while (it.hasNext()) {
            Element e = it.next();
            String name = e.getAttributeValue("Name");
            if ((name == null) || (name.length() == 0)) {
                // previousIndex()+1 is the 1-based position among Table elements, not a file line
                // number: the third Table element reports 3.
                throw new SeedDataException("The table at line " + (it.previousIndex() + 1) + " does not contain a name for file " + f.getName());
            }
            String filename = e.getAttributeValue("Filename");
            if ((filename == null) || (filename.length() == 0)) {
                throw new SeedDataException("The " + name + " table at line " + (it.previousIndex() + 1) + " does not contain a filename.");
            }
            addData(name.toUpperCase(), filename);
        }
    }

    /**
     * Returns the map's live key view, so later addData calls show through it.
     */
    public Set<String> getTableNames() {
        return dataSet.keySet();
    }

    /**
     * The key is upper-cased to match stored keys. The result is null for a table that has no
     * files.
     */
    public List<String> getFileNames(String tableName) {
        return dataSet.get(tableName.toUpperCase());
    }

    public void addData(String tableName, String fileName) throws SeedDataException {

        // Upper-casing merges "users" and "USERS" into one list.
        List<String> filenames = dataSet.get(tableName.toUpperCase());
        if (filenames == null) {
            filenames = new ArrayList<String>();
        }
        // The same file under one table is an error, but the same file name under different tables
        // is allowed.
        if (!filenames.contains(fileName)) {
            filenames.add(fileName);
            dataSet.put(tableName.toUpperCase(), filenames);
        } else {
            throw new SeedDataException("The " + tableName + " table already contains filename " + fileName + ".");
        }
    }

    public void saveToFile(File f) throws IOException {
        Element root = new Element(SEED_DATA_SET_ROOT);
        // Each table/file pair becomes its own Table element, so a table with two files writes two
        // elements. Table order follows HashMap iteration, not insertion order.
        for (String tName : getTableNames()) {
            for (String fName : getFileNames(tName)) {
                Element table = new Element("Table");
                table.setAttribute("Name", tName);
                table.setAttribute("Filename", fName);
                root.addContent(table);
            }
        }

        Document doc = new Document(root);

        Format format = Format.getPrettyFormat();
        format.setTextMode(Format.TextMode.PRESERVE);
        format.setIndent("  ");
        XMLOutputter serializer = new XMLOutputter(format);

        FileOutputStream out = null;
        // The stream is closed in finally even when serialization throws.
        try {
            out = new FileOutputStream(f);
            serializer.output(doc, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Lists only the file names, one per line, without their table names.
     */
    public String toString() {

        StringBuffer output = new StringBuffer("");

        for (Iterator<List<String>> it = dataSet.values().iterator(); it.hasNext();) {
            List<String> filenames = it.next();
            for (Iterator<String> fileIt = filenames.iterator(); fileIt.hasNext();) {
                output.append(fileIt.next()).append("\n");
            }
        }

        return output.toString();
    }
}
