/*
 * Generates Java source text for JDBC insert methods from table metadata read through the
 * inherited _dao. generateInsertQueryCode assembles the signature, the column list and VALUES
 * clause, then picks a key-retrieval block by INSERT_KEY and wraps it in a try/finally that closes
 * the statements and result set. The code that binds each column comes from generateSetParamCode,
 * which asks getSqlType for a java.sql.Types constant name and emits a typed setter or setNull.
 * The emitted text uses unqualified names such as ResultSet, PreparedStatement, Types, Iterator
 * and NoRecordsUpdatedException, so the file it lands in must resolve them.
 */
package com.ralnoro.finserv.creditfraud.ags.codegen;

import com.ibm.icu.util.StringTokenizer;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.TableMetadata;
import com.ralnoro.finserv.creditfraud.ags.dao.TableMetadata.ColumnMetadata;
import com.ralnoro.finserv.creditfraud.ags.service.BaseService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

abstract public class AbstractCodeGenerator extends BaseService implements Constants {
  private final static Logger log = LogManager.getLogger(AbstractCodeGenerator.class, LogManager.LogComponent.CODEGEN);


  /**
   * Chooses how a non-batch generated insert method obtains the key it returns; a null keyType, or
   * batch mode, skips key retrieval altogether.
   */
  public enum INSERT_KEY {
    RETURN_GENERATED_KEY,
    RETURN_DB2_IDENTITY_KEY,
    RETURN_DB2_SELECT_FOR_INSERT_KEY,
    RETURN_NO_KEY
  }

  /**
   * Compared case-insensitively to "db2" and "oracle", and only when sequence columns are passed,
   * so it must be set before such a call.
   */
  protected String dbEngine;

  /**
   * Non-batch form: the generated method takes a Map of column values and returns a Long.
   */
  protected String generateInsertQueryCode(String tableName, String schemaName, String methodName, List<String> sequenceCols, String identityCol, String keyCol, INSERT_KEY keyType, Connection con) throws Exception {
    return generateInsertQueryCode(tableName, schemaName, methodName, sequenceCols, identityCol, keyCol, keyType, false, con);
  }

  protected String generateInsertQueryCode(String tableName, String schemaName, String methodName, List<String> sequenceCols, String identityCol, String keyCol, INSERT_KEY keyType, boolean batchMode, Connection con)
  throws Exception {
    log.debug("Generating insert query code for " + tableName);

    // All column names, types, placeholders and setter calls below come from this metadata, keyed
    // by column name in tm.cols.
    TableMetadata tm = _dao.getTableMetadata(tableName, con);

    StringBuffer cols = new StringBuffer();
    StringBuffer params = new StringBuffer();

    StringBuffer insertMethod = new StringBuffer();
    StringBuffer insertStatement = new StringBuffer();

    // Batch mode yields a void method that binds every Map in paramList into one statement;
    // otherwise one Map is bound and a Long key or null is returned.
    if (batchMode) {
      insertMethod.append("public void " + methodName + "(List paramList, Connection con) throws Exception");
    } else {
      insertMethod.append("public Long " + methodName + "(Map params, Connection con) throws Exception");
    }

    insertMethod.append("\n" + "{" + "\n");

    // These local declarations are emitted once in the prologue, and the key and finally blocks
    // emitted later rely on them by name.
    insertMethod.append("  ").append("ResultSet rs = null;").append("\n");
    insertMethod.append("  ").append("PreparedStatement stmt = null;").append("\n");
    insertMethod.append("  ").append("PreparedStatement keyStmt = null;").append("\n");
    insertMethod.append("  ").append("Object param = null;").append("\n");

    insertMethod.append("  ").append("if(con == null)").append("\n");
    insertMethod.append("  ").append("\t").append("throw new IllegalStateException(\" A valid connection object is required\");").append("\n");

    insertMethod.append("  ").append("try").append("\n");
    insertMethod.append("  ").append("{").append("\n");

    StringBuffer values = new StringBuffer();

    values.append(" values(");

    int i = 0;

    // cms is the metadata object's own map, so the remove calls below take identity and sequence
    // columns out of it before the placeholder loop runs.
    Map<String, ColumnMetadata> cms = tm.cols;

    // The identity column is left out of the insert so the database assigns it; a name that is not
    // in the table only logs a warning and generation goes on.
    if(!StringUtil.isEmptyIgnoreSpace(identityCol))
    {
      ColumnMetadata cm = (ColumnMetadata) cms.get(identityCol);
      if(cm == null)
        log.warn("Internal code generation error: " + identityCol + " is specified as key column but is not present in " + tableName);
      else
        cms.remove(identityCol);
    }

    if (sequenceCols != null && sequenceCols.size() > 0) {
      String seqNextValTemplate = "";

      // Each sequence column gets a nextval expression in place of a ? placeholder, in the syntax
      // of the configured engine; any other engine aborts generation.
      if (dbEngine.equalsIgnoreCase("db2"))
      {
        seqNextValTemplate = (" next value for <seqName>");
      }
      else if (dbEngine.equalsIgnoreCase("oracle"))
      {
        seqNextValTemplate = (" <seqName>.NEXTVAL");
      }
      else
      {
        throw new ServiceException("Fatal code generation error" + " - Sequences are not supported on the " + dbEngine + " database.");
      }

      // The table name must split on "_" into exactly two tokens, and the second becomes the
      // sequence prefix; for example "abc_txn" gives prefix "txn", while "a_b_c" throws.
      tableName = tableName.trim().toLowerCase();
      StringTokenizer strtok = new StringTokenizer(tableName,"_");
      if(strtok.countTokens() != 2)
      throw new ServiceException("Fatal code generation error" +
      " - Expecting table name of the form <token1>_<token2> but got " + tableName);
      String tablePrefix = "";
      if(strtok.hasMoreTokens()) strtok.nextToken(); //Throw away
      if(strtok.hasMoreTokens()) tablePrefix = strtok.nextToken();

      for (Iterator iter = sequenceCols.iterator(); iter.hasNext();)
      {
         // The sequence name is tablePrefix_colPrefix_seq, taking colPrefix from the column's
         // first "_" token; with table "abc_txn" and column "rrf_id" on Oracle this appends "
         // txn_rrf_seq.NEXTVAL," and "rrf_id," to the clauses.
         String seqCol = (String) iter.next();
         strtok = new StringTokenizer(seqCol,"_");
         if(strtok.hasMoreTokens())
         {
           String colPrefix = strtok.nextToken();
           String seqName = tablePrefix+"_"+colPrefix+"_seq";
           String seqNextVal = new String(seqNextValTemplate);
           seqNextVal = seqNextVal.replaceFirst("<seqName>", seqName);
           ColumnMetadata cm = (ColumnMetadata) cms.get(seqCol);
           String dataType = cm.type;
           values.append(seqNextVal + ",");
           cols.append(seqCol + ",");
           // Removing the column stops the placeholder loop from binding it a second time.
           cms.remove(seqCol);
         }
      }
    }

    // One pass fills cols, values and params together, so the n-th column name, the n-th ? and
    // setter index n stay aligned whatever order the map iterates in.
    for (Iterator iter = cms.keySet().iterator(); iter.hasNext();)
    {
      String col = (String) iter.next();
      ColumnMetadata cm = (ColumnMetadata) cms.get(col);
      String colName = cm.name;
      String dataType = cm.type;
      // Incremented before use, so JDBC parameter indexes start at 1, and sequence columns, which
      // have no placeholder, use no index.
      i++;
      params.append(generateSetParamCode(i, colName, dataType));
      values.append(" ?" + ",");
      cols.append(colName + ",");
    }

    // Drops the trailing comma from the last bound column; with one sequence column and two bound
    // ones, values reads " values( txn_rrf_seq.NEXTVAL, ?, ? )" after the closing parenthesis is
    // added.
    if (i > 0) {
      values.setLength(values.length() - 1);
      cols.setLength(cols.length() - 1);
    }

    values.append(" )");

    //If no keytype is specified or the SQL is being generated for batch insert mode then we don't want to generate ID select code.
    if (keyType != null && !batchMode) {
      // Passes keyCol as the column-name array to prepareStatement, so the driver returns that
      // column through getGeneratedKeys, and the first column is read as a long.
      if (keyType == INSERT_KEY.RETURN_GENERATED_KEY) {
        insertStatement.append("\t").append("String[] keyCol = {\"").append(keyCol).append("\"};");
        insertStatement.append("\t").append("stmt = con.prepareStatement(\"insert into " + tableName.toLowerCase() + "(" + cols.toString() + ") " + values.toString() + "\"" + ",keyCol);");
        insertStatement.append("\n" + params + "\n");
        insertStatement.append("\t").append("int rowsUpdated = stmt.executeUpdate();").append("\n");
        insertStatement.append("\t").append("if(rowsUpdated != 1) throw new NoRecordsUpdatedException();").append("\n");
        insertStatement.append("\t").append("Long key = null; ").append("\n");
        insertStatement.append("\t").append("rs = stmt.getGeneratedKeys();").append("\n");
        insertStatement.append("\t").append("if(rs.next())").append("\n");
        insertStatement.append("\t").append("key = new Long(rs.getLong(1));").append("\n");
        insertStatement.append("\t").append("return key;").append("\n");

      } else if (keyType == INSERT_KEY.RETURN_DB2_IDENTITY_KEY) {

        // Runs the insert, then a separate query for identity_val_local() on the same connection
        // to get the identity value that insert produced.
        insertStatement.append("\t").append("stmt = con.prepareStatement(\"insert into " + tableName.toLowerCase() + "(" + cols.toString() + ") " + values.toString() + "\"" + ");");
        insertStatement.append("\n" + params + "\n");
        insertStatement.append("\t").append("int rowsUpdated = stmt.executeUpdate();").append("\n");
        insertStatement.append("\t").append("if(rowsUpdated != 1) throw new NoRecordsUpdatedException();").append("\n");
        insertStatement.append("\t").append("Long key = null; ").append("\n");
        insertStatement.append("\t").append("keyStmt = con.prepareStatement(\"select identity_val_local() from sysibm.sysdummy1\");").append("\n");
        insertStatement.append("\t").append("rs = keyStmt.executeQuery();");
        insertStatement.append("\t").append("if(rs.next())").append("\n");
        insertStatement.append("\t").append("key = new Long(rs.getLong(1));").append("\n");
        insertStatement.append("\t").append("return key;").append("\n");

      } else if (keyType == INSERT_KEY.RETURN_DB2_SELECT_FOR_INSERT_KEY) {

        // Wraps the insert in a select from final table, so a single executeQuery both inserts and
        // returns cmx_tran_id; this column is fixed here and does not come from keyCol.
        insertStatement.append("\t").append("stmt = con.prepareStatement(\"select cmx_tran_id from final table (insert into " + tableName.toLowerCase() + "(" + cols.toString() + ") " + values.toString() + " )\"" + ");");
        insertStatement.append("\n" + params + "\n");
        insertStatement.append("\t").append("rs = stmt.executeQuery();").append("\n");
        insertStatement.append("\t").append("Long key = null; ").append("\n");
        insertStatement.append("\t").append("if(rs.next())").append("\n");
        insertStatement.append("\t").append("key = new Long(rs.getLong(1));").append("\n");
        insertStatement.append("\t").append("return key;").append("\n");

      } else if (keyType == INSERT_KEY.RETURN_NO_KEY) {

        // Inserts and checks that one row changed, but returns a null key.
        insertStatement.append("\t").append("stmt = con.prepareStatement(\"insert into " + tableName.toLowerCase() + "(" + cols.toString() + ") " + values.toString() + "\"" + ");");
        insertStatement.append("\n" + params + "\n");
        insertStatement.append("\t").append("int rowsUpdated = stmt.executeUpdate();").append("\n");
        insertStatement.append("\t").append("if(rowsUpdated != 1) throw new NoRecordsUpdatedException();").append("\n");
        insertStatement.append("\t").append("Long key = null; ").append("\n");
        insertStatement.append("\t").append("return key;").append("\n");
      }
    } else {

      // Reached when keyType is null or batchMode is true; the statement is prepared once and
      // bound either once or per batch element.
      insertStatement.append("\t").append("stmt = con.prepareStatement(\"insert into " + tableName.toLowerCase() + "(" + cols.toString() + ") " + values.toString() + "\"" + ");");

      if (batchMode) {

        // Each element of paramList is cast to Map and bound under the name params, which the
        // shared setter code reads from, and then queued with addBatch.
        insertStatement.append("\n").append("for(Iterator iter = paramList.iterator(); iter.hasNext();)");
        insertStatement.append("\n").append("{");
        insertStatement.append("\n").append("\t").append("Map params = (Map)iter.next();");
        insertStatement.append("\n").append("\t").append(params).append("\n");
        insertStatement.append("\n").append("\t").append("stmt.addBatch();");
        insertStatement.append("\n").append("}");
        // The batch counts only as failed when the driver returns no count array or an empty one;
        // counts per row are not checked.
        insertStatement.append("\t").append("int[] rowsUpdated = stmt.executeBatch();").append("\n");
        insertStatement.append("\t").append("if(rowsUpdated == null || rowsUpdated.length == 0) throw new NoRecordsUpdatedException();").append("\n");


      } else {
        // With no key type the generated method still requires exactly one updated row, then
        // returns null.
        insertStatement.append("\n" + params + "\n");
        insertStatement.append("\t").append("int rowsUpdated = stmt.executeUpdate();").append("\n");
        insertStatement.append("\t").append("if(rowsUpdated != 1) throw new NoRecordsUpdatedException();").append("\n");
        insertStatement.append("\t").append("return null;").append("\n");
      }

    }

    insertMethod.append(insertStatement);
    insertMethod.append("  ").append("}").append("\n");
    insertMethod.append("  ").append("finally").append("\n");
    insertMethod.append("  ").append("{").append("\n");
    // Closes stmt, then keyStmt, then rs; each is checked for null because a failure before its
    // assignment leaves it null.
    insertMethod.append("  ").append(" if(stmt != null) stmt.close();").append("\n");
    insertMethod.append("  ").append(" if(keyStmt != null) keyStmt.close();").append("\n");
    insertMethod.append("  ").append(" if(rs != null) rs.close();").append("\n");
    insertMethod.append("  ").append("}").append("\n");
    insertMethod.append("}").append("\n");

    return insertMethod.toString();
  }

  /**
   * Records each distinct data type string passed to getSqlType, with the string as both key and
   * value.
   */
  Map<String, String> dataTypes = new HashMap<String, String>();

  /**
   * Returns the name of a java.sql.Types constant as source text. The branch order matters because
   * matching is a case-sensitive substring test: SMALLINT is tested before INTEGER, and TIMESTAMP
   * before TIME, since TIMESTAMP contains TIME. Any type string that matches nothing throws.
   */
  protected String getSqlType(String colName, String dataType)
  throws Exception {
    if (dataTypes.get(dataType) == null)
      dataTypes.put(dataType, dataType);

    String type = null;

    // This column name takes precedence over its declared type and is always bound as VARBINARY.
    if (colName.equalsIgnoreCase("rrf_rule_data"))
    {
      type = "Types.VARBINARY";
    }
    else if (dataType.indexOf("SMALLINT") != -1)
    {
      type = "Types.SMALLINT";
    }
    else if (dataType.indexOf("INTEGER") != -1)
    {
      type = "Types.INTEGER";
    }
    else if (dataType.indexOf("BIGINT") != -1)
    {
      // A BIGINT is mapped to BIGINT only when the column name starts with "cmx_tran",
      // case-sensitively; any other BIGINT column is bound as INTEGER.
      if (colName.startsWith("cmx_tran")) // Hacky!
        type = "Types.BIGINT";
      else
        type = "Types.INTEGER";
    }
    else if (dataType.indexOf("DECIMAL") != -1)
    {
      // DECIMAL columns are bound as doubles, not as exact numerics.
      type = "Types.DOUBLE";
    }
    else if (dataType.indexOf("DOUBLE") != -1)
    {
      type = "Types.DOUBLE";
    }
    else if (dataType.indexOf("CHAR") != -1)
    {
      type = "Types.VARCHAR";
    }
    else if (dataType.indexOf("DATE") != -1)
    {
      type = "Types.DATE";
    }
    else if (dataType.indexOf("TIMESTAMP") != -1)
    {
      type = "Types.TIMESTAMP";
    }
    else if (dataType.indexOf("TIME") != -1)
    {
      type = "Types.TIME";
    }
    else if (dataType.indexOf("FLOAT") != -1)
    {
      type = "Types.FLOAT";

    }
    else if (dataType.indexOf("VARBYTE") != -1)
    {
      type = "Types.VARBINARY";
    }
    else if (dataType.indexOf("VARCHAR2") != -1)
    {
      type = "Types.VARCHAR";
    }
    else if (dataType.indexOf("NUMBER") != -1)
    {
      type = "Types.NUMERIC";
    }
    else
    {
      throw new Exception("Unknown data type " + dataType + " for column " + colName);
    }

    return type;
  }


  /**
   * Emits code that reads the value from params under key when key is non-null, else under col,
   * then binds it at index, or binds SQL NULL with the same Types constant when the value is null.
   * The name that is chosen is also the one getSqlType tests for its special cases.
   */
  protected String generateSetParamCode(int index, String col, String key, String dataType) throws Exception {
    StringBuffer paramCode = new StringBuffer();

    col = key != null ? key : col; // Use the specified key if there is one.
    String jdbcType = (String) getSqlType( col, dataType);

    paramCode.append("\t").append("param = params.get(\"" + col + "\"" + ");").append("\n");
    paramCode.append("\t").append("if(param != null)");

    /*
       * Setting a null parameter requires a JDBC type, so the type is derived
       * from the column's data type and a matching setXXX call is generated
       * for it; other types fall back to setObject with that JDBC type.
       */
    if (jdbcType.equals("Types.TIMESTAMP")) {
      // java.util.Date values are converted through getTime() to the matching java.sql type, so a
      // value of any other class fails with a cast error when the generated code runs.
      paramCode.append("\t").append("\tstmt.setTimestamp(" + index + "," + " new java.sql.Timestamp(((java.util.Date)param).getTime()));").append("\n");
    } else if (jdbcType.equals("Types.DATE")) {
      paramCode.append("\t").append("\tstmt.setDate(" + index + "," + " new java.sql.Date(((java.util.Date)param).getTime()));").append("\n");
    } else if (jdbcType.equals("Types.TIME")) {
      paramCode.append("\t").append("\tstmt.setTime(" + index + "," + " new java.sql.Time(((java.util.Date)param).getTime()));").append("\n");
    } else if (jdbcType.equals("Types.VARBINARY")) {
      paramCode.append("\t").append("\tstmt.setBytes(" + index + "," + " (byte[])param);").append("\n");
    } else if (jdbcType.equals("Types.INTEGER")) {
      // Numeric setters go through Number, so any Number subclass is accepted and narrowed; for
      // example a Long bound to an INTEGER column becomes its intValue.
      paramCode.append("\t").append("\tstmt.setInt(" + index + "," + " ((Number)param).intValue()" + ");").append("\n");
    } else if (jdbcType.equals("Types.SMALLINT")) {
      paramCode.append("\t").append("\tstmt.setShort(" + index + "," + " ((Number)param).shortValue()" + ");").append("\n");
    } else if (jdbcType.equals("Types.BIGINT")) {
      paramCode.append("\t").append("\tstmt.setLong(" + index + "," + " ((Number)param).longValue()" + ");").append("\n");
    } else if (jdbcType.equals("Types.FLOAT")) {
      paramCode.append("\t").append("\tstmt.setFloat(" + index + "," + " ((Number)param).floatValue()" + ");").append("\n");
    } else if (jdbcType.equals("Types.DOUBLE")) {
      paramCode.append("\t").append("\tstmt.setDouble(" + index + "," + " ((Number)param).doubleValue()" + ");").append("\n");
    } else {
      // VARCHAR and NUMERIC have no dedicated setter here and are bound with setObject plus the
      // Types constant.
      paramCode.append("\t").append("\tstmt.setObject(" + index + "," + "param" + "," + jdbcType + ");").append("\n");
    }

    paramCode.append("\t").append("else");
    paramCode.append("\t").append("\tstmt.setNull(" + index + "," + jdbcType + ");").append("\n");

    return paramCode.toString();
  }

  /**
   * Binds under the column's own name; the insert generator uses this form for each placeholder.
   */
  protected String generateSetParamCode(int index, String col, String dataType) throws Exception {
    return generateSetParamCode(index, col, null, dataType);
  }



}
