package com.selneren.installer.envdependency;

import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.Resource;

import java.util.List;

/**
 * Class designed to handle common attributes as defined in the ENV-DEPENDENCY node of the
 * installer configuration file.
 */
public interface EnvDependency {

    /**
     * String used to get the location of the classname.
     * XML file : <module><env-dependencies><..><resource><env-dependency-list>"classname".
     * Each 'env-dependency-list" will have a 'classname' associated with it.
     */
    public static final String ENV_DEPENDENCY_PREFIX = "ENV_DEPENDENCY";
    /**
     * Key read from each env-dependency-list to find the class name to use for that dependency.
     * Configuration files must use this exact key, so renaming it changes the required
     * configuration.
     */
    public static final String ENV_DEPENDENCY_CLASSNAME = "classname";

    /**
     * Gets string describing the dependency. Used for informational purposes
     * only.
     *
     * @return dependency description.
     */
    public String getDescription();

    /**
     * Gets error message to use to inform the user. If null, default string will
     * be used.
     *
     * @return error message.
     */
    public String getErrorMessage();

    /**
     * Gets type of dependency. Valid types are; Enterprise, Department, Generic, Individual
     * Config.
     *
     * @return type of dependency.
     */
    public String getType();

    /**
     * Returns the resource associated with the EnvDependency.
     *
     * @return resource.
     */
    public Resource getResource();

    /**
     * Gets products that require this dependency. Used for filtering
     * purposes.
     *
     * @return products that require this dependency.
     */
    public List getForProducts();

    /**
     * Gets ERP systems that require this dependency. Used for filtering
     * purposes.
     *
     * @return ERP systems that require this dependency.
     */
    public List getForERPs();

    /**
     * Gets app servers that require this dependency. Used for filtering
     * purposes.
     *
     * @return app servers that require this dependency.
     */
    public List getForAppServer();

    /**
     * Gets boolean describing whether dependency is only required for DB components.
     * Used for filtering purposes.
     *
     * @return true if dependency is only required for DB components.
     */
    public boolean isForDBComponentsOnly();

    /**
     * Gets boolean describing whether dependency is not required for DB components.
     * Used for filtering purposes.
     *
     * @return true if dependency is not required for DB components.
     */
    public boolean isForNoDBComponentsOnly();

    /**
     * Gets Operating Systems that require this dependency. Used for filtering
     * purposes.
     *
     * @return Operating Systems that require this dependency.
     */
    public List getForOperatingSystems();

    /**
     * Returns the list of resource id associated with the EnvDependency.
     * We want to know about all dependencies when we are provisioning,
     * so we need to have a way to know what all dependencies we need to check.
     *
     * @return dependent resource(s).
     */
    public List getDependentResources();

    /**
     * Gets boolean describing whether dependency is only required for upgrades.
     * Used for filtering purposes.
     *
     * @return true if dependency is only required for upgrades.
     */
    public boolean isForUpgradeOnly();

    /**
     * Gets boolean describing whether dependency is only required for fresh installs.
     * Used for filtering purposes.
     *
     * @return true if dependency is only required for fresh installs.
     */
    public boolean isForInstallOnly();

    /**
     * Gets boolean describing whether the dependency is secondary, which indicates
     * whether the dependency should be executed before the primary dependencies or not.
     *
     * @return true if the dependency is secondary.
     */
    public boolean isSecondaryDependency();

    /**
     * Gets relation describing whether the dependency should be executed with the primary dependencies or not.
     *
     * @return relation of the dependency.
     */
    public Relation getRelation();

    /**
     * Gets dependency id for this dependency and can be referenced by another relational dependency.
     *
     * @return dependency id
     */
    public String getID();

    /**
     * Gets resource id of this dependency 
     * @return resource id.
     */
    public String getResourceId();

    /**
     * Sets string describing the dependency. Used for informational purposes
     * only.
     */
    public void setDescription(String s);

    /**
     * Sets error message to use to inform the user. Default is null.
     */
    public void setErrorMessage(StringBuffer errorMessage);

    /**
     * Sets type of dependency. Valid types are; Enterprise, Department, Generic, Individual
     * Config.
     */
    public void setType(String type);

    /**
     * Sets the resource associated with the EnvDependency.
     */
    public void setResource(Resource r);

    /**
     * Sets the products that require this dependency. Used for filtering
     * only.
     */
    public void setForProducts(List products);

    /**
     * Sets the ERPs that require this dependency. Used for filtering
     * only.
     */
    public void setForERPs(List erps);

    /**
     * Sets the app servers that require this dependency. Used for filtering
     * only.
     */
    public void setForAppServer(List appservers);

    /**
     * Sets boolean describing whether dependency is only required for DB components.
     * Used for filtering purposes.
     *
     */
    public void setForDBComponentsOnly(boolean dbcomp);

    /**
     * Sets boolean describing whether dependency is not required for DB components.
     * Used for filtering purposes.
     *
     */
    public void setForNoDBComponentsOnly(boolean noDBcomp);

    /**
     * Sets the Operating systems that require this dependency. Used for filtering
     * only.
     */
    public void setForOperatingSystems(List operatingSystems);

    /**
     * Sets boolean describing whether dependency is only required for upgrades.
     * Used for filtering purposes.
     *
     */
    public void setForUpgradeOnly(boolean ufp);

    /**
     * Sets boolean describing whether dependency is only required for fresh installs.
     * Used for filtering purposes.
     *
     */
    public void setForInstallOnly(boolean ifp);

    /**
     * Set the dependency as secondary or not
     */
    public void setSecondaryDependency(boolean isSecondary);

    /**
     * Set the dependency as having a relation or not
     */
    public void setRelation(Relation relation);

    /**
     * Sets dependency id for this dependency and can be referenced by another relational dependency.
     *
     * @param id dependency id
     */
    public void setID(String id);

    /**
     * Sets the resource id associated with this dependency.
     * @param resourceId resource id.
     */
    public void setResourceId(String resourceId);

    /**
     * Sets the List of other resources associated with this dependency.
     * @param dependentResources other resources.
     */
    public void setDependentResources(List dependentResources);

    /**
     *	The actual verify before dependencyChecks have been executed.
     *	In order to set the ldapPort and other information, before
     *	we actually check our dependencyChecks.
     *
     *	For example, in LDAP after getting information from the userInterface
     *  about the various ldap related stuff, we need to set some of these fields
     *	before we can actually check on our dependency.
     *
     * @throws InstallerException is thrown if there is error obtaining information about the dependency.
     */
    public boolean verify() throws InstallerException;
}
