package com.selneren.installer.matrix;

import com.selneren.common.VersionComparator;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.matrix.constants.InstallAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for the dependency solver: pick the better of two candidate solutions, order
 * module actions by topological weight, and assign each module its install action.
 */
public class FindBetterSolution {

	private static final Log log = Logging.getLog(FindBetterSolution.class);

	/**
	 * 
	 * @param currentModNameVersionMap
	 * @param bestModNameVersionMap
	 * @param topoWeightsAll
	 * @return the better of the two solutions
	 * @throws InstallerDependencyException
	 * 
	 *             This method compares the current solution with the best solution so far. The comparison is done for the modules in the intersection of these
	 *             two sets, taken in descending topological order. The first module whose versions differ decides: the current solution wins iff
	 *             vC > vB for that module, where : vC is the version of this module in the current solution, vB is the version of this
	 *             module in the best solution. If no version differs, or there is no best solution yet, the current solution is returned.
	 */
	public static Map<String, String> compareWithBestSolutionSoFar(final Map<String, String> currentModNameVersionMap,
			final Map<String, String> bestModNameVersionMap, final Map<String, Integer> topoWeightsAll)
			throws InstallerDependencyException {

		log.trace("in compareWithBestSolutionSoFar: " + "initially, currentModNameVersionMap="
				+ currentModNameVersionMap + ", bestModNameVersionMap =" + bestModNameVersionMap);

		/*
		 * the following implements the comparison for the three sets of modules. C0 = all modules in current solution B0 =
		 * all modules in bestSolution I = C0/\B0 (intersection) 1. create an empty list: commonModNameList 2. put all
		 * module names in I into this commonModNameList 3. sort commonModNameList by topological weight (in descending
		 * order) 4. for each mod name, stop at the first one whose versions differ: the current solution is better
		 * iff its version is the greater one
		 */
		boolean foundBetterSolution = true;

		// With no best solution yet, foundBetterSolution stays true and the current map is
		// returned.
		if (bestModNameVersionMap != null) {
			// get intersection
			List<String> commonModNameList = new ArrayList<String>();
			// Only modules present in both solutions are compared; a module found in just one of
			// them has no say in the outcome.
			Set<String> modNameSet = bestModNameVersionMap.keySet();
			Iterator<String> iter = modNameSet.iterator();

			while (iter.hasNext()) {
				String modName = iter.next();
				if (currentModNameVersionMap.containsKey(modName)) {
					commonModNameList.add(modName);
				}
			}

			log.trace("in compareWithBestSolutionSoFar: " + "before topo sorting, " + "commonModNameList = "
					+ commonModNameList + ", topoWeightsAll=" + topoWeightsAll);
			// sort commonModNameList in topological order (in descending
			// order)
			for (int i = 0; i < commonModNameList.size() - 1; i++) {
				// Exchange sort: after each pass over j, position i holds the highest weight among
				// positions i..end. Element i is read again on every j because a swap replaces it.
				for (int j = i + 1; j < commonModNameList.size(); j++) {
					String modNamei = commonModNameList.get(i);
					// Every common module needs an entry in topoWeightsAll, otherwise the
					// comparison ends with an exception.
					if (! topoWeightsAll.containsKey(modNamei)) {
                        throw new InstallerDependencyException(InstallerDependencyException.MISSING_MODULE_IN_COMPMATRIX
                                + ", module name=" + modNamei);
					}
					Integer weightI = topoWeightsAll.get(modNamei);
					
					String modNamej = commonModNameList.get(j);
					if (! topoWeightsAll.containsKey(modNamej)) {
                        throw new InstallerDependencyException(InstallerDependencyException.MISSING_MODULE_IN_COMPMATRIX
                                + ", module name=" + modNamej);
					}
					Integer weightJ = topoWeightsAll.get(modNamej);
					
					// Only a strictly smaller weight causes a swap, so two equal weights are never
					// exchanged with each other directly.
					if (weightI.compareTo(weightJ) < 0) {
						// swap(modNamei, modNamej)
						commonModNameList.set(i, modNamej);
						commonModNameList.set(j, modNamei);
					}
				}
			}
			log.trace("in compareWithBestSolutionSoFar: after topological sorting "
					+ "of common module names, commonModNameList=" + commonModNameList);
			boolean stopCompare = false;
			// The first difference in weight order decides. Example: common modules A (weight 3)
			// and B (weight 1), current A=2.0, B=1.0, best A=1.0, B=2.0. A differs first, so the
			// current solution wins despite its lower B.
			for (int i = 0; i < commonModNameList.size() && (!stopCompare); i++) {
				String modName = commonModNameList.get(i);
				String bestVersion = bestModNameVersionMap.get(modName);
				String currentVersion = currentModNameVersionMap.get(modName);
				// Positive means the current version is greater, negative means the best one is.
				int comparison = VersionComparator.compare( currentVersion, bestVersion );
				if ( comparison != 0) {
					log.trace("in compareWithBestSolutionSoFar: " + "for modName=" + modName
							+ ", version in bestSolution=" + bestVersion + ", version in current solution=" + currentVersion
							+ ", versionCurrSolution.compareTo( versionBestSolution )=" + comparison);
					stopCompare = true;
					if (comparison < 0) {
						foundBetterSolution = false;
					}
					else {
						// versionCurrSolution is greater than
						// versionBestSolution
						foundBetterSolution = true;
					}
				}
			}

		}// if there is a best solution so far

		// One of the two argument maps is returned as is, not a copy. When all common versions are
		// equal, the current one wins.
		Map<String, String> betterSolution = bestModNameVersionMap;
		if (foundBetterSolution) {
			betterSolution = currentModNameVersionMap;
		}
		log.debug("in compareWithBestSolutionSoFar: " + "best solution so far =" + betterSolution);
		return betterSolution;
	}// compareWithBestSolutionSoFar()

	/**
	 * 
	 * @param bestSolution
	 * @param topoWeightsAll
	 * @param ascendent
	 * @throws InstallerDependencyException
	 * 
	 *             sort the bestSolution so that all installs occur in correct order (with respect to their supporting
	 *             modules topological weight). It takes the list of module actions and reorders
	 *             modules such that they take into account the supporting modules (the ones which must be installed
	 *             before them). Pseudo code: for i = 0 .. bestSolutionList.size() -2 for j = i+1 .. i< bestSolutionList.size()
	 *             if topoWeightModi > topoWeightModj then modi and modj positions are swapped (reversed when descending) Complexity: quadratic: n(n-1)/2 where n =
	 *             #modules in the list i.e. O (n^2)
	 */
	public static void orderListTopoOrderAscendently(final List<ModuleAction> bestSolution,
			final Map<String, Integer> topoWeightsAll, final boolean ascendent) throws InstallerDependencyException {
		log.debug("orderListTopoOrderAscendently(): bestSolution.size()=" + bestSolution.size()
				+ ", topoWeightsAll(size=" + topoWeightsAll.size() + ")=" + topoWeightsAll);
		// Sorts in place with the same exchange scheme. ascendent true gives ascending weights;
		// false gives descending despite the method name. Elements are read again on every j
		// because a swap changes position indexi.
		for (int indexi = 0; indexi < bestSolution.size() - 1; indexi++) {
			for (int indexj = indexi + 1; indexj < bestSolution.size(); indexj++) {
				ModuleAction modActionI = bestSolution.get(indexi);
				String modNamei = modActionI.getModuleName();
                if (! topoWeightsAll.containsKey(modNamei)) {
                    throw new InstallerDependencyException(InstallerDependencyException.MISSING_MODULE_IN_COMPMATRIX
                            + ", module name=" + modNamei);
                }
				Integer weightI = topoWeightsAll.get(modNamei);
				
				ModuleAction modActionJ = bestSolution.get(indexj);
				String modNamej = modActionJ.getModuleName();
                if (! topoWeightsAll.containsKey(modNamej)) {
                    throw new InstallerDependencyException(InstallerDependencyException.MISSING_MODULE_IN_COMPMATRIX
                            + ", module name=" + modNamej);
                }
				Integer weightJ = topoWeightsAll.get(modNamej);
				// containsKey passes for a key mapped to null, so a null weight is caught here
				// before compareTo.
				if ((weightI == null)||(weightJ == null)) {
					log.error( " indexi="+indexi+" modNamei="+modNamei+ " weightI = "+ weightI 
							   + ", indexj=" + indexj + " modNamej=" + modNamej + " weightJ = " + weightJ);
                    throw new InstallerDependencyException( InstallerDependencyException.EMPTY_TOPO_WEIGHT_FOR_A_MODULE);
				}
				if ( ( ascendent  &&  (weightI.compareTo(weightJ) > 0))               // for Ascending
				   ||( (! ascendent) && ( weightI.compareTo(weightJ) < 0))  ) {       //for descending 
					// modi and modj are out of the requested order
					bestSolution.set(indexi, modActionJ);
					bestSolution.set(indexj, modActionI);
				}
			}// for indexj
		}// for indexi
		// Each entry is logged as name$version with its position.
		StringBuffer solStr = new StringBuffer(" ");
        for (int i = 0 ;i < bestSolution.size(); i++) {
            ModuleAction oneElement = bestSolution.get(i);
            solStr.append(" i="+i+" "
            		+oneElement.getModuleName()+"$"+oneElement.getModuleVersion()+", ");
        }
        log.debug("After topological ORDERING, the solution becomes " + solStr.toString() );

	}

	/**
	 * Sets the action of every ModuleAction in place by comparing its version with the single
	 * installed version of that module. A module with more than one installed version makes
	 * getSingleVersion throw. A solution version lower than the installed one is an error, so
	 * downgrades are never planned.
	 */
	public static void determineAction(final List<ModuleAction> bestSolution,
	                                   final ModMultiVersionOrganizer modOrgTargetSys,
	                                   final boolean isServicePack)
							   throws InstallerDependencyException {
		// if there is at least one module in targetSystem, we compare this module
	    // with the best solution.
		if ( (modOrgTargetSys != null)
			&&(modOrgTargetSys.size() != 0) ) {
		
			for (int i = 0; i < bestSolution.size(); i++) {
				ModuleAction modAction = bestSolution.get(i);
				String modName = modAction.getModuleName();
				String versionBestSolution = modAction.getModuleVersion();
				if (modOrgTargetSys.containsModName(modName)) {
					String installedVersion = modOrgTargetSys.getSingleVersion(modName);
					
					int compareSolutionWithTarget = VersionComparator.compare(versionBestSolution, installedVersion);
					if ( compareSolutionWithTarget == 0) {
						modAction.setAction(InstallAction.DO_NOTHINIG);
					}
					else if ( compareSolutionWithTarget <= 0 )  {
						throw new InstallerDependencyException("The version in the best solution should not <  the version in Target system!"
								+ " modName= " + modName 
								+ ", versionBestSolution=" + modAction.getModuleVersion()
								+ " versionTargetSystem =" + installedVersion);
					}
					else { // versionBestSolution.compareTo(versionTargetSystem) > 0
					    //If a service pack then validate the upgrade versions
					    if (isServicePack) {
					        // Runs before the action is set. On a product mismatch, this module
					        // and the later ones keep their previous action, while earlier ones
					        // are already updated.
					        validateServicePackUpgradesVersions(installedVersion, versionBestSolution);
					    }
					    
						modAction.setAction(InstallAction.UPGRADE);
						modAction.setFromVersion(installedVersion);
					}
				}
				else {
					// versionBestSolution, but not in targetSystem --> install
					modAction.setAction(InstallAction.FRESH_INSTALL);
				}
			}
		}// if there is at least one module in targetSystem
		else {
			// this is the case when there is empty target system
			log.info("There is no installed module in target system! Fresh install for all modules."); 

			// A null or empty target system makes every module a fresh install.
			for (int i = 0; i < bestSolution.size(); i++) {
				ModuleAction modAction = bestSolution.get(i);
				modAction.setAction(InstallAction.FRESH_INSTALL);
			}

		}
	}

	/**
	 * Service Packs can only be applied to the same product.
	 *  
	 * The purpose of this method is to throw an exception when the product version of the patch does not match the product 
	 * version of the installed version. The product version is the part of the version before its second dot.
	 * 
	 * e.g.
	 * 
	 * Patch: 10.x.C1d  Installed: 10.y.C1d
	 * i.e. 10.x != 10.y
	 * This is incorrect and should throw an Exception. 
	 * 
	 * @param installedVersion
	 * @param targetVersion
	 * @throws InstallerDependencyException
	 */
    public static void validateServicePackUpgradesVersions(String installedVersion, String targetVersion)
            throws InstallerDependencyException {

        // The product version is the text before the second dot, e.g. "10.2.5" gives "10.2". A
        // version with fewer than two dots makes substring throw StringIndexOutOfBoundsException,
        // since indexOf then returns -1.
        int indexOfFirstDot = installedVersion.indexOf(".");
        int indexOfSecondDot = installedVersion.indexOf(".",
                indexOfFirstDot + 1);

        String installedProductVersion = installedVersion.substring(0,
                indexOfSecondDot);
        log.trace("the installed product version is "
                + installedProductVersion);

        indexOfFirstDot = targetVersion.indexOf(".");
        indexOfSecondDot = targetVersion.indexOf(".", indexOfFirstDot + 1);
        String targetProductVersion = targetVersion.substring(0,
                indexOfSecondDot);

        log.trace("the target version to upgrade to is "
                + targetProductVersion);

        // Compared with VersionComparator rather than String.equals, so the two product parts need
        // only compare as equal versions.
        if (VersionComparator.compare(installedProductVersion, targetProductVersion) != 0) {
            log.error("The installed product version ["
                    + installedProductVersion
                    + "] does not match the target product version ["
                    + targetProductVersion + "] during the service pack upgrade!");
            throw new InstallerDependencyException(
                    InstallerDependencyException.SERVICE_PACK_PRODUCT_NOT_COMPATIBLE);
        }

 }

}
