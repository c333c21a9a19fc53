package com.selneren.installer;

import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.resource.CustomResource;
import com.selneren.installer.resource.Resource;
import com.selneren.installer.resource.ResourceFactory;
import com.selneren.installer.resource.ResourceSequenceHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The ModuleLoader manages all logic necessary to retrieve & inflate the
 * {@linkplain ModuleInstance}. <p> The loader takes as input the ModuleInstance to
 * fill out as well as the location of the module, and performs the following: <ul>
 * <li> verifies the existence of the install script</li> <li> loads the installer
 * script and creates the backend resources</li> </ul>
 * </p>
 */
public class ModuleInstanceLoader {
	private InstallerType installerType = null;
	private static final Log log = Logging.getLog(ModuleInstanceLoader.class);
	private ModuleInstance modInstance;
	private String moduleLocation;

	private static final String ROOT_ELEMENT = "ModuleScript";
	private static final String MODULE_NAME = "ModuleName";
	private static final String VERSION = "version";
	private static final String RESOURCES = "Resources";
	private static final String INSTALL_INSTRUCTIONS = "InstallInstructions";
	private static final String UPGRADE_INSTRUCTIONS = "UpgradeInstructions";
	private static final String ID = "ID";
	private static final String DESCRIPTION = "description";
	private static final String UPGRADE_ONLY = "upgradeOnly";
	private static final String INSTALL_ONLY = "installOnly";
	private static final String FOR_PRODUCTS = "forProducts";
	private static final String FOR_ERPS = "forERPs";
	private static final String DEPENDENT_RESOURCES = "dependentResources";
	
	/*
	 * CustomResource specific elements
	 */
	private static final String COMPONENT = "component";
	private static final String NAME = "name";
	private static final String DEFAULT_VALUE = "default_value";
	private static final String DISPLAY_TEXT = "display_text";
	private static final String OPTIONS = "options";
	private static final String VALIDATOR_CLASS_NAME = "validator_classname";
	private static final String VALIDATOR_ARGUMENTS = "validator_arguments";
	private static final String TYPE = "type";
	private static final String IS_REQUIRED = "is_required";
	private static final String COMMENT = "comment";
	private static final String CUSTOM_RESOURCE = "CustomResource";
    private String moduleScriptFileName;
    private Map<String, Resource> resourcesToOverride;

	/**
	 * Construct a <code>ModuleInstance</code> object based on the module information
	 *
	 * @param mi
	 *            ModuleInstance object
	 * @param moduleLocation
	 *            directory of the module to load
	 */
	public ModuleInstanceLoader(ModuleInstance mi, String moduleLocation) {
		modInstance = mi;
		this.moduleLocation = moduleLocation;
		this.moduleScriptFileName = "install_script.xml";
		this.resourcesToOverride = new HashMap<String, Resource>();
	}

	/**
	 * The map is stored as given and may be null; getResources checks for null before using it.
	 */
	public ModuleInstanceLoader(ModuleInstance mi, String moduleLocation, Map<String, Resource> resourcesToOverride) {
		modInstance = mi;
		this.moduleLocation = moduleLocation;
		this.moduleScriptFileName = "install_script.xml";
		this.resourcesToOverride = resourcesToOverride;
	}
	

	/**
	 * The name is resolved relative to the module location and must be set before load().
	 */
	public void setInstallScriptFileName(String fileName){
		this.moduleScriptFileName = fileName;
	}
	
	/**
	 * Sets the installerType to installInstance, upgradeInstance, etc.
	 *
	 * @param installerType type of the installer (i.e. upgrade, install)
	 */
	public void setInstallerType( InstallerType installerType ) {
		this.installerType = installerType;
	}
	
	/**
	 * Load the install script and fill out the ModuleInstance.
	 *
	 * @throws InstallerException Problem occurred while loading the install script
	 */
	public void load() throws InstallerException, CommonException {
		// if the module exists under the installer image directory then load
		// the relative location of the module rather than from the current directory
		String installImageDir = InstallerImage.getImageLocation();
		// The image prefix is written back into the moduleLocation field, so after load() the
		// field holds the full path rather than the relative one passed to the constructor.
		if ((installImageDir != null) && (!"".equals(installImageDir))) {
			moduleLocation = installImageDir.concat(File.separator).concat(moduleLocation);
		}

		// With image dir "/img" and module "mods/a" on a '/' system, this gives
		// "/img/mods/a/install_script.xml"; with no image dir it is "mods/a/install_script.xml".
		String scriptUrl = moduleLocation.concat(File.separator)
				.concat(this.moduleScriptFileName);

		try {
			/*
			 * Obtain a SAX-based builder that can read input XML documents.
			 */
            SAXBuilder builder = new SAXBuilder("com.bluecast.xml.Piccolo");

			// A missing or unreadable file surfaces as an IOException and a malformed document as
			// a JDOMException; both are wrapped by the catch blocks below.
			Document document = builder.build(new File(scriptUrl));

			// Get the root (tld) element from the mapping file.
			Element rootElement = document.getRootElement();

			String elemName = rootElement.getName();

			// check the root element name is ModuleScript
			if (!elemName.equalsIgnoreCase(ROOT_ELEMENT)) {
				// The root name is compared ignoring case, so "modulescript" is accepted, while
				// attribute and child names below must match exactly.
				throw new InstallerException("Installer module parsing exception.",
						"The root element of the top level install script shoul be " + ROOT_ELEMENT);
			}

			String moduleName = rootElement.getAttributeValue(MODULE_NAME);
			if (moduleName == null) {
				throw new InstallerException("Installer module parsing exception.",
						"The installer script does not have a name");
			}
			modInstance.setName(moduleName);

			String moduleVersion = rootElement.getAttributeValue(VERSION);
			if (moduleVersion == null) {
				throw new InstallerException("Installer module parsing exception.",
						"The installer script does not have a version");
			}
			else if ( (modInstance.getVersion() != null) && (!moduleVersion.equals(modInstance.getVersion())) ) {
				// The version is only checked when the ModuleInstance already carries an expected
				// one; with none set, whatever the script declares is taken.
				throw new InstallerException("Installer module parsing exception.",
						"The installer script has the wrong version. Found "+moduleVersion+" but expected "+modInstance.getVersion());
			}
			modInstance.setVersion(moduleVersion);

			Element resources = rootElement.getChild(RESOURCES);
			if ( resources == null ) {
				throw new InstallerException("Installer module parsing exception.",
						"The installer script does not have element " + RESOURCES);
			}

			/*
			 * First we load resources and only then we will load InstallInstructions or UpgradeInstructions
			 */
	        Map<String, Resource> resMap = getResources(resources);
			// Every resource gets the installer type, which is still null if setInstallerType()
			// was not called before load().
			for (Map.Entry<String, Resource> entryMap : resMap.entrySet()) {
				Resource resource = entryMap.getValue();
				resource.setInstallerType(installerType);
			}
	        modInstance.setResources(resMap);
	        	        
			/*
			 * We have to set ordered resource names list
			 */
	        setOrderedResourceNames(modInstance, resMap);
	                
			/*
			 * Now we load install or upgrade instructions.
			 */
			if (modInstance.isInstallAction()) {
				// Only the block matching the action is read; if the instance is neither an
				// install nor an upgrade action, no instructions are loaded and no error is
				// raised.
				Element installInstructions = rootElement.getChild(INSTALL_INSTRUCTIONS);
				if (installInstructions == null) {
					throw new InstallerException("Installer module parsing exception.",
							"The installer script does not have element " + INSTALL_INSTRUCTIONS);
				}
				modInstance.setInstallInstructions(getInstallInstructions(installInstructions));
			}
			else if (modInstance.isUpgradeAction()) {
				Element upgradeInstructions = rootElement.getChild(UPGRADE_INSTRUCTIONS);
				if (upgradeInstructions == null) {
					throw new InstallerException("Installer module parsing exception.",
							"The installer script does not have element " + UPGRADE_INSTRUCTIONS);
				}
				modInstance.setUpgradeInstructions(getInstallInstructions(upgradeInstructions));
			}

		}
		catch (IOException ie) {
			// Any I/O failure while reading the script lands here, not only a missing file.
			throw new InstallerException("Installer module parsing exception.",
					"Error while parsing " + scriptUrl
					+ " The top level install script file does not exist.", ie);
		}
		catch (JDOMException se) {
			throw new InstallerException("Installer module parsing exception.",
					"Error while parsing " + scriptUrl
					+ " Please make sure the syntax of top level install script file is correct. Message: " + se.getMessage(), se);
		}
	}

	/**
	 * Helper method which generates a <Map> of <Resource> objects.
	 *
	 * @param resourcesElem <Resources> element from the installscript
	 * @return Map (id -> Resource object) representing each of the resources element
	 * contained in the <Resources> tag.
	 * @throws InstallerException Problem occurred while loading the install script
	 */
	private Map<String, Resource> getResources(Element resourcesElem) throws InstallerException, CommonException {
		List resourceElems = resourcesElem.getChildren();
		// Keyed by ID; a second resource with the same ID replaces the first in the map, but
		// resources resolved earlier keep a reference to the replaced object.
		Map<String, Resource> resources = new HashMap<String, Resource>();

		for (int i = 0; i < resourceElems.size(); i++) {
			Element resourceElem = (Element)resourceElems.get(i);

			String resourceId = resourceElem.getAttributeValue(ID);

			String resourceDescription = resourceElem.getAttributeValue(DESCRIPTION);

			String resourceName = resourceElem.getName();

			boolean resourceUpgradeOnly = false;
			boolean resourceInstallOnly = false;

			String resourceUpgrade = resourceElem.getAttributeValue(UPGRADE_ONLY);
			String resourceInstall = resourceElem.getAttributeValue(INSTALL_ONLY);
			// Only the text "true", in any case, sets a flag; any other value or an absent
			// attribute counts as false, and both true is rejected.
			if ( (resourceUpgrade != null) && (resourceUpgrade.equalsIgnoreCase("true")) &&
				 (resourceInstall != null) && (resourceInstall.equalsIgnoreCase("true")) )	{
				throw new InstallerException("The " + resourceName + " resource should not have both of the following attributes set to true : [" +
						UPGRADE_ONLY + ", " + INSTALL_ONLY + "]"); 
			}
			else if ( (resourceUpgrade != null) && (resourceUpgrade.equalsIgnoreCase("true")) ) {
				resourceUpgradeOnly = true;
				resourceInstallOnly = false;
			}
			else if ( (resourceInstall != null) && (resourceInstall.equalsIgnoreCase("true")) ) {
				resourceUpgradeOnly = false;
				resourceInstallOnly = true;
			}
			
			String resourceForProducts = resourceElem.getAttributeValue(FOR_PRODUCTS);
			String resourceForERPs = resourceElem.getAttributeValue(FOR_ERPS);

			// make sure the resource has all the required attributes,
			if ((resourceId == null) || (resourceDescription == null)) {
				// This check runs after the flag check, so a resource with both flags true fails
				// on the flags even if it also lacks an ID.
				throw new InstallerException("Installer module parsing exception.",
						"The resource element of top level install script requires attributes " + ID + " and " + DESCRIPTION);
			}

			String dependentResourceIds = resourceElem.getAttributeValue(DEPENDENT_RESOURCES);
			
			log.debug("Loading resource " + resourceName);

			// The element name selects the resource type in the factory.
			Resource resource = ResourceFactory.getResource(resourceName, resourceId, resourceDescription, resourceUpgradeOnly, resourceInstallOnly, resourceForProducts, resourceForERPs, dependentResourceIds);

			/*
			 * If we are inflating CustomResource then we need to do it here and
			 * set part of the fields specific to CustomResource right away.
			 */
			if (resourceName.equals(CUSTOM_RESOURCE)) {
				// The element name must be exactly "CustomResource", and the cast below relies on
				// the factory returning a CustomResource for that name.
				List<ComponentMetadata> metacomponents = new ArrayList<ComponentMetadata>();
				List components = resourceElem.getChildren(COMPONENT);
				for (int x = 0 ; x < components.size() ; x++) {
					Element component = (Element)components.get(x);
					ComponentMetadata cmd = new ComponentMetadata();
					cmd.setName(component.getAttributeValue(NAME));
					cmd.setDefaultValue(component.getAttributeValue(DEFAULT_VALUE));
					cmd.setDisplayText(component.getAttributeValue(DISPLAY_TEXT));
					cmd.setValidatorClassName(component.getAttributeValue(VALIDATOR_CLASS_NAME));
					cmd.setValidatorArguments(component.getAttributeValue(VALIDATOR_ARGUMENTS));
					cmd.setType(component.getAttributeValue(TYPE));
					// When is_required is absent the ComponentMetadata default stays; otherwise
					// any value but "true", in any case, gives false.
					if (component.getAttributeValue(IS_REQUIRED) != null) {
						cmd.setRequired(Boolean.parseBoolean(component.getAttributeValue(IS_REQUIRED)));
					}
					List<String> options = new ArrayList<String>();
					if (component.getAttributeValue(OPTIONS) != null) {
						// "a, b ,c" gives [a, b, c]; trailing commas are dropped by split, but an
						// empty attribute yields one empty option.
						String []opts = component.getAttributeValue(OPTIONS).split(",");
						log.trace("The supplied options are :");
						for (int j = 0; j < opts.length; j++) {
							log.trace(""+opts[j].trim());
							options.add(opts[j].trim());
						}
					}
					cmd.setOptionsList(options);
					cmd.setComment(component.getAttributeValue(COMMENT));
					metacomponents.add(cmd);
				}
				/*
				 * Now we fill out CustomResource with metinfo about itself.
				 */
				((CustomResource)resource).setComponents(metacomponents);
			}
			/*
			 * Now dependent resources should have been already loaded so we may safely
			 * resolve them. Let's resolve them.
			 */
			List<String> depResourceIds = resource.getDependentResourceIds();
			Map<String, Resource> dependentResources = new HashMap<String, Resource>();

			for (int j = 0; j < depResourceIds.size(); j++) {
				String resId = depResourceIds.get(j);
				// Only resources listed earlier in the element are in the map yet, so a dependency
				// must precede the resource that names it.
				Resource dependentResource = resources.get(resId);

				// An entry in the override map wins over the module's own resource with the same
				// ID.
				if(resourcesToOverride!=null && resourcesToOverride.containsKey(resId)){
					dependentResource=resourcesToOverride.get(resId);
				}
				
				if (dependentResource == null) {
					throw new InstallerException("Could not find dependent resource " + resId +
							" for resource " + resourceName +
							" All dependent resources must be part of the same module and listed before the resource that has dependencies.");
				}
				dependentResources.put(resId, dependentResource);
			}

			resource.setDependentResources(dependentResources);
			/*
			 * Add it to the ModuleInstance then
			 */
			resources.put(resourceId, resource);
		}

		return resources;
	}

	/**
	 * Names are placed by sequence number; the array is sized maximum sequence plus resource count
	 * so that probing past collisions stays in range as long as no sequence number exceeds the
	 * maximum. An empty map leaves the instance's name list untouched.
	 */
	private void setOrderedResourceNames(ModuleInstance instance, Map<String, Resource> resourceMap) {
		if ( (resourceMap == null) || (resourceMap.isEmpty()) ) return;
		String[] orderedResources = new String[ResourceSequenceHandler.getMaximumSequence() + resourceMap.size()];
        Collection<Resource> resources = resourceMap.values();
        Iterator<Resource> iter = resources.iterator();
        while ( iter.hasNext() ) {
        	Resource resource = iter.next();
        	String resName = resource.getName();
            int seq = resource.getSequenceNumber();
            // Collisions move to the next free slot: three resources with sequence 2 land in slots
            // 2, 3 and 4, in HashMap iteration order, so ties have no fixed order.
            while (orderedResources[seq] != null) {
            	seq++;
            }
            orderedResources[seq] = resName;
        }
        ArrayList<String> resourceNameList = new ArrayList<String>();
        // Compacts the sparse array into a list that keeps sequence order.
        for (int i = 0; i < orderedResources.length; i++) {
            if (orderedResources[i] != null) {
                resourceNameList.add(orderedResources[i]);
            }
        }
        instance.setResourceNames(resourceNameList);
	}
	
	private InstallInstructions getInstallInstructions(Element installsElem)
										throws InstallerException {
		InstallInstructions instInstr = ParseHelper.getInstallInstructions(installsElem);

		List<InstructionComponent> instrComp = instInstr.getComponents();
		// ParseHelper only warns about unknown elements, so a block holding nothing but unknown
		// elements is rejected here.
		if ((instrComp == null) || (instrComp.isEmpty())) {
			throw new InstallerException("Installer module parsing exception.",
					" Element " + installsElem.getName() + " should have at least one element");
		}

		return instInstr;
	}
    public void setResourcesToOverride(Map<String, Resource> resourcesToOverride) {
        this.resourcesToOverride = resourcesToOverride;
    }
    public Map<String, Resource> getResourcesToOverride() {
		return resourcesToOverride;
	}
	
}
