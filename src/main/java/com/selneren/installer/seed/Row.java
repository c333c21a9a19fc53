package com.selneren.installer.seed;

import com.selneren.common.VersionComparator;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;

/**
 * The representation of a row of data in the database.
 */
public class Row {

	
	/**
	 * The label to use for the sub-directory containing the sql files that create stored procedures.
	 */
	private static final String SQL_PATH_LABEL = "sql";

	/**
	 * The file suffix (including .) used for the sql files that create stored procedures.
	 */
	private static final String SQL_FILE_SUFFIX = ".sql";

	/**
	 * The label to use for the sub-directory containing bitmap files.
	 */
	public static final String BMP_PATH_LABEL = "bmp";
	
	/**
	 * The file suffix (including .) used for files containing bitmaps.
	 */
	public static final String BMP_FILE_SUFFIX = ".bmp";
	
	/**
	 * The label to use for the sub-directory containing png image files.
	 */
	public static final String PNG_PATH_LABEL = "png";
	
	/**
	 * The file suffix (including .) used for the files with png images stored in them.
	 */
	public static final String PNG_FILE_SUFFIX = ".png";
	
	/**
	 * ISO 8859-1 encoding. For bitmaps, account for negatives when converting to bytes from Strings.
	 */
	public static final String BITMAP_CHARSET = "ISO-8859-1";

	/**
	 * Default value for the seed version columns.
	 */
	private static final String DEFAULT_VERSION = "";

	/**
	 * Character for separating version elements
	 */
	
	private static final String DEFAULT_VERSION_SEPARATOR = "\\.";

	/**
	 * The character index where the service pack number is found within a 4 element Version string
	 */
	private static final int SERVICE_PACK_VERSION_INDEX = 3;

	/**
	 * Logger for this class
	 */
	private static final Log logger = Logging.getLog(Row.class);
	
	/**
	 * The name of the table that this row comes from.
	 */
	private String tableName;
	
	/**
	 * The data entries that make up this row. Stored as a map with a key of the column name.
	 */
	private Map<String, Object> columnData;

	/**
	 * Keeping track of order in which columns are added. This will help retain the
	 * same order when value takes place.<br/>
	 * <font color="#000">As the time of code writing, columnData is 'Map' type. This
	 * does not guarantee to retain the same order by which the columns were added to
	 * this map object. It makes sure that elements are not duplicated.</font>
	 */
	private List<String> orderedColumnNames;

	/**
	 * Stores a list of the names of the columns that make up the unique key for this row.
	 * This is a convenience list for this row, so the unique key columns are directly attainable.
	 */
	private List<String> uniqueKeyNames;
	
	/**
	 * A holder for the unique key Cells from this row in a map. Keys are the column names,
	 * values are the Cells.
	 * The names of the columns are the keys, the data object are the values.
	 */
	private Map<String, Object> uniqueKeyData;
	
	
	/**
	 * Constructor for an empty row. Be sure to call addColumn() enough times to
	 * populate all data for all columns.
	 * @param tableName The name of the table that this row will be a part of.
	 * @param uniqueKeyNames The columns that make up the unique key for this row.
	 */
	public Row(String tableName, List<String> uniqueKeyNames) throws SeedDataException{
		// Every row starts with DEL_FLAG "N" and empty seed versions, so these three are always
		// the first entries in orderedColumnNames. Later values for them overwrite the defaults in
		// place.
		this.tableName = tableName;
		
		this.uniqueKeyNames = uniqueKeyNames;
		uniqueKeyData = new HashMap<String, Object>();
		
		columnData = new HashMap<String, Object>();
		orderedColumnNames = new ArrayList<String>();
		
		addColumn("DEL_FLAG", "N");
		addColumn("SEED_VERSION_ADDED", DEFAULT_VERSION);
		addColumn("SEED_VERSION_UPDATED", DEFAULT_VERSION);
		
		//Check for default values if attempting to insert these columns 
		validateVersions();
	}
	
	/**
	 * Constructor for a row of data that has data from the columns already.
	 * @param tableName The name of the table that this row will be a part of.
	 * @param uniqueKeyNames The columns that make up the unique key for this row.
	 * @param columnOrder An array of the names of the columns represented in the data.
	 * @param data A String Object array representing the data in the columns
	 * @throws SeedDataException When different number of columnNames are provided than data 
	 * elements. 
	 */
	public Row(String tableName, List<String> uniqueKeyNames, String[] columnOrder, String[] data) throws SeedDataException{
		// Checked before any field is set, so a mismatched row is never half built.
		if (columnOrder.length != data.length){
			throw new SeedDataException("Attempted to add "+data.length+" elements to a row with "+columnOrder.length+" columns.");
		}
		
		this.tableName = tableName;
		
		this.uniqueKeyNames = uniqueKeyNames;
		uniqueKeyData = new HashMap<String, Object>();
		
		columnData = new HashMap<String, Object>(columnOrder.length, 1); 
		orderedColumnNames = new ArrayList<String>(columnOrder.length);
		
		addColumn("DEL_FLAG", "N");
		addColumn("SEED_VERSION_ADDED", DEFAULT_VERSION);
		addColumn("SEED_VERSION_UPDATED", DEFAULT_VERSION);
		
		// A name repeated in columnOrder makes addColumn throw, except DEL_FLAG and the two
		// version columns, which replace their defaults.
		for (int i=0, j=columnOrder.length; i<j; i++){
			// Have to keep the columns upper case to enable case insensative comparisons 
			addColumn(columnOrder[i].toUpperCase(),data[i]);
		}
		
		//Check for default values if attempting to insert these columns 
		validateVersions();	
	}
	
	/**
	 * Adds a given String to the row's data.
	 * @param columnName Name of the column for this data.
	 * @param data The data to add to this row. 
	 * @throws SeedDataException When the same column is tried to be added more than once for the same row.
	 */
	public void addColumn(String columnName, String data) throws SeedDataException{
		addColumn(columnName, data, true);
	}
	
	/**
	 * Adds a given Object to the row's data.
	 * @param columnName Name of the column for this data.
	 * @param data The data to add to this row. 
	 * @param trim true if string should be trimmed
	 * @throws SeedDataException When the same column is tried to be added more than once for the same row.
	 */
	public void addColumn(String columnName, Object data, boolean trim) throws SeedDataException{
		// Null and empty names are rejected before upper-casing, which would otherwise throw on
		// null.
		if (columnName == null || columnName.length() == 0){
			throw new SeedDataException("Tried to add a null column "+" for table "+tableName);
		}
		columnName = columnName.toUpperCase();
		
		// Overriding one of the three fixed columns stores the value untrimmed and leaves
		// orderedColumnNames and uniqueKeyData untouched, so their order and key membership never
		// change.
		if (columnData.containsKey(columnName)){
			//del_flag, seed_version_added, seed_version_upadted 
			if (columnName.equals("DEL_FLAG") || columnName.equals("SEED_VERSION_ADDED")
					|| columnName.equals("SEED_VERSION_UPDATED")) {
				//Allow overriding of the data
				columnData.put(columnName,data);
			} else {
				throw new SeedDataException("Tried to add existing column " + columnName + " for table "+tableName);
			}
		} else {
		
			// Non-key values are trimmed and get line endings normalized. Key values only get line
			// endings normalized, so surrounding spaces stay part of the key. With trim set, data
			// must not be null.
			if (trim && !uniqueKeyNames.contains(columnName)){
				String stringData = data.toString();
				// Normalize \r\n line endings to \n
				data = stringData.trim().replaceAll("\r\n", "\n");
			}else if (trim){
				String stringData = data.toString();
				// Normalize \r\n line endings to \n, without trimming unique key values
				data = stringData.replaceAll("\r\n", "\n");
				
			}

			// columnData keeps the text form; only the copy kept in uniqueKeyData is normalized
			// below.
			columnData.put(columnName,data);
			orderedColumnNames.add(columnName);

			if (uniqueKeyNames.contains(columnName)){
				try {
					// Numeric keys are normalized so equal numbers match: "1", "01" and "1.0" all
					// become "1.0". Non-numeric keys are kept as they are. A null key value throws
					// NullPointerException here.
					Double formatDouble = new Double(data.toString());
					data = formatDouble.toString();
				} catch (NumberFormatException e){
					//Couldn't parse it, that's OK it just means it was a String in the first place
				}
				uniqueKeyData.put(columnName, data);
			}
		}
	}
	
	/**
	 * Returns a List of all of the unique key columns and values for the row.
	 * @return All the unique key values for the row, in the same Cell structures they're stored in the row.
	 * @throws SeedDataException Thrown if some or all of the row's unique data is missing.
	 */
	public List<Object> getUniqueKeyData() throws SeedDataException{
		List<Object> newKeys = new ArrayList<Object>();
		// Every key column must have been added. The order follows uniqueKeyNames, not the order
		// columns were added in.
		if (uniqueKeyData.size() != uniqueKeyNames.size()){
			throw new SeedDataException("Missing uniqueKey data from row");
		}
		Iterator<String> it = uniqueKeyNames.iterator();
		while(it.hasNext()){
			newKeys.add(uniqueKeyData.get(it.next()));
		}
		return newKeys;
	}
	
	/**
	 * Returns a single String that represents the unique key for this entire row.
	 * @return The value for each unique key, separated by _.
	 * @throws SeedDataException Thrown if some or all of the row's unique data is missing.
	 */
	public String getUniqueKeyDataAsString() throws SeedDataException{
		// Example: keys ID and CODE holding "5" and "A-1" give "5.0_A-1".
		StringBuffer newKeys = new StringBuffer();
		if (uniqueKeyData.size() != uniqueKeyNames.size()){
			throw new SeedDataException("Missing uniqueKey data from row");
		}
		Iterator<String> it = uniqueKeyNames.iterator();
		while(it.hasNext()){
			newKeys.append(uniqueKeyData.get(it.next()));
			if (it.hasNext()){
				newKeys.append("_");
			}
		}
		return newKeys.toString();
	}
	
	/**
	 * Returns a single Object that represents data with the given column name.
	 * @param columnName Name of the column for the desired data Object.
	 * @return Object with the given column name.
	 */
	public Object getData(String columnName){
		// Returns null for a column that was never added.
		return columnData.get(columnName.toUpperCase());
	}
	
	/**
	 * Sets an Object that represents data with the given column name.
	 * @param columnName Name of the column for the desired data Object.
	 * @param value The object containing data for the given column.
	 */
	public void setData(String columnName, Object value){
		// Only replaces the value. A name not added through addColumn does not join
		// orderedColumnNames, so getOrderedData and equals do not see it, and uniqueKeyData is not
		// updated.
		columnData.put(columnName.toUpperCase(), value);
	}
	
	/**
	 * Returns an ordered List of column names in the same order as data is stored.
	 */
	public List<String> getOrderedColumnNames() {
		// The list itself is returned, so a caller that changes it changes this row's column
		// order.
		return orderedColumnNames;
	}
	
	/**
	 * Returns an ordered List of column data in the same order as data is stored.
	 */
	public List<Object> getOrderedData() {
		List<Object> outData = new ArrayList<Object>();

		Iterator<String> itr = getOrderedColumnNames().iterator();
		
		while (itr.hasNext()) {
			outData.add(getData(itr.next()));
		}
		
		return outData;
	}

	/**
	 * Generates a filename for this row.
	 * @param filenamePrefix The prefix for the file. To be followed by a series of _ and unique key values for this row. 
	 * @return A valid filename for the SQL file of this row.
	 * @throws SeedDataException When there's a problem generating the filename.
	 */
	public String generateSqlFileName(String filenamePrefix) throws SeedDataException{
		// Every non-word character becomes _, so prefix "P_" with key "5.0_A-1" gives
		// "P_5_0_A_1.sql". Different keys can give the same name, such as "A-1" and "A.1".
		return filenamePrefix + getUniqueKeyDataAsString().replaceAll("\\W", "_") + SQL_FILE_SUFFIX;
	}
	
	/**
	 * Generates a filename for this image file.
	 * @return A valid filename for the image representation of this row.
	 * @throws SeedDataException When there's a problem generating the filename.
	 */
	public String generateImageFileName(String imageType) throws SeedDataException{
		// Same scheme as the SQL file name. imageType supplies the suffix, such as ".png".
		return tableName + "_" + getUniqueKeyDataAsString().replaceAll("\\W", "_") + imageType;
	}

	/**
	 * Generate a corresponding SQL file based on this row.
	 * @param sourceCodeDest A directory for the various source code directories, such as images, stored procedures, bitmaps.
	 * @param data The data as a String to use as the file contents.
	 * @param filenamePrefix The prefix for the storedProcedure's file.
	 * @throws SeedDataException Thrown when there's an error encountered while trying to 
	 * generate the sql file for this row.
	 */
	public void generateStoredProcedureFile(File sourceCodeDest, String data, String filenamePrefix) throws SeedDataException{
		
		PrintStream report = null;
		// Attempt to create the stored procedures directory if it doesn't exist
		File dir = new File(sourceCodeDest + File.separator + SQL_PATH_LABEL);
		// mkdir creates only the last level, so sourceCodeDest must already exist. It also returns
		// false when the directory is already there.
		if (dir.mkdir()) {
			logger.trace("directory created at " + dir.getAbsolutePath());
		}

		try {
			// Append is false, so an existing file with the same name is overwritten.
			FileOutputStream out = new FileOutputStream(dir + File.separator + generateSqlFileName(filenamePrefix), false);
			report = new PrintStream(out);

			report.print(data);
		} catch (FileNotFoundException e) {
			throw new SeedDataException(e.getMessage());
		} finally {
			if (report != null) {
				// Closing the PrintStream also closes the FileOutputStream under it.
				report.close();
			}
		}
	}
	
	/**
	 * Generate a corresponding image file based on this row.
	 * @param sourceCodeDest A directory for the various source code directories, such as images, stored procedures, bitmaps.
	 * @param data The image data as a byte array to use as the file contents.
	 * @param imageType The format of the image to create
	 * @throws SeedDataException Thrown when there's an error encountered while trying to 
	 * generate the image file for this row.
	 * @throws IOException
	 */
	public void generateImageFile(File sourceCodeDest, byte[] data, String imageType) throws SeedDataException, IOException{
		
		// Attempt to create the images directory if it doesn't exist
		File dir = new File(sourceCodeDest + File.separator + imageType.substring(1));
		// imageType carries a leading dot, which substring(1) drops to name the directory: ".png"
		// gives "png".
		if (dir.mkdir()) {
			logger.trace("directory created at " + dir.getAbsolutePath());
		}
		
		File file = new File(dir + File.separator + generateImageFileName(imageType));
		
		generateImageFile(file, data);
	}
	
	/**
	 * Generate a corresponding image file based on this row.
	 * @param imageFile The new file to which to write the image data
	 * @param data The image data as a byte array to use as the file contents.
	 * @throws IOException
	 * @throws SeedDataException Thrown when there's an error encountered while trying to 
	 * generate the image file for this row.
	 */
	private void generateImageFile(File imageFile, byte[] data) throws IOException, SeedDataException{

		FileImageOutputStream fs = null;
		
        try {
        	fs = new FileImageOutputStream(imageFile);
    		fs.write(data);
    	} catch (FileNotFoundException e) {
    		throw new SeedDataException(e.getMessage());	
    	} finally {
    		if (fs != null) {fs.close();}
    	}
	}
	
	
	/**
	 * Reads the sql file into SQL data.
	 * @param sourceCodeDest A directory for the various source code directories, such as images, stored procedures, bitmaps.
	 * @param storedProcFile The name of stored procedure file containing the action query data.
	 * @return The contents of the file as a String.
	 * @throws SeedDataException If the sql file cannot be found.
	 */
	public String getStoredProcedureData(File sourceCodeDest, String storedProcFile) throws SeedDataException{
		// Reads from the sql sub-directory written by generateStoredProcedureFile. storedProcFile
		// is the full file name, suffix included.
		File file = new File(sourceCodeDest + File.separator + SQL_PATH_LABEL + File.separator 
				+ storedProcFile);
        StringBuffer contents = new StringBuffer();
        BufferedReader input = null;
        try {
        	input = new BufferedReader(new FileReader(file));
        	String line = null;	// not declared within while loop  
        		/*
        		 * readLine is a bit quirky : it returns the content of a line MINUS the newline.
        		 * it returns null only for the END of the stream.
        		 * it returns an empty String if two newlines appear in a row.
        		 */
        		while (( line = input.readLine()) != null){
        			// Every line, the last included, gets "\n". CRLF files therefore come back
        			// with LF endings, and the result always ends in a newline unless the file is
        			// empty.
        			contents.append(line + "\n");
        		}
        } catch (FileNotFoundException e) {
        	throw new SeedDataException("The stored procedure file at "+ file.getAbsolutePath() + " does not exists.");	
        } catch (IOException e){
        	throw new SeedDataException("Could not append the contents of the stored procedure file at "+file.getAbsolutePath());
        } finally {
          try {
			if (input!= null) {input.close();}
          } catch (IOException e) {
			// A close failure is only logged, so it never replaces the content already read or an
			// earlier exception.
			logger.warn("Error while closing input "+e);
          }
        }
        
        return contents.toString();
	}

	/**
	 * Reads the image file into image data.
	 * @param sourceCodeDest A directory for the various source code directories, such as images, stored procedures, bitmaps.
	 * @param imageFile The name of the file containing the image data.
	 * @param imageType The format of the image to retrieve.
	 * @return The contents of the file as a byte[].
	 * @throws SeedDataException If the image file cannot be found.
	 * @throws IOException
	 */
	public byte[] getImageData(File sourceCodeDest, String imageFile, String imageType) throws SeedDataException, IOException{
		// Unlike generateImageFile, imageType is used as the directory name as given, so here it
		// must come without the leading dot, such as "png".
		File file = new File(sourceCodeDest + File.separator + imageType + File.separator + imageFile);
		FileImageInputStream fs = null;
        byte[] imageBytes = null;
        try {
        	fs = new FileImageInputStream(file);
        	// The buffer is sized to the file length, cast to int.
        	imageBytes = new byte[(int)file.length()];
    		fs.read(imageBytes);
        } catch (FileNotFoundException e) {
        	throw new SeedDataException("The "+file+" image file does not exist at " + file.getAbsolutePath());
        } finally {
        	if (fs != null) {fs.close();}
        }
        
        return imageBytes;		
	}
	
	@Override
	public String toString(){
		// Values come from a HashMap, so they print in no particular column order, each followed
		// by a comma.
		StringBuffer output = new StringBuffer("");
		output.append("  ").append(tableName).append(" Row Data: ");
		if (columnData != null) {
		    Iterator<Object> it = columnData.values().iterator();
		    while(it.hasNext()){
		        Object object = it.next();
		        output.append(object).append(",");
		    }
		}
		output.append("\n");
		return output.toString();
	}	

	@Override
	public boolean equals(Object o){
		// Column counts must match and every compared name must exist in the other row, at any
		// position. The two seed version columns are ignored.
		if (!(o instanceof Row)) return false;
		
		List<String> csvColNames = getOrderedColumnNames();
		List<String> dbColNames = ((Row)o).getOrderedColumnNames();
		String csvColName;
		
		if (csvColNames.size() != dbColNames.size()) return false;
		
		for (int i =0; i<csvColNames.size(); i++){
			csvColName = csvColNames.get(i);
			//Skip the versions
			if (!csvColName.equals("SEED_VERSION_ADDED") && !csvColName.equals("SEED_VERSION_UPDATED")){
				//If a column name is mismatched this is a start-over case
				if (!dbColNames.contains(csvColName)) return false;
				
				// Binary data (BLOB, LONG RAW images) is compared by content
				if (getData(csvColName) instanceof byte[] && ((Row)o).getData(csvColName) instanceof byte[]) {
					// Byte arrays are equal only when their content matches. A byte array compared
					// with anything else falls through to the string comparison.
					if (!Arrays.equals((byte[]) getData(csvColName), (byte[]) ((Row)o).getData(csvColName))) return false;
					continue;
				}
				
				// Values are trimmed and, when both parse as numbers, compared as numbers, so "1"
				// and "1.00" are equal.
				String csvCol = getData(csvColName).toString().trim();
				String dbCol = ((Row)o).getData(csvColName).toString().trim();

				try {
					// If only one side parses, both keep their trimmed text.
					Double csvColAsDouble = new Double(csvCol);
					Double dbColAsDouble = new Double(dbCol);
					csvCol = csvColAsDouble.toString();
					dbCol = dbColAsDouble.toString();
				} catch (NumberFormatException e){
					//Couldn't parse it, that's OK it just means it was a String in the first place
				}
	
				if (!csvCol.equals(dbCol)){
					// Need to dig down to character level to verify differences
					// Databases tend to strip away characters such as \r as that's how Oracle works
					if (csvCol.length() != dbCol.length()){
						return false;
					}
	
					// Same-length strings that differ are unequal only at a differing position
					// where both characters match Table.pattern. Differences at other positions
					// are accepted.
					for (int j=0; j< csvCol.length(); j++){
						String csvChar = Character.valueOf(csvCol.charAt(j)).toString();
						String dbChar = Character.valueOf(dbCol.charAt(j)).toString();
	
						Matcher csvMatcher = Table.pattern.matcher(csvChar);
						Matcher dbMatcher = Table.pattern.matcher(dbChar);
	
						// If they're equal char by char, but there's no non-printable ascii then the DB didn't remove these characters
						if (!csvChar.equals(dbChar) && csvMatcher.find() && dbMatcher.find()){
							return false;
						}
					}
				}
			}
		}
		
		return true;
		
	}
	
	/**
	 * Calculates the hashCode for this object.
	 * @return Calculated hashCode for this object.
	 */
	@Override
	public int hashCode(){
		return uniqueKeyNames.hashCode() + uniqueKeyData.hashCode() + tableName.hashCode();
	}
	
	/**
	 * This method handles logic for if a given row should be skipped on an upgrade
	 * 
	 * @param isUpgrade If installer is running on an upgrade
	 * @param fromVersion The version that is being upgraded from
	 * @param seedVersionAction SEED_VERSION_UPDATED or SEED_VERSION_ADDED, whichever is relevant
	 * @return if the current row should be skipped
	 * @throws SeedDataException
	 */
	protected boolean isSkipOnUpgrade(boolean isUpgrade, String fromVersion, String seedVersionAction) throws SeedDataException {
		
		logger.trace(
				new StringBuilder().append("Seed data version [").append(getData(seedVersionAction)).append("], ")
				.append("Module version [").append(fromVersion).append("]").toString());
		
		// Skipping applies only on an upgrade with a known fromVersion and a non-blank version in
		// the chosen column. Example: with fromVersion "5.2.0", a row version "5.1.0" compares
		// lower and is skipped; an equal version is not skipped.
		if (isUpgrade && fromVersion != null && getData(seedVersionAction) != null && !getData(seedVersionAction).toString().trim().equals("")) {
			if (VersionComparator.compare(getData(seedVersionAction).toString(), fromVersion) < 0){
				logger.trace("Skipping " + getUniqueKeyDataAsString() + " because current version [" + fromVersion + 
						"] is greater than or equal to data version [" + getData(seedVersionAction) + "]");
				return true;
			}
		}
		// The updated version must not be older than the added version
		if (VersionComparator.compare(getData("SEED_VERSION_UPDATED").toString(), getData("SEED_VERSION_ADDED").toString()) < 0){
			throw new SeedDataException("Version ["+ getData("SEED_VERSION_UPDATED")+"] for the "+"SEED_VERSION_UPDATED"
					+" column should not be less than version ["+getData("SEED_VERSION_ADDED") +"] for the "+"SEED_VERSION_ADDED"+" column");
		}
		
		return false;
	}
	
	/**
	 * Checks this row to determine whether it should be installed with an upgrade only
	 * during the installation of a service pack.
	 * 
	 * @param isUpgrade	Whether or not this row is being installed as part of an upgrade.
	 * @param currentVersion The version of the installing service pack
	 * @param seedVersionAction SEED_VERSION_UPDATED or SEED_VERSION_ADDED, whichever is relevant
	 * @return If this row should be installed as part of the service pack.
	 * @throws SeedDataException
	 */
	protected boolean isInstallOnServicePack(boolean isUpgrade, String currentVersion, String seedVersionAction) throws SeedDataException {

		//Rows can always be installed as part of an initial install
		if (!isUpgrade){
			return true;
		}

		Object data = getData(seedVersionAction);
		logger.trace("Seed data version [" + data + "]");
		// On an upgrade, a blank or missing version never installs during a service pack.
		if (data == null || data.toString().trim().equals("")){
			return false;
		} else {
			//Install only if the data version is {x}.{y}.{z} and z is greater than or equal to the current version.
			String currentVersionArray[] = currentVersion.split(DEFAULT_VERSION_SEPARATOR);
			String dataVersionArray[] = data.toString().split(DEFAULT_VERSION_SEPARATOR);

			// Both versions need the same number of parts and at least three, otherwise the row is
			// not installed here.
			if(currentVersionArray.length != dataVersionArray.length || currentVersionArray.length < SERVICE_PACK_VERSION_INDEX){
				//Want to be sure that they're the same length
				//Need to have at least a major, minor and service pack number
				return false;
			} else {
				//Should only be installed if one of theses conditions is true
				//	current: {xc}.{yc}.{zc}
				//	data: {xd}.{yd}.{zd}
				//	1. xc == xd && yc == yd && zc <= zd
				
				int currentArrayMajor = Integer.valueOf(currentVersionArray[0]);
				// Non-numeric parts throw NumberFormatException, which is unchecked and not caught
				// here. Only the first three parts are compared; a fourth part is ignored.
				int dataArrayMajor = Integer.valueOf(dataVersionArray[0]);
				
				int currentArrayMinor = Integer.valueOf(currentVersionArray[1]);
				int dataArrayMinor = Integer.valueOf(dataVersionArray[1]);
				
				int currentArraySP = Integer.valueOf(currentVersionArray[2]);
				int dataArraySP = Integer.valueOf(dataVersionArray[2]);
				
				// Example: current "6.1.2" installs data versions "6.1.2" and "6.1.3" but not
				// "6.1.1" or "6.2.3".
				if(currentArrayMajor == dataArrayMajor && currentArrayMinor == dataArrayMinor && currentArraySP <= dataArraySP){
					logger.trace("Upgrading " + getUniqueKeyDataAsString() + " during the service pack install");
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * This method verifies that both the SEED_VERSION_ADDED and SEED_VERSION_UPDATED columns are specified for this table 
	 * if one of them is.  They are required if either is not the default.
	 * @throws SeedDataException
	 */
	protected void validateVersions() throws SeedDataException{
		// Both constructors set the version columns first, so these checks fail only if one of
		// them was later set to null.
		if (getData("SEED_VERSION_ADDED") != null && getData("SEED_VERSION_UPDATED") == null) {
			throw new SeedDataException(tableName+" is missing the "+"SEED_VERSION_UPDATED"+" column");
		}
		if (getData("SEED_VERSION_UPDATED") != null && getData("SEED_VERSION_ADDED") == null) {
			throw new SeedDataException(tableName+" is missing the "+"SEED_VERSION_ADDED"+" column");
		}
		
	}	
}
