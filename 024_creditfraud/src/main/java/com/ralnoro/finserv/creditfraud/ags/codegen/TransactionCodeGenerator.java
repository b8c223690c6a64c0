/*
 * Builds DAO classes at run time, one per transaction type and database, by compiling generated
 * Java source with Javassist into classes that implement TransactionDao or BatchDao. The
 * constructor runs init, which loads the transaction-type rows into acronym-to-table maps. It then
 * generates the SOR classes, where a failure aborts construction. If ETL is on and an RH
 * connection exists, it also generates the RH classes plus the merchant-dim and rule-fire-fact
 * DAOs. Instances live in queryMap under "SOR_" or "RH_" plus the acronym, and defined classes are
 * cached statically so a later generator reuses them. Each pass sets the shared inherited dbEngine
 * before its loop, so the engine last set wins.
 */
package com.ralnoro.finserv.creditfraud.ags.codegen;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.core.ResourceMonitor;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDao;
import com.ralnoro.finserv.creditfraud.ags.dao.BatchDao;
import com.ralnoro.finserv.creditfraud.ags.dao.TransactionDao;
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
 * <p>
 * Code generation on transaction tables. Produces generated
 * TransactionDao implementations with:
 * <ul>
 * <li>An insert method that takes the values as parameters</li>
 * <li>Support for sequence columns</li>
 * <li>Support for identity columns</li>
 * </ul>
 *
 */
public class TransactionCodeGenerator extends AbstractCodeGenerator implements Constants
{
   protected static final Logger log = LogManager.getLogger(TransactionCodeGenerator.class, LogManager.LogComponent.CODEGEN);
   public static final String BEAN_NAME = "agsTranCodegen";

   protected StringBuffer queryBuffer = new StringBuffer();
   /**
    * Maps each transaction acronym to its SOR table name. When split tables are enabled it also
    * holds one "_vxx" entry per acronym. It is filled once in init.
    */
   protected Map<String, String> sorTranMap;

   /**
    * Holds every generated transaction DAO, keyed by "SOR_" or "RH_" plus the acronym, for example
    * "RH_CP". It is a concurrent map because RH entries can be added after construction while
    * other callers read it.
    */
   protected Map<String, TransactionDao> queryMap = new ConcurrentHashMap<String, TransactionDao>();
   protected TransactionDao merchantDimDao;
   protected BatchDao ruleFireFactDao;
   protected boolean sorReady;
   /**
    * Volatile because isRhReady reads it without locking, while generateRhTranTableQueries sets it
    * inside the synchronized RH pass.
    */
   protected volatile boolean rhReady;
   /**
    * Static cache from generated class name to defined class, shared by all generator instances. A
    * class name can be defined only once per class loader, so each generate method checks here
    * first and, on a hit, just instantiates the cached class.
    */
   private static final Map<String, Class> definedClasses = new ConcurrentHashMap<String, Class>();
   protected Map<String, String> rhTranMap;
   /**
    * When non-blank, each newly defined class is also written here as a .class file. The value is
    * read from the codegenFolder system property in init.
    */
   protected String outputFolder;

   public static final String AGS_CODEGEN_FOLDER = "codegenFolder";
   /**
    * Taken from the thread-local holder in init. rhconn may be null, and it is replaced when
    * generateRhTranTableQueries restores the RH connection.
    */
   protected Connection sorconn;
   protected Connection rhconn;
   protected boolean xamsEnabled;
   
   /**
    * Defaults to true. init clears it when the ags_disable_split_trantables system property is
    * "true" in any case, which stops the "_vxx" map entries from being added.
    */
   public boolean splitTablesEnabled = true;

   public TransactionCodeGenerator(BaseDao dao)
   {
      // setDAO must run before init, because init queries the transaction types through the
      // inherited _dao.
      setDAO(dao);
     xamsEnabled = ServiceFactory.getInstance().isXAMSEnabled();
      init();
   }

   public Map<String, TransactionDao> getTransactionDao()
   {
      // Returns the live map itself, so entries added by a later RH pass are visible to callers
      // that kept it.
      return queryMap;
   }

   public BatchDao getRFFDao()
   {
      return ruleFireFactDao;
   }

   public TransactionDao getMerchantDao()
   {
      return merchantDimDao;
   }

   public boolean isSorReady()
   {
      return sorReady;
   }

   public boolean isRhReady()
   {
      return rhReady;
   }

   protected void init()
   {
	   
	  // Boolean.valueOf yields true only for "true" ignoring case. An unset property gives false,
	  // so splitting stays on.
	  Boolean nosplit = Boolean.valueOf(System.getProperty("ags_disable_split_trantables"));
		if(nosplit != null && nosplit) {
			splitTablesEnabled = false;
			log.info("disabling split transaction table feature");
		}
		
      // Both connections come from the current thread's thread-local holder. A null rhconn only
      // skips RH generation below.
      sorconn = ServiceFactory.getThreadLocalConnection("sor");
      rhconn = ServiceFactory.getThreadLocalConnection("rh"); 
     
      log.info("Begin transaction table code generation");

      outputFolder = System.getProperty(AGS_CODEGEN_FOLDER);
      sorTranMap = new HashMap<String, String>();
      rhTranMap = new HashMap<String, String>();

      // Each row gives an acronym with its SOR and RH table names. Every acronym goes into both
      // maps, so the RH pass generates the same set of types as the SOR pass.
      final List<Map<String, Object>> tranTypes = (List<Map<String, Object>>) _dao.retrieveList("getTranTypes", new HashMap(), sorconn);
      for (Map<String, Object> map : tranTypes) {
         final String acronym = (String) map.get("TRANSACTION_ACRONYM");
         final String sorTable = (String) map.get("SOR_TABLE_NAME");
         final String rhTable = (String) map.get("RH_TABLE_NAME");
         sorTranMap.put(acronym, sorTable);
         rhTranMap.put(acronym, rhTable);
         // The "_vxx" entries trim the acronym and table names, while the plain entries keep them
         // as read. For example, acronym "CP" with SOR table "sor_cp" adds "CP_vxx" mapped to
         // "sor_cp_vxx". A null table name here throws NullPointerException out of the
         // constructor.
         if(splitTablesEnabled) {
       	  sorTranMap.put(acronym.trim() + "_vxx", sorTable.trim() + "_vxx");
       	  rhTranMap.put(acronym.trim() + "_vxx", rhTable.trim() + "_vxx");
         }
      }

      // SOR generation is required: any failure, errors included, becomes a RuntimeException and
      // the generator is never constructed.
      try {
         generateSorTranQueries();
      }
      catch(Throwable e) {
         throw new RuntimeException("Fatal error: Unable to code generate sor tranasaction tables", e);
      }
      
      // RH generation is optional. It is skipped in admin-only mode, when ETL is off, or when
      // there is no RH connection. A failure is only logged and leaves rhReady false, so
      // generateRhTranTableQueries can try again.
      try {
    	  if(!ServiceFactory.isAdminUseOnly()) {
	     	 if(Server.getInstance().isEtlEnabled()) {
		         if(rhconn != null) {
		         	generateRhTranQueries();
		         } else {
		        	 log.warn("RH connection unavailable so  continuous ETL will be disabled. ");
		         }
	     	 }
    	  }
      }
      catch(Throwable e) {
         log.error("Error: Unable to code generate rh tranasaction tables", e);
      }

      log.info("End transaction table code generation");
   }

   /**
    * Return extended dao class for requested tran type
    */
   public TransactionDao getSorTranDao(String tranType)
   {
      // Returns null when tranType has no generated entry. The lookup is exact, so any padding
      // kept in the acronym must match.
      return queryMap.get("SOR_" + tranType);
   }

   public TransactionDao getRhTranDao(String tranType)
   {
      // Returns null until an RH pass has run, since only generateRhTranQueries adds RH entries.
      return queryMap.get("RH_" + tranType);
   }

   /**
    * Retries RH generation on demand and returns true at once if rhReady is already set. Being
    * synchronized, a second concurrent caller finds rhReady set by the first. It asks
    * ResourceMonitor to restore the connection, stores it in rhconn and in the thread-local holder
    * under "rh", then generates. It returns false when the connection is unavailable, and
    * exceptions from generation propagate with rhReady still false.
    */
   public synchronized boolean generateRhTranTableQueries() throws Exception
   {
      if(!rhReady) {
          boolean rhAvailable = ResourceMonitor.getInstance().checkAndRestoreRhConnection();
          if(!rhAvailable) {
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
    * Generate code for sor tran tables.
    */
   protected void generateSorTranQueries() throws Exception
   {
      log.info("Generating query code for SOR transaction table.");

      final String sorEngine = Controller.getProperties().getSorEngine();

     final boolean traceIt = log.isDebugEnabled();
     // traceCodeGen starts at the debug level for the first table and is then reset to the trace
     // level. At DEBUG only the first table's class name and source are logged; at TRACE every
     // table's are.
     boolean traceCodeGen = traceIt;
      // Set before the loop so all SOR classes are generated with the SOR engine in the inherited
      // field.
      dbEngine = sorEngine;

      // HashMap iteration order is unspecified, so which table counts as first for logging can
      // vary.
      for (String acronym : sorTranMap.keySet()) {
         final String key = "SOR_" + acronym;
         // Sequence, identity and key columns come from the overridable getters. By default there
         // are no sequence columns, no identity column, and the key column is cmx_tran_id.
         final TransactionDao dao = _generateTranTableQueryCode(key, sorTranMap.get(acronym), getSorSequenceCols(),
            getSorIdentityCol(), getSorKeyCol(), sorconn, traceCodeGen);
         queryMap.put(key, dao);
         if(traceIt) {
            log.debug("Generated SOR query code for " + key + " using table " + sorTranMap.get(acronym));
         }

         traceCodeGen = log.isTraceEnabled();
      }

      // Set only after every type succeeded. Any exception leaves it false and propagates to init.
      sorReady = true;
      log.info("SOR query code generation successful.");
   }

   /**
    * Generate code for rh tran tables.
    */
   protected void generateRhTranQueries() throws Exception
   {
      log.info("Generating query code for RH transaction table.");
      final String rhEngine = Controller.getProperties().getRhEngine();

      final boolean traceIt = log.isDebugEnabled();
      // Same logging rule as the SOR pass: source for the first table at DEBUG, for every table at
      // TRACE.
      boolean traceCodeGen = traceIt;
      // Overwrites the engine set by the SOR pass, and dbEngine stays on the RH engine afterwards.
      dbEngine = rhEngine;

      for (String acronym : rhTranMap.keySet()) {
         final String key = "RH_" + acronym;
         final TransactionDao dao = _generateTranTableQueryCode(key, rhTranMap.get(acronym), getRhSequenceCols(),
            getRhIdentityCol(), getRhKeyCol(), rhconn, traceCodeGen);
         queryMap.put(key, dao);
         if(traceIt) {
            log.debug("Generated RH query code for " + key + " using table " + rhTranMap.get(acronym));
         }
         traceCodeGen = log.isTraceEnabled();
      }

      // Runs after the per-type loop on the same RH connection. rhReady is set only if these two
      // also succeed.
      ruleFireFactDao = _generateRuleFiredQueryCode(rhconn);
      merchantDimDao = _generateMerchantDimQueryCode(rhconn);
      rhReady = true;
      log.info("RH query code generation successful.");
   }

   /**
    * Column name used as the key for the transaction.
    * Override this method to provide another unique key column name.
    */
   protected String getSorKeyCol()
   {
      // Passed to the insert generator only. The generated select always filters on cmx_tran_id
      // whatever this returns.
      return "cmx_tran_id";
   }

   protected String getRhKeyCol()
   {
      return "cmx_tran_id";
   }

   /**
    * List of columns that are assigned from sequence generators.
    * Override the method in subclass to provide own list
    */
   protected List<String> getRhSequenceCols()
   {
      // Returns a fresh empty list on each call, so by default no RH column is filled from a
      // sequence.
      final List<String> sequenceCols = new ArrayList<String>();
      return sequenceCols;
   }

   /**
    * Column assigned identity column. Assumption is that only one such column
    */
   protected String getRhIdentityCol()
   {
      // Null means RH tables get no identity-column handling.
      return null;
   }

   protected List<String> getSorSequenceCols()
   {
      // Returns a fresh empty list, so by default no SOR column is filled from a sequence.
      final List<String> sequenceCols = new ArrayList<String>();
      return sequenceCols;
   }

   protected String getSorIdentityCol()
   {
      // Null means SOR tables get no identity-column handling.
      return null;
   }

   /**
    * Return bytecode implementation of {@link TransactionDao}
    */
   private TransactionDao _generateMerchantDimQueryCode(Connection con) throws Exception
   {
      try {
         final ClassPool cp = ClassPool.getDefault();
         // Disabling pruning keeps the CtClass contents after toClass, so toBytecode can still
         // write the class file afterwards.
         ClassPool.doPruning = false;

         // The Javassist compiler resolves simple type names in the generated source, such as Map,
         // HashMap, Connection and PreparedStatement, through these imported packages. Any package
         // the source relies on must be listed here.
         cp.importPackage("java.sql");
         cp.importPackage("java.util");

         cp.importPackage("com.ralnoro.finserv.creditfraud.ags.dao");
         cp.importPackage("com.ralnoro.finserv.creditfraud.common.persistence");
         cp.importPackage("com.ralnoro.finserv.creditfraud.ags.service");
         cp.importPackage("com.ralnoro.finserv.creditfraud.ags.codegen");

         final CtClass base = cp.get(TransactionDao.class.getName());
         // The class name is fixed, so one merchant-dim class exists per class loader however many
         // generators run.
         final String className = "com.ralnoro.finserv.creditfraud.ags.dao.codegen.MerchantDimDao";
         final Class defined = definedClasses.get(className);
         // A cached class is reused by instantiating it. This path returns before any source is
         // generated and before anything is written to outputFolder.
         if(defined != null) {
            return (TransactionDao) defined.newInstance();
         }

         final CtClass cl = cp.makeClass(className);

         if(log.isDebugEnabled()) {
            log.debug("Package: " + cl.getPackageName() + " Class: " + cl.getSimpleName());
         }

         cl.addInterface(base);
         // A no-argument constructor is required because every instance is created through
         // Class.newInstance.
         final CtConstructor co = CtNewConstructor.defaultConstructor(cl);
         cl.addConstructor(co);

         final String tableName = "frh_merchant_dim";

         // The returned text must be a complete method declaration, since CtNewMethod.make
         // compiles it against cl.
         final String insertCode = generateInsertQueryCode(tableName, "", "create", null, null, null, null, con);

         final CtMethod m1 = CtNewMethod.make(insertCode, cl);
         cl.addMethod(m1);

         // toClass defines the class and freezes cl. It is cached straight away so later calls
         // never define the same name again.
         final Class c = cl.toClass();
         definedClasses.put(className, c);

         final TransactionDao dao = (TransactionDao) c.newInstance();

         // outputFolder is joined to the dotted class name with no separator, so it needs a
         // trailing slash. For example, "c:/temp/codegen/" gives
         // "c:/temp/codegen/com.ralnoro.finserv.creditfraud.ags.dao.codegen.MerchantDimDao.class".
         if(!StringUtil.isEmptyIgnoreSpace(outputFolder)) {
            cl.toBytecode();
            final String outputFile = outputFolder + className + ".class";
            log.info("Writing generated code for merchant dim to " + outputFile);
            cl.toBytecode(new DataOutputStream(new FileOutputStream(outputFile)));
         }

         return dao;
      }
      catch(Exception e) {
         throw e;
      }
   }

   /**
    * Return bytecode implementation of {@link BatchDao} for the rule fire fact table
    */
   private BatchDao _generateRuleFiredQueryCode(Connection con) throws Exception
   {
      try {
         final ClassPool cp = ClassPool.getDefault();
         ClassPool.doPruning = false;

         cp.importPackage("java.sql");
         cp.importPackage("java.util");

         cp.importPackage("com.ralnoro.finserv.creditfraud.ags.dao");
         cp.importPackage("com.ralnoro.finserv.creditfraud.common.persistence");
         cp.importPackage("com.ralnoro.finserv.creditfraud.ags.service");
         cp.importPackage("com.ralnoro.finserv.creditfraud.ags.codegen");

         // Same steps as the merchant-dim method, but the class implements BatchDao and has its
         // own fixed name.
         final CtClass base = cp.get(BatchDao.class.getName());
         final String className = "com.ralnoro.finserv.creditfraud.ags.dao.codegen.RuleFireFactDao";
         final Class defined = definedClasses.get(className);
         if(defined != null) {
            return (BatchDao) defined.newInstance();
         }

         final CtClass cl = cp.makeClass(className);

         if(log.isDebugEnabled()) {
            log.debug("Package: " + cl.getPackageName() + " Class: " + cl.getSimpleName());
         }

         cl.addInterface(base);
         final CtConstructor co = CtNewConstructor.defaultConstructor(cl);
         cl.addConstructor(co);

         final String tableName = "frh_rule_fire_fact";

         // Calls the overload that takes an extra boolean. Its output is the only method added
         // besides the constructor.
         final String insertCode = generateInsertQueryCode(tableName, "", "createBatch", null, null, null, null, true, con);

         final CtMethod m1 = CtNewMethod.make(insertCode, cl);

         cl.addMethod(m1);

         final Class c = cl.toClass();
         definedClasses.put(className, c);
         final BatchDao dao = (BatchDao) c.newInstance();

         if(!StringUtil.isEmptyIgnoreSpace(outputFolder)) {
            cl.toBytecode();
            final String outputFile = outputFolder + className + ".class";
            log.info("Writing generated code for rule fire fact to " + outputFile);
            cl.toBytecode(new DataOutputStream(new FileOutputStream(outputFile)));
         }

         return dao;
      }
      catch(Exception e) {
         throw e;
      }
   }

   /**
    * Return bytecode implementation of transaction dao.
    */
   private TransactionDao _generateTranTableQueryCode(String classSuffix, String tableName, List<String> sequenceCols,
      String identityCol, String keyCol, Connection con, boolean tcg) throws Exception
   {
      try {
         final ClassPool cp = ClassPool.getDefault();
         ClassPool.doPruning = false;

         cp.importPackage("java.sql");
         cp.importPackage("java.util");

         cp.importPackage("com.ralnoro.finserv.creditfraud.ags.dao");
         cp.importPackage("com.ralnoro.finserv.creditfraud.common.persistence");
         cp.importPackage("com.ralnoro.finserv.creditfraud.ags.service");
         cp.importPackage("com.ralnoro.finserv.creditfraud.ags.codegen");

         final CtClass base = cp.get(TransactionDao.class.getName());
         // The suffix is the queryMap key, so "SOR_CP" yields TransactionDaoSOR_CP in the codegen
         // package. SOR and RH classes for the same acronym therefore never collide.
         final String className = "com.ralnoro.finserv.creditfraud.ags.dao.codegen.TransactionDao" + classSuffix;
         final Class defined = definedClasses.get(className);
         if(defined != null) {
            return (TransactionDao) defined.newInstance();
         }

         final CtClass cl = cp.makeClass(className);

         // When tcg is true, the package and class name and the full insert and select source are
         // logged at INFO.
         if(tcg) {
            log.info("Package: " + cl.getPackageName() + " Class: " + cl.getSimpleName());
         }

         cl.addInterface(base);
         final CtConstructor co = CtNewConstructor.defaultConstructor(cl);
         cl.addConstructor(co);


         // Two methods are compiled into the class: the insert from the inherited generator and
         // the select built below. If either fails to compile, the exception propagates and
         // nothing is cached.
         String insertCode = generateInsertQueryCode(tableName, "", "create", sequenceCols, identityCol, keyCol,
        		 AbstractCodeGenerator.INSERT_KEY.RETURN_NO_KEY,con);
         if(tcg) {
            log.info("+ INSERTCODE +");
            log.info(insertCode);
            log.info("- INSERTCODE -");
         }
         final CtMethod m1 = CtNewMethod.make(insertCode, cl);
         cl.addMethod(m1);

         final String selectCode = _generateTranTableSelectQueryCode(tableName, con);
         if(tcg) {
            log.info("+ SELECTCODE +");
            log.info(selectCode);
            log.info("- SELECTCODE -");
         }
         final CtMethod m2 = CtNewMethod.make(selectCode, cl);
         cl.addMethod(m2);

         final Class c = cl.toClass();
         definedClasses.put(className, c);

         final TransactionDao dao = (TransactionDao) c.newInstance();

         if(!StringUtil.isEmptyIgnoreSpace(outputFolder)) {
            cl.toBytecode();
            final String outputFile = outputFolder + className + ".class";
            log.info("Writing generated code for tran type " + classSuffix + " to " + outputFile);
            cl.toBytecode(new DataOutputStream(new FileOutputStream(outputFile)));
         }

         return dao;
      }
      catch(Exception e) {
         throw e;
      }
   }

   /**
    * Create a select query code.
    */
   private String _generateTranTableSelectQueryCode(String tableName, Connection con)
   {
      log.debug("Generating select query code for " + tableName);
      // Builds the source of a get(Long, Connection) method. It runs a select on cmx_tran_id and
      // returns the first matching row as a HashMap from lower-cased column name to value, or null
      // when no row matches.
      final StringBuffer selectMethod = new StringBuffer();

      selectMethod.append("public Map get(Long tranId, Connection con) throws Exception");
      selectMethod.append("\n{\n");

      selectMethod.append("   ").append("PreparedStatement stmt = null;").append("\n");
      selectMethod.append("  ").append("ResultSet rs = null;").append("\n");
      selectMethod.append("  ").append("String tableName = \"" + tableName + "\";").append("\n");
      selectMethod.append("  ").append("Map data = null;").append("\n");

      // The generated method throws IllegalStateException on a null connection before preparing
      // anything.
      selectMethod.append("  ").append("if(con == null)").append("\n");
      selectMethod.append("  ").append("\t").append("throw new IllegalStateException(\" A valid connection object is required\");").append("\n");

      selectMethod.append("  ").append("try").append("\n");
      selectMethod.append("  ").append("{").append("\n");

      // The table name is concatenated into the SQL and into a Java string literal in the
      // generated source. The filter column is fixed here rather than taken from getSorKeyCol or
      // getRhKeyCol.
      final String prepStmtString = "select * from " + tableName + " where cmx_tran_id = ?";

      selectMethod.append("  ").append("stmt = con.prepareStatement(\"" + prepStmtString + "\");").append("\n");
      selectMethod.append("  ").append("stmt.setObject(1, tranId);").append("\n");
      selectMethod.append("  ").append("rs = stmt.executeQuery();").append("\n");

      // Only the first row is read; any further rows with the same id are ignored.
      selectMethod.append("  ").append("if(rs != null && rs.next())").append("\n");
      selectMethod.append("  ").append("{").append("\n");
      selectMethod.append("  ").append("data = new HashMap();").append("\n");
      selectMethod.append("  ").append("ResultSetMetaData rsmd = rs.getMetaData();").append("\n");
      selectMethod.append("  ").append("int cols = rsmd.getColumnCount();").append("\n");
      selectMethod.append("  ").append("for(int i=1; i <=cols; i++)").append("\n");
      selectMethod.append("  ").append("{");
      selectMethod.append("  ").append("String colName = rsmd.getColumnName(i);").append("\n");
      selectMethod.append("  ").append("Object val = rs.getObject(i);").append("\n");
      // Keys are lower-cased so callers see the same names whatever case the driver reports.
      selectMethod.append("  ").append("data.put(colName.toLowerCase(), val);").append("\n");
      selectMethod.append("  ").append("}").append("\n");
      selectMethod.append("  ").append("}").append("\n");
      selectMethod.append("  ").append("}").append("\n");
      // The statement and result set are closed in finally, so they are closed even when the query
      // throws.
      selectMethod.append("  ").append("finally").append("\n");
      selectMethod.append("  ").append("{").append("\n");
      selectMethod.append("  ").append("if(stmt != null) stmt.close();").append("\n");
      selectMethod.append("  ").append("if(rs != null) rs.close();").append("\n");
      selectMethod.append("  ").append("}").append("\n");

     selectMethod.append("  ").append("return data;").append("\n");
      selectMethod.append("  ").append("}").append("\n");

      return selectMethod.toString();
   }

   /**
    * Manual run path: sets the output folder property, loads the "start" configuration, obtains
    * the generator from ServiceFactory, and prints each queryMap key with its class name, then the
    * inherited dataTypes keys. The folder must already exist, since FileOutputStream does not
    * create directories.
    */
   protected static void testCodeGen() throws Exception
   {
      System.setProperty(AGS_CODEGEN_FOLDER, "c:/temp/codegen/");
      Controller.loadConfigProperties("start");
      final TransactionCodeGenerator codegen = ServiceFactory.getInstance().getTransactionCodeGenerator();
      // The level is raised only after the generator is obtained, so it does not affect generation
      // already done in that call.
      log.setLevel(Level.DEBUG);
      final Map<String, TransactionDao> tranQueries = codegen.getTransactionDao();

      for (String acronym : tranQueries.keySet()) {
         TransactionDao dao = tranQueries.get(acronym);
         System.out.println(acronym + " Impl class: " + dao.getClass().getName());
      }

      System.out.println("Unique data types in db");
      for (String dataType : codegen.dataTypes.keySet()) {
         System.out.println(dataType);
      }
   }

   /**
    * {@inheritDoc}
    *
    * This method returns a string representation of this object.
    */
   @Override
   public String toString()
   {
      final String TAB = "    ";

      String retValue = "";

      // Includes both acronym maps and the readiness flags, which show which passes have run.
      retValue = "TransactionCodeGenerator ( " + super.toString() + TAB + "queryBuffer = " + this.queryBuffer
         + TAB + "sorTranMap = " + this.sorTranMap + TAB + "queryMap = " + this.queryMap
         + TAB + "merchantDimDao = " + this.merchantDimDao + TAB + "ruleFireFactDao = " + this.ruleFireFactDao
         + TAB + "sorReady = " + this.sorReady + TAB + "rhReady = " + this.rhReady + TAB + "rhTranMap = " + this.rhTranMap
         + TAB + "outputFolder = " + this.outputFolder + TAB + "sorconn = " + this.sorconn + TAB + "rhconn = " + this.rhconn
         + TAB + " )";

      return retValue;
   }

   public static void main(String[] args) throws Exception
   {
      // Entry point for a manual run of the code-generation check.
      testCodeGen();
   }
}
