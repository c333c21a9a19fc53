/*
 * Stores and reads registry entries in the MV_TARGET_REGISTRY table through DAO, building every
 * SQL statement by swapping placeholder tokens in constant templates for quote-escaped text.
 * open() must run before any other method, because it sets the dao and connection fields that they
 * all use, and it checks that the table exists; close() releases the connection. addValues sorts
 * each name into RESOURCE or MODULE by its prefix, hashes names ending in ".version", skips rows
 * that are already identical, and then issues an UPDATE or an INSERT. Query results are read as
 * maps keyed by NAME_ATTRIBUTE, with each row's columns in SELECT order, so index 1 is VALUE.
 */
package com.selneren.installer.services.registry.fileaccess;

import com.selneren.common.exception.DatabaseErrorException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.HashUtil;
import com.selneren.installer.services.exception.TargetRegistryServiceException;
import com.selneren.installer.services.registry.db.DAO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * This class manages the access and the operation on the database
 * 
 */

public class AccessRegistryDatabase extends AccessRegistry
{
  protected static Log log = Logging.getLog(AccessRegistryDatabase.class);

  /**
   * Set by open() and set back to null by close(); every query method passes it to the DAO.
   */
  protected Connection connection = null;

  protected DAO dao = null;

  /**
   * Placeholder tokens that String.replace substitutes, at every occurrence, inside the SQL
   * templates below.
   */
  protected final static String REPLACE_NAME_ATTR = "###REPLACE_NAME_ATTR###";

  protected final static String REPLACE_VALUE = "###REPLACE_VALUE###";

  protected final static String REPLACE_TYPE = "###REPLACE_TYPE###";

  protected final static String REPLACE_HASH = "###NO_HASH###";

  protected final static String MODULE = "MODULE";

  protected final static String RESOURCE = "RESOURCE";

  /**
   * Gives "MODULE.HOTFIX.EXPUNGE"; removeValues treats this name as an order to delete every
   * hotfix row, not as a single entry.
   */
  protected final static String HOTFIX_EXPUNGE = MODULE + ".HOTFIX.EXPUNGE";

  protected final static String MV_TR_TABLE_EXISTS = "SELECT TABLE_NAME FROM ALL_TABLES WHERE TABLE_NAME = 'MV_TARGET_REGISTRY'";

  protected final static String GET_VALUES =
    "SELECT NAME_ATTRIBUTE, VALUE, TYPE, HASH FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE LIKE '" + REPLACE_NAME_ATTR + "'";

  /**
   * Used by exists(): a row matches only when name, value and type are equal and HASH matches the
   * LIKE pattern, which is either the exact computed hash or "%" for any hash.
   */
  protected final static String NEEDS_UPDATE =
    "SELECT NAME_ATTRIBUTE, VALUE, TYPE, HASH FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE = '" + REPLACE_NAME_ATTR + "' AND VALUE = '" + REPLACE_VALUE
      + "' AND TYPE = '" + REPLACE_TYPE + "' AND HASH LIKE '" + REPLACE_HASH + "'";

  protected final static String INSERT_VALUES =
      "INSERT INTO MV_TARGET_REGISTRY (NAME_ATTRIBUTE, VALUE, TYPE, HASH) VALUES ('" + REPLACE_NAME_ATTR + "','" + REPLACE_VALUE + "','" + REPLACE_TYPE + "','"
      + REPLACE_HASH + "')";

  /**
   * Rows are picked by both name and type, so the type derived from the name prefix must agree
   * with the stored TYPE for the update to touch the row.
   */
  protected final static String UPDATE_VALUES =
      "UPDATE MV_TARGET_REGISTRY SET VALUE = '" + REPLACE_VALUE + "', HASH = '" + REPLACE_HASH + "' WHERE NAME_ATTRIBUTE = '" + REPLACE_NAME_ATTR + "' AND TYPE = '" + REPLACE_TYPE + "'";

  protected final static String DELETE_VALUES = "DELETE FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE = '" + REPLACE_NAME_ATTR + "'";

  protected final static String DELETE_HOTFIXES = "DELETE FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE like 'MODULE.HOTFIX.%'";

  /**
   * LIKE matches names such as "MODULE.core.version"; getModuleVersions depends on this shape when
   * it strips the prefix and suffix.
   */
  protected final static String MODULE_VERSIONS = "SELECT NAME_ATTRIBUTE, VALUE FROM MV_TARGET_REGISTRY WHERE TYPE='" + MODULE + "' AND NAME_ATTRIBUTE like 'MODULE.%.version'";

  protected final static String HOTFIXES = "SELECT NAME_ATTRIBUTE, VALUE FROM MV_TARGET_REGISTRY WHERE TYPE='" + MODULE + "' AND NAME_ATTRIBUTE like 'MODULE.HOTFIX%'";

  public AccessRegistryDatabase(String keyOrloc)
  {
    key = keyOrloc;
  }
  
  @Override
  public void addValue(String name, String value) throws TargetRegistryServiceException
  {
    Map<String, String> map = new HashMap<String, String>();
    
    map.put(name, value);
    addValues(map);
  }

  @Override
  public void addValues(Map<String, String> values) throws TargetRegistryServiceException
  {
    log.info("Adding " + values.size() + " values");

    Iterator<String> iter = values.keySet().iterator();
    String nameAttribute;
    String value;
    String sql;
    Map<String, String[]> map;
    // Recomputed on every iteration, so a RESOURCE entry cannot carry its type over to the next
    // name.
    String type = MODULE;
    String hash = "";

    try
    {
      while (iter.hasNext())
      {
        nameAttribute = iter.next();
        // Reset for each entry; only names ending in ".version" get a hash, so all other names are
        // compared and stored with an empty hash.
        hash = "";

        if (nameAttribute.startsWith(RESOURCE + "."))
          type = RESOURCE;
        else
          type = MODULE;

        sql = null;
        value = values.get(nameAttribute);

        if (nameAttribute.endsWith(".version"))
        {
          // calculate the hash
          hash = HashUtil.hashTextString(nameAttribute + value + key);
        }

        log.debug("Processing " + nameAttribute + ", type=" + type + ", value=" + value);

        // Skips rows that already hold this exact value; exists() throws instead when the value
        // matches but the stored hash does not.
        if (exists(connection, nameAttribute, value, type, hash))
        {
          log.trace(nameAttribute + " already exists, no action needed");
          continue;
        }

        // The existence lookup decides between UPDATE and INSERT; the map is keyed by
        // NAME_ATTRIBUTE, so containsKey checks for an exact name.
        map = dao.executeQuery(connection, GET_VALUES.replace(REPLACE_NAME_ATTR, escapeLiteral(nameAttribute)), 4);

        if (map != null && map.containsKey(nameAttribute))
        {
          sql = formatContents(UPDATE_VALUES, nameAttribute, value, hash);
          log.debug("update statment: " + sql);
        }
        else
        {
          sql = formatContents(INSERT_VALUES, nameAttribute, value, hash);
          log.debug("insert statment: " + sql);
        }

        // Statements run one at a time; an SQLException stops the loop, and entries already
        // written stay as they are.
        dao.execute(connection, sql);
      }

      log.info("The elements have been inserted/updated in the database");
    } catch (SQLException e)
    {
      throw new TargetRegistryServiceException(e);
    }
  }

  @Override
  public String getValue(String key) throws TargetRegistryServiceException
  {
    Map<String, String[]> map = new HashMap<String, String[]>();
    String[] values;
    String retval = null;

    try
    {
      // Reads the row for the name; the third argument matches the four selected columns.
      map = dao.executeQuery(connection, GET_VALUES.replace(REPLACE_NAME_ATTR, escapeLiteral(key)), 4);
    } catch (SQLException e)
    {
      throw new TargetRegistryServiceException(e);
    }

    // get the first value found
    values = map.get(key);

    if (values != null)
      retval = values[1];

    return retval;
  }

  @Override
  public Map<String, String[]> getValues() throws TargetRegistryServiceException
  {
    Map<String, String[]> map = new HashMap<String, String[]>();

    try
    {
      // "%" in the LIKE pattern matches every row, so the whole table is returned.
      map = dao.executeQuery(connection, GET_VALUES.replace(REPLACE_NAME_ATTR, "%"), 4);

      log.debug("Retrieved " + map.size() + " values from the database.");
    } catch (SQLException e)
    {
      throw new TargetRegistryServiceException(e);
    }

    return map;
  }

  @Override
  public void removeValue(String key) throws TargetRegistryServiceException
  {
    final List<String> keys = new ArrayList<String>();
    
    keys.add(key);
    removeValues(keys);
  }
  
  @Override
  public void removeValues(List<String> keys) throws TargetRegistryServiceException
  {
    String key = null;
    int counter = 0;

    try
    {
      for (Iterator<String> iter = keys.iterator(); iter.hasNext();)
      {
        key = iter.next();

        // For "MODULE.HOTFIX.EXPUNGE", every row named "MODULE.HOTFIX.*" is deleted at once; any
        // other key deletes only its own rows.
        if (key.equals(HOTFIX_EXPUNGE))
          dao.execute(connection, DELETE_HOTFIXES);
        else
          dao.execute(connection, DELETE_VALUES.replace(REPLACE_NAME_ATTR, escapeLiteral(key)));
        // Counts keys processed, not rows deleted, so the logged number can differ from the rows
        // removed.
        counter++;
      }

      log.info("Removed " + counter + " values from the database.");
    } catch (SQLException e)
    {
      throw new TargetRegistryServiceException(e);
    }
  }

  @Override
  public void close() throws TargetRegistryServiceException
  {
    if (connection != null)
    {
      dao.closeConnection(connection);
      // Clearing the field makes a second close() do nothing and makes the next open() ask the DAO
      // for a new connection.
      connection = null;
      log.debug("close connection, count is " + dao.getConnectionCount());
    }

  }

  @Override
  public void open() throws TargetRegistryServiceException
  {
    Map<String, String[]> map;

    try
    {
      // Both getters reuse an existing DAO or connection, so calling open() twice does not create
      // a second connection.
      dao = getDao();
      connection = getConnection();

      // check that the target registry table has already been created
      // if not, return a TargetRegistryServiceException telling the user she
      // has to define the database
      map = dao.executeQuery(connection, MV_TR_TABLE_EXISTS, 1);
      // Finding no row in ALL_TABLES means the table is missing; open() fails before any read or
      // write can run.
      if (map == null || map.size() == 0)
      {
        final String error = "The MV_TARGET_REGISTRY table must be defined in the database prior using the Target Registry Service.";
        throw new TargetRegistryServiceException(error);
      }

    } catch (SQLException e)
    {
      throw new TargetRegistryServiceException(e);

    } catch (DatabaseErrorException e1)
    {
      throw new TargetRegistryServiceException(e1);
    }
  }

  protected DAO getDao() throws DatabaseErrorException
  {
    // Creates the DAO only the first time; later calls return the same instance.
    return (dao == null ? new DAO() : dao);
  }

  protected Connection getConnection() throws SQLException
  {
    return (connection == null ? dao.getConnection() : connection);
  }

  /*
   * method that completes the SQL statements
   */
  protected String formatContents(String sql, String name, String value, String fileHash) throws TargetRegistryServiceException
  {
    // The type is chosen from the name the same way addValues chooses it, e.g. "RESOURCE.logo"
    // gives RESOURCE and "MODULE.core.version" gives MODULE.
    if (name.startsWith(RESOURCE + "."))
    {
      sql = sql.replace(REPLACE_TYPE, RESOURCE);
    }
    else
    {
      sql = sql.replace(REPLACE_TYPE, MODULE);
    }
    // remove a trailing new line char if any
    if (value.endsWith("\n"))
      value = value.substring(0, value.length() - 1);

    // empty values are stored as a single space
    if (value.length() == 0)
      value = " ";

    // Every substituted piece is escaped, e.g. a value it's is stored as the literal 'it''s'.
    sql = sql.replace(REPLACE_NAME_ATTR, escapeLiteral(name));
    sql = sql.replace(REPLACE_VALUE, escapeLiteral(value));
    sql = sql.replace(REPLACE_HASH, escapeLiteral(fileHash));

    return sql;
  }

  /*
   * doubles single quotes so the text can be placed inside an SQL string literal
   */
  private static String escapeLiteral(String text)
  {
    // Example: O'Brien becomes O''Brien, which SQL reads back as O'Brien inside quotes.
    return text.replace("'", "''");
  }

  protected boolean exists(Connection connection, String nameAttr, String value, String type, String hash) throws SQLException, TargetRegistryServiceException
  {
    Map<String, String[]> map = null;

    String sql =
      NEEDS_UPDATE.replace(REPLACE_NAME_ATTR, escapeLiteral(nameAttr)).replace(REPLACE_VALUE, escapeLiteral(value)).replace(REPLACE_TYPE, escapeLiteral(type)).replace(REPLACE_HASH, escapeLiteral(hash));

    // The first query requires the exact hash; if it finds a row, the entry is unchanged and the
    // method returns true.
    map = dao.executeQuery(connection, sql, 4);

    if (map != null && map.size() > 0)
    {
      return true;
    }
    else
    {
      // check if the value already exists with a different hash
      // (matching any hash with %)
      map =
        dao.executeQuery(connection, NEEDS_UPDATE.replace(REPLACE_NAME_ATTR, escapeLiteral(nameAttr)).replace(REPLACE_VALUE, escapeLiteral(value)).replace(REPLACE_TYPE, escapeLiteral(type)).replace(
          REPLACE_HASH, "%"), 4);

      // A row with the same name, value and type but a different hash is treated as an error
      // rather than updated, so addValues stops there.
      if (map != null && map.size() > 0)
      {
        throw new TargetRegistryServiceException("The hash retrieved from the database does not correspond to the hash calculated!");
      }
    }

    // Reached only when no row has this name, value and type, so the caller goes on to update or
    // insert.
    return false;
  }
  
  @Override
  public Map<String, String> getModuleVersions() throws TargetRegistryServiceException
  {
    Map<String, String[]> map = null;

    try
    {
      // The third argument matches the two selected columns, NAME_ATTRIBUTE and VALUE.
      map = dao.executeQuery(connection, MODULE_VERSIONS, 2);

      log.info("Retrieved " + map.size() + " values from the database.");
    } 
    catch (SQLException e) 
    {
      throw new TargetRegistryServiceException(e);
    }
    
    // first put the keys into a list to be able to sort it
    final List<String> keys = new ArrayList<String>(map.size());
    
    for (String key : map.keySet())
    {
      keys.add(key);
    }
    
    // Sorting the names and then filling a LinkedHashMap keeps the result in alphabetical order of
    // the full name.
    Collections.sort(keys);
    
    final Map<String, String> finalMap = new LinkedHashMap<String, String>(map.size());
    
    // now fill a new Map with the de-prefixed values
    for (String key : keys)
    {
      // get the values
      String[] value = map.get(key);
      String moduleName;
      // the component of the key is
      // MODULE.<Module Name>.version
      // => MODULE is the prefix
      moduleName = key.substring(MODULE.length()+1, key.length() - ".version".length());
      // Index 1 is the VALUE column, which holds the module version.
      finalMap.put(moduleName, value[1]);
    }
    
    return finalMap;
  }
  
  @Override
  public List<String> getHotfixes() throws TargetRegistryServiceException
  {
    Map<String, String[]> map = null;

    try
    {
      // The pattern 'MODULE.HOTFIX%' matches every name that starts with MODULE.HOTFIX, within
      // MODULE type rows.
      map = dao.executeQuery(connection, HOTFIXES, 2);

      log.info("Retrieved " + map.size() + " hotfixes from the database.");
    } 
    catch (SQLException e) 
    {
      throw new TargetRegistryServiceException(e);
    }
    
    final List<String> hotfixes = new ArrayList<String>(map.size());

    // collect the VALUE field of each hotfix
    for (Map.Entry<String, String[]> hotfix : map.entrySet())
    {
      String[] hotfix2 = hotfix.getValue();
      // Only VALUE, at index 1, is returned; the list follows the map's iteration order, not any
      // sorting.
      hotfixes.add(hotfix2[1]);
    }
 
    return hotfixes; 
  }
  
}
