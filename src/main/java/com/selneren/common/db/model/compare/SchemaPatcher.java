package com.selneren.common.db.model.compare;

import com.selneren.common.db.SchemaException;
import com.selneren.common.db.model.objects.Column;
import com.selneren.common.db.model.objects.Constraint;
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
import com.selneren.common.utils.HashUtil;
import com.selneren.common.utils.ObjectUtil;

import java.io.File;
import java.util.Iterator;

/**
 * A patch creator object similar to a schema comparator.
 */
public class SchemaPatcher {

  /** Private logging object for debugging. */
  private static final Log log = Logging.getLog(SchemaPatcher.class);

  /**
   * Creates a new patcher instance.
   *
   * @param source The source schema.
   */
  public SchemaPatcher(Schema source) {
    // The source schema is changed in place by every addPatch call; no copy is made.
    this.source = source;
  }

  /**
   * Compares the source schema with the target scheme and produces a set of patch operations. 
   *
   * @param patchId The patch identifier.
   * @param patchFile The patch location.
   * @param target The target DB schema object.
   */
  public void addPatch(String patchId, File patchFile, Schema target) {
    //Step 1 >> Add all of the new file's objects to the patch file.
    Iterator targetSequences = target.sequenceIterator();
    // Within each kind, target objects are merged into source before the drop pass runs over
    // source. Objects just added are then found in the target and get no DropPatch.
    while (targetSequences.hasNext()) {
      Sequence databaseObject = (Sequence) targetSequences.next();
      addModifyCheck(patchId, source, databaseObject);
    }
    Iterator sourceSequences = source.sequenceIterator();
    while (sourceSequences.hasNext()) {
      Sequence sourceObject = (Sequence) sourceSequences.next();
      dropCheck(patchId, target, sourceObject);
    }
    Iterator targetTables = target.tableIterator();
    while (targetTables.hasNext()) {
      Table databaseObject = (Table) targetTables.next();
      addModifyCheck(patchId, source, databaseObject);
    }
    Iterator sourceTables = source.tableIterator();
    while (sourceTables.hasNext()) {
      Table sourceObject = (Table) sourceTables.next();
      dropCheck(patchId, target, sourceObject);
    }
    Iterator targetSynonyms = target.synonymIterator();
    while (targetSynonyms.hasNext()) {
      Synonym databaseObject = (Synonym) targetSynonyms.next();
      addModifyCheck(patchId, source, databaseObject);
    }
    Iterator sourceSynonyms = source.synonymIterator();
    while (sourceSynonyms.hasNext()) {
      Synonym sourceObject = (Synonym) sourceSynonyms.next();
      dropCheck(patchId, target, sourceObject);
    }

    //Step 2 >> Add a new patch row to the file.
    source.recordPatch(patchId, getHasher().hashTextFileContents(patchFile));
  }

  /**
   * Tests whether the Schema aleady containing patch information and if the patch file matches an existing version.
   *
   * @param patchId The patch identifier.
   * @param patchFile The patch modification script.
   * @return <code>true</code> if the patch has already been processed or <code>false</code> otherwise.
   */
  public boolean hasPatchInfo(String patchId, File patchFile) {
      //Test whether this patch has been previously loaded into the file.
    boolean retval = false;
    // An unknown patch id yields false, meaning the patch still needs to be applied.
    if (source.containsPatch(patchId)) {
      //If so check that the hashes match. If they do return TRUE otherwise throw an exception
      String hash = getHasher().hashTextFileContents(patchFile);
      // The file is hashed again on every call, so any edit to an already recorded patch file is
      // detected.
      retval = source.verifyPatch(patchId, hash);

      // A known patch id whose hash differs is an error, not a "not processed" result. For a
      // recorded patch this method therefore never returns false.
      if (!retval) {
        throw new SchemaException("Patch [" + patchId + "] already exists for schema with alternate contents hash. [fileHash : " + hash + "]");
      }
    }
    return retval;
  }

  /**
   * Getter for the result.
   */
  public Schema getResult() {
    // This is the same instance given to the constructor, now holding every merged object and
    // recorded patch.
    return source;
  }

  /** The results of all operations performed on this object. */
  Schema source;

  /** The string hasher method. */
  private HashUtil hasher;

  /** The string hash method accessor. */
  protected HashUtil getHasher() {
    // The hasher is created on first use and then reused by both addPatch and hasPatchInfo.
    if (hasher == null) {
      hasher = new HashUtil();
    }
    return hasher;
  }

  /**
   * Base table add modify check called by the "do check" method.
   *
   * @param patchId The patch identifier.
   * @param parentSource The schema used to compare results.
   * @param dbObject The next object to compare.
   */ 
  void addModifyCheck(String patchId, Schema parentSource, Table dbObject) {
    //Step a >> Load the data object if it exists.
    Table xmlObject = parentSource.getTable(dbObject);                                    //Load the local value.
    if ((xmlObject == null) || (xmlObject.isDropped())) {                                 //Check if it is already in the database.
      // A dropped source object is revived in place so it keeps its own patch entries; only a
      // missing one is built new from the target object.
      xmlObject = (xmlObject != null) ? xmlObject : new Table(dbObject);                  //If not add the row as a copy of the local object.
      parentSource.addTable(xmlObject);                                                   //Add the object to the result set.
      // The CreatePatch takes the target's fingerprint rather than the source's, since a revived
      // dropped object may still hold its old definition.
      Patch p = new CreatePatch(patchId, dbObject.fingerprint());                         //Create a patch document to note the table change.
      xmlObject.addPatch(p);                                                              //Add the patch to the final store.
      log.debug("Adding table [" + xmlObject.getName() + "] to schema.");                 //Log the change for later review.
    }

    //Step f >> Iterate over all the data objects
    Iterator dbColumns = dbObject.columnIterator();  //Load the rows from the description of the new database object.
    while (dbColumns.hasNext()) {                                                         //Iterate over all the new objects.
      Column dbColumn = (Column) dbColumns.next();
      // Columns are attached to the source table, not the target one, so new columns and patches
      // land in the result schema.
      addModifyCheck(patchId, xmlObject, dbColumn);
    }
  }

  /**
   * Drop check method.
   *
   * @param patchId The patch identifier.
   * @param dbParent The database or parent level object. The one in the "new" file.
   * @param xmlObject The patch definition object to process.
   */ 
  void dropCheck(String patchId, Schema dbParent, Table xmlObject) {
    // An object already marked dropped is skipped, together with all its children, so a later
    // patch never records a second DropPatch for it.
    if (xmlObject.isDropped()) {
      return;
    }

    // A null result means the table exists only in the source, so it is marked dropped. Its
    // columns are still walked, with a null parent, so each column also gets its own DropPatch.
    Table dbObject = dbParent.getTable(xmlObject);
    if (dbObject == null) {
      Patch p = new DropPatch(patchId, xmlObject.fingerprint());
      xmlObject.addPatch(p);
      log.debug("Dropping table [" + xmlObject.getName() + "] from schema.");
    }

    Iterator xmlColumns = xmlObject.columnIterator();
    while (xmlColumns.hasNext()) {
      Column xmlColumn = (Column) xmlColumns.next();
      // dbObject is null when the table was dropped just above; the column drop check treats a
      // null parent as "every column is gone".
      dropCheck(patchId, dbObject, xmlColumn);
    }
  }

  /**
   * Base column add modify check called by the "do check" method.
   *
   * @param patchId The patch identifier.
   * @param parentSource The schema used to compare results.
   * @param dbObject The next object to compare.
   */ 
  void addModifyCheck(String patchId, Table parentSource, Column dbObject) {
    //Step a >> Load the data object if it exists.
    Column xmlObject = parentSource.getColumn(dbObject);   //Load the local value.
    // A newly created or revived column gets only a CreatePatch; the attribute comparisons run
    // only for columns present and live in both schemas.
    if ((xmlObject == null) || (xmlObject.isDropped())) {                        //Check if it is already in the database.
      xmlObject = (xmlObject != null) ? xmlObject : new Column(dbObject);  //If not add the row as a copy of the local object.
      parentSource.addColumn(xmlObject);                                           //Add the object to the result set.
      Patch p = new CreatePatch(patchId, dbObject.fingerprint());                //Create a patch document to note the table change.
      xmlObject.addPatch(p);                                                     //Add the patch to the final store.
      log.debug("Adding column [" + xmlObject.getName() + "] to table [" + parentSource.getName() + "].");       //Log the change for later review.
    } else {
      //Step b >> Check the default value
      if (!areEqual(xmlObject.getDefaultValue(), dbObject.getDefaultValue())) {
        // Each differing attribute gets its own ModifyPatch, holding the attribute name, the old
        // source value and the new target value. For example, a length change from 20 to 40
        // records "length", 20, 40.
        Patch p = new ModifyPatch
          ( patchId, xmlObject.fingerprint()
          , "defaultValue"
          , xmlObject.getDefaultValue()
          , dbObject.getDefaultValue()
          );
        xmlObject.addPatch(p);
        log.debug("Altering column [" + xmlObject.getName() + "] default value from [" + xmlObject.getDefaultValue() + "] to [" + dbObject.getDefaultValue() + "].");

      }

      //Step c >> Check the type value
      if (!areEqual(xmlObject.getType(), dbObject.getType())) {
        Patch p = new ModifyPatch
          ( patchId
          , xmlObject.fingerprint()
          , "type"
          , xmlObject.getType()
          , dbObject.getType()
          );
        xmlObject.addPatch(p);
        log.debug("Altering column [" + xmlObject.getName() + "] data type from [" + xmlObject.getType() + "] to [" + dbObject.getType() + "].");
      }

      //Step d >> Check the length
      if (!areEqual(xmlObject.getLength(), dbObject.getLength())) {
        Patch p = new ModifyPatch
          ( patchId
          , xmlObject.fingerprint()
          , "length"
          , xmlObject.getLength()
          , dbObject.getLength()
          );
        xmlObject.addPatch(p);
        log.debug("Altering column [" + xmlObject.getName() + "] length from [" + xmlObject.getLength() + "] to [" + dbObject.getLength() + "].");
      }

      //Step e >> Check nullable
      if (!areEqual(xmlObject.isNullable(), dbObject.isNullable())) {
        Patch p = new ModifyPatch
          ( patchId
          , xmlObject.fingerprint()
          , "isNullable"
          , xmlObject.isNullable()
          , dbObject.isNullable()
          );
        xmlObject.addPatch(p);
        log.debug("Altering column [" + xmlObject.getName() + "] nullability from [" + xmlObject.isNullable() + "] to [" + dbObject.isNullable() + "].");

      }
    }
    // Apply the target's values only after every comparison above, because each ModifyPatch and
    // log line reads the old value from xmlObject; updating first would make old and new equal and
    // record nothing.
    xmlObject.update(dbObject);

    //Step f >> Iterate over all the data objects
    Iterator dbIndexes = dbObject.indexIterator();             //Load the rows from the description of the new database object.
    while (dbIndexes.hasNext()) {                                                         //Iterate over all the new objects.
      Index dbIndex = (Index) dbIndexes.next();
      // Indexes and constraints are merged into the source column, which after the update above
      // carries the target's attributes.
      addModifyCheck(patchId, xmlObject, dbIndex);
    }
    Iterator dbConstraints = dbObject.constraintIterator();             //Load the rows from the description of the new database object.
    while (dbConstraints.hasNext()) {                                                         //Iterate over all the new objects.
      Constraint dbConstraint = (Constraint) dbConstraints.next();
      addModifyCheck(patchId, xmlObject, dbConstraint);
    }
  }

  /**
   * Drop check method.
   *
   * @param patchId The patch identifier.
   * @param dbParent The database or parent level object. The one in the "new" file.
   * @param xmlObject The patch definition object to process.
   */ 
  void dropCheck(String patchId, Table dbParent, Column xmlObject) {
    if (xmlObject.isDropped()) {
      return;
    }

    // dbParent is null when the owning table has no counterpart in the target. Every remaining
    // column of such a table is then dropped.
    Column dbObject = (dbParent != null) ? dbParent.getColumn(xmlObject) : null;

    if (dbObject == null) {
      Patch p = new DropPatch(patchId, xmlObject.fingerprint());
      xmlObject.addPatch(p);
      log.debug("Dropping column [" + xmlObject + "] from table [" + ((dbParent != null) ? dbParent.getName() : "") + "].");
    }

    Iterator xmlIndexes = xmlObject.indexIterator();
    while (xmlIndexes.hasNext()) {
      Index xmlIndex = (Index) xmlIndexes.next();
      // dbObject may be null here too, which makes every index and constraint under a dropped
      // column drop as well.
      dropCheck(patchId, dbObject, xmlIndex);
    }

    Iterator xmlConstraints = xmlObject.constraintIterator();
    while (xmlConstraints.hasNext()) {
      Constraint xmlConstraint = (Constraint) xmlConstraints.next();
      dropCheck(patchId, dbObject, xmlConstraint);
    }
  }

  /**
   * Base index add modify check called by the "do check" method.
   *
   * @param patchId The patch identifier.
   * @param parentSource The schema used to compare results.
   * @param dbObject The next object to compare.
   */ 
  void addModifyCheck(String patchId, Column parentSource, Index dbObject) {
    //Step a >> Load the data object if it exists.
    Index xmlObject = parentSource.getIndex(dbObject);   //Load the local value.
    // Same create-or-revive rule as for columns. The only attribute compared for an existing index
    // is its ordering.
    if ((xmlObject == null) || (xmlObject.isDropped())) {                        //Check if it is already in the database.
      xmlObject = (xmlObject != null) ? xmlObject : new Index(dbObject);  //If not add the row as a copy of the local object.
      parentSource.addIndex(xmlObject);                                           //Add the object to the result set.
      Patch p = new CreatePatch(patchId, dbObject.fingerprint());                  //Create a patch document to note the table change.
      xmlObject.addPatch(p);                                                     //Add the patch to the final store.
      log.debug("Adding index [" + xmlObject + "] to column [" + parentSource.getName() + "].");                 //Log the change for later review.
    } else {
      //Step b >> Check the ordering
      if ( !areEqual(xmlObject.isDescending(), dbObject.isDescending()) ) {
        Patch p = new ModifyPatch
          ( patchId
          , xmlObject.fingerprint()
          , "isDescending"
          , xmlObject.isDescending()
          , dbObject.isDescending()
          );
        xmlObject.addPatch(p);
        log.debug("Altering index [" + xmlObject.getName() + "] ordering from [" + xmlObject.isDescending() + "] to [" + dbObject.isDescending() + "].");
      }
    }
    xmlObject.update(dbObject);
  }
  
  /**
   * Drop check method.
   *
   * @param patchId The patch identifier.
   * @param dbParent The database or parent level object. The one in the "new" file.
   * @param xmlObject The patch definition object to process.
   */ 
  void dropCheck(String patchId, Column dbParent, Index xmlObject) {
    if (xmlObject.isDropped()) {
      return;
    }

    // A null parent means the owning column was dropped, so the index is dropped with it.
    Index dbObject = (dbParent != null) ? dbParent.getIndex(xmlObject) : null;
    if (dbObject == null) {
      Patch p = new DropPatch(patchId, xmlObject.fingerprint());
      xmlObject.addPatch(p);
      log.debug("Dropping index [" + xmlObject + "] from column [" + ((dbParent != null) ? dbParent.getName() : "") + "].");
    }
  }

  /**
   * Base constraint add modify check called by the "do check" method.
   *
   * @param patchId The patch identifier.
   * @param parentSource The schema used to compare results.
   * @param dbObject The next object to compare.
   */ 
  void addModifyCheck(String patchId, Column parentSource, Constraint dbObject) {
    //Step a >> Load the data object if it exists.
    Constraint xmlObject = parentSource.getConstraint(dbObject);   //Load the local value.
    // Constraints are never compared attribute by attribute. An existing live constraint gets no
    // patch, but update still copies the target's values into it.
    if ((xmlObject == null) || (xmlObject.isDropped())) {                        //Check if it is already in the database.
      // Constraint instances come from the factory method, not a constructor, so the copy keeps
      // the constraint's concrete kind.
      xmlObject = (xmlObject != null) ? xmlObject : Constraint.createConstraint(dbObject);  //If not add the row as a copy of the local object.
      parentSource.addConstraint(xmlObject);                                        //Add the object to the result set.
      Patch p = new CreatePatch(patchId, dbObject.fingerprint());                   //Create a patch document to note the table change.
      xmlObject.addPatch(p);                                                        //Add the patch to the final store.
      log.debug("Adding constraint [" + xmlObject + "] to column [" + parentSource.getName() + "].");                            //Log the change for later review.
    }
    xmlObject.update(dbObject);
  }
  
  /**
   * Drop check method.
   *
   * @param patchId The patch identifier.
   * @param dbParent The database or parent level object. The one in the "new" file.
   * @param xmlObject The patch definition object to process.
   */ 
  void dropCheck(String patchId, Column dbParent, Constraint xmlObject) {
    if (xmlObject.isDropped()) {
      return;
    }

    // As with indexes, a null parent column makes every constraint under it drop.
    Constraint dbObject = (dbParent != null) ? dbParent.getConstraint(xmlObject) : null;
    if (dbObject == null) {
      Patch p = new DropPatch(patchId, xmlObject.fingerprint());
      xmlObject.addPatch(p);
      log.debug("Dropping constraint [" + xmlObject + "] from column [" + ((dbParent != null) ? dbParent.getName() : "") + "].");
    }
  }

  /**
   * Base synonym add modify check called by the "do check" method.
   *
   * @param patchId The patch identifier.
   * @param parentSource The schema used to compare results.
   * @param dbObject The next object to compare.
   */ 
  void addModifyCheck(String patchId, Schema parentSource, Synonym dbObject) {
    //Step a >> Load the data object if it exists.
    Synonym xmlObject = parentSource.getSynonym(dbObject);              //Load the local value.
    // Synonyms get no attribute comparison; an existing one is only updated from the target.
    if ((xmlObject == null) || (xmlObject.isDropped())) {                                 //Check if it is already in the database.
      xmlObject = (xmlObject != null) ? xmlObject : new Synonym(dbObject);  //If not add the row as a copy of the local object.
      parentSource.addSynonym(xmlObject);                                                    //Add the object to the result set.
      Patch p = new CreatePatch(patchId, dbObject.fingerprint());                         //Create a patch document to note the table change.
      xmlObject.addPatch(p);                                                              //Add the patch to the final store.
      log.debug("Adding synonym [" + xmlObject.getName() + "] to schema.");                       //Log the change for later review.
    }
    xmlObject.update(dbObject);

    //Synonyms do no have children
  }
  
  /**
   * Drop check method.
   *
   * @param patchId The patch identifier.
   * @param dbParent The database or parent level object. The one in the "new" file.
   * @param xmlObject The patch definition object to process.
   */ 
  void dropCheck(String patchId, Schema dbParent, Synonym xmlObject) {
    if (xmlObject.isDropped()) {
      return;
    }

    // dbParent is always a non-null schema when called from addPatch, but the null check keeps the
    // method usable without one.
    Synonym dbObject = (dbParent != null) ? dbParent.getSynonym(xmlObject) : null;
    if (dbObject == null) {
      Patch p = new DropPatch(patchId, xmlObject.fingerprint());
      xmlObject.addPatch(p);
      log.debug("Dropping synonym [" + xmlObject.getName() + "] from schema.");
    }
  }

  /**
   * Base sequence add modify check called by the "do check" method.
   *
   * @param patchId The patch identifier.
   * @param parentSource The schema used to compare results.
   * @param dbObject The next object to compare.
   */ 
  void addModifyCheck(String patchId, Schema parentSource, Sequence dbObject) {
    //Step a >> Load the data object if it exists.
    Sequence xmlObject = parentSource.getSequence(dbObject);              //Load the local value.
    if ((xmlObject == null) || (xmlObject.isDropped())) {                                 //Check if it is already in the database.
      xmlObject = (xmlObject != null) ? xmlObject : new Sequence(dbObject);  //If not add the row as a copy of the local object.
      parentSource.addSequence(xmlObject);                                                    //Add the object to the result set.
      Patch p = new CreatePatch(patchId, dbObject.fingerprint());                         //Create a patch document to note the table change.
      xmlObject.addPatch(p);                                                              //Add the patch to the final store.
      log.debug("Adding sequence [" + xmlObject.getName() + "] to schema.");                       //Log the change for later review.
    } else {
      //Step b >> Check the min value.
      if ( !areEqual(xmlObject.getMinValue(), dbObject.getMinValue()) ) {
        // minValue, maxValue and increment are compared in that order, giving at most three
        // ModifyPatches for one sequence.
        Patch p = new ModifyPatch
          ( patchId
          , xmlObject.fingerprint()
          , "minValue"
          , xmlObject.getMinValue()
          , dbObject.getMinValue()
          );
        xmlObject.addPatch(p);
        log.debug("Altering sequence [" + xmlObject.getName() + "] min value from [" + xmlObject.getMinValue() + "] to [" + dbObject.getMinValue() + "].");
      }

      //Step c >> Check the max value.
      if ( !areEqual(xmlObject.getMaxValue(), dbObject.getMaxValue()) ) {
        Patch p = new ModifyPatch
          ( patchId
          , xmlObject.fingerprint()
          , "maxValue"
          , xmlObject.getMaxValue()
          , dbObject.getMaxValue()
          );
        xmlObject.addPatch(p);
        log.debug("Altering sequence [" + xmlObject.getName() + "] max value from [" + xmlObject.getMaxValue() + "] to [" + dbObject.getMaxValue() + "].");
      }

      //Step d >> Check the increment value.
      if ( !areEqual(xmlObject.getIncrement(), dbObject.getIncrement()) ) {
        Patch p = new ModifyPatch
          ( patchId
          , xmlObject.fingerprint()
          , "increment"
          , xmlObject.getIncrement()
          , dbObject.getIncrement()
          );
        xmlObject.addPatch(p);
        log.debug("Altering sequence [" + xmlObject.getName() + "] increment from [" + xmlObject.getIncrement() + "] to [" + dbObject.getIncrement() + "].");
      }
    }
    xmlObject.update(dbObject);

    //Sequences do not have children
  }
  
  /**
   * Drop check method.
   *
   * @param patchId The patch identifier.
   * @param dbParent The database or parent level object. The one in the "new" file.
   * @param xmlObject The patch definition object to process.
   */ 
  void dropCheck(String patchId, Schema dbParent, Sequence xmlObject) {
    if (xmlObject.isDropped()) {
      return;
    }

    Sequence dbObject = (dbParent != null) ? dbParent.getSequence(xmlObject) : null;
    if (dbObject == null) {
      Patch p = new DropPatch(patchId, xmlObject.fingerprint());
      xmlObject.addPatch(p);
      log.debug("Dropping sequence [" + xmlObject.getName() + "] from schema.");
    }
  }

  /**
   * A simple <code>null</code> safe test for equality.
   */
  private boolean areEqual(Object value1, Object value2) {
    // Used for every attribute comparison, so a value present on one side and null on the other
    // counts as a change.
    return ObjectUtil.getInstance().areEqual(value1, value2);
  }
}
