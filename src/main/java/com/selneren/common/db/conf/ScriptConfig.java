/*
 * Holds two flags that apply to the scripts listed in a properties file: whether a script's run is
 * recorded, and whether patches reload. The defaults are recorded and no reload. processLine
 * changes the flags from the space-separated tokens on a line that starts with CONFIG_INDICATOR.
 * The copy constructor lets a caller start a new configuration from an existing one without
 * changing the original.
 */
package com.selneren.common.db.conf;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.util.StringTokenizer;

public class ScriptConfig {
    
    private static final Log log = Logging.getLog(ScriptConfig.class);
    /**
     * Prefix that marks a configuration line; text after it is split into tokens.
     */
    public static final String CONFIG_INDICATOR = "#!--"; //$NON-NLS-1$
    public static final String RECORD_SCRIPT_ON = "record"; //$NON-NLS-1$
    public static final String RECORD_SCRIPT_OFF = "record-off"; //$NON-NLS-1$
    public static final String RELOAD_PATCHES_ON = "reload-on"; //$NON-NLS-1$
    public static final String RELOAD_PATCHES_OFF = "reload-off"; //$NON-NLS-1$

    
    private boolean isRecordable;
    private boolean reloadPatches;
    
    public ScriptConfig() {
        isRecordable = true;
        reloadPatches = false;
    }
    
    /**
     * Copies both flags; the argument must be non-null.
     */
    public ScriptConfig(ScriptConfig configs) {
        isRecordable = configs.isRecordable;
        reloadPatches = configs.reloadPatches;
    }
    
    
    /**
     * Tokens apply left to right, so the later one wins: "#!--record-off record" leaves
     * isRecordable true. Unknown tokens are logged and skipped, and a line without the prefix
     * changes nothing.
     */
    public void processLine(String configLine) {
        if(configLine.startsWith(CONFIG_INDICATOR)) {
            StringTokenizer token = new StringTokenizer(
                    configLine.substring(CONFIG_INDICATOR.length()), " "); //$NON-NLS-1$
            while(token.hasMoreTokens()) {
                String config = token.nextToken();
                log.trace("Processing script config [" + config + "].");  //$NON-NLS-1$//$NON-NLS-2$
                if(RECORD_SCRIPT_ON.equals(config)) {
                    log.debug("Turning script logging on."); //$NON-NLS-1$
                    isRecordable = true;
                } else if(RECORD_SCRIPT_OFF.equals(config)) {
                    log.debug("Turning script logging off."); //$NON-NLS-1$
                    isRecordable = false;
                } else if(RELOAD_PATCHES_ON.equals(config)) {
                    log.debug("Turning patch reloading on."); //$NON-NLS-1$
                    reloadPatches = true;
                } else if(RELOAD_PATCHES_OFF.equals(config)) {
                    log.debug("Turning patch reloading off."); //$NON-NLS-1$
                    reloadPatches = false;
                } else
                    log.warn("Unknown script config [" + config + "].");  //$NON-NLS-1$//$NON-NLS-2$
            }
        } else
            log.debug("No configurations specified on this line."); //$NON-NLS-1$
    }
    
    public boolean isRecordable() {
        return isRecordable;
    }
    
    public boolean reloadPatches() {
        return reloadPatches;
    }
}
