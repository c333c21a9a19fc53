package com.selneren.installer.matrix;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.matrix.constants.DataLocation;
import com.selneren.installer.matrix.constants.LogMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds, per module name, its candidate versions and where each came from. Intended invariant: no
 * module name maps to an empty version map. removeModVersion, containsModName and setVerMap drop
 * such entries when they meet them.
 */
public class ModMultiVersionOrganizer {

	private static final Log log = Logging.getLog(ModMultiVersionOrganizer.class);

	// Map [module_name, HashMap[mod_version, Location] ]
	//		   1st level map     2nd level map
	private HashMap< String, HashMap<String, ModuleSource> > firstLevelMap;


	public ModMultiVersionOrganizer() {
		firstLevelMap = new HashMap< String, HashMap<String, ModuleSource> > ();
	}

	public int size() {
		return firstLevelMap.size();
	}

	/**
	 * A blank or whitespace-only name or version is rejected here, before delegating as a
	 * one-element list.
	 */
	public void insertModVersion(final String modName, final String modVersion, final DataLocation srcLoc,
	        final boolean replaceSource) throws InstallerDependencyException {
		// insert (modName, mod_version) pair. If this module name is not
		// yet in the map, then insert a new key modName and set this value
		// with a new HashMap, so that we can insert mod_version into this
		// inner map

		if ( (modName == null)||(modName.trim().length() == 0) ) {
			log.error(LogMessages.EMPTY_MOD_NAME);
			throw new InstallerDependencyException("The module name is empty!");
		}
		if ( (modVersion == null)||(modVersion.trim().length() == 0) ) {
			log.error(LogMessages.EMPTY_MOD_VERSION);
			throw new InstallerDependencyException("The module version is empty!");
		}

		List<String> verlist  = new ArrayList<String>();
		verlist.add(modVersion);
		insertModVersionList(modName, verlist, srcLoc, replaceSource);
	}

	/**
	 * remove the (modName, modVersion) entry from the multi-version organizer
	 * @param modName
	 * @param modVersion
	 * @throws InstallerDependencyException
	 */
	public void removeModVersion(final String modName, final String modVersion)
					throws InstallerDependencyException {
		// Returns before the argument checks, so blank arguments pass silently when the organizer
		// is empty.
		if ( firstLevelMap.size() == 0 ) {
			return;
		}
		
		log.debug("removeModVersion(): to remove modName'"+modName+"' with modVersion'"+modVersion+"'");
		
		if ( (modName == null)||(modName.trim().length()==0)
				||(modVersion ==null)||(modVersion.trim().length()==0) ) {
			// When both are blank, the module-name message is the one thrown.
			if ( (modName==null)||(modName.trim().length()==0) ) {
				throw new InstallerDependencyException("The module name is empty! in removeModVersion(modName, modVersion )");
			}
			throw new InstallerDependencyException("The module version is empty! in removeModVersion(modName, modVersion )");
		}
		HashMap<String, ModuleSource> secLevelMap = firstLevelMap.get(modName);
		// the firstLvlMap (modName, versionLocMap) should not contain any
		// pair(modName, <empty version,loc map>). If this entry exists,
		// we delete it. Otherwise, we are incurring a memory leak.
		if (secLevelMap != null) {
			if ( secLevelMap.size() > 0 ) {
				if ( secLevelMap.containsKey( modVersion ) ) {
					// Removing the last version also removes the module name. Removing an absent
					// version changes nothing.
					secLevelMap.remove(modVersion);
					if ((secLevelMap.size()==0)) {
						firstLevelMap.remove(modName);
					}
				}
			} 
		}
	}
	/**
	 * 
	 * @param modName
	 * @return true if there exists at least one key-value pair <modName, version-location map> 
	 * in the first-level map.
	 * 
	 * This method check also if the version-Location map > 0, if not, we remove the pair
	 * <modName, versLocMap) from the multi version organizer. This is to garantee an invariant
	 *  containsModName( modName ) == true ==> getVerList(modName).size() > 0
	 */
	public boolean containsModName(final String modName) {
		// Not a pure query: an empty version map found here is removed. Calling it while iterating
		// getModNameSet() or getFirstLevelMap() can therefore throw
		// ConcurrentModificationException.
		boolean contains = false;
		HashMap<String, ModuleSource> secLevelMap = firstLevelMap.get(modName);
		if (secLevelMap != null) {
			if ( secLevelMap.size() > 0 ) {
				contains = true;
			} else {
				firstLevelMap.remove(modName);
			}
		} 
		return contains;
	}
	
	public boolean containsVersion( final String modName, final String modVersion ) {
		boolean contain = false;
		// Unlike containsModName, this leaves empty entries in place.
		if ( firstLevelMap.containsKey(modName) ) {
			HashMap<String, ModuleSource> verMap = firstLevelMap.get(modName);
			if ( (verMap != null )&&(verMap.containsKey( modVersion )) ) {
				contain = true;
			}
		}
		return contain;
	}
	/**
	 * getSingleVersion(): to get the only one version of a given module name in
	 * this collection of modName-Version key-value pair.
	 * 
	 * @param modName
	 * @return the only one version of modName module. 
	 * If there are more than one versions, then throw an exception 
	 * If there is no version, return null.
	 */
	public String getSingleVersion(final String modName)
	                     throws InstallerDependencyException {
		
		// Null when the module is absent or has no versions. More than one version is an error,
		// not a choice.
		String verString = null;
		HashMap<String, ModuleSource>  verMap = getVerMap(modName);
		if ( (verMap != null)&&(verMap.size() > 0) )  {
			Set<String> verSet = verMap.keySet();
			if ( verSet.size() > 1 ) {
				log.error("The module name " + modName
						+ " is supposed to have only one version in the target system, but it has "
						+ verSet.size() + " versions!" );
				throw new InstallerDependencyException( InstallerDependencyException.MORE_THAN_1VERSION_FOR_1MODULE
						,  modName);
			}
			// The set holds exactly one element here, so the loop takes it and stops.
			Iterator<String> iter = verSet.iterator();
			while (iter.hasNext() ) {
				verString = iter.next();
				break;
			}
		}
		return verString;
	}

	/**
	 * getVerList(): To get versions list from the version map of a modName
	 * (trying to get the second level map from the first level map)
	 * If the ModName is not in this multi-version organizer
	 * OR if there is no version for the given modName in this multi-version
	 * organizer, then this method returns null.
	 * @param modName
	 * @return
	 */
	public List<String> getVerList(final String modName) {

		if ( (firstLevelMap != null) && firstLevelMap.containsKey(modName) ) {
			HashMap<String, ModuleSource> verMap = firstLevelMap.get(modName);
			if ( (verMap != null) && (verMap.size() != 0) ) {
				// java.util.HashMap.keySet() returns a real view of the HashMap.
				Set<String> verSet = verMap.keySet();
				Iterator<String> iterVer = verSet.iterator();
				// A new list is returned, so the caller can change it without touching the
				// organizer. Its order follows HashMap iteration and is unspecified.
				List<String> verList = new ArrayList<String>();
				String modVer = null;
				while (iterVer.hasNext() ) {
					modVer = iterVer.next();
					verList.add(modVer);
				}
				return verList;
			} 
			else {
				// verMap.size( ) == 0 ==> this means that the first level map should delete this modName
				return null;
			}
		} 
		return null;
	}

	/**
	 * The internal map itself; changes made through it bypass the checks and the empty-entry
	 * cleanup.
	 */
	public HashMap<String, HashMap<String, ModuleSource>> getFirstLevelMap() {
		return firstLevelMap;
	}


	/**
	 * The live inner map, or null if the module is absent; changes made through it affect the
	 * organizer.
	 */
	public HashMap<String, ModuleSource> getVerMap( final String modName) {
		HashMap<String, ModuleSource>  verMap = null;
		if ( firstLevelMap.containsKey( modName ) ){
			verMap = firstLevelMap.get( modName );
		}
		return verMap;
	}
	
	public void setVerMap( final String modName, final HashMap<String, ModuleSource>  verMap) {
		// A null or empty map removes the module instead of storing an empty entry, which keeps
		// the invariant. A non-empty map is stored by reference.
		if ((verMap == null)||(verMap.size() == 0)) {
			firstLevelMap.remove(modName);
		} else {
			firstLevelMap.put(modName, verMap);
		}
	}	
	
	/**
	 * 
	 * @param modName
	 * @param modVerList
	 * @param srcLoc
	 * @throws InstallerDependencyException
	 * 
	 *             insert (modName, modVerList ). If this module name is not
	 *             yet in the map, then insert a new key modName and set this
	 *             value with a new HashMap, so that we can insert mod versions
	 *             from modVerList into this inner map. If modName is already
	 *             in the HashMap, then get the HashMap value of this modName
	 *             key. Insert mod versions into this inner HashMap.
	 * @param replaceSource
	 *            whether an already present version gets srcLoc as its new source location
	 */
	public void insertModVersionList(final String modName, final List<String> modVerList, final DataLocation srcLoc,
	        final boolean replaceSource) throws InstallerDependencyException {

		if ( (modName == null)||(modName.trim().length()==0) ) {
			log.error(LogMessages.EMPTY_MOD_NAME);
			throw new InstallerDependencyException("The module name is empty!");
		}
		HashMap<String, ModuleSource> secLevelMap = null;
		if ( firstLevelMap.containsKey(modName) ) {
			secLevelMap = firstLevelMap.get(modName);
		} 
		else {
			// A new inner map enters firstLevelMap only at the put after the loop, so an empty
			// list never creates an entry.
			secLevelMap = new HashMap<String, ModuleSource>();
		}
		if ( (modVerList == null)||(modVerList.size() == 0) ) {
			log.warn("The version map for module name " + modName + " is empty or null!" );
		} else {
			for (int i = 0; i < modVerList.size(); i++) {
				String verStr = modVerList.get(i);
				// A blank version throws in the middle of the list. For an existing module, the
				// earlier versions of the list are already in its live map. For a new module,
				// nothing is stored.
				if ( (verStr == null) || (verStr.trim().length() ==0))  {
					log.error(LogMessages.EMPTY_MOD_VERSION);
					throw new InstallerDependencyException("The module version is empty!");				
				}
				if ( secLevelMap.containsKey (verStr) ) {
					// replace location by srcLoc
					ModuleSource modSrc = secLevelMap.get(verStr);
					// With replaceSource false, the location recorded first is kept.
					if (replaceSource) {
					    modSrc.setSrcLocation(srcLoc);
					}
				} 
				else {
					secLevelMap.put( verStr, new ModuleSource(srcLoc) );
				}
			}
			firstLevelMap.put(modName, secLevelMap);
		}
	}

	/***
	 * 
	 * @param modNameVersion
	 *            the string with format <code><ModName>$<ModVersion> </code>
	 * @param srcLoc
	 * @throws InstallerDependencyException
	 *            if the input string is in a wrong format, throw this
	 *            exception
	 */
	public void insertModNameVersionString(final String modNameVersion, 
	                                       final DataLocation srcLoc,
	                                       final boolean replaceSource)
	                                   throws InstallerDependencyException {
	    // Splits at the first '$', so the version part may itself contain '$'. Example: "modA$1.0"
	    // gives "modA" and "1.0"; "$1.0" and "modA$" are rejected.
	    int pos = modNameVersion.indexOf('$');
		if ( (pos == -1) || (pos == modNameVersion.length() - 1 ) 
				|| (pos == 0) )  {
			log.error("The input string " + modNameVersion + " is not of the required" +  " <ModName>$<ModVersion> format!" );
			throw new InstallerDependencyException(
					InstallerDependencyException.INVALID_MODNAME_VERSION_FORMAT,
					" input string = " + modNameVersion);
		}
		else {
			String modName = modNameVersion.substring(0, pos);
			String modVersion = modNameVersion.substring(pos + 1,
					modNameVersion.length());
			// insertModVersion also rejects whitespace-only parts, e.g. " $1.0".
			insertModVersion(modName, modVersion, srcLoc, replaceSource);
		}
	}

	/**
	 * 
	 * @return the list of module names ( the modName string element
	 * 		   used by the first level map), or null if there is none.
	 * 		   Module names whose version maps are empty are skipped.
	 */
	public List<String> getModNameList() {
       // Null when nothing is stored, but an empty list when every stored name has an empty
       // version map.
       if ( (firstLevelMap==null) || ( firstLevelMap.size() == 0) ) {
    	   return null;
       }
       List<String> modNameList = new ArrayList<String>();
       Set<String> modNameSet = firstLevelMap.keySet();
       Iterator<String> iter = modNameSet.iterator();
       while (iter.hasNext() ) {
    	   String modName = iter.next();
    	   HashMap<String, ModuleSource> secLvlMap = firstLevelMap.get(modName);
    	   if ( (secLvlMap == null)||(secLvlMap.size() ==0) ) {
    		   log.warn( "Module name '"+ modName + "' has no associated version." 
    		   +"It should have been deleted from the Map of Maps by installer already." );
    		   continue;
    	   }
    	   modNameList.add(modName);
       }
       return modNameList;
	}
	public Set<String> getModNameSet() {
        // A live key set view that includes names with empty version maps, unlike
        // getModNameList().
        return firstLevelMap.keySet();
	}

	@Override
	public String toString() {
		// Produces e.g. " modA$[1.0, 1.1] modB$[2.0]", in HashMap order.
		StringBuffer modsDetails = new StringBuffer();
		if (firstLevelMap.size() > 0) {
			Set<String> modNameSet = firstLevelMap.keySet();
			for (Iterator<String> iter = modNameSet.iterator(); iter.hasNext();) {
				String modName = iter.next();
				HashMap<String, ModuleSource> secLevelMap = getVerMap(modName);
				if (secLevelMap != null) {
					modsDetails.append(" " + modName + "$");
					modsDetails.append(secLevelMap.keySet());
				}
			}
		}
		return modsDetails.toString();
	}
	
	/**
	 * 
	 * @return true iff the organizer contains at least one entry module name- empty version-Location map
	 */
	public boolean containsSomeEmptyEntry() {
	   // True when some entry breaks the no-empty-version-map invariant.
	   boolean containsSomeEmptyEntry = false;
       Set<String> modNames = firstLevelMap.keySet();
       Iterator<String> iterModName = modNames.iterator();
       while ( iterModName.hasNext() ) {
    	 String modName = iterModName.next();
    	 HashMap<String, ModuleSource>  secLvlMap = getVerMap(modName);
    	 if ( (secLvlMap == null) || (secLvlMap.size() == 0)) {
    		 containsSomeEmptyEntry = true;
    		 break;
    	 }
         
       }
	   return containsSomeEmptyEntry;
	}

}
