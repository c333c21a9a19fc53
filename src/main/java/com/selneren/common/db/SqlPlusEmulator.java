package com.selneren.common.db;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The SqlPlusEmulator is a Java class that serves as a very very simple SQL*Plus emulator.
 * It runs a script, made up of simple SQL statements and anonymous PL-SQL blocks.
 * <p>
 * Parameter substitution ('&' replacement) variables is handled as well as a few others simple
 * SQL*Plus commands.
 * </p>
 */
public class SqlPlusEmulator {
    private static final Log log = Logging.getLog(SqlPlusEmulator.class);
    private static final Set<String> DDL_COMMANDS = new HashSet<String>(Arrays.asList(new String[] {
            "CREATE",       "ALTER",        "DROP"
    }));
    private static final Set<String> ALLOWED_COMMANDS = new HashSet<String>(Arrays.asList(new String[] {
            "INSERT",       "UPDATE",       "ALTER",        "COMMIT",       "DROP",
            "GRANT",        "DELETE",       "RENAME",       "REVOKE"
    }));
    private static final Set<String> IGNORED_COMMANDS = new HashSet<String>(Arrays.asList(new String[] {
            "REM",          "--",           "SPOOL",        "COLUMN",       "SET",
            "SHOW"
    }));
    private static final Set<String> DISALLOWED_COMMANDS = new HashSet<String>(Arrays.asList(new String[] {
            "PROMPT"
    }));

    private Connection conn;
    private Map<String,String> parameters = new HashMap<String,String>();
    private Map<String,Integer> commandCount = new HashMap<String,Integer>();

    public SqlPlusEmulator(Connection conn) {
        this(conn, null);
    }
    public SqlPlusEmulator(Connection conn, Map<String,String> params) {
        processParams(params);

        try {
            if (conn==null || conn.isClosed()) {
                throw new IllegalArgumentException("Invalid database connection to run SQL scripts.");
            }
        }
        catch (SQLException sqle) {
            String msg = "Unable to verify the database connection is open.";
            log.fatal(msg);
            throw new IllegalArgumentException(msg);
        }

        this.conn = conn;
    }

    /**
     * Returns true if there's more than one DDL command in the particular script.
     *
     * @return true if there's more than one DDL command in the particular script.
     */
    public boolean hasMultipleDDLs() {
        // The CREATE, ALTER and DROP counts are summed, so one CREATE and one ALTER give 2 and
        // return true.
        int count = 0;
        for (String cmd : DDL_COMMANDS) {
            count += commandCount.get(cmd)==null? 0 : commandCount.get(cmd).intValue();
        }

        return count > 1;
    }
    /**
     * The returned map is live only until the next top-level run, which replaces it with a new
     * map.
     */
    public Map<String,Integer> getCommandCount() {
        return commandCount;
    }

    /**
     * Executes a single sql script.
     *
     * @param scriptName the file name of the script contaiing SQL commands.
     * @throws UnplannedSqlException thrown on an unhandled error while executing the SQL script.
     */
    public void executeScript(File scriptName)
    throws UnplannedSqlException {
        // FileReader here is the nested interface below, not java.io.FileReader.
        FileReader fileSystemReader = new FileReader() {
            public InputStream getContents(File file) throws IOException {
                return new FileInputStream(file);
            }
        };

        executeScript(scriptName, fileSystemReader, true);
    }
    /**
     * Executes a single sql script.
     *
     * @param resource the URL of a resource script contaiing SQL commands.
     * @throws UnplannedSqlException thrown on an unhandled error while executing the SQL script.
     */
    public void executeScriptResource(URL resource)
    throws UnplannedSqlException {
        final URL rootUrl = resource;
        // java.io.File may normalize the URL text. The reader below therefore compares and slices
        // paths in that File form and converts separators back to "/" for the URL.
        final File root = new File(resource.toString());
        FileReader resourceReader = new FileReader() {
            public InputStream getContents(File file) throws IOException {
                if (file.equals(root)) {
                    return rootUrl.openStream();
                }
                String base = root.getParent();
                String path = file.getPath();
                // A script under the root's directory is opened relative to the root URL. With
                // root ".../db/a.sql", the file ".../db/sub/b.sql" opens new URL(root,
                // "sub/b.sql").
                if (base!=null && path.startsWith(base + File.separator)) {
                    String relative = path.substring(base.length()+1).replace(File.separatorChar, '/');
                    return new URL(rootUrl, relative).openStream();
                }
                // Any other path is parsed as a URL itself. A MalformedURLException is an
                // IOException and fails the script.
                return new URL(file.getPath()).openStream();
            }
        };

        executeScript(new File(resource.toString()), resourceReader, true);
    }

    /**
     * Handles a single sql script.
     *
     * @param scriptName the name of the script to run.
     */
    private void executeScript(File scriptName, FileReader fileReader, boolean resetCommandCount)
    throws UnplannedSqlException {
        String sqlStatement = "";
        String command = "";
        String lineString = "";
        StringBuilder lineData = new StringBuilder(lineString);
        BufferedReader theReader = null;

        if (resetCommandCount) {
            initCommandCount();
        }

        try {
            theReader = new BufferedReader(new InputStreamReader(fileReader.getContents(scriptName)));
            log.debug("Executing the following sql script: [" + scriptName.getAbsolutePath().trim() + "].");
            while ((lineString = theReader.readLine()) != null) {
                if (!StringUtils.isNullOrEmpty(lineString)) {
                    lineData = new StringBuilder(lineString);
                    // The first token is the command. "/" and ";" are delimiters, so a line
                    // holding only "/" yields no token and is skipped.
                    StringTokenizer t = new StringTokenizer(lineString, "\n\t/ ;()", false);
                    if (t.hasMoreElements()) {
                        command = t.nextToken();
                        command = command.toUpperCase();

                        // CREATE is counted here and then replaced by the object type that
                        // follows. "CREATE OR REPLACE VIEW" dispatches as VIEW and is counted
                        // under both CREATE and VIEW. The type must be on the same line as CREATE,
                        // or nextToken throws and the script fails.
                        if (command.equals("CREATE")) {
                            iterateCommandCount(command);
                            command = t.nextToken().toUpperCase();
                            if (command.equals("OR")) {
                                command = t.nextToken().toUpperCase();
                                command = t.nextToken().toUpperCase();
                            }
                        }

                        // Comments are counted under the whole uppercased token, so "--note" is
                        // keyed as "--NOTE".
                        if (command.startsWith("--") || IGNORED_COMMANDS.contains(command)) {
                            // Ignore these commands
                            iterateCommandCount(command);
                        }
                        else 
                        if (ALLOWED_COMMANDS.contains(command) || command.equals("TABLE") || command.equals("TABLESPACE")
                        || command.equals("SEQUENCE") || command.equals("SYNONYM") || command.equals("UNIQUE")
                        || command.equals("CONSTRAINT") || command.equals("INDEX") || command.equals("VIEW")
                        || command.equals("USER") ) {
                            // These either don't need any manipulation, or they've already been dealt with...
                            iterateCommandCount(command);
                            // A statement ends at the first line containing ";". Everything from
                            // the last ";" onward is dropped before execution. With no ";" the
                            // rest of the file becomes one statement.
                            while (lineData.toString().indexOf(";")==-1 && (lineString = theReader.readLine()) != null) {
                                lineData.append("\n" + lineString);
                            }
                            if (lineData.toString().lastIndexOf(";")>0) {
                                lineData.delete(lineData.toString().lastIndexOf(";"), lineData.length());
                            }

                            sqlStatement = filterValues(lineData.toString());
                            executeCommand(sqlStatement);
                        }
                        else
                        if (command.equals("BEGIN") || command.equals("TRIGGER") || command.equals("DECLARE")) {
                            // This is a pl/sql block... find the end and use it 
                            iterateCommandCount(command);
                            String currentLine = "";
                            // The block ends at the first line whose first character is "/". The
                            // text from the last "/" onward is removed.
                            while (currentLine.indexOf("/")!=0 && (currentLine = theReader.readLine()) != null) {
                                lineData.append("\n" + currentLine);
                            }
                            if (lineData.toString().lastIndexOf("/")>=0) {
                                lineData.delete(lineData.toString().lastIndexOf("/"), lineData.length());
                            }

                            // The PL-SQL block may contain calls to script
                            sqlStatement = filterValues(lineData.toString());
                            // Includes resolve against the script's own directory. A bare file
                            // name has no parent, so its absolute parent is used.
                            if (scriptName.getParent()!=null) {
                                sqlStatement = filterScripts(sqlStatement, new File(scriptName.getParent()), fileReader);
                            }
                            else {
                                sqlStatement = filterScripts(sqlStatement, scriptName.getAbsoluteFile().getParentFile(), fileReader);
                            }
                            executeCommand(sqlStatement);
                        }
                        else
                        if (command.startsWith("@@")) {
                            // This is a nested script (filename is relative to this file)
                            iterateCommandCount("@@");
                            // Arguments are split on spaces, so a quoted argument cannot contain
                            // one. Each argument after the path is stored under "1", "2", ... for
                            // &1, &2 in the called script, and it stays in the shared map after
                            // that script returns.
                            String fullpath = lineString.substring(2).trim();
                            fullpath = filterValues(fullpath);

                            log.debug("Calling script [" + fullpath + "].");

                            StringTokenizer tok = new StringTokenizer(fullpath, " ", false);
                            String param;
                            int i=0;
                            while (tok.hasMoreElements()) {
                                param = tok.nextToken();
                                if (i==0) {
                                    fullpath = param;
                                }
                                else {
                                    if (param.startsWith("'")) {
                                        param = param.substring(1, param.length()-1);
                                    }
                                    parameters.put(Integer.toString(i), filterValues(param));
                                }
                                i++;
                            }

                            fullpath = fullpath.trim();

                            // ".sql" is appended only when ".SQL" appears nowhere in the path, in
                            // any case.
                            if (fullpath.toUpperCase().indexOf(".SQL")==-1) {
                                fullpath = fullpath + ".sql";
                            }

                            // The path is first tried as given, against the working directory, and
                            // only then against the calling script's directory.
                            File nextScript = new File(fullpath);
                            if (!nextScript.isFile()) {
                                nextScript = new File(scriptName.getParent(),fullpath);
                            }
                            // False keeps the nested script's commands in the caller's counts. The
                            // nested run also commits on its own when it finishes.
                            executeScript(nextScript, fileReader, false);
                        }
                        else
                        if (command.equals("DEFINE")) {
                            // This is a local variable assignment.
                            // Put the value in the local variables
                            iterateCommandCount(command);
                            // "DEFINE name = value" needs spaces around "=": the second token is
                            // taken as the separator, and the value is everything after its first
                            // occurrence. "DEFINE owner = app" stores OWNER=app. The value passes
                            // through filterValues, so it may use earlier variables.
                            lineData.delete(0, lineData.toString().indexOf(command) + command.length()+1);
                            String variableName = t.nextToken();
                            String equalsString = t.nextToken();
                            String variableValue = lineData.toString().substring(lineData.toString().indexOf(equalsString)+1).trim();
                            parameters.put(variableName.toUpperCase(), filterValues(variableValue));
                        }
                        else
                        if (command.startsWith("EXEC")) {
                            // This is a one-line execute command
                            iterateCommandCount(command);
                            // "EXEC pkg.run(1);" becomes "BEGIN pkg.run(1); END;". EXECUTE matches
                            // too, since only the prefix is checked. The call must fit on one
                            // line.
                            lineData.delete(0, lineData.toString().indexOf(command) + command.length()+1);
                            sqlStatement = filterValues("BEGIN " + lineData.toString() + " END;");
                            executeCommand(sqlStatement);
                        }
                        else
                        if (command.equals("PACKAGE") || command.equals("TYPE") || command.equals("AND")) {
                            // The PACKAGE statement is also used for package bodies, which are
                            // complex multi-statement objects delimited by the same character as
                            // pl/sql blocks, but without the 'BEGIN'...
                            // The rest of the file is taken as the statement.
                            iterateCommandCount(command);
                            // The rest of the file, including anything after the package or type,
                            // becomes a single statement cut at the last "/". "&" variables are
                            // not substituted in this branch.
                            while ((lineString = theReader.readLine()) != null) {
                                lineData.append("\n" + lineString);
                            }

                            String text = lineData.toString();
                            int end = text.lastIndexOf("/");
                            if (end<0) {
                                end = text.length();
                            }
                            text = text.substring(0, end);
                            sqlStatement = text;
                            executeCommand(text);
                        }
                        else
                        if (DISALLOWED_COMMANDS.contains(command)) {
                            // Fail!  These commands aren't allowed in a schema definition script.
                            iterateCommandCount(command);
                            throw new SchemaException("SQL contains invalid command [" + command + "] in file[" + scriptName.getAbsoluteFile() + "].");
                        }
                        else {
                            // Command unknown...
                            String msg = "SQL contains an unknown command [" + command + "] in file [" + scriptName.getAbsoluteFile() + "].";
                            log.fatal(msg);
                            throw new SchemaException(msg);
                        }
                    }
                }
            }

            // If we get this far, commit the work.
            conn.commit();
        }
        catch (IOException ioe) {
            String message = "Error while processing file [" + scriptName.getAbsolutePath() + "].";
            log.fatal(message, ioe);
            throw new UnplannedSqlException(message, ioe);
        }
        catch (Exception e) {
            // Any other exception is wrapped again here, including the SchemaException thrown
            // above and a nested script's UnplannedSqlException. Callers therefore see only
            // UnplannedSqlException.
            String msg = "Unplanned exception while processing file [" + scriptName.getAbsoluteFile() + "].";
            log.fatal(msg, e);
            throw new UnplannedSqlException(msg, e);
        }
        finally {
            if (theReader!=null) {
                try {
                    theReader.close();
                }
                catch (IOException ioe) {
                    log.debug("Error while closing file reader: " + ioe);
                }
            }
        }
    }

    /**
     * The default allows all statements, unless the implementation overrides this
     * method and conditionally executes them.
     *
     * @param sql the SQL statement to be executed.
     * @throws SQLException thrown on any error that occurred processing the SQL statement.
     */
    protected void executeCommand(String sql)
    throws SQLException {
        Statement statement = null;
        try {
            log.trace("\n" + sql);
            statement = conn.createStatement();
            // Escape processing is off, so JDBC escape syntax such as "{...}" reaches the database
            // unchanged.
            statement.setEscapeProcessing(false);
            statement.execute(sql);
        }
        catch (SQLException sqle) {
            log.error("Unexpected error while executing sql script.", sqle);
            throw sqle;
        }
        finally {
            if (statement!=null) {
                try {
                    statement.close();
                }
                catch (SQLException sqle) {
                    log.error("Can't close the JDBC statement.", sqle);
                    throw sqle;
                }
            }
        }
    }

    /**
     * Scans the passed-in text for embedded scripts and processes
     * them in a 'recursive' fashion.  Searches for embedded '@@' sequences.
     * It also processes the passed-in text for embedded values for substitution.
     *
     * @param theText the text to examine for script-call sequences.
     * @param startingPoint the path to resolve relative-path scripts from.
     * @param fileResolver a wrapper around a file-system or resource stream.
     * @return the 'interpreted' text for further processing or execution.
     * @throws IOException thrown if the contents can't be read from the specified file.
     */
    protected String filterScripts(String theText, File startingPoint, FileReader fileResolver)
    throws IOException {
        int nextPos = theText.indexOf("@@");
        String returnText = theText;
        String lineString;
        String fullpath;
        int scriptL;
        BufferedReader theReader = null;

        try {
            while (nextPos!=-1) {
                lineString = "";
                // The include reference runs from "@@" to the end of its line. scriptL keeps that
                // raw length so the splice below removes exactly that text.
                String scriptN = new StringTokenizer(returnText.substring(nextPos+2), "\n").nextToken();
                scriptL = scriptN.length();
                fullpath = filterValues(scriptN);

                StringTokenizer tok = new StringTokenizer(fullpath, " ", false);
                String param;
                int i=0;
                while (tok.hasMoreElements()) {
                    param = tok.nextToken();
                    if (i==0) {
                        fullpath = param;
                    }
                    else {
                        if (param.startsWith("'")) {
                            param = param.substring(1, param.length()-1);
                        }
                        parameters.put(Integer.toString(i), filterValues(param));
                    }
                    i++;
                }

                fullpath = fullpath.trim();

                if (fullpath.toUpperCase().indexOf(".SQL")==-1) {
                    fullpath = fullpath + ".sql";
                }

                File newScript = new File(startingPoint.getPath(), fullpath.replace('\\','/'));
                InputStream theStream = fileResolver.getContents(newScript);
                theReader = new BufferedReader(new InputStreamReader(theStream));

                String line;
                while ((line = theReader.readLine()) != null) {
                    lineString = lineString + line + "\n";
                }

                // The included file's text, with variables substituted, replaces the "@@..." line
                // in place. The search then restarts from the start, so includes inside included
                // files are expanded too. Any "@@" in the block counts, even inside a string or
                // comment.
                returnText = returnText.substring(0, nextPos) + filterValues(lineString) + returnText.substring(nextPos+2+scriptL);
                nextPos = returnText.indexOf("@@");
            }
        }
        finally {
            if (theReader!=null) {
                try {
                    theReader.close();
                }
                catch (IOException ioe) {
                    log.debug("Error while closing file reader: " + ioe);
                }
            }
        }

        return returnText;
    }

    /**
     * Scans the passed-in text for embedded, sql-*plus style '&abcd' sequences or 'places holders' and replaces them
     * with their defined values.  Values can be passed-in to the constructor at build-time, or
     * they can be defined within a sql script.
     *
     * @param theText the SQL text statement to scan for variables for substitution.
     * @return the modified value with all variables replaced with their substitutable values.
     */
    private String filterValues(String theText) {
        int nextPos = theText.indexOf("&");
        String value = null;
        String returnText = theText;
        String delimiters = ":\n\t/ ;()\"'&,.";

        while (nextPos!=-1) {
            // An "&" followed by a delimiter, such as "& " or "&&", is not treated as a variable
            // and is left in place.
            if (delimiters.contains(returnText.substring(nextPos+1, nextPos+2))) {
                nextPos = returnText.indexOf("&", nextPos+1);
            }
            else {
                String variableName = new StringTokenizer(returnText.substring(nextPos+1), delimiters).nextToken().toUpperCase();
                value = parameters.get(variableName);
                if (value==null) {
                    String msg = "No value available for sql variable [" + variableName + "].";
                    log.warn(msg);
                    throw new MissingPropertyException(variableName);
                }

                // A value starting with a quote loses its first and last character, so 'abc' is
                // substituted as abc.
                if (value.startsWith("'")) {
                    value = value.substring(1);
                    if (value.length()>0) {
                        value = value.substring(0, value.length()-1);
                    }
                }

                // A dot right after the name ends it and is consumed, as in SQL*Plus. With
                // OWNER=app, "&OWNER.tab" becomes "apptab" and "&OWNER..tab" becomes "app.tab".
                // Dropping the "&" first shifts the text left by one, so the splice below also
                // swallows the dot.
                if (nextPos+variableName.length()+1 < returnText.length()
                && returnText.substring(nextPos+variableName.length()+1).startsWith(".")) {
                    returnText = returnText.substring(0, nextPos) + returnText.substring(nextPos+1);
                }

                returnText = returnText.substring(0, nextPos) + value
                        + returnText.substring(nextPos+1+variableName.length());

                // Scanning restarts from the beginning, so a substituted value that itself
                // contains "&name" is expanded as well.
                nextPos = returnText.indexOf("&");
            }
        }

        return returnText;
    }

    /**
     * Stores the passed-in parameters in a local map for substitution to sql statements
     * while being processed.
     *<p>
     * All parameters are stored in uppercase for easier comparison (case in-sensitive).
     * </p>
     * @param params the parameters to store and use for substitution.
     */
    private void processParams(Map<String,String> params) {
        if (params!=null) {
            for (String key : params.keySet()) {
                // Null keys are skipped. Keys are uppercased to match filterValues lookups, and a
                // null value later fails as a missing variable.
                if (key!=null) {
                    parameters.put(key.toUpperCase(), params.get(key));
                }
            }
        }
    }

    /**
     * Initializes the command count map.
     */
    private void initCommandCount() {
        commandCount = new HashMap<String,Integer>();
    }
    /**
     * Increments the command count map for the specified command.
     *
     * @param command the command to increment by one.
     */
    private void iterateCommandCount(String command) {
        Integer i = commandCount.get(command);
        commandCount.put(command, i==null? 1 : i.intValue() + 1);
    }


    /**
     * Adds the current DDl statement count map to the standard log.
     */
    void logDDLCount() {
        log.debug(getDDLCount());
    }
    /**
     * Returns a string describing the current DDL statement counts.
     *
     * @return the DDL statement counts as text.
     */
    String getDDLCount() {
        StringBuilder sb = new StringBuilder();
        sb.append("DDL Count:");
        for (String cmd : DDL_COMMANDS) {
            sb.append(" ")
              .append(cmd).append("(")
              .append(commandCount.get(cmd)==null? 0 : commandCount.get(cmd).intValue())
              .append(")");
        }
        return sb.toString();
    }

// ======================================================================================
// PRIVATE MEMBERS
//
    /**
     * Supplies the contents of a script, either from the file system or from a URL.
     */
    private interface FileReader {
        /**
         * Each call returns a new stream, which the caller wraps and closes.
         */
        public InputStream getContents(File file)
        throws IOException;
    }

}
