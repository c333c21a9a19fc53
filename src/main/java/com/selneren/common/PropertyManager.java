package com.selneren.common;

import com.selneren.common.exception.CommonException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Utility class to centrally handle properties related functionality.
 */
public class PropertyManager {
    /* The proper suffix for a Java properties file. */
    public static String PROPERTY_SUFFIX = ".properties";
    /**
     * The cache is keyed by the exact name passed in. "app" and "app.properties" can resolve to
     * the same file, but they are loaded and cached as two separate managers.
     */
    public static Map<String, PropertyManager> propMap = new HashMap<String, PropertyManager>();
    private Properties props = new Properties();

    /**
     * Returns the cached instance of the Property Manager for the specified property file.
     * 
     * @param propFileName the name of the property file. It will be searched on the filesystem and in the CLASSPATH.
     * @throws CommonException if one is thrown while reading the specified file.
     */
    public static synchronized PropertyManager getPropertyManager(String propFileName) throws CommonException {
        // The check and insert run under the class lock, so concurrent callers for one name share
        // a single instance. A failed load throws before the put, so nothing is cached and the
        // next call tries again.
        if (!propMap.containsKey(propFileName)) {
            PropertyManager propManager = new PropertyManager(propFileName);
            propMap.put(propFileName, propManager);
        }

        return propMap.get(propFileName);
    }

    /**
     * Clears the cache of property files.
     */
    public static synchronized void clearCache() {
        // Managers already handed out keep their loaded properties; only later lookups load again.
        propMap.clear();
    }

    /**
     * Constructor allowing the PropertyManager to be seeded from multiple sources.
     * 
     * @param propFileName the name, as well as the fully qualified name, of a properties file that should be loaded.
     * @param props additional properties that should be loaded into the property manager. The propFileName will be
     *            looked on the filesystem and in the CLASSPATH.
     */
    public PropertyManager(String propFileName, Properties props) throws CommonException {
        if (props == null) {
            throw new IllegalArgumentException("Properties parameter cannot be null");
        }

        // The caller's object is kept, not copied. Values from the file are loaded into it and
        // override keys of the same name, and later changes through either reference are seen by
        // both.
        this.props = props;

        init(propFileName);
    }

    /**
     * Constructor.
     * 
     * @param propFileName the name, as well as the fully qualified name, of the properties file. It will be searched on the filesystem and in
     *            the CLASSPATH.
     */
    public PropertyManager(String propFileName) throws CommonException {
        init(propFileName);
    }

    // Loading the given properties file in the memory
    private void init(String propFileName) throws CommonException {
        // Sources are tried in this order: the name as a filesystem path, the path plus
        // ".properties", a class-loader resource with the name, then that resource plus
        // ".properties". The first match wins and no later source is merged in.
        try {
            // The properties file is loaded first off the filesystem
            // and then off the package resource
            if (new File(propFileName).canRead()) {
                props.load(new BufferedReader(new FileReader(propFileName)));
            } else if (new File(propFileName + PROPERTY_SUFFIX).canRead()) {
                props.load(new BufferedReader(new FileReader(propFileName + PROPERTY_SUFFIX)));
            } else {

                InputStream stream = getClass().getClassLoader().getResourceAsStream(propFileName);

                if (stream != null) {
                    props.load(stream);
                } else {
                    InputStream suffixedStream = getClass().getClassLoader().getResourceAsStream(propFileName + PROPERTY_SUFFIX);

                    if (suffixedStream != null) {
                        props.load(suffixedStream);
                    } else {
                        throw new CommonException(CommonException.CANNOT_OPEN_FILE, "The given properties file '"
                                + propFileName + "' is missing. Check that your path is on the filesystem on in your CLASSPATH.");
                    }
                }
            }
        } catch (IOException e) {
            // A read error on a source that exists gets the same code and "missing" message as a
            // file that cannot be found.
            throw new CommonException(CommonException.CANNOT_OPEN_FILE, "The given properties file '" + propFileName
                    + "' is missing. Check that your path is on the filesystem on in your CLASSPATH.");
        }
    }

    /**
     * Return the value corresponding to the key in the given properties file.
     * 
     * @param  propertyKey the key whose corresponding value is desired.
     * @return the value corresponding to the given key.
     */
    public String getProperty(String propertyKey) {
        // This uses Hashtable.get, so defaults held by a Properties object are not consulted. A
        // missing key returns null.
        return ( String ) props.get(propertyKey);
    }

    /**
     * Returns the properties object.
     * 
     * @return the properties object
     */
    public Properties getProperties() {
        // Returns the live object, which every holder of a cached manager shares. Changes made
        // through it affect all of them.
        return props;
    }
}
