package com.selneren.installer.matrix;

import com.selneren.common.VersionComparator;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerImage;
import com.selneren.installer.InstallerInstance;
import com.selneren.installer.Product;
import com.selneren.installer.TargetRegistry;
import com.selneren.installer.matrix.constants.DataLocation;
import com.selneren.installer.matrix.constants.LogMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns the selected products, the install image and the target registry into per-module version
 * sets, and narrows them to the versions that every source allows.
 */
public class PrepareModules {
	private static final Log log = Logging.getLog(PrepareModules.class);

	private Set<String> modsSetToStartBFS = null;
	private List<String> modsListToStartBFS = null;

	/**
	 * 
	 * @param installInstance
	 *            the installInstance holding the selected products.
	 * 
	 * @return the modules (name, versions) needed by the selected products
	 * 
	 */

	ModMultiVersionOrganizer readMods4SelectedProds(InstallerInstance installInstance)
			throws InstallerDependencyException {
		/* read modules for selected products. */

		ModMultiVersionOrganizer modOrg = new ModMultiVersionOrganizer();

		List<Product> selectedProds = installInstance.getProducts();

		if (selectedProds == null || selectedProds.size() == 0) {
			log.debug("No product is selected. No need to install any module!");
		}

		else {
			log.debug(selectedProds.size() + " products are selected.");

			// Module version sets are intersected across products. The first product to name a
			// module sets its versions, and each later product can only shrink them. For example,
			// {1.0,1.1} followed by {1.1,1.2} leaves {1.1}.
			for (int i = 0; i < selectedProds.size(); i++) {
				Product prod = selectedProds.get(i);

				// A null entry is treated as a bad product in the interview properties and fails
				// the whole read, rather than being skipped.
				if (prod == null) {
					String errorMsg = "The Product supplied in the preliminary_interview.properties file is not valid. "
							+ "Please enter a valid Product and rerun the generate interview template script.";
					throw new InstallerDependencyException(errorMsg);
				}

				log.debug("Product '" + prod.getName() + " with version " + prod.getVersion() + "' is selected.");

				// For each product, add the related modules to modsForSelectedProducts
				Set<String> modNamesSet = prod.getDistinctModuleNames();
				// Every selected product must name at least one module, so an empty set is an
				// error and not a no-op.
				if (modNamesSet == null || modNamesSet.size() == 0) {
					/*
					 * One product must rely on at least one module.
					 */

					log.error("There is no supporting modules for the product:" + prod.getName()
							+ " in the top-level install script.");
					String noModulesForSelectedProdErrMsg = "In the top-level install script, there is no supporting module for "
							+ "the selected product, Product Name:" + prod.getName();
					throw new InstallerDependencyException(noModulesForSelectedProdErrMsg);
				}

				Iterator<String> iterModNames = modNamesSet.iterator();
				while (iterModNames.hasNext()) {
					String modName = iterModNames.next();
					log.trace("Module name " + modName + " is needed by product " + prod.getName());
					// get the module version list which is supporting the selected product.
					List<String> currentVerList = prod.getVersionList(modName);

					// check if the map of the module name is already in modOrg.
					if (modOrg.getVerMap(modName) != null) {
						HashMap<String, ModuleSource> existingVerMap = modOrg.getVerMap(modName);
						// Remove each existing module version if it is not in this currentVerList.
						if (currentVerList != null && currentVerList.size() > 0) {
							// This trims existingVerMap in place. When it returns false the map
							// may already be emptied, but the exception below stops that state
							// from being used.
							boolean hasCommonVersions = removeVersionsFromFirstList(currentVerList,
									existingVerMap);
							if (hasCommonVersions) {
								// update modOrg information for this module name.
								modOrg.setVerMap(modName, existingVerMap);
							} else {
								String errorMsg = "No solution! In top-level install script, the supporting versions of "
										+ "module "
										+ "'" + modName + "' for the selected product " + "'" + prod.getName()
										+ "' are " + currentVerList
										+ " in conflict with the supporting versions of this module for other selected"
										+ " products.";
								String inconsistentVersionsErrMsg = errorMsg
										+ "Please check the consistency of the supporting versions of this module "
										+ "for different selected products in the install script. For example, if product1 "
										+ "needs only modA$1.0, but product2 needs only modA$1.1 or modA$1.2, then "
										+ "there is no solution to install both product1 and product2.";
								throw new InstallerDependencyException(inconsistentVersionsErrMsg);
							}
						} else {
							// do nothing, the module has no version restriction.
						}
					} else {
						// insert the list into modOrg
						modOrg.insertModVersionList(modName, currentVerList, DataLocation.UNKNOWN_SRCLOCATION, false);
					}
				}
			}
		}

		log.debug("read modules for selected products: modsForSelectedProducts = " + modOrg.toString());
		return modOrg;
	}

	/**
	 * 
	 * @param installImage
	 *            the InstallerImage object which is already parsed.
	 * 
	 * @return the modules (name, versions) available in the install image
	 */

	ModMultiVersionOrganizer readModsFromInstallImage(InstallerImage installImage)
			throws InstallerDependencyException {
		/* read modules for available modules in the install image. */

		ModMultiVersionOrganizer modOrg = new ModMultiVersionOrganizer();

		Map<String, String> moduleLocations = installImage.getModuleLocations();
		if (moduleLocations == null || moduleLocations.size() == 0) {
			log.debug("No module is available in the install image!");
		} else {
			log.debug("There are " + moduleLocations.size() + " modules available in the install image!");
			// get all module name+version in this installImage
			Set<String> modNameVerSet = moduleLocations.keySet();
			Iterator<String> iter = modNameVerSet.iterator();

			// go through the modules in the install image.
			while (iter.hasNext()) {
				// put the name+version string into the organizer
				String modNameVersion = iter.next();
				modOrg.insertModNameVersionString(modNameVersion, DataLocation.INSTALL_IMAGE, false);
			}
		}
		return modOrg;
	}

	/**
	 * 
	 * @param targetReg
	 *            the TargetRegistry object which is already parsed.
	 * 
	 * @return the modules (name, versions) in the target registry
	 */

	ModMultiVersionOrganizer readModsFromTargetSystem(TargetRegistry targetReg)
			throws InstallerDependencyException {
		/* Read modules from the target registry */
		ModMultiVersionOrganizer modOrg = new ModMultiVersionOrganizer();
		
		// A null registry only logs a warning and yields an empty organizer, so callers cannot
		// tell it apart from a registry with no modules.
		if (targetReg == null)
		{
			log.warn("The target registry object is Null!");
		}
		else
		{
			List<String> modlist = targetReg.getModules();

			if (modlist == null || modlist.size() == 0) {
				log.debug("There is NO module available in the target registry!");
			} else {
				log.debug("There are " + modlist.size() + " modules in the target registry!");
				for (int i = 0; i < modlist.size(); i++) {
					String modNameVersion = modlist.get(i);
					modOrg.insertModNameVersionString(modNameVersion, DataLocation.TARGET_SYSTEM, false);
				}
			}
		}

		return modOrg;
	}

	/**
	 * 
	 * Obtain the union of the modules from the Target and the Product Install Image.
	 * 
	 * @param installImage
	 *            the InstallerImage object which is already parsed.
	 * @param targetReg
	 *            the TargetRegistry object which is already parsed.
	 * @return the union of the modules from install image and target registry
	 * @throws InstallerDependencyException
	 *             if neither install image nor target registry has a module
	 */
	ModMultiVersionOrganizer unionTargetAndImage(InstallerImage installImage,
			TargetRegistry targetReg) throws InstallerDependencyException {

		ModMultiVersionOrganizer modOrg = readModsFromInstallImage(installImage);

		// Unlike readModsFromTargetSystem, this calls targetReg without a null check, so targetReg
		// must be non-null here.
		List<String> modlistTarget = targetReg.getModules();
		if (modlistTarget == null || modlistTarget.size() == 0) {
			log.debug("unionTargetAndImage(): No need to do union since there is no module in the target systsem.");
		} else {
			for (int i = 0; i < modlistTarget.size(); i++) {
				// put the name+version string into the organizer
				String modNameVersion = modlistTarget.get(i);
				
				modOrg.insertModNameVersionString(modNameVersion, DataLocation.TARGET_SYSTEM, true);
			}
		}

		// check if the union is empty.
		if (modOrg.size() == 0) {
			String errorString = "There is no module from either install image or target registry!";
			throw new InstallerDependencyException(errorString);
		}
		
		return modOrg;
	}

	/**
	 * 
	 * Union the modules from install_image and target_system, then drop versions lower than
	 * the target_system version and versions not supported by the selected products.
	 * 
	 * @param installImage            the InstallerImage object which is already parsed.
	 * @param targetReg				  the TargetRegistry object which is already parsed.
	 * @param modsTargetSystem        modules from target system 
	 * @param modsForSelectedProds    modules from selected products
	 * 
	 * @return		ModMultiVersionOrganizer which contains all the modules from install_image and target_system
	 * 				except for versions below the target_system version and versions NOT in selected products.
	 * 
	 * 
	 */
	
	public ModMultiVersionOrganizer readFilteredModsFromTargetAndImage(InstallerImage installImage,
			TargetRegistry targetReg, ModMultiVersionOrganizer modsTargetSystem, ModMultiVersionOrganizer modsForSelectedProds) throws InstallerDependencyException {
		/*
		 * Combine (Union) the modules from the installer image and target registry.
		 */
		ModMultiVersionOrganizer modsTargetAndImage = unionTargetAndImage(installImage, targetReg);
				
		/* Remove module versions below the minimum from modsTargetAndImage */
		removeMininumVersion(modsTargetAndImage, modsTargetSystem);
		
		/*
		 * Ensure modsTargetAndImage is a subset of modsForSelectedProds
		 */
		enforceSubset(modsTargetAndImage, modsForSelectedProds);
		
		return modsTargetAndImage;
	}
	
	/**
	 * Remove modules(name + version) in modsProposed whose version is less than 
	 * the version in modsMinimum (if any) for the corresponding module name.
	 * 
	 * @param modsProposed    Modules with potential version less than 
	 * 					      modules in modsMinimum version
	 * @param modsMinimum     Minimum version module organizer
	 * 
	 * @throws InstallerDependencyException
	 */
	void removeMininumVersion(ModMultiVersionOrganizer modsProposed, 
			ModMultiVersionOrganizer modsMinimum) throws InstallerDependencyException {
		if (modsMinimum == null || modsMinimum.size() == 0 ||
				modsProposed == null || modsProposed.size() == 0) {
			return;
		}
		
		List<String> minModlist = modsMinimum.getModNameList();
	
		// The minimum for each module is the single version already on the target system. With
		// target 1.2 and proposed {1.0,1.2,1.3}, only 1.0 is dropped because the comparison is
		// strict, so an equal version stays.
		for (int i = 0; i < minModlist.size(); i++) {
			String modName = minModlist.get(i);
			String minVersionStr = modsMinimum.getSingleVersion(modName);

			HashMap<String, ModuleSource> verMap = modsProposed.getVerMap(modName);
			// A module that is installed on the target but missing from the proposed set is logged
			// and skipped, not treated as an error.
			if (verMap==null || verMap.size() ==0) {
				log.warn("There is no module version for the given module name:" + modName + " in the modsProposed object.");
				continue;
			}
			List<String> verList = modsProposed.getVerList(modName);
			for (int j = 0; j < verList.size(); j++) {
				String modVer = verList.get(j);
				String currVersionStr = modVer;
				if (VersionComparator.compare(currVersionStr,minVersionStr) < 0) {
					verMap.remove(modVer);
				}
			}
		}

		return;
	}
	
	/**
	 * Strip the modules from modsTargetAndImage that is NOT a subset of/included in modsTopLevel. 
	 * If the stripped module is the last version for the module
	 * name in modsTargetAndImage, throw an InstallerDependencyException.
	 * 
	 * @param modsTargetAndImage  modules from the union of target system and install image
	 * @param modsTopLevel        modules which all solutions should ideally depend on (should contain)
	 * 
	 * @throws InstallerDependencyException
	 */
	void enforceSubset(ModMultiVersionOrganizer modsTargetAndImage, ModMultiVersionOrganizer modsTopLevel) throws InstallerDependencyException {
		
		// With no top-level modules nothing is filtered, and every target and image version is
		// kept.
		if (modsTopLevel == null || modsTopLevel.size() ==0) {
			log.warn("modsTopLevel==null." + LogMessages.NO_MODULES_FOR_SELECTED_PRODUCTS + "No need to enforce subset.");
			return;
		}
		
		if (modsTargetAndImage == null || modsTargetAndImage.size() == 0) {
			log.warn(LogMessages.EMPTY_UNION_TARGET_AND_IMAGE + " No need to enforce subset.");
			return;
		}
	
		List<String> topLevelModNameList = modsTopLevel.getModNameList();
		for (int i=0; i<topLevelModNameList.size(); i++) {
			String topLevelModName = topLevelModNameList.get(i);
			// Only module names in the top-level set are filtered. Other modules in the union keep
			// all their versions, and top-level names missing from the union are skipped here.
			if (modsTargetAndImage.containsModName(topLevelModName)) {
				List<String> verList =  modsTargetAndImage.getVerList(topLevelModName);
				for (int j=0; j<verList.size(); j++) {
					String modVersion = verList.get(j);
					if (!modsTopLevel.containsVersion(topLevelModName, modVersion)) {
						log.debug(topLevelModName + "$" + modVersion + " is to be removed.");
						modsTargetAndImage.removeModVersion(topLevelModName, modVersion);
					}
				}
				
				HashMap<String, ModuleSource> verMap = modsTargetAndImage.getVerMap(topLevelModName);
				// Versions that survived removeMininumVersion and also appear in the top-level set
				// are the only ones left. If none remain, there is no install solution.
				if (verMap == null || verMap.size() == 0) {
					String noVersionForTopModNameError = "The dependency algorithm cannot proceed because there is a conflict between the"
															+ " supporting versions of a top-level module and the available versions"
															+ " of this module in install image and target registry."
															+ " The module name is '" + topLevelModName + "'. The supporting versions"
															+ " of this top-level module for" + " the selected products are:"
															+ modsTopLevel.getVerMap(topLevelModName).keySet() + ", and the available"
															+ " versions for this module " + "in target registry and"
															+ " install image are:" + verList + ". They are in conflict!";
					throw new InstallerDependencyException(noVersionForTopModNameError);
				}
			}
		}
	
		return;
	}
	
	/**
	 * Remove from existingVerMap every version that is not in currentVerList.
	 * 
	 * @param currentVerList   the versions to keep
	 * @param existingVerMap   the version map to be reduced
	 * @return true, there is at least one common version as the current one.
	 */
	boolean removeVersionsFromFirstList(List<String> currentVerList, 
			HashMap<String, ModuleSource> existingVerMap) {
		
		boolean hasCommonVersions = false;
		if (currentVerList == null || currentVerList.size() == 0 || 
			existingVerMap == null || existingVerMap.size() == 0) {
			// Empty input on either side counts as having no common version, so the caller reports
			// a conflict.
			return false;
		}
		
		Set<String> existingVers = existingVerMap.keySet();
		Iterator<String> iter = existingVers.iterator();
		// The keys are copied first because removing entries from the map while iterating its
		// keySet would throw ConcurrentModificationException.
		List<String> existingVerList = new ArrayList<String>(); 
		while (iter.hasNext()) {
			String oneVersion = iter.next();
			existingVerList.add(oneVersion);
		}
		
		for (int i=0; i < existingVerList.size(); i++) {
			String oneVersion = existingVerList.get(i);
			if (currentVerList.contains(oneVersion)) {
				// the common version is found.
				hasCommonVersions = true;
			} else {
				existingVerMap.remove(oneVersion);
			}
		}
		return hasCommonVersions;
	}

	private Set<String> findModsToStartBFS(ModMultiVersionOrganizer modsTargetSystem, 
			ModMultiVersionOrganizer modsForSelectedProds) {
		/*
		 * find the module set to start Breadth First Search.
		 */
		Set<String> modsToStartBFS = new HashSet<String>();
		if (modsForSelectedProds != null && modsForSelectedProds.size() > 0)
			modsToStartBFS.addAll(modsForSelectedProds.getModNameSet());

		return modsToStartBFS;
	}

	/*
	 * Get the modsSetToStartBFS
	 */
	public Set<String> getModsSetToStartBFS(ModMultiVersionOrganizer modsTargetSystem,
			ModMultiVersionOrganizer modsForSelectedProds) {
		// The result is cached on first call. Later calls return the same set and ignore their
		// arguments, so one instance serves one computation.
		if (modsSetToStartBFS == null)
			modsSetToStartBFS = findModsToStartBFS(modsTargetSystem, modsForSelectedProds);

		return modsSetToStartBFS;
	}

	private List<String> findModsListToStartBFS(ModMultiVersionOrganizer modsTargetSystem,
			ModMultiVersionOrganizer modsForSelectedProds) {
		/*
		 * Get the set of modsToStartBFS and convert it to List.
		 */
		Set<String> modsToStartBFS = getModsSetToStartBFS(modsTargetSystem, modsForSelectedProds);

		// The list order follows HashSet iteration, so callers must not rely on any particular
		// start order for the search.
		List<String> modsListForBFS = new ArrayList<String>();
		Iterator<String> iter = modsToStartBFS.iterator();
		while (iter.hasNext()) {
			modsListForBFS.add(iter.next());
		}
		return modsListForBFS;
	}

	/**
	 * Get the list of mods to start BFS.
	 * 
	 */
	public List<String> getModsListToStartBFS(ModMultiVersionOrganizer modsTargetSystem,
			ModMultiVersionOrganizer modsForSelectedProds) {
		// This is cached like the set. It is built from the cached set, so it reflects the
		// arguments of the first call to either getter.
		if (modsListToStartBFS == null)
			modsListToStartBFS = findModsListToStartBFS(modsTargetSystem, modsForSelectedProds);

		return modsListToStartBFS;
	}

}
