/*
 * Reads the top-level install script XML and fills an InstallerImage with the image name, version,
 * ERP, products, module locations and install instructions, while keeping the script's display and
 * TRS switches as flags on the loader itself. load resolves the script path and the environment
 * dependency definitions path from InstallerProperties, parses the script, and checks the root
 * element and its required attributes. It then loads the dependency definitions before parsing
 * products, module locations and the optional instructions. Each product is parsed with its
 * modules, required and excluded product links and environment dependencies, and cross-references
 * are checked only once all products are known. Every environment dependency seen across products
 * is also collected into one set on the loader.
 */
package com.selneren.installer;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.envdependency.EnvDependency;
import com.selneren.installer.envdependency.EnvDependencyFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class InstallerImageLoader
{
    private static final Log log = Logging.getLog(InstallerImageLoader.class);
    /**
     * Element and attribute names read from the script; several share the strings name and version
     * but are applied to different elements.
     */
    private static final String PRODUCT = "Product";
    private static final String PRODUCT_NAME = "name";
    private static final String PRODUCT_VERSION = "version";
    private static final String PRODUCT_DISPLAY = "display";
    private static final String PRODUCT_HIDDEN = "hidden";
    private static final String REQUIRED = "Required";
    private static final String OPERATOR = "operator";
    private static final String EXCLUDE = "exclude";
    private static final String MODULES = "Modules";
    private static final String MODULE = "Module";
    private static final String MODULE_NAME = "name";
    private static final String MODULE_VERSIONS = "versions";
    private static final String MODULE_LOCATIONS = "ModuleLocations";
    private static final String MODULE_LOCATION = "ModuleLocation";
    private static final String MODULE_LOCATION_NAME = "name";
    private static final String MODULE_LOCATION_VERSION = "version";
    private static final String MODULE_LOCATION_DIRECTORY = "directoryName";
    private static final String PRE_INSTALL_INSTRUCTIONS = "PreInstallInstructions";
    private static final String POST_INSTALL_INSTRUCTIONS = "PostInstallInstructions";
    private static final String ROOT_ELEMENT = "InstallerImage";
    private static final String ID = "id";
    private static final String VERSION = "version";
    private static final String ERP = "erp";
    private static final String ERP_DISPLAY = "displayErpType";
    private static final String LEGACY_TRS = "legacyTRS";
    private static final String USE_TRS = "useTRS";
    private static final String PRODUCTS = "Products";
    private static final String PRODUCTS_DISPLAY = "displayProducts";
    private static final String APP_SERVER_TYPE_DISPLAY = "displayAppServerType";
    private static final String INSTALL_TYPE_DISPLAY = "displayInstallType";
    private static final String ENV_DEPENDENCIES = "EnvDependencies";
    private InstallerImage instImage;
    private String envDepDefnsFileName;
    /**
     * Union of the environment dependencies of every product this loader parses; nothing in this
     * class clears it, so calling load twice on one loader adds to it.
     */
    private Set<EnvDependency> environmentalDependencies = new HashSet<EnvDependency>();
    
    
    /**
     * load overwrites each of these flags from the root element's attributes, so the defaults
     * matter only before load reaches them.
     */
    public static final boolean ERP_DISPLAY_DEFAULT = false;
    private boolean erpDisplay = InstallerImageLoader.ERP_DISPLAY_DEFAULT;
    
    public static final boolean LEGACY_TRS_DEFAULT = false;
    private boolean legacyTRS = InstallerImageLoader.LEGACY_TRS_DEFAULT;
    
    public static final boolean INSTALL_TYPE_DISPLAY_DEFAULT = true;
    private boolean installTypeDisplay = InstallerImageLoader.INSTALL_TYPE_DISPLAY_DEFAULT;
    
    public static final boolean APP_SERVER_TYPE_DISPLAY_DEFAULT = true;
    private boolean appServerTypeDisplay = InstallerImageLoader.APP_SERVER_TYPE_DISPLAY_DEFAULT;
    
    public static final boolean PRODUCTS_DISPLAY_DEFAULT = true;
    private boolean productsDisplay = InstallerImageLoader.PRODUCTS_DISPLAY_DEFAULT;
    
    public static final boolean USE_TRS_DEFAULT = true;
    private boolean useTrs = InstallerImageLoader.USE_TRS_DEFAULT;
    
                    
    /**
     * Takes the definitions file name from InstallerProperties; setEnvDepDefnsFileName can replace
     * it before load, and an empty value makes load use the default name.
     */
    public InstallerImageLoader(InstallerImage image)
    {
        instImage = image;
        envDepDefnsFileName = InstallerProperties.getProperty(InstallerProperties.ENV_DEP_DEFINITION_FILE_NAME_PROP);
    }
    
    public void setEnvDepDefnsFileName(String fileName)
    {
        envDepDefnsFileName = fileName;
    }
    
    public String getEnvDepDefnsFileName()
    {
        return envDepDefnsFileName;
    }
    
    /**
     * Parses the script in the configured script directory, or in the current image location when
     * none is set, using scriptFile or the default script name when scriptFile is null or empty. A
     * missing id or version on the root, or a missing Products or ModuleLocations child, raises
     * InstallerException; an unreadable file or malformed XML is wrapped in one too. The image is
     * filled in step by step, so a failure part way through leaves it holding whatever was set
     * before the failure.
     */
    public void load(String scriptFile) throws InstallerException
    {
        // Get the location of the image from where installer run
        String installScriptDir = InstallerProperties.getProperty(InstallerProperties.INSTALLER_SCRIPT_DIR_PROP);
        // If no script directory is configured, fall back to the current image location
        if (StringUtils.isNullOrEmpty(installScriptDir))
        {
            installScriptDir = InstallerImage.imageLocation;
            log.debug(" Installer Image directory is "+installScriptDir);
        }
        // Must run before the definitions path below, which reads the location back through the
        // static getter; both paths therefore hang off the same directory.
        instImage.setImageLocation(installScriptDir);
        if (StringUtils.isNullOrEmpty(scriptFile)) 
        {	
            scriptFile = InstallerProperties.INSTALLER_DEAULT_SCRIPT_FILE_PROP;
        }
        // With /opt/img as the directory and install.xml as the script, a Unix-like system yields
        // /opt/img/install.xml.
        String scriptUrl = installScriptDir.concat(File.separator).
        concat(scriptFile);
        
        // The definitions file lives in the configured conf subdirectory of the image location,
        // whatever scriptFile names.
        String envDevDefnFileDir = InstallerImage.getImageLocation().
        concat(File.separator).
        concat(InstallerProperties.CONF_DIR_DEFAULT);
        log.debug("Environmental Dependency Definitions file directory is "+envDevDefnFileDir);
        String envDepDefnFile = getEnvDepDefnsFileName();
        if (StringUtils.isNullOrEmpty(envDepDefnFile))
        {
            envDepDefnFile = InstallerProperties.ENV_DEP_DEFINITION_FILE_DEFAULT;
        }
        String envDevDefnFileUrl = envDevDefnFileDir.
        concat(File.separator).
        concat(envDepDefnFile);
        
        log.info("Loading installer image from file " + scriptUrl);
        log.info("Loading environmental dependency definitions from file " + envDevDefnFileUrl);
        
        try
        {
            // SAXBuilder is given the parser class by name, so that class must be on the classpath
            // at run time.
            SAXBuilder builder = new SAXBuilder("com.bluecast.xml.Piccolo");
            Document document = builder.build(new File(scriptUrl));
            Element rootElement = document.getRootElement();
            String elemName = rootElement.getName();
            // The root name comparison ignores case, so installerimage is accepted too.
            if(!elemName.equalsIgnoreCase(ROOT_ELEMENT))
            {
                throw new InstallerException("Installer image parsing exception.", 
                "The root element of the top level install script should be "+ROOT_ELEMENT);   
            }
            String installerName = rootElement.getAttributeValue(ID);
            if (installerName == null)
            {
                throw new InstallerException("Installer image parsing exception.", 
                "The installer script does not have a name");   
            }
            instImage.setName(installerName);
            String installerVersion = rootElement.getAttributeValue(VERSION);
            if (installerVersion == null)
            {
                throw new InstallerException("Installer image parsing exception.", 
                "The installer script does not have a version");   
            }
            instImage.setVersion(installerVersion);
            // Only the text true, in any case, turns ERP display on; a missing attribute or any
            // other value turns it off.
            String displayErp = rootElement.getAttributeValue(ERP_DISPLAY);
            if ((displayErp != null) && (displayErp.equalsIgnoreCase(Boolean.TRUE.toString())))
            {
                setErpDisplay(true);
            }else
            	setErpDisplay(false);
            // set the erp (default Oracle) only if we dont have to display it to the user.
            if (!isErpDisplay())
            {
            	// For example, erp="SAP" is stored as sap, and a missing erp attribute stores
            	// oracle, since setERP lowercases. When ERP display is on, none of this runs and
            	// the image's ERP is left as it was.
            	String erp = rootElement.getAttributeValue(ERP);
            	if (erp != null)
            		instImage.setERP(erp);
            	else
            		instImage.setERP("Oracle");
            }

            String legacy_TRS = rootElement.getAttributeValue(LEGACY_TRS);
            if ((legacy_TRS != null) && (legacy_TRS.equalsIgnoreCase(Boolean.TRUE.toString())))
            {
                setLegacyTRS(true);
            }
            else
            {
                setLegacyTRS(false);
            }
            // servicePack and hotfix, like legacyTRS, are false unless the attribute reads true in
            // any case.
            String servicePackValue = rootElement.getAttributeValue("servicePack");
            instImage.setServicePack((servicePackValue != null) && 
                                     (servicePackValue.equalsIgnoreCase(Boolean.TRUE.toString())));
            String hotfixValue = rootElement.getAttributeValue("hotfix");
            instImage.setHotfix((hotfixValue != null) && 
                                (hotfixValue.equalsIgnoreCase(Boolean.TRUE.toString())));
            Element products = rootElement.getChild(PRODUCTS);
            if (products == null)
            {
                throw new InstallerException("Installer image parsing exception.", 
                "The installer script does not have element "+PRODUCTS);   
            }
            // check if we should disply the Products xml tag data
            String displayProducts = rootElement.getAttributeValue(PRODUCTS_DISPLAY);
            // Unlike ERP display, this flag defaults to on: a missing attribute or true gives
            // true, while any other text, such as yes or 1, gives false. The same rule is used
            // below for app server type display, TRS use and install type display.
            if (displayProducts == null || (displayProducts != null && displayProducts.equalsIgnoreCase(Boolean.TRUE.toString())))
            {
                setProductsDisplay(true);
            }
            else
            {
                setProductsDisplay(false);
            }
            
            // Definitions come from the file resolved above and are stored on the image before any
            // product is parsed.
            Map<String, EnvDependency> envDepDefns = 
            EnvDependencyFactory.loadEnvDepDefinitions(envDevDefnFileUrl);
            instImage.setEnvDependencyDefns(envDepDefns);
            
            instImage.setProducts(getProducts(products));
            // check if we should display the allowed appserver tyoe to the user
            String displayAppServer = rootElement.getAttributeValue(APP_SERVER_TYPE_DISPLAY);
            if (displayAppServer == null || (displayAppServer != null && displayAppServer.equalsIgnoreCase(Boolean.TRUE.toString())))
            {
                setAppServerTypeDisplay(true);
            }
            else
            {
                setAppServerTypeDisplay(false);
            }
            // check if we should use trs or not
            String shouldUseTrs = rootElement.getAttributeValue(USE_TRS);
            if (shouldUseTrs == null || (shouldUseTrs != null && shouldUseTrs.equalsIgnoreCase(Boolean.TRUE.toString())))
            {
                setUseTrs(true);
            }
            else
            {
                setUseTrs(false);
            }
            // check if we should display the install type for the user
            String displayInstallType = rootElement.getAttributeValue(INSTALL_TYPE_DISPLAY);
            if (displayInstallType == null || (displayInstallType != null && displayInstallType.equalsIgnoreCase(Boolean.TRUE.toString())))
            {
                setInstallTypeDisplay(true);
            }
            else
            {
                setInstallTypeDisplay(false);
            }
            // ModuleLocations is checked only after products, definitions and flags have been
            // processed, so a script without it fails after those have already been set.
            Element moduleLocations = rootElement.getChild(MODULE_LOCATIONS);
            if (moduleLocations == null)
            {
                throw new InstallerException("Installer image parsing exception.", 
                "The installer script does not have element "+MODULE_LOCATIONS);   
            }
            instImage.setModuleLocations(getModuleLocations(moduleLocations));
            // Both instruction blocks are optional; when one is absent the image keeps its
            // previous value, which is null for a fresh image.
            Element preInstallInstructions = rootElement.getChild(PRE_INSTALL_INSTRUCTIONS);
            if (preInstallInstructions != null)
            {
            	instImage.setPreInstallInstructions(ParseHelper.getInstallInstructions(preInstallInstructions));
            }
            Element postInstallInstructions = rootElement.getChild(POST_INSTALL_INSTRUCTIONS);
            if (postInstallInstructions != null)
            {
            	instImage.setPostInstallInstructions(ParseHelper.getInstallInstructions(postInstallInstructions));
            }
            
            
        }
        catch(IOException ie)
        {
            // Any IOException from build, including one for a missing file, ends up here and is
            // kept as the cause.
            throw new InstallerException("Installer image parsing exception.", 
            "Error while parsing "+scriptUrl+" The top level install script file does not exist.", ie);
        }
        catch(JDOMException se)
        {
            // JDOMException covers malformed XML and parser setup failures, such as the named
            // parser class not loading.
            throw new InstallerException("Installer image parsing exception.", 
            "Error while parsing "+scriptUrl+". " 
            + "Please make sure the syntax of top level install" 
            + " script file is correct.", se);
        }
        
    }
    
    /**
     * Builds one Product per Product child, in document order, then checks required and excluded
     * references against the full set, so a product may require one listed after it. A
     * LinkedHashMap keyed by name keeps first-seen order; a later product with a repeated name
     * replaces the earlier one's value but keeps its position. Throws when there are no Product
     * children or when a product lacks name, version, Modules or EnvDependencies.
     */
    private List<Product> getProducts(Element productsElem) throws InstallerException
    {
        List<Element> productElems = productsElem.getChildren(PRODUCT);
        Map<String, Product> products = new LinkedHashMap<String, Product>();
        if (productElems.size() == 0)
        {
            throw new InstallerException("Installer image parsing exception.",
            " Element "+PRODUCTS+" should have at least one "+PRODUCT+" element");
        }
        for(int i = 0 ; i < productElems.size(); ++i)
        {
            Element prodElem = productElems.get(i);
            String prodName = prodElem.getAttributeValue(PRODUCT_NAME);
            String prodVersion = prodElem.getAttributeValue(PRODUCT_VERSION);
            String prodDisplay = prodElem.getAttributeValue(PRODUCT_DISPLAY);
            String prodHidden = prodElem.getAttributeValue(PRODUCT_HIDDEN);
            if ((prodName == null)||(prodVersion == null))
            {
                throw new InstallerException("Installer image parsing exception.", 
                "The product element of the " +
                "top level install script requires attributes name and version");   
            }
            // For example, name="Core" with no display attribute shows as Core.
            if(prodDisplay == null)
            {
                prodDisplay = prodName;
            }
            Product product = new Product();
            product.setName(prodName);
            product.setVersion(prodVersion);
            product.setDisplayName(prodDisplay);
            
            Element modulesElem = prodElem.getChild(MODULES);
            if (modulesElem == null)
            {
                throw new InstallerException("Installer image parsing exception.", 
                "The " + PRODUCT + " element of the top level " +
                "install script requires child element " + MODULES);   
            }
            Map<String, String> modVersions = getModules(modulesElem);
            product.setModuleVersions(modVersions);
            
            // parseBoolean yields true only for true in any case; a missing hidden attribute gives
            // false.
            product.setHidden(Boolean.parseBoolean(prodHidden));
            getRequiredProducts(product, prodElem);
            Element envDepElem = prodElem.getChild(ENV_DEPENDENCIES);
            if (envDepElem == null)
            {
                throw new InstallerException("Installer image parsing exception.", 
                "The " + PRODUCT + " element of the top level " +
                "install script requires child element " + ENV_DEPENDENCIES);   
            } 
            List<EnvDependency> envDepList = EnvDependencyFactory.loadEnvDependencies(envDepElem);
            product.setEnvDeps(envDepList);
            // Also adds this product's dependencies to the loader-wide set, where entries equal to
            // ones already present are not added twice.
            environmentalDependencies.addAll(envDepList);
            
            products.put(prodName, product) ;
        }
        validateRequiredProducts(products);
        
        // The returned list is a new list of the map values, in map order.
        return new ArrayList<Product>(products.values());
    }
    
    /**
     * Reads the optional Required child and puts each listed product into the excluded set when
     * its exclude attribute is true, and otherwise into the required set. The operator attribute
     * is applied only when a non-excluded entry is present, and each such entry writes the same
     * value again.
     */
    private void getRequiredProducts(Product prod, Element elem)
    {
        if (elem != null)
        {
            Element childElem = elem.getChild(REQUIRED);
            
            if (childElem != null)
            {
                Attribute operator = childElem.getAttribute(OPERATOR);
                List<Element> requiredElems = childElem.getChildren(PRODUCT);
                
                for(Element e : requiredElems)
                {
                    String name = e.getAttributeValue(PRODUCT_NAME);
                    Attribute exclude = e.getAttribute(EXCLUDE);
                    
                    boolean isExcluded = false;
                    
                    try
                    {
                        // An exclude value that JDOM cannot convert to a boolean is logged at
                        // debug level and treated as not excluded.
                        if (exclude != null)
                        {
                            isExcluded = exclude.getBooleanValue();
                        }
                    }
                    catch (DataConversionException dce)
                    {
                        log.debug("Exception parsing boolean for excluded product: ",dce);
                    }
                    
                    if (isExcluded)
                    {
                        prod.addExcludedProduct(name);
                    }
                    else
                    {
                        prod.addRequiredProduct(name);
                        if (operator != null)
                        {
                            prod.setRequiredOperator(operator.getValue());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * For each product, every required and excluded name must be a key in the map, or an
     * InstallerException names the product and the whole set. For example, A requiring B where
     * only A and C exist fails. Display names are looked up only after a set passes the check, so
     * products.get never returns null in those loops.
     */
    private void validateRequiredProducts(Map<String, Product> products) throws InstallerException
    {
        for(Product p : products.values())
        {
            Set<String> req = p.getRequiredProducts();
            
            if (!req.isEmpty() && !products.keySet().containsAll(req))
            {
                throw new InstallerException("Product [" + p.getName() + "] references one or more missing required products in install_script.xml: " + req.toString());
            }
            
            for(String r : req)
            {
                p.addRequiredProductDisplay(products.get(r).getDisplayName());
            }
            
            Set<String> excl = p.getExcludedProducts();
            
            if (!excl.isEmpty() && !products.keySet().containsAll(excl))
            {
                throw new InstallerException("Product [" + p.getName() + "] references one or more missing excluded products in install_script.xml: " + excl.toString());
            }
            
            for(String r : excl)
            {
                p.addExcludedProductDisplay(products.get(r).getDisplayName());
            }
        }
    }
    
    
    /**
     * Maps each module name to its raw versions string; a repeated name keeps the last versions
     * value. Fails when there are no Module children or when one lacks name or versions.
     */
    private Map<String, String> getModules(Element modulesElem)
                                           throws InstallerException
    {
        List<Element> moduleElems = modulesElem.getChildren(MODULE);
        Map<String, String> modules = new HashMap<String, String>();
        if (moduleElems.size() == 0)
        {
            throw new InstallerException("Installer image parsing exception.",
            " Element "+MODULES+" should have at least one "+MODULE+" element");
        }
        for(int i = 0 ; i < moduleElems.size(); ++i)
        {
            Element moduleElem = moduleElems.get(i);
            String moduleName = moduleElem.getAttributeValue(MODULE_NAME);
            String moduleVersions = moduleElem.getAttributeValue(MODULE_VERSIONS);
                      
            if (moduleName == null)
            {
                throw new InstallerException("Installer image parsing exception.",
                "The "+MODULE+" element of the top level installer script"
                +" requires a name attribute.");
            }
           
            if (moduleVersions == null)
            {
                throw new InstallerException("Installer image parsing exception.",
                "The "+MODULE+" element of the top level installer script"
                +" requires a versions attribute."); 
            }
            // see if the version attribute is in the proper format
            if (!moduleVersions.matches("[1-9][0-9]*(.[0-9]+)*([,][ ]*[1-9][0-9]*(.[0-9]+)*)*(-SNAPSHOT)?$"))
            {
                // Thrown unless versions is a comma-separated list, with spaces allowed after
                // commas, of entries that each start with a digit from 1 to 9, with an optional
                // -SNAPSHOT only at the very end. For example, 4.2, 5.0 and 4.2,5.0-SNAPSHOT pass,
                // while 0.9 fails on the leading zero and 4.2 , 5.0 fails on the space before the
                // comma.
                throw new InstallerException("Installer image parsing exception.",
                 " The list of versions is not in the proper format for module "
                +moduleName+" with version list "+moduleVersions);
            }
      
            modules.put(moduleName, moduleVersions);
        }
        return modules;
    } 
    
    /**
     * Each ModuleLocation becomes one entry under the key name$version, the format
     * InstallerImage.createModuleKey also uses; for example, name Core, version 4.2 and
     * directoryName core42 store Core$4.2 mapped to core42. The version is taken as written,
     * without the format check applied to module versions, and a repeated pair keeps the last
     * directory. Fails when there are no ModuleLocation children or when any of the three
     * attributes is missing.
     */
    private Map<String, String> getModuleLocations(Element moduleLocationsElem)
                                           throws InstallerException
    {
        List<Element> moduleLocationElems = moduleLocationsElem.getChildren(MODULE_LOCATION);
        Map<String, String> modulelocations = new HashMap<String, String>();
        if (moduleLocationElems.size() == 0)
        {
            throw new InstallerException("Installer image parsing exception.",
            " No "+MODULE_LOCATION+" tags were found.");
        }
        for(int i = 0 ; i < moduleLocationElems.size(); ++i)
        {
            Element mouleLocation = moduleLocationElems.get(i);
            String moduleName = mouleLocation.getAttributeValue(MODULE_LOCATION_NAME);
            String moduleVersions = mouleLocation.getAttributeValue(MODULE_LOCATION_VERSION);
            String directory = mouleLocation.getAttributeValue(MODULE_LOCATION_DIRECTORY);
                      
            if ((moduleName == null)||(moduleVersions == null)||(directory == null))
            {
                throw new InstallerException("Installer image parsing exception.",
                "The "+MODULE_LOCATION+" element of the top level installer script"
                +" requires a name a version and a directory attribute.");
            }
           
            modulelocations.put(moduleName+"$"+moduleVersions, directory);
        }
        return modulelocations;
    }


	public boolean isErpDisplay() 
	{
		return erpDisplay;
	}


	public void setErpDisplay(boolean bool) 
	{
		this.erpDisplay = bool;
	}
	
	public void setLegacyTRS(boolean bool) 
	{
		this.legacyTRS = bool;
	}
    
    public boolean isLegacyTRS()
    {
        return legacyTRS;
    }
    
    public boolean isInstallTypeDisplay()
    {
        return installTypeDisplay;
    }    
    
    public void setInstallTypeDisplay(boolean bool)
    {
        installTypeDisplay = bool;
    }
    
    public boolean isAppServerTypeDisplay()
    {
        return appServerTypeDisplay;
    }    
    
    public void setAppServerTypeDisplay(boolean bool)
    {
        appServerTypeDisplay = bool;
    }    
    
    public boolean isProductsDisplay()
    {
        return productsDisplay;
    }    
    
    public void setProductsDisplay(boolean bool)
    {
        productsDisplay = bool;
    }    
    
    public boolean isUseTrs()
    {
        return useTrs;
    }    
    
    public void setUseTrs(boolean bool)
    {
        useTrs = bool;
    }

    /**
     * Returns the live set, so callers see, and can change, the loader's own collection.
     */
    public Set<EnvDependency> getEnvironmentalDependencies()
    {
        return environmentalDependencies;
    }    
}
