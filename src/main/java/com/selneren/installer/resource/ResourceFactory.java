/*
 * Creates Resource objects by type. The type is mapped to a class name through the installer
 * property file, and the class is instantiated reflectively with its no-argument constructor. The
 * caller's name, description, filters and dependency ids are then set on it. A second overload
 * takes the list arguments as comma-separated strings, splits them, and delegates to the first.
 */
package com.selneren.installer.resource;

import com.selneren.common.PropertyManager;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.InstallerProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ResourceFactory {
	
	private static final Log log = Logging.getLog(ResourceFactory.class);
												   											  
    public static Resource getResource(String resourceType, String resourceName, String resourceDescription,
    								   boolean resourceUpgradeOnly,boolean resourceInstallOnly,
    								   List <String> resourceForProducts, List <String> resourceForERPs, List <String> dependentResourceIds)
    								   throws CommonException,
                                  		  InstallerException {
    	// Throws InstallerException when the type is empty, no class name is configured, the class
    	// cannot be loaded or instantiated, or the object is not a Resource.
    	log.debug("Retrieving resource " + resourceName + " of type " + resourceType);
    	
    	if (StringUtils.isNullOrEmpty(resourceType)) {
    		throw new InstallerException("The installer could not find the " + Resource.RESOURCE_PREFIX + "." + resourceName + ".type property in the Target Registry Service (TRS). " +
    				"Please make sure this property is set before restarting the installation.");
    	}
    	PropertyManager pm = PropertyManager.getPropertyManager(InstallerProperties.getInstallPropertyFileName());
    	// The key has the form RESOURCE.<type>.classname; for type "OracleText" it is
    	// RESOURCE.OracleText.classname.
    	String resourceClassName = pm.getProperty(Resource.RESOURCE_PREFIX + "." + resourceType + "." + Resource.RESOURCE_CLASSNAME);
    	if(resourceClassName != null && ! "".equals(resourceClassName)){
            try{
                Class resourceClass = Class.forName(resourceClassName);
                // newInstance runs the subclass's no-argument constructor, which registers the
                // components and sequence number before the setters below apply.
                Object resourceObj = resourceClass.newInstance();
                // The check comes before the cast, so a misconfigured class yields an
                // InstallerException rather than a ClassCastException. That exception is not
                // caught by the catches below and propagates unchanged.
                if (!(resourceObj instanceof Resource)) {
                    throw new InstallerException("The property in the installer properties file has an unexpected value.", resourceClassName + " does not implement " + Resource.class.getName());
                }
                Resource resource = (Resource) resourceObj;
                resource.setName(resourceName);
                // Overwrites the type set by the subclass constructor with the requested one, so
                // getType reports the configured type.
                resource.setType(resourceType);
                resource.setDescription(resourceDescription);
                resource.setForUpgradeOnly(resourceUpgradeOnly);
                resource.setForInstallOnly(resourceInstallOnly);
                // The lists are stored as given, not copied, so later changes made by the caller
                // show up in the resource.
                resource.setForProducts(resourceForProducts);
                resource.setForERPs(resourceForERPs);
                resource.setDependentResourceIds(dependentResourceIds);
                return resource;
            }
            catch(ClassNotFoundException cnf){
                throw new InstallerException("Exception while creating the resource class for " + resourceClassName, cnf);
            }
            catch(InstantiationException ie){
                throw new InstallerException("Exception while creating the resource class for " + resourceClassName, ie);
            }
            catch(IllegalAccessException iae){
                throw new InstallerException("Exception while creating the resource class for " + resourceClassName, iae);
            }
        }
        else{
            throw new InstallerException("Could not find the class name definition for resource of type "+resourceType+
                                         " Please make sure property " + Resource.RESOURCE_PREFIX + "." + resourceType + "." + Resource.RESOURCE_CLASSNAME + " is defined in "+
                                         InstallerProperties.getInstallPropertyFileName() + ".properties");
        }
    }

	public static Resource getResource(String resourceType, String resourceName, String resourceDescription,
									   boolean resourceUpgradeOnly, boolean resourceInstallOnly,
									   String resourceForProducts, String resourceForERPs, String dependentResourceIds)
		throws CommonException,
			InstallerException {
		List<String> resourceForProductsList = new ArrayList<String>();
		List <String> resourceForERPsLsit = new ArrayList<String>();
		List <String> dependentResourceIdsList = new ArrayList<String>();		
		// A null string yields an empty list. StringTokenizer skips empty tokens, so "A,,B" gives
		// [A, B], and each token is trimmed, so "A, B" also gives [A, B].
		if (resourceForProducts != null) {
			StringTokenizer st = new StringTokenizer(resourceForProducts, ",");
			while (st.hasMoreTokens()) {
				String prod = st.nextToken().trim();
				resourceForProductsList.add(prod);
			}
		}
		if (resourceForERPs != null) {
			StringTokenizer st = new StringTokenizer(resourceForERPs, ",");
			while (st.hasMoreTokens()) {
				String prod = st.nextToken().trim();
				resourceForERPsLsit.add(prod);
			}
		}
		// Dependency ids are split the same way; for example, "db1, db2" becomes [db1, db2].
		if (dependentResourceIds != null) {
			StringTokenizer st = new StringTokenizer(dependentResourceIds, ",");
			while (st.hasMoreTokens()) {
				String resId = st.nextToken().trim();
				dependentResourceIdsList.add(resId);
			}
		}		
		return getResource
							(resourceType, resourceName, resourceDescription,
					   		 resourceUpgradeOnly, resourceInstallOnly,
					   		 resourceForProductsList, resourceForERPsLsit, dependentResourceIdsList);		
		
	}

}
