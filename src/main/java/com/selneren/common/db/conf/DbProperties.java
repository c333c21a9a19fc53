package com.selneren.common.db.conf;

import com.selneren.common.db.SchemaException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads a db properties file line by line into an ordered list of DbScript entries. Config lines
 * change the settings for the script lines after them, and nested properties files are read in
 * place at the point they are listed.
 */
public class DbProperties {
    
    private static final Log log = Logging.getLog(DbProperties.class);
    
    private List dbScripts;
    
    /**
     * Initializes a <code>DbProperties</code> object using the file info
     * passed in.
     * @param fileInfo source of the properties file
     */
    protected DbProperties(FileInformation fileInfo) {
        this(null, fileInfo);
    }
    
    /**
     * Initializes a <code>DbProperties</code> object using the file info
     * passed in.
     * @param configs script configuration to start from, or null for defaults
     * @param fileInfo source of the properties file
     */
    protected DbProperties(ScriptConfig configs, FileInformation fileInfo) {
        dbScripts = new ArrayList();
        // Working on a copy means config lines in a nested file do not leak back into the
        // including file once it returns.
        configs = (configs != null ? new ScriptConfig(configs) : new ScriptConfig());
        BufferedReader br = new BufferedReader(fileInfo.getReader());
        try {
            String propertyLine = null;
            while((propertyLine = br.readLine()) != null) {
                // Lines holding only whitespace are skipped.
                if("".equals(propertyLine.trim()))
                    continue;
                
                // This check must come before the "#" comment check, since every config line also
                // starts with "#".
                if(propertyLine.startsWith(ScriptConfig.CONFIG_INDICATOR))
                    configs = processConfigs(configs, propertyLine);
                else if(propertyLine.startsWith("#")) //$NON-NLS-1$
                    continue;
                //A line naming a ".properties" file is read recursively as a nested properties file
                else if(propertyLine.lastIndexOf(".properties") >= 0) { //$NON-NLS-1$
                    DbProperties newProps = null;
                    try {
                        // This relies on the concrete FileInformation class declaring a
                        // constructor that takes one String. Any failure here, including errors
                        // while reading the nested file, is rethrown as a RuntimeException.
                        Class clazz = fileInfo.getClass();
                        Constructor cons = clazz.getDeclaredConstructor(new Class[] {String.class});
                        //Same kind of file info, pointing at the nested properties file under the current path
                        FileInformation newInfo = (FileInformation)cons.newInstance(new Object[] 
                            { fileInfo.getPath() + File.separator + propertyLine });
                        newProps = new DbProperties(configs, newInfo);
                    } catch(Exception e) {
                        throw new RuntimeException(e);
                    }
                    dbScripts.addAll(newProps.dbScripts);
                } else
                    dbScripts.add(new DbScript(configs, fileInfo.getPath(), propertyLine));
                
            }
        } catch(IOException ioe) {
            // Reading stops at the first IOException; scripts gathered so far are kept and no
            // exception reaches the caller.
            log.error("Exception occured while reading db properties file.", ioe); //$NON-NLS-1$
        }
    }
    
    
    
    /**
     * Creates a <code>DbProperties</code> object using the file passed
     * in as the source of the properties for db config.
     * @param fileName name of df config file
     * @return <code>DbProperties</code> entity
     */
    public static DbProperties createFromClasspath(String fileName) {
        try {
            // Any failure, including a missing resource, comes out as IllegalArgumentException;
            // the file-system variant throws SchemaException instead.
            return new DbProperties(new FileInformation(fileName) {
                Reader getReader() {
                    InputStream is = (InputStream)verifyFileExistence();
                    return new InputStreamReader(is);
                }
                Object verifyFileExistence() {
                    // The resource is looked up through the system class loader only.
                    InputStream is = ClassLoader.getSystemResourceAsStream(fileName);
                    if(is == null)
                        throw new IllegalArgumentException("Unable to locate resource [" + fileName + "] in classpath."); //$NON-NLS-1$ //$NON-NLS-2$
                    return is;
                }
            }); 
        } catch(Exception e) {
            String msg = "Exception occurred while processing properties file [" + fileName + "]."; //$NON-NLS-1$ //$NON-NLS-2$
            log.error(msg, e);
            throw new IllegalArgumentException(msg);
        }
    }
    
    /**
     * Used when we depend on a file from the file system
     * for processing.
     * @param fileName name of the db config file
     * @return <code>DbProperties</code> entity
     */
    public static DbProperties createFromFileSystem(String fileName) {
        try {
            return new DbProperties(new FileInformation(fileName) {
                Reader getReader() {
                    FileReader fr = null;
                    try {
                        File f = (File)verifyFileExistence();
                        fr = new FileReader(f);
                    } catch(Exception e) {
                        String msg = "Unable to find file with name: " + fileName; //$NON-NLS-1$
                        log.error(e);
                        throw new IllegalArgumentException(msg);
                    }
                    return fr;
                }
                Object verifyFileExistence() throws FileNotFoundException {
                    File f = new File(fileName);
                    if(!f.exists())
                        throw new FileNotFoundException("Unable to find file: " + f.getAbsolutePath()); //$NON-NLS-1$
                    return f;
                }
            });
        } catch(Exception e) {
            String msg = "Exception occurred while processing properties file [" + fileName + "]."; //$NON-NLS-1$ //$NON-NLS-2$
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }
    
    /**
     * Retrieve an iterator of {@link DbScript} entities.
     * @return iterator of {@link DbScript} objects
     */
    public Iterator dbScriptIterator() {
        return dbScripts.iterator();
    }
    
    protected ScriptConfig processConfigs(ScriptConfig configs, String configLine) {
        // A fresh copy is needed because each DbScript keeps a reference to the config it was
        // built with; changing a shared object would alter scripts already read.
        configs = new ScriptConfig(configs);
        configs.processLine(configLine);
        return configs;
    }
    
    
    private abstract static class FileInformation {
        
        protected String filePath;
        protected String fileName;
        
        /**
         * verifyFileExistence runs from this constructor, before subclass fields are set, so
         * implementations may use only fileName, which is assigned just before the call.
         */
        public FileInformation(String fileName) throws FileNotFoundException {
            if(fileName == null || "".equals(fileName.trim())) //$NON-NLS-1$
                throw new IllegalArgumentException("fileName should be a non-null and non-empty string [" + fileName + "]."); //$NON-NLS-1$ //$NON-NLS-2$
            this.fileName = fileName;
            verifyFileExistence();
        }
        
        /**
         * Returns the directory holding the file, canonicalized and cached after the first call.
         * For example, "conf/db.properties" read from working directory /app gives /app/conf.
         * Script lines and nested file lines are resolved against it.
         */
        String getPath() {
            if(filePath == null) {
                try {
                    File f = new File(fileName);
                    filePath = (new File(f.getAbsoluteFile().getParent())).getCanonicalPath();
                } catch(IOException ioe) {
                    log.error("Unable to canonicalize path name [" + filePath + "]."); //$NON-NLS-1$ //$NON-NLS-2$
                    throw new RuntimeException("Unable to canonicalize path name [" + filePath + "].", ioe); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            return filePath;
        }
        
        abstract Reader getReader();
        
        abstract Object verifyFileExistence() throws FileNotFoundException;
    }

}
