/*
 * Base for installer questions whose answers are kept as named components. Each component is a
 * ComponentMetadata entry in a map, and a parallel list of names fixes the registration order.
 * Subclasses register their components through a setComponents overload, usually from a
 * constructor, then read and write answers by name through getCompValue and setCompValue. Besides
 * the answers, it carries filters and ordering (upgrade-only, install-only, products, ERPs, app
 * servers, sequence) and the resources it depends on. validate is left to subclasses;
 * validateSilent sets a flag they can read before delegating to it.
 */
package com.selneren.installer.resource;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.InstallerException;
import com.selneren.installer.InstallerType;
import com.selneren.installer.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Resource implements Question {
	
	public static final String RESOURCE_PREFIX="RESOURCE";
	public static final String RESOURCE_CLASSNAME="classname";
	/**
	 * Set only by validateSilent and never cleared. Once a silent check has run,
	 * isSilentModeVerify reports true for every later validate call on this object.
	 */
	private boolean silentMode=false; 
	
	private String type;
	private String name;
	private String description;
    private String comments;	
    /**
     * Keyed by component name; componentNames holds the same names in registration order. The
     * setComponents overloads always replace the two together.
     */
    private Map <String, ComponentMetadata> componentsMetadata = new HashMap<String, ComponentMetadata>();
    private List <String> componentNames = new ArrayList<String>();
	private boolean forUpgradeOnly = false;
	private boolean forInstallOnly = false;
	private boolean forDBComponentsOnly = false;
	private List<String> forProducts = new ArrayList<String>();
	private List<String> forERPs = new ArrayList<String>();
	/**
	 * Ids of the resources this one needs; dependentResources holds the resolved objects given to
	 * setDependentResources. Subclasses such as OracleEBSInstance read that map during validate.
	 */
	private List<String> dependentResourceIds = new ArrayList<String>();
	private Map dependentResources = new HashMap();
	/**
	 * Default sequence when a subclass sets none. The subclass constructors shown replace it with
	 * the value from ResourceSequenceHandler.
	 */
	private int sequence = 9999;
	private String displayType = "middle";
	private List<List> forAppServer=new ArrayList<List>();
	private InstallerType installerType = null;
    
    /**
     * Every resource asks the user for input unless a subclass overrides this.
     */
    public boolean expectUserInput() {
    	return true;
    }
	
	public boolean isForUpgradeOnly()
	{
		return forUpgradeOnly;
	}

	public boolean isForInstallOnly()
	{
		return forInstallOnly;
	}
	/* (non-Javadoc)
	 * @see com.selneren.installer.Question#getDescription()
	 */
	public String getDescription(){
        return description;
    }
	
	/* (non-Javadoc)
	 * @see com.selneren.installer.Question#getComments()
	 */
	 public String getComments() {
			return comments;
	}
	public void setInstallerType(InstallerType type) {
		installerType = type;
	}
	public InstallerType getInstallerType() {
		return installerType;
	}
    /* (non-Javadoc)
     * @see com.selneren.installer.Question#getName()
     */
    public String getName(){
        return name;
    }
    /* (non-Javadoc)
     * @see com.selneren.installer.Question#getComponentsMetadata()
     */
    public Map<String, ComponentMetadata> getComponentsMetadata(){
        return componentsMetadata;
    }
    /* (non-Javadoc)
     * @see com.selneren.installer.Question#getComponentNames()
     */
    public List<String> getComponentNames(){
        return componentNames;
    }

    /* (non-Javadoc)
     * @see com.selneren.installer.Question#getType()
     */
    public String getType(){
        return type;
    }
    
    /* (non-Javadoc)
     * @see com.selneren.installer.Question#validate()
     */
    public abstract  boolean validate() throws InstallerException ;
    
    public boolean validateSilent() throws InstallerException {
    	// Sets silent mode before delegating, so a subclass's validate can branch on
    	// isSilentModeVerify.
    	silentMode = true;
    	return validate();
    }
	/**
	 * To generate the components if they are 
	 * dependent on some previous/Common Questions entered by the user.
	 * Only override if the Question components are not constant and 
	 * depend on the CommonQuestions values.
	 */
	public void setGeneratedComponents() {
	}
	
	public List<String> getForERPs()
	{
		return forERPs;
	}

	/**
	 * @param forERPs the forERPs to set
	 */
	public void setForERPs(List<String> forERPs)
	{
		this.forERPs = forERPs;
	}

	/**
	 * @return the forProducts
	 */
	public List<String> getForProducts()
	{
		return forProducts;
	}

	public String getDisplayType() 
	{
		return displayType;
	}
	
	public int getSequenceNumber() {
		return sequence;
	}


	/**
	 * @param forProducts the forProducts to set
	 */
	public void setForProducts(List<String> forProducts)
	{
		this.forProducts = forProducts;
	}

    
	public void setForUpgradeOnly(boolean forUpgradeOnly) {
		this.forUpgradeOnly = forUpgradeOnly;
	}

	public void setForInstallOnly(boolean forInstallOnly) {
		this.forInstallOnly = forInstallOnly;
	}
	
    public boolean isForDBComponentsOnly() {
		return forDBComponentsOnly;
	}

	public void setForDBComponentsOnly(boolean forDBComponentsOnly) {
		this.forDBComponentsOnly = forDBComponentsOnly;
	}

    /*
     * @param description The description to set.
     */
    public void setDescription(String description){
        this.description = description;
    }
    /*
     * @param comments The comments to set.
     */
    public void setComments(String comments){
        this.comments = comments;
    }
    /*
     * @param name The name to set.
     */
    public void setName(String name){
        this.name = name;
    }
    /*
     * @param componentsMetadata The componentsMetadata to set.
     */
    public void setComponentsMetadata(Map<String, ComponentMetadata> componentsMetadata){
        this.componentsMetadata = componentsMetadata;
    }
    /*
     * @param componentNames The componentNames to set.
     */
    public void setComponentNames(List<String> componentNames){
        this.componentNames = componentNames;
    }
    
    /*
     * @param type The type to set.
     */
    public void setType(String type){
        this.type = type;
    }

	public void setDisplayType(String displayType) 
	{
		 this.displayType = displayType;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public void setSequenceNumber(int sequence)
	{
		this.sequence = sequence;
	}

	public void preLoad(){
		// do nothing by default;
	}

	/**
	 * @return the dependentResourceIds
	 */
	public List<String> getDependentResourceIds()
	{
		return dependentResourceIds;
	}

	/**
	 * @param dependentResourceIds the dependentResourceIds to set
	 */
	public void setDependentResourceIds(List<String> dependentResourceIds)
	{
		this.dependentResourceIds = dependentResourceIds;
	}

	/**
	 * @return the dependentResources
	 */
	public Map getDependentResources()
	{
		return dependentResources;
	}

	/**
	 * @param dependentResources the dependentResources to set
	 */
	public void setDependentResources(Map dependentResources)
	{
		this.dependentResources = dependentResources;
	}
	
	
	protected boolean isSilentModeVerify(){
		return silentMode;
	}

	// protected methods
	
	protected void setListOfComponents(List components) {
		// Rebuilds the names list and the metadata map from prebuilt ComponentMetadata objects, in
		// list order; every element must be a ComponentMetadata or the cast fails. A duplicate
		// name appears twice in the list, but only the later entry survives in the map.
		ArrayList<String> compNames = new ArrayList<String>();
		Map <String, ComponentMetadata> compMetadata = new HashMap<String, ComponentMetadata>();		
		for(int i = 0 ; i < components.size(); i++) {
		    ComponentMetadata componentMetatada = (ComponentMetadata)components.get(i);
		    String compName = componentMetatada.getName();
		    compNames.add(compName);
		    compMetadata.put(compName , componentMetatada);		    		    
		}
		setComponentNames(compNames);
		setComponentsMetadata(compMetadata);
	}
	
	
	protected void setComponents(String componentNames[], String componentTypes[], 
	            String componentDisplays[], String componentValidatorClasses[], 
				String componentValidatorArgs[], String componentDefaultValues[], 
				String componentComments[], List componentOptions[], boolean hiddenObj[]){
	    // Marks every component required whatever the input and copies the hidden flags from
	    // hiddenObj. hiddenObj must be at least as long as componentNames.
	    boolean required[] = new boolean[componentNames.length];
	    boolean hidden[] = new boolean [componentNames.length];
	    for(int i = 0 ; i < required.length; i++) {
	        required[i] = true;
	        hidden[i] = hiddenObj[i];
	    }
	    setComponents(componentNames, componentTypes, componentDisplays, 
	            componentValidatorClasses, componentValidatorArgs, componentDefaultValues, 
	            componentComments, componentOptions, required, hidden);	    
	}
	
	protected void setComponents(String componentNames[], String componentTypes[], 
            String componentDisplays[], String componentValidatorClasses[], 
			String componentValidatorArgs[], String componentDefaultValues[], 
			String componentComments[], List componentOptions[]){
	    // Defaults every component to required and visible. For example, a two-component question
	    // gets required {true, true} and hidden {false, false}.
	    boolean required[] = new boolean[componentNames.length];
	    boolean hidden[] = new boolean [componentNames.length];
	    for(int i = 0 ; i < required.length; i++) {
	        required[i] = true;
	        hidden[i] = false;
	    }
	    setComponents(componentNames, componentTypes, componentDisplays, 
	            componentValidatorClasses, componentValidatorArgs, componentDefaultValues, 
	            componentComments, componentOptions, required, hidden);	    
	}
	
	protected void setComponents(String componentNames[], String componentTypes[], 
            String componentDisplays[], String componentValidatorClasses[], 
			String componentValidatorArgs[], String componentDefaultValues[], 
			String componentComments[], List componentOptions[], boolean componentRequired[], boolean componentHidden[]){
			// Builds fresh collections rather than adding to the current ones. A second call, as
			// when a subclass constructor re-registers, therefore fully replaces the earlier
			// components.
			ArrayList<String> compNames = new ArrayList<String>();
			Map <String, ComponentMetadata> compMetadata = new HashMap<String, ComponentMetadata>();
			// Every other array is indexed by the length of the names array, so any shorter array
			// throws ArrayIndexOutOfBoundsException.
			for(int i = 0 ; i < componentNames.length; i++) {
			    compNames.add( componentNames[i]);
			    ComponentMetadata cm = new ComponentMetadata();
			    cm.setName(componentNames[i]);
			    cm.setType(componentTypes[i]);
			    cm.setComment(componentComments[i]);
			    cm.setDefaultValue(componentDefaultValues[i]);
			    cm.setDisplayText(componentDisplays[i]);
			    cm.setValidatorClassName(componentValidatorClasses[i]);
			    cm.setValidatorArguments(componentValidatorArgs[i]);
			    cm.setOptionsList(componentOptions[i]);
			    // The initial answer is the default value; a null default leaves the value unset
			    // here.
			    if (componentDefaultValues[i] != null) {
			    	cm.setValue(componentDefaultValues[i]);
			    }
			    cm.setRequired(componentRequired[i]);
			    cm.setHidden(componentHidden[i]);
			    
			    compMetadata.put( componentNames[i], cm );
	        }
	    setComponentNames(compNames);
		setComponentsMetadata(compMetadata);    
	}
	protected String getCompValue(String compName) {
		Map <String, ComponentMetadata> compMetadataMap = getComponentsMetadata();
		// When compName was never registered the lookup returns null, so the next line throws
		// NullPointerException; setCompValue behaves the same way.
		ComponentMetadata compMetadata = compMetadataMap.get(compName);
		return compMetadata.getValue();
	}

	protected void setCompValue(String compName, String value) {
		Map <String, ComponentMetadata> compMetadataMap = getComponentsMetadata();
		ComponentMetadata compMetadata = compMetadataMap.get(compName);
		compMetadata.setValue(value);
	}

	public List<List> getForAppServer()
	{
		return forAppServer;
	}

	public void setForAppServer(List forAppServer)
	{
		// Appends the given list as one entry rather than replacing the field, so each call adds
		// another app-server list to what getForAppServer returns.
		this.forAppServer.add(forAppServer);
	}
	
}
