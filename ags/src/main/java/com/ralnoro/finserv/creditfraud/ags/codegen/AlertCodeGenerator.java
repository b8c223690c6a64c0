/*
 * Builds at run time, with Javassist, a class that implements AlertDao and runs SQL against the
 * FCM_ALERT and FCM_ALERT_ACTION tables, then keeps one instance of it in alertDao. The
 * constructor stores the BaseDao and calls init. init skips all work unless alert code generation
 * is enabled, picks DB2 or Oracle SQL fragments, and reads both tables' column metadata over the
 * "sor" thread-local connection. _generateAlertQueryCode then writes Java source text for each
 * method, compiles it into the new class, loads it and creates the instance. Generated selects
 * return lists of maps keyed by lower-case column name. Generated updates match on alert_id and
 * lstupdt_nbr and must change exactly one row.
 */
package com.ralnoro.finserv.creditfraud.ags.codegen;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.AlertDao;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDao;
import com.ralnoro.finserv.creditfraud.ags.dao.TableMetadata;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class that performs code generation of select/update/insert sql queries.
 * The class extends AbstractCodeGenerator and implements various methods required to implement
 * the AlertDao interface that then powers the Alert services for client interactions. 
 */
public class AlertCodeGenerator extends AbstractCodeGenerator implements Constants{
	
	/**
	 * Logger for this AlertCodeGenerator class
	 */
	protected static final Logger log = LogManager.getLogger(AlertCodeGenerator.class, LogManager.LogComponent.CODEGEN);
	
	/**
	 * The AGS codegen bean name
	 */
	public static final String BEAN_NAME = "agsAlertCodegen";
	
	/**
	 * Output folder during generation, for debugging purposes
	 */
	protected String outputFolder;
	
	/**
	 * The AGS codegen output folder property
	 */
	public static final String AGS_CODEGEN_FOLDER = "codegenFolder";
	
	/**
	 * The SOR database schema name
	 */
	protected String schemaName;
	
	/**
	 * Metadata for the fcm_alert table
	 */
	protected TableMetadata alertTableMeta;
	
	/**
	 * Metadata for the fcm_alert_action table
	 */
	protected TableMetadata alertActionTableMeta;
	
	/**
	 * SOR database connection
	 */
	protected Connection sorconn;
	
	/**
	 * The actual Dao object containing the select/update/insert methods. This is what is returned by
	 * the code generation module.
	 */
	protected AlertDao alertDao;
	
	/**
	 * Returns the AlertDao object.
	 * @return the generated AlertDao, or null if no code was generated
	 */
	public AlertDao getAlertDao()
	{
		return alertDao;
	}
	
	/**
	 * Constructs the AlertCodeGenerator object using the provided BaseDAO object
	 * @param dao The BaseDao object used to read the table metadata
	 */
	public AlertCodeGenerator(BaseDao dao)
	{
		// The DAO must be set before init runs, because init reads the table metadata through
		// _dao.
		setDAO(dao);
		init();
	}
	
	/**
	 * Initialization method
	 */
	protected void init(){
		// only do code generation if alert code generation is enabled
		if (!Controller.shouldCodegenAlerts())
		{			
			// Returning here leaves every metadata field, the connection and alertDao unset.
			return;
		}
		log.info("Starting code generation for alert, alert_action tables.");
		dbEngine = Controller.getProperties().getSorEngine();
		// This test ignores case, but the key-column choice in _generateAlertQueryCode compares
		// exactly. An engine of "DB2" therefore gets DB2 fragments here and then fails with a
		// ServiceException there.
		if("db2".equalsIgnoreCase(dbEngine))
		{
			// currentTimeCalc is spliced into the select SQL to work out alert_serviceable against
			// the current UTC time. On DB2 the time is the current timestamp minus the session
			// time zone; on Oracle it comes from SYS_EXTRACT_UTC.
			currentTimeCalc = "current timestamp - current timezone";
			// dbValues is placed just inside the row-value IN list built by getAlertByType, so DB2
			// gets "in ( values (...),(...))" and Oracle gets the bare list.
			dbValues = "values";
		}else{
			currentTimeCalc = "SYS_EXTRACT_UTC(CURRENT_TIMESTAMP)";
			dbValues = "";
		}
		// The value is null when the system property is not set, and then no class file is
		// written.
		outputFolder = System.getProperty(AGS_CODEGEN_FOLDER);
		// The same connection is later handed to generateInsertQueryCode, so it must stay usable
		// after the commit below.
		sorconn = ServiceFactory.getThreadLocalConnection("sor");
		
		try
		{
			// If either read fails, the error is only logged and the field stays null. Generation
			// then fails when it reads alertTableMeta.cols, at the latest, and that failure
			// reaches the caller as the fatal RuntimeException below.
			alertTableMeta = _dao.getTableMetadata("FCM_ALERT", sorconn);
			alertActionTableMeta = _dao.getTableMetadata("FCM_ALERT_ACTION", sorconn);
		}catch(Exception e)
		{
			log.error("Exception getting Alert meta data", e);
		}
		finally
		{
			if(sorconn != null)
			{
				// Commits whatever the metadata reads did on the shared thread-local connection,
				// so no transaction is left open on it. A failed commit is ignored.
				try{sorconn.commit();}
				catch(Exception ex){}
			}
		}		
		
		try{
			
            // Any Throwable is caught, including Javassist compile errors and class-loading
            // errors, so the constructor fails instead of leaving a generator with no DAO.
            generateAlertQueries();
		}catch(Throwable e)
		{
			throw new RuntimeException("Fatal error: Unable to code generate tranasaction tables", e);		
		}
	}
	
	/**
	 * Method to generate the code for alert table queries (insert, update, select).
	 * 
	 * @throws Exception
	 */
	private Object generateAlertQueries() throws Exception
	{
		// The result is kept only in the alertDao field; the method always returns null.
		log.info("Begin alert code generation");
		alertDao = _generateAlertQueryCode();
		log.info("Alert code generation succesful");
		return null;
	}

	
	/**
	 * Implemented method to generate the Alert and alert_action insert, update and select sql queries.
	 * 
	 * @return AlertDao The AlertDao object containing insert, update and select methods
	 * @throws Exception
	 */
	private AlertDao _generateAlertQueryCode() throws Exception
	{
		try{
		    String alertTable = "FCM_ALERT";
		    String alertActionTable = "FCM_ALERT_ACTION";

			// The default pool is shared across the JVM, and the package imports below are added
			// to it.
			ClassPool cp = ClassPool.getDefault();
			
			// Switching pruning off keeps the class data in memory after toClass, so the debug
			// dump through toBytecode can still write it afterwards.
			ClassPool.doPruning = false;
			
			
			// These imports let the generated method text use simple names such as
			// PreparedStatement, HashMap, BigDecimal, Types and NoRecordsUpdatedException.
			cp.importPackage("java.sql");
			cp.importPackage("java.util");
			cp.importPackage("java.math");
		    cp.importPackage("com.ralnoro.finserv.creditfraud.ags.dao");
		    cp.importPackage("com.ralnoro.finserv.creditfraud.common.persistence");
		    cp.importPackage("com.ralnoro.finserv.creditfraud.ags.service");
		    cp.importPackage("com.ralnoro.finserv.creditfraud.ags.codegen");
		    
		    // Every method added below is generated source text, and together these methods make
		    // up the AlertDao implementation.
		    CtClass base = cp.get("com.ralnoro.finserv.creditfraud.ags.dao.AlertDao");
			String className = "com.ralnoro.finserv.creditfraud.ags.dao.codegen.AlertDaoImpl";
			CtClass cl = cp.makeClass(className);
			
			if(log.isDebugEnabled())
			{
			    log.debug("Package: " + cl.getPackageName() + " Class: " + cl.getSimpleName());
			}
			
			cl.addInterface(base);
			// A public no-argument constructor is required, because the instance is created with
			// newInstance.
			CtConstructor constructor = CtNewConstructor.defaultConstructor(cl);
			cl.addConstructor(constructor);
			// The varchar helper is added before any other method, because getAlertByType's body
			// calls setVarCharParam and Javassist compiles each body against the methods already
			// in the class.
			String setVarcharParamCode = generateSetVarcharParamCode();
			CtMethod setVarcharParamMethod = CtNewMethod.make(setVarcharParamCode, cl);
			cl.addMethod(setVarcharParamMethod);			

			//generate insert methods
			String keyCol = "alert_id";
			// DB2 passes the key column as an identity column. Oracle passes it inside a
			// one-element sequence list. The other of the two stays null.
			String identityCol = null;
			List<String> sequences = null;
			
			if ("db2".equals(dbEngine))//db2
			{
				identityCol = keyCol;
    		}else if ("oracle".equals(dbEngine)){//oracle
    			sequences = new ArrayList<String>();
    			sequences.add(keyCol);    				
    		}else{
    			throw new ServiceException("Fatal code generation error : Unsuported database "+dbEngine);
    		}    		
			// The insert method text comes from generateInsertQueryCode, with the same connection
			// used for the metadata; it is compiled here and added as createAlert.
			String createAlertCode = generateInsertQueryCode(alertTable, schemaName, "createAlert", sequences, identityCol, keyCol, INSERT_KEY.RETURN_GENERATED_KEY, sorconn);
			CtMethod createAlertMethod = CtNewMethod.make(createAlertCode, cl);
			cl.addMethod(createAlertMethod);



			//generate insert methods
			keyCol = "alert_action_id";
			identityCol = null;
			sequences = null;
			
			if ("db2".equals(dbEngine))//db2
			{
				identityCol = keyCol;
    		}else if ("oracle".equals(dbEngine)){//oracle
    			sequences = new ArrayList<String>();
    			sequences.add(keyCol);    				
    		}else{
    			throw new ServiceException("Fatal code generation error : Unsuported database "+dbEngine);
    		}    		
			String createAlertActionCode = generateInsertQueryCode(alertActionTable, schemaName, "createAlertAction", sequences, identityCol, keyCol, INSERT_KEY.RETURN_GENERATED_KEY, sorconn);
			CtMethod createAlertActionMethod = CtNewMethod.make(createAlertActionCode, cl);
			cl.addMethod(createAlertActionMethod);
			

            // The null values are placeholders that the loop below replaces with column metadata.
            // The match is exact on cm.name, so these lower-case names must equal the metadata
            // names. A name left unmatched stays null, and generation then fails when the select
            // builder reads cmd.type. All six names must be columns of FCM_ALERT.
            Map<String, TableMetadata.ColumnMetadata> whereParams1 = new HashMap();
            whereParams1.put("alert_type", null);
            whereParams1.put("alert_value", null);
            whereParams1.put("tenant_multi_org_id", null);

            Map<String, TableMetadata.ColumnMetadata> whereParams2 = new HashMap();
            whereParams2.put("contact_value", null);
            whereParams2.put("contact_type", null);
            whereParams2.put("tenant_multi_org_id", null);

            Set<String> colNames;
            
            //add sql column meta data for where params
            colNames = alertTableMeta.cols.keySet();
            // The select list uses the metadata map's keys, while the match below uses each
            // column's cm.name.
            Map<String, TableMetadata.ColumnMetadata> acm = alertTableMeta.cols;
            for(String col : acm.keySet())
            {
                 TableMetadata.ColumnMetadata cm = acm.get(col);
                 String colName = cm.name;
                 if(whereParams1.containsKey(colName))
                    whereParams1.put(colName, cm);
                 if(whereParams2.containsKey(colName))
                	 whereParams2.put(colName, cm);
            }


			// The generated method's parameter order follows HashMap iteration over the three
			// keys, not the order in which they were put. The AlertDao signature has to agree with
			// that order.
			String selectCode1 = _generateAlertSelectQuery("getAlertByAlert", alertTable, colNames, whereParams1);
			
			CtMethod getAlertByAlertMethod = CtNewMethod.make(selectCode1, cl);
			cl.addMethod(getAlertByAlertMethod);	
			
			String selectCode2 = _generateAlertSelectQuery("getAlertByContact", alertTable, colNames, whereParams2);
			
			CtMethod getAlertByContactMethod = CtNewMethod.make(selectCode2, cl);
			cl.addMethod(getAlertByContactMethod);	

			// The type-based select builds its filter at run time from a caller's map, so it uses
			// no fixed where-parameter metadata.
			String selectCode3 = _generateAlertByTypeSelectQuery(alertTable, colNames, whereParams1);
			
			CtMethod getAlertByTypeMethod = CtNewMethod.make(selectCode3, cl);
			cl.addMethod(getAlertByTypeMethod);	

			//generate update methods	
			String updateClosedCode = generateUpdateClosedQueryCode(alertTable, schemaName);

			// Each update variant differs only in the set of columns it writes; all of them share
			// generateAlertUpdateQueryCode.
			CtMethod updateClosedMethod = CtNewMethod.make(updateClosedCode, cl);
			cl.addMethod(updateClosedMethod);
			
			String updateQueueCode = generateUpdateQueueQueryCode(alertTable, schemaName);

			CtMethod updateQueueMethod = CtNewMethod.make(updateQueueCode, cl);
			cl.addMethod(updateQueueMethod);			
			
			String updateResurfaceCode = generateUpdateResurfaceQueryCode(alertTable, schemaName);

			CtMethod updateResurfaceMethod = CtNewMethod.make(updateResurfaceCode, cl);
			cl.addMethod(updateResurfaceMethod);			
			
			String updateOtherCode = generateUpdateOtherQueryCode(alertTable, schemaName);

			CtMethod updateOtherMethod = CtNewMethod.make(updateOtherCode, cl);
			cl.addMethod(updateOtherMethod);			
			
			String updateAutoCloseCode = generateUpdateAutoCloseQueryCode(alertTable, schemaName);

			CtMethod updateAutoCloseMethod = CtNewMethod.make(updateAutoCloseCode, cl);
			cl.addMethod(updateAutoCloseMethod);			
			
		    // After toClass the CtClass is frozen and the class is defined, so no more methods can
		    // be added to it.
		    Class<?> generatedClass = cl.toClass();
            
            AlertDao dao = (AlertDao)generatedClass.newInstance();
            
            // The class file is written only when the codegenFolder system property is set and not
            // blank. The path is plain concatenation, so the folder needs a trailing separator:
            // "c:/temp/codegen/" gives
            // "c:/temp/codegen/com.ralnoro.finserv.creditfraud.ags.dao.codegen.AlertDaoImpl.class".
            if( !StringUtil.isEmptyIgnoreSpace(outputFolder) )
            {
                // The file name uses the dotted class name, not a package directory tree.
                String outputFile = outputFolder + className + ".class";
                if(log.isDebugEnabled())
                    log.debug("Writing generated code to " + outputFile);
                
                cl.toBytecode(new DataOutputStream(new FileOutputStream(outputFile)));                
            }
            return dao;		    
		}catch(Exception e)
		{
		    // The exception is rethrown unchanged; init wraps it.
		    throw e;
		}
	}

	/**
	 * Builds the source text of a method "public List <methodName>(<one argument per where
	 * column>, Connection con)". A column whose SQL type name contains "char" becomes a String
	 * argument, and any other becomes Number. For example, alert_type VARCHAR gives "String
	 * alert_type" and a numeric tenant_multi_org_id gives "Number tenant_multi_org_id". Each
	 * argument is also put into a local map params under its column name, which is the same name
	 * passed to generateSetParamCode for that position.
	 */
	private String _generateAlertSelectQuery(String methodName, String tableName, Collection<String> colNames, Map<String, TableMetadata.ColumnMetadata> whereParams) throws Exception
	{
		log.debug("Generating select query code for " + tableName);
		
		StringBuffer selectMethod = new StringBuffer();
		StringBuffer methodParams = new StringBuffer();
		StringBuffer paramsMapBuffer = new StringBuffer();
		paramsMapBuffer.append("Map params = new HashMap();").append("\n");
		paramsMapBuffer.append("Object param = null;").append("\n");
		
		for(String param : whereParams.keySet())
		{
			TableMetadata.ColumnMetadata cmd = whereParams.get(param);
			String javaType = "String";
			// cmd is null when the column was not found in the metadata, and this line then throws
			// a NullPointerException.
			if (!cmd.type.toLowerCase().contains("char"))
			{
				javaType = "Number";
			}
			methodParams.append(javaType + " "+param+", ");
			
			paramsMapBuffer.append("params.put(\""+param+"\","+param+");").append("\n");
		}
		// The connection is always the last parameter of the generated method.
		methodParams.append(" Connection con");
		
		selectMethod.append("public List "+methodName+"("+methodParams.toString()+") throws Exception");
		
		selectMethod.append("\n{\n");		
		selectMethod.append("  ").append("PreparedStatement stmt = null;").append("\n");
		selectMethod.append("  ").append("ResultSet rs = null;").append("\n");
		selectMethod.append("  ").append("List results = new ArrayList();").append("\n");
		selectMethod.append("  ").append("String tableName = \""+tableName+"\";").append("\n");
		selectMethod.append("  ").append(paramsMapBuffer.toString());
		selectMethod.append("  ").append("Map data = null;").append("\n");
		
		// The generated method rejects a null connection before doing any database work.
		selectMethod.append("  ").append("if(con == null)").append("\n");
		selectMethod.append("  ").append("\t").append("throw new IllegalStateException(\" A valid connection object is required\");").append("\n");
		
		selectMethod.append("  ").append("try").append("\n");
		selectMethod.append("  ").append("{").append("\n");

		StringBuffer whereclause = new StringBuffer();
		StringBuffer params = new StringBuffer();
		whereclause.append(" where ");
		// i starts at 0 and is pre-incremented, so binds are numbered from 1 as JDBC needs. The
		// placeholders and the binds come from the same keySet pass, so the nth "?" always gets
		// the nth bind. Three keys give " where a = ? and b = ? and c = ?".
		int i = 0;
		for(String key : whereParams.keySet())
		{
			whereclause.append(key+" = ? and ");
			
			TableMetadata.ColumnMetadata cmd = whereParams.get(key);
			
			int isNullable = cmd.isNullable;
			
			params.append(generateSetParamCode(++i, key, cmd.type, cmd.scale, isNullable));
		}
		// Cuts the trailing " and ", which is five characters. With no keys nothing is cut.
		if(i>0) whereclause.setLength(whereclause.length() - 5);//removing the last 'and'
		// The extra column is '1' once the current UTC time is past next_service_timestamp and '0'
		// otherwise. A null next_service_timestamp makes the comparison unknown, so it falls to
		// '0'.
		String alertServiceableClause =  "case when ("+currentTimeCalc+") > next_service_timestamp then '1' else '0' end as alert_serviceable";
		StringBuffer colbuf = new StringBuffer();
		for(String colName : colNames)
		{
			colbuf.append(colName).append(",");
		}
		colbuf.append(alertServiceableClause);
		
		// This SQL is embedded inside a Java string literal in the generated source, so it must
		// not contain double quotes; that is why the case literals use single quotes.
		String prepStmtString = "select "+colbuf.toString()+" from "+tableName+whereclause;
		
		// The bind code from generateSetParamCode is inserted between preparing the statement and
		// running it.
		selectMethod.append("  ").append("stmt = con.prepareStatement(\""+prepStmtString+"\");").append("\n");
		selectMethod.append("  ").append(params.toString()).append("\n");
		selectMethod.append("  ").append("results = new ArrayList();").append("\n");
		selectMethod.append("  ").append("rs = stmt.executeQuery();").append("\n");
		selectMethod.append("  ").append("while(rs != null && rs.next())").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		// Each row's map is added to results before it is filled, and it is then filled by
		// reference.
		selectMethod.append("  ").append("data = new HashMap();").append("\n");		
		selectMethod.append("  ").append("results.add(data);").append("\n");		
		
		selectMethod.append("  ").append("ResultSetMetaData rsmd = rs.getMetaData();").append("\n");
		selectMethod.append("  ").append("int cols = rsmd.getColumnCount();").append("\n");
		selectMethod.append("  ").append("for(int i=1; i <=cols; i++)").append("\n");
		selectMethod.append("  ").append("{");
		selectMethod.append("  ").append("String colName = rsmd.getColumnName(i);").append("\n");
		selectMethod.append("  ").append("Object val = null;").append("\n");		
	    // Timestamp columns are read with getTimestamp. Every other column is read with getObject
	    // and then normalised below.
	    selectMethod.append("  ").append("if (rsmd.getColumnType(i) == Types.TIMESTAMP)").append("\n");
	    selectMethod.append("  ").append("    val = rs.getTimestamp(i);").append("\n");
		selectMethod.append("  ").append("else").append("\n");
		selectMethod.append("  ").append("    val = rs.getObject(i);").append("\n");
				
		// BigDecimal values are narrowed by their column metadata. A scale above 0 gives Double,
		// so NUMBER(10,2) 12.50 becomes 12.5. A scale of 0 with precision of 19 or more gives
		// Long. Any other scale-0 column gives Integer.
		selectMethod.append("  ").append("if(val != null && val instanceof BigDecimal) ").append("\n");
		selectMethod.append("  ").append("  {").append("\n");
		selectMethod.append("  ").append("    if(rsmd.getScale(i) > 0)").append("\n");
		selectMethod.append("  ").append("    {").append("\n");			
		selectMethod.append("  ").append("      val = new Double( ((BigDecimal)val).doubleValue() );");
		selectMethod.append("  ").append("    }").append("\n");
		selectMethod.append("  ").append("    else if(rsmd.getPrecision(i) >= 19)").append("\n");
		selectMethod.append("  ").append("    {").append("\n");			
		selectMethod.append("  ").append("      val = new Long( ((BigDecimal)val).longValue() );");
		selectMethod.append("  ").append("    }").append("\n");
		selectMethod.append("  ").append("    else ").append("\n");			
		selectMethod.append("  ").append("      val = new Integer( ((BigDecimal)val).intValue() );");
		selectMethod.append("  ").append("  }").append("\n");
		
		// Keys are lower-cased so that callers can look up names such as "alert_id" even when the
		// driver reports column names in upper case.
		selectMethod.append("  ").append("data.put(colName.toLowerCase(), val);").append("\n");
		selectMethod.append("  ").append("}").append("\n");
		selectMethod.append("  ").append("}").append("\n");
		selectMethod.append("  ").append("}").append("\n");
		
		selectMethod.append("  ").append("finally").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		selectMethod.append("  ").append("if(stmt != null) stmt.close();").append("\n");		
		selectMethod.append("  ").append("if(rs != null) rs.close();").append("\n");		
		selectMethod.append("  ").append("}").append("\n");
		
		// A query that matches no rows returns an empty list, never null.
		selectMethod.append("  ").append("return results;").append("\n");
		
		selectMethod.append("  ").append("}").append("\n");		
		
		return selectMethod.toString();
	}		

	/**
	 * Builds the source of getAlertByType(Number tenantMultiOrg, Map params, Connection con). Each
	 * params entry maps an alert type to an alert value, and a row matches when its (alert_type,
	 * alert_value) pair is one of the entries for that tenant. The IN list is built when the
	 * generated method runs, because its length depends on how many entries the map has.
	 */
	private String _generateAlertByTypeSelectQuery(String tableName, Collection<String> colNames, Map<String, TableMetadata.ColumnMetadata> whereParams) throws Exception
	{
		log.debug("Generating select query code for " + tableName);
		
		StringBuffer selectMethod = new StringBuffer();
		
		selectMethod.append("public List getAlertByType(Number tenantMultiOrg, Map params, Connection con) throws Exception");
		
		selectMethod.append("\n{\n");		
		selectMethod.append("  ").append("PreparedStatement stmt = null;").append("\n");
		selectMethod.append("  ").append("ResultSet rs = null;").append("\n");
		selectMethod.append("  ").append("List results = new ArrayList();").append("\n");
		selectMethod.append("  ").append("String tableName = \""+tableName+"\";").append("\n");
		selectMethod.append("  ").append("Map data = null;").append("\n");		
		selectMethod.append("  ").append("if(con == null)").append("\n");
		selectMethod.append("  ").append("\t").append("throw new IllegalStateException(\" A valid connection object is required\");").append("\n");
		
		selectMethod.append("  ").append("try").append("\n");
		selectMethod.append("  ").append("{").append("\n");

		StringBuffer whereclause = new StringBuffer();

		whereclause.append(" where tenant_multi_org_id = ? and (alert_type, alert_value) in ( " + dbValues + " ");
		// A null or empty map returns null rather than an empty list, before any SQL is run.
		selectMethod.append("  ").append("if(params == null || params.size() == 0) return null; ").append("\n");
		// one (type, value) placeholder pair per entry in the params map
		selectMethod.append("  ").append("StringBuffer paramsClause = new StringBuffer();").append("\n");
		// Writes one pair of cast markers per map entry. For two entries the list becomes "(cast(?
		// as VARCHAR(100)), cast(? as VARCHAR(100))),(cast(? as VARCHAR(100)), cast(? as
		// VARCHAR(100)))" once the last comma is removed. The casts give every marker a declared
		// VARCHAR(100) type.
		selectMethod.append("  ").append("for(int i = 0; i < params.size();i++)").append("\n");
		selectMethod.append("  ").append("{").append("\n");
	    
		selectMethod.append("  ").append("\t").append("paramsClause.append(\"(cast(? as VARCHAR(100)), cast(? as VARCHAR(100))),\");").append("\n");
		
		selectMethod.append("  ").append("}").append("\n");
		// The map is known to be non-empty here, so there is always a trailing comma to remove.
		selectMethod.append("  ").append("paramsClause.setLength(paramsClause.length() - 1);");
		String alertServiceableClause =  "case when "+currentTimeCalc+" > next_service_timestamp then '1' else '0' end as alert_serviceable";
		StringBuffer colbuf = new StringBuffer();
		for(String colName : colNames)
		{
			colbuf.append(colName).append(",");
		}
		colbuf.append(alertServiceableClause);
		
		String prepStmtString = "select "+colbuf.toString()+" from "+tableName+whereclause;
		
		
		// At run time the fixed SQL prefix is joined to the pair list and a closing ')' that ends
		// the IN list.
		selectMethod.append("  ").append("stmt = con.prepareStatement(\""+prepStmtString+"\"" + " + paramsClause.toString() + ')' ");
		selectMethod.append(");").append("\n");		
		
		selectMethod.append("  ").append("int keyCount = 0; ").append("\n");
		
		// The tenant is always bound at index 1, and a null tenantMultiOrg throws a
		// NullPointerException here.
		selectMethod.append("  ").append("stmt.setLong(++keyCount, tenantMultiOrg.longValue());").append("\n");

		// Each entry takes two consecutive indices: its key (the type) at 2k and its value at
		// 2k+1. For {"CARD":"1234"} that gives 1 = tenant, 2 = "CARD", 3 = "1234". Every marker
		// pair has the same shape, so the map's iteration order does not matter.
		selectMethod.append("  ").append("for(Iterator keys = params.keySet().iterator();keys.hasNext();)").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		selectMethod.append("  ").append("String key = (String)keys.next();").append("\n");
		selectMethod.append("  ").append("stmt.setString(++keyCount, key);").append("\n");
		// Keys and values are cast to String, so an entry of any other type throws a
		// ClassCastException.
		selectMethod.append("  ").append("setVarCharParam(stmt, \"\", ++keyCount, (String)params.get(key), Types.VARCHAR, 0);").append("\n");
	    selectMethod.append("  ").append("}").append("\n");		


		selectMethod.append("  ").append("results = new ArrayList();").append("\n");		
		selectMethod.append("  ").append("rs = stmt.executeQuery();").append("\n");
		selectMethod.append("  ").append("while(rs != null && rs.next())").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		selectMethod.append("  ").append("data = new HashMap();").append("\n");		
		selectMethod.append("  ").append("results.add(data);").append("\n");		
		
		
		selectMethod.append("  ").append("ResultSetMetaData rsmd = rs.getMetaData();").append("\n");
		selectMethod.append("  ").append("int cols = rsmd.getColumnCount();").append("\n");
		selectMethod.append("  ").append("for(int i=1; i <=cols; i++)").append("\n");
		selectMethod.append("  ").append("{");
		selectMethod.append("  ").append("String colName = rsmd.getColumnName(i);").append("\n");
		selectMethod.append("  ").append("Object val = null;").append("\n");		
	    selectMethod.append("  ").append("if (rsmd.getColumnType(i) == Types.TIMESTAMP)").append("\n");
	    selectMethod.append("  ").append("    val = rs.getTimestamp(i);").append("\n");
		selectMethod.append("  ").append("else").append("\n");
		selectMethod.append("  ").append("    val = rs.getObject(i);").append("\n");
		selectMethod.append("  ").append("if(val != null && val instanceof BigDecimal) ").append("\n");
		selectMethod.append("  ").append("  {").append("\n");
		selectMethod.append("  ").append("    if(rsmd.getScale(i) > 0)").append("\n");
		selectMethod.append("  ").append("    {").append("\n");			
		selectMethod.append("  ").append("      val = new Double( ((BigDecimal)val).doubleValue() );");
		selectMethod.append("  ").append("    }").append("\n");
		selectMethod.append("  ").append("    else if(rsmd.getPrecision(i) >= 19)").append("\n");
		selectMethod.append("  ").append("    {").append("\n");			
		selectMethod.append("  ").append("      val = new Long( ((BigDecimal)val).longValue() );");
		selectMethod.append("  ").append("    }").append("\n");
		selectMethod.append("  ").append("    else ").append("\n");			
		selectMethod.append("  ").append("      val = new Integer( ((BigDecimal)val).intValue() );");
		selectMethod.append("  ").append("  }").append("\n");
		
		selectMethod.append("  ").append("data.put(colName.toLowerCase(), val);").append("\n");
		selectMethod.append("  ").append("}").append("\n");
		selectMethod.append("  ").append("}").append("\n");		
		selectMethod.append("  ").append("}").append("\n");
		
		selectMethod.append("  ").append("finally").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		selectMethod.append("  ").append("if(stmt != null) stmt.close();").append("\n");
		selectMethod.append("  ").append("if(rs != null) rs.close();").append("\n");
		selectMethod.append("  ").append("}").append("\n");
		selectMethod.append("  ").append("return results;").append("\n");
		
		selectMethod.append("  ").append("}").append("\n");		
		
		return selectMethod.toString();
	}		

	
	/**
	 * The closed update writes every column in the metadata except alert_id. The set is filled
	 * from the metadata map's keys, but the update builder matches it against each column's
	 * cm.name.
	 */
	protected String generateUpdateClosedQueryCode(String tableName, String schemaName) throws Exception
	{	
		Set<String> colNames = alertTableMeta.cols.keySet();
		//update every column except the key
		Map<String, String> includeCols = new HashMap<String, String>();
		for(String col : colNames)
		{
			includeCols.put(col, col);
		}
		
		// alert_id is left out because it is used only to find the row in the where clause.
		includeCols.remove("alert_id");		
		return generateAlertUpdateQueryCode(tableName, schemaName, "updateAlertClosed", includeCols);
	}	
	
	/**
	 * Only the keys of these maps are read, through containsKey, so each value simply repeats its
	 * key. Queue is the widest set. Resurface leaves out queue_id, base_rule_id, rule_version_nbr
	 * and queue_entry_timestamp. Other also leaves out result_id and next_service_timestamp.
	 * Auto-close writes only lstupdt_user, lstupdt_timestamp and next_service_timestamp. It does
	 * not write lstupdt_nbr, so the version number stays the same, although it is still checked in
	 * the where clause. A listed name that is missing from the metadata is skipped.
	 */
	static Map<String, String> UPDATE_QUEUE_COLS = new HashMap<String, String>();
	static Map<String, String> UPDATE_RESURFACE_COLS;
	static Map<String, String> UPDATE_OTHER_COLS;
	static Map<String, String> UPDATE_AUTOCLOSE_COLS;

	static{
		UPDATE_QUEUE_COLS.put("queue_id", "queue_id");
		UPDATE_QUEUE_COLS.put("result_id", "result_id");
		UPDATE_QUEUE_COLS.put("base_rule_id", "base_rule_id");
		UPDATE_QUEUE_COLS.put("rule_version_nbr", "rule_version_nbr");
		UPDATE_QUEUE_COLS.put("fraud_score", "fraud_score");
		UPDATE_QUEUE_COLS.put("fraud_score_reason_code_1", "fraud_score_reason_code_1");
		UPDATE_QUEUE_COLS.put("fraud_score_reason_code_2", "fraud_score_reason_code_2");
		UPDATE_QUEUE_COLS.put("fraud_score_reason_code_3", "fraud_score_reason_code_3");
		UPDATE_QUEUE_COLS.put("hwm_fraud_score", "hwm_fraud_score");
		UPDATE_QUEUE_COLS.put("hwm_fraud_score_reason_code_1", "hwm_fraud_score_reason_code_1");
		UPDATE_QUEUE_COLS.put("hwm_fraud_score_reason_code_2", "hwm_fraud_score_reason_code_2");
		UPDATE_QUEUE_COLS.put("hwm_fraud_score_reason_code_3", "hwm_fraud_score_reason_code_3");
		UPDATE_QUEUE_COLS.put("lst_transaction_amt", "lst_transaction_amt");
		UPDATE_QUEUE_COLS.put("lst_transaction_mod_amt", "lst_transaction_mod_amt");
		UPDATE_QUEUE_COLS.put("lstupdt_user", "lstupdt_user");
		UPDATE_QUEUE_COLS.put("lstupdt_timestamp", "lstupdt_timestamp");
		UPDATE_QUEUE_COLS.put("next_service_timestamp", "next_service_timestamp");
		UPDATE_QUEUE_COLS.put("queue_entry_timestamp", "queue_entry_timestamp");
		UPDATE_QUEUE_COLS.put("lstupdt_nbr", "lstupdt_nbr");
		UPDATE_QUEUE_COLS.put("lst_transaction_timestamp", "lst_transaction_timestamp");
		
		UPDATE_RESURFACE_COLS = new HashMap<String, String>();
		UPDATE_RESURFACE_COLS.put("result_id", "result_id");
		UPDATE_RESURFACE_COLS.put("fraud_score", "fraud_score");
		UPDATE_RESURFACE_COLS.put("fraud_score_reason_code_1", "fraud_score_reason_code_1");
		UPDATE_RESURFACE_COLS.put("fraud_score_reason_code_2", "fraud_score_reason_code_2");
		UPDATE_RESURFACE_COLS.put("fraud_score_reason_code_3", "fraud_score_reason_code_3");
		UPDATE_RESURFACE_COLS.put("hwm_fraud_score", "hwm_fraud_score");
		UPDATE_RESURFACE_COLS.put("hwm_fraud_score_reason_code_1", "hwm_fraud_score_reason_code_1");
		UPDATE_RESURFACE_COLS.put("hwm_fraud_score_reason_code_2", "hwm_fraud_score_reason_code_2");
		UPDATE_RESURFACE_COLS.put("hwm_fraud_score_reason_code_3", "hwm_fraud_score_reason_code_3");
		UPDATE_RESURFACE_COLS.put("lst_transaction_amt", "lst_transaction_amt");
		UPDATE_RESURFACE_COLS.put("lst_transaction_mod_amt", "lst_transaction_mod_amt");
		UPDATE_RESURFACE_COLS.put("lstupdt_user", "lstupdt_user");
		UPDATE_RESURFACE_COLS.put("lstupdt_timestamp", "lstupdt_timestamp");
		UPDATE_RESURFACE_COLS.put("next_service_timestamp", "next_service_timestamp");
		UPDATE_RESURFACE_COLS.put("lstupdt_nbr", "lstupdt_nbr");
		UPDATE_RESURFACE_COLS.put("lst_transaction_timestamp", "lst_transaction_timestamp");
		
		UPDATE_OTHER_COLS = new HashMap<String, String>();
		UPDATE_OTHER_COLS.put("fraud_score", "fraud_score");
		UPDATE_OTHER_COLS.put("fraud_score_reason_code_1", "fraud_score_reason_code_1");
		UPDATE_OTHER_COLS.put("fraud_score_reason_code_2", "fraud_score_reason_code_2");
		UPDATE_OTHER_COLS.put("fraud_score_reason_code_3", "fraud_score_reason_code_3");
		UPDATE_OTHER_COLS.put("hwm_fraud_score", "hwm_fraud_score");
		UPDATE_OTHER_COLS.put("hwm_fraud_score_reason_code_1", "hwm_fraud_score_reason_code_1");
		UPDATE_OTHER_COLS.put("hwm_fraud_score_reason_code_2", "hwm_fraud_score_reason_code_2");
		UPDATE_OTHER_COLS.put("hwm_fraud_score_reason_code_3", "hwm_fraud_score_reason_code_3");
		UPDATE_OTHER_COLS.put("lst_transaction_amt", "lst_transaction_amt");
		UPDATE_OTHER_COLS.put("lst_transaction_mod_amt", "lst_transaction_mod_amt");
		UPDATE_OTHER_COLS.put("lstupdt_user", "lstupdt_user");
		UPDATE_OTHER_COLS.put("lstupdt_timestamp", "lstupdt_timestamp");
		UPDATE_OTHER_COLS.put("lstupdt_nbr", "lstupdt_nbr");
		UPDATE_OTHER_COLS.put("lst_transaction_timestamp", "lst_transaction_timestamp");
		
		UPDATE_AUTOCLOSE_COLS = new HashMap<String, String>();
		UPDATE_AUTOCLOSE_COLS.put("lstupdt_user", "lstupdt_user");
		UPDATE_AUTOCLOSE_COLS.put("lstupdt_timestamp", "lstupdt_timestamp");
		UPDATE_AUTOCLOSE_COLS.put("next_service_timestamp", "next_service_timestamp");
	}
	
	/**
	 * Each of these four wrappers only pairs a generated method name with one of the static column
	 * sets.
	 */
	protected String generateUpdateQueueQueryCode(String tableName, String schemaName) throws Exception
	{	
		return generateAlertUpdateQueryCode(tableName, schemaName, "updateAlertQueue", UPDATE_QUEUE_COLS);
	}
	protected String generateUpdateResurfaceQueryCode(String tableName, String schemaName) throws Exception
	{	
		return generateAlertUpdateQueryCode(tableName, schemaName, "updateAlertResurface", UPDATE_RESURFACE_COLS);
	}	
	protected String generateUpdateOtherQueryCode(String tableName, String schemaName) throws Exception
	{	
		return generateAlertUpdateQueryCode(tableName, schemaName, "updateAlertOther", UPDATE_OTHER_COLS);
	}	
	protected String generateUpdateAutoCloseQueryCode(String tableName, String schemaName) throws Exception
	{	
		return generateAlertUpdateQueryCode(tableName, schemaName, "updateAlertAutoClose", UPDATE_AUTOCLOSE_COLS);
	}	
	/**
	 * Builds the source of "public void <methodName>(Map params, Connection con)". The update sets
	 * each included column to a "?" in metadata iteration order, and then binds alert_id and
	 * lstupdt_nbr in the where clause, with the indices running on from the set columns. With
	 * auto-close's three columns, the set binds take indices 1 to 3 and the where binds take 4 and
	 * 5. A null includeCols includes every column.
	 */
	protected String generateAlertUpdateQueryCode(String tableName, String schemaName, String methodName, Map<String, String> includeCols) throws Exception	
	{
		log.info("Generating update query code for " + methodName + " on table "+tableName);
		
		StringBuffer params = new StringBuffer();
		StringBuffer updateMethod = new StringBuffer();
		StringBuffer updateStatement = new StringBuffer();

        // These metadata slots are filled in the same pass over the columns. If either column is
        // missing, its slot stays null and the where-clause loop throws a NullPointerException.
        Map<String, TableMetadata.ColumnMetadata> whereParams = new HashMap<String, TableMetadata.ColumnMetadata>();
        whereParams.put("alert_id", null);
        whereParams.put("lstupdt_nbr", null);
		
		StringBuffer whereclause = new StringBuffer();
		
		
		updateMethod.append("public void "+methodName+"(Map params, Connection con) throws Exception");
		updateMethod.append("\n{\n");
		updateMethod.append("  ").append("ResultSet rs = null;").append("\n");
		updateMethod.append("  ").append("PreparedStatement stmt = null;").append("\n");
		updateMethod.append("  ").append("PreparedStatement keyStmt = null;").append("\n");
		updateMethod.append("  ").append("Object param = null;").append("\n");
		
		updateMethod.append("  ").append("if(con == null)").append("\n");
		updateMethod.append("  ").append("\t").append("throw new IllegalStateException(\" A valid connection object is required\");").append("\n");
		
		updateMethod.append("  ").append("try").append("\n");
		updateMethod.append("  ").append("{").append("\n");	
		
		int i = 0;
		StringBuffer colValues = new StringBuffer();

        //add sql column meta data, where params
        Map<String, TableMetadata.ColumnMetadata> cms = alertTableMeta.cols;
        // The loop walks every metadata column, so the order of the set clause follows the
        // metadata map's iteration order.
        for(String col : cms.keySet())
        {
	         TableMetadata.ColumnMetadata cm = cms.get(col);
	         String colName = cm.name;
	         String dataType = cm.type;
	         int isNullable = cm.isNullable;
	         int scale = cm.scale;
	         
	         if(whereParams.containsKey(colName))
	        	 whereParams.put(colName, cm);
			   
			boolean shouldInclude = (includeCols == null) ? true : includeCols.containsKey(colName);

			if(!shouldInclude)
				continue;
				
			i++;	
				
			// the new version number is bound from "new_lstupdt_nbr"; the old one stays in the where clause
			if(colName.equals("lstupdt_nbr"))
			{
				// lstupdt_nbr is set from the params entry "new_lstupdt_nbr", while the where
				// clause binds the old value under "lstupdt_nbr". The update therefore only
				// succeeds if the caller's old version still matches the row.
				params.append(generateSetParamCode(i, colName, "new_lstupdt_nbr", dataType, scale, isNullable));
			}else{
				params.append(generateSetParamCode(i, colName, dataType, scale, isNullable));
			}
		
			// Every included column adds "col = ?,"; the trailing comma is removed after the loop.
			colValues.append(colName+" = ?,");
			
        }
        
        whereclause.append(" where ");
        for(String key : whereParams.keySet())
		{
			whereclause.append(key+" = ? and ");
			
			TableMetadata.ColumnMetadata cmd = whereParams.get(key);
            i++;
			params.append(generateSetParamCode(i, key, cmd.type, cmd.scale, cmd.isNullable));
		}
        // i is always at least 2 here, because of the where columns. At least one set column must
        // be included, since an empty colValues cannot be shortened by one.
        if(i>0)
        {
        	colValues.setLength(colValues.length() - 1);
        	whereclause.setLength(whereclause.length() - 5);//removing the last 'and'
        }
		
		// The update SQL uses the lower-cased table name, which gives, for example, "update
		// fcm_alert set a = ?,b = ? where alert_id = ? and lstupdt_nbr = ?", with the where
		// columns in HashMap order.
		updateStatement.append("\t").append("stmt = con.prepareStatement(\"update "+tableName.toLowerCase()+" set "+colValues.toString() + whereclause.toString() + "\"" +  ");");
	
		updateStatement.append("\n").append(params).append("\n");
		updateStatement.append("\t").append("int rowsUpdated = stmt.executeUpdate();").append("\n");
		// Any row count other than one throws an exception. That covers a missing alert_id as well
		// as an lstupdt_nbr that another update has already changed.
		updateStatement.append("\t").append("if(rowsUpdated != 1) throw new NoRecordsUpdatedException();").append("\n");

		updateMethod.append(updateStatement);
		
		updateMethod.append("  ").append("}").append("\n");	
		
		updateMethod.append("  ").append("finally").append("\n");	
		updateMethod.append("  ").append("{").append("\n");	
		updateMethod.append("  ").append(" if(stmt != null) stmt.close();").append("\n");	
		updateMethod.append("  ").append(" if(keyStmt != null) keyStmt.close();").append("\n");	
		updateMethod.append("  ").append(" if(rs != null) rs.close();").append("\n");	
		updateMethod.append("  ").append("}").append("\n");	
		
		updateMethod.append("}").append("\n");
		
		return updateMethod.toString();
	}	
	
	/**
	 * Runs the generator outside the service, loading the "UnitTest" configuration and dumping the
	 * generated class file.
	 */
	public static void main(String[] args) throws Exception{
	    
	    // The folder ends in a slash because the output path is built by plain concatenation.
	    System.setProperty("codegenFolder", "c:/temp/codegen/");
	    Controller.loadConfigProperties("UnitTest");
	    
	    // The generator comes from ServiceFactory, not from this class's constructor, so the
	    // factory decides which BaseDao it uses.
	    AlertCodeGenerator codegen = ServiceFactory.getInstance().getAlertCodeGenerator();
	    System.out.println(codegen.toString());	  
	    // The debug level is raised only after the generator has been obtained.
	    log.setLevel(Level.DEBUG);	    
	    codegen.getAlertDao();	    
	}
	
   /**
    * Joins every field and the superclass's toString, with four spaces between them. It includes
    * the connection and the generated DAO, both of which are null when generation was disabled.
    */
   @Override
   public String toString()
   {
        final String TAB = "    ";
        
        String retValue = "";
        
        retValue = "AlertCodeGenerator ( "
            + super.toString() + TAB
            + "outputFolder = " + this.outputFolder + TAB
            + "schemaName = " + this.schemaName + TAB
            + "alertTableMeta = " + this.alertTableMeta + TAB
            + "alertActionTableMeta = " + this.alertActionTableMeta + TAB
            + "sorconn = " + this.sorconn + TAB
            + "alertDao = " + this.alertDao + TAB
            + " )";
    
        return retValue;
   }

}
