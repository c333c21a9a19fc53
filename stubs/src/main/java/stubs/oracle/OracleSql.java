/*
 * Stand-in for the Oracle SQL dialect and error numbers on top of H2 (Oracle mode):
 * - rewrites what H2 does not take (storage clauses, RENAME, DROP ... CASCADE CONSTRAINTS, INSTR with 4 arguments);
 * - runs the Oracle-only DDL itself: stored PL/SQL and Java (kept as source in SYS.SOURCE$ with the
 *   names of the objects it uses; PlsqlBlock runs the procedures and functions, triggers do not fire,
 *   Java is not run), CREATE USER/TABLESPACE/DIRECTORY, GRANT/REVOKE,
 *   ALTER SYSTEM/SESSION, ALTER ... COMPILE, DROP PACKAGE/PROCEDURE/..., ALTER TABLE of a table with
 *   synonyms (H2 cannot: they are dropped and made again around it);
 * - marks stored code INVALID when an object it uses is dropped or altered, and compiles it again
 *   (VALID once every object it uses exists);
 * - turns H2 error codes into Oracle's (942, 2291, 1, 1400, 1017 ...).
 */
package stubs.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OracleSql {

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final String NAME = "(\"[^\"]+\"|[\\w$#]+)(?:\\.(\"[^\"]+\"|[\\w$#]+))?";

    private static final Pattern STORAGE = Pattern.compile(
            "\\s+(?:TABLESPACE\\s+\"?[\\w$#]+\"?|STORAGE\\s*\\([^)]*\\)|(?:PCTFREE|PCTUSED|INITRANS|MAXTRANS)\\s+\\d+"
            + "|(?:NOLOGGING|LOGGING|NOCOMPRESS|NOMONITORING|MONITORING|NOPARALLEL|PURGE)\\b|COMPUTE\\s+STATISTICS"
            + "|USING\\s+INDEX\\b(?!\\s*\\())", Pattern.CASE_INSENSITIVE);
    private static final Pattern CASCADE = Pattern.compile("\\s+CASCADE\\s+CONSTRAINTS\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern RENAME = Pattern.compile("^RENAME\\s+(\\S+)\\s+TO\\s+(\\S+)$", FLAGS);

    private static final Pattern CODE = Pattern.compile("^CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:AND\\s+(?:RE)?(?:SOLVE|COMPILE)\\s+)?"
            + "(?:NON)?(?:EDITIONABLE\\s+)?(PACKAGE\\s+BODY|PACKAGE|TYPE\\s+BODY|TYPE|TRIGGER|PROCEDURE|FUNCTION|JAVA\\s+SOURCE)"
            + "\\s+(?:NAMED\\s+)?" + NAME, FLAGS);
    private static final Pattern USER = Pattern.compile("^CREATE\\s+USER\\s+" + NAME + "\\s+IDENTIFIED\\s+BY\\s+\"?([^\\s\"]+)\"?.*", FLAGS);
    private static final Pattern TABLESPACE = Pattern.compile("^CREATE\\s+((?:BIGFILE\\s+|SMALLFILE\\s+|TEMPORARY\\s+|UNDO\\s+)*)TABLESPACE\\s+" + NAME + "(.*)", FLAGS);
    private static final Pattern DIRECTORY = Pattern.compile("^CREATE\\s+(?:OR\\s+REPLACE\\s+)?DIRECTORY\\s+" + NAME + "\\s+AS\\s+'([^']*)'", FLAGS);
    private static final Pattern GRANT_ON = Pattern.compile("^(GRANT|REVOKE)\\s+(.+?)\\s+ON\\s+" + NAME + "\\s+(?:TO|FROM)\\s+(.+?)(?:\\s+WITH\\s+GRANT\\s+OPTION)?$", FLAGS);
    private static final Pattern GRANT = Pattern.compile("^(GRANT|REVOKE)\\s+(.+?)\\s+(?:TO|FROM)\\s+(.+?)(?:\\s+WITH\\s+ADMIN\\s+OPTION)?$", FLAGS);
    private static final Pattern SYSTEM = Pattern.compile("^ALTER\\s+SYSTEM\\s+SET\\s+([\\w$#]+)\\s*=\\s*(.+?)(?:\\s+SCOPE\\s*=\\s*\\w+)?$", FLAGS);
    private static final Pattern SCHEMA = Pattern.compile("^ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*" + NAME + "$", FLAGS);
    private static final Pattern QUOTA = Pattern.compile("^ALTER\\s+USER\\s+\\S+\\s+(?:DEFAULT|TEMPORARY|QUOTA)\\s.*", FLAGS);
    private static final Pattern SESSION = Pattern.compile("^ALTER\\s+SESSION\\s+.*", FLAGS);
    private static final Pattern COMPILE = Pattern.compile("^ALTER\\s+(PACKAGE|PROCEDURE|FUNCTION|TRIGGER|TYPE|VIEW)\\s+" + NAME + "\\s+COMPILE(\\s+BODY)?.*", FLAGS);
    private static final Pattern DROP_CODE = Pattern.compile("^DROP\\s+(PACKAGE\\s+BODY|PACKAGE|PROCEDURE|FUNCTION|TRIGGER|TYPE\\s+BODY|TYPE|JAVA\\s+SOURCE)\\s+" + NAME + ".*", FLAGS);
    private static final Pattern ALTER_TABLE = Pattern.compile("^ALTER\\s+TABLE\\s+" + NAME + "\\s.*", FLAGS);
    private static final Pattern DDL = Pattern.compile("^(?:DROP|ALTER)\\s+(?:TABLE|VIEW|SEQUENCE|SYNONYM)\\s+" + NAME + ".*", FLAGS);

    private static final Pattern INSTR = Pattern.compile("(?<![\\w$#.])INSTR\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final String SYNONYMS = "SELECT SYNONYM_SCHEMA, SYNONYM_NAME, SYNONYM_FOR_SCHEMA FROM INFORMATION_SCHEMA.SYNONYMS "
            + "WHERE SYNONYM_FOR = ? AND SYNONYM_FOR_SCHEMA = CURRENT_SCHEMA";

    /** H2 error code to Oracle error number and text. */
    private static final Map<Integer, Object[]> ERRORS = new HashMap<Integer, Object[]>();

    static {
        error(942, "table or view does not exist", 42102, 42104, 42103);
        error(955, "name is already used by an existing object", 42101, 90035, 42111, 90045);
        error(1, "unique constraint violated", 23505);
        error(2291, "integrity constraint violated - parent key not found", 23506);
        error(2292, "integrity constraint violated - child record found", 23503);
        error(1400, "cannot insert NULL", 23502);
        error(2290, "check constraint violated", 23513, 23514);
        error(12899, "value too large for column", 22001);
        error(904, "invalid identifier", 42122);
        error(2289, "sequence does not exist", 90036);
        error(1017, "invalid username/password; logon denied", 28000);
        error(6550, "PLS-00201: identifier must be declared", 90022);
        error(900, "invalid SQL statement", 42000, 42001);
        error(1722, "invalid number", 22018);
        error(12541, "TNS:no listener", 90067);
    }

    private OracleSql() {
    }

    private static void error(int ora, String text, int... h2) {
        for (int code : h2) {
            ERRORS.put(code, new Object[] {ora, text});
        }
    }

    /** The same error with Oracle's number and message prefix (errors already in Oracle's terms pass). */
    static SQLException map(SQLException e) {
        Object[] ora = ERRORS.get(e.getErrorCode());
        if (ora == null || (e.getMessage() != null && e.getMessage().startsWith("ORA-"))) {
            return e;
        }
        return new SQLException(String.format("ORA-%05d: %s%n%s", ora[0], ora[1], e.getMessage()),
                e.getSQLState(), (Integer) ora[0], e);
    }

    /** Oracle SQL into what H2 takes. */
    static String rewrite(String sql) {
        String s = functions(trim(sql));
        Matcher m = RENAME.matcher(s);
        if (m.matches()) {
            return "ALTER TABLE " + m.group(1) + " RENAME TO " + m.group(2);
        }
        String word = firstWord(s);
        if (word.equals("CREATE") || word.equals("ALTER") || word.equals("DROP")) {
            // Storage, logging, compression, statistics and tablespace clauses are deleted and
            // have no effect in this stub, whereas Oracle applies them to how and where the object
            // is stored.
            s = STORAGE.matcher(s).replaceAll("");
            s = CASCADE.matcher(s).replaceAll(" CASCADE");
        }
        return s;
    }

    /** Oracle functions H2 lacks: INSTR with an occurrence becomes SYS.ORA_INSTR. */
    static String functions(String sql) {
        Matcher m = INSTR.matcher(sql);
        int from = 0;
        while (m.find(from)) {
            int depth = 0;
            int commas = 0;
            boolean quoted = false;
            int i = m.end() - 1;
            for (; i < sql.length(); i++) {
                char c = sql.charAt(i);
                if (c == '\'') {
                    quoted = !quoted;
                } else if (!quoted && c == '(') {
                    depth++;
                } else if (!quoted && c == ')' && --depth == 0) {
                    break;
                } else if (!quoted && c == ',' && depth == 1) {
                    commas++;
                }
            }
            from = m.start() + 1;
            if (commas == 3) {
                sql = sql.substring(0, m.start()) + "SYS.ORA_INSTR" + sql.substring(m.start() + 5);
                m = INSTR.matcher(sql);
            }
        }
        return sql;
    }

    /** Oracle's INSTR(s, search, start, occurrence): position of the occurrence-th match, 0 if none. */
    public static Integer instr(String s, String search, Integer start, Integer occurrence) {
        // An occurrence below 1 gives null in this stub, whereas Oracle raises ORA-01428 (argument
        // out of range) for it.
        if (s == null || search == null || start == null || occurrence == null || start == 0 || occurrence < 1) {
            return null;
        }
        int found = -1;
        int pos = start > 0 ? start - 1 : s.length() + start;
        for (int n = 0; n < occurrence; n++) {
            found = start > 0 ? s.indexOf(search, pos) : s.lastIndexOf(search, pos);
            if (found < 0) {
                return 0;
            }
            pos = start > 0 ? found + 1 : found - 1;
        }
        return found + 1;
    }

    /** Runs the statements H2 does not know; false when the statement is for H2. */
    static boolean executeSpecial(Connection c, String sql) throws SQLException {
        String s = trim(sql);
        Matcher m;
        if ((m = CODE.matcher(s)).find()) {
            // A script may hold a package and its body, each ended by a line holding "/".
            // The closing ";" stays part of the stored code.
            for (String part : sql.trim().split("\\n\\s*/\\s*(\\n|$)")) {
                Matcher p = CODE.matcher(part.trim());
                if (p.find()) {
                    // The code is kept as text and marked VALID without being compiled, so syntax
                    // errors pass unnoticed here, unlike Oracle, which compiles it on creation and
                    // reports the errors.
                    storeSource(c, type(p.group(1)), name(p.group(2), p.group(3)), part.trim());
                }
            }
        } else if ((m = USER.matcher(s)).matches()) {
            String user = name(m.group(1), m.group(2));
            // The new user becomes an H2 administrator with its own schema, whereas Oracle creates
            // a user that holds no privileges until they are granted.
            execute(c, "CREATE USER \"" + user + "\" PASSWORD '" + m.group(3).replace("'", "''") + "' ADMIN");
            execute(c, "CREATE SCHEMA \"" + user + "\" AUTHORIZATION \"" + user + "\"");
        } else if ((m = TABLESPACE.matcher(s)).matches()) {
            String rest = m.group(4).toUpperCase(Locale.ROOT);
            // Only a row in SYS.TABLESPACE$ is written and the rest of the statement is ignored;
            // Oracle creates the data files the statement names.
            OracleStandIn.update(c, "MERGE INTO SYS.TABLESPACE$ KEY (TABLESPACE_NAME) VALUES (?, ?, ?)",
                    name(m.group(2), m.group(3)), rest.contains("DICTIONARY") ? "DICTIONARY" : "LOCAL",
                    m.group(1).toUpperCase(Locale.ROOT).contains("TEMPORARY") ? "TEMPORARY" : "PERMANENT");
        } else if ((m = DIRECTORY.matcher(s)).find()) {
            OracleStandIn.update(c, "MERGE INTO SYS.DIRECTORY$ KEY (DIRECTORY_NAME) VALUES (?, ?)",
                    name(m.group(1), m.group(2)), m.group(3));
        } else if ((m = GRANT_ON.matcher(s)).matches()) {
            // An unqualified object is taken as owned by the login user, whereas Oracle looks it
            // up in the current schema, which ALTER SESSION SET CURRENT_SCHEMA may have changed.
            String owner = m.group(4) == null ? user(c) : name(m.group(3), null);
            String object = m.group(4) == null ? name(m.group(3), null) : name(m.group(4), null);
            for (String grantee : m.group(5).split("\\s*,\\s*")) {
                for (String privilege : m.group(2).split("\\s*,\\s*")) {
                    grant(c, m.group(1), privilege.trim().toUpperCase(Locale.ROOT), name(grantee, null), owner, object);
                }
            }
        } else if ((m = GRANT.matcher(s)).matches()) {
            for (String grantee : m.group(3).split("\\s*,\\s*")) {
                for (String privilege : m.group(2).split("\\s*,\\s*")) {
                    grant(c, m.group(1), privilege.trim().toUpperCase(Locale.ROOT), name(grantee, null), null, null);
                }
            }
        } else if ((m = SYSTEM.matcher(s)).matches()) {
            String value = m.group(2).trim();
            if (value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            // Any parameter name and value are stored without checks and change nothing else,
            // unlike Oracle, which rejects unknown parameters and applies the setting.
            OracleStandIn.update(c, "MERGE INTO SYS.PARAMETER$ KEY (NAME) VALUES (?, ?)",
                    m.group(1).toLowerCase(Locale.ROOT), value);
        } else if ((m = SCHEMA.matcher(s)).matches()) {
            String schema = name(m.group(1), m.group(2));
            execute(c, "SET SCHEMA \"" + schema + "\"");
            execute(c, "SET SCHEMA_SEARCH_PATH \"" + schema + "\", SYS");
        } else if (SESSION.matcher(s).matches() || QUOTA.matcher(s).matches()) {
            // These statements succeed and change nothing, so NLS date and number formats and
            // tablespace quotas stay as they were, unlike Oracle.
            return true; // NLS and session settings, tablespace quotas: nothing to do here
        } else if ((m = COMPILE.matcher(s)).matches()) {
            compile(c, m.group(4) != null ? m.group(1) + " BODY" : m.group(1), name(m.group(2), m.group(3)));
        } else if ((m = ALTER_TABLE.matcher(s)).matches() && OracleStandIn.exists(c, SYNONYMS, name(m.group(1), m.group(2)))) {
            // H2 cannot alter a table that has synonyms: they are taken off for the change.
            String table = name(m.group(1), m.group(2));
            List<String> synonyms = new ArrayList<String>();
            Statement st = c.createStatement();
            try {
                ResultSet rs = st.executeQuery(SYNONYMS.replace("?", "'" + table.replace("'", "''") + "'"));
                while (rs.next()) {
                    synonyms.add("\"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\" FOR \"" + rs.getString(3) + "\".\"" + table + "\"");
                }
            } finally {
                st.close();
            }
            for (String synonym : synonyms) {
                execute(c, "DROP SYNONYM " + synonym.substring(0, synonym.indexOf(" FOR ")));
            }
            try {
                execute(c, rewrite(s));
            } finally {
                for (String synonym : synonyms) {
                    execute(c, "CREATE SYNONYM " + synonym);
                }
            }
            invalidate(c, table);
        } else if ((m = DROP_CODE.matcher(s)).matches()) {
            String type = type(m.group(1));
            String name = name(m.group(2), m.group(3));
            // The schema part of the name is dropped and the owner is always the current user, so
            // naming another owner still removes the current user's object of that name; Oracle
            // drops the named owner's object.
            int rows = OracleStandIn.update(c, "DELETE FROM SYS.SOURCE$ WHERE OWNER = CURRENT_USER AND NAME = ? AND (TYPE = ? OR TYPE = ?)",
                    name, type, type.equals("PACKAGE") ? "PACKAGE BODY" : type);
            if (rows == 0) {
                throw OracleStandIn.ora(4043, "object " + name + " does not exist");
            }
            invalidate(c, name);
        } else {
            return false;
        }
        return true;
    }

    /** After DROP/ALTER of a table, view, sequence or synonym: the stored code using it becomes INVALID. */
    static void afterDdl(Connection c, String sql) throws SQLException {
        Matcher m = DDL.matcher(trim(sql));
        if (m.matches()) {
            invalidate(c, name(m.group(2) != null ? m.group(2) : m.group(1), null));
        }
    }

    /**
     * Compiles stored code (dbms_ddl.alter_compile, ALTER ... COMPILE): VALID when every object it uses
     * exists, else ORA-24344. A view is recompiled by H2.
     */
    static void compile(Connection c, String type, String name) throws SQLException {
        type = type(type);
        if (type.equals("VIEW")) {
            execute(c, "ALTER VIEW \"" + name + "\" RECOMPILE");
            if ("INVALID".equals(OracleStandIn.value(c, "SELECT STATUS FROM USER_OBJECTS WHERE OBJECT_NAME = ? AND OBJECT_TYPE = 'VIEW'", name))) {
                throw OracleStandIn.ora(24344, "success with compilation error");
            }
            return;
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        Statement s = c.createStatement();
        try {
            ResultSet rs = s.executeQuery("SELECT TYPE, DEPS FROM SYS.SOURCE$ WHERE OWNER = CURRENT_USER AND NAME = '"
                    + name.replace("'", "''") + "'");
            while (rs.next()) {
                if (rs.getString(1).equals(type) || (type.equals("PACKAGE") && rs.getString(1).equals("PACKAGE BODY"))) {
                    rows.add(new Object[] {rs.getString(1), rs.getString(2)});
                }
            }
        } finally {
            s.close();
        }
        if (rows.isEmpty()) {
            throw OracleStandIn.ora(20000, "Unable to compile " + type + " " + name + ", insufficient privileges or does not exist");
        }
        boolean valid = true;
        for (Object[] row : rows) {
            boolean ok = true;
            for (String dep : row[1] == null ? new String[0] : ((String) row[1]).split(",")) {
                // Compiling here only checks that each object recorded when the code was stored
                // still exists, whereas Oracle compiles the whole text again.
                if (dep.length() > 0 && !OracleStandIn.exists(c, "SELECT 1 FROM USER_OBJECTS WHERE OBJECT_NAME = ?", dep)) {
                    ok = false;
                }
            }
            OracleStandIn.update(c, "UPDATE SYS.SOURCE$ SET STATUS = ? WHERE OWNER = CURRENT_USER AND NAME = ? AND TYPE = ?",
                    ok ? "VALID" : "INVALID", name, row[0]);
            valid &= ok;
        }
        if (!valid) {
            throw OracleStandIn.ora(24344, "success with compilation error");
        }
    }

    /** Keeps stored code with the names of the existing objects its text uses. */
    static void storeSource(Connection c, String type, String name, String text) throws SQLException {
        StringBuilder deps = new StringBuilder(",");
        String upper = text.toUpperCase(Locale.ROOT);
        Statement s = c.createStatement();
        try {
            ResultSet rs = s.executeQuery("SELECT DISTINCT OBJECT_NAME FROM USER_OBJECTS");
            while (rs.next()) {
                String object = rs.getString(1);
                if (!object.equals(name) && Pattern.compile("(?<![\\w$#])" + Pattern.quote(object) + "(?![\\w$#])").matcher(upper).find()) {
                    deps.append(object).append(',');
                }
            }
        } finally {
            s.close();
        }
        OracleStandIn.update(c, "MERGE INTO SYS.SOURCE$ KEY (OWNER, NAME, TYPE) VALUES (CURRENT_USER, ?, ?, ?, 'VALID', ?)",
                name, type, text, deps.toString());
        invalidate(c, name);
    }

    private static void invalidate(Connection c, String name) throws SQLException {
        OracleStandIn.update(c, "UPDATE SYS.SOURCE$ SET STATUS = 'INVALID' WHERE OWNER = CURRENT_USER AND NAME <> ? AND DEPS LIKE ?",
                name, "%," + name + ",%");
    }

    private static void grant(Connection c, String verb, String privilege, String grantee, String owner, String object)
            throws SQLException {
        boolean grant = verb.equalsIgnoreCase("GRANT");
        if (object == null) {
            OracleStandIn.update(c, grant ? "MERGE INTO SYS.SYSPRIV$ KEY (GRANTEE, PRIVILEGE) VALUES (?, ?)"
                    : "DELETE FROM SYS.SYSPRIV$ WHERE GRANTEE = ? AND PRIVILEGE = ?", grantee, privilege);
        } else if (grant) {
            OracleStandIn.update(c, "INSERT INTO SYS.TABPRIV$ VALUES (?, ?, ?, CURRENT_USER, ?)", grantee, owner, object, privilege);
        } else {
            OracleStandIn.update(c, "DELETE FROM SYS.TABPRIV$ WHERE GRANTEE = ? AND OWNER = ? AND TABLE_NAME = ? AND PRIVILEGE = ?",
                    grantee, owner, object, privilege);
        }
    }

    private static void execute(Connection c, String sql) throws SQLException {
        Statement s = c.createStatement();
        try {
            s.execute(sql);
        } finally {
            s.close();
        }
    }

    private static String user(Connection c) throws SQLException {
        return c.getMetaData().getUserName().toUpperCase(Locale.ROOT);
    }

    /** Object name as Oracle keeps it: the last part of schema.name, upper case unless quoted. */
    static String name(String first, String second) {
        String n = second != null ? second : first;
        return n.startsWith("\"") ? n.substring(1, n.length() - 1) : n.toUpperCase(Locale.ROOT);
    }

    private static String type(String type) {
        return type.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private static String firstWord(String s) {
        Matcher m = Pattern.compile("^\\s*(\\w+)").matcher(s);
        return m.find() ? m.group(1).toUpperCase(Locale.ROOT) : "";
    }

    /** Without surrounding blanks, a final ";" or a final "/" line. */
    static String trim(String sql) {
        String s = sql.trim();
        if (s.endsWith("/") && !s.endsWith("*/")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if (s.endsWith(";") && !s.toUpperCase(Locale.ROOT).endsWith("END;")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }
}
