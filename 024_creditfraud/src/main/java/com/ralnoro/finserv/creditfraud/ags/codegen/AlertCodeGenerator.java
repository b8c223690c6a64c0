/*
 * Generates and loads, at startup, a JDBC data access class for the FCM_ALERT and FCM_ALERT_ACTION
 * tables that implements AlertDao. The constructor reads both tables' column metadata over a "sor"
 * connection. It then builds Java source text for each insert, select and update method, compiles
 * it into one new class with Javassist and keeps an instance in alertDao. The SQL text is fixed at
 * generation time from the metadata, the database engine setting and the static column sets.
 * Callers supply only parameter values and a Connection when they invoke the generated methods.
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

public class AlertCodeGenerator extends AbstractCodeGenerator implements Constants {

	/**
	 * Shares the code-generation log component, so generation messages can be tuned apart from
	 * other logging.
	 */
	protected static final Logger log = LogManager.getLogger(AlertCodeGenerator.class, LogManager.LogComponent.CODEGEN) ;

	public static final String BEAN_NAME = "agsAlertCodegen";
	
	protected String outputFolder;

	/**
	 * Name of the system property holding the folder where the generated class file is also
	 * written; a blank or absent value skips the file.
	 */
	public static final String AGS_CODEGEN_FOLDER = "codegenFolder";
	
	protected String schemaName;

	protected TableMetadata alertTableMeta;
	protected TableMetadata alertActionTableMeta;
	

	
	/**
	 * Connection taken from the thread-local "sor" slot in init and kept for the insert
	 * generators, which receive it as their last argument.
	 */
	protected Connection sorconn;
	
	/**
	 * Stays null when alert code generation is switched off, because init returns before anything
	 * is generated.
	 */
	protected AlertDao alertDao;

	public AlertDao getAlertDao() {
		return alertDao;
	}
	
	/**
	 * The DAO is handed over before init runs, since init reads table metadata through _dao.
	 */
	public AlertCodeGenerator(BaseDao dao) {
		setDAO(dao);
		init();
	}

	protected void init() {

		// With the flag off, every field below stays null and no class is generated.
		if(!Controller.shouldCodegenAlerts()) return;

		log.info("Starting code generation for alert, alert_action tables.");
		
		dbEngine = Controller.getProperties().getSorEngine();
		
		outputFolder = System.getProperty(AGS_CODEGEN_FOLDER);
		
		// The metadata reads below are committed in the finally block to end their transaction
		// whether or not they succeed. A commit failure is ignored, and a metadata failure is only
		// logged, so generation still goes ahead.
		sorconn = ServiceFactory.getThreadLocalConnection("sor");
		try {
			alertTableMeta = _dao.getTableMetadata("FCM_ALERT", sorconn);
			alertActionTableMeta = _dao.getTableMetadata("FCM_ALERT_ACTION", sorconn);
		
		} catch (Exception e) {
			log.error("Exception getting Alert meta data", e);
		} finally {
			if(sorconn != null) {
				try {
					sorconn.commit();
				} catch (Exception ex) {}
			}
		}
		
		// Any Throwable from generation, including Javassist compile errors and class-definition
		// errors, aborts construction as an unchecked exception.
		try {
			generateAlertQueries();
		} catch (Throwable e) {
			throw new RuntimeException("Fatal error: Unable to code generate tranasaction tables", e);
		}
	}

	private Object generateAlertQueries() throws Exception {
		log.info("Begin alert code generation");
		alertDao = _generateAlertQueryCode();
		log.info("Alert code generation succesful");
		return null;
	}

	/**
	 * Builds AlertDaoImpl method by method. Each generator returns a method's source text,
	 * CtNewMethod.make compiles it against the new class, and addMethod attaches it. The class is
	 * then loaded and instantiated, and its bytecode is optionally written to outputFolder.
	 */
	private AlertDao  _generateAlertQueryCode() throws Exception 
	{
		try {
			String alertTable = "FCM_ALERT";
			String alertActionTable = "FCM_ALERT_ACTION";
			
			ClassPool cp = ClassPool.getDefault();
		    // Pruning is a static setting of Javassist, so this affects every class in the default
		    // pool. With it off, the class data survives the freeze done by toClass, which lets
		    // toBytecode below still write the class file.
		    ClassPool.doPruning = false;
		    // Javassist's compiler resolves simple names in the generated source only through
		    // these imports. Without them, names such as HashMap, PreparedStatement or BigDecimal
		    // in the text would not compile. The compiler also lacks generics, which is why the
		    // generated code uses raw types.
		    cp.importPackage("java.sql");
	    	cp.importPackage("java.util");
	    	cp.importPackage("java.math");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.dao");
			cp.importPackage("com.ralnoro.finserv.creditfraud.common.persistence");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.service");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.codegen");
			
			
		    CtClass base = cp.get("com.ralnoro.finserv.creditfraud.ags.dao.AlertDao");
		    
			String className = "com.ralnoro.finserv.creditfraud.ags.dao.codegen.AlertDaoImpl";
			CtClass cl = cp.makeClass( className );
		    if(log.isDebugEnabled())
		    	log.debug("Package: "+cl.getPackageName() + " Class: " + cl.getSimpleName());
		    	
		    cl.addInterface( base );
		    
		    // A public no-argument constructor is required for the newInstance call after toClass.
		    CtConstructor co = CtNewConstructor.defaultConstructor( cl );
		    cl.addConstructor( co );
		    
			// create alert
	    	String keyCol = "alert_id" ;
	    	String identityCol = null;
	    	List<String> sequences = null;
	    	// Chooses how the new key is produced. For db2, identityCol becomes "alert_id" and
	    	// sequences stays null. For oracle, sequences becomes ["alert_id"] and identityCol
	    	// stays null. Any other engine stops generation with a ServiceException.
	    	if("db2".equals(dbEngine)) {
	    		identityCol = keyCol;
	    	} else if("oracle".equals(dbEngine)) {
	    		sequences = new ArrayList<String>();
	    		sequences.add(keyCol);
	    	} else {
	    		throw new ServiceException("Fatal code generation error : Unsuported database " + dbEngine);
	    	}
	    	
			String createAlertCode = generateInsertQueryCode(alertTable, schemaName, "createAlert", sequences, identityCol, keyCol, INSERT_KEY.RETURN_GENERATED_KEY, sorconn);
			CtMethod m1 = CtNewMethod.make(createAlertCode, cl);
			cl.addMethod(m1);
			
			// create alert action			
			keyCol = "alert_action_id" ;
	    	identityCol = null;
	    	sequences = null;
	    	// Same engine check as above, repeated for the alert action key column.
	    	if("db2".equals(dbEngine)) {
	    		identityCol = keyCol;
	    	} else if("oracle".equals(dbEngine)) {
	    		sequences = new ArrayList<String>();
	    		sequences.add(keyCol);
	    	} else {
	    		throw new ServiceException("Fatal code generation error : Unsuported database " + dbEngine);
	    	}
	    	
			String createAlertActionCode = generateInsertQueryCode(alertActionTable, schemaName, "createAlertAction", sequences, identityCol, keyCol, INSERT_KEY.RETURN_GENERATED_KEY, sorconn);
			CtMethod m2 = CtNewMethod.make(createAlertActionCode, cl);
			cl.addMethod(m2);
			
			// Map to hold column names and their types.			
			// get alert by type
			Map<String, String> whereParams1 = new HashMap<String, String>();
			whereParams1.put("alert_type", null);
			whereParams1.put("alert_value", null);
			
			Map<String, String> whereParams2 = new HashMap<String, String>();
			whereParams2.put("xqo_cust_num", null);
		
			// Every metadata key goes into the select list, in the metadata map's iteration order.
			Set<String> colNames = alertTableMeta.cols.keySet();
			Map<String, TableMetadata.ColumnMetadata> acm = alertTableMeta.cols;
			for(String col : acm.keySet()) {
				TableMetadata.ColumnMetadata cm = acm.get(col);
				String colName = cm.name;
				String dataType = cm.type;
				
				// create a data type list for params - used for select query generation
				
				
				if(whereParams1.containsKey(colName)) {
					whereParams1.put(colName, dataType);
				}
					
				if(whereParams2.containsKey(colName)) {
					whereParams2.put(colName, dataType);
				}
				
				
			}
			
			// Both calls produce a method named getAlert. The first takes two String parameters
			// plus a Connection and the second takes one String plus a Connection, so they exist
			// side by side as overloads. The order of the two String parameters follows HashMap
			// iteration over whereParams1.
			String selectCode1 = _generateAlertSelectQuery(alertTable, colNames, whereParams1);
			CtMethod m31 = CtNewMethod.make(selectCode1, cl);
			cl.addMethod(m31);
			
			String selectCode2 = _generateAlertSelectQuery(alertTable, colNames, whereParams2);
			CtMethod m32 = CtNewMethod.make(selectCode2, cl);
			cl.addMethod(m32);

			String selectCode3 = _generateAlertByTypeSelectQuery(alertTable, colNames, whereParams1);
			CtMethod m33 = CtNewMethod.make(selectCode3, cl);
			cl.addMethod(m33);
			
			
			// update alert closed
			String updateClosedCode = generateUpdateClosedQueryCode(alertTable, schemaName);
			CtMethod m4 = CtNewMethod.make(updateClosedCode, cl);
			cl.addMethod(m4);
			
			// update queue cols
			String updateQueueCode = generateUpdateQueueQueryCode(alertTable, schemaName);
			CtMethod m5 = CtNewMethod.make(updateQueueCode, cl);
			cl.addMethod(m5);
			
			String updateResurfaceCode = generateUpdateResurfaceQueryCode(alertTable, schemaName);
			CtMethod m6 = CtNewMethod.make(updateResurfaceCode, cl);
			cl.addMethod(m6);

			String updateOtherCode = generateUpdateOtherQueryCode(alertTable, schemaName);
			CtMethod m7 = CtNewMethod.make(updateOtherCode, cl);
			cl.addMethod(m7);
			
		    // The class gets its AlertDao interface from addInterface above, so the cast succeeds.
		    // The instance has no state, and each generated method works only on the Connection
		    // passed in.
		    Class c = cl.toClass();
			AlertDao dao = (AlertDao)c.newInstance();
		    
		    // The folder is joined to the dotted class name with no separator, so it needs a
		    // trailing slash. The file is written as "<folder>com.ralnoro...AlertDaoImpl.class".
		    if(!StringUtil.isEmptyIgnoreSpace(outputFolder)) {
		    	String outputFile = outputFolder + className + ".class";
		    	log.debug("Writing generated code to " + outputFile);
			    cl.toBytecode(new DataOutputStream(new FileOutputStream(outputFile)));
		    }
		    
		    return dao;

		} catch(Exception e) {
			throw e;
		}
	}

	
	/**
	 * Returns source for a getAlert overload that selects every column plus alert_serviceable with
	 * an equality test on each key of whereParams. Each row is returned as a map keyed by
	 * lower-case column name.
	 */
	private String _generateAlertSelectQuery(String tableName, Collection<String> colNames, Map<String, String> whereParams) throws Exception 
	{
		log.debug("Generating select query code for " + tableName);
		StringBuffer selectMethod = new StringBuffer();
		StringBuffer methodParams = new StringBuffer();
		StringBuffer paramsMapBuffer = new StringBuffer();
		paramsMapBuffer.append("Map params = new HashMap();").append("\n");
		paramsMapBuffer.append("Object param = null;").append("\n");
		// Each WHERE column becomes a String parameter of the same name, whatever the column's SQL
		// type. The Connection is always the last parameter.
		for(String param : whereParams.keySet()) {
			methodParams.append("String " + param + ", ");
			paramsMapBuffer.append("params.put(\"" + param + "\"," + param + ");").append("\n");
		}
		methodParams.append(" Connection con");
		
		
		selectMethod.append("public List getAlert(" + methodParams.toString() + ") throws Exception");
		selectMethod.append("\n").append("{").append("\n");
		selectMethod.append("  ").append("PreparedStatement stmt = null;").append("\n");
		selectMethod.append("  ").append("ResultSet rs = null;").append("\n");
		selectMethod.append("  ").append("List results = new ArrayList();").append("\n");
		selectMethod.append("  ").append("String tableName = \"" + tableName + "\";").append("\n");
		selectMethod.append("  ").append(paramsMapBuffer.toString());
		selectMethod.append("  ").append("Map data = null;").append("\n");
		
		// The generated method rejects a null connection before touching the database.
		selectMethod.append("  ").append("if(con == null)").append("\n");
		selectMethod.append("  ").append("\t").append("throw new IllegalStateException(\" A valid connection object is required\");").append("\n");
		
		selectMethod.append("  ").append("try").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		
		// build the where clause and set column values
		int i=0;
		StringBuffer whereclause = new StringBuffer();
		StringBuffer params = new StringBuffer();
		whereclause.append(" where ");
		
		for(String key : whereParams.keySet()) {
			whereclause.append(key + " = ? and ");
			params.append(generateSetParamCode(++i, key, whereParams.get(key)));
		}
		
		// Removes the trailing " and ", which is five characters. For example, " where alert_type
		// = ? and alert_value = ? and " becomes " where alert_type = ? and alert_value = ?".
		if(i > 0) whereclause.setLength(whereclause.length() - 5);
		
		// Uses DB2 special registers, or sys_extract_utc on Oracle, to compare the current UTC time
		// with next_service_timestamp.
		// The extra alert_serviceable column is '1' once that time has passed, otherwise '0'.
		String alertServiceableClause = "oracle".equals(dbEngine)
				? "case when sys_extract_utc(systimestamp) > next_service_timestamp then '1' else '0' end as alert_serviceable"
				: "case when (current timestamp - current timezone) > next_service_timestamp then '1' else '0' end as alert_serviceable";
		
		// build select statement
		StringBuffer colbuf = new StringBuffer();
		// Each column is followed by a comma, and the serviceable expression comes last, so the
		// list never ends in a comma.
		for(String colName : colNames) {
			colbuf.append(colName).append(",");
		}
		colbuf.append(alertServiceableClause);
		
		String prepStmtString = "select " + colbuf.toString() + " from " + tableName + whereclause ;
		

		// The SQL is embedded as a Java string literal in the generated source, so only the bound
		// values vary at runtime.
		selectMethod.append("  ").append("stmt = con.prepareStatement(\"" + prepStmtString + "\");").append("\n");
		selectMethod.append("  ").append(params.toString()).append("\n");
		selectMethod.append("  ").append("results = new ArrayList();").append("\n");
		selectMethod.append("  ").append("rs = stmt.executeQuery();").append("\n");
		// Each row gets a fresh map that is added to results before it is filled. No matching rows
		// gives an empty list, not null.
		selectMethod.append("  ").append("while(rs != null && rs.next())").append("\n");
		selectMethod.append("  ").append("{").append("\n");			
		selectMethod.append("  ").append("data = new HashMap();").append("\n");
		selectMethod.append("  ").append("results.add(data);").append("\n");
		selectMethod.append("  ").append("ResultSetMetaData rsmd = rs.getMetaData();").append("\n");
		selectMethod.append("  ").append("int cols = rsmd.getColumnCount();").append("\n");
		selectMethod.append("  ").append("for(int i=1; i <=cols; i++)").append("\n");
		selectMethod.append("  ").append("{");
		selectMethod.append("  ").append("String colName = rsmd.getColumnName(i);").append("\n");
		selectMethod.append("  ").append("Object val = rs.getObject(i);").append("\n");			
		// BigDecimal values, as JDBC commonly returns for numeric columns, are turned into Double.
		// Values beyond double precision are rounded.
		selectMethod.append("  ").append("if(val != null && val instanceof BigDecimal) ").append("\n");
		selectMethod.append("  ").append("  val = new Double( ((BigDecimal)val).doubleValue() );");
		selectMethod.append("  ").append("data.put(colName.toLowerCase(), val);").append("\n");
		selectMethod.append("  ").append("}").append("\n");	
		selectMethod.append("  ").append("}").append("\n");	
		selectMethod.append("  ").append("}").append("\n");
		// There is no catch, so SQL errors reach the caller. The statement is closed first, and
		// then the result set.
		selectMethod.append("  ").append("finally").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		selectMethod.append("  ").append("if(stmt != null) stmt.close();").append("\n");
		selectMethod.append("  ").append("if(rs != null) rs.close();").append("\n");
		selectMethod.append("  ").append("}").append("\n");
		selectMethod.append("  ").append("return results;").append("\n");
		selectMethod.append("  ").append("}").append("\n");
		
		
		return selectMethod.toString();
	}
	
	// where param values passed in a map
	private String _generateAlertByTypeSelectQuery(String tableName, Collection<String> colNames, Map<String, String> whereParams) throws Exception 
	{
		log.debug("Generating select query code for " + tableName);
		StringBuffer selectMethod = new StringBuffer();
		selectMethod.append("public List getAlertByType(Map params, Connection con) throws Exception");
		selectMethod.append("\n").append("{").append("\n");

		selectMethod.append("  ").append("PreparedStatement stmt = null;").append("\n");
		selectMethod.append("  ").append("ResultSet rs = null;").append("\n");
		selectMethod.append("  ").append("List results = new ArrayList();").append("\n");
		selectMethod.append("  ").append("String tableName = \"" + tableName + "\";").append("\n");
		selectMethod.append("  ").append("Map data = null;").append("\n");
		
		selectMethod.append("  ").append("if(con == null)").append("\n");
		selectMethod.append("  ").append("\t").append("throw new IllegalStateException(\" A valid connection object is required\");").append("\n");
		
		selectMethod.append("  ").append("try").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		
		// build the where clause; one (type, value) pair per map entry is appended at runtime
		StringBuffer whereclause = new StringBuffer();
		// DB2 needs the row list written as a VALUES clause, while Oracle takes the bare list of
		// pairs. The closing parenthesis is added at runtime after the pairs.
		whereclause.append(" where (alert_type, alert_value) in ( " + ("oracle".equals(dbEngine) ? "" : "values "));
		
		// A null or empty map makes the generated method return null, not an empty list, so
		// callers must check for null.
		selectMethod.append("  ").append("if(params == null || params.size() == 0) return null; ").append("\n");
		selectMethod.append("  ").append("StringBuffer paramsClause = new StringBuffer();").append("\n");
		selectMethod.append("  ").append("for(int i = 0; i < params.size();i++)").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		// One pair of markers is emitted per map entry, each with an explicit VARCHAR(100) type.
		// The final setLength drops the trailing comma.
		selectMethod.append("  ").append("\t").append("paramsClause.append(\"(cast(? as VARCHAR(100)), cast(? as VARCHAR(100))),\");").append("\n");
		selectMethod.append("  ").append("}").append("\n");
		selectMethod.append("  ").append("paramsClause.setLength(paramsClause.length() - 1);");
		
		String alertServiceableClause = "oracle".equals(dbEngine)
				? "case when sys_extract_utc(systimestamp) > next_service_timestamp then '1' else '0' end as alert_serviceable"
				: "case when (current timestamp - current timezone) > next_service_timestamp then '1' else '0' end as alert_serviceable";
		
		// build select statement
		StringBuffer colbuf = new StringBuffer();
		for(String colName : colNames) {
			colbuf.append(colName).append(",");
		}
		colbuf.append(alertServiceableClause);
		
		String prepStmtString = "select " + colbuf.toString() + " from " + tableName + whereclause;
		

		// Example on DB2 with two entries: "... from FCM_ALERT where (alert_type, alert_value) in
		// ( values (cast(? as VARCHAR(100)), cast(? as VARCHAR(100))),(cast(? as VARCHAR(100)),
		// cast(? as VARCHAR(100))))".
		selectMethod.append("  ").append("stmt = con.prepareStatement(\"" + prepStmtString + "\"" + " + paramsClause.toString() + ')' );").append("\n");
		// set params
		selectMethod.append("  ").append("int keyCount = 0; ").append("\n");
		// Two markers are bound per entry, key then value, in keySet order. Entries {A=1, B=2}
		// bind A, 1, B, 2 to markers 1 to 4, assuming that iteration order.
		selectMethod.append("  ").append("for(Iterator keys = params.keySet().iterator();keys.hasNext();)").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		selectMethod.append("  ").append("String key = (String)keys.next();").append("\n");
		selectMethod.append("  ").append("stmt.setString(++keyCount, key);").append("\n");
		selectMethod.append("  ").append("stmt.setString(++keyCount, (String)params.get(key));").append("\n");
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
		selectMethod.append("  ").append("Object val = rs.getObject(i);").append("\n");			
		selectMethod.append("  ").append("if(val != null && val instanceof BigDecimal) ").append("\n");
		selectMethod.append("  ").append("  val = new Double( ((BigDecimal)val).doubleValue() );");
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
	 * Sets every column except alert_id, which stays the row key in the WHERE clause. This also
	 * covers lstupdt_nbr.
	 */
	protected String generateUpdateClosedQueryCode(String tableName, String schemaName) throws Exception 
	{
		Set<String> colNames = alertTableMeta.cols.keySet();
		Map<String, String> includeCols = new HashMap<String, String>();
		for(String col : colNames) {
			includeCols.put(col, col);
		}
		includeCols.remove("alert_id");
		return generateAlertUpdateQueryCode(tableName, schemaName, "updateAlertClosed", includeCols);
	}
	
	/**
	 * Column sets for the three partial updates. Only the keys matter, since
	 * generateAlertUpdateQueryCode just calls containsKey. The queue set has 20 columns. The
	 * resurface set has 16, lacking queue_id, base_rule_id, rule_version_nbr and
	 * queue_entry_timestamp. The other set has 14, further lacking result_id and
	 * next_service_timestamp.
	 */
	static Map<String, String> UPDATE_QUEUE_COLS = new HashMap<String, String>();
	static Map<String, String> UPDATE_RESURFACE_COLS ;
	static Map<String, String> UPDATE_OTHER_COLS ;
	static {
		UPDATE_QUEUE_COLS.put("queue_id", "queue_id") ;
		UPDATE_QUEUE_COLS.put("result_id", "result_id") ;
		UPDATE_QUEUE_COLS.put("base_rule_id", "base_rule_id") ;
		UPDATE_QUEUE_COLS.put("rule_version_nbr", "rule_version_nbr") ;
		UPDATE_QUEUE_COLS.put("fraud_score", "fraud_score") ;
		UPDATE_QUEUE_COLS.put("fraud_score_reason_code_1", "fraud_score_reason_code_1") ;
		UPDATE_QUEUE_COLS.put("fraud_score_reason_code_2", "fraud_score_reason_code_2") ;
		UPDATE_QUEUE_COLS.put("fraud_score_reason_code_3", "fraud_score_reason_code_3") ;
		UPDATE_QUEUE_COLS.put("hwm_fraud_score", "hwm_fraud_score") ;
		UPDATE_QUEUE_COLS.put("hwm_fraud_score_reason_code_1", "hwm_fraud_score_reason_code_1") ;
		UPDATE_QUEUE_COLS.put("hwm_fraud_score_reason_code_2", "hwm_fraud_score_reason_code_2") ;
		UPDATE_QUEUE_COLS.put("hwm_fraud_score_reason_code_3", "hwm_fraud_score_reason_code_3") ;
		UPDATE_QUEUE_COLS.put("lst_transaction_amt", "lst_transaction_amt") ;
		UPDATE_QUEUE_COLS.put("lst_transaction_mod_amt", "lst_transaction_mod_amt") ;
		UPDATE_QUEUE_COLS.put("lstupdt_user", "lstupdt_user") ;
		UPDATE_QUEUE_COLS.put("lstupdt_timestamp", "lstupdt_timestamp") ;
		UPDATE_QUEUE_COLS.put("next_service_timestamp", "next_service_timestamp") ;
		UPDATE_QUEUE_COLS.put("queue_entry_timestamp", "queue_entry_timestamp") ;
		UPDATE_QUEUE_COLS.put("lstupdt_nbr", "lstupdt_nbr") ;
		UPDATE_QUEUE_COLS.put("lst_transaction_timestamp", "lst_transaction_timestamp") ;

		UPDATE_RESURFACE_COLS = new HashMap<String, String>();
		UPDATE_RESURFACE_COLS.put("result_id", "result_id") ;
		UPDATE_RESURFACE_COLS.put("fraud_score", "fraud_score") ;
		UPDATE_RESURFACE_COLS.put("fraud_score_reason_code_1", "fraud_score_reason_code_1") ;
		UPDATE_RESURFACE_COLS.put("fraud_score_reason_code_2", "fraud_score_reason_code_2") ;
		UPDATE_RESURFACE_COLS.put("fraud_score_reason_code_3", "fraud_score_reason_code_3") ;
		UPDATE_RESURFACE_COLS.put("hwm_fraud_score", "hwm_fraud_score") ;
		UPDATE_RESURFACE_COLS.put("hwm_fraud_score_reason_code_1", "hwm_fraud_score_reason_code_1") ;
		UPDATE_RESURFACE_COLS.put("hwm_fraud_score_reason_code_2", "hwm_fraud_score_reason_code_2") ;
		UPDATE_RESURFACE_COLS.put("hwm_fraud_score_reason_code_3", "hwm_fraud_score_reason_code_3") ;
		UPDATE_RESURFACE_COLS.put("lst_transaction_amt", "lst_transaction_amt") ;
		UPDATE_RESURFACE_COLS.put("lst_transaction_mod_amt", "lst_transaction_mod_amt") ;
		UPDATE_RESURFACE_COLS.put("lstupdt_user", "lstupdt_user") ;
		UPDATE_RESURFACE_COLS.put("lstupdt_timestamp", "lstupdt_timestamp") ;
		UPDATE_RESURFACE_COLS.put("next_service_timestamp", "next_service_timestamp") ;
		UPDATE_RESURFACE_COLS.put("lstupdt_nbr", "lstupdt_nbr") ;
		UPDATE_RESURFACE_COLS.put("lst_transaction_timestamp", "lst_transaction_timestamp") ;

		UPDATE_OTHER_COLS = new HashMap<String, String>();
		UPDATE_OTHER_COLS.put("fraud_score", "fraud_score") ;
		UPDATE_OTHER_COLS.put("fraud_score_reason_code_1", "fraud_score_reason_code_1") ;
		UPDATE_OTHER_COLS.put("fraud_score_reason_code_2", "fraud_score_reason_code_2") ;
		UPDATE_OTHER_COLS.put("fraud_score_reason_code_3", "fraud_score_reason_code_3") ;
		UPDATE_OTHER_COLS.put("hwm_fraud_score", "hwm_fraud_score") ;
		UPDATE_OTHER_COLS.put("hwm_fraud_score_reason_code_1", "hwm_fraud_score_reason_code_1") ;
		UPDATE_OTHER_COLS.put("hwm_fraud_score_reason_code_2", "hwm_fraud_score_reason_code_2") ;
		UPDATE_OTHER_COLS.put("hwm_fraud_score_reason_code_3", "hwm_fraud_score_reason_code_3") ;
		UPDATE_OTHER_COLS.put("lst_transaction_amt", "lst_transaction_amt") ;
		UPDATE_OTHER_COLS.put("lst_transaction_mod_amt", "lst_transaction_mod_amt") ;
		UPDATE_OTHER_COLS.put("lstupdt_user", "lstupdt_user") ;
		UPDATE_OTHER_COLS.put("lstupdt_timestamp", "lstupdt_timestamp") ;
		UPDATE_OTHER_COLS.put("lstupdt_nbr", "lstupdt_nbr") ;
		UPDATE_OTHER_COLS.put("lst_transaction_timestamp", "lst_transaction_timestamp") ;

	}

	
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
	
	/**
	 * Returns source for methodName(Map params, Connection). The method updates the included
	 * columns of one row, matched by alert_id and lstupdt_nbr, and throws
	 * NoRecordsUpdatedException unless exactly one row changes.
	 */
	protected String generateAlertUpdateQueryCode(String tableName, String schemaName, String methodName, Map includeCols) throws Exception 
	{
		log.info("Generating update query code for " + methodName + " on table " + tableName);
		
		StringBuffer params = new StringBuffer();
		StringBuffer updateMethod = new StringBuffer();
		StringBuffer updateStatement = new StringBuffer();
		Map<String, String> whereParams = new HashMap<String, String>();
		whereParams.put("alert_id", null);
		// the row must also still carry the expected last update number
		whereParams.put("lstupdt_nbr", null);
		
		StringBuffer whereclause = new StringBuffer();
		
		updateMethod.append("public void " + methodName + "(Map params, Connection con) throws Exception");
		updateMethod.append("\n").append("{").append("\n");
		updateMethod.append("  ").append("ResultSet rs = null;").append("\n");
		updateMethod.append("  ").append("PreparedStatement stmt = null;").append("\n");
		updateMethod.append("  ").append("PreparedStatement keyStmt = null;").append("\n");
		updateMethod.append("  ").append("Object param = null;").append("\n");
		
		updateMethod.append("  ").append("if(con == null)").append("\n");
		updateMethod.append("  ").append("\t").append("throw new IllegalStateException(\" A valid connection object is required\");").append("\n");
		
		updateMethod.append("  ").append("try").append("\n");
		updateMethod.append("  ").append("{").append("\n");
		
		// used to strip off the , at the end
		StringBuffer colValues = new StringBuffer();
		int i =0;
		// The loop walks the metadata, not includeCols, so a listed column missing from the table
		// is silently left out. The SET order follows the metadata map.
		Map<String, TableMetadata.ColumnMetadata> cms = alertTableMeta.cols;
		for(String col : cms.keySet()) {
			TableMetadata.ColumnMetadata cm = cms.get(col);
			String colName = cm.name;
			String dataType = cm.type;
			
			// A null includeCols means every column is set.
			boolean shouldInclude = (includeCols == null) ? true : includeCols.containsKey(colName);
			
			if(whereParams.containsKey(colName)) {
				whereParams.put(colName, dataType);
			}
			
			if(shouldInclude) {
				i++;
				// The SET placeholder for lstupdt_nbr is generated with the extra name
				// new_lstupdt_nbr, while the WHERE placeholder for it uses lstupdt_nbr. This keeps
				// the new number apart from the expected one.
				if(colName.equals("lstupdt_nbr")) {
					params.append(generateSetParamCode(i, colName, "new_lstupdt_nbr", dataType));
				} else {
					params.append(generateSetParamCode(i, colName, dataType));
				}
				colValues.append(colName + " = ?,");
			}
		}
		
		// build the where clause and set column values
		whereclause.append(" where ");
		// WHERE indexes continue after the SET indexes. For example, updateAlertOther with all 14
		// columns present binds SET markers 1 to 14 and the two key columns at 15 and 16, in
		// HashMap order.
		for(String key : whereParams.keySet()) {
			whereclause.append(key + " = ? and ");
			params.append(generateSetParamCode(++i, key, whereParams.get(key)));
		}
		
		// This always holds after the two WHERE keys. It trims the trailing comma from the SET
		// list and the trailing " and " from the WHERE clause.
		if(i > 0) {
			colValues.setLength(colValues.length() - 1);
			whereclause.setLength(whereclause.length() - 5);
		}
		
		// build the update statement
		updateStatement.append("\t").append("stmt = con.prepareStatement(\"update " + tableName.toLowerCase() + " set " + colValues.toString() + whereclause.toString() + "\"" + ");");
		updateStatement.append("\n").append(params).append("\n");
		updateStatement.append("\t").append("int rowsUpdated = stmt.executeUpdate();").append("\n");
		// Zero rows means the alert is gone or its lstupdt_nbr no longer matches the one supplied,
		// and either case raises the exception.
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
	 * Builds the generator through ServiceFactory with the UnitTest configuration and prints its
	 * state.
	 */
	public static void main(String[] args) throws Exception 
	{
		// Set before the generator is built, because init reads this property in the constructor.
		// It ends in a slash as the path join requires.
		System.setProperty("codegenFolder", "c:/temp/codegen/");
		
		Controller.loadConfigProperties("UnitTest");
		AlertCodeGenerator codegen = ServiceFactory.getInstance().getAlertCodeGenerator();
		System.out.println(codegen.toString());
		
		log.setLevel( Level.DEBUG );
		codegen.getAlertDao();
		
	}

	/**
	 * Lists every field separated by four spaces, including the connection and the generated DAO.
	 */
	@Override
	public String toString() {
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
