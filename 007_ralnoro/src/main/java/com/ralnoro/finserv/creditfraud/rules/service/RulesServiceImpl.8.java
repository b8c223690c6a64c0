package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.BadOperationException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants.TransactionSource;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.UnlikelyUserVariableException;
import com.ralnoro.finserv.creditfraud.rules.VariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

	private Map<Object, String> sasAccessEngineNames = new HashMap<>();

	private Map<Object, String> sasAccessPathNames = new HashMap<>();

	private enum MetadataAttribute {

		URL, PRODUCT
	}

	private final Log log = LogFactory.getLog(getClass().getName());

	private static FastDateFormat localFormat = FastDateFormat.getInstance("MM/dd/yyyy HH:mm:ss.SSSS");

	private static final Integer WILDCARD_VALUE = -9999999;

	
	/**
	 * Stripped in this order, each at most once and only when it is at the front by then. Example:
	 * "jdbc:oracle:thin:@//dbhost:1521/svc" loses "jdbc:", "oracle:", "thin:", "@", then "//",
	 * leaving "dbhost:1521/svc". Keep "@" before "//" so "@//" is fully removed.
	 */
	private static final String[] DATABASE_URL_PREFIXES_TO_REMOVE = { 
		"jdbc:", 
		"db2:", 
		"oracle:", 
		"teradata", 
		"thin:", 
		"@",
		"//"};
	
	/**
	 * The four arrays are parallel: entry i of each describes one variable, and the loop runs over
	 * segmentFieldIds, so the others must be at least that long. Each variable is checked and
	 * deleted in turn; an exception stops the loop and leaves earlier entries processed.
	 */
	@Override
	public void deleteVariables(String[] segmentFieldIds, String[] variableNbrs, String[] variableNames,
			BusinessUnitItem businessUnit, String definer) throws OptimisticLockException, VariableInUseException,
			UnlikelyUserVariableException, BadOperationException,
			SegmentNotAvailableException, ServiceException
	{
		for (int i = 0; i < segmentFieldIds.length; i++) {
			Map params = new HashMap();
			UserSegment segment = null;
			params.put("userName", this.getUser());
			params.put("lstUpdtUser", this.getUser());
			params.put("segmentFieldId", segmentFieldIds[i]);
			params.put("lstUpdtNbr", variableNbrs[i]);
			params.put("segmentMultiOrgId", WILDCARD_VALUE);
			params.put("definer", definer);

			// With the wildcard business unit, the single id becomes WILDCARD_VALUE and the
			// caller's authorized business unit ids go in as a list.
			if (!AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
				params.put("businessUnitId", businessUnit.getBuId());
			} else {
				params.put("businessUnitId", WILDCARD_VALUE);
				params.put("businessUnitIds", this._authorizationManager.getBusinessUnitIds());
			}

			try {
				UserVariable variable = (UserVariable) _dao.get("getPerishableVariable", params, 
						UserVariable.class);
				if (log.isDebugEnabled()) {
					log.info("Delete variable: params=" + params + " variable=" + variable);
				}

				// Optimistic check. A missing row or a changed update number means someone else
				// changed the variable since the caller read it. A non-numeric variableNbrs entry
				// throws NumberFormatException here.
				if (variable == null || variable.getLstUpdtNbr() != Integer.parseInt(variableNbrs[i])) {
					throw new OptimisticLockException(variableNames[i]);
				}

				String segmentAcronym = variable.getSegmentAcronym();
				Integer segmentId = variable.getSegmentId();
				// A variable still referenced by any test or production rule cannot be deleted.
				if (variable.getTestUseCount() + variable.getProdUseCount() != 0) {
					throw new VariableInUseException(variableNames[i]);
				}
				if (segmentAcronym.equals("RUA")) {
					throw new BadOperationException(new ResourceEntry(
							"rules.ruleAction.ruleService.ruaIsFixed.txt"));
				}

				// The segment is read before the variable is deactivated. The high-water mark is
				// computed after deactivation, so the freed space is no longer counted.
				segment = getSegment(segmentId, definer);
				_dao.update("deactivateVariable", params);
				_dao.deleteMultiple("deleteVariableRuleAssociations", params);
				int newSegmentLength = getSegmentSpaceHighWaterMark(segmentAcronym,
						segment.getSegmentMultiOrgId());
				// The segment length only shrinks here, never grows.
				if (newSegmentLength < segment.getSegmentLength()) {
					// params is reused for the segment update, so lstUpdtNbr now holds the
					// segment's update number, not the variable's.
					params.put("segmentLength", new Integer(newSegmentLength));
					params.put("segmentId", new Integer(segment.getSegmentId()));
					params.put("lstUpdtNbr", new Integer(segment.getLstUpdtNbr()));
					_dao.update("updateUserSegmentLength", params);
				}
			} catch (NoRecordsUpdatedException nux) {
				UnlikelyUserVariableException uvx = new UnlikelyUserVariableException(new ResourceEntry(
						"rules.ruleAction.ruleService.deleteVariableFailed.fmt.txt", new String[] {
								variableNames[i], variableNbrs[i], segmentFieldIds[i], nux.toString() }));
				log.error(uvx.getMessage() + StringUtils.getPartialStackTrace(nux, 999));

				throw uvx;
			}
		}
	}

	@Override
	public Date[] getTransactionHistoryDateRange(String user) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("GetDateRange: " + user);
		}

		// Index 0 holds the earliest date and index 1 the latest. Either stays null when it cannot
		// be determined, and the array is returned even after an error.
		Date[] dateRanges = new Date[2];
		Map<String, Date> queryResults = null;

		try {
			final String table = getProperty("tdr_date_range_table");
			if (!table.isEmpty()) {
				// The earliest date comes from _dao and the latest from _transactionRepositoryDAO.
				// The latest is queried only when the earliest is known.
				queryResults = (Map<String, Date>)_dao.get("getTransactionMinDate",
						table, ITypeLiteral.MAP_SD.refClass());

				dateRanges[0] = (queryResults != null) ? queryResults.get("MIN") : null;
				if (dateRanges[0] == null) {
					log.info("The minimum transaction date cannot be determined because "
							+ "the FMX_TDR_STATS table has not been populated.");

				} else {
					long start = new Date().getTime();
					queryResults =	(Map<String, Date>)_transactionRepositoryDAO.get("getTransactionMaxDate", table, ITypeLiteral.MAP_SD.refClass());
					dateRanges[1] = (queryResults != null) ? queryResults.get("MAX") : null;

					// Measures only the maximum-date query.
					long elapsedTime = new Date().getTime() - start;

					log.info("Transaction date range query for " + user + " took " + elapsedTime + " ms" + " ("
							+ localFormat.format(dateRanges[0]) + " - "
							+ (dateRanges[1] != null ? localFormat.format(dateRanges[1]) : "null") + ")");
				}
			} else {
				log.info("tdr_date_range_table property is empty");
			}

		} catch (Throwable th) {
			log.error("Error attempting to get date range of transaction data" + th.getMessage());
			th.printStackTrace();
		}

		return dateRanges;
	}

	@Override
	public com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition getTransactionType(Integer id) {
		com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition tran = null;

		Map params = new HashMap();
		params.put("transaction_id", id);
		tran = (com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition)_dao.get("getTransactionType",
				params, com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition.class);
		return tran;
	}

	@Override
	public com.ralnoro.finserv.creditfraud.webapp.domain.Model importModel(String pmmlDocument) throws ServiceException {
		com.ralnoro.finserv.creditfraud.webapp.domain.Model model = null;
	
		return model;
	}

	@Override
	public void setModel(com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode node, 
			com.ralnoro.finserv.creditfraud.webapp.domain.Model model, String id) throws ServiceException {
	}

	@Override
	public void addConnectionMonitorRow(String connectionStatus, String connComp, String connSubcomp,
			Date connectionDatetime, String connMsg) throws ServiceException
	{
		// Keys must match the parameter names used by the addConnectionLogRow statement.
		HashMap connRow = new HashMap();
		connRow.put("connectionStatus",connectionStatus);
		connRow.put("connComp",connComp);
		connRow.put("connSubcomp",connSubcomp);
		connRow.put("connectionDatetime", connectionDatetime);
		connRow.put("connMsg", connMsg);

		_dao.create("addConnectionLogRow", connRow);
	}

	
	@Override
	public Map getDatabaseCredentials(
			TransactionSource transactionSource) throws ServiceException {

		Map credentials = null;
		// Any source other than SOR is read as the transaction repository (TDR).
		if (transactionSource == 
				TransactionSource.SOR) {
			credentials = getDatabaseCredentials(_dao,
					"system_of_record_database", 
					"system_of_record_schema", 
					"system_of_record_user", 
					"system_of_record_password",
					"system_of_record_server", 
					"system_of_record_engine", 
					"system_of_record_path");
		} else {
			credentials = getDatabaseCredentials(_transactionRepositoryDAO, 
					"reporting_history_database", 
					"reporting_history_schema", 
					"reporting_history_user", 
					"reporting_history_password",
					"reporting_history_server", 
					"reporting_history_engine",
					"reporting_history_path");
		}
				
		if (log.isDebugEnabled()) {
			// Debug output masks every value whose key contains "password" in any case.
			Map<String, String> safeCopy = new HashMap<String, String>();
			if (credentials != null) {
				for (String key : (Set<String>)credentials.keySet()) {
					if (key.toLowerCase().contains("password")) {
						safeCopy.put(key, "XXXXXXXX");
					} else {
						safeCopy.put(key, (String)credentials.get(key));	
					}
				}
			}
			
			String database = (transactionSource == 
					TransactionSource.SOR) ? "SOR" : "TDR";
			log.info(database + " credentials are: " + safeCopy);
		}

		return credentials;
	}
	
	/**
	 * Values from the database query come first; any non-blank property then overrides them. If
	 * the query fails, an empty map is used and only the properties fill it.
	 */
	private Map<String, Object> getDatabaseCredentials(DAO dao,
			String databaseProperty,
			String schemaProperty, 
			String userProperty, 
			String passwordProperty,
			String serverProperty, 
			String engineProperty, 
			String pathProperty) throws ServiceException {
		
		Map<String, Object> credentials = null;

		try {
			// The source is derived from which DAO was passed: _dao means SOR, anything else TDR.
			TransactionSource transactionSource = this._dao.equals(dao) ? TransactionSource.SOR : TransactionSource.TDR;  
			String engine = getSasAccessEngineName(transactionSource);
			if ("Teradata".equals(engine)) {
				credentials = (Map<String, Object>)dao.get("getServerSchemaUserTeradata", new HashMap(),
						ITypeLiteral.MAP_SO.refClass());
			} else {
				credentials = (Map<String, Object>)dao.get("getServerSchemaUser", new HashMap(),
						ITypeLiteral.MAP_SO.refClass());
			}
			// The engine is stored before the overrides, so an engine property still replaces it.
			credentials.put("engine", engine);
			
			if ("Oracle".equals(engine)) {
				credentials.put("path", getDatabasePath(transactionSource));
			}
		}
		catch (Throwable th) {
			log.error("Exception attempting to get database credentials: " + th + " " + th.getMessage() + " will use overrides: " +
					serverProperty + " " + databaseProperty + " " + schemaProperty + " " + userProperty + " " + 
					passwordProperty + " " + serverProperty + " " + engineProperty + " " + pathProperty);
			th.printStackTrace();
			credentials = new HashMap();
		}

		if (credentials != null) {
			String serverOverride = getProperty(serverProperty);
			if (!StringUtil.isEmptyIgnoreSpace(serverOverride)) {
				if (log.isDebugEnabled()) {
					log.info("Server " + credentials.get("server") + " overidden by property " + serverOverride);
				}
				credentials.put("server", serverOverride);
			}
			String databaseOverride = getProperty(databaseProperty);
			if (!StringUtil.isEmptyIgnoreSpace(databaseOverride)) {
				if (log.isDebugEnabled()) {
					log.info("Database " + credentials.get("database") + " overidden by property " + databaseOverride);
				}
				credentials.put("database", databaseOverride);
			}
			String schemaOverride = getProperty(schemaProperty);
			if (!StringUtil.isEmptyIgnoreSpace(schemaOverride)) {
				if (log.isDebugEnabled()) {
					log.info("Schema " + credentials.get("schema") + " overidden by property " + schemaOverride);
				}
				credentials.put("schema", schemaOverride);
			}
			String userOverride = getProperty(userProperty);
			if (!StringUtil.isEmptyIgnoreSpace(userOverride)) {
				if (log.isDebugEnabled()) {
					log.info("User " + credentials.get("user") + " overidden by property " + userOverride);
				}
				credentials.put("user", userOverride);
			}
			String engineOverride = getProperty(engineProperty);
			if (!StringUtil.isEmptyIgnoreSpace(engineOverride)) {
				if (log.isDebugEnabled()) {
					log.info("Engine " + credentials.get("engine") + " overidden by property " + engineOverride);
				}
				credentials.put("engine", engineOverride);
			}
			String pathOverride = getProperty(pathProperty);
			if (!StringUtil.isEmptyIgnoreSpace(pathOverride)) {
				if (log.isDebugEnabled()) {
					log.info("Path " + credentials.get("path") + " overidden by property " + pathOverride);
				}
				credentials.put("path", pathOverride);
			}
			
			// The password always comes from the property, even when blank, and replaces any value
			// from the query.
			credentials.put("password", getProperty(passwordProperty));
		}
		
		return (credentials);
	}
	
	private String getDatabaseMetadata(
			TransactionSource transactionSource,
			MetadataAttribute attrib) throws ServiceException {
		
		String daoAcronym = null;
		String jndiName = null;
		// Each source has its own JNDI property, with a fixed name used when the property is
		// blank.
		if (transactionSource == 
				TransactionSource.SOR) {
			daoAcronym = "SOR";
			jndiName = getProperty("system_of_record_jndi_path");
			if (StringUtil.isEmptyIgnoreSpace(jndiName)) {
				jndiName = "java:comp/env/sascfds";
			}
		} else {
			daoAcronym = "TDR";
			jndiName = getProperty("reporting_history_jndi_path");
			if (StringUtil.isEmptyIgnoreSpace(jndiName)) {
				jndiName = "java:comp/env/sastdrds";
			}
		}
		
		String databaseProductName = null;
		DatabaseMetaData metadata = null;
		Connection conn = null;
	
		try {
			Context ctx = new InitialContext();
			DataSource ds = (DataSource)ctx.lookup(jndiName);
			conn = ds.getConnection();
			metadata = conn.getMetaData();

			log.info("Accessed " + daoAcronym + " database " + attrib + " metadata via JNDI name " + jndiName);			

			// For URL the value is returned straight from the switch, and the finally block still
			// closes the connection. For PRODUCT the value is returned after the finally block.
			switch (attrib) {
			case URL : 
				return metadata.getURL();
				
			case PRODUCT :
				databaseProductName = metadata.getDatabaseProductName();
				break;
				
			default :
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleService.unrecongizedMetadata.fmt.txt",
						new String[] {attrib.toString()}));
			}
		}
		catch (Exception e) {
			String msg = "Unable to lookup database metadata for " + daoAcronym + " using JNDI name '"
					+ jndiName + "': " + e.getMessage();
			log.error(msg);
			log.error(StringUtils.getPartialStackTrace(e, 32));
			throw new ServiceException(new ResourceEntry(
					"rules.ruleAction.ruleService.lookupMetadataFailed.fmt.txt", 
					new String[]{daoAcronym, jndiName, e.getMessage()}), e);
		}
		finally {
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception e) {
					log.error("Error closing connection to lookup database metadata using JNDI name: " + jndiName);
				}
				conn = null;
			}
		}
		
		return (databaseProductName);
	}
	
	/**
	 * Cached per source under "SOR" or "TDR". The cache is written only after the URL is read and
	 * parsed, so a failed lookup is retried on the next call. Synchronized so two threads do not
	 * both query the JNDI data source for the same entry.
	 */
	private synchronized String getDatabasePath(
			TransactionSource transactionSource) throws ServiceException {
		
		String doaAcronym = (transactionSource == TransactionSource.SOR) ? "SOR" : "TDR"; 
		String path = sasAccessPathNames.get(doaAcronym );
		if (path == null) {
			String url = null;
			try {
				url = path = getDatabaseMetadata(transactionSource, MetadataAttribute.URL);
			} catch (Exception e) {
				String msg = "Unable to lookup database URL for " + doaAcronym +"': " + e
						+ " " + e.getMessage();
				log.error(msg);
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleService.lookupUrlFailed.fmt.txt", 
						new String[]{doaAcronym, e.getMessage()}), e);
			}
			
			try {
				// Strip the known driver prefixes in order, leaving the host/path part of the URL
				for (int ii = 0; ii < DATABASE_URL_PREFIXES_TO_REMOVE.length; ii++) {
					if (path.startsWith(DATABASE_URL_PREFIXES_TO_REMOVE[ii])) {
						path = path.substring(DATABASE_URL_PREFIXES_TO_REMOVE[ii].length());	
					}	
				}
				
				log.info(doaAcronym + " database path is " + path + " from URL " + url);
				sasAccessPathNames.put(doaAcronym, path);
			}
			catch (RuntimeException rex) {
				String msg = "Exception " + rex + " " + rex.getMessage() + 
						" attempting to parse database URL: " + url;
				log.error(msg);
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleService.parseUrlFailed.fmt.txt", 
						new String[]{url, rex.getMessage()}), rex);
			}
		}
		return path;
	}

	/**
	 * Cached per source like the path. Only the acronym entry is read back; the DAO-keyed entry
	 * written below shares the same map.
	 */
	@Override
	public synchronized String getSasAccessEngineName(
		TransactionSource transactionSource) throws ServiceException {
		
		String doaAcronym = (transactionSource == TransactionSource.SOR) ? "SOR" : "TDR"; 
		String engine = sasAccessEngineNames.get(doaAcronym);
		if (engine == null) {
			final boolean isSor = "SOR".equals(doaAcronym);
			DAO dao = null;
			if (isSor) {
				dao = this._dao;
			} else {
				dao = this._transactionRepositoryDAO;
			}
			
			String databaseProductName = null;
			try {
				databaseProductName = getDatabaseMetadata(
						transactionSource, MetadataAttribute.PRODUCT).toLowerCase();
			} catch (Exception e) {
				String msg = "Unable to lookup database product name for SAS engine name in " + doaAcronym;					
				log.error(msg + ": " + e.getMessage());
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleService.lookupProductNameFailed.fmt.txt", 
						new String[] {doaAcronym}), e);
			}

			// The product name is lowercased before matching, so this is a case-insensitive
			// substring test checked in the order db2, teradata, oracle; the first match wins. An
			// unmatched product throws and nothing is cached.
			if (databaseProductName.indexOf("db2") >= 0) {				
				engine = "DB2";
			} else if (databaseProductName.indexOf("teradata") >= 0) {
				engine = "Teradata";
			} else if (databaseProductName.indexOf("oracle") >= 0) {
				engine = "Oracle";
			} else {
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleService.unrecongizedProductName.fmt.txt", 
						new String[] {databaseProductName}));
			}
			sasAccessEngineNames.put(dao, engine);
			sasAccessEngineNames.put(doaAcronym, engine);
			
			log.info(doaAcronym + 
					" SAS database engine name is " + engine + " (" + databaseProductName + ")");
		}
		
		return engine;
	}

	@Override
	public Map<String, String> getRandomDigitMap() throws ServiceException {
		List<Map<String, String>> randDigFields = (List<Map<String, String>>)_dao.getAll("getRandomDigitFields",
				new HashMap(), ITypeLiteral.MAP_SS.refClass());

		// A TreeMap returns entries sorted by field name. If a name repeats, the last label wins.
		Map<String, String> randDigMap = new TreeMap<String, String>();
		for (Map<String, String> row : randDigFields) {
			randDigMap.put(row.get("name"), row.get("label"));
		}
		if (log.isDebugEnabled()) {
			log.info("RandomDigitMap: " + StringUtils.toString(randDigMap));
		}
		return randDigMap;
	}
	
	@Override
	public List<HashMap<String, Object>> getRandomDigitList() throws ServiceException {
		List<HashMap<String, Object>> randDigFields = (List<HashMap<String, Object>>) _dao.getAll(
				"getRandomDigitFields", new HashMap(), ITypeLiteral.HASHMAP_SO.refClass());
		// t1 gathers the known fields, each given an i18NLabel key; t2 gathers the rest. Each
		// group keeps the query order, and known fields come first. The rows are changed in place.
		List<HashMap<String, Object>> t1 = new ArrayList();
		List<HashMap<String, Object>> t2 = new ArrayList();
		for (HashMap hm : randDigFields) {
			String field = hm.get("name").toString();
			switch (field) {
				case "xqo_sas_cust_rand_dig":
					hm.put("i18NLabel","fcm.multiorg.splitValue.customer.txt");
					t1.add(hm);
					break;
				case "aqo_sas_acct_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.account.txt");
					t1.add(hm);
					break;
				case "hqo_sas_card_rand_dig":
					hm.put("i18NLabel","fcm.multiorg.splitValue.card.txt");
					t1.add(hm);
					break;
				case "hqo_sas_obuserid_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.onlineBanking.txt");
					t1.add(hm);
					break;
				case "hqo_sas_pbuserid_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.phoneBanking.txt");
					t1.add(hm);
					break;
				case "hqo_sas_deviceid_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.device.txt");
					t1.add(hm);
					break;
				case "aqm_sas_mer_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.merchant.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_1_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom1.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_2_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom2.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_3_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom3.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_4_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom4.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_5_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom5.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_6_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom6.txt");
					t1.add(hm);
					break;
					default:
						t2.add(hm);
						break;
			}
		}
		t1.addAll(t2);
		randDigFields = t1;
		if (log.isDebugEnabled()) {
			log.info("RandomDigitFields: " + StringUtils.toString(randDigFields));
		}
		return randDigFields;
	}


}
