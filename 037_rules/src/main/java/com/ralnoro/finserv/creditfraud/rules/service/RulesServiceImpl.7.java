/*
 * Serves rule-editing requests by running named DAO statements against the system-of-record (SOR)
 * DAO or the reporting-history-warehouse (RHW) DAO and reshaping their rows. Multi-org transaction
 * edits are merged into per-pair indicator maps before one bulk update. Macro definitions are
 * given alert types, using the highlightable code that getAlertTypeCodesWithHighlightableFirst
 * places at the front of its list. Transaction date ranges are converted from SAS day counts into
 * Dates with two static formatters that are guarded by the class lock. Connection details come
 * from query rows, JNDI metadata and property overrides, and engine names and paths are cached by
 * synchronized instance methods.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.Model;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.domain.TransactionType;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpSession;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService
{
	private final Log								log									= LogFactory.getLog(getClass().getName());

	/**
	 * Caches engine names under two kinds of key: the "SOR" or "RHW" acronym string, and the DAO
	 * object for that database.
	 */
	private Map<Object,String> sasAccessEngineNames = new HashMap<Object,String>();

	/**
	 * Caches parsed database paths, keyed only by the "SOR" or "RHW" acronym.
	 */
	private Map<Object,String> sasAccessPathNames = new HashMap<Object,String>();

	private enum MetadataAttribute { URL, PRODUCT }

	/**
	 * Computed at class load in the JVM default zone; both instants are January 1 at midnight, so
	 * with equal offsets this is 3653 days, or 315,619,200,000 ms.
	 */
	private static long				MSEC_1960_TO_1970					= new GregorianCalendar(1970, 0, 1, 0, 0, 0).getTimeInMillis()
																				- new GregorianCalendar(1960, 0, 1, 0, 0, 0).getTimeInMillis();

	/**
	 * getDate sets its zone to GMT before each use, and every use happens under the class lock
	 * because SimpleDateFormat is not thread-safe.
	 */
	private static DateFormat		gmtFormat							= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

	/**
	 * Uses the default time zone; it parses text produced by gmtFormat, so GMT wall-clock values
	 * are read back as local ones.
	 */
	private static DateFormat		localFormat							= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSSS");

	/**
	 * The order matters: position t in a five-character indicator string and the profIx index in
	 * an update entry both select the name at index t.
	 */
	private static final String[]	INDICATOR_NAMES						= { "transactionInclusionCode", "cardCode", "accountCode", "customerCode",
																				"extraCode" };

	/**
	 * Checked in this order, and each prefix is stripped at most once, by getDatabasePath.
	 */
	private static final String[]	DATABASE_URL_PREFIXES_TO_REMOVE		= { "jdbc:", "db2:", "oracle:", "teradata", "thin:", "@", "//" };

	/**
	 * Takes the save form lists of transaction names and check boxes, and maps the transactions back to their
	 * multi-org/transaction IDs.
	 */
	public void UNUSED_updateMorgTrans( String morgTranUpdates, String maxMorgTranTimeStamp ) throws ServiceException
	{
		// Input is a comma-separated list of "morgId:tranId:profIx:className" entries.
		if (log.isDebugEnabled()) log.info("Enter updateMorgTrans: morgTranUpdates=" + morgTranUpdates + " maxMorgTranTimeStamp=" + maxMorgTranTimeStamp);

		if (!StringUtil.isEmptyIgnoreSpace(morgTranUpdates))
		{
			SasEditorServiceImpl.UNUSED_clearSelectorMaps();
			Map selectorMaps = SasEditorServiceImpl.getStaticSelectorMaps();
			Map multiOrgTranTypeMap = (Map) selectorMaps.get("multiOrgTranTypeMap");
			Map multiOrgIdKeyMap = (Map) selectorMaps.get("multiOrgIdKeyMap");
			Map morgTranUpdatesMap = new HashMap();
			// Entry "12:3:1:cardEnabled" gives key "12 3", seeds the map from the stored
			// indicators, then sets cardCode (index 1) to "1". A profIx outside 0..4, or an entry
			// with fewer than four parts, throws at run time.
			String[] morgTranUpdatesAry = morgTranUpdates.trim().split(",");
			for (int i = 0; i < morgTranUpdatesAry.length; i++)
			{
				String[] morgTranParts = morgTranUpdatesAry[i].split(":");
				Integer morgId = new Integer(morgTranParts[0]);
				Integer tranId = new Integer(morgTranParts[1]);
				int profIx = Integer.parseInt(morgTranParts[2]);
				String className = morgTranParts[3];

				// Entries for the same pair share one map, so for a repeated indicator position
				// the later entry wins.
				Map morgTranMap = (Map) morgTranUpdatesMap.get(morgId + " " + tranId);
				if (morgTranMap == null)
				{
					Map tranIds = (Map) multiOrgTranTypeMap.get(multiOrgIdKeyMap.get(morgId));
					// "....." stands for all five positions inherited, matching what
					// getIndFromClassName returns for inherited classes. A stored string shorter
					// than five characters would fail in substring.
					String indicators = (tranIds == null ? "....." : (String) tranIds.get(tranId));
					indicators = (indicators == null ? "....." : indicators);
					morgTranMap = new HashMap<>();
					morgTranMap.put("multiOrgId", morgId);
					morgTranMap.put("transactionId", tranId);
					for (int t = 0; t < INDICATOR_NAMES.length; t++)
					{
						String ind = indicators.substring(t, t + 1);
						morgTranMap.put(INDICATOR_NAMES[t], ind);
					}
					morgTranUpdatesMap.put(morgId + " " + tranId, morgTranMap);
				}
				morgTranMap.put(INDICATOR_NAMES[profIx], getIndFromClassName(className));
			}
			Map params = new HashMap<>();
			params.put("maxMorgTranTimeStamp", maxMorgTranTimeStamp);
			params.put("morgTranList", new ArrayList<>(morgTranUpdatesMap.values()));
			params.put("user", getUser());

			if (log.isDebugEnabled()) log.info("Upsert: " + params);
			// The timestamp is passed with the list; the exception message attributes a zero count
			// to a concurrent change by another user.
			int updateCount = _dao.updateMultiple("updateMorgTrans", params);
			if (updateCount == 0) throw new ServiceException(
					"No multi-org transactions were updated, probably because someone else updated a multi-org transaction mapping while you were thinking.");
			// The multi-org map & map must be refreshed after saving updates to
			// an org's transaction selections
			SasEditorServiceImpl.UNUSED_clearSelectorMaps();
		}
	}

	/**
	 * The prefix test comes first, so "inheritedEnabled" yields "." rather than "1"; any other
	 * name not ending in "Enabled" yields "0".
	 */
	private String getIndFromClassName( String className )
	{
		if (className.startsWith("inherited"))
		{
			return ".";
		}
		else if (className.endsWith("Enabled"))
		{
			return "1";
		}
		else
		{
			return "0";
		}
	}

	public List getRecognizedFunctionList( int ruleTypeId ) throws ServiceException
	{
		Map params = new HashMap();
		params.put("ruleTypeId", new Integer(ruleTypeId));
		List recognizedMacros = _dao.retrieveList("getRecognizedFunctions", params);
		return recognizedMacros;
	}

	/**
	 * Get the alert type codes with the highlightable alert type code (or "!" if there is none) at the front of the list
	 */
	public List<String> getAlertTypeCodesWithHighlightableFirst() throws ServiceException
	{
		List<String> alertTypeCodes = new ArrayList<String>();
		String highlightableAlertTypeCode = "!";
		String variableDataSize = getProperty("max_alert_variable_data_size");
		// Highlighting is off when the property is blank or exactly "0"; then every code goes into
		// the list body and "!" leads.
		boolean highlightsPossible = (!StringUtil.isEmptyIgnoreSpace(variableDataSize) && !"0".equals(variableDataSize));
		for (AlertType alertType : getAlertTypeInfo(null).values())
		{
			// If several types are highlightable, each one overwrites the last, and none of them
			// is added to the body.
			if (highlightsPossible && alertType.isHighlightable())
			{
				highlightableAlertTypeCode = alertType.getCode();
			}
			else
			{
				alertTypeCodes.add(alertType.getCode());
			}
		}

		// Index 0 always holds the highlightable code or "!", and getMacroDefinitions removes it
		// from that slot.
		alertTypeCodes.add(0, highlightableAlertTypeCode);
		return alertTypeCodes;
	}

	public List<Map<String, Object>> getMacroDefinitions() throws ServiceException
	{
		Map<String, Object> params = new HashMap<>();
		List<Map<String, Object>> macroDefinitions = _dao.retrieveList("getMacroDefinitions", params);
		List<String> nonHighlightCodes = getAlertTypeCodesWithHighlightableFirst();
		String highlightableAlertTypeCode = nonHighlightCodes.remove(0);
		if (log.isDebugEnabled()) log.info("highlightableAlertTypeCode=" + highlightableAlertTypeCode + " nonHighlightCodes=" + nonHighlightCodes);
		List<Map<String, Object>> additionalMacroDefinitions = new ArrayList<Map<String, Object>>();
		// For non-highlight codes [A, B, C], a row with indicator "0" gets A, and copies with B
		// and C are appended after all original rows. If there are no non-highlight codes, the
		// row's ALERT_TYPE is left unchanged.
		for (Map<String, Object> row : macroDefinitions)
		{
			String highlightInd = (String) row.get("HIGHLIGHTABLE_IND");
			if ("1".equals(highlightInd))
			{
				// only highlightable alert types should have highlightable ind
				row.put("ALERT_TYPE", highlightableAlertTypeCode);
			}
			else if ("0".equals(highlightInd))
			{
				// non-highlight alert types should have the rule repeated across all non-highlight alert types
				boolean firstTime = true;
				for (String alertTypeCode : nonHighlightCodes)
				{
					// the first non-highlight alert type must be set on the first row
					if (firstTime)
					{
						row.put("ALERT_TYPE", alertTypeCode);
					}
					else
					{ // every other non-highlight alert type is a new row
						// The copy is shallow, but only ALERT_TYPE is changed on it.
						Map<String, Object> newRow = new HashMap<String, Object>(row);
						newRow.put("ALERT_TYPE", alertTypeCode);
						additionalMacroDefinitions.add(newRow);
						if (log.isDebugEnabled()) log.info("Add MacroDef: " + newRow);
					}
					firstTime = false;
				}
			}
			else
			{
				// no highlightable indicator, so no alert type
				row.put("ALERT_TYPE", "");
			}
			if (log.isDebugEnabled()) log.info("Got MacroDef: " + row);
		}
		// Add the rows for the non-highlightable alert types
		macroDefinitions.addAll(additionalMacroDefinitions);
		return macroDefinitions;
	}

	public Collection getSegmentTransactions( String segmentAcronym ) throws ServiceException
	{
		Map params = new HashMap();
		params.put("segmentAcronym", segmentAcronym);
		return _dao.retrieveList("getSegmentTransactions", params);
	}

	/**
	 * Returns a Set of the IDs of all monetary transactions.
	 */
	public Set UNUSED_getMonetaryTransactionIds() throws ServiceException
	{

		// Each row's TRANSACTION_ID goes into a set, so duplicate IDs collapse to one.
		List tranIds = _dao.retrieveList("getMonetaryTransactionIds", new HashMap());

		Set tranIdMap = new HashSet();
		Iterator it = tranIds.iterator();
		while (it.hasNext())
			tranIdMap.add(((Map) it.next()).get("TRANSACTION_ID"));

		return tranIdMap;
	}

	/**
	 * Make sure there is a date range stored in the session attributes.
	 * 
	 * Does not throw any exception. Traps an invalid session and logs.
	 */
	public void noteTransactionDateRangeForSession( HttpSession session )
	{
		try
		{
			Date maxDateFromSession = (Date) session.getAttribute("transactionLatestDate");
			Date minDateFromSession = (Date) session.getAttribute("transactionEarliestDate");
			// The stored range is reused only when both ends are present; otherwise DateRanger
			// fills the session attributes.
			if ((maxDateFromSession != null) && (minDateFromSession != null))
			{
				if (log.isDebugEnabled()) log.info("Using session date range: " + minDateFromSession + " : " + maxDateFromSession + " for "
						+ session.getAttribute("username"));
			}
			else
			{
				DateRanger.noteTransactionDateRangeForSession(session, getCvsBuildVersion());
			}
		}
		catch (IllegalStateException isx)
		{
			log.warn("Cannot access transaction date range because the session is no longer valid");
		}
	}

	public Date[] getTransactionHistoryDateRange( boolean usingArchive, String userName ) throws ServiceException
	{
		if (log.isDebugEnabled()) log.info("GetDateRange: " + usingArchive + " " + userName);
		Date[] dates = new Date[2];
		long start = new Date().getTime();
		Map params = new HashMap();
		Map dateRange = new HashMap();
		String table = null; // for logging and error reporting
		// Any failure is logged and swallowed, leaving dateRange empty, so both ends take their
		// defaults below.
		try
		{
			if (usingArchive)
			{
				table = getProperty("rhw_date_range_table");
				params.put("table", table);
				dateRange = (Map) _reportHistoryWarehouseDAO.retrieve("getReportingHistoryDateRange", params);
			}
			else
			{
				table = getProperty("sor_date_range_table");
				params.put("table", table);
				dateRange = (Map) _dao.retrieve("getSystemOfRecordDateRange", params);
				
			}
		}
		catch (Throwable th)
		{
			log.error("Error attempting to get date range of transaction data: usingArchive=" + usingArchive + ": " + th.getMessage());
			th.printStackTrace();
		}
		// Default latest as the current date and time, and earliest as the
		// latest, when there are no transactions.
		dates[1] = getDate(dateRange.get("MAX"), true, new Date(), table);
		dates[0] = getDate(dateRange.get("MIN"), false, dates[1], table);

		// Log wall-clock elapsed time
		long elapsedTime = new Date().getTime() - start;
		// Holds the class lock because localFormat is shared with getDate.
		synchronized (RulesServiceImpl.class)
		{
			log.info("Transaction date range query for " + userName + " took " + elapsedTime + " ms (" + localFormat.format(dates[0]) + " - "
					+ localFormat.format(dates[1]) + ")");
		}
		return dates;
	}

	/**
	 * Coerce raw date appropriately. Could be a SAS numeric number of days since 1960, or a Date.
	 */
	private Date getDate( Object rawDate, boolean isMax, Date defaultValue, String table )
	{
		String minMax = (isMax ? "max" : "min");
		log.info("Transaction " + minMax + " date in table " + table + " is " + rawDate + " (" + (rawDate != null ? rawDate.getClass().getName() : null)
				+ ")");
		// A null means the query found no transactions, so the caller's default is used and
		// returned unchanged because it is a Date.
		if (rawDate == null)
		{
			log.warn("Using " + defaultValue + " for " + minMax + " transaction date range limit since there are no transactions");
			rawDate = defaultValue;
		}
		Date date;
		if (rawDate instanceof Date)
		{
			date = (Date) rawDate;
		}
		else
		{
			// For proper date definition, need to add one to max date. Easier to parse same for both.
			int adjustment = (isMax ? 1 : 0);
			if (rawDate instanceof BigDecimal)
			{
				date = new Date((((BigDecimal) rawDate).longValue() + adjustment) * 24 * 60 * 60 * 1000 - MSEC_1960_TO_1970 - adjustment);
			}
			else
			{
				// Any raw value that is neither a BigDecimal nor a Date is cast to Long here.
				date = new Date((((Long) rawDate).longValue() + adjustment) * 24 * 60 * 60 * 1000 - MSEC_1960_TO_1970 - adjustment);
			}
			if (log.isDebugEnabled()) log.debug("Date " + minMax + " before conversion: " + date);
			// Reinterpret the GMT time of day as local time
			synchronized (RulesServiceImpl.class)
			{
				// Setting the zone here, before formatting, is needed because gmtFormat is shared
				// static state.
				gmtFormat.setTimeZone(SimpleTimeZone.getTimeZone("GMT:00"));
				try
				{
					date = localFormat.parse(gmtFormat.format(date));
				}
				catch (ParseException px)
				{
					// On a parse failure the current time is returned instead of throwing.
					date = new Date();
				}
			}
			if (log.isDebugEnabled()) log.debug("Date " + minMax + " after conversion: " + date);
		}
		return date;
	}

	public TransactionType getTransactionType(Integer id)
	{
	    Map params = new HashMap();
        params.put("transaction_id", id);
        TransactionType tran = (TransactionType)_dao.retrieve("getTransactionType", params);


	    return tran;
	}

	public TransactionType getTransactionType(String acronym)
	{
	    Map params = new HashMap();
        params.put("transactionAcronym", acronym);
	    TransactionType tranType = (TransactionType)_dao.retrieve("getTransactionTypeFromAcronym", params);

	    return tranType;
	}

    public Model importModel(String xml) throws ServiceException {
        return null;
    }

    public void setModel(MultiOrgNode node, Model model, String type) throws ServiceException {

    }

    public void addConnectionMonitorRow(String connectionStatus, String connComp, String connSubcomp, Date connectionDatetime, String connMsg) throws ServiceException 
	{
		HashMap connRow = new HashMap();
		connRow.put("connectionStatus", connectionStatus);
		connRow.put("connComp", connComp);
		connRow.put("connSubcomp", connSubcomp);
		connRow.put("connectionDatetime", connectionDatetime);
		connRow.put("connMsg", connMsg);
		_dao.create("addConnectionLogRow", connRow);
    }

	public Map getDatabaseCredentials( String database ) throws ServiceException
	{
		// When the warehouse indicator is off, requests for the warehouse are served with SOR
		// credentials.
		if ("reportingHistoryWarehouse".equals(database) && !getBooleanProperty("reporting_history_warehouse_ind"))
		{
			database = "systemOfRecord";
		}
		Map credentials;
		if ("systemOfRecord".equals(database))
		{
			credentials = getDatabaseCredentials(_dao, "system_of_record_database", "system_of_record_schema", "system_of_record_user",
					"system_of_record_password", "system_of_record_server", "system_of_record_engine", "system_of_record_path");
		}
		else if ("reportingHistoryWarehouse".equals(database))
		{
			credentials = getDatabaseCredentials(_reportHistoryWarehouseDAO, "reporting_history_database", "reporting_history_schema",
					"reporting_history_user", "reporting_history_password", "reporting_history_server", "reporting_history_engine",
					"reporting_history_path");
		}
		else
		{
			throw new ServiceException("Unrecognized database name " + database + " is not " + "systemOfRecord" + " or " + "reportingHistoryWarehouse");
		}
		if (log.isDebugEnabled())
		{
			// Only the logged copy is masked: any key containing "password" in any case shows as
			// XXXXXXXX, and the returned map keeps the real values.
			Map<String,String> safeCopy = new HashMap<String,String>();
			if (credentials != null)
			{
				for (String key : (Set<String>) credentials.keySet())
				{
					if (key.toLowerCase().contains("password"))
					{
						safeCopy.put(key, "XXXXXXXX");
					}
					else
					{
						safeCopy.put(key, (String) credentials.get(key));
					}
				}
			}			
			log.info(database + " credentials are: " + safeCopy);
		}
		return credentials;
	}

	private Map getDatabaseCredentials( DAO dao, String databaseProperty, String schemaProperty, String userProperty, String passwordProperty,
			String serverProperty, String engineProperty, String pathProperty ) throws ServiceException
	{
		HashMap credentials = null;
		try
		{
			// The SOR DAO is recognised by equality with _dao; any other DAO is treated as the
			// warehouse.
			boolean isSor = _dao.equals(dao);
			if (isSor || (!isSor && getBooleanProperty("reporting_history_warehouse_ind")))
			{
				// Teradata has its own query for the server, schema and user.
				String engine = getSasAccessEngineName(dao);
				if ("Teradata".equals(engine))
				{
					credentials = (HashMap) dao.retrieve("getServerSchemaUserTeradata", new HashMap());
				}
				else
				{
					credentials = (HashMap) dao.retrieve("getServerSchemaUser", new HashMap());
				}
				credentials.put("engine", engine);
				if ("Oracle".equals(engine))
				{
					credentials.put("path", getDatabasePath(isSor));
				}
			}
		}
		catch (Throwable th)
		{
			// Use an empty map so the properties present supply the credentials.
			log.error("Exception attempting to get database credentials: " + th + " " + th.getMessage() + " will use overrides: " + serverProperty + " "
					+ databaseProperty + " " + schemaProperty + " " + userProperty + " " + passwordProperty + " " + serverProperty + " " + engineProperty
					+ " " + pathProperty);
			th.printStackTrace();
			// An empty map lets the override properties below supply every value.
			credentials = new HashMap();
		}
		// The result stays null only when the warehouse DAO is passed while the warehouse
		// indicator is off; then no overrides are applied and null is returned.
		if (credentials != null)
		{
			// Database properties override the values read from the database.
			String serverOverride = getProperty(serverProperty);
			if (!StringUtil.isEmptyIgnoreSpace(serverOverride))
			{
				if (log.isDebugEnabled()) log.info("Server " + credentials.get("server") + " overidden by property " + serverOverride);
				credentials.put("server", serverOverride);
			}
			String databaseOverride = getProperty(databaseProperty);
			if (!StringUtil.isEmptyIgnoreSpace(databaseOverride))
			{
				if (log.isDebugEnabled()) log.info("Database " + credentials.get("database") + " overidden by property " + databaseOverride);
				credentials.put("database", databaseOverride);
			}
			String schemaOverride = getProperty(schemaProperty);
			if (!StringUtil.isEmptyIgnoreSpace(schemaOverride))
			{
				if (log.isDebugEnabled()) log.info("Schema " + credentials.get("schema") + " overidden by property " + schemaOverride);
				credentials.put("schema", schemaOverride);
			}
			String userOverride = getProperty(userProperty);
			if (!StringUtil.isEmptyIgnoreSpace(userOverride))
			{
				if (log.isDebugEnabled()) log.info("User " + credentials.get("user") + " overidden by property " + userOverride);
				credentials.put("user", userOverride);
			}
			String engineOverride = getProperty(engineProperty);
			if (!StringUtil.isEmptyIgnoreSpace(engineOverride))
			{
				if (log.isDebugEnabled()) log.info("Engine " + credentials.get("engine") + " overidden by property " + engineOverride);
				credentials.put("engine", engineOverride);
			}
			String pathOverride = getProperty(pathProperty);
			if (!StringUtil.isEmptyIgnoreSpace(pathOverride))
			{
				if (log.isDebugEnabled()) log.info("Path " + credentials.get("path") + " overidden by property " + pathOverride);
				credentials.put("path", pathOverride);
			}

			// The password always comes from the property
			credentials.put("password", getProperty(passwordProperty));
		}
		return credentials;
	}

	/**
	 * Opens a connection from the JNDI data source, reads one metadata attribute, and closes the
	 * connection in finally. Every failure, including an unknown attribute, is logged and rethrown
	 * as ServiceException.
	 */
	private String getDatabaseMetadata( boolean isSor, MetadataAttribute attrib ) throws ServiceException
	{
		String sorOrRhwAcronym;
		String jndiName;

		if (isSor)
		{
			sorOrRhwAcronym = "SOR";
			jndiName = getProperty("system_of_record_jndi_path");
			if (StringUtil.isEmptyIgnoreSpace(jndiName))
			{
				// Used when the SOR JNDI property is blank.
				jndiName = "java:comp/env/sascfds";
			}
		}
		else
		{
			sorOrRhwAcronym = "RHW";
			jndiName = getProperty("reporting_history_jndi_path");
			if (StringUtil.isEmptyIgnoreSpace(jndiName))
			{
				jndiName = "java:comp/env/sasrhwds";
			}
		}
		
		DatabaseMetaData metadata = null;
		Connection conn = null;
		try
		{
			Context ctx = new InitialContext();
			javax.sql.DataSource ds = (javax.sql.DataSource) ctx.lookup(jndiName);
			conn = ds.getConnection();
			metadata = conn.getMetaData();
			log.info("Accessed " + sorOrRhwAcronym + " database " + attrib + " metadata via JNDI name " + jndiName);
			switch (attrib)
			{
			case URL:
				return metadata.getURL();
			case PRODUCT:
				return metadata.getDatabaseProductName();
			default:
				// Reached only if a MetadataAttribute constant is added without a case above.
				throw new ServiceException("Unrecognized metadata attribute requested: " + attrib);
			}
		}
		catch (Exception e)
		{
			String msg = "Unable to lookup database metadata for " + sorOrRhwAcronym + " using JNDI name '" + jndiName + "': " + e.getMessage();
			log.error(msg);
			log.error(StringUtils.getPartialStackTrace(e, 32));
			throw new ServiceException(msg, e);
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (Exception e)
				{
					log.error("Error closing connection to lookup database metadata using JNDI name: " + jndiName);
				}
				conn = null;
			}
		}
	}

	/**
	 * Synchronized with getSasAccessEngineName on this instance, so the two caches are filled by
	 * one thread at a time. Failed lookups are not cached, so a later call tries again.
	 */
	private synchronized String getDatabasePath( boolean isSor ) throws ServiceException
	{
		String sorOrRhwAcronym = (isSor ? "SOR" : "RHW");
		
		String path = sasAccessPathNames.get(sorOrRhwAcronym);
		if (path == null)
		{
			// Parse the most important part of the database URL by removing known prefixes.
			// Oracle: jdbc:oracle:thin:@//host:port/instance, others much simpler!
			String url;
			try
			{
				url = getDatabaseMetadata(isSor, MetadataAttribute.URL);
				path = url;
			}
			catch (Exception e)
			{
				String msg = "Unable to lookup database URL for " + sorOrRhwAcronym + "': " + e + " " + e.getMessage();
				log.error(msg);
				throw new ServiceException(msg, e);
			}
			// "jdbc:oracle:thin:@//host:1521/orcl" loses "jdbc:", "oracle:", "thin:", "@" and "//"
			// in turn, becomes "host:1521/orcl", and gets "//" added back as "//host:1521/orcl".
			try
			{
				// Remove the known prefixes in order, each at most once
				for (int ii = 0; ii < DATABASE_URL_PREFIXES_TO_REMOVE.length; ++ii)
				{
					if (path.startsWith(DATABASE_URL_PREFIXES_TO_REMOVE[ii]))
					{
						path = path.substring(DATABASE_URL_PREFIXES_TO_REMOVE[ii].length());
					}
				}
				path = "//" + path;
				log.info(sorOrRhwAcronym + " database path is " + path + " from URL " + url);
				sasAccessPathNames.put(sorOrRhwAcronym,path);
			}
			catch (RuntimeException rex)
			{
				String msg = "Exception " + rex + " " + rex.getMessage() + " attempting to parse database URL: " + url;
				log.error(msg);
				throw new ServiceException(msg, rex);
			}
		}
		return path;
	}
	
	/**
	 * Get the SAS/ACCESS engine name (DB2, Teradata or Oracle) of the SOR or RHW database, derived from the
	 * database product name in the connection metadata and cached by acronym and by DAO.
	 */
	public synchronized String getSasAccessEngineName( String sorOrRhwAcronym ) throws ServiceException
	{
		String engine = sasAccessEngineNames.get(sorOrRhwAcronym);
		if (engine == null)
		{
			// Any acronym other than "SOR" selects the warehouse DAO and JNDI name.
			boolean isSor = (  "SOR".equals(sorOrRhwAcronym));
			DAO dao;
			if (isSor)
			{
				dao = _dao;
			}
			else
			{
				dao = _reportHistoryWarehouseDAO;
			}
			String databaseProductName;
			try
			{
				databaseProductName = getDatabaseMetadata(isSor, MetadataAttribute.PRODUCT).toLowerCase();
			} catch (Exception e)
			{
				String msg = "Unable to lookup database product name for SAS engine name in " + sorOrRhwAcronym;
				log.error(  msg + ": " + e.getMessage());
				throw new ServiceException( msg,e);
			}
			
			// The lower-cased product name is tested for db2, teradata and oracle in that order,
			// and the first match wins.
			if (databaseProductName.indexOf("db2") >= 0)
			{
				engine = "DB2";
			}
			else if (databaseProductName.indexOf("teradata") >= 0)
			{
				engine = "Teradata";
			}
			else if (databaseProductName.indexOf("oracle") >= 0)
			{
				engine = "Oracle";
			}
			else
			{
				// Nothing is cached on this path, so the next call queries the metadata again.
				throw new ServiceException("Unrecognized database product name: " + databaseProductName);
			}
			// Caching under the DAO as well as the acronym lets lookups keyed by the DAO object
			// find the same engine.
			sasAccessEngineNames.put(dao, engine);
			sasAccessEngineNames.put(sorOrRhwAcronym, engine);
			log.info(sorOrRhwAcronym + " SAS database engine name is " + engine + " (" + databaseProductName + ")");
		}
		return engine;
	}

	
}
