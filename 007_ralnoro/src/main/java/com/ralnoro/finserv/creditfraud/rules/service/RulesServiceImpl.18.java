package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.UploadedFileInfo;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService 
{
    private final Log log = LogFactory.getLog(getClass().getName());
    


    private class LookupListFilenameFilter implements FilenameFilter
    {
        private List<String> excludeInuseFiles;

        public LookupListFilenameFilter(List<String> excludeInuseFiles)
        {
            this.excludeInuseFiles = excludeInuseFiles;
        }

        /**
         * {@inheritDoc}
         * 
         * Accept files with .sas7bdat or .csv extensions, but
         * exclude .sas7bdat files with sor_ prefixes, files with the upload_temp prefix,
         * as well as those contained in the list of in-use files.
         */
        @Override
        public boolean accept(File dir, String dsName)
        {
            if (dsName.endsWith(".sas7bdat"))
            {
                if (dsName.startsWith("sor_"))
                {
                    return false;
                }
            }
            else if (!dsName.endsWith(".csv")) // Exclude all files not .sas7dat/.csv
            {
                return false;
            }
            if (dsName.startsWith("upload_temp")) // Exclude the temp file we use for uploading
            {
                return false;
            }

            if (excludeInuseFiles.contains(dsName)) // Exclude the in-use ones
            {
                return false;
            }

            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getLookupListContentsFileList() throws ServiceException
    {
        if (log.isDebugEnabled())
        {
            this.log.info("Entering getLookupListContentsFileList:");
        }

        // Get a list of files that have been registered and should therefore be excluded
        // from the list.
        List<String> excludeInuseList = _dao.getAll("getLookupListContentFiles", null, String.class);
        FilenameFilter filter = new LookupListFilenameFilter(excludeInuseList);
        
        String lookupListLocation = getLookupListLocationWeb();
        File dir = new File(lookupListLocation);
        String[] fileListAry = dir.list(filter);
        List fileList = (fileListAry == null ? new ArrayList() : Arrays.asList(dir.list(filter)));
        Collections.sort(fileList);
        if (log.isDebugEnabled())
        {
            this.log.info("Exiting getLookupListContentsFileList: files=" + StringUtils.toString(fileList));
        }
        return fileList;
    }

    /**
     * Return a map of file names where the key is the file name and the value is the
     * name of the lookup list registered for it.
     *
     * @throws ServiceException
     */
    @Override
    public Map getRegisteredLookupListFileNameMap() throws ServiceException
    {
        Map registeredFileNameMap = new HashMap();

        List definitions = this.getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE, false, null, null);

        Iterator it = definitions.iterator();
        while (it.hasNext())
        {
            LookupList listInfo = (LookupList) it.next();
            String dsName = listInfo.getInds();
            registeredFileNameMap.put(this.addSasExtension(dsName), listInfo.getName());
        }

        return registeredFileNameMap;
    }

    /**
     * Return a map of file names where the key is the file name and the value is 
     * TRUE if the file name has a lookup list file name that is not supported
     *
     * @param fileNameList list of file names
     * @throws ServiceException
     */
    @Override
    public Map getBadLookupListFileNameMap(List fileNameList) throws ServiceException
    {
        Map badFileNameMap = new HashMap();

        Iterator it = fileNameList.iterator();
        while (it.hasNext())
        {
            String fileName = (String) it.next();
            if (!LookupListImpl.isSupportedContentSource(fileName))
            {
                badFileNameMap.put(fileName, Boolean.TRUE);
            }
        }

        return badFileNameMap;
    }

    /**
     * Writes the uploaded SAS dataset as an encrypted dataset named after dsName.
     *
     * @throws ServiceException
     */
    public void encryptSasDataset(UploadedFileInfo uploadedFileInfo, String dsName)
            throws ServiceException
    {
        String formatStmt = null;
        try
        {
            formatStmt = this.getLookupListFormatStmt(uploadedFileInfo.getInds(), false);
        } // end try
        catch (ServiceException e)
        {
            // Rethrow only for temporary upload datasets, ignore otherwise
            if (uploadedFileInfo.getInds().toUpperCase().startsWith("UPLOAD_TEMP_"))
            {
                throw e;
            }
        }
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(this.getUser());
        SasBuffer sasStmts = new SasBuffer();

        sasStmts.appendSasStmt("libname LOOKLIB  \"" + getLookupListLocationSas() + "\"");
        sasStmts.appendSasStmt("data LOOKLIB." + (this.removeExtension(dsName)) + "(encrypt=yes read=\"%superq(saslkupw)\")");
        sasStmts.appendSasStmt("   set LOOKLIB." + uploadedFileInfo.getInds().substring(0, uploadedFileInfo.getInds().indexOf(".")));
        if (!StringUtils.isEmpty(formatStmt))
        {
            sasStmts.appendSasStmt(formatStmt);
        }
        sasStmts.appendSasStmt("run");
        log.info("Encrypting uploaded lookuplist using SAS: \n" + sasStmts.toString());

        sasServer.runStatements(sasStmts.toString());
        int errorCount = sasServer.getErrorCount();
        if (errorCount > 0)
        {
            String msg = "Error encrypting uploaded lookuplist content " + dsName;
            log.warn(msg
                    + ": "
                    + sasServer.getErrorMessages());
            log.info("SAS LOG: \n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));

            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService."
                    + "encryptLookupListFailed.fmt.txt", new String[]
                    {
                        dsName
                    }));
        }

        int warningCount = sasServer.getWarningCount();
        if (warningCount > 0)
        {
            log.info("Warnings issued encrypting uploaded lookuplist content " + dsName + ": "
                    + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        }

    }

    /**
     * {@inheritDoc} The uploaded file is stored in the lookup list location (SAS datasets are
     * encrypted first), checked for reserved column names and then put through the lookup list script.
     */
    @Override
    public String loadLookupListContents(HttpServletRequest httpRequest)
            throws BadLookupListContentsFileNameException,
            LookupListFieldListTooLongException,
            LookupListUploadFailedException,
            ServiceException,
            DuplicateLookupListInputDatasetException
    {
        if (log.isDebugEnabled())
        {
            this.log.info(getMethodName() + " " + httpRequest);
        }

        UploadedFileInfo uploadedFileInfo = uploadLookupListContentsFile(httpRequest, false);
        String dsName = uploadedFileInfo.getInPath();
        File uploadedFile = new File(uploadedFileInfo.getFileName());

        if (!isInLookupListLocation(dsName))
        {
            uploadedFile.delete();
            throw new ServiceException(new ResourceEntry("rules.ruleAction."
                    + "ruleService.uploadLookupListFailed.fmt.txt", new String[]
                    {
                        dsName
                    }));
        }
        
        if (LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds()))
        {
            try
            {
                encryptSasDataset(uploadedFileInfo, dsName);
            }
            catch (ServiceException e)
            {                
                throw e;                
            }
            finally
            {
                // We have to delete the temp file we uploaded. If an error was reported
                // we have to delete this file so the names of any subsequent uploads are
                // adjusted correctly for uniqueness.
                uploadedFile.delete();
            }
        } // end if (LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds()))
        else // Content is a CSV
        {
            String oldFileName = getLookupListLocationWeb() + dsName;
            File oldFile = new File(oldFileName);

            if (oldFile.exists()) // if we're replacing an exising file, delete the old one
            {
                oldFile.delete();
            }
            uploadedFile.renameTo(oldFile); // rename the uploaded tempFile to be the new...
            if (log.isDebugEnabled())
            {
                this.log.info(getMethodName() + ": Renamed "
                        + uploadedFileInfo.getFileName() + " to "
                        + oldFileName);
            }            
        } // end else content is a CSV
        
        // Check to see if the file contains a column called timestamp (ignore case)  
        // if it does throw an exception and delete the file.
        List<LookupListColumn> columns = this.getLookupListColumnsFromFile(dsName);        
        for (LookupListColumn column : columns)
        {
            if (column.getName().compareToIgnoreCase("timestamp") == 0)
            {
                // delete the file
                String fileName = getLookupListLocationWeb() + dsName;
                File oldFile = new File(fileName);
                oldFile.delete();
                throw new ServiceException(new ResourceEntry("rules.lookupLists.cols.reserved.txt", new String[]{dsName}));
            }
        }
        try
        {
            // Call the put script: We support both SAS formats and the CSV format.
            runLookupListScript("put", dsName, LookupListImpl.isContentSasDataset(dsName));
        }
        // For any number of possible failures, we want to delete the now-bogus file
        catch (LookupListUploadFailedException ufx)
        {
            this.log.info(getMethodName() + ": Failed upload attempt: "
                    + uploadedFile
                    + " " + ufx.getMessage());

            // delete the file            
            String fileName = getLookupListLocationWeb() + dsName;
            File oldFile = new File(fileName);
            oldFile.delete();
            throw ufx;
        }
        
        if (log.isDebugEnabled())
        {
            this.log.info(getMethodName() + ": " + dsName);
        }

        return dsName;
    }

    private boolean isInLookupListLocation(String dsName) throws ServiceException
    {
        try
        {
            String base = new File(getLookupListLocationWeb()).getCanonicalPath();
            String path = new File(getLookupListLocationWeb() + dsName).getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private void updateSOR(HttpServletRequest httpRequest, LookupList listInfo, List<LookupListColumn> foundColumns, UploadedFileInfo uploadedFileInfo) throws ServiceException, LookupListUploadFailedException
    {
        SasBuffer sasStmts;
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(this.getUser());

        sasStmts = new SasBuffer();
        int expectedRecordLength = 0;

        // CSV content is loaded directly through Java when the 'uploadViaJava' property is set.
        if (LookupListImpl.isContentCsv(uploadedFileInfo.getInds()))
        {
            boolean loadviaJava = getBooleanProperty("uploadViaJava");
            if (loadviaJava)
            {
                Long startTime = new Date().getTime();
                addLookupListContentFromCsv(listInfo, uploadedFileInfo.getInds());
                Long endTime = new Date().getTime();
                Long duration = endTime - startTime;
                this.log.info("upload complete. time = " + duration);
                return;
            }
        }
        
        Long startTime = new Date().getTime();
        // This is used to make sure the same dateTime string is used for each row of data we are loading.

        SimpleDateFormat sasDatetimeFormat = new SimpleDateFormat("ddMMMyyyy HH:mm:ss.SS");
        String createTimestampStr = sasDatetimeFormat.format(new Date());
        String setStatement;
        // To add a SAS dataset from INPATH/inds to the SOR:
        //
        if (LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds()))
        {
            setStatement = "   Set UPLOAD." + (this.removeExtension(uploadedFileInfo.getInds()));

        } // end if (LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds()))
        else // Content is a CSV
        {
            for (LookupListColumn column : foundColumns)
            {
                expectedRecordLength += column.getByteSize();
            }
            // To import an uploaded CSV file, we need to map the columns to informats.
            sasStmts.appendSasStmt("data WORK.uploadedCSV");
            sasStmts.appendSasStmt("%let _EFIERR_ = 0; /* set the ERROR detection macro variable */");
            sasStmts.appendLineEnd("infile '" + getLookupListLocationSas() + uploadedFileInfo.getInds() + "'");

            String workspaceServerCharset = this.getProperty("midtier_encoding_charset_name_for_sas");
            sasStmts.appendSasStmt("delimiter = ',' MISSOVER DSD lrecl=32767 firstobs=2 encoding='" + workspaceServerCharset + "'");

            for (LookupListColumn column : foundColumns)
            {
                // Override the length, format... if a column with the name timestamp is encountered
                // ignoring case
                if ("timestamp".equalsIgnoreCase(column.getName()))
                {
                    sasStmts.appendSasStmt("informat " + "timestamp" + " " + "E8601DZ20" + ".");
                }
                else
                {
                    // Guard against a 0-length column
                    int size = ((column.getByteSize() == 0) ? 1 : column.getByteSize());
                    sasStmts.appendSasStmt("informat " + column.getName() + "$" + size + ".");
                }
            }
            sasStmts.appendLineEnd("input");
            for (LookupListColumn column : foundColumns)
            {
                sasStmts.appendLineEnd(column.getName() + "$");
            }
            sasStmts.appendSasStmt("");
            sasStmts.appendSasStmt("if _ERROR_ then call symputx('_EFIERR_',1);");

            // ANALYST lookup lists are checked for values that are longer than their columns
            if (listInfo.getType() == LookupList.LookupListType.ANALYST)
            {
                sasStmts.appendSasStmt("Length value $" + (expectedRecordLength + 10));
                sasStmts.appendSasStmt("if (length(_infile_) > " + expectedRecordLength + ") then do");
                int count = 0;
                for (LookupListColumn column : foundColumns)
                {
                    count++;
                    if (column.isNumeric())
                    {
                        continue;
                    }

                    sasStmts.appendSasStmt("value =trim(scan(_infile_," + count + ", ','))");
                    sasStmts.appendSasStmt("len = length(value)");
                    sasStmts.appendSasStmt("if len > " + column.getByteSize() + " then do");
                    // we use text to signal data truncation
                    sasStmts.appendSasStmt("   error 'ERROR: DATA TRUNCATED ' _n_ ',"
                            + count + "," + "' len");
                    sasStmts.appendSasStmt("   abort cancel");
                    sasStmts.appendSasStmt("end");
                }
                sasStmts.appendSasStmt("end");
            }

            sasStmts.appendSasStmt("run");
            setStatement = "   Set WORK.uploadedCSV";

            // END- Content is a CSV
        } // end else content is a csv
        
        sasStmts.appendSasStmt("libname UPLOAD  \"" + getLookupListLocationSas() + "\"");

        // data WORK.additions. The additions to be made to the SOR
        sasStmts.appendSasStmt("data WORK.additions");
        sasStmts.appendSasStmt("   Keep hotlist_id rowhash string_list_data create_user create_timestamp");

        // Specify the view lookup columns
        Iterator iterator = listInfo.getColumns().iterator();
        while (iterator.hasNext())
        {
            LookupListColumn column = (LookupListColumn) iterator.next();

            sasStmts.appendSasStmt("   Length " + column.getName() + " "
                    + (column.isString() ? "$" + column.getByteSize() : "8"));
        }

        sasStmts.appendSasStmt(setStatement);
        sasStmts.appendSasStmt("   Length hotlist_id     8");
        sasStmts.appendSasStmt("   Length rowhash       $24");
        sasStmts.appendSasStmt("   Length string_list_data   $2500");
        sasStmts.appendSasStmt("   Length create_user   $60");
        sasStmts.appendSasStmt("   Format create_timestamp datetime25.6");
        sasStmts.appendSasStmt("   Format timestamp datetime25.6");
        sasStmts.appendSasStmt("   hotlist_id       = " + listInfo.getId());
        sasStmts.appendSasStmt("   create_user      = '" + _authorizationManager.getUsername() + "'");
        sasStmts.appendSasStmt("   create_timestamp = '" + createTimestampStr + "'dt");

        // Create the keys variable used for the row hash
        int keyLength = 0;
        int colLength = 0;

        for (LookupListColumn c : listInfo.getColumns())
        {
            if (c.isKey())
            {
                keyLength += c.getByteSize();
            }
            colLength += c.getByteSize();
        }

        sasStmts.appendSasStmt("   length keys $" + keyLength);
        sasStmts.appendSasStmt("   keys = repeat(' ', " + keyLength + ")");
        int start = 1;
        for (LookupListColumn column : listInfo.getColumns())
        {
            if (column.isKey())
            {
                sasStmts.appendSasStmt("   substr(keys, " + start + ", " + column.getByteSize() + ") = " + column.getName());
                start += column.getByteSize();
            }
        }

        // md5 hash
        sasStmts.appendSasStmt("   Length md5 $16");
        sasStmts.appendSasStmt("   if _N_ = 1 then do");
        sasStmts.appendSasStmt("      declare hash keyhash");
        sasStmts.appendSasStmt("      keyhash = _new_ hash()");
        sasStmts.appendSasStmt("      keyhash.defineKey('md5')");
        sasStmts.appendSasStmt("      keyhash.defineDone()");
        sasStmts.appendSasStmt("   end");
        sasStmts.appendSasStmt("   md5=MD5(keys)");
        sasStmts.appendSasStmt("   rowhash=put(md5 , $base64x64.)");

        // Debugger
        if (log.isDebugEnabled())
        {
            sasStmts.appendSasStmt("   put keys=");
            sasStmts.appendSasStmt("   put rowhash=");
        }

        // for duplicate check
        sasStmts.appendSasStmt("   rc = keyhash.add()");
        sasStmts.appendSasStmt("   if (rc NE 0) then do");
        sasStmts.appendSasStmt("     error 'ERROR: DUPLICATE INSERT ' _n_");
        sasStmts.appendSasStmt("     abort cancel");
        sasStmts.appendSasStmt("   end");

        // string list data
        sasStmts.appendSasStmt("   string_list_data = repeat(' ', " + colLength + ")");

        sasStmts.append("   if (missing(timestamp)) then");
        sasStmts.appendSasStmt("      timestamp = '" + createTimestampStr + "'dt");

        start = 1;
        for (LookupListColumn column : listInfo.getColumns())
        {
            String leftside = "   substr(string_list_data, " + start + ", " + column.getByteSize() + ") = ";
            String rightside = "";
            if (!StringUtils.isEmpty(column.getSasFormat()))
            {
                rightside = new StringBuilder().append("put(").append(column.getName()).append(", ").append(column.getSasFormat()).append(column.getByteSize()).append(".").append(")").toString();
            }
            else if (column.isNumeric())
            {
                rightside = "put(" + column.getName() + ", ieee8.0)";
            }
            else // Character data types go in as-is
            {
                rightside = column.getName();
            }
            sasStmts.appendSasStmt(leftside + rightside);
            start += column.getByteSize();
        }
        sasStmts.appendSasStmt("run");

        // Add/update the database with our computed additions
        sasStmts.appendSasStmt("libname SOR (WDB2)");
        sasStmts.appendSasStmt("proc sql; delete * from SOR.FCM_LOOKUP_LIST_CONTENTS where hotlist_id = "
                + listInfo.getId());
        sasStmts.appendSasStmt("proc append base=SOR.FCM_LOOKUP_LIST_CONTENTS data=additions");
        sasStmts.appendSasStmt("run");

        sasServer.runStatements(sasStmts.toString());

        Long endTime = new Date().getTime();
        Long duration = endTime - startTime;
        this.log.info("upload via SAS workspace server complete. time = " + duration);

        int errorCount = sasServer.getErrorCount();
        if (errorCount > 0)
        {
            String msg = "Error uploading lookuplist content " + listInfo.getInds();
            log.warn(msg
                    + ": "
                    + sasServer.getErrorMessages());
            log.info("SAS LOG: \n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

            // These two lines are used to keep deduced column information form the truncated and duplicate checks
            String[] truncatedLine = null;
            String duplicateLine = null;

            // The goal of this loop is to get all of the log lines until an error is found.
            // We could collect multiple lines but for now it may just confuse the user. So we stop.
            for (String logLine : sasServer.getLogLines())
            {
                // the check below is only for CSV because we do not provide a meaningful delimeter for SAS encrypted files
                if (LookupListImpl.isContentCsv(uploadedFileInfo.getInds()) && logLine.startsWith("ERROR: DATA TRUNCATED "))
                {
                    truncatedLine = logLine.substring("ERROR: DATA TRUNCATED ".length()).split(",");
                    break;
                }

                if (logLine.startsWith("ERROR: DUPLICATE INSERT "))
                {
                    duplicateLine = logLine.substring("ERROR: DUPLICATE INSERT ".length());
                    break;
                }
            }

            if (truncatedLine != null)
            {
                Integer columnIndex = new Integer(truncatedLine[1]);
                int count = 1;
                for (LookupListColumn column : foundColumns)
                {
                    if (columnIndex == count)
                    {
                        throw new ServiceException(new ResourceEntry("rules.ruleAction."
                                + "ruleService.uploadLookupListFailedDueToTruncatedData.fmt.txt", new String[]
                                {
                                    truncatedLine[1],
                                    column.getName(),
                                    new Integer(column.getByteSize()).toString(),
                                    truncatedLine[2]
                                }));
                    }
                    count++;
                }
            }

            if (duplicateLine != null)
            {
                throw new ServiceException(new ResourceEntry("rules.ruleAction."
                        + "ruleService.uploadLookupListFailedDueToDuplicates.fmt.txt", new String[]
                        {
                            uploadedFileInfo.getInPath(),
                            duplicateLine
                        }));
            }

            throw new ServiceException(new ResourceEntry("rules.ruleAction."
                    + "ruleService.uploadLookupListFailed.fmt.txt", new String[]
                    {
                        uploadedFileInfo.getInPath()
                    }));
        }

        int warningCount = sasServer.getWarningCount();
        if (warningCount > 0)
        {
            log.info("Warnings issued uploading lookuplist content " + uploadedFileInfo.getInPath() + ": "
                    + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        }
    }

}
