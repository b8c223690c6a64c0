/*
 * Generates Java source text for JDBC insert methods, built from a table's column metadata that
 * the inherited _dao supplies. generateInsertQueryCode assembles the column list, the values
 * clause and one parameter-binding snippet per column, then wraps them in a method body chosen by
 * the key-return mode or the batch flag. Each binding snippet comes from generateSetParamCode,
 * which maps the declared column type through getSqlType. VARCHAR bindings call a setVarCharParam
 * helper, whose source generateSetVarcharParamCode produces, so that helper must be emitted into
 * the same generated class. The generated code also uses simple names such as Types, Iterator,
 * ResultSet and NoRecordsUpdatedException, so the class that receives it needs those imports.
 */
package com.ralnoro.finserv.creditfraud.ags.codegen;

import com.ibm.icu.util.StringTokenizer;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.TableMetadata;
import com.ralnoro.finserv.creditfraud.ags.service.BaseService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Subclasses must set dbEngine before generating inserts that use sequence columns, and must set
 * currentTimeCalc and dbValues if they rely on them.
 */
public abstract class AbstractCodeGenerator extends BaseService implements
        Constants
{
    private static final Logger log = LogManager.getLogger(
            AbstractCodeGenerator.class, LogManager.LogComponent.CODEGEN);
    
    /**
     * The DB2 expression subtracts the session time zone offset from the current timestamp to get
     * UTC; the Oracle one extracts UTC from CURRENT_TIMESTAMP.
     */
    public static final String CURRENT_TIME_CALC_DB2 = "current timestamp - current timezone";
    public static final String CURRENT_TIME_CALC_ORACLE = "SYS_EXTRACT_UTC(CURRENT_TIMESTAMP)";
    public static final String VALUES_DB2 = "values";
    public static final String VALUES_ORACLE = "";    
    /**
     * Compared case-insensitively with "db2" and "oracle", but only when sequence columns are
     * given; any other value, or null, then stops generation.
     */
    protected String dbEngine;

    /**
     * Chooses how a generated single-row insert obtains the key it returns; batch mode ignores it,
     * and a null value gives a method that returns null.
     */
    public enum INSERT_KEY
    {
        RETURN_GENERATED_KEY, RETURN_DB2_IDENTITY_KEY, RETURN_DB2_SELECT_FOR_INSERT_KEY, RETURN_NO_KEY
    }

    /**
     * Generates the source of a single-row insert method for the given table.
     */
    protected String generateInsertQueryCode(String tableName,
            String schemaName, String methodName, List<String> sequenceCols, String identityCol, String keyCol, INSERT_KEY keyType, Connection con)
            throws Exception
    {
        // Delegates with batchMode false, so the generated method takes a single Map and returns a
        // Long.
        return generateInsertQueryCode(tableName, schemaName, methodName, sequenceCols,
                identityCol, keyCol, keyType, false, con);
    }

    /**
     * Generates the source of an insert method for the given table, either for a
     * single row (returning a key according to keyType) or for a batch of rows.
     */
    protected String generateInsertQueryCode(String tableName,
            String schemaName, String methodName, List<String> sequenceCols, String identityCol, String keyCol, INSERT_KEY keyType, boolean batchMode, Connection con)
            throws Exception
    {
        log.debug("Generating insert query code for "+tableName);
        // Columns are removed from tm.cols below, so the identity and sequence columns drop out of
        // this metadata map itself.
        TableMetadata tm = _dao.getTableMetadata(tableName,con);
        StringBuffer cols = new StringBuffer();
        StringBuffer params = new StringBuffer();
        StringBuffer insertMethod = new StringBuffer();
        StringBuffer insertStatement = new StringBuffer();

        // The batch form takes a List of Maps and returns nothing; the single form takes one Map
        // and returns the key as a Long.
        if (batchMode)
            insertMethod.append("public void " + methodName
                    + "(List paramList, Connection con) throws Exception");
        else
            insertMethod.append("public Long " + methodName
                    + "(Map params, Connection con) throws Exception");
        insertMethod.append("\n{\n");
        // The locals are declared and set to null before the try, so the generated finally block
        // can close whichever ones were opened.
        insertMethod.append("  ").append("ResultSet rs = null;")
                .append("\n");
        insertMethod.append("  ").append("PreparedStatement stmt = null;")
                .append("\n");
        insertMethod.append("  ").append("PreparedStatement keyStmt = null;")
                .append("\n");
        insertMethod.append("  ").append("Object param = null;").append("\n");
        insertMethod.append("  ").append("if(con == null)").append("\n");
        insertMethod.append("  ").append("\t")
                .append("throw new IllegalStateException(\" A valid " +
                		"connection object is required\");").append("\n");
        insertMethod.append("  ").append("try").append("\n");
        insertMethod.append("  ").append("{").append("\n");

        // Built in step with cols, so the nth column name always lines up with the nth value
        // entry.
        StringBuffer values = new StringBuffer();
        values.append("  values (");
        // Counts the "?" placeholders; each value becomes the JDBC parameter index of the column
        // added with it.
        int i = 0;
        Map<String, TableMetadata.ColumnMetadata> cms = tm.cols;
        //remove the identity col from the list
        if (!StringUtil.isEmptyIgnoreSpace(identityCol)) {
            TableMetadata.ColumnMetadata cm = cms
                    .get(identityCol);
            if (cm == null)
            {
                log.warn("Internal code generation error: " + identityCol
                        + " is specified as key column but is not present in " + tableName);
            } else {
                cms.remove(identityCol);
            }
        }
        
        //process the sequence columns and remove them from list
        if(sequenceCols != null && sequenceCols.size()>0) {
            String seqNextValTemplate = "";
            // Only DB2 and Oracle syntax exist here; <seqName> is a placeholder replaced per
            // column below.
            if(dbEngine.equalsIgnoreCase("db2")) {
                seqNextValTemplate = " next value for <seqName>";
            }else if(dbEngine.equalsIgnoreCase("oracle")) {
                seqNextValTemplate = " <seqName>.NEXTVAL";
            } else {
                throw new ServiceException("Fatal code generation error - Sequences are not " +
                		"supported on the "+dbEngine+" database." );
            }
            // This trimmed, lowercased name is also the one written into the generated insert
            // text.
            tableName = tableName.trim().toLowerCase();
            int prefInd = tableName.indexOf("_");
            
            // Rejects names with no underscore (index -1) or a leading one (index 0).
            if(prefInd <=0) {
                throw new ServiceException("Fatal code generation error - Expecting table name " +
                		"of the form <token1>_<token2> but got "+tableName );
            }            
            // Takes everything after the first underscore: "abc_txn_log" gives "txn_log", so the
            // sequence becomes "txn_log_seq".
            String tablePrefix = tableName.substring(prefInd+1);
            
            
            for (String seqCol : sequenceCols) {
                // A column name that is empty or made only of underscores yields no token and is
                // skipped; it stays in cms and is bound as an ordinary "?" parameter.
                StringTokenizer strtok = new StringTokenizer(seqCol, "_");
                if(strtok.hasMoreTokens())
                {
                    // The first token is read but not used; every sequence column in the list gets
                    // the same name, tablePrefix_seq.
                    strtok.nextToken();
                    String seqName = tablePrefix+"_seq";
                    String seqNextVal = new String(seqNextValTemplate);
                    // With DB2 and table "abc_txn" this yields " next value for txn_seq"; with
                    // Oracle it yields " txn_seq.NEXTVAL".
                    seqNextVal = seqNextVal.replaceFirst("<seqName>", seqName);
                    values.append(seqNextVal + ",");
                    cols.append(seqCol + ",");
                    // Removing the column keeps the main loop from also giving it a "?"
                    // placeholder and a binding.
                    cms.remove(seqCol);
                }
            }
        }
        for (String col : cms.keySet())
        {
            TableMetadata.ColumnMetadata cm = cms.get(col);
            String colName = cm.name;
            String dataType = cm.type;
            int isNullable = cm.isNullable;
            int scale = cm.scale;        
            // Incremented before use so indices start at 1, as JDBC requires; sequence columns
            // consume no index. Columns s (sequence), a, b give "values ( next value for t_seq, ?,
            // ?" with a at 1 and b at 2.
            i++;
            params.append(generateSetParamCode(i, colName, dataType, scale, isNullable));
            values.append(" ?,");
            cols.append(colName + ",");
        }
        // Strips the trailing comma from both lists: "a,b," becomes "a,b", and " ?, ?," becomes "
        // ?, ?".
        if (i > 0)
        {
            values.setLength(values.length() - 1);
            cols.setLength(cols.length() - 1);
        }
        values.append(" )");

        // Key handling applies only to single-row methods; batch mode, or a null keyType, falls to
        // the plain branch below.
        if (keyType != null && !batchMode)
        {
            // Uses the JDBC prepareStatement overload that takes key column names, so
            // getGeneratedKeys returns the keyCol value.
            if (keyType == INSERT_KEY.RETURN_GENERATED_KEY)
            {
                insertStatement.append("\t")
                        .append("String[] keyCol = {\"").append(keyCol)
                        .append("\"};");
                insertStatement
                        .append("\t")
                        .append("stmt = con.prepareStatement(\"insert into ")
                        .append(tableName.toLowerCase()).append("(")
                        .append(cols.toString()).append(") ")
                        .append(values.toString()).append("\"")
                        .append(",keyCol);");
                insertStatement.append("\n").append(params).append("\n");
                insertStatement.append("\t")
                        .append("int rowsUpdated = stmt.executeUpdate();")
                        .append("\n");
                // The generated method fails unless exactly one row was inserted.
                insertStatement
                        .append("\t")
                        .append("if(rowsUpdated != 1) throw new NoRecordsUpdatedException();")
                        .append("\n");
                insertStatement.append("\t").append("Long key = null; ")
                        .append("\n");
                insertStatement.append("\t").append(
                        "rs = stmt.getGeneratedKeys();").append("\n");
                // If the driver returns no key row, the generated method returns null.
                insertStatement.append("\t").append("if(rs.next())")
                        .append("\n");
                insertStatement.append("\t").append(
                        "key = new Long(rs.getLong(1));").append("\n");
                insertStatement.append("\t").append("return key;").append("\n");
            }
            else if (keyType == INSERT_KEY.RETURN_DB2_IDENTITY_KEY)
            {
                // The insert runs first; the key is then read by a separate query on the same
                // connection.
                insertStatement
                        .append("\t")
                        .append("stmt = con.prepareStatement(\"insert into ")
                        .append(tableName.toLowerCase()).append("(")
                        .append(cols.toString()).append(") ")
                        .append(values.toString()).append("\"")
                        .append(");");
                insertStatement.append("\n").append(params).append("\n");
                insertStatement.append("\t")
                        .append("int rowsUpdated = stmt.executeUpdate();")
                        .append("\n");
                insertStatement
                        .append("\t")
                        .append("if(rowsUpdated != 1) throw new NoRecordsUpdatedException();")
                        .append("\n");
                insertStatement.append("\t").append("Long key = null; ")
                        .append("\n");
                // In DB2, identity_val_local() returns the last identity value assigned by an
                // insert on this connection, and sysibm.sysdummy1 is its one-row dummy table.
                insertStatement
                        .append("\t")
                        .append("keyStmt = con.prepareStatement(\"select identity_val_local() from sysibm.sysdummy1\");")
                        .append("\n");
                insertStatement.append("\t").append("rs = keyStmt.executeQuery();");
                insertStatement.append("\t").append("if(rs.next())")
                        .append("\n");
                insertStatement.append("\t").append(
                        "key = new Long(rs.getLong(1));").append("\n");
                insertStatement.append("\t").append("return key;").append("\n");
            }
            else if (keyType == INSERT_KEY.RETURN_DB2_SELECT_FOR_INSERT_KEY)
            {
                // Selecting from a DB2 "final table" data-change reference runs the insert and
                // returns the inserted row in one statement; the key column read is always
                // cmx_tran_id, not keyCol.
                insertStatement
                        .append("\t")
                        .append("stmt = con.prepareStatement(\"select cmx_tran_id from final table (insert into ")
                        .append(tableName.toLowerCase()).append("(")
                        .append(cols.toString()).append(") ")
                        .append(values.toString()).append(" )\"")
                        .append(");");
                insertStatement.append("\n").append(params).append("\n");
                // No row-count check here; an empty result leaves the key null.
                insertStatement.append("\t").append(
                        "rs = stmt.executeQuery();").append("\n");
                insertStatement.append("\t").append("Long key = null; ")
                        .append("\n");
                insertStatement.append("\t").append("if(rs.next())")
                        .append("\n");
                insertStatement.append("\t").append(
                        "key = new Long(rs.getLong(1));").append("\n");
                insertStatement.append("\t").append("return key;").append("\n");
            }
            else if (keyType == INSERT_KEY.RETURN_NO_KEY)
            {
                // Same insert and row-count check as the other modes, but no key is read, so the
                // method returns null.
                insertStatement
                        .append("\t")
                        .append("stmt = con.prepareStatement(\"insert into ")
                        .append(tableName.toLowerCase()).append("(")
                        .append(cols.toString()).append(") ")
                        .append(values.toString()).append("\"")
                        .append(");");
                insertStatement.append("\n").append(params).append("\n");
                insertStatement.append("\t")
                        .append("int rowsUpdated = stmt.executeUpdate();")
                        .append("\n");
                insertStatement
                        .append("\t")
                        .append("if(rowsUpdated != 1) throw new NoRecordsUpdatedException();")
                        .append("\n");
                insertStatement.append("\t").append("Long key = null; ")
                        .append("\n");
                insertStatement.append("\t").append("return key;").append("\n");
            }
        }
        else
        {
            // Reached in batch mode, or for a single row when keyType is null.
            insertStatement.append("\t")
            .append("stmt = con.prepareStatement(\"insert into ")
            .append(tableName.toLowerCase()).append("(")
            .append(cols.toString()).append(") ")
            .append(values.toString()).append("\"")
            .append(");");
            
            if(batchMode)
            {
                // The loop declares a local Map named params, so the same binding snippets, which
                // read from params, work unchanged inside the batch loop.
                insertStatement.append("\n").append("for(Iterator iter = paramList.iterator(); iter.hasNext();)");
                insertStatement.append("\n").append("{");
                insertStatement.append("\n").append("\t").append("Map params = (Map)iter.next();");
                insertStatement.append("\n").append("\t").append(params).append("\n");
                insertStatement.append("\n").append("\t").append("stmt.addBatch();");
                insertStatement.append("\n").append("}");
                // Fails only when the driver reports no counts at all; the individual counts in
                // the array are not checked.
                insertStatement.append("\t").append("int[] rowsUpdated = stmt.executeBatch();").append("\n");
                insertStatement
                .append("\t")
                .append("if(rowsUpdated == null || rowsUpdated.length == 0) throw new NoRecordsUpdatedException();")
                .append("\n");
            }
            else
            {                
                // A single-row insert with a null keyType binds, executes, checks for one row, and
                // returns null.
                insertStatement.append("\n").append(params).append("\n");                
                insertStatement.append("\t").append("int rowsUpdated = stmt.executeUpdate();").append("\n");                
                insertStatement
                .append("\t")
                .append("if(rowsUpdated != 1) throw new NoRecordsUpdatedException();")
                .append("\n");            
                insertStatement.append("\t").append("return null;").append("\n");            
            }               
        }

        // The statement section goes inside the try opened above.
        insertMethod.append(insertStatement);

        // close the insertMethod
        insertMethod.append("  ").append("}").append("\n");
        insertMethod.append("  ").append("finally").append("\n");
        insertMethod.append("  ").append("{").append("\n");
        // Closes the statement, then the key statement, then the result set, skipping any that
        // were never opened.
        insertMethod.append("  ").append(" if(stmt != null) stmt.close();")
                .append("\n");
        insertMethod.append("  ").append(" if(keyStmt != null) keyStmt.close();")
        .append("\n");
        insertMethod.append("  ").append(" if(rs != null) rs.close();")
                .append("\n");
        insertMethod.append("  ").append("}").append("\n");
        insertMethod.append("}").append("\n");
        return insertMethod.toString();
    }

    /**
     * Holds each distinct data type string that getSqlType has seen, keyed and valued by itself.
     */
    Map<String, String> dataTypes = new HashMap<String, String>();
    protected String currentTimeCalc;
    protected String dbValues;
    
    /**
     * Matching is by case-sensitive substring, and the first hit wins, so the order of tests
     * matters. TIMESTAMP is tested before TIME, which it contains, and VARCHAR2 is already caught
     * by the CHAR test. The column rrf_rule_data is always bound as VARBINARY whatever its
     * declared type. DECIMAL always maps to DOUBLE, while NUMBER maps to BIGINT only at scale 0:
     * NUMBER(12,0) becomes BIGINT and NUMBER(12,2) becomes DOUBLE. An unmatched type throws.
     * DATETIME, a date with its time of day, is tested before DATE, which it contains.
     */
    protected String getSqlType(String colName, String dataType, int scale) throws Exception
    {

        if (dataTypes.get(dataType) == null)
            dataTypes.put(dataType, dataType);

        String type = "";
        // This name check comes before any type test and ignores case, unlike the type tests that
        // follow.
        if (colName.equalsIgnoreCase("rrf_rule_data"))
            type = "Types.VARBINARY";
        else if (dataType.indexOf("SMALLINT") != -1)
            type = "Types.SMALLINT";
        else if (dataType.indexOf("INTEGER") != -1)
            type = "Types.INTEGER";
        else if (dataType.indexOf("BIGINT") != -1)
            type = "Types.BIGINT";
        else if (dataType.indexOf("DECIMAL") != -1)
            type = "Types.DOUBLE";
        else if (dataType.indexOf("DOUBLE") != -1)
            type = "Types.DOUBLE";
        else if (dataType.indexOf("CHAR") != -1)
            type = "Types.VARCHAR";
        else if (dataType.indexOf("DATETIME") != -1)
            type = "Types.TIMESTAMP";
        else if (dataType.indexOf("DATE") != -1)
            type = "Types.DATE";
        else if (dataType.indexOf("TIMESTAMP") != -1)
            type = "Types.TIMESTAMP";
        else if (dataType.indexOf("TIME") != -1)
            type = "Types.TIME";
        else if (dataType.indexOf("FLOAT") != -1)
            type = "Types.FLOAT";
        else if (dataType.indexOf("VARBYTE") != -1)
            type = "Types.VARBINARY";
        else if (dataType.indexOf("VARCHAR2") != -1)
            type = "Types.VARCHAR";
        else if (dataType.indexOf("NUMBER") != -1)            
            if(scale == 0)
                type = "Types.BIGINT";
            else
                type = "Types.DOUBLE";    
        else
            throw new Exception("Unknown data type " + dataType
                    + " for column " + colName);

        return type;
    }
    
    protected String generateSetParamCode(int index, String col, String key,
            String dataType, int scale, int isNullable) throws Exception
    {

        StringBuffer paramCode = new StringBuffer();
        // A non-null key replaces the column name, both as the lookup key in params and as the
        // name getSqlType tests for rrf_rule_data.
        col = (key != null) ? key : col;

        // An unknown type throws here, which aborts generation of the whole insert method.
        String jdbcType = getSqlType(col, dataType, scale);

        // The generated code reads the value by name; a missing entry and an explicit null both
        // lead to setNull.
        paramCode.append("\t").append(
                "param = params.get(\"" + col + "\"" + ");").append("\n");
        // The setter chosen below goes inside this brace, and the generated else binds SQL NULL
        // with the same Types constant.
        paramCode.append("\t").append("if(param != null) {").append("\t");

        if (jdbcType.equals("Types.TIMESTAMP"))
        {
            // At run time the value must be a java.util.Date or a subclass; the millisecond time
            // is copied into a java.sql.Timestamp.
            paramCode.append("\t")
                    .append(
                            "\tstmt.setTimestamp(" + index
                                    + ","
                                    + " new java.sql.Timestamp(((java.util.Date)param).getTime()));")
                    .append("\n");
        }
        else if (jdbcType.equals("Types.DATE"))
        {
            // The millisecond value is wrapped in a java.sql.Date, so the driver decides how any
            // time-of-day part is handled.
            paramCode.append("\t")
                    .append(
                            "\tstmt.setDate(" + index
                                    + ","
                                    + " new java.sql.Date(((java.util.Date)param).getTime()));")
                    .append("\n");
        }
        else if (jdbcType.equals("Types.TIME"))
        {
            paramCode.append("\t")
                    .append(
                            "\tstmt.setTime(" + index
                                    + ","
                                    + " new java.sql.Time(((java.util.Date)param).getTime()));")
                    .append("\n");
        }
        else if (jdbcType.equals("Types.VARBINARY"))
        {
            // The value must already be a byte array; nothing is converted.
            paramCode.append("\t")
                    .append(
                            "\tstmt.setBytes(" + index + "," + " (byte[])param);")
                    .append("\n");
        }
        
        else if (jdbcType.equals("Types.INTEGER"))
        {
            // Any Number is accepted and narrowed, so a Long or Double loses its higher bits or
            // fraction.
            paramCode.append("\t")
                    .append(
                            "\tstmt.setInt(" + index + ","
                                    + " ((Number)param).intValue()"
                                    + ");").append("\n");
        }
        else if (jdbcType.equals("Types.SMALLINT"))
        {
            // The narrowing keeps only the low 16 bits: 70000 becomes 4464.
            paramCode.append("\t")
                    .append(
                            "\tstmt.setShort(" + index + ","
                                    + " ((Number)param).shortValue()"
                                    + ");").append("\n");
        }
        else if (jdbcType.equals("Types.BIGINT"))
        {
            paramCode.append("\t")
                    .append(
                            "\tstmt.setLong(" + index + ","
                                    + " ((Number)param).longValue()"
                                    + ");").append("\n");
        }
        
        else if (jdbcType.equals("Types.FLOAT"))
        {
            paramCode.append("\t")
                    .append(
                            "\tstmt.setFloat(" + index + ","
                                    + " ((Number)param).floatValue()"
                                    + ");").append("\n");
        }
        else if (jdbcType.equals("Types.DOUBLE"))
        {
            // DECIMAL, and NUMBER with a nonzero scale, arrive here, so their values are bound as
            // binary doubles.
            paramCode.append("\t")
                    .append(
                            "\tstmt.setDouble(" + index + ","
                                    + " ((Number)param).doubleValue()"
                                    + ");").append("\n");
        }
        else if (jdbcType.equals("Types.VARCHAR"))
        {
            // The column name and nullability are written into the generated call as literals, and
            // jdbcType is written as the Types.VARCHAR constant expression.
            paramCode.append("\t")
                    .append("\tsetVarCharParam(stmt, \"" + col + "\"," + index + ", param, " + jdbcType + ", "+isNullable+");").append("\n");
        }
        else
        {
            paramCode
                    .append("\t")
                    .append(
                            "\tstmt.setObject(" + index + "," + "param"
                                    + "," + jdbcType + ");").append("\n");
        }
        // The emitted text reads "} else" followed by setNull, closing the if opened above.
        paramCode.append("\t").append(" } else");
        paramCode.append("\t").append(
                "\tstmt.setNull(" + index + "," + jdbcType + ");").append("\n");

        return paramCode.toString();
    }

    protected String generateSetParamCode(int index, String col,
            String dataType, int scale, int isNullable) throws Exception
    {
        // A null key makes the column name serve as the params key as well.
        return generateSetParamCode(index, col, null, dataType, scale, isNullable);
    }
    
    /**
     * Emits the setVarCharParam helper that every generated VARCHAR binding calls; it must appear
     * once in the generated class.
     */
    protected String generateSetVarcharParamCode()
    {
        String paramCode = "";
        
        StringBuilder method = new StringBuilder();
        method.append("public void setVarCharParam(PreparedStatement stmt, String col, int paramId, Object param, int type, int nullable) throws Exception")
            .append("\n");
        method.append("{").append("\n");
        // Any nonzero nullability code is treated as nullable, so only 0 forces the substitution
        // below.
        method.append("\t").append("boolean isNullable = nullable != 0;").append("\n");
        method.append("\t").append("boolean isString = false;").append("\n");
        method.append("\t").append("Object localParam = param;").append("\n");
        method.append("\t").append("if (localParam instanceof String)").append("\n");
        method.append("\t").append("{").append("\n");
        // Only trailing spaces are removed: "ab  " becomes "ab", while leading spaces stay.
        method.append("\t\t").append("localParam = org.apache.commons.lang.StringUtils.stripEnd((String)localParam, \" \");\n");
        method.append("\t\t").append("isString = true;\n");
        method.append("\t").append("}").append("\n");
        // For a non-nullable column, a null value or one that is empty after stripping becomes a
        // single space. Oracle treats an empty string as NULL, so "   " is bound as " " instead.
        method.append("\t").append("if (!isNullable && (localParam == null || (isString && ((String)localParam).length() == 0)))").append("\n");
        method.append("\t\t").append("localParam = \" \";").append("\n");
        method.append("\t").append("if (localParam != null)").append("\n");
        method.append("\t").append("{").append("\n");
        method.append("\t\t").append("if (isString)").append("\n");
        method.append("\t\t\t").append("stmt.setString(paramId, (String) localParam);").append("\n");
        method.append("\t\t").append("else").append("\n");
        // Values that are not strings are passed through with the VARCHAR type code and left for
        // the driver to convert.
        method.append("\t\t\t").append("stmt.setObject(paramId, localParam, type);").append("\n");
        method.append("\t").append("} else {").append("\n");
        // Reached only for a nullable column whose value is null.
        method.append("\t\t\t").append("stmt.setNull(paramId, type);").append("\n");
        method.append("\t").append("}").append("\n");
        method.append("}").append("\n");
        
        paramCode = method.toString();
        return paramCode;
    }
    
}
