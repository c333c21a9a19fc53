/*
 * Loads compatibility matrix CSV files from one directory and merges them into a single map. Each
 * key is a module string of the form name$version, and its value lists the module strings that
 * follow it on the same row. loadDataFromDir lists the matching files and passes each regular file
 * to loadMapFromOneFile. That method reads all rows, parsedCSVTable checks them and keys each row,
 * and appendMap merges the per-file map into the master map. Every cell passes through
 * verifyModuleFormat, which reuses the single matcher field, so one loader instance carries that
 * matcher's state from call to call.
 */
package com.selneren.installer.matrix;

import au.com.bytecode.opencsv.CSVReader;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompatibilityMatrixLoader {

    private static Log log = Logging.getLog(CompatibilityMatrixLoader.class);

    /**
     * Anchored pattern for name$version: the name is word characters or hyphens, and the version
     * is dot-separated digits ending in a digit, optionally followed by -SNAPSHOT. For example
     * core-db$2.1.0 and ui$3-SNAPSHOT pass, while core$2. and core$ fail.
     */
    private Matcher matcher = Pattern.compile("^[\\w-]+\\$(\\d+\\.?)*\\d(-SNAPSHOT)?$").matcher("modName$1.0");

    /**
     * Returns the merged map. A null directory raises InstallerException. A directory that lists
     * no matching names raises UserVisibleException, which also covers File.list returning null
     * when the path is not a directory or cannot be read.
     */
    public Map <String, List<String>> loadDataFromDir(String dir) throws InstallerException {
        if (dir == null) {
            throw new InstallerException("Compatibility matrix exception.", " NULL POINTER for directory name!");
        }

        log.info(" The directory of compatibility matrixes is:" + dir);
        File compDir = new File(dir);
        CompFileNameFilter filter = new CompFileNameFilter();
        String compFileNames[] = compDir.list(filter);
        if (compFileNames == null || compFileNames.length == 0) {
            log.error("There is no compatibility matrix files( comp_matrix_xx.csv format) in the directory '" + dir + "'." +
                    " Therefore, compatibility matrix files cannnot be loaded.");
            throw new UserVisibleException("Cannot find a required configuration file. Check the log file for more details.");
        }
        Map <String, List<String>> masterCompMap = new HashMap <String, List<String>>();
        log.info("There are a total of " + compFileNames.length + " sub-compatibility matrix files in the directory:" + dir);
        for (int i = 0; i < compFileNames.length; i++) {
            String fileName = compFileNames[i];
            // Builds the path from the given string so each listed name resolves inside dir.
            // Entries that are not regular files, such as subdirectories whose names pass the
            // filter, are skipped.
            String fullPathFileName = dir.concat(File.separator).concat(fileName);
            File file = new File(fullPathFileName);
            if (file.isFile()) {
                log.info("Now loading compatibility matrix from file:" +
                        fileName + ", and full path file name=" + fullPathFileName);
                loadMapFromOneFile(file, masterCompMap);
            }
        }

        return masterCompMap;
    }

    /*read one compatibility file and load its rows*/
    protected List<String[]> loadTableFromComptList(File file) throws IOException {
        List<String[]> tableData = null;
        FileReader fileReader = null;
        CSVReader csvReader = null;
        // readAll returns every row as an array of cells. Both readers are closed in the finally
        // block even when reading fails, and the IOException is passed on to the caller.
        try {
            log.debug("Loading data from CSV file: " + file.getName());
            fileReader = new FileReader(file);
            csvReader = new CSVReader(fileReader, ',');
            tableData = csvReader.readAll();
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
            if (csvReader != null) {
                csvReader.close();
            }
        }

        return tableData;
    }

    /**
     * Returns the trimmed cell when it is non-empty and matches the name$version pattern, and
     * otherwise throws InstallerException naming the file, row and column. Row and column are used
     * only in the message.
     */
    protected String verifyModuleFormat(String mod, int row, int column, String fileName) throws InstallerException {
        if (mod == null || mod.trim().length() == 0) {
            throw new InstallerException("Compatibility matrix exception.",
                    " For file:" + fileName + ", the string in row " + row + " and column " +
                    column + " should not be an empty string!");
        }
        mod = mod.trim();

        matcher.reset(mod);
        // Because the pattern is anchored with ^ and $, find() succeeds only when the whole
        // trimmed string matches.
        if (!matcher.find()) {
            throw new InstallerException("Compatibility matrix exception.", new StringBuilder()
                    .append(" For file:").append(fileName).append(", the string '").append(mod).append("' in row ").append(row)
                    .append(" and column ").append(column).append(" ").append(" is NOT of the correct format <modName>$<modVersion>!")
                    .toString());

        }

        return mod;
    }

    /**
     * A row is skippable when its first cell is null, empty or only whitespace, or starts with #
     * after trimming, so comment rows are recognized even with leading spaces. Cells after the
     * first are not examined.
     */
    private boolean emptyLineOrCommentLine(String[] moduleArray) {
        String str = moduleArray[0];
        if (str == null || str.length() == 0 || "".equals(str.trim()) || str.trim().startsWith("#")) {
            return true;
        }
        return false;
    }

    /**
     * Builds one map per file: each kept row's first cell becomes the key and the remaining cells
     * become its list. A module repeated on two rows of the same file keeps only the later row,
     * because put replaces the earlier list; repeats are merged only across files, in appendMap.
     */
    protected Map <String, List<String>> parsedCSVTable(List<String[]> tableData, String fileName) throws InstallerException {
        Map <String, List<String>> compMap = new HashMap<String, List <String>>();
        ListIterator<String[]> iter = tableData.listIterator();
        log.debug("There are " + tableData.size() + " rows in this table. Now parse comp file...");

        while (iter.hasNext()) {
            String[] moduleArray = iter.next();
            if (moduleArray != null && moduleArray.length > 0 && !emptyLineOrCommentLine(moduleArray)) {
                // After next(), nextIndex is the 1-based number of the current row. The first row
                // has index 0, so errors report it as row 1, while columns stay 0-based.
                int nextIndex = iter.nextIndex();
                String module = verifyModuleFormat(moduleArray[0], nextIndex, 0, fileName);

                List<String> compModList = null;
                compModList = getCompleteModuleList(moduleArray, module, nextIndex, tableData.size(), fileName);
                compMap.put(module, compModList);
            }

        }
        return compMap;
    }

    /**
     * Verifies cells 1 onward in order and stops at the first bad one, so an empty cell, including
     * one left by a trailing comma, throws. A row that holds only its module yields an empty list.
     */
    protected List<String> getCompleteModuleList(String[] moduleArray, String module, int nextIndex, int tableDataSize, String fileName) throws InstallerException {
        List<String> compModList = new ArrayList<String>();
        StringBuffer modsList = new StringBuffer("");

        if (moduleArray.length > 1) {
            for (int i = 1; i < moduleArray.length; i++) {
                String mod = verifyModuleFormat(moduleArray[i], nextIndex, i, fileName);
                modsList.append(mod + " ");
                compModList.add(mod);
            }
            log.trace(" Module " + module + " depends on: " + modsList.toString());
        }
        return compModList;
    }


    /**
     * Parses one compatibility matrix file and merges its rows into the master map.
     */
    protected void loadMapFromOneFile(File file, Map <String, List<String>> masterCompMap) throws InstallerException {
        List<String[]> tableData = null;
        // An IOException from reading is wrapped in InstallerException with the file name. A null
        // table is skipped, so that file adds nothing to the master map.
        try {
            tableData = loadTableFromComptList(file);
        } catch (IOException ioe) {
            throw new InstallerException("Compatibility matrix exception.",
                    " Could not open file " + file.getName(), ioe);
        }

        if (tableData != null) {
            java.util.Map <String, List<String>> compMap = parsedCSVTable(tableData, file.getName());
            appendMap(masterCompMap, compMap, file.getName());
        }
    }

    /**
     * For each module of the file, an existing master entry is replaced by the union of both
     * lists, while a new module stores the child's list object itself.
     */
    protected void appendMap(Map <String, List<String>> masterMap, java.util.Map <String, List<String>> childMap, String fileName) throws InstallerException {
        Set<String> childRowNames = childMap.keySet();
        Iterator<String> iterChild = childRowNames.iterator();
        while (iterChild.hasNext()) {
            String oneChildRowName = iterChild.next();
            Collection<String> masterList = masterMap.get(oneChildRowName);
            if (masterList != null) {
                ArrayList<String> newList = unionCollections(masterList, childMap.get(oneChildRowName));
                masterMap.put(oneChildRowName, newList);
            } else {
                masterMap.put(oneChildRowName, childMap.get(oneChildRowName));
            }

        }
    }

    /**
     * Keeps c1's order and then appends the c2 items not already present. For example [a$1, b$2]
     * with [b$2, c$3] gives [a$1, b$2, c$3]. Duplicates already inside c1 are kept, and the
     * contains check makes this quadratic in list size.
     */
    private ArrayList<String> unionCollections(Collection<String> c1, Collection<String> c2) {
        ArrayList<String> result = new ArrayList<String>(c1);

        for (String o : c2) {
            if (!result.contains(o)) {
                result.add(o);
            }

        }
        return result;
    }
}
