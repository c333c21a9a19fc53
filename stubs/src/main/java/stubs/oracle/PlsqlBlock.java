/*
 * Stand-in for the Oracle PL/SQL engine, for the block forms the installer sends:
 *   {? = call pkg.F[(args)]}  {call P(args)}  begin P(args); end;  begin P(name => ?, name => ?); end;
 *   declare v type; begin begin v := F(args); end; ? := v; end;
 *   declare ...; begin select ... into v from ...; ? := v; end;
 *   BEGIN statement; ... END;  (script blocks: DML, EXECUTE IMMEDIATE '...', calls, NULL, COMMIT)
 *   nested blocks with EXCEPTION WHEN OTHERS|NO_DATA_FOUND|DUP_VAL_ON_INDEX|TOO_MANY_ROWS THEN ..., RAISE,
 *   IF ... THEN ... ELSIF ... ELSE ... END IF
 * Calls to the database packages the stand-in implements go to Packages (with IN/OUT parameters); calls to
 * the procedures and functions of stored code (CREATE PACKAGE BODY/PROCEDURE/FUNCTION) run their body here,
 * in the forms above plus RETURN; other calls and expressions are handed to H2 (SELECT ... FROM DUAL).
 * A prepared block is a CallableStatement proxy: setters, registerOutParameter, execute, getters.
 */
package stubs.oracle;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlsqlBlock implements InvocationHandler {

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern BLOCK = Pattern.compile("^\\s*(\\{|(begin|declare)\\b).*", FLAGS);
    private static final Pattern ESCAPE = Pattern.compile("^\\{\\s*(?:(:p\\d+)\\s*=\\s*)?call\\s+(.*?)\\s*\\}$", FLAGS);
    private static final Pattern ASSIGN = Pattern.compile("^(:p\\d+|[a-z_][\\w$#]*)\\s*:=\\s*(.+)$", FLAGS);
    private static final Pattern CALL = Pattern.compile("^([a-z_][\\w$#]*(?:\\.[a-z_][\\w$#]*){0,2})\\s*(?:\\((.*)\\))?$", FLAGS);
    private static final Pattern SELECT_INTO = Pattern.compile("^select\\s+(.+?)\\s+into\\s+(.+?)\\s+from\\s+(.+)$", FLAGS);
    private static final Pattern NAMED = Pattern.compile("^([a-z_][\\w$#]*)\\s*=>\\s*(.+)$", FLAGS);
    private static final Pattern KEYWORD = Pattern.compile("^(declare|begin|exception)\\b(.*)$", FLAGS);
    private static final Pattern WHEN = Pattern.compile("^(when)\\s+(\\w+(?:\\s+or\\s+\\w+)*)\\s+then\\b(.*)$", FLAGS);
    private static final Pattern IF = Pattern.compile("^(if|elsif)\\s+(.+?)\\s+then\\b(.*)$", FLAGS);
    private static final Pattern ELSE = Pattern.compile("^else\\b(.*)$", FLAGS);
    private static final Pattern SQL = Pattern.compile("^(insert|update|delete|merge|create|alter|drop|grant|revoke|truncate|lock|rename|comment)\\b.*", FLAGS);

    private final Connection h2;
    private final Connection owner;
    private final List<String> statements;
    private final Map<Integer, Object> in = new HashMap<Integer, Object>();
    private final Map<Integer, Object> out = new HashMap<Integer, Object>();
    private final Map<Integer, Integer> outTypes = new HashMap<Integer, Integer>();
    private final Map<String, Object> vars = new LinkedHashMap<String, Object>();
    private boolean lastNull;
    private boolean closed;

    private PlsqlBlock(Connection h2, Connection owner, String sql) throws SQLException {
        this.h2 = h2;
        this.owner = owner;
        String text = mark(sql.trim());
        Matcher m = ESCAPE.matcher(text);
        if (m.matches()) {
            statements = new ArrayList<String>();
            statements.add(m.group(1) != null ? m.group(1) + " := " + m.group(2) : m.group(2));
        } else if (text.startsWith("{")) {
            throw OracleStandIn.ora(6550, "PLS-00103: cannot read the call " + sql);
        } else {
            statements = split(text);
        }
    }

    static boolean isBlock(String sql) {
        return BLOCK.matcher(sql).matches();
    }

    static CallableStatement prepare(Connection h2, Connection owner, String sql) throws SQLException {
        List<Class<?>> types = new ArrayList<Class<?>>();
        types.add(CallableStatement.class);
        OracleStandInDriver.addIfPresent(types, "oracle.jdbc.OracleCallableStatement");
        return (CallableStatement) Proxy.newProxyInstance(PlsqlBlock.class.getClassLoader(),
                types.toArray(new Class<?>[types.size()]), new PlsqlBlock(h2, owner, sql));
    }

    /** Runs a block that has no bind parameters (e.g. sent through Statement.execute). */
    static void run(Connection h2, String sql) throws SQLException {
        new PlsqlBlock(h2, null, sql).run();
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String n = m.getName();
        int count = args == null ? 0 : args.length;
        if (n.equals("execute") || n.equals("executeUpdate") || n.equals("executeLargeUpdate")) {
            run();
            return n.equals("execute") ? (Object) Boolean.FALSE : n.equals("executeUpdate") ? (Object) 0 : (Object) 0L;
        } else if (n.equals("registerOutParameter")) {
            outTypes.put((Integer) args[0], (Integer) args[1]);
        } else if (n.startsWith("set") && count >= 2 && args[0] instanceof Integer) {
            in.put((Integer) args[0], n.equals("setNull") ? null : value(args[1]));
        } else if (n.startsWith("get") && count == 1 && args[0] instanceof Integer) {
            return get((Integer) args[0], m.getReturnType());
        } else if (n.equals("wasNull")) {
            return lastNull;
        } else if (n.equals("clearParameters")) {
            in.clear();
        } else if (n.equals("close")) {
            closed = true;
        } else if (n.equals("isClosed")) {
            return closed;
        } else if (n.equals("getConnection")) {
            return owner;
        } else if (n.equals("getUpdateCount")) {
            return -1;
        } else if (n.equals("getMoreResults") || n.equals("isWrapperFor")) {
            return false;
        } else if (n.equals("equals")) {
            return proxy == args[0];
        } else if (n.equals("hashCode")) {
            return System.identityHashCode(proxy);
        } else if (n.equals("toString")) {
            return "PL/SQL " + statements;
        } else if (!n.startsWith("set") && !n.equals("getResultSet") && !n.equals("getWarnings")
                && !n.equals("clearWarnings") && !n.equals("addBatch")) {
            throw OracleStandIn.ora(17023, "Unsupported feature: " + n);
        }
        return null;
    }

    private void run() throws SQLException {
        vars.clear();
        out.clear();
        List<String[]> items = items();
        try {
            for (int i = 0; i < items.size(); ) {
                i = step(items, i, null);
            }
        } catch (SQLException e) {
            throw OracleSql.map(e);
        }
    }

    /**
     * The block as a list of {kind, text}: DECLARE, DECL (a declaration), BEGIN, STMT, EXCEPTION,
     * WHEN (a handler's exception names), END, IF/ELSIF (a condition), ELSE and ENDIF.
     */
    private List<String[]> items() {
        List<String[]> items = new ArrayList<String[]>();
        boolean declaring = false;
        for (String statement : statements) {
            String s = statement.trim();
            while (true) {
                Matcher m;
                if ((m = KEYWORD.matcher(s)).matches()) {
                    String word = m.group(1).toUpperCase(Locale.ROOT);
                    declaring = word.equals("DECLARE") || (declaring && !word.equals("BEGIN"));
                    items.add(new String[] {word, null});
                } else if ((m = WHEN.matcher(s)).matches() || (m = IF.matcher(s)).matches()) {
                    items.add(new String[] {m.group(1).toUpperCase(Locale.ROOT), m.group(2)});
                } else if ((m = ELSE.matcher(s)).matches()) {
                    items.add(new String[] {"ELSE", null});
                } else {
                    break;
                }
                s = m.group(m.groupCount()).trim();
            }
            String lower = s.toLowerCase(Locale.ROOT);
            if (lower.matches("^end\\s+if$")) {
                items.add(new String[] {"ENDIF", null});
            } else if (lower.matches("^end(\\s+[\\w$#]+)?$")) {
                items.add(new String[] {"END", null});
            } else if (s.length() > 0) {
                items.add(new String[] {declaring ? "DECL" : "STMT", s});
            }
        }
        return items;
    }

    /** Runs the item at i (a whole block for BEGIN) and returns the index of the next one. */
    private int step(List<String[]> items, int i, SQLException raised) throws SQLException {
        String kind = items.get(i)[0];
        String text = items.get(i)[1];
        if (kind.equals("BEGIN")) {
            return block(items, i + 1);
        } else if (kind.equals("DECL")) {
            String[] parts = text.split(":=", 2);
            String var = parts[0].trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
            vars.put(var, parts.length > 1 ? eval(parts[1].trim()) : null);
        } else if (kind.equals("STMT")) {
            if (raised != null && text.equalsIgnoreCase("raise")) {
                throw raised;
            }
            execute(text);
        } else if (kind.equals("IF")) {
            // The first branch whose condition holds (or ELSE) runs; the others are skipped.
            boolean done = false;
            while (!kind(items, i, "ENDIF")) {
                boolean run = !done && (kind(items, i, "ELSE")
                        || "1".equals(String.valueOf(eval("CASE WHEN " + items.get(i)[1] + " THEN 1 ELSE 0 END"))));
                done |= run;
                for (i++; !kind(items, i, "ELSIF") && !kind(items, i, "ELSE") && !kind(items, i, "ENDIF"); ) {
                    i = run ? step(items, i, raised) : kind(items, i, "IF") ? skipIf(items, i + 1) + 1 : i + 1;
                }
            }
        }
        return i + 1;
    }

    /** Index of the END IF closing the IF whose first branch starts at i. */
    private static int skipIf(List<String[]> items, int i) {
        for (int depth = 0; ; i++) {
            if (kind(items, i, "IF")) {
                depth++;
            } else if (kind(items, i, "ENDIF") && depth-- == 0) {
                return i;
            }
        }
    }

    /** Runs a block's statements from i to its END; an error goes to the block's matching handler. */
    private int block(List<String[]> items, int i) throws SQLException {
        try {
            while (!kind(items, i, "END") && !kind(items, i, "EXCEPTION")) {
                i = step(items, i, null);
            }
        } catch (SQLException e) {
            SQLException error = OracleSql.map(e);
            i = find(items, i, true);
            if (kind(items, i, "EXCEPTION")) {
                i++;
                while (kind(items, i, "WHEN")) {
                    boolean handled = handles(items.get(i++)[1], error.getErrorCode());
                    while (!kind(items, i, "END") && !kind(items, i, "WHEN")) {
                        i = handled ? step(items, i, error) : kind(items, i, "BEGIN") ? find(items, i + 1, false) + 1 : i + 1;
                    }
                    if (handled) {
                        return find(items, i, false) + 1;
                    }
                }
            }
            throw error;
        }
        return find(items, i, false) + 1;
    }

    private static boolean kind(List<String[]> items, int i, String kind) {
        return items.get(i)[0].equals(kind);
    }

    /** Index of the END of the block holding item i (or of its EXCEPTION), nested blocks skipped. */
    private static int find(List<String[]> items, int i, boolean exception) {
        for (int depth = 0; ; i++) {
            if (kind(items, i, "BEGIN")) {
                depth++;
            } else if (kind(items, i, "END") && depth-- == 0) {
                return i;
            } else if (exception && depth == 0 && kind(items, i, "EXCEPTION")) {
                return i;
            }
        }
    }

    /**
     * Only OTHERS, NO_DATA_FOUND, DUP_VAL_ON_INDEX and TOO_MANY_ROWS can ever match in this stub.
     * Any other handler name, such as ZERO_DIVIDE, VALUE_ERROR or a user-declared exception,
     * matches no error here. In Oracle, such a handler catches its error.
     */
    private static boolean handles(String names, int code) {
        for (String name : names.toUpperCase(Locale.ROOT).split("\\s+OR\\s+")) {
            if (name.equals("OTHERS") || (name.equals("NO_DATA_FOUND") && code == 1403)
                    || (name.equals("DUP_VAL_ON_INDEX") && code == 1) || (name.equals("TOO_MANY_ROWS") && code == 1422)) {
                return true;
            }
        }
        return false;
    }

    private void execute(String s) throws SQLException {
        String lower = s.toLowerCase(Locale.ROOT);
        Matcher m;
        if ((m = ASSIGN.matcher(s)).matches()) {
            assign(m.group(1), eval(m.group(2).trim()));
        } else if ((m = SELECT_INTO.matcher(s)).matches()) {
            Bound b = bind("SELECT " + m.group(1) + " FROM " + m.group(3));
            PreparedStatement ps = b.prepare(h2);
            try {
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    throw OracleStandIn.ora(1403, "no data found");
                }
                String[] targets = m.group(2).split("\\s*,\\s*");
                Object[] row = new Object[targets.length];
                for (int i = 0; i < targets.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                if (rs.next()) {
                    throw OracleStandIn.ora(1422, "exact fetch returns more than requested number of rows");
                }
                for (int i = 0; i < targets.length; i++) {
                    assign(targets[i].trim(), row[i]);
                }
            } finally {
                ps.close();
            }
        } else if (lower.matches("(?s)^execute\\s+immediate\\b.*")) {
            String sql = String.valueOf(eval(s.substring(s.toLowerCase(Locale.ROOT).indexOf("immediate") + 9).trim()));
            if (!OracleSql.executeSpecial(h2, sql)) {
                java.sql.Statement st = h2.createStatement();
                try {
                    st.execute(OracleSql.rewrite(sql));
                } finally {
                    st.close();
                }
                OracleSql.afterDdl(h2, sql);
            }
        } else if (lower.matches("(?s)^return\\b.*")) {
            throw new Return(s.trim().length() > 6 ? eval(s.trim().substring(6)) : null);
        } else if (lower.equals("null")) {
            return;
        } else if (lower.equals("commit")) {
            h2.commit();
        } else if (lower.equals("rollback")) {
            h2.rollback();
        } else if (SQL.matcher(s).matches()) {
            if (!OracleSql.executeSpecial(h2, s)) {
                Bound b = bind(OracleSql.rewrite(s));
                PreparedStatement ps = b.prepare(h2);
                try {
                    ps.execute();
                } finally {
                    ps.close();
                }
                OracleSql.afterDdl(h2, s);
            }
        } else if ((m = CALL.matcher(s)).matches()) {
            call(m.group(1), m.group(2), s);
        } else {
            // LOOP, FOR, WHILE and CASE statements, and any other statement outside the forms
            // listed at the top, end in this PLS-00103 error in this stub. Oracle runs them.
            throw OracleStandIn.ora(6550, "PLS-00103: the stand-in cannot run the statement: " + s);
        }
    }

    /** Value of an expression: a parameter, a variable, a stand-in package function, or H2's answer. */
    private Object eval(String expr) throws SQLException {
        String e = expr.trim();
        if (e.matches(":p\\d+")) {
            return in.get(Integer.valueOf(e.substring(2)));
        }
        if (vars.containsKey(e.toLowerCase(Locale.ROOT))) {
            return vars.get(e.toLowerCase(Locale.ROOT));
        }
        Matcher m = CALL.matcher(e);
        if (m.matches() && (Packages.find(m.group(1)) != null || stored(m.group(1)) != null)) {
            return call(m.group(1), m.group(2), e);
        }
        Bound b = bind("SELECT " + e + " FROM DUAL");
        PreparedStatement ps = b.prepare(h2);
        try {
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getObject(1);
        } finally {
            ps.close();
        }
    }

    /** Calls a stand-in package routine with IN/OUT parameters, or else H2's routine of that name. */
    private Object call(String name, String argText, String text) throws SQLException {
        Packages.Routine routine = Packages.find(name);
        if (routine == null) {
            routine = stored(name);
        }
        List<String> args = argText == null ? new ArrayList<String>() : split(argText, ',');
        if (args.size() == 1 && args.get(0).trim().length() == 0) {
            args.clear();
        }
        if (routine == null) {
            Bound b = bind("CALL " + text);
            PreparedStatement ps = b.prepare(h2);
            try {
                ResultSet rs = ps.execute() ? ps.getResultSet() : null;
                return rs != null && rs.next() ? rs.getObject(1) : null;
            } finally {
                ps.close();
            }
        }
        String[] targets = new String[routine.params.length];
        Object[] values = new Object[routine.params.length];
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i).trim();
            int index = i;
            Matcher named = NAMED.matcher(arg);
            if (named.matches()) {
                index = routine.index(named.group(1));
                arg = named.group(2).trim();
            }
            if (index < 0 || index >= values.length) {
                throw OracleStandIn.ora(6550, "PLS-00306: wrong number or types of arguments in call to '" + name + "'");
            }
            if (routine.out[index]) {
                targets[index] = arg;
            } else {
                values[index] = eval(arg);
            }
        }
        Object result = routine.body.call(h2, values);
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null) {
                assign(targets[i], values[i]);
            }
        }
        return result;
    }

    /**
     * A procedure or function of stored code (a package body's, or a standalone one) as a routine that
     * runs its body here, with its parameters as variables; null if there is none of that name.
     */
    private Packages.Routine stored(String name) throws SQLException {
        String[] parts = name.split("\\.");
        String routine = parts[parts.length - 1];
        String object = OracleSql.name(parts.length > 1 ? parts[parts.length - 2] : routine, null);
        String type = parts.length > 1 ? "PACKAGE BODY" : null;
        Object[] row = null;
        PreparedStatement ps = h2.prepareStatement("SELECT TYPE, TEXT, STATUS FROM SYS.SOURCE$ WHERE OWNER = CURRENT_USER AND NAME = ? "
                + "AND TYPE IN (?, 'PROCEDURE', 'FUNCTION')");
        try {
            ps.setString(1, object);
            ps.setString(2, type == null ? "PROCEDURE" : type);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                row = new Object[] {rs.getString(1), rs.getString(2), rs.getString(3)};
            }
        } finally {
            ps.close();
        }
        if (row == null || (type != null && !type.equals(row[0]))) {
            return null;
        }
        if ("INVALID".equals(row[2])) {
            try {
                OracleSql.compile(h2, (String) row[0], object);
            } catch (SQLException e) {
                throw OracleStandIn.ora(4063, row[0] + " \"" + object + "\" has errors");
            }
        }
        Matcher m = Pattern.compile("\\b(?:PROCEDURE|FUNCTION)\\s+\"?" + Pattern.quote(routine)
                + "\"?\\s*(?:\\((.*?)\\))?\\s*(?:RETURN\\s+[\\w.%]+\\s*)?(?:IS|AS)\\b", FLAGS).matcher((String) row[1]);
        if (!m.find()) {
            return null;
        }
        List<String> params = m.group(1) == null ? new ArrayList<String>() : split(m.group(1), ',');
        final String[] names = new String[params.size()];
        boolean[] out = new boolean[params.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = params.get(i).trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
            out[i] = params.get(i).toUpperCase(Locale.ROOT).matches("(?s).*\\sOUT\\s.*");
        }
        final String body = "DECLARE " + ((String) row[1]).substring(m.end());
        return new Packages.Routine(names, out, (c, a) -> {
            PlsqlBlock block = new PlsqlBlock(h2, owner, body);
            for (int i = 0; i < names.length; i++) {
                block.vars.put(names[i], a[i]);
            }
            Object result = null;
            try {
                List<String[]> items = block.items();
                for (int i = 0; i < items.size(); ) {
                    if (kind(items, i, "BEGIN")) {
                        block.block(items, i + 1);
                        break;
                    }
                    i = block.step(items, i, null);
                }
            } catch (Return r) {
                result = r.value;
            }
            for (int i = 0; i < names.length; i++) {
                a[i] = block.vars.get(names[i]);
            }
            return result;
        });
    }

    /** RETURN in a stored function: ends it with its value. */
    private static final class Return extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final transient Object value;

        Return(Object value) {
            super(null, null, false, false);
            this.value = value;
        }
    }

    private void assign(String target, Object value) throws SQLException {
        String t = target.trim();
        if (t.matches(":p\\d+")) {
            out.put(Integer.valueOf(t.substring(2)), value);
        } else if (vars.containsKey(t.toLowerCase(Locale.ROOT))) {
            vars.put(t.toLowerCase(Locale.ROOT), value);
        } else {
            throw OracleStandIn.ora(6550, "PLS-00201: identifier '" + t.toUpperCase(Locale.ROOT) + "' must be declared");
        }
    }

    private Object get(int index, Class<?> type) throws SQLException {
        Object v = out.containsKey(index) ? out.get(index) : in.get(index);
        if (v instanceof Clob) {
            v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        lastNull = v == null;
        Integer sqlType = outTypes.get(index);
        if (type == String.class) {
            return v == null ? null : v.toString();
        } else if (type == Clob.class || (type == Object.class && sqlType != null && sqlType == Types.CLOB)) {
            if (v == null) {
                return null;
            }
            Clob clob = h2.createClob(); // unlike SerialClob, also read as a stream (getAsciiStream)
            clob.setString(1, v.toString());
            return clob;
        } else if (type == BigDecimal.class || (type == Object.class && v != null && sqlType != null
                && (sqlType == Types.NUMERIC || sqlType == Types.DECIMAL || sqlType == Types.INTEGER))) {
            return v == null ? null : new BigDecimal(v.toString());
        } else if (type.isPrimitive()) {
            BigDecimal d = v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
            if (type == int.class) {
                return d.intValue();
            } else if (type == long.class) {
                return d.longValue();
            } else if (type == double.class) {
                return d.doubleValue();
            } else if (type == float.class) {
                return d.floatValue();
            } else if (type == short.class) {
                return d.shortValue();
            } else if (type == byte.class) {
                return d.byteValue();
            }
            // In this stub, getBoolean gives true for any non-null value, including a numeric 0 or
            // the string "0". JDBC drivers such as Oracle's return false for 0.
            return v != null;
        }
        return v;
    }

    private static Object value(Object v) throws SQLException {
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        if (v instanceof Reader) {
            StringBuilder sb = new StringBuilder();
            try {
                char[] buf = new char[4096];
                for (int r = ((Reader) v).read(buf); r > 0; r = ((Reader) v).read(buf)) {
                    sb.append(buf, 0, r);
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
            return sb.toString();
        }
        return v;
    }

    /** SQL for H2 with "?" for the block's parameters and variables, and their values in order. */
    private Bound bind(String text) {
        Bound b = new Bound();
        StringBuilder sql = new StringBuilder();
        Matcher m = Pattern.compile("'(?:[^']|'')*'|:p(\\d+)|(?<![\\w$#.])([a-zA-Z_][\\w$#]*)(?![\\w$#.(])").matcher(text);
        int last = 0;
        while (m.find()) {
            sql.append(text, last, m.start());
            if (m.group(1) != null) {
                sql.append('?');
                b.values.add(in.get(Integer.valueOf(m.group(1))));
            } else if (m.group(2) != null && vars.containsKey(m.group(2).toLowerCase(Locale.ROOT))) {
                sql.append('?');
                b.values.add(vars.get(m.group(2).toLowerCase(Locale.ROOT)));
            } else {
                sql.append(m.group());
            }
            last = m.end();
        }
        b.sql = OracleSql.functions(sql.append(text.substring(last)).toString());
        return b;
    }

    private static final class Bound {
        private String sql;
        private final List<Object> values = new ArrayList<Object>();

        PreparedStatement prepare(Connection c) throws SQLException {
            PreparedStatement ps = c.prepareStatement(sql);
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            return ps;
        }
    }

    /** Numbers the "?" markers outside quotes as :p1, :p2 ... in text order. */
    private static String mark(String sql) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        int n = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted) {
                sb.append(":p").append(++n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The block's statements: split at ";" outside quotes and parentheses. */
    private static List<String> split(String text) {
        return split(text, ';');
    }

    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == '-' && text.startsWith("--", i)) {
                int end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end;
                continue;
            }
            if (c == separator && !quoted && depth == 0) {
                parts.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        parts.add(sb.toString());
        return parts;
    }
}
