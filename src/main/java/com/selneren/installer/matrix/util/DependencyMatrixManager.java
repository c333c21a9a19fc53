package com.selneren.installer.matrix.util;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.matrix.CompatibilityMatrix;
import com.selneren.installer.matrix.InstallerDependencyException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The dependency matrix manager manages the dependency matrix stuff for modules.
 * It is suitable for dependency queries.
 *
 */
public class DependencyMatrixManager
{
	private static Log log = Logging.getLog(DependencyMatrixManager.class);
    /**
     * The matrix contains all the TRUE dependency data in the form:
     *   "modNameVersionStr$dependentModName".
     */
	private Set<String> dependencyMatrix = null;
    
    /**
     * This matrix is similar to dependencyMatrix except that it does not contain
     * any version id. Only module name is included.
     */
    private Set<String> dependencyModNameOnlyMatrix = null;
    
	/**
	 * Returns the set itself, not a copy; it is null when the compatibility matrix given was null
	 * or empty.
	 */
	public Set<String> getDependencyMatrix()
	{
		return dependencyMatrix;
	}
	
	/**
	 * Builds both sets at once. A null or empty matrix leaves them null, and the two dependency
	 * queries then throw InstallerDependencyException.
	 */
	public DependencyMatrixManager (CompatibilityMatrix compatibilityMatrixGiven)
	{
		constructDependencyMatrix (compatibilityMatrixGiven);		
	}
    
    public int sizeOfDependencyNameOnlyMatrix()
    {
        // Gives 0 both when the set is null and when it was built empty.
        return dependencyModNameOnlyMatrix != null? dependencyModNameOnlyMatrix.size() : 0;
    }
    
    public int sizeOfDependencyMatrix()
    {
        return dependencyMatrix != null? dependencyMatrix.size() : 0;
    }
	
    /**
     * Construct the boolean matrix on dependency.
     *  
     *    A  B
     *  A x  F
     *  B T  x
     *  T means B depends on A.
     *
     * @param compatibilityMatrix
     */
	public void constructDependencyMatrix (
            CompatibilityMatrix compatibilityMatrix
    ) {
		// Both sets are reset to null, not emptied, because the queries treat null as the signal
		// to throw.
		if (compatibilityMatrix == null || compatibilityMatrix.size() <= 0)
        {
            /* This should not happen at all. */
			this.dependencyMatrix = null;
            this.dependencyModNameOnlyMatrix = null;
            return;
        }
		
        /* We do not allow duplicates (of any type). So we use a HashSet instead of list */
        dependencyMatrix = new HashSet<String>();
        dependencyModNameOnlyMatrix = new HashSet<String>();
        
        // Each key must contain '$'; the text before the first '$' is taken as the module name. A
        // key without '$' makes substring throw StringIndexOutOfBoundsException.
        Set<String> allModNameAndVersions = compatibilityMatrix.getAllAvailableModNameAndVersions();
        
        if (allModNameAndVersions == null)
        {
            log.debug ("allModNameAndVersions == null!");
            // Both sets were already replaced above, so after this throw they are empty rather
            // than null.
            throw new NullPointerException ("The all available module name and versions "
                                            + "Map returned null");
        }
        log.debug ("allModNameAndVersions().size=" + allModNameAndVersions.size() + ". "
                        + "number of all distinct module names = "
                        + compatibilityMatrix.getAllAvailableModNames().size());
        
        Iterator<String> iter = allModNameAndVersions.iterator();
        while (iter.hasNext())
        {
            /* Get all dependent module names for 1 module. */
            String modNameVersionStr = iter.next();
            
            if (modNameVersionStr != null)
            {
                Set<String> modNamesFor1Mod = compatibilityMatrix.getCompatibleModuleNames(modNameVersionStr);
                
                // A module with no dependencies adds nothing, so it appears in neither set.
                if (modNamesFor1Mod == null || modNamesFor1Mod.size() <= 0)
                {
                    /* If there is no module that this module depends on, then we ignore it. */
                    continue;
                }
                
                /* Note that each String contains two part: {modName and its Version}$Comppatiblemodname  */
                Iterator<String> secIter = modNamesFor1Mod.iterator();
                while (secIter.hasNext())
                {
                    String oneMasterModName = secIter.next();
                    // Example: key "A$1.0" with compatible name "B" adds "A$1.0$B" here and "A$B"
                    // to the name-only set.
                    dependencyMatrix.add (modNameVersionStr + "$" + oneMasterModName);
				
                    /* Pay attention here that only the current dep module has its version id
                       while the master module does not have any version! */
                    int pos = modNameVersionStr.indexOf("$");
                    String modNameOnly = modNameVersionStr.substring(0, pos);
                    // Versions collapse here: "A$1.0" and "A$2.0" both depending on "B" give a
                    // single "A$B".
                    dependencyModNameOnlyMatrix.add (modNameOnly + "$" + oneMasterModName);
                } /* end of the second iteration loop */
            } /* end of if (modNameVersionStr != null) */
        } /* end of the first iteration loop */
	}
    
    /**
     * Checks whether the first module name depends on the second module name,
     * ignoring versions.
     *
     * @param firstModName
     * @param secModName
     * @return true if firstModName depends on secModName
     */
    public boolean is1stModNameDependentOnSecModName (
            String firstModName, String secModName
    )
        throws InstallerDependencyException
    {
        // Throws rather than returning false, so an unbuilt matrix is not read as "no dependency".
        if (dependencyModNameOnlyMatrix == null)
        {
            log.warn ("The dependency matrix is null! Cause: "
                       + "The compatibiltiy matrix may be null or empty!");
            throw new InstallerDependencyException ("The dependency matrix is null! Cause: "
                       + "The compatibiltiy matrix may be null or empty!");
        }
        
        /* Check to see if this module is dependent upon current master module. */
        return this.dependencyModNameOnlyMatrix.contains (firstModName + "$" + secModName);
    }
    
    
    /**
     * This function checks if modNameAndVersion depends on the given module.
     * 
     * Note the difference with is1stModNameDependentOnSecModName(): current function
     * needs an exact version id while the latter does not. 
     *
     * @param modNameAndVersion
     * @param modName
     * @return true if modNameAndVersion depends on modName
     */
    public boolean isModNameVerDependentOnModName (
            String modNameAndVersion, String modName)
        throws InstallerDependencyException
    {
        if (dependencyMatrix == null)
        {
            /* This should not happen at all. */
            log.error ("The dependency matrix is null! Cause: "
                       + "The compatibiltiy matrix may be null or empty!");
            throw new InstallerDependencyException ("The dependency matrix is null! Cause: "
                       + "The compatibiltiy matrix may be null or empty!");
        }
        
        /* Check to see if this module is dependent upon current master module. */
        return this.dependencyMatrix.contains (modNameAndVersion + "$" + modName);
    }
}
