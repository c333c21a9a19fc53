/*
 * Builds an in-memory model of one module's database objects (sequences, tables with their
 * columns, constraints and indexes, and synonyms) by querying data-dictionary views such as
 * user_tables and joining them to the mv_module_object registry table. getSchema loads every
 * object registered for a module and caches the most recent result. getSequence, getTable and
 * getSynonym find a single object by name whether or not it is registered, then register it so
 * later schema loads include it. Every query runs on the one connection held by the instance, and
 * most text values pass through getValue, which lowercases them and collapses whitespace.
 */
package com.selneren.common.db.model;

import com.selneren.common.ModuleHelper;
import com.selneren.common.db.SchemaException;
import com.selneren.common.db.model.objects.Column;
import com.selneren.common.db.model.objects.Constraint;
import com.selneren.common.db.model.objects.Index;
import com.selneren.common.db.model.objects.Schema;
import com.selneren.common.db.model.objects.Sequence;
import com.selneren.common.db.model.objects.Synonym;
import com.selneren.common.db.model.objects.Table;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.regex.Pattern;

public class DbModel {
    private static final Log log = Logging.getLog(DbModel.class);

    /**
     * Used by normalizeString to turn any run of spaces, tabs or newlines into a single space.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * MessageFormat fills {0} with a list of module names. The insert copies the object name from
     * user_objects only when no row for it exists under any of those modules, so a name is
     * registered at most once within that group. Parameter one is the module to register under and
     * parameter two is the object name.
     */
    protected static final String SCHEMA_REGISTER_OBJECT = "INSERT INTO mv_module_object SELECT ?, uo.object_name FROM user_objects uo LEFT JOIN mv_module_object mmo ON (uo.object_name = mmo.object_name AND mmo.module_name IN ({0})) WHERE mmo.object_name IS NULL AND uo.object_name = ?";
    /**
     * Same insert with no module filter, so it is skipped when the object is registered under any
     * module at all.
     */
    protected static final String REGISTER_OBJECT = "INSERT INTO mv_module_object SELECT ?, uo.object_name FROM user_objects uo LEFT JOIN mv_module_object mmo ON uo.object_name = mmo.object_name WHERE mmo.object_name IS NULL AND uo.object_name = ?";
    /**
     * Formatted once when the class loads, from the module order of the "markview" type.
     * registerObject uses it for modules of that type.
     */
    protected static final String MV_REGISTER_OBJECT = new MessageFormat(SCHEMA_REGISTER_OBJECT).format(new Object[] {
        ModuleHelper.getModuleOrderAsString("markview")
    });
    /**
     * Same as above for modules whose type is "advisor".
     */
    protected static final String ADV_REGISTER_OBJECT = new MessageFormat(SCHEMA_REGISTER_OBJECT).format(new Object[] {
        ModuleHelper.getModuleOrderAsString("advisor")
    });
    /**
     * The registered queries join on mv_module_object by module name. The NOT_REGISTERED variants
     * match the dictionary name exactly, so the caller's name must match the stored case.
     */
    protected static final String SEQUENCE_QUERY = "SELECT a.sequence_name, a.min_value, a.max_value, a.increment_by FROM user_sequences a JOIN mv_module_object b ON a.sequence_name = b.object_name WHERE b.module_name = ?";
    protected static final String SEQUENCE_QUERY_NOT_REGISTERED = "SELECT a.sequence_name, a.min_value, a.max_value, a.increment_by FROM user_sequences a WHERE a.sequence_name = ? ";
    protected static final String TABLE_QUERY = "SELECT a.table_name FROM user_tables a JOIN mv_module_object b ON a.table_name = b.object_name WHERE b.module_name = ?";
    protected static final String TABLE_QUERY_NOT_REGISTERED = "SELECT a.table_name FROM user_tables a WHERE a.table_name = ?";
    protected static final String SYNONYM_QUERY = "SELECT a.synonym_name, a.table_name FROM user_synonyms a JOIN mv_module_object b ON a.synonym_name = b.object_name WHERE b.module_name = ?";
    protected static final String SYNONYM_QUERY_NOT_REGISTERED = "SELECT a.synonym_name, a.table_name FROM user_synonyms a WHERE a.synonym_name = ?";
    protected static final String COLUMN_QUERY = "SELECT column_name, data_type, char_length, data_precision, nullable, data_default FROM user_tab_columns WHERE table_name = ?";
    /**
     * Returns one row per constraint that covers the column, so a constraint spanning several
     * columns is read again for each of them.
     */
    private static final String CONSTRAINT_QUERY = "SELECT uc.constraint_name, uc.constraint_type, uc.search_condition FROM user_cons_columns ucc LEFT JOIN user_constraints uc ON ucc.constraint_name = uc.constraint_name WHERE ucc.table_name = ? AND ucc.column_name = ?";
    /**
     * Returns one row per index that contains the column, with descend holding that column's sort
     * direction.
     */
    protected static final String INDEX_QUERY = "SELECT uic.index_name, uic.descend FROM user_ind_columns uic WHERE uic.table_name = ? AND uic.column_name = ?";

    /**
     * Every query runs here. The model never reconnects, and only close() releases it.
     */
    private Connection conn;

    /**
     * Caches only the last module loaded, so asking for a different moduleId throws the earlier
     * model away.
     */
    private Schema schema;

    /**
     * The caller keeps ownership of this connection.
     */
    public DbModel(Connection conn) {
        this.conn = conn;
    }

    public DbModel(DbResource dbResource) {
        // The connection is opened here, so the caller should call close() when done.
        this.conn = dbResource.createConnection();
    }

    /**
     * Closes the connection that the model reads from, as one opened from a database resource must be.
     */
    public void close() throws SQLException {
        conn.close();
    }

    /**
     * Returns the cached schema when moduleId equals its name exactly. Otherwise it rebuilds the
     * model from the database, reading sequences, then tables with their contents, then synonyms.
     */
    public Schema getSchema(String moduleId) {
        if(schema != null && schema.getName().equals(moduleId)) {
            return schema;
        } else {
            log.debug("[" + moduleId + "] Extracting object model for schema from database.");
            // The new schema is assigned before loading starts. The catch resets it to null so a
            // half-filled model is never served from the cache.
            schema = new Schema(moduleId);
            PreparedStatement statement = null;
            // Each block closes its statement in finally, and closing a statement also closes its
            // result set. Closing an already-closed statement does nothing in JDBC, which matters
            // when a later prepareStatement fails and the old reference is closed again.
            try {
                try {
                    // Sequence.
                    statement = conn.prepareStatement(SEQUENCE_QUERY);
                    statement.setString(1, moduleId);
                    ResultSet result = statement.executeQuery();
                    while(result.next()) {
                        // The sequence name keeps the dictionary's case from getString. Min, max
                        // and increment are normalized strings, or null for SQL NULL.
                        schema.addSequence(new Sequence(result.getString("sequence_name"),
                                                   getValue(result, "min_value"),
                                                   getValue(result, "max_value"),
                                                   getValue(result, "increment_by")));
                    }
                } finally {
                    if(statement != null) {
                        statement.close();
                    }
                }
                // Table.
                try {
                    statement = conn.prepareStatement(TABLE_QUERY);
                    statement.setString(1, moduleId);
                    ResultSet result = statement.executeQuery();
                    while(result.next()) {
                        Table t = new Table(result.getString("table_name"));
                        schema.addTable(t);
                        // addTableContent runs its own statements while this result set is still
                        // open: one column query per table, plus two queries per column.
                        addTableContent(t);
                    }
                } finally {
                    if(statement != null) {
                        statement.close();
                    }
                }
                // Synonym.
                try {
                    statement = conn.prepareStatement(SYNONYM_QUERY);
                    statement.setString(1, moduleId);
                    ResultSet result = statement.executeQuery();
                    while(result.next()) {
                        // Only the target table name is normalized to lowercase; the synonym's own
                        // name is not.
                        schema.addSynonym(new Synonym(result.getString("synonym_name"), getValue(result, "table_name")));
                    }
                } finally {
                    if(statement != null) {
                        statement.close();
                    }
                }
            } catch (SQLException sqle) {
                schema = null;
                log.fatal("Unable to create object model from schema.", sqle);
                // getSchema declares no throws clause, so SchemaException must be unchecked and
                // reaches the caller directly.
                throw new SchemaException("Unable to create object model from schema.", sqle);
            }
            return schema;
        }
    }

    /**
     * Finds a sequence by exact name whether or not it is registered, and returns null when none
     * exists. On a match it registers the sequence under moduleId, so the next rebuild includes
     * it; a Schema already cached for that module is not updated.
     */
    public Sequence getSequence(String moduleId, String objectName) {
        Sequence retval = null;
        PreparedStatement statement = null;
        try {
            try {
                // Sequence.
                statement = conn.prepareStatement(SEQUENCE_QUERY_NOT_REGISTERED);
                statement.setString(1, objectName);
                ResultSet result = statement.executeQuery();
                // Only the first row is used. If registration fails, the statement is still closed
                // and the SQLException is rethrown as a SchemaException.
                if(result.next()) {
                    retval = new Sequence(result.getString("sequence_name"),
                                          getValue(result, "min_value"),
                                          getValue(result, "max_value"),
                                          getValue(result, "increment_by"));
                    // Register the sequence onto mv_module_object so that future requests to the
                    // model will include it.
                    registerObject(moduleId, objectName);
                }

            } finally {
                if(statement != null) {
                    statement.close();
                }
            }
        } catch (SQLException sqle) {
            throw new SchemaException("[" + moduleId + "] Unable to get sequence due to sql exception.", sqle);
        }
        return retval;
    }

    /**
     * Works like getSequence, but fills in the table's columns, constraints and indexes before
     * registering it.
     */
    public Table getTable(String moduleId, String objectName) {
        Table retval = null;
        PreparedStatement statement = null;
        try {
            try {
                // Table.
                statement = conn.prepareStatement(TABLE_QUERY_NOT_REGISTERED);
                statement.setString(1, objectName);
                ResultSet result = statement.executeQuery();
                if(result.next()) {
                    retval = new Table(result.getString("table_name"));
                    addTableContent(retval);
                    // Register the table onto mv_module_object so that future requests to the
                    // model will include it.
                    registerObject(moduleId, objectName);
                }
            } finally {
                if(statement != null) {
                    statement.close();
                }
            }
        } catch (SQLException sqle) {
            throw new SchemaException("[" + moduleId + "] Unable to get table due to sql exception.", sqle);
        }
        return retval;
    }

    /**
     * Works like getSequence, for synonyms.
     */
    public Synonym getSynonym(String moduleId, String objectName) {
        Synonym retval = null;
        PreparedStatement statement = null;
        try {
            try {
                // Synonym.
                statement = conn.prepareStatement(SYNONYM_QUERY_NOT_REGISTERED);
                statement.setString(1, objectName);
                ResultSet result = statement.executeQuery();
                if(result.next()) {
                    retval = new Synonym(result.getString("synonym_name"), getValue(result, "table_name"));
                    // Register the synonym onto mv_module_object so that future requests to the
                    // model will include it.
                    registerObject(moduleId, objectName);
                }
            } finally {
                if(statement != null) {
                    statement.close();
                }
            }
        } catch (SQLException sqle) {
            throw new SchemaException("[" + moduleId + "] Unable to get synonym due to sql exception.", sqle);
        }
        return retval;
    }

    protected void registerObject(String moduleId, String objectName) throws SQLException {
        // Register the object with the given module unless it is already registered.
        PreparedStatement statement = null;
        try {
            // The module's type decides which module group limits the duplicate check in the
            // insert.
            String moduleType = ModuleHelper.getTypeFromModuleName(moduleId);
            if("advisor".equals(moduleType)) {
                statement = conn.prepareStatement(ADV_REGISTER_OBJECT);
            } else if ("markview".equals(moduleType)) {
                statement = conn.prepareStatement(MV_REGISTER_OBJECT);
            } else {
                // Any other type, null included, uses the unfiltered insert.
                statement = conn.prepareStatement(REGISTER_OBJECT);
            }
            statement.setString(1, moduleId);
            // The name is upper-cased before it is compared with user_objects. If no such object
            // exists, or it is already registered, the insert affects zero rows and raises no
            // error.
            statement.setString(2, objectName.toUpperCase());
            statement.executeUpdate();
        } finally {
            if(statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Adds a Column to t for each row of user_tab_columns. For each column it runs a constraint
     * query and an index query, adding a Constraint per constraint row and an Index per index row.
     */
    protected void addTableContent(Table t) throws SQLException {
        PreparedStatement statement = null;
        try {
            // Column.
            statement = conn.prepareStatement(COLUMN_QUERY);
            statement.setString(1, t.getName());
            ResultSet columnResult = statement.executeQuery();
            while(columnResult.next()) {
                String charLength = getValue(columnResult, "char_length");
                String numLength = getValue(columnResult, "data_precision");
                // Precision wins over character length. For example, a column with data_precision
                // 10 gets "10", while one with null precision and char_length 50 gets "50".
                String length = numLength == null ? charLength : numLength; 
                String nullable = getValue(columnResult, "nullable");
                // The value is already lowercased, so a stored "N" becomes "n" and gives true,
                // while "Y" or null gives false. The Column receives this as the string "true" or
                // "false".
                Boolean isNullable = nullable != null && nullable.startsWith("n");
                Column c = new Column(columnResult.getString("column_name"),
                                      getValue(columnResult, "data_type"),
                                      length,
                                      getValue(columnResult, "data_default"),
                                      isNullable.toString());
                t.addColumn(c);
                // Constraint.
                PreparedStatement ps = null;
                // ps is reused for the index query below, and each use closes it in its own
                // finally.
                try {
                    ps = conn.prepareStatement(CONSTRAINT_QUERY);
                    ps.setString(1, t.getName());
                    ps.setString(2, c.getName());
                    ResultSet result = ps.executeQuery();
                    while(result.next()) {
                        String constraintName = result.getString("constraint_name");
                        String constraintCondition = getValue(result, "search_condition");
                        // The constraint type and search condition are normalized. The constraint
                        // name keeps its dictionary case.
                        c.addConstraint(Constraint.createConstraint(constraintName, getValue(result, "constraint_type"), constraintCondition));
                    }
                } finally {
                    if(ps != null) {
                        ps.close();
                    }
                }
                // Index.
                try {
                    ps = conn.prepareStatement(INDEX_QUERY);
                    ps.setString(1, t.getName());
                    ps.setString(2, c.getName());
                    ResultSet result = ps.executeQuery();
                    while(result.next()) {
                        String indexName = result.getString("index_name");
                        String isDescending = getValue(result, "descend");
                        // "ASC" normalizes to "asc" and gives "false". Any other value, such as
                        // "DESC", gives "true". Null stays null.
                        if(isDescending != null) {
                            isDescending = Boolean.valueOf(!isDescending.startsWith("asc")).toString();
                        }
                        c.addIndex(new Index(indexName, isDescending));
                    }
                } finally {
                    if(ps != null) {
                        ps.close();
                    }
                }
            }
        } finally {
            if(statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Uses wasNull to return null for SQL NULL instead of normalizing. Non-null text is copied
     * with new String before it is normalized.
     */
    private String getValue(ResultSet results, String columnName) throws SQLException {
        String temp = results.getString(columnName);
        return results.wasNull() ? null : normalizeString(new String(temp));
    }

    /**
     * For example, "  Foo\n  BAR " becomes "foo bar": whitespace runs collapse to one space, the
     * ends are trimmed and the text is lowercased.
     */
    private String normalizeString(String value) {
        return value != null
            ? WHITESPACE.matcher(value).replaceAll(" ").trim().toLowerCase()
            : null;
    }
}
