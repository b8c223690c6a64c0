/*
 * Manages lookup lists for the rule engines: it validates and registers list definitions, reads
 * list contents and row counts from CSV files or SAS datasets, and resolves the directories that
 * hold list files. The input dataset name picks the path taken. Names matching the CSV pattern are
 * read from the file or through WORK.CSV_VIEW. Names matching the SAS pattern are read through a
 * WORK member named after the file without its extension. Directory paths are built from
 * properties, the engine and the system-of-record id, and kept in a static map shared by every
 * instance.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListContentsFileExistsException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDefinitionException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListNonMatchingKeysException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

/**
 * Service for lookup list definitions and contents; table reads, list queries, properties and the
 * DAO are reached through the parent service.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements
		RulesService {

	/**
	 * Key class passed to ResourceFactory when formatting error messages.
	 */
	private static final Class RF_CLASS = RulesServiceImpl.class;

	/** Application log */
	private final Log log = LogFactory.getLog(this.getClass().getName());

	/**
	 * CSV file names are 1 to 60 letters, digits, dots, underscores, hyphens or spaces, followed
	 * by .csv; for example "fraud list-1.csv" matches.
	 */
	public final static Pattern CSV_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern
			.compile("^[\\.a-zA-Z0-9_\\- ]{1,60}\\.csv$");

	/**
	 * SAS dataset names start with a lowercase letter or underscore, followed by up to 31 word
	 * characters, so the stem is at most 32 characters; "cards_2.sas7bdat" matches but
	 * "Cards.sas7bdat" does not.
	 */
	public final static Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern
			.compile("^[a-z_]\\w{0,31}\\.sas7bdat$");

	/**
	 * Field names start with a letter and are at most 32 characters of letters, digits or
	 * underscores.
	 */
	private final static Pattern LOOKUP_LIST_FIELD_NAME_PATTERN = Pattern
			.compile("^[a-zA-Z]\\w{0,31}$");

	/**
	 * List names start with a letter and are at most 24 characters long.
	 */
	private final static Pattern LOOKUP_LIST_NAME_PATTERN = Pattern
			.compile("^[a-zA-Z]\\w{0,23}$");

	private final static String FILESEP = System.getProperty("file.separator");

	/**
	 * Holds built directory paths under keys that start with "sas_", "web_" or "loader_", so
	 * repeated lookups skip property reads and string building.
	 */
	private static Map lookupListLocationCache = new HashMap();

	/**
	 * Returns a SAS format statement for the dataset's columns whose label starts with $DATAMASK,
	 * or null when the dataset is a CSV file or no label matches. For columns acct ($DATAMASK.)
	 * and amt (no mask) it returns "format acct $DATAMASK. ", or "format acct " when deleteFormat
	 * is true, with a trailing space in both.
	 */
	public String getLookupListFormatStmt(LookupList listInfo,
			boolean deleteFormat) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListFormatStmt: listInfo=" + listInfo);
		}
		String name = listInfo.getName();
		String engine = listInfo.getEngine();
		String inds = listInfo.getInds();
		inds = (inds == null ? "" : inds.trim());
		String formatStmt = null;
		if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
			// SAS dictionary tables hold library and member names in upper case, so the stem is
			// upper-cased before it is compared.
			String whereClause = "where libname='WORK' and memname='"
					+ removeSasExtension(inds).toUpperCase() + "'";
			List dictionaryColumnFormats = Arrays.asList(new String[] { "NAME",
					"LABEL" });
			// Reads NAME and LABEL from DICTIONARY.COLUMNS, passing the same
			// lookupList!engine!name!dataset context string that the other readers in this class
			// use.
			List sasColumnFormats = getTableRows("DICTIONARY.COLUMNS",
					new Integer(1), null, whereClause, "lookupList!"
							+ engine.toLowerCase() + "!" + name + "!" + inds,
					null, null, dictionaryColumnFormats);
			boolean foundFormat = false;
			for (Iterator it = sasColumnFormats.iterator(); it.hasNext();) {
				Map row = (Map) it.next();
				String var = (String) row.get("NAME");
				String label = (String) row.get("LABEL");
				if (label.toUpperCase().startsWith("$DATAMASK")) {
					// The "format " keyword is written once, before the first matching column, and
					// each later match is appended after it.
					if (foundFormat == false) {
						formatStmt = "format ";
						foundFormat = true;
					}
					if (deleteFormat)
						formatStmt += var + " ";
					else
						formatStmt += var + " " + label.toUpperCase() + " ";
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListColumns: Format statement="
					+ formatStmt);
		}
		return formatStmt;
	}

	public synchronized String getLookupListLocationSas(String engine)
			throws ServiceException {
		return getLookupListLocationSas(engine, false);
	}

	/**
	 * Builds the property path plus ENGINE/ plus, unless excludeMultiOrg is set, the
	 * system-of-record id and a slash; for example "/data/lists" with engine "ags" and id 7 gives
	 * "/data/lists/AGE/7/".
	 */
	public synchronized String getLookupListLocationSas(String engine,
			boolean excludeMultiOrg) throws ServiceException {
		engine = getNormalizedEngine(engine);
		String lookupListLocation = (String) lookupListLocationCache
				.get("sas_" + excludeMultiOrg + engine);
		if (lookupListLocation == null) {
			lookupListLocation = getProperty("estest_lookup_list_location");
			String lastChar = lookupListLocation.substring(lookupListLocation
					.length() - 1);
			// Adds a forward slash only when the configured path does not already end in a forward
			// slash or backslash.
			if ("/\\".indexOf(lastChar) < 0) {
				lookupListLocation += "/";
			}
			lookupListLocation += engine.toUpperCase() + "/";
			if (!excludeMultiOrg) {
				lookupListLocation += getSystemOfRecordID() + "/";
			}
			lookupListLocationCache.put("sas_" + engine, lookupListLocation);
		}
		return lookupListLocation;
	}

	/**
	 * Builds the web application path for the engine and the current system of record, using the
	 * platform file separator throughout; on Unix, "/srv/lists" with engine "ose" and id 7 gives
	 * "/srv/lists/OSE/7/".
	 */
	public synchronized String getLookupListLocationWeb(String engine)
			throws ServiceException {
		engine = getNormalizedEngine(engine);
		String morg = getSystemOfRecordID();
		// The key includes the system-of-record id, so each id gets its own cached path.
		String lookupListLocation = (String) lookupListLocationCache
				.get("web_" + morg + engine);
		if (lookupListLocation == null) {
			lookupListLocation = getProperty("webapp_lookup_list_location");
			// A null value or one of two characters or fewer is reported as a missing property.
			if (lookupListLocation == null || lookupListLocation.length() <= 2) {
				throw new ServiceException(ResourceFactory
						.getFormattedString(RF_CLASS, "property_not_found",
								"webapp_lookup_list_location"));
			}
			String lastChar = lookupListLocation.substring(lookupListLocation
					.length() - 1);
			if ("/\\".indexOf(lastChar) < 0) {
				lookupListLocation += FILESEP;
			}
			lookupListLocation += engine.toUpperCase() + FILESEP + morg
					+ FILESEP;
			// Rewrites every separator to the platform form, so a value that mixes forward slashes
			// and backslashes comes out uniform.
			if (FILESEP.equals("\\")) {
				lookupListLocation = lookupListLocation.replaceAll("/", "\\\\");
			} else {
				lookupListLocation = lookupListLocation.replaceAll("\\\\", "/");
			}
			lookupListLocationCache.put("web_" + morg + engine,
					lookupListLocation);
		}
		return lookupListLocation;
	}

	/**
	 * Builds the loader path from the engine-specific property "loader_lookup_list_location_" plus
	 * the normalized engine, then "/" and the system-of-record id, with a trailing slash added
	 * when none is present.
	 */
	public synchronized String getLookupListLocationLoader(String engine)
			throws ServiceException {
		engine = getNormalizedEngine(engine);
		String morg = getSystemOfRecordID();
		String lookupListLocation = (String) lookupListLocationCache
				.get("loader_" + morg + engine);
		if (lookupListLocation == null) {
			lookupListLocation = getProperty("loader_lookup_list_location_"
					+ getNormalizedEngine(engine))
					+ "/" + morg;
			String lastChar = lookupListLocation.substring(lookupListLocation
					.length() - 1);
			if ("/\\".indexOf(lastChar) < 0) {
				lookupListLocation += "/";
			}
			lookupListLocationCache.put("loader_" + morg + engine, lookupListLocation);
		}
		return lookupListLocation;
	}

	/**
	 * Maps "ags" in any case to "age" and lowercases every other engine name; engine must not be
	 * null.
	 */
	private String getNormalizedEngine(String engine) {
		if (engine.equalsIgnoreCase("ags")) {
			return "age";
		} else {
			return engine.toLowerCase();
		}
	}

	/**
	 * Validates a new definition, stamps it with the current user and working business unit,
	 * inserts it, and then checks for duplicates again.
	 */
	public void createLookupListDefinition(LookupList listInfo)
			throws ServiceException, DuplicateLookupListNameException,
			DuplicateLookupListInputDatasetException,
			BadLookupListContentsFieldNameException,
			BadLookupListContentsFileNameException,
			BadLookupListNameException, LookupListFieldListTooLongException,
			LookupListDescTooLongException, OptimisticLockException,
			LookupListDefinitionException {
		if (log.isDebugEnabled()) {
			log.info("Entering createLookupListDefinition: listInfo="
					+ listInfo);
		}
		listInfo.setUserName(getUser());
		listInfo.setBusinessUnitId(_authorizationManager
				.getWorkingBusinessUnitItem().getBuId());
		String name = listInfo.getName();
		String attribCols = listInfo.getTypedColumns();
		// Strips the @, $ and # markers, so "$acct @#amt" becomes "acct amt".
		String nakedCols = attribCols.replaceAll("[@\\$#]", "");
		String desc = listInfo.getDesc();
		String engine = listInfo.getEngine();
		String inds = listInfo.getInds();
		inds = (inds == null ? "" : inds.trim());
		String fieldNames = StringUtils.join(getValidatedNakedCsvLookupListFieldNames(listInfo), " ");
		// The validated untyped field names must equal the typed columns without their markers; a
		// mismatch is reported as an optimistic lock failure.
		if (!fieldNames.equals(nakedCols)) {
			throw new OptimisticLockException();
		} else if (attribCols.length() >= 1024) {
			throw new LookupListFieldListTooLongException(Integer
					.toString(attribCols.length()));
		} else if (getLookupListContentsLastModifiedTimestamp(
				listInfo.getInds(), engine) == null) { // File must exist
			throw new OptimisticLockException();
		} else if (!CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()
				&& !SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
			throw new BadLookupListContentsFileNameException(inds);
		} else if (nakedCols.indexOf("\"") > 0) {
			throw new BadLookupListContentsFieldNameException(fieldNames);
		} else if (desc.length() > 100) {
			throw new LookupListDescTooLongException(Integer.toString(desc
					.length()));
		} else if (!LOOKUP_LIST_NAME_PATTERN.matcher(name).matches()) {
			throw new BadLookupListNameException(name);
		}
		// Check #keys and # data attributes
		int keyCount = 0;
		Set<String> dataCols = new HashSet<String>();
		// Columns are split on single spaces. Those containing @ are data columns, stored
		// lowercased with their markers removed, and the rest are keys. For "$acct #id @$amt" this
		// gives keyCount 2 and data columns {amt}.
		for (String col : Arrays.asList(attribCols.split(" "))) {
			if (col.contains("@")) {
				dataCols.add(col.toLowerCase().replaceAll("[\\$,@#]", ""));
			} else {
				keyCount++;
			}
		}
		MessageResources messages = MessageResources
				.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		// At most 20 key columns are allowed, and the message reports the actual count against 20.
		if (keyCount > 20) {
			throw new LookupListDefinitionException(new ResourceEntry(
					"rules.lookupLists.too.many.keys.fmt.txt",
					new String[] { keyCount + "", 20 + "" }));
		}
		// Before the insert no other list may share the name or the dataset. After the insert the
		// new row itself counts as one match, so the limit rises to 1 and any second match raises
		// an error.
		checkForLookupListDuplicates(name, inds, dataCols, messages, 0);
		_dao.create("addLookupList", listInfo);
		checkForLookupListDuplicates(name, inds, dataCols, messages, 1);
	}

	/**
	 * Checks only the OSE engine. A name or dataset matched by more than legalLimit lists raises
	 * the matching duplicate exception, which names the first list found for a dataset clash. Any
	 * new data column that appears among the columns of another list, key or data, raises a
	 * definition exception naming the engine, the column and that list.
	 */
	private void checkForLookupListDuplicates(String name, String inds,
			Set<String> dataCols, MessageResources messages, int legalLimit)
			throws ServiceException, DuplicateLookupListNameException,
			DuplicateLookupListInputDatasetException,
			LookupListDefinitionException {
		String[] engines = new String[] { "OSE" };
		for (int ee = 0; ee < engines.length; ee++) {
			List listsInfo = getLookupLists(engines[ee], name, null, true,
					false, null, null);
			if (listsInfo != null && listsInfo.size() > legalLimit) {
				throw new DuplicateLookupListNameException(name);
			}
			listsInfo = getLookupLists(engines[ee], null, inds, true, false,
					null, null);
			if (listsInfo != null && listsInfo.size() > legalLimit) {
				throw new DuplicateLookupListInputDatasetException(
						((LookupList) listsInfo.get(0)).getName());
			}
		}
		for (int ee = 0; ee < engines.length; ee++) {
			List<Map<String, String>> listDefs = getLookupListDefinitions(engines[ee], false, null, null);
			for (Map<String, String> listDef : listDefs) {
				String dupName = listDef.get("NAME");
				String[] cols = listDef.get("COLS")
						.replaceAll("[\\$,@#]", "").toLowerCase().split(" ");
				for (int ii = 0; ii < cols.length; ii++) {
					// Skipping the definition with the same name keeps the list just inserted from
					// matching its own columns in the post-insert pass.
					if (dataCols.contains(cols[ii])
							&& !name.equals(dupName)) {
						throw new LookupListDefinitionException(
								new ResourceEntry(
										"rules.lookupLists.duplicate.data.column.name.fmt.txt",
										new String[] {
												engines[ee],
												cols[ii].replaceAll(
														"[\\$,@#]", ""),
												listDef.get("NAME") }));
					}
				}
			}
		}
	}

	/**
	 * Returns rowCount rows starting at firstRow and, when any rows come back, sets the list's
	 * typed columns from one more read of the first row with the final flag set to FALSE. String
	 * values mark a column $, other values mark it #, and absent columns get no marker; for
	 * example {ACCT="123", AMT=5.0} gives "$acct #amt".
	 */
	public List getLookupListContents(LookupList listInfo, int firstRow,
			int rowCount) throws ServiceException,
			BadLookupListContentsFieldNameException,
			BadLookupListContentsFileNameException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListContents: listInfo=" + listInfo
					+ " firstRowStr=" + firstRow + " rowCount=" + rowCount);
		}
		String name = listInfo.getName();
		String engine = listInfo.getEngine();
		String inds = listInfo.getInds();
		inds = (inds == null ? "" : inds.trim());
		List columns = getValidatedNakedCsvLookupListFieldNames(listInfo);
		String libnameMemname;
		// CSV contents are read through the fixed WORK.CSV_VIEW member, and SAS datasets through a
		// WORK member named after the file stem.
		if (CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
			libnameMemname = "WORK.CSV_VIEW";

		} else if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
			libnameMemname = "WORK." + removeSasExtension(inds);
		} else {
			throw new BadLookupListContentsFileNameException(inds);
		}

		String whereClause = "";
		List contents = getTableRows(libnameMemname, new Integer(firstRow),
				new Integer(rowCount), whereClause, "lookupList!"
						+ engine.toLowerCase() + "!" + name + "!" + inds, null,
				null, columns, Boolean.TRUE);

		if (contents != null && contents.size() > 0) {
			List columnFormats = getTableRows(libnameMemname, new Integer(
					firstRow), new Integer(1), whereClause, "lookupList!"
					+ engine.toLowerCase() + "!" + name + "!" + inds, null,
					null, columns, Boolean.FALSE);
			Map<String, Object> row = (Map) columnFormats.get(0);
			if (log.isDebugEnabled()) {
				log.info("Columns: " + columns + " First row: " + row + " "
						+ listInfo);
			}
			List<String> typedColumns = new ArrayList<String>();
			for (String col : (List<String>) columns) {
				Object value = row.get(col.toUpperCase()); // row keys are upper case
				if (value == null) {
					// Expected column not found
					log.error("Expected column " + col
							+ " not found in row: " + row + " " + listInfo);
					// A missing column is logged and kept without a type marker, so the typed list
					// still has one entry per column.
					typedColumns.add(col);
				} else if (value instanceof String) {
					typedColumns.add("$" + col);
				} else {
					typedColumns.add("#" + col);
				}
			}
			listInfo.setTypedColumns(StringUtils.join(typedColumns, " "));
			if (log.isDebugEnabled()) {
				log.info("Untyped columns: " + StringUtils.toString(columns)
						+ " " + listInfo);
			}
		}
		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListContents: contents.size="
					+ contents.size() + " contents=" + contents);
		}
		return contents;
	}

	/**
	 * Splits the untyped columns on spaces. Data columns (containing @) lose their markers in
	 * place and may be 28 characters long; key columns are kept as given and may be 32. Each name
	 * must then match the field-name pattern, and null columns raise the exception with an empty
	 * name.
	 */
	private List<String> getValidatedNakedCsvLookupListFieldNames(LookupList listInfo)
			throws BadLookupListContentsFieldNameException {
		if (log.isDebugEnabled()) {
			log.info("Entering getValidatedNakedCsvLookupListFieldNames: " + listInfo);
		}
		String columns = listInfo.getUntypedColumns();
		if (columns == null) {
			throw new BadLookupListContentsFieldNameException("");
		} else {
			if (log.isDebugEnabled()) {
				log.info("UntypedColumns: " + columns);
			}
			List<String> colList = Arrays.asList(columns.split(" "));
			for (int ii = 0; ii < colList.size(); ii++) {
				String colName = colList.get(ii);
				int maxLen = 28;
				boolean isKeyColumn;
				if (isKeyColumn = !colName.contains("@")) {
					maxLen = 32;
				} else {
					// Setting the element writes through to the array behind Arrays.asList, so the
					// returned list holds the stripped names.
					colList.set(ii, colName = colName.replaceAll("[@\\$#]", ""));
				}
				if (colName.length() > maxLen) {
					throw new BadLookupListContentsFieldNameException(colName,
							maxLen, isKeyColumn);
				} else if (!LOOKUP_LIST_FIELD_NAME_PATTERN.matcher(colName)
						.matches() || colName.indexOf("\"") > 0) {
					throw new BadLookupListContentsFieldNameException(colName);
				}
			}
			return colList;
		}
	}

	/**
	 * For CSV files this counts lines and subtracts one for the header, so 11 lines give 10 rows.
	 * For SAS datasets it runs count(*) and reads the result as a Double.
	 */
	public int getLookupListContentsTotalRowCount(LookupList listInfo)
			throws ServiceException, BadLookupListContentsFileNameException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListContentsRowCount: listInfo="
					+ listInfo);
		}
		String name = listInfo.getName();
		String engine = listInfo.getEngine();
		String inds = listInfo.getInds();
		inds = (inds == null ? "" : inds.trim());
		int rowCount = 0;
		if (CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
			BufferedReader reader = null;
			String fileName = getLookupListLocationWeb(engine) + inds;
			try {
				reader = new BufferedReader(new FileReader(fileName));
				while (reader.readLine() != null) {
					rowCount++;
				}
			} catch (Throwable th) {
				String msg = "Exception attempting to count rows in csv file "
						+ fileName + ": " + th;
				log.error(msg + StringUtils.getPartialStackTrace(th, 999));
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleService.countRowsInCsvFileFailed.fmt.txt",
						new String[] { fileName, th.getMessage() }), th);
			} finally {
				try {
					reader.close();
				} catch (Throwable th) {
				}
			}
			rowCount--; // Subtract for header row
		} else if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
			List columns = Arrays.asList(new String[] { "count(*) as row_count" });
			String whereClause = "";
			String libnameMemname = "WORK." + removeSasExtension(inds);
			List countData = getTableRows(libnameMemname, new Integer(1), null,
					whereClause, "lookupList!" + engine.toLowerCase() + "!"
							+ name + "!" + inds, null, null, columns);
			// Exactly one result row is expected; any other result, including null, raises an
			// error that includes the returned data.
			if (countData == null || countData.size() != 1) {
				throw new ServiceException(
						new ResourceEntry(
								"rules.ruleAction.ruleService.countRowsInLookupListFailed.fmt.txt",
								new String[] { inds, name, countData + "" }));
			}
			rowCount = ((Double) ((Map) countData.get(0)).get("ROW_COUNT"))
					.intValue();
		} else {
			throw new BadLookupListContentsFileNameException(inds);
		}
		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListContentsRowCount: rowCount="
					+ rowCount);
		}
		return rowCount;
	}

	/**
	 * Lists the .csv and .sas7bdat files in the engine's web directory in sorted order; when the
	 * directory cannot be listed, it returns an empty list.
	 */
	public List getLookupListContentsFileList(String engine)
			throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListContentsFileList: engine=" + engine);
		}
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String inds) {
				return inds.endsWith(".csv") || inds.endsWith(".sas7bdat");
			}
		};
		String lookupListLocation = getLookupListLocationWeb(engine);
		File dir = new File(lookupListLocation);
		String[] fileListAry = dir.list(filter);
		List fileList = (fileListAry == null ? new ArrayList()
				: Arrays.asList(dir.list(filter)));
		Collections.sort(fileList);
		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListContentsFileList: files="
					+ StringUtils.toString(fileList));
		}
		return fileList;
	}
	
	/**
	 * Maps each registered list's dataset name, after addSasExtension, to the list's name,
	 * including lists whose definitions are flagged as deleted or inactive by the query arguments
	 * only as getLookupLists applies them.
	 */
	public Map getRegisteredLookupListFileNameMap(String engine) throws ServiceException {
		Map registeredFileNameMap = new HashMap();
		List definitions = getLookupLists(engine, null, null, true, false, null, null);
		for (Iterator it = definitions.iterator(); it.hasNext();) {
			LookupList listInfo = (LookupList) it.next();
			String inds = listInfo.getInds();
			registeredFileNameMap.put(addSasExtension(inds), listInfo.getName());
		}
		return registeredFileNameMap;
	}

	/**
	 * Marks each name that matches neither the CSV nor the SAS pattern with Boolean.TRUE; names
	 * that match do not appear in the map.
	 */
	public Map getBadLookupListFileNameMap(String engine, List fileNameList) throws ServiceException {
		Map badFileNameMap = new HashMap();
		for (Iterator it = fileNameList.iterator(); it.hasNext();) {
			String fileName = (String) it.next();
			if (!CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(fileName).matches() && 
					!SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(fileName).matches()) {
				badFileNameMap.put(fileName, Boolean.TRUE);
			}
		}
		return badFileNameMap;
	}
	
	/**
	 * Loads from the HTTP request by passing a null path to the five-argument form.
	 */
	public String loadLookupListContentsFile(HttpServletRequest httpRequest,
			String engine, boolean replace, boolean deleteOnFailure)
			throws ServiceException, BadLookupListContentsFileNameException,
			LookupListContentsFileExistsException,
			LookupListFieldListTooLongException,
			LookupListNonMatchingKeysException,
			LookupListUploadFailedException {
		return loadLookupListContentsFile(httpRequest, null, engine,
				replace, deleteOnFailure);
	}

	/**
	 * Loads from a file path by passing a null request to the five-argument form.
	 */
	public String loadLookupListContentsFile(String inPath, String engine,
			boolean replace, boolean deleteOnFailure)
			throws ServiceException, BadLookupListContentsFileNameException,
			LookupListContentsFileExistsException,
			LookupListFieldListTooLongException,
			LookupListNonMatchingKeysException,
			LookupListUploadFailedException {
		return loadLookupListContentsFile(null, inPath, engine,
				replace, deleteOnFailure);
	}

}
