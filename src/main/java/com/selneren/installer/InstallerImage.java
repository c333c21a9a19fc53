/*
 * Holds the parsed description of an installer image: name, ERP, service-pack and hotfix flags,
 * products, module directories, environment dependency definitions and optional pre- and
 * post-install instructions, each filled in through setters by the loader. The image location and
 * version are static, so setting them on any instance changes them for every instance and for the
 * static getters. Module directories are stored under keys of the form name$version, so one lookup
 * can take a single version and another can collect every version of a module.
 */
package com.selneren.installer;

import com.selneren.installer.envdependency.EnvDependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InstallerImage
{
    private List<Product> products;
    private String name;
    private String erp;
    private boolean servicePack;
    private boolean hotfix;
    InstallInstructions preInstallInstructions;
    InstallInstructions postInstallInstructions;
    /**
     * Public and static; the loader reads it directly as a fallback and then writes it through
     * setImageLocation.
     */
    public static String imageLocation;
    private Map<String,String> moduleLocations;
    private Map<String, EnvDependency> envDependencyDefns;
    private static String version;
    /**
     * Fixed-size list from Arrays.asList, so add or remove calls on it throw
     * UnsupportedOperationException.
     */
    public static List<String> secondaryImages = Arrays.asList(new String[]{"CO Installer", "MarkView Oracle Objects Installer"});
    
    public InstallerImage()
    {
    }
    
    public static String getImageLocation()
    {
        return imageLocation;
    }
    
    public void setImageLocation(String directory)
    {
        imageLocation = directory;
    }
    
    public String getName()
    {
        return name;
    }
    
    public static String getVersion()
    {
        return version;
    }
    
    /**
     * Requires setERP to have been called first; the loader calls it only when displayErpType is
     * not true. Lowercasing here repeats what setERP already did.
     */
    public String getERP()
    {
        return erp.toLowerCase();
    }
    
    public boolean isServicePack()
    {
        return servicePack;
    }
    
    public boolean isHotfix()
    {
        return hotfix;
    }
    
    /**
     * Walks the products in list order and keeps the first occurrence of each name, so two
     * products with the same name yield one entry.
     */
    public List<String> getProductNames()
    {
        List<String> prodName = new ArrayList<String>();
        Iterator<Product> iter = products.iterator();
        while (iter.hasNext())
        {
            Product product = iter.next();
            if (!prodName.contains(product.getName()))
            {
                prodName.add(product.getName());
            }
        }
        return prodName;
    }
    
    public List<Product> getProducts()
    {
        return products;
    }
    
    /**
     * Returns an empty string rather than null when nothing is stored for that exact name and
     * version pair.
     */
    public String getModuleLocation(String moduleName, String moduleVersion)
    {
        String moduleLocation = "";
        Object moduleLocationObj = moduleLocations.get(createModuleKey(moduleName, moduleVersion));
        if(moduleLocationObj != null)
        {
            moduleLocation = (String)moduleLocationObj;
        }
        return moduleLocation;
    }

    /**
     * Builds the prefix "name$" and returns every stored key that starts with it, keyed by the
     * version suffix and ordered by ModuleInstance.ModuleVersionComparator. For example, with keys
     * Core$4.2, Core$5.0 and CoreX$1, asking for Core gives entries for 4.2 and 5.0, because
     * CoreX$1 does not start with Core$.
     */
    public Map getModuleLocations(String moduleName)
    {
        String moduleKey = createModuleKey(moduleName, "");
        Map retval = new TreeMap(ModuleInstance.ModuleVersionComparator.INSTANCE);
        for(Iterator i = moduleLocations.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry)i.next();
            String entryKey = (String)entry.getKey();
            if(entryKey.startsWith(moduleKey))
            {
                String version = entryKey.substring(moduleKey.length());
                retval.put(version, entry.getValue());
            }
        }
        return retval;
    }

    /**
     * The loader's getModuleLocations builds its keys with the same name$version pattern inline,
     * so the two formats must stay in step.
     */
    protected String createModuleKey(String moduleName, String moduleVersion)
    {
        return moduleName + "$" + moduleVersion;
    }

    public Map<String,String> getModuleLocations()
    {
        return moduleLocations;
    }
    
    
    public void setModuleLocations(Map<String, String> locations)
    {
    	moduleLocations = locations;
    }
    
    public Map<String, EnvDependency> getEnvDependencyDefns()
    {
        return envDependencyDefns;
    }
    
    public void setEnvDependencyDefns(Map<String, EnvDependency> envDepDefs)
    {
        envDependencyDefns = envDepDefs;
    }

    public void setName(String s)
    {
        name = s;
    }

    public void setProducts(List<Product> productList)
    {
        products = productList;
    }
    
    public void setVersion(String s)
    {
        version = s;
    }

    public void setERP(String imageERP)
    {
        erp = imageERP.toLowerCase();
    }

    public void setServicePack(boolean servicePack)
    {
        this.servicePack = servicePack;
    }

    public void setHotfix(boolean hotfix)
    {
        this.hotfix = hotfix;
    }
    
	public InstallInstructions getPostInstallInstructions() 
	{
		return postInstallInstructions;
	}
	
	public void setPostInstallInstructions(InstallInstructions installInstructions) 
	{
		this.postInstallInstructions = installInstructions;
	}
	
	public InstallInstructions getPreInstallInstructions() 
	{
		return preInstallInstructions;
	}
	
	public void setPreInstallInstructions(InstallInstructions installInstructions) 
	{
		this.preInstallInstructions = installInstructions;
	}
}
