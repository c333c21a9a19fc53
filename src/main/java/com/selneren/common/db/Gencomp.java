package com.selneren.common.db;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Task;

/**
 * Ant task that looks up every component with an INVALID status in the user_objects table,
 * and optionally recompiles each of them. <br><br>
 *
 *  gencomp.object_name = select object_name from user_objects where status = 'INVALID' ...get all invalid objects <br>
 *  gencomp.object_type = select object_type from user_objects where status = 'INVALID' and object_name=gencomp.object_name ...get invalid object's type <br>
 *
 *  If the object_type is PACKAGE and the name is X the recompile call is:
 *  begin dbms_ddl.alter_compile ('PACKAGE', NULL,'X'); end;
 *
 *  Objects that fail to compile are skipped.
 */
public class Gencomp extends Task {

	private static final Log log = Logging.getLog(Gencomp.class);

	protected final static String INVALID_NAMES_PLSQL = "select object_name from user_objects where status = 'INVALID'";

	/**
	 * The object name is bound through a "?" parameter appended to this text, not concatenated
	 * into it.
	 */
	private final static String INVALID_TYPES_PLSQL = "select object_type from user_objects where status = 'INVALID' and object_name=";

	/**
	 * Return a map of the invalid objects in the schema, and optionally recompile them
	 * @return map of invalid object name to object type
	 */
	public Map executeProcedures(Connection c, boolean recompile)
			throws SQLException {

		log.debug("Preparing Gencomp with the SQL:\n" + INVALID_NAMES_PLSQL);

		Statement state_names = null;
		PreparedStatement state_types = null;
		CallableStatement state_compile = null;
		ResultSet rsNames = null;
		ResultSet rsTypes = null;

		// a list of outputs that will be reported to user in logs and return results

		String objectName = null;
		String objectType = null;

		// get our query statements
		
		state_names = c.createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		state_types = c.prepareStatement(INVALID_TYPES_PLSQL + "?",
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				
		// One callable is reused for every recompile, with type and name rebound per object.
		state_compile = c.prepareCall("begin dbms_ddl.alter_compile (?, NULL,?); end;");
				

		rsNames = state_names.executeQuery(INVALID_NAMES_PLSQL);

		// Keys are object names, so objects sharing a name keep a single entry.
		Map objects = new HashMap();

		// loop around each result from the 'names' query, one at a time

		while (rsNames.next()) {
			objectName = rsNames.getString(1); // col 1 is object name

			// get the objects type
			state_types.setString(1, objectName);
			// The type query matches on name only. An invalid package and its invalid body
			// therefore both come back, and the type from the last row is kept.
			rsTypes = state_types.executeQuery();

			// loop through the types in case we have more than one; the last one wins

			while (rsTypes.next()) {
				objectType = rsTypes.getString(1);
			}

			// record each compile in the log

			objects.put(objectName, objectType);

			// only recompile if req'd

			if (recompile) {
				state_compile.setString(1, objectType);
				state_compile.setString(2, objectName);

				log.debug("Recompiling " + objectType + " " + objectName);

				// A failed compile is swallowed. The loop goes on, and the object stays in the
				// returned map.
				try {
					// this ul throw a SQL exception on specific
					// objects which cannot be compiled

					state_compile.execute();

				} catch (SQLException se) {
					//specific SQLException, continuing
				}
			}// end if regenerate
		}// end while

		// The map lists objects as found before recompiling, so a successful recompile does not
		// remove its entry.
		return objects;
	}// end method
}// end class
