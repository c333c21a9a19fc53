package com.selneren.installer.customization;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * The customization report: for each installed MarkView module a header, then for each of its custom
 * packages the differences between the package body in the database and the shipped source.
 * The report and the backups of the package bodies are written to one directory.
 * The shipped sources are resources beside this class, {@code <MODULE>/<version>/<PACKAGE>}.
 */
public class CustomFile {
    private static final Log log = Logging.getLog(CustomFile.class);

    private static final String ENCODING = "UTF-8";

    private static CustomFile fileRef;

    private final File directory;
    private final File reportFile;
    private final PrintWriter writer;

    private CustomFile(File directory, String fileName) throws IOException {
        this.directory = directory;
        this.reportFile = new File(directory, fileName);
        this.writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(reportFile), ENCODING));
    }

    /**
     * Creates the report file in the directory and makes it the current report.
     *
     * @param directory the report and backup directory
     * @param fileName the name of the report file
     * @return the report
     * @throws IOException if the file cannot be created
     */
    static CustomFile createFile(String directory, String fileName) throws IOException {
        File dir = new File(directory);
        if (dir.mkdirs()) {
            log.trace("created directory " + dir.getAbsolutePath());
        }
        fileRef = new CustomFile(dir, fileName);
        log.debug("The customization report is written to " + fileRef.reportFile.getAbsolutePath());
        return fileRef;
    }

    /**
     * @return the current report
     */
    public static CustomFile getFileRef() {
        return fileRef;
    }

    /**
     * @return the directory of the report, where the package bodies are backed up
     */
    File getDirectory() {
        return directory;
    }

    /**
     * Writes a line of text, such as the title of the report.
     */
    void writeLine(String text) {
        writer.println(text);
    }

    /**
     * Writes the header of an installed module, before the differences of its packages.
     */
    public void writeModuleHeader(String moduleName, String moduleVersion) {
        writer.println();
        writer.println("Module " + moduleName + " version " + moduleVersion);
    }

    /**
     * Writes the differences found for a package; none means the package is not customized.
     */
    public void writeDifferences(String packageName, String[] differences) {
        if (differences == null || differences.length == 0) {
            writer.println("    Package " + packageName + ": no differences.");
            return;
        }
        writer.println("    Package " + packageName + ":");
        for (String difference : differences) {
            writer.println("        " + difference);
        }
    }

    /**
     * Closes the report.
     *
     * @throws IOException if the report could not be written
     */
    void close() throws IOException {
        writer.close();
        if (fileRef == this) {
            fileRef = null;
        }
        if (writer.checkError()) {
            throw new IOException("The customization report " + reportFile.getAbsolutePath() + " could not be written.");
        }
    }

    /**
     * Reads a shipped package source.
     *
     * @param resourcePath the path of the source beside this class, {@code <MODULE>/<version>/<PACKAGE>}
     * @return the source
     * @throws IOException if there is no such source or it cannot be read
     */
    public static String readFile(String resourcePath) throws IOException {
        InputStream inStrm = CustomFile.class.getResourceAsStream(resourcePath);
        if (inStrm == null) {
            throw new FileNotFoundException("The shipped package source " + resourcePath + " is not found.");
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(inStrm, ENCODING));
        try {
            StringBuilder text = new StringBuilder();
            String currentLine;
            while ((currentLine = br.readLine()) != null) {
                text.append(currentLine).append('\n');
            }
            return text.toString();
        } finally {
            br.close();
        }
    }
}
