package com.selneren.installer.customization;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A custom package of a MarkView module: its body as the database holds it, backed up to the report directory
 * and compared line by line with the shipped source.
 */
public class CustomPackage {
    private static final Log log = Logging.getLog(CustomPackage.class);

    private static final String BODY_QUERY = "SELECT text FROM user_source WHERE name = ? AND type = 'PACKAGE BODY' ORDER BY line";
    private static final String BACKUP_SUFFIX = ".pkb";
    private static final Pattern CREATE = Pattern.compile("^\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?", Pattern.CASE_INSENSITIVE);

    private String packageName;
    private Connection conn;
    private String body; //Package body in the database, null if it has none
    private String readError; //Why the body could not be read

    public CustomPackage(String packageName, Connection conn) {
        this.packageName = packageName;
        this.conn = conn;
    }

    /**
     * Reads the package body from the database and saves it as {@code <PACKAGE>.pkb} in the report directory,
     * in a form that recreates it.
     *
     * @throws IOException if the backup cannot be written
     */
    public void backupPackageBody() throws IOException {
        body = null;
        readError = null;
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(BODY_QUERY);
            ps.setString(1, packageName.toUpperCase());
            ResultSet rs = ps.executeQuery();
            StringBuilder text = new StringBuilder();
            while (rs.next()) {
                String line = rs.getString(1);
                text.append(line == null ? "\n" : line);
            }
            if (text.length() > 0) {
                body = text.toString();
            }
        } catch (SQLException e) {
            log.error("Exception while reading the body of package " + packageName + ":", e);
            readError = e.getMessage();
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.debug("Error while closing the statement", e);
            }
        }
        if (body == null) {
            return;
        }

        File backup = new File(CustomFile.getFileRef().getDirectory(), packageName + BACKUP_SUFFIX);
        Writer writer = new OutputStreamWriter(new FileOutputStream(backup), "UTF-8");
        try {
            writer.write("CREATE OR REPLACE " + body);
            writer.write(body.endsWith("\n") ? "/\n" : "\n/\n");
        } finally {
            writer.close();
        }
        log.debug("Package body " + packageName + " backed up to " + backup.getAbsolutePath());
    }

    /**
     * Compares the package body read by {@link #backupPackageBody()} with the shipped source. Lines are compared
     * without their trailing blanks; a leading {@code CREATE OR REPLACE} and the closing {@code /} of the
     * shipped source are not part of the body.
     *
     * @param shippedSource the shipped source of the package body
     * @return the differences, lines of the database body and lines of the shipped source with their line
     *      numbers; none if the package is not customized
     */
    public String[] comparePackageToString(String shippedSource) {
        if (body == null) {
            if (readError != null) {
                return new String[] {"The package body could not be read from the database: " + readError};
            }
            return new String[] {"The package body is not in the database."};
        }
        List<String> dbLines = toLines(body);
        List<String> shippedLines = toLines(CREATE.matcher(shippedSource).replaceFirst(""));
        if (!shippedLines.isEmpty() && shippedLines.get(shippedLines.size() - 1).equals("/")) {
            shippedLines.remove(shippedLines.size() - 1);
        }

        // Common lines at both ends, then the longest common subsequence of the rest
        int start = 0;
        while (start < dbLines.size() && start < shippedLines.size() && dbLines.get(start).equals(shippedLines.get(start))) {
            start++;
        }
        int dbEnd = dbLines.size();
        int shippedEnd = shippedLines.size();
        while (dbEnd > start && shippedEnd > start && dbLines.get(dbEnd - 1).equals(shippedLines.get(shippedEnd - 1))) {
            dbEnd--;
            shippedEnd--;
        }
        int n = dbEnd - start;
        int m = shippedEnd - start;
        int[][] common = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                if (dbLines.get(start + i).equals(shippedLines.get(start + j))) {
                    common[i][j] = common[i + 1][j + 1] + 1;
                } else {
                    common[i][j] = Math.max(common[i + 1][j], common[i][j + 1]);
                }
            }
        }

        List<String> differences = new ArrayList<String>();
        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && dbLines.get(start + i).equals(shippedLines.get(start + j))) {
                i++;
                j++;
            } else if (j == m || (i < n && common[i + 1][j] >= common[i][j + 1])) {
                differences.add("database line " + (start + i + 1) + ": " + dbLines.get(start + i));
                i++;
            } else {
                differences.add("shipped line " + (start + j + 1) + ": " + shippedLines.get(start + j));
                j++;
            }
        }
        if (!differences.isEmpty()) {
            log.info("Package " + packageName + " is customized: " + differences.size() + " lines differ.");
        }
        return differences.toArray(new String[differences.size()]);
    }

    //Lines without trailing blanks, and without the blank lines at the end
    private static List<String> toLines(String text) {
        List<String> lines = new ArrayList<String>();
        for (String line : text.split("\r?\n")) {
            lines.add(line.replaceAll("\\s+$", ""));
        }
        while (!lines.isEmpty() && lines.get(lines.size() - 1).length() == 0) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }
}
