/*
 * Manages fraud-rule lookup lists: their definitions in the database, their contents, and the
 * files and SAS datasets that hold those contents. Definitions are read and written through
 * `_dao`, with optimistic locking on `lstupdtNbr`. Contents are kept in one of three ways: as
 * fixed-width rows keyed by a Base64 MD5 row hash, as CSV files in the web location, or as
 * encrypted SAS datasets. The SAS datasets are produced and read by generating SAS statements that
 * `RuleTestRaptorImpl` runs. Uploads go through a hand-parsed multipart body written to an
 * `upload_temp_` file, which the load methods then rename, encrypt or load before running the
 * loader script with `put`. Directory names are cached in a static map shared by all instances,
 * and the rules service is fetched lazily from the app registry.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finance.fraud.engine.client.jmx.LookupListException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.SasBuffer;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException.FieldNameExceptionType;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDefinitionException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.LookupListIndsDeployedException;
import com.ralnoro.finserv.creditfraud.rules.LookupListMismatchException;
import com.ralnoro.finserv.creditfraud.rules.LookupListMismatchException.LookupListMismatchType;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList.LookupListQueryType;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList.LookupListStorageType;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn.LookupListColumnDataType;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn.LookupListColumnUsage;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.domain.UploadedFileInfo;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.PathValidator;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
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

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

public class LookupListServiceImpl extends RulesBaseServiceImpl implements LookupListService {


    /**
     * Column-name rule for CSV views: a letter followed by up to 31 word characters, so at most 32
     * characters in all. For example, `acct_no` matches, while `1acct` and `acct-no` fail. The
     * shorter 28-character limit for data columns is checked separately, by length.
     */
    private static final Pattern LOOKUP_LIST_FIELD_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,31}$");
    /**
     * Key column names may be up to 32 characters. A key name of 30 characters is accepted, while
     * a data column with the same name is rejected by the 28 limit below.
     */
    private static final int LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH = 32;
    /**
     * Data column names are limited to 28 characters. Both `createLookupListDefinition` and the
     * CSV view setup choose between this limit and the key limit according to each column's usage.
     */
    public  static final int LOOKUP_LIST_DATA_FIELD_NAME_MAX_LENGTH = 28;

    /**
     * List names are a letter followed by up to 23 word characters, so 24 in all. For example,
     * `HOT_CARDS` passes, and `hot-cards` fails on the hyphen.
     */
    private static final Pattern LOOKUP_LIST_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,23}$");

    /**
     * Allowed file names for the loader script: a word character first, then only word characters,
     * dots and hyphens. Names with spaces, quotes or slashes, or starting with a dot such as
     * `../x.csv`, are refused before the name is put into the command line.
     */
    private static final Pattern LOOKUP_LIST_SCRIPT_FILE_NAME_PATTERN = Pattern.compile("^\\w[\\w.\\-]*$");

    /**
     * Compared with `>=`, so the typed column list may hold at most 3998 characters.
     */
    private static final int LOOKUP_LIST_FIELDS_LIST_MAX_LENGTH = 3999;
    /**
     * Upper bound on key columns per list. A definition with 21 key columns is refused with a
     * formatted message.
     */
    private static final int LOOKUP_LIST_KEY_FIELD_COUNT_MAX = 20;
    /**
     * Compared with `>`, so a description of exactly 100 characters is accepted.
     */
    private static final int LOOKUP_LIST_DESC_MAX_LENGTH = 100;

    /**
     * Classpath directory of the bundled loader script. `getLookupListLoaderScript` adds `.sh` or
     * `.bat` to the base name below, depending on the file separator.
     */
    private static final String LOOKUP_LIST_INTERNAL_SCRIPT_DIR = "/com/ralnoro/finserv/creditfraud/rules/service/scripts/";
    private static final String LOOKUP_LIST_INTERNAL_SCRIPT_NAME = "ftp_lookup_list";

    /**
     * Prefixes that the generated SAS code writes into its log with `error` statements.
     * `updateSOR` scans the log lines for these exact strings, so they must stay identical to the
     * literals in the generated statements.
     */
    private static final String ERROR_DUPLICATE_INSERT = "ERROR: DUPLICATE INSERT ";
    private static final String ERROR_DATA_TRUNCATED = "ERROR: DATA TRUNCATED ";

    /**
     * Maximum bytes taken per `readLine` of the multipart body. The two look-behind buffers in
     * `uploadLookupListContentsFile` use the same size, and their combined tail buffer is twice
     * it.
     */
    private final static int BUFSIZE = 4000;

    /**
     * Static, so it is shared by every instance. Keys are a prefix (`loader_`, `web_`, `sas_`)
     * joined with the system-of-record id and the engine. Nothing in this class removes entries,
     * so a changed location property is not seen once a value is cached.
     */
    private static Map<String, String> lookupListLocationCache = new HashMap<String, String>();
    /**
     * Per instance: false until this instance has copied the bundled loader script. The script is
     * therefore copied again on the first call of each new instance, even when the file already
     * exists.
     */
    private boolean lookupListLoaderScriptLoaded = false;
    /**
     * Filled on first use by `getRulesService`; do not read the field directly.
     */
    private RulesService _rulesService;

    /**
     * Class passed to `ResourceFactory` to look up the `property_not_found` message in
     * `getLookupListLocationWeb`.
     */
    private static final Class<RulesServiceImpl> RF_CLASS = RulesServiceImpl.class;

    public LookupListServiceImpl() {
    }

    /**
     * Turns each recognized OSE list of the working business unit into signature rows. Every key
     * column adds an argument token: `reqstr` for string columns or any CSV list, `reqnum` for
     * numeric, `requnk` otherwise. Each keyed list yields a LIST_CONTAINS row and a LIST_VALUES
     * row, plus a lookup row when data columns exist. For example, a dataset list with keys
     * (string, numeric) and a numeric data column gives arguments `reqstr reqnum` and three rows,
     * the last typed SIGTYPE_LOOKUP_NUM.
     */
    @Override
    public List<Map<String, String>> getRecognizedLookupListList() throws ServiceException {

        Map params  = new HashMap();
        params.put("engine", "OSE");
        params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId()) ;
        List<LookupList> origListDefs = (List) _dao.getAll("getRecognizedLookupLists",  params, LookupList.class);

        List newListDefs = new ArrayList();
        for (int i=0; i<origListDefs.size(); i++) {
            LookupList listInfo = origListDefs.get(i);
            String listName = listInfo.getName().trim();

            // CSV is detected by `.csv` appearing anywhere in the content name. CSV fields carry
            // no type, so every CSV column is treated as a string below.
            boolean isCsv = (listInfo.getInds().indexOf(".csv") >= 0);

            LookupListColumn firstDataCol = null;
            List<String> arguments = new ArrayList<String>();
            for (LookupListColumn column: listInfo.getColumns()) {
                if (column.isData()) { // Data column
                    if (firstDataCol == null)
                        firstDataCol = column;
                } else { // Key column
                    if (column.isString() || isCsv)
                        arguments.add("reqstr");
                    else if (column.isNumeric())
                        arguments.add("reqnum");
                    else // unknown
                        arguments.add("requnk");
                }
            }
            // A list without key columns cannot form a call with arguments, so it is logged and
            // produces no rows.
            if (arguments.size() == 0) {
                log.error("Ignoring lookup list definition that has no keys: " + StringUtils.toString(listInfo));
            } else {
                Map<String,Object> macRow = new HashMap<String,Object>();
                macRow.put("RULE_TYPE", getRuleTypeIdStr("Authorization"));
                macRow.put("ARGUMENTS", StringUtils.join(arguments," "));
                macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_CONTAINS));
                // The signature name is the trimmed list name, upper-cased and prefixed with
                // `Signature.LIST_PREFIX_CHAR`.
                macRow.put("NAME", Signature.LIST_PREFIX_CHAR + listName.toUpperCase());
                macRow.put("HOTLIST_ID", listInfo.getId());
                macRow.put("COLUMNS", listInfo.getColumns());
                newListDefs.add(macRow);

                // Each further row starts as a copy of the previous map so that only TYPE differs.
                // Reusing one map would add the same object twice, and its TYPE would be
                // overwritten.
                macRow = new HashMap<String,Object>(macRow);
                macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_VALUES));
                newListDefs.add(macRow);

                // More columns than arguments means at least one data column exists, so
                // `firstDataCol` is set here. That first data column alone decides the lookup
                // row's type.
                if (listInfo.getColumns().size() > arguments.size()) {
                    macRow = new HashMap<String,Object>(macRow);
                    if (firstDataCol.isString() || isCsv)
                        macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_STR));
                    else if (firstDataCol.isNumeric())
                        macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_NUM));
                    else // Unknown
                        macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_UNK));
                    newListDefs.add(macRow);
                }
            }
        }
        return newListDefs;
    }

    /**
     * Only `Queue` and `Authorization` are recognized, as `203` and `202`. Any other name,
     * including null, yields `201`.
     */
    private String getRuleTypeIdStr(String ruleTypeName) {
        if ("Queue".equals(ruleTypeName)) {
            return "203";
        } else if ("Authorization".equals(ruleTypeName)) {
            return "202";
        }
        return "201";
    }

    /**
     * Produces the HOTLIST definition text for deployment. Each record has four fields, each
     * passed through `StringUtils.getContinuedString` with width 71. Only lists referenced by a
     * rule in `deployableRules` are written, and only those with a positive rule count unless
     * `ignoreRuleCount` is set. SOR-stored lists get a second record that points at their deployed
     * `sor_<id>` dataset.
     */
    @Override
    public String getLookupListDefinitionDataLines(boolean ignoreTestingRules, boolean ignoreRuleCount,
                                                   BusinessUnitItem businessUnit, Map deployableRules) throws ServiceException
    {

        if (log.isDebugEnabled()) {
            log.info("Enter getLookupListDefintionDataLines: ignoreTestingRules=" + ignoreTestingRules +
                          " ignoreRuleCount=" + ignoreRuleCount +
                          " businessUnit=" + businessUnit +
                          " deployableRules:\n" + (deployableRules == null ? "null" : StringUtils.join(deployableRules, "\r\n")));
        }

        // Only generate HOTLIST records for lookup lists used in the build plan.

        SasBuffer sb = new SasBuffer();
        // The output always opens with a single blank line. That line alone is returned when no
        // rule uses a list.
        sb.appendLineEnd(" ");

        List<Integer> lookupListIds = new ArrayList<Integer>();
        // `deployableRules` must not be null here: its keys are rule type ids and its values are
        // lists of `RuleItem`. The debug log above is the only part that tolerates null.
        for (Integer ruleTypeId : (Set<Integer>)deployableRules.keySet()) {
            for (RuleItem rule : (List<RuleItem>)deployableRules.get(ruleTypeId)) {
                for (Integer lookupListId : rule.getUsedLookupLists()) {
                    // The `contains` test keeps each id once, in the order it was first met across
                    // the rules.
                    if (!lookupListIds.contains(lookupListId))
                        lookupListIds.add(lookupListId);
                }
            }
        }

        if (lookupListIds.isEmpty())
            return sb.toString();

        List<LookupList> lookupLists = getLookupLists(lookupListIds);
        // The system-of-record id is used in the record names and in the `LO<id>` library
        // reference, so one build never mixes names across systems of record.
        String morg = getRulesService().getSystemOfRecordID();

        for (LookupList listInfo : lookupLists) {

            // Name, Columns and Rule Count will be the same for either type of HOTLIST record
            // written.
            //

            String inds = listInfo.getInds();

            // check if sas7bdat or csv
            if (LookupListImpl.isContentSasDataset(inds)) {
                // SAS dataset contents are referenced as `library.member`. The library is `LO`
                // plus the system-of-record id, and the member is the content name without its
                // extension.
                inds =  "LO" + morg + "." + removeExtension(inds);
            }

            // Builds the COLS field. For SOR storage, each column is written as informat plus byte
            // size and a dot, then the name, then `@` for data columns. A 16-byte string key ACCT
            // gives `$16.ACCT `, and a numeric data column AMT without informat gives `IEEE8.AMT@
            // `. Other storage writes `$ACCT ` or `#AMT@ `.
            StringBuffer columns = new StringBuffer();
            for (LookupListColumn column : listInfo.getColumns()) {
                if (listInfo.getStorageType() == LookupListStorageType.SOR) {
                    // SOR storage: use the byte size with the sas informat
                    if (column.getSasInformat() != null) {
                        columns.append(column.getSasInformat()+column.getByteSize() + ".");
                    } else if (column.isString()) {
                        columns.append("$" + column.getByteSize() + ".");
                    } else {
                        columns.append("IEEE8.");
                    }
                    columns.append(column.getName());
                    if (column.isData())
                        columns.append("@");
                    columns.append(" ");
                } else {
                    // CSV or SAS dataset
                    columns.append((column.isString() ? "$" : "#") + column.getName() + (column.isData() ? "@ " : " "));
                }

            }

            // When `ignoreRuleCount` is false, `getRuleCount()` must be non-null, because it is
            // unboxed here.
            if (ignoreRuleCount || (listInfo.getRuleCount().intValue() > 0)) {
                sb.append(StringUtils.getContinuedString("NAME=" + morg + "_" + listInfo.getName(), 71));
                sb.append(StringUtils.getContinuedString("COLS=" + columns, 71));
                sb.append(StringUtils.getContinuedString("INDS=" + inds, 71));
                // ID carries the list id only for SOR storage; file and dataset lists write
                // `ID=0`.
                sb.append(StringUtils.getContinuedString("ID=" + (listInfo.getStorageType() == LookupListStorageType.SOR ? listInfo.getId().intValue() : 0), 71));
            }


            // The second record describes `sor_<id>`, the dataset `deployLookupListContent` writes
            // from the database rows. That dataset holds decoded columns, so it uses the plain
            // `$`/`#` column style rather than the informat style.
            if (listInfo.getStorageType() == LookupListStorageType.SOR) {
                // SOR lists also get a record for the deployed dataset copy
                columns = new StringBuffer();
                for (LookupListColumn column : listInfo.getColumns()) {
                    columns.append((column.isString() ? "$" : "#") + column.getName() + (column.isData() ? "@ " : " "));
                }
                if (ignoreRuleCount || (listInfo.getRuleCount().intValue() > 0)) {
                    sb.append(StringUtils.getContinuedString("NAME=" + morg + "_" + listInfo.getName(), 71));
                    sb.append(StringUtils.getContinuedString("COLS=" + columns, 71));
                    // This name must match the `sor_` + id member written by
                    // `deployLookupListContent`; changing either side alone breaks the reference.
                    sb.append(StringUtils.getContinuedString("INDS=LO" + morg + ".sor_" + listInfo.getId(), 71));
                    sb.append(StringUtils.getContinuedString("ID=" + (listInfo.getStorageType() == LookupListStorageType.SOR ? listInfo.getId().intValue() : 0), 71));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Builds the query filters from whichever arguments are non-null. Name and content name are
     * upper-cased. For SAS datasets, both the name with the SAS extension and the name without it
     * are passed, so either spelling finds the definition. `ALL` adds no state filter. When
     * `includeRefreshDateTime` is true, each definition also gets its content timestamp.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public List getLookupLists(String name, String inds, LookupListQueryType queryType, boolean ignoreTestingRules, Long businessUnitId, Boolean includeRefreshDateTime) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Entering getLookupLists: name=" + name + " inds=" +  inds +
                          " queryType=" + queryType + " ignoreTestingRules=" + ignoreTestingRules +
                          " businessUnitId=" + (businessUnitId == null ? "null" : businessUnitId) +
                          " includeRefreshDateTime=" + (includeRefreshDateTime == null ? "null" : includeRefreshDateTime.toString()));
        }
        Map params = new HashMap();
        if (name != null) {
            params.put("name", name.toUpperCase());
        }
        if (businessUnitId != null) {
            params.put("businessUnitId", businessUnitId);
        }
        if (inds != null) {
            if (LookupListImpl.isContentSasDataset(inds)) {
                params.put("indsWithExtension", (addSasExtension(inds).toUpperCase()));
                params.put("indsWithoutExtension", (removeExtension(inds).toUpperCase()));
            }  else {
                params.put("inds", inds.toUpperCase());
            }
        }
        if (ignoreTestingRules)
            params.put("ignoreTestingRules", "1");

        // `queryType` must not be null: a switch on a null enum throws `NullPointerException`.
        switch (queryType) {
        case ACTIVE:
            params.put("state", "ACTIVE");
            break;
        case INACTIVE:
            params.put("state", "INACTIVE");
            break;
        default:
            break;
        }

        List<LookupList> definitions = _dao.getAll("getLookupListDefinitions", params, LookupList.class);
        // A null flag is treated as false, so callers may pass null to skip the per-list timestamp
        // lookups.
        if (includeRefreshDateTime == null)
            includeRefreshDateTime = false;
        if (includeRefreshDateTime) {
            for (LookupList listInfo : definitions) {
                Long l = getLookupListContentsLastModifiedTimestamp(listInfo);
                if (l != null)
                    listInfo.setRefreshDateUtcMillis(l);
            }
        }

        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupLists: " + definitions);
        }
        return definitions == null ? Collections.EMPTY_LIST : definitions;
    }

    /**
     * Returns the last-modified time of the content file for a bare content name, or null when the
     * name is null or the file is missing. The path is the web location plus the name with the SAS
     * extension added. Separators are then normalised to `FILESEP`: on Windows every `/` becomes
     * `\`, elsewhere every `\` becomes `/`.
     */
    private Long getLookupListContentsLastModifiedTimestamp(String inds) throws ServiceException {
        if (inds == null)
            return null;
        Long refreshDateUtcMillis = null;
        String inputName = getLookupListLocationWeb() + addSasExtension(inds);
        if (FILESEP.equals("\\")) {
            inputName = inputName.replaceAll("/", "\\\\");
        } else {
            inputName = inputName.replaceAll("\\\\", "/");
        }
        File file = new File(inputName);
        if (file.exists()) {
            refreshDateUtcMillis = file.lastModified();
        } else {
            log.warn("Lookup list contents file " + inputName + " does not exist.");
        }
        return refreshDateUtcMillis;
    }

    /**
     * For `RULEONLY` lists the refresh time is the content file's modification time, found the
     * same way as in the string overload. For other lists it is the last content update recorded
     * in the database. Null means unknown, and `createLookupListDefinition` treats null as
     * "content file absent".
     */
    private Long getLookupListContentsLastModifiedTimestamp(LookupList listInfo) throws ServiceException {
        Long refreshDateUtcMillis = null;
        if ( listInfo.getType() == LookupList.LookupListType.RULEONLY ) {
            // file based lookup lists
            String inds = listInfo.getInds();
            if (inds == null)
                return null;
            String inputName = getLookupListLocationWeb() + addSasExtension(inds);
            if (FILESEP.equals("\\")) {
                inputName = inputName.replaceAll("/", "\\\\");
            } else {
                inputName = inputName.replaceAll("\\\\", "/");
            }
            File file = new File(inputName);
            if (file.exists()) {
                refreshDateUtcMillis = file.lastModified();
            } else {
                log.warn("Lookup list contents file " + inputName + " does not exist.");
            }
        } else {
            Date lastUpdated = (Date) _dao.get("getLastUpdtToLookupListContent", listInfo.getId(), Date.class);
            if (lastUpdated != null)
                refreshDateUtcMillis = lastUpdated.getTime();
        }
        return refreshDateUtcMillis;
    }

    /**
     * With a null or empty id list no `lookupListIds` filter is passed, so what is returned then
     * depends entirely on the `getLookupListDefinitions` query.
     */
    @Override
    public List<LookupList> getLookupLists(List lookupListIds) throws ServiceException {
        Map params = new HashMap();
        if ( !(null == lookupListIds || lookupListIds.isEmpty()) ) {
            params.put("lookupListIds", lookupListIds);
        }
        return (List) _dao.getAll("getLookupListDefinitions", params, LookupList.class);
    }

    /**
     * Exactly one definition must come back, otherwise a `ServiceException` without a message is
     * thrown. The result is enriched with its refresh time and with the SAS, web and loader
     * locations, which later file and script steps read from the object.
     */
    @Override
    public LookupList getLookupList(Integer lookupListId) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Entering getLookupList: lookupListId=" + lookupListId);
        }
        Map params = new HashMap();


        List lookupListIds = new ArrayList();
        lookupListIds.add(lookupListId);
        params.put("lookupListIds", lookupListIds);
        List definitions = _dao.getAll("getLookupListDefinitions", params, LookupList.class);
        if (definitions == null || definitions.size() != 1)
            throw new ServiceException();

        LookupList listInfo = (LookupList) definitions.get(0);
        Long l = getLookupListContentsLastModifiedTimestamp(listInfo);
        if (l != null)
            listInfo.setRefreshDateUtcMillis(l);
        listInfo.setSasLocation(getLookupListLocationSas());
        listInfo.setWebLocation(getLookupListLocationWeb());
        listInfo.setLoaderLocation(getLookupListLocationLoader());

        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupList: " + listInfo);
        }
        return listInfo;
    }

    /**
     * Only FILESYSTEM-stored lists can be reloaded. Every OSE server is asked to reload, even
     * after one fails. Only the last failure is rethrown, once all servers have been tried.
     */
    @Override
    public LookupList reloadLookupList(Integer lookupListId) throws ServiceException, OptimisticLockException {
        if (log.isDebugEnabled()) {
            log.debug("Entering reloadLookupList: lookupListId=" + lookupListId);
        }
        LookupList lookupList = getLookupList(lookupListId);

        if (lookupList.getStorageType() != LookupListStorageType.FILESYSTEM) {
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.reloadNotSupported.txt"));
        }


        OseService _oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService");
        Collection<OseServer> oseServers = _oseService.getServers();

        if (oseServers != null) {
            ServiceException exceptionEncountered = null;
            for (OseServer oseSelectedServer : oseServers) {
                try {
                    _oseService.reloadLookupList(oseSelectedServer, lookupList);
                } catch (ServiceException e) {
                    exceptionEncountered = e;
                }
            }
            if (exceptionEncountered != null)
                throw exceptionEncountered;
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting reloadLookupList: " + lookupList);
        }
        return lookupList;
    }


    /**
     * A null rule count counts as "not in use"; only a positive count blocks the change.
     */
    private void ensureLookupListNotInUse(LookupList lookupList) throws LookupListInUseException {
        if (lookupList.getRuleCount() != null && lookupList.getRuleCount().intValue() > 0) {
            throw new LookupListInUseException(lookupList.getName());
        }
    }


    /**
     * Deletes a definition and then its contents, in this order. First it refuses lists used by
     * rules, or used in the tenant's most recent deployment. Next it deletes the definition under
     * the optimistic lock. Finally it removes the content file and its remote copy, or the
     * database content rows.
     */
    @Override
    public void deleteLookupList(LookupList lookupList)
    throws ServiceException,
    LookupListInUseException,
    OptimisticLockException, LookupListIndsDeployedException, LookupListUploadFailedException {
        if (log.isDebugEnabled()) {
            log.info("Entering deleteLookupLists: id=" + lookupList.getId());
        }
        ensureLookupListNotInUse(lookupList);
        Integer tenantNodeId = lookupList.getTenantMultiOrgId();
        Integer buildId = null ;

        // Check if lookup list is used in most recent build.
        //
        buildId = (Integer) _dao.get("getMostRecentDeploymentForTenantId", tenantNodeId, Integer.class);

        List<Map> rule = null;

        if (buildId != null) {
            Map params = new HashMap();
            params.clear();
            params.put("listId", lookupList.getId());
            params.put("buildId", buildId);
            rule = _dao.getAll("getFirstRuleInBuildUsingLookupList", params, Map.class);
        }

        if (rule != null && !rule.isEmpty()) {
            LookupListIndsDeployedException ex = new LookupListIndsDeployedException();
            ex.setListName(lookupList.getName());
            // Only the first matching rule is reported: its base rule id and version go into the
            // exception, together with the build id.
            ex.setBaseRuleId((Integer) rule.get(0).get("BASE_RULE_ID"));
            ex.setRuleVersion((Integer) rule.get(0).get("RULE_VERSION_NBR"));
            ex.setBuildId(buildId);
            if (log.isDebugEnabled())
                log.info("Lookup list " + lookupList.getName() + " appears in rule " + ex.getBaseRuleId().toString() + "." +
                              ex.getRuleVersion().toString() + " of build " + ex.getBuildId());
            throw ex;
        }
        try {
            Map params = new HashMap();
            params.put("id", lookupList.getId());
            // The update number read with the definition is the lock. Zero rows changed means
            // another user changed or removed the definition meanwhile, reported as
            // `OptimisticLockException`.
            params.put("lstupdtNbr", lookupList.getLstupdtNbr());
            params.put("createUser", _authorizationManager.getUsername());
            ((Integer) params.get("id")).intValue();
            _dao.update("deleteLookupListDefinition", params);
        } catch (NoRecordsUpdatedException nux) {
            throw new OptimisticLockException(lookupList.getName());
        }
        // The definition row is already gone at this point. A file that cannot be deleted
        // therefore raises an error while the definition stays deleted. A file that does not exist
        // counts as deleted.
        if (lookupList.getType() == LookupList.LookupListType.RULEONLY) {
            // file based lookup lists
            String fileName =getLookupListLocationWeb()  +lookupList.getInds();
            File f = new File(fileName);
            if (log.isDebugEnabled()) {
                log.info("File to delete: " + fileName + " " + f);
            }
            boolean success = true;
            if (f.exists()) {
                success = f.delete();
            }
            if (success == false) {
                ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.lookupListFileNotDeleted.fmt.txt",
                                                        new String[] {lookupList.getInds(), fileName,
                                                                      f != null ?  " exists=" + f.exists() + " canWrite=" + f.canWrite() +
                                                                      " File=" + f : "" }
                                                        );
                log.warn(resourceBundleUtil.getString(entry));
                throw new ServiceException(entry);
            } else {
                // After a local delete, the loader script is run with `delete` so that the copy in
                // the loader location is removed too. SAS datasets are flagged for binary
                // transfer.
                runLookupListScript("delete", lookupList.getInds(), LookupListImpl.isContentSasDataset(lookupList.getInds()));
            }
        } else {
            Map param = new HashMap();
            param.put("id", lookupList.getId());
            try {
                // Finding no content rows is not an error; a list may never have had any.
                _dao.delete("updateLookupListContent_delete", param);
            } catch (NoRecordsUpdatedException nux) {
                // swallow -- nothing to delete
            }

        }
    }




    // Runs the configured loader script; the command must return zero (0).
    // The command log is returned as a String.
    private String runLookupListScript(String operation, String fileName, boolean isBinary) throws ServiceException, LookupListUploadFailedException {

        if (log.isDebugEnabled()) {
            log.info(getMethodName() + ": operation=" + operation + " isBinary=" + isBinary);
        }

        String commandLog = "";
        String loaderScript = getLookupListLoaderScript();
        if (!StringUtil.isEmptyIgnoreSpace(loaderScript)) {
            if (fileName == null || !LOOKUP_LIST_SCRIPT_FILE_NAME_PATTERN.matcher(fileName).matches()) {
                LookupListUploadFailedException upx = new LookupListUploadFailedException(
                        "Lookup list file name " + fileName + " cannot be passed to the loader script");
                upx.setInds(fileName);
                throw upx;
            }
            // Both locations end in a separator by construction, so cutting the last character
            // removes exactly that separator.
            String remoteDir = getLookupListLocationLoader();
            String localDir = getLookupListLocationWeb();
            // remove the trailing file separator
            remoteDir = remoteDir.substring(0,remoteDir.length() - 1);
            localDir = localDir.substring(0,localDir.length() - 1);
            StringBuffer command = new StringBuffer(loaderScript);
            command.append(" -o ").append(operation);
            command.append(" -l ").append(localDir);
            command.append(" -r ").append(remoteDir);
            command.append(" -f \"").append(fileName).append('"'); // quoted: the command is split into arguments at spaces outside quotes
            if (isBinary)
                command.append(" -b");
            try {
                if (log.isDebugEnabled()) {
                    log.info(getMethodName() + ": " + operation + " " + fileName + ": " + command);
                }
                // Zero is the only accepted return code. Any other exit status arrives as
                // `OperatingSystemCommandFailedException`.
                commandLog = getRulesService().runOperatingSystemCommand(command.toString(), 0);
            } catch (OperatingSystemCommandFailedException osx) {
                // The failure is re-raised as an upload failure that keeps the return code, the
                // command's log messages and the file name for the caller's message.
                LookupListUploadFailedException upx = new LookupListUploadFailedException(osx.getMessage());
                upx.setReturnCode(osx.getReturnCode());
                upx.setLogMessages(osx.getLogMessages());
                upx.setInds(fileName);
                throw upx;
            }
            if (log.isDebugEnabled()) {
                log.info(getMethodName() + ": " + operation + " " + fileName + ": " + command + "\r\n" + commandLog);
            }

        }
        return commandLog;
    }

    /**
     * Reads the engine-specific loader property. A value beginning `&internal` selects the bundled
     * script: the rest of the value is kept as extra arguments, and the script is extracted into
     * the web location. For example, `&internal -v` on a `/` system yields `sh
     * <web>ftp_lookup_list.sh -v`. Any other value is returned as is, and a blank value means no
     * script.
     */
    private String getLookupListLoaderScript() throws ServiceException {
        // either an absolute pathname to a file or a script name if it can be found on the path
        String loaderScript = getRulesService().getProperty("webapp_lookup_list_loader_script_" + getNormalizedEngine("OSE"));
        if (!StringUtil.isEmptyIgnoreSpace(loaderScript) && loaderScript.startsWith("&internal")) {
            String scriptName = LOOKUP_LIST_INTERNAL_SCRIPT_NAME + (FILESEP.equals("/") ? ".sh" : ".bat");
            String scriptCopy = getLookupListLocationWeb() + scriptName;
            String scriptSuffix = loaderScript.substring("&internal".length());
            // script is provided by the JAR file, extract it onto the web server
            File scriptCopyFile = new File(scriptCopy);

            // Copy the script when it is missing or has not yet been copied by this instance.
            //
            if (!scriptCopyFile.exists() || !lookupListLoaderScriptLoaded) {

                // Serialises copies within this instance. The existence test runs before the lock,
                // so two threads can each copy in turn; the second writes the same bytes over the
                // first.
                synchronized (this) {

                    String scriptPath = LOOKUP_LIST_INTERNAL_SCRIPT_DIR + scriptName;
                    BufferedInputStream inStream = null;
                    BufferedOutputStream outStream = null;

                    try {
                        inStream = new BufferedInputStream(this.getClass().getResourceAsStream(scriptPath));
                        outStream = new BufferedOutputStream(new FileOutputStream(scriptCopy));
                        int count;
                        byte bytes[] = new byte[1024];
                        while ((count = inStream.read(bytes)) != -1) {
                            outStream.write(bytes, 0, count);
                        }
                    } catch (Exception e) {
                        String msg = "Unable to copy internal lookup list loader script " + scriptPath + " to " + scriptCopy + ": " + e.getMessage();
                        log.error(msg + "\r\n" + StringUtils.getPartialStackTrace(e, 999));
                        // A copy failure aborts with a formatted message. The loaded flag stays
                        // false, so the next call tries the copy again.
                        throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unableCopyLoadScript.fmt.txt", new String[] { scriptPath, scriptCopy, e.getMessage() }), e );
                    } finally {
                        if (outStream != null) {
                            try {
                                outStream.close();
                            } catch (Throwable th) {
                                log.error("Error closing input stream for lookup loader script " + scriptPath + " " + th.getMessage() +
                                               "\r\n" +  StringUtils.getPartialStackTrace(th, 999));
                            }
                        }
                        if (inStream != null) {
                            try {
                                inStream.close();
                            } catch (Throwable th) {
                                log.error("Error closing output stream for lookup loader script " + scriptCopy + " " + th.getMessage() +
                                               "\r\n" +  StringUtils.getPartialStackTrace(th, 999));
                            }
                        }
                    }
                    // Set only after the copy finishes, so a copy that fails partway is retried.
                    lookupListLoaderScriptLoaded = true;
                    log.info("Internal loader script copied to file " + scriptCopy + scriptSuffix);
                }
            }
            // On `/` systems the copy is run through `sh`, so the extracted file needs no execute
            // permission.
            loaderScript = (FILESEP.equals("/") ? "sh " : "") + scriptCopy + scriptSuffix;
        }
        if (log.isDebugEnabled()) {
            log.info("Lookup list loader script is: " + loaderScript);
        }

        return loaderScript;
    }


    /**
     * Validates a new definition, cheapest checks first, then inserts it. The checks, in order:
     * columns present, typed column list shorter than 3999, description non-null and at most 100
     * characters, name pattern, per-column name length, at most 20 keys. For `RULEONLY` lists the
     * content file must exist and be a supported type. The name must be unused in any state.
     * FILESYSTEM lists also need an unused content name and data column names not used by another
     * list. ANALYST lists then get one field row per key column.
     */
    @Override
    public void createLookupListDefinition(LookupList listInfo)
    throws
    ServiceException,
    DuplicateLookupListNameException,
    DuplicateLookupListInputDatasetException, BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException, BadLookupListNameException, LookupListFieldListTooLongException,
    LookupListDescTooLongException, OptimisticLockException, LookupListDefinitionException {
        if (log.isDebugEnabled()) {
            log.info("Entering createLookupListDefinition: listInfo=" + listInfo);
        }

        MessageResources msgRes = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        listInfo.setCreateUser(getUser());
        listInfo.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());

        String name = listInfo.getName();
        String attribCols =  listInfo.getTypedColumns();
        String desc = listInfo.getDesc();
        String inds = listInfo.getInds();
        // The content name is trimmed, and null becomes an empty string, so the later checks never
        // see null.
        inds = inds == null ? "" : inds.trim();

        if (listInfo.getColumns().isEmpty())
            throw new  BadLookupListContentsFieldNameException(FieldNameExceptionType.NO_COLUMNS);
        if (attribCols.length() >= LOOKUP_LIST_FIELDS_LIST_MAX_LENGTH)
            throw new  LookupListFieldListTooLongException(listInfo.getName(), attribCols);
        if (desc.length() > LOOKUP_LIST_DESC_MAX_LENGTH)
            throw new  LookupListDescTooLongException(Integer.toString(desc.length()));
        if (!LOOKUP_LIST_NAME_PATTERN.matcher(name).matches())
            throw new  BadLookupListNameException(name);

        int keyCount = 0;
        Set<String> dataCols = new HashSet<String>();
        for (LookupListColumn col : listInfo.getColumns()) {
            // Each column starts with the 28-character data limit and is raised to 32 when it is a
            // key. For example, a 30-character name passes as a key but fails as a data column.
            int maxLen = LOOKUP_LIST_DATA_FIELD_NAME_MAX_LENGTH;
            if (col.isData())
                dataCols.add(col.getName());
            else {
                keyCount ++;
                maxLen = LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH;
            }
            if (col.getName().length() > maxLen)
                throw new  BadLookupListContentsFieldNameException(FieldNameExceptionType.MAX_LEN_EXCEEDED, listInfo.getInds(), col.getName(), maxLen, col.isKey());
        }
        if (keyCount > LOOKUP_LIST_KEY_FIELD_COUNT_MAX) {
            throw new LookupListDefinitionException(new ResourceEntry("rules.lookupLists.too.many.keys.fmt.txt",  new String[] { keyCount + "", LOOKUP_LIST_KEY_FIELD_COUNT_MAX + "" }));
        }


        // For file-based lists a missing content file shows up as a null timestamp and is reported
        // as `OptimisticLockException`. Only after that is the file type checked.
        if (listInfo.getType() == LookupList.LookupListType.RULEONLY ) {
            // file based lookup lists
            if (getLookupListContentsLastModifiedTimestamp(listInfo) == null)
                throw new OptimisticLockException();
            else {

                if (!LookupListImpl.isSupportedContentSource(inds))
                    throw new BadLookupListContentsFileNameException(inds);
            }
        }

        // The duplicate-name query covers active and inactive lists alike and receives the name
        // upper-cased.
        List listsInfo = getLookupLists(name, null, LookupListQueryType.ALL, false, null, null);
        if (listsInfo != null && listsInfo.size() > 0)
            throw new DuplicateLookupListNameException(name);

        if (listInfo.getStorageType() == LookupListStorageType.FILESYSTEM) {
            listsInfo = getLookupLists(null, inds, LookupListQueryType.ALL, false, null, null);
            if (listsInfo != null && listsInfo.size() > 0)
                throw new DuplicateLookupListInputDatasetException(((LookupList) listsInfo.get(0)).getName());

            // Make sure that data column names do not match existing ones
            List<LookupList> allLookupLists = getLookupLists(null, null, LookupListQueryType.ALL, false, null, null);
            // Data column names must be unique among all lists, because a data column is addressed
            // by name alone. A clash with a different list raises an error naming both the column
            // and the other list.
            for (LookupList listDef : allLookupLists) {
                String existingListName = listDef.getName();
                for (LookupListColumn c : listDef.getColumns())
                    if (c.isData() && dataCols.contains(c.getName()))
                        if (!name.equals(existingListName))
                            throw new  LookupListDefinitionException(new ResourceEntry("rules.lookupLists.duplicate.data.column.name.fmt.txt",
                                                                                      new String [] {c.getName(), existingListName}));

            }
        }

        // New definitions start at update number 1. Later updates and deletes send this number
        // back for the optimistic check.
        listInfo.setLstupdtNbr(new Integer(1));


        _dao.create("addLookupList", listInfo);


        // For ANALYST lists each key column gets a field row: `sort_order` counts 0, 1, … in
        // column order, and only the first key is marked for analyst display. Keys ACCT and CARD
        // give (0, shown) and (1, hidden). These rows use the id that `listInfo` carries after the
        // insert.
        if (listInfo.getType() == LookupList.LookupListType.ANALYST) {
            List fields = new ArrayList();
            int ii = 0;
            for(LookupListColumn column: listInfo.getColumns()) {
                if(column.getUsage() == LookupListColumnUsage.KEY) {
                    Map fieldInfo = new HashMap();
                    fieldInfo.put("hotlist_id", listInfo.getId());
                    fieldInfo.put("field_id", column.getFieldId());
                    fieldInfo.put("analyst_display_ind", new Boolean(ii == 0));
                    fieldInfo.put("createUser", _authorizationManager.getUsername());
                    fieldInfo.put("sort_order", ii);
                    ii++;
                    _dao.create("addLookupListFields", fieldInfo);
                }
            }
        }

    }

    /**
     * Only description, content name and expiration days change here. The description must be
     * non-null and at most 100 characters, and the content name must be a supported type. An
     * ACTIVE list with the same content name is a conflict only when its trimmed name differs from
     * this one's, so a list may keep its own file. A stale update number gives
     * `OptimisticLockException`.
     */
    @Override
    public void updateLookupListDefinition(LookupList listInfo)
    throws
    ServiceException,
    LookupListDescTooLongException, OptimisticLockException, BadLookupListContentsFileNameException, DuplicateLookupListInputDatasetException{
        if (log.isDebugEnabled()) {
            log.info("Entering updateLookupListDefinition: " + listInfo);
        }
        Integer lookupListId = listInfo.getId();
        Integer lstupdatNbr  = listInfo.getLstupdtNbr();
        String desc = listInfo.getDesc();
        String name = listInfo.getName();
        String inds = listInfo.getInds();
        inds        = inds == null ? "" : inds.trim();

        if (!(desc != null && desc.length() <= LOOKUP_LIST_DESC_MAX_LENGTH))
            throw new  LookupListDescTooLongException(Integer.toString(desc.length()));
        if (!(inds != null && LookupListImpl.isSupportedContentSource(inds)))
            throw new BadLookupListContentsFileNameException(inds);
        // Check if input dataset is same as an existing active inds
        List listsInfo = getLookupLists(null, inds, LookupListQueryType.ACTIVE, false, null, null);
        if (listsInfo != null && listsInfo.size() > 0 && !((LookupList) listsInfo.get(0)).getName().trim().equals(name.trim()))
            throw new DuplicateLookupListInputDatasetException(((LookupList) listsInfo.get(0)).getName() + "=" + name);
        Map params = new HashMap();
        params.put("id",        lookupListId);
        params.put("lstupdtNbr", lstupdatNbr);
        params.put("createUser", _authorizationManager.getUsername());
        params.put("desc", desc);
        params.put("inds", inds);
        params.put("expDate", listInfo.getExpirationDays());
        try {
            _dao.update("updateLookupListDefinition", params);
        } catch (NoRecordsUpdatedException nux) {
            throw new OptimisticLockException(name);
        }
    }


    /**
     * Passes the whole list as the statement parameter. Zero rows updated means the definition
     * changed since it was read.
     */
    @Override
    public void activateLookuplist(LookupList lookupList)
    throws OptimisticLockException {
        try {
            _dao.update("activateLookupList", lookupList);
        } catch (NoRecordsUpdatedException nux) {
            throw new OptimisticLockException(lookupList.getName());
        }
    }

    /**
     * Deactivation is refused while any rule uses the list, because those rules would lose their
     * data source.
     */
    @Override
    public void deactivateLookuplist(LookupList lookupList) throws OptimisticLockException, LookupListInUseException {
        ensureLookupListNotInUse(lookupList);

        try {
            _dao.update("deactivateLookupList", lookupList);
        } catch (NoRecordsUpdatedException nux) {
            throw new OptimisticLockException(lookupList.getName());
        }
    }

    /**
     * Inserts or updates one content row and then notifies every OSE server. A missing TIMESTAMP
     * is added to the caller's map as UTC time in `yyyy-MM-dd'T'HH:mm:ss'Z'` form, so callers see
     * the change. The row hash depends only on key values, so changing a data value for existing
     * keys updates that row instead of adding one.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void addLookupListContent(LookupList lookupList, Map entry) throws ServiceException, LookupListUpdateContentException
    {

        Set<String> keys = entry.keySet();
        String[] startingKeys = keys.toArray( new String [] {} );
        boolean timestampValueGiven = false;
        // The test is exact and case-sensitive, so only an upper-case `TIMESTAMP` key counts as
        // supplied.
        for (String key : startingKeys) {
            if (key.compareTo("TIMESTAMP") == 0) {
                timestampValueGiven = true;
            }
        }
        if (!timestampValueGiven) {
            SimpleDateFormat df  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date now = new java.util.Date();
            String iso8601 = df.format(now);
            entry.put("TIMESTAMP", iso8601);
        }
        String digest = getLookupListEntryDigest(lookupList, entry);
        Map parms = new HashMap();
        parms.put("id",       lookupList.getId());
        parms.put("rowhash",  digest);
        String exitingRowHash = (String) _dao.get("checkIfEntryExists", parms, String.class);
        Map row = new HashMap();
        row.put("id",  lookupList.getId());
        row.put("lastUpdateUser", getUser());

        // Packs values into one fixed-width string: each column takes exactly its byte size, and
        // values are cut or space-padded to fit. Values are fetched by upper-cased column name, so
        // entry keys must be upper-case. For columns ACCT(8) and AMT(6), ACCT `12345` and AMT
        // `99.5` give `12345   99.5  ` (14 characters).
        int nChars = 0;
        List<LookupListColumn> columns = lookupList.getColumns();
        for (LookupListColumn c: columns)
            nChars += c.getByteSize();
        char[] list_data = new char[nChars];
        Arrays.fill(list_data, ' ');
        int destPos = 0;
        for (LookupListColumn c: columns) {
            String ucase = c.getName().toUpperCase();
            String value = (String) entry.get(ucase);
            if (value != null) {
                char [] valueChars = value.toCharArray();
                System.arraycopy(valueChars, 0, list_data, destPos, Math.min(valueChars.length, c.getByteSize()));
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
        // Marks the list's contents as changed after the write, whether the row was inserted or
        // updated.
        _dao.update("contentChanged", row);


        OseService _oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService");
        Collection<OseServer> oseServers = _oseService.getServers();

        // Every server is tried even after one fails. The last failure is wrapped in
        // `LookupListUpdateContentException` so the caller knows that at least one engine missed
        // the update.
        if (oseServers != null) {
            ServiceException exceptionEncountered = null;
            for (OseServer oseSelectedServer : oseServers) {
                try {
                    _oseService.notifyLookupListUpdateEntry(oseSelectedServer, lookupList, entry, false);
                } catch (ServiceException e) {
                    exceptionEncountered = e;
                }
            }
            if (exceptionEncountered != null) {
                exceptionEncountered.printStackTrace();
                throw new LookupListUpdateContentException(exceptionEncountered);
            }
        }

    }

    /**
     * Row identity for content rows: the MD5 of the key column bytes built by
     * `getLookupListEntryMD5Hash`, encoded in Base64. Add, delete and existence checks all use
     * this digest, so they agree on which row an entry means.
     */
    public String getLookupListEntryDigest(LookupList lookupList, Map entry) throws ServiceException {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceException();
        }

        this.getLookupListEntryMD5Hash(md5, (List<LookupListColumn>) lookupList.getColumns(), entry);
        String encodedDigest = Base64.encodeBase64String(md5.digest());
        return encodedDigest;
    }

    /**
     * Deletes the row matching the key values, marks the contents changed, stamps the map with the
     * current UTC TIMESTAMP, and sends a delete to every OSE server. Unlike the add path,
     * TIMESTAMP is always overwritten here. An already missing row is ignored, both in the
     * database and on the servers.
     */
    @Override
    public void deleteLookupListContent(LookupList lookupList, Map keyValues) throws ServiceException, LookupListUpdateContentException
    {
        String digest = getLookupListEntryDigest(lookupList, keyValues);
        Map parms = new HashMap();
        parms.put("id",       lookupList.getId());
        parms.put("rowhash",  digest);
        try {
           _dao.delete("updateLookupListContent_delete", parms);
        } catch (NoRecordsUpdatedException e) {
            // swallow -- the entry may already have been deleted
        }
        _dao.update("contentChanged", parms);
        // Add iso8601 timestamp for when this deletion occurred
        SimpleDateFormat df  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        java.util.Date now = new java.util.Date();
        String iso8601 = df.format(now);
        keyValues.put("TIMESTAMP", iso8601);

        OseService _oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService");
        Collection<OseServer> oseServers = _oseService.getServers();

        if (oseServers != null) {
            ServiceException exceptionEncountered = null;
            for (OseServer oseSelectedServer : oseServers) {
                try {
                    _oseService.notifyLookupListUpdateEntry(oseSelectedServer, lookupList, keyValues, true);
                } catch (ServiceException e) {
                    Throwable t = e.getCause();
                    // Only an engine `LOOKUPLIST_ENTRY_NOT_FOUND` is ignored, because the server
                    // already lacks the entry. Any other failure, or any failure without a
                    // `LookupListException` cause, is kept and reported after all servers are
                    // tried.
                    if (t != null && t instanceof LookupListException) {
                        LookupListException.LookupListErrorCode code = ((LookupListException)t).getErrorCode();
                        // ignore errors where the entry was not found, treat other exceptions as errors
                        if (code != LookupListException.LookupListErrorCode.LOOKUPLIST_ENTRY_NOT_FOUND) {
                            exceptionEncountered = e;
                        }
                    } else {
                        exceptionEncountered = e;
                    }
                }
            }
            if (exceptionEncountered != null) {
                exceptionEncountered.printStackTrace();

                throw new LookupListUpdateContentException(exceptionEncountered);
            }
        }
    }



    /**
     * The hash is built with the key layout of the first list only, then searched across every id
     * given, with analyst lists only. All lists passed should therefore share the same key columns
     * and sizes. The id list must not be empty.
     */
    @Override
    public List<Map<String,Object>> existsInLookupListContent(List<Integer> lookupListIds, Map entry) throws ServiceException {
        Integer lookupListId = lookupListIds.get(0);

        LookupList lookupList = getLookupList(lookupListId);

        if(lookupList == null) {
            log.warn("LookupListId: " + lookupListId + " is not a valid lookup list.");
            return null;
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceException();
        }

        List<LookupListColumn> columns = (List<LookupListColumn>) lookupList.getColumns();

        getLookupListEntryMD5Hash(md5, columns, entry);

        String hash = Base64.encodeBase64String(md5.digest());
        md5.reset(); // Start over on next message

        Map params = new HashMap();
        params.put("ids",      lookupListIds);
        params.put("rowhash",  hash);
        params.put("analystListOnly", true);

        List<Map<String,Object>> rowData = (List<Map<String,Object>>) _dao.getAll("checkIfEntryExistsInLists", params, ITypeLiteral.MAP_SO.refClass());

        return rowData;
    }

    /**
     * Returns the transaction ids whose key values appear in the list. One hash is computed per
     * transaction, and one query asks which hashes exist. Transactions with equal keys share a
     * hash, so all of them are returned together. For example, t1 and t2 with the same keys plus
     * t3 with other keys, where only the first hash is found, give [t1, t2]. Transactions without
     * `cmx_tran_id` are still hashed but can never be returned.
     */
    @Override
    public List<String> existsInLookupListContent(Integer lookupListId, List<Map> transactionListMap) throws ServiceException {
        List<String> result = new ArrayList<String>(transactionListMap.size());
        HashMap<String,List<String>> hashToTranIds = new HashMap<String,List<String>>(transactionListMap.size());
        LookupList lookupList = getLookupList(lookupListId);


        if(lookupList == null) {
            log.warn("LookupListId: " + lookupListId + " is not a valid lookup list.");
        } else {
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new ServiceException();
            }
            List<LookupListColumn> columns = (List<LookupListColumn>) lookupList.getColumns();
            HashSet<String> rowHashes = new HashSet<String>(columns.size());

            for(Map transactionMap : transactionListMap) {

                getLookupListEntryMD5Hash(md5, columns, transactionMap);

                String hash = Base64.encodeBase64String(md5.digest());
                md5.reset(); // Start over on next message

                rowHashes.add(hash);

                String transId = (String) transactionMap.get("cmx_tran_id");
                if(transId == null) {
                    log.warn("Encountered a null cmx_tran_id while calling existsInLookupListContent");
                } else {
                    List<String> ids = hashToTranIds.get(hash);
                    if(ids == null) {
                        ids = new ArrayList<String>();
                        hashToTranIds.put(hash,ids);
                    }
                    ids.add(transId);
                }
            }

            Map params = new HashMap();
            params.put("id", lookupList.getId());
            params.put("rowhashes", rowHashes);

            List<String> foundHashes = (List<String>) _dao.getAll("checkIfEntriesExists", params, String.class);

            for(String hash : foundHashes) {
                List<String> ids = hashToTranIds.get(hash);
                if (ids != null) {
                    result.addAll(ids);
                }
            }
        }

        return result;
    }


    /**
     * Feeds the digest with each key column in column order. Each value is turned into bytes in
     * the platform default charset and right-padded with spaces to its byte size; a missing value
     * gives all spaces. For example, key ACCT(8) with `1234` adds `1234    `. A value longer than
     * the byte size raises `ServiceException`. `updateSOR` builds its `keys` string in the same
     * padded layout before hashing, so changing the order or padding here breaks matching with
     * rows loaded there.
     */
    private void getLookupListEntryMD5Hash(MessageDigest md5, List<LookupListColumn> columns, Map transactionMap) throws ServiceException {
        for (LookupListColumn c: columns)
            if (c.isKey()) {
                String ucase = c.getName().toUpperCase();
                String value = (String) transactionMap.get(ucase);
                byte [] keyBytes = new byte[c.getByteSize()];
                Arrays.fill(keyBytes, (byte) ' ');
                if (value != null) {
                    byte[] valueBytes = value.getBytes();
                    if (valueBytes.length > c.getByteSize()) {
                        ResourceEntry r = new ResourceEntry("rules.lookupLists.cols.valueToLong.fmt.txt",
                                                            new String[]{c.getName(), new Integer(valueBytes.length).toString(), new Integer(c.getByteSize()).toString()} );
                        log.info(r.toString());
                        throw new ServiceException(r);
                    }

                    System.arraycopy(valueBytes, 0, keyBytes, 0, valueBytes.length);
                }
                // The digest accumulates across keys, so callers must start from a fresh or reset
                // `MessageDigest` for each entry.
                md5.update(keyBytes);
            }
    }

    /**
     * Loads the definition by id and delegates; an unknown id fails inside `getLookupList`.
     */
    @Override
    public boolean addLookupListContentFromTrx(Integer lookupListId, String trxTableName, String transactionId)
    throws ServiceException, LookupListUpdateContentException

    {

        LookupList lookupList = getLookupList(lookupListId);

        return addLookupListContentFromTrx(lookupList, trxTableName, transactionId);

    }

    /**
     * Reads one transaction's values from the transaction repository, requesting only the list's
     * key column names. String values are trimmed, and the map is then added as a content row.
     * Returns false when the transaction is not found.
     */
    @Override
    public boolean addLookupListContentFromTrx(LookupList lookupList, String trxTableName, String transactionId)
    throws ServiceException, LookupListUpdateContentException

    {

        List keyColumns = new ArrayList();
        for (LookupListColumn c: lookupList.getColumns()) {
            if (c.isKey()) {
                String name = c.getName().toUpperCase();
                keyColumns.add(name);
            }
        }

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("tableName", trxTableName);
        params.put("transactionId", transactionId);
        params.put("columns", keyColumns);

        Map<String, Object> dataValues = (Map) _transactionRepositoryDAO.get("getTrxForLookupList", params, Map.class);
        if (dataValues != null)    {
            Set<String> keys = dataValues.keySet();
            // Replacing the value of an existing key is not a structural change to the map, so
            // this does not disturb the iteration. Putting a new key inside this loop would.
            for ( String key : keys) {
                Object value = dataValues.get(key);
                if ( (value instanceof String) ) {
                    String s = ((String) value).trim();
                    dataValues.put(key, s);
                }
            }
            addLookupListContent(lookupList, dataValues);
            return true;
        }
        return false;
    }





    /**
     * Id-based overload; it resolves the definition and then delegates.
     */
    @Override
    public boolean deleteLookupListContentFromTrx(Integer lookupListId, String trxTableName, String transactionId)
    throws ServiceException, LookupListUpdateContentException

    {

        LookupList lookupList = getLookupList(lookupListId);

        return deleteLookupListContentFromTrx(lookupList, trxTableName, transactionId);

    }

    /**
     * Mirror of the add-from-transaction path: the same key-column read and the same trimming,
     * then a delete. Returns false when the transaction is missing.
     */
    @Override
    public boolean deleteLookupListContentFromTrx(LookupList lookupList, String trxTableName, String transactionId)
    throws ServiceException, LookupListUpdateContentException

    {

        List keyColumns = new ArrayList();
        for (LookupListColumn c: lookupList.getColumns()) {
            if (c.isKey()) {
                String name = c.getName().toUpperCase();
                keyColumns.add(name);
            }
        }

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("tableName", trxTableName);
        params.put("transactionId", transactionId);
        params.put("columns", keyColumns);

        Map<String, Object> keyValues = (Map) _transactionRepositoryDAO.get("getTrxForLookupList", params, Map.class);
        if (keyValues != null)    {
            Set<String> keys = keyValues.keySet();
            for ( String key : keys) {
                Object value = keyValues.get(key);
                if ( (value instanceof String) ) {
                    String s = ((String) value).trim();
                    keyValues.put(key, s);
                }
            }
            deleteLookupListContent(lookupList, keyValues);
            return true;
        }
        return false;
    }


    /**
     * Streams a list's contents as an attachment. CSV files are sent from the web location as they
     * are. SOR contents are first exported by SAS to a temporary CSV or dataset. Other SAS
     * datasets are decrypted into a temporary copy without datamask formats. SAS errors are only
     * logged; a file that then does not exist is reported below with the reason.
     */
    @Override
    public void downloadLookupListContent(String inds, String fileType, HttpServletResponse res) throws ServiceException, OptimisticLockException
    {
        String sourceFilename = "";
        String tempSASds = "";
        boolean removeTempFile = false;
        String downloadedFilename = null;

        if (LookupListImpl.isContentCsv(inds)) {
            sourceFilename = getLookupListLocationWeb() + inds;
            downloadedFilename = inds;
        } else if (LookupListImpl.isContentSor(inds)) {
            // Extract the SOR contents into a temporary file
            boolean isCSV = "csv".equals(fileType);
            String fileNameExtension = isCSV ? ".csv" : ".sas7bdat";
            // For SOR contents the list id is the text before the first dot. For example, a name
            // beginning `42.` gives id 42, a temporary file `t42_<millis>` and the download name
            // `l42.csv` or `l42.sas7bdat`.
            Integer lookupListId = Integer.parseInt(inds.substring(0, inds.indexOf(".")));
            LookupList lookupList = getLookupList(lookupListId);
            tempSASds = "t" + inds.substring(0, inds.indexOf(".")) + "_" + System.currentTimeMillis();
            sourceFilename = getLookupListLocationWeb() + tempSASds + fileNameExtension;
            removeTempFile = true;
            downloadedFilename = "l" + inds.substring(0, inds.indexOf(".")) + fileNameExtension;

            SasBuffer sasStmts  = new SasBuffer();
            if (isCSV) {
                sasStmts.appendLineEnd("proc export data=WORK.SOR_VIEW");
                // SAS writes through the SAS location while Java reads the same file through the
                // web location, so both properties must point at one directory.
                sasStmts.appendLineEnd("outfile='" + getLookupListLocationSas() + tempSASds + fileNameExtension + "'");
                sasStmts.appendLineEnd("dbms=csv");
                sasStmts.appendSasStmt("replace");
                sasStmts.appendSasStmt("run");
            } else {
                sasStmts.appendSasStmt("libname LOOKLIB  \"" + getLookupListLocationSas() + "\"");
                sasStmts.appendSasStmt("data LOOKLIB." + tempSASds);
                sasStmts.appendSasStmt("   set WORK.SOR_VIEW");
                sasStmts.appendSasStmt("run");
            }

            log.info("Extracting lookuplist from SOR using SAS: " + sasStmts.toString());

            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
            // The setup code defines `WORK.SOR_VIEW` over the database rows, and the export
            // statements after it read that view.
            sasServer.initServerForLookupListQuery(getLookupList_SOR_StorageSqlSetupCode(lookupList) + sasStmts);
            int errorCount = sasServer.getErrorCount();
            if (errorCount > 0) {
                String msg = "Error decrypting lookuplist " + inds;
                log.warn(msg + ": " + sasServer.getErrorMessages());
                log.info("SAS LOG: " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
            int warningCount = sasServer.getWarningCount();
            if (warningCount > 0) {
                log.info("Warnings issued decrypting lookuplist " + inds + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
        } else {
            // Decrypt the SAS dataset into a temporary copy
            LookupList listInfo = new LookupListImpl();
            listInfo.setName(getLookupListLocationWeb());
            listInfo.setInds(inds);
            downloadedFilename = inds;
            tempSASds = "temp" + System.currentTimeMillis();
            sourceFilename = getLookupListLocationWeb() + tempSASds + "." + inds.substring(inds.indexOf(".") + 1);
            removeTempFile = true;

            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
            SasBuffer sasStmts  = new SasBuffer();
            sasStmts.appendSasStmt("libname LOOKLIB  \"" + getLookupListLocationSas() + "\"");
            sasStmts.appendSasStmt("data LOOKLIB." + tempSASds);
            // The source dataset is opened with the read password held in the `saslkupw` macro
            // variable, and the copy is written without encryption.
            sasStmts.appendSasStmt("   set LOOKLIB." + removeExtension(inds) + "(read=\"%superq(saslkupw)\")");
            // With `deleteFormat` true, the statement names only the masked variables. A SAS
            // `format` statement naming variables without a format removes their formats, so the
            // copy holds unmasked values.
            String formatStmt = getLookupListFormatStmt(inds, true);
            if (formatStmt != null && !formatStmt.isEmpty()) {
                sasStmts.appendSasStmt(formatStmt);
            }
            sasStmts.appendSasStmt("run");

            log.info("Decrypting lookuplist using SAS: " + sasStmts.toString());

            sasServer.runStatements(sasStmts.toString());
            int errorCount = sasServer.getErrorCount();
            if (errorCount > 0) {
                String msg = "Error decrypting lookuplist " + inds;
                log.warn(msg + ": " + sasServer.getErrorMessages());
                log.info("SAS LOG: " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
            int warningCount = sasServer.getWarningCount();
            if (warningCount > 0) {
                log.info("Warnings issued decrypting lookuplist " + inds + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
        }

        // The computed path is checked against the path validator's blacklist before any file is
        // opened.
        PathValidator pv = new PathValidator();
        if (pv.isInBlackList(sourceFilename)) {
            throw new ServiceException(new ResourceEntry("rules.lookupLists.file.invalid.path.txt"));
        }

        File file = new File(sourceFilename);
        // The file must exist, be readable and be a regular file. Any failure falls through to the
        // message selection below.
        if (file.exists() && file.canRead() && file.isFile()) {
            FileInputStream fis = null;
            ServletOutputStream out = null;
            res.setContentType("APPLICATION/OCTET-STREAM");
            res.setHeader("Content-Disposition", "attachment; filename=\"" + downloadedFilename + "\"");
            try {
                out = res.getOutputStream();
                fis = new FileInputStream(sourceFilename);
                byte[] buffer = new byte[8192];
                int nRead;
                while ((nRead = fis.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, nRead);
                }
            } catch (Throwable th) {
                log.error("Download failed because of " + th.getMessage() + ": user=" + getUser() + " file=" + sourceFilename +
                               "\n" + StringUtils.getPartialStackTrace(th, 999));
                Throwable th1 = th.getCause();
                if (removeTempFile && !file.delete()) {
                    log.warn("Unable to delete decrypted file " + file.getAbsolutePath());
                }
                while (th1 != null) {
                    th1 = th1.getCause();
                }
                // A streaming failure is logged and the method returns normally, because headers
                // and part of the body may already be sent. The temporary copy is removed in this
                // path as well as in `finally`.
                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Throwable th) {
                        // ignore
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Throwable th) {
                        // ignore
                    }
                }
                if (removeTempFile && !file.delete()) {
                    log.warn("Unable to delete decrypted file " + file.getAbsolutePath());
                }
            }
            return;
        }

        String msg = null;
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        // Picks the first failing condition in the order missing, unreadable, not a regular file,
        // so the message names the actual cause.
        if (!file.exists()) {
            msg = msgs.getMessage("rules.lookupLists.download.file.not.found.fmt.txt", sourceFilename);
        } else if (!file.canRead()) {
            msg = msgs.getMessage("rules.lookupLists.download.file.not.readable.fmt.txt", sourceFilename);
        } else if (!file.isFile()) {
            msg = msgs.getMessage("rules.lookupLists.download.file.not.file.fmt.txt", sourceFilename);
        } else {
            msg = msgs.getMessage("rules.lookupLists.download.file.failed", sourceFilename);
        }
        ServiceException ex = new ServiceException(msg);
        throw ex;
    }

    /**
     * Generates SAS code defining view `WORK.SOR_VIEW`, which decodes this list's database rows
     * back into columns. Each column is cut from `STRING_LIST_DATA` at a running 1-based offset
     * that advances by its byte size. For ACCT(16, char) and AMT(8, numeric), ACCT reads positions
     * 1–16 and AMT is `input(substr(...,17,8), IEEE8.0)`. The offsets must follow the same packing
     * as `addLookupListContent` and `updateSOR`.
     */
    protected String getLookupList_SOR_StorageSqlSetupCode(LookupList listInfo)
    {
        SasBuffer sb = new SasBuffer();
        sb.appendSasStmt("libname SOR (WDB2)");
        sb.appendSasStmt("data WORK.SOR_VIEW / view=WORK.SOR_VIEW");
        sb.appendSasStmt("   set SOR.FCM_LOOKUP_LIST_CONTENTS (where=(hotlist_id eq " + listInfo.getId() + "))");
        sb.append("   keep ");
        for (LookupListColumn column: listInfo.getColumns()) {
            sb.append(column.getName() + " ");
        }
        sb.appendSasStmt(" ");

        // Split the packed row data back into the individual columns
        int startPos = 1;
        for (LookupListColumn column: listInfo.getColumns()) {
            sb.appendSasStmt("temp = substr( STRING_LIST_DATA, " + startPos + ", " + column.getByteSize() + ")");
            if (column.getDataType() == LookupListColumnDataType.NUMERIC) {
                sb.appendSasStmt("Length " + column.getName() + " 8.");
            } else {
                sb.appendSasStmt("Length " + column.getName() + " $" + column.getByteSize());
            }
            if (!StringUtils.isEmpty(column.getSasInformat())) {
                sb.appendSasStmt("   " + column.getName() + " = input( substr( STRING_LIST_DATA, " + startPos + ", " +
                                 column.getByteSize() + "), " + column.getSasInformat() + column.getByteSize() + ".)");
            } else if (column.isNumeric()) {
                // Numeric columns without an informat always read 8 bytes as IEEE doubles,
                // matching the `ieee8.0` packing used in `updateSOR`.
                sb.appendSasStmt("   " + column.getName() + " = input(substr( STRING_LIST_DATA, " + startPos + ", 8), IEEE8.0)");
            } else {
                sb.appendSasStmt("   " + column.getName() + " = substr( STRING_LIST_DATA, " + startPos + ", " + column.getByteSize() + ")");
            }
            startPos += column.getByteSize();
        }
        // Display formats are attached after decoding, so views and exports show values in the
        // configured format.
        for (LookupListColumn column: listInfo.getColumns()) {
            if (column.getSasDisplayFormat() != null) {
                sb.appendSasStmt("Format " + column.getName() + " " + column.getSasDisplayFormat() + column.getByteSize() + ".");
            }
        }
        sb.appendSasStmt("run");
        return sb.toString();
    }


    /**
     * Only SOR-stored lists are processed. `sor_<id>.sas7bdat` in the web location is rebuilt when
     * it is missing, when the list has no refresh date, or when the refresh date is after the
     * file's creation time. The rebuilt dataset is encrypted with the `saslkupw` read password and
     * is the file the second HOTLIST record refers to.
     */
    @Override
    public void deployLookupListContent(List<LookupList> lookupLists) throws ServiceException    {

        for (LookupList listInfo: lookupLists) {
            String publishFullyQrceFilename = "";
            String publishFilename =  "";
            boolean removeTempFile = false;
            String downloadedFilename = null;

            if (listInfo.getStorageType() == LookupListStorageType.SOR) {
                Date lastUpdated = new Date();
                Date lastDeployed = new Date();
                boolean reDeployList = false;

                // First validate last deployment time against last updated time from the lookup list object
                Path file = Paths.get(getLookupListLocationWeb() + "sor_"+ listInfo.getId() + ".sas7bdat");
                // `NOFOLLOW_LINKS` makes a symbolic link count as present without following it to
                // a target.
                if(Files.exists(file, new LinkOption[]{ LinkOption.NOFOLLOW_LINKS})) {

                    BasicFileAttributes attr = null;
                    try {
                        attr = Files.readAttributes(file, BasicFileAttributes.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    FileTime t = attr.creationTime();
                    lastDeployed.setTime(t.toMillis());
                    lastUpdated = listInfo.getRefreshDate();
                    if (lastUpdated == null )
                        reDeployList = true;
                    else
                        if (lastUpdated.after(lastDeployed))
                            reDeployList = true;
                } else {
                    reDeployList = true;
                }

                // A list whose dataset is newer than its last change is skipped, so repeated
                // deployments do not re-extract unchanged lists.
                if (reDeployList) {
                    publishFilename =  "sor_"+listInfo.getId();
                    String publishFullyQualifiedFilename = getLookupListLocationWeb() +  publishFilename + ".sas7bdat";




                    SasBuffer sasStmts  = new SasBuffer();
                    sasStmts.appendSasStmt("libname LOOKLIB  \"" + getLookupListLocationSas() + "\"");
                    // The member name matches the `sor_<id>` name used in the existence check
                    // above and in the HOTLIST `INDS` field.
                    sasStmts.appendSasStmt("data LOOKLIB."  + publishFilename + "(encrypt=yes read=\"%superq(saslkupw)\")");
                    sasStmts.appendSasStmt("   set WORK.SOR_VIEW");
                    sasStmts.appendSasStmt("run");

                    log.info("Extracting lookuplist from SOR using SAS: " + sasStmts.toString());

                    RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
                    try {
                        // An exception while running the statements becomes a `ServiceException`
                        // carrying the formatted publish error. SAS errors reported after a normal
                        // run are handled separately below.
                        sasServer.initServerForLookupListQuery(getLookupList_SOR_StorageSqlSetupCode(listInfo) + sasStmts);
                    } catch (Exception e) {
                        ResourceEntry r = new ResourceEntry("rules.ruleAction.buildService.lookupListPublishError.fmt.txt",
                                                            new String[] {listInfo.getName(), listInfo.getId().toString()});
                        log.info(resourceBundleUtil.getString(r) + ": " + sasServer.getErrorMessages());
                        throw new ServiceException (resourceBundleUtil.getString(r) + e.getMessage());
                    }
                    int errorCount = sasServer.getErrorCount();
                    if (errorCount > 0) {
                        ResourceEntry r = new ResourceEntry("rules.ruleAction.buildService.lookupListPublishError.fmt.txt",
                                                            new String[] {listInfo.getName(), listInfo.getId().toString()});
                        log.info(resourceBundleUtil.getString(r) + ": " + sasServer.getErrorMessages());

                        log.info("SAS LOG: " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
                        throw new ServiceException(resourceBundleUtil.getString(r));
                    }
                    int warningCount = sasServer.getWarningCount();
                    if (warningCount > 0) {
                        log.info("Warnings issued extracting lookuplist " + listInfo.getId() + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
                    }
                }
            }
        }
    }


    /**
     * Loads the content file for a new list, refusing names already used by an active list. An
     * uploaded SAS dataset is re-saved encrypted under the client's file name and its temporary
     * file deleted. A CSV replaces any earlier file of that name by rename. The resulting column
     * names are then checked, and a column named `timestamp` in any case is reserved and refused,
     * deleting the new file. Last, the loader script is run with `put`. Returns the client-side
     * file name.
     */
    @Override
    public String loadLookupListContents(HttpServletRequest httpRequest)
    throws
    BadLookupListContentsFileNameException,
    LookupListFieldListTooLongException,
    LookupListUploadFailedException,
    ServiceException, DuplicateLookupListInputDatasetException {


        if (log.isDebugEnabled()) {
            log.info(getMethodName() + " " + httpRequest);
        }
        UploadedFileInfo uploadedFileInfo = uploadLookupListContentsFile(httpRequest, false);
        // `getInPath` holds the client's file name, which becomes the content name. `getInds`
        // holds the `upload_temp_` name of the uploaded copy.
        String inds = uploadedFileInfo.getInPath();
        File uploadedFile = new File(uploadedFileInfo.getFileName());
        if (LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds())) {
            try {
                encryptSasDataset(uploadedFileInfo, inds);
            } catch (ServiceException e) {
                throw e;
            } finally {

                // The uploaded temporary file is removed whether or not encryption succeeds; only
                // the encrypted copy remains.
                uploadedFile.delete(); // original uploaded file
            }
        } else {

            String oldFileName = getLookupListLocationWeb() + inds;
            File oldFile = new File(oldFileName);
            if (oldFile.exists()) {
                oldFile.delete();
            }

            // The earlier file of the same name was already deleted above, so a failed rename
            // leaves no file under the content name.
            if (!uploadedFile.renameTo(oldFile)) {
                throw new ServiceException("Unable to rename " + uploadedFileInfo.getFileName() + " to " + oldFileName);
            }
            if (log.isDebugEnabled()) {
                log.info(getMethodName() + ": Renamed " + uploadedFileInfo.getFileName() + " to " + oldFileName);
            }
        }

        List<LookupListColumn> columns = getLookupListColumnsFromFile(inds);
        for (LookupListColumn column : columns) {
           if(column.getName().compareToIgnoreCase("timestamp") == 0) {
                String fileName = getLookupListLocationWeb() + inds;
                File oldFile = new File(fileName);
                boolean status = oldFile.delete();
                throw new ServiceException(new ResourceEntry("rules.lookupLists.cols.reserved.txt", new String [] { inds }));
           }
        }

        try {
            runLookupListScript("put", inds, LookupListImpl.isContentSasDataset(inds));
        } catch (LookupListUploadFailedException ufx) {
            log.info(getMethodName() + ": Failed upload attempt: " + uploadedFile + " " + ufx.getMessage());
            String fileName = getLookupListLocationWeb() + inds;
            File oldFile = new File(fileName);
            // When the loader fails the local file is deleted too, so a list is never left with a
            // local file missing from the loader location.
            boolean status = oldFile.delete();
            throw ufx;
        }

        if (log.isDebugEnabled()) {
            log.info(getMethodName() + ": " + inds);
        }
        return inds;
    }

    /**
     * Copies the uploaded dataset member into an encrypted member named after the content name,
     * re-applying any datamask formats found on the upload. For example, temporary
     * `upload_temp_123.sas7bdat` is read as member `upload_temp_123`, and content name
     * `cards.sas7bdat` is written as encrypted member `cards`. SAS errors raise
     * `ServiceException`; warnings are only logged.
     */
    public void encryptSasDataset (UploadedFileInfo uploadedFileInfo, String inds) throws ServiceException {
        String formatStmt = null;

        try {
            // A failed format lookup is fatal only for `UPLOAD_TEMP_` names, which are the names
            // the upload step produces, so uploads always stop on it.
            formatStmt = getLookupListFormatStmt(uploadedFileInfo.getInds(), false);
        } catch (ServiceException e) {
            // A failed format lookup is fatal for uploaded temporary files; otherwise it is ignored.
            if (uploadedFileInfo.getInds().toUpperCase().startsWith("UPLOAD_TEMP_"))
                throw e;
        }


        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
        SasBuffer sasStmts  = new SasBuffer();
        sasStmts.appendSasStmt("libname LOOKLIB  \"" + getLookupListLocationSas() + "\"");
        sasStmts.appendSasStmt("data LOOKLIB."  + removeExtension(inds) + "(encrypt=yes read=\"%superq(saslkupw)\")");
        sasStmts.appendSasStmt("   set LOOKLIB."  + uploadedFileInfo.getInds().substring(0,uploadedFileInfo.getInds().indexOf(".")));
        if (!StringUtils.isEmpty(formatStmt)){
            sasStmts.appendSasStmt(formatStmt);
        }
        sasStmts.appendSasStmt("run");

        log.info("Encrypting uploaded lookuplist using SAS: \n" + sasStmts.toString());


        sasServer.runStatements(sasStmts.toString());
        int errorCount = sasServer.getErrorCount();
        if (errorCount > 0) {
            String msg = "Error encrypting uploaded lookuplist content " + inds;
            log.warn(msg + ": " + sasServer.getErrorMessages());
            log.info("SAS LOG: \n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.encryptLookupListFailed.fmt.txt", new String[] {inds}));
        }

        int warningCount = sasServer.getWarningCount();
        if (warningCount > 0) {
            log.info("Warnings issued encrypting uploaded lookuplist content " + inds + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        }
    }

    /**
     * Parses a multipart/form-data request body by hand and stores the `fileToUpload` part as
     * `upload_temp_<millis>.<ext>` in the web location. The file name is validated and checked
     * against the blacklist, and, unless `okToReplace`, against content files of active lists. CSV
     * uploads are decoded with a BOM-detected or configured charset, re-encoded to the workspace
     * charset and rejected at the first character that does not survive. Returns the temporary
     * path, the temporary name and the client name.
     */
    private UploadedFileInfo uploadLookupListContentsFile(HttpServletRequest httpRequest, boolean okToReplace)
    throws
    BadLookupListContentsFileNameException,
    ServiceException,
    LookupListFieldListTooLongException,
    LookupListUploadFailedException,
    DuplicateLookupListInputDatasetException {


        ServletInputStream inStream = null;
        BufferedOutputStream writer = null;
        String clientSideFilename = "";
        String uploadedFileName = "";
        String oldFileName = "";
        String uploadedFullFileName = "";
        File oldFile = null;
        String oldKeys = null;
        byte[] bytes = new byte[BUFSIZE];

        byte[] BOM_UTF8     = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf }; // UTF-8 character set
        byte[]  BOM_UTF16BE = { (byte) 0xfe, (byte) 0xff }; // UTF-16BE character set
        byte[] BOM_UTF16LE = { (byte) 0xff, (byte) 0xfe }; // UTF-16LE character set

        UploadedFileInfo uploadInfo = new UploadedFileInfo();

        String fileEncoding = null;
        boolean isCsvFile = true;

        try {
            inStream = httpRequest.getInputStream();

            int count = (inStream.readLine(bytes, 0, BUFSIZE));

            if (log.isDebugEnabled()) {
                echoLine(count, "Init", bytes);
            }
            // The first line is the boundary; dropping its trailing CRLF leaves the boundary text.
            // For example, a first line of 11 bytes ending in `\r\n` gives a 9-byte boundary.
            int nByteBoundary = count - 2;

            byte[] boundary = new byte[nByteBoundary];
            System.arraycopy(bytes,0,boundary,0,nByteBoundary);

            int nthLine = 0;

            byte[] contentDisposition = "Content-Disposition: form-data; name=\"fileToUpload\"".getBytes("UTF-8");

            while (count != -1) {

                // Compares only the line's prefix, so extra attributes after the field name, such
                // as the file name, still match.
                boolean isContentDisposition = Arrays.equals(contentDisposition,Arrays.copyOfRange(bytes,0, Math.min(count,contentDisposition.length)));

                if (isContentDisposition == false) {
                    count = (inStream.readLine(bytes, 0, BUFSIZE));
                } else {
                    // The text after `filename="` (10 characters), up to the closing quote, is the
                    // client path. Only what follows the last backslash is kept, so
                    // `C:\dir\cards.csv` becomes `cards.csv`.
                    String s = new String (bytes,0,count-2);
                    int pos = s.indexOf( "filename=\"");
                    if (pos != -1) {
                        String filepath = s.substring(pos+10,s.length()-1);
                        pos = filepath.lastIndexOf( "\\" );
                        clientSideFilename = (pos != -1) ? filepath.substring(pos+1) : filepath;
                    }
                    clientSideFilename = clientSideFilename == null ? "" : clientSideFilename.trim();

                    // Reject unsupported file names
                    if  (!LookupListImpl.isSupportedContentSource(clientSideFilename))
                        throw new BadLookupListContentsFileNameException (clientSideFilename);

                    oldFileName = getLookupListLocationWeb() + clientSideFilename;

                    PathValidator pathValidator = new PathValidator();
                    if (pathValidator.isInBlackList(oldFileName)) {
                        throw  new BadLookupListContentsFileNameException (clientSideFilename);
                    }

                    // Reloads of an existing list pass `okToReplace`, so only new loads are
                    // refused for a name in use.
                    if (!okToReplace) {

                        // Check if input dataset is same as an existing active inds

                        List<String> inuseList = (List<String>) _dao.getAll("getLookupListContentFiles", null,String.class);
                        // The list of all content files is a quick test. The definition query runs
                        // only for names found in it, and only an ACTIVE definition blocks the
                        // upload.
                        if (inuseList.contains(clientSideFilename)) {
                            Map params = new HashMap();
                            if (LookupListImpl.isContentSasDataset(clientSideFilename)) {
                                params.put("indsWithExtension", (addSasExtension(clientSideFilename).toUpperCase()));
                                params.put("indsWithoutExtension", (removeExtension(clientSideFilename).toUpperCase()));
                            }  else {
                                params.put("inds", clientSideFilename.toUpperCase());
                            }

                            params.put("state", "ACTIVE");
                            List<LookupList> definitions = (List) _dao.getAll("getLookupListDefinitions", params, LookupList.class);
                            if ((definitions != null && definitions.size() > 0))
                                throw new DuplicateLookupListInputDatasetException(definitions.get(0));
                        }
                    }

                    isCsvFile = LookupListImpl.isContentCsv(clientSideFilename);

                    // The extension after the last dot is kept, so `my.cards.csv` becomes
                    // `upload_temp_<millis>.csv`. Later type checks on the temporary name then
                    // still recognise it.
                    String[] parts = clientSideFilename.split("\\.");
                    uploadedFileName = "upload_temp_" + System.currentTimeMillis() + "." + parts[parts.length-1];
                    uploadedFullFileName = getLookupListLocationWeb() +  uploadedFileName ;
                    if (log.isDebugEnabled())
                        log.info(getMethodName() + ": Uploading " + clientSideFilename + " to " + uploadedFullFileName);
                    // Skips the two lines after the disposition line, which in a file part are the
                    // content-type header and the blank separator line.
                    for (int ii=0; ii < 2; ii++) {
                        count = (inStream.readLine(bytes, 0, BUFSIZE));
                        if (log.isDebugEnabled())
                            echoLine(count, "Skip", bytes);
                    }

                    // Read ahead and determine if we have at the last line
                    // before the boundary; If the line content is equal to
                    // the last boundary line then don't write it.
                    //
                    byte[] bytesAgo1 = new byte[4000];
                    byte[] bytesAgo2 = new byte[4000];
                    // Lines move through three buffers: `bytes` is the newest, `bytesAgo1` the one
                    // before, `bytesAgo2` the one before that. Each pass writes `bytesAgo2` and
                    // shifts the others down. When the boundary line arrives, the last two data
                    // lines are still unwritten and are handled after the loop, where the CRLF
                    // that belongs to the boundary delimiter is removed.
                    int ago1Count = 0;
                    int ago2Count = 0;

                    count = 0;

                    writer = new BufferedOutputStream(new FileOutputStream(uploadedFullFileName));

                    // The charset the SAS side reads files with; every CSV line is rewritten into
                    // it.
                    String workspaceServerCharset = getRulesService().getProperty("midtier_encoding_charset_name_for_java");

                    boolean isBoundaryData = false;
                    while (count != -1 && !isBoundaryData) {

                        // Nothing is written on the first pass, because the look-behind buffers
                        // are still empty.
                        if (nthLine > 0) {


                            // Validate that the characters survive the conversion to the workspace
                            // server character set; report the position of the first one that does not.
                            //
                            if (isCsvFile) {
                                // Round-trip test: the line is decoded with the file's charset,
                                // encoded to the workspace charset and decoded back. A character
                                // the workspace charset cannot hold comes back changed, so the
                                // strings differ and the upload stops, reporting a 1-based row and
                                // column and the charset.
                                String infileString = new String(Arrays.copyOfRange(bytesAgo2,0,ago2Count),fileEncoding);
                                byte[] workspaceServerBytes = infileString.getBytes(workspaceServerCharset);
                                ago2Count = workspaceServerBytes.length;
                                System.arraycopy(workspaceServerBytes,0,bytesAgo2,0,ago2Count);

                                String workpaceServerString = new String(Arrays.copyOfRange(bytesAgo2,0, ago2Count),workspaceServerCharset);
                                if (!infileString.equals(workpaceServerString)) {
                                    // where is the unmatched character?
                                    int badCharPos = 0;
                                    for (int i=0; i<infileString.length(); i++) {
                                        if (!infileString.substring(i,i+1).equals(workpaceServerString.substring(i,i+1))) {
                                            badCharPos = i;
                                            break;
                                        }
                                    }
                                    // add one for user output as zero-based arrays!
                                    Integer row = nthLine+1;
                                    Integer col = badCharPos+1;
                                    throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidCharacter.fmt.txt", new String[]{row.toString(),col.toString(), workspaceServerCharset}));
                                }
                            }
                            // The line is written in the workspace charset, with `ago2Count`
                            // already updated to the re-encoded length.
                            writer.write(bytesAgo2, 0, ago2Count);
                            System.arraycopy(bytesAgo1,0,bytesAgo2,0,ago1Count);
                            System.arraycopy(bytes,0,bytesAgo1,0,count);
                            ago2Count = ago1Count;
                            ago1Count = count;
                        }

                        count = (inStream.readLine(bytes, 0, BUFSIZE));
                        // The boundary is recognised by prefix, so the closing boundary with its
                        // trailing `--` also ends the loop.
                        isBoundaryData = Arrays.equals(boundary, Arrays.copyOfRange(bytes, 0, Math.min(count, nByteBoundary)));
                        // Check for BOM
                        if (isCsvFile ) {
                            // Encoding detection runs only on the first body line. A recognised
                            // byte-order mark is removed from the buffer so it is not written to
                            // the file.
                            if (nthLine == 0) {
                                if ((count >= BOM_UTF8.length) &&
                                    (bytes[0] == BOM_UTF8[0]) &&
                                        (bytes[1] == BOM_UTF8[1]) &&
                                            (bytes[2] == BOM_UTF8[2])) {
                                    System.arraycopy(bytes, BOM_UTF8.length, bytes, 0, count-BOM_UTF8.length); // Strip  BOM
                                    count -= BOM_UTF8.length;
                                    fileEncoding = "UTF-8";

                                } else if ((count >= BOM_UTF16BE.length) &&
                                           (bytes[0] == BOM_UTF16BE[0]) &&
                                               (bytes[1] == BOM_UTF16BE[1])) {
                                    System.arraycopy(bytes, BOM_UTF16BE.length, bytes, 0, count-BOM_UTF16BE.length); // Strip BOM
                                    count -= BOM_UTF16BE.length;
                                    fileEncoding = "UTF-16BE";
                                } else if ((count >= BOM_UTF16LE.length) &&
                                           (bytes[0] == BOM_UTF16LE[0]) &&
                                               (bytes[1] == BOM_UTF16LE[1])) {

                                    System.arraycopy(bytes, BOM_UTF16LE.length, bytes, 0, count-BOM_UTF16LE.length); // Strip  BOM
                                    count -= BOM_UTF16LE.length;
                                    fileEncoding = "UTF-16LE";

                                } else {// No BOM detected - search for first occurrence of newline
                                    // Without a byte-order mark, the first newline byte is
                                    // inspected. A NUL byte just before it marks UTF-16LE when the
                                    // newline sits at an even index and UTF-16BE when it sits at
                                    // an odd one. Otherwise the `default_client_file_encoding`
                                    // system property is used, or `windows-1252` when that is
                                    // unset.
                                    for (int ii=0; ii<bytes.length; ii++) {
                                        if (bytes[ii] == '\n') {
                                            if (ii % 2 == 0) {
                                                if (ii - 1 > 0 && bytes[ii-1] == '\0') {
                                                    fileEncoding = "UTF-16LE";
                                                }
                                            } else {
                                                if (ii - 1 > 0 && bytes[ii-1] == '\0') {
                                                    fileEncoding = "UTF-16BE";
                                                }
                                            }
                                            if (fileEncoding == null) {
                                                fileEncoding = _configurationService.getSystemPropertyValue("default_client_file_encoding");
                                                if (fileEncoding == null || StringUtil.isEmpty(fileEncoding)) {
                                                    fileEncoding = "windows-1252";
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            if (fileEncoding.compareTo("UTF-16LE") == 0) {
                                // The last line may contain only one byte of a 16-bit char;
                                // read one more byte to complete it.
                                if ((count % 2) == 1) {
                                    inStream.readLine(bytes, count, 1);
                                    count +=1;
                                }
                            }
                        }

                        nthLine++;
                    }

                    // Large enough to hold both look-behind lines of up to 4000 bytes each.
                    byte[] lastBytes = new byte[8000];
                    System.arraycopy(bytesAgo2,0,lastBytes,0,ago2Count);
                    System.arraycopy(bytesAgo1,0,lastBytes,ago2Count,ago1Count);

                    int lastCount = ago2Count + ago1Count;
                    // Drops the CRLF that precedes the boundary, because it belongs to the
                    // multipart framing and not to the file. For example, a last line `x,y\r\n` of
                    // 5 bytes is written as 3.
                    if ((lastCount >= 2) && (lastBytes[lastCount-2] == '\r') && (lastBytes[lastCount-1] == '\n')) {
                        lastCount -= 2;
                    }
                    if (isCsvFile) {

                        String infileString = new String(Arrays.copyOfRange(lastBytes,0, lastCount),fileEncoding);
                        byte[] workspaceServerBytes = infileString.getBytes(workspaceServerCharset);
                        lastCount = workspaceServerBytes.length;
                        // Copy bytes back into lastBytes
                        System.arraycopy(workspaceServerBytes,0, lastBytes, 0, lastCount);
                        // Make sure the bytes are still identical
                        String workpaceServerString = new String(Arrays.copyOfRange(lastBytes,0, lastCount),workspaceServerCharset);
                        if (!infileString.equals(workpaceServerString)) {
                            // where is the unmatched character?
                            int badCharPos = 0;
                            for (int i=0; i<infileString.length(); i++) {
                                if (!infileString.substring(i,i+1).equals(workpaceServerString.substring(i,i+1))) {
                                    badCharPos = i;
                                    break;
                                }
                            }
                            // add one for user output as zero-based arrays!
                            Integer row = nthLine+1;
                            Integer col = badCharPos+1;
                            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidCharacter.fmt.txt", new String[]{row.toString(),col.toString(), workspaceServerCharset}));
                        }
                    }

                    writer.write(lastBytes,0,lastCount);
                    if (log.isDebugEnabled()) {
                        echoLine(lastCount, "Last", lastBytes);
                    }
                    // Only the first `fileToUpload` part is taken; anything after it in the body
                    // is not read.
                    break;
                }
            }


            // When no file part is found, these stay empty strings and callers receive empty
            // names.
            uploadInfo.setFileName(uploadedFullFileName);
            uploadInfo.setInds(uploadedFileName);
            uploadInfo.setInPath(clientSideFilename);
        } catch (IOException ioe) {
            // On an I/O failure the partial temporary file is deleted before the error is
            // re-raised.
            ioe.printStackTrace();
            File newFile = new File(uploadedFullFileName);
            newFile.delete();
            throw new ServiceException(ioe);
        } finally {
            // The writer is closed first so that buffered bytes reach the file before the method
            // returns.
            try {
                if ( writer != null )
                    writer.close();
            } catch (Throwable th) {
                log.error("Error closing loaded lookup list contents file " + uploadedFullFileName + " from " + oldFileName + ": " + StringUtils.getPartialStackTrace(th, 999));
            }

            try {
                if (inStream != null)
                    inStream.close();
            } catch (Throwable th) {
                log.error("Error closing lookup list input to load " + oldFileName + ": " + StringUtils.getPartialStackTrace(th, 999));
            }
        }
        return uploadInfo;
    }

    /**
     * Replaces the contents of an existing list. For a FILESYSTEM list the upload must carry
     * exactly the definition's content name (case-sensitive). Each expected column is matched by
     * name, ignoring case, and extra uploaded columns are ignored. A missing column is allowed
     * only for data columns of ANALYST lists. Types must agree, except for the CSV `timestamp`
     * column. The data then goes to the database (SOR), to an encrypted dataset, or replaces the
     * CSV file. The list is marked changed and the loader runs `put`.
     */
    @Override
    public String loadExistingLookupListContents(HttpServletRequest httpRequest, LookupList listInfo) throws ServiceException, BadLookupListContentsFileNameException, LookupListFieldListTooLongException, LookupListMismatchException, LookupListUploadFailedException, DuplicateLookupListInputDatasetException {

        if (log.isDebugEnabled()) {
            log.info(getMethodName() + " " + httpRequest);
        }
        UploadedFileInfo uploadedFileInfo = uploadLookupListContentsFile(httpRequest, true);

        if (listInfo.getStorageType() == LookupListStorageType.FILESYSTEM) {
            if (!listInfo.getInds().equals(uploadedFileInfo.getInPath())) {
                File newFile = new File(uploadedFileInfo.getFileName());
                newFile.delete();
                LookupListMismatchException ex = new LookupListMismatchException();
                StringBuffer str = new StringBuffer();
                ex.setMismatchType(LookupListMismatchType.MISMATCH_FILENAME);
                ex.setFoundFilename(uploadedFileInfo.getInPath());
                ex.setExpectedFilename(listInfo.getInds());
                throw ex;
            }
        }
        List<LookupListColumn> foundColumns = getLookupListColumnsFromFile(uploadedFileInfo.getInds());


        List<LookupListColumn> expectedColumns = listInfo.getColumns();
        if (log.isDebugEnabled()) {
            log.info(getMethodName() + ": expectedColumns=" + expectedColumns + " foundColumns=" + foundColumns );
        }
        boolean isDataSet = LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds());

        for (int jj=0; jj < expectedColumns.size(); jj++) {
            LookupListColumn expectedColumn = expectedColumns.get(jj);
            LookupListColumn foundColumn = null;
            for (int ii=0; ii< foundColumns.size(); ii++) {
                LookupListColumn c = foundColumns.get(ii);
                if (expectedColumn.getName().compareToIgnoreCase(c.getName()) == 0) {
                    foundColumn = c;
                    if (!isDataSet) {
                        // CSV columns are read without sizes, so they take the definition's sizes.
                        // `updateSOR` later uses these sizes for informats and truncation checks.
                        foundColumn.setByteSize(expectedColumn.getByteSize()); // Just make them equal -- only datasets need to match on size
                    } else {
                        if (listInfo.getType() == LookupList.LookupListType.ANALYST) {
                            // For ANALYST datasets, a string column wider than defined would not
                            // fit its packed slot, so the upload stops and the temporary file is
                            // deleted.
                            if (expectedColumn.isString() && foundColumn.getByteSize() > expectedColumn.getByteSize()) {
                                File newFile = new File(uploadedFileInfo.getFileName());
                                newFile.delete();
                                throw  new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.uploadLookupListFailedDueToColumnLengthTooLarge.fmt.txt",
                                new String[] { foundColumn.getName(),  new Integer(expectedColumn.getByteSize()).toString(), new Integer(foundColumn.getByteSize()).toString() } ));


                            }
                        }
                    }
                    break;
                }
            }
            if (foundColumn == null) {
                // Missing data columns are allowed for analyst lists
                if (!expectedColumn.isData() || !(listInfo.getType() == LookupList.LookupListType.ANALYST)) {
                    File newFile = new File(uploadedFileInfo.getFileName());
                    newFile.delete();
                    LookupListMismatchException ex = new LookupListMismatchException();
                    StringBuffer str = new StringBuffer();
                    ex.setMismatchType(LookupListMismatchType.MISMATCH_COLUMN_NAME);
                    ex.setExpectedColumn(expectedColumn);
                    ex.setFoundColumns(foundColumns);
                    ex.setFoundFilename(uploadedFileInfo.getInPath());
                    throw ex;
                }
            } else { // Validate column data type
                // For csv files ignore the "timestamp" column
                if (foundColumn.getDataType() != expectedColumn.getDataType())
                    if (isDataSet || (foundColumn.getName().compareToIgnoreCase("timestamp") != 0)) {
                        // CSV columns are always CHARACTER, so any numeric expected column other
                        // than `timestamp` ends here for a CSV upload.
                        File newFile = new File(uploadedFileInfo.getFileName());
                        newFile.delete();
                        // The column data type does not match the one expected
                        LookupListMismatchException ex = new LookupListMismatchException();
                        StringBuffer str = new StringBuffer();

                        ex.setMismatchType(LookupListMismatchType.MISMATCH_COLUMN_DATATYPE);
                        ex.setExpectedColumn(expectedColumn);
                        ex.setFoundColumn(foundColumn);
                        ex.setFoundFilename(uploadedFileInfo.getInPath());
                        throw ex;
                    }
            }

        }

        // For SOR storage and for datasets the temporary upload is deleted in `finally`; a CSV
        // file for FILESYSTEM storage is renamed instead.
        File uploadedFile = new File(uploadedFileInfo.getFileName());
        if (isDataSet) {

            try {
                if (listInfo.getStorageType() == LookupListStorageType.SOR) {
                    updateSOR(httpRequest, listInfo, foundColumns, uploadedFileInfo);
                } else {
                    encryptSasDataset(uploadedFileInfo, listInfo.getInds());
                }
            } finally {
                uploadedFile.delete(); // delete original uploaded file
            }
        } else {
            if (listInfo.getStorageType() == LookupListStorageType.SOR) {
                try {
                    updateSOR(httpRequest, listInfo, foundColumns, uploadedFileInfo);
                } finally {
                    uploadedFile.delete(); // delete original uploaded file
                }
            } else {
                // rename to keep
                String oldFileName = getLookupListLocationWeb() +  listInfo.getInds();
                File oldFile = new File(oldFileName);
                // A failed delete is only logged. The rename that follows then fails on platforms
                // that will not overwrite, and that failure is reported.
                if (oldFile.delete()) {
                    if (log.isDebugEnabled()) {
                        log.info(getMethodName() + ": " + oldFileName + " " + oldFile + " deleted" );
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.info(getMethodName() + ": " + oldFileName + " " + oldFile + " was not deleted and exists=" +
                                      oldFile.exists());
                    }
                }

                if (!uploadedFile.renameTo(oldFile)) {
                    throw new ServiceException("Unable to rename " + uploadedFileInfo.getFileName() + " to " + oldFileName);
                }
                if (log.isDebugEnabled()) {
                    log.info(getMethodName() + ": Renamed " + uploadedFileInfo.getFileName() + " to " + oldFileName);
                }
            }
        }

        Map params = new HashMap();
        params.put("id", listInfo.getId());
        _dao.update("contentChanged", params);
        try {
            // The loader receives the definition's content name, not the temporary upload name,
            // because that is the file now in place.
            runLookupListScript("put", listInfo.getInds(), LookupListImpl.isContentSasDataset(listInfo.getInds()));
        } catch (LookupListUploadFailedException ufx) {
            log.info(getMethodName() + ": Failed upload attempt: " + uploadedFile + " " + ufx.getMessage());
            throw ufx;
        }
        if (log.isDebugEnabled()) {
            log.info(getMethodName() + ": " + listInfo.getInds());
        }

        return uploadedFileInfo.getInPath();
    }

    /**
     * Replaces a SOR list's database rows from an uploaded CSV or dataset. With the
     * `uploadViaJava` property, CSV rows are upserted one by one in Java and rows not in the file
     * are kept. Otherwise one SAS program reads the file, packs each row, computes its hash, stops
     * on duplicate keys or, for ANALYST CSVs, on values too long for their column, then deletes
     * every row for this list and appends the new ones. SAS errors are mapped to truncation,
     * duplicate or generic messages.
     */
    private void updateSOR(HttpServletRequest httpRequest, LookupList listInfo, List<LookupListColumn> foundColumns, UploadedFileInfo uploadedFileInfo) throws ServiceException, LookupListUploadFailedException
    {

        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
        SasBuffer sasStmts  = new SasBuffer();
        int expectedRecordLength  = 0;

        if (LookupListImpl.isContentCsv(uploadedFileInfo.getInds())) {
            // Add lookuplist contents from the csv file into SOR using java
            boolean loadviaJava = getRulesService().getBooleanProperty("uploadViaJava");
            if (loadviaJava) {
                Long startTime =  new Date().getTime();
                addLookupListContentFromCsv(listInfo, uploadedFileInfo.getInds());
                Long endTime = new Date().getTime();
                Long duration = endTime - startTime;
                log.info("upload complete. time = " + duration);
                return;
            }
        }

        Long startTime =  new Date().getTime();
        // This pattern is written into a SAS `'...'dt` datetime literal used as the create time of
        // every row in this load.
        SimpleDateFormat sasDatetimeFormat = new SimpleDateFormat("ddMMMyyyy HH:mm:ss.SS");
        String createTimestampStr = sasDatetimeFormat.format(new java.util.Date());

        String setStatement;
        if (LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds())) {
            setStatement = "   Set UPLOAD." + removeExtension(uploadedFileInfo.getInds());
        } else {
            for (LookupListColumn column: foundColumns) {
                expectedRecordLength  += column.getByteSize();
            }
            sasStmts.appendSasStmt("data WORK.uploadedCSV");
            sasStmts.appendSasStmt("%let _EFIERR_ = 0; /* set the ERROR detection macro variable */");

            sasStmts.appendLineEnd("infile '" + getLookupListLocationSas() + uploadedFileInfo.getInds() + "'");

            String workspaceServerCharset = getRulesService().getProperty("midtier_encoding_charset_name_for_sas");
            // `firstobs=2` skips the header line, `DSD` honours quoted values that contain commas,
            // and `MISSOVER` leaves missing trailing fields empty instead of reading the next
            // line.
            sasStmts.appendSasStmt("delimiter = ',' MISSOVER DSD lrecl=32767 firstobs=2 encoding='" + workspaceServerCharset + "'");
            for (LookupListColumn column: foundColumns) {
                if ("timestamp".equalsIgnoreCase(column.getName())) {
                    sasStmts.appendSasStmt("informat timestamp E8601DZ20.");
                } else {
                    //length can't be zero in SAS
                    int size = column.getByteSize() == 0 ? 1 : column.getByteSize();
                    // Every non-timestamp CSV column is read as character with its byte size;
                    // numeric data is converted later only by the packing formats.
                    sasStmts.appendSasStmt("informat " + column.getName() + "$" + size + ".");
                }
            }
            sasStmts.appendLineEnd("input");
            for (LookupListColumn column: foundColumns) {
                sasStmts.appendLineEnd(column.getName() + "$");
            }
            sasStmts.appendSasStmt("");
            sasStmts.appendSasStmt("if _ERROR_ then call symputx('_EFIERR_',1);");

            if (listInfo.getType() == LookupList.LookupListType.ANALYST) {
                // The per-field check runs only when the raw line is longer than the sum of the
                // column sizes, which keeps the check off lines that are short overall.
                sasStmts.appendSasStmt("Length value $" + (expectedRecordLength+10));
                sasStmts.appendSasStmt("if (length(_infile_) > " + (expectedRecordLength) + ") then do");
                int count = 0;
                for (LookupListColumn column: foundColumns) {
                    count++;
                    if (column.isNumeric()) {
                        continue;
                    }

                    // `count` is the 1-based field position, and it also advances for skipped
                    // numeric columns, so the number reported in the error matches the CSV field
                    // position.
                    sasStmts.appendSasStmt("value =trim(scan(_infile_," + count + ", ','))");
                    sasStmts.appendSasStmt("len = length(value)");
                    sasStmts.appendSasStmt("if len > " + (column.getByteSize()) + " then do");
                    // The message after the prefix carries the row, the field position and the
                    // length separated by commas. After a split on commas, element 1 is read as
                    // the column number and element 2 as the length.
                    sasStmts.appendSasStmt("   error 'ERROR: DATA TRUNCATED ' _n_ '," + count + ",' len");
                    sasStmts.appendSasStmt("   abort cancel");
                    sasStmts.appendSasStmt("end");
                }
                sasStmts.appendSasStmt("end");
            }
            sasStmts.appendSasStmt("run");

            setStatement = "   Set WORK.uploadedCSV";
        }

        sasStmts.appendSasStmt("libname UPLOAD  \"" + getLookupListLocationSas() + "\"");
        sasStmts.appendSasStmt("data WORK.additions");

        // Only these columns reach the database table; the decoded column variables are working
        // values.
        sasStmts.appendSasStmt("   Keep hotlist_id rowhash string_list_data create_user create_timestamp");
        for (LookupListColumn column: listInfo.getColumns()) {
            sasStmts.appendSasStmt("   Length " + column.getName() + " " + (column.isString() ? ("$" + column.getByteSize()) : "8"));
        }
        sasStmts.appendSasStmt(setStatement);
        sasStmts.appendSasStmt("   Length hotlist_id     8");
        sasStmts.appendSasStmt("   Length rowhash       $24");
        // Room for the packed row. The append uses `DBMAX_TEXT=2500` too, so the sum of all column
        // byte sizes must fit in 2500.
        sasStmts.appendSasStmt("   Length string_list_data   $2500");
        sasStmts.appendSasStmt("   Length create_user   $60");

        sasStmts.appendSasStmt("   Format create_timestamp datetime25.6");
        sasStmts.appendSasStmt("   Format timestamp datetime25.6");
        sasStmts.appendSasStmt("   hotlist_id       = " + listInfo.getId());
        sasStmts.appendSasStmt("   create_user      = '" + _authorizationManager.getUsername() + "'");
        sasStmts.appendSasStmt("   create_timestamp = '" + createTimestampStr + "'dt");

        // `keyLength` is the width of the hashed key string, and `colLength` is the width of the
        // packed row.
        int keyLength = 0;
        int colLength = 0;
        for (LookupListColumn c: listInfo.getColumns()) {
            if (c.isKey())
                keyLength += c.getByteSize();
            colLength += c.getByteSize();
        }
        sasStmts.appendSasStmt("   length keys $" + keyLength);
        // Builds the key string as in `getLookupListEntryMD5Hash`: key columns in column order,
        // each in a space-padded slot of its byte size. Rows loaded here are meant to hash the
        // same way as entries added from Java.
        sasStmts.appendSasStmt("   keys = repeat(' ', " + keyLength + ")");
        int start = 1;
        for (LookupListColumn column: listInfo.getColumns()) {
            if (column.isKey()) {
                sasStmts.appendSasStmt("   substr(keys, " + start + ", " + column.getByteSize() + ") = " + column.getName());
                start += column.getByteSize();
            }
        }
        sasStmts.appendSasStmt("   Length md5 $16");

        // The hash object is created on the first row and persists across data step iterations, so
        // it holds every key hash seen in this load.
        sasStmts.appendSasStmt("   if _N_ = 1 then do");
        sasStmts.appendSasStmt("      declare hash keyhash");
        sasStmts.appendSasStmt("      keyhash = _new_ hash()");
        sasStmts.appendSasStmt("      keyhash.defineKey('md5')");
        sasStmts.appendSasStmt("      keyhash.defineDone()");
        sasStmts.appendSasStmt("   end");

        sasStmts.appendSasStmt("   md5=MD5(keys)");
        sasStmts.appendSasStmt("   rowhash=put(md5 , $base64x64.)");

        if (log.isDebugEnabled()) {
            sasStmts.appendSasStmt("   put keys=");
            sasStmts.appendSasStmt("   put rowhash=");
        }
        // `add` returns non-zero for a hash already present. Two rows with equal keys therefore
        // abort the whole load, before the delete of old rows runs.
        sasStmts.appendSasStmt("   rc = keyhash.add()");
        sasStmts.appendSasStmt("   if (rc NE 0) then do");
        sasStmts.appendSasStmt("     error 'ERROR: DUPLICATE INSERT ' _n_");
        sasStmts.appendSasStmt("     abort cancel");
        sasStmts.appendSasStmt("   end");
        sasStmts.appendSasStmt("   string_list_data = repeat(' ', " + colLength + ")");
        // Written with `append` so that the condition and the assignment on the next line form one
        // SAS statement. A missing timestamp takes the load time.
        sasStmts.append("   if (missing(timestamp)) then");
        sasStmts.appendSasStmt("      timestamp = '" + createTimestampStr + "'dt");
        start = 1;
        for (LookupListColumn column: listInfo.getColumns()) {
            String leftside = "   substr(string_list_data, " + start + ", " + column.getByteSize() + ") = ";
            String rightside = "";
            // Packing per column: the configured SAS format with the byte size, else 8-byte IEEE
            // for numerics, else the raw characters. `getLookupList_SOR_StorageSqlSetupCode`
            // decodes these same slots.
            if (!StringUtils.isEmpty(column.getSasFormat())) {
                rightside = "put(" + column.getName() + ", " + column.getSasFormat() + column.getByteSize() +"."+ ")";
            } else if (column.isNumeric()) {
                rightside = "put(" + column.getName() + ", ieee8.0)";
            } else {
                rightside = column.getName();
            }
            sasStmts.appendSasStmt(leftside + rightside);
            start += column.getByteSize();
        }
        sasStmts.appendSasStmt("run");

        sasStmts.appendSasStmt("libname SOR (WDB2)");
        // The list's existing rows are all deleted and the new rows appended, so after a
        // successful run the table holds exactly the uploaded rows.
        sasStmts.appendSasStmt("proc sql; delete * from SOR.FCM_LOOKUP_LIST_CONTENTS where hotlist_id = " + listInfo.getId());
        sasStmts.appendSasStmt("proc append base=SOR.FCM_LOOKUP_LIST_CONTENTS(DBMAX_TEXT=2500) data=additions");
        sasStmts.appendSasStmt("run");
        sasServer.runStatements(sasStmts.toString());

        Long endTime = new Date().getTime();
        Long duration = endTime - startTime;
        log.info("upload via SAS workspace server complete. time = " + duration);


        int errorCount = sasServer.getErrorCount();
        if (errorCount > 0) {
            String msg = "Error uploading lookuplist content " + listInfo.getInds();
            log.warn(msg + ": " + sasServer.getErrorMessages());
            log.info("SAS LOG: \n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            MessageResources messages = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
            String duplicateLine = null;
            String truncatedLine[] = null;
            // The first truncation or duplicate line in the log decides the message. Truncation
            // lines are considered only for CSV uploads, the only case that writes them.
            for (String logLine : sasServer.getLogLines()) {
                if (LookupListImpl.isContentCsv(uploadedFileInfo.getInds()) &&
                    logLine.startsWith(ERROR_DATA_TRUNCATED)) {
                    truncatedLine = logLine.substring(ERROR_DATA_TRUNCATED.length()).split(",");
                    break;
                } else if (logLine.startsWith(ERROR_DUPLICATE_INSERT)) {
                    duplicateLine = logLine.substring(ERROR_DUPLICATE_INSERT.length());
                    break;
                }
            }

             if (truncatedLine != null) {
                // The reported 1-based field number is matched against `foundColumns` in file
                // order to name the column and its allowed size.
                Integer columnIndex = new Integer(truncatedLine[1]);
                int count = 1;
                for (LookupListColumn column: foundColumns) {
                    if (columnIndex.intValue() == count) {
                        throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.uploadLookupListFailedDueToTruncatedData.fmt.txt",
                                                                     new String[] {truncatedLine[1], column.getName(), new Integer(column.getByteSize()).toString(), truncatedLine[2]}));
                    }
                    count++;
                }
            }
            if (duplicateLine != null) {
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.uploadLookupListFailedDueToDuplicates.fmt.txt",
                                                             new String[] {uploadedFileInfo.getInPath(), duplicateLine} ));
            }
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.uploadLookupListFailed.fmt.txt", new String[] {uploadedFileInfo.getInPath()}));
        }

        int warningCount = sasServer.getWarningCount();
        if (warningCount > 0) {
            log.info("Warnings issued uploading lookuplist content " + uploadedFileInfo.getInPath() + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        }
    }

    /**
     * Upserts each CSV row into the list's database contents, as in `addLookupListContent`, but
     * without notifying the engines. The contents are marked changed once, before any row is
     * written. Rows already stored for keys not in the file remain.
     */
    private void addLookupListContentFromCsv(LookupList lookupList, String inds) throws ServiceException {
       CsvReader reader = new CsvReader(getLookupListLocationWeb() + inds);
       for(int ii=0; ii < reader.fieldNames.length; ii++) {
           // Header names are upper-cased because values are looked up below by the upper-cased
           // column name.
           reader.fieldNames[ii] = reader.fieldNames[ii].toUpperCase();
       }
       // bump the last modification number
       //
       Map param = new HashMap();
       param.put("id", lookupList.getId());
       _dao.update("contentChanged", param);

       // Runs until `readRow` returns null at the end of the file.
       while(true) {
           Map entry = reader.readRow();

           if(entry == null) {
               break;
           }

           Set<String> keys = entry.keySet();
           String[] startingKeys = keys.toArray( new String [] {} );
           boolean timestampValueGiven = false;
           for (String key : startingKeys) {
               if (key.compareTo("TIMESTAMP") == 0) {
                   timestampValueGiven = true;
               }
           }
           if (!timestampValueGiven) {
               SimpleDateFormat df  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
               df.setTimeZone(TimeZone.getTimeZone("UTC"));
               Date now = new java.util.Date();
               String iso8601 = df.format(now);
               entry.put("TIMESTAMP", iso8601);
           }
           String digest = getLookupListEntryDigest(lookupList, entry);
           Map parms = new HashMap();
           parms.put("id",       lookupList.getId());
           parms.put("rowhash",  digest);
           String exitingRowHash = (String) _dao.get("checkIfEntryExists", parms, String.class);
           Map row = new HashMap();
           row.put("id",  lookupList.getId());
           row.put("lastUpdateUser", getUser());

           int nChars = 0;
           List<LookupListColumn> columns = lookupList.getColumns();
           for (LookupListColumn c: columns)
               nChars += c.getByteSize();
           char[] list_data = new char[nChars];
           Arrays.fill(list_data, ' ');
           int destPos = 0;
           for (LookupListColumn c: columns) {
               String ucase = c.getName().toUpperCase();
               String value = (String) entry.get(ucase);
               if (value != null) {
                   char [] valueChars = value.toCharArray();
                   System.arraycopy(valueChars, 0, list_data, destPos, Math.min(valueChars.length, c.getByteSize()));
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

    /**
     * Returns one page of rows as maps keyed by upper-cased column name. SOR contents come from
     * the database: `start` is sent only when `firstRow` is positive, `end` is `firstRow +
     * rowCount`, and each packed row is sliced by byte sizes and trimmed. Other contents are read
     * with SQL through SAS: `firstRow` is raised to at least 1, and rows `firstRow` to `firstRow +
     * rowCount - 1` are requested, with formats applied.
     */
    @Override
    public List getLookupListContents(LookupList listInfo, int firstRow, int rowCount) throws ServiceException, BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException {

        if (log.isDebugEnabled()) {
            log.info("Entering getLookupListContents: listInfo=" + listInfo + " firstRowStr=" + firstRow +
                          " rowCount=" + rowCount);
        }

        String inds =  listInfo.getInds();
        inds = inds == null ? "" : inds.trim();

        List<Map<String,String>> contents =
            new ArrayList <Map<String,String>>();

        if (LookupListImpl.isContentSor(inds)) {


            Map parms = new HashMap();
            parms.put("id",listInfo.getId());
            if (firstRow > 0)
                parms.put("start",new Integer(firstRow));
            parms.put("end", new Integer(firstRow+rowCount));


            List<String> rows = (List<String>) _dao.getAll("getListContent", parms, String.class);

            // Java substrings are 0-based, while the SAS decoding uses 1-based offsets. For sizes
            // 8 and 6, the row `12345   99.5  ` gives ACCT `12345` and AMT `99.5`.
            for (String string_list_data : rows) {
                Integer startPos = 0;
                Map<String, String> row = new HashMap<String, String>();
                for (LookupListColumn column: listInfo.getColumns()) {
                    String strValue = string_list_data.substring(startPos, startPos + column.getByteSize()).trim();
                    row.put(column.getName().toUpperCase(), strValue);
                    startPos += column.getByteSize();
                }
                contents.add(row);
            }

            return contents;
        }

        if(firstRow < 1) {
            firstRow = 1;
        }

        // The SAS `obs=` value is the last row number, inclusive. For example, `firstRow` 11 with
        // `rowCount` 10 reads rows 11 to 20.
        Integer lastObs = firstRow + rowCount - 1;

        String listName = listInfo.getName();

        List columns = new ArrayList();
        StringBuffer columnNames = new StringBuffer();
        for (LookupListColumn column: listInfo.getColumns()) {
            if (columnNames.length() > 0)
                columnNames.append(",");
            // Column names are written as SAS name literals (`"name"n`), so names that are not
            // standard SAS names can still be selected.
            columnNames.append("\"" + column.getName() + "\"n");
            columns.add(column.getName());
        }

        String memname = "";
        if (LookupListImpl.isContentCsv(inds)) {
            memname = "CSV_VIEW";
        }  else if (LookupListImpl.isContentSasDataset(inds)){
            memname = removeExtension(inds);
        }  else {
            throw new BadLookupListContentsFileNameException(inds);
        }

        String readTableSql = "select " + columnNames + " from WORK." + memname + " (firstobs=? obs=?);";
       RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());


        sasServer.initServerForLookupListQuery(getLookupListSqlSetupCode(listInfo));
        Properties prop = new Properties();
        // Tell the JDBC driver to apply the SAS-supplied formats, e.g. data masks.
        prop.setProperty("applyFormats", "true");
        // The connection is opened only after the setup code has created `WORK.CSV_VIEW` or the
        // WORK copy of the dataset that the query reads.
        Connection sqlConnection = sasServer.getSqlConnection(prop);
        PreparedStatement pStatement = null;
        try {
            pStatement = sqlConnection.prepareStatement(readTableSql);
           pStatement.setInt(1,firstRow);
           pStatement.setInt(2,lastObs);
            // Caps the size of any single value returned.
            pStatement.setMaxFieldSize(32767);  // limit length to something reasonable
            ResultSet result = pStatement.executeQuery();
            contents = readResults(result);
        } catch (SQLException e) {

            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", new String[] {memname, readTableSql.toString(), e.getMessage()}), e);
        } finally {


            // Closes the statement, the connection and the SAS session together; errors while
            // closing are only logged.
            try {
                if (pStatement != null) pStatement.close();
                sqlConnection.close();
                sasServer.close();
            } catch (Throwable tbl) {
                log.error("Unable to close SQL connection to SAS via IOM server");
                tbl.printStackTrace();
            }

        }

        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupListContents: contents.size=" + contents.size() +
                          " contents=" + contents);
        }

        return contents;
    }

    /**
     * Turns each result row into a map keyed by the upper-cased column name. Numeric SQL types
     * become `Double`, or null when the column is SQL NULL. Character types lose trailing
     * whitespace, so fixed-width values such as `ACCT    ` come back as `ACCT`. Every other type
     * is stored as the driver's object.
     */
    @SuppressWarnings("unchecked")
    ArrayList readResults(ResultSet result) throws SQLException {

        ArrayList contents = new ArrayList();
        ResultSetMetaData rsMeta = result.getMetaData();
        int columnCount = rsMeta.getColumnCount();

        if (log.isDebugEnabled())
            log.info("Column count: " + columnCount);

        while (result.next()) {
            Map cols = new HashMap();

            for (int i = 1; i <= columnCount; i++) {
                String columnName = rsMeta.getColumnName(i).toUpperCase();

                int type = rsMeta.getColumnType(i);

                switch (type) {
                case java.sql.Types.TINYINT:
                case java.sql.Types.BIGINT:
                case java.sql.Types.DECIMAL:
                case java.sql.Types.INTEGER:
                case java.sql.Types.SMALLINT:
                case java.sql.Types.FLOAT:
                case java.sql.Types.REAL:
                case java.sql.Types.DOUBLE:
                    double dbl = result.getDouble(i);
                    cols.put(columnName, (result.wasNull() ? null : new Double(dbl)));
                    break;
                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                case java.sql.Types.CLOB:

                    cols.put(columnName, new String(result.getString(i)).replaceAll("\\s*$", ""));
                    break;
                default:

                    cols.put(columnName, result.getObject(i));
                    break;
                }
            }

            contents.add(cols);
        }
        return contents;
    }


    /**
     * Chooses the SAS setup by storage: SOR decoding view, CSV view, or WORK copy of an encrypted
     * dataset. Query methods then read the WORK member that the chosen setup produces.
     */
    protected String getLookupListSqlSetupCode(LookupList listInfo) throws BadLookupListContentsFieldNameException, ServiceException{
        String lookupListInitialization;
        if (LookupListImpl.isContentSor(listInfo.getInds())) {
            lookupListInitialization = getLookupList_SOR_StorageSqlSetupCode(listInfo);
        } else  if (LookupListImpl.isContentCsv(listInfo.getInds())) {
            lookupListInitialization = getLookupList_CSV_StorageSqlSetupCode(listInfo);
        } else {
            lookupListInitialization =  getLookupList_DataSet_StorageSqlSetupCode(listInfo.getInds());
        }
        return lookupListInitialization;
    }


    /**
     * Copies the encrypted dataset through a read-only libref into `WORK.<member>`, using the
     * `saslkupw` read password. Later queries read the WORK copy, so the stored dataset is never
     * opened for writing.
     */
    protected String getLookupList_DataSet_StorageSqlSetupCode(String inds)
    throws ServiceException
    {
        SasBuffer sb = new SasBuffer();
        String sasds = removeExtension(inds);

        sb.appendSasStmt("libname  LOOKLIB  \"" + getLookupListLocationSas() + "\" access=readonly");
        sb.appendSasStmt("data WORK." + sasds);
        sb.appendSasStmt("   set LOOKLIB." + sasds + "(read=\"%superq(saslkupw)\")");

        sb.appendSasStmt("run");

        return sb.toString();
    }


    /**
     * Checks every column name against the length limits and the field-name pattern before
     * building the call. The names, list name and content name are passed to the
     * `%UTL_Build_CSV_View` macro, which defines view `WORK.CSV_VIEW`.
     */
    protected String getLookupList_CSV_StorageSqlSetupCode(LookupList listInfo) throws ServiceException, BadLookupListContentsFieldNameException
    {

        String name = listInfo.getName();
        String inds = listInfo.getInds();

        List<LookupListColumn> colList = listInfo.getColumns();
        if (colList.isEmpty())
            throw new  BadLookupListContentsFieldNameException(FieldNameExceptionType.NO_COLUMNS);

        List<String> columns = new ArrayList<String>();
        for(int ii = 0; ii < colList.size(); ii++) {
            LookupListColumn c = colList.get(ii);
            String colName = c.getName();
            columns.add(colName);
            int maxLen = LOOKUP_LIST_DATA_FIELD_NAME_MAX_LENGTH;
            if (c.isKey())
                maxLen = LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH;

            if (colName.length() > maxLen)
                throw new  BadLookupListContentsFieldNameException(FieldNameExceptionType.MAX_LEN_EXCEEDED, listInfo.getInds(), colName, maxLen, c.isKey());
            if (!LOOKUP_LIST_FIELD_NAME_PATTERN.matcher(colName).matches()
                || colName.indexOf("\"")  > 0)
                throw new  BadLookupListContentsFieldNameException(FieldNameExceptionType.BAD_CHARS_IN_NAME, listInfo.getInds(), colName, c.isKey());
        }

        SasBuffer sb = new SasBuffer();
        sb.appendSasStmt("libname  LOOKLIB  \"" + getLookupListLocationSas() + "\" access=readonly");
        sb.appendSasStmt("options mprint");
        sb.appendLineEnd("%UTL_Build_CSV_View(");
        sb.appendLineEnd("  dir=%quote(" + getLookupListLocationSas() + "),");
        sb.appendLineEnd("  inds=%quote(" + inds + "),");
        sb.appendLineEnd("  name=%quote(" + name + "),");
        sb.appendLineEnd("  out=WORK.CSV_VIEW / view=WORK.CSV_VIEW,");
        sb.appendSasStmt("  cols=%quote(" + StringUtils.toString(columns) + "))");

        return sb.toString();
    }


    /**
     * Counts the content rows. SOR lists are counted in the database, with the id taken from the
     * text before the last dot of the content name. CSV files are counted by lines minus the
     * header line, so a header-only file gives 0. SAS datasets are counted with `count(*)` on
     * their WORK copy. Any other type is rejected.
     */
    @Override
    public int getLookupListContentsTotalRowCount(LookupList listInfo)
    throws ServiceException, BadLookupListContentsFileNameException {

        if (log.isDebugEnabled()) {
            log.info("Entering getLookupListContentsRowCount: listInfo=" + listInfo);
        }

        String listName = listInfo.getName();
        String inds =  listInfo.getInds();
        inds = inds == null ? "" : inds.trim();

        int rowCount = 0;

        if (LookupListImpl.isContentSor(inds)) {

            Map parms = new HashMap();
            int end = inds.lastIndexOf('.');
            Integer idStr = Integer.valueOf(inds.substring(0, end));
            parms.put("id",idStr);
            rowCount = (Integer) _dao.get("lookupListContentCount", parms , Integer.class);
        } else
            if (LookupListImpl.isContentCsv(inds)) {
                String line = null;
                BufferedReader reader = null;
                String fileName = getLookupListLocationWeb() + inds;
                try {
                    reader = new BufferedReader(new FileReader(fileName));
                    while ((line = reader.readLine()) != null) {
                        rowCount++;
                    }
                } catch (Throwable th) {
                    String msg = "Exception attempting to count rows in csv file " + fileName + ": " + th;
                    log.error(msg + StringUtils.getPartialStackTrace(th, 999));
                    throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.countRowsInCsvFileFailed.fmt.txt", new String[] { fileName, th.getMessage() } ), th);
                } finally {
                    try {
                        // If the file could not be opened, `reader` is still null, and the
                        // exception from this call is absorbed by the catch below.
                        reader.close();
                    } catch (Throwable th) {
                        // ignore
                    }
                }
                // subtract the header line
                rowCount--;
            } else  if (LookupListImpl.isContentSasDataset(inds)){
                // Now determine the row count
                //
                RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
                try {
                    sasServer.initServerForLookupListQuery (getLookupList_DataSet_StorageSqlSetupCode(inds));
                } catch (ServiceException e) {
                    throw new BadLookupListContentsFileNameException(inds);
                }
                // The setup has copied the dataset into WORK under its name without extension, so
                // the count reads that copy.
                String readTableSql = "select count(*) as row_count from WORk." + removeExtension(inds);

                Connection sqlConnection = sasServer.getSqlConnection(new java.util.Properties());
                PreparedStatement pStatement = null;
                try {
                    pStatement = sqlConnection.prepareStatement(readTableSql);
                    ResultSet result = pStatement.executeQuery();
                    // An SQL error is only logged, and the count then stays 0.
                    if (result != null) {
                        ResultSetMetaData meta = result.getMetaData();
                        result.next();
                        rowCount = result.getInt(1);
                    }

                } catch (SQLException sqe) {
                    log.warn("Unable to read estimation table using: " + readTableSql + "\n" + StringUtils.getPartialStackTrace(sqe, 12));
                } finally {
                    try {
                        if (pStatement != null) pStatement.close();
                        sqlConnection.close();
                        sasServer.close();
                    } catch (Throwable tbl) {
                        log.error("Unable to close SQL connection to SAS via IOM server");
                        tbl.printStackTrace();
                    }
                }
            } else {
                throw new BadLookupListContentsFileNameException(inds);
            }

        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupListContentsRowCount: rowCount=" + rowCount);
        }

        return rowCount;
    }


  /**
   * Lists candidate content files in the web location that no definition uses yet, sorted by name.
   * A missing or unreadable directory yields an empty list.
   */
  @Override
  public List getLookupListContentsFileList() throws ServiceException
  {
     if (log.isDebugEnabled()) {
        log.info("Entering getLookupListContentsFileList:");
     }

     List<String> excludeInuseList = (List<String>) _dao.getAll("getLookupListContentFiles", null,String.class);
     FilenameFilter filter =  new LookupListFilenameFilter(excludeInuseList);
     String lookupListLocation = getLookupListLocationWeb();
     File dir = new File(lookupListLocation);
     String[] fileListAry = dir.list(filter);
     List fileList = fileListAry == null ? new ArrayList() : Arrays.asList(dir.list(filter));
     Collections.sort(fileList);

     if (log.isDebugEnabled()) {
        log.info("Exiting getLookupListContentsFileList: files=" + StringUtils.toString(fileList));
     }

     return fileList;
  }

  /**
   * Accepts only `.csv` and `.sas7bdat` files. It rejects `sor_` datasets produced by deployment,
   * `upload_temp` files and any name in the in-use list. The in-use test is an exact,
   * case-sensitive match.
   */
  private class LookupListFilenameFilter implements FilenameFilter {

      private List<String> excludeInuseFiles;

      public LookupListFilenameFilter(List<String> excludeInuseFiles) {
          super();
          this.excludeInuseFiles = excludeInuseFiles;
      }

    @Override
     public boolean accept(File dir, String inds)
     {
        if (inds.endsWith(".sas7bdat")) {
            if (inds.startsWith("sor_")) { // files generated for SOR lists
                return false;
            }
            // sas7bdat file we want
        } else if (inds.endsWith(".csv")) {
            // .csv file we want
        }  else {
            // Any other file we don't want
            return false;
        }

        // Exclude temporary upload files
        if (inds.startsWith("upload_temp"))
            return false;

        if (excludeInuseFiles.contains(inds))
            return false;

        return true;
     }
  }

    /**
     * Loader directory: the engine-specific property, then `/` and the system-of-record id, with a
     * trailing `/` added if missing. For example, `/remote/lists` with id 123 gives
     * `/remote/lists/123/`. The value is cached per system-of-record id and engine.
     */
    @Override
    public synchronized String  getLookupListLocationLoader() throws ServiceException {
       String engine = getNormalizedEngine("OSE");
       String morg = getRulesService().getSystemOfRecordID();
       String lookupListLocation = lookupListLocationCache.get("loader_" + morg + engine);
       if (lookupListLocation == null) {
           lookupListLocation = getRulesService().getProperty("loader_lookup_list_location_" + getNormalizedEngine(engine)) + "/" + morg;
           String lastChar = lookupListLocation.substring(lookupListLocation.length() -1 );
           if ("/\\".indexOf(lastChar) < 0) {
              String s = new StringBuffer(lookupListLocation).append("/").toString();
              lookupListLocation = s;
           }
           lookupListLocationCache.put("loader_" + morg + engine, lookupListLocation);
       }
       return lookupListLocation;
    }

   /**
    * `ags` in any case maps to `age`; any other engine is just lower-cased, so `OSE` becomes
    * `ose`.
    */
   private String getNormalizedEngine(String engine) {
      if (engine.equalsIgnoreCase("ags")) {
         return "age";
      }
      return engine.toLowerCase();
   }

    /**
     * Web directory: the `webapp_lookup_list_location` property, which must be longer than 2
     * characters, then the upper-cased engine and the system-of-record id, each followed by a
     * separator. Separators are then normalised for the platform. For example, `/data/lists` with
     * id 123 on `/` systems gives `/data/lists/OSE/123/`. Every web-side file path in this class
     * starts with this value.
     */
    @Override
    public synchronized String  getLookupListLocationWeb() throws ServiceException {
       String engine = getNormalizedEngine("OSE");
       String morg = getRulesService().getSystemOfRecordID();
       String lookupListLocation = lookupListLocationCache.get("web_" + morg + engine);
       if (lookupListLocation == null) {
          lookupListLocation = getRulesService().getProperty("webapp_lookup_list_location");
          if (lookupListLocation == null || lookupListLocation.length() <= 2 ) {
              throw new ServiceException(ResourceFactory.getFormattedString( RF_CLASS, "property_not_found", "webapp_lookup_list_location"));
          }
          String lastChar = lookupListLocation.substring(lookupListLocation.length() -1 );
          if ("/\\".indexOf(lastChar) < 0) {
             lookupListLocation += FILESEP;
          }
          lookupListLocation += engine.toUpperCase() + FILESEP + morg + FILESEP;
          if (FILESEP.equals("\\")) {
             lookupListLocation = lookupListLocation.replaceAll("/", "\\\\");
          } else {
             lookupListLocation = lookupListLocation.replaceAll("\\\\", "/");
          }

          lookupListLocationCache.put("web_" + morg + engine, lookupListLocation);
       }
       return lookupListLocation;
    }

    @Override
    public synchronized String  getLookupListLocationSas() throws ServiceException {
       return getLookupListLocationSas(false);
    }

    /**
     * SAS-side directory, always with `/` separators: the `estest_lookup_list_location` property
     * plus `OSE/`, plus the system-of-record id and `/` unless `excludeMultiOrg` is set. For
     * example, `/sas/lists` with id 123 gives `/sas/lists/OSE/123/`. It names the same directory
     * as the web location, seen from the SAS server.
     */
    @Override
    public synchronized String  getLookupListLocationSas(boolean excludeMultiOrg) throws ServiceException {
       String engine = getNormalizedEngine("OSE");
       String lookupListLocation = lookupListLocationCache.get("sas_" + excludeMultiOrg + engine);
       if (lookupListLocation == null) {
        lookupListLocation = getRulesService().getProperty("estest_lookup_list_location");
        String lastChar = lookupListLocation.substring(lookupListLocation.length() -1 );
        if ("/\\".indexOf(lastChar) < 0) {
           String s = new StringBuffer().append(lookupListLocation).append("/").toString();
           lookupListLocation = s;
        }
        lookupListLocation += engine.toUpperCase() + "/" ;
        if (!excludeMultiOrg) {
           lookupListLocation += getRulesService().getSystemOfRecordID() + "/";
        }
        lookupListLocationCache.put("sas_" + engine, lookupListLocation);
       }
       return lookupListLocation;
    }


    /**
     * Builds a SAS `format` statement from the dataset's columns whose label starts with
     * `$DATAMASK`, ignoring case. It returns null for null or non-dataset names, or when no such
     * column exists. For example, CARD labelled `$datamask16.` gives `format CARD $DATAMASK16. `,
     * and with `deleteFormat` just `format CARD `. Upload encryption uses the full form to
     * re-apply masks; download uses the short form to remove them.
     */
    @Override
    public String getLookupListFormatStmt(String inds, boolean deleteFormat) throws ServiceException {

        if (log.isDebugEnabled()) {
            log.info("Entering getLookupListFormatStmt: list inds=" + removeExtension(inds));
        }

        // We need to extract the format associated with the input dataset
        // so we may re-apply it to the dataset we generate for upload.

        String formatStmt = null;
        if (inds == null) {
            return formatStmt;
        }
        if(!LookupListImpl.isContentSasDataset(inds)) {
            return formatStmt;
        }
        inds = inds.trim();
        String readTableSql = "select NAME, LABEL from DICTIONARY.COLUMNS where libname='WORK' and memname='" + removeExtension(inds).toUpperCase() + "'";

        Connection sqlConnection;
        RuleTestRaptorImpl sasServer;
        PreparedStatement pStatement = null;

            sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());


                // A failure while loading the dataset into WORK propagates before the try block,
                // so the close logic below is not reached for it.
                sasServer.initServerForLookupListQuery(getLookupList_DataSet_StorageSqlSetupCode(inds));
            Properties prop = new Properties();
            sqlConnection = sasServer.getSqlConnection(prop);
        List sasColumnFormats = new ArrayList();
        try {
            pStatement = sqlConnection.prepareStatement(readTableSql);

            ResultSet result = pStatement.executeQuery();
            sasColumnFormats = readResults(result);

            boolean foundFormat = false;
            for (Iterator it = sasColumnFormats.iterator(); it.hasNext();) {
                Map row = (Map) it.next();
                String var = (String) row.get("NAME");
                String label = (String) row.get("LABEL");
                if (label.toUpperCase().startsWith("$DATAMASK")) {
                    // A datamask format exists; build a SAS format statement
                    // from all such columns.
                    if (!foundFormat) {
                        formatStmt = "format ";
                        foundFormat = true;
                    }
                    // If we are to delete the format then we only need the variable
                    if (deleteFormat)
                        formatStmt += (var  + " ");
                    else {
                        formatStmt += (var + " " +  label.toUpperCase() + " ");
                    }
                }
            }
        } catch (Throwable tbl) {
            String msg = "Exception loading table DICTIONARY.COLUMNS from SAS IOM server using: " + readTableSql + " " + tbl.getMessage();
            log.error(msg + sasServer.getIomServerProperties().toString() + "\n" +  StringUtils.getPartialStackTrace(tbl, 999));

            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", new String[] {"DICTIONARY", readTableSql.toString(), tbl.getMessage()}), tbl);
        } finally {
            try {
                if (pStatement != null) pStatement.close();
                sqlConnection.close();
                sasServer.close();
            } catch (Throwable tbl) {
                log.error("Unable to close SQL connection to SAS via IOM server");
                tbl.printStackTrace();
        }



        }

        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupListColumns: Format statement=" + formatStmt);
        }

        return formatStmt;
    }

    /**
     * Maps each active list's content name, with the SAS extension added, to its list name. If two
     * lists share a content name, the one read later wins.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map getRegisteredLookupListFileNameMap() throws ServiceException {
        // Maps the content file name of each active lookup list to the list name.
        Map registeredFileNameMap = new HashMap();
        List definitions = getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE, false, null, null);
        for (Iterator it = definitions.iterator(); it.hasNext();) {
            LookupList listInfo = (LookupList) it.next();
            String inds = listInfo.getInds();
            registeredFileNameMap.put(addSasExtension(inds), listInfo.getName());
        }
        return registeredFileNameMap;
    }

    /**
     * Maps every name that is not a supported content type to TRUE; supported names are left out
     * of the map.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map getBadLookupListFileNameMap(List fileNameList) throws ServiceException {
        // Maps each unsupported file name to TRUE.
        //
        Map badFileNameMap = new HashMap();
        for(Iterator it = fileNameList.iterator(); it.hasNext(); ) {
            String fileName = (String) it.next();
           if (!LookupListImpl.isSupportedContentSource(fileName))
                badFileNameMap.put(fileName, Boolean.TRUE);
        }


        return badFileNameMap;
    }


    /**
     * Reads the column layout of a content file. For a CSV, the header line is lower-cased and
     * split on commas, repeats are dropped in first-seen order before trimming, and the columns
     * are typed CHARACTER without size. For example, `ACCT, Amt,acct` gives `acct` and `amt`. For
     * a dataset, `DICTIONARY.COLUMNS` supplies names (trimmed, whitespace turned into dots,
     * lower-cased), types and lengths; only character columns get a byte size.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<LookupListColumn> getLookupListColumnsFromFile(String inds) throws ServiceException, BadLookupListContentsFileNameException, LookupListFieldListTooLongException, LookupListUploadFailedException
    {
        if (log.isDebugEnabled()) {
            log.info("Entering getLookupListColumns: listInfo=" + inds);
        }

        String listName = removeExtension(inds);
        inds            = inds == null ? "" : inds.trim();

        List<LookupListColumn> columns = new ArrayList<LookupListColumn>();

        if (LookupListImpl.isContentCsv(inds)) {
            BufferedReader reader = null;

            String fileName = getLookupListLocationWeb() + inds;
            try {
                reader = new BufferedReader(new FileReader(fileName));
                String line = reader.readLine();
                if(line != null) {
                    LinkedHashSet<String> csvColumns = new LinkedHashSet<String>(Arrays.asList(line.toLowerCase().split(",")));
                    for(String columnName : csvColumns) {
                        LookupListColumn c = new LookupListColumn();
                        c.setName(columnName.trim());
                        c.setDataType(LookupListColumnDataType.CHARACTER);
                        columns.add(c);
                    }
                }
           } catch (Throwable th) {
               ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.accessCsvFileFailed.fmt.txt", new String[] { fileName, th.getMessage() } );
               log.error(resourceBundleUtil.getString(entry) + StringUtils.getPartialStackTrace(th, 999));
               throw new ServiceException(entry, th);

           } finally {
               try {
                   reader.close();
               } catch (Throwable th) {
                   // ignore
               }
           }
        }  else if (LookupListImpl.isContentSasDataset(inds)) {
            List expectedColumns = Arrays.asList( new String [] {"NAME"});

            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
            try {
                // If the dataset cannot be loaded, the SAS message is carried in an upload-failure
                // exception naming the file, rather than in a plain service error.
                sasServer.initServerForLookupListQuery(getLookupList_DataSet_StorageSqlSetupCode(inds));
            } catch (ServiceException e) {
                LookupListUploadFailedException e2 = new LookupListUploadFailedException();
                e2.setInds(inds);
                e2.setLogMessages(e.getLocalizedMessage());
                throw e2;
            }
            String readTableSql = "select NAME,TYPE,LENGTH from DICTIONARY.COLUMNS where libname='WORK' and memname='" + removeExtension(inds).toUpperCase() + "'";


            Connection sqlConnection = sasServer.getSqlConnection(new java.util.Properties());
            PreparedStatement pStatement = null;
            try {
                pStatement = sqlConnection.prepareStatement(readTableSql);
                ResultSet result = pStatement.executeQuery();
                List columnNames = readResults(result);
                for (Iterator it = columnNames.iterator(); it.hasNext();) {
                    Map row = (Map) it.next();
                    LookupListColumn c = new LookupListColumn();


                    c.setName(((String) row.get("NAME")).trim().replaceAll("\\s", ".").toLowerCase());
                   if (((String) row.get("TYPE")).trim().equalsIgnoreCase("char")) {
                       c.setDataType(LookupListColumnDataType.CHARACTER);
                       // Lengths arrive as `Double` from `readResults`, so they are narrowed to
                       // `int` here.
                       c.setByteSize(((Double) row.get("LENGTH")).intValue());
                   } else
                       c.setDataType(LookupListColumnDataType.NUMERIC);
                    columns.add(c);
                }
            } catch (Throwable tbl) {
                String msg = "Exception loading table WORK.DICTIONARY from SAS IOM server using: " + readTableSql + " " + tbl.getMessage();
                log.error(msg + sasServer.getIomServerProperties().toString() + "\n" +  StringUtils.getPartialStackTrace(tbl, 999));

                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", new String[] {"DICTIONARY", readTableSql.toString(), tbl.getMessage()}), tbl);
            } finally {
                try {
                    if (pStatement != null) pStatement.close();
                    sqlConnection.close();
                    sasServer.close();
                } catch (Throwable tbl) {
                    log.error("Unable to close SQL connection to SAS via IOM server");
                    tbl.printStackTrace();
                }
            }
        } else {
            throw new BadLookupListContentsFileNameException(inds);
        }
        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupListColumns: columns=" + StringUtils.toString(columns));
        }
        return columns;
    }

    /**
     * A blank or null list name returns an empty list without querying. Otherwise the trimmed,
     * upper-cased name is matched against the rules.
     */
    @Override
    public List getLookupListRules(LookupList listInfo) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Entering getLookupListRules: listInfo=" + listInfo);
        }
        Map   params = new HashMap();
        String name  = listInfo.getName();
        List<Map<String, Object>> rules;
        if(StringUtil.isEmptyIgnoreSpace(name)) {
            rules = new ArrayList<Map<String,Object>>();
        } else {
            name  = name.trim().toUpperCase();
            params.put("listName", name);

            rules = _dao.getAll("getLookupListRules", params, ITypeLiteral.MAP_SO.refClass());

        }
        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupListRules: rules=" + StringUtils.toString(rules));
        }
        return rules;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List getLookupListStrategies(LookupList listInfo) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Entering getLookupListRules: listInfo=" + listInfo);
        }

        // Strategies are found by the list id, not by its name as the rule lookup is.
        List<Strategy> strategies  = (List) _dao.getAll("getLookupListStrategies", listInfo.getId(), Strategy.class);


        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupListStrategies: rules=" + StringUtils.toString(strategies));
        }
        return strategies;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<LabelValueBean> getLookupListPrompts(Long businessUnitId) throws ServiceException
    {
        // Only ACTIVE lists of the given business unit are turned into editor prompts.
        List lookupLists = getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE, false, businessUnitId, null);
        List lookList = SasEditorServiceImpl.getLookupListPrompts(lookupLists, false);
        return lookList;
    }

    @Override
    public LookupList getAnalystAccessibleList(String lookupListName) throws ServiceException
    {
        Map params = new HashMap();
        // The name is upper-cased before the query; a null name fails here.
        params.put("name", lookupListName.toUpperCase());
        return getAnalystAccessibleList(params);
    }

    @SuppressWarnings("unchecked")
    private LookupList getAnalystAccessibleList(Map params) throws ServiceException
    {
        // As in `getLookupList`, exactly one definition must match. The locations and refresh time
        // are filled in first, and then any non-ANALYST list yields null instead of the
        // definition.
        List definitions = _dao.getAll("getLookupListDefinitions", params, LookupList.class);
        if (definitions == null || definitions.size() != 1)
            throw new ServiceException();

        LookupList listInfo = (LookupList) definitions.get(0);
        Long l = getLookupListContentsLastModifiedTimestamp(listInfo);
        if (l != null)
            listInfo.setRefreshDateUtcMillis(l);
        listInfo.setSasLocation(getLookupListLocationSas());
        listInfo.setWebLocation(getLookupListLocationWeb());
        listInfo.setLoaderLocation(getLookupListLocationLoader());
        if (listInfo.getType() != LookupList.LookupListType.ANALYST)
            return null;
        else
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

    @Override
    public List<LookupList> getAnalystAccessibleLists() throws ServiceException
    {
        Map params = new HashMap();
        // Lists available to the current user, selected by user id.
        params.put("userId", _authorizationManager.getUserID());

        return _dao.getAll("getAnalystAccessibleLists", params, LookupList.class);
    }

    @Override
    public List<LookupList> getAnalystAccessibleLists(String transactionTableName, String transactionId) throws ServiceException
    {
        // The number of leading characters of the multi-org node key that identify the tenant.
        Integer tenantMultiOrgLength = _configurationService.getSystemPropertyValueAsInteger("tenant_multi_org_level");

        String tenantMultiOrgNodeKey = null;

        Map params = new HashMap();
        params.put("trxTable",transactionTableName);
        params.put("transactionId", transactionId);

        Map<String,String> components = (Map) _transactionRepositoryDAO.get("getTrxComponents",params,Map.class);

        if(components == null) {
            return new ArrayList<LookupList>();
        }

        List trxComponents = new ArrayList();

        for(String key: components.keySet()) {
            String value = components.get(key);

            if(key.compareToIgnoreCase("smh_multi_org_node_key") == 0) {
                // Only the tenant prefix of the node key is kept. For example, a level of 3 and
                // key `123456` give `123`. The value must be at least that long.
                tenantMultiOrgNodeKey = value.substring(0,tenantMultiOrgLength);
            } else {
                // All other transaction components become field-name/value pairs, with the field
                // names lower-cased, for matching lists by field.
                Map m = new HashMap();
                m.put("fieldname",key.toLowerCase());
                m.put("value", value);

                trxComponents.add(m);
            }
        }

        params.clear();
        params.put("userId", _authorizationManager.getUserID());
        params.put("trxComponents", trxComponents);
        params.put("tenantMultiOrgNodeKey", tenantMultiOrgNodeKey);

        return (List) _dao.getAll("getAnalystAccessibleLists",params, LookupList.class);
    }


    @Override
    public List<LookupList> getDeployedAnalystLists(Long tenantMultiOrgId, List<String> listNames, List<Integer> listIds) throws ServiceException {
        // Each filter is added only when supplied, so null or empty arguments widen the query
        // instead of matching nothing.
        Map params = new HashMap();
        if (tenantMultiOrgId != null)
            params.put("tenantMultiOrgId", tenantMultiOrgId);
        if (listNames != null && !listNames.isEmpty())
            params.put("listNames", listNames);
        if (listIds != null && !listIds.isEmpty())
            params.put("listIds", listIds);

        return (List) _dao.getAll("getDeployedAnalystLists", params, LookupList.class);
    }

    /**
     * Looked up from the app registry on first use and kept in the field for later calls.
     */
    private RulesService getRulesService() {

        if(_rulesService == null) {
            _rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        }
        return _rulesService;
    }

}
