/*
 * Stand-in for the database packages the installer calls, each working over tables of the schema:
 * - DBMS_DDL.ALTER_COMPILE(type, schema, name): compiles stored code (OracleSql.compile).
 * - DBMS_JAVA.GRANT_PERMISSION(grantee, permission_type, permission_name, permission_action): a row of
 *   user_java_policy.
 * - <package>.PackageVersion and MV_VERSION.GetPackageVersion(ComponentName, PopulatedVersion, MajorVersion,
 *   MinorVersion, PatchVersion all OUT): the package's row in MV_PACKAGE_VERSION(PACKAGE_NAME, COMPONENT_NAME,
 *   MAJOR_VERSION, MINOR_VERSION, PATCH_VERSION, POPULATED_VERSION), which the module scripts fill;
 *   PackageVersion gives "major.minor.patch.populated". No row: the package is not installed (ORA-06550).
 * - MV_PREFERENCE_UTIL.GetPreference(PreferenceName, PreferenceValue OUT): the system value of the preference
 *   from MV_PREFERENCE_DEFINITION(PREFERENCE_ID, PREFERENCE_NAME) and MV_SYSTEM_PREFERENCE(PREFERENCE_ID,
 *   PREFERENCE_VALUE); ORA-20901 when it has none.
 * - MV_MODULE_UTIL.SetModuleTableMap(ModuleName, TableMap), GetModuleTableMap(ModuleName, TableMap OUT),
 *   GetFullTableMap(TableMap OUT): each module's seed table map (its Table elements) in
 *   MV_MODULE_TABLE_MAP(MODULE_NAME, MAP_ORDER, TABLE_MAP); the full map holds the tables of every module in
 *   the order the modules were first stored, under a TableMap element.
 * - SF_SEED_UTIL.CreateRuleProcedure(RuleText): stores the rule, a PROCEDURE definition, as stored code.
 * - RAISE_APPLICATION_ERROR(num, msg): the error ORA-num (e.g. 20101) with that message.
 */
package stubs.oracle;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps lowercase routine names to Routine objects, each holding its parameter names, a flag per
 * parameter marking it OUT, and a Body that runs on the given connection and writes OUT values
 * back into the argument array. find matches names case-insensitively, drops a leading SYS owner
 * only from three-part names, and builds a PackageVersion routine on demand for any package whose
 * name is not in the map.
 */
final class Packages {

    private static final Map<String, Routine> ROUTINES = new HashMap<String, Routine>();
    private static final Pattern RULE = Pattern.compile(
            "^\\s*(?:CREATE\\s+(?:OR\\s+REPLACE\\s+)?)?PROCEDURE\\s+(\"[^\"]+\"|[\\w$#]+)(?:\\.(\"[^\"]+\"|[\\w$#]+))?",
            Pattern.CASE_INSENSITIVE);

    static {
        // The schema argument is ignored, unlike DBMS_DDL.ALTER_COMPILE in Oracle, which compiles
        // the object in the named schema; here only the type and the name are passed on, and the
        // name is parsed as unqualified.
        ROUTINES.put("dbms_ddl.alter_compile", new Routine("type schema name", "", (c, a) -> {
            OracleSql.compile(c, String.valueOf(a[0]), OracleSql.name(String.valueOf(a[2]), null));
            return null;
        }));
        // Math.abs turns both -20101 and 20101 into ORA-20101, and no range is checked, whereas
        // Oracle expects a number from -20000 to -20999 and raises ORA-21000 for any other.
        ROUTINES.put("raise_application_error", new Routine("num msg", "", (c, a) -> {
            throw OracleStandIn.ora(Math.abs(((Number) a[0]).intValue()), String.valueOf(a[1]));
        }));
        ROUTINES.put("dbms_java.grant_permission", new Routine("grantee permission_type permission_name permission_action", "",
                (c, a) -> {
                    String type = String.valueOf(a[1]);
                    int colon = type.indexOf(':');
                    OracleStandIn.update(c, "INSERT INTO SYS.JAVA_POLICY$ (GRANTEE, TYPE_SCHEMA, TYPE_NAME, NAME, ACTION) VALUES (?, ?, ?, ?, ?)",
                            String.valueOf(a[0]).toUpperCase(Locale.ROOT), colon < 0 ? "SYS" : type.substring(0, colon),
                            type.substring(colon + 1), a[2], a[3]);
                    return null;
                }));
        ROUTINES.put("mv_version.getpackageversion", new Routine(
                "componentname populatedversion majorversion minorversion patchversion", "11111", (c, a) -> {
                    Object[] row = version(c, "MV_VERSION");
                    a[0] = row[0];
                    a[1] = row[4];
                    a[2] = row[1];
                    a[3] = row[2];
                    a[4] = row[3];
                    return null;
                }));
        ROUTINES.put("mv_preference_util.getpreference", new Routine("preferencename preferencevalue", "01", (c, a) -> {
            PreparedStatement ps = c.prepareStatement("SELECT s.PREFERENCE_VALUE FROM MV_SYSTEM_PREFERENCE s "
                    + "JOIN MV_PREFERENCE_DEFINITION d ON d.PREFERENCE_ID = s.PREFERENCE_ID WHERE d.PREFERENCE_NAME = ?");
            try {
                ps.setObject(1, a[0]);
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    throw OracleStandIn.ora(20901, "Preference " + a[0] + " not found");
                }
                a[1] = rs.getString(1);
            } finally {
                ps.close();
            }
            return null;
        }));
        ROUTINES.put("mv_module_util.setmoduletablemap", new Routine("modulename tablemap", "00", (c, a) -> {
            if (OracleStandIn.update(c, "UPDATE MV_MODULE_TABLE_MAP SET TABLE_MAP = ? WHERE MODULE_NAME = ?", a[1], a[0]) == 0) {
                OracleStandIn.update(c, "INSERT INTO MV_MODULE_TABLE_MAP (MODULE_NAME, MAP_ORDER, TABLE_MAP) "
                        + "SELECT ?, COALESCE(MAX(MAP_ORDER), 0) + 1, ? FROM MV_MODULE_TABLE_MAP", a[0], a[1]);
            }
            return null;
        }));
        ROUTINES.put("mv_module_util.getmoduletablemap", new Routine("modulename tablemap", "01", (c, a) -> {
            Object map = OracleStandIn.value(c, "SELECT TABLE_MAP FROM MV_MODULE_TABLE_MAP WHERE MODULE_NAME = ?", a[0]);
            if (map == null) {
                throw OracleStandIn.ora(1403, "no data found");
            }
            a[1] = "<ModuleTableMap ModuleName=\"" + a[0] + "\">" + text(map) + "</ModuleTableMap>";
            return null;
        }));
        ROUTINES.put("mv_module_util.getfulltablemap", new Routine("tablemap", "1", (c, a) -> {
            StringBuilder sb = new StringBuilder("<TableMap>");
            PreparedStatement ps = c.prepareStatement("SELECT TABLE_MAP FROM MV_MODULE_TABLE_MAP ORDER BY MAP_ORDER");
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    sb.append(text(rs.getObject(1)));
                }
            } finally {
                ps.close();
            }
            a[0] = sb.append("</TableMap>").toString();
            return null;
        }));
        ROUTINES.put("sf_seed_util.createruleprocedure", new Routine("ruletext", "0", (c, a) -> {
            String rule = text(a[0]).trim();
            Matcher m = RULE.matcher(rule);
            if (!m.find()) {
                throw OracleStandIn.ora(20001, "The rule does not define a procedure");
            }
            OracleSql.storeSource(c, "PROCEDURE", OracleSql.name(m.group(1), m.group(2)), rule);
            return null;
        }));
    }

    /*
     * MV_WORKFLOW_SEED, the seed procedures that the sample module "workflow" names in its table map
     * (stubs/image/modules/workflow): CreateRule inserts or updates a row of MV_WORKFLOW_RULE, its status looked up
     * by code (ORA-20101 when the status is missing); VerifyRule gives -1 for a missing rule, 1 for a different one,
     * 0 for the same; DeleteRule deletes it.
     */
    static {
        String rule = "rulename statuscode priority ruletext modulename";
        ROUTINES.put("mv_workflow_seed.createrule", new Routine(rule, "", (c, a) -> {
            Object status = workflowStatus(c, a[1]);
            if (OracleStandIn.update(c, "UPDATE MV_WORKFLOW_RULE SET STATUS_ID = ?, PRIORITY = ?, RULE_TEXT = ?, MODULE_NAME = ? "
                    + "WHERE RULE_NAME = ?", status, a[2], a[3], a[4], a[0]) == 0) {
                OracleStandIn.update(c, "INSERT INTO MV_WORKFLOW_RULE (RULE_ID, RULE_NAME, STATUS_ID, PRIORITY, RULE_TEXT, MODULE_NAME) "
                        + "VALUES (MV_WORKFLOW_RULE_S.NEXTVAL, ?, ?, ?, ?, ?)", a[0], status, a[2], a[3], a[4]);
            }
            return null;
        }));
        ROUTINES.put("mv_workflow_seed.verifyrule", new Routine(rule, "", (c, a) -> {
            PreparedStatement ps = c.prepareStatement("SELECT r.PRIORITY, r.RULE_TEXT, r.MODULE_NAME, s.STATUS_CODE "
                    + "FROM MV_WORKFLOW_RULE r LEFT JOIN MV_WORKFLOW_STATUS s ON s.STATUS_ID = r.STATUS_ID WHERE r.RULE_NAME = ?");
            try {
                ps.setObject(1, a[0]);
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    return BigDecimal.valueOf(-1);
                }
                boolean same = sameNumber(rs.getBigDecimal(1), a[2]) && text(rs.getObject(2)).equals(text(a[3]))
                        && text(rs.getObject(3)).equals(text(a[4])) && text(rs.getObject(4)).equals(text(a[1]));
                return same ? BigDecimal.ZERO : BigDecimal.ONE;
            } finally {
                ps.close();
            }
        }));
        ROUTINES.put("mv_workflow_seed.deleterule", new Routine(rule, "", (c, a) -> {
            OracleStandIn.update(c, "DELETE FROM MV_WORKFLOW_RULE WHERE RULE_NAME = ?", a[0]);
            return null;
        }));
    }

    private static Object workflowStatus(Connection c, Object code) throws SQLException {
        Object status = OracleStandIn.value(c, "SELECT STATUS_ID FROM MV_WORKFLOW_STATUS WHERE STATUS_CODE = ?", code);
        if (status == null) {
            throw OracleStandIn.ora(20101, "Foreign key seed data missing: workflow status " + code + " does not exist");
        }
        return status;
    }

    private static boolean sameNumber(BigDecimal db, Object value) {
        return db == null ? value == null : value != null && db.compareTo(new BigDecimal(value.toString())) == 0;
    }

    private Packages() {
    }

    /** The stand-in routine of that name (package.routine, optionally owner-qualified), or null. */
    static Routine find(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("sys.") && n.indexOf('.') != n.lastIndexOf('.')) {
            n = n.substring(4);
        }
        Routine r = ROUTINES.get(n);
        if (r == null && n.endsWith(".packageversion")) {
            final String pkg = name.substring(name.indexOf('.') < name.lastIndexOf('.') ? name.indexOf('.') + 1 : 0,
                    name.lastIndexOf('.')).toUpperCase(Locale.ROOT);
            r = new Routine("", "", (c, a) -> {
                Object[] row = version(c, pkg);
                return row[1] + "." + row[2] + "." + row[3] + "." + row[4];
            });
        }
        return r;
    }

    /** COMPONENT_NAME, MAJOR, MINOR, PATCH, POPULATED of the package; ORA-06550 if it has no version. */
    private static Object[] version(Connection c, String pkg) throws SQLException {
        try {
            PreparedStatement ps = c.prepareStatement("SELECT COMPONENT_NAME, MAJOR_VERSION, MINOR_VERSION, PATCH_VERSION, "
                    + "POPULATED_VERSION FROM MV_PACKAGE_VERSION WHERE UPPER(PACKAGE_NAME) = ?");
            try {
                ps.setString(1, pkg);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    Object[] row = new Object[5];
                    for (int i = 0; i < 5; i++) {
                        Object v = rs.getObject(i + 1);
                        row[i] = v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v;
                    }
                    return row;
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            if (OracleSql.map(e).getErrorCode() != 942) {
                throw e;
            }
        }
        throw OracleStandIn.ora(6550, "PLS-00201: identifier '" + pkg + ".PACKAGEVERSION' must be declared");
    }

    private static String text(Object v) throws SQLException {
        if (v instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        return v == null ? "" : v.toString();
    }

    interface Body {
        Object call(Connection c, Object[] args) throws SQLException;
    }

    /** A routine: its parameter names, which are OUT ("1"), and what it does. */
    static final class Routine {
        final String[] params;
        final boolean[] out;
        final Body body;

        Routine(String[] params, boolean[] out, Body body) {
            this.params = params;
            this.out = out;
            this.body = body;
        }

        Routine(String params, String out, Body body) {
            this.params = params.length() == 0 ? new String[0] : params.split(" ");
            this.out = new boolean[this.params.length];
            for (int i = 0; i < out.length(); i++) {
                this.out[i] = out.charAt(i) == '1';
            }
            this.body = body;
        }

        int index(String name) {
            for (int i = 0; i < params.length; i++) {
                if (params[i].equalsIgnoreCase(name)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
