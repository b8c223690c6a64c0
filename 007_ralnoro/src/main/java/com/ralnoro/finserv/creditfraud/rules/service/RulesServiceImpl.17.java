package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finance.fraud.engine.client.jmx.LookupListException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import java.io.BufferedReader;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService
{

	private final Log log = LogFactory.getLog(this.getClass().getName());
	@Override
	public List getLookupListContents(LookupList listInfo, int firstRow, int rowCount) throws ServiceException, 
		BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException {

		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListContents: listInfo="+listInfo+" firstRowStr="+firstRow+" rowCount="+rowCount);
		}

		String inds = listInfo.getInds(); inds = (inds == null?"":inds.trim()); // Get Inds
		List<Map<String,String>> contents = new ArrayList<Map<String,String>>();

		if (LookupListImpl.isContentSor(inds)) {

			// Read the fixed-width content rows stored in the database and split them into columns.
			Map params = new HashMap();
			params.put("id", listInfo.getId());
			// start is sent only for a positive firstRow, while end is always firstRow + rowCount;
			// firstRow 10 with rowCount 20 gives end 30.
			if(firstRow > 0) { params.put("start", new Integer(firstRow)); }
			params.put("end", new Integer(firstRow + rowCount));
			List<String> rows = (List<String>)_dao.getAll("getListContent", params, String.class);
			
			for(String string_list_data : rows) {
			
				Integer startPos = 0;
				Map<String, String> row = new HashMap<String, String>();
				for(Iterator i = listInfo.getColumns().iterator(); i.hasNext();) {

					LookupListColumn column = (LookupListColumn) i.next();
					// Each stored row is one fixed-width string. Columns are cut in getColumns()
					// order, each byteSize chars wide; with sizes 4 and 6 the first column is
					// chars 0-3 and the second chars 4-9. Values are trimmed and keyed by
					// upper-case column name.
					String strValue = string_list_data.substring(startPos, startPos + column.getByteSize()).trim();
					row.put(column.getName().toUpperCase(), strValue);
					startPos = startPos + column.getByteSize();
				}
				contents.add(row);	
			}
			return contents;
		}
		if (firstRow < 1) {
			firstRow = 1;
		}
		// SAS firstobs is 1-based and obs is the last observation number, not a count, so firstRow
		// 1 with rowCount 25 gives obs=25. The database branch above does not clamp firstRow.
		Integer lastObs = firstRow + rowCount - 1;
		String name     = listInfo.getName();

		List columns = new ArrayList();
		StringBuffer columnNames = new StringBuffer();
		for(LookupListColumn column : listInfo.getColumns()) {

			if (columnNames.length() > 0) {
				columnNames.append(",");
			}
			columnNames.append(nameLiteral(column.getName()));
			columns.add(column.getName()); // recreate the columns list in the proper order
		}

		String memname = "";
		if (LookupListImpl.isContentCsv(inds)) {
			memname = "CSV_VIEW";
		} else if (LookupListImpl.isContentSasDataset(inds)) {
			memname = removeExtension(inds);
		} else  {
			throw new BadLookupListContentsFileNameException(inds);
		}
		// Names go in as SAS name literals so spaces or quotes in them cannot break the statement.
		// The row bounds are bound as parameters.
		String readTableSql = "select "+columnNames+" from WORK."+nameLiteral(memname)+" (firstobs=? obs=?);";

		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
		// The query reads from WORK in this session, so the setup code runs before the connection
		// is opened.
		sasServer.initServerForLookupListQuery(getLookupListSqlSetupCode(listInfo));

		Properties prop = new Properties();
		prop.setProperty("applyFormats", "true");
		java.sql.Connection sqlConnection = sasServer.getSqlConnection(prop);
		PreparedStatement pStatement = null;
		try {
			pStatement = sqlConnection.prepareStatement(readTableSql);
			pStatement.setInt(1, firstRow);
			pStatement.setInt(2, lastObs);
			// 32767 is the largest SAS character variable length, so long values come back whole.
			pStatement.setMaxFieldSize(32767);
			java.sql.ResultSet result = pStatement.executeQuery();
			contents = readResults(result);
		} catch (SQLException e) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt",
				new String[] {memname, readTableSql, e.getMessage()}), e);
		} finally {
			// Resources close in order: statement, connection, then the SAS session.
			try {
				pStatement.close();
				sqlConnection.close();
				sasServer.close();
			} catch (Throwable tbl) {
				log.error("Unable to close SQL connection to SAS via IOM server");
				tbl.printStackTrace();
			}
		}

		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListContents: contents.size="+contents.size()+" contents="+contents);
		}

		return contents;
	}

	/**
	 * Quotes a SAS column or table name as a name literal, doubling any embedded double quotes.
	 */
	private static String nameLiteral(String name) {
		// my"col becomes "my""col"n.
		return "\"" + name.replace("\"", "\"\"") + "\"n";
	}

	@Override
	public List<String> existsInLookupListContent(Integer lookupListId, List<Map> transactionListMap) throws ServiceException{

		// Several transactions with equal key values share one hash, and all their ids are
		// returned. A transaction without cmx_tran_id still adds its hash but can never appear in
		// the result. An unknown list id gives an empty list.
		List<String> result = new ArrayList(transactionListMap.size());
		HashMap<String, List<String>> hashToTranIds = new HashMap<String, List<String>>(transactionListMap.size());
		LookupList lookupList = getLookupList(lookupListId);

		if(lookupList == null) {
			log.warn("LookupListId: " + lookupListId + " is not a valid lookup list.");
		} else {

			// set up md5; it is reset after every use.
			MessageDigest md5 = null;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new ServiceException();
			}
			
			List<LookupListColumn> columns = lookupList.getColumns();
			HashSet<String> rowHashes = new HashSet<String>(columns.size());
			for(Map transactionMap : transactionListMap) {

				getLookupListEntryMD5Hash(md5, columns, transactionMap);
				// digest() completes the hash for this transaction; resetting lets the same
				// instance start clean for the next one.
				String hash = Base64.encodeBase64String(md5.digest()); md5.reset();
				rowHashes.add(hash);
			
				// record which cmx_tran_ids produced this row hash
				String transId = (String)transactionMap.get("cmx_tran_id");
				if (transId == null) {
					log.warn("Encountered a null cmx_tran_id while calling existsInLookupListContent");
				} else {
					List<String> ids = hashToTranIds.get(hash);
					if (ids == null) {
						ids = new ArrayList<String>();
						hashToTranIds.put(hash, ids);
					};
					ids.add(transId);
				}
			}
	
			// send the hashes and get back those found in the database for this lookup list
			Map params = new HashMap();
			params.put("id", lookupList.getId());
			params.put("rowhashes", rowHashes);
			List<String> foundHashes = (List<String>)_dao.getAll("checkIfEntriesExists", 
					params, String.class);
			
			// map the found row hashes back to their cmx_tran_ids
			for(String hash : foundHashes) {
				List<String> ids = hashToTranIds.get(hash);
				if (ids != null) {
					result.addAll(ids);
				}
			}
		}
		
		return result;
	}

	private void getLookupListEntryMD5Hash(MessageDigest md5, List<LookupListColumn> columns, Map transactionMap)
			throws ServiceException {

		for(LookupListColumn c : columns) {
			
			if(c.isKey()) {

				String ucase = c.getName().toUpperCase();
				String value = (String) transactionMap.get(ucase);
				
				// Only key columns feed the digest, in getColumns() order, each space-padded to
				// its byteSize. So a key of size 5 holding "AB" hashes as "AB   ", a null value
				// hashes as all spaces, and "AB" and "AB " give the same digest. A value longer
				// than byteSize raises ServiceException. Non-key columns, TIMESTAMP included
				// unless it is a key, never change the digest.
				byte[] keyBytes = new byte[c.getByteSize()];
				Arrays.fill(keyBytes, (byte)' ');
				if (value != null) {

					// getBytes() uses the platform default charset and the length check counts
					// bytes, so a multibyte character takes more than one byte of the column's
					// byteSize.
					byte[] valueBytes = value.getBytes();
					if (valueBytes.length > c.getByteSize()) {
						ResourceEntry r = new ResourceEntry("rules.lookupLists.cols.valueToLong.fmt.txt",
								new String[] {c.getName(), new Integer(valueBytes.length).toString(), new Integer(c.getByteSize()).toString()});
						log.info(r.toString());
						throw new ServiceException(r);
					}
					System.arraycopy(valueBytes, 0, keyBytes, 0, valueBytes.length);
				}
				md5.update(keyBytes);
			}
		}
	}
	
	
	/**
	 * The Base64 MD5 digest of the key columns is the row hash that identifies an entry. Adding,
	 * deleting and existence checks all compute it here, so entries stay matched only while every
	 * caller uses the same rule.
	 */
	public String getLookupListEntryDigest(LookupList lookupList, Map entry) throws ServiceException{
		
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new ServiceException();
		}

		getLookupListEntryMD5Hash(md5, lookupList.getColumns(), entry);
		String encodedDigest = Base64.encodeBase64String(md5.digest());

		return encodedDigest;
	}
	

	@Override
	public void addLookupListContent(LookupList lookupList, Map entry) throws ServiceException, LookupListUpdateContentException {
	
		Set keys = entry.keySet();
		String [] startingKeys = (String [])keys.toArray(new String[0]);
		boolean timestampValueGiven = false;
		for(String key : startingKeys) {
			// The key must be exactly "TIMESTAMP". The timestamp is added to the caller's map
			// before the digest is taken, so it only affects the digest if TIMESTAMP is a key
			// column.
			if(key.compareTo("TIMESTAMP") == 0) 
				timestampValueGiven = true;
		}
		// add an ISO 8601 UTC timestamp when none was given
		if(!timestampValueGiven) { 
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date now = new Date();
			String iso8601 = df.format(now);
			entry.put("TIMESTAMP",iso8601);
		}
		
		String digest = getLookupListEntryDigest(lookupList, entry);
		

		// insert if no entry with this digest exists yet, update otherwise
		Map parms = new HashMap();
		parms.put("id", lookupList.getId());
		parms.put("rowhash", digest); 
		String exitingRowHash =  (String)_dao.get("checkIfEntryExists", parms, String.class);
	
		// Create the map, no matter the operations
		Map row = new HashMap();
		row.put("id", lookupList.getId());
		row.put("lastUpdateUser", getUser());
		
		// list_data uses the same fixed-width layout that getLookupListContents slices. Its length
		// is the sum of byteSizes (4 + 6 = 10), each value starts at its column's offset, and
		// unused chars stay spaces.
		int nChars = 0;
		for(LookupListColumn c : lookupList.getColumns()) {
			nChars += c.getByteSize();
		}
		char[] list_data = new char[nChars];
		Arrays.fill(list_data, ' ');
		
		int destPos = 0;
		for(LookupListColumn c : lookupList.getColumns()) {
			
			String ucase = c.getName().toUpperCase();
			String value = (String) entry.get(ucase);
			if (value != null) {
				char[] valueChars = value.toCharArray();
				System.arraycopy(valueChars, 0, list_data, destPos, valueChars.length);
			}
			destPos += c.getByteSize();
		}
		
		row.put("listData", new String(list_data));
		row.put("rowHash", digest);
		
		if (exitingRowHash == null) {
			_dao.create("updateLookupListContent_insert", row);
		} else {
			_dao.update("updateLookupListContent", row);
		}
		
		// mark the list content as changed
		_dao.update("contentChanged", row);
		
		// Do the OSE Server Update
		OseService _oseService = (OseService)AppRegistryFactory.getAppRegistry().getBean("oseService");
		// Servers are notified only after the database change. Every server is tried even if one
		// fails, and only the last failure is rethrown; the database change stays in place. A null
		// server collection skips notification.
		Collection<OseServer> oseServers = _oseService.getServers();
		if (oseServers != null)
		{
			ServiceException exceptionEncountered = null;
			for(OseServer oseSelectedServer: oseServers)
			{
				try {
					_oseService.notifyLookupListUpdateEntry(oseSelectedServer, lookupList, entry, false);
				} catch (ServiceException e) { exceptionEncountered = e; }
			}
			if(exceptionEncountered != null)
			{
				exceptionEncountered.printStackTrace();
				throw new LookupListUpdateContentException(exceptionEncountered);
			}
		}
	}
	/***
	 * Adds or updates lookup list content rows read from a csv file.
	 */
	private void addLookupListContentFromCsv(LookupList lookupList, String inds) throws ServiceException {

		CsvReader reader = new CsvReader(getLookupListLocationWeb() + inds);
		// Field names are upper-cased so that entry.get(ucase) below finds them.
		for(int ii=0; ii < reader.fieldNames.length; ii++) {
			reader.fieldNames[ii] = reader.fieldNames[ii].toUpperCase();
		}
		
		Map param = new HashMap();
		param.put("id", lookupList.getId());
		// For a csv load the list is marked changed once, before any row is read, and no server is
		// notified.
		_dao.update("contentChanged", param);

		Map<String, String> entry;
		while((entry = reader.readRow()) != null) {

			// create the timestamp
			Set keys = entry.keySet();
			String [] startingKeys = (String [])keys.toArray(new String[0]);
			boolean timestampValueGiven = false;
			for(String key : startingKeys) {
				if(key.compareTo("TIMESTAMP") == 0) 
					timestampValueGiven = true;
			}
			// add an ISO 8601 UTC timestamp when none was given
			if(!timestampValueGiven) { 
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date now = new Date();
				String iso8601 = df.format(now);
				entry.put("TIMESTAMP",iso8601);
			}
			String digest = getLookupListEntryDigest(lookupList, entry);
			

			// insert if no entry with this digest exists yet, update otherwise
			Map parms = new HashMap();
			parms.put("id", lookupList.getId());
			parms.put("rowhash", digest); 
			String exitingRowHash =  (String)_dao.get("checkIfEntryExists", parms, String.class);
		
			// Create the map, no matter the operations
			Map row = new HashMap();
			row.put("id", lookupList.getId());
			row.put("lastUpdateUser", getUser());
			
			int nChars = 0;
			for(LookupListColumn c : lookupList.getColumns()) {
				nChars += c.getByteSize();
			}
			char[] list_data = new char[nChars];
			Arrays.fill(list_data, ' ');
			
			int destPos = 0;
			for(LookupListColumn c : lookupList.getColumns()) {
				
				String ucase = c.getName().toUpperCase();
				String value = entry.get(ucase);
				if (value != null) {
					char[] valueChars = value.toCharArray();
					System.arraycopy(valueChars, 0, list_data, destPos, valueChars.length);
				}
				destPos += c.getByteSize();
			}
			
			row.put("listData", new String(list_data));
			row.put("rowHash", digest);
			
			if (exitingRowHash == null) {
				_dao.create("updateLookupListContent_insert", row);
			} else {
				_dao.update("updateLookupListContent", row);
			}
		}
	}
	
	@Override
	public boolean addLookupListContentFromTrx(Integer lookupListId, String trxTableName, String transactionId) throws ServiceException, LookupListUpdateContentException {
		LookupList lookupList = getLookupList(lookupListId);
		return addLookupListContentFromTrx(lookupList, trxTableName, transactionId);
	}

	@Override
	public boolean addLookupListContentFromTrx(LookupList lookupList, String trxTableName, String transactionId) throws ServiceException, LookupListUpdateContentException {
		
		List<String> keyColumns = new ArrayList<String>();

		for(LookupListColumn c : lookupList.getColumns()) {
			if(c.isKey())
				keyColumns.add(c.getName());
		}
		

		Map<String,Object> params = new HashMap<String,Object>();
		params.put("tableName", trxTableName);
		params.put("transactionId", transactionId);
		params.put("columns", keyColumns);

		// Read the data values for the associated lookup list
		Map<String, Object> dataValues =  (Map<String,Object>) _transactionRepositoryDAO.get("getTrxForLookupList", params, Map.class);
		if (dataValues != null) {
			// Trim up the values
			Set<String> keys = dataValues.keySet();
			for(String key: keys) {

				Object value = dataValues.get(key);
				if(value instanceof String) {
					// Replacing the value of an existing key does not change the key set, so the
					// loop is not disturbed.
					String s = ((String)value).trim();
					dataValues.put(key, s);
				}
			}

			// Actually add the content
			addLookupListContent(lookupList, dataValues);
			return true;
		}
		return false;
	}

	@Override
	public void deleteLookupListContent(LookupList lookupList, Map keyValues) throws ServiceException, LookupListUpdateContentException{

		String digest = getLookupListEntryDigest(lookupList, keyValues);

		// Create the map, no matter the operations
		Map parms = new HashMap();
		parms.put("id", lookupList.getId());
		parms.put("rowhash", digest);

		// delete if exists.
		try {
			// A missing row is not an error here. The list is still marked changed and the servers
			// are still notified.
			_dao.delete("updateLookupListContent_delete", parms);
		}
		catch(NoRecordsUpdatedException e) {}

		// mark the list content as changed
		_dao.update("contentChanged", parms);
		
		// the servers get the entry with a timestamp
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		String iso8601 = df.format(now);
		// Unlike an add, TIMESTAMP is always overwritten here. The caller's map is changed in
		// place.
		keyValues.put("TIMESTAMP",iso8601);

		OseService _oseService = (OseService)AppRegistryFactory.getAppRegistry().getBean("oseService");
		Collection<OseServer> oseServers = _oseService.getServers();
		if (oseServers != null)
		{
			ServiceException exceptionEncountered = null;
			for(OseServer oseSelectedServer: oseServers)
			{
				try {
					_oseService.notifyLookupListUpdateEntry(oseSelectedServer, lookupList, keyValues, true);
				} catch (ServiceException e) 
				{
					// an entry the server does not have is not an error
					Throwable t = e.getCause();
					// Only a LookupListException carrying LOOKUPLIST_ENTRY_NOT_FOUND is ignored;
					// any other cause makes the delete fail after all servers are tried.
					if ((t != null) && (t instanceof LookupListException))
					{
						LookupListException.LookupListErrorCode code = ((LookupListException)t).getErrorCode();
						if ( (code != LookupListException.LookupListErrorCode.LOOKUPLIST_ENTRY_NOT_FOUND) )
							exceptionEncountered = e;
					}
					else 
						exceptionEncountered = e;
				}
			}
			
			if(exceptionEncountered != null)
			{
				exceptionEncountered.printStackTrace();
				throw new LookupListUpdateContentException(exceptionEncountered);
			}
		}
	}

	@Override
	public boolean deleteLookupListContentFromTrx(Integer lookupListId, String trxTableName, String transactionId) throws ServiceException, LookupListUpdateContentException {

		LookupList lookupList = getLookupList(lookupListId);
		return deleteLookupListContentFromTrx(lookupList, trxTableName, transactionId);
	}

	@Override
	public boolean deleteLookupListContentFromTrx(LookupList lookupList, String trxTableName, String transactionId) throws ServiceException, LookupListUpdateContentException {
		
		List keyColumns = new ArrayList();

		for(LookupListColumn c : lookupList.getColumns()) {
			if(c.isKey())
				keyColumns.add(c.getName());
		}
		

		Map<String,Object> params = new HashMap<String,Object>();
		params.put("tableName", trxTableName);
		params.put("transactionId", transactionId);
		params.put("columns", keyColumns);

		// Read the data values for the associated lookup list
		Map<String, Object> keyValues =  (Map<String,Object>) _transactionRepositoryDAO.get("getTrxForLookupList", params, Map.class);

		// Actually [possibly] delete the content
		if (keyValues != null) {
			// Trim up the values
			Set<String> keys = keyValues.keySet();
			for(String key: keys) {

				Object value = keyValues.get(key);
				if(value instanceof String) {
					String s = ((String)value).trim();
					keyValues.put(key, s);
				}
			}

			deleteLookupListContent(lookupList, keyValues);
			return true;
		}

		return false;
	}

	@Override
	public int getLookupListContentsTotalRowCount(LookupList listInfo) throws ServiceException, BadLookupListContentsFileNameException {

		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListContentsRowCount: listInfo="+listInfo);
		}

		String name              = listInfo.getName();
		String inds = listInfo.getInds(); inds = (inds == null?"":inds.trim()); // Get Inds
		int    rowCount          = 0;

		if (LookupListImpl.isContentSor(inds)) {

			Map parms = new HashMap();
			// The SOR content id is the text of inds before its last dot.
			int end = inds.lastIndexOf('.');
			String id = inds.substring(0,end);
			parms.put("id", id);
			rowCount = ((Integer) _dao.get("lookupListContentCount", parms, Integer.class)).intValue();
			
		} else if (LookupListImpl.isContentCsv(inds)) {
			BufferedReader reader = null;
			String fileName = getLookupListLocationWeb() + inds;
			try {
				reader = new BufferedReader(new FileReader(fileName));
				while (reader.readLine() != null) {
					rowCount++;
				}
			} catch (Throwable th) {

				String msg = "Exception attempting to count rows in csv file "+fileName+": "+th;
				log.error(msg+ StringUtils.getPartialStackTrace(th, 999));
				throw new ServiceException(new ResourceEntry(
					"rules.ruleAction.ruleService.countRowsInCsvFileFailed.fmt.txt", new String[] {fileName, th.getMessage()}), th);
			} finally {
				try { reader.close(); } catch (Throwable th) { }
			}
			// Every physical line is counted, the header included, then one is removed: a header
			// plus 3 data lines gives 3.
			rowCount--; // Subtract out the header row.
		} else {
			if (!LookupListImpl.isContentSasDataset(inds)) {
				throw new BadLookupListContentsFileNameException(inds);
			}
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
			try {
				// Any failure to set up the session is reported as a bad file name.
				sasServer.initServerForLookupListQuery(getLookupList_DataSet_StorageSqlSetupCode(inds));
			} catch (ServiceException se) {
			   throw new BadLookupListContentsFileNameException(inds);
			}

			String readTableSql = "select count(*) as row_count from WORk."+nameLiteral(removeExtension(inds));

			java.sql.Connection sqlConnection = sasServer.getSqlConnection(new Properties());
			PreparedStatement pStatement = null;
			java.sql.ResultSet result = null;
			try {
				pStatement = sqlConnection.prepareStatement(readTableSql);
				result = pStatement.executeQuery();
				if (result != null) {
					result.getMetaData();
					result.next();
					rowCount = result.getInt(1);
				}
			} catch (SQLException sqe) {
				// A query failure is only logged, and the count stays 0.
				log.warn("Unable to read estimation table using: "+readTableSql+"\n"+StringUtils.getPartialStackTrace(sqe, 12));
			} finally {
				try {
					pStatement.close();
					sqlConnection.close();
					sasServer.close();
				} catch (Throwable tbl) {
					log.error("Unable to close SQL connection to SAS via IOM server");
					tbl.printStackTrace();
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListContentsRowCount: rowCount="+rowCount);
		}

		return rowCount;
	}
}
