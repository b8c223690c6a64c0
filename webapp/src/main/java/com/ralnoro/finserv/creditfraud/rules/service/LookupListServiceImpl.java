/*
 * Manages lookup lists for the OSE engine: their definitions, kept through the DAO with a
 * last-update number that each update must match, and their contents. Contents are kept either as
 * .csv or encrypted data set files under a web location, mirrored to a loader location by an
 * external script, or as fixed-width rows in a content table keyed by a Base64 MD5 hash of the key
 * columns. Uploads arrive as raw multipart bodies and are written to an upload_temp_ file. They
 * are then encrypted, renamed or loaded into the table by generated SAS statements before the
 * loader script copies them out. Single entries are added or removed through the DAO and pushed to
 * every OSE server, and the web, loader and SAS locations are derived from properties and the
 * system-of-record id and cached in a static map shared by all instances.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finance.fraud.engine.client.jmx.LookupListException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.SasBuffer;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListCharsetEncodingException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDefinitionException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.LookupListIndsDeployedException;
import com.ralnoro.finserv.creditfraud.rules.LookupListMismatchException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.domain.UploadedFileInfo;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import com.ralnoro.finserv.creditfraud.rules.util.LabelValueBean;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.PathValidator;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.springframework.dao.DuplicateKeyException;

/**
 * Rows written to the content table and the statements generated by updateSOR and
 * getLookupList_SOR_StorageSqlSetupCode share one layout: every column occupies getByteSize()
 * characters of a single string in column order, and the row hash covers only the key columns,
 * each padded with spaces to its byte size. Changing a column's size or order in one of these
 * places and not the others breaks both hash lookups and slicing.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class LookupListServiceImpl extends RulesBaseServiceImpl
	implements LookupListService 
{
	// Fetched from the application registry on first use by getRulesService and null until then,
	// so other methods go through that getter rather than reading the field.
	private RulesService _rulesService;
	
	/** Lookup list column names are similar to SAS variable names. They must be at most 32 characters in length, 
	 * start with a letter and contain only letters, numbers, and underscores.
	 */
	private static final Pattern LOOKUP_LIST_FIELD_NAME_PATTERN = Pattern.compile( "^[a-zA-Z]\\w{0,31}$");
	
	/** Key names must be at most 32 bytes */
	private static final int LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH = 32;
	/** Non-key names must be at most 28 bytes */
	public static final int LOOKUP_LIST_DATA_FIELD_NAME_MAX_LENGTH = 28;
	/** Names of lookup lists (tables) must be at most 24 characters in length, 
	 * must start with a letter, and contain only letters, numbers, and underscores.
	 */
	private static final Pattern LOOKUP_LIST_NAME_PATTERN = Pattern.compile( "^[a-zA-Z]\\w{0,23}$");
	
	// Compared with desc.length() in validateList; a 101-character description raises
	// LookupListDescTooLongException carrying "101".
	private static final int LOOKUP_LIST_DESC_MAX_LENGTH = 100;
	
	/** Classpath location of the internal loader scripts */
	private static final String LOOKUP_LIST_INTERNAL_SCRIPT_DIR = "/com/ralnoro/finserv/creditfraud/rules/service/scripts/";
	
	// Base name of the internal loader script on the classpath; getLookupListLoaderScript adds
	// ".sh" when FILESEP is "/" and ".bat" otherwise, and copies the script into the web location
	// under that name.
	private static final String LOOKUP_LIST_INTERNAL_SCRIPT_NAME = "ftp_lookup_list";

	// Log prefixes written by the error statements that updateSOR generates; after a failed run
	// updateSOR scans the log for them to pick a specific message, so the literal text in those
	// generated statements must stay identical to these constants, trailing space included.
	private static final String ERROR_DUPLICATE_INSERT = "ERROR: DUPLICATE INSERT ";
	private static final String ERROR_DATA_TRUNCATED = "ERROR: DATA TRUNCATED ";
	
	// Upper bound in bytes on each readLine call while parsing an upload and on each line buffer;
	// a body line longer than this comes back in several pieces.
	private static final int BUFSIZE = 4000;
	
	// Static and therefore shared by every instance: maps a prefix plus system-of-record id plus
	// engine, for example "web_01ose", to a resolved directory. Entries are added on first lookup
	// and nothing here removes them, so a changed location property is not seen by later calls.
	private static Map<String, String> lookupListLocationCache = new HashMap<String, String>();
	// Per-instance flag set once the internal loader script has been copied, which forces one
	// fresh copy per instance even when an older copy already exists on disk.
	private boolean lookupListLoaderScriptLoaded = false;
	
	// Class whose resource bundle supplies the "property_not_found" message used by
	// getLookupListLocationWeb.
	private static final Class<RulesServiceImpl> RF_CLASS = RulesServiceImpl.class;
	
	// Keys read from the first row returned by the getFirstRuleInBuildUsingLookupList query when
	// deleteLookupList reports a deployed rule.
	private static final String BASE_RULE_ID = "baseRuleId";
	private static final String RULE_VERSION_NUMBER = "ruleVersionNumber";

	
	// Builds rule signature rows for the working business unit's OSE lookup lists. Key columns
	// become argument types in column order: "reqstr" for string keys or any key of a .csv list,
	// "reqnum" for numeric keys, "requnk" otherwise. Each list with keys yields a LIST_CONTAINS
	// row and a LIST_VALUES row, plus a lookup row typed by the first data column when data
	// columns exist. For example, string key ACCT, numeric key AMT and numeric data SCORE in a
	// data set give ARGUMENTS "reqstr reqnum" and a third row of type LOOKUP_NUM.
	@Override
	public List<Map<String, String>> getRecognizedLookupListList() throws ServiceException {
		// Only OSE definitions of the current working business unit are read.
		Map params = new HashMap();
		params.put("engine", "OSE");
		params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
		List<LookupList> origListDefs = _dao.getAll("getRecognizedLookupLists", params, LookupList.class);
		List<Map<String, String>> newListDefs = new ArrayList<Map<String, String>>();
	
		for (int i = 0; i < origListDefs.size(); i++) {
			LookupList listInfo = origListDefs.get(i);
			String listName = listInfo.getName().trim();
			// Any occurrence of ".csv" in the contents name marks the list as CSV. Its keys and
			// lookups are then typed as strings whatever type the column declares.
			boolean	isCsv = listInfo.getInds().indexOf(".csv") >= 0;
			
			LookupListColumn firstDataCol = null;
			List<String> arguments = new ArrayList<String>();
			// Data columns add no argument; only the first one is remembered, because it decides
			// the type of the lookup row.
			for (LookupListColumn column : listInfo.getColumns()) {
				if ( column.isData() ) {
					if ( firstDataCol == null ) {
						firstDataCol = column;
					}
				} else if ( column.isString() || isCsv ) {
					arguments.add("reqstr");
				} else if ( column.isNumeric() ) {
					arguments.add("reqnum");
				} else {
					arguments.add("requnk");
				}
	
			}
			
			// A list with no key columns cannot be called with arguments, so it is logged and left
			// out of the result.
			if ( arguments.size() == 0 ) {
				log.error("Ignoring lookup list definition that has no keys: " + StringUtils.toString(listInfo));
			} else {
				Map macRow = new HashMap();
				macRow.put("RULE_TYPE", getRuleTypeIdStr("Authorization"));
				macRow.put("ARGUMENTS", StringUtils.join(arguments, " "));
				macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_CONTAINS));
				macRow.put("NAME", Signature.LIST_PREFIX_CHAR + listName.toUpperCase());
				macRow.put("HOTLIST_ID", listInfo.getId());
				macRow.put("COLUMNS", listInfo.getColumns());
				newListDefs.add(macRow);
				// Each further row is a copy of the previous map, so changing TYPE does not alter
				// the row already added.
				macRow = new HashMap(macRow);
				macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_VALUES));
				newListDefs.add(macRow);
				
				// More columns than arguments means at least one data column exists, so
				// firstDataCol is set whenever this branch runs.
				if ( listInfo.getColumns().size() > arguments.size() ) {
					macRow = new HashMap(macRow);
					if ( firstDataCol.isString() || isCsv ) {
						macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_STR));
					} else if ( firstDataCol.isNumeric() ){
						macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_NUM));
					} else {
						macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_UNK));
					}
					newListDefs.add(macRow);
				}
			}
		}
				
		return newListDefs;
	}

	// Maps a rule type name to its id string: "Queue" gives "203", "Authorization" gives "202",
	// and any other value, null included, gives "201".
	private String getRuleTypeIdStr (String ruleTypeName) {
		return ( "Queue".equals(ruleTypeName) ? "203" : "Authorization".equals(ruleTypeName) ? "202" : "201");
	}

	/**
	 * Gets the lookup list definition data lines.
	 *
	 * @param ignoreTestingRules the ignore testing rules
	 * @param ignoreRuleCount the ignore rule count
	 * @param businessUnit the business unit
	 * @param deployableRules the deployable rules
	 * @return The data lines
	 * @throws ServiceException the service exception
	 */
	@Override
	public String getLookupListDefinitionDataLines(
		boolean ignoreTestingRules, 
		boolean ignoreRuleCount,
		BusinessUnitItem businessUnit,
		Map deployableRules) 
	throws ServiceException 
	{
		// Collects the distinct lookup list ids used by the deployable rules, a map from rule type
		// id to a list of RuleItem, then loads their definitions. It emits a NAME, COLS, INDS and
		// ID line for each, every line passed through getContinuedString with 71. A list stored in
		// the content table (SOR) gets a second block that reads the table copy named sor_<id>
		// directly.
		if (log.isDebugEnabled()) log.info("Enter getLookupListDefintionDataLines: ignoreTestingRules=" + ignoreTestingRules 
			+ " ignoreRuleCount=" + ignoreRuleCount + " businessUnit=" + businessUnit + " deployableRules:\n" + 
			(deployableRules == null ? "null" : StringUtils.join(deployableRules, "\r\n")));
		
		// The buffer always starts with a line holding one space, so even the result for no lists
		// is not empty.
		SasBuffer sb = new SasBuffer();
		
		sb.appendLineEnd(new String[]{" "});
		
		// A List checked with contains() drops repeats while keeping the order in which rules
		// first use each list.
		List lookupListIds = new ArrayList();
		for( Integer ruleTypeId : (Set<Integer>) deployableRules.keySet() ) {
			for( RuleItem rule : (List<RuleItem>) deployableRules.get(ruleTypeId) ) {
				for ( Integer lookupListId : rule.getUsedLookupLists() ) {
					if ( !lookupListIds.contains(lookupListId) ) {
						lookupListIds.add(lookupListId);
					}
				}
			}
		}
		
		// With no lists used, only the leading one-space line is returned.
		if ( lookupListIds.isEmpty() ) {
			return sb.toString();
		}
		
		List lookupLists = getLookupLists(lookupListIds);
		// The system-of-record id prefixes every NAME and forms part of the libref for data set
		// contents.
		String morg = getRulesService().getSystemOfRecordID();
		
		for (Iterator<LookupList> iLookupList = lookupLists.iterator(); iLookupList.hasNext();) {	
			LookupList listInfo = iLookupList.next();
			String inds = listInfo.getInds();

			// Data set contents are referenced by libref and member rather than by file: with morg
			// "01" and inds "hot.sas7bdat", INDS becomes "LO01.hot". CSV contents keep the file
			// name.
			if ( LookupListImpl.isContentSasDataset(inds) ) {
				inds = "LO" + morg + "." + removeExtension(inds);
			}
			
			//
			// For logged lookup lists, create the lookuplist definition for the view created over a parent table.
			//
			StringBuffer columns = new StringBuffer();
			String seperator = "";
			// There are two COLS formats. For SOR storage each column is informat, byte size, a
			// dot and the name, with "@" marking data columns and a trailing space: string key
			// ACCT of 16 bytes gives "$16.ACCT ", and numeric data SCORE without an informat gives
			// "IEEE8.SCORE@ ". Otherwise each column is "$" or "#" by type, then the name and an
			// optional "@", joined by single spaces, as in "$ACCT #SCORE@".
			for (Iterator<LookupListColumn> iCol = listInfo.getColumns().iterator(); iCol.hasNext();) {	
				LookupListColumn column = iCol.next();
				if ( listInfo.getStorageType() == LookupList.LookupListStorageType.SOR ) {
					if ( column.getSasInformat() != null ) {
						columns.append(column.getSasInformat() 
							+ column.getByteSize() + ".");
					} else if ( column.isString() ) {
						columns.append("$" + column.getByteSize() + ".");
					} else {
						columns.append("IEEE8.");
					}
					columns.append(column.getName());
					if ( column.isData() ) {
						columns.append("@");
					}
					columns.append(" ");
				} else {
					columns.append(seperator + (column.isString() ? "$" : "#") 
						+ column.getName() + (column.isData() ? "@" : ""));
				}
				// seperator is empty only for the first column, so the non-SOR form has no leading
				// space.
				seperator = " ";
			}
			
			// Lists not used by any rule are left out unless ignoreRuleCount is set; the ID line
			// carries the list id for SOR storage and 0 for file contents.
			if ( ignoreRuleCount || listInfo.getRuleCount() > 0 ) {
				sb.append(new String[]{StringUtils.getContinuedString(
					"NAME=" + morg + "_" + listInfo.getName(), 71)});
				sb.append(new String[]{StringUtils.getContinuedString(
					"COLS=" + columns, 71)});
				sb.append(new String[]{StringUtils.getContinuedString(
					"INDS=" + inds, 71)});
				sb.append(new String[]{StringUtils.getContinuedString(
					"ID=" + (listInfo.getStorageType() 
						== LookupList.LookupListStorageType.SOR 
							? listInfo.getId().intValue() : 0), 71)});
			}
			
			//
			// For logged lookuplists, create the lookuplist definition for the same lookuplist using the table directly.
			//
			if ( listInfo.getStorageType() == LookupList.LookupListStorageType.SOR  ) {
				// SOR lists get a second definition with the same NAME that reads
				// LO<morg>.sor_<id>, the data set deployLookupListContent publishes; here each
				// column uses the $/# form followed by a space.
				columns = new StringBuffer();
				for (Iterator<LookupListColumn> iCol = listInfo.getColumns().iterator(); iCol.hasNext();) {
					LookupListColumn column = iCol.next();
					columns.append((column.isString() ? "$" : "#") 
						+ column.getName() + (column.isData() ? "@ " : " "));
				}

				if ( ignoreRuleCount || listInfo.getRuleCount() > 0 ) {
					sb.append(new String[]{StringUtils.getContinuedString(
						"NAME=" + morg + "_" + listInfo.getName(), 71)});
					sb.append(new String[]{StringUtils.getContinuedString(
						"COLS=" + columns, 71)});
					sb.append(new String[]{StringUtils.getContinuedString("INDS=LO" + morg 
						+ ".sor_" + listInfo.getId(), 71)});
					sb.append(new String[]{StringUtils.getContinuedString(
						"ID=" + (listInfo.getStorageType() 
							== LookupList.LookupListStorageType.SOR 
								? listInfo.getId().intValue() : 0), 71)});
				}
			}
		}
		return sb.toString();
	}

	
	// Builds the filter map for the getLookupListDefinitions query from whichever arguments are
	// non-null, and optionally stamps each result with its contents refresh time. Names and inds
	// are upper-cased before they are passed.
	@Override
	public List getLookupLists(
		String name,
		String inds, 
		LookupList.LookupListQueryType queryType, 
		boolean ignoreTestingRules,
		Long businessUnitId,
		Boolean includeRefreshDateTime)
	throws ServiceException 
	{
		if (log.isDebugEnabled()) log.info("Entering getLookupLists: name=" + name + " inds=" + inds + 
			" queryType=" + queryType + " ignoreTestingRules=" + ignoreTestingRules + 
			" businessUnitId=" + (businessUnitId == null ? "null" : businessUnitId) + 
			" includeRefreshDateTime=" +  (includeRefreshDateTime == null ? "null" : includeRefreshDateTime.toString()));
		
		Map params = new HashMap();
		if ( name != null ) {
			params.put("name", name.toUpperCase());
		}
		if ( businessUnitId != null ) {
			params.put("businessUnitId", businessUnitId);
		}
		
		// Data set contents may be stored with or without their extension, so both the forms from
		// addSasExtension and removeExtension are passed and either stored form can match.
		if ( inds != null ) {
			if ( LookupListImpl.isContentSasDataset(inds) ) {
				params.put("indsWithExtension", addSasExtension(inds).toUpperCase());
				params.put("indsWithoutExtension", removeExtension(inds).toUpperCase());
			} else {
				params.put("inds", inds.toUpperCase());
			}
		}
		
		if ( ignoreTestingRules ) {
			params.put("ignoreTestingRules", "1");
		}
		
		// ACTIVE and INACTIVE add a state filter; any other query type, such as ALL, adds none.
		switch (queryType) {
			case ACTIVE: {
				params.put("state", "ACTIVE");
				break;
			}
			case INACTIVE: {
				params.put("state", "INACTIVE");
				break;
			}
		}
		
		List definitions = (List) _dao.getAll("getLookupListDefinitions", params, LookupList.class);
		// A null flag counts as false, so refresh times, which cost one file or DAO access per
		// list, are read only when the caller asks for them.
		if( includeRefreshDateTime == null) {includeRefreshDateTime = false;}
		if( includeRefreshDateTime.booleanValue() ) {
			for( Iterator<LookupList> iLookupList = definitions.iterator(); iLookupList.hasNext(); ) {
				LookupList listInfo = iLookupList.next();
				Long l = getLookupListContentsLastModifiedTimestamp(listInfo);
				if ( l != null ) {
					listInfo.setRefreshDateUtcMillis(l);
				}
			}
		}
		
		if (log.isDebugEnabled()) log.info("Exiting getLookupLists: " + definitions);
		// A null DAO result is returned as an empty list.
		return definitions == null ? Collections.EMPTY_LIST : definitions;
	}

	
	/* Derives the refresh time of a contents file from its last modified time stamp.
	 */
	private Long getLookupListContentsLastModifiedTimestamp (String inds) throws ServiceException {
		// Returns null for a null name; otherwise returns the file's lastModified time in
		// milliseconds, or null with a warning when the file does not exist.
		if ( inds == null ) {
			return null;
		}
		Long refreshDateUtcMillis = null;		
		// The path is the web location plus the contents name with its data set extension added.
		// Every separator is then converted to FILESEP, so names stored with either slash resolve
		// on the current platform.
		String inputName = getLookupListLocationWeb() + addSasExtension(inds);
		// On windows file partitions, the regular expressions in replaceAll need an extra level
		// of regex quoting, so we use double '\' to indicate a single '\'.
		if (FILESEP.equals("\\")) {
			inputName = inputName.replaceAll("/", "\\\\");
		} else {
			inputName = inputName.replaceAll("\\\\", "/");
		}
		File file = new File(inputName);
		if (file.exists()) {
			refreshDateUtcMillis = file.lastModified();
		} else {
			if ( !StringUtils.isEmpty(inds) ) {
				log.warn("Lookup list contents file " + inputName + " does not exist.");
			}
		}
		return refreshDateUtcMillis;
	}
	
	// The source of the refresh time depends on the list type: RULEONLY lists use the contents
	// file's last modified time, and every other type uses the last update date recorded for its
	// content rows. Returns null when neither is available, which validateList treats as a
	// concurrent change.
	private Long getLookupListContentsLastModifiedTimestamp (LookupList listInfo) throws ServiceException {
		Long refreshDateUtcMillis = null;
		if ( listInfo.getType() == LookupList.LookupListType.RULEONLY) {
			String inds = listInfo.getInds();
			if ( inds == null ) {
				return null;
			}
			String inputName = getLookupListLocationWeb() + addSasExtension(inds);
			// On windows file partitions, the regular expressions in replaceAll need an extra level
			// of regex quoting, so we use double '\' to indicate a single '\'.
			if (FILESEP.equals("\\")) {
				inputName = inputName.replaceAll("/", "\\\\");
			} else {
				inputName = inputName.replaceAll("\\\\", "/");
			}
			File file = new File(inputName);
			if (file.exists()) {
				refreshDateUtcMillis = file.lastModified();
			} else {
				if ( !StringUtils.isEmpty(inds) ) {
					log.warn("Lookup list contents file " + inputName + " does not exist.");
				}
			}
		} else {
			Date lastUpdated = _dao.get("getLastUpdtToLookupListContent", listInfo.getId(), Date.class);
			if ( lastUpdated != null ) {
				refreshDateUtcMillis = lastUpdated.getTime();
			}
		}
		return refreshDateUtcMillis;
	}

	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.service.LookupListService#getLookupLists(java.util.List)
	 */
	@Override
	public List<LookupList> getLookupLists(List lookupListIds) throws ServiceException {
		// A null or empty id list leaves the lookupListIds filter out of the query parameters.
		Map params = new HashMap();
		if (lookupListIds != null && !lookupListIds.isEmpty()) {
			params.put("lookupListIds", lookupListIds);
		}
		List definitions = _dao.getAll("getLookupListDefinitions", params, LookupList.class);
		return definitions;
	}

	
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.service.LookupListService#getLookupList(java.lang.Integer)
	 */
	@Override
	public LookupList getLookupList(Integer lookupListId) throws ServiceException {
		// Fetches one definition by id and requires exactly one row; zero or several rows raise a
		// ServiceException with no message. The result is then given its refresh time and its SAS,
		// web and loader locations.
		if (log.isDebugEnabled()) log.info("Entering getLookupList: lookupListId=" + lookupListId);
		
		Map params = new HashMap();
		List lookupListIds = new ArrayList();
		lookupListIds.add(lookupListId);
		params.put("lookupListIds", lookupListIds);
		
		List definitions = _dao.getAll("getLookupListDefinitions", params, LookupList.class);
		if ( definitions == null || definitions.size() != 1) {
			throw new ServiceException();
		}
		
		LookupList listInfo = (LookupList) definitions.get(0) ;
		Long l = getLookupListContentsLastModifiedTimestamp(listInfo);
		if ( l != null ) {
			listInfo.setRefreshDateUtcMillis(l);
		}
		listInfo.setSasLocation(getLookupListLocationSas());
		listInfo.setWebLocation(getLookupListLocationWeb());
		listInfo.setLoaderLocation(getLookupListLocationLoader());
		
		if (log.isDebugEnabled()) log.info("Exiting getLookupList: " + listInfo);
		return listInfo;
	}

	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.service.LookupListService#reloadLookupList(java.lang.Integer)
	 */
	@Override
	public LookupList reloadLookupList(Integer lookupListId) throws ServiceException, OptimisticLockException {
		// Only file system stored lists can be reloaded. Each OSE server is asked in turn, and a
		// failure on one server does not stop the others; after all have been tried, the last
		// failure is rethrown.
		if (log.isDebugEnabled()) log.debug("Entering reloadLookupList: lookupListId=" + lookupListId);
		
		LookupList lookupList = getLookupList(lookupListId);
		
		if ( lookupList.getStorageType() != LookupList.LookupListStorageType.FILESYSTEM ) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.reloadNotSupported.txt"));
		}
		
		OseService _oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService");
		Collection<OseServer> oseServers = _oseService.getServers();
		if (oseServers != null) {
			ServiceException exceptionEncountered = null;
			for (Iterator iOseSelectedServer = oseServers.iterator(); iOseSelectedServer.hasNext();) {
				OseServer oseSelectedServer = (OseServer) iOseSelectedServer.next();
				try {
					_oseService.reloadLookupList(oseSelectedServer, lookupList);
				}				
				catch (ServiceException e) {
					exceptionEncountered = e;
				}
			}
			if ( exceptionEncountered != null ) {
				throw exceptionEncountered;
			}
		}
		
		if (log.isDebugEnabled()) log.debug("Exiting reloadLookupList: " + lookupList);
		return lookupList;
	}


	private void ensureLookupListNotInUse (LookupList lookupList) throws LookupListInUseException {
		// A null rule count counts as not in use.
		if ( (lookupList.getRuleCount() != null) && lookupList.getRuleCount().intValue() > 0 ) {
			throw new LookupListInUseException(lookupList.getName());
		}
	}
	
	// Deletes a list in a fixed order. It refuses if any rule uses the list, then refuses if a
	// rule in the tenant's most recent deployment uses it, then deletes the definition matched
	// with its last-update number. Only after that does it remove the contents file or content
	// rows, so contents are never lost when the last-update check fails.
	@Override
	public void deleteLookupList(LookupList lookupList) 
		throws ServiceException, LookupListInUseException, OptimisticLockException,
		LookupListIndsDeployedException, LookupListUploadFailedException 
	{
		if (log.isDebugEnabled()) log.info("Entering deleteLookupLists: id=" + lookupList.getId());
		
		//
		// Refuse to delete a list that is used by a rule or that appears in the
		// most recent deployment of its tenant.
		//
		
		ensureLookupListNotInUse(lookupList);
		
		Integer tenantNodeId = lookupList.getTenantMultiOrgId();
		// most recently deployed
		Integer buildId = _dao.get("getMostRecentDeploymentForTenantId", tenantNodeId, Integer.class);
		
		// ^ will be null if no builds exist for the node the lookup list belongs to
		List<Map> rule = null;
		// When the tenant has no deployment, the deployed-rule check is skipped.
		if(buildId != null) {
			Map params = new HashMap();
			params.clear();
			params.put("listId", lookupList.getId());
			params.put("buildId", buildId);
			rule = _dao.getAll("getFirstRuleInBuildUsingLookupList", params, Map.class);
		}
		
		// The exception carries the base rule id and rule version from the first matching row,
		// plus the build id.
		if (rule != null && !rule.isEmpty()) {
			// rule has been deployed, cannot delete list
			LookupListIndsDeployedException ex = new LookupListIndsDeployedException();
			ex.setListName(lookupList.getName());
			ex.setBaseRuleId((Integer)rule.get(0).get(BASE_RULE_ID));
			ex.setRuleVersion((Integer)rule.get(0).get(RULE_VERSION_NUMBER));
			ex.setBuildId(buildId);
			if (log.isDebugEnabled()) log.info("Lookup list " + lookupList.getName() + " appears in rule " + 
					ex.getBaseRuleId().toString()+"."+ex.getRuleVersion().toString() + " of build " + ex.getBuildId());
			throw ex;
		}
		
		//
		// Delete the list definition.
		//
		try {
			Map params = new HashMap();
			params.put("id", lookupList.getId());
			params.put("lstupdtNbr", lookupList.getLstupdtNbr());
			params.put("createUser", _authorizationManager.getUsername());
			int id = (Integer) params.get("id");
			// The definition row is matched together with its last-update number. When no row
			// matches, another user has changed or removed the list, and this is reported as
			// OptimisticLockException.
			_dao.update("deleteLookupListDefinition", params);
		}
		catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(lookupList.getName());
		}

		//
		// Now that the list header has been deleted, remove its contents:
		// the contents file for rule-only lists, the content rows otherwise.
		//
		if ( lookupList.getType() == LookupList.LookupListType.RULEONLY ) {
			deleteLookupListContentsFile(lookupList.getInds());
		} else {
			// Content rows are removed by list id, and finding none is not an error.
			Map param = new HashMap();
			param.put("id", lookupList.getId());
			try {
				_dao.delete("updateLookupListContent_delete", param);
			} catch (NoRecordsUpdatedException e) {
				// No records deleted, continue
			}
		}

	}
	
	// Deletes a contents file from the web location and then from the loader location through the
	// loader script. An empty name does nothing, and a file that is already absent counts as
	// deleted. A failed local delete stops before the loader step and raises a ServiceException
	// whose message includes exists and canWrite.
	@Override
	public void deleteLookupListContentsFile (String inds) throws ServiceException, LookupListUploadFailedException {
		if (StringUtils.isEmpty(inds)) { return; }
		
		File f;
		// The name is joined to the web location as given; no extension is added.
		String fileName = getLookupListLocationWeb() + inds;
		
		if ( log.isDebugEnabled() ) {
			f = new File(fileName);
			log.info("File to delete: " + fileName + " " + f);
		}
		
		// Delete the local contents file on the mid tier server.
		boolean success = true;
		f = new File(fileName);
		if ( f.exists() ) {
			success = f.delete();
		}
		
		// The loader copy is removed only after the local file is gone, so both locations stay as
		// they were when the local delete fails.
		if ( success ) {
			//	Now delete it from the loader location via the loader script. 
			runLookupListScript("delete", inds, LookupListImpl.isContentSasDataset(inds));
		} else {
			ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.lookupListFileNotDeleted.fmt.txt", 
				new String[] {inds, fileName, f != null ? " exists=" + f.exists() + " canWrite=" + f.canWrite() + " File=" + f : ""});
			log.warn(resourceBundleUtil.getString(entry));
			throw new ServiceException(entry);
		}
	}
	
	
	// Runs the configured loader script for one file and returns its output. The command is the
	// script, -o operation, -l web directory, -r loader directory, -f quoted file name, and -b
	// when binary. With loader "/ldr/01/", web "/web/OSE/01/" and a put of a.csv, it becomes
	// <script> -o put -l /web/OSE/01 -r /ldr/01 -f "a.csv". When no script is configured nothing
	// runs and "" is returned.
	private String runLookupListScript (String operation, String fileName, boolean isBinary) 
		throws ServiceException, LookupListUploadFailedException
	{
		if (log.isDebugEnabled()) log.info(getMethodName() + ": operation=" + operation + " isBinary=" + isBinary);
		
		String commandLog = "";
		
		//
		//	Run the operation against the loader location via the loader script. 
		//
		String loaderScript = getLookupListLoaderScript();
		if ( StringUtil.isEmptyIgnoreSpace(loaderScript) ) {
			return commandLog;
		}
		
		// remove the trailing /
		String remoteDir = getLookupListLocationLoader();
		String localDir = getLookupListLocationWeb();
		// Both location getters end their result with a separator, so dropping the last character
		// leaves the bare directory path.
		remoteDir = remoteDir.substring(0, remoteDir.length() - 1);
		localDir = localDir.substring(0, localDir.length() - 1);
		
		StringBuffer command = 	new StringBuffer(loaderScript);
		command.append(" -o ").append(operation);
		command.append(" -l ").append(localDir);
		command.append(" -r ").append(remoteDir);
		command.append(" -f \"").append(fileName).append('"'); // quoted: the command is split into arguments at spaces outside quotes
		// The caller decides binary mode; it passes true for data set contents.
		if ( isBinary ) {
			command.append(" -b");
		}
		
		try {
			if (log.isDebugEnabled()) log.info(getMethodName() + ": " + operation + " " + fileName + ": " + command);
			commandLog = getRulesService().runOperatingSystemCommand(command.toString(), 0);
					
		} 
		catch (OperatingSystemCommandFailedException osx) {
			// A failed command is rethrown as LookupListUploadFailedException carrying the return
			// code, the log and the file name, for the caller's message.
			LookupListUploadFailedException upx = new LookupListUploadFailedException(osx.getMessage());
			upx.setReturnCode(osx.getReturnCode());
			upx.setLogMessages(osx.getLogMessages());
			upx.setInds(fileName);
			throw upx;
		}
		if (log.isDebugEnabled()) log.info(getMethodName() + ": " + operation + " " + fileName + ": " + command + "\r\n" + commandLog);
		return commandLog;
	}
	
	// Reads the loader command from the webapp_lookup_list_loader_script_ose property. A value
	// starting with "&internal" selects the bundled script: it is copied from the classpath into
	// the web location, and the returned command runs that copy followed by the text after
	// "&internal". On a "/" platform, "&internal -v" gives "sh <web location>ftp_lookup_list.sh
	// -v"; on other platforms the "sh " prefix is left out.
	private String getLookupListLoaderScript () throws ServiceException {
		String loaderScript = getRulesService().getProperty("webapp_lookup_list_loader_script_" + getNormalizedEngine("OSE"));
		if (! StringUtil.isEmptyIgnoreSpace(loaderScript)) {
			if (loaderScript.startsWith("&internal")) {
				
				String scriptName = LOOKUP_LIST_INTERNAL_SCRIPT_NAME + (FILESEP.equals("/") ? ".sh" : ".bat");
				String scriptCopy = getLookupListLocationWeb() + scriptName;
				String scriptSuffix = loaderScript.substring("&internal".length());
				
				File scriptCopyFile = new File(scriptCopy);
				// The copy is made when the file is missing or when this instance has not yet
				// copied it, and it is written while holding the instance lock.
				if ( !scriptCopyFile.exists() || ! lookupListLoaderScriptLoaded ) {
					synchronized (this) {
						String scriptPath = LOOKUP_LIST_INTERNAL_SCRIPT_DIR + scriptName;
						BufferedInputStream inStream = null;
						BufferedOutputStream outStream = null;
						try {
							inStream = new  BufferedInputStream(this.getClass().getResourceAsStream(scriptPath));
							outStream = new BufferedOutputStream(new FileOutputStream(scriptCopy));
							
							byte[] bytes = new byte[1024];
							int count;
							while ((count = inStream.read(bytes)) != -1) {
								outStream.write(bytes, 0, count);
							}
						} catch (Exception e) {
							// Any copy failure becomes a ServiceException and leaves the loaded
							// flag unset, so the next call tries the copy again.
							String msg = "Unable to copy internal lookup list loader script " + scriptPath + " to " + scriptCopy + ": " + e.getMessage();
							log.error(msg + "\r\n" + StringUtils.getPartialStackTrace(e, 999));
							throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unableCopyLoadScript.fmt.txt", new String[]{scriptPath, scriptCopy, e.getMessage()}), e);
						} finally {
							if ( outStream != null ) {
								try {
									outStream.close();
								} catch (Throwable th) {
									log.error("Error closing input stream for lookup loader script " + scriptPath + " " + th.getMessage() + "\r\n" + StringUtils.getPartialStackTrace(th, 999));
								}
							}
							if ( inStream != null ) {
								try {
									inStream.close();
								} catch (Throwable th) {
									log.error("Error closing output stream for lookup loader script " + scriptCopy + " " + th.getMessage() + "\r\n" + StringUtils.getPartialStackTrace(th, 999));
								}
							}
						}
						// Reached only after a successful copy, because a failure throws out of
						// the block.
						lookupListLoaderScriptLoaded = true;
						log.info("Internal loader script copied to file " + scriptCopy + scriptSuffix);
					}
				}
				loaderScript = (FILESEP.equals("/") ? "sh " : "") + scriptCopy + scriptSuffix;
			}
		}
		if (log.isDebugEnabled()) log.info("Lookup list loader script is: " + loaderScript);
		return loaderScript;
	}
	

	// Creates an empty inactive RULEONLY definition named "NEWLIST_" plus the current time in
	// milliseconds, without calling validateList. If that name collides, including the concurrent
	// case detected inside createLookupListDB, a new time-based name is tried until an insert
	// succeeds.
	@Override
	public LookupList createInactiveLookupListDefinition()
		throws ServiceException, OptimisticLockException 
	{
		LookupList listInfo = new LookupListImpl();
		listInfo.setName("NEWLIST_" + (new Date()).getTime());
		listInfo.setState(LookupList.LookupListState.INACTIVE);
		listInfo.setTypedColumns("");
		listInfo.setInds("");
		listInfo.setType(LookupList.LookupListType.RULEONLY);
		
		prepareListForDB(listInfo);

		boolean created = false;
		while ( ! created ) {
			try {
				createLookupListDB(listInfo);
				created = true;
			}
			catch (DuplicateLookupListNameException e) {
				listInfo.setName("NEWLIST_" + (new Date()).getTime());
			}
		}
		return listInfo;
	}
	
	
	@Override
	public void createLookupListDefinition(LookupList listInfo) 
			throws ServiceException, DuplicateLookupListNameException, 
				DuplicateLookupListInputDatasetException, BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException, 
				BadLookupListNameException, LookupListFieldListTooLongException, 
				LookupListDescTooLongException, OptimisticLockException, 
				LookupListDefinitionException
	{
		if (log.isDebugEnabled()) log.info("Entering createLookupListDefinition: listInfo=" + listInfo);
		
		// prepareListForDB runs first so the list already has its user, business unit and version
		// number. Validation then runs before the insert, so a rejected list writes nothing.
		prepareListForDB(listInfo);
		validateList(listInfo);
		createLookupListDB(listInfo);
	}

	// Every new definition starts at last-update number 1, the value later updates are matched
	// against; RULEONLY lists get zero expiration days.
	private void prepareListForDB(LookupList listInfo) throws ServiceException {
		listInfo.setCreateUser(getUser());
		listInfo.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());
		listInfo.setLstupdtNbr(1);
		if ( listInfo.getType().equals(LookupList.LookupListType.RULEONLY) ) {
			listInfo.setExpirationDays(0);
		}
	}

	// Throws on the first rule that fails, in this order: no columns, a description over 100
	// characters, a bad list name, and a column name over its limit. RULEONLY lists then need an
	// existing contents file and a supported source. Next come a name used by another list and,
	// for file system lists, a contents name or a data column name used by another list. Another
	// list means a different id, so revalidating a list on update does not collide with itself.
	private void validateList(LookupList listInfo)
			throws ServiceException, DuplicateLookupListNameException,
			DuplicateLookupListInputDatasetException, BadLookupListContentsFieldNameException,
			BadLookupListContentsFileNameException, BadLookupListNameException, 
			LookupListFieldListTooLongException, LookupListDescTooLongException, 
			OptimisticLockException, LookupListDefinitionException
	{
		String name = listInfo.getName();
		String desc = listInfo.getDesc();
		String inds = listInfo.getInds();
		inds = inds == null ? "" : inds.trim();
		
		List<LookupListColumn> colList = listInfo.getColumns();
		if (colList.isEmpty()) {
			throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.NO_COLUMNS);
		}
		
		if ( desc.length() > LOOKUP_LIST_DESC_MAX_LENGTH ) {
			throw new LookupListDescTooLongException(Integer.toString(desc.length()));
		}
		
		// Names such as "HOT_LIST1" pass; "1HOT", "HOT-LIST" or any name of 25 characters fail.
		if ( ! LOOKUP_LIST_NAME_PATTERN.matcher(name).matches() ) {
			throw new BadLookupListNameException(name);
		}
		
		int keyCount = 0;
		
		Set<String> dataCols = new HashSet<String>();
		for (int ii = 0; ii < colList.size(); ii++) {
			LookupListColumn col = colList.get(ii);
			
			// Data column names may be at most 28 characters and key names 32, so a 30-character
			// name passes as a key but fails as data. Data names are also collected here for the
			// cross-list check further down.
			int maxLen = LOOKUP_LIST_DATA_FIELD_NAME_MAX_LENGTH;
			if ( col.isData() ) {				
				dataCols.add(col.getName());
			} else {				
				keyCount++;
				maxLen = LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH;
			}
			
			if ( col.getName().length() > maxLen ) {
				throw new BadLookupListContentsFieldNameException(
					BadLookupListContentsFieldNameException.FieldNameExceptionType.MAX_LEN_EXCEEDED, 
					listInfo.getInds(), col.getName(), maxLen, col.isKey());
			}
		}
		
		if ( listInfo.getType() == LookupList.LookupListType.RULEONLY) {
			// A RULEONLY list whose contents file no longer exists is reported as a concurrent
			// change rather than as a bad file name.
			if ( getLookupListContentsLastModifiedTimestamp(listInfo) == null ) {
				throw new OptimisticLockException();
			}
			if ( ! LookupListImpl.isSupportedContentSource(inds) ) {
				throw new BadLookupListContentsFileNameException(inds);
			}
		}
		
		//
		// Reject a name that is already used by another lookup list.
		//
		List<LookupList> listsInfo = getLookupLists(name, null, LookupList.LookupListQueryType.ALL, false, null, null);
		if ( listsInfo != null && listsInfo.size() > 0 ) {
			for (Iterator<LookupList> iLookupList = listsInfo.iterator(); iLookupList.hasNext();) {	
				LookupList l = iLookupList.next();
				// For a new list getId() is null, so any list already holding the name counts as
				// different and the name is rejected.
				if ( ! l.getId().equals(listInfo.getId()) ) {
					throw new DuplicateLookupListNameException(name);
				}
			}
		}
		
		//
		// Only need to check for duplicate inds files when file system lookup lists are being
		// created or updated.
		//
		if ( listInfo.getStorageType() == LookupList.LookupListStorageType.FILESYSTEM ) {
			// Only file system lists share contents files, so only they are kept from reusing
			// another list's contents name.
			listsInfo = getLookupLists(null, inds, LookupList.LookupListQueryType.ALL, false, null, null); 
			if ( listsInfo != null && listsInfo.size() > 0 ) {
				for (Iterator<LookupList> iLookupList = listsInfo.iterator(); iLookupList.hasNext();) {	
					LookupList l = iLookupList.next();
					if ( ! l.getId().equals(listInfo.getId()) ) {
						throw new DuplicateLookupListInputDatasetException(l.getName());
					}
				}
			}
		
			// Disallow duplicate data column names across all the lookup lists
			// Scan through the columns of the hot list that is being updated/created and see if any of them are duplicated by another list
			// however do nothing if there is a conflict with itself
			List<LookupList> allLookupLists = getLookupLists(null, null, LookupList.LookupListQueryType.ALL, false, null, null);

			// we are only checking for duplicated data column names across lists, so don't need to check for duplicates among key column names
			for(LookupList listDef : allLookupLists){
				String existingListName = listDef.getName();
				for(LookupListColumn c : listDef.getColumns()){
					// A match with the list being saved, by name or by id, is skipped, because
					// names and details can change between saves. Key column names may repeat
					// across lists.
					if( c.isData() && dataCols.contains(c.getName()) ){ // if we have a conflict on a data column name
						// a conflict arises only when we aren't:
						// 1. checking existing onto itself - name
						// 2. checking existing onto itself - id    ... because list name/detail's can be modified
						if( !name.equals(existingListName) && ! listDef.getId().equals(listInfo.getId())  ){ 	
							throw new LookupListDefinitionException( new ResourceEntry("rules.lookupLists.duplicate.data.column.name.fmt.txt",
								new String[] {c.getName(), existingListName}) );
						}
					}
				}
			}
		}
	}
	
	// Inserts the definition; for ANALYST lists it also inserts one field row per key column, with
	// sort_order 0, 1, 2 and only the first key shown to analysts. The name is then looked up
	// again, and more than one row means another request created the same name at the same time.
	// In that case this request deletes its own row and throws DuplicateLookupListNameException,
	// leaving the other list in place.
	private void createLookupListDB(LookupList listInfo) throws ServiceException,
			OptimisticLockException, DuplicateLookupListNameException {
		_dao.create("addLookupList", listInfo);
		
		if ( listInfo.getType() == LookupList.LookupListType.ANALYST  ) {
			List<String> dataColumns = new ArrayList<String>();
			int ii = 0;
			for (Iterator<LookupListColumn> iterator = listInfo.getColumns().iterator(); iterator.hasNext();) {
				LookupListColumn column = iterator.next();
				
				if ( column.getUsage() == LookupListColumn.LookupListColumnUsage.KEY ) {
					Map fieldInfo = new HashMap();
					fieldInfo.put("hotlist_id", listInfo.getId());
					fieldInfo.put("field_id", column.getFieldId());
					// ii counts key columns only, so the first key column is the displayed one
					// even when data columns come before it.
					fieldInfo.put("analyst_display_ind", new Boolean(ii == 0));
					fieldInfo.put("createUser", _authorizationManager.getUsername());
					fieldInfo.put("sort_order", ii);
					ii++;
					_dao.create("addLookupListFields", fieldInfo);
				}
			
			}
		}
		
		//
		// If the list name now appears more than once, another list with the same name was created
		// concurrently. Delete this instance from the table and throw an exception that 
		// indicates that the list name is already in use.
		//
		List listsInfo = getLookupLists(listInfo.getName(), 
			null, LookupList.LookupListQueryType.ALL, false, null, null);
		// Any count other than one triggers the check, but only the row with this list's id is
		// deleted.
		if ( listsInfo != null  && listsInfo.size() != 1 ) {
			for (Iterator iLookupList = listsInfo.iterator(); iLookupList.hasNext();) {
				LookupList l = (LookupList) iLookupList.next();
				if ( l.getId().equals(listInfo.getId()) ) {
					try {
						// These three failures are printed and ignored so that the duplicate name
						// exception below is still raised; an optimistic lock failure or
						// ServiceException from the delete propagates instead.
						deleteLookupList(l);
					} catch (LookupListInUseException | LookupListIndsDeployedException | LookupListUploadFailedException e) {
						e.printStackTrace();
					}
					throw new DuplicateLookupListNameException(listInfo.getName()); 
				}
			}
		}
	}
	
	
	
	// Validates the list, then updates the definition row matched by id and last-update number. No
	// match means the row changed after it was read, raised as OptimisticLockException.
	@Override
	public void updateLookupListDefinition(LookupList listInfo) 
		throws ServiceException, LookupListDescTooLongException, OptimisticLockException,
				BadLookupListContentsFileNameException, DuplicateLookupListInputDatasetException, 
				BadLookupListNameException, LookupListDefinitionException,
				DuplicateLookupListNameException, BadLookupListContentsFieldNameException, 
				LookupListFieldListTooLongException 
	{
		if (log.isDebugEnabled()) log.info("Entering updateLookupListDefinition: "+listInfo);
		
		Integer lookupListId = listInfo.getId();
		Integer lstupdatNbr = listInfo.getLstupdtNbr();
		String desc = listInfo.getDesc();
		String name = listInfo.getName();
		String inds = listInfo.getInds();
		inds = inds == null ? "" : inds.trim();
		
		validateList(listInfo);
		
		Map params = new HashMap();
		params.put("id", lookupListId);
		params.put("lstupdtNbr", lstupdatNbr);
		params.put("createUser", _authorizationManager.getUsername());
		params.put("desc", desc);
		params.put("inds", inds);
		params.put("expDate", listInfo.getExpirationDays());
		// typedColumns is passed only when non-empty; otherwise the query gets no value for it.
		if( !StringUtils.isEmpty(listInfo.getTypedColumns())) {
			params.put("typedColumns", listInfo.getTypedColumns());
		}
		params.put("name", listInfo.getName());
		
		try {
			_dao.update("updateLookupListDefinition", params);
		}
		catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(name);
		}
	}

	/* 
	 * Saves the input data set and typed columns of an inactive lookup list.
	 * listInfo contains the data entered by the user,
	 * listInfoFull contains the stored definition.	 
	 */
	@Override
	public void saveLookupListInds(LookupList listInfo) throws ServiceException, OptimisticLockException {
		
		// Saves only inds and typed columns, and only for a list whose stored state is INACTIVE;
		// an active list raises OptimisticLockException. The stored definition's last-update
		// number is used instead of the caller's, so only a change made between the read above and
		// the update is detected.
		Integer lookupListId = listInfo.getId();
		String name = listInfo.getName();		
		LookupList listInfoFull = getLookupList(lookupListId);
		// Only an inactive list can be saved here;
		// the inds of an active list cannot be edited.
		if ( listInfoFull.getState().equals(LookupList.LookupListState.INACTIVE) ) {
		
			Integer lstupdatNbr = listInfoFull.getLstupdtNbr();
			
			String inds = listInfo.getInds();		// input from modified object
			inds = inds == null ? "" : inds.trim();
			
			Map params = new HashMap();
			params.put("id", lookupListId);
			params.put("lstupdtNbr", lstupdatNbr);
			params.put("createUser", _authorizationManager.getUsername());
			params.put("inds", inds);
			params.put("typedColumns", listInfo.getTypedColumns());
			
			try {
				_dao.update("updateLookupListDefinition", params);
			}
			catch (NoRecordsUpdatedException nux) {
				throw new OptimisticLockException(name);
			}
		} else {
			throw new OptimisticLockException(name); 
		}
	}


	
	@Override
	public void activateLookuplist(LookupList lookupList)
		throws OptimisticLockException, AuthorizationException 
	{
		// An empty create user is filled with the current user before the update, which receives
		// the whole list object.
		if ( StringUtils.isEmpty(lookupList.getCreateUser()) ) {
			lookupList.setCreateUser(getUser());
		}
		
		try {
			_dao.update("activateLookupList", lookupList);
		} catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(lookupList.getName());
		}
	}

	
	@Override
	public void deactivateLookuplist(LookupList lookupList) 
		throws OptimisticLockException, LookupListInUseException 
	{
		// A list used by any rule cannot be deactivated, and this check runs before the update.
		ensureLookupListNotInUse(lookupList);
		
		try {
			_dao.update("deactivateLookupList", lookupList);
		} catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(lookupList.getName());
		}
	}

	
	
	/**
	 * The entry maps upper case column names to values. 
	 */
	@Override
	public void addLookupListContent(LookupList lookupList, Map entry) throws ServiceException, LookupListUpdateContentException {
		//
		// Add entry to database
		//
		// Notify the OSE servers
		//
		addLookupListContent1(lookupList, entry);
		// The row is stored before the servers are told, so a notification failure leaves the new
		// row in the table and raises LookupListUpdateContentException.
		notifyLookupListUpdateEntry(lookupList, entry);
	}


	/**
	 * @param lookupList
	 * @param entry
	 * @throws ServiceException
	 * @throws LookupListUpdateContentException
	 */
	private void notifyLookupListUpdateEntry(LookupList lookupList,	Map entry) 
		throws ServiceException, LookupListUpdateContentException 
	{
		// Sends one entry to every OSE server with the delete flag false. Failures are collected
		// so that every server is tried, and the last one is printed and wrapped.
		OseService _oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService");
		Collection<OseServer> oseServers = _oseService.getServers();
		if (oseServers != null) {
			ServiceException exceptionEncountered = null;
			for (Iterator iOseSelectedServer = oseServers.iterator(); iOseSelectedServer.hasNext();) {
				OseServer oseSelectedServer = (OseServer) iOseSelectedServer.next();
				try {
					_oseService.notifyLookupListUpdateEntry(oseSelectedServer, lookupList, entry, false);
				}
				
				catch (ServiceException e) {
					exceptionEncountered = e;
				}
			}
			if ( exceptionEncountered != null ) {
				exceptionEncountered.printStackTrace();
				throw new LookupListUpdateContentException(exceptionEncountered);
			}
		}
	}


	/**
	 * @param lookupList
	 * @param entry
	 * @throws ServiceException
	 * @throws LookupListUpdateContentException
	 */
	private void addLookupListContent1(LookupList lookupList, Map entry) throws ServiceException,
			LookupListUpdateContentException {
		// Stores one entry. A TIMESTAMP in UTC ISO 8601 form is added to the caller's map when
		// missing, the row hash is taken from the key columns, and all column values are packed
		// into one fixed-width string. A row with that hash is updated; otherwise one is inserted,
		// falling back to an update when the insert hits a duplicate key. The list is then marked
		// as changed.
		Set<String> keys = entry.keySet();
		String [] startingKeys = keys.toArray(new String[0]);
		boolean timestampValueGiven = false;
		// The key must be exactly "TIMESTAMP"; entries use upper-case column names.
		for(String key : startingKeys) {
			if(key.compareTo("TIMESTAMP") == 0) {
				timestampValueGiven = true;
			}
		}
		if ( ! timestampValueGiven ) {
			// The timestamp is given in UTC
			// The timestamp is given in ISO8601
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date now = new Date();
			String iso8601 = df.format(now);
			entry.put("TIMESTAMP", iso8601);
		}
		// Only key columns go into the digest, so the added TIMESTAMP changes the hash only if
		// TIMESTAMP is itself a key column.
		String digest = getLookupListEntryDigest(lookupList, entry);
	
		Map row = new HashMap();
		row.put("id", lookupList.getId());
		row.put("lastUpdateUser", getUser());
		
		int nChars = 0;
		for (Iterator<LookupListColumn> iCol = lookupList.getColumns().iterator(); iCol.hasNext();) {	
			LookupListColumn c = iCol.next();
			nChars += c.getByteSize();
		}
		
		// Each column takes getByteSize() characters in column order, filled with spaces. With
		// ACCT of 8 and SCORE of 4, ACCT "12345" and SCORE "99999" pack to "12345   9999": short
		// values are padded, long ones are cut, and missing ones are left blank.
		char [] list_data = new char[nChars];
		Arrays.fill(list_data, ' ');
		int destPos = 0;
		
		for (Iterator<LookupListColumn> iCol = lookupList.getColumns().iterator(); iCol.hasNext();) {	
			LookupListColumn c = iCol.next();
			String ucase = c.getName().toUpperCase();
			
			String value = (String)entry.get(ucase);
			
			if (value != null) {
				char[] valueChars = value.toCharArray();
				System.arraycopy(valueChars, 0, list_data, destPos, Math.min(valueChars.length, c.getByteSize()));
			}
			
			destPos += c.getByteSize();
		}
		row.put("listData", new String(list_data));
		row.put("rowHash", digest);
		
		Map parms = new HashMap();
		parms.put("id", lookupList.getId());
		parms.put("rowhash", digest);
		// Looking up the hash first picks update or insert. The duplicate key fallback below
		// covers an insert made by another request between this check and the create.
		String exitingRowHash = _dao.get("checkIfEntryExists", parms, String.class);
		if ( exitingRowHash == null ) {
			try {
				// attempt to create the entry here
				_dao.create("updateLookupListContent_insert", row);
			} catch (DataAccessRuntimeException dare){			
				Throwable cause = dare.getCause();
				if (cause instanceof DuplicateKeyException) {
					log.debug("Insert failed due to duplicate key. Updating instead");
					_dao.update("updateLookupListContent", row);
				} else {
					throw dare;
				}
			}
		} else {
			_dao.update("updateLookupListContent", row);
		}

		_dao.update("contentChanged", row);
	}

	// Returns the Base64 form of the MD5 digest over the space-padded key values; the 16-byte
	// digest becomes a 24-character string, the rowhash length declared in updateSOR.
	public String getLookupListEntryDigest(LookupList lookupList, Map entry) throws ServiceException {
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

	// Deletes an entry by the hash of its key values and marks the list changed whether or not a
	// row existed. It then stamps the map with the current UTC TIMESTAMP and tells every OSE
	// server to remove the entry.
	@Override
	public void deleteLookupListContent(LookupList lookupList, Map keyValues) 
		throws ServiceException, LookupListUpdateContentException 
	{
		//
		// Remove entry from database
		//

		String digest = getLookupListEntryDigest(lookupList, keyValues);
		Map parms = new HashMap();
		parms.put("id", lookupList.getId());
		parms.put("rowhash", digest);
		
		try {
			_dao.delete("updateLookupListContent_delete", parms);
		} catch (NoRecordsUpdatedException e) {
			// No records deleted, continue
		}

		// mark the list contents as changed,
		// even in the case that no record was found and deleted
		_dao.update("contentChanged", parms);
		
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		String iso8601 = df.format(now);
		// The caller's map is modified, and servers receive the delete time as TIMESTAMP.
		keyValues.put("TIMESTAMP", iso8601);
		
		OseService _oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService");
		Collection<OseServer> oseServers = _oseService.getServers();
		if (oseServers != null) {
			ServiceException exceptionEncountered = null;
			for (Iterator iOseSelectedServer = oseServers.iterator(); iOseSelectedServer.hasNext();) {
				OseServer oseSelectedServer = (OseServer) iOseSelectedServer.next();
				try {
					_oseService.notifyLookupListUpdateEntry(oseSelectedServer, lookupList, keyValues, true);
				}				
				catch (ServiceException e) {
					// A server that reports the entry as not found is treated as done. Any other
					// failure is kept, and the last one is wrapped after all servers have been
					// tried.
					Throwable t = e.getCause();
					if ( t != null && t instanceof LookupListException ) {
						LookupListException.LookupListErrorCode code = ((LookupListException)t).getErrorCode();
						
						// This entry was not found on the server. That is okay.
						if ( code == LookupListException.LookupListErrorCode.LOOKUPLIST_ENTRY_NOT_FOUND ) {
							// not an exception to report
						} else {
							exceptionEncountered = e;
						}
					} else {
						exceptionEncountered = e;
					}
				}
			}
			if ( exceptionEncountered != null ) {
				exceptionEncountered.printStackTrace();
				throw new LookupListUpdateContentException(exceptionEncountered);
			}
		}
		
	}


	/**
	 * The non-key fields are not compared. Return all rows where all the key(s) match.
	 */
	@Override
	public List<Map<String, Object>> existsInLookupListContent(List<Integer> lookupListIds, Map entry) 
		throws ServiceException
	{
		// The first id supplies the columns used for hashing, and the hash is then searched in
		// every listed list, so all ids are expected to share one key layout. Only key columns are
		// compared, and only analyst lists are searched.
		Integer lookupListId = lookupListIds.get(0);
		LookupList lookupList = getLookupList(lookupListId);
		
		if ( lookupList == null ) {
			log.warn("LookupListId: " + lookupListId + " is not a valid lookup list.");
			return null;
		}
		
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new ServiceException();
		}
		
		List<LookupListColumn> columns = lookupList.getColumns();
		
		getLookupListEntryMD5Hash(md5, columns, entry);
		
		String hash = Base64.encodeBase64String(md5.digest());
		md5.reset();
		Map params = new HashMap();
		params.put("ids", lookupListIds);
		params.put("rowhash", hash);
		params.put("analystListOnly", true);
		List<Map<String, Object>> rowData = _dao.getAll("checkIfEntryExistsInLists", 
				params, ITypeLiteral.MAP_SO.refClass());
		
		return rowData;
	}

	/**
	 * The non-key fields are not compared. Return the transaction ids whose key(s) match a list entry.
	 */
	@Override
	public List<String> existsInLookupListContent(Integer lookupListId, List<Map> transactionListMap) 
		throws ServiceException
	{
		// Hashes the key columns of each transaction map and records which transaction ids
		// produced each hash. Ids whose hash is found in the list are returned; transactions with
		// the same keys share a hash, so both ids come back. A transaction without cmx_tran_id is
		// still hashed but adds no id.
		List<String> result = new ArrayList<String>(transactionListMap.size());
		HashMap<String, List<String>> hashToTranIds = new HashMap<String, List<String>>(transactionListMap.size());
		
		LookupList lookupList = getLookupList(lookupListId);
		if ( lookupList == null ) {
			log.warn("LookupListId: " + lookupListId + " is not a valid lookup list.");
		} else {
			MessageDigest md5 = null;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new ServiceException();
			}
			
			List<LookupListColumn> columns = lookupList.getColumns();

			HashSet<String> rowHashes = new HashSet<String>(columns.size());
			for(Map transactionMap : transactionListMap) {
				getLookupListEntryMD5Hash(
					md5, columns, transactionMap);
				
				String hash = Base64.encodeBase64String(md5.digest());
				md5.reset();
				rowHashes.add(hash);
				
				String transId = (String)transactionMap.get("cmx_tran_id");
				if(transId == null) {
					log.warn("Encountered a null cmx_tran_id while calling existsInLookupListContent");
				} else {
					List<String> ids = hashToTranIds.get(hash);
					if(ids == null) {
						ids = new ArrayList<String>();
						hashToTranIds.put(hash, ids);
					}
					ids.add(transId);
				}
			}
			Map params = new HashMap();
			params.put("id", lookupList.getId());
			params.put("rowhashes", rowHashes);
			// One query covers the whole set of hashes, and each hash it returns is mapped back to
			// its transaction ids.
			List<String> foundHashes = _dao.getAll("checkIfEntriesExists", params, String.class);
			for(String hash : foundHashes){
				List<String> ids = hashToTranIds.get(hash);
				if (ids != null) {
					result.addAll(ids);
				}
			}
		}
		return result;
	}	

	// Feeds the digest with each key column in column order: the value's bytes from
	// String.getBytes() in the platform default charset, right-padded with spaces to the column's
	// byte size. ACCT of 8 bytes holding "123" contributes "123" plus five spaces, and a missing
	// value contributes eight spaces. A value longer than the byte size raises a ServiceException.
	// updateSOR builds the same padded key string before its MD5, so both sides produce matching
	// hashes.
	private void getLookupListEntryMD5Hash(MessageDigest md5, List<LookupListColumn> columns, Map transactionMap) 
		throws ServiceException
	{
		for (Iterator<LookupListColumn> iCol = columns.iterator(); iCol.hasNext();) {	
			LookupListColumn c = iCol.next();
			if ( c.isKey() ) {
				String ucase = c.getName().toUpperCase();

				String value = (String)transactionMap.get(ucase);
				
				byte[] keyBytes = new byte[c.getByteSize()];
				
				Arrays.fill(keyBytes, (byte) ' ');
	
				if (value != null) {
					byte[] valueBytes = value.getBytes();
					if (valueBytes.length > c.getByteSize()) {
						ResourceEntry r = new ResourceEntry("rules.lookupLists.cols.valueToLong.fmt.txt",
							new String[]{c.getName(), new Integer(valueBytes.length).toString(), 
								new Integer(c.getByteSize()).toString()});
						log.info(r.toString());
						throw new ServiceException(r);
					}
					System.arraycopy(valueBytes, 0, keyBytes, 0, valueBytes.length);
				}
				md5.update(keyBytes);
			}
		}
		
	}

	// Loads the definition by id and delegates to the overload taking a LookupList.
	@Override
	public boolean addLookupListContentFromTrx(Integer lookupListId, String trxTableName, String transactionId) 
		throws ServiceException, LookupListUpdateContentException 
	{
		LookupList lookupList = getLookupList(lookupListId);
	
		return addLookupListContentFromTrx(lookupList, trxTableName, transactionId);
	}
	
	@Override
	public boolean addLookupListContentFromTrx(LookupList lookupList, String trxTableName, String transactionId) 
		throws ServiceException, LookupListUpdateContentException 
	{
		// Reads the given transaction's values for the list's key columns only, trims string
		// values and adds them as an entry, which also notifies the servers. Returns false and
		// stores nothing when no transaction row is found. Data columns are not fetched, so they
		// are stored blank.
		List<String> keyColumns = new ArrayList<String>();
		for (Iterator<LookupListColumn> it = lookupList.getColumns().iterator(); it.hasNext();) {
			LookupListColumn c = it.next();
			if ( c.isKey() ) {
				keyColumns.add(c.getName().toUpperCase());
			}
		}
	
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tableName", trxTableName);
		params.put("transactionId", transactionId);
		params.put("columns", keyColumns);
		Map<String, Object> dataValues = 
			(Map<String, Object>) _transactionRepositoryDAO.get("getTrxForLookupList", params, Map.class);
		if ( dataValues != null ) {
			// Replacing the values of existing keys while iterating keySet is not a structural
			// change, so the iteration stays valid.
			Set<String> keys = dataValues.keySet();
			for (String key : keys) {
				Object value = dataValues.get(key);
				if ( value instanceof String ) {
					String s = ((String)value).trim();
					dataValues.put(key, s);
				}
			}
		
			addLookupListContent(lookupList, dataValues);
			return true;
		}
		return false;
	}

	// Loads the definition by id and delegates to the overload taking a LookupList.
	@Override
	public boolean deleteLookupListContentFromTrx(Integer lookupListId, String trxTableName, String transactionId) 
		throws ServiceException, LookupListUpdateContentException 
	{
		LookupList lookupList = getLookupList(lookupListId);
		
		return deleteLookupListContentFromTrx(lookupList, trxTableName, transactionId);
	}

	// Reads the transaction's key column values, trims strings, and removes the matching entry
	// from the table and the servers; returns false when the transaction is not found.
	@Override
	public boolean deleteLookupListContentFromTrx(LookupList lookupList, String trxTableName, String transactionId) 
		throws ServiceException, LookupListUpdateContentException 
	{
		List keyColumns = new ArrayList();
		for (Iterator<LookupListColumn> it = lookupList.getColumns().iterator(); it.hasNext();) {
			LookupListColumn c = it.next();
			if ( c.isKey() ) {
				keyColumns.add(c.getName().toUpperCase());
			}
		}
			
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tableName", trxTableName);
		params.put("transactionId", transactionId);
		params.put("columns", keyColumns);
		Map<String, Object> keyValues = 
			(Map<String, Object>) _transactionRepositoryDAO.get("getTrxForLookupList", params, Map.class);
		
		if ( keyValues != null ) {
			Set<String> keys = keyValues.keySet();
			for (String key : keys) {
				Object value = keyValues.get(key);
				if ( value instanceof String ) {
					String s = ((String)value).trim();
					keyValues.put(key, s);
				}
			}
		}
	
		if ( keyValues != null ) {
			deleteLookupListContent(lookupList, keyValues);
			return true;
		}
		return false;
	}
	
	// Streams a list's contents to the browser as an attachment. CSV contents are sent directly.
	// SOR contents, named "<id>.<ext>", are first extracted from the content table into a
	// temporary .csv or .sas7bdat file. Other data sets are first copied to a temporary decrypted
	// data set with their data mask formats removed, and temporary files are deleted after
	// streaming. Errors reported by the statement run are only logged, and a missing output file
	// then surfaces as the not-found message.
	@Override
	public void downloadLookupListContent(String inds, String fileType, HttpServletResponse res) 
		throws ServiceException, OptimisticLockException 
	{
		String sourceFilename = "";
		String tempSASds = "";
		boolean removeTempFile = false;
		String downloadedFilename = null;
		
		if ( LookupListImpl.isContentCsv(inds) ) {
			sourceFilename = getLookupListLocationWeb() + inds;
			downloadedFilename = inds;
		} else if ( LookupListImpl.isContentSor(inds) ) {
			
			boolean isCSV = "csv".equals(fileType) ;
			String fileNameExtension = isCSV ? ".csv"
				: ".sas7bdat";
			// The text before the first dot is the list id, so "42.x" reads list 42; its temporary
			// file is "t42_<millis>" and its download name is "l42.csv" or "l42.sas7bdat".
			Integer lookupListId = Integer.parseInt(inds.substring(0, inds.indexOf(".")));
			
			LookupList lookupList = getLookupList(lookupListId);
			
			//
			// Create a temp file in the web location to hold the extracted contents for this user.
			//
			tempSASds = "t" + inds.substring(0, inds.indexOf(".")) + "_" + System.currentTimeMillis();
			sourceFilename = getLookupListLocationWeb() + tempSASds + fileNameExtension;
			removeTempFile = true;
			downloadedFilename = "l" + inds.substring(0, inds.indexOf(".")) + fileNameExtension;
			// Generate SAS statements to create the download file.

			SasBuffer sasStmts = new SasBuffer();
			
			// CSV output uses proc export from the view; otherwise a data step copies the view
			// into the library as a data set.
			if(isCSV){
				sasStmts.appendLineEnd(new String[]{"proc export data=WORK.SOR_VIEW"});
				sasStmts.appendLineEnd(new String[]{"outfile='" + getLookupListLocationSas() + tempSASds + fileNameExtension + "'"});
				sasStmts.appendLineEnd(new String[]{"dbms=csv"});
				sasStmts.appendSasStmt(new String[]{"replace"});
				sasStmts.appendSasStmt(new String[]{"run"});
			}
			else {
				sasStmts.appendSasStmt(new String[]{"libname LOOKLIB  \"" + getLookupListLocationSas() + "\""});
				sasStmts.appendSasStmt(new String[]{"data LOOKLIB." + tempSASds});
				sasStmts.appendSasStmt(new String[]{"   set WORK.SOR_VIEW"});
				sasStmts.appendSasStmt(new String[]{"run"});
			}
			
			log.info("Extracting lookuplist from SOR using SAS: " + sasStmts.toString());
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
			// The view setup code is submitted first so that WORK.SOR_VIEW exists for the
			// statements after it.
			sasServer.initServerForLookupListQuery(getLookupList_SOR_StorageSqlSetupCode(lookupList) + sasStmts);

			int errorCount = sasServer.getErrorCount();
			if ( errorCount > 0 ) {
				String msg = "Error decrypting lookuplist " + inds; 
				log.warn(msg + ": " + sasServer.getErrorMessages());
				log.info("SAS LOG: " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
			}

			int warningCount = sasServer.getWarningCount();
			if ( warningCount > 0 ) {
				log.info("Warnings issued decrypting lookuplist " + inds + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
			}
		} else {
			LookupList listInfo = new LookupListImpl();
			listInfo.setName(getLookupListLocationWeb());
			listInfo.setInds(inds);
			
			downloadedFilename = inds;
			
			//
			// Create a temp file in the web location to hold the decrypted data set for this user.
			//
			tempSASds = "temp" + System.currentTimeMillis();
			// The temporary copy keeps the original extension, for example
			// "temp<millis>.sas7bdat".
			sourceFilename = getLookupListLocationWeb() + tempSASds + "." + inds.substring(inds.indexOf(".") + 1);
			removeTempFile = true;
			// Use the RuleTest interface to SAS to create the download file.
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
			
			SasBuffer sasStmts = new SasBuffer();
			sasStmts.appendSasStmt(new String[]{"libname LOOKLIB  \"" + getLookupListLocationSas() + "\""});
			sasStmts.appendSasStmt(new String[]{"data LOOKLIB." + tempSASds});
			// The encrypted source is opened with the read password from the saslkupw macro
			// variable.
			sasStmts.appendSasStmt(new String[]{"   set LOOKLIB." + removeExtension(inds) 
				+ "(read=\"%superq(saslkupw)\")"});
			// With deleteFormat true the statement lists columns without a format, so the copy
			// loses its data mask formats.
			String formatStmt = getLookupListFormatStmt(inds, true);
			if ( formatStmt != null && !formatStmt.isEmpty() ) {
				sasStmts.appendSasStmt(new String[]{formatStmt});
			}
			sasStmts.appendSasStmt(new String[]{"run"});
			
			log.info("Decrypting lookuplist using SAS: " + sasStmts.toString());
			sasServer.runStatements(sasStmts.toString());

			int errorCount = sasServer.getErrorCount();
			if ( errorCount > 0 ) {
				String msg = "Error decrypting lookuplist " + inds; 
				log.warn(msg + ": " + sasServer.getErrorMessages());
				log.info("SAS LOG: " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
			}

			int warningCount = sasServer.getWarningCount();
			if ( warningCount > 0 ) {
				log.info("Warnings issued decrypting lookuplist " + inds + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
			}
		}
		
		// The path is checked against the PathValidator blacklist before any file access.
		PathValidator pv = new PathValidator();
		 if( pv.isInBlackList(sourceFilename) ) {
			 throw new ServiceException(new ResourceEntry("rules.lookupLists.file.invalid.path.txt"));
		 }
		//
		// Validate the file to download and stream it to the client.
		//
		File file = new File(sourceFilename);
		if (file.exists() 
			&& file.canRead() && file.isFile()) {
			
			FileInputStream fis = null;
			ServletOutputStream out = null;
			
			// Headers are set before the body is written, so the response is sent as a download
			// named downloadedFilename.
			res.setContentType("APPLICATION/OCTET-STREAM");
			// Set the response header to "attachment" so it appears as a download
			res.setHeader("Content-Disposition","attachment; filename=\"" + downloadedFilename + "\"");
			
			try {
			
				out = res.getOutputStream();
				fis = new FileInputStream(sourceFilename);
				
				byte []buffer = new byte[8192];
				int nRead;
				
				// Stream the download file back to the client.
				while ((nRead = fis.read(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, nRead);
				}
			} catch (Throwable th) {
				
				log.error("Download failed because of " + th.getMessage() + ": user=" + getUser() 
					+ " file=" + sourceFilename + "\n" + StringUtils.getPartialStackTrace(th, 999));
				Throwable th1 = th.getCause();
				if ( removeTempFile && !file.delete() ) {
					log.warn("Unable to delete decrypted file " + file.getAbsolutePath());
				}
				while (th1 != null) {
					th1 = th1.getCause();
				}
			
			} finally {
				if ( fis != null ) {
					try {
						fis.close();
					}catch (Throwable e) { }
				}
				if ( out != null )try {
						out.close();
					}catch (Throwable e) { }
				
				//
				// Remove the temporary download file.
				//
				if ( removeTempFile && !file.delete() ) {
					log.warn("Unable to delete decrypted file " + file.getAbsolutePath());
				}
			}
		} else {
			// The message names the first check that fails: missing, unreadable, or not a regular
			// file.
			String msg = null;
			if(!file.exists()){
				msg = resourceBundleUtil.getString(new ResourceEntry("rules.lookupLists.download.file.not.found.fmt.txt", 
					new String[] {sourceFilename}));
			} else if(!file.canRead()){
				msg = resourceBundleUtil.getString(new ResourceEntry("rules.lookupLists.download.file.not.readable.fmt.txt", 
					new String[] {sourceFilename}));
			} else if(!file.isFile()){
				msg = resourceBundleUtil.getString(new ResourceEntry("rules.lookupLists.download.file.not.file.fmt.txt", 
					new String[] {sourceFilename}));
			} else {
				msg = resourceBundleUtil.getString(new ResourceEntry("rules.lookupLists.download.file.failed", 
					new String[] {sourceFilename}));
			}
			ServiceException ex = new ServiceException(msg);
			throw ex;
		}
	}
	
	// set up SOR VIEW
	protected String getLookupList_SOR_StorageSqlSetupCode(LookupList listInfo) {
		
		// Generates statements that define WORK.SOR_VIEW over the list's content rows, slicing
		// STRING_LIST_DATA at 1-based offsets by each column's byte size. With ACCT $8 followed by
		// a numeric SCORE of 8 bytes, ACCT is substr(...,1,8) and SCORE is input(substr(...,9,8),
		// IEEE8.0). This reverses the packing done by updateSOR and addLookupListContent1.
		SasBuffer sb = new SasBuffer();
		sb.appendSasStmt(new String[]{"libname SOR (WDB2)"});
		sb.appendSasStmt(new String[]{"data WORK.SOR_VIEW / view=WORK.SOR_VIEW"});
		sb.appendSasStmt(new String[]{"   set SOR.FCM_LOOKUP_LIST_CONTENTS (where=(hotlist_id eq " + listInfo.getId() + "))"});
		// The keep list is built with append, which adds no terminator, and the following
		// single-space statement closes it.
		sb.append(new String[]{"   keep "});
		for (Iterator<LookupListColumn> iCol = listInfo.getColumns().iterator(); iCol.hasNext();) {
			LookupListColumn column = iCol.next();
			sb.append(new String[]{column.getName() + " "});
		}
		sb.appendSasStmt(new String[]{" "});
		int startPos = 1;
		for (Iterator<LookupListColumn> iCol = listInfo.getColumns().iterator(); iCol.hasNext();) {
			LookupListColumn column = iCol.next();
			sb.appendSasStmt(new String[]{"temp = substr( STRING_LIST_DATA, "
				+ startPos + ", " + column.getByteSize() + ")"});
			if ( column.getDataType() == LookupListColumn.LookupListColumnDataType.NUMERIC ) {
				sb.appendSasStmt(new String[]{"Length " + column.getName() + " 8."});
			} else {
				sb.appendSasStmt(new String[]{"Length " + column.getName() + " $" + column.getByteSize()});
			}
			if (! StringUtils.isEmpty(column.getSasInformat())) {
				sb.appendSasStmt(new String[]{"   " + column.getName() + " = input( substr( STRING_LIST_DATA, "
					+ startPos + ", " + column.getByteSize() + "), " + column.getSasInformat() + column.getByteSize() + ".)"});
			} else if ( column.isNumeric() ) {
				// A numeric column without an informat always reads 8 bytes at its offset, while
				// the offset still advances by the column's byte size.
				sb.appendSasStmt(new String[]{"   " + column.getName() 
					+ " = input(substr( STRING_LIST_DATA, "
					+ startPos + ", 8), IEEE8.0)"});
			} else {
				sb.appendSasStmt(new String[]{"   " + column.getName() 
					+ " = substr( STRING_LIST_DATA, " + startPos + ", " + column.getByteSize() + ")"}); 
			}
			startPos += column.getByteSize();
		}
		// Display formats are attached only after every column has been assigned.
		for(Iterator<LookupListColumn> iCol = listInfo.getColumns().iterator(); iCol.hasNext();) {
			LookupListColumn column = iCol.next();
			if ( column.getSasDisplayFormat()!= null ) {
				sb.appendSasStmt(new String[]{"Format " + column.getName() + " " + column.getSasDisplayFormat() +column.getByteSize() + "."});
			}
		}
		sb.appendSasStmt(new String[]{"run"});
		return sb.toString();
	}	
	
	
	
	// Publishes SOR stored lookup lists as encrypted data sets when they were
	// edited since the last publish (or were never published).
	@Override
	public void deployLookupListContent(List<LookupList> lookupLists)
		throws ServiceException 
	{
		// Publishes each SOR list as the encrypted data set sor_<id>.sas7bdat in the SAS location,
		// skipping other storage types. A list is republished when the file in the web location is
		// missing, when the list's refresh date is null, or when that date is later than the
		// file's creation time. An extraction failure raises a ServiceException and stops the
		// remaining lists.
		for(LookupList listInfo : lookupLists) {
			String publishFullyQrceFilename = "";
			String publishFilename = "";
			boolean removeTempFile = false;
			String downloadedFilename = null;
		
			if ( listInfo.getStorageType() != LookupList.LookupListStorageType.SOR ) {
				continue;
			}

			Date lastUpdated = new Date();
			Date lastDeployed = new Date();
			boolean reDeployList = false;
			// The creation time of this file stands for the list's last publish.
			Path file = Paths.get(getLookupListLocationWeb() + "sor_" + listInfo.getId() + ".sas7bdat");
	        if ( Files.exists(file, new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
	        	BasicFileAttributes attr = null;
				try {
					attr = Files.readAttributes(file, BasicFileAttributes.class);
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	FileTime t = attr.creationTime();
	        	lastDeployed.setTime(t.toMillis());
	        	lastUpdated = listInfo.getRefreshDate();
	        	// A null refresh date cannot be compared, so the list is republished.
	        	if(lastUpdated == null) {  // no edits made 
	        		reDeployList = true;
	        	} else {
		        	if( lastUpdated.after(lastDeployed)) {  // has been edited since last deploy
		        		reDeployList = true;
		        	} 	
	        	}
	            
	        } else { // file does not exist so don't check for modified date
	        	reDeployList = true;
	        }		
			if (reDeployList) {
				
				publishFilename = "sor_" + listInfo.getId();
				
				String publishFullyQualifiedFilename = getLookupListLocationWeb()
					+ publishFilename + ".sas7bdat";
				
				// Generate SAS statements to create the published ds encrypted with saslkupw
				SasBuffer sasStmts = new SasBuffer();
				
				sasStmts.appendSasStmt(new String[]{"libname LOOKLIB  \"" + getLookupListLocationSas() + "\""});
				// The output is encrypted with the read password held in the saslkupw macro
				// variable, the same variable the download and query code reads with.
				sasStmts.appendSasStmt(new String[]{"data LOOKLIB." + publishFilename
					+ "(encrypt=yes read=\"%superq(saslkupw)\")"});
				sasStmts.appendSasStmt(new String[]{"   set WORK.SOR_VIEW"});
				sasStmts.appendSasStmt(new String[]{"run"});
				
				log.info("Extracting lookuplist from SOR using SAS: " + sasStmts.toString());
				RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
				try {
					sasServer.initServerForLookupListQuery(getLookupList_SOR_StorageSqlSetupCode(listInfo) + sasStmts);
				} catch ( Exception e) {
				
					ResourceEntry r = new ResourceEntry("rules.ruleAction.buildService.lookupListPublishError.fmt.txt", 
						new String[] { listInfo.getName(), listInfo.getId().toString() });
					log.info(resourceBundleUtil.getString(r) + ": " + sasServer.getErrorMessages());
					throw new ServiceException(resourceBundleUtil.getString(r) + e.getMessage());
				}
	
				int errorCount = sasServer.getErrorCount();
				if ( errorCount > 0 ) {
					ResourceEntry r = new ResourceEntry("rules.ruleAction.buildService.lookupListPublishError.fmt.txt", 
						new String[] { listInfo.getName(), listInfo.getId().toString() });
					log.info(resourceBundleUtil.getString(r) + ": " + sasServer.getErrorMessages());
					log.info("SAS LOG: " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
				
					throw new ServiceException(resourceBundleUtil.getString(r));
				}
	
				int warningCount = sasServer.getWarningCount();
				if ( warningCount > 0 ) {
					log.info("Warnings issued extracting lookuplist " + listInfo.getId() + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
				}
			}
		}
	}

	// Handles a first upload. The body is saved to an upload_temp_ file, and reusing a name held
	// by an active list is refused. A data set is then encrypted into the library under the client
	// file name and the temp is deleted, while a CSV temp is renamed over the client file name.
	// Columns are read back, a "timestamp" column is refused, and the file is copied to the loader
	// location; that refusal and a failed copy both delete the stored file.
	@Override
	public UploadedFileInfo loadLookupListContents(HttpServletRequest httpRequest) 
		throws BadLookupListContentsFileNameException, LookupListFieldListTooLongException, 
				LookupListUploadFailedException, ServiceException, DuplicateLookupListInputDatasetException, LookupListCharsetEncodingException 
	{
		if (log.isDebugEnabled()) log.info(getMethodName() + " " + httpRequest);

		UploadedFileInfo uploadedFileInfo = uploadLookupListContentsFile(httpRequest, false);
		// inPath holds the client-side file name, which becomes the stored contents name, while
		// getInds() still names the temp file.
		String inds = uploadedFileInfo.getInPath();

		File uploadedFile = new File(uploadedFileInfo.getFileName());
		
		if ( LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds()) ) {
			try {
				encryptSasDataset(uploadedFileInfo, inds);
			} catch ( ServiceException e ) {
				throw e;
			} finally {
				// The temp data set is deleted whether or not encryption succeeds.
				uploadedFile.delete();
			}
		} else {
			String oldFileName = getLookupListLocationWeb() + inds;
			
			File oldFile = new File(oldFileName);
			if (oldFile.exists()) {
				oldFile.delete();
			}
			if (!uploadedFile.renameTo(oldFile)) {
				throw new ServiceException("Unable to rename " + uploadedFileInfo.getFileName() + " to " + oldFileName);
			}
			
			if (log.isDebugEnabled()) log.info(getMethodName() + ": " 
				+ "Renamed " + uploadedFileInfo.getFileName() + " to " + oldFileName);
		}
		
		//Disallow any "TIMESTAMP" column for file-based lookup lists
		List<LookupListColumn>  columns = getLookupListColumnsFromFile(inds);
		for (Iterator<LookupListColumn> iterator = columns.iterator(); iterator
				.hasNext();) {
			LookupListColumn lookupListColumn = iterator.next();
			// The comparison ignores case, so TIMESTAMP, Timestamp and timestamp are all refused.
			if(lookupListColumn.getName().compareToIgnoreCase("timestamp") == 0) {
				String oldFileName = getLookupListLocationWeb() + inds;
				File oldFile = new File(oldFileName);
				oldFile.delete();
				throw new ServiceException(new ResourceEntry("rules.lookupLists.cols.reserved.txt", new String[]{ inds }));
			}
		}
			
		//
		//	Copy the contents file to the loader location.
		//	
		try {
			// The local file is kept only if the loader copy succeeds, which keeps the two
			// locations in step.
			runLookupListScript("put", inds, LookupListImpl.isContentSasDataset(inds));
		}
		catch (LookupListUploadFailedException ufx) {
			
			log.info(getMethodName() + ": Failed upload attempt: " + uploadedFile + " " + ufx.getMessage());
			String oldFileName = getLookupListLocationWeb() + inds;
			File oldFile = new File(oldFileName);
			oldFile.delete();
			throw ufx;
		}
		if (log.isDebugEnabled()) log.info(getMethodName() + ": " + inds);
		uploadedFileInfo.setInds(inds);
		
		return uploadedFileInfo;
	}
	
	// Copies the uploaded temp data set into an encrypted data set named after inds without its
	// extension, reapplying the data mask formats read from the temp data set. A failure reading
	// those formats is fatal only for an upload_temp_ source; otherwise the copy goes ahead
	// without them. Errors from the run raise a ServiceException naming inds, and warnings are
	// only logged.
	public void encryptSasDataset(UploadedFileInfo uploadedFileInfo, String inds) throws ServiceException {
		String formatStmt = null;
		
		try {
			formatStmt = getLookupListFormatStmt(uploadedFileInfo.getInds(), false);
		} catch ( ServiceException e ) {
			//
			// If this is an upload_temp ds, then rethrow the exception. Otherwise, continue without a format statement.
			//
			if ( uploadedFileInfo.getInds().toUpperCase().startsWith("UPLOAD_TEMP_") ) {
				throw e;
			}
		}
		
		// Use the RuleTest interface to SAS to perform the encryption.
		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
		
		// Generate SAS statements to create the encrypted ds
		SasBuffer sasStmts = new SasBuffer();
		
		sasStmts.appendSasStmt(new String[]{"libname LOOKLIB  \"" + getLookupListLocationSas() + "\""});
		sasStmts.appendSasStmt(new String[]{"data LOOKLIB." + removeExtension(inds)
			+ "(encrypt=yes read=\"%superq(saslkupw)\")"});
		// The source member is the temp name up to its first dot, so "upload_temp_123.sas7bdat" is
		// read as LOOKLIB.upload_temp_123.
		sasStmts.appendSasStmt(new String[]{"   set LOOKLIB." 
			+ uploadedFileInfo.getInds().substring(0, uploadedFileInfo.getInds().indexOf("."))});
		if ( !StringUtils.isEmpty(formatStmt) ) {
			sasStmts.appendSasStmt(new String[]{formatStmt});
		}
		sasStmts.appendSasStmt(new String[]{"run"});
		
		log.info("Encrypting uploaded lookuplist using SAS: \n" + sasStmts.toString());
		sasServer.runStatements(sasStmts.toString());
		int errorCount = sasServer.getErrorCount();
		if ( errorCount > 0 ) {
			String msg = "Error encrypting uploaded lookuplist content " + inds; 
			log.warn(msg + ": " + sasServer.getErrorMessages());
			log.info("SAS LOG: \n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.encryptLookupListFailed.fmt.txt",
				new String[]{inds}));
		}
		int warningCount = sasServer.getWarningCount();
		if ( warningCount > 0 ) {
			log.info("Warnings issued encrypting uploaded lookuplist content " + inds + ": " 
					+ StringUtils.join(sasServer.getLogLines(), "\r\n"));
		}
	}
	
	// Parses the raw multipart body line by line and saves the fileToUpload part as
	// upload_temp_<millis>.<ext> in the web location. On the part's header the client file name is
	// validated, checked against the blacklist and, unless okToReplace, checked against active
	// lists using it. Content lines are written two behind the read, so the closing boundary stops
	// the loop before the last content line is written, and that line can be dropped when it holds
	// only CR and LF. CSV lines are decoded with a detected encoding and re-encoded to the
	// workspace charset.
	private UploadedFileInfo uploadLookupListContentsFile (HttpServletRequest httpRequest, boolean okToReplace) 
		throws BadLookupListContentsFileNameException, ServiceException, 
			LookupListFieldListTooLongException, LookupListUploadFailedException, 
			DuplicateLookupListInputDatasetException, LookupListCharsetEncodingException 
	{
		ServletInputStream inStream = null;
		BufferedOutputStream writer = null;
		String clientSideFilename = "";
		String uploadedFileName = "";
		String oldFileName = "";
		String uploadedFullFileName = "";
		File oldFile = null;
		String oldKeys = null;
		
		byte[] bytes = new byte[BUFSIZE];
		byte[] BOM_UTF8 = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
		byte[] BOM_UTF16BE = {(byte) 0xFE, (byte) 0xFF};
		byte[] BOM_UTF16LE = {(byte) 0xFF, (byte) 0xFE};
		
		UploadedFileInfo uploadInfo = new UploadedFileInfo();

		List<ResourceEntry> invalidCharMessages = new ArrayList<ResourceEntry>();
		String fileEncoding = null;
		boolean isCsvFile = true;
		int nthLine = 0;
		int invalidCharMessageCount;
		
		try {
			// Number of invalid-character messages to keep; an unreadable property means 1, and a
			// value below 1 means report all.
			invalidCharMessageCount = Integer.parseInt(getRulesService().
					getProperty("lookup_list_invalid_character_messages"));
		} catch (Exception e) {
			invalidCharMessageCount = 1; //default; a value below 1 means report all messages
		}
		
		try {
			inStream =  httpRequest.getInputStream();
			int count = inStream.readLine(bytes, 0, BUFSIZE);
			if (log.isDebugEnabled()) echoLine(count, "Init", bytes);
			
			// The boundary is the first line minus its CR LF, so "--abc" followed by CR LF, read
			// as 7 bytes, gives the 5-byte "--abc". Later lines are compared on their first 5
			// bytes, so the closing "--abc--" matches as well.
			int nByteBoundary = count - 2; // -2 to ignore the new line characters
			byte[] boundary = new byte[nByteBoundary];
			System.arraycopy(bytes, 0, boundary, 0, nByteBoundary);
			
			byte[] contentDisposition = "Content-Disposition: form-data; name=\"fileToUpload\"".getBytes("UTF-8");
			
			while (count != -1) {
			
				// A line shorter than the header text yields a shorter copy, which can never equal
				// it.
				boolean isContentDisposition = Arrays.equals(contentDisposition, 
					Arrays.copyOfRange(bytes, 0, Math.min(count, contentDisposition.length)));
	            
				if (isContentDisposition) {
	            	String s = new String(bytes, 0, count - 2);
	            	int pos = s.indexOf("filename=\"");
	            	if (pos != -1) {
	            		// pos + 10 skips the text filename=" and the final character dropped is
	            		// the closing quote. Only the part after the last backslash is kept, so
	            		// filename="C:\dir\a.csv" gives a.csv.
	            		String filepath = s.substring(pos + 10, s.length() - 1);
	            		pos = filepath.lastIndexOf("\\");
	            		clientSideFilename = pos != -1 ? filepath.substring(pos + 1) : filepath;
	            	}
	            	clientSideFilename = clientSideFilename == null ? "" : clientSideFilename.trim();
	            	
	            	//
	            	//	Validate the name of the file being uploaded
	            	//
	            	if ( ! LookupListImpl.isSupportedContentSource(clientSideFilename) ) {
	            		throw new BadLookupListContentsFileNameException(clientSideFilename);
	            	}
	            	oldFileName = getLookupListLocationWeb() + clientSideFilename;
	            	PathValidator pathValidator = new PathValidator();
	        		if( pathValidator.isInBlackList(oldFileName) ) {
	        			throw new BadLookupListContentsFileNameException(clientSideFilename);
	        		}
	        		
	        		// Only a name already used by an ACTIVE list is refused here, with that list
	        		// placed in the exception; names of inactive lists may be uploaded again.
	        		if ( ! okToReplace ) {
		            	List<String> inuseList = _dao.getAll("getLookupListContentFiles", 
		            		null, String.class);
		            	if ( inuseList.contains(clientSideFilename) ) {
		            		Map params = new HashMap();
		            		if ( LookupListImpl.isContentSasDataset(clientSideFilename) ) {
		        				params.put("indsWithExtension", addSasExtension(clientSideFilename).toUpperCase());
		        				params.put("indsWithoutExtension", removeExtension(clientSideFilename).toUpperCase());
		        			} else {
		        				params.put("inds", clientSideFilename.toUpperCase());
		        			}
		        			params.put("state", "ACTIVE");
		        			List definitions = (List) _dao.getAll("getLookupListDefinitions", params, LookupList.class);
		        			if ( definitions != null && definitions.size() > 0 ) {
		        				throw new DuplicateLookupListInputDatasetException((LookupList)definitions.get(0));
		        			}
		            	}
	        		}
	            	
	            	isCsvFile = LookupListImpl.isContentCsv(clientSideFilename);
	            	String[] parts = clientSideFilename.split("\\.");
	            	// The temp name keeps the client's last extension, for example
	            	// upload_temp_<millis>.csv.
	            	uploadedFileName = "upload_temp_" + System.currentTimeMillis() + "." +  parts[parts.length-1];
	            	uploadedFullFileName = getLookupListLocationWeb() + uploadedFileName;
	            	if (log.isDebugEnabled()) log.info(getMethodName() + ": " + "Uploading " 
	                    			+ clientSideFilename + " to " + uploadedFullFileName);
		            
		            //
		            //	Skip over the two lines that follow this Content-Disposition line
		            //   (the Content-Type line and the blank line).
		            // 
		            for (int ii=0; ii < 2; ii++) {
		            	// The two lines after the header are the part's Content-Type line and the
		            	// empty separator line; they are read and thrown away.
		            	count = inStream.readLine(bytes, 0, BUFSIZE);
		            	if (log.isDebugEnabled()) echoLine(count, "Skip", bytes);
		            }
		            
		            //
		            // The first line of 'real' data will be processed in the next loop iteration.
		            // Lines are written two lines behind the read, so the last line can be checked before writing.
		            // 
	            	byte[] bytesAgo1 = new byte[BUFSIZE];
	            	// backup of bytesAgo1
	            	byte[] bytesAgo2 = new byte[BUFSIZE];
	            	int ago1Count = 0;
	            	int ago2Count = 0;
	            	// count is reset so the copy loop starts; on the first pass nthLine is 0 and
	            	// nothing is written.
	            	count = 0;
	            	writer = new BufferedOutputStream(new FileOutputStream(uploadedFullFileName));
	            	// The target charset for CSV re-encoding comes from the
	            	// midtier_encoding_charset_name_for_java property.
	            	String workspaceServerCharset = getRulesService().getProperty("midtier_encoding_charset_name_for_java");
	            	boolean isBoundaryData = false;
	            	//
	            	//  Read until the boundary line that follows the uploaded file.
	            	//
	            	while (count != -1 && !isBoundaryData) {
	            		
            			// Each pass re-encodes (for CSV) and writes the line read two passes
            			// earlier, then shifts bytesAgo1 into bytesAgo2 and the current line into
            			// bytesAgo1. With lines L1 and L2 followed by boundary B, the loop ends
            			// holding L1 in bytesAgo2 and L2 in bytesAgo1, and both are written after
            			// the loop.
            			if ( nthLine > 0 ) {
            				if(isCsvFile) {
            					ago2Count = encodeCsvFile(bytesAgo2, ago2Count, fileEncoding, workspaceServerCharset,
										nthLine, invalidCharMessages, invalidCharMessageCount);
            					// When encoding errors are set to fail the upload, copying stops
            					// as soon as the configured number of messages is reached, and the
            					// exception is raised after the loop; with a count below 1 this
            					// early stop never happens.
            					if(Boolean.parseBoolean(getRulesService().
            						getProperty("lookup_list_fail_on_encoding_error")) &&
            						invalidCharMessageCount > 0 
        							&& invalidCharMessages.size() >= invalidCharMessageCount) {
            						//throw exception later, just stop here bfr writing output
            						break;
            					}
            				}
	            			writer.write(bytesAgo2, 0, ago2Count);
	            			System.arraycopy(bytesAgo1, 0, bytesAgo2, 0, ago1Count);
	            			System.arraycopy(bytes, 0, bytesAgo1, 0, count);
	            			ago2Count = ago1Count;
	            			ago1Count = count;
	            		}
            			
	            		count = inStream.readLine(bytes, 0, BUFSIZE);
						isBoundaryData = Arrays.equals(boundary, Arrays.copyOfRange(bytes, 0, Math.min(count, nByteBoundary)));
						
						// The encoding is decided from the first content line only. A UTF-8,
						// UTF-16BE or UTF-16LE byte order mark is stripped and names the encoding;
						// without one, the position of the newline decides.
						if(isCsvFile && nthLine == 0) {
							if(count >= BOM_UTF8.length && 
								bytes[0] == BOM_UTF8[0] && bytes[1] == BOM_UTF8[1] && bytes[2] == BOM_UTF8[2]) {
								//skip the BOM in utf-8
								System.arraycopy(bytes, BOM_UTF8.length, bytes, 0, count-BOM_UTF8.length);
								count -= BOM_UTF8.length;
								fileEncoding = "UTF-8";
							}
							else if(count >= BOM_UTF16BE.length &&
									bytes[0] == BOM_UTF16BE[0] && bytes[1] == BOM_UTF16BE[1]) {
								//skip the BOM in utf-16be
								System.arraycopy(bytes, BOM_UTF16BE.length, bytes, 0, count-BOM_UTF16BE.length);
								count -= BOM_UTF16BE.length;
								fileEncoding = "UTF-16BE";
							}
							else if(count >= BOM_UTF16LE.length &&
									bytes[0] == BOM_UTF16LE[0] && bytes[1] == BOM_UTF16LE[1]) {
								//skip the BOM in utf-16le
								System.arraycopy(bytes, BOM_UTF16LE.length, bytes, 0, count-BOM_UTF16LE.length);
								count -= BOM_UTF16LE.length;
								fileEncoding = "UTF-16LE";
							}
							else {
								
								//guess the file encoding for utf-16le and utf-16be based on the position
								//of the first '\n' in the buffer
								for(int ii = 0; ii < bytes.length; ii ++) {
									// UTF-16LE writes a newline as 0x0A 0x00 after ASCII
									// characters whose second byte is 0x00, so 0x0A at an even
									// index after 0x00 means UTF-16LE. UTF-16BE writes 0x00 0x0A,
									// putting 0x0A at an odd index after 0x00. Anything else falls
									// back to the default_client_file_encoding property and then
									// to windows-1252.
									if(bytes[ii] == '\n') {
										if(ii%2 == 0) {
											if(ii-1 > 0 && bytes[ii-1] == 0x00) {
												fileEncoding = "UTF-16LE";
											}
										}
										else if(ii-1 > 0 && bytes[ii-1] == 0x00) {
											fileEncoding = "UTF-16BE";
										}
										
										//if still not detected, try user specified encoding
										if(fileEncoding == null) {
											fileEncoding = _configurationService.
												getSystemPropertyValue("default_client_file_encoding");
											if(fileEncoding == null || StringUtil.isEmpty(fileEncoding)) {
												//nothing specified, use default
												fileEncoding = "windows-1252";
											}
										}
										break;										
									}
								}
							}
						} 
						
						// readLine stops right after the 0x0A byte, but in UTF-16LE that byte is
						// followed by its 0x00 half. One more byte is read so each line holds
						// whole characters.
						if(isCsvFile && fileEncoding.compareTo("UTF-16LE") == 0) {
							//an odd byte count splits a utf-16le character
							if(count % 2 == 1) {
								//read one more byte
								inStream.readLine(bytes, count, 1);
								count ++;
							}
						}
						
						// nthLine counts the lines read, the first content line included, and
						// supplies the row numbers in encoding messages.
						nthLine ++;
					}
	            	
	            	// The two held lines are re-encoded here because the loop ended before writing
	            	// them; bytesAgo1 holds the later line, hence nthLine + 1.
	            	if(isCsvFile) {
	            		ago2Count = encodeCsvFile(bytesAgo2, ago2Count, fileEncoding, workspaceServerCharset,
								nthLine, invalidCharMessages, invalidCharMessageCount);
            			ago1Count = encodeCsvFile(bytesAgo1, ago1Count, fileEncoding, workspaceServerCharset,
            					nthLine+1, invalidCharMessages, invalidCharMessageCount);
            		}
	            	writer.write(bytesAgo2, 0, ago2Count);
	            	
	            	//
	            	//	Don't write the last line if it contains only carriage returns and new lines.
	            	//
		            byte[] byteLastRow = new byte[ago1Count];
		            int emptyCounter = 0;
		            System.arraycopy(bytesAgo1, 0, byteLastRow, 0, ago1Count);
		            for (int i = 0; i < byteLastRow.length; i++) {	            		
		            	if (byteLastRow[i] == 10 || byteLastRow[i] == 13) {
		            		emptyCounter++;
		            	}
		            }
	            	
		            if(emptyCounter < byteLastRow.length) {
		            	writer.write(bytesAgo1, 0, ago1Count);
		            }
		            
	            	if (log.isDebugEnabled()) echoLine(ago1Count, "Last", bytesAgo1);
	            	
	            	// With lookup_list_fail_on_encoding_error true, any collected message deletes
	            	// the temp file and raises LookupListCharsetEncodingException. The exception
	            	// carries at most invalidCharMessageCount messages, or all of them when the
	            	// count is below 1.
	            	if(Boolean.parseBoolean(getRulesService().
	            			getProperty("lookup_list_fail_on_encoding_error")) &&
	            			!invalidCharMessages.isEmpty()) {
	            		//there are encoding errors while converting to workspace server encoding
	            		ResourceBundleUtil rbu = new ResourceBundleUtil();
	            		if(invalidCharMessageCount < 1) { 
	            			//a value below 1 reports all error messages
	            			invalidCharMessageCount = invalidCharMessages.size();
	            		}
						List<String> retStrings = new ArrayList<String>();
	            		for (int i = 0; i < invalidCharMessages.size() && i < invalidCharMessageCount; i++) {
	            			retStrings.add(rbu.getString(invalidCharMessages.get(i)));
	            		}
	            		
	            		if ( writer != null ) {
	    					writer.close();
	    				}
	            		File newFile = new File(uploadedFullFileName);
	            		newFile.delete();

	            		//we shouldn't continue to next call as update sor stmts, etc
	            		throw new LookupListCharsetEncodingException(retStrings, clientSideFilename, workspaceServerCharset);
	            	}
		            
		            // Only the first fileToUpload part is read, and the rest of the body is left
		            // unread.
		            break;
	            }
				count = inStream.readLine(bytes, 0, BUFSIZE);
			}
			// At this point, we have an upload file. Save it so we can process it on another request.
			uploadInfo.setFileName(uploadedFullFileName);
			uploadInfo.setInds(uploadedFileName);
			uploadInfo.setInPath(clientSideFilename);

			// Without the fail property, invalid characters do not stop the upload; the messages,
			// headed by one naming the workspace charset, are returned with the file info.
			if(!invalidCharMessages.isEmpty()) {
				//there are encoding errors
				ResourceBundleUtil rbu = new ResourceBundleUtil();
				if(invalidCharMessageCount < 1) { 
					//a value below 1 reports all error messages
					invalidCharMessageCount = invalidCharMessages.size();
				}
				List<String> retStrings = new ArrayList<String>();
				retStrings.add(rbu.getString(new ResourceEntry("rules.ruleAction.ruleService.followingCharactersNotSupportedWarning.fmt.txt",
        				new String[]{getRulesService().getProperty("midtier_encoding_charset_name_for_java")})));
				for (int i = 0; i < invalidCharMessages.size() && i < invalidCharMessageCount; i++) {
            		retStrings.add(rbu.getString(invalidCharMessages.get(i)));
            	}
				uploadInfo.setInvalidCharMessages(retStrings);
			}
			
		} catch (IOException ioe) {
			// An I/O failure removes the partly written temp file before it is rethrown as a
			// ServiceException.
			ioe.printStackTrace();
			File newFile = new File(uploadedFullFileName);
			newFile.delete();
			
			throw new ServiceException(ioe);
		}
		finally {			
			try {
				if ( writer != null ) {
					writer.close();
				}
	        } catch (Throwable th) {
	        	log.error("Error closing loaded lookup list contents file " + uploadedFullFileName 
	        		+ " from " + oldFileName  + ": " + StringUtils.getPartialStackTrace(th, 999));
	        }
	        try {
				if ( inStream != null ) {
					inStream.close();
				}
	        } catch (Throwable th) {
	        	log.error("Error closing lookup list input to load " + oldFileName  + ": " 
	        		+ StringUtils.getPartialStackTrace(th, 999));
	        }
		}

		return uploadInfo;
	}
	
	// Re-encodes one line in place from fileEncoding to the workspace charset and returns its new
	// byte count. Characters the workspace charset cannot hold come back different after the round
	// trip, and each differing position adds a message with the character, row nthLine - 2 and a
	// 1-based column, while the message limit allows. For example, "café" sent to US-ASCII becomes
	// "caf?", giving a message for é at column 4.
	private int encodeCsvFile(byte[] bytes, int count, 
			String fileEncoding, String workspaceServerCharset,
			int nthLine, List<ResourceEntry> invalidCharMessages, int invalidCharMessageCount
			) 
	throws UnsupportedEncodingException {
		String infileString = new String(Arrays.copyOfRange(bytes, 0, count), fileEncoding);
		byte[] workspaceServerBytes = infileString.getBytes(workspaceServerCharset);
		count = workspaceServerBytes.length;
		System.arraycopy(workspaceServerBytes, 0, bytes, 0, count);
		
		String workpaceServerString = new String(Arrays.copyOfRange(bytes, 0, count), workspaceServerCharset);
		if(!infileString.equals(workpaceServerString) &&
				(invalidCharMessageCount == 0 || invalidCharMessages.size() < invalidCharMessageCount)) {
			for(int i = 0; i < infileString.length(); i ++) {
				if(!infileString.substring(i, i+1).equals(workpaceServerString.substring(i, i+1))) {
					String invalidChar = infileString.substring(i, i+1);
					Integer row = (nthLine-2); //-2 because we skipped first 2 lines
					Integer col = i+1;
					invalidCharMessages.add(
						new ResourceEntry("rules.ruleAction.ruleService.invalidCharacter.fmt.txt",
						new String[] {invalidChar, 
							row.toString(), 
							col.toString()}));
				}
			}
		}
	
		return count;
	}
	
	
	// Replaces the contents of an existing list, and the upload may reuse a name already in use.
	// File system lists must receive the file name they already use, and every stored column must
	// appear in the upload with the same type. ANALYST lists may omit data columns, and CSV
	// uploads may give a timestamp column any type. The new contents then go into the content
	// table, are encrypted over the old data set, or replace the old CSV file; after that the
	// definition is updated, the list marked changed and the file copied to the loader location.
	@Override
	public UploadedFileInfo loadExistingLookupListContents(HttpServletRequest httpRequest, LookupList listInfo) 
		throws ServiceException, BadLookupListContentsFileNameException,
			LookupListFieldListTooLongException, LookupListMismatchException, 
			LookupListUploadFailedException, DuplicateLookupListInputDatasetException, LookupListCharsetEncodingException 
	{
		if (log.isDebugEnabled()) log.info(getMethodName() + " " + httpRequest);
		
		UploadedFileInfo uploadedFileInfo = uploadLookupListContentsFile(httpRequest, true);
		
		//
		//	Compare the uploaded .csv file with the existing content fields and types. 
		//	Compare the uploaded dataset with the existing content fields and types. 
		//
		if ( listInfo.getStorageType() == LookupList.LookupListStorageType.FILESYSTEM
			&& ! listInfo.getInds().equals(uploadedFileInfo.getInPath()) ) {
			// Delete the uploaded file.
			File newFile = new File(uploadedFileInfo.getFileName());
			newFile.delete();			
			
			LookupListMismatchException ex = new LookupListMismatchException();
			StringBuffer message = new StringBuffer();
			ex.setMismatchType(LookupListMismatchException.LookupListMismatchType.MISMATCH_FILENAME);
			ex.setFoundFilename(uploadedFileInfo.getInPath());
			ex.setExpectedFilename(listInfo.getInds());
			throw ex;
		}
		
		List<LookupListColumn> foundColumns = getLookupListColumnsFromFile(uploadedFileInfo.getInds());
		// These are the current columns in DB.
		List<LookupListColumn> expectedColumns = listInfo.getColumns();
		
		if (log.isDebugEnabled()) log.info(getMethodName() + ": expectedColumns=" + expectedColumns 
			+ " foundColumns=" + foundColumns);
		
		//
		//	Compare the column names and types between the uploaded file and the existing set of column names and types.
		//	They must match if the file being uploaded asserts to be the same file.
		//
		boolean isDataSet = LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds());
		for (int jj = 0; jj < expectedColumns.size(); jj++) {
			LookupListColumn expectedColumn = expectedColumns.get(jj);
			LookupListColumn foundColumn = null;
			
			//
			// Make sure the expected column was found in the newly uploaded dataset.
			//
			for (int ii = 0; ii < foundColumns.size(); ii++) {
				LookupListColumn c = foundColumns.get(ii);
				// Names match ignoring case. CSV columns carry no size, so the stored size is
				// copied onto the found column. For data sets on ANALYST lists, a string column
				// wider than the stored one is refused, such as ACCT stored as 8 bytes but
				// uploaded as 12.
				if (expectedColumn.getName().compareToIgnoreCase(c.getName()) == 0) {
					// Use the field size that is currently in the database for comparison.
					foundColumn = c;
					if ( ! isDataSet ) {
						foundColumn.setByteSize(expectedColumn.getByteSize());
					} else if ( listInfo.getType() == LookupList.LookupListType.ANALYST 
						&& expectedColumn.isString() && foundColumn.getByteSize() > expectedColumn.getByteSize() ) {
						File newFile = new File(uploadedFileInfo.getFileName());
						newFile.delete();
						throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.uploadLookupListFailedDueToColumnLengthTooLarge.fmt.txt", 
							new String[] {foundColumn.getName(), new Integer(expectedColumn.getByteSize()).toString(), new Integer(foundColumn.getByteSize()).toString()}));
					}
						
					break;
				}
			}
			// Every rejection deletes the temp upload first, so no upload_temp_ file is left
			// behind.
			if (foundColumn == null) {
				if ( !(expectedColumn.isData() && listInfo.getType() == LookupList.LookupListType.ANALYST)) {
					File newFile = new File(uploadedFileInfo.getFileName());
					newFile.delete();		
					
					LookupListMismatchException ex = new LookupListMismatchException();
					StringBuffer message = new StringBuffer();
					ex.setMismatchType(LookupListMismatchException.LookupListMismatchType.MISMATCH_COLUMN_NAME);
					ex.setExpectedColumn(expectedColumn);
					ex.setFoundColumns(foundColumns);
					ex.setFoundFilename(uploadedFileInfo.getInPath());					
					throw ex;
				}
			} else {
				// Make sure the fields and the uploaded dataset found the same data type.
				if ( foundColumn.getDataType() != expectedColumn.getDataType() 
					&& (isDataSet || foundColumn.getName().compareToIgnoreCase("timestamp") != 0 )) {
					// Types must match; CSV columns are always CHARACTER, so for CSV uploads a
					// type difference on a column named timestamp is allowed.
					File newFile = new File(uploadedFileInfo.getFileName());
					newFile.delete();
					
					LookupListMismatchException ex = new LookupListMismatchException();
					StringBuffer message = new StringBuffer();
					ex.setMismatchType(LookupListMismatchException.LookupListMismatchType.MISMATCH_COLUMN_DATATYPE);
					ex.setExpectedColumn(expectedColumn);
					ex.setFoundColumn(foundColumn);
					ex.setFoundFilename(uploadedFileInfo.getInPath());
					throw ex;
				}			
			}
		}

		//
		//	Move the new file over the old one. 
		//	
		File uploadedFile = new File(uploadedFileInfo.getFileName());
		
		// The temp data set is deleted in finally whether the SOR load or the encryption succeeds.
		if ( isDataSet ) {
			//
			// Load the dataset into the SOR, or encrypt it over the old one.
			//
			try {
				if ( listInfo.getStorageType() == LookupList.LookupListStorageType.SOR ) {
					updateSOR(httpRequest, listInfo, foundColumns, uploadedFileInfo);
				} else {
					encryptSasDataset(uploadedFileInfo, listInfo.getInds());
				}
			} finally {
				// Delete the uploaded file.
				uploadedFile.delete();
			}
		} else if ( listInfo.getStorageType() == LookupList.LookupListStorageType.SOR ) {
			try {
				updateSOR(httpRequest, listInfo, foundColumns, uploadedFileInfo);
			} finally {
				// Delete the uploaded file.
				uploadedFile.delete();
			}
		} else {
			// For file system CSV lists the old file is deleted and the temp renamed to the stored
			// name.
			String oldFileName = getLookupListLocationWeb() + listInfo.getInds();
			
			File oldFile = new File(oldFileName);
			if (oldFile.delete()) {	
				if (log.isDebugEnabled()) log.info(getMethodName() + ": " + oldFileName 
					+ " " + oldFile + " deleted"); 
			} else if (log.isDebugEnabled()){
				log.info(getMethodName() + ": " + oldFileName 
					+ " " + oldFile + " was not deleted and exists=" + oldFile.exists()); 
			}
			if (!uploadedFile.renameTo(oldFile)) {
				throw new ServiceException("Unable to rename " + uploadedFileInfo.getFileName() + " to " + oldFileName);
			}
			if (log.isDebugEnabled()) log.info(getMethodName() + ": "
				 + "Renamed " + uploadedFileInfo.getFileName() + " to " + oldFileName);		
		}
		

		//
		//  Update the lookup list definition.
		//
		try {
			// Failures updating the definition are only logged, so the new contents stay in place
			// and the steps below still run.
			updateLookupListDefinition(listInfo);
		} catch (OptimisticLockException | LookupListDescTooLongException | LookupListDefinitionException e) {
			log.info(getMethodName() + ": Failed updating lookup list definition: " + listInfo.getName());
			log.info(e.getLocalizedMessage());
		} catch (BadLookupListContentsFileNameException | DuplicateLookupListInputDatasetException | BadLookupListContentsFieldNameException | BadLookupListNameException | LookupListFieldListTooLongException | DuplicateLookupListNameException | ServiceException e1) {
			log.info(getMethodName() + ": Failed updating lookup list definition: " + listInfo.getName());
			log.info(e1.getLocalizedMessage());
		}
		
		//
		//	Mark the list contents as changed.
		//
		Map params = new HashMap();
		// Marks the list's contents as changed in the database for both the file and SOR paths.
		params.put("id", listInfo.getId());
		_dao.update("contentChanged", params);
		
		//
		//	Copy the contents file to the loader location.
		//
		try {
			// The stored contents name is copied rather than the client name; for file system
			// lists the two were checked to be equal.
			runLookupListScript("put", listInfo.getInds(), LookupListImpl.isContentSasDataset(listInfo.getInds()));
		}
		catch (LookupListUploadFailedException ufx) {
			
			log.info(getMethodName() + ": Failed upload attempt: " + uploadedFile + " " + ufx.getMessage());
			throw ufx;
		}
		
		if (log.isDebugEnabled()) log.info(getMethodName() + ": " + listInfo.getInds());
		return uploadedFileInfo;
	}
	
	
	// Loads uploaded contents into the content table for a SOR list. CSV uploads go through
	// addLookupListContentFromCsv when the uploadViaJava property is true. Otherwise generated
	// statements read the file, computing each row's hash and packed string in WORK.additions,
	// aborting on a repeated key, and then delete the list's existing rows and append the new
	// ones; CSV data passes through WORK.uploadedCSV first. A failed run is mapped to a
	// truncation, duplicate or general upload message by scanning its log.
	private void updateSOR(HttpServletRequest httpRequest, LookupList listInfo, List<LookupListColumn> foundColumns, UploadedFileInfo uploadedFileInfo) 
		throws ServiceException, LookupListUploadFailedException 
	{		
		// Use the RuleTest interface to SAS to load the SOR.
		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
	
		// Generate and submit SAS statements
		SasBuffer sasStmts = new SasBuffer();
		
		int expectedRecordLength = 0;
		
		if(LookupListImpl.isContentCsv(uploadedFileInfo.getInds())) {
			boolean loadviaJava = getRulesService().getBooleanProperty("uploadViaJava");
	    	if(loadviaJava) {	    	
		    	Long startTime = new Date().getTime();
	            addLookupListContentFromCsv(listInfo, uploadedFileInfo.getInds());
	            Long endTime = new Date().getTime();
	            Long duration = endTime - startTime;
	            log.info("upload complete. time = " + duration);
	            return;
	    	}
		}
		
		Long startTime = new Date().getTime();
		// This pattern gives the date-time literal used with the 'dt suffix in the generated code,
		// both for create_timestamp and for missing timestamps.
		SimpleDateFormat sasDatetimeFormat = new SimpleDateFormat("ddMMMyyyy HH:mm:ss.SS");
		String createTimestampStr = sasDatetimeFormat.format(new Date());
		
		String setStatement;  
		if ( LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds()) ) {
			setStatement = "   Set UPLOAD." + removeExtension(uploadedFileInfo.getInds());
		} else {
			for (Iterator<LookupListColumn> iCol = foundColumns.iterator(); iCol.hasNext();) {
				LookupListColumn column = iCol.next();
				// expectedRecordLength is the sum of the uploaded columns' sizes, and only CSV
				// lines longer than it are checked for truncation; with sizes 8 and 4, a line of
				// 13 characters or more is scanned.
				expectedRecordLength += column.getByteSize();
	    	}
			sasStmts.appendSasStmt(new String[]{"data WORK.uploadedCSV"});
			sasStmts.appendSasStmt(new String[]{"%let _EFIERR_ = 0; /* set the ERROR detection macro variable */"});
			sasStmts.appendLineEnd(new String[]{"infile '" + getLookupListLocationSas() + uploadedFileInfo.getInds() + "'"});
			// The CSV is read with the SAS-side charset name, after the upload has already
			// re-encoded it to the Java-side workspace charset.
			String workspaceServerCharset = getRulesService().getProperty("midtier_encoding_charset_name_for_sas");
			sasStmts.appendSasStmt(new String[]{"delimiter = ',' MISSOVER DSD lrecl=32767 firstobs=2 encoding='" 
					+ workspaceServerCharset + "'"});
			 
			for (Iterator<LookupListColumn> iCol = foundColumns.iterator(); iCol.hasNext();) {
				LookupListColumn column = iCol.next();
							
				if ("timestamp".equalsIgnoreCase(column.getName())) { // for timestamp
					sasStmts.appendSasStmt(new String[]{"informat timestamp E8601DZ20."});
				} else {
					// A zero size becomes width 1 so the informat stays valid.
					int size = column.getByteSize() == 0 ? 1 : column.getByteSize();
					sasStmts.appendSasStmt(new String[]{"informat " + column.getName() + "$" + size + "."});
				}
			}
	
			sasStmts.appendLineEnd(new String[]{"input"});
			for (Iterator<LookupListColumn> iCol = foundColumns.iterator(); iCol.hasNext();) {
				LookupListColumn column = iCol.next();
				sasStmts.appendLineEnd(new String[]{column.getName() + "$"});
			}
			sasStmts.appendSasStmt(new String[]{""});
			sasStmts.appendSasStmt(new String[]{"if _ERROR_ then call symputx('_EFIERR_',1);"});
			// Truncation checks are generated for ANALYST lists only.
			if ( listInfo.getType() == LookupList.LookupListType.ANALYST ) {
				sasStmts.appendSasStmt(new String[]{"Length value $" + (expectedRecordLength + 10)});
				sasStmts.appendSasStmt(new String[]{"if (length(_infile_) > " + expectedRecordLength + ") then do"});
				int count = 0;
				for (Iterator<LookupListColumn> iCol = foundColumns.iterator(); iCol.hasNext();) {
					count++;
					LookupListColumn column = iCol.next();
					
					// only string columns are checked for truncation
					if (column.isNumeric()) {
						continue;
					}
					
					// count is the 1-based position of the column in the line, counting numeric
					// columns too. A string value longer than its size logs "ERROR: DATA TRUNCATED
					// row,column,length", such as "5,2,6", and cancels the run; updateSOR parses
					// that line below.
					sasStmts.appendSasStmt(new String[]{"value =trim(scan(_infile_," + count + ", ','))"});
					sasStmts.appendSasStmt(new String[]{"len = length(value)"});
					sasStmts.appendSasStmt(new String[]{"if len > " + column.getByteSize() + " then do"});
					sasStmts.appendSasStmt(new String[]{"   error 'ERROR: DATA TRUNCATED ' _n_ '," + count +",' len"});
					sasStmts.appendSasStmt(new String[]{"   abort cancel"});
					sasStmts.appendSasStmt(new String[]{"end"});			
				}
				sasStmts.appendSasStmt(new String[]{"end"});			
			}
			
			sasStmts.appendSasStmt(new String[]{"run"});
			setStatement = "   Set WORK.uploadedCSV";
		}
		// The UPLOAD libref points at the SAS location where uploaded data sets were saved.
		sasStmts.appendSasStmt(new String[]{"libname UPLOAD  \"" + getLookupListLocationSas() + "\""});
		sasStmts.appendSasStmt(new String[]{"data WORK.additions"});		
		sasStmts.appendSasStmt(new String[]{"   Keep hotlist_id rowhash string_list_data create_user create_timestamp"});
		
		// Lengths are declared before the set statement so these column sizes apply instead of the
		// input's.
		for (Iterator<LookupListColumn> iCol = listInfo.getColumns().iterator(); iCol.hasNext();) {	
			LookupListColumn column = iCol.next();
			sasStmts.appendSasStmt(new String[]{"   Length " + column.getName() + " "
				 + (column.isString() ? "$" + column.getByteSize() : "8" )});
		}
		
		sasStmts.appendSasStmt(new String[]{setStatement});
		
		sasStmts.appendSasStmt(new String[]{"   Length hotlist_id     8"});
		sasStmts.appendSasStmt(new String[]{"   Length rowhash       $24"});
		sasStmts.appendSasStmt(new String[]{"   Length string_list_data   $2500"});
		sasStmts.appendSasStmt(new String[]{"   Length create_user   $60"});
		sasStmts.appendSasStmt(new String[]{"   Format create_timestamp datetime25.6"});
		sasStmts.appendSasStmt(new String[]{"   Format timestamp datetime25.6"});
		sasStmts.appendSasStmt(new String[]{"   hotlist_id       = " + listInfo.getId()});
		sasStmts.appendSasStmt(new String[]{"   create_user      = '" + _authorizationManager.getUsername() + "'"});
		sasStmts.appendSasStmt(new String[]{"   create_timestamp = '" + createTimestampStr + "'dt"});
			
		// With key ACCT of 8, key NAME of 4 and data SCORE of 8, keys is 12 characters long, with
		// ACCT at 1 and NAME at 9, and string_list_data is 20.
		int keyLength = 0;								// number of bytes in key columns
		int colLength = 0;								// total number of bytes in all columns  
		
		for (Iterator<LookupListColumn> iCol = listInfo.getColumns().iterator(); iCol.hasNext();) {	
			LookupListColumn c = iCol.next();
			if ( c.isKey() ) {
				keyLength += c.getByteSize();
			}
			colLength += c.getByteSize();
		}
	
		
		sasStmts.appendSasStmt(new String[]{"   length keys $" + keyLength});
		sasStmts.appendSasStmt(new String[]{"   keys = repeat(' ', " + keyLength + ")"});
		
		int start = 1;
		for (Iterator<LookupListColumn> iCol = listInfo.getColumns().iterator(); iCol.hasNext();) {
			LookupListColumn column = iCol.next();
			if ( column.isKey() ) {
				sasStmts.appendSasStmt(new String[]{"   substr(keys, " + start + ", " + column.getByteSize() + ") = " + column.getName()});
				start += column.getByteSize();
			}
		}
		// The hash object is created on the first row only and keeps every row's key digest, so a
		// later row with the same keys fails keyhash.add, logs the duplicate prefix with its row
		// number and cancels the run.
		sasStmts.appendSasStmt(new String[]{"   Length md5 $16"});
		sasStmts.appendSasStmt(new String[]{"   if _N_ = 1 then do"});
		sasStmts.appendSasStmt(new String[]{"      declare hash keyhash"});
		sasStmts.appendSasStmt(new String[]{"      keyhash = _new_ hash()"});
		sasStmts.appendSasStmt(new String[]{"      keyhash.defineKey('md5')"});
		sasStmts.appendSasStmt(new String[]{"      keyhash.defineDone()"});
		sasStmts.appendSasStmt(new String[]{"   end"});
		// The MD5 of the space-padded keys, Base64-encoded into the 24-character rowhash, matches
		// getLookupListEntryDigest in Java, so entries added either way share one hash.
		sasStmts.appendSasStmt(new String[]{"   md5=MD5(keys)"});
		sasStmts.appendSasStmt(new String[]{"   rowhash=put(md5 , $base64x64.)"});
		if ( log.isDebugEnabled() ) {
			sasStmts.appendSasStmt(new String[]{"   put keys="});
			sasStmts.appendSasStmt(new String[]{"   put rowhash="});
		}
		sasStmts.appendSasStmt(new String[]{"   rc = keyhash.add()"});
		sasStmts.appendSasStmt(new String[]{"   if (rc NE 0) then do"});
		sasStmts.appendSasStmt(new String[]{"     error 'ERROR: DUPLICATE INSERT ' _n_"});
		sasStmts.appendSasStmt(new String[]{"     abort cancel"});
		sasStmts.appendSasStmt(new String[]{"   end"});
		sasStmts.appendSasStmt(new String[]{"   string_list_data = repeat(' ', " + colLength + ")"});
		// append adds no terminator, so the if and the following assignment form a single
		// statement: rows without a timestamp get the load time.
		sasStmts.append(new String[]{"   if (missing(timestamp)) then"});
		sasStmts.appendSasStmt(new String[]{"      timestamp = '" + createTimestampStr + "'dt"});
		
		start = 1;
		for (Iterator<LookupListColumn> iCol = listInfo.getColumns().iterator(); iCol.hasNext();) {
			LookupListColumn column = iCol.next();
			String leftside = "   substr(string_list_data, " + start 
				+ ", " + column.getByteSize() + ") = ";
			String rightside = "";
			// Each column uses, in order of precedence, its own SAS format with the byte size,
			// ieee8.0 for numerics, or the raw string value.
			if (! StringUtils.isEmpty(column.getSasFormat())) {
				rightside = "put(" + column.getName() + ", "
					+ column.getSasFormat() + column.getByteSize() + ".)";
			} else if ( column.isNumeric() ){
				rightside = "put(" + column.getName() + ", ieee8.0)";
			} else {
				rightside = column.getName();
			}
			sasStmts.appendSasStmt(new String[]{leftside + rightside});
			start += column.getByteSize();
		}
			
		sasStmts.appendSasStmt(new String[]{"run"});
		
		// Replace the content rows of this list
        sasStmts.appendSasStmt(new String[]{"libname SOR (WDB2)"});	
        // The list's existing rows are deleted and the new set appended, so a load replaces the
        // list's contents.
        sasStmts.appendSasStmt(new String[]{"proc sql; delete * from SOR.FCM_LOOKUP_LIST_CONTENTS where hotlist_id = "
        	+ listInfo.getId()});
        // DBMAX_TEXT=2500 matches the 2500-character length declared for string_list_data.
        sasStmts.appendSasStmt(new String[]{"proc append base=SOR.FCM_LOOKUP_LIST_CONTENTS(DBMAX_TEXT=2500) data=additions"});
        sasStmts.appendSasStmt(new String[]{"run"});
      
            
		sasServer.runStatements(sasStmts.toString());		
		Long endTime = new Date().getTime();
        Long duration = endTime - startTime;
        log.info("upload via SAS workspace server complete. time = " + duration);
        int errorCount = sasServer.getErrorCount();
		if ( errorCount > 0 ) {
			String msg = "Error uploading lookuplist content " + listInfo.getInds(); 
			log.warn(msg + ": " + sasServer.getErrorMessages());
			log.info("SAS LOG: \n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));

			String duplicateLine = null;
			String[] truncatedLine = null;
			// The first matching log line decides the message, and truncation lines are looked for
			// only in CSV uploads.
			for (Iterator<String> it = Arrays.asList(sasServer.getLogLines()).iterator(); it.hasNext();) {
				String logLine = it.next();
				if (LookupListImpl.isContentCsv(uploadedFileInfo.getInds())
					&& logLine.startsWith(ERROR_DATA_TRUNCATED)) {
					truncatedLine = logLine.substring(ERROR_DATA_TRUNCATED.length()).split(",");
					break;
				} else if (logLine.startsWith(ERROR_DUPLICATE_INSERT)) {
					duplicateLine = logLine.substring(ERROR_DUPLICATE_INSERT.length());
					break;
				}
			}
			if (truncatedLine != null) {
				// The log text after the prefix splits into row, column position and length. The
				// position picks the column from foundColumns, so "5,2,6" names the second
				// uploaded column and its size.
				Integer columnIndex = new Integer(truncatedLine[1]);
				int count = 1;
				for (Iterator<LookupListColumn> iCol = foundColumns.iterator(); iCol.hasNext();) {
					LookupListColumn column = iCol.next();
					if ( columnIndex.intValue() == count ) {
						throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.uploadLookupListFailedDueToTruncatedData.fmt.txt", 
							new String[] {truncatedLine[1], column.getName(), new Integer(column.getByteSize()).toString(), truncatedLine[2]}));
					}
					count++;
				}
			}
			if( duplicateLine != null ){
				throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.uploadLookupListFailedDueToDuplicates.fmt.txt", 
					new String[] {uploadedFileInfo.getInPath(), duplicateLine}));
			}
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.uploadLookupListFailed.fmt.txt", 
				new String[]{ uploadedFileInfo.getInPath() }));
		}

		int warningCount = sasServer.getWarningCount();
		if ( warningCount > 0 ) {
			log.info("Warnings issued uploading lookuplist content " + uploadedFileInfo.getInPath() + ": " 
					+ StringUtils.join(sasServer.getLogLines(), "\r\n"));
		}
	}
		
	
	
	// Stores each CSV row as an entry the same way addLookupListContent1 does, but without telling
	// the servers. Header names are upper-cased to match the upper-cased column names used for
	// lookup, and the list is marked changed before any rows are written.
	private void addLookupListContentFromCsv(LookupList lookupList, String inds) throws ServiceException {
	
		CsvReader reader = new CsvReader(getLookupListLocationWeb() + inds);
		// force the fieldNames to be upper case
		for ( int ii = 0; ii < reader.fieldNames.length; ii++ ) {
			reader.fieldNames[ii] = reader.fieldNames[ii].toUpperCase();
			
		}
		Map param = new HashMap();
		param.put("id", lookupList.getId());
		_dao.update("contentChanged", param);
		
		while (true) {
			Map<String, String> entry = reader.readRow();
			if (entry == null) { break; }
		
			Set<String> keys = entry.keySet();
			String [] startingKeys = keys.toArray(new String[0]);
			boolean timestampValueGiven = false;
			for(String key : startingKeys) {
				if(key.compareTo("TIMESTAMP") == 0) {
					timestampValueGiven = true;
				}
			}
			if ( ! timestampValueGiven ) {
				// The timestamp is given in UTC
				// The timestamp is given in ISO8601
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date now = new Date();
				String iso8601 = df.format(now);
				entry.put("TIMESTAMP", iso8601);
			}
			String digest = getLookupListEntryDigest(lookupList, entry);
		
			Map row = new HashMap();
			row.put("id", lookupList.getId());
			row.put("lastUpdateUser", getUser());
			
			
			int nChars = 0;
			for (Iterator<LookupListColumn> iCol = lookupList.getColumns().iterator(); iCol.hasNext();) {	
				LookupListColumn c = iCol.next();
				nChars += c.getByteSize();
			}
			
			char [] list_data = new char[nChars];
			Arrays.fill(list_data, ' ');
			int destPos = 0;
			
			for (Iterator<LookupListColumn> iCol = lookupList.getColumns().iterator(); iCol.hasNext();) {	
				LookupListColumn c = iCol.next();
				String ucase = c.getName().toUpperCase();

				String value = entry.get(ucase);
				
				if (value != null) {
					char[] valueChars = value.toCharArray();
					System.arraycopy(valueChars, 0, list_data, destPos, Math.min(valueChars.length, c.getByteSize()));
				}
				
				destPos += c.getByteSize();
			}
			row.put("listData", new String(list_data));
			row.put("rowHash", digest);
			
				
			Map parms = new HashMap();
			parms.put("id", lookupList.getId());
			parms.put("rowhash", digest);
			String exitingRowHash = _dao.get("checkIfEntryExists", parms, String.class);
			if ( exitingRowHash == null ) {
				try {
					// attempt to create the entry here
					_dao.create("updateLookupListContent_insert", row);
				} catch (DataAccessRuntimeException dare){			
					Throwable cause = dare.getCause();
					if (cause instanceof DuplicateKeyException) {
						log.debug("Insert failed due to duplicate key. Updating instead");
						_dao.update("updateLookupListContent", row);
					} else {
						throw dare;
					}
				}
			} else {
				_dao.update("updateLookupListContent", row);
			}

		}
	}
	
	
	// Returns one page of rows as maps from upper-case column name to value. SOR contents come
	// from the content table and are sliced by column byte sizes. File contents are loaded through
	// the statement server into WORK and read with a SQL query limited by firstobs and obs.
	@Override
	public List getLookupListContents (LookupList listInfo, int firstRow, int rowCount) 
		throws ServiceException, BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException 
	{		
		if (log.isDebugEnabled()) log.info("Entering getLookupListContents: listInfo=" + listInfo 
			+ " firstRowStr=" + firstRow + " rowCount=" + rowCount);
		
		String inds = listInfo.getInds();
		inds = inds == null ? "" : inds.trim();
		List<Map<String, String>> contents = new ArrayList<Map<String, String>>();
		
		//
		//	Read the list from the database.
		//
		if ( LookupListImpl.isContentSor(inds) ) {
			Map params = new HashMap();
			params.put("id", listInfo.getId());
			//
			//	Only fetch the requested page of rows.
			//
			if ( firstRow > 0 ) {
				// firstRow 0 sends no start and end 25 for a page of 25; firstRow 50 sends start
				// 50 and end 75.
				params.put("start", new Integer(firstRow));				// pass the first row to retrieve
			}
			params.put("end", new Integer(firstRow + rowCount));		// pass the last row to retrieve + 1
			
			List<String> rows = _dao.getAll("getListContent", params, String.class);
			for (Iterator iRow = rows.iterator(); iRow.hasNext();) {
				String string_list_data = (String) iRow.next();
				
				Integer startPos = 0;
				Map<String, String> row = new HashMap<String, String>();
				for (Iterator<LookupListColumn> iCol = listInfo.getColumns().iterator(); iCol.hasNext();) {
					LookupListColumn column = iCol.next();
					// Columns are sliced at running offsets of their byte sizes and trimmed, which
					// reverses the fixed-width packing.
					String strValue = string_list_data.substring(startPos, startPos + column.getByteSize()).trim();
					row.put(column.getName().toUpperCase(), strValue);
					startPos += column.getByteSize();
				}
				contents.add(row);
			}			
			return contents;
		} 
		
		//
		//	Read the web location lookup list contents file via iom. 
		//
		else {
			// firstobs starts at 1, so firstRow 1 with rowCount 25 reads observations 1 to 25.
			if ( firstRow < 1 ) { firstRow = 1; }
			Integer lastObs = firstRow + rowCount - 1;
			
			String name = listInfo.getName();
			
			List columns = new ArrayList();
			StringBuffer columnNames = new StringBuffer();
			for (Iterator<LookupListColumn> iCol = listInfo.getColumns().iterator(); iCol.hasNext();) {
				LookupListColumn column = iCol.next();
				if ( columnNames.length() > 0 ) {
					columnNames.append(",");
				}
				// Each name is written as a quoted name literal, such as "ACCT"n.
				columnNames.append("\"" + column.getName() + "\"n");
				columns.add(column.getName());
			}
			
			String memname = "";
			if ( LookupListImpl.isContentCsv(inds) ) {
				memname = "CSV_VIEW";
			} else if ( LookupListImpl.isContentSasDataset(inds) ) {
				memname = removeExtension(inds);
			} else {
				throw new BadLookupListContentsFileNameException(inds);
			}
			
			String readTableSql = "select " + columnNames + " from WORK." + memname + " (firstobs=? obs=?);";
			
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
			// The setup code creates the WORK member the query reads before the connection is
			// opened.
			sasServer.initServerForLookupListQuery(getLookupListSqlSetupCode(listInfo));
				
			Properties prop = new Properties();
			prop.setProperty("applyFormats", "true");
			Connection sqlConnection = sasServer.getSqlConnection(prop);			
			
			PreparedStatement pStatement = null;
			try {			
				pStatement = sqlConnection.prepareStatement(readTableSql);
				pStatement.setInt(1, firstRow);
				pStatement.setInt(2, lastObs);
				// Raising the field size limit to 32767 lets long character values come back in
				// full.
				pStatement.setMaxFieldSize(32767);
				ResultSet result = pStatement.executeQuery();
				
				contents = readResults(result);
				
			} catch (SQLException e) {
				throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", 
					new String[] { memname, readTableSql, e.getMessage()}), e);
			}
			finally{
				try{
					if (pStatement != null) pStatement.close();
					sqlConnection.close();
					sasServer.close();
				}catch (Throwable tbl) {
					log.error("Unable to close SQL connection to SAS via IOM server");
					tbl.printStackTrace();
				}
			}
		}
		if (log.isDebugEnabled()) log.info("Exiting getLookupListContents: contents.size=" + contents.size() + 
			" contents=" + contents);
		return contents;
	}

	
	
	
	/**
	 * @param result
	 * @return
	 * @throws SQLException
	 */
	ArrayList readResults(ResultSet result) throws SQLException {
		// Turns each result row into a map keyed by upper-case column name. Numeric types become
		// Double, or null for SQL NULL; character types lose trailing whitespace; anything else is
		// stored as returned.
		ArrayList contents = new ArrayList();
		
		ResultSetMetaData rsMeta = result.getMetaData();
		int columnCount = rsMeta.getColumnCount();
		if (log.isDebugEnabled()) log.info("Column count: " + columnCount);
		while (result.next()) {
			Map cols= new HashMap();
			for (int i = 1; i <= columnCount; ++i) {
				String columnName = rsMeta.getColumnName(i).toUpperCase();
				int type = rsMeta.getColumnType(i);
				switch (type) {
	                case java.sql.Types.BIGINT      : /* fall through */
	                case java.sql.Types.DECIMAL     : /* fall through */
	                case java.sql.Types.DOUBLE      : /* fall through */
	                case java.sql.Types.FLOAT       : /* fall through */
	                case java.sql.Types.INTEGER     : /* fall through */
	                case java.sql.Types.REAL        : /* fall through */
	                case java.sql.Types.SMALLINT    : /* fall through */
	                case java.sql.Types.TINYINT     : {
	                	double dbl = result.getDouble(i);
	                	cols.put(columnName, (result.wasNull() ? null : new Double(dbl)));
	                	break;
	                }
	                case java.sql.Types.CHAR        : /* fall through */
	                case java.sql.Types.CLOB        : /* fall through */
	                case java.sql.Types.VARCHAR     : {
	                	cols.put(columnName, result.getString(i).replaceAll("\\s*$", ""));
	                	break;
	                }
	                default: {
	                	cols.put(columnName, result.getObject(i));
	                }
	            }
	        }
	        contents.add(cols);
	    }
		return contents;
	}
	
	// Chooses the setup code by contents kind: the SOR view, the CSV view, or a WORK copy of an
	// encrypted data set.
	protected String getLookupListSqlSetupCode(LookupList listInfo) 
		throws BadLookupListContentsFieldNameException, ServiceException 
	{
		String lookupListInitialization = "";
			
		if ( LookupListImpl.isContentSor(listInfo.getInds()) ) {
			lookupListInitialization = getLookupList_SOR_StorageSqlSetupCode(listInfo);
		} else if ( LookupListImpl.isContentCsv(listInfo.getInds()) ) {
			lookupListInitialization = getLookupList_CSV_StorageSqlSetupCode(listInfo);
		} else {
			lookupListInitialization = getLookupList_DataSet_StorageSqlSetupCode( listInfo.getInds());
		}
		return lookupListInitialization;
	}
	
	// Copies the encrypted data set from a read-only library into WORK under the same member name,
	// opening it with the saslkupw read password, so later queries can use WORK.<member>.
	protected String getLookupList_DataSet_StorageSqlSetupCode(String inds) throws ServiceException {
		SasBuffer sb = new SasBuffer();
		String sasds = removeExtension(inds);
		sb.appendSasStmt(new String[]{"libname  LOOKLIB  \"" + getLookupListLocationSas() + "\" access=readonly"});
		sb.appendSasStmt(new String[]{"data WORK." + sasds});
		sb.appendSasStmt(new String[]{"   set LOOKLIB." + sasds + "(read=\"%superq(saslkupw)\")"});
		sb.appendSasStmt(new String[]{"run"});
		return sb.toString();
	}

	// Validates the column names, then returns a call to the UTL_Build_CSV_View macro that defines
	// the WORK.CSV_VIEW view over the .csv file.
	protected String getLookupList_CSV_StorageSqlSetupCode(LookupList listInfo) 
		throws ServiceException, BadLookupListContentsFieldNameException 
	{		
		String name = listInfo.getName();
		String inds = listInfo.getInds();
		
		List<LookupListColumn> colList = listInfo.getColumns();
		if (colList.isEmpty()) {
			throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.NO_COLUMNS);
		}
		
		List<String> columns = new ArrayList<String>();
		for (int ii = 0; ii < colList.size(); ii++) {
			LookupListColumn c = colList.get(ii);
			String colName = c.getName();
			columns.add(colName);
			
			int maxLen = LOOKUP_LIST_DATA_FIELD_NAME_MAX_LENGTH;
			if ( c.isKey() ) {
				maxLen = LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH;
			}
			if ( colName.length() > maxLen ) {
				throw new BadLookupListContentsFieldNameException(
					BadLookupListContentsFieldNameException.FieldNameExceptionType.MAX_LEN_EXCEEDED, 
					listInfo.getInds(), colName, maxLen, c.isKey());
			}
			// A name must match the field pattern, a letter followed by up to 31 word characters,
			// so names with spaces, hyphens or quotes are rejected.
			if ( ! LOOKUP_LIST_FIELD_NAME_PATTERN.matcher(colName).matches() || colName.indexOf("\"") > 0) {
				throw new BadLookupListContentsFieldNameException(
					BadLookupListContentsFieldNameException.FieldNameExceptionType.BAD_CHARS_IN_NAME, 
					listInfo.getInds(), colName, c.isKey());
			}
		}
		
		//
		//	Create code to read from a .csv file instead of a data set,
		//	using a view built by the UTL_Build_CSV_View macro.
		// 
		SasBuffer sb = new SasBuffer();
		sb.appendSasStmt(new String[]{"libname  LOOKLIB  \"" + getLookupListLocationSas() + "\" access=readonly"});
		sb.appendSasStmt(new String[]{"options mprint"});
		sb.appendLineEnd(new String[]{"%UTL_Build_CSV_View("});
		sb.appendLineEnd(new String[]{"  dir=%quote(" + getLookupListLocationSas() +"),"});
		sb.appendLineEnd(new String[]{"  inds=%quote(" + inds + "),"});
		sb.appendLineEnd(new String[]{"  name=%quote(" + name + "),"});
		sb.appendLineEnd(new String[]{"  out=WORK.CSV_VIEW / view=WORK.CSV_VIEW,"});
		sb.appendSasStmt(new String[]{"  cols=%quote(" + StringUtils.toString(columns) + "))"});
		return sb.toString();
	}
	
	
	// Counts rows by contents kind. For SOR, the id before the last dot is counted in the content
	// table. For CSV, it is lines minus one header, so a header plus 3 rows gives 3 and an empty
	// file gives -1. For a data set, count(*) runs on the WORK copy, and a SQL failure is logged
	// with 0 returned.
	@Override
	public int getLookupListContentsTotalRowCount (LookupList listInfo) throws ServiceException, BadLookupListContentsFileNameException {
		if (log.isDebugEnabled()) log.info("Entering getLookupListContentsRowCount: listInfo="+listInfo);
		String name = listInfo.getName();
		String inds = listInfo.getInds();
		inds = inds == null ? "" : inds.trim();
		
		int rowCount = 0;
		
		//
		//	Read the list from the database.
		//	
		if ( LookupListImpl.isContentSor(inds) ) {
			Map parms = new HashMap();
			int end = inds.lastIndexOf('.');
			Integer idStr = Integer.valueOf(inds.substring(0, end));
			parms.put("id", idStr);
			rowCount = _dao.get("lookupListContentCount", parms, Integer.class);
		} 
		
		//
		//	Read the .csv file as text to count the lines and deduct for the header. 
		//
		else if ( LookupListImpl.isContentCsv(inds) ) {
			BufferedReader reader = null;
			String fileName = getLookupListLocationWeb() + inds;
			try {
				reader = new BufferedReader(new FileReader(fileName));
				while(reader.readLine() != null) {
					rowCount++;
				}
			} catch (Throwable th) {
				String msg = "Exception attempting to count rows in csv file " + fileName + ": " + th;
				log.error(msg + StringUtils.getPartialStackTrace(th, 999));
				throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.countRowsInCsvFileFailed.fmt.txt",
					new String[] {fileName, th.getMessage()}),th);
			} finally {
				try {
					// The header decrement sits in finally, so it also runs after a read failure,
					// whose exception is thrown regardless.
					rowCount--;
					reader.close();
				} catch (Throwable e) { }
			}
		} 
		
		//
		//	Read the WORK table contents file via iom. 
		//
		else if ( LookupListImpl.isContentSasDataset(inds) ) {
			
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
			
			try {
				sasServer.initServerForLookupListQuery(getLookupList_DataSet_StorageSqlSetupCode(inds));
			} catch (ServiceException e) {
				throw new BadLookupListContentsFileNameException(inds);
			}
			
			String readTableSql = "select count(*) as row_count from WORk." + removeExtension(inds);
			
			Connection sqlConnection = sasServer.getSqlConnection(new Properties());			
			
			PreparedStatement pStatement = null;
			ResultSet result = null;
			try {			
				pStatement = sqlConnection.prepareStatement(readTableSql);
				result = pStatement.executeQuery();
				
				if ( result != null ) {
					ResultSetMetaData rsMetaData = result.getMetaData();
					result.next();
					rowCount = result.getInt(1);
				}
			} catch (SQLException sqe) {
				log.warn("Unable to read estimation table using: " + readTableSql + "\n" + StringUtils.getPartialStackTrace(sqe, 12));
			} finally{
				try{
					if (pStatement != null) pStatement.close();
					sqlConnection.close();
					sasServer.close();
				}catch (Throwable tbl) {
					log.error("Unable to close SQL connection to SAS via IOM server");
					tbl.printStackTrace();
				}
			}
		} else {
			throw new BadLookupListContentsFileNameException(inds);
		}
		
		if (log.isDebugEnabled()) log.info("Exiting getLookupListContentsRowCount: rowCount=" + rowCount);
		return rowCount;
	}
	
	
	
	// Lists the contents files in the web location that no definition uses, sorted by name. A
	// directory that cannot be listed gives an empty list.
	@Override
	public List getLookupListContentsFileList() 
		throws ServiceException 
	{
		if (log.isDebugEnabled()) log.info("Entering getLookupListContentsFileList:");
		
		List<String> excludeInuseList = _dao.getAll("getLookupListContentFiles", 
				null, String.class);
		
		FilenameFilter filter = new LookupListFilenameFilter(excludeInuseList);
		
		String lookupListLocation = getLookupListLocationWeb();
		File dir = new File(lookupListLocation);
		String[] fileListAry = dir.list(filter);
		List fileList = fileListAry == null ? new ArrayList() : Arrays.asList(dir.list(filter));
		Collections.sort(fileList);
		if (log.isDebugEnabled()) log.info(
			"Exiting getLookupListContentsFileList: files=" + StringUtils.toString(fileList));
		return fileList;
	}
	
	// Accepts .csv files and .sas7bdat files not starting with sor_, the prefix
	// deployLookupListContent uses. It rejects upload_temp files and names already used by a
	// definition, so a.csv passes while sor_7.sas7bdat and upload_temp_1.csv do not.
	private class LookupListFilenameFilter implements FilenameFilter {
		private List<String> excludeInuseFiles;
		
    	public LookupListFilenameFilter(List<String> excludeInuseFiles) {
			super();
			this.excludeInuseFiles = excludeInuseFiles;
		}


		@Override
		public boolean accept(File dir, String inds) {
        	
        	if ( inds.endsWith(".sas7bdat") ) {
        		if ( inds.startsWith("sor_") ) {
        			return false;
        		}
        	} else if ( ! inds.endsWith(".csv") ) {
        		return false;
        	}
        	if(inds.startsWith("upload_temp")) {
        		return false;
        	}
        	if ( excludeInuseFiles.contains(inds) ) {
        		return false;
        	}
        	return true;
        }
    };
    
    // Returns location of file from loader side
    @Override
	public synchronized String getLookupListLocationLoader () 
		throws ServiceException 
	{
		// Returns the loader-side directory: the loader_lookup_list_location_ose property plus "/"
		// and the system-of-record id, ending with a separator. Property "/ldr" and id "01" give
		// "/ldr/01/", cached under "loader_01ose".
		String engine = getNormalizedEngine("OSE");
		String morg = getRulesService().getSystemOfRecordID();
		String lookupListLocation = lookupListLocationCache.get("loader_" + morg + engine);
		
		if (lookupListLocation == null) {		 
			lookupListLocation = getRulesService().getProperty("loader_lookup_list_location_" + getNormalizedEngine(engine))
					+ "/" + morg;
			String lastChar = lookupListLocation.substring(lookupListLocation.length() - 1);
			if ("/\\".indexOf(lastChar) < 0) {
				lookupListLocation+="/";
			}
			lookupListLocationCache.put("loader_" + morg + engine, lookupListLocation);
		}
		return lookupListLocation;
	}
    
    // "ags" in any case maps to "age", and any other engine is lower-cased, so "OSE" gives "ose".
    private String getNormalizedEngine( String engine ) {
		if ( engine.equalsIgnoreCase("ags") ) {
			return "age";
		}
		return engine.toLowerCase();
	}
    
    // Returns location of file
    @Override
	public synchronized String getLookupListLocationWeb () 
		throws ServiceException 
	{
		// Returns the mid-tier directory for contents files: the webapp_lookup_list_location
		// property, a separator, "OSE", the system-of-record id and a trailing separator, with
		// slashes converted to FILESEP. "/data/lists" with id "01" on a "/" platform gives
		// "/data/lists/OSE/01/". The directory is created on first resolution and the result
		// cached.
		String engine = getNormalizedEngine("OSE");
		String morg = getRulesService().getSystemOfRecordID();
		String lookupListLocation = lookupListLocationCache.get("web_" + morg + engine);
				
		if (lookupListLocation == null) {
			lookupListLocation = getRulesService().getProperty("webapp_lookup_list_location");
			// A missing value, or one of two characters or fewer, is rejected with the
			// property_not_found message.
			if (lookupListLocation == null || lookupListLocation.length() <= 2) {
				throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS, 
					"property_not_found", "webapp_lookup_list_location"));
			}
		
			String lastChar = lookupListLocation.substring(lookupListLocation.length() - 1);
			if ("/\\".indexOf(lastChar) < 0) {
				lookupListLocation+=FILESEP;
			}
			lookupListLocation+=(engine.toUpperCase() + FILESEP + morg + FILESEP);
		
			// On windows file partitions, the regexes in replaceAll need an
			// extra level of regex quoting, so we use double '\' to indicate
			// a regex for a single '\'
			if (FILESEP.equals("\\")) {
				lookupListLocation = lookupListLocation.replaceAll("/", "\\\\");
			} else {
				lookupListLocation = lookupListLocation.replaceAll("\\\\", "/");
			}
			
			// the lists' folder of this engine and system of record (OSE/<id>/) is made on first use
			new File(lookupListLocation).mkdirs();
			lookupListLocationCache.put("web_" + morg + engine, lookupListLocation);
		}
		return lookupListLocation;
	}
    
    @Override
	public synchronized String getLookupListLocationSas() throws ServiceException {
    	return getLookupListLocationSas(false);
    }


    @Override
	public synchronized String getLookupListLocationSas(boolean excludeMultiOrg) throws ServiceException {
		// Returns the directory as the statement server sees it: the estest_lookup_list_location
		// property, "/", "OSE/" and, unless excludeMultiOrg is set, the system-of-record id and
		// "/". Only forward slashes are added.
		String engine = getNormalizedEngine("OSE");
		String lookupListLocation = lookupListLocationCache.get("sas_" + excludeMultiOrg + engine);
		if (lookupListLocation == null) {
			lookupListLocation = getRulesService().getProperty("estest_lookup_list_location");
			String lastChar = lookupListLocation.substring(lookupListLocation.length() - 1);
			if ("/\\".indexOf(lastChar) < 0) {
				lookupListLocation+="/";
			}
			lookupListLocation+=(engine.toUpperCase() + "/");
			if(!excludeMultiOrg){
				lookupListLocation+=(getRulesService().getSystemOfRecordID() + "/");
			}
			lookupListLocationCache.put("sas_" + engine, lookupListLocation);
		}
		return lookupListLocation;
    }

	// Builds a format statement for the data mask formats of a data set's columns. The data set is
	// copied to WORK, DICTIONARY.COLUMNS is queried for names and labels, and each column whose
	// label starts with $DATAMASK is listed. With deleteFormat false, a label "$datamask8." on
	// ACCT gives "format ACCT $DATAMASK8. "; with deleteFormat true it gives "format ACCT ".
	// Returns null for null or non-data-set names and when no label matches.
	@Override
	public String getLookupListFormatStmt (String inds, boolean deleteFormat) throws ServiceException {
		if (log.isDebugEnabled()) log.info("Entering getLookupListFormatStmt: list inds=" + removeExtension(inds));
		String formatStmt = null;
		if ( inds == null ) {
			return formatStmt;
		}
		if ( ! LookupListImpl.isContentSasDataset(inds) ) {
			return formatStmt;
		}
		inds = inds.trim();
		
		// The member name is upper-cased because DICTIONARY.COLUMNS stores member names in upper
		// case.
		String readTableSql = "select NAME, LABEL from DICTIONARY.COLUMNS where libname='WORK' and memname='" 
		+ removeExtension(inds).toUpperCase() + "'";
		
		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
		sasServer.initServerForLookupListQuery(getLookupList_DataSet_StorageSqlSetupCode(inds));
		
		Properties prop = new Properties();
		Connection sqlConnection = sasServer.getSqlConnection(prop);			
		
		PreparedStatement pStatement = null;
		List sasColumnFormats = new ArrayList();
		
		
		try {			
			pStatement = sqlConnection.prepareStatement(readTableSql);
			ResultSet result = pStatement.executeQuery();
			
			sasColumnFormats = readResults(result);
			boolean foundFormat = false;
			for (Iterator iRow = sasColumnFormats.iterator(); iRow.hasNext();) {
				Map row = (Map) iRow.next();
				String var = (String)row.get("NAME");
				String label = (String)row.get("LABEL");
				// The label test ignores case, and the label text itself, upper-cased, serves as
				// the format.
				if (label.toUpperCase().startsWith("$DATAMASK")) {
					if ( ! foundFormat ) {
						formatStmt = "format ";
						foundFormat = true;
					}
					if ( deleteFormat ) {
						formatStmt += var + " "; 
					} else {
						formatStmt += var + " " + label.toUpperCase() + " ";
					}	
				}
			}
		} catch (Throwable tbl) {
			String msg = "Exception loading table DICTIONARY.COLUMNS from SAS IOM server using: " + readTableSql + " "  + tbl.getMessage();
			log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl, 999));
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", 
				new String[] { "DICTIONARY" , readTableSql.toString(), tbl.getMessage()}), tbl);
		} finally{
			try{
				if (pStatement != null) pStatement.close();
				sqlConnection.close();
				sasServer.close();
			}catch (Throwable tbl) {
				log.error("Unable to close SQL connection to SAS via IOM server");
				tbl.printStackTrace();
			}
		}
		if (log.isDebugEnabled()) log.info("Exiting getLookupListColumns: Format statement=" + formatStmt);
		return formatStmt;
	}	
	
	// Maps each active list's contents name, with the data set extension added, to the list name;
	// when two lists share a contents name, the later one wins.
	@Override
	public Map getRegisteredLookupListFileNameMap () 
		throws ServiceException 
	{
		Map registeredFileNameMap = new HashMap();
		List definitions = getLookupLists(null, null, 
			LookupList.LookupListQueryType.ACTIVE, false, null, null);
		for (Iterator it = definitions.iterator(); it.hasNext(); ) {
			LookupList listInfo = (LookupList) it.next();
			String inds = listInfo.getInds();
			registeredFileNameMap.put(addSasExtension(inds), listInfo.getName());
		}
		return registeredFileNameMap;
	}
	
	// Returns each name that is not a supported contents source mapped to TRUE; supported names
	// are left out.
	@Override
	public Map getBadLookupListFileNameMap (List fileNameList) 
		throws ServiceException 
	{
		Map badFileNameMap = new HashMap();
		for (Iterator it = fileNameList.iterator(); it.hasNext(); ) {
			String fileName = (String) it.next();
			if ( ! LookupListImpl.isSupportedContentSource(fileName) ) {
				badFileNameMap.put(fileName, Boolean.TRUE);
			}
		}
		return badFileNameMap;
	}
	

	// Reads column names and types from a contents file. For CSV, the header line is split on
	// commas, lower-cased and trimmed, with repeats dropped in first-seen order, and every column
	// is CHARACTER with no size. For a data set, DICTIONARY.COLUMNS is read for the WORK copy:
	// names are lower-cased with whitespace turned into dots, char columns are sized by LENGTH,
	// and the rest are NUMERIC with no size. Any other name raises
	// BadLookupListContentsFileNameException.
	@Override
	public List<LookupListColumn> getLookupListColumnsFromFile(String inds) 
		throws ServiceException, BadLookupListContentsFileNameException, 
			LookupListFieldListTooLongException, LookupListUploadFailedException 
	{
		if (log.isDebugEnabled()) log.info("Entering getLookupListColumns: listInfo=" + inds);
		
		String datasetName = removeExtension(inds);
		inds = inds == null ? "" : inds.trim();
		List<LookupListColumn> columns = new ArrayList<LookupListColumn>();
			
		if ( LookupListImpl.isContentCsv(inds) ) {
			BufferedReader reader = null;
			String fileName = getLookupListLocationWeb() + inds;
			try {
				reader = new BufferedReader(new FileReader(fileName));
				String line = reader.readLine();
				if ( line != null ) {
					LinkedHashSet<String> csvColumns = new LinkedHashSet<String>(
						Arrays.asList(line.toLowerCase().split(",")));
					for (Iterator<String> iter = csvColumns.iterator(); iter.hasNext();) {
						String columnName = iter.next();
						LookupListColumn c = new LookupListColumn();
						c.setName(columnName.trim());
						c.setDataType(LookupListColumn.LookupListColumnDataType.CHARACTER);
						columns.add(c);
					}
				}
			} catch (Throwable th) {
				ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.accessCsvFileFailed.fmt.txt",
					new String[]{fileName, th.getMessage()});

				log.error(resourceBundleUtil.getString(entry) 
					+ StringUtils.getPartialStackTrace(th, 999));
				throw new ServiceException(entry, th);
			} finally {
				try {
					reader.close();
				} catch (Throwable e) { }
			}
		} else if ( LookupListImpl.isContentSasDataset(inds) ) {
					
			final List<String> excludeColumns = Arrays.asList(new String[] {"NAME"});
	
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
			
			try {
				// A failure copying the data set into WORK is reported as an upload failure
				// carrying the run's message.
				sasServer.initServerForLookupListQuery(getLookupList_DataSet_StorageSqlSetupCode(inds));
			} catch (ServiceException e) {
				LookupListUploadFailedException e2 = new LookupListUploadFailedException();
				e2.setInds(inds);
				e2.setLogMessages(e.getLocalizedMessage());
				throw e2;
			}
					
			
			String readTableSql = "select NAME,TYPE,LENGTH from DICTIONARY.COLUMNS where libname='WORK' and memname='" 
				+ removeExtension(inds).toUpperCase() + "'";
			
			Connection sqlConnection = sasServer.getSqlConnection(new Properties());			
			
			PreparedStatement pStatement = null;
			try {			
				pStatement = sqlConnection.prepareStatement(readTableSql);
				ResultSet result = pStatement.executeQuery();
				
				List columnNames = readResults(result);
				
				for (Iterator iRow = columnNames.iterator(); iRow.hasNext();) {
					Map row = (Map) iRow.next();
					
					LookupListColumn c = new LookupListColumn();
					c.setName(((String)row.get("NAME")).trim().replaceAll("\\s", "." ).toLowerCase());
					//set column type
					if ( (((String)row.get("TYPE")).trim()).equalsIgnoreCase("char") ) {
						c.setDataType(LookupListColumn.LookupListColumnDataType.CHARACTER);
						c.setByteSize(((Double) row.get("LENGTH")).intValue());
					} else {
						c.setDataType(LookupListColumn.LookupListColumnDataType.NUMERIC);
					}
					columns.add(c);
				}
			} catch (Throwable tbl) {
				String msg = "Exception loading table WORK.DICTIONARY from SAS IOM server using: " + readTableSql + " "  + tbl.getMessage();
				log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl, 999));
				throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", 
					new String[] { "DICTIONARY" , readTableSql.toString(), tbl.getMessage()}), tbl);
			} finally{
				try{
					if (pStatement != null) pStatement.close();
					sqlConnection.close();
					sasServer.close();
				}catch (Throwable tbl) {
					log.error("Unable to close SQL connection to SAS via IOM server");
					tbl.printStackTrace();
				}
			}
		} else {
			throw new BadLookupListContentsFileNameException(inds);
		}
		if (log.isDebugEnabled()) log.info("Exiting getLookupListColumns: columns=" + StringUtils.toString(columns));
		return columns;
	}
	
	// A blank name returns an empty list without a query; otherwise rules are looked up by the
	// trimmed, upper-cased name.
	@Override
	public List getLookupListRules (LookupList listInfo) throws ServiceException 
	{
		if (log.isDebugEnabled()) log.info("Entering getLookupListRules: listInfo=" + listInfo);
		
		Map params = new HashMap();
		List<Map<String, Object>> rules;
		String name = listInfo.getName();
		if ( StringUtil.isEmptyIgnoreSpace(name) ) {
			rules = new ArrayList<Map<String, Object>>();
		} else {
			name = name.trim().toUpperCase();
			params.put("listName", name);
			rules = _dao.getAll("getLookupListRules", params, ITypeLiteral.MAP_SO.refClass());
		}
		if (log.isDebugEnabled()) log.info("Exiting getLookupListRules: rules=" + StringUtils.toString(rules));
		return rules;
	}
	
	@Override
	public List getLookupListStrategies (LookupList listInfo) throws ServiceException 
	{
		if (log.isDebugEnabled()) log.info("Entering getLookupListRules: listInfo=" + listInfo);
		
		List<Strategy> strategies = _dao.getAll("getLookupListStrategies", 
			listInfo.getId(), Strategy.class);
		if (log.isDebugEnabled()) log.info("Exiting getLookupListStrategies: rules=" + StringUtils.toString(strategies));
		return strategies;
	}
	

	/**
	 * Get the prompt list for the active lookup lists of a business unit. 
	 * @param businessUnitId the business unit
	 * @return prompt list
	 */
	@Override
	public List<LabelValueBean> getLookupListPrompts(Long businessUnitId) throws ServiceException {
		// Active lists of the given business unit, turned into label/value prompts by
		// SasEditorServiceImpl.
		List lookupLists = getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE, false, businessUnitId, null);
		List lookList = SasEditorServiceImpl.getLookupListPrompts(lookupLists, false);
		return lookList;
	}

	// Looks a list up by its upper-cased name through the private overload.
	@Override
	public LookupList getAnalystAccessibleList(String lookupListName) throws ServiceException {
		Map params = new HashMap();
		params.put("name", lookupListName.toUpperCase());
		return getAnalystAccessibleList(params);
	}

	// Requires exactly one definition, fills in the same details as getLookupList, and returns the
	// list only when its type is ANALYST; other types give null.
	private LookupList getAnalystAccessibleList(Map params) throws ServiceException {

		List definitions = (List) _dao.getAll("getLookupListDefinitions", params, LookupList.class);
		if ( definitions == null || definitions.size() != 1) {
			throw new ServiceException();
		}
		
		LookupList listInfo = (LookupList) definitions.get(0) ;
		Long l = getLookupListContentsLastModifiedTimestamp(listInfo);
		if ( l != null ) {
			listInfo.setRefreshDateUtcMillis(l);
		}
		listInfo.setSasLocation(getLookupListLocationSas());
		listInfo.setWebLocation(getLookupListLocationWeb());
		listInfo.setLoaderLocation(getLookupListLocationLoader());
		
		if ( listInfo.getType() != LookupList.LookupListType.ANALYST ) {
			return null;
		}
		return listInfo;
	}

	@Override
	public LookupList getAnalystAccessibleList(Integer lookupListId) throws ServiceException {
		Map params = new HashMap();
		List lookupListIds = new ArrayList();
		lookupListIds.add(lookupListId);
		params.put("lookupListIds", lookupListIds);

		return getAnalystAccessibleList(params);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.service.LookupListService#getAnalystAccessibleLists()
	 */
	@Override
	public List<LookupList> getAnalystAccessibleLists() throws ServiceException {
		// Lists available to the current user id.
		Map params = new HashMap();
		params.put("userId", _authorizationManager.getUserID());
		return _dao.getAll("getAnalystAccessibleLists", params, LookupList.class);
	}

	// Narrows the current user's analyst lists to those matching a transaction. The transaction's
	// multi-org node key is cut to the tenant_multi_org_level length, so "ABCDEFG" with length 3
	// gives "ABC", and every other returned field becomes a lower-case fieldname and value pair. A
	// transaction that is not found gives an empty list.
	@Override
	public List<LookupList> getAnalystAccessibleLists(String transactionTableName, String transactionId) throws ServiceException {
		Integer tenantMultiOrgLength = _configurationService.getSystemPropertyValueAsInteger("tenant_multi_org_level");
		String tenantMultiOrgNodeKey = null;
		Map params = new HashMap();
		params.put("trxTable", transactionTableName);
		params.put("transactionId", transactionId);
		
		Map<String, String> components = (Map<String, String>) _transactionRepositoryDAO.get("getTrxComponents", params, Map.class);
		if ( components == null ) {
			return new ArrayList<LookupList>();
		}
		
		List trxComponents = new ArrayList();
		for(String key : components.keySet()) {
			String value = components.get(key);
			if (key.compareToIgnoreCase("smh_multi_org_node_key") == 0 ) {
				tenantMultiOrgNodeKey = value.substring(0, tenantMultiOrgLength);
			} else {
				Map m = new HashMap();
				m.put("fieldname", key.toLowerCase());
				m.put("value", value);
				trxComponents.add(m);
			}
		}
		
		params.clear();
		params.put("userId", _authorizationManager.getUserID());
		params.put("trxComponents", trxComponents);
		params.put("tenantMultiOrgNodeKey", tenantMultiOrgNodeKey);
		return _dao.getAll("getAnalystAccessibleLists", params, LookupList.class);
	}

	@Override
	public List<LookupList> getDeployedAnalystLists(Long tenantMultiOrgId,
		List<String> listNames, List<Integer> listIds) 
		throws ServiceException 
	{
		// Only non-null, non-empty filters are passed, so calling with all nulls applies none.
		Map params = new HashMap();
		if (tenantMultiOrgId != null) {
			params.put("tenantMultiOrgId", tenantMultiOrgId);
		}
		if (listNames != null && !listNames.isEmpty()) {
			params.put("listNames", listNames);
		}
		if (listIds != null && !listIds.isEmpty()) {
			params.put("listIds", listIds);
		}
		return _dao.getAll("getDeployedAnalystLists", params, LookupList.class);
	}
	
	// Looks the rules service up in the application registry on the first call and reuses it
	// afterwards.
	private RulesService getRulesService() {
		if ( _rulesService == null ) {
			_rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
		}
		return _rulesService;
	}
}
