/*
 * Manages lookup list definitions and the contents files behind them, for engine-specific file
 * locations. createLookupListDefinition checks a submitted definition against its validated field
 * names, its contents file and several naming and length rules, then inserts it with duplicate
 * checks before and after the insert. Contents are read page by page through getTableRows, either
 * as a CSV view or as a library table, and the first row decides the type tag of each column.
 * Loading a contents file copies or uploads it under a temporary name, checks that the key columns
 * still match, swaps it onto the original name and runs the "put" script. The data access object,
 * authorization manager and file-location helpers are inherited from RulesBaseServiceImpl.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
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
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.UploadedFileInfo;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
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

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
    private final Log log = LogFactory.getLog(this.getClass().getName());

    // use the following pattern to work with CSV naked column names
    private static final Pattern LOOKUP_LIST_FIELD_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,31}$");

    /**
     * One to 60 letters, digits, dots, underscores, hyphens or spaces, then ".csv"; for example
     * "my list-2.csv" matches, while "a/b.csv" does not.
     */
    public static final Pattern CSV_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[\\.a-zA-Z0-9_\\- ]{1,60}\\.csv$");
    /**
     * The first character must be a lowercase letter or underscore, followed by up to 31 word
     * characters, so "cust_keys.sas7bdat" matches but "Cust.sas7bdat" does not.
     */
    public static final Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[a-z_]\\w{0,31}\\.sas7bdat$");

    // use the following pattern to control lookup list names
    private static final Pattern LOOKUP_LIST_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,23}$");


    // the AGS engine is referred to as "age"
    private String getNormalizedEngine(String engine)
    {
        if (engine.equalsIgnoreCase("ags")) {
            return "age";
        } else {
            return engine.toLowerCase();
        }
    }

	/**
	 * Validation runs in a fixed order and the first failing rule throws, so nothing is stored
	 * unless every rule passes. OptimisticLockException signals that the column list or the
	 * contents file changed since the user loaded them.
	 */
	public void createLookupListDefinition(LookupList listInfo)
	throws ServiceException, DuplicateLookupListNameException,
        DuplicateLookupListInputDatasetException, BadLookupListContentsFieldNameException,
        BadLookupListContentsFileNameException, BadLookupListNameException,
        LookupListFieldListTooLongException, LookupListDescTooLongException,
        OptimisticLockException, LookupListDefinitionException
    {
        if (log.isDebugEnabled()) {
            log.info("Entering createLookupListDefinition: listInfo="+listInfo);
        }

        // User and business unit are always taken from the session, overwriting whatever the
        // caller put in listInfo.
        listInfo.setUserName(getUser());
        listInfo.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());
        String name = listInfo.getName();
        String attribCols = listInfo.getTypedColumns();
        // Strips the @, $ and # markers, so for example "$acct #amt" becomes "acct amt" for
        // comparison with the validated names.
        String nakedCols = attribCols.replaceAll("[@\\$#]", "");
        String desc = listInfo.getDesc();
        String engine = listInfo.getEngine();
        String inds = listInfo.getInds();
        inds = inds == null ? "" : inds.trim();

        // check whether list of column names has been updated since loading by user
        String fieldNames = StringUtils.join( getValidatedNakedCsvLookupListFieldNames(listInfo), " ");
        // Validation throws BadLookupListContentsFieldNameException first if any name is invalid;
        // otherwise the joined names must equal the stripped typed list exactly, including order
        // and single spacing.
        if (!fieldNames.equals(nakedCols)) {
            throw new OptimisticLockException();
        }

        // The limit counts the typed string with its markers and spaces, so 1024 or more
        // characters are rejected.
        if (attribCols.length() >= 1024) {
            throw new LookupListFieldListTooLongException(Integer.toString(attribCols.length()));
        }


        // check if the contents file still exists on CSV location
        Long revisionTimestamp = getLookupListContentsLastModifiedTimestamp(listInfo.getInds(), engine);

        if (revisionTimestamp == null) {
            throw new OptimisticLockException();
        }

        if ((! CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) &&
            (! SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) ) {
            throw new BadLookupListContentsFileNameException(inds);
        }

        if (nakedCols.indexOf("\"") > 0) {
            throw new BadLookupListContentsFieldNameException(fieldNames);
        }

        if (desc.length() > 100) {
            throw new LookupListDescTooLongException(Integer.toString(desc.length()));
        }

        // A list name is a letter followed by up to 23 word characters, 24 at most; "2list" or
        // "my-list" is rejected.
        if (! LOOKUP_LIST_NAME_PATTERN.matcher(name).matches()) {
            throw new BadLookupListNameException(name);
        }

        // Check for duplicate data column names and number of key fields used
        Set<String> dataCols = new HashSet<String>();
        // Tokens are split on single spaces; a token containing @ is a data column and is stored
        // lowercase without markers, every other token counts as a key. For "acct $id #@score"
        // keyCount is 2 and dataCols is {score}.
        List<String> columns = Arrays.asList(attribCols.split(" "));
        int keyCount = 0;
        for (String col : columns) {
            if (col.contains("@")) {
                // this is a data column
                dataCols.add(col.toLowerCase().replaceAll("[\\$,@#]", ""));
            } else {
                keyCount++;
            }
        }

        MessageResources messages = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

        // Up to 20 key columns are accepted; 21 raises an exception whose message carries both the
        // actual count and the limit.
        if (keyCount > 20) {
            throw new LookupListDefinitionException(
                messages.getMessage("rules.lookupLists.too.many.keys.fmt.txt", Integer.valueOf(keyCount), Integer.valueOf(20)));
        }

        // no duplicates may exist before the list is added
        checkForLookupListDuplicates(name, inds, dataCols, messages, 0);
		// The check after the insert tolerates exactly one matching row, so it fails only if
		// another definition with the same name or input dataset appeared between the first check
		// and this insert.
		_dao.create("addLookupList", listInfo);
        // after adding, only the new entry itself is allowed
        checkForLookupListDuplicates(name, inds, dataCols, messages, 1);

    }

    // throws LookupListDefinitionException if one of the data column names is used
    // in another lookup list
    private void checkForLookupListDuplicates(final String name, final String inds, final Set<String> dataCols,
        final MessageResources messages, final int legalLimit)
        throws ServiceException, DuplicateLookupListNameException, DuplicateLookupListInputDatasetException,
            LookupListDefinitionException
    {
        // Both engines are always checked, so a list name or input dataset must be unique across
        // AGE and OSE, not only within the list's own engine; legalLimit is how many matches are
        // tolerated.
        String[] engines = {"AGE", "OSE"};
        for (int ee = 0; ee < engines.length; ee++) {
            // A null result from getLookupLists counts as no matches.
            List listsInfo = getLookupLists(engines[ee], name, null, true, false, null, null);
            if ((listsInfo != null) && (listsInfo.size() > legalLimit)) {
                throw new DuplicateLookupListNameException(name);
            }
            listsInfo = getLookupLists(engines[ee], null, inds, true, false, null, null);
            if ((listsInfo != null) && (listsInfo.size() > legalLimit) ) {
                // The exception names the first list already using this input dataset.
                throw new DuplicateLookupListInputDatasetException(((LookupList)listsInfo.get(0)).getName());
            }
        }

        // check that user created data field names are not field names in any other lookup list
        for (int ee = 0; ee < engines.length; ee++) {
            // Every token of every stored COLS string is normalized the same way as dataCols, so a
            // new data column clashes with key and data columns of other lists alike.
            List<Map<String, String>> listDefs = getLookupListDefinitions(engines[ee], false, null, null);
            for (Map<String, String> listDef : listDefs) {
                final String dupName = listDef.get("NAME");
                final String[] cols = listDef.get("COLS").replaceAll("[\\$,@#]", "").toLowerCase().split(" ");
                for (int ii = 0; ii < cols.length; ii++) {
                    // if user-defined field name already belongs to a different lookup list
                    if (dataCols.contains(cols[ii])) {
                        // A definition with the same name is skipped, which lets the post-insert
                        // pass ignore the list just created; for example a new data column "score"
                        // fails if list "fraud2" already has "#score@".
                        if (! name.equals(dupName))
                        throw new LookupListDefinitionException(
                            messages.getMessage("rules.lookupLists.duplicate.data.column.name.fmt.txt", engines[ee], cols[ii].replaceAll("[\\$,@#]", ""), listDef.get("NAME")));
                    }
                }
            }
        }

    }

    /**
     * Returns rowCount rows starting at firstRow and, as a side effect, stores type-tagged column
     * names in listInfo. The key passed to getTableRows is built from engine, name and inds.
     */
    public List getLookupListContents(LookupList listInfo, int firstRow, int rowCount)
    throws ServiceException, BadLookupListContentsFieldNameException,
        BadLookupListContentsFileNameException
    {
        if (log.isDebugEnabled()) {
            log.info("Entering getLookupListContents: listInfo="+listInfo+" firstRowStr="+firstRow+" rowCount="+rowCount);
        }

        String name = listInfo.getName();
        String engine = listInfo.getEngine();
        String inds = listInfo.getInds();
        inds = inds == null ? "" : inds.trim();

        // The validated, marker-free names are the columns requested; an invalid name throws
        // before any data is read.
        List columns = getValidatedNakedCsvLookupListFieldNames(listInfo);

        String libnameMemname;
        // CSV input is read through the WORK.CSV_VIEW view, while a dataset file is read from the
        // LOOKLIB library under a member name derived from inds by removeSasExtension.
        if (CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
            libnameMemname = "WORK.CSV_VIEW";
        } else if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
            libnameMemname = "LOOKLIB." + removeSasExtension(inds);
        } else {
            throw new BadLookupListContentsFileNameException(inds);
        }
        String whereClause = "";
        List contents = getTableRows(libnameMemname, new Integer(firstRow), new Integer(rowCount),
            whereClause, "lookupList!"+engine.toLowerCase()+"!"+name+"!"+inds, null, null, columns);

        // tag character ($) and numeric (#) columns so the client can display them by type
        if ((contents != null) && (contents.size() > 0)) {
            // Types are judged from the first returned row only, whose keys are the upper-case
            // column names; with no rows, listInfo keeps its previous typed columns.
            Map<String, Object> row = (Map<String,Object>)contents.get(0);

            if (log.isDebugEnabled()) {
                log.info("Columns: "+columns+" First row: "+row+" "+listInfo);
            }

            // A String value tags the column "$", any other non-null value "#", and a missing or
            // null value leaves it untagged with an error log; for example a first row {ACCT="A1",
            // AMT=12.5} gives "$acct #amt".
            List<String> typedColumns = new ArrayList<String>();
            Object value;
            for (String col : (List<String>)columns) {
                if ((value = row.get(col.toUpperCase())) == null) {
                    log.error("Expected column "+col+" not found in row: " + row +" "+listInfo);
                    typedColumns.add(col);
                } else if (value instanceof String) {
                    typedColumns.add("$"+col);
                } else {
                    typedColumns.add("#"+col);
                }
            }
            listInfo.setTypedColumns(StringUtils.join(typedColumns, " "));
            if (log.isDebugEnabled()) {
                log.info("Untyped columns: "+StringUtils.toString(columns)+" "+listInfo);
            }
        }

        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupListContents: contents.size="+contents.size()+" contents="+contents);
        }

        return contents;
    }

	private List<String> getValidatedNakedCsvLookupListFieldNames(LookupList listInfo)
    throws BadLookupListContentsFieldNameException
    {
        if (log.isDebugEnabled()) {
            log.info("Entering getValidatedNamkedCsvLookupListFieldNames: "+listInfo);
        }

        final String columns = listInfo.getUntypedColumns();
        if (columns == null) {
            // A missing column list is reported as an empty field name.
            throw new BadLookupListContentsFieldNameException("");
        }
        if (log.isDebugEnabled()) {
            log.info("UntypedColumns: "+columns);
        }
        List<String> colList = Arrays.asList(columns.split(" "));
        for (int ii = 0; ii < colList.size(); ii++) {
            String colName = colList.get(ii);
            int maxLen = 28;
            boolean isKeyColumn = ! colName.contains("@");
            if (isKeyColumn) {
                maxLen = 32;
            } else {
                // use naked name for validation and error messages
                colList.set(ii, colName = colName.replaceAll("[@\\$#]", ""));
            }
            if (colName.length() > maxLen) {
                throw new BadLookupListContentsFieldNameException(colName, maxLen, isKeyColumn);
            }
            if (! LOOKUP_LIST_FIELD_NAME_PATTERN.matcher(colName).matches() ||
                colName.indexOf("\"") > 0) {
                throw new BadLookupListContentsFieldNameException(colName);
            }
        }

        return colList;
    }

	/**
	 * CSV files are counted by lines, every line including blank ones; dataset files are counted
	 * through a count(*) query. A file with a header line and 3 data lines gives 3.
	 */
	public int getLookupListContentsTotalRowCount(LookupList listInfo)
    throws ServiceException, BadLookupListContentsFileNameException
    {
        if (log.isDebugEnabled()) {
            log.info("Entering getLookupListContentsRowCount: listInfo="+listInfo);
        }

        String name = listInfo.getName();
        String engine = listInfo.getEngine();
        String inds = listInfo.getInds();
        inds = inds == null ? "" : inds.trim();
        int rowCount = 0;

        if (CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
            BufferedReader reader = null;
            // The CSV file is opened directly from the engine's web lookup location.
            String fileName = getLookupListLocationWeb(engine) + inds;
            try {
                reader = new BufferedReader(new FileReader(fileName));
                while (reader.readLine() != null) {
                    rowCount++;
                }
            } catch (Throwable th) {
                final String msg = "Exception attempting to count rows in csv file "+fileName+": " + th;
                log.error(msg + StringUtils.getPartialStackTrace(th, 999));
                throw new ServiceException(msg, th);
            } finally {
                // Errors on close are swallowed, including the NullPointerException raised when
                // the reader was never opened.
                try {reader.close();} catch (Throwable th) {}
            }
            // 1st row contains column names, so subtract them from count
            rowCount--;

        } else if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
            // The query starts at row 1 with no row limit and must return exactly one row; the
            // ROW_COUNT value arrives as a Double and intValue truncates it.
            List columns = Arrays.asList(new String[] {"count(*) as row_count"});
            String whereClause = "";
            String libnameMemname = "LOOKLIB." + removeSasExtension(inds);
            List countData = getTableRows(libnameMemname, new Integer(1), null,
                            whereClause,
                            "lookupList!"+engine.toLowerCase()+"!"+name+"!"+inds,
                            null, null, columns);

            if ((countData == null) || (countData.size() != 1)) {
                throw new ServiceException("Unable to count rows in " +inds+ " for lookup list " + name
                        + "("+countData+" rows returned)");
            }
            rowCount = ((Double) ((Map)countData.get(0)).get("ROW_COUNT")).intValue();
        } else {
            throw new BadLookupListContentsFileNameException(inds);
        }

        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupListContentsRowCount: rowCount="+rowCount);
        }

        return rowCount;
    }

	/**
	 * Returns file names ending in ".csv" or ".sas7bdat" (case-sensitive, so "X.CSV" is left out),
	 * sorted alphabetically; the name patterns are not applied here.
	 */
	public List getLookupListContentsFileList(String engine)
	throws ServiceException
    {
        if (log.isDebugEnabled()) {
            log.info("Entering getLookupListContentsFileList: engine="+engine);
        }

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String inds) {
                return inds.endsWith(".csv") || inds.endsWith(".sas7bdat");
            }
        };
        String lookupListLocation = getLookupListLocationWeb(engine);
        File dir = new File(lookupListLocation);
        // dir.list(filter) returns null if the directory cannot be listed
        String[] fileListAry = dir.list(filter);
        List fileList = (fileListAry == null) ?
            new ArrayList() :
            Arrays.asList(dir.list(filter));

        // Sorting works on both the ArrayList and the fixed-size Arrays.asList list, because sort
        // only replaces elements.
        Collections.sort(fileList);

        if (log.isDebugEnabled()) {
            log.info("Exiting getLookupListContentsFileList: files="+StringUtils.toString(fileList));
        }

        return fileList;
    }

    /**
     * Maps each registered list's input name, with the dataset extension added by addSasExtension,
     * to the list name; if two lists share an input name, the later one wins.
     */
    public Map getRegisteredLookupListFileNameMap(String engine)
    throws ServiceException
    {
        Map registeredFileNameMap = new HashMap();
        List definitions = getLookupLists(engine, null, null, true, false, null, null);

        for (Iterator it = definitions.iterator(); it.hasNext(); ) {
            String inds;
            LookupList listInfo = (LookupList) it.next();
            inds = listInfo.getInds();
            // assume all existing lookup lists are stored in .sas7bdat
            registeredFileNameMap.put(addSasExtension(inds), listInfo.getName());
        }

        return registeredFileNameMap;
    }

    /**
     * Collects each given file name that matches neither input pattern, for example "Bad.sas7bdat"
     * or "a/b.csv"; callers only test membership in the returned map.
     */
    public Map getBadLookupListFileNameMap(String engine, List fileNameList)
    throws ServiceException
    {
        Map badFileNameMap = new HashMap();

        for (Iterator it = fileNameList.iterator(); it.hasNext(); ) {
            String fileName = (String) it.next();
            if ((! CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(fileName).matches()) &&
                (! SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(fileName).matches()) ) {
                badFileNameMap.put(fileName, Boolean.TRUE); // value not used
            }
        }
        return badFileNameMap;
    }

    // loads csv or sas file as appropriate
    public String loadLookupListContentsFile(HttpServletRequest httpRequest, final String engine,
            final boolean replace, final boolean deleteOnFailure)
    throws ServiceException, BadLookupListContentsFileNameException,
        LookupListContentsFileExistsException, LookupListFieldListTooLongException,
        LookupListNonMatchingKeysException, LookupListUploadFailedException
    {
        // A null inPath routes to the upload branch, which reads the file from the request.
        return loadLookupListContentsFile(httpRequest, null, engine, replace, deleteOnFailure);
    }

    public String loadLookupListContentsFile(final String inPath, final String engine,
            final boolean replace, final boolean deleteOnFailure)
    throws ServiceException, BadLookupListContentsFileNameException,
        LookupListContentsFileExistsException, LookupListFieldListTooLongException,
        LookupListNonMatchingKeysException, LookupListUploadFailedException
    {
        // A null request routes to the copy branch, which reads the file from inPath.
        return loadLookupListContentsFile(null, inPath, engine, replace, deleteOnFailure);
    }

    /**
     * Steps in order: load into a temporary file, close the streams, compare key columns when
     * replacing, delete the old file, rename the temporary file onto the old name, and run the
     * "put" script. Returns the original inds, extension included.
     */
    private String loadLookupListContentsFile(final HttpServletRequest httpRequest, final String inPath,
            final String engine, final boolean replace, final boolean deleteOnFailure)
    throws ServiceException, BadLookupListContentsFileNameException,
        LookupListContentsFileExistsException, LookupListFieldListTooLongException,
        LookupListNonMatchingKeysException, LookupListUploadFailedException
    {
        if (log.isDebugEnabled()) {
            log.info(getMethodName() +" "+httpRequest+" "+inPath+" "+engine+" "+replace+" "+deleteOnFailure);
        }

        // Created empty so the catch and finally blocks can read it even when the copy or upload
        // throws before returning a result.
        UploadedFileInfo loadInfo = new UploadedFileInfo();

        // without a request the file is copied from inPath, otherwise it is
        // uploaded from the lookup list UI
        try {
            if (httpRequest == null) {
                loadInfo = copyLookupListContentsFile(inPath, engine, replace);
            } else {
                loadInfo = uploadLookupListContentsFile(httpRequest, engine, replace);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new ServiceException("Error loading file "+loadInfo.getNewFileName()+" from "+loadInfo.getOldInds() + ": " + ioe);
        } finally {
            try {
                // Closing here ensures the new file is fully written before its key columns are
                // read and before it is renamed.
                if (loadInfo.getWriter() != null) loadInfo.getWriter().close();
            } catch (Throwable th) {
                log.error("Error closing loaded lookup list contents file "+loadInfo.getNewFileName()+" from "+loadInfo.getOldInds() + ": " + StringUtils.getPartialStackTrace(th, 999));
            }
            try {
                if (loadInfo.getInStream() != null) loadInfo.getInStream().close();
            } catch (Throwable th) {
                log.error("Error closing lookup list input to load " + loadInfo.getOldInds() + ": " + StringUtils.getPartialStackTrace(th, 999));
            }
        }

        // a replacing file must have the same key columns as the file it replaces
        String newKeys = null;
        // The comparison ignores case but covers the whole key string, so "ACCT ID" equals "acct
        // id" while "id acct" does not.
        if (loadInfo.getOldKeys() != null) {
            LookupList listInfo = new LookupListImpl();
            listInfo.setInds(loadInfo.getNewInds());
            // The temporary input name is set so that getLookupListColumns reads the keys of the
            // newly loaded file.
            listInfo.setName(""); // not needed
            listInfo.setEngine(engine);
            newKeys = getLookupListColumns(listInfo);
            if (log.isDebugEnabled()) {
                log.info(getMethodName()+": oldKeys=" + loadInfo.getOldKeys() + " newKeys=" + newKeys);
            }

            // if key columns have changed, then alert the user
            if (! newKeys.equalsIgnoreCase(loadInfo.getOldKeys()) ) {
                // delete the temp upload file
                File newFile = new File(loadInfo.getNewFileName());
                // Only the temporary file is removed, so the old contents file stays in place, and
                // the exception carries both key strings for display.
                newFile.delete();
                LookupListNonMatchingKeysException ex = new LookupListNonMatchingKeysException();
                ex.setOldKeys(loadInfo.getOldKeys());
                ex.setNewKeys(newKeys);
                throw ex;
            }
        }

        // Finally, delete the former contents file and rename the new file to its
        // name so it can be used as input to the upload program
        if (loadInfo.getOldFile().delete()) {
            if (log.isDebugEnabled()) log.info(getMethodName()+": "+loadInfo.getOldFileName()+ " " + loadInfo.getOldFile() + " deleted");
        } else {
            if (log.isDebugEnabled()) log.info(getMethodName()+": "+loadInfo.getOldFileName()+ " " + loadInfo.getOldFile() + " was not deleted and exists=" + loadInfo.getOldFile().exists());
        }
        // A failed delete of the old file is only logged, while a failed rename throws and leaves
        // the temporary file on disk.
        File newFile = new File(loadInfo.getNewFileName());
        if (! newFile.renameTo(loadInfo.getOldFile())) {
            throw new ServiceException("Unable to rename "+loadInfo.getNewFileName()+" to "+loadInfo.getOldFileName());
        }
        if (log.isDebugEnabled()) log.info(getMethodName()+": Renamed "+loadInfo.getNewFileName()+" to "+loadInfo.getOldFileName());

        try {
            // The last argument is true when the original name is a dataset file rather than a CSV
            // file.
            runLookupListScript(engine, "put", loadInfo.getOldInds(), SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(loadInfo.getOldInds()).matches());
        } catch (LookupListUploadFailedException ufx) {
            log.info(getMethodName()+": Failed upload attempt: "+newFile+" "+ufx.getMessage()+" "+deleteOnFailure);
            // if caller says so, delete the renamed newFile on CSV location
            if (deleteOnFailure) {
                // With deleteOnFailure set, the file now under the original name is removed, so no
                // unloaded contents file remains.
                newFile.delete();
                loadInfo.getOldFile().delete();
            }
            // and then re-throw to caller for further processing
            throw ufx;
        }

        if (log.isDebugEnabled()) {
            log.info(getMethodName()+": "+loadInfo.getOldInds());
        }
        // The returned name is the original file name, not the temporary one.
        return loadInfo.getOldInds(); // original inds value with .csv or .sas7bdat extension
    }
}
