/*
 * Works out which custom database packages a module ships and checks each one against the
 * database. The constructor first fills excludePackages from the other installed modules, then
 * scans the bundled module_packages resource for the block matching this module and version, so
 * the exclusions must exist before the scan. When no block yields a package, the version is
 * shortened one dot-part at a time and the scan repeats. compareAllModulePackages later walks the
 * resulting package map, writing a header and one difference report per package through the
 * CustomFile from getFileRef.
 */
package com.selneren.installer.customization;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class Module {
    private static Log log = Logging.getLog(Module.class);

    private String moduleName; //MV Module Name
    private String moduleVersion; //MV Module Version
    /**
     * Keys are package names as written in the resource; values are resource paths built from the
     * module name and the version whose block matched.
     */
    private HashMap<String, String> customPackageList;//KEY-PACKAGE_NAME VALUE-SOURCE_FILE_PATH
    private HashSet<String> excludePackages;
    /**
     * Only the keys of this map are read here, to decide exclusions.
     */
    private LinkedHashMap<String,String> installedModules;//KEY-MV_MODULE_NAME  VALUE- VERSION_FOR_MV_MODULE
    /**
     * True only when some version's block produced at least one package that was not excluded.
     */
    private boolean hasPackages;
    public static final String MODULE_NAME_CORE = "CORE";
    public static final String MODULE_MAX_CORE_VER = "6.0";
    
    public Module(String mName, String mVersion, LinkedHashMap<String,String> instModuleMap) throws CustomizationException {
        moduleName = mName;
        moduleVersion = mVersion;
        installedModules = instModuleMap;
        setExcludedPackages();
        setModulePackages();
    }

    //Populate packages to be excluded based on configuration of other modules products
    private void setExcludedPackages() {

        excludePackages = new HashSet<String>();
        
        // Exclusions apply only to the CORE module; other modules keep every package listed for
        // them.
        if (MODULE_NAME_CORE.equals(moduleName)) {
            if (installedModules.containsKey("MVRM")
                    || installedModules.containsKey("MVDL")) {
                excludePackages.add("MV_ADMIN_CUSTOM");
            }

            if (installedModules.containsKey("MVOA")) {
                // Compares the first three characters, so "4.7.2" excludes OWA_CUSTOM while "5.0"
                // excludes MVW_AUTHENTICATE_CUSTOM; the version must have at least three
                // characters here.
                if (0 == moduleVersion.substring(0, 3).compareTo("4.7")) {
                    excludePackages.add("OWA_CUSTOM");
                } else {
                    excludePackages.add("MVW_AUTHENTICATE_CUSTOM");
                }
            }

            if (installedModules.containsKey("MVERP")) {
                excludePackages.add("MVT_FILTERING_UTILITY_CUSTOM");
            }

            if (installedModules.containsKey("MVAP")
                    || installedModules.containsKey("MVOAAP")) {
                excludePackages.add("MV_PREFERENCE_CUSTOM");
                excludePackages.add("MV_LOV_CUSTOM");
                excludePackages.add("MV_MARKUP_CUSTOM");
                excludePackages.add("MV_FORM_CUSTOM");
                excludePackages.add("MVT_WEB_DISPLAY_CUSTOM");
                excludePackages.add("MV_VIEWER2_CUSTOM");
                excludePackages.add("MVT_QUEUE_MESSAGE_CUSTOM");
            }
        }
    }

    //Get the list of custom packages for this MV Module
    private void setModulePackages() throws CustomizationException {
        
        log.debug("Module: " + moduleName + " " + moduleVersion);

        try {
            int vLength;
            String[] newVersion;

            hasPackages = setModulePackages(moduleVersion);
            String retryVersion = moduleVersion;
            // Fallback trace: "4.7.2" with no packages splits into [4,7,2], drops the last part
            // and retries "4.7", then "4"; a single part ends the loop with hasPackages still
            // false, so the module reports no packages rather than failing.
            while (!hasPackages) {
                newVersion = retryVersion.split("\\.");
                vLength = newVersion.length;

                if (vLength <= 1) {
                    return;
                }

                StringBuilder sb = new StringBuilder(newVersion[0]);
                for (int i = 1; i < vLength - 1; i++) {
                    sb.append(".").append(newVersion[i]);
                }

                retryVersion = sb.toString();

                hasPackages = setModulePackages(retryVersion);
            }
        } catch (IOException ioe) {
            hasPackages = false;
            
            log.error("Exception while checking module packages:", ioe);
            
            throw new CustomizationException(ioe);
        }
    }

    private boolean setModulePackages(String mVersion) throws IOException {
        boolean writeLine = false;
        // The map is replaced on every attempt, so an attempt that finds nothing leaves no entries
        // for the next one.
        this.customPackageList = new HashMap<String, String>();

        String resDir = moduleName + "/" + mVersion;
        // The name is relative, so the resource is looked up in the package of CustomFile; if it
        // is missing, every attempt returns false.
        InputStream inStrm = CustomFile.class.getResourceAsStream("module_packages");
        if (inStrm == null){
            log.debug("No module_packages file found");
            return false;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(inStrm));
        try {
            String currentLine;
            while ((currentLine = br.readLine()) != null) {
                // Markers match the whole line ignoring case, e.g. "CORE:4.7:START". END is tested
                // before writing and START after, so neither marker line is ever stored.
                if (currentLine.equalsIgnoreCase(moduleName + ":" + mVersion + ":END")){
                    writeLine = false;
                }
                if (writeLine) {
                    String currentPackage = currentLine.trim();
                    // Package lines are trimmed and tested in upper case against the exclusion
                    // set, while the stored key keeps its original case.
                    if(!excludePackages.contains(currentPackage.toUpperCase())) {
                        customPackageList.put(currentPackage,resDir + "/" + currentPackage);
                    }
                }
                if (currentLine.equalsIgnoreCase(moduleName + ":" + mVersion + ":START")) {
                    writeLine = true;
                }
            }
        } finally {
            try {
                br.close();
                inStrm.close();
            } catch (IOException ioe) {
                log.debug("Ignoring IOException on BufferedWriter.close");
            }
        }
        // A block whose packages were all excluded counts as empty and also triggers the
        // shorter-version retry.
        if (customPackageList.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
    
    //Compare all module's custom packages with custom versions in resource directory
    public void compareAllModulePackages(Connection conn) throws IOException {
        
        CustomFile cf= CustomFile.getFileRef(); 
        cf.writeModuleHeader(moduleName, moduleVersion);
        if (!hasPackages) {
            
            String[] packageDifferences = new String[1];
            packageDifferences[0] = "No Custom Packages Defined.";

            cf.writeDifferences("NONE", packageDifferences);
            return;
        }
        
        // HashMap order is unspecified, so packages are reported in no fixed order.
        Iterator<String> cpList = customPackageList.keySet().iterator();
        while(cpList.hasNext()) {
            
            String packageName = cpList.next();
            
            CustomPackage cp = new CustomPackage(packageName, conn);
            // Each package body is backed up before its comparison is written.
            cp.backupPackageBody();
            
            // The path carries the version that matched, so after fallback it reads
            // CORE/4.7/<package> even for version 4.7.2.
            String[] packageDifferences = cp.comparePackageToString(CustomFile.readFile(customPackageList.get(packageName)));
            cf.writeDifferences(packageName, packageDifferences);
        }
    }
}
