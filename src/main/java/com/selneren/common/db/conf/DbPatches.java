/*
 * Tracks which patch scripts have already been applied to the database for one module. The
 * constructor reads that module's patch names from mv_module_patch into an in-memory map.
 * hasPatchRun answers from that map alone, without querying the database again. addPatch inserts a
 * row and then adds the name to the map, so later checks in the same run see it. Every name is
 * trimmed before it is looked up or stored.
 */
package com.selneren.common.db.conf;

import com.selneren.common.db.SchemaException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DbPatches {
    private static final Log log = Logging.getLog(DbPatches.class);
    private static final String COLUMN_PATCH_ID = "patch_id"; //$NON-NLS-1$
    private static final String COLUMN_MODULE = "module_name"; //$NON-NLS-1$
    private static final String COLUMN_PATCH = "patch_name"; //$NON-NLS-1$
    private static final String COLUMN_DATETIME = "patch_datetime"; //$NON-NLS-1$
    private static final String COLUMN_MESSAGE = "message"; //$NON-NLS-1$
    /**
     * Bound parameter is the module id; only the patch-name column is read back.
     */
    private static final String SQL_GET = "SELECT " + COLUMN_PATCH + " FROM mv_module_patch WHERE " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            COLUMN_MODULE + " = ?"; //$NON-NLS-1$
    /**
     * The id comes from the MV_MODULE_PATCH_ID_SEQ sequence and the timestamp from the database's
     * SYSDATE. The three placeholders are module, patch name and message, in that order.
     */
    private static final String SQL_INSERT = "INSERT INTO mv_module_patch (" + COLUMN_PATCH_ID + ", " + COLUMN_MODULE + //$NON-NLS-1$ //$NON-NLS-2$
        ", " + COLUMN_PATCH + ", " + COLUMN_DATETIME + ", " + COLUMN_MESSAGE + ") VALUES (MV_MODULE_PATCH_ID_SEQ.nextval," + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        " ?, ?, SYSDATE, ?)"; //$NON-NLS-1$
    
    private String moduleId;
    /**
     * Keys are patch names and only they are consulted. Values are FALSE for names loaded at
     * construction and TRUE for names added through addPatch.
     */
    private Map patches;
    
    public DbPatches(Connection conn, String moduleId) {
        this.moduleId = moduleId;
        patches = new HashMap();
        // The map must already exist here, because generatePatchTable fills it.
        generatePatchTable(moduleId, conn);
    }
    
    public String getModuleId() {
        return moduleId;
    }
    
    public boolean hasPatchRun(DbScript patch) {
        return hasPatchRun(getPatchName(patch));
    }
    
    public boolean hasPatchRun(String patch) {
        // Trimming lets " 001.sql " match a stored "001.sql".
        patch = correctPatchId(patch);
        return patches.containsKey(patch);
    }
    
    
    public void addPatch(Connection conn, DbScript patch, String description) {
        // A non-recordable script is neither inserted nor remembered, so hasPatchRun keeps
        // returning false for it.
        if(!patch.isRecordable())
            return;
        
        addPatch(conn, getPatchName(patch), description);
    }

    public void addPatch(Connection conn, String patchId, String description) {
        patchId = correctPatchId(patchId);
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(SQL_INSERT);
            ps.setString(1, moduleId);
            ps.setString(2, patchId);
            ps.setString(3, description);
            ps.executeUpdate();
            // The map is updated only after the insert succeeds; a failed insert caches nothing
            // and surfaces as a SchemaException.
            patches.put(patchId, Boolean.TRUE);
        } catch(SQLException sqle) {
            log.fatal(sqle);
            throw new SchemaException(sqle);
        } finally {
            if(ps != null) try { ps.close(); } catch(SQLException sqle) { throw new SchemaException(sqle); }
        }
    }
    
    protected void generatePatchTable(String moduleId, Connection conn) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(SQL_GET);
            ps.setString(1, moduleId);
            rs = ps.executeQuery();
            while(rs.next())
                patches.put(rs.getString(COLUMN_PATCH), Boolean.FALSE);
        } catch(SQLException sqle) {
            // A lookup failure is logged rather than thrown, so every patch not read before the
            // failure looks unrun.
            log.warn("Assuming schema modification is fresh install; unable to lookup patch information. ["
                    + sqle.getLocalizedMessage().trim() + "]");
        } finally {
            if(rs != null) try { rs.close(); } catch(SQLException sqle) { throw new SchemaException(sqle); }
            if(ps != null) try { ps.close(); } catch(SQLException sqle) { throw new SchemaException(sqle); }
        }
    }
    
    public String getPatchName(DbScript script) {
        // Only the file name is used, without its directory, so files with the same name in
        // different directories count as one patch.
        return correctPatchId(script.getFile().getName());
    }
    
    private String correctPatchId(String patchId) {
        // Null passes through unchanged, and HashMap accepts a null key in containsKey.
        return patchId != null ? patchId.trim() : null;
    }
}
