/*
 * Turns the compatibility matrix into a topological weight for each module name through
 * GraphTopoSortEqualWeight, refusing graphs that contain cycles.
 */
package com.selneren.installer.matrix;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.matrix.util.GraphTopoSortEqualWeight;

import java.util.Map;

/**
 * Performs topological ordering of the module dependency tree and returns
 * the weights of the entire tree.
 */
public class DependencyTreeMgr {

    private static Log log = Logging.getLog(DependencyTreeMgr.class);

    public Map<String, Integer> topoSortDependencyTree(CompatibilityMatrix compMatrix) throws InstallerDependencyException {

        // A null or empty matrix returns null rather than throwing.
        if (compMatrix == null || compMatrix.size() <= 0) {
            return null;
        }

        GraphTopoSortEqualWeight topoSort = new GraphTopoSortEqualWeight(compMatrix);
        // A false sort result means a cycle, which is reported as InstallerDependencyException;
        // otherwise the weight map is returned.
        if (!topoSort.topologicalSort()) {
            log.debug(
                    "In union of mod dependencies:No solution: There is a cycle in the module name dependency graph!");
            throw new InstallerDependencyException("No solution: There is a cycle in the module name dependency graph!");
        } else {
            return topoSort.getTopoWeight();

        }

    }
}
