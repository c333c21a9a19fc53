/*
 * Finds which modules are installed in a database and reports their custom package differences.
 * The constructor reads the bundled module_version_calls resource into moduleMap, one NAME:PACKAGE
 * pair per line, in file order. loadInstalledModules then calls each package's PackageVersion
 * function and keeps the modules that answered, and getPackageDifferences builds a Module for each
 * of them. installedModules is assigned only by loadInstalledModules, so that must run before
 * getPackageDifferences.
 */
package com.selneren.installer.customization;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleList {
    private static Log log = Logging.getLog(ModuleList.class);

    private static final String NOT_INSTALLED = "not installed"; //Version marker for a module whose package could not be called
    
    private LinkedHashMap<String,String> moduleMap = new LinkedHashMap<String,String>();//KEY-MV_MODULE_NAME  VALUE- MV_MODULE_PACKAGE
    private LinkedHashMap<String, String> installedModules; //KEY-MV_MODULE_NAME  VALUE- VERSION_FOR_MV_MODULE

    public ModuleList() throws IOException,CustomizationException {

        InputStream inStrm = CustomFile.class.getResourceAsStream("module_version_calls");
        BufferedReader br = new BufferedReader(new InputStreamReader(inStrm));
        try {
            String currentLine;
            while ((currentLine = br.readLine()) != null) {
                String[] modules = currentLine.split(":");
                // Each line must hold exactly one colon: a blank line or "A:B:C" aborts
                // construction.
                if (modules.length != 2){
                    throw new CustomizationException("File \"module_version_calls\" has invalid format.");
                }
                // A repeated module name keeps its first position but takes the later package.
                moduleMap.put(modules[0].trim(), modules[1].trim());
            }
        } finally {
            try {
                br.close();
                if (inStrm != null)    {
                    inStrm.close();
                }
            }   catch(IOException ioe) {
                log.debug("Ignoring IOException on BufferedReader.close");
            }
        }
    }

    //Load all MV Modules installed in this Markview instance along with their version
    public Map<String,String> loadInstalledModules(Connection conn) {
        
        installedModules = new LinkedHashMap<String, String>();
        
        Iterator<String> moduleKeys = moduleMap.keySet().iterator();
        String module;
        String moduleVersion;
        while (moduleKeys.hasNext()) {
            module = moduleKeys.next();
            moduleVersion = getModuleVersion(module, conn);
            // Modules whose call failed are left out, so the returned map lists only the ones that
            // answered, in moduleMap order.
            if (!NOT_INSTALLED.equals(moduleVersion)) {
                installedModules.put(module, moduleVersion);
            }
        }
        return installedModules;
    }

    //For a MV Module get the version string from the underlying database
    public String getModuleVersion(String moduleType, Connection conn) {
        
        String moduleVersion = null;
        String packageName =  moduleMap.get(moduleType);
        CallableStatement cs = null;

        try {
            // Builds a JDBC escape call of the form {? = call PKG.PackageVersion}, with the
            // package looked up from moduleMap.
            cs = conn.prepareCall("{? = call "+packageName+".PackageVersion}");
            cs.registerOutParameter(1, Types.CHAR);
            cs.executeUpdate();
            moduleVersion = cs.getString(1);
        } catch (SQLException e) {
            // Any SQL failure, such as the package not existing, is reported as the NOT_INSTALLED
            // marker instead of an exception.
            moduleVersion = NOT_INSTALLED; 
        } finally {
            try {
                if (cs != null) {
                  cs.close();
                }
            } catch (SQLException e) {
                log.debug("Error while closing the Callable statement", e); 
            }
        }
        return moduleVersion;
    }
    
    public void getPackageDifferences(Connection conn) throws CustomizationException, IOException {
        
        Iterator<String> moduleKeys = installedModules.keySet().iterator();
        String module;
        String mVersion;
        
        while (moduleKeys.hasNext()) {
            module = moduleKeys.next();
            mVersion = installedModules.get(module);
            // Each Module gets the whole installed map so its exclusions can depend on the other
            // modules.
            Module mLocal = new Module(module,mVersion,installedModules); 
            mLocal.compareAllModulePackages(conn);
        }
    }
}
