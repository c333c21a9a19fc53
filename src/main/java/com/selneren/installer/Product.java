package com.selneren.installer;

import com.selneren.common.utils.StringUtils;
import com.selneren.installer.envdependency.EnvDependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <code>Product</code> specifies details about the product to be installed.
 * This includes versions and the display name of the product.
 */
public class Product {
	public static final String OP_AND = "AND";
	public static final String OP_OR = "OR";
	/**
	 * The list is fixed-size, and setRequiredOperator matches it case-sensitively, so "and" is
	 * rejected.
	 */
	public static final List<String> OP_ALL = Arrays.asList(new String[]{OP_AND, OP_OR});
	
	private String name;
	private String version;
	private String displayName;
	private boolean hidden = false;
	private Set<String> requiredProducts = new HashSet<String>();
	private Set<String> requiredProductsDisplay = new HashSet<String>();
	protected String requiredOperator = OP_AND;
	private Set<String> excludedProducts = new HashSet<String>();
	private Set<String> excludedProductsDisplay = new HashSet<String>();
	private List<EnvDependency> envDeps = new ArrayList<EnvDependency>();
	
	private Map<String,String> moduleVersions;
	
	/**
	 * Get the Product name.
	 *
	 * @return String product name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * Get the Product version.
	 *
	 * @return String version
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * Get the display name of the product.
	 *
	 * @return String display name
	 */
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * Get Product versions.
	 *
	 * @return Map<String,String>
	 */
	public Map<String,String> getModuleVersions() {
		return moduleVersions;
	}
	/**
	 * Get version list for the Module passed in.
	 *
	 * @return List<String> of versions for this module.
	 */
	public List<String> getVersionList(String moduleName){
		List<String> versionsList = new ArrayList<>();
		// setModuleVersions must have been called first, otherwise this throws a
		// NullPointerException.
		Object versionsObj = moduleVersions.get(moduleName);
		if(versionsObj != null){
			String versions = (String)versionsObj;
			// "1.0, 1.1" gives [1.0, 1.1]; StringTokenizer skips empty tokens, so "1.0,,1.1" also
			// gives two entries.
			StringTokenizer st = new StringTokenizer(versions,",");
			while(st.hasMoreTokens()){
				String tmpVer = st.nextToken();
				versionsList.add(tmpVer.trim());
			}
		}
		return versionsList;
	}
	/**
	 * Get distinct module names for installed products.
	 *
	 * @return Set<String> of module names.
	 */
	public Set<String> getDistinctModuleNames(){
		// This returns the map's live key view, so removing a name removes that module's versions
		// from the product.
		return moduleVersions.keySet();
	}
	/**
	 * Get EnvDeps.
	 *
	 * @return List<EnvDependency>
	 */
	public List<EnvDependency> getEnvDeps() {
		return this.envDeps;
	}
	/**
	 * Set EnvDeps.
	 *
	 */
	public void setEnvDeps(List<EnvDependency> envDeps) {
		this.envDeps = envDeps;
	}
	/**
	 * Set the Product display name
	 *
	 */
	public void setDisplayName(String productName) {
		this.displayName=productName;
	}
	/**
	 * Set the Module versions
	 *
	 */
	public void setModuleVersions(Map<String,String> versions) {
		this.moduleVersions=versions;
	}
	/**
	 * Set the Product name
	 *
	 */
	public void setName(String productName) {
		this.name=productName;
	}
	/**
	 * Set the Product version
	 *
	 */
	public void setVersion(String productVersion) {
		this.version=productVersion;
	}

	/**
	 * Check whether the product is marked as hidden for the user.
	 *  
	 * @return boolean
	 */
	public boolean isHidden() {
		return this.hidden;
	}

	/**
	 * Marks the current product as hidden for the user.
	 * 
	 * @param hidden
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * @return the identifiers of the required product(s) determining whether 
	 * the current product can be installed.
	 */
	public Set<String> getRequiredProducts() {
		// The internal set itself is returned, so callers' changes affect this product.
		return requiredProducts;
	}

	/**
	 * Add the identifier of the required product for the current product.
	 *  
	 * @param required identifier of the required product for the current one.
	 */
	public void addRequiredProduct(String required) {
		// Null or empty identifiers are ignored, and duplicates collapse in the set.
		if (!StringUtils.isNullOrEmpty(required)) {
			this.requiredProducts.add(required);
		}
	}

	/**
	 * Set the required operator type.
	 * @param operator operator type, e.g. AND or OR.
	 */
	public void setRequiredOperator(String operator) {
		// A null operator is not in the list and is rejected like any unsupported value.
		if (OP_ALL.contains(operator)) {
			this.requiredOperator = operator;
		} else {
			throw new IllegalArgumentException("Unsupported operator: " + operator);
		}
	}

	/**
	 * Get the required operator type (e.g. AND or OR).
	 * @return String operator type.
	 */
	public String getRequiredOperator() {
		return this.requiredOperator;
	}

	/**
	 * Check if required product ids have been configured.
	 */
	public boolean hasRequiredProducts() {
		return !this.requiredProducts.isEmpty();
	}

	/**
	 * @return the display names of the required product(s) determining whether 
	 * the current product can be installed.
	 */
	public Set<String> getRequiredProductsDisplay() {
		return requiredProductsDisplay;
	}

	/**
	 * Add the display name of the required product for the current product.
	 *  
	 * @param required display name of the required product for the current one.
	 */
	public void addRequiredProductDisplay(String required) {
		if (!StringUtils.isNullOrEmpty(required)) {
			this.requiredProductsDisplay.add(required);
		}
	}

	/**
	 * @return the list of excluded product.
	 */
	public Set<String> getExcludedProducts() {
		return excludedProducts;
	}

	/**
	 * Add the excluded product identifier.
	 *  
	 * @param excluded identifier of the excluded product.
	 */
	public void addExcludedProduct(String excluded) {
		if (!StringUtils.isNullOrEmpty(excluded)) {
			this.excludedProducts.add(excluded);
		}
	}

	/**
	 * Check if excluded product ids have been configured.
	 */
	public boolean hasExcludedProducts() {
		return !this.excludedProducts.isEmpty();
	}

	/**
	 * @return the list of excluded product names.
	 */
	public Set<String> getExcludedProductsDisplay() {
		return excludedProductsDisplay;
	}

	/**
	 * Add the excluded product name.
	 *  
	 * @param excluded name of the excluded product.
	 */
	public void addExcludedProductDisplay(String excluded) {
		if (!StringUtils.isNullOrEmpty(excluded)) {
			this.excludedProductsDisplay.add(excluded);
		}
	}

}
