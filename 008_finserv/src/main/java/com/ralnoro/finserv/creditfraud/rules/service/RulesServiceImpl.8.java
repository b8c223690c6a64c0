/*
 * Implements the rules service for SOR (system of record) and TDR (transaction repository) data:
 * macro definitions, segment and monetary transactions, the transaction date range, connection log
 * rows, database credentials and random digit fields. Most methods run a named statement through
 * the inherited _dao, which is the SOR side, or through _transactionRepositoryDAO, which is the
 * TDR side. Credential lookup runs from the public getDatabaseCredentials into a private overload,
 * then into getSasAccessEngineName, and for Oracle into getDatabasePath. Both of those read JDBC
 * metadata through getDatabaseMetadata. They share two per-instance caches, which are read and
 * written only inside synchronized methods.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inherits _dao, _transactionRepositoryDAO, getProperty and the alert helpers from
 * RulesBaseServiceImpl.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

    // -----------------------------------------------------------------------
    // fields and helper enums
    // -----------------------------------------------------------------------

    /** SAS access engine names, indexed by DAO and DAO acronym */
    private Map<Object, String> sasAccessEngineNames = new HashMap<Object, String>();
    /**
     * Caches the database path with its driver prefixes stripped, keyed by "SOR" or "TDR". It is
     * filled only by getDatabasePath and accessed only under that synchronized method.
     */
    private Map<Object, String> sasAccessPathNames = new HashMap<Object, String>();

    /** Database metadata attributes */
    private enum MetadataAttribute {
        /**
         * Selects what getDatabaseMetadata returns: URL gives the JDBC URL and PRODUCT gives the
         * database product name.
         */
        URL, PRODUCT;
    }

    private final Log log = LogFactory.getLog(getClass().getName());

    /**
     * A shared static formatter, used only to print the date range in the timing log line of
     * getTransactionHistoryDateRange.
     */
    private static FastDateFormat localFormat = FastDateFormat.getInstance("MM/dd/yyyy HH:mm:ss.SSSS");

    /**
     * A list of prefixes that should be removed from the database URL reported by the JDBC driver.
     */
    private static final String[] DATABASE_URL_PREFIXES_TO_REMOVE =
        { "jdbc:", "db2:", "oracle:", "teradata", "thin:", "@", "//"};

    // -----------------------------------------------------------------------
    // methods
    // -----------------------------------------------------------------------

    public List<Map<String,Object>> OBSOLETE_getMacroDefinitions() throws ServiceException {
        // Loads every macro definition row, drops some rows, then stamps an ALERT_TYPE on each
        // remaining row, adding copies for rows that need more than one alert type. The returned
        // list holds the original rows first and the copies at the end.
        List<Map<String,Object>> allMacroDefinitions
            = (List<Map<String,Object>>) this._dao.retrieveList("getMacroDefinitions", new HashMap<String,Object>());

        List<Map<String,Object>> macroDefinitions;
        // Drop queued response macros used in OSE rules unless OSE alerts are allowed
        if (this.getIsOseAlertOK()) {
            macroDefinitions = allMacroDefinitions;
        }
        else {
            // When OSE alerts are allowed, the DAO's own list is reused and later extended by
            // addAll. Otherwise a fresh list keeps only the rows for which
            // getIsQueuedResponseMacroInOseRule is false.
            macroDefinitions = new ArrayList<Map<String,Object>>();
            for (Map<String,Object> row : allMacroDefinitions) {
                if (this.getIsQueuedResponseMacroInOseRule(row) == false) {
                    macroDefinitions.add(row);
                }
            }
        }

        // The helper puts the highlightable code first, and remove(0) splits it off so the
        // remaining list holds only non-highlight codes. The list must be non-empty and
        // modifiable, or remove(0) throws.
        List<String> nonHighlightCodes = this.getAlertTypeCodesWithHighlightableFirst();
        String highlightableAlertTypeCode = nonHighlightCodes.remove(0);
        if (log.isDebugEnabled()) {
            log.info("highlightableAlertTypeCode=" + highlightableAlertTypeCode + " nonHighlightCodes=" + nonHighlightCodes);
        }

        // Copies are gathered in a separate list because adding to macroDefinitions while the
        // for-each loop runs over it would throw ConcurrentModificationException.
        List<Map<String,Object>> additionalMacroDefinitions = new ArrayList<Map<String,Object>>();
        for (Map<String,Object> row : macroDefinitions) {
            final String highlightInd = (String) row.get("HIGHLIGHTABLE_IND");
            // A "1" row gets the highlightable code, a "0" row gets one alert type per
            // non-highlight code, and any other value, null included, gets an empty ALERT_TYPE.
            // For example, codes [H, A, B] make a "0" row carry A and add one copy carrying B. If
            // the non-highlight list is empty, a "0" row gets no ALERT_TYPE from this loop.
            if ("1".equals(highlightInd)) {
                row.put("ALERT_TYPE", highlightableAlertTypeCode);
            }
            else if ("0".equals(highlightInd)) {
                boolean firstTime = true;
                for (String alertTypeCode : nonHighlightCodes) {
                    if (firstTime) {
                        row.put("ALERT_TYPE", alertTypeCode);
                    }
                    else {
                        // The HashMap copy constructor is shallow: the new row shares its values
                        // with the source row and only replaces ALERT_TYPE.
                        Map<String,Object> newRow = new HashMap<String,Object>(row);
                        newRow.put("ALERT_TYPE", alertTypeCode);
                        additionalMacroDefinitions.add(newRow);
                        if (log.isDebugEnabled()) {
                            log.info("Add MacroDef: " + newRow);
                        }
                    }
                    firstTime = false;
                }
            }
            else {
                row.put("ALERT_TYPE", "");
            }
            if (log.isDebugEnabled()) {
                log.info("Got MacroDef: " + row);
            }
        }
        // The extra rows go at the end of the list, not next to the row they were copied from.
        macroDefinitions.addAll(additionalMacroDefinitions);
        return macroDefinitions;
    }

    // -----------------------------------------------------------------------
    // transaction
    // -----------------------------------------------------------------------

    @Override
    public Collection getSegmentTransactions(String segmentAcronym) throws ServiceException {

      // The segment acronym is passed to the SOR statement under the key "segmentAcronym".
      Map params = new HashMap();
      params.put("segmentAcronym", segmentAcronym);
      return this._dao.retrieveList("getSegmentTransactions", params);
    }

    /**
     * @return set of monetary transaction ids
     * @throws ServiceException
     */
    @Override
    public Set UNUSED_getMonetaryTransactionIds() throws ServiceException {
        // Collects the TRANSACTION_ID column of each row into a HashSet, so duplicate ids collapse
        // to one entry and a null id is kept at most once.
        List tranIds = this._dao.retrieveList("getMonetaryTransactionIds", new HashMap<Object,Object>());
        Set tranIdMap = new HashSet();
        Iterator it = tranIds.iterator();
        while(it.hasNext()) {
            tranIdMap.add(((Map) it.next()).get("TRANSACTION_ID"));
        }
        return tranIdMap;
    }

   /**
    * If both dates are already in the session they are only logged; if either one is missing,
    * DateRanger is called with the build version. getAttribute throws IllegalStateException on an
    * invalidated session, so that case is logged as a warning and the caller sees no error.
    */
   @Override 
   public void noteTransactionDateRangeForSession(HttpSession session) {
       try {    	   
		Date maxDateFromSession = (Date) session.getAttribute("transactionLatestDate");
		Date minDateFromSession = (Date) session.getAttribute("transactionEarliestDate");
		// Only look up the date range when the session does not already hold it
		if ((maxDateFromSession != null) && (minDateFromSession != null)) {
		    if (log.isDebugEnabled()) {
			    log.info("Using session date range: " + minDateFromSession + " : "  + maxDateFromSession +
				    " for " + session.getAttribute("username"));
		    }
		}
		else {
		    DateRanger.noteTransactionDateRangeForSession(session, getCvsBuildVersion());        
		}
       } catch (IllegalStateException isx) {
            log.warn("Cannot access transaction date range because the session is no longer valid");
       }
   }

    /**
     * Returns a two-element array, [0] for the earliest date and [1] for the latest. A slot stays
     * null when it cannot be found. Every Throwable is logged and swallowed, so callers get the
     * array and never an exception.
     */
    @Override
    public Date[] getTransactionHistoryDateRange(String userName) throws ServiceException
    {
        if (log.isDebugEnabled()) {
            log.info("GetDateRange: " + userName);
        }
        Date[] dates = new Date[2];

        try {
            String table = getProperty("tdr_date_range_table");
            if (!table.isEmpty()) {
                long start = new Date().getTime();
                // The min and the max both come from _transactionRepositoryDAO, queried against the
                // same table named by tdr_date_range_table.
                Map resultMap = (Map) this._transactionRepositoryDAO.retrieve("getTransactionMinDate", table);
                // A missing result row and a missing MIN value both leave dates[0] null. In that
                // case the max query is skipped and both slots stay null.
                dates[0] = (Date) (resultMap != null ? resultMap.get("MIN") : null);
                if (dates[0] == null) {
                    log.info("The minimum transaction date cannot be determined because the FMX_TDR_STATS table has not been populated.");
                } else {

                    // The max is queried only after a min was found, and it may still come back
                    // null.
                    resultMap = (Map) this._transactionRepositoryDAO.retrieve("getTransactionMaxDate", table);
                    dates[1] = (Date) (resultMap != null ? resultMap.get("MAX") : null);

                    long elapsedTime = new Date().getTime() - start;
                    // dates[0] is known to be non-null here, so only dates[1] needs the null guard
                    // before formatting. The elapsed time covers both queries.
                    log.info("Transaction date range query for " + userName + " took " + elapsedTime + " ms (" +
                            localFormat.format(dates[0]) + " - " + ((dates[1] != null) ? localFormat.format(dates[1]) : "null") + ")");
                }
            } else {
                log.info("tdr_date_range_table property is empty");
            }

        } catch (Throwable th) {
            log.error("Error attempting to get date range of transaction data" + th.getMessage());
            th.printStackTrace();
        }
        return dates;
    }

    @Override
    public TransactionDefinition getTransactionType(Integer id) {
        Map params = new HashMap();
        params.put("transaction_id", id);
        TransactionDefinition tran = (TransactionDefinition) this._dao.retrieve("getTransactionType", params);
        return tran;
    }

    @Override
    public Model importModel(String xml) throws ServiceException {
      return null;
    }

    @Override
    public void setModel(MultiOrgNode node, Model model, String type) throws ServiceException {
    }

     //---------------------------
     // Monitor
     //---------------------------

    @Override
    public void addConnectionMonitorRow(String connectionStatus, String connComp,String connSubcomp,
                                        Date connectionDatetime,String connMsg) throws ServiceException
    {
        // Packs the five arguments into a map whose keys are the statement parameter names, and
        // inserts it through the SOR DAO's "addConnectionLogRow" statement.
        HashMap connRow = new HashMap();
        connRow.put("connectionStatus",connectionStatus);
        connRow.put("connComp",        connComp);
        connRow.put("connSubcomp",     connSubcomp);
        connRow.put("connectionDatetime", connectionDatetime);
        connRow.put("connMsg",         connMsg);

        _dao.create("addConnectionLogRow",connRow);
    }

    /**
     * Get the credentials of the SOR or TDR database, with property overrides applied.
     *
     * @param transactionSource the database to get credentials for
     * @return database credentials
     * @throws ServiceException
     */
    @Override
    public Map getDatabaseCredentials(RulesConstants.TransactionSource transactionSource) throws ServiceException {
        // SOR reads from _dao using the system_of_record_* property names. Any other source reads
        // from _transactionRepositoryDAO using the reporting_history_* names.
        Map credentials = null;
        if (transactionSource == RulesConstants.TransactionSource.SOR){
             credentials = getDatabaseCredentials(_dao,

                                                   "system_of_record_database",
                                                   "system_of_record_schema",
                                                   "system_of_record_user",
                                                   "system_of_record_password",
                                                   "system_of_record_server",
                                                   "system_of_record_engine",
                                                   "system_of_record_path"
                                                   );
        }
        else {


         credentials = getDatabaseCredentials(_transactionRepositoryDAO,

                                              "reporting_history_database",
                                              "reporting_history_schema",
                                              "reporting_history_user",
                                              "reporting_history_password",
                                              "reporting_history_server",
                                              "reporting_history_engine",
                                              "reporting_history_path"
                        );
        }
        if (log.isDebugEnabled()) {
            // Under debug logging a copy is logged with the value of any key whose lowercase form
            // contains "password" replaced by a mask, so the returned map itself is never altered.
            final Map<String,String> safeCopy = new HashMap<String,String>();
            if (credentials != null) {
            	// mask password values before logging
                for (final String key : (Set<String>)credentials.keySet())
                {
                	if (key.toLowerCase().contains("password"))
                	{
                		safeCopy.put(key, "XXXXXXXX");
                	}
                	else
                	{
                		safeCopy.put(key, (String)credentials.get(key));
                	}
                }
            }
            final String database = (transactionSource == RulesConstants.TransactionSource.SOR) ? "SOR" : "TDR";
            log.info(database + " credentials are: " + safeCopy);
        }
        return credentials;
    }

    /**
     *  A utility method to pull generic DAO credentials
     * @param dao the DAO to request credentials
     * @param databaseProperty the system property name for the database name (that may override the actual database)
     * @param schemaProperty the system property name for the schema (that may overrid the actual schema)
     * @param userProperty the system proeprty name for the user that may override the actual user
     * @param passwordProperty the system property name for the password
     * @param serverProperty the property name for the server that may override the actual server
     * @param engineProperty the property that may override the engine
     * @param pathProperty the property name for the path that may override the actual path
     * @return database credentials
     * @throws ServiceException
     */

    private Map getDatabaseCredentials(DAO dao, String databaseProperty, String schemaProperty, String userProperty,
            String passwordProperty, String serverProperty, String engineProperty, String pathProperty)
            throws ServiceException {
        // Reads server, schema and user from a statement chosen by engine, adds engine and, for
        // Oracle, path, then applies property overrides. Any failure in the retrieval steps yields
        // an empty map, so the overrides alone then build the credentials.
        HashMap credentials = null;

       
        try {           
            // The source is decided by identity with _dao: any DAO not equal to _dao is treated as
            // TDR for the engine and path lookups.
            RulesConstants.TransactionSource transactionSource = (this._dao.equals(dao) ? RulesConstants.TransactionSource.SOR : RulesConstants.TransactionSource.TDR);
            final String engine = getSasAccessEngineName(transactionSource);
            // The engine lookup may open a JDBC connection the first time for each source. After
            // that it comes from the cache. Teradata uses its own statement, and every other
            // engine uses "getServerSchemaUser".
            if ("Teradata".equals(engine)) {
                credentials = (HashMap) dao.retrieve("getServerSchemaUserTeradata", new HashMap());
            }
            else {
                credentials = (HashMap) dao.retrieve("getServerSchemaUser", new HashMap());
            }
            // If the statement returns no row, credentials is null here and this put throws a
            // NullPointerException, which the catch below turns into an empty map.
            credentials.put("engine", engine);
            if ("Oracle".equals(engine)) {
                credentials.put("path", getDatabasePath(transactionSource));
            }

        }
        catch (Throwable th) {
            log.error("Exception attempting to get database credentials: " + th + " " + th.getMessage() +
                " will use overrides: " + serverProperty + " " + databaseProperty + " " + schemaProperty + " " + userProperty + " " + passwordProperty + " " +
                    serverProperty + " " + engineProperty + " " + pathProperty);
            th.printStackTrace();
            // An empty map, not null, lets the override block below still fill in values from
            // properties.
            credentials = new HashMap();
        }

        if (credentials != null) {
            // Each override replaces the retrieved value only when StringUtil.isEmptyIgnoreSpace
            // rejects the property. A blank property keeps what the DAO returned.
            final String serverOverride = getProperty(serverProperty);
            if (! com.ralnoro.finserv.common.util.StringUtil.isEmptyIgnoreSpace(serverOverride)) {
                if (log.isDebugEnabled())
                    log.info("Server " + credentials.get("server") + " overidden by property " + serverOverride);
                credentials.put("server", serverOverride);
            }
            final String databaseOverride = getProperty(databaseProperty);
            if (! com.ralnoro.finserv.common.util.StringUtil.isEmptyIgnoreSpace(databaseOverride)) {
                if (log.isDebugEnabled())
                    log.info("Database " + credentials.get("database") + " overidden by property " + databaseOverride);
                credentials.put("database", databaseOverride);
            }
            final String schemaOverride = getProperty(schemaProperty);
            if (! com.ralnoro.finserv.common.util.StringUtil.isEmptyIgnoreSpace(schemaOverride)) {
                if (log.isDebugEnabled())
                    log.info("Schema " + credentials.get("schema") + " overidden by property " + schemaOverride);
                credentials.put("schema", schemaOverride);
            }
            final String userOverride = getProperty(userProperty);
            if (! com.ralnoro.finserv.common.util.StringUtil.isEmptyIgnoreSpace(userOverride)) {
                if (log.isDebugEnabled())
                    log.info("User " + credentials.get("user") + " overidden by property " + userOverride);
                credentials.put("user", userOverride);
            }
            // This engine override is applied after the statement and the Oracle path were already
            // chosen from the detected engine, so it changes only the reported "engine" value.
            final String engineOverride = getProperty(engineProperty);
            if (! com.ralnoro.finserv.common.util.StringUtil.isEmptyIgnoreSpace(engineOverride)) {
                if (log.isDebugEnabled())
                    log.info("Engine " + credentials.get("engine") + " overidden by property " + engineOverride);
                credentials.put("engine", engineOverride);
            }
            final String pathOverride = getProperty(pathProperty);
            if (! com.ralnoro.finserv.common.util.StringUtil.isEmptyIgnoreSpace(pathOverride)) {
                if (log.isDebugEnabled())
                    log.info("Path " + credentials.get("path") + " overidden by property " + pathOverride);
                credentials.put("path", pathOverride);
            }
            // The password always comes from the property and is set unconditionally, even when
            // that property is empty. Any password the statement returned is replaced.
            credentials.put("password", getProperty(passwordProperty));
        }
        return credentials;
    }

    /**
     * Determine the attribute of the database from the JDBC metadata
     *
     * @param transactionSource the database to look up
     * @param attrib either url or product name
     * @return the requested attribute
     * @throws ServiceException
     */
    private String getDatabaseMetadata(RulesConstants.TransactionSource transactionSource, MetadataAttribute attrib) throws ServiceException {
        // The JNDI name comes from a property, with a fixed fallback when it is blank, for each
        // source. The lookup opens a connection only to read its metadata, and the finally block
        // closes it on every path, including the early URL return.
        final String daoAcronym;
        String jndiName;
        if (transactionSource == RulesConstants.TransactionSource.SOR) {
            daoAcronym = "SOR";
            jndiName = getProperty("system_of_record_jndi_path");
            if (StringUtil.isEmptyIgnoreSpace(jndiName)) {
                jndiName = "java:comp/env/sascfds";
            }
        }
        else {
            daoAcronym = "TDR";
            jndiName = getProperty("reporting_history_jndi_path");
            if (StringUtil.isEmptyIgnoreSpace(jndiName)) {
                jndiName = "java:comp/env/sastdrds";
            }
        }
        DatabaseMetaData metadata = null;
        Connection conn = null;
        // This value is assigned only in the PRODUCT branch. Every other path either returns or
        // throws before the final return, which satisfies Java's definite-assignment rule.
        String databaseProductName;
        try {
            Context ctx = new InitialContext();
            DataSource ds = (DataSource) ctx.lookup(jndiName);
            conn = ds.getConnection();
            metadata = conn.getMetaData();
            
            log.info("Accessed " + daoAcronym + " database " + attrib + " " +
            		"metadata via JNDI name " + jndiName);
            // A ServiceException from the default branch is itself caught below and rewrapped as a
            // lookupMetadataFailed error, like any other failure.
            switch (attrib) {
                case URL:
                    return metadata.getURL();
                case PRODUCT:
                	databaseProductName = metadata.getDatabaseProductName();
                	break;
                default:
                    throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedMetadata.fmt.txt", new String[] {attrib.toString()}));
            }

        } catch (Exception e) {
            // Every failure, including a JNDI lookup or connection error, is logged and rethrown
            // as a ServiceException carrying the acronym, the JNDI name and the cause's message.
            String msg = "Unable to lookup database metadata for " + daoAcronym + " using JNDI name '" + jndiName + "': " + e.getMessage();
            log.error(msg);
            log.error(StringUtils.getPartialStackTrace(e, 32));
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.lookupMetadataFailed.fmt.txt", new String[] {daoAcronym, jndiName, e.getMessage()}), e);
        }
        finally {
            // The close error is only logged, so it never hides the result or the exception from
            // the try block.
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
        return databaseProductName;
    }

    /**
     * Using the JDBC URL, get the database path with the driver prefixes removed
     *
     * @param transactionSource the database to look up
     * @return the database path
     * @throws ServiceException
     */
    private synchronized String getDatabasePath(RulesConstants.TransactionSource transactionSource) throws ServiceException{
        // Synchronized because it reads and fills sasAccessPathNames. On a cache miss it fetches
        // the JDBC URL, strips prefixes and caches the result under "SOR" or "TDR". A failure
        // caches nothing, so the next call tries again.
        String doaAcronym = (transactionSource == RulesConstants.TransactionSource.SOR) ? "SOR" : "TDR";
        String path = sasAccessPathNames.get(doaAcronym);
        // A null entry means the value is not cached yet. Only non-null paths are ever stored.
        if (path == null) {
            final String url;
            try {
                path = url = getDatabaseMetadata(transactionSource, MetadataAttribute.URL);
            } catch (Exception e) {
                String msg = "Unable to lookup database URL for " + doaAcronym + "': " + e + " " + e.getMessage();
                log.error(msg);
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.lookupUrlFailed.fmt.txt", new String[] {doaAcronym, e.getMessage()}), e);
            }

            try {
                // This is a single pass in array order, and each prefix is removed at most once
                // and only if it leads at that moment. For example,
                // "jdbc:oracle:thin:@//host:1521/svc" loses "jdbc:", "oracle:", "thin:", "@" and
                // "//", leaving "host:1521/svc".
                for (int ii = 0; ii < DATABASE_URL_PREFIXES_TO_REMOVE.length; ii++) {
                    if (path.startsWith(DATABASE_URL_PREFIXES_TO_REMOVE[ii])) {
                        path = path.substring(DATABASE_URL_PREFIXES_TO_REMOVE[ii].length());
                    }
                }
                log.info(doaAcronym + " database path is " + path + " from URL " + url);
                sasAccessPathNames.put(doaAcronym, path);
            }
            catch (RuntimeException rex) {
                // A null URL from getURL, which JDBC allows, makes startsWith throw a
                // NullPointerException. That exception is reported here as a parseUrlFailed error.
                final String msg = "Exception " + rex + " " + rex.getMessage() + " attempting to parse database URL: " + url;
                log.error(msg);
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.parseUrlFailed.fmt.txt", new String[] {url, rex.getMessage()}), rex);
            }
        }
        return path;
    }
    /**
     * Using the JDBC product name, get the SAS access engine name used by the given DAO.
     *
     * @param transactionSource the database to look up
     * @return access engine name used in macros
     * @throws ServiceException
     */
    @Override
    public synchronized String getSasAccessEngineName(RulesConstants.TransactionSource transactionSource) throws ServiceException {
        // Synchronized because it reads and fills sasAccessEngineNames. A miss looks up the
        // product name once for the source and maps it to an engine name. An unrecognized product
        // throws and is not cached, so a later call looks it up again.
        String doaAcronym = (transactionSource == RulesConstants.TransactionSource.SOR) ? "SOR" : "TDR";
        String engine = sasAccessEngineNames.get(doaAcronym);
        if (engine == null) {
            boolean isSor = (transactionSource == RulesConstants.TransactionSource.SOR);
            DAO dao;
            if (isSor) {
                dao = this._dao;
            }
            else {
                dao = this._transactionRepositoryDAO;
            }
            final String databaseProductName;
            try {
                // Lowercasing makes the matches below case-insensitive. A failure from
                // getDatabaseMetadata is wrapped again here as lookupProductNameFailed, so the
                // original cause ends up nested two levels deep.
                databaseProductName = getDatabaseMetadata(transactionSource, MetadataAttribute.PRODUCT).toLowerCase();
            } catch (Exception e) {
                String msg = "Unable to lookup database product name for SAS engine name in " + doaAcronym;
                log.error(msg + ": " + e.getMessage());
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.lookupProductNameFailed.fmt.txt", new String[] {doaAcronym}), e);
            }
            // The checks run in the order db2, teradata, oracle, and the first substring match
            // wins. For example, "Oracle" lowercases to "oracle", fails the first two checks and
            // gives "Oracle".
            if (databaseProductName.indexOf("db2") >= 0) {
                engine = "DB2";
            }
            else if (databaseProductName.indexOf("teradata") >= 0) {
                engine = "Teradata";
            }
            else if (databaseProductName.indexOf("oracle") >= 0) {
                engine = "Oracle";
            }
            else {
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedProductName.fmt.txt", new String[] {databaseProductName}));
            }
            // The engine is stored under both the DAO object and the acronym. Lookups in this
            // method use only the acronym key.
            sasAccessEngineNames.put(dao, engine);
            sasAccessEngineNames.put(doaAcronym, engine);
            log.info(doaAcronym + " SAS database engine name is " + engine + " (" + databaseProductName + ")");
        }
        return engine;
    }

   @Override
    public Map<String,String> getRandomDigitMap() throws ServiceException {
        List<Map<String,String>> randDigFields
            = (List<Map<String,String>>) this._dao.retrieveList("getRandomDigitFields", new HashMap<String,String>());

        // A TreeMap keeps the entries sorted by field name. A repeated name keeps the label of the
        // last row, and a null name makes put throw, because TreeMap's natural ordering rejects
        // null keys.
        Map<String,String> randDigMap = new TreeMap<String,String>();
        for (Map<String,String> row : randDigFields) {
            randDigMap.put(row.get("name"), row.get("label"));
        }
        if (log.isDebugEnabled()) {
            log.info("RandomDigitMap: " + StringUtils.toString(randDigMap));
        }
        return randDigMap;
    }

   /**
     * return a list of HashMap for random digit.
     * @return
     * @throws com.ralnoro.finserv.common.service.ServiceException
     */
    @Override
    public List<HashMap<String,Object>> getRandomDigitList() throws ServiceException {

        // Uses the same statement as getRandomDigitMap but keeps whole rows. Rows with a known
        // name get an i18NLabel key added in place and are moved ahead of the rest. Both groups
        // keep their relative order from the DAO.
        List<HashMap<String,Object>> randDigFields
            = (List<HashMap<String,Object>>) this._dao.retrieveList("getRandomDigitFields", new HashMap<String,Object>());
        /**
        * List of HashMap containing application level fields first in the list by expected order then the remaining
        * in the order returned by the DAO.
        */
        List<HashMap<String,Object>> t1 = new ArrayList<HashMap<String,Object>>(); // Applications fields
        List<HashMap<String,Object>> t2 = new ArrayList<HashMap<String,Object>>(); // remaining fields
        for (HashMap<String,Object> hm: randDigFields )
        {
            // Matching is exact and case-sensitive. A row with no "name" makes toString throw a
            // NullPointerException.
            switch (hm.get("name").toString()){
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

        // Unrecognized fields follow all recognized ones, and the returned list is t1, not the
        // list the DAO returned.
        t1.addAll(t2);
        randDigFields = t1;
        if (log.isDebugEnabled()) {
            log.info("RandomDigitFields: " + StringUtils.toString(randDigFields));
        }
        return randDigFields;
    }
}
