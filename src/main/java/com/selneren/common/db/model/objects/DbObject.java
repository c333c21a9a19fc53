/*
 * Base for every schema object: a name, natural ordering by that name, reflective field lookup,
 * and the ordered history of patches applied to the object. addPatch appends to the history and
 * updates the cached create/drop state. wasCreated, isDropped and wasDropped fill that cache
 * lazily by scanning the history when it has not been set. getCreatePatch and getDropPatch call
 * those scans first, so the recorded patch is filled in before it is returned.
 */
package com.selneren.common.db.model.objects;

import com.selneren.common.db.model.patch.CreatePatch;
import com.selneren.common.db.model.patch.DropPatch;
import com.selneren.common.db.model.patch.Patch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class DbObject implements Comparable {
    private String name;
    private List appliedPatches;

    /**
     * null means not yet computed; the copy constructor leaves these unset, so a copy rebuilds
     * them from its copied patch list on first query.
     */
    private Boolean wasCreated;
    private CreatePatch createdPatch;
    private Boolean isDropped;
    private Boolean wasDropped;
    private DropPatch droppedPatch;

    protected DbObject(String name) {
        this.name = name;
    }

    public abstract String fingerprint();

    /**
     * Copy constructor; copies the name and the list of applied patches.
     * @param dbObject
     */
    protected DbObject(DbObject dbObject) {
        this.name = dbObject.name;
        if (dbObject.appliedPatches != null) {
            this.appliedPatches = new ArrayList(dbObject.appliedPatches.size());
            this.appliedPatches.addAll(dbObject.appliedPatches);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Looks only at fields declared by the runtime class itself, not inherited ones. Any failure
     * is rethrown as RuntimeException, whether the field is missing or not accessible (such as a
     * private map field).
     */
    public Object getElement(String elementName) {
        try {
            Class clazz = getClass();

            Field f = clazz.getDeclaredField(elementName);
            return f.get(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void addPatch(Patch patch) {
        if (appliedPatches == null) {
            appliedPatches = new ArrayList();
        }

        // A drop sets both current and historical drop flags; a later create clears only
        // isDropped, leaving wasDropped true.
        if (patch instanceof DropPatch) {
            isDropped = wasDropped = Boolean.TRUE;
            droppedPatch = (DropPatch) patch;
        } else if (patch instanceof CreatePatch) {
            wasCreated = Boolean.TRUE;
            isDropped = Boolean.FALSE;
            createdPatch = (CreatePatch) patch;
        }

        appliedPatches.add(patch);
    }

    public CreatePatch getCreatePatch() {
        // Called for its side effect of filling createdPatch from the history; the result is null
        // when no CreatePatch exists.
        wasCreated();
        return createdPatch;
    }

    public boolean wasCreated() {
        if (wasCreated == null) {
            wasCreated = Boolean.FALSE;
            for (Iterator i = patchIterator(); i.hasNext();) {
                Patch p = (Patch) i.next();
                if (p instanceof CreatePatch) {
                    wasCreated = Boolean.TRUE;
                    createdPatch = (CreatePatch) p;
                    // The scan stops at the first CreatePatch in the history.
                    break;
                }
            }
        }
        return wasCreated.booleanValue();
    }

    public DropPatch getDropPatch() {
        isDropped();
        return droppedPatch;
    }

    //If the last relevant operation is 'drop', an item is currently dropped.  Create operations reverse drop operations.
    public boolean isDropped() {
        if (isDropped == null) {
            isDropped = wasDropped = Boolean.FALSE;
            // Example: history Create, Drop, Create leaves isDropped false, wasDropped true and
            // droppedPatch set to that Drop.
            for (Iterator i = patchIterator(); i.hasNext();) {
                Patch p = (Patch) i.next();
                if (p instanceof DropPatch) {
                    isDropped = wasDropped = Boolean.TRUE;
                    droppedPatch = (DropPatch) p;
                } else if (p instanceof CreatePatch) {
                    isDropped = Boolean.FALSE;
                }
            }
        }
        return isDropped.booleanValue();
    }

    public boolean wasDropped() {
        if (wasDropped == null) {
            //Reset the cached state so isDropped() rescans the whole patch history.
            isDropped = null;
            isDropped();
        }

        return wasDropped.booleanValue();
    }

    public Iterator patchIterator() {
        return appliedPatches != null ? appliedPatches.iterator() : getEmptyIterator();
    }

    public Iterator reversePatchIterator() {
        if (appliedPatches != null) {
            // Reverses a copy, so the stored order stays oldest first.
            List reversedList = new ArrayList(appliedPatches);
            Collections.reverse(reversedList);
            return reversedList.iterator();
        } else {
            return getEmptyIterator();
        }
    }

    public int compareTo(Object o) {
        DbObject other = (DbObject) o;
        // Compares names only; objects of different subclasses with equal names compare as 0, and
        // a null name throws NullPointerException.
        return name.compareTo(other.name);
    }

    protected Iterator getEmptyIterator() {
        return Collections.EMPTY_LIST.iterator();
    }

}
