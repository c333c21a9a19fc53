/*
 * Holds a compatibility map keyed by "name$version", whose value lists the exact "name$version"
 * entries that key works with, and answers dependency and compatibility queries from it. A key
 * depends on a module name when any entry in its list has that name, and it is compatible with a
 * version of that module only when that exact "name$version" is listed. The map comes either
 * ready-made or from CompatibilityMatrixLoader reading a directory; init then builds the derived
 * name views. Optional verification checks that every listed entry is itself a key, then that the
 * module-name dependency graph has no cycle.
 */
package com.selneren.installer.matrix;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.ModNameVersion;
import com.selneren.installer.matrix.util.GraphTopoSortEqualWeight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains compatibility map which contains:
 * 1.Keys are module names and versions in the form "name$version".
 * 2.Values are the lists of module names and versions the key module is
 * compatible with, as a Map<String, List<String>>.
 */
public class CompatibilityMatrix {

  private static Log log = Logging.getLog(CompatibilityMatrix.class);
	public static final char MOD_DELIMITER = ',';
	/**
	 * Joins and splits name and version; splitting uses the first "$", so "a$b$c" yields the name
	 * "a".
	 */
	public static final String MODNAME_VERSION_DELIMITER = "$";
	public static final String COMMENT_SIGN = "#";
	// Map<ModuleNameAndVersion,CompatibleMods>
	private Map<String, List<String>> modVersionToModVersion = null;
	// Map<ModuleNameAndVersion,Set<CompatibleModNames>>
	private Map<String, Set<String>> modVersionToModNames = null;
	// Set<String>
	private Set<String> allAvailableModNamesInCompMatrix = null;
	// List<String>
	private List<String> allAvailableModNameList = null;

	/**
	 * Creates CompatibilityMatrix object
	 * 
	 * @param fileDir is the directory of the compatibility matrix data file.
	 * @throws InstallerException
	 */
	public CompatibilityMatrix(String fileDir) throws InstallerException {
		// Loads from the directory with verification turned on.
		this(fileDir, true);
	}

	/**
	 * Uses the given map as is, with no verification.
	 */
	public CompatibilityMatrix (Map<String, List<String>> modVersionToModVersion) {
    init(modVersionToModVersion);
	}

	/**
	 * The checks run after init because they read the key set and the derived name views that init
	 * builds.
	 */
	public CompatibilityMatrix(String fileDir, boolean verifyOnLoad) throws InstallerException {
		CompatibilityMatrixLoader cml = new CompatibilityMatrixLoader();
		Map<String, List<String>> modVersionToModVersion = cml.loadDataFromDir(fileDir);
    init(modVersionToModVersion);
    if (verifyOnLoad) {
      verifyMatrix();
    }
	}
	
	private void logMatrix() {
    Set<String> availiableNameAndVersions = getAllAvailableModNameAndVersions();
    if (availiableNameAndVersions!=null && availiableNameAndVersions.size() > 0) {
    	log.debug("available modules = " + availiableNameAndVersions);
    }
	}

	/**
	 * The raw map must be stored first, since both derived views read it; the name list is left
	 * null until first requested.
	 */
	private void init(Map<String, List<String>> modVersionToModVersion) {
    setCompatibleModuleNameAndVersions(modVersionToModVersion);
    setCompatibleModVersionToModNames(modVersionToModVersion);
    setAllAvailableModNames();
    logMatrix();
	}
	
	/**
	 * Column entries are checked first, so the cycle check works on a matrix whose entries all
	 * resolve to keys.
	 */
	public void verifyMatrix() throws InstallerException {
    checkEveryColumnModValid();
    checkCircularDependency();
	}

	/**
	 * Looks up the modules the given module is compatible with.
	 *      
	 * @param moduleNameAndVersion 
	 * @return the list of all modules this module is compatible with, or an
	 *         empty list if the module is not in the matrix.
	 */
	public List<String> getCompatibleModuleNameAndVersions(String moduleNameAndVersion) {
		// An unknown key gives a fresh empty list rather than null, so callers such as
		// isFirstCompatibleWithSecond can call contains directly.
		List<String> compModObj = modVersionToModVersion.get(moduleNameAndVersion);
		return (compModObj != null)? compModObj : new ArrayList<String>();
	}

  public Set<String> getCompatibleModuleNames(String modNameAndVers) {
  	// Unlike getCompatibleModuleNameAndVersions, this returns null for a key that is not in the
  	// matrix.
  	return modVersionToModNames.get(modNameAndVers);
  }

	public boolean isFirstCompatibleWithSecond (String mod1, String ver1, String mod2, String ver2) {
		// For ("a","1","b","2"), this looks up the list under "a$1" and then checks it for "b$2".
		List<String> compMod = getCompatibleModuleNameAndVersions(mod1+"$"+ver1);
		// e.g. (unix_idm_platform$5.0).contains(idm_manager$4.0)
		return compMod.contains(mod2+"$"+ver2); 
	}

	/**
	 * @return compatibilityMatrix Map<ModuleNameAndVersion, compatible list>,
	 *         which is a modVersionToModVersion matrix.
	 */
	public Map<String, List<String>> getCompatibilityMatrix() {
		// Returns the internal map itself, so changes made through it are seen by all lookups.
		return modVersionToModVersion;
	}

	public Set<String> getAllAvailableModNameAndVersions() {
  	// A live key-set view of the map; only keys count as available, not entries that appear only
  	// inside lists.
  	return modVersionToModVersion.keySet();
  }
  
	public Set<String> getAllAvailableModNames() {
		// Built lazily, but it stays null for an empty matrix because the setter only assigns when
		// keys exist.
		if (allAvailableModNamesInCompMatrix == null) {
			setAllAvailableModNames();
		}
  	return allAvailableModNamesInCompMatrix;
  }

	public List<String> getAllAvailableModNameList() {
		// Built lazily from the name set, and likewise left null when there are no names.
		if (allAvailableModNameList == null) {
			setAllAvailableModNameList();
		}
  	return allAvailableModNameList;
  }

	public int size() {
		Map<String, List<String>> allEntries = getCompatibilityMatrix();
		return (allEntries != null) ? allEntries.size() : 0;
  }

	public boolean modNameAndVersionExists(String moduleName, String modVersion) {
		return getAllAvailableModNameAndVersions().contains(moduleName+"$"+modVersion);
  }

	/**
	 * Gives null when the name or version is null or the key is absent; otherwise a new list
	 * copied from the name set, in that set's iteration order.
	 */
	public List<String> getDependingModuleNames(String modName, String modVersion) {
  	List<String> dependentModNames = null;
  	if (modName != null && modVersion != null) {
    	String modNameAndVersion = modName+"$"+modVersion;
    	Set<String> modNamesSet = getCompatibleModuleNames(modNameAndVersion);
    	if (modNamesSet != null) {
        dependentModNames = new ArrayList<String>();
         Iterator<String> iter = modNamesSet.iterator();
         while (iter.hasNext()) {
             dependentModNames.add(iter.next());
         }
    	}
  	}
  	return dependentModNames;
  }

  public boolean hasMissingModule(
      ModMultiVersionOrganizer modOrg, String additionalInfo)
      throws InstallerException {
  	// Every name/version pair in the organizer is checked, and all missing ones are collected into
  	// one message before anything is thrown.
  	boolean modsMissing = false;
  	StringBuffer buf = new StringBuffer(" ");
  	
  	if (modOrg != null && modOrg.size() > 0) {
  		Set<String> allAvaiModNameAndVersions = getAllAvailableModNameAndVersions();
  		HashMap<String, HashMap<String, ModuleSource>> firstLevelMap = 
  			modOrg.getFirstLevelMap();
      Set<String> modNames = firstLevelMap.keySet();
  		Iterator<String> modNameIter = modNames.iterator();
      while (modNameIter.hasNext()) {
      	String modName = modNameIter.next();
      	HashMap<String, ModuleSource> secLevelMap = modOrg.getVerMap(modName);
        Set<String> modVersions = secLevelMap.keySet();
        Iterator<String> modVerIter = modVersions.iterator();
        while (modVerIter.hasNext()) {
        	String modVersion = modVerIter.next();
        	String modNameAndVersion = modName+"$"+modVersion;
        	if (!allAvaiModNameAndVersions.contains(modNameAndVersion)){
        		modsMissing = true;
        		buf.append(" " + modNameAndVersion);
        	}
        }
      }
  	}

  	// Whenever something is missing this throws, so a normal return always gives false.
  	if (modsMissing) {
  		String info = "";
  		if (additionalInfo != null) {
  			info = additionalInfo;
  		}
  		// With "x$1" missing, this appends " The missing modules are: {  x$1}." to the caller's
  		// text.
  		info += " The missing modules are: {" + buf.toString() + "}.";
      log.debug(" The whole set of modules just checked are {" + modOrg.toString() + "}");
  		throw new InstallerException("Compatibility matrix exception.", info);
  	}
  	return modsMissing;
  }

  // collects the module names of all "key" modules of the matrix.
  private void setAllAvailableModNames() {
    // Names come only from keys, so a module named only inside lists is left out.
    Set<String> allModNameVersions = getAllAvailableModNameAndVersions();
    if (allModNameVersions != null && allModNameVersions.size() > 0) {
    	allAvailableModNamesInCompMatrix = new HashSet<String>();
      Iterator<String> iter = allModNameVersions.iterator();
      while (iter.hasNext()) {
      	allAvailableModNamesInCompMatrix.add(getModuleFromNameAndVersion(iter.next()));
      }
    }
	}

	/**
	 * The map is just referred and set to the internal map of this object.
	 * @param modVersionToModVersion
	 */
	private void setCompatibleModuleNameAndVersions(
			Map<String, List<String>> modVersionToModVersion) {
		this.modVersionToModVersion = modVersionToModVersion;
	}

	private void setCompatibleModVersionToModNames(
			Map<String, List<String>> modVersionToModVersion) {
		// For each key, its list is reduced to a set of names; for example "a$1" ->
		// ["b$2","b$3","c$1"] gives {"b","c"}, and an entry without "$" adds null.
		modVersionToModNames = new HashMap<String, Set<String>>();
		
    Set<String> modNameAndVersions = modVersionToModVersion.keySet();
    Iterator<String> iter = modNameAndVersions.iterator();
    while (iter.hasNext()) {
    	String modNameAndVersion = iter.next();
    	List<String> compModNameAndVs = modVersionToModVersion.get(modNameAndVersion);

    	Set<String> modNames = new HashSet<String>();
    	Iterator<String> modIter = compModNameAndVs.iterator();
    	while (modIter.hasNext()) {
    		String nameAndVers = modIter.next();
    		modNames.add(getModuleFromNameAndVersion(nameAndVers));
    	}
    	modVersionToModNames.put(modNameAndVersion, modNames);
    }
	}

	/**
	 * Extracts the module name from a module name and version string.
	 * @param moduleNameAndVersion 
	 * @return the module name, or null if the string has no delimiter.
	 */
	protected String getModuleFromNameAndVersion(String moduleNameAndVersion) {
		// "idm$4.0" gives "idm"; a null input or a string with no "$" gives null.
		return (moduleNameAndVersion != null 
				&& moduleNameAndVersion.contains(MODNAME_VERSION_DELIMITER))? 
				moduleNameAndVersion.substring(0, moduleNameAndVersion.indexOf(MODNAME_VERSION_DELIMITER)) 
				: null;
	}

	private void setAllAvailableModNameList() {
    Set<String> allModNames = getAllAvailableModNames();
    if (allModNames != null && allModNames.size() > 0) {
    	allAvailableModNameList = new ArrayList<String>();
      Iterator<String> iter = allModNames.iterator();
      while (iter.hasNext()) {
      	allAvailableModNameList.add(iter.next());
      }
    }
	}

  /**
   * Every entry in every row's list must be a row key; the first one that is not stops the check
   * with an exception.
   */
  protected void checkEveryColumnModValid() throws InstallerException {
    Map<String, List<String>> masterMatrix = getCompatibilityMatrix();
    Set<String> allRowNames = getAllAvailableModNameAndVersions();
    Iterator<String> rowIter = allRowNames.iterator();
    while (rowIter.hasNext()) {
    	String oneRowName = rowIter.next();
    	List<String> colNamesFor1Row = masterMatrix.get(oneRowName);      	
    	for (int i =0; i<colNamesFor1Row.size();i++) {
        String colName = colNamesFor1Row.get(i);
      	if (!allRowNames.contains(colName)) {
          throw new InstallerException("Compatibility matrix exception.", " The module "+ colName+
            " does not correspond to some row name!");
      	}
    	}
    }
	}

  protected void checkCircularDependency() throws InstallerException {
  	if (existCirculrModuleDependency()) {
  		throw new InstallerException("Compatibility matrix exception.", 
        "No solution: There is a cycle in the module name dependency graph!");  			
  	}
	}
  
	/**
	 * GraphTopoSortEqualWeight reports whether a topological order exists; if none exists, the
	 * graph has a cycle.
	 */
	public boolean existCirculrModuleDependency() throws InstallerException {
  	GraphTopoSortEqualWeight topoSort = new GraphTopoSortEqualWeight(this);
		return (!topoSort.topologicalSort()); // if sort exists, it can not have circular dependency.
  }
  
	public boolean isFirstModDependentOnModName(String firstModName,
      String firstModVersion, String secModName) {
    // Dependency is decided by module name only, whatever the version.
    List<String> dependingModuleNames = getDependingModuleNames(firstModName,
				firstModVersion);
		return (dependingModuleNames != null) 
      && dependingModuleNames.contains(secModName);
	}

	/**
	 * Checks every ordered pair, including a module against itself, and keeps going after a
	 * failure so that every incompatibility is logged; an empty list returns true.
	 */
	public boolean checkCompatible(List<ModNameVersion> modules) {
		boolean compatible = true;
		String message = null;
		log.info("checkCompatible(): total modules size="+modules.size());
		for (int i=0; i<modules.size(); i++) {
			ModNameVersion modi = modules.get(i);
			String modNamei = modi.getModuleName();
			String modVersioni = modi.getModuleVersion();
			for (int j=0; j<modules.size(); j++) {
				ModNameVersion modj = modules.get(j);
				String modNamej = modj.getModuleName();
				String modVersionj = modj.getModuleVersion();
				// get depending modNames. If one of these depending modName equals
				// modNamej, then compatibility check is needed.
				if (isFirstModDependentOnModName(modNamei, modVersioni, modNamej)) {
					log.trace("checkCompatible():"+modNamei+"$"+modVersioni+
							" is dependent on module name: "+modNamej);
					
					// check compatibility.
					if (!isFirstCompatibleWithSecond(modNamei, modVersioni, 
							modNamej, modVersionj)) {
						message = "  Incompatible:"+modNamei+"$"+modVersioni+
							" is incompatible with "+modNamej+"$"+modVersionj;
						log.info(message);
						compatible = false;
					} else {
						log.trace("  Compatible:"+modNamei+"$"+modVersioni+
								" is compatible with "+modNamej+"$"+modVersionj);
					}
				}// dependency check
				else {
					log.trace("checkCompatible():"+modNamei+"$"+modVersioni+
							" is not-related to module name: "+modNamej);
				}
			}
		}
		log.info("checkCompatible(): compatible? "
				+ ((compatible) ? "YES" : "NO."));
		return compatible;
	}
}
