package com.selneren.common.db.model.compare;

import com.selneren.common.db.SchemaException;
import com.selneren.common.db.SchemaVerification;
import com.selneren.common.db.conf.DbPatches;
import com.selneren.common.db.model.DbModel;
import com.selneren.common.db.model.XmlConverter;
import com.selneren.common.db.model.objects.CheckConstraint;
import com.selneren.common.db.model.objects.Column;
import com.selneren.common.db.model.objects.Constraint;
import com.selneren.common.db.model.objects.DbObject;
import com.selneren.common.db.model.objects.Index;
import com.selneren.common.db.model.objects.Schema;
import com.selneren.common.db.model.objects.Sequence;
import com.selneren.common.db.model.objects.Synonym;
import com.selneren.common.db.model.objects.Table;
import com.selneren.common.db.model.patch.CreatePatch;
import com.selneren.common.db.model.patch.DropPatch;
import com.selneren.common.db.model.patch.ModifyPatch;
import com.selneren.common.db.model.patch.Patch;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.ObjectUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Runs patch analysis on an existing database, compares it to an existing
 * XML definition and records the patches whose effect is already present in
 * the database.
 * </p>
 * <p>
 * Differences between the installed database and the definition that can't
 * be accounted for by any patch are reported as warnings.
 * </p>
 */
public class PatchApplicator {

	private static final Log log = Logging.getLog(PatchApplicator.class);

	/**
	 * This is the connection to the database being analysed.
	 */
	Connection conn;

	/**
	 * This is the model of the database as stored in the database.
	 */
	DbModel model;

	/**
	 * Creates a new patch applicator connecting to the specified database.
	 */
	public PatchApplicator(Connection theConn) {
		this.conn = theConn;
		// The database model is read once here, so later changes in the database are not seen by
		// this instance.
		model = createModel(theConn);
	}

	public void applyPatches(String moduleId, String root) {
		XmlConverter converter = createXmlConverter();
		// The root is prefixed as it stands, so it must already end the way DIRECTORY_STRUCTURE
		// expects to be joined.
		Schema definition = converter.fromXml(root
				+ SchemaVerification.DIRECTORY_STRUCTURE);
		DbPatches tracker = createPatchTracker(conn, moduleId);
		compare(tracker, definition);
	}

	/**
	 * Walks the sequences, the tables (with their columns, indexes and
	 * constraints) and the synonyms of the XML definition and patches each of
	 * them against its counterpart in the database.
	 */
	void compare(DbPatches patches, Schema source) {
		Iterator i, j;

		i = source.sequenceIterator();
		while (i.hasNext()) {
			Sequence xmlSequence = (Sequence) i.next();
			Sequence dbSequence = model.getSequence(patches.getModuleId(), xmlSequence.getName());
			// createPatchState returns null when the sequence is missing; patchDatabase never
			// reads the map in that case, because missingDbObject either returns true or throws
			// first.
			patchDatabase(patches, null, null, xmlSequence, dbSequence, createPatchState(dbSequence, xmlSequence));
		}

		i = source.tableIterator();
		while (i.hasNext()) {
			Table xmlTable = (Table) i.next();
			Table dbTable = model.getTable(patches.getModuleId(), xmlTable.getName());
			patchDatabase(patches, null, null, xmlTable, dbTable, createPatchState(dbTable, xmlTable));
			// Columns, indexes and constraints are only walked when the table exists, so children
			// of a table that is missing but expected to be missing are skipped.
			if (dbTable != null) {
				j = xmlTable.columnIterator();
				while (j.hasNext()) {
					Column xmlColumn = (Column) j.next();
					Column dbColumn = dbTable.getColumn(xmlColumn);
					patchDatabase(patches, dbTable, null, xmlColumn, dbColumn, createPatchState(dbColumn, xmlColumn));
					if (dbColumn != null) {
						Iterator k = xmlColumn.indexIterator();
						while (k.hasNext()) {
							Index xmlIndex = (Index) k.next();
							Index dbIndex = dbColumn.getIndex(xmlIndex);
							patchDatabase(patches, dbTable, dbColumn, xmlIndex, dbIndex, createPatchState(dbIndex, xmlIndex));
						}
						k = xmlColumn.constraintIterator();
						while (k.hasNext()) {
							Constraint xmlConstraint = (Constraint) k.next();
							Constraint dbConstraint = dbColumn.getConstraint(xmlConstraint);
							if (dbConstraint == null) {
								// When no database constraint matches by name, fall back to a
								// constraint of the same class that the XML column does not
								// already claim.
								dbConstraint = lookupAnonymousConstraint(dbTable, dbColumn, xmlColumn, xmlConstraint);
							}
							patchDatabase(patches, dbTable, dbColumn, xmlConstraint, dbConstraint, createPatchState(dbConstraint, xmlConstraint));
						}
					}
				}
			}
		}

		i = source.synonymIterator();
		while (i.hasNext()) {
			Synonym xmlSynonym = (Synonym) i.next();
			Synonym dbSynonym = model.getSynonym(patches.getModuleId(), xmlSynonym.getName());
			patchDatabase(patches, null, null, xmlSynonym, dbSynonym, createPatchState(dbSynonym, xmlSynonym));
		}
	}

	/**
	 * Expected behaviour is dependent on it's object type. This function
	 * returns the object found (if one is found) or null if it can not be
	 * confidently determined. The object name is the primary means of
	 * identification but contextual problems mean this should not be overly
	 * strict in its enforcement - it should correlate type and object name with
	 * the search condition and flag a warning.
	 */
	protected Constraint lookupAnonymousConstraint(Table table,
			Column dbColumn, Column xmlColumn, Constraint xmlConstraint) {
		Constraint retval = null;

		// The class check below means the casts to CheckConstraint cannot fail for this flag.
		boolean checkConstraintCheck = xmlConstraint instanceof CheckConstraint;
		Iterator j = dbColumn.constraintIterator();
		while (j.hasNext()) {
			try {
				Constraint dbConstraint = (Constraint) j.next();
				// Only database constraints the XML column cannot match itself, and of exactly the
				// same class, are candidates, so a named constraint is never taken for another.
				if (xmlColumn.getConstraint(dbConstraint) == null
						&& dbConstraint.getClass().equals(xmlConstraint.getClass())) {
					// for check constraints, search conditions can be
					// very different join conditions can be derived from
					// the user-maintained object model but may not appear
					// exactly the same in the system tables if the optimiser
					// has tinkered with them. Similarly, we can not guarantee
					// that the pseudo column names and equality operation isn't
					// going to have caused the SYSTEM.CHECK_CONSTRAINTS table
					// to pick up more white space than the user hoped for. It
					// should be noted that sorting the tokens in the conditions
					// still won't work because you could easily have an IN or
					// BETWEEN conditions in there. We'll therefore trust the
					// user under these circumstances.
					if (checkConstraintCheck) {
						// either we've identified the constraint by name
						// or by verifying the SQL conditions
						CheckConstraint xmlCheck = (CheckConstraint) xmlConstraint;
						CheckConstraint dbCheck = (CheckConstraint) dbConstraint;
						if (!isEqual(xmlCheck.getSearchCondition(),
								dbCheck.getSearchCondition())) {
							// check our reverse patches to see if one of
							// them matches the database constraint
							Iterator x = xmlCheck.reversePatchIterator();
							while (x.hasNext()) {
								Patch p = (Patch) x.next();
								String fingerprint = p.fingerprint();
								if (isEqual(fingerprint, dbCheck.fingerprint())) {
									retval = dbConstraint;
									break;
								}
							}

							// The search condition differs and no reverse patch fingerprint
							// matches, so this candidate is skipped and the next one is tried.
							if (retval == null) {
								continue;
							}
						}
					}

					log.warn("ATTENTION: Verifying requested constraint ["
							+ xmlConstraint.getName() + "] on column ["
							+ dbColumn.getName() + "] in table [" + table.getName()
							+ "] with [" + dbConstraint.getName() + "].");
					retval = dbConstraint;
					break;
				}
			} catch (ClassCastException cce) {
				// in case differing types have the same name
				// - swallow the exception and continue
			}
		}
		return retval;
	}

	/**
	 * Records the patches of the XML object whose effect the database object
	 * shows to be present, and warns about every element of the patch state
	 * whose database state can't be accounted for.
	 */
	void patchDatabase(DbPatches patches, Table table, Column column,
			DbObject xmlObject, DbObject dbObject, Map patchState) {

		if (table != null) {
			log.trace("Processing table " + table.getName());
		} else {
			log.trace("Table not supplied");
		}

		// we can't patch that which can't be found
		if (missingDbObject(patches, dbObject, xmlObject)) {
			return;
		}

		boolean applyLifecyclePatches = false;
		// Patches arrive newest first, so once a newer patch is known to be effective, every older
		// non-modify patch goes through the lifecycle branch.
		Iterator i = xmlObject.reversePatchIterator();
		while (i.hasNext()) {
			Patch p = (Patch) i.next();
			if (p instanceof ModifyPatch) {
				ModifyPatch modify = (ModifyPatch) p;

				// Null when the element is not tracked in the state map, which counts as no
				// earlier match.
				Boolean matchFound = (Boolean) patchState.get(modify
						.getElement());
				Object dbValue = dbObject.getElement(modify.getElement());

				// Either a newer patch of this element already matched, or the database holds this
				// patch's new value; in both cases the patch has run and is recorded.
				if (Boolean.TRUE.equals(matchFound) || isEqual(dbValue, modify.getNewValue())) {
					recordPatch(patches, xmlObject, p);

					patchState.put(modify.getElement(), Boolean.TRUE);
					applyLifecyclePatches = true;
					continue;
				} else if (isEqual(dbValue, modify.getOldValue())) {
					patchState.put(modify.getElement(), Boolean.TRUE);
					applyLifecyclePatches = true;
					continue;
				}
			} else if (applyLifecyclePatches
					|| (p instanceof CreatePatch
					&& ((CreatePatch) p).fingerprint()
							.equals(dbObject.fingerprint()))) {
				/*
				 * Once a subsequent change is known to be effective, earlier
				 * patches are recorded as well; otherwise we start from the
				 * patch that created this object. This relies on the reverse
				 * patch iterator working in a reverse sort order.
				 */

				// the patch is only recorded if no later drop patch
				// matches the object in the database
				boolean applyLifecycle = false;
				// Scanning again newest first, applyLifecycle turns on only on reaching p, so only
				// p and the patches after it in this order are checked for a matching drop; once
				// turned off it stays off.
				Iterator reversePatches = xmlObject.reversePatchIterator();
				while (reversePatches.hasNext()) {
					Patch patch = (Patch) reversePatches.next();
					// ignore newer patches
					if (patch == p) {
						applyLifecycle = true;
					}

					// remove if dropped
					if (applyLifecycle
							&& patch instanceof DropPatch
							&& ((DropPatch) patch).fingerprint().equals(
									dbObject.fingerprint())) {
						applyLifecycle = false;
					}
				}
				if (applyLifecycle) {
					recordPatch(patches, xmlObject, p);

					Iterator patchesIterator = patchState.entrySet().iterator();
					while (patchesIterator.hasNext()) {
						Map.Entry entry = (Map.Entry) patchesIterator.next();
						// A recorded lifecycle patch accounts for every tracked element, so none
						// of them are warned about.
						entry.setValue(Boolean.TRUE);
					}
					applyLifecyclePatches = true;
				}
			} else if (p instanceof DropPatch
					&& ((DropPatch) p).fingerprint().equals(
							dbObject.fingerprint())) {
				// The database matches a dropped form of the object, so all elements are accounted
				// for without recording anything.
				Iterator j = patchState.entrySet().iterator();
				while (j.hasNext()) {
					Map.Entry entry = (Map.Entry) j.next();
					entry.setValue(Boolean.TRUE);
				}
			}
		}

		Iterator iterator = patchState.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			// Every value is a Boolean, put either by areEqual or as TRUE above.
			if (!((Boolean) entry.getValue()).booleanValue()) {
				StringBuffer message = new StringBuffer();
				message.append("[").append(patches.getModuleId()).append(
						"] Unknown state of database object [");
				// Keeps only the simple class name after the last dot.
				message.append(dbObject.getClass().toString().substring(
						dbObject.getClass().toString().lastIndexOf(".") + 1,
						dbObject.getClass().toString().length()));
				message.append("] with name [").append(dbObject.getName())
						.append("] ");
				if (column != null) {
					message.append("on column [").append(column.getName())
							.append("] ");
				}
				if (table != null) {
					message.append("in table [").append(table.getName()).append(
							"] ");
				}
				message.append("with element [").append(entry.getKey()).append(
						"].");
				log.warn(message.toString());
				log.warn("-- Expected state: " + xmlObject);
				log.warn("-- Database state: " + dbObject);
			}
		}

	}

	/**
	 * Returns true if the database object is missing but expected to be
	 * missing; throws a SchemaException if it is missing unexpectedly.
	 */
	boolean missingDbObject(DbPatches patches, DbObject dbObject,
			DbObject xmlObject) {
		if (dbObject == null) {
			if (xmlObject.isDropped()) {
				// record the patch for posterity indicating we've
				// scanned over this and determined it has been
				// dropped
				boolean recording = true;

				/*
				 * We check to see if the drop has happened in one hit (i.e.
				 * with a CREATE patch). Iteration with the reverse iterator is
				 * easiest from a coding sense but we care about chronological
				 * order here.
				 */
				Iterator vIterator = xmlObject.patchIterator();
				while (vIterator.hasNext()) {
					Patch p = (Patch) vIterator.next();
					// Any CreatePatch in the history stops recording, so a missing object whose
					// history includes its creation records no patches here.
					if (p instanceof CreatePatch) {
						recording = false;
						break;
					}
				}

				if (recording) {
					vIterator = xmlObject.patchIterator();
					while (vIterator.hasNext()) {
						Patch p = (Patch) vIterator.next();
						recordPatch(patches, xmlObject, p);
					}
				}
				return true;
			} else if (xmlObject.wasCreated()) {
				// no need to record the patch for posterity here because
				// we have not yet run the patch (e.g. it might be too new
				// to exist in the current database)
				return true;
			}

			// Neither dropped nor created by a patch, so the object must exist in the database.
			throw new SchemaException(
					"Can't locate the following expected database object ["
							+ xmlObject.getClass().getName() + "] with name ["
							+ xmlObject.getName() + "].");
		}
		return false;
	}

	protected DbModel createModel(Connection c) {
		return new DbModel(c);
	}

	protected DbPatches createPatchTracker(Connection c, String moduleId) {
		return new DbPatches(c, moduleId);
	}

	protected XmlConverter createXmlConverter() {
		return new XmlConverter();
	}

	protected void recordPatch(DbPatches patches, DbObject object, Patch p) {
		// Patches already recorded are only logged, so running the analysis again adds no
		// duplicates.
		if (!patches.hasPatchRun(p.getId())) {
			log.info("[" + patches.getModuleId()
				+ "] Patch [" + p.getId() + "] recorded.");

			patches.addPatch(conn, p.getId(),
				"(SPIT) Recording patch via upgrade analysis process on "
				+ object.getClass().getName().substring(
				object.getClass().getPackage().getName().length() + 1)
				+ " [" + object.getName() + "].");
		} else {
			log.info("[" + patches.getModuleId()
				+ "] Patch [" + p.getId() + "] already recorded.");
		}

	}

	private Boolean areEqual(Object o1, Object o2) {
		// Map values must be Boolean objects because patchDatabase casts them back.
		return isEqual(o1, o2) ? Boolean.TRUE : Boolean.FALSE;
	}

	private boolean isEqual(Object theValue1, Object theValue2) {
		return ObjectUtil.getInstance().areEqual(theValue1, theValue2);
	}

	private Map createPatchState(final Sequence dbObject,
			final Sequence xmlObject) {
		if (dbObject == null) {
			return null;
		}

		// The keys must match the element names carried by ModifyPatch, or a matching patch will
		// not update the element's entry.
		return new HashMap(3) {
			private static final long serialVersionUID = 1L;

			{
				put("minValue", areEqual(dbObject.getMinValue(), xmlObject
						.getMinValue()));
				put("maxValue", areEqual(dbObject.getMaxValue(), xmlObject
						.getMaxValue()));
				put("increment", areEqual(dbObject.getIncrement(), xmlObject
						.getIncrement()));
			}
		};
	}

	private Map createPatchState(final Table dbObject, final Table xmlObject) {
		if (dbObject == null) {
			return null;
		}

		// Tables and synonyms track no elements, so they never produce an unknown-state warning.
		return new HashMap(0);
	}

	private Map createPatchState(final Synonym dbObject,
			final Synonym xmlObject) {
		if (dbObject == null) {
			return null;
		}

		return new HashMap(0);
	}

	private Map createPatchState(final Column dbObject, final Column xmlObject) {
		if (dbObject == null) {
			return null;
		}

		return new HashMap(4) {
			private static final long serialVersionUID = 1L;

			{
				put("type", areEqual(dbObject.getType(), xmlObject.getType()));
				put("defaultValue", areEqual(dbObject.getDefaultValue(),
						xmlObject.getDefaultValue()));
				put("length", areEqual(dbObject.getLength(), xmlObject
						.getLength()));
				put("isNullable", areEqual(dbObject.isNullable(), xmlObject
						.isNullable()));
			}
		};
	}

	private Map createPatchState(final Index dbObject, final Index xmlObject) {
		if (dbObject == null) {
			return null;
		}

		return new HashMap(1) {
			private static final long serialVersionUID = 1L;

			{
				put("isDescending", areEqual(dbObject
						.getElement("isDescending"), xmlObject
						.getElement("isDescending")));
			}
		};
	}

	private Map createPatchState(final Constraint dbObject,
			final Constraint xmlObject) {
		if (dbObject == null) {
			return null;
		}

		Map retval = new HashMap(0);

		// Only check constraints compare an element; other constraints track none.
		if (dbObject instanceof CheckConstraint) {
			retval = new HashMap(1) {
				private static final long serialVersionUID = 1L;

				{
					put("condition", areEqual(dbObject
							.getElement("condition"), xmlObject
							.getElement("condition")));
				}
			};

		}

		return retval;
	}
}
