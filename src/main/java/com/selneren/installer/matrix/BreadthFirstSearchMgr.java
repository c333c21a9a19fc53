package com.selneren.installer.matrix;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.matrix.util.DependencyMatrixManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Searches the whole solution space formed by various versions of modules by
 * Breadth First Search. The best solution among all found solutions is chosen
 * by FindBetterSolution using the topological weights. The module name has
 * been already topologically sorted before the search.
 */
public class BreadthFirstSearchMgr {

	private static final Log log = Logging.getLog(BreadthFirstSearchMgr.class);

	private List<ElementInSearch> elementsList = null;
	private CompatibilityMatrix compMatrix = null;
	private DependencyMatrixManager dependencyMatrixMgr = null;
	private ModMultiVersionOrganizer modsTargetAndImage = null;
	private int totalSolutionNum = 0;

	// a flag to indicate if it is under hotfix mode.
	// The base image may not contain required modules. So when a module is not
	// found in install base image, don't throw Installer exception. Instead
	// skip the module.
	private boolean isHotfix = false;

	/**
	 * With a null or empty list, only a warning is logged and the matrix fields stay unset.
	 * searchReturnMap reads elementsList.get(0), so it needs a non-empty list.
	 */
	public BreadthFirstSearchMgr(List<ElementInSearch> eleList,
			CompatibilityMatrix compMatrix,
			ModMultiVersionOrganizer modsTargetAndImageIn, boolean isHotfix) {
		setElementsList(eleList);
		if ((elementsList == null) || (elementsList.size() == 0)) {
			log.warn("There is no element to start BFS!");
		} else {
			this.compMatrix = compMatrix;
			this.modsTargetAndImage = modsTargetAndImageIn;
			dependencyMatrixMgr = new DependencyMatrixManager(compMatrix);
			log.trace("before BFD, dependencyMatrix = "
					+ dependencyMatrixMgr.getDependencyMatrix());
			totalSolutionNum = 0;
			this.isHotfix = isHotfix;
		}
	}

	public int getTotalSolutionNum() {
		return totalSolutionNum;
	}

	private void setElementsList(List<ElementInSearch> elementsList) {
		this.elementsList = elementsList;
	}

	/**
	 * Examines any pair of current element (module) and its all ancestor
	 * elements (modules).
	 */
	boolean isCompatibleWithParents(int curDepth)
			throws InstallerDependencyException {

		boolean compatible = true;
		// Depth 0 has no ancestors and is always compatible. Depths outside the list also return
		// true.
		if ((curDepth > 0) && (curDepth < elementsList.size())) {

			ElementInSearch currentElement = elementsList.get(curDepth);
			String curModName = currentElement.getModuleName();
			String curModVersion = currentElement.getCurrentModuleVersion();

			// Only pairs where one side lists the other's module name as a dependency are checked.
			// Pairs unrelated in both directions always pass.
			for (int i = 0; i < curDepth; i++) {
				ElementInSearch preElement = elementsList.get(i);
				String preModName = preElement.getModuleName();
				String preModVersion = preElement.getCurrentModuleVersion();
				String preModNameAndString = preModName + CompatibilityMatrix.MODNAME_VERSION_DELIMITER + preModVersion;
				String curModNameAndString = curModName + CompatibilityMatrix.MODNAME_VERSION_DELIMITER + curModVersion;

				// Examine if the previous module depends on the current module
				// and is verified incompatible with the current module.
				if (dependencyMatrixMgr
						.isModNameVerDependentOnModName(preModNameAndString,
								curModName)
						&& (!compMatrix.isFirstCompatibleWithSecond(preModName,
								preModVersion, curModName, curModVersion))) {
					log.debug("A previous element " + preModNameAndString
							+ " with depth=" + i
							+ " is dependent but incompatible with "
							+ "the current element " + curModName
							+ CompatibilityMatrix.MODNAME_VERSION_DELIMITER
							+ curModVersion + " with depth =" + curDepth + "!");
					log.trace(" current elementsList ="
							+ printCurrentList(elementsList, curDepth));

					compatible = false;
					break;
				}
				// Examine if the current module depends on the previous module
				// and is verified incompatible with the previous module.
				else if (dependencyMatrixMgr.isModNameVerDependentOnModName(
						curModNameAndString, preModName)
						&& (!compMatrix.isFirstCompatibleWithSecond(curModName,
								curModVersion, preModName, preModVersion))) {
					log.debug("The current element " + curModName
							+ CompatibilityMatrix.MODNAME_VERSION_DELIMITER
							+ curModVersion + " with depth ="
							+ curDepth + " is dependent but incompatible "
							+ "with " + " a previous element "
							+ preModNameAndString + " with depth=" + i
							+ "!");
					log.trace(" current elementsList ="
							+ printCurrentList(elementsList, curDepth));

					compatible = false;
					break;
				}
			}
		}
		return compatible;
	}

	/**
	 * Checks whether an element with the given module name exists in the list
	 * up to and including the given depth.
	 * 
	 * @param elementList
	 * @param childModName
	 * @param byDepth
	 * @return true if the module name is found.
	 */
	boolean containsModName(List<ElementInSearch> elementList,
			String childModName, int byDepth) {
		boolean contains = false;
		// The very first starting module of a dependency set must be added
		// first, before calling this method!
		if (elementList == null) {
			return contains;
		}

		// Scans indices 0 to byDepth inclusive, so byDepth must be below the list size. A byDepth
		// of -1 returns false.
		for (int i = 0; (i <= byDepth) && (!contains); i++) {
			ElementInSearch element = elementList.get(i);
			String modName = element.getModuleName();
			if (modName.equals(childModName)) {
				contains = true;
			}
		}
		return contains;
	}

	/**
	 * Appends the modules the element at the given depth depends on to the
	 * elements list, unless they are already contained.
	 * 
	 * @param origTail
	 * @param depth
	 * @return the new tail of the elements list.
	 * @throws InstallerDependencyException
	 */
	int addNewChildren(int origTail, int depth)
			throws InstallerDependencyException {

		ElementInSearch currentElement = elementsList.get(depth);
		String curModName = currentElement.getModuleName();
		String curModVersion = currentElement.getCurrentModuleVersion();
		List<String> children = compMatrix.getDependingModuleNames(curModName,
				curModVersion);
		// Slots from origTail onward are not live and may hold elements from an abandoned branch.
		// New children are written from origTail up.
		int newTail = origTail;

		if (children != null) {
			for (int childIndex = 0; childIndex < children.size(); childIndex++) {

				String childModName = children.get(childIndex);
				// append this child if it is not already contained by the
				// elementsList after any ancestor in the current list.
				if (!containsModName(elementsList, childModName, origTail - 1)) {
					// create a child element whose depth is newTail!
					ElementInSearch newElement = new ElementInSearch(
							childModName);

					List<String> verList = this.modsTargetAndImage
							.getVerList(childModName);

					// if there is no module version available for a module,
					// it is an exception/error.
					if (verList == null || verList.isEmpty()
							|| verList.size() == 0) {
						// In hotfix mode a child with no versions is skipped. Nothing is written
						// and the tail does not advance.
						if (!isHotfix) {
							log
									.error("There is no module version available for modName '"
											+ childModName
											+ "' in either install image or target registry!");
							throw new InstallerDependencyException(
									"Could not find required module  '"
											+ childModName
											+ "' in breadth first search "
											+ "because there is no candidate version for this module in either install image or target registry!");
						} else {
							log
									.trace("skipping "
											+ childModName
											+ " since we are running "
											+ "a hotfix and there are no module versions available");
						}
					} else {
						newElement.setCandidateVerList(verList);
						// The index is -1 so that the first increment in searchReturnMap tries
						// version index 0.
						newElement.setCurrentVersionIndex(-1);
						// Stale slots are overwritten rather than inserted before. The list never
						// shrinks, so tail, not size(), marks its live end.
						if (newTail < elementsList.size()) {
							elementsList.set(newTail, newElement);
						} else {
							elementsList.add(newElement);
						}
						newTail++;
						log.debug("A child node with modName '" + childModName
								+ "' is added. newTail =" + newTail);
					}
				}
			}
		}
		return newTail;
	}

	private String printCurrentList(List<ElementInSearch> elementsList,
			int depth) {
		StringBuffer buf = new StringBuffer(" ");
		for (int i = 0; i <= depth; i++) {
			ElementInSearch element = elementsList.get(i);
			// An index of -1 means no version has been chosen yet, so only the name is printed.
			if (element.getCurrentVersionIndex() >= 0) {
				buf.append(element.getModuleName()
						+ CompatibilityMatrix.MODNAME_VERSION_DELIMITER
						+ element.getCurrentModuleVersion() + "(curIndex="
						+ element.getCurrentVersionIndex() + ", maxIndx="
						+ element.getMaxVersionIndex() + ") ");
			} else {
				buf.append(element.getModuleName() + " ");
			}
		}
		return buf.toString();
	}

	/**
	 * This is the main method.
	 * 
	 * @param topoWeightsAll :
	 *            modName String is as key while integer of topological weight
	 *            as value.
	 * @return the best solution in the form of Map<String, String> which
	 *         contains all modName and related best modVersion as key-value
	 *         pairs.
	 * @throws InstallerDependencyException
	 */
	public Map<String, String> searchReturnMap(Map<String, Integer> topoWeightsAll)
			throws InstallerDependencyException {
		// elementsList is topologically sorted.
		int depth = 0;
		// The list must be non-empty and topologically sorted, with the starting modules first.
		ElementInSearch firstElement = elementsList.get(0);
		firstElement.setCurrentVersionIndex(-1); 

		// At the start, all given elements are live. For example, with three starting modules,
		// tail = 3 and depth = 0.
		int tail = elementsList.size(); // tail is the length of elementsList,
										// starting at 1.
		boolean solutionFound = false;
		boolean stopSearch = false;
		Map<String, String> bestModNameVersionMap = null;
		totalSolutionNum = 0;

		while (!stopSearch) {
			ElementInSearch currentElement = elementsList.get(depth);
			// Resumes with the version after the current one. On a first visit the index is -1, so
			// this is 0.
			int newVersionIndex = currentElement.getCurrentVersionIndex() + 1;
			boolean isVersionValid = false;
			boolean depthOutOfLimit = false;
			while ((newVersionIndex >= 0)
					&& (newVersionIndex <= currentElement.getMaxVersionIndex())
					&& !isVersionValid && !depthOutOfLimit) {
				currentElement.setCurrentVersionIndex(newVersionIndex);
				if (isCompatibleWithParents(depth)) {
					// The tail is saved before children are appended. Backtracking to this element
					// restores it and drops the children added for its previous version.
					currentElement.setOldTail(tail);
					tail = addNewChildren(tail, depth);

					if (log.isTraceEnabled()) {
						log.trace("in BFS search,  depth=" + depth
								+ ", after addNewChildren for "
								+ currentElement.getModuleName()
								+ "$"
								+ currentElement.getCurrentModuleVersion()
								+ ", new tail=" + tail);

						// With trace on, the list is printed only at depths 3, 6, 9 and so on.
						if (depth > 2 && depth % 3 == 0) {								
							log.trace(" current elementsList ="
									+ printCurrentList(elementsList, depth));
						}
					}

					isVersionValid = true;
					depth++;
					// A solution is found.
					if (depth >= tail) { 
						depthOutOfLimit = true;
						solutionFound = true;
						totalSolutionNum++;

						HashMap<String, String> currentModNameVersionMap = new HashMap<String, String>();
						List<String> solutionList = new ArrayList<String>();
						for (int i = 0; i < depth; i++) {
							ElementInSearch element = elementsList
									.get(i);
							currentModNameVersionMap
									.put(element.getModuleName(), element
											.getCurrentModuleVersion());
							if (log.isDebugEnabled()) {
								solutionList.add(" depth=" + i	+ " "+ element.getModuleName()
										+ CompatibilityMatrix.MODNAME_VERSION_DELIMITER
										+ element.getCurrentModuleVersion());
							}
						}
						String message = "a new solution is found. "
								+ "totalSolutionNumber:" + totalSolutionNum	+ ", " + solutionList;
						log.trace(message);
						// bestModNameVersionMap is still null when the first solution arrives.
						bestModNameVersionMap = FindBetterSolution.compareWithBestSolutionSoFar(
										currentModNameVersionMap,
										bestModNameVersionMap,
										topoWeightsAll);
					} else {
						ElementInSearch nextElement = elementsList.get(depth);
						// The next element restarts from version index 0 under the new choices of
						// its ancestors.
						nextElement.setCurrentVersionIndex(-1);
					}
				} else {
					newVersionIndex++;
				}
			} // end of while loop (for versions)

			// A valid version was chosen without completing a solution, so the search descends.
			// Otherwise the versions at this depth are exhausted or a solution was recorded, and
			// the search goes back one level.
			if (isVersionValid && !depthOutOfLimit) {
				continue;
			} else {
				depth--;
				// No result of entire dependency solution space
				if (depth < 0) {
					// Every version of the first element has been tried, so the whole solution
					// space is done.
					stopSearch = true;
				} else {
					ElementInSearch curElement = elementsList.get(depth);
					// A backtrack
					tail = curElement.getOldTail();
				}
			}
		} // end while loop of depth

		if (!solutionFound) {
			log.info("Attention: There is NO solution by the BFS search!!");
			// Returns null, not an empty map, when nothing was found. searchReturnList passes the
			// null on.
			return null;
		}

		if (log.isTraceEnabled() && bestModNameVersionMap != null) {
		  log.trace("Total number of acceptable solutions is: "
          + totalSolutionNum);
      
    	log.trace("The UNORDERED best solution by Breadth First Search is:");
      Set<String> bestSolution = bestModNameVersionMap.keySet();
      Iterator<String> iter = bestSolution.iterator();
      int i = 0;
      while (iter.hasNext()) {
      	i++;
      	String modName = iter.next();
      	String modVersion= bestModNameVersionMap.get(modName);
      	log.trace("i="+i+": "+modName+CompatibilityMatrix.MODNAME_VERSION_DELIMITER+modVersion);
      }
		}

		return bestModNameVersionMap;
	}

	public List<ModuleAction> searchReturnList(Map<String, Integer> topoWeightsAll)
			throws InstallerDependencyException {
		Map<String, String> bestSolutionMap = searchReturnMap(topoWeightsAll);
		List<ModuleAction> bestSolution = null;
		
		if (bestSolutionMap != null) {
			bestSolution = new ArrayList<ModuleAction>();
			// Convert a map to a list
			Set<String> modNameSet = bestSolutionMap.keySet();
			Iterator<String> iterator = modNameSet.iterator();
			while (iterator.hasNext()) {
				String modName = iterator.next();
				String modVersion = bestSolutionMap.get(modName);
				ModuleAction modAction = new ModuleAction();
				modAction.setModuleName(modName);
				modAction.setModuleVersion(modVersion);
				bestSolution.add(modAction);
			}
		}
		return bestSolution;
	}

}
