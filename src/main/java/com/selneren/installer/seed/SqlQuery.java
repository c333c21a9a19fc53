package com.selneren.installer.seed;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.seed.data.BlobType;
import com.selneren.installer.seed.data.ClobType;
import com.selneren.installer.seed.data.DataType;
import com.selneren.installer.seed.data.DoubleType;
import com.selneren.installer.seed.data.LongVarBinaryType;
import com.selneren.installer.seed.data.NullType;
import com.selneren.installer.seed.data.TimeStampType;
import com.selneren.installer.seed.data.VarCharType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Class to represent a stored procedure or select call in the database.  Format and types must be specified.  
 * TODO This class is not thread safe!
 *
 */
public class SqlQuery
{
  /**
   * Invariant: the placeholders in statement, bindData and bindTypes line up by position. Outputs
   * are listed separately and take the parameter numbers after all inputs.
   */
  private static final Log logger = Logging.getLog(SqlQuery.class);
  /**
   * Text with a date, a space, hours, minutes and a colon counts as a timestamp. For example,
   * "2010-03-05 14:30:00" goes to Timestamp.valueOf, while "2010-03-05" goes to the yyyy-MM-dd
   * parser. Only the prefix is checked, so a matching string that Timestamp.valueOf rejects
   * surfaces as SeedDataException.
   */
  private Pattern timestampFormat = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:.+");
  private int outputParameter = 0;
  private String statement;
  private List<Object> bindData = new ArrayList<Object>();
  private List<Integer> bindTypes = new ArrayList<Integer>();
  private List<Integer> outputBindTypes = new ArrayList<Integer>();
  private boolean isProcedure = false;
  
  /**
   * This method will add another data type to the list of bindTypes
   * @param type A data type that corresponds to an oracle data type
   */
  public void addBindTypes(Integer type)
  {
    bindTypes.add(type);
  }

  /**
   * This method will add another data type to the list of bindTypes
   * @param type A data type that corresponds to an oracle data type
   */
  public void addBindTypes(int type)
  {
    bindTypes.add(type);
  }
  
  /**
   * This method will add a list of data to the bindTypes String List
   * @param types As list of data types that correspond to an oracle 
   * data type
   */
  public void addBindTypes(List<Integer> types)
  {
    bindTypes.addAll(types);
  }
  
  /**
   * This method will set the list of bind types
   * @param bindTypes A list of strings that represent the data types
   * associated with the data in this query
   */
  public void setBindTypes(List<Integer> bindTypes)
  {
    // The caller's list is stored without copying, so later add calls change that list too.
    this.bindTypes = bindTypes;
  }
  
  /**
   * This method will return the list of bind types
   * @return bindTypes A list of strings that represent the data types
   * associated with the data in this query
   */
  public List<Integer> getBindTypes()
  {
    return bindTypes;
  }

  /**
   * This method will add another data type to the list of bindData
   * @param data A data type that corresponds to an oracle data type
   */
  public void addBindData(Object data)
  {
    bindData.add(data);
  }

  /**
   * This method will add a list of data to the bindData String List
   * @param data As list of data that correspond to an oracle data type
   */
  public void addBindData(List<String> data)
  {
    // Only a List<String> argument picks this overload and adds its elements one by one. A
    // List<Object> resolves to addBindData(Object) and is added as a single element.
    bindData.addAll(data);
  }
  
  /**
   * This method will set the data in the list of bind data strings
   * @param bindVars A list of strings that represent the data associated
   * with this query
   */
  public void setBindData(List<Object> bindVars)
  {
    // The given list becomes the live bind list, and addBindData calls append to it.
    this.bindData = bindVars;
  }
  
  /**
   * This method will return the data in the list of bind data strings
   * @return bindData A list of objects that represent the data
   * associated with this query
   */
  public List<Object> getBindData()
  {
    return bindData;
  }
  
  /**
   * This method will add a data type to the outputBindTypes String List
   * @param type A data type that corresponds to an oracle data type
   */
  public void addOutputBindTypes(Integer type)
  {
    outputBindTypes.add(type);
  }

  /**
   * This method will add a data type to the outputBindTypes String List
   * @param type A data type that corresponds to an oracle data type
   */
  public void addOutputBindTypes(int type)
  {
    outputBindTypes.add(type);
  }
  
  /**
   * This method will add a list of data to the outputBindTypes String List
   * @param types As list of data types that correspond to an oracle 
   * data type
   */
  public void addOutputBindTypes(List<Integer> types)
  {
    outputBindTypes.addAll(types);
  }
  
  /**
   * This method will set the list of output bind types
   * @param bindTypes A list of strings that represent the data types
   * associated with the output data in this query
   */
  public void setOutputBindTypes(List<Integer> bindTypes)
  {
    // The reference is stored as is, and addOutputBindTypes changes the caller's list.
    this.outputBindTypes = bindTypes;
  }  
  
  /**
   * This method will return the outputBindTypes list
   * @return outputBindTypes A list of strings that represent the 
   * data types associated with the output data in this query
   */
  public List<Integer> getOutputBindTypes()
  {
    return outputBindTypes;
  }

  /**
   * The getter for the sql string to be executed
   * @return statement sql string to be executed
   */
  public String getStatement()
  {
    return statement;
  }

  /**
   * The setter for the sql string to be executed
   * @param statement sql string to be executed
   */
  public void setStatement(String statement)
  {
    this.statement = statement;
  }
  
  /**
   * This method will return a callable statement version of the 
   * statement from this SqlQuery.  If the user needs to set an in
   * parameter that couldn't be set with 
   * {@link #bindParameters(PreparedStatement)} they can do it before 
   * returning the prepared statement. 
   * @param con An oracle connection object
   * @return ps A callable statement created with a connection to an
   * oracle database
   * @throws SQLException if a callable statement can't be created from 
   * the sql query string
   */
  public CallableStatement generateCallableStatement(Connection con) throws SQLException
  {
    // Use this for queries with isProcedure set, because bindParameters casts to CallableStatement
    // to register outputs.
    return con.prepareCall(statement);
  }

  /**
   * This method will return a prepared statement version of the 
   * statement from this SqlQuery.  If the user needs to set an in
   * parameter that couldn't be set with 
   * {@link #bindParameters(PreparedStatement)} they can do it before 
   * returning the prepared statement. 
   * @param con An oracle connection object
   * @return ps A prepared statement created with a connection to an
   * oracle database
   * @throws SQLException if a prepared statement can't be created from 
   * the sql query string
   */
  public PreparedStatement generatePreparedStatement(Connection con) throws SQLException
  {
    return con.prepareStatement(statement);
  }

  /**
   * @param isProcedure the isProcedure to set
   */
  public void setIsProcedure(boolean isProcedure)
  {
    this.isProcedure = isProcedure;
  }

  /**
   * @return the isProcedure
   */
  public boolean isProcedure()
  {
    return isProcedure;
  }  
  
  /*************************************************************
   * PreparedStatement Methods. These methods will prepare a 
   * statement to be executed using this SqlQuery's bindTypes
   * list of data types (returning a CallableStatement if necessary). 
   * They will also execute a statement or a query.
   ************************************************************/
  /**
   * This method will take a prepared statement and bind its parameters
   * using the bind types from this SqlQuery and the bind data from a
   * Seed Row's content (if the bind value is empty it will be made NULL).
   * Output parameters are registered as well for stored procedures.
   * @param ps The unbound prepared statement
   * @throws SeedDataException if an unexpected data type is encountered
   */
  public void bindParameters(PreparedStatement ps) 
  throws SeedDataException, SQLException
  {
    // The CLOB branch casts to OraclePreparedStatement, so statements binding CLOB values must
    // come from an Oracle JDBC connection. Clearing first lets one statement be reused across
    // rows.
    try
    {
      // Clear any previously bound parameters
      ps.clearParameters();
      ListIterator<Object> lit = bindData.listIterator();
      while(lit.hasNext())
      {
        // JDBC parameter indices start at 1. nextIndex is read before next(), so it names the
        // element about to be returned.
        int ni = lit.nextIndex() + 1;
        Object colData = lit.next();
        // bindTypes runs parallel to bindData: entry i of each describes placeholder i + 1. A
        // shorter bindTypes throws IndexOutOfBoundsException, and a null type fails when unboxed
        // in the comparisons below.
        Integer colType = bindTypes.get(lit.previousIndex());
        // Null and empty text both bind as SQL NULL of the declared type. This check comes before
        // the type dispatch, so it applies to every type.
        if(colData == null || "".equals(colData.toString()))
        {
          ps.setNull(ni, colType);
        }
        // varchar or char needs to set string
        else if(colType == Types.VARCHAR || colType == Types.CHAR)
        {
          ps.setString(ni, colData.toString());
        }
        // numbers need to be set as double
        else if(colType == Types.NUMERIC)
        {
          // For example, "12" binds as 12.0. Non-numeric text throws NumberFormatException, which
          // is unchecked and passes through the catch below.
          ps.setDouble(ni, Double.parseDouble(colData.toString()));
        }
        // dates are parsed from their string form, either as a timestamp or as a plain date
        else if(colType == Types.DATE || colType == Types.TIMESTAMP || colType == Types.TIME)
        {
          // DATE, TIMESTAMP and TIME share this path. The text's shape, not colType, picks
          // setTimestamp or setDate.
          Matcher m = this.timestampFormat.matcher(colData.toString());
          if(m.matches())
          {
            Timestamp ts = null;
            try
            {
              ts = Timestamp.valueOf(colData.toString());
            }
            catch (IllegalArgumentException e)
            {
              throw new SeedDataException(e);
            }
            if(ts != null)
            {
              ps.setTimestamp(ni, ts);
            }
            else
            {
              throw new SeedDataException("Encountered unexpected date: " + colData);
            }
          }
          else
          {
            // SimpleDateFormat is lenient by default, and parse(String) only needs a leading
            // match. So "2010-03-05" and "2010-03-05T00" both give 5 March 2010. A new instance
            // per value keeps its mutable state from being shared.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try
            {
              date = format.parse(colData.toString());
            }
            catch (ParseException e)
            {
              throw new SeedDataException(e);
            }        
            if(date != null)
            {
              // The conversion goes through epoch milliseconds, so the bound date is midnight in
              // the default time zone.
              ps.setDate(ni, new java.sql.Date(date.getTime()));
            }
            else
            {
              throw new SeedDataException("Encountered unexpected date: " + colData);
            }
          }
        }
        // blobs and long binary data are bound as a binary stream
        // TODO make this into it's own method, getting complicated...
        else if(colType == Types.BLOB || colType == Types.LONGVARBINARY)
        {
          // These types need the value to be a byte[]; anything else fails with
          // ClassCastException. The whole array is streamed with its exact length.
          ps.setBinaryStream(ni, new ByteArrayInputStream((byte[])colData), ((byte[])colData).length);
        }
        else if(colType == Types.CLOB)
        {
          ((OraclePreparedStatement)ps).setStringForClob(ni, colData.toString());  // Clobs store values differently, must be explicitly set
        }
        else
        {
          throw new SeedDataException("Encountered unhandled data type " + colType + " in query " + statement);
        }
      }
    }
    catch(SQLException sqe)
    {
      // Only SQLExceptions are logged here, with the full query dump. SeedDataException and
      // unchecked parse failures propagate unlogged. The original exception is rethrown so its
      // error code reaches callers.
      logger.error("SqlException while binding parameters for SqlQuery: \n" + toString());
      throw sqe;
    }
    
    // Register the output parameters
    if(isProcedure)
    {
      // Registration runs after the inputs are bound and outside the try above. A procedure query
      // must be prepared with generateCallableStatement, since a plain PreparedStatement fails
      // this cast with ClassCastException.
      registerOutParameters((CallableStatement) ps);
    }
  }
  /**
   * Register the out parameters with the CallableStatement.  This
   * only needs to be done for stored procedures
   * @param cs CallableStatement to receive defined out parameter data
   * @throws SQLException if the outputBindTypes can't be registered to
   * the specified CallableStatement
   */
  private void registerOutParameters(CallableStatement cs)
  throws SQLException
  {
    try
    {
    ListIterator<Integer> oit = outputBindTypes.listIterator();
    while(oit.hasNext())
    {
      // Jumps to the next output parameter, accounting for all the input ones
      int ni = bindTypes.size() + oit.nextIndex() + 1;
      Integer colType = oit.next();
      // All the types are definable by the enumerated value
      cs.registerOutParameter(ni, colType);
    }
    }
    catch(SQLException sqe)
    {
      logger.error("SqlException while registering out parameters for SqlQuery: \n" + toString());
      throw sqe;
    }
  }
  

  /**
   * This method takes a prepared statement and executes it
   * @param ps The statement to execute
   * @throws SQLException An SQLException.
   */
  public void execute(PreparedStatement ps)
  throws SQLException
  {
    ps.execute();
  }

  /**
   * This method takes a prepared statement and executes it as a query
   * @param ps The statement to execute
   * @return rs The result set selected from the database
   * @throws SQLException An SQLException.
   */
  public ResultSet executeQuery(PreparedStatement ps)
  throws SQLException
  {
    try
    {
      return ps.executeQuery();
    }
    catch(SQLException sqe)
    {
      // Special handling for table not existing
      String errorMesage = "SqlException while executing SqlQuery: \n" + toString();
      // 942 is Oracle's "table or view does not exist" code. It becomes a TableMissingException
      // without logging, so callers can handle a missing table on its own; any other error is
      // logged and rethrown unchanged.
      if(sqe.getErrorCode() == 942)
      {
        throw new TableMissingException(errorMesage, sqe);        
      }
      logger.error(errorMesage);
      throw sqe;
    }
  }

  /**
   * This method takes a prepared statement and retrieves the values from it as an Object.
   * This method must only be called after the prepared statement has been executed.
   * @param cs The Prepared after it has been executed.  It is a CallableStatement because
   * output data must be located based on a static param location and not a relative column.
   * @return outputData List of all output data returned from the statement into this SqlQuery
   * object.
   * @throws SQLException thrown if output bining types mismatch database returned values.
   */
  public List<Object> retrieveResults(CallableStatement cs)
  throws SQLException
  {
    List<Object> outputData = new ArrayList<Object>();
    ListIterator<Integer> oit = outputBindTypes.listIterator();
    try
    {
    while(oit.hasNext())
    {
      // Jumps to the next output parameter, accounting for all the input ones
      int ni = bindTypes.size() + oit.nextIndex() + 1;
      // next() only advances here, because getObject chooses the Java type itself.
      oit.next();
      // Results must be read after execution. The list follows outputBindTypes order.
      outputData.add(cs.getObject(ni));
    }
    }
    catch(SQLException sqe)
    {
      logger.error("SqlException while retrieving results for SqlQuery: \n" + toString());
      throw sqe;
    } 
    return outputData;
  }

  /**
   * This works like retrieveResults, but wraps each output in a DataType chosen by its registered
   * type. An output type that getResultsFromDb does not handle raises SeedDataException.
   */
  public DataType[] retrieveDataTypeResults(CallableStatement cs)
  throws SeedDataException, SQLException, IOException
  {
    DataType[] outputData = new DataType[outputBindTypes.size()];
    ListIterator<Integer> oit = outputBindTypes.listIterator();
    try
    {
      while(oit.hasNext())
      {
        // Jumps to the next output parameter, accounting for all the input ones
        int ni = bindTypes.size() + oit.nextIndex() + 1;
        int type = oit.next();
        // After next(), previousIndex is the position used for ni, so array slot i holds output i.
        outputData[oit.previousIndex()] = getResultsFromDb(type, cs, ni);
      }
    }
    catch(SQLException sqe)
    {
      logger.error("SqlException while retrieving string results for SqlQuery: \n" + toString());
      throw sqe;
    }
    return outputData;
  }
  
  /*************************************************************
   * Static factory methods designed to give back the actual 
   * SqlQuery.
   ************************************************************/
  /**
   * This method allows a user to simply send in a table and get back a fully bound results
   * for calling that tables create procedure.
   * @param data The row from the CSV file
   * @param table The table representation of an oracle table.
   * @return sql A SqlQuery class that represents a stored procedure generated from the 
   * table create procedure and the bound data from the row.
   * @throws SeedDataException 
   */
  public static SqlQuery generateTableCreateProcedure(Row data, Table table) 
  throws SeedDataException
  {
    return getBindedSqlQuery(data, table, table.getCreationProcedure());
  }
  
  /**
   * This method allows a user to simply send in a table and get back a fully bound results
   * for calling that tables delete procedure.
   * @param data The row from the CSV file
   * @param table The table representation of an oracle table.
   * @return sql A SqlQuery class that represents a stored procedure generated from the 
   * table delete procedure and the bound data from the row.
   * @throws SeedDataException 
   */
  public static SqlQuery generateTableDeleteProcedure(Row data, Table table) 
  throws SeedDataException
  {
    return getBindedSqlQuery(data, table, table.getDeletionProcedure());
  }

  /**
   * This method takes a table object and a stored procedure string, and appends
   * to a call to that stored procedure with the bound data from the row.
   * @param data The row from the CSV file
   * @param table The table representation of an oracle table.
   * @param procedure The procedure string to call
   * @return sql A SqlQuery class that represents a stored procedure generated from the 
   * given procedure and the bound data from the row.
   */
  private static SqlQuery getBindedSqlQuery(Row data, Table table, String procedure)
  {
    // This builds an anonymous PL/SQL block. For example, procedure pkg.add_row with two bound
    // columns gives "begin pkg.add_row(?, ?); end;".
    StringBuffer proc = new StringBuffer("begin ").append(procedure).append("(");
    SqlQuery sql = new SqlQuery();
    sql.setIsProcedure(true);
    // The buffer returned by appendColumns has its final ", " removed, so the call is closed only
    // after it returns.
    proc = appendColumns(proc, table, sql, data);
    proc.append("); end;");
    sql.setStatement(proc.toString());
    return sql;
  }
  
  /**
   * This method creates a SQL query that will call the Verification function for a specific
   * table.  The function will return an integer that is returned to the calling object.
   * @param data Data with all fields necessary to execute this method.
   * @param table Table containing the metadata captured from the database about the table
   * @return sql StoredProcedure caller for the verification function
   * @throws SeedDataException If an unknown data type is encountered by the humble query
   */
  public static SqlQuery generateTableVerifyFunction(Row data, Table table)
  throws SeedDataException
  {
    SqlQuery sql = new SqlQuery();
    sql.setIsProcedure(true);
    
    // The function result is copied to the single output placeholder after all inputs. With two
    // bound columns the text is "declare l_status number; begin begin l_status := f(?, ?); end; ?
    // := l_status; end;", and the status is parameter 3.
    StringBuffer proc = new StringBuffer("declare l_status number; ");
    proc.append("begin begin l_status := ");
    proc.append(table.getVerificationFunction()).append("(");
    proc = appendColumns(proc, table, sql, data);
    proc.append("); end; ? := l_status; ");
    proc.append("end;");
    sql.setStatement(proc.toString());
    // NUMERIC makes retrieveDataTypeResults use getDouble and wasNull, so a NULL status returns
    // NullType.
    sql.addOutputBindTypes(Types.NUMERIC);
    return sql;
  }
  
  /**
   * This method generates a list of columns from an ordered list of 
   * columns in a table.
   * @param proc sql query beginning that will be added to
   * @param table table containing metadata about the columns
   * @param sql Sql Query that will be updated about what columns 
   * are needed
   * @param data Data containing all the data for this query.  Set 
   * data is supposed to be generated properly prior to this point.
   * @return proc - a complete list of columns suitable for a 
   * sql query.
   */
  protected static StringBuffer appendColumns(StringBuffer proc, Table table,
                                              SqlQuery sql, 
                                              Row data)
  {
    // Placeholders, bind data and bind types are appended together, so position i of each refers
    // to the same column. A derived column expands to one placeholder per referenced column,
    // pairing generateExpandedName with getOrderedRefColumns by position, so the name list must be
    // at least as long. Source code and generated columns get no placeholder. The final trim
    // always removes two characters, so at least one placeholder is expected.
    Iterator<ColumnStructure> iter = table.getOrderedColumns().iterator();
    while(iter.hasNext())
    {
      ColumnStructure cs = iter.next();
      if(cs.isDerived())
      {
        // Have to pull out a list from the derived column
        List<ColumnStructure> refCols = ((DerivedColumn)cs).getOrderedRefColumns();
        List<String> refNames = 
          ((DerivedColumn)cs).generateExpandedName();
        Iterator<String> refIt = refNames.iterator();
        Iterator<ColumnStructure> iterator = refCols.iterator();
        while(iterator.hasNext())
        {
          String name = refIt.next();
          ColumnStructure refColumn = iterator.next();
          proc.append("?, ");
          sql.addBindData(data.getData(name));
          sql.addBindTypes(refColumn.getSqlType());
        }
      }
      else if(!cs.isSourceCode() && !cs.isGenerated())
      {
        proc.append("?, ");
        sql.addBindData(data.getData(cs.getName()));
        sql.addBindTypes(cs.getSqlType());
      }
    }
    // Need to remove the last ", " characters
    return proc.replace(proc.length() - 2, proc.length(), "");
  }
  
  /**
   * This method generates a stored procedure call for the column create procedures.
   * @param data Row data for the given column
   * @param col Column that will have it's create script generated
   * @return sql StoredProcedure caller for the given column
   * @throws SeedDataException If an unknown data type is encountered by the humble query
   */
  public static SqlQuery generateColumnCreateProcedure(Row data, SourceCodeColumn col)
  throws SeedDataException
  {
    StringBuffer proc = new StringBuffer("begin ").append(col.getCreationProcedure()).append("( ? ); end;");
    SqlQuery sql = new SqlQuery();
    sql.setIsProcedure(true);
    sql.addBindData(data.getData(col.getName()));
    sql.addBindTypes(col.getSqlType());
    sql.setStatement(proc.toString());
    return sql;
  }
  
  /**
   * This method generates a stored procedure call for storing a moduleName/tableMap
   * entry in the database.
   * @param moduleName String containing the name of the module
   * @param moduleTableMap String containing the table map of the module
   * @return sql StoredProcedure caller for storing the module table map
   * @throws SeedDataException If an unknown data type is encountered by the humble query
   */
  public static SqlQuery generateStoreModuleMapProcedure(String moduleName, 
                                                         String moduleTableMap)
  throws SeedDataException
  {
    // The table map goes in as CLOB, which bindParameters sets through setStringForClob.
    StringBuffer proc = new StringBuffer("begin mv_module_util.SetModuleTableMap ( ?, ? ); end;");
    SqlQuery sql = new SqlQuery();
    sql.setIsProcedure(true);
    sql.addBindData(moduleName);
    sql.addBindTypes(Types.VARCHAR);
    sql.addBindData(moduleTableMap);
    sql.addBindTypes(Types.CLOB);    
    sql.setStatement(proc.toString());
    return sql;
  }
  
  /**
   * This method generates a stored procedure call for retrieving the table map
   * of a module from the database.
   * @param moduleName String containing the name of the module
   * @return sql StoredProcedure caller for retrieving the module table map
   * @throws SeedDataException If an unknown data type is encountered by the humble query
   */
  public static SqlQuery generateGetModuleMapProcedure(String moduleName)
  throws SeedDataException
  {
    StringBuffer proc = new StringBuffer("begin mv_module_util.GetModuleTableMap ( ?, ? ); end;");
    SqlQuery sql = new SqlQuery();
    sql.setIsProcedure(true);
    sql.addBindData(moduleName);
    sql.addBindTypes(Types.VARCHAR);
    // With one input, this CLOB output is parameter 2.
    sql.addOutputBindTypes(Types.CLOB);    
    sql.setStatement(proc.toString());
    return sql;
  }
  
  /**
   * This method generates a stored procedure call for retrieving the full table
   * map from the database.
   * @return sql StoredProcedure caller for retrieving the full table map
   * @throws SeedDataException If an unknown data type is encountered by the humble query
   */
  public static SqlQuery generateGetTableMapProcedure()
  throws SeedDataException
  {
    // There are no inputs, so the only output is parameter 1.
    StringBuffer proc = new StringBuffer("begin mv_module_util.GetFullTableMap ( ? ); end;");
    SqlQuery sql = new SqlQuery();
    sql.setIsProcedure(true);
    sql.addOutputBindTypes(Types.CLOB);    
    sql.setStatement(proc.toString());
    return sql;
  }

  /**
   * This method generates a result set query to load information from
   * the database.  This query is used for extracting existing data to a 
   * CSV file, and it will filter on a module name.
   * @param moduleName Module name to filter results on
   * @param table Table containing the metadata captured from the database about the table
   * @return query Select queryy for the verification task
   */
  public static SqlQuery generateLoadTableQueryForExtract(String moduleName, Table table)
  throws SeedDataException
  {
    // Extraction lists columns alphabetically and filters by module. The plain load keeps table
    // order and has no bind values.
    return generateLoadTableQuery(moduleName, table, true);
  }
  
  /**
   * This method generates a result set query to load information from
   * the database without filtering on a module name.
   * @param table Table containing the metadata captured from the database about the table
   * @return query Select query for the verification task
   */
  public static SqlQuery generateLoadTableQuery(Table table)
  throws SeedDataException
  {
    return generateLoadTableQuery(null, table, false);
  }

  /**
   * This method generates a result set query to load information from
   * the database.  This query is used for the normal procedure to 
   * verify whether a given row exists in the database.
   * @param moduleName Module name to filter results on
   * @param table Table containing the metadata captured from the database about the table
   * @return query Select queryy for the verification task
   */
  private static SqlQuery generateLoadTableQuery(String moduleName, Table table, 
                                                boolean isExtract)
  {
    SqlQuery query = new SqlQuery();
    StringBuffer sb = new StringBuffer("");
    sb.append("select ");
    
    // First let's get the defined input columns
    Iterator<ColumnStructure> it;
    boolean isFirst = true;
    if(isExtract)
      it = table.getalphabeticallyOrderedColumns().iterator();
    else
      it = table.getOrderedColumns().iterator();
    while(it.hasNext())
    {
      ColumnStructure col = it.next();
      // Don't attempt to load generated columns from the database
      if(col.isGenerated()) continue;
      // Columns are joined by the configured CSV delimiter plus a space. Generated columns are
      // skipped before isFirst changes, so no separator comes before the first selected column.
      if(!isFirst) sb.append(SeedTaskManager.getCsvDelimeter()).append(" ");
      
      // Sql select columns might need wrapping, so the column supplies its own select name
      sb.append(col.generateSqlSelectName());
      isFirst = false;
    }
    
    // Finish the query
    sb.append(" from ").append(table.getName());
    
    // This will have to be filtered by modulename for extraction
    if(isExtract)
    {
      // This is the only bind value of a load query, at parameter 1.
      sb.append(" where module_name = ?");
      query.addBindData(moduleName);
      query.addBindTypes(Types.VARCHAR);
    }
    
    query.setStatement(sb.toString());
    return query;
  }
  
  /**
   * This method generates an insert statement.  It will self order
   * the columns itself.
   * @param moduleName String name of the module to which this data 
   * belongs.
   * TODO: Should make the SqlQuery class self expandable, if the 
   * generateSqlInsertQuery call returns any type of SqlQuery 
   * instance, then it needs to be able to add that sql and insert 
   * its data as well.
   * @param data Data Map row to load for this query
   * @param table Table containing the metadata captured from the database about the table
   * @return query SqlQuery used for inserting the row
   */
  public static SqlQuery generateInsertRowQuery(String moduleName, Row data, Table table)
  throws SeedDataException
  {
    SqlQuery query = new SqlQuery();
    StringBuffer sb = new StringBuffer("");
    StringBuffer sbVal = new StringBuffer("");
    sb.append("insert into ").append(table.getName()).append(" (");
    
    // First let's get the defined input columns
    Iterator<ColumnStructure> it;
    it = table.getOrderedColumns().iterator();
    while(it.hasNext())
    {
      ColumnStructure col = it.next();
      // Source code columns are not inserted
      if(col.isSourceCode()) continue;
        
      // Only source code columns are left out. Generated and derived columns still appear in the
      // column list, with their value expression at the same position.
      sb.append(col.generateSqlInsertName());

      // Check for derived columns
      if(col.isDerived())
      {
        // A derived value is its own subquery in parentheses. Its placeholders sit here in the
        // values list, so its bind values and types are appended now to keep positions aligned.
        SqlQuery derivedCol = col.generateSqlInsertQuery(data);
        // Need to append the actual insert query
        sbVal.append("(").append(derivedCol.getStatement()).append(")");
        // If there are any data values, we need to bind them
        List<Object> objList = derivedCol.getBindData();
        for (Object object : objList)
        {
          // Values are stored as strings, and bindParameters converts them back by their matching
          // type. Derived bind values must be non-null, or toString throws.
          query.addBindData(object.toString());
        }
        query.addBindTypes(derivedCol.getBindTypes());
      }
      else if(col.isGenerated())
      {
        // A generated value is written into the SQL text instead of bound, so it adds nothing to
        // the bind lists.
        sbVal.append("(").append(col.generateSqlInsertValue(data).toString()).append(")");
      }
      else
      {
        sbVal.append("?");
        query.addBindData(col.generateSqlInsertValue(data));
        query.addBindTypes(col.getSqlType());
      }
      // This will add the comma between columns if necessary
      if(it.hasNext()) 
      {
        sb.append(", ");
        sbVal.append(", ");
      }
    }
    
    // If the last columns were skipped, a trailing comma and space remain
    // and need to be trimmed off.
    if(sb.toString().endsWith(", "))
    {
      // For example, with columns A, B, C where C is source code, a separator is added after B
      // because C follows. That gives "A, B, " and "?, ?, ". Both buffers always get separators
      // together, so both are trimmed by two.
      sb.replace(sb.length() - 2, sb.length(), "");
      sbVal.replace(sbVal.length() - 2, sbVal.length(), "");
    }
    
    // Finish the query
    sb.append(") values (").append(sbVal).append(")");
    query.setStatement(sb.toString());
    
    return query;
  }

  /**
   * This method will generated a DeleteRowQuery to remove the current row from the database 
   * if it is to be delted.  It uses table.getUniqueKeyNames() to locate the necessary columns.
   * @param moduleName String name of the module to which this data belongs
   * @param data Data map containing the data from the csv file to be loaded
   * @param table Table containing the metadata captured from the database about the table
   * @return query Delete Row Query
   * @throws SeedDataException Thrown if an error with the seed data is encountered, e.g. bad config.
   */
  public static SqlQuery generateDeleteRowQuery(String moduleName, Row data, Table table)
  throws SeedDataException
  {
    SqlQuery query = new SqlQuery();
    StringBuffer sb = new StringBuffer("");
    sb.append("delete from ").append(table.getName()).append(" where ");
    Iterator<String> it = table.getUniqueKeyNames().iterator();
    while(it.hasNext())
    {
      // Key names must resolve through getColumn. The name is appended before the generated check,
      // but the exception discards the partial statement.
      ColumnStructure col = table.getColumn(it.next());
      
      sb.append(col.generateSqlDeleteName());
      
      // Generated columns may not be part of the unique key
      if(col.isGenerated())
      {
        throw new SeedDataException("Generated column " + col.getName() + " in table " + table.getName() + " cannot be part of unique key!");
      }
      // Derived columns need to add some data
      else if(col.isDerived())
      {
          SqlQuery derivedCol = col.generateSqlDeleteQuery(data);
          // Both sides get 'x' appended because Oracle treats NULL as an empty string when
          // concatenating. A NULL key on both sides then compares as 'x' = 'x' and matches, while
          // a value such as 'AB' compares as 'ABx' = 'ABx'.
          sb.append(" || 'x' = (").append(derivedCol.getStatement()).append(") || 'x'");
          // If there are any data values, we need to bind them
          List<Object> objList = derivedCol.getBindData();
          for (Object object : objList)
          {
            query.addBindData(object.toString());
          }
          query.addBindTypes(derivedCol.getBindTypes());
      }
      else
      {
        Object s = col.generateSqlInsertValue(data);
        // A blank key becomes "is null" with no placeholder and no bind entry, so the lists stay
        // aligned. For example, key (A, B) with B blank gives "where A = ? and B is null" with one
        // bind.
        if(s == null || s.toString().equals(""))
        {
          sb.append(" is null");
          // TODO: Throw error here????
        }
        else
        {
          sb.append(" = ?");
          query.addBindData(s);
          query.addBindTypes(col.getSqlType());
        }
      }

      // This will add the "and" between columns if necessary
      if(it.hasNext()) 
      {
        sb.append(" and ");
      }
    }
    
    query.setStatement(sb.toString());
    return query;
  }
  
  /**
   * This method generates an update statement.  It will self order
   * the columns itself.
   * @param moduleName String name of the module to which this data 
   * belongs.
   * TODO: Should make the SqlQuery class self expandable, if the 
   * generateSqlUpdateQuery call returns any type of SqlQuery 
   * instance, then it needs to be able to add that sql and update 
   * its data as well.
   * @param data Data Map row to load for this query
   * @param table Table containing the metadata captured from the database about the table
   * @return query SqlQuery used for updating the row
   */
  public static SqlQuery generateUpdateRowQuery(String moduleName, Row data, Table table)
  throws SeedDataException
  {
    SqlQuery query = new SqlQuery();
    StringBuffer sb = new StringBuffer("");
    int columnsUpdated = 0;
    
    // Start constructing the query.  First we'll generate a list of update columns
    // to construct the list of edits.
    sb.append("update ").append(table.getName()).append(" set ");
    
    // First let's get the defined input columns
    Iterator<ColumnStructure> itA;
    itA = table.getOrderedColumns().iterator();
    while(itA.hasNext())
    {
      ColumnStructure col = itA.next();
      
      // We'll skip source code columns
      if(col.isSourceCode() || col.isGenerated()    // We don't update source code or generated columns
            || col.isInUniqueKey())   // we don't update columns part of the unique key
      {
        continue;
      }
        
      // Source code, generated and unique-key columns stay out of the set list. Key columns appear
      // only in the where clause.
      sb.append(col.generateSqlUpdateName()).append(" = ");
      columnsUpdated++;

      // Check for derived columns
      if(col.isDerived())
      {
        SqlQuery derivedCol = col.generateSqlUpdateQuery(data);
        // Need to append the actual update query
        sb.append("(").append(derivedCol.getStatement()).append(")");
        // If there are any data values, we need to bind them
        List<Object> objList = derivedCol.getBindData();
        for (Object object : objList)
        {
          query.addBindData(object.toString());
        }
        query.addBindTypes(derivedCol.getBindTypes());
      }
      else
      {
        sb.append("?");
        query.addBindData(col.generateSqlUpdateValue(data));
        query.addBindTypes(col.getSqlType());
      }
      
      // This will add the comma between columns if necessary
      if(itA.hasNext()) 
      {
        sb.append(", ");
      }
    }
    // If we weren't able to generate any update statements, every column is
    // either generated, source code or part of the unique key, so we'll throw an error
    if(columnsUpdated == 0)
    {
      // The trailing 1 is passed to SeedDataException with the message.
      throw new SeedDataException("Table " + table.getName() + " has no " +
          "columns to update.  All columns are either Generated, or " +
          "part of the Unique Key.  It should at least have a " +
          "MODULE_NAME column!", 1);
    }
    // If the last columns were skipped, a trailing comma and space remain
    // and need to be trimmed off.
    if(sb.toString().endsWith(", "))
    {
      // For example, with K as key and columns A then G (generated), the text reads "set A = ?, "
      // because G followed. The trailing ", " becomes a space, giving "set A = ?  where K = ?".
      // Where-clause binds are appended after the set binds, matching text order.
      sb.replace(sb.length() - 2, sb.length(), " ");
    }
    
    // Now let's append the where clause for the query using the Unique Key
    query.setStatement(appendWhereClause(sb, table, query, data));
    return query;
  }

  /**
   * This sets every column whose update name equals MODULE_NAME, ignoring case. The set value is
   * bound before the key binds that appendWhereClause adds, matching placeholder order. The value
   * is bound as text, so it must be non-null.
   */
  public static SqlQuery generateUpdateModuleNameQuery(Row data, Table table)
  throws SeedDataException
  {
    SqlQuery query = new SqlQuery();
    StringBuffer sb = new StringBuffer("");
    sb.append("update ").append(table.getName()).append(" set ");
    
    // First let's get the defined input columns
    Iterator<ColumnStructure> itA;
    itA = table.getOrderedColumns().iterator();
    while(itA.hasNext())
    {
      ColumnStructure col = itA.next();
      if(col.generateSqlUpdateName().equalsIgnoreCase("MODULE_NAME"))
      {
        sb.append(col.generateSqlUpdateName()).append(" = ?");
        query.addBindData(col.generateSqlUpdateValue(data).toString());
        query.addBindTypes(col.getSqlType());
      }
    }
    query.setStatement(appendWhereClause(sb, table, query, data));
    return query;
  }
  
  /**
   * This method will append a where clause to a SQL update statement.  It 
   * uses table.getUniqueKeyNames() to locate the necessary columns.
   * @param sb StringBuffer containing the update statement
   * @param table Table containing the metadata captured from the database about the table
   * @param query SqlQuery containing bind data and types to be updated using the unique key information
   * @param data Data containing the Row data to be updated using the unique key information.
   * @return the complete statement
   * @throws SeedDataException Thrown if an error with the seed data is encountered, e.g. bad config.
   */
  protected static String appendWhereClause(StringBuffer sb, Table table, SqlQuery query,
      Row data)
  throws SeedDataException
  {
    // Key columns are named by their update name. Plain key values come from
    // generateSqlInsertValue and derived ones from generateSqlUpdateQuery. Binds are added after
    // any already in query, so call this once the set binds exist.
    sb.append(" where ");
    Iterator<String> itB = table.getUniqueKeyNames().iterator();
    while(itB.hasNext())
    {
      ColumnStructure col = table.getColumn(itB.next());

      sb.append(col.generateSqlUpdateName());

      // Generated columns may not be part of the unique key
      if(col.isGenerated())
      {
        throw new SeedDataException("Generated column " + col.getName() + " in table " + table.getName() + " cannot be part of unique key!");
      }
      else if(col.isDerived())
      {
        // If a key constraint is a derived column -- it shouldn't be, just generate the update
        // value based on the new data
        SqlQuery derivedCol = col.generateSqlUpdateQuery(data);
        // The same 'x' concatenation as in the delete query lets a NULL derived key match a NULL
        // subquery result.
        sb.append(" || 'x' = (").append(derivedCol.getStatement()).append(") || 'x'");
        // If there are any data values, we need to bind them
        List<Object> objList = derivedCol.getBindData();
        for (Object object : objList)
        {
          query.addBindData(object.toString());
        }
        query.addBindTypes(derivedCol.getBindTypes());
      }
      else
      {
        Object s = col.generateSqlInsertValue(data);
        if(s == null || s.toString().equals(""))
        {
          sb.append(" is null");
          // TODO: this should probably throw an error because we don't want blank keys
        }
        else
        {
          sb.append(" = ?");
          query.addBindData(s);
          query.addBindTypes(col.getSqlType());
        }
      }

      // This will add the "and" between columns if necessary
      if(itB.hasNext()) 
      {
        sb.append(" and ");
      }
    }
    return sb.toString();
  }

  /**
   * This method generates a stored procedure call that retrieves the
   * package version of the schema.
   * @return sql StoredProcedure caller for the schema version
   * @throws SeedDataException If an unknown data type is encountered by the humble query
   */
  public static SqlQuery generateGetSchemaVersionProcdure()
  throws SeedDataException
  {
    // Five outputs become parameters 1 to 5, with no inputs. Retrieval keeps this order: name,
    // populated, major, minor, patch.
    StringBuffer proc = new StringBuffer("begin mv_version.GetPackageVersion ( ?, ?, ?, ?, ? ); end;");
    SqlQuery sql = new SqlQuery();
    sql.setIsProcedure(true);
    
    sql.addOutputBindTypes(Types.VARCHAR);  // Component Name
    sql.addOutputBindTypes(Types.NUMERIC);  // Populated Version
    sql.addOutputBindTypes(Types.NUMERIC);  // Major Version 
    sql.addOutputBindTypes(Types.NUMERIC);  // Minor Version
    sql.addOutputBindTypes(Types.NUMERIC);  // Patch Version
    sql.setStatement(proc.toString());
    return sql;
  }

  /*************************************************************
   * Other Methods.
   ************************************************************/
  /**
   * This is an overridden to string method to help with debugging
   * @return text Text to present what this SqlQuery contains.
   */
  public String toString()
  {
    // The dump includes bind values and is what the error logs above print.
    StringBuffer sb = new StringBuffer("\n");
    sb.append("  Is Stored Procedure: ").append(isProcedure).append("\n");
    sb.append("  Statement: ").append(statement).append("\n");
    sb.append("  IN Bind Data: ").append(bindData.toString()).append("\n");
    sb.append("  IN Bind Types: ").append(bindTypes.toString()).append("\n");
    sb.append("  OUT Bind Types: ").append(outputBindTypes.toString()).append("\n");
    return sb.toString();
  }

  /**
   * This method retrieves the value of the output parameter being returned
   * @return the outputParameter
   */
  public int getOutputParameter()
  {
    return outputParameter;
  }

  /**
   * This method allows the caller to set the value of the output parameter being returned
   * @param outputParameter the outputParameter to set
   */
  public void setOutputParameter(int outputParameter)
  {
    this.outputParameter = outputParameter;
  }
  
  /**
   * This method is designed to return the result set column data
   * from the results of this query as a data type class.
   * @param type oracle data type integer to be constructed
   * @param o ResultSet or CallableStatement returned from the database call
   * @param index Column or parameter number from which to retrieve data
   * @return data Object built from the specified data type integer
   * @throws SQLException 
   * @throws SeedDataException 
   */
  protected DataType getResultsFromDb(int type, Object o, int index)
  throws SQLException, SeedDataException
  {
    // index is a 1-based column number for a ResultSet or a parameter number for a
    // CallableStatement. Types outside the cases below raise SeedDataException with
    // UNEXPECTED_DATA_TYPE_ID.
    ResultSet rs = null;
    CallableStatement cs = null;
    boolean isResultSet = true;
    
    // Determine whether the user has sent an oracle ResultSet, or a CallableStatement
    if(o instanceof CallableStatement)
    {
      cs = (CallableStatement) o;
      isResultSet = false;
    }
    else if(o instanceof ResultSet)
    {
      rs = (ResultSet) o;
    }
    else
    {
      throw new SeedDataException("Expected to receive either CallableStatement or ResultSet but "
          + "was passed " + o.getClass(), SeedDataException.INVALID_PARAMETER_TYPE_ID);
    }
    
    DataType data;
    switch(type)
    {
      case Types.CHAR:
      case Types.VARCHAR:
        // The other getters return null for SQL NULL, and that null is passed to the wrapper
        // unchanged.
        String result = isResultSet ? rs.getString(index) : cs.getString(index);
        data = new VarCharType(result, "UTF-8");
        break;
      // Number data casts directly to a Double
      case Types.NUMERIC:
        // getDouble returns 0 for SQL NULL, so wasNull on the same source tells NULL (NullType)
        // apart from a real 0.0.
        double dResult = isResultSet ? rs.getDouble(index) : cs.getDouble(index);
        if((isResultSet && rs.wasNull()) || (!isResultSet && cs.wasNull()))
        {
          data = new NullType();
        }
        else
        {
          data = new DoubleType(dResult);
        }
        break;
      case Types.LONGVARBINARY:
      {
        byte[] bResult = isResultSet ? rs.getBytes(index) : cs.getBytes(index);
        data = new LongVarBinaryType(bResult);
        break;
      }
      case Types.DATE:
      case Types.TIMESTAMP:
      case Types.TIME:
      {
        Timestamp timeResult = isResultSet ? rs.getTimestamp(index) : cs.getTimestamp(index);
        data = new TimeStampType(timeResult);
        break;
      }
      // Clobs are stored as Strings of Oracle Clob Data type 
      case Types.CLOB:
        Clob clob = isResultSet ? rs.getClob(index) : cs.getClob(index);
        data = new ClobType(clob);
        break;
      // Blobs are stored as list data of binary data
      case Types.BLOB:
        byte[] blResult = isResultSet ? rs.getBytes(index) : cs.getBytes(index);
        data = new BlobType(blResult);
        break;
      default:
        throw new SeedDataException("An unexpected data type was encountered in the database." +
              " The data type encountered corresponds to: " + type, SeedDataException.UNEXPECTED_DATA_TYPE_ID);
    }
    return data;
  }
}
