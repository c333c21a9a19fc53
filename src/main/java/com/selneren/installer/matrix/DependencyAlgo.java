/*
 * Chooses which module versions to install or upgrade for the selected products.
 * getModulesToInstallFromDependencyAlgo reads, through PrepareModules, the modules needed by the
 * products, the install image and the target registry, and checks them against the compatibility
 * matrix. It then computes topological weights with DependencyTreeMgr and runs
 * BreadthFirstSearchMgr from the start modules. The best solution is sorted, each module gets an
 * action against the target system, and the list is filtered by install mode. The result, even a
 * null one, is cached in fields, so later calls return it without searching again.
 */
package com.selneren.installer.matrix;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.InstallerImage;
import com.selneren.installer.InstallerInstance;
import com.selneren.installer.ModNameVersion;
import com.selneren.installer.TargetRegistry;
import com.selneren.installer.matrix.constants.InstallAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DependencyAlgo {

    private static final Log log = Logging.getLog(DependencyAlgo.class);
    private InstallerInstance installInstance = null;
    private InstallerImage installImage = null;
    private TargetRegistry targetRegistry = null;
    private CompatibilityMatrix compMatrix = null;
    /**
     * Ordered solution with actions, before removeDoNothingModules filters it; null when the
     * search found none.
     */
    private List<ModuleAction> completeSolution = null;
    /**
     * Modules read from the install image; an empty result stops the algorithm with an exception.
     */
    private ModMultiVersionOrganizer modsInstallImage = null;

    /**
     * Modules read from the Target Registry.
     */
    private ModMultiVersionOrganizer modsTargetSystem = null;
    /**
     * Modules needed by the selected products. When empty, the solution is an empty list and
     * nothing else is loaded.
     */
    private ModMultiVersionOrganizer modsForSelectedProds = null;
    /**
     * Union of image and target modules, with candidate versions filtered by the selected
     * products; it supplies the candidate versions for the search.
     */
    private ModMultiVersionOrganizer modsTargetAndImage = null;
    PrepareModules preparation = new PrepareModules();
    /**
     * Cached result of the first run. Null means no solution was found, which
     * getModulesToInstallOrUpgrade turns into an exception.
     */
    private List<ModuleAction> finalBestSolutionWithNullAllowed = null;
    /**
     * Set once a run finishes, even with a null result, so the pipeline runs at most once per
     * instance unless a run throws.
     */
    private boolean finalSolutionFound = false;
    /**
     * Defaults used by the four-argument constructor: a database install, neither a hotfix nor a
     * service pack. These flags decide which actions removeDoNothingModules keeps and are passed
     * on to the search and to action assignment.
     */
    private boolean isDbInstall = true;
    private boolean isHotfix = false;
    private boolean isServicePack = false;

    /**
     * Throws InstallerDependencyException when compMatrix is null or empty, because logCompaMatrix
     * checks it before any search can run.
     */
    public DependencyAlgo(InstallerInstance installInstance, InstallerImage installImage,
            TargetRegistry targetRegistry, CompatibilityMatrix compMatrix) throws InstallerDependencyException {
        this.installInstance = installInstance;
        this.installImage = installImage;
        this.targetRegistry = targetRegistry;
        this.compMatrix = compMatrix;
        logCompaMatrix();

    }

    public DependencyAlgo(InstallerInstance installInstance, InstallerImage installImage,
            TargetRegistry targetRegistry, CompatibilityMatrix compMatrix, boolean isDbInstall, boolean isHotfix, boolean isServicePack) throws InstallerDependencyException {
        this.installInstance = installInstance;
        this.installImage = installImage;
        this.targetRegistry = targetRegistry;
        this.compMatrix = compMatrix;
        this.isDbInstall = isDbInstall;
        this.isHotfix = isHotfix;
        this.isServicePack = isServicePack;
        logCompaMatrix();
    }

    /**
     * Creates one search element per start module, in the given order, with its candidate versions
     * taken from the filtered union. Each element starts with version index -1 and tail 0, as set
     * by ElementInSearch. A null or empty start list gives an empty list.
     */
    private List<ElementInSearch> prepareElementInSearchList(List<String> modsToStartBFS, ModMultiVersionOrganizer modsTargetAndImage) {
        List<ElementInSearch> elementsForBFS = new ArrayList<ElementInSearch>();
        StringBuffer buff = new StringBuffer("");
        if (modsToStartBFS != null && modsToStartBFS.size() > 0) {
            for (int i = 0; i < modsToStartBFS.size(); i++) {
                String modName = modsToStartBFS.get(i);
                ElementInSearch element = new ElementInSearch(modName);
                List<String> verList = modsTargetAndImage.getVerList(modName);
                element.setCandidateVerList(verList);
                elementsForBFS.add(element);
                buff.append("elementsForBFS[" + i + "]:" + elementsForBFS.get(i).toString() + "\n ");
            }
        }
        log.debug("dependency algo: the list of ElementsInSearch objects to start BFS are:" + buff.toString());
        return elementsForBFS;
    }

    /**
     * Returns the cached or newly computed solution, and turns a null result into
     * InstallerDependencyException. The compatibility check against the target only logs when it
     * fails; the list is returned either way.
     */
    public List<ModuleAction> getModulesToInstallOrUpgrade() throws InstallerException {
        List<ModuleAction> finalSolutionList;
        if (finalSolutionFound) {
            finalSolutionList = finalBestSolutionWithNullAllowed;

        } else {
            finalSolutionList = getModulesToInstallFromDependencyAlgo();

        }

        if (finalSolutionList == null) {
            throw new InstallerDependencyException("There is no solution for the given input data!");
        } else {
            checkCompatibleWithTarget(finalSolutionList);
            return finalSolutionList;
        }

    }

    /**
     * Adds the target modules not named in the solution and asks the matrix whether that full set
     * is compatible. The result is logged when false and is returned.
     */
    boolean checkCompatibleWithTarget(List<ModuleAction> finalSolutionList) throws InstallerDependencyException {
        List<ModNameVersion> finalModules = DependencyAlgo.unionModsFromSolutionAndTargetSys(finalSolutionList, modsTargetSystem);

        boolean compatible = compMatrix.checkCompatible(finalModules);
        String solutionStr = getSolution(finalSolutionList);

        if (!compatible) {
            log.info("Attention:The solution by the dependency algorithm is incompatible " +
                    "with the modules in target system! targetSys=" +
                    modsTargetSystem.toString() + ",solution={" + solutionStr + "}");
        }

        return compatible;
    }

    /**
     * For each entry appends index, name$version and action after the leading space. For example,
     * a single entry core at 1.0 gives " index=0,core$1.0, action=" followed by its action and a
     * semicolon.
     */
    public static String getSolution(List<ModuleAction> solution) {
        StringBuffer buf = new StringBuffer(" ");
        for (int index = 0; index < solution.size(); index++) {
            ModuleAction modAction = solution.get(index);
            buf.append(" index=" + index + "," + modAction.getModuleName() + "$" + modAction.getModuleVersion()
                    + ", action=" + modAction.getAction() + ";");
        }

        return buf.toString();
    }

    /**
     * Solution entries come first, and a target module is added only when no solution entry has
     * the same name, so the solution's version wins. For example, solution core$2.0 with target
     * core$1.0 and ui$1.1 yields core$2.0, ui$1.1. A null target adds nothing.
     */
    public static List<ModNameVersion> unionModsFromSolutionAndTargetSys(List<ModuleAction> solution, ModMultiVersionOrganizer modsTargetSystem)
            throws InstallerDependencyException {
        List<ModNameVersion> finalModules = new ArrayList<ModNameVersion>();
        for (int i = 0; i < solution.size(); i++) {
            ModuleAction mod = solution.get(i);
            String modName = mod.getModuleName();
            String modVersion = mod.getModuleVersion();
            finalModules.add(new ModNameVersion(modName, modVersion));
        }
        if (modsTargetSystem != null) {
            List<String> targetModNames = modsTargetSystem.getModNameList();
            if (targetModNames != null && targetModNames.size() > 0) {
                for (int i = 0; i < targetModNames.size(); i++) {
                    String modName = targetModNames.get(i);
                    String modVersion = modsTargetSystem.getSingleVersion(modName);
                    boolean exist = false;
                    for (int j = 0; j < finalModules.size(); j++) {
                        String existingModName = finalModules.get(j).getModuleName();
                        if (existingModName.equals(modName)) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        finalModules.add(new ModNameVersion(modName, modVersion));
                    }
                }
            }
        }

        return finalModules;
    }

    /**
     * Runs the whole pipeline once and caches the outcome. The steps depend on each other: the
     * image and target must be loaded before the start modules are chosen, and the topological
     * weights feed both the search and the final sort.
     */
    public List<ModuleAction> getModulesToInstallFromDependencyAlgo() throws InstallerException {
        List<ModuleAction> finalSolution = null;
        if (finalSolutionFound) {
            finalSolution = finalBestSolutionWithNullAllowed;
        } else {
            // 1. read the modules for the selected products
            modsForSelectedProds = preparation.readMods4SelectedProds(installInstance);

            // no modules for the selected products: the solution is empty
            if (modsForSelectedProds.size() == 0) {
                // Empty rather than null, so callers receive an empty solution instead of an
                // exception.
                finalSolution = new ArrayList<ModuleAction>();
            } else {
                //2. load the modules for installer image
                checkModulesForSelectedProds();

                // Throws if the image is empty, if image modules are missing from the matrix, if
                // the union is empty or if any module lacks candidate versions.
                loadModulesForImageAndTarget();

                List<String> modsListToStartBFS = preparation.getModsListToStartBFS(modsTargetSystem, modsForSelectedProds);
                log.info("dependency algo: the modules to start BFS are modsListToStartBFS="
                        + modsListToStartBFS.toString());
                // loadModulesForImageAndTarget throws on an empty union, so a non-empty start list
                // here always enters the search branch.
                if (modsListToStartBFS.size() == 0) {
                    throw new InstallerDependencyException(
                            "There is no module for selected products and no module in target registry");
                } else if (modsListToStartBFS.size() > 0 && modsTargetAndImage.size() > 0) {
                    //3. prepare list of ElementInSearch to start breadth-first search
                    List<ElementInSearch> elementsListBFS = prepareElementInSearchList(modsListToStartBFS, modsTargetAndImage);

                    //4. topological ordering for all modules in compatibility matrix
                    DependencyTreeMgr depTreeMgr = new DependencyTreeMgr();
                    // Weights cover every module in the matrix, not only the candidates. A cycle
                    // in the name dependency graph makes this throw.
                    Map<String, Integer> topoWeightsAll = depTreeMgr.topoSortDependencyTree(compMatrix);
                    log.info("dependency algo: after finished finding topological weights, topoWeights = "
                            + topoWeightsAll);

                    //5. perform breadth first search...
                    log.info("dependency algo: now start BFS search...");
                    // The hotfix flag is the only mode flag given to the search; the service pack
                    // flag is used later, when actions are determined.
                    BreadthFirstSearchMgr bfsInstance = new BreadthFirstSearchMgr(
                            elementsListBFS, compMatrix, modsTargetAndImage,
                            this.isHotfix);
                    // A null result means the search found no solution, and handleBestSolution
                    // passes it on as null.
                    List<ModuleAction> bestSolution = bfsInstance.searchReturnList(topoWeightsAll);
                    log.info("dependency algo: The BFS search has just finished.");

                    //6. handle the results of bfs...
                    finalSolution = handleBestSolution(bestSolution, topoWeightsAll, modsTargetSystem, isServicePack);
                }

            }
            // Cached even when null, so a search that found nothing is not repeated on the next
            // call.
            finalSolutionFound = true;
            finalBestSolutionWithNullAllowed = finalSolution;

        }

        return finalSolution;
    }

    /**
     * Gives the matrix the message to report if any selected-product module is not in it. This
     * runs before the image or the target is read.
     */
    private void checkModulesForSelectedProds() throws InstallerException {
        log.info("dependency algo: finished reading modules from install instance for selected products, modsForSelectedProds=" + modsForSelectedProds.toString());
        compMatrix.hasMissingModule(modsForSelectedProds, "Some modules needed by the selected products do not exist in compatibility matrix!");
    }

    /**
     * Reads the image modules, then rejects an empty image and any image module that the matrix
     * lacks.
     */
    private void loadModulesFromInstallImage() throws InstallerException {
        //2.1 read modules from install image.
        modsInstallImage = preparation.readModsFromInstallImage(installImage);
        log.info("dependency algo: finished reading modules from install image. modsInstallImage=" + modsInstallImage);

        //2.2 check if there is ANY module in image
        if (modsInstallImage.size() == 0) {
            throw new InstallerException("There are no modules in the install image");
        }

        //2.3 check if every module in image exists in the compatibility matrix.
        compMatrix.hasMissingModule(modsInstallImage, "Some modules in install image do not exist in compatibility matrix!");
    }

    /**
     * Must run before uniteModulesFromImageAndTarget, which filters using modsTargetSystem.
     */
    private void loadModulesFromTargetRegistry() throws InstallerException {
        //2.4 read modules from target system.
        modsTargetSystem = preparation.readModsFromTargetSystem(targetRegistry);
        log.info("dependency algo: finished reading modules from target registry."
                + "modsTargetSystem=" + modsTargetSystem);
    }

    /**
     * Filters the union by both the target modules and the selected-product modules, so both must
     * be loaded first. An empty union throws.
     */
    private void uniteModulesFromImageAndTarget() throws InstallerDependencyException {
        //2.5 read the union of modules from install image and target system
        modsTargetAndImage = preparation.readFilteredModsFromTargetAndImage(installImage, targetRegistry,
                modsTargetSystem, modsForSelectedProds);
        log.debug(
                "dependency algo: finished reading/filtering modules from target system and install image."
                + " modsTargetAndImage =" + modsTargetAndImage);

        //2.6 check if the mods from image and target system are empty...
        if (modsTargetAndImage.size() == 0) {
            throw new InstallerDependencyException("There is no module from either install image or target registry!");
        }
    }

    /**
     * Rejects any module whose candidate version list is empty, since each search element needs at
     * least one version to pick.
     */
    private void integrityChecking() throws InstallerDependencyException {
        //2.7 check if there is an empty entry in modsTargetAndImage
        boolean containsEmptyEntry = modsTargetAndImage.containsSomeEmptyEntry();
        if (containsEmptyEntry) {
            log.error(
                    "dependency algo: modsTargetAndImage contains some module with empty version list! This should not happen!");
            throw new InstallerDependencyException(
                    "There is some module with no candidate version from the union of modules from install image and targe registry. This should not happen. Please report this error!");
        }
    }

    /**
     * Load the modules in install image and target registry, and filter the
     * version candidates according to selected products.
     */
    private void loadModulesForImageAndTarget() throws InstallerException, InstallerDependencyException {
        // Order matters: the union step reads modsTargetSystem, and the integrity check reads the
        // union.
        loadModulesFromInstallImage();
        loadModulesFromTargetRegistry();
        uniteModulesFromImageAndTarget();
        integrityChecking();
    }

    /**
     * With no search result, clears completeSolution and returns null. Otherwise it sorts the list
     * in place by ascending topological weight and sets each entry's action by comparing it with
     * the target system, passing the service pack flag. It then keeps the full list in
     * completeSolution and returns a filtered copy that shares the same ModuleAction objects.
     */
    private List<ModuleAction> handleBestSolution(List<ModuleAction> bestSolution, Map<String, Integer>
            topoWeightsAll, ModMultiVersionOrganizer modsTargetSystem, boolean isServicePack) throws InstallerDependencyException {
        List<ModuleAction> finalSolution = null;
        if (bestSolution == null) {
            log.info("dependency algo: there is no solution from the breadth first search!");
            completeSolution = null;
        } else {

            /*
             * sort the solution list in ascending topological order
             */

            FindBetterSolution.orderListTopoOrderAscendently(bestSolution,
                    topoWeightsAll, true);
            log.trace("dependency algo: the optimal solution is just sorted within dependency algorithm.");
            log.trace(" solution = (" + getSolution(bestSolution) + ")");
            /*
             * determine the actions of bestSolution
             */
            FindBetterSolution.determineAction(bestSolution, modsTargetSystem, isServicePack);
            log.trace("dependency algo: the ordered best solution with actions for is : ");
            log.trace(" solution = (" + getSolution(bestSolution) + ")");
            completeSolution = bestSolution;
            finalSolution = removeDoNothingModules(bestSolution, isDbInstall, isHotfix);
            log.debug("dependency algo: after removing DO_NOTHING modules, the final optimal solution (with size="
                    + finalSolution.size() + ") is found");
            log.debug(" solution = (" + getSolution(finalSolution) + ")");

        }

        return finalSolution;
    }

    /**
     * A hotfix keeps only DO_NOTHINIG entries. Otherwise FRESH_INSTALL and UPGRADE are kept,
     * DO_NOTHINIG only when not a database install, and any other action is dropped. For example,
     * actions FRESH_INSTALL, DO_NOTHINIG, UPGRADE keep 2 entries for a database install, 3
     * otherwise and 1 for a hotfix.
     */
    private List<ModuleAction> removeDoNothingModules(List<ModuleAction> solution, boolean isDbInstall, boolean isHotfix) {
        List<ModuleAction> finalSolution = new ArrayList<ModuleAction>();
        for (int index = 0; index < solution.size(); index++) {
            ModuleAction modAction = solution.get(index);
            InstallAction action = modAction.getAction();
            if (isHotfix) {
                if (action == InstallAction.DO_NOTHINIG) {
                    finalSolution.add(modAction);
                }
            } else if (action == InstallAction.FRESH_INSTALL
                    || (action == InstallAction.UPGRADE)
                    || (action == InstallAction.DO_NOTHINIG && !isDbInstall)) {
                finalSolution.add(modAction);
            }
        }

        return finalSolution;

    }

    /**
     * Logs the number of distinct name$version entries with the first five of them and traces the
     * full set. A null or empty matrix throws instead, which makes both constructors fail.
     */
    private void logCompaMatrix() throws InstallerDependencyException {
        if (compMatrix != null && compMatrix.size() > 0) {
            Set<String> allModules = compMatrix.getAllAvailableModNameAndVersions();
            int i = 0;
            Iterator<String> iter = allModules.iterator();
            String firstFiveMods = "";
            StringBuffer strBuf = new StringBuffer("");
            while (iter.hasNext()) {
                i++;
                String module = iter.next();
                if (i <= 5) {
                    firstFiveMods = firstFiveMods.concat(module).concat(" ");
                }
                strBuf.append(module + " ");
            }
            log.debug("After the compatibility matrix is loaded, the number of different modules is: "
                    + allModules.size() + ", and the first few N(<=5) modules are:" + firstFiveMods
                    + ".");
            log.trace("all distinct modules in the compatibility matrix are:{" + strBuf.toString() + "}");
        } else {
            throw new InstallerDependencyException("Compatibility matrix exception.",
                    " compatibility matrix has not yet been initialized! ");
        }
    }

    /**
     * @return the completeSolution
     */
    public List<ModuleAction> getCompleteSolution() {
        // Null until a search has produced a solution. Unlike the returned solution, it keeps
        // every entry, including those that removeDoNothingModules drops.
        return completeSolution;
    }
}
