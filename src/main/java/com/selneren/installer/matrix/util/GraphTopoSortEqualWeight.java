package com.selneren.installer.matrix.util;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.matrix.CompatibilityMatrix;
import com.selneren.installer.matrix.InstallerDependencyException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class performs the functions of topological-sorting an acyclic graph.
 */
public class GraphTopoSortEqualWeight
{
    private static final Log log = Logging.getLog(GraphTopoSortEqualWeight.class);

	/**
	 * The list of vertexes of the graph. For a graph of N vertexes, the node count of the
	 * list is N as well.
	 */
	private List<String> nodeList = null;
	
	/**
	 * This matrix contains the dependency data in integer form:
	 * 		0         no dependency
	 * 		1 or -1   has dependency
	 * e.g.
	 * 		 0  1 0
	 * 		-1  0 0
	 * 		 0  0 0
	 * 
	 * which means A depends on B.
	 */
	private int[][] dependencyMatrix = null;
    
    /** Each node/module can be presented (true) or removed (false) during topological sorting. */
    private boolean[] nodePresentInTopoSort = null;
    
    /**
     * Node name to the round in which it was removed, starting at 1; nodes removed together share
     * a weight. Example: A depends on B and C is free, so B and C get 1 and A gets 2.
     */
    private HashMap<String, Integer> topoWeight = null;
    
    List<String> sortedNodeList = null;
    
    /**
     * depMatrix must be N by N with N = nodeList.size(); a positive [i][j] means node i depends on
     * node j.
     */
    public GraphTopoSortEqualWeight (List<String> nodeList, int[][] depMatrix)
    {
        initGraph (nodeList, depMatrix);
    }
    
    /**
     * A null or empty matrix leaves every field null, so topologicalSort returns true with a null
     * sorted list.
     */
    public GraphTopoSortEqualWeight(CompatibilityMatrix compMatrix)
        throws InstallerDependencyException
    {
        if (compMatrix == null || compMatrix.size() <= 0)
        {
            return;
        }
        int[][] depMatrix = init2Dmatrix(compMatrix);
        // Indices in depMatrix follow this list, so this call must return the same order as the
        // one inside init2Dmatrix.
        List<String> modNameList = compMatrix.getAllAvailableModNameList();
        initGraph(modNameList, depMatrix);
    }
    
    private void initGraph (List<String> nodeList, int[][] depMatrix)
    {
		this.nodeList = nodeList;
		dependencyMatrix = depMatrix;
        
        if (nodeList != null && nodeList.size() > 0)
        {
            nodePresentInTopoSort = new boolean [nodeList.size()];
            
            for (int i = 0; i < nodeList.size(); i++)
            {
                nodePresentInTopoSort[i] = true;
            }
        }
        
        topoWeight = new HashMap<String, Integer>();
    }
    
    public Map<String, Integer> getTopoWeight()
    {
        return topoWeight;
    }
    
    public List<String> getSortedNodeList()
    {
        return sortedNodeList;
    }
    
	public int[][] init2Dmatrix (CompatibilityMatrix compMatrix)
        throws InstallerDependencyException
    {
        if (compMatrix == null || compMatrix.size() == 0)
            return null;
        
        DependencyMatrixManager dependencyMatrixMgr = new DependencyMatrixManager (compMatrix);
        List<String> modNameList = compMatrix.getAllAvailableModNameList();
        if (modNameList == null)
        {
            return null;
        }
        int listSize = modNameList.size();
        
        int[][] depArray = new int [listSize][];
        
        for (int i = 0; i < listSize; i++)
        {
            depArray [i] = new int [listSize];
            for (int j = 0; j < listSize; j++)
                depArray [i][j] = 0;
        }
        
        for (int i = 0; i < modNameList.size(); i++)
        {
            String firstModName = modNameList.get(i);
            
            for (int j = 0; j < modNameList.size(); j++)
            {
                String secModName = modNameList.get(j);
                
                if (dependencyMatrixMgr.is1stModNameDependentOnSecModName (firstModName, secModName))
                {
                    // A 1 is never overwritten by the mirror -1, so mutual dependencies keep both
                    // 1s; only positive values are read when sorting. A self-dependency puts 1 on
                    // the diagonal, so that node never becomes free.
                    depArray[i][j] = 1;
                    if (depArray[j][i] != 1)
                        depArray[j][i] = -1;
                }
            }
        }
        
        return depArray;
    }
	
	/**
	 * Get the indice list of the next batch of non-precedor nodes.
	 * 
	 * @return List<Integer> the indice list of the next-batch of non-precedor nodes.
	 * Return null if the node list is null or empty.
	 */
	protected List<Integer> getIndependentNodes()
	{
		if (nodeList == null || nodeList.size ()== 0)
			return null;

        /* Indice list to store the batch of non-precedor nodes. */
		List<Integer> nodeIndice = null;
        
        nodeIndice = new ArrayList<Integer>();
        
        /*
         * A present node has no precedor if its row holds no positive value
         * for any node that is still present.
         */
        for (int i = 0; i < nodeList.size(); i++)
        {
            if (nodePresentInTopoSort[i] == false)
                continue;
            
            boolean foundPrecedor = false;
            
            for (int precedor = 0; precedor < nodeList.size(); precedor++)
            {
                // Only nodes still present count, so removing a node in one round frees its
                // dependents for the next.
                if (nodePresentInTopoSort[precedor] && dependencyMatrix[i][precedor] > 0)
                {
                    foundPrecedor = true;
                    break;
                }
            }
            
            if (!foundPrecedor)
            {
                // Removal happens in topologicalSort after this scan, so a node freed by a member
                // of this batch waits for the next round.
                nodeIndice.add(i);
                
                log.trace (nodeList.get(i) + " has no precedor.");
            }
        } /* end of for (int i = 0; i < nodeList.size(); i++) */
        
        return nodeIndice;
	}
	
	/**
	 * The function of topological sorting.
	 * 
	 * @return true if the sorting succeeded; false if the dependency graph has a cycle.
	 */
	public boolean topologicalSort ()
    {
        // A null list counts as success and leaves the sorted list null.
        if (nodeList == null)
		{
            sortedNodeList = null;
			return true;
		}
		
        // Removed nodes stay removed across calls, so a second call on two or more nodes finds
        // nothing free and returns false.
        sortedNodeList = new ArrayList<String>();
        
        // A single node is taken without reading the matrix, even if it depends on itself, and
        // gets no topoWeight entry.
        if (nodeList.size() <= 1)
        {
            if (nodeList.size() > 0)
            {
                sortedNodeList.add(nodeList.get(0));
                log.trace ("There is only one node for toplogical sorting. Node = "
                           + nodeList.get(0));
            }
            
            return true;
        }

        // Without a matrix every node keeps its list order and gets weight 1.
        if (dependencyMatrix == null)
        {
            for (int i = 0; i < nodeList.size(); i++)
            {
                sortedNodeList.add(nodeList.get(i));
                topoWeight.put(nodeList.get(i), 1);
            }
            
            return true;    /* No need to do anything for the dependency graph. */
        }

		/* Indice list to store the batch of non-precedor nodes. */
		List<Integer> independentNodesIndice = null;
		
		int round = 0;
		boolean isAnyVertexToBeProcessed = true;    /* Indicate if any vertex should be processed. */
		boolean isCycle = false;    /* If any vertex is available for processing AND no other vertex can be 
                                     * processed, then we should conclude, a cycle exists.     */
		while (isAnyVertexToBeProcessed && !isCycle)
		{
            round++;
			log.trace("Topological sorting, round = " + round);
			independentNodesIndice = getIndependentNodes ();
			// An empty batch ends the loop: if every node has been placed the sort is complete;
			// otherwise each remaining node still has a present precedor, which means a cycle.
			if (independentNodesIndice == null || independentNodesIndice.size() <= 0)
			{
				if (sortedNodeList == null || sortedNodeList.size() != nodeList.size())
				{
					isCycle = true;
                    log.trace("There is a cycle in the dependency graph! current round ="
                                + round);
                    isAnyVertexToBeProcessed = true;
				}
                else
                {
					isCycle = false;
                    isAnyVertexToBeProcessed = false;
                }
                
				break;
			}
            
			for (int i = 0; i < independentNodesIndice.size(); i++)
			{
				Integer indexObject = independentNodesIndice.get(i);
				int index = indexObject.intValue();
                topoWeight.put(nodeList.get(index), round);
                
				nodePresentInTopoSort[index] = false; /* removal from next-round processing */
                sortedNodeList.add(nodeList.get(index));
			}
            
            log.trace(independentNodesIndice.size() + " nodes have been removed for the next "
                          + "round topological sorting.");
		}
		
		// On a cycle the sorted list and weights keep the nodes placed before it was found.
		if (isCycle) return false;
        
		log.trace("The topological sorting has finished successfully. total size()="
                  + sortedNodeList.size());
        
        return true;
	}
}
