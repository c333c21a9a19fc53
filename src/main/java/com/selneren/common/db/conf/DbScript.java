package com.selneren.common.db.conf;

import com.selneren.common.db.SchemaException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * One script file listed in a properties file, paired with the config in force where it was
 * listed.
 */
public class DbScript {
    
    private static final Log log = Logging.getLog(DbScript.class);
    
    private ScriptConfig configs;
    private File scriptFile;

    /**
     * Initializes a <code>DbScript</code> with the given parameters.
     * @param scriptConfigs configuration applying to this script
     * @param basePath directory the script file is resolved against
     * @param propertyLine script file name as read from the properties file
     * @throws IllegalArgumentException if there are any configuration issues
     */
    protected DbScript(ScriptConfig scriptConfigs, String basePath, String propertyLine) 
        throws IllegalArgumentException {
        
        // The file must already exist. A missing file fails construction with a SchemaException,
        // and configs is set only after that check passes.
        try {
            processRow(basePath, propertyLine);
        } catch(Exception e) {
            String msg = "Unable to process propertyLine [" + propertyLine + "]."; //$NON-NLS-1$ //$NON-NLS-2$
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
        configs = scriptConfigs;
    }
    
    public File getFile() {
        return scriptFile;
    }
    
    public boolean isRecordable() {
        return configs.isRecordable();
    }
    
    public boolean reloadPatches() {
        return configs.reloadPatches();
    }
    
    protected void processRow(String basePath, String property) throws FileNotFoundException {
        verifyFileName(basePath, property);
    }
    
    private void verifyFileName(String basePath, String fileName) throws FileNotFoundException {
        if(fileName != null)
            fileName = fileName.trim();
        // For example, base path /app/conf and the line " 001_init.sql " give
        // /app/conf/001_init.sql.
        File f = new File(basePath + File.separator + fileName);
        if(!f.exists())
            throw new FileNotFoundException("Unable to locate file: [" + f.getAbsolutePath() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        scriptFile = f;
    }
    
}
