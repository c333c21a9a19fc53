/*
 * Builds environmental dependency definitions from XML and resolves which ones apply to a product
 * install script. loadEnvDepDefinitions parses a definitions file into a static map keyed by id.
 * For each definition it collects the filter attributes, splits the comma lists and creates the
 * implementation class named in the install properties file by reflection. loadEnvDependencies
 * then looks up the ids that a product script references in that map, so definitions must be
 * loaded first. Both static maps accumulate across calls until refresh replaces them, and
 * duplicate ids keep the first definition seen.
 */
package com.selneren.installer.envdependency;

import com.selneren.common.PropertyManager;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.InstallerProperties;
import com.selneren.installer.resource.Resource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Class that knows how to create different types of environmental dependency check definitions for 
 * performing dependency checks of various types.
 */
public class EnvDependencyFactory
{
    /**
     * The root element name is compared case-insensitively, and the root must also carry a
     * non-empty version attribute.
     */
    private static final String ROOT_ELEMENT = "EnvDependencies";
    private static final String VERSION = "version";
    private static final String RESOURCE_ID = "resourceID";
    // Generic attributes for the product subset filter attributes for an environmental dependency
    private static final String ID = "id";      
    private static final String DESCRIPTION = "description";
    private static final String UPGRADE_ONLY = "upgradeOnly";
    private static final String INSTALL_ONLY = "installOnly";
    private static final String FOR_PRODUCTS = "forProducts";
    private static final String FOR_ERPS = "forERPs";
    private static final String FOR_APP_SERVER = "forAppServer";    
    /**
     * Only the values OR and AND, in any case, are recognised for this attribute; any other value
     * leaves the relation null.
     */
    private static final String RELATION= "relation";	
    private static final String IS_SECONDARY = "isSecondary";    
    private static final String FOR_DB_COMPONENTS_ONLY = "forDBComponentsOnly";
    private static final String FOR_NO_DB_COMPONENTS_ONLY = "forNoDBComponentsOnly";
    /**
     * The definitions file must spell this attribute exactly as written here, or the
     * operating-system filter is read as absent.
     */
    private static final String FOR_OS_ONLY = "forOperationgSystemsOnly";  
    /**
     * Holds a comma-separated list that is split into trimmed entries, like the other list
     * filters.
     */
    private static final String DEPENDENT_RESOURCES="dependentResources";     
        
    private static final String ENV_DEP_OS = "OSDependency";
    private static final String OS_DEP_LIST = "OSDependency_list";
    
    private static final String ENV_DEP_DB = "DBDependency";
    private static final String DB_DEP_LIST = "DBDependency_list";
    
    public static final String ENV_DEP_DB_PRIV = "DBPrivilegeDependency";
    private static final String DB_PRIV_DEP_LIST = "DBPrivilegeDependency_list";
    
    private static final String ENV_DEP_JDK = "JDKDependency";
    private static final String JDK_DEP_LIST = "JDKDependency_list";
    
    private static final String ENV_DEP_J2EE_APP_SERVER = "J2EEASDependency";
    private static final String J2EEAS_DEP_LIST = "J2EEASDependency_list";

    private static final String ENV_DEP_JSERVER = "JServerDependency";
    private static final String JSERVER_DEP_LIST = "JServerDependency_list";
    
    private static final String ENV_DEP_DB_VERIFICATION = "DBVerificationDependency";
    private static final String DB_VERIFICATION_LIST = "DBVerificationDependency_list";
    
    private static final String ENV_DEP_ORACLE_EBS = "OracleEBSDependency";
    private static final String ORACLE_EBS_DEP_LIST = "OracleEBSDependency_list";
    
    private static final String ENV_DEP_ORACLE_AQDB = "OracleAQDBDependency";
    private static final String ORACLE_AQDB_DEP_LIST = "OracleAQDBDependency_list";
    
    private static final String ENV_DEP_ORACLE_XDB = "OracleXDBDependency";
    private static final String ORACLE_XDB_DEP_LIST = "OracleXDBDependency_list";

    private static final String ENV_DEP_ORACLE_TEXT = "OracleTextDependency";
    private static final String ORACLE_TEXT_DEP_LIST = "OracleTextDependency_list";
    
    private static final String ENV_DEP_FILE = "FileDependency";
    private static final String FILE_DEP_LIST = "FileDependency_list";

    private static final String ENV_DEP_CUSTOM = "CustomDependency";
    private static final String CUSTOM_DEP_LIST = "CustomDependency_list";    

    /**
     * Each row pairs a section tag in the product install script with the only child element name
     * allowed inside it. loadEnvDependencies walks the rows in this order, so adding a dependency
     * type here makes its section recognised.
     */
    public static final String[][] envDepTagsAndChildrenTable = new String[][] {
        { ENV_DEP_OS, OS_DEP_LIST }, 
        { ENV_DEP_DB, DB_DEP_LIST }, 
        { ENV_DEP_DB_PRIV, DB_PRIV_DEP_LIST }, 
        { ENV_DEP_JDK, JDK_DEP_LIST }, 
        { ENV_DEP_J2EE_APP_SERVER, J2EEAS_DEP_LIST }, 
        { ENV_DEP_JSERVER, JSERVER_DEP_LIST }, 
        { ENV_DEP_DB_VERIFICATION, DB_VERIFICATION_LIST },
        { ENV_DEP_ORACLE_EBS, ORACLE_EBS_DEP_LIST },
        { ENV_DEP_ORACLE_AQDB, ORACLE_AQDB_DEP_LIST },
        { ENV_DEP_ORACLE_XDB, ORACLE_XDB_DEP_LIST },
        { ENV_DEP_ORACLE_TEXT, ORACLE_TEXT_DEP_LIST },
        { ENV_DEP_FILE, FILE_DEP_LIST },
        { ENV_DEP_CUSTOM, CUSTOM_DEP_LIST }
    };
        
    // Map of environmental dependency IDs to Resource objects required for performing the dependency checks.
    private static Map<String, Resource> envDepResources = new HashMap<>();

    private static final Log log = Logging.getLog( EnvDependencyFactory.class ); 
    /**
     * The Map of environmental dependency IDs to the dependency definitions parsed so far.
     */
    private static Map<String, EnvDependency> envDepDefns = new HashMap<>();   
    
    /**
     * @param envDepDefnFileLoc - the location of the environmental dependency definitions file
     * @return the Map of environmental dependency IDs to environmental dependency objects parsed from the 
     * environmental dependency definitions file.
     * @throws InstallerException
     */
    public static Map<String, EnvDependency> loadEnvDepDefinitions( String envDepDefnFileLoc ) throws InstallerException 
    {
        // A null or empty location is rejected before any file access, so nothing is parsed and
        // the static map is left untouched.
        if( StringUtils.isNullOrEmpty( envDepDefnFileLoc ) )
        {
            throw new InstallerException( "The environmental dependency definitions file location has not yet been" +
                    " initialized", "The location provided for loading the environmental dependency definitions" +
                    " file is invalid: " + envDepDefnFileLoc );
        }
                        
        log.info( "Loading environmental dependency definitions from file " + envDepDefnFileLoc );
                
        SAXBuilder        builder;
        Document          document;
        Element           rootElement;
                
        try
        {
            // The builder uses the SAX driver class named here. build parses the whole file and
            // throws IOException if it cannot be read, or JDOMException if the XML is malformed.
            builder = new SAXBuilder( "com.bluecast.xml.Piccolo" );
            document = builder.build( new File(envDepDefnFileLoc) );

            rootElement = document.getRootElement();
            String elemName = rootElement.getName();
            
            // If the root has any other name, nothing is parsed and no error is raised; the map is
            // returned exactly as it was before the call.
            if( elemName.equalsIgnoreCase( ROOT_ELEMENT ) )
            {
                String depVersion = rootElement.getAttributeValue( VERSION );
                if( StringUtils.isNullOrEmpty( depVersion ) )
                {
                    throw new InstallerException( "Installer image parsing exception.", "The '" + ROOT_ELEMENT + "'" +
                        	" element in the environmental dependency definition script file must have a proper version attribute specified." );
                }
                
                // New definitions are merged into the shared static map, so earlier loads remain
                // and ids already present are skipped.
                parseEnvDependencyDefns( rootElement );
            }            
        }
        catch (IOException ie) 
        {
            // Every IOException is reported as a missing file, even when the file exists but
            // cannot be read.
            throw new InstallerException( "Environmental dependency definitions file parsing error", "Error while parsing '" + envDepDefnFileLoc + "'. The " +
            		"dependency definitions script file does not exist.", ie );
        } 
        catch( JDOMException se )
        {
            throw new InstallerException( "Environmental dependency definitions file parsing error", "Error while parsing '" + envDepDefnFileLoc + "'. Please make sure the syntax of the environmental" +
        	" dependency definitions script file is correct. Message: " + se.getMessage(), se );
        }
        
        // Returns the live static map rather than a copy, so callers see later loads and any
        // changes they make affect later lookups.
        return envDepDefns;
    }
                    
    /**
     * Loads the environmental dependencies specified in the full product JDOM element.
     * @param rootElem - the root element of the full product install script file.
     * @throws InstallerException
     */
    public static List<EnvDependency> loadEnvDependencies( Element rootElem ) throws InstallerException
    {
        // The set removes repeats when the same definition instance is referenced from more than
        // one section. The returned list follows hash iteration order, not document order.
        Set<EnvDependency> envDepSet = new HashSet<>();
        
        // Now parse the IDs corresponding to the environmental dependencies in the full product install script file 
        for( int i = 0; i < envDepTagsAndChildrenTable.length; i++ )
        {
            // getChild returns only the first child with this name, so a second section with the
            // same tag is ignored.
            Element elem = rootElem.getChild( envDepTagsAndChildrenTable[i][0] );
            
            if( elem != null )
            {
                String expectedChildElemName = envDepTagsAndChildrenTable[i][1];                
                List<Element> childElems = elem.getChildren();
                
                for(Element envElem : childElems)
                {
                    String envType = envElem.getName();
                    
                    // Unlike the root check, this comparison is exact and case-sensitive; for
                    // example, dbdependency_list inside DBDependency fails.
                    if( !envType.equals( expectedChildElemName ) )
                    {
                		throw new InstallerException( "Environmental dependency parsing error", "The environmental dependency element '" + envDepTagsAndChildrenTable[i][0] +
                			"' contains an invalid child element '" + envType + "'. " + "The child element must be named '" + expectedChildElemName + "'." );
                    }                                
                    
                    String id = envElem.getAttributeValue( ID );
                    
                    // The id must already be in envDepDefns, so loadEnvDepDefinitions has to run
                    // before this method. A missing or unknown id aborts the whole load.
                    if( !StringUtils.isNullOrEmpty(id) && envDepDefns.containsKey(id) )
                    {
                    	envDepSet.add(envDepDefns.get(id));
                    }
                    else
                    {
                		throw new InstallerException( "Environmental dependency parsing error", "The '" + envType + 
                			"' element must specify an environmental dependency with a valid '" + ID + "' attribute defined in the environmental dependency definitions file." );                        
                    }                                
                }
            }
        }
        
        return new ArrayList<>(envDepSet);
    }
        
    /**
     * @return the Map of environmental dependency IDs to their corresponding Resource instances.
     */
    public static Map<String, Resource> getEnvDepResources()
    {
        // Returns the live map, so additions through setEnvDepResources are visible to earlier
        // callers until refresh replaces it.
        return envDepResources;
    }
       
    /**
     * Adds the given Resource instances, keyed by environmental dependency ID, to the stored ones.
     * @param envDepResources - Map from environmental dependency ID to it corresponding Resource instance.
     */
    public static void setEnvDepResources( Map<String, Resource> envDepResources )
    {
        // The entries are merged rather than replacing the map; an id that is already present
        // takes the incoming Resource.
        EnvDependencyFactory.envDepResources.putAll( envDepResources );
    }

    public static void refresh()
    {
        // New maps are assigned instead of clearing the old ones, so any reference obtained
        // earlier from loadEnvDepDefinitions or getEnvDepResources keeps its old contents.
        envDepDefns = new HashMap<>();   
        envDepResources = new HashMap<>();
    }

    /**
     * Splits the comma separated filter attributes into lists and returns a suitable implementation
     * of the EnvDependency interface based on the dependency type specified.
     * @return the created dependency definition
     * @throws InstallerException 
     */
    private static EnvDependency getEnvDependencyDefn( String dependencyType, String resourceId, String depDescription, boolean forDBComponentsOnly, 
    		boolean forNoDBComponentsOnly, boolean forUpgradeOnly, boolean forInstallOnly, boolean isSecondary, String forProducts, 
    		String forERPs, String forOperatingSystems, Relation relation, Element element, String forAppServer, String id, String dependentResources ) throws InstallerException
    {
        // Each list starts empty and stays empty when its attribute is absent, so the dependency
        // never receives null for these filters.
        List dependForProductsList = new ArrayList();
        List dependForERPsList = new ArrayList();
        List dependForOperatingSystemsList = new ArrayList();
        List dependForAppServerList = new ArrayList();
        List dependentResourcesList = new ArrayList();
        
        if( forProducts != null )
        {
            // StringTokenizer skips empty tokens between commas, and trimming happens afterwards.
            // For example, "a, b,,c" gives [a, b, c], while "a, ,b" gives [a, "", b] because the
            // single space is a token that trims to empty.
            StringTokenizer st = new StringTokenizer( forProducts, "," );
            
            while( st.hasMoreTokens() )
            {
                String prod = st.nextToken().trim();
                dependForProductsList.add( prod );                   
            }                        
        }
                        
        if( forERPs != null )
        {
            StringTokenizer st = new StringTokenizer( forERPs, "," );
            
            while( st.hasMoreTokens() )
            {
                String erp = st.nextToken().trim();
                dependForERPsList.add( erp );
            }                        
        }
        
        if( forOperatingSystems != null )
        {
            StringTokenizer st = new StringTokenizer( forOperatingSystems, "," );
            
            while( st.hasMoreTokens() )
            {
                String os = st.nextToken().trim();
                dependForOperatingSystemsList.add( os );
            }                        
        }

        if( forAppServer != null )
        {
            StringTokenizer st = new StringTokenizer( forAppServer, "," );
            
            while( st.hasMoreTokens() )
            {
                String appServer = st.nextToken().trim();
                dependForAppServerList.add( appServer );
            }                        
        }
        // Dependent resources are split the same way and passed on as a list of trimmed names.
        if( dependentResources != null )
        {
        	StringTokenizer st = new StringTokenizer( dependentResources, ",");
        	
        	while(st.hasMoreTokens()){
        		String dependentResource = st.nextToken().trim();
        		dependentResourcesList.add(dependentResource);
        	}
        }
       
    	// The element name is passed through as the dependency type, which selects the
    	// implementation class in the next step.
    	return getEnvDependencyDefnChildren( dependencyType, resourceId, depDescription, forDBComponentsOnly, 
    			forNoDBComponentsOnly, forUpgradeOnly, forInstallOnly, isSecondary, dependForProductsList, dependForERPsList, dependForOperatingSystemsList, 
    			relation, element, dependForAppServerList, id, dependentResourcesList );        
    }
    
         
    /**
     * Parses the environmental dependency definitions in the given parent element.
     * @param envDepDefnsElem - the parent JDOM Element that holds the dependency definitions.
     * @throws InstallerException
     */
    private static void parseEnvDependencyDefns( Element envDepDefnsElem ) throws InstallerException
    {
    	// Children are visited in document order, and each child's element name is taken as its
    	// dependency type.
    	List envDepDefnElems = envDepDefnsElem.getChildren();
    	
    	for( int i = 0; i < envDepDefnElems.size(); i++ )
    	{
    		Element envDepDefnElem = (Element) envDepDefnElems.get(i);
    		String envDepDefnType = envDepDefnElem.getName();
    		String id = envDepDefnElem.getAttributeValue( ID );

    		// A missing id aborts the load, but the definitions stored earlier in this loop stay
    		// in the static map.
    		if( StringUtils.isNullOrEmpty(id) )
    		{
    			throw new InstallerException( "Environmental dependency definitions file parsing error", "The '" + envDepDefnType + "'" +
    				" dependency definition must specify an '" + ID + "' attribute with a unique value." );
    		}
    		else
    		{
    			// The first definition with a given id wins, including one loaded by an earlier
    			// call, and later ones are skipped with only a debug message.
    			if( envDepDefns.containsKey(id) )
    			{
    				// This dep definition has already been captured for another product selected for installation.
    				log.debug( "Skipping duplicate environment dependency definition '" + id + "'; it has already been captured for one of the other products selected for installation." );
    				continue;
    			}
    		}
    		                
            String resourceId = envDepDefnElem.getAttributeValue( RESOURCE_ID );
            String description = envDepDefnElem.getAttributeValue( DESCRIPTION );
            String forProducts = envDepDefnElem.getAttributeValue( FOR_PRODUCTS );
    		String forErps = envDepDefnElem.getAttributeValue( FOR_ERPS );
    		String forAppServer = envDepDefnElem.getAttributeValue( FOR_APP_SERVER );
    		String forOS = envDepDefnElem.getAttributeValue( FOR_OS_ONLY );
    		
        	// Only the case-insensitive value "true" sets these flags; "yes", "1" or a missing
        	// attribute all leave them false.
        	boolean envForDBComponentsOnly = false;
        	String forDBComponentsOnly = envDepDefnElem.getAttributeValue( FOR_DB_COMPONENTS_ONLY );

    		if( forDBComponentsOnly != null && forDBComponentsOnly.equalsIgnoreCase( "true" ) )
    		{
    			envForDBComponentsOnly = true;
    		}

        	boolean envForNoDBComponentsOnly = false;
        	String forNoDBComponentsOnly = envDepDefnElem.getAttributeValue( FOR_NO_DB_COMPONENTS_ONLY );

    		if( forNoDBComponentsOnly != null && forNoDBComponentsOnly.equalsIgnoreCase( "true" ) )
    		{
    			envForNoDBComponentsOnly = true;
    		}			

    		boolean envForUpgradeOnly = false;
    		boolean envForInstallOnly = false;
    				
    		String forUpgradeOnly = envDepDefnElem.getAttributeValue( UPGRADE_ONLY );
    		String forInstallOnly = envDepDefnElem.getAttributeValue( INSTALL_ONLY );					

    		// Setting both upgradeOnly and installOnly to true is rejected. When neither is true,
    		// both flags stay false, which applies the dependency to both installs and upgrades.
    		if( ( forUpgradeOnly != null && forUpgradeOnly.equalsIgnoreCase( "true" ) ) &&
                ( forInstallOnly != null && forInstallOnly.equalsIgnoreCase( "true" ) ) )
            {
                throw new InstallerException( "Environmental dependency definitions file parsing error", "The '" + envDepDefnType + "'" +
                    " dependency definition should not have both of the following attributes set to " +
                    "true for any resource: [" + UPGRADE_ONLY + ", "  + INSTALL_ONLY + "]" );
            }
            else if( forUpgradeOnly != null && forUpgradeOnly.equalsIgnoreCase( "true" ) )
            {
                envForUpgradeOnly = true;
                envForInstallOnly = false;
            }
            else if( forInstallOnly != null && forInstallOnly.equalsIgnoreCase( "true" ) )
            {
                envForUpgradeOnly = false;
                envForInstallOnly = true;
            }

            boolean envIsSecondary = false;
            String isSecondary = envDepDefnElem.getAttributeValue( IS_SECONDARY );

            if( isSecondary != null && isSecondary.equalsIgnoreCase( "true" ) )
            {
                envIsSecondary = true;
            }

            // The relation stays null unless the attribute is OR or AND; the two checks cannot
            // both match.
            Relation relation = null;
            String relationStr = envDepDefnElem.getAttributeValue(RELATION);
            
            if(relationStr!=null && "OR".equalsIgnoreCase(relationStr))
            {
                relation = new OrRelation();
            }
            if(relationStr!=null && "AND".equalsIgnoreCase(relationStr))
            {
                relation = new AndRelation();
            }
            String dependentResources = envDepDefnElem.getAttributeValue(DEPENDENT_RESOURCES);                    

    		EnvDependency ed = getEnvDependencyDefn( envDepDefnType, resourceId, description, envForDBComponentsOnly, 
    				envForNoDBComponentsOnly, envForUpgradeOnly, envForInstallOnly, envIsSecondary, forProducts, forErps, forOS, relation, envDepDefnElem, forAppServer, id, dependentResources);    	            

    		// The definition is stored under its id only after it has been built, so a failed
    		// construction leaves the id free for a later definition.
    		envDepDefns.put( id, ed );    		        	
    	}    		
    }
    
        
    /**
     * This method is used to return the correct instance of EnvDependency based 
     * on the install properties file.  This is done using reflection.  The
     * implementation class for each dependency type is set in the properties
     * file via property ENV_DEPENDENCY.&lt;type&gt;.classname
     * @param depType
     * @return the created dependency definition
     * @throws InstallerException
     */
    private static EnvDependency getEnvDependencyDefnChildren( String depType, String resourceId, String depDescription, boolean forDBComponentsOnly, 
            boolean forNoDBComponentsOnly, boolean forUpgradeOnly, boolean forInstallOnly, boolean isSecondary, List forProducts, 
            List forERPs, List forOperatingSystems,Relation relation, Element element, List forAppServer, String id, List dependentResourcesList ) throws InstallerException
    {
    	PropertyManager pm;
        try 
        {
            // The property manager is looked up again for every definition. A CommonException is
            // replaced by an InstallerException without its cause.
            pm = PropertyManager.getPropertyManager(InstallerProperties.getInstallPropertyFileName());
            log.debug("Install property file name is: " + InstallerProperties.getInstallPropertyFileName());
        }
        catch (CommonException e) 
        {
            throw new InstallerException("Unable to obtain install property file name from property manager.");
        }
                
        // The key is built from the element name; for example, a FileDependency element reads the
        // property ENV_DEPENDENCY.FileDependency.classname.
        String dependencyClassName = pm.getProperty("ENV_DEPENDENCY" 
                + "."
                + depType 
                + "." + "classname");
        log.debug("Dependency class name for " + depType + " is " + dependencyClassName);
        
        if(StringUtils.isNullOrEmpty(dependencyClassName))
        {
            throw new InstallerException("Could not find the class name definition for environmental dependency of type "
                        + depType + ". Please make sure property " 
                        + "ENV_DEPENDENCY" + "."
                        + depType + "." + "classname"
                        + " is defined in " + InstallerProperties.getInstallPropertyFileName() + ".properties");
        }
        
        Class dependencyClass;
        
        try 
        {
            // The class is accepted when EnvDependency is among the interfaces it declares
            // directly or when its immediate superclass is AbstractDependency; a class must be on
            // the classpath to load at all.
            dependencyClass = Class.forName(dependencyClassName);
            Class[] interfaces = dependencyClass.getInterfaces();
            Class superclass = dependencyClass.getSuperclass();
            java.util.List interfacesList = Arrays.asList(interfaces);
            if(!interfacesList.contains(EnvDependency.class) 
                    && !superclass.equals(AbstractDependency.class))
            {
                throw new InstallerException("The property in the installer properties file has an unexpected value.", 
                        "The environmental dependency class should implement " 
                        + EnvDependency.class + ". " 
                        + dependencyClassName + " does not implement this interface.");            
            }
            
            EnvDependency dependency = null;
            
            try
            {
                Class[] argClasses = new Class[1];
                argClasses[0] = Element.class;
                Object[] args = new Object[1];
                args[0] = element;
                
                // A public constructor taking the definition Element is required; it receives the
                // whole element so it can read its own child entries.
                Constructor constructor = dependencyClass.getConstructor(argClasses);
                dependency = (EnvDependency) constructor.newInstance(args);                                    
            }
            catch (NoSuchMethodException nme) 
            {
                throw new InstallerException("The property in the installer properties file has an unexpected value.", 
                        "The environmental dependency class should have a constructor that takes " 
                        + Element.class + " as an argument. " + dependencyClassName + " does not have such a constructor.", nme);                            
            }
            catch(InvocationTargetException ite)
            {
                // InvocationTargetException wraps whatever the constructor threw, such as the
                // InstallerException a FileDependency raises when it has no child elements.
                throw new InstallerException("The property in the installer properties file has an unexpected value.", 
                        "Error while trying to instantiate dependency class " + dependencyClassName + 
                        ". Using constructor that takes "+ Element.class + " as an argument", ite);                
            }
            
            // The common attributes parsed from the element are applied after construction, and
            // the resource is left null at this stage.
            dependency.setID( id );
            dependency.setResourceId( resourceId );
            dependency.setType( depType );
            dependency.setDescription( depDescription );
            dependency.setForDBComponentsOnly( forDBComponentsOnly );
            dependency.setForNoDBComponentsOnly( forNoDBComponentsOnly );
            dependency.setForUpgradeOnly( forUpgradeOnly );
            dependency.setForInstallOnly( forInstallOnly );
            dependency.setSecondaryDependency( isSecondary );
            dependency.setForProducts( forProducts );
            dependency.setForERPs( forERPs );
            dependency.setForAppServer( forAppServer );
            dependency.setForOperatingSystems( forOperatingSystems );
            dependency.setResource( null );
            dependency.setRelation( relation );
            dependency.setDependentResources(dependentResourcesList);

            return dependency;            
        } 
        catch (ClassNotFoundException cnf)
        {
            throw new InstallerException("Exception while creating the env dependency class for " + dependencyClassName, cnf);
        }
        catch (InstantiationException ie) 
        {
            throw new InstallerException("Exception while creating the env dependency class for " + dependencyClassName, ie);
        } 
        catch (IllegalAccessException iae) 
        {
            throw new InstallerException("Exception while creating the env dependency class for " + dependencyClassName, iae);
        }                            
    }
                
}
