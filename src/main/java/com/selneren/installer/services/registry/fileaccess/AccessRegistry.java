package com.selneren.installer.services.registry.fileaccess;

import com.selneren.installer.services.exception.TargetRegistryServiceException;

import java.util.List;
import java.util.Map;

/**
 *
 *         This is the abstract class to access the registry. The
 *         getAccessRegistry(String key) method returns the database
 *         implementation of the access to the registry, using the given key.
 * 
 */
public abstract class AccessRegistry
{
  /**
   * Set by the subclass constructor. The database implementation mixes it into the hash of every
   * ".version" entry, so a different key makes previously stored hashes fail the check in
   * addValues.
   */
  protected String key;

  /**
   * 
   * @return a Map of the found values. The key is the NAME_ATTRIBUTE, the
   *         value holds NAME_ATTRIBUTE, VALUE, TYPE and HASH. The TYPE could
   *         be "RESOURCE" or "MODULE".
   * @throws TargetRegistryServiceException
   */
  abstract public Map<String, String[]> getValues() throws TargetRegistryServiceException;

  /**
   * 
   * @param key The string to match to the NAME_ATTRIBUTE field in the
   *            Target Registry.
   * @return a String that contains the first value returned for the key
   *         specified in the NAME_ATTRIBUTE field.
   * @throws TargetRegistryServiceException
   */
  abstract public String getValue(String key) throws TargetRegistryServiceException;

  /**
   * Get the MODULE versions as found in the Target Registry.
   * This returns a Map of [module Name, module version] sorted alphabetically
   * per module name.
   * @return a Map of [module Name, module version]
   * @throws TargetRegistryServiceException
   */
  abstract public Map<String, String> getModuleVersions() throws TargetRegistryServiceException;
  
  /**
   * Insert multiple values in the Target Registry.
   * 
   * @param values
   *        Map containing values to be updated (or inserted in the database
   *        registry. The key is the NAME_ATTRIBUTE field name in the database,
   *        the value is the VALUE field.
   * @throws TargetRegistryServiceException
   */
  abstract public void addValues(Map<String, String> values) throws TargetRegistryServiceException;

  /**
   * Stores a single NAME_ATTRIBUTE/VALUE pair. It follows the same type, hash and insert-or-update
   * rules as addValues.
   */
  abstract public void addValue(String name, String value) throws TargetRegistryServiceException;

  /**
   * Remove the values designed by the keys passed in the parameter from the
   * Target Registry.
   * 
   * @param keys
   *        A List of keys to be removed from the database. The key is matched
   *        against the value in the NAME_ATTRIBUTE field.
   * @throws TargetRegistryServiceException
   */
  abstract public void removeValues(List<String> keys) throws TargetRegistryServiceException;

  /**
   * Remove the value designed by the key passed in the parameter from the
   * Target Registry.
   * 
   * @param key
   *        the key to be removed from the database. The key is matched against
   *        the value in the NAME_ATTRIBUTE field.
   * @throws TargetRegistryServiceException
   */
  abstract public void removeValue(String key) throws TargetRegistryServiceException;

  /**
   * @return a list of strings, which contain the hotfixes installed as found
   *         in the Target Registry.
   * @throws TargetRegistryServiceException
   */
  abstract public List<String> getHotfixes() throws TargetRegistryServiceException;

  /**
   * Always returns the database implementation, with keyOrloc kept as the key. No connection
   * exists yet, so open() must be called before any read or write.
   */
  public static AccessRegistry getAccessRegistry(String keyOrloc)
  {
    return new AccessRegistryDatabase(keyOrloc);
  }

  /**
   * Must be called before any other registry operation. It fails if the MV_TARGET_REGISTRY table
   * is missing.
   */
  public abstract void open() throws TargetRegistryServiceException;

  /**
   * Releases the connection obtained by open().
   */
  public abstract void close() throws TargetRegistryServiceException;

  public String getKey()
  {
    return key;
  }

}
