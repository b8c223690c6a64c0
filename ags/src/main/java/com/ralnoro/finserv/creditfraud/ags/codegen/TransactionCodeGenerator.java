/*
 * Builds database access classes at runtime with Javassist: one per transaction type, for two
 * connections labelled SOR and RH. The constructor first reads the transaction types over the SOR
 * connection into two maps from acronym to table name. generateSorTranQueries then fills queryMap
 * under "SOR_" keys. generateRhTranQueries fills it under "RH_" keys and also builds two fixed
 * DAOs, for the rule fire fact and merchant dim tables. A SOR failure aborts construction, while
 * an RH failure is only logged and leaves rhReady false so generateRhTranTableQueries can retry
 * later after reconnecting.
 */
package com.ralnoro.finserv.creditfraud.ags.codegen;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.core.ResourceMonitor;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDao;
import com.ralnoro.finserv.creditfraud.ags.dao.BatchDao;
import com.ralnoro.finserv.creditfraud.ags.dao.TransactionDao;
import com.ralnoro.finserv.creditfraud.ags.dao.VxxTransactionDao;
import com.ralnoro.finserv.creditfraud.ags.startup.AgsCommand;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Relies on fields and helpers inherited from AbstractCodeGenerator (dbEngine, currentTimeCalc,
 * dbValues, dataTypes, generateInsertQueryCode, generateSetVarcharParamCode). All generation
 * happens inside the constructor, so an instance is fully built, or its SOR part has thrown,
 * before any getter is used.
 */
public class TransactionCodeGenerator extends AbstractCodeGenerator implements Constants {

	protected static final Logger log = LogManager.getLogger(TransactionCodeGenerator.class, LogManager.LogComponent.CODEGEN);
	public static final String BEAN_NAME = "agsTranCodegen";

	protected StringBuffer queryBuffer = new StringBuffer();
	/**
	 * Acronym to SOR table name, with an extra "<acronym>_vxx" entry for every row read in init.
	 */
	protected Map<String, String> sorTranMap;
	/**
	 * Keys are "SOR_<acronym>" or "RH_<acronym>". It is a concurrent map because RH entries can be
	 * added by a later retry while other threads look DAOs up.
	 */
	protected Map<String, TransactionDao> queryMap = new ConcurrentHashMap<String, TransactionDao>();
	protected TransactionDao merchantDimDao;
	protected BatchDao ruleFireFactDao;
	/**
	 * Set true only after every SOR entry has a DAO; it is never reset.
	 */
	protected boolean sorReady;
	/**
	 * Volatile because isRhReady reads it without the lock that generateRhTranTableQueries holds
	 * while setting it.
	 */
	protected volatile boolean rhReady;
	protected Map<String, String> rhTranMap;
	/**
	 * Taken from the codegen folder system property; when blank or absent, generated classes are
	 * only loaded and never written to disk.
	 */
	protected String outputFolder;
	public static final String AGS_CODEGEN_FOLDER = "codegenFolder";
	protected Connection sorconn;
	protected Connection rhconn;
	protected boolean xamsEnabled;

	/**
	 * setDAO must come before init, because init queries the transaction types through _dao.
	 */
	public TransactionCodeGenerator(BaseDao dao) {
		setDAO(dao);
		xamsEnabled = ServiceFactory.getInstance().isXAMSEnabled();
		init();
	}

	public Map<String, TransactionDao> getTransactionDao() {
		return queryMap;
	}

	public BatchDao getRFFDao() {
		return ruleFireFactDao;
	}

	public TransactionDao getMerchantDao() {
		return merchantDimDao;
	}

	public boolean isSorReady() {
		return sorReady;
	}

	public boolean isRhReady() {
		return rhReady;
	}

	/**
	 * Thread-local connections are fetched for the constructing thread, so generation runs on the
	 * connections bound to that thread.
	 */
	protected void init() {
		dbEngine = Controller.getProperties().getSorEngine();
		
		// Picks SQL fragments by SOR engine: db2 gets "current timestamp - current timezone" and
		// the "values" keyword; any other engine gets SYS_EXTRACT_UTC(CURRENT_TIMESTAMP) and an
		// empty keyword.
		if("db2".equalsIgnoreCase(dbEngine)){
		     this.currentTimeCalc = "current timestamp - current timezone";
		     this.dbValues = "values";
		}
		else{
		    this.currentTimeCalc = "SYS_EXTRACT_UTC(CURRENT_TIMESTAMP)";
		    this.dbValues = "";
		}
		sorconn = ServiceFactory.getThreadLocalConnection("sor");
		rhconn = ServiceFactory.getThreadLocalConnection("rh");
		log.info("Begin transaction table code generation");

		outputFolder = System.getProperty(AGS_CODEGEN_FOLDER);

		// Generate code for queries. First for SOR tables
		sorTranMap = new HashMap<String, String>();
		rhTranMap = new HashMap<String, String>();
		// Each returned row must carry TRANSACTION_ACRONYM, SOR_TABLE_NAME and RH_TABLE_NAME; a
		// repeated acronym overwrites the earlier row's tables.
		List<Map<String, Object>> tranTypes = _dao.retrieveList("getTranTypes", new HashMap(), sorconn);
		for (Map<String, Object> map : tranTypes) {

			String acronym = (String) map.get("TRANSACTION_ACRONYM");
			String sorTable = (String) map.get("SOR_TABLE_NAME");
			String rhTable = (String) map.get("RH_TABLE_NAME");
			// Base entries keep the acronym and table untrimmed, while the _vxx entries are
			// trimmed. For example, acronym "PUR " with table "t_pur" gives keys "PUR " and
			// "PUR_vxx", mapped to "t_pur" and "t_pur_vxx".
			sorTranMap.put(acronym, sorTable);
			rhTranMap.put(acronym, rhTable);
			sorTranMap.put(acronym.trim() + "_vxx", sorTable.trim() + "_vxx");
			rhTranMap.put(acronym.trim() + "_vxx", rhTable.trim() + "_vxx");

		}

		// Any SOR failure, including Errors, is wrapped in a RuntimeException, so the constructor
		// fails and no half-built generator is returned.
		try {
			generateSorTranQueries();
		} catch (Throwable e) {
			throw new RuntimeException("Fatal error: Unable to code generate sor tranasaction tables", e);
		}

		try {
			// RH code is built only when the server is not admin-only and ETL is enabled. A null
			// RH connection, or any exception here, leaves rhReady false instead of failing
			// construction.
			if ((!ServiceFactory.isAdminUseOnly()) && Server.getInstance().isEtlEnabled()) {
				if (rhconn != null) {
					generateRhTranQueries();
				} else {
					log.warn("RH connection unavailable so  continuous ETL will be disabled. ");
				}
			}
		} catch (Throwable e) {
			log.error("Error: Unable to code generate rh tranasaction tables", e);
		}

		log.info("End transaction table code generation");
	}

	/**
	 * Returns null when no DAO was generated for the type.
	 */
	public TransactionDao getSorTranDao(String tranType) {
		return queryMap.get("SOR_" + tranType);
	}

	public TransactionDao getRhTranDao(String tranType) {
		return queryMap.get("RH_" + tranType);
	}

	/**
	 * Synchronized so concurrent retries run one at a time; once rhReady is true it returns at
	 * once. On reconnect, the new connection is also bound as this thread's "rh" connection before
	 * generation uses it.
	 */
	public synchronized boolean generateRhTranTableQueries() throws Exception {
		if (!rhReady) {
			// Attempt to reconnect
			boolean rhAvailable = ResourceMonitor.getInstance().checkAndRestoreRhConnection();
			if (rhAvailable == false) {
				log.warn(" RH Code generation failed : Unable to obtain RH connection");
			} else {
				rhconn = ResourceMonitor.getInstance().getRhConnection().getConnection();
				ServiceFactory.setThreadLocalConnection(rhconn, "rh");
				generateRhTranQueries();
			}

		}
		return rhReady;
	}

	/**
	 * dbEngine is switched to the engine of the database being generated for; the RH pass later
	 * switches it to the RH engine.
	 */
	protected void generateSorTranQueries() throws Exception {
		log.info("Generating query code for SOR transaction table.");
		String sorEngine = Controller.getProperties().getSorEngine();
		boolean traceIt = log.isDebugEnabled();
		boolean traceCodeGen = traceIt;
		dbEngine = sorEngine;

		// HashMap iteration order is unspecified, so which acronym gets the verbose first trace
		// varies.
		for (String acronym : sorTranMap.keySet()) {

			String key = "SOR_" + acronym;
			TransactionDao dao = null;

			// _vxx entries get a VxxTransactionDao built from the table name rather than a
			// generated class.
			if (!acronym.endsWith("_vxx")) {
				dao = _generateTranTableQueryCode(key, sorTranMap.get(acronym), getSorSequenceCols(), getSorIdentityCol(), getSorKeyCol(), sorconn, traceCodeGen);
			} else {
				dao = new VxxTransactionDao(sorTranMap.get(acronym));
			}

			queryMap.put(key, dao);
			if (traceIt)
				log.debug("Generated SOR query code for " + key + " using table " + sorTranMap.get(acronym));

			// From the second type on, code-gen details are logged only at TRACE level.
			traceCodeGen = log.isTraceEnabled(); // Only show code gen details
													// on first invocation to
													// avoid clutter
		}

		sorReady = true;
		log.info("SOR query code generation successful.");
	}

	protected void generateRhTranQueries() throws Exception {
		log.info("Generating query code for RH transaction table.");
		String rhEngine = Controller.getProperties().getRhEngine();
		boolean traceIt = log.isDebugEnabled();
		boolean traceCodeGen = traceIt;
		dbEngine = rhEngine;

		for (String acronym : rhTranMap.keySet()) {

			String key = "RH_" + acronym;
			// Skipping keys already present lets a retry after a partial failure resume without
			// generating a second class of the same name.
			if (queryMap.containsKey(key))
				continue;
			TransactionDao dao = null;

			if (!acronym.endsWith("_vxx")) {
				dao = _generateTranTableQueryCode(key, rhTranMap.get(acronym), getRhSequenceCols(), getRhIdentityCol(), getRhKeyCol(), rhconn, traceCodeGen);
			} else {
				dao = new VxxTransactionDao(rhTranMap.get(acronym));
			}

			queryMap.put(key, dao);
			if (traceIt)
				log.debug("Generated RH query code for " + key + " using table " + rhTranMap.get(acronym));
			traceCodeGen = log.isTraceEnabled(); // Only show code gen details
													// on first invocation to
													// avoid clutter
		}

		// The two fixed DAOs are built once; the null checks keep a retry from rebuilding them.
		if (ruleFireFactDao == null)
			ruleFireFactDao = _generateRuleFiredQueryCode(rhconn);
		if (merchantDimDao == null)
			merchantDimDao = _generateMerchantDimQueryCode(rhconn);
		// Reached only when every step above succeeded; any exception leaves rhReady false for the
		// next retry.
		rhReady = true;
		log.info("RH query code generation successful.");
	}

	/**
	 * Overridable hooks: the key, identity and sequence columns passed to insert generation. The
	 * defaults are cmx_tran_id, no identity column and no sequence columns.
	 */
	protected String getSorKeyCol() {
		return "cmx_tran_id";
	}

	protected String getRhKeyCol() {
		return "cmx_tran_id";
	}

	protected List<String> getRhSequenceCols() {
		List<String> sequenceCols = new ArrayList<String>();
		return sequenceCols;
	}

	protected String getRhIdentityCol() {
		return null;
	}

	protected List<String> getSorSequenceCols() {
		List<String> sequenceCols = new ArrayList<String>();
		return sequenceCols;
	}

	protected String getSorIdentityCol() {
		return null;
	}

	/**
	 * Generates a class implementing TransactionDao with a varchar setter helper and a create
	 * method that inserts into frh_merchant_dim. It passes no sequence, identity, key or
	 * key-return option.
	 */
	private TransactionDao _generateMerchantDimQueryCode(Connection con) throws Exception {

		try {
			ClassPool cp = ClassPool.getDefault();
			// With pruning off, Javassist keeps a class's data after it is frozen by toClass,
			// which the later toBytecode calls need.
			ClassPool.doPruning = false;

			// These imports let the generated source use simple names such as PreparedStatement,
			// Map and the DAO interfaces.
			cp.importPackage("java.sql");
			cp.importPackage("java.util");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.dao");
			cp.importPackage("com.ralnoro.finserv.creditfraud.common.persistence");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.service");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.codegen");

			CtClass base = cp.get("com.ralnoro.finserv.creditfraud.ags.dao.TransactionDao");
			String className = "com.ralnoro.finserv.creditfraud.ags.dao.codegen.MerchantDimDao";
			CtClass cl = cp.makeClass(className);
			if (log.isDebugEnabled())
				log.debug("Package: " + cl.getPackageName() + " Class: " + cl.getSimpleName());
			cl.addInterface(base);

			CtConstructor co = CtNewConstructor.defaultConstructor(cl);
			cl.addConstructor(co);

			String setVarcharParamCode = this.generateSetVarcharParamCode();
			CtMethod m = CtNewMethod.make(setVarcharParamCode, cl);
			cl.addMethod(m);

			String tableName = "frh_merchant_dim";
			{
				String insertCode = this.generateInsertQueryCode(tableName, "", "create", null, null, null, null, con);
				CtMethod m1 = CtNewMethod.make(insertCode, cl);
				cl.addMethod(m1);
			}

			// toClass defines the class in a class loader, and newInstance uses the default
			// constructor added above.
			Class c = cl.toClass();
			TransactionDao dao = (TransactionDao) c.newInstance();
			if (!StringUtil.isEmptyIgnoreSpace(outputFolder)) {
				cl.toBytecode();
				// outputFolder is prefixed without a separator, so it must end with one. For
				// example, "c:/temp/codegen/" gives
				// "c:/temp/codegen/com.ralnoro.finserv.creditfraud.ags.dao.codegen.MerchantDimDao.class",
				// a single dotted file name rather than package directories.
				String outputFile = outputFolder + className + ".class";
				log.info("Writing generated code for merchant dim to " + outputFile);
				cl.toBytecode(new DataOutputStream(new FileOutputStream(outputFile)));
			}

			return dao;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Same pattern as the merchant dim DAO, but it implements BatchDao and generates a createBatch
	 * insert for frh_rule_fire_fact, passing an extra true flag to the insert generator.
	 */
	private BatchDao _generateRuleFiredQueryCode(Connection con) throws Exception {

		try {
			ClassPool cp = ClassPool.getDefault();
			ClassPool.doPruning = false;

			cp.importPackage("java.sql");
			cp.importPackage("java.util");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.dao");
			cp.importPackage("com.ralnoro.finserv.creditfraud.common.persistence");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.service");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.codegen");

			CtClass base = cp.get("com.ralnoro.finserv.creditfraud.ags.dao.BatchDao");
			String className = "com.ralnoro.finserv.creditfraud.ags.dao.codegen.RuleFireFactDao";
			CtClass cl = cp.makeClass(className);
			if (log.isDebugEnabled())
				log.debug("Package: " + cl.getPackageName() + " Class: " + cl.getSimpleName());
			cl.addInterface(base);
			CtConstructor co = CtNewConstructor.defaultConstructor(cl);
			cl.addConstructor(co);

			String setVarcharParamCode = this.generateSetVarcharParamCode();
			CtMethod m = CtNewMethod.make(setVarcharParamCode, cl);
			cl.addMethod(m);

			String tableName = "frh_rule_fire_fact";
			{
				String insertCode = this.generateInsertQueryCode(tableName, "", "createBatch", null, null, null, null, true, con);
				CtMethod m1 = CtNewMethod.make(insertCode, cl);
				cl.addMethod(m1);
			}

			Class c = cl.toClass();
			BatchDao dao = (BatchDao) c.newInstance();
			if (!StringUtil.isEmptyIgnoreSpace(outputFolder)) {
				cl.toBytecode();
				// Same file naming as for the merchant dim class: the folder text followed by the
				// fully dotted class name.
				String outputFile = outputFolder + className + ".class";
				log.info("Writing generated code for rule fire fact to " + outputFile);
				cl.toBytecode(new DataOutputStream(new FileOutputStream(outputFile)));
			}

			return dao;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Dynamic Java code generation for transaction table insert and select operations.
	 * 
	 * @param classSuffix
	 *            -- Suffix of the generated class name
	 * @param tableName
	 *            -- Name of transaction table to generate code for. This must be a valid existing database table
	 * @param con
	 *            -- A db connection available for the calling thread
	 * @param tcg
	 *            -- Enable verbose code gen tracing.
	 * @return the generated DAO instance
	 * @throws Exception
	 */
	private TransactionDao _generateTranTableQueryCode(String classSuffix, String tableName, List<String> sequenceCols, String identityCol, String keyCol,
			Connection con, boolean tcg) throws Exception {

		try {
			ClassPool cp = ClassPool.getDefault();
			ClassPool.doPruning = false;

			cp.importPackage("java.sql");
			cp.importPackage("java.util");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.dao");
			cp.importPackage("com.ralnoro.finserv.creditfraud.common.persistence");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.service");
			cp.importPackage("com.ralnoro.finserv.creditfraud.ags.codegen");

			CtClass base = cp.get("com.ralnoro.finserv.creditfraud.ags.dao.TransactionDao");
			// The suffix is the queryMap key, so "SOR_PUR" yields class TransactionDaoSOR_PUR in
			// the codegen package, one distinct class per key.
			String className = "com.ralnoro.finserv.creditfraud.ags.dao.codegen.TransactionDao" + classSuffix;
			CtClass cl = cp.makeClass(className);
			if (tcg)
				log.info("Package: " + cl.getPackageName() + " Class: " + cl.getSimpleName());
			cl.addInterface(base);
			CtConstructor co = CtNewConstructor.defaultConstructor(cl);
			cl.addConstructor(co);

			String setVarcharParamCode = this.generateSetVarcharParamCode();
			CtMethod m = CtNewMethod.make(setVarcharParamCode, cl);
			cl.addMethod(m);

			// Create method
			String insertCode = this.generateInsertQueryCode(tableName, "", "create", sequenceCols, identityCol, keyCol,
					INSERT_KEY.RETURN_NO_KEY, con);

			// tcg is true only for the first type generated in a pass, or for all types when TRACE
			// is on.
			if (tcg) {
				log.info("+ INSERTCODE +");
				log.info(insertCode);
				log.info("- INSERTCODE -");
			}
			CtMethod m1 = CtNewMethod.make(insertCode, cl);
			cl.addMethod(m1);

			String selectCode = this._generateTranTableSelectQueryCode(tableName, con);

			if (tcg) {
				log.info("+ SELECTCODE +");
				log.info(selectCode);
				log.info("- SELECTCODE -");
			}

			// CtNewMethod.make compiles the source text; a compile error surfaces as an exception
			// that aborts this type and, through the caller, the whole pass.
			CtMethod m2 = CtNewMethod.make(selectCode, cl);
			cl.addMethod(m2);

			Class c = cl.toClass();
			TransactionDao dao = (TransactionDao) c.newInstance();
			if (!StringUtil.isEmptyIgnoreSpace(outputFolder)) {
				cl.toBytecode();
				String outputFile = outputFolder + className + ".class";
				log.info("Writing generated code for tran type " + classSuffix + " to " + outputFile);
				cl.toBytecode(new DataOutputStream(new FileOutputStream(outputFile)));
			}
			return dao;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Builds the source of a get(Long, Connection) method that reads one row of the table by cmx_tran_id into a map of lower case column
	 * names to values.
	 * 
	 * @param tableName
	 * @param con
	 * @return the generated method source
	 */
	private String _generateTranTableSelectQueryCode(String tableName, Connection con) {
		log.debug("Generating select query code for " + tableName);
		StringBuffer selectMethod = new StringBuffer();

		// The method is built as source text for Javassist's compiler, which does not handle
		// generics, hence the raw Map and HashMap.
		selectMethod.append("public Map get(Long tranId, Connection con) throws Exception").append("\n");
		selectMethod.append("{").append("\n");
		selectMethod.append("   ").append("PreparedStatement stmt = null;").append("\n");
		selectMethod.append("  ").append("ResultSet rs = null;").append("\n");
		selectMethod.append("  ").append("String tableName = \"" + tableName + "\";").append("\n");
		selectMethod.append("  ").append("Map data = null;").append("\n");
		// The generated method rejects a null connection before touching JDBC.
		selectMethod.append("  ").append("if(con == null)").append("\n");
		selectMethod.append("  ").append("\t").append("throw new IllegalStateException(\" A valid connection object is required\");").append("\n");
		selectMethod.append("  ").append("try").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		// The table name is concatenated into the SQL and only the transaction id is bound. For
		// table "t_pur" the statement becomes "select * from t_pur where cmx_tran_id = ?".
		String prepStmtString = "select * from " + tableName + " where cmx_tran_id = ?";
		selectMethod.append("  ").append("stmt = con.prepareStatement(\"" + prepStmtString + "\");").append("\n");
		selectMethod.append("  ").append("stmt.setObject(1, tranId);").append("\n");
		selectMethod.append("  ").append("rs = stmt.executeQuery();").append("\n");
		// Only the first matching row is read; with no match, the method returns null rather than
		// an empty map.
		selectMethod.append("  ").append("if(rs != null && rs.next())").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		selectMethod.append("  ").append("data = new HashMap();").append("\n");
		selectMethod.append("  ").append("ResultSetMetaData rsmd = rs.getMetaData();").append("\n");
		selectMethod.append("  ").append("int cols = rsmd.getColumnCount();").append("\n");
		// rs.getObject returns null for columns holding SQL NULL
		selectMethod.append("  ").append("for(int i=1; i <=cols; i++)").append("\n");
		selectMethod.append("  ").append("{");

		// Column names are lower-cased so callers use one spelling whatever case the database
		// reports, e.g. "CMX_TRAN_ID" becomes "cmx_tran_id".
		selectMethod.append("  ").append("String colName = rsmd.getColumnName(i);").append("\n");
		selectMethod.append("  ").append("Object val = rs.getObject(i);").append("\n");
		selectMethod.append("  ").append("data.put(colName.toLowerCase(), val);").append("\n");

		selectMethod.append("  ").append("}").append("\n");
		selectMethod.append("  ").append("}").append("\n");
		selectMethod.append("  ").append("}").append("\n");
		selectMethod.append("  ").append("finally").append("\n");
		selectMethod.append("  ").append("{").append("\n");
		// The finally block closes the statement and result set whether the query succeeded or
		// threw.
		selectMethod.append("  ").append("if(stmt != null) stmt.close();").append("\n");
		selectMethod.append("  ").append("if(rs != null) rs.close();").append("\n");
		selectMethod.append("  ").append("}").append("\n");
		selectMethod.append("  ").append("return data;").append("\n");
		selectMethod.append("  ").append("}").append("\n");

		return selectMethod.toString();
	}

	/**
	 * Unit test code gen methods
	 * 
	 * @throws Exception
	 */
	protected static void testCodeGen() throws Exception {
		// The folder ends with "/" because output paths append the class name directly. It is set
		// before getTransactionCodeGenerator so that, if that call constructs the generator, init
		// picks it up.
		System.setProperty(AGS_CODEGEN_FOLDER, "c:/temp/codegen/");
		Controller.loadConfigProperties(AgsCommand.START.getCommand());
		TransactionCodeGenerator codegen = ServiceFactory.getInstance().getTransactionCodeGenerator();
		log.setLevel(Level.DEBUG);
		Map<String, TransactionDao> tranQueries = codegen.getTransactionDao();
		// Prints each queryMap key with the class backing it, generated or VxxTransactionDao.
		for (String acronym : tranQueries.keySet()) {
			TransactionDao dao = tranQueries.get(acronym);
			System.out.println(acronym + " Impl class: " + dao.getClass().getName());
		}

		System.out.println("Unique data types in db");
		// dataTypes is the inherited map whose keys are printed as the distinct column types
		// encountered.
		for (String dataType : codegen.dataTypes.keySet()) {
			System.out.println(dataType);
		}
	}

	/**
	 * Runs the generation smoke test from the command line.
	 */
	public static void main(String[] args) throws Exception {
		testCodeGen();
	}

	/**
	 * Lists the generator's state, including both connections and the full queryMap, through their
	 * own toString methods.
	 */
	@Override
	public String toString() {
		final String TAB = "    ";

		String retValue = "";

		retValue = "TransactionCodeGenerator ( " + super.toString() + TAB + "queryBuffer = " + this.queryBuffer + TAB + "sorTranMap = " + this.sorTranMap
				+ TAB + "queryMap = " + this.queryMap + TAB + "merchantDimDao = " + this.merchantDimDao + TAB + "ruleFireFactDao = " + this.ruleFireFactDao
				+ TAB + "sorReady = " + this.sorReady + TAB + "rhReady = " + this.rhReady + TAB + "rhTranMap = " + this.rhTranMap + TAB + "outputFolder = "
				+ this.outputFolder + TAB + "sorconn = " + this.sorconn + TAB + "rhconn = " + this.rhconn + TAB + " )";

		return retValue;
	}

}
