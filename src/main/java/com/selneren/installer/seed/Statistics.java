package com.selneren.installer.seed;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Statistics is a class that provides a repository of data for statistical and reporting
 * purposes.
 * 
 */
class Statistics {
  /* Static Variables */
  private static final Log logger = Logging.getLog(Statistics.class);

  /**
   * Frames the verify report header; printed before and after the title block.
   */
  private final static String lineSpacer = "===========================================================";

  /* Member Variables */
  private Map<String, Integer> insertedTableStats;

  private Map<String, Integer> deletedTableStats;

  private Map<String, Integer> updatedTableStats;

  private Map<String, Integer> ignoredTableStats;

  private Map<String, Integer> extractTableStats;

  private Map<String, Integer> foreignKeyTableStats;

  /**
   * Counts foreign key errors only from second-pass calls. foreignKeyTableStats counts both
   * passes.
   */
  private int missingForeignKeys;

  private PrintStream report = null;


  /**
   * Statistics Main constructor, simply calls init
   */
  Statistics() {
    init();
  }


  /**
   * The init() method instantiates member variables. It will be called by the constructor, but
   * also may be utilized by other classes to reset Statistics.
   */
  protected void init() {
    // Replaces the maps instead of clearing them, so maps already returned by the getters keep
    // their old counts.
    insertedTableStats = new HashMap<String, Integer>();
    deletedTableStats = new HashMap<String, Integer>();
    updatedTableStats = new HashMap<String, Integer>();
    ignoredTableStats = new HashMap<String, Integer>();
    extractTableStats = new HashMap<String, Integer>();
    foreignKeyTableStats = new HashMap<String, Integer>();
    missingForeignKeys = 0;
  }


  /*
   * updateReportStatistics will add all the specified statistics to the existing statistics for the
   * specified table. If the given table does not exist yet in the report, then it is instantiated
   * in one. Also takes in a boolean value regarding whether or not this is the first or second
   * pass. Missing foreign keys are only counted on the second pass.
   */
  void updateReportStatistics(String tableName, boolean isFirstLoop, int inserted, int deleted,
      int updated, int ignored, int extracted, int foreignKeyErrored) {
    // addStatistics mutates and returns the same map it is given, so these reassignments leave
    // each field pointing at the same object.
    insertedTableStats = addStatistics(inserted, insertedTableStats, "INSERTED", tableName,
        isFirstLoop);
    deletedTableStats = addStatistics(deleted, deletedTableStats, "DELETED", tableName, isFirstLoop);
    updatedTableStats = addStatistics(updated, updatedTableStats, "UPDATED", tableName, isFirstLoop);
    ignoredTableStats = addStatistics(ignored, ignoredTableStats, "IGNORED", tableName, isFirstLoop);
    extractTableStats = addStatistics(extracted, extractTableStats, "EXTRACTED", tableName,
        isFirstLoop);
    foreignKeyTableStats = addStatistics(foreignKeyErrored, foreignKeyTableStats,
        "FOREIGNKEYERRORED", tableName, isFirstLoop);
  }


  /*
   * Add the given statistic to the statistics map for the given table. If these are foreign key
   * errors outside the first pass, also update missingForeignKeys. Then return the updated map
   */
  private Map<String, Integer> addStatistics(int statistic, Map<String, Integer> statsMap,
      String mapType, String tableName, boolean isFirstLoop) {
    // update the given table's stats and save it in specified map
    if (statistic != 0) {
      // A zero count never creates an entry. Each map therefore only holds tables with non-zero
      // totals, which printVerifyReport relies on to decide whether there were discrepancies.
      if (statsMap.containsKey(tableName)) {
        int value = statsMap.get(tableName);
        // Plain int addition, so very large totals wrap around silently.
        value += statistic;
        statsMap.put(tableName, value);
      } else {
        statsMap.put(tableName, statistic);
      }
    }
    // update missing foreign keys
    if (!isFirstLoop && mapType.equals("FOREIGNKEYERRORED")) {
      missingForeignKeys += statistic;
    }
    return statsMap;
  }

  /**
   * Set the location of the report on the local file system. The report is appended to
   * Statistics.txt in the given directory.
   * 
   * @param file directory that holds the report file.
   * 
   * @throws FileNotFoundException if the report file cannot be opened.
   * 
   */
  void setReportLocation(File file) throws FileNotFoundException {
    // Opens in append mode, so reports from several runs or modules build up in one file. Example:
    // directory /tmp/out gives /tmp/out/Statistics.txt on Unix.
    FileOutputStream out = new FileOutputStream(file + File.separator + "Statistics.txt", true);
    // PrintStream never throws IOException. Write failures only set its internal error flag, which
    // checkError reports.
    report = new PrintStream(out);
  }


  /**
   * Prints the verify summary for the given module to the report.
   * 
   * @param moduleName name of the module being reported
   * @throws SeedDataException if no report location has been set
   */
  void printVerifyReport(String moduleName) throws SeedDataException {
    // Every print method requires setReportLocation first. closeReport puts the report back into
    // this state.
    if (report == null) {
      throw new SeedDataException("Cannot print report without first specifying file");
    }
    String msg = "";
    Set<Map.Entry<String, Integer>> set;
    int insert = 0;
    int delete = 0;
    int update = 0;
    int ignore = 0;
    int insertTotal = 0;
    int deleteTotal = 0;
    int updateTotal = 0;
    int ignoreTotal = 0;

    report.print("----------------------" + "\n");
    report.print("    Verify Summary    " + "\n");
    report.print("----------------------" + "\n");
    
    // Process Verify Summary Header Data
    if (insertedTableStats.size() == 0 && deletedTableStats.size() == 0
        && updatedTableStats.size() == 0) {
      msg = "Data Verification completed successfully with no discrepancies for module "
          + moduleName + "!";
      report.print("\n" + msg + "\n");
      logger.debug(msg);
    } else {
      msg = "Data Verification completed with the following discrepancies for module " + moduleName
          + ": ";
      report.print("\n" + msg + "\n" + "\n");
      logger.debug(msg);
      // Generate the Insert Report
      if (insertedTableStats.size() > 0) {
        report.print("Records to be Created:" + "\n");
        set = insertedTableStats.entrySet();
        Iterator<Map.Entry<String, Integer>> iter = set.iterator();
        // Per-table lines go only to the debug log. The report file gets just the section total.
        while (iter.hasNext()) {
          Map.Entry<String, Integer> me = iter.next();
          insert = (me.getValue()).intValue();
          msg = "  " + insert + " " + me.getKey() + " record(s) need to be created";
          logger.debug(msg);
          insertTotal += insert;
        }
        report.print("  Total: " + insertTotal + " record(s) to be created" + "\n" + "\n");
      }
      // Generate the Delete Report
      if (deletedTableStats.size() > 0) {
        report.print("Records to be Deleted:" + "\n");
        set = deletedTableStats.entrySet();
        Iterator<Map.Entry<String, Integer>> iter = set.iterator();
        while (iter.hasNext()) {
          Map.Entry<String, Integer> me = iter.next();
          delete = (me.getValue()).intValue();
          msg = "  " + delete + " " + me.getKey() + " record(s) need to be deleted";
          logger.debug(msg);
          deleteTotal += delete;
        }
        report.print("  Total: " + deleteTotal + " record(s) to be deleted" + "\n" + "\n");
      }
      // Generate the Update Report
      if (updatedTableStats.size() > 0) {
        report.print("Records to be Altered:" + "\n");
        set = updatedTableStats.entrySet();
        Iterator<Map.Entry<String, Integer>> iter = set.iterator();
        while (iter.hasNext()) {
          Map.Entry<String, Integer> me = iter.next();
          update = (me.getValue()).intValue();
          msg = "  " + update + " " + me.getKey() + " record(s) need to be altered";
          logger.debug(msg);
          updateTotal += update;
        }
        report.print("  Total: " + updateTotal + " record(s) to be altered" + "\n");
      }
      // Log the ignored records
      if (ignoredTableStats.size() > 0) {
        set = ignoredTableStats.entrySet();
        Iterator<Map.Entry<String, Integer>> iter = set.iterator();
        while (iter.hasNext()) {
          Map.Entry<String, Integer> me = iter.next();
          ignore = (me.getValue()).intValue();
          msg = "  " + ignore + " " + me.getKey() + " record(s) need to be created";
          logger.debug(msg);
          ignoreTotal += ignore;
        }
      }
      // Put the Totals on the end of the report
      msg = "Total: " + (insertTotal + deleteTotal + updateTotal) + " difference(s) found";
      report.print("\n" + msg + "\n");
      logger.debug(msg);
    }
    // now that processing is done, print date / time
    report.print("\n" + "Finished reporting for module " + moduleName + " on "
        + new Date(System.currentTimeMillis()) + "\n");
  }


  /**
   * Prints the verify report header for the given module to the report.
   * 
   * @param moduleName name of the module being reported
   * @throws SeedDataException if no report location has been set
   */
  void printVerifyReportHeader(String moduleName) throws SeedDataException {
    if (report == null) {
      throw new SeedDataException("Cannot print report without first specifying file");
    }
    Date date = new Date(System.currentTimeMillis());
    String modString = "   Module:  " + moduleName;
    String verifyTitle = "   Verify Report";
    String created = "   Created: " + date;
    String seedTaskVersion = "   Seed Data Tool Version: 1.6";

    report.print("\n" + lineSpacer + "\n");
    report.print(verifyTitle + "\n");
    report.print("\n" + modString + "\n");
    report.print(created + "\n");
    report.print(seedTaskVersion + "\n");
    report.print(lineSpacer + "\n\n");

    logger.debug(lineSpacer);
    logger.debug(verifyTitle + " for module " + moduleName + "," + seedTaskVersion);
    logger.debug(lineSpacer);
  }


  /**
   * Prints the given text to the report followed by a newline.
   * 
   * @param text text to print
   * @throws SeedDataException if no report location has been set
   */
  void printToReport(String text) throws SeedDataException {
    if (report == null) {
      throw new SeedDataException("Cannot print report without first specifying file");
    }
    report.print(text + "\n");
  }


  /**
   * Closes the current report file
   * 
   */
  void closeReport() {
    if (report != null) {
      report.close();
      // Reset so that later print calls throw until a new location is set. A second close does
      // nothing.
      report = null; // blank for next report
    }
  }


  /**
   * Returns the deleted statistics map
   * 
   * @return the deletedTableStats map
   */
  Map<String, Integer> getDeletedTableStats() {
    // Returns the live map, so changes made by callers change the report.
    return deletedTableStats;
  }


  /**
   * Returns the ignored statistics map
   * 
   * @return the ignoredTableStats map
   */
  Map<String, Integer> getIgnoredTableStats() {
    return ignoredTableStats;
  }


  /**
   * Returns the inserted statistics map
   * 
   * @return the insertedTableStats map
   */
  Map<String, Integer> getInsertedTableStats() {
    return insertedTableStats;
  }


  /**
   * Returns the updated statistics map
   * 
   * @return the updatedTableStats map
   */
  Map<String, Integer> getUpdatedTableStats() {
    return updatedTableStats;
  }


  /**
   * Returns the extract statistics map
   * 
   * @return the extractTableStats map
   */
  Map<String, Integer> getExtractTableStats() {
    return extractTableStats;
  }


  /**
   * getMissingForeignKeys returns the number of foreignKeys missing.
   * 
   * @return the number of foreignKeys missing.
   */
  public int getMissingForeignKeys() {
    return missingForeignKeys;
  }
}
