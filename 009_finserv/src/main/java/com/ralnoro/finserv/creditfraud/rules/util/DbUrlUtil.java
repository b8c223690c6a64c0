/*
 * Builds the connection settings map for a transaction source and turns JDBC URLs into the short
 * paths stored under "path". getDatabaseCredentials starts from the DAO's default row plus the
 * engine name from RulesService and adds a path for Oracle through the cached metadata-URL lookup.
 * For SOR or TDR, an alternate URL property can then rewrite path, schema and database, and
 * finally the per-source override properties and the password are applied. Any failure before the
 * overrides is logged and replaced by an empty map, so the overrides still run. The path cache is
 * a static map shared by all callers and is never cleared here.
 */
package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants.TransactionSource;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbUrlUtil {

	private static final Log log = LogFactory.getLog(DbUrlUtil.class);
	
	/**
	 * Stripped in this order, each at most once and only when it sits at the current start:
	 * "jdbc:oracle:thin:@//dbhost:1521/svc" loses jdbc:, oracle:, thin:, @ and // in turn and
	 * becomes "dbhost:1521/svc", while a DB2 URL loses jdbc:, db2: and //.
	 */
	private static final String DATABASE_URL_PREFIXES_TO_REMOVE[] = {
		"jdbc:",       // jdbc scheme	
		"db2:",        // jdbc/DB2 scheme	
		"oracle:",     // jdbc/Oracle scheme
		"thin:",       // jdbc/Oracle scheme
		"@",           // jdbc/Oracle scheme
		"//"           // jdbc scheme
	};
	
	/**
	 * Cache of database paths keyed by transaction source name.  
	 */
	private static Map<Object, String> sasAccessPathNames = new ConcurrentHashMap<Object, String>();

	/**
	 * Collect the database credentials for the given transaction source, then apply any property overrides.
	 */
	public static Map<String, Object> getDatabaseCredentials(DAO dao , TransactionSource transactionSource, RulesService rules) 
	throws ServiceException {
		// Stays null only until the try either fills it or the handler replaces it with an empty
		// map, so the override steps below always have a map.
		Map<String, Object> credentials = null;
		
		try {
			String engine = rules.getSasAccessEngineName(transactionSource);
			
			// Default credentials from Database
			credentials = (Map<String, Object>)dao.get("getServerSchemaUser", new HashMap<String,Object>(), ITypeLiteral.MAP_SO.refClass());
			credentials.put("engine", engine);
						
			// Only Oracle gets a path here, and it follows the engine reported by RulesService, so
			// a later engine override does not recompute it.
			if("Oracle".equals(engine)) {
				credentials.put("path", getDatabasePath(transactionSource, rules));
			} 
			
			// An alternate URL replaces values derived so far: the path for Oracle, and the path
			// (set to null), schema and database for DB2; other engines leave the map unchanged.
			if(transactionSource == TransactionSource.SOR) {
				String alternateUrl = rules.getProperty("estimate_alt_sor_url");
				if (!StringUtils.isEmpty(alternateUrl)) {
					updateDatabaseCredentialsFromUrl(engine, alternateUrl, credentials);
				}
			}
			
			if(transactionSource == TransactionSource.TDR) {
				String alternateUrl = rules.getProperty("estimate_alt_tdr_url");
				if (!StringUtils.isEmpty(alternateUrl)) {
					updateDatabaseCredentialsFromUrl(engine, alternateUrl, credentials);
				}
			}
		} catch (Throwable th) {
			// Catching Throwable means a failed DAO call, an engine lookup error or a
			// ServiceException from the path lookup all end with an empty map, so the result then
			// holds only what the override properties supply.
			log.error("Exception attempting to get database credentials: " + th + " " + th.getMessage() + " will check for overrides ", th);
			credentials = new HashMap<String, Object>();
		}

		
		
		
		// Each override uses system_of_record_* for SOR and reporting_history_* for every other
		// source, TDR included. It replaces the value only when StringUtil.isEmptyIgnoreSpace says
		// the property is not empty.
		String serverOverride = rules.getProperty((transactionSource == TransactionSource.SOR) ? 
			"system_of_record_server" : "reporting_history_server");
		if (!StringUtil.isEmptyIgnoreSpace(serverOverride)) {
			if (log.isDebugEnabled()) log.info("Server " + credentials.get("server") + " overidden by property " + serverOverride);
			credentials.put("server", serverOverride);
		}
		String databaseOverride = rules.getProperty((transactionSource == TransactionSource.SOR) ? 
			"system_of_record_database" : "reporting_history_database");
		if (!StringUtil.isEmptyIgnoreSpace(databaseOverride)) {
			if (log.isDebugEnabled()) log.info("Database " + credentials.get("database") + " overidden by property " + databaseOverride);
			credentials.put("database", databaseOverride);
		}
		
		String schemaOverride = rules.getProperty((transactionSource == TransactionSource.SOR) ? 
			"system_of_record_schema" : "reporting_history_schema");
		if (!StringUtil.isEmptyIgnoreSpace(schemaOverride)) {
			if (log.isDebugEnabled()) log.info("Schema " + credentials.get("schema") + " overidden by property " + schemaOverride);
			credentials.put("schema", schemaOverride);
		}
		
		String userOverride = rules.getProperty((transactionSource == TransactionSource.SOR) ? 
			"system_of_record_user" : "reporting_history_user");
		if (!StringUtil.isEmptyIgnoreSpace(userOverride)) {
			if (log.isDebugEnabled()) log.info("User " + credentials.get("user") + " overidden by property " + userOverride);
			credentials.put("user", userOverride);
		}
		String engineOverride = rules.getProperty((transactionSource == TransactionSource.SOR) ? 
			"system_of_record_engine" : "reporting_history_engine");
		if (!StringUtil.isEmptyIgnoreSpace(engineOverride)) {
			if (log.isDebugEnabled()) log.info("Engine " + credentials.get("engine") + " overidden by property " + engineOverride);
			credentials.put("engine", engineOverride);
		}
		
		String pathOverride = rules.getProperty((transactionSource == TransactionSource.SOR) ? 
			"system_of_record_path" : "reporting_history_path");
		if (!StringUtil.isEmptyIgnoreSpace(pathOverride)) {
			if (log.isDebugEnabled()) log.info("Path " + credentials.get("path") + " overidden by property " + pathOverride);
			credentials.put("path", pathOverride);
		}
		
		// The global "password" property is read with the source-specific password property passed
		// as its second argument, and the result is stored only when not empty.
		String pw = rules.getProperty("password", 
			rules.getProperty((transactionSource == TransactionSource.SOR) ? 
			    "system_of_record_password" : "reporting_history_password"));
		if (!StringUtil.isEmptyIgnoreSpace(pw)) {
			credentials.put("password", pw);
		}

		return credentials;
	}

	private static Map<String, Object> updateDatabaseCredentialsFromUrl(String engine, String url, Map<String, Object> credentials) 
	throws ServiceException {
		// A null engine makes this switch throw NullPointerException, which the caller's Throwable
		// handler turns into the empty-map fallback.
		switch(engine) {
		case "Oracle":
			credentials.put("path", getDatabasePath(url));
			break;
		case "DB2":
			credentials.put("path", null);
			String schema = null;
			String database = null;
			String splitUrl[] = url.split("([;:=])");
			for (int i=0; i<splitUrl.length; i++) {
				if (splitUrl[i].equalsIgnoreCase("currentschema")) {
					schema = splitUrl[i+1];
				}
				if (splitUrl[i].contains("/")) {
					database = splitUrl[i].substring(splitUrl[i].indexOf("/") + 1);
				}
				// The scan stops once both are set, so the database is the last slash-bearing
				// token seen up to that point.
				if (schema != null && database != null) {
					break;
				}
			}
			credentials.put("schema", schema);
			credentials.put("database", database);
			break;
		}
		return credentials;
	}

	
	/**
	 * Cached per source name. A miss asks RulesService for the metadata URL, strips its prefixes
	 * and stores the result; any exception there, including from a null URL, is logged and
	 * rethrown as ServiceException with the lookupUrlFailed resource text.
	 */
	private static String getDatabasePath(TransactionSource source, RulesService rulesService) throws ServiceException {
		String doaAcronym = source.name();
		String path = sasAccessPathNames.get(doaAcronym);
		String url = null;
		
		if (path == null) {
			try {
				url = rulesService.getDatabaseMetadataURL(source);
				path = getDatabasePath(url);
				sasAccessPathNames.put(doaAcronym, path);
			} catch (Exception e) {
				String msg = "Unable to lookup database URL for " + 
			        doaAcronym + "': " + e + " " + e.getMessage();
				log.error(msg);
				throw new ServiceException(new ResourceEntry(
				    "rules.ruleAction.ruleService.lookupUrlFailed.fmt.txt",
				    new String[] {doaAcronym, e.getMessage()}), e);
			}
		}
		
		return path;
	}

	/**
	 * Expects a non-null URL; the prefix table fixes the stripping order.
	 */
	private static String getDatabasePath(String url) {
		String path = url;
		for( int ii = 0;ii < DATABASE_URL_PREFIXES_TO_REMOVE.length; ii++){
			if (path.startsWith(DATABASE_URL_PREFIXES_TO_REMOVE[ii])) {
				path = path.substring(DATABASE_URL_PREFIXES_TO_REMOVE[ii].length());
			}
		}
		return path;
	}
}  // eof DbUrlUtil
