package com.selneren.installer.seed;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.selneren.common.VersionComparator;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.seed.data.DataType;
import com.selneren.installer.seed.data.DoubleType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * One seed data table as defined by the XML table map, with its CSV import and export and its
 * database load, verify and update. The CSV layout read and written here has two-cell "Module
 * Version:", "CSV Version:" and "Table:" rows, a "Columns:" row naming the columns, and data rows
 * whose first cell is ignored. Rows starting with "//" and blank rows are skipped. Tables sort by
 * sequence and then by name.
 */
public class Table implements Comparable<Object> {
    private static final Log logger = Logging.getLog(Table.class);
        
    /** The name of the CSV directory */
    public static final String CSV_PATH_LABEL = "csv";
    /** The flag to note if a row is to be deleted */
    public static final String DELETE_FLAG_TRUE = "Y";
    /** The flag to note if a row is not to be deleted */
    public static final String DELETE_FLAG_FALSE = "N";
    /** The default value for delete */
    public static final String DELETE_FLAG = "N";
    /** The csv column label for the delete column */
    public static final String DELETE_FLAG_LABEL = "DEL_FLAG";
    public static final String SEED_VERSION_ADDED = "SEED_VERSION_ADDED";
    public static final String SEED_VERSION_UPDATED = "SEED_VERSION_UPDATED";
    /** The default CSV encoding */
    public static final String DEFAULT_ENCODING = "UTF-8";
    /** Message prefix used to indicate missing foreign key seed data */
    public static final String FOREIGN_KEY_SEED_DATA_MISSING_TEXT = "Foreign key seed data missing for table";
    
    /** The default CSV version */
    private static final String CSV_VERSION_DEFAULT = "1.1";
    /** The CSV comment */
    private static final String COMMENT_LABEL = "//";
    /** The label for the module version */
    private static final String MODULE_VERSION_LABEL = "Module Version:";
    /** The label for the CSV version */
    private static final String CSV_VERSION_LABEL = "CSV Version:";
    /** The label for the table name */
    private static final String TABLE_LABEL = "Table:";
    /** The label for the column names */
    private static final String COLUMNS_LABEL = "Columns:";
    /** Label for statistics when inserting into db */
    private static final String CREATED = "created";
    /** Label for statistics when deleting from db */
    private static final String DELETED = "deleted";
    /** Label for statistics when altering db */
    private static final String ALTERED = "altered";
    /** The extension for CSV files */
    private static final String CSV_FILE_SUFFIX = ".csv";
    /** The CSV column holding the module name */
    private static final String CSV_MODULE_NAME_COL = "MODULE_NAME";
    
    /** Database error code for a missing foreign key reference. */
    private static final int FOREIGN_KEY_ERROR_CODE = 20101;

    /** Database error code for a missing parent key reference. */
    private static final int PARENT_KEY_ERROR_CODE = 2291;
    
    /** table name */
    private String name;
    /** table display name */
    private String displayName;
    /** table display name plural*/
    private String displayNamePlural; 
    /** module Version */
    private String modVersion;
    /** creation procedure name */
    private String creationProcedure;
    /** verification function name */
    private String verificationFunction;
    /** deletion procedure name */
    private String deletionProcedure;
    /** The order of this table */
    private int sequence;
    /** Whether this table uses a procedure to create data */
    private boolean createWithProcedure;
    /** Whether this table uses a function to verify data */
    private boolean verifyWithFunction;
    /** Whether this table uses a procedure to delete data */
    private boolean deleteWithProcedure;
    
    /**
     * This table definition's set of columns. The Map keys are the column names, the values are the column definitions.
     */
    private Map<String,ColumnStructure> columns = new HashMap<String,ColumnStructure>();
   
    /** The ordered list of columns keyed by name and matches the columns indexed by column name */
    private List<ColumnStructure> orderedColumns;
    
    /** The list of unique key column names as per the xml schema and the CSV file */
    private List<String> uniqueKeyNames;
    
    /** The expanded list of names (derived columns are split into individual columns) */
    private List<String> expandedUniqueKeyNames = new ArrayList<String>();
    
    private List<String> expandedUniqueKeyDisplayNames = new ArrayList<String>();
    
    /** The list of column names of source code columns as per the xml schema and the CSV file */
    private List<String> sourceCodeColumnNames;
    
    /** The list of bitmap column names **/
    private List<String> bitmapImages;
    
    /** The list of png column names **/
    private List<String> pngImages;
    
    /** The list of column names for errors **/
    private List<String> columnDisplayNames;
    
    /**
     * With no quantifier this matches exactly one character: a word character, whitespace, or one
     * of the listed punctuation marks.
     */
    protected static final Pattern pattern = Pattern.compile("[\\w\\s\\d~`!@#\\$%\\^&()\\-_=\\+<>/{}|\\\\\\[\\]\\.\\*\\?]");     
    
    /**
     * This object should be able to take an XML Element node built from an XML file that follows the definition given in
     * SeedSchema.xsd
     */
    public Table(Element tableXML) throws SeedDataException {
        uniqueKeyNames = new ArrayList<String>();
        orderedColumns = new ArrayList<ColumnStructure>();
        sourceCodeColumnNames = new ArrayList<String>();
        bitmapImages = new ArrayList<String>();
        pngImages = new ArrayList<String>();
        columnDisplayNames = new ArrayList<String>();
        createWithProcedure = false;
        verifyWithFunction = false;
        name = tableXML.getAttributeValue("Name");
        if (name == null || name.length() == 0)
            throw new SeedDataException("Table " + name + " missing required attribute 'Name'",
                                        SeedDataException.MISSING_REQ_ATTRIBUTE_ID);
        displayName = tableXML.getAttributeValue("SingularDisplayName"); // Get display name
        if (displayName == null || displayName.length() == 0) // If missing display name
            throw new SeedDataException("Table " + name + " missing required attribute 'DisplayName'",
                                        SeedDataException.MISSING_REQ_ATTRIBUTE_ID);
        
        // PluralDisplayName is optional, so getDisplayName(true) may return null.
        displayNamePlural = tableXML.getAttributeValue("PluralDisplayName");
        
        // try to retrieve the sequence from the XML
        try {
            // A missing Sequence attribute reaches parseInt as null and is reported as an invalid
            // sequence. Zero or a negative number is reported as missing.
            sequence = Integer.parseInt(tableXML.getAttributeValue("Sequence"));
        } catch (NumberFormatException nfe) {
            throw new SeedDataException("Table " + name + " has an invalid sequence: " +
        							    tableXML.getAttributeValue("Sequence"), SeedDataException.INVALID_SEQUENCE_ID);
        }
        
        // test the sequence to see if it's greater than 0
        if (sequence <= 0)
        	throw new SeedDataException("Table " + name + " missing required attribute 'Sequence'",
        	                            SeedDataException.MISSING_REQ_ATTRIBUTE_ID);
        
        // Check if table create/update/delete uses a procedure
        // Assignment is ok as parsing errors on the "true"/"false"/null will set it to false
        createWithProcedure = Boolean.valueOf(tableXML.getAttributeValue("CreateWithProcedure"));
        if (createWithProcedure) { // If we should build data with procedure
        	// Procedure and function names are read only when their flag is true, and may still be
        	// null if the name attribute is absent.
        	creationProcedure = tableXML.getAttributeValue("CreationProcedure"); // Get procedure name
        }
        
        // Check if table verification uses a function
        // Assignment is ok as parsing errors on the "true"/"false"/null will set it to false
        verifyWithFunction = Boolean.valueOf(tableXML.getAttributeValue("VerifyWithFunction"));
        if (verifyWithFunction) { // If we should access data with function
        	verificationFunction = tableXML.getAttributeValue("VerificationFunction"); // Get function name
        }
        
        deleteWithProcedure = Boolean.valueOf(tableXML.getAttributeValue("DeleteWithProcedure"));
        if (deleteWithProcedure) {
            deletionProcedure = tableXML.getAttributeValue("DeletionProcedure");
        }
                
        // Assemble columnStructures
        List<Element> columnChildren = tableXML.getChildren(); // Get the children of the table element
        Iterator<Element> colIt = columnChildren.iterator(); // Get iterator
        while (colIt.hasNext()) { // Loop through children
            Element e = colIt.next(); // Get next element
            ColumnStructure colElem;
            // Any child other than the four column kinds aborts construction.
            if ("Column".equals(e.getName())) // Element is simple column
            	colElem = new ColumnStructure(name, e);
            else if ("GeneratedColumn".equals(e.getName())) // Element is seed generated column
            	colElem = new GeneratedColumn(name, e);
            else if ("DerivedColumn".equals(e.getName())) // Element is derived column
            	colElem = new DerivedColumn(name, e);
            else if ("SourceCodeColumn".equals(e.getName())) { // Keep track of source code columns
                colElem = new SourceCodeColumn(name, e);
                sourceCodeColumnNames.add(colElem.getName());
            } else
                throw new SeedDataException("Encountered unexpected element \"" + e.getName()
                        + "\" in table \"" + name + "\"", SeedDataException.UNEXPECTED_ELEMENT_ID); 
            columns.put(colElem.getName(), colElem); // Add to map
            this.orderedColumns.add(colElem);

            if (colElem.isInUniqueKey()) { // This is a unique key
                // name expansion (for derived column(s))
                expandedUniqueKeyNames.addAll(colElem.generateExpandedName());
                expandedUniqueKeyDisplayNames.addAll(colElem.generateExpandedDisplayName());
                uniqueKeyNames.add(colElem.getName());
                columnDisplayNames.add(colElem.getDisplayName());
            }
            // Keep track of bitmap images
            if (colElem.getSqlType() == Types.LONGVARBINARY )
                bitmapImages.add(colElem.getName());
            // Keep track of png images
            else if (colElem.getSqlType() == Types.BLOB )
                 pngImages.add(colElem.getName());
        	
        }

        // if no unique key is defined then throw exception. else continue
        if(!hasUniqueKey()){
            throw new SeedDataException("The table "+ this.getName()+ " must have at least "
                    + "one unique key defined in the TableMap.",SeedDataException.NO_UNIQUE_KEY_ID);
        }
    
        // The sort runs only after the unique key lists are filled, so expandedUniqueKeyNames,
        // uniqueKeyNames and the display name lists keep the order of the XML elements. Rows build
        // their key text from that order.
        Collections.sort(orderedColumns);
    }

    public Map<String, Row> loadDataFromCSV(File f, char delimeter, String moduleVersion, File sourcePath, String moduleName) throws IOException, SeedDataException {
		return parseCSVData(loadDataFromCSVFile(f,delimeter),moduleVersion,f, sourcePath, moduleName);
	}
	
	/**
	 * Creates a new file input stream from a given file. This is meant as a wrapping
	 * of a constructor call to the FileInputStream class. This allows mocking of the stream.
	 * 
	 * @param f is the csv file that contains the table data.
	 * @return FileInputStream is the file stream for data input. 
	 * @throws FileNotFoundException thrown by the FileInputStream constructor.
	 */
	protected FileInputStream createFileInputStream(File f) throws FileNotFoundException {
		return new FileInputStream(f);
	}
	
	/**
	 * Creates a new InputStreamReader from the given input stream. This is used for 
	 * in breaking down the data for conversion to CSV. This acts as a wrapping method 
	 * for a constructor call to the InputStreamReader class. This helps with the 
	 * mocking of the stream.
	 * 
	 * @param fis is the file input stream.
	 * @return InputStreamReader is the reader of the file input stream.
	 */
	protected InputStreamReader createInputStreamReader(FileInputStream fis) {
		// Always decodes as UTF-8, whatever the platform default.
		return new InputStreamReader(fis, Charset.forName("UTF-8"));
	}
	
	/**
	 * Creates a new CSVReader from the given InputStreamReader. This reader 
	 * is used to convert data to a CSV file. This acts as a wrapping method for 
	 * the Constructor call to the CSVReader class. This allows for the mocking of
	 * the file.
	 * 
	 * @param reader is the reader of the file.
	 * @param delimeter is the delimeter to seperate the fields with.
	 * @return CSVReader is the reader to convert to CSV.
	 */
	protected CSVReader createCSVReader(InputStreamReader reader, char delimeter) {
		return new CSVReader(reader, delimeter);
	}

	/**
	 * Loads the data in the Table from a table mapped CSV file, returns a list.
	 */
    public List loadDataFromCSVFile(File f, char delimeter) throws IOException, SeedDataException {
    	CSVReader csvReader = null;
        List<String[]> tableData = null;
    	FileInputStream fis = null;
    	InputStreamReader reader = null;
		try {
			logger.debug("Loading data from CSV file: "+ f);
			fis = createFileInputStream(f);
			reader = createInputStreamReader(fis); 
			csvReader = createCSVReader(reader, delimeter);
			// readAll holds the whole file in memory, one array element per CSV record.
			tableData = csvReader.readAll();	
		} finally {
			// Close failures are logged, not thrown, so they cannot hide an exception from
			// readAll. Closing csvReader also closes the reader chain, so the later calls find
			// their streams already closed.
			if ( csvReader != null ) {
				try {
					csvReader.close();
				}catch( IOException ix ){
					logger.error("Error closing CSVReader csvReader", ix);
				}
			}
			if ( reader != null ) {
				try {
					reader.close();
				}catch( IOException ix ){
					logger.error("Error closing InputStreamReader reader", ix);
				}
			}
			if ( fis != null ) {
				try {
					fis.close();
				}catch( IOException ix ){
					logger.error("Error closing FileInputStream fis", ix);
				}
			}
		}			
        return tableData;
    }
    
    private static String NormalizationVersion(String moduleVersion){
        int maxSizeOfVersionParts = 4;
        String [] versionParts = moduleVersion.split("\\.");
        StringBuilder newVersion = new StringBuilder(20);
        for (int counter = 0; counter < maxSizeOfVersionParts && counter < versionParts.length; counter++){
            if (newVersion.length() != 0)newVersion.append('.');
            newVersion.append(versionParts[counter]);
        }
        logger.debug("Normalized module version is " + newVersion.toString());
        return newVersion.toString();
    }

    /**
     * Process table data parsed from the CSV file.
     * @param tableData
     * @param moduleVersion
     * @param file
     * @param sourceDest
     * @return
     * @throws SeedDataException
     * @throws IOException
     */
    private Map<String, Row> parseCSVData(List<String[] > tableData, String moduleVersion, File file, File sourceDest, String moduleName) throws SeedDataException, IOException {
    	
        String [] tmpDatum; // temporary datum
        // parse CSV file (datum may not have values
        Map<String,Row> tableRows = new HashMap<String,Row>();
        boolean csvVersionSet = false; // Initialises as false
        boolean csvModuleSet = false; // Initialises as false
        boolean csvTableSet = false; // Initialises as false
        boolean csvColumnSet = false; // Initialises as false
        List<String> versionCSV = getCompatibleCSVVersions();
        String [] columnDefs = null;
        String [] datum = null;
        
        String discMsg; // Message Buffer

        // Loop through rows
     ListIterator<String[] > it = tableData.listIterator();
     
     // The version check and modVersion use only the normalised form.
     moduleVersion = NormalizationVersion(moduleVersion);

     while (it.hasNext()) {
            datum = it.next();
            
            //Removes trailing commas from header sections
            if (datum[0].startsWith(MODULE_VERSION_LABEL) || datum[0].startsWith(CSV_VERSION_LABEL) ||
                datum[0].startsWith(TABLE_LABEL) ){
                // Only header rows lose trailing empty cells, so "Table:,T,," shrinks to two cells
                // and passes the two-cell test below. Data rows keep their empty cells because
                // their count must match the Columns row.
                while (datum[datum.length-1].equals("")){
                    //Removes last element
                    tmpDatum = new String[datum.length-1];
                    for (int i = 0; i < tmpDatum.length; i++) {
                        tmpDatum[i] = datum[i];
                    }
                    datum = tmpDatum;
                }
            }
            // If the row is a comment, ignore it
            if (datum[0].startsWith(COMMENT_LABEL)) {
                logger.trace("Skipping comment at line " + it.nextIndex());
            } else if (datum.length == 1 && "".equals(datum[0].trim())) {
                logger.trace("Skipping empty line at line " + it.nextIndex());
            } else if (datum.length == 2) {
                // Any two-cell row is read as a header, and one whose first cell matches none of
                // the labels is ignored.
                logger.debug("The first string of datum is " + datum[0]);
                logger.debug("The second string of datum is " + datum[1]);

                if (datum[0].startsWith(MODULE_VERSION_LABEL)) { // Check the row is a module version string
                    // Check the module Version in datum[1] is compatible with the source version
                    if (!SeedTaskManager.override) {
                        // Both sides are normalised before the comparison. When
                        // SeedTaskManager.override is set, the check is skipped and modVersion is
                        // left unset.
                        if (VersionComparator.compareVersionUptoTwoNumbers(moduleVersion,NormalizationVersion(datum[1])) != 0){
                            throw new SeedDataException("Source version \"" + moduleVersion 
                                                        + "\" is not compatible with the module version \"" 
                                                        + datum[1] + "\" in the CSV.", SeedDataException.INCOMPATIBLE_MODULE_VERSIONS_ID);
                        } else {
                            this.modVersion = moduleVersion;
                        }
                    }
                    csvModuleSet = true;
                // The CSV version row
                } else if (datum[0].startsWith(CSV_VERSION_LABEL)) {
                    if (!this.getCompatibleCSVVersions().contains(datum[1])){
                        StringBuffer compat = new StringBuffer();
                        for (int i = 0; i < versionCSV.size(); i++) {
                            compat.append("\"" + versionCSV.get(i) + "\", " );
                        }
                        // getCompatibleCSVVersions always has at least one entry, so there is
                        // always a trailing ", " to strip. With the single version the message
                        // lists "1.1".
                        compat.replace(compat.length() - 2, compat.length(), "");
                        throw new SeedDataException("This CSV version \"" + datum[1] 
                                                    + "\" is not compatible with the version of the CSV file: " 
                                                    + compat + "", SeedDataException.INCOMPATIBLE_CSV_VERSIONS_ID);
                    }
                    csvVersionSet = true;
                } else if (datum[0].startsWith(TABLE_LABEL)) {
                    // The table name match ignores case.
                    if (!this.getName().equalsIgnoreCase(datum[1])){
                        throw new SeedDataException("The table name \"" + this.getName() 
                                                    + "\" does not match the table name \"" + datum[1] 
                                                    + "\" within the CSV file", 
                                                    SeedDataException.TABLE_NAME_MISMATCH_ID);
                    }
                    csvTableSet = true;
                }
            } else { // If row is a data row
                if (datum[0].startsWith(COLUMNS_LABEL)){
                    columnDefs = new String[datum.length-1];
                    for (int i = 1, j = datum.length; i<j; i++){
                        columnDefs[i-1] = datum[i].toUpperCase();
                    }
                    csvColumnSet = true;
                } else if (moduleVersion == null || columnDefs == null || datum.length-1 != columnDefs.length) {
                    // Before the Columns row is seen, a row that fits nowhere ends parsing, and
                    // the header check below then reports "Columns:" as missing. After it, a row
                    // whose cell count differs from the Columns row aborts with error code 3.
                    if (csvColumnSet){
                        // After next(), nextIndex() is the 1-based number of the record just read,
                        // counted in CSV records rather than physical lines.
                        discMsg = "Encountered unexpected data at line " + it.nextIndex() + " in file " + file.getName();
                        throw new SeedDataException(discMsg, 3);
                    } else {
                        break;
                    }
                 } else {
                    // Drop the leading label column
                    String[] truncDat = new String[datum.length-1];
                    // The first cell of a data row is discarded whatever it holds;
                    // prepareDataForCSV writes it empty.
                    for (int i = 1, j = datum.length; i<j; i++){
                        truncDat[i-1] = new String(datum[i].getBytes("UTF-8"),"UTF-8");
                    }
                    Row theRow = new Row(getName(), expandedUniqueKeyNames, columnDefs, truncDat);

                    // Every CSV needs a MODULE_NAME column, and its value must equal moduleName
                    // exactly, including case.
                    String csvRowModuleName = theRow.getData(CSV_MODULE_NAME_COL).toString();
                    // Check if module name of row matches the expected module name
                    if( ! csvRowModuleName.equals(moduleName) ){
                        throw new SeedDataException("Invalid Module Name ["+ csvRowModuleName + "] at line " + it.nextIndex() +
                                                    " in file " + file.getName() + " for Module[" + moduleName + "]",
                                                    3);
                    }
                    // if rows already contain a row with the same key then something is fishy
                    if (tableRows.containsKey(theRow.getUniqueKeyDataAsString())){
                        throw new SeedDataException("Duplicate rows were found with the unique key \"" +
                                                    theRow.getUniqueKeyDataAsString() + "\" for table \"" + this.getName() +
                                                    "\"", SeedDataException.DUPLICATE_ROWS_FOUND_ID);
                    }
                    // Load stored procedure information
                    for( int i = 0; i < sourceCodeColumnNames.size(); i++ ){
                        // A non-empty source code cell is replaced by what getStoredProcedureData
                        // returns for it under sourceDest. On extract, prepareDataForCSV writes a
                        // generated SQL file name into these cells. Empty cells stay empty.
                        if( theRow.getData( sourceCodeColumnNames.get( i ) ).toString().length() > 0 ){
                            theRow.setData( sourceCodeColumnNames.get( i ),
                            		theRow.getStoredProcedureData( sourceDest,
                            		theRow.getData( sourceCodeColumnNames.get( i ) ).toString() ) );
                        }
                    }
                    // Load image data
                    setImageData(bitmapImages, theRow, sourceDest, "bmp");
                    setImageData(pngImages, theRow, sourceDest, "png");
                    tableRows.put(theRow.getUniqueKeyDataAsString(), theRow);
                }
            }
            
        } // end of while()
        
        // If these 4 flags are not set to true then throw an exception
        if ( (csvModuleSet && csvVersionSet && csvTableSet && csvColumnSet) == false ) { 
            // At least one flag is false here, so the buffer is never empty before its trailing ",
            // " is removed, giving for example `"CSV Version:", "Columns:"`.
            StringBuffer header = new StringBuffer();
            if (csvModuleSet == false)
                header.append("\"" + MODULE_VERSION_LABEL + "\", ");
            if (csvVersionSet == false)
                header.append("\"" + CSV_VERSION_LABEL + "\", ");
            if (csvTableSet == false)
                header.append("\"" + TABLE_LABEL + "\", ");
            if (csvColumnSet == false)
                header.append("\"" + COLUMNS_LABEL + "\", ");
            
            throw new SeedDataException("The " + this.getName() + " CSV file contains incompatible headers for "
                                        + header.replace(header.length() - 2, header.length(), ""),
                                        SeedDataException.INCOMPATIBLE_HEADERS_ID);
        }
        
        return tableRows;
    }
    
    /**
     * Set the BLOB and BFILE column data with the actual data from the files.
     *
     * @param images - List<String> of images of certain type
     * @param theRow - Row of table used for seed data
     * @param sourceDest - the root directory of the image file
     * @param imageType - image format (i.e. bmp, png)
     * @throws SeedDataException
     * @throws IOException
     */
    private void setImageData(List<String> images, Row theRow, File sourceDest, String imageType) throws SeedDataException,
            IOException {
        
        for( int i = 0; i < images.size(); i++ ){
            if( theRow.getData( images.get( i ) ).toString().length() > 0 ){
            	theRow.setData( images.get( i ),
            			        theRow.getImageData( sourceDest, theRow.getData( images.get( i ) ).toString(), imageType ) );
            }
        }
    }
    
    
    public void saveDataToCSV(List<Object[]> tableData, File destPath, String filename, char delimeter) throws IOException, SeedDataException {
        File dir = new File (destPath + File.separator + CSV_PATH_LABEL);
        // mkdir creates only the last directory level and returns false if it already exists. If
        // destPath itself is missing, opening the file below fails with FileNotFoundException.
        if (dir.mkdir()) logger.trace("directory " + dir.getAbsolutePath() +
                                      " was created.");
        File file = new File (dir + File.separator + filename);
        saveDataToCSV(tableData, file, delimeter);
    }
    
	/**
	 * Creates a FileOutputStream for a given file. This acts as a wrapper
	 * of the FileOutputStream class. This allows for the mocking of the 
	 * output stream.
	 * @param file is the File that the output will be sent to
	 * @throws FileNotFoundException is thrown by the constructor of the FileOutputStream class.
	 * @return FileOutputStream is the new output stream.
	 */
	protected FileOutputStream createFileOutputStream(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}
	
	/**
	 * Creates a new OutputStreamWriter for the given FileOutputStream. This acts
	 * as a wrapper of the OutputStreamWriter constructor. This allows mocking of
	 * the stream.
	 * @param fOutStream is the stream that data will be sent to.
	 * @return OutputStreamWriter is the Writer class of the stream.
	 */
	protected OutputStreamWriter createOutputStreamWriter(FileOutputStream fOutStream) {
		// Always encodes as UTF-8, whatever the platform default.
		return new OutputStreamWriter(fOutStream, Charset.forName("UTF-8"));
	}
	
	/**
	 * Creates a new BufferedWriter for a given OutputStreamWriter. This acts as a wrapper
	 * of the BufferedWriter constructor. This allows for mocking of the stream.
	 * @param outStrWriter is the OutputStreamWriter that data is being sent to.
	 * @return BufferedWriter is the buffer that the data is passed through to the output.
	 */
	protected BufferedWriter createBufferedWriter(OutputStreamWriter outStrWriter) {
		return new BufferedWriter(outStrWriter);
	}
	
	/**
	 * Creates a new CSVWriter from a given PrintWriter and deliminator. This acts
	 * as a wrapper of the constructor call to the CSVWriter class. This allows for
	 * the CSVWriter to be mocked.
	 * @param pwrite is the PrintWriter for the buffer stream.
	 * @param delimeter is the char deliminator used to seperate data.
	 * @return CSVWriter is the new CSV Writer that writes the data stored in a list to a CSV file.
	 */
	protected CSVWriter createCSVWriter(PrintWriter pwrite, char delimeter) {
		return new CSVWriter(pwrite, delimeter);
	}
	
    protected void saveDataToCSV(List tableData, File file, char delimeter) throws IOException, SeedDataException {
        if (file == null)
            throw new SeedDataException("The file to write csv data to is null!");
    	PrintWriter pwrite = null;
    	CSVWriter csvWrite = null;
    	FileOutputStream fOutStream = null;
    	OutputStreamWriter outStrWriter = null;
    	BufferedWriter bfWriter = null;
		try {
			fOutStream = createFileOutputStream(file);
			outStrWriter = createOutputStreamWriter(fOutStream);
			bfWriter = createBufferedWriter(outStrWriter);
			pwrite = new PrintWriter(bfWriter);
			csvWrite = createCSVWriter(pwrite, delimeter);
			csvWrite.writeAll(tableData);
		} finally {
			// Closing the PrintWriter flushes and closes the whole chain down to the file, so the
			// remaining close calls find their streams already closed.
			if ( null != pwrite ) {
				pwrite.close();
			}
			if ( null != csvWrite ) {
				try {
					csvWrite.close();
				}catch( IOException ix ){
					logger.error("Error closing CSVWriter csvWrite", ix);
				}
			}
			if ( fOutStream != null ) {
				try {
					fOutStream.close();
				}catch( IOException ix ){
					logger.error("Error closing FileOutputStream fOutStream", ix);
				}
			}
			if ( outStrWriter != null ) {
				try {
					outStrWriter.close();
				}catch( IOException ix ){
					logger.error("Error closing OutputStreamWriter outStrWriter", ix);
				}
			}
			if ( bfWriter != null ) {
				try {
					bfWriter.close();
				}catch( IOException ix ){
					logger.error("Error closing BufferedWriter bfWriter", ix);
				}
			}
		}
    }
    
    /**
     * Reports the differences between the CSV data and the database without changing the database.
     */
    public void verifyCSVDataAgainstDB(Connection con, File sourcePath, String moduleName, String moduleVersion, Statistics stats,
    		boolean isUpgrade, String fromVersion, List<String> filenames, boolean isFirstPass, boolean isServicePack) throws SQLException, IOException,
            SeedDataException  {
    	
    	int inserted = 0;
    	int deleted = 0;
    	int updated = 0;
        int ignored = 0;
        boolean hasVerified = false;
        
		try {
			Map<String, Row> csvData = this.getCSVData(sourcePath, moduleVersion, filenames, moduleName);
			Map<String, Row> rowData = loadDataFromDB(con, moduleName, sourcePath);
			Row dataRow = null;
			Row csvRow = null;
			
			Iterator<Row> it = csvData.values().iterator();
			
			// Nothing is written to the database. Each difference is reported, and the table
			// header is printed once before the first one.
			while (it.hasNext()) {
				csvRow = it.next();
				dataRow = rowData.get(csvRow.getUniqueKeyDataAsString());
				// With a verification function, non-delete rows are judged by its result alone;
				// the loaded database row is used only for delete rows.
				if (verifyWithFunction) {
					if (DELETE_FLAG_TRUE.equalsIgnoreCase(csvRow.getData(DELETE_FLAG_LABEL).toString())) { // If delete row
						if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_UPDATED) || dataRow == null) {
							ignored++;
							continue;
						} else {
							deleted++;
							if (!hasVerified) {
								stats.printToReport("Table: " + this.getName());
								hasVerified = true;
							}
							this.reportAndLog(stats, csvRow.getUniqueKeyData(), DELETED, true);
						}
					} else {
						double status = verifyCSVWithFunction(con, csvRow);
						// A negative status means the row is missing and would be inserted, a
						// positive one means it differs, and zero means it is unchanged.
						if (status < 0) { // Insert
							if (isServicePack && !csvRow.isInstallOnServicePack(isUpgrade, fromVersion, SEED_VERSION_ADDED)) {
								ignored++;
								continue;
							} else if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_ADDED)) { // If skip on upgrade
								ignored++;
								continue;
							} else {
								inserted++;
								if (!hasVerified) {
									stats.printToReport("Table: " + this.getName());
									hasVerified = true;
								}
								this.reportAndLog(stats, csvRow.getUniqueKeyData(), CREATED, true);
							}
						} else if (status > 0) { // Update
							if (isServicePack && !csvRow.isInstallOnServicePack(isUpgrade, fromVersion, SEED_VERSION_UPDATED)) {
								ignored++;
							} else if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_UPDATED)) {
								ignored++;
								continue;
							} else {
								updated++;
								if (!hasVerified) {
									stats.printToReport("Table: " + this.getName());
									hasVerified = true;
								}
								this.reportAndLog(stats, csvRow.getUniqueKeyData(), ALTERED, true);
							}
						}else{
							ignored++;
						}
					} // end of if(VerifyWithFunction) else{}
				} else { // !VerifyWithFunction
					if (DELETE_FLAG_TRUE.equalsIgnoreCase(csvRow.getData(DELETE_FLAG_LABEL).toString())) { // If delete row
						if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_UPDATED) || dataRow == null) {
							ignored++;
							continue;
						} else {
							deleted++;
							if (!hasVerified) {
								stats.printToReport("Table: " + this.getName());
								hasVerified = true;
							}
							this.reportAndLog(stats, csvRow.getUniqueKeyData(), DELETED, true);
						}
					} else if (dataRow == null) { // If do not have database table row
						if (isServicePack && !csvRow.isInstallOnServicePack(isUpgrade, fromVersion, SEED_VERSION_ADDED)) {
							ignored++;
							continue;
						} else if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_ADDED)) { // If skip on upgrade
							ignored++;
						} else {
							inserted++;
							if (!hasVerified) {
								stats.printToReport("Table: " + this.getName());
								hasVerified = true;
							}
							this.reportAndLog(stats, csvRow.getUniqueKeyData(), CREATED, true);
						}
					} else if (csvRow.equals(dataRow)) { // If row is unchanged
						ignored++;
					} else { // If CSV row and DB row are different
						if (isServicePack && !csvRow.isInstallOnServicePack(isUpgrade, fromVersion, SEED_VERSION_UPDATED)) {
							ignored++;
							continue;
						} else if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_UPDATED)) {
							ignored++;
							continue;
						} else {
							updated++;
							if (!hasVerified) {
								stats.printToReport("Table: " + this.getName());
								hasVerified = true;
							}
							this.reportAndLog(stats, csvRow.getUniqueKeyData(), ALTERED, true);
						}
					}
				}
			}

			// The total line is printed only when at least one difference was found.
			if (hasVerified) {
				stats.printToReport("  Total: " + (inserted + deleted + updated) + " difference(s) found" + "\n");
			}
		} catch (SQLException e) {
			// On failure a line is added to the report and the exception is rethrown, so
			// updateReportStatistics runs only on success.
			String msg = "ERROR: An error occurred during the verification of table \"" + this.getName()
					+ "\". Refer to the installation log for more details.";
			stats.printToReport("\n" + msg);
			throw e;
		} catch (IOException e) {
			String msg = "ERROR: An error occurred during the verification of table \"" + this.getName()
					+ "\". Refer to the installation log for more details.";
			stats.printToReport("\n" + msg);
			throw e;
		} catch (SeedDataException e) {
			String msg = "ERROR: An error occurred during the verification of table \"" + this.getName()
					+ "\". Refer to the installation log for more details.";
			stats.printToReport("\n" + msg);
			throw e;
		}

        stats.updateReportStatistics(this.getName(), isFirstPass, inserted, deleted, updated, ignored, 0, 0);
    }
    
    private double verifyCSVWithFunction(Connection con, Row data) throws SQLException, IOException, SeedDataException {
        CallableStatement cs = null;
        double retValue = 0;
        
        SqlQuery sql = SqlQuery.generateTableVerifyFunction(data, this);
        logger.trace("Generated verification sql: \n" + sql.toString());
        
        try {
            cs = sql.generateCallableStatement(con);
            sql.bindParameters(cs);
            
            sql.execute(cs);
            
            DataType [] results = sql.retrieveDataTypeResults(cs);
            // The verification function returns a single numeric status
            DoubleType dt = (DoubleType) results[0];
            // results[0] must be a DoubleType; any other type throws ClassCastException.
            retValue = ((Double)dt.getData()).doubleValue();
        } catch (SQLException e){
            logger.error("SqlException while executing SqlQuery: " + "\n" +
                         sql.toString());
            throw e;
        } finally {
            try {
                if (cs != null) cs.close();
            } catch (SQLException e) {
                logger.warn("A SQLException was caught closing the PreparedStatement " + e);
            }
        }
        
        return retValue;
    }

    /**
     * The boolean parameter deletionProcedure hides the field of the same name. Here it is only
     * the flag handed to performDelete.
     */
    public void updateCSVDataToDB(Connection con, File sourcePath, String moduleName, String moduleVersion,
            boolean deletionProcedure, boolean isUpgrade, String fromVersion, List<String> filenames, Statistics stats, boolean isFirstPass, boolean isServicePack) throws SQLException,
            IOException, SeedDataException {
        int inserted = 0;
        int deleted = 0;
        int updated = 0;
        int ignored = 0;
        int foreignKeyErrored = 0;
        Row dataRow = null;
        Row csvRow = null;

        Map<String, Row> csvData = this.getCSVData(sourcePath, moduleVersion, filenames, moduleName);
        Map<String, Row> rowData = loadDataFromDB(con, moduleName, sourcePath);

        PreparedStatement psInsert = null;
        PreparedStatement psUpdate = null;
        SqlQuery sql = null;

        try {
            Iterator<Row> it = csvData.values().iterator();
            while (it.hasNext()) {
                csvRow = it.next();
                dataRow = rowData.get(csvRow.getUniqueKeyDataAsString());
                // The delete flag is tested before existence, so a row flagged "Y" (in any case)
                // is never inserted or updated, even when it is absent from the database. Every
                // CSV therefore needs a DEL_FLAG column.
                if (DELETE_FLAG_TRUE.equalsIgnoreCase(csvRow.getData(DELETE_FLAG_LABEL).toString())) { // If delete row
                    if (performDelete(csvRow, dataRow, con, moduleName, isUpgrade, fromVersion, deletionProcedure, false)) {
                        deleted++;
                    } else {
                        ignored++;
                    }
                } else if (dataRow == null) { // If row does not exist in DB
                    if(isServicePack && !csvRow.isInstallOnServicePack(isUpgrade, fromVersion, SEED_VERSION_ADDED)){
                        ignored++;
                    }else if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_ADDED)) { // If skip on upgrade
                        ignored++;
                    } else { // Insert row into DB
                        sql = SqlQuery.generateInsertRowQuery(moduleName, csvRow, this);
                        logger.trace("Generated insert sql: \n" + sql.toString());
                        // Each row gets its own generated insert, so the statement from the
                        // previous row is closed before the next one is prepared.
                        if (psInsert != null){
                            psInsert.close();
                        }
                        psInsert = sql.generatePreparedStatement(con);
                        sql.bindParameters(psInsert);

                        try {
                            sql.execute(psInsert);
                            inserted++;
                            logger.debug(constructLogEntry(expandedUniqueKeyDisplayNames, csvRow.getUniqueKeyData(), CREATED, false));
                        } catch (SQLException e) {
                            // Only the two error codes below count in foreignKeyErrored and let
                            // the loop carry on. Any other error code is rethrown and ends
                            // processing of this table.
                            int errorCode = e.getErrorCode();
                            if ( (errorCode == FOREIGN_KEY_ERROR_CODE) || (errorCode == PARENT_KEY_ERROR_CODE) ){ // Missing foreign key
                                // Missing key data is counted and logged instead of halting the installation
                                foreignKeyErrored++;
                                logForeignKeySeedDataMissing(this.getName(), csvRow.toString(), e.getMessage());
                            }else{
                                throw e;
                            }
                        }
                    }
                } else if(isServicePack && !csvRow.isInstallOnServicePack(isUpgrade, fromVersion, SEED_VERSION_UPDATED)) {
                    // For an existing row the service pack check comes before the equality test.
                    // On a service pack, a row not meant for it is ignored even when it differs.
                    ignored++;
                }else if (csvRow.equals(dataRow)) { // If row is unchanged
                    ignored++;
                } else { // If rows are different
                    if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_UPDATED)) { // If skip on upgrade
                        // A row skipped on upgrade still has its module name rewritten in the
                        // database and is then counted as ignored.
                        this.updateModuleName(con, csvRow, this);
                        ignored++;
                    } else { // update row in DB
                        sql = SqlQuery.generateUpdateRowQuery(moduleName, csvRow, this);
                        logger.trace("Generated update sql: \n" + sql.toString());
                        // Each row gets its own generated update, so the previous statement is
                        // closed first.
                        if(psUpdate != null){
                            psUpdate.close();
                        }
                        psUpdate = sql.generatePreparedStatement(con);
                        sql.bindParameters(psUpdate);

                        try {
                            sql.execute(psUpdate);
                            updated++;
                            logger.debug(constructLogEntry(expandedUniqueKeyDisplayNames, csvRow.getUniqueKeyData(), ALTERED, false));
                        } catch (SQLException e) {
                            int errorCode = e.getErrorCode();
                            if ( (errorCode == FOREIGN_KEY_ERROR_CODE) || (errorCode == PARENT_KEY_ERROR_CODE) ){ // Missing foreign key
                                // Missing key data is counted and logged instead of halting the installation
                                foreignKeyErrored++;
                                logForeignKeySeedDataMissing(this.getName(), csvRow.toString(), e.getMessage());
                            }else{
                                throw e;
                            }
                        }
                    }
                }
            }
        } catch (SQLException sqe) {
            if (sql != null) {
                logger.error("SqlException while executing SqlQuery: " + "\n" + sql.toString());
            }
            logger.debug("Got a SQLException processing table " + name);
            throw sqe;
        } finally {
            try {
                if (psInsert != null) {
                    psInsert.close();
                }
                if (psUpdate != null) {
                    psUpdate.close();
                }
                
            } catch (Exception e) {
                logger.debug("Exception while closing connection", e);
            }
        }

        stats.updateReportStatistics(this.getName(), isFirstPass, inserted, deleted, updated, ignored, 0, foreignKeyErrored);
    }

    public void updateCSVDataToDB(Connection con, File sourcePath, String moduleName, String moduleVersion,
            boolean creationProcedure, boolean deletionProcedure, boolean isUpgrade, String fromVersion,
            List<String> filenames, Statistics stats, boolean isFirstPass, boolean isServicePack) throws SQLException, IOException,
            SeedDataException {
        // Without a creation procedure the plain insert and update path runs instead.
        if (! creationProcedure) {
            this.updateCSVDataToDB(con, sourcePath, moduleName, moduleVersion, deletionProcedure, isUpgrade, fromVersion, filenames, stats, isFirstPass, isServicePack);
            return;
        }
        int inserted = 0;
        int deleted = 0;
        int updated = 0;
        int ignored = 0;
        int foreignKeyErrored = 0;
        Row dataRow = null;
        Row csvRow = null;

        Map<String, Row> csvData = this.getCSVData(sourcePath, moduleVersion, filenames, moduleName);
        Map<String, Row> rowData = loadDataFromDB(con, moduleName, sourcePath);

        PreparedStatement psUpdate = null;
        SqlQuery sql = null;

        try {
            Iterator<Row> it = csvData.values().iterator();
            while (it.hasNext()) {
                csvRow = it.next();
                dataRow = rowData.get(csvRow.getUniqueKeyDataAsString());
                if (DELETE_FLAG_TRUE.equalsIgnoreCase(csvRow.getData(DELETE_FLAG_LABEL).toString())) { // If delete row
                    // Passing true makes performDelete return false for any table with source code
                    // columns. Flagged rows in such tables are counted as ignored and never
                    // deleted here.
                    if (performDelete(csvRow, dataRow, con, moduleName, isUpgrade, fromVersion, deletionProcedure, true)) {
                        deleted++;
                    } else {
                        ignored++;
                    }
                } else if (this.hasSourceCodeColumns()) { // If table has source code columns
                    // In a table with source code columns, each source code column is compared and
                    // counted as ignored or updated on its own. A row with two such columns
                    // therefore adds two to the counts. These rows never take the insert,
                    // unchanged or table procedure paths below, and a missing database row always
                    // counts as changed.
                    for (Iterator<String> sit = getSourceCodeColumnNames().iterator(); sit.hasNext();) {
                        
                        String sourceColName = sit.next();              // Source code column name
                        String csvSource = csvRow.getData(sourceColName).toString().trim();
                        String dbSource =  dataRow == null ? null
                                                : dataRow.getData(sourceColName).toString().trim();
                        if (dbSource != null && csvSource.equals(dbSource)) {
                            ignored++;
                        } else {
                            if(isServicePack && !csvRow.isInstallOnServicePack(isUpgrade, fromVersion, SEED_VERSION_UPDATED)){
                                ignored++;
                            }else if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_UPDATED)) {
                                this.updateModuleName(con, csvRow, this);
                                ignored++;
                            } else {
                                SourceCodeColumn sourceCol = (SourceCodeColumn) this.getColumn(sourceColName);
                                sql = SqlQuery.generateColumnCreateProcedure(csvRow, sourceCol);
                                logger.trace("Generated SourceCodeColumn procedure: \n" + sql.toString());
                                // Each source code column has its own procedure call, so a fresh
                                // statement is prepared for every execution.
                                if (psUpdate != null) {
                                    psUpdate.close();
                                }
                                psUpdate = sql.generateCallableStatement(con);
                                sql.bindParameters(psUpdate);

                                try {
                                    sql.execute(psUpdate);
                                } catch (SQLException e) {
                                    int errorCode = e.getErrorCode();
                                    if ( (errorCode == FOREIGN_KEY_ERROR_CODE) || (errorCode == PARENT_KEY_ERROR_CODE) ){ // Missing foreign key
                                        // Missing key data is counted and logged instead of halting the installation
                                        foreignKeyErrored++;
                                        logForeignKeySeedDataMissing(this.getName(), csvRow.toString(), e.getMessage());
                                        continue;
                                    }else{
                                        throw e;
                                    }
                                }
                                updated++;
                                logger.debug(constructLogEntry(expandedUniqueKeyDisplayNames, csvRow.getUniqueKeyData(), ALTERED, false));
                            }
                        }
                    }
                } else if (csvRow.equals(dataRow)) { // If row is unchanged
                    ignored++;
                } else { // If rows are different
                    if(isServicePack && !csvRow.isInstallOnServicePack(isUpgrade, fromVersion, SEED_VERSION_ADDED)){
                        ignored++;
                    }else if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_ADDED) && (dataRow == null)) {
                        // Skip insert row on upgrade
                        ignored++;
                    } else if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_UPDATED)) {
                        this.updateModuleName(con, csvRow, this);
                        ignored++;
                    } else { // update row in DB
                        sql = SqlQuery.generateTableCreateProcedure(csvRow, this);
                        logger.trace("Generated table procedure: \n" + sql.toString());
                        // The same callable statement is reused for every row of this table
                        if(psUpdate == null){
                            psUpdate = sql.generateCallableStatement(con);
                        }
                        // Reusing one statement holds only while generateTableCreateProcedure
                        // yields the same call text for every row. psUpdate is shared with the
                        // source code branch, but hasSourceCodeColumns applies to the whole table,
                        // so a table only ever takes one of the two branches.
                        sql.bindParameters(psUpdate);

                        try {
                            sql.execute(psUpdate);
                        } catch (SQLException e) {
                            int errorCode = e.getErrorCode();
                            if ( (errorCode == FOREIGN_KEY_ERROR_CODE) || (errorCode == PARENT_KEY_ERROR_CODE) ){ // Missing foreign key
                                // Missing key data is counted and logged instead of halting the installation
                                foreignKeyErrored++;
                                logForeignKeySeedDataMissing(this.getName(), csvRow.toString(), e.getMessage());
                                continue;
                            }else{
                                throw e;
                            }
                        }
                        // One procedure handles both cases. Whether a row counts as inserted or
                        // updated depends only on whether it was in the database before the call.
                        if (dataRow == null) { // If row does not exist
                            inserted++;
                            logger.debug(constructLogEntry(expandedUniqueKeyDisplayNames, csvRow.getUniqueKeyData(), CREATED, false));
                        } else { // If row exists
                            updated++;
                            logger.debug(constructLogEntry(expandedUniqueKeyDisplayNames, csvRow.getUniqueKeyData(), ALTERED, false));
                        }
                    }
                }
            }
        } catch (SQLException sqe) {
            if (sql != null) {
                logger.error("SqlException while executing SqlQuery: " + "\n" + sql.toString());
            }
            logger.debug("Got a SQLException processing table " + name);
            throw sqe;
        } finally {
            try {
                if (psUpdate != null) psUpdate.close();
            } catch (Exception e) {
                logger.debug("Exception while closing prepared statement", e);
            }
        }

        stats.updateReportStatistics(this.getName(), isFirstPass, inserted, deleted, updated, ignored, 0, foreignKeyErrored);
    }
    /**
     * Load the data for a single table from the database
     * 
     * @param con - SQL connection
     * @param sourceCodeDest - to load the source code columns
     * @returns Map - map of row based on unique key value of convert table name
     * @throws SQLException
     * @throws IOException
     * @throws SeedDataException
     */
    public Map<String, Row> loadDataFromDB(Connection con, String moduleName, File sourceCodeDest) throws SQLException, IOException, SeedDataException {
        return this.loadDataFromDB(con, moduleName, sourceCodeDest, false );
    }

    /**
     * Load the data for a single table from the database
     * 
     * @param con - SQL connection
     * @param sourceCodeDest - to load the source code columns
     * @returns Map - map of row based on unique key value of convert table name
     * @throws SQLException
     * @throws IOException
     * @throws SeedDataException
     */
    public Map<String, Row> loadDataFromDB(Connection con, String moduleName, File sourceCodeDest, boolean isExtract) throws SQLException, IOException, SeedDataException {
        Map<String, Row> listOfElements = new HashMap<String, Row>();
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        SqlQuery query;
                
        try {
            if( isExtract == true ){
                query = SqlQuery.generateLoadTableQueryForExtract(moduleName, this);
            }else{
                query = SqlQuery.generateLoadTableQuery(this);
            }
            if ( SeedTaskManager.isVerbose() ){
                logger.trace("Generated load table sql: \n" + query.toString());
            }
            
            ps = query.generatePreparedStatement(con); // prepare statement
            query.bindParameters(ps); // bind parameters
            rs = query.executeQuery(ps);                                         // execute
            
            ResultSetMetaData rsMetaData = rs.getMetaData();
            int numberOfColumns = rsMetaData.getColumnCount();
            //loops through returned rows from query
            while (rs.next()) {
                
                Row thisRow = null;
                //Loops through columns in current row
                for (int i = 1; i <= numberOfColumns; i++) {
                    boolean trim = true;
                    
                    int colType = rsMetaData.getColumnType(i);
                    String colName = rsMetaData.getColumnName(i);
                    
                    // Result set column names are looked up in the column map exactly, case
                    // included, and an unknown name aborts the load.
                    ColumnStructure colStruct = getColumn(colName);
                    
                    if (colStruct == null){
                    	throw new SeedDataException("The column structure is null for " + this.getName(),
                    			                    SeedDataException.NULL_COLUMN_STRUCTURE_ID);
                    }
                    
                    // Create new row when first column found
                    if (thisRow == null){
                    	// The Row is created on the first column so that its table name comes from
                    	// the column definition.
                    	thisRow = new Row(colStruct.getTableName(), expandedUniqueKeyNames);
                    }
                    
                    // Binary columns are stored untrimmed.
                    if (colType == java.sql.Types.LONGVARBINARY || colType == java.sql.Types.BLOB) {
                        trim = false;
                    }
                    
                    DataType dt = query.getResultsFromDb(colType, rs, i);
                   
                    Object tempData = null;
                    // Non-null binary data is kept as the raw object. Everything else, including a
                    // null binary value, is kept as the string form of the DataType;
                    // generateImageFiles depends on this split.
                    if (dt.getData() != null &&
                        (dt.getType() == java.sql.Types.BLOB || dt.getType() == java.sql.Types.LONGVARBINARY)) {
                        tempData = dt.getData();
                    } else {
                        tempData = dt.toString();
                    }
                            
                    //build expanded names and values
                    if (colStruct.isDerived()) { // if derived column
                        
                        String[] names = colStruct.generateExpandedName().toArray(new String[0]);
                        String colData = tempData.toString();
                        String [] parts;
                        // A null or empty derived value becomes an empty string for every expanded
                        // name instead of being split.
                        if(StringUtils.isNullOrEmpty(tempData.toString())){
                        	parts = new String[names.length];
                        	Arrays.fill(parts,"");
                        }else{
                        	// Derived columns come back from the database as one value joined by
                        	// "###". The split limit keeps any extra separators in the last part,
                        	// so "A###B###C" with two expanded names gives "A" and "B###C". A
                        	// value with fewer than names.length - 1 separators leaves parts
                        	// shorter than names, and the loop below then throws
                        	// ArrayIndexOutOfBoundsException.
                        	parts = colData.split("###",names.length);
                        }
                        
                            //DerivedColumn
                            for(int ii = 0, j = names.length; ii<j; ii++){
                                
                                thisRow.addColumn(names[ii], parts[ii], trim);
                            }                            
                    } else { // if not derived column.
                        thisRow.addColumn(colName, tempData, trim);
                    }
                    
                } // end of for(int i=1;i<=numberOfColumns;i++)
                
                // Rows are keyed by their unique key text, so database rows sharing a key keep
                // only the last one read.
                listOfElements.put(thisRow.getUniqueKeyDataAsString(), thisRow);
                
            }
            
        } catch (TableMissingException e) {// If table does not exist in DB
        	// This catch sits ahead of the SQLException one so that, on extract, a missing table
        	// is rethrown without the fatal log entry.
        	if (!isExtract){ // Consider exception a non-issue if table just does not exist in DB on extract
        		logger.fatal("Error loading table " + this.getName(), e);
        	}
        	throw e;
        } catch (SQLException e) {// If error loading table from DB
        	logger.fatal("Error loading table " + this.getName(), e);
            throw e;
        } finally {
            if (rs != null) {
                try { 
                    rs.close(); 
                } catch (Exception e) { 
                    logger.warn("Exception closing result set.", e); 
                } 
            }
            if (ps != null) {
                try { 
                    ps.close(); 
                } catch (Exception e) { 
                    logger.warn("Exception closing prepared statement.", e); 
                } 
            }
        }
        
        return listOfElements;
    }
    
    
    public List<Object[]> prepareDataForCSV(Map<String, Row> tableData, File path, String moduleVersion) throws SeedDataException, IOException{
        List<Object[]> tableOut = new ArrayList<Object[]>();
        List<Integer> sourceCode = new ArrayList<Integer>();
        List<Integer> bitmaps = new ArrayList<Integer>();
        List<Integer> pngs = new ArrayList<Integer>();
        Map<Integer,String> prefix = new HashMap<Integer,String>();
        //Row columns
        String [] version = new String[2];
        version[0] = MODULE_VERSION_LABEL;
        version[1] = moduleVersion;
        String [] versionArray = new String[2];
        versionArray[0] = CSV_VERSION_LABEL;
        versionArray[1] = CSV_VERSION_DEFAULT;
        String [] table = new String[2];
        table[0] = TABLE_LABEL;
        table[1] = this.getName();
        ArrayList<String> colNames = new ArrayList<String>();

        // Heading layout: "Columns:", then DEL_FLAG, SEED_VERSION_ADDED and SEED_VERSION_UPDATED,
        // then each non-generated column in alphabetical order, with derived columns expanded into
        // their parts.
        colNames.add(COLUMNS_LABEL);
        //adding delete column to front
        colNames.add(DELETE_FLAG_LABEL);
        //adding seed version added column to front
        colNames.add(SEED_VERSION_ADDED);
        //adding seed version updated column to front
        colNames.add(SEED_VERSION_UPDATED);
        int counter;

        // Generated columns are left out of the CSV. This call sorts orderedColumns in place.
        for (Iterator<ColumnStructure> it = getalphabeticallyOrderedColumns().iterator(); it.hasNext();) {
            ColumnStructure cs = it.next();
            if(cs.isGenerated()) continue;
            // counter is the index in colNames of this column's first expanded name. Once the
            // empty label cell is inserted at index 0 below, it is also the index of the value in
            // rowData. That holds only while r.getOrderedData() lists DEL_FLAG, the two version
            // columns and then the non-generated columns in this same order.
            counter = colNames.size();
            if (cs.isSourceCode()){
                sourceCode.add(counter);
                prefix.put(counter, ((SourceCodeColumn) cs).getFilenamePrefix());
            } else if(bitmapImages.contains(cs.getName())) {
                bitmaps.add(counter);
            } else if(pngImages.contains(cs.getName())) {
                pngs.add(counter);
            }
            colNames.addAll(cs.generateExpandedName());
        }
        tableOut.add(version);
        tableOut.add(versionArray);
        tableOut.add(table);
        tableOut.add(colNames.toArray(new String[0]));
        Iterator<Row> itd = tableData.values().iterator();
        while (itd.hasNext()) {
            Row r = itd.next();
            List<Object> rowData = r.getOrderedData();
            //empty cell under the Columns label
            rowData.add(0,"");
            // There is one cell per heading. rowData must not hold more values than colNames, and
            // every value must be non-null for the toString below.
            Object [] tmpRowData = new String[colNames.size()];
            int counts = 0;
            
            //Converts Objects to Strings
            for (Object row :rowData) {
                tmpRowData[counts] = row.toString();
                counts++;
            }
            
            //directs source code columns to be made into sql files
            if( sourceCode.size() > 0 ){
                for (int i = 0; i < sourceCode.size(); i++) {
                    Integer count = sourceCode.get(i);
                    String pref = prefix.get(count);
                    // Source code values are cast to String. A non-empty one is replaced in the
                    // output by a generated SQL file name, and its text is written to a file under
                    // path.
                    String data = (String)rowData.get(count);
                    if( data != null && data.length() > 0 ){
                        tmpRowData[count] = r.generateSqlFileName(pref);
                        r.generateStoredProcedureFile(path, data,pref);
                    }
                }
            }
            // LONGVARBINARY columns are exported as .bmp files and BLOB columns as .png files, the
            // same extensions parseCSVData uses when reading them back.
            generateImageFiles(bitmaps, rowData, r, path, tmpRowData, ".bmp");
            generateImageFiles(pngs, rowData, r, path, tmpRowData, ".png");
            
            tableOut.add(tmpRowData);
        }

        return tableOut;
    }
    
    private void generateImageFiles(List<Integer> images, List<Object> rowData, Row currentRow, File path, Object [] currentRowData, String imageType) throws SeedDataException, IOException{
        // remove BLOB and BFILE columns and return it as a filename
        // then create the blob and bfile files
        if( images.size() > 0 ){
            for (int i = 0; i < images.size(); i++) {
                Integer count = images.get(i);
                Object data = rowData.get(count);
                // String values, such as a null binary value loaded from the database, stay in the
                // CSV as text. Any other value must be a byte array; it is written to an image
                // file and the file name takes its place.
                if(!data.getClass().equals(String.class)){
                    byte [] b = (byte[]) data;
                    currentRowData[count] = currentRow.generateImageFileName(imageType);
                    currentRow.generateImageFile( path, b, imageType );
                }
            }
        }
    }
    
    public String printCSVData(List<String[]>  tableData) {
        StringBuffer output = new StringBuffer("");
        Iterator<String[] > iter = tableData.iterator();
        while (iter.hasNext()) {
            String [] element = iter.next();
            for (int i = 0; i < element.length; i++) {
                // Every cell, the last included, is followed by a space, so {"a","b"} prints "a b
                // \n".
                output.append(element[i] + " ");
            }
            output.append("\n");
        }
        return output.toString();
    }
    
    /**
     * prints all the data associated with this table
     */
     @Override
    public String toString() {
        StringBuffer output = new StringBuffer("");
        output.append("  Table Name: ").append(name).append("\n");
        output.append("  Display name: ").append(displayName).append("\n");
        output.append("  Plural Display Name: ").append(this.displayNamePlural).append("\n");
        output.append("  Module version: ").append(getModuleVersion()).append("\n");
        output.append("  Sequence: ").append(this.sequence).append("\n");
        if (columns != null) {
            for (Iterator<ColumnStructure> it = columns.values().iterator(); it.hasNext();) {
                output.append(it.next().toString());
            }
        }
        return output.toString();
    }
    
    public String getName() {
    	return this.name;
    }
    
    public String getModuleVersion() {
        return this.modVersion;
    }
    
    public String getDisplayName(boolean plural) {
    	return plural ? this.displayNamePlural : this.displayName;
    }
    
    public int getSequence() {
    	return this.sequence;
    }
    
    public ColumnStructure getColumn(String name) {
        // The lookup is by exact, case-sensitive name.
        return this.columns == null ? null : this.columns.get(name);
    }
    
    public List<ColumnStructure> getOrderedColumns() {
        return this.orderedColumns;
    }
    
    /**
     * Sorts the list held by this table in place rather than a copy. After this call,
     * getOrderedColumns also returns alphabetical order.
     */
    public List<ColumnStructure> getalphabeticallyOrderedColumns() {
        List<ColumnStructure> alphabeticOrderedColumns = this.getOrderedColumns();

        Collections.sort(alphabeticOrderedColumns, AlphabeticColumnNameComparator.getInstance());

        return alphabeticOrderedColumns;
    }
    
    List<String> getColumnDisplayNames() {
        return this.columnDisplayNames;
    }

    public boolean isValidModuleVersion( String version ) {
        return (this.getModuleVersion().equalsIgnoreCase( version ));
    }
    
    public String genCSVFileName() {
    	return this.name + CSV_FILE_SUFFIX;
    }
    
    /**
     * Returns a new list on each call, holding only "1.1".
     */
    public List<String> getCompatibleCSVVersions() {
        List<String> versions = new ArrayList<String>();
        versions.add(CSV_VERSION_DEFAULT);
        return versions;
    }
    
    public boolean isCreateWithProcedure() {
        return createWithProcedure;
    }
    
    public String getCreationProcedure() {
        return this.creationProcedure;
    }
    
    public boolean isVerifyWithFunction() {
        return this.verifyWithFunction;
    }
    
    public String getVerificationFunction() {
        return this.verificationFunction;
    }
    
    public boolean isDeleteWithProcedure() {
        return this.deleteWithProcedure;
    }
    
    public String getDeletionProcedure() {
        return this.deletionProcedure;
    }
    
    private String constructLogEntry(List<String> displayKeys, List<Object> keyValues, String action, boolean isVerify) {
        StringBuffer buff = new StringBuffer("");
        
        buff.append("  \"" + this.getDisplayName(false) + "\" identified by \"");
        
        // displayKeys and keyValues are read by the same index, so keyValues must have at least as
        // many entries as displayKeys. With no keys the loop is skipped and the text ends in
        // `identified by "`.
        for (int i=0;i<displayKeys.size();i++){
        /* Keys are joined grammatically: 'a" and "b' for two keys,
           'a", "b", and "c' for more than two keys */
       if(displayKeys.size() == 1){
        buff.append(displayKeys.get(i));
        buff.append("\" of \"");
        buff.append(keyValues.get(i));
        buff.append("\" ");}
        
        else if(displayKeys.size() == 2 && i == 0){
       		buff.append(displayKeys.get(i));
        	buff.append("\" of \"");
        	buff.append(keyValues.get(i));
        	buff.append("\" and \"");
        }
        else if(i == (displayKeys.size()-2)){
    		buff.append(displayKeys.get(i));
        	buff.append("\" of \"");
        	buff.append(keyValues.get(i));
        	buff.append("\", ");
        	buff.append("and \"");
        }
        else{
        buff.append(displayKeys.get(i));
        buff.append("\" of \"");
        buff.append(keyValues.get(i));
        buff.append("\", \"");
        }
        }
        // replace the trailing separator after the last key with a space
        if (buff.charAt(buff.length()-3) == ','){
        	// With two or more keys the last key leaves a trailing `", "`, whose comma sits three
        	// characters from the end and is replaced by one space. For keys A, B, C with values
        	// 1, 2, 3 the text reads `"A" of "1", "B" of "2", and "C" of "3" has been created.`
        	// For keys A and B it reads `"A" of "1" and "B" of "2" has been created.` A single key
        	// ends in `" ` and is left as it is.
        	buff.replace(buff.length()-3, buff.length(), " ");
        	}

        if (isVerify) {
            buff.append("needs to be " + action + ".");
        } else {
            buff.append("has been " + action + ".");
        }
        
        return buff.toString();
    }
  
    /**
     * Compares this table to the <code>Object</code> specified, first by sequence and then by name.
     * 
     * @return a negative, zero or positive value as this table sorts before, equal to or after the argument.
     * @throws ClassCastException if the argument is not a <code>Table</code>.
     */
    @Override
    public int compareTo(Object o) throws ClassCastException {
        if (! (o instanceof Table) ) throw new ClassCastException(o.getClass() + " is not an instance of Table");
        //Do a lexigraphical comparison of the two tables based on table sequence then table name
        int lastCmp = this.getSequence() - ( (Table) o ).getSequence();
        // Sequences are always greater than zero because the constructor rejects anything else, so
        // the subtraction above cannot overflow int.
        return (lastCmp != 0 ? lastCmp
                             : this.getName().compareTo(( (Table) o ).getName()));
    }

    /**
     * Compares this object to the <code>Object</code> specified. The result is <code>true</code> if and only if the
     * argument is not <code>null</code> and is a <code>Table</code> object with the same name.
     * 
     * @return <code>true</code> if the objects are the same; <code>false</code> otherwise.
     */
     @Override
    public boolean equals(Object o) {
        // A non-Table argument falls back to Object.equals, which compares identity and so returns
        // false.
        if ( ! (o instanceof Table) ) return super.equals(o);
        return this.name.equals(( (Table) o ).getName());
    }

    /**
     * Override hashCode( ) to generate a hash code that is consistent with the equals( ) method. This method looks at
     * the string that identifies the table by name.
     * 
     * @return a hash code of the table name.
     */
     @Override
    public int hashCode() {
        // name is never null, because the constructor rejects a missing or empty Name.
        return this.name.hashCode();
    }
    
    public List<String> getSourceCodeColumnNames(){
        return sourceCodeColumnNames;
    }
    
    public boolean hasSourceCodeColumns(){
        return (sourceCodeColumnNames != null && sourceCodeColumnNames.size() > 0);
    }
    
    public List<String> getUniqueKeyNames() {
        return uniqueKeyNames;
    }
    
    List<String> getExpandedUniqueKeyNames() {
        return expandedUniqueKeyNames;
    }
    
    List<String> getExpandedUniqueKeyDisplayNames() {
        return expandedUniqueKeyDisplayNames;
    }
    
    List<String> getBitmapImages(){
        return bitmapImages;
    }
    
    private void reportAndLog(Statistics stats, List<Object> keys, String action, boolean status) throws SeedDataException {
        stats.printToReport(constructLogEntry(expandedUniqueKeyDisplayNames, keys, action, status));
        logger.debug(constructLogEntry(expandedUniqueKeyDisplayNames, keys, action, status));
    }
        
    private boolean hasUniqueKey(){
        if (uniqueKeyNames.isEmpty()){
            return false;
        }
        return true;
    }
    
    /**
     * The method for updating the module name in the database.
     * 
     * @param con - SQL conncetion
     * @param csvRow - row from CSV data
     * @param table - table data contained in
     * @throws SeedDataException
     * @throws SQLException
     */
    private void updateModuleName(Connection con, Row csvRow, Table table) throws SeedDataException, SQLException {
        PreparedStatement ps = null;
        SqlQuery data = SqlQuery.generateUpdateModuleNameQuery(csvRow, table);
        logger.trace("Generated update module name sql: \n" + data.toString());
        
        try {
            ps = data.generatePreparedStatement(con);
            data.bindParameters(ps);
            data.execute(ps);
        } catch (SQLException e){
            logger.error("SqlException while executing SqlQuery: " + "\n" + data.toString());
            throw e;
        } finally {
            try {
                if (ps != null) ps.close();
            } catch (SQLException e) {
                logger.warn("A SQLException was caught closing the PreparedStatement " + e);
            }
        }
    }
    
    /**
     * Helper method for metrics messages.
     * 
     * @param tableName
     * @param csvRowData
     * @param exceptionMessage
     */
    protected void logForeignKeySeedDataMissing(String tableName, String csvRowData, String exceptionMessage){
        // For table T this gives "Foreign key seed data missing for table T", then the row text
        // followed by " : ", then the database message on its own line. Quotes in the values are
        // arguments, not MessageFormat syntax.
        MessageFormat fmt = new MessageFormat("{0} {1}\n{2} : \n{3}");

        Object[] values = new Object[] {FOREIGN_KEY_SEED_DATA_MISSING_TEXT, 
                                        tableName,
                                        csvRowData,
                                        exceptionMessage };

        logger.warn(fmt.format(values));
    }
    
    /**
     * Gets CSV data for this table
     *
     * @param sourcePath - the root directory of the source files
     * @param moduleVersion - version of the module
     * @param filenames - list of the CSV files to read
     * @param moduleName - the module name
     * @return Map - map of Rows for this table
     * @throws IOException
     * @throws SeedDataException
     */
    protected Map<String, Row> getCSVData(File sourcePath, String moduleVersion, List<String> filenames, String moduleName) throws IOException, SeedDataException {
        Map<String, Row> csvData = new HashMap<String, Row>();
        for (Iterator<String> filenameIt = filenames.iterator(); filenameIt.hasNext();) {
            String filename = filenameIt.next();
            // CSV files are read from the csv directory under sourcePath.
            File csvFile = new File(sourcePath + File.separator + CSV_PATH_LABEL, filename);
            // Files are read in list order into one map. A unique key that repeats in a later file
            // replaces the earlier row; duplicates are rejected only within a single file.
            csvData.putAll( this.loadDataFromCSV(csvFile, SeedTaskManager.getCsvDelimeter(), moduleVersion, sourcePath, moduleName) );
            // The check runs on the running total, so only an empty first file fails, and later
            // files may add nothing.
            if (csvData.size() <= 0){
                throw new SeedDataException("No data for table " + this.name
                                            + " in CSV file " + csvFile, SeedDataException.NO_DATA_FOUND_ID);
            }
        }
        return csvData;
    }
    
    /**
     * Deletes the given row from the database.
     *
     * @param csvRow - row of table data
     * @param dataRow - row of database data
     * @param con - SQL connection
     * @param moduleName - the name of the module
     * @param isUpgrade - is an upgrade or a fresh install
     * @param fromVersion -  the version of the original module
     * @param deletionProcedure - use deletion procedure or not
     * @param checkForSourceCodeColumns - skip the deletion when the table has source code columns
     * @return boolean to indicate a successful deletion
     * @throws SeedDataException
     * @throws SQLException
     */
    protected boolean performDelete(Row csvRow, Row dataRow, Connection con, String moduleName, boolean isUpgrade, String fromVersion, boolean deletionProcedure, boolean checkForSourceCodeColumns) throws SeedDataException, SQLException{
        SqlQuery sql = null;
        PreparedStatement psDelete = null;
        
        try {
            // A row is left alone and false returned when it is skipped on upgrade, is absent from
            // the database, or, with checkForSourceCodeColumns, the table has any source code
            // column. Only a true return means a statement ran.
            if (csvRow.isSkipOnUpgrade(isUpgrade, fromVersion, SEED_VERSION_UPDATED) || dataRow == null 
                || (checkForSourceCodeColumns && this.hasSourceCodeColumns())) {
                return false;
            }
            // deletionProcedure is the boolean parameter, which hides the field holding the
            // procedure name.
            if( deletionProcedure ){
                sql = SqlQuery.generateTableDeleteProcedure(csvRow, this);
                logger.trace("Generated table delete procedure: \n" + sql.toString());
                psDelete = sql.generateCallableStatement(con);
            } else {
                sql = SqlQuery.generateDeleteRowQuery(moduleName, csvRow, this);
                logger.trace("Generated delete sql: \n" + sql.toString());
                psDelete = sql.generatePreparedStatement(con);
            }
            sql.bindParameters(psDelete);
            
            sql.execute(psDelete);
            logger.debug(constructLogEntry(expandedUniqueKeyDisplayNames, csvRow.getUniqueKeyData(), DELETED, false));
        } catch(SQLException sqe) {
            if( sql != null ){
                logger.error("SqlException while executing SqlQuery: " + "\n" + sql.toString());
            }
            logger.debug("Got a SQLException processing table " + name);
            throw sqe;
        } finally {
            if (null != psDelete) psDelete.close();
        }

        return true;
    }
}
