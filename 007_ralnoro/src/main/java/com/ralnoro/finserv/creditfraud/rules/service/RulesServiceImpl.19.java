package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListMismatchException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.UploadedFileInfo;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.PathValidator;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RulesServiceImpl is an implementation of the services offered by the rules packages. A number of tasks that pertain
 * simply to the backend (database) are implemented here (e.g. CRUD operations).
 *
 */

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService
{
    private final Log            log                                 = LogFactory.getLog(this.getClass().getName());

    /**
     * Cache of tenant root node id to trimmed node key, rebuilt by getTenantMultiOrgNodeKeyMap.
     */
    private Map<Integer, String> tenantMultiOrgNodeKeyMap            = null;
    /**
     * Time in milliseconds when the cache was last rebuilt.
     */
    private Long                 tenantMultiOrgNodeKeyMapVintage    = null;

    /**
     * loadExistingLookupListContents uploads new contents for an existing lookup list, compares the columns found in
     * the uploaded file with the columns of the current definition and, when they match, replaces the stored contents
     * and puts them to the workspace.
     * @param httpRequest contains the file to be loaded.
     * @param listInfo is the lookup list definition whose contents are updated.
     * @return String the client-side name of the uploaded file.
     *         BadLookupListContentsFileNameException is thrown if the content file has an unsupported filename.
     *         ServiceException is thrown for system errors.
     *         LookupListMismatchException is thrown if the uploaded file does not match the current definition.
     *         LookupListUploadFailedException is thrown for errors associated with the file upload process.
     */
    @Override
    public String loadExistingLookupListContents(
        HttpServletRequest httpRequest, LookupList           listInfo)
                throws ServiceException, BadLookupListContentsFileNameException, 
                    LookupListFieldListTooLongException, LookupListMismatchException, LookupListUploadFailedException,
                    DuplicateLookupListInputDatasetException
    {
        if (log.isDebugEnabled()) { log.info(getMethodName() + " " + httpRequest); }

        // okToReplace is true because the list being updated already owns its content file name,
        // so the in-use check is skipped.
        UploadedFileInfo uploadedFileInfo = uploadLookupListContentsFile(httpRequest, true); //  Save file to temp until verified
        
        // A FILESYSTEM list must be reloaded from a file with exactly its stored name, compared
        // case-sensitively. The temporary file is removed before every throw.
        if ((listInfo.getStorageType() == LookupList.LookupListStorageType.FILESYSTEM) && !(listInfo.getInds().equals(uploadedFileInfo.getInPath())))
        {
            File newFile = new File(uploadedFileInfo.getFileName());
            newFile.delete();
            
            LookupListMismatchException ex = new LookupListMismatchException();
            StringBuffer filenames = new StringBuffer();
            ex.setMismatchType(LookupListMismatchException.LookupListMismatchType.MISMATCH_FILENAME);
            ex.setFoundFilename(uploadedFileInfo.getInPath());
            ex.setExpectedFilename(listInfo.getInds());
            throw ex;
        }

        // The temporary file keeps the client extension, so its name decides both the column
        // reader and whether the content is a SAS dataset.
        List<LookupListColumn> foundColumns = getLookupListColumnsFromFile(uploadedFileInfo.getInds());
        List<LookupListColumn> expectedColumns = listInfo.getColumns();
        if (log.isDebugEnabled()) { log.info(getMethodName() + ": expectedColumns="+expectedColumns+" foundColumns="+foundColumns); };

        //  Check that all expected columns are present with correct data types

        int jj;
        int ii;
        boolean isDataSet = LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds());

        // Every expected column must be present in the file. Extra columns in the file are
        // ignored, and names match case-insensitively with the first match winning.
        for (jj = 0; jj < expectedColumns.size(); jj++)
        {
            LookupListColumn expectedColumn = expectedColumns.get(jj);
            LookupListColumn foundColumn = null;
            for (ii = 0; ii < foundColumns.size(); ii++)
            {
                LookupListColumn c = foundColumns.get(ii);
                if (expectedColumn.getName().compareToIgnoreCase(c.getName()) == 0)
                {
                    foundColumn = c;
                    // The copied byte size changes the found column itself, and that list is what
                    // updateSOR receives below.
                    if (!isDataSet) 
                    {
                        //  Content that is not a SAS dataset has no column lengths in the file
                        foundColumn.setByteSize(expectedColumn.getByteSize());
                    }
                    else if (listInfo.getType() == LookupList.LookupListType.ANALYST)
                    {
                        /*
                         * Character fields of an analyst lookup list may not be longer than defined.
                         */
                        if (expectedColumn.isString() && (foundColumn.getByteSize() > expectedColumn.getByteSize())) {
                            File newFile = new File(uploadedFileInfo.getFileName());
                            newFile.delete();
                            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.uploadLookupListFailedDueToColumnLengthTooLarge.fmt.txt",
                                new String[]{foundColumn.getName(), new Integer(expectedColumn.getByteSize()).toString(), new Integer(foundColumn.getByteSize()).toString()}));
                        }
                    }
                    break;
                }
            }
            
            if (foundColumn == null)
            {
                // Only data columns of an ANALYST list may be absent. Any other missing column is
                // a mismatch.
                if (!(expectedColumn.isData() && (listInfo.getType() == LookupList.LookupListType.ANALYST)))
                {
                    File newFile = new File(uploadedFileInfo.getFileName());
                    newFile.delete();
                    LookupListMismatchException ex = new LookupListMismatchException();
                    StringBuffer filenames = new StringBuffer();
                    ex.setMismatchType(LookupListMismatchException.LookupListMismatchType.MISMATCH_COLUMN_NAME);
                    ex.setExpectedColumn(expectedColumn);
                    ex.setFoundColumns(foundColumns);
                    ex.setFoundFilename(uploadedFileInfo.getInPath());
                    throw ex;
                }
            }
            else if (foundColumn.getDataType() != expectedColumn.getDataType())
            {
                /*
                 * Outside SAS datasets, a column named timestamp is accepted with a different data type.
                 */
                if (isDataSet || (foundColumn.getName().compareToIgnoreCase("timestamp") != 0)) {
                File newFile = new File(uploadedFileInfo.getFileName()); //  Remove bad loaded file
                newFile.delete();

                LookupListMismatchException ex = new LookupListMismatchException();
                StringBuffer filenames = new StringBuffer();
                ex.setMismatchType(LookupListMismatchException.LookupListMismatchType.MISMATCH_COLUMN_DATATYPE);
                ex.setExpectedColumn(expectedColumn);
                ex.setFoundColumn(foundColumn);
                ex.setFoundFilename(uploadedFileInfo.getInPath());
                throw ex;
            }
        } 
        }
        
        //  Once here, the updated content file passes the columns inspections. Store the contents,
        //  then use the lookup list script to put them to the workspace.

        File uploadedFile = new File(uploadedFileInfo.getFileName());
        // For SAS datasets and SOR storage the temporary file is always deleted, even if storing
        // fails.
        if (isDataSet)
        {
            try 
            {
                if (listInfo.getStorageType() == LookupList.LookupListStorageType.SOR) {
                	updateSOR(httpRequest, listInfo, foundColumns, uploadedFileInfo);
                } else {
                	encryptSasDataset(uploadedFileInfo, listInfo.getInds());
                }
            } 
            finally { uploadedFile.delete(); } 
        } 
        else if (listInfo.getStorageType() == LookupList.LookupListStorageType.SOR) 
        {
            try { updateSOR(httpRequest, listInfo, foundColumns, uploadedFileInfo); } 
            finally { uploadedFile.delete(); }
        }
        else
        {
            // A FILESYSTEM list keeps its contents under its own name in the lookup list
            // directory, replaced by renaming the temporary file.
            String oldFileName = getLookupListLocationWeb() + listInfo.getInds();
            File   oldFile     = new File(oldFileName);
            
            if (oldFile.delete()) //  Make room for the rename
            {
                if (log.isDebugEnabled()) { log.info(getMethodName() + ": " + oldFileName + " " + oldFile + " deleted"); }
            } else {
                if (log.isDebugEnabled()) { log.info(getMethodName() + ": " + oldFileName + " " + oldFile + " was not deleted and exists=" + oldFile.exists()); }
            }

            uploadedFile.renameTo(oldFile);
            if (log.isDebugEnabled()) { log.info(getMethodName() + ": Renamed " + uploadedFileInfo.getFileName() + " to " + oldFileName); }
        }

        //  Mark the lookup list contents as changed

        Map findParams = new HashMap();
        findParams.put("id", listInfo.getId());

        // The list is marked changed before the workspace put, so the flag is set even if the put
        // below fails.
        _dao.update("contentChanged", findParams);

        //  Now upload to workspace

        try { runLookupListScript("put", listInfo.getInds(), LookupListImpl.isContentSasDataset(listInfo.getInds())); } 
        catch (LookupListUploadFailedException ufx)
        {
            // The stored contents are already replaced when this failure is rethrown.
            log.info(getMethodName() + ": Failed upload attempt: " + uploadedFile + " " + ufx.getMessage());
            throw ufx;
        }
        
        if (log.isDebugEnabled()) { log.info(getMethodName() + ": " + listInfo.getInds()); }
        // Returns the client-side file name, not the stored name.
        return(uploadedFileInfo.getInPath());
        
    }

    /**
    * uploadLookupListContentsFile grabs a file from an HTML form. It reads the data from the form fields and writes it to a server file. 
    *
    * @param httpRequest is the HTML input.
    * @param okToReplace allows user to replace file that is in-use
    *
    * @return UploadedFileInfo describing the file where the HTML data was written.
    */
    private UploadedFileInfo uploadLookupListContentsFile(HttpServletRequest httpRequest, boolean okToReplace) 
                throws BadLookupListContentsFileNameException, ServiceException, LookupListFieldListTooLongException, 
                            LookupListUploadFailedException, DuplicateLookupListInputDatasetException
    {
        ServletInputStream            inStream         = null;
        BufferedOutputStream          writer                  = null;

        String                        clientSideFilename      = "";
        String                        uploadedFileName        = "";
        String                        oldFileName             = "";
        String                        uploadedFullFileName    = "";
        File                          oldFile                 = null;
        String                        oldKeys                 = null;
        byte[]                        bytes                   = new byte[4000];
        byte[]                        BOM_UTF8                = {(byte)0xEF, (byte)0xBB, (byte)0xBF};
        byte[]                        BOM_UTF16BE             = {(byte)0xFE, (byte)0xFF};
        byte[]                        BOM_UTF16LE             = {(byte)0xFF, (byte)0xFE};
        UploadedFileInfo              uploadInfo              = new UploadedFileInfo();
        String                        fileEncoding            = null;
        boolean                       isCsvFile               = true;
        int                           nthLine                 = 0;

        try 
        {
            inStream = httpRequest.getInputStream();
            int count = inStream.readLine(bytes, 0, 4000); //  1st line is a boundary

            if (log.isDebugEnabled()) { echoLine(count, "Init", bytes); };

            //  Have 1st line now in buffer

            int boundaryLength = count - 2;
            // The first line is the multipart boundary followed by CR/LF, so dropping two bytes
            // leaves the bare boundary used to find the end of the file part.
            String boundary = new String(bytes, 0, boundaryLength);

            for (;;) //  Read until the file part or the end of the stream
            {
                // At end of stream without a fileToUpload part, the returned info carries empty
                // names.
                if (count == -1) { break; }

                String s = new String(bytes, 0, count);

                if (new String(bytes, 0, count).startsWith
                    ("Content-Disposition: form-data; name=\"fileToUpload\""))
                {
                    // The two dropped bytes are the CR/LF, so the closing quote is the last
                    // character.
                    s = new String(bytes, 0, count-2);	//  don't need any cr lf

                    int pos = s.indexOf("filename=\"");

                    if (pos != -1)
                    {
                        //  The path from the client system may be passed, so strip it

                        String filepath = s.substring(pos + 10, s.length() - 1);
                        // The 10 skipped characters are `filename="`, and the last character
                        // dropped is the closing quote. For example, `filename="C:\data\list.csv"`
                        // yields "C:\data\list.csv", and the last separator cut gives "list.csv".
                        pos = Math.max(filepath.lastIndexOf("\\"), filepath.lastIndexOf("/"));

                        clientSideFilename  = (pos != -1 ? filepath.substring( pos + 1) : filepath);
                    }

                    clientSideFilename = (clientSideFilename == null ? "" : clientSideFilename.trim());

                    //  Validate the filename pattern. It must have a reasonable extension

                    if (!LookupListImpl.isSupportedContentSource(clientSideFilename))
                    {
                        throw new BadLookupListContentsFileNameException(clientSideFilename);
                    }

                    //  Check file pathname against disallowed directory/folder names

                    oldFileName = getLookupListLocationWeb() + clientSideFilename;

                    PathValidator pathValidator = new PathValidator();

                    if (pathValidator.isInBlackList(oldFileName))
                    {
                            throw new BadLookupListContentsFileNameException(clientSideFilename);
                    }

                    //  Check to see if the file is already associated with an existing lookup list definition.

                    if (!okToReplace)
                    {
                        // Only checked for new uploads. A name in the content file list blocks the
                        // upload only when an ACTIVE definition uses it.
                        List<String> inuseList = _dao.getAll("getLookupListContentFiles", null, String.class); 

                        if (inuseList.contains(clientSideFilename))
                        {
                            Map params = new HashMap();

                            // SAS dataset names are matched both with and without the extension,
                            // in upper case.
                            if (LookupListImpl.isContentSasDataset(clientSideFilename))
                            {
                                params.put("indsWithExtension",    addSasExtension(clientSideFilename).toUpperCase());
                                params.put("indsWithoutExtension", removeExtension(clientSideFilename).toUpperCase());
                            }
                            else
                            {
                                params.put("inds", clientSideFilename.toUpperCase());
                            }

                            params.put("state", "ACTIVE");

                            List<LookupList> definitions = 
                                        _dao.getAll("getLookupListDefinitions", params, LookupList.class);

                            if ((definitions != null) && (definitions.size() > 0))
                            {
                                throw new DuplicateLookupListInputDatasetException(definitions.get(0));
                            }
                        }
                    }

                    isCsvFile = LookupListImpl.isContentCsv(clientSideFilename);	//  used to detect encoding scheme

                    //  Name the file to write out upload from client
                    //  By here, uploaded file has a reasonable client filename

                    String parts[] = clientSideFilename.split("\\.");   //  to get extension
                    // Only the last extension is kept. For example, "a.b.csv" becomes
                    // upload_temp_<millis>.csv in the lookup list directory.
                    uploadedFileName = "upload_temp_" + System.currentTimeMillis() + "." + parts[parts.length - 1];

                    //  Write to a temporary file
                    uploadedFullFileName = getLookupListLocationWeb() + uploadedFileName;

                    if (log.isDebugEnabled()) 
                        { log.info(getMethodName() + ": Uploading " + clientSideFilename + " to " + uploadedFullFileName); }

                    // After the Content-Disposition line come a Content-Type line and an empty
                    // line before the file data.
                    for (int i = 0; i < 2; i++)   //  skip over Content-Type and <cr><lf>
                    { 
                        count = inStream.readLine(bytes, 0, 4000);
                        if (log.isDebugEnabled()) { echoLine(count, "Skip", bytes); }
                    }

                    /*
                     *	Lines are written two behind the one just read, so that the last two lines can be
                     *  joined and their trailing CR/LF dropped once the closing boundary is reached.
                     */

                    byte[] bytesAgo1 = new byte[4000];
                    // Lines move from bytes to bytesAgo1 to bytesAgo2 and are written from
                    // bytesAgo2. The first two writes therefore have zero length.
                    byte[] bytesAgo2 = new byte[4000];
                    int ago1Count = 0;
                    int ago2Count = 0;

                    count = 0;

                    writer = new BufferedOutputStream(new FileOutputStream(uploadedFullFileName));

                    String workspaceServerCharset = getProperty("midtier_encoding_charset_name_for_java");
                    
                    // The loop ends at the closing boundary or at end of stream.
                    while ((count != -1) && !(new String(bytes, 0, count).startsWith(boundary)))
                    {
                        // On the first pass nothing is buffered yet, so the line is only read.
                        if (nthLine > 0)
                        {
                            if (isCsvFile)
                            {
                                String infileString;
                                if (fileEncoding != null)
                                {
                                	// With a known encoding the line is converted to the workspace
                                	// server charset before it is written, so the stored file is
                                	// always in that charset.
                                	infileString = new String(Arrays.copyOfRange(bytesAgo2, 0, ago2Count), fileEncoding);
                                	//	Detect characters that the workspace server charset cannot represent and throw an exception.
                                	byte[] workspaceServerBytes = infileString.getBytes(workspaceServerCharset);
                                	ago2Count = workspaceServerBytes.length;
                                	System.arraycopy(workspaceServerBytes, 0, bytesAgo2, 0, ago2Count);
                                }
                                else
                                {
                                	// With no detected encoding the bytes are decoded with the
                                	// platform default charset and written unchanged.
                                	infileString = new String(Arrays.copyOfRange(bytesAgo2, 0, ago2Count));
                                }
                                
                                // Decoding the converted bytes back and comparing them with the
                                // original text finds characters that did not survive conversion
                                // to the workspace server charset.
                                String workpaceServerString = new String(Arrays.copyOfRange(bytesAgo2, 0, ago2Count), workspaceServerCharset);
                                
                                if (!infileString.equals(workpaceServerString)) {
                                	int badCharPos = 0;
                                	for (int i=0; i<infileString.length(); i++) {
                                		if (!infileString.substring(i, i+1).equals(workpaceServerString.substring(i, i+1))) {
                                			badCharPos = i;
                                			break;
                                		}
                                	}
                                	// Row and column in the message are 1-based. For example, a
                                	// difference at string index 0 is reported as column 1.
                                	Integer row = new Integer(nthLine+1);
                                	Integer col = new Integer(badCharPos+1);
                                	throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidCharacter.fmt.txt", new String[] {row.toString(), col.toString(), workspaceServerCharset}));
                                }
                            }
                            writer.write(bytesAgo2, 0, ago2Count);
                            System.arraycopy(bytesAgo1, 0, bytesAgo2, 0, ago1Count);
                            System.arraycopy(bytes, 0, bytesAgo1, 0, count);
                            ago2Count = ago1Count;
                            ago1Count = count;
                        }

                        count = inStream.readLine(bytes, 0, 4000);

                        // Encoding detection runs only once, on the first content line, and only
                        // for CSV sources.
                        if (isCsvFile && (nthLine == 0))
                        {
                            /*
                             *  Detect the encoding from a byte order mark, which is removed, or else
                             *  from the position of the first newline.
                             */

                            if ((count >= BOM_UTF8.length) &&
                                (bytes[0] == BOM_UTF8[0]) && (bytes[1] == BOM_UTF8[1]) && (bytes[2] == BOM_UTF8[2]))
                            {
                                // The byte order mark is shifted out of the buffer so that it is
                                // never written to the stored file.
                                System.arraycopy(bytes, BOM_UTF8.length, bytes, 0, count - BOM_UTF8.length);
                                count -= BOM_UTF8.length;
                                fileEncoding = "UTF-8";
                            }
                            else if ((count >= BOM_UTF16BE.length) &&
                                     (bytes[0] == BOM_UTF16BE[0]) && (bytes[1] == BOM_UTF16BE[1]))
                            {
                                System.arraycopy(bytes, BOM_UTF16BE.length, bytes, 0, count - BOM_UTF16BE.length);
                                count -= BOM_UTF16BE.length;
                                fileEncoding = "UTF-16BE";
                            }
                            else if ((count >= BOM_UTF16LE.length) &&
                                     (bytes[0] == BOM_UTF16LE[0]) && (bytes[1] == BOM_UTF16LE[1]))
                            {
                                System.arraycopy(bytes, BOM_UTF16LE.length, bytes, 0, count - BOM_UTF16LE.length);
                                count -= BOM_UTF16LE.length;
                                fileEncoding = "UTF-16LE";
                            }
                            else if (!(count >= BOM_UTF16BE.length) 
                                        || (count >= BOM_UTF16BE.length) && !((bytes[0] == BOM_UTF16BE[0]) && (bytes[1] == BOM_UTF16BE[1])))
                            {
                                /*
                                 *	Inspect file for a null pattern and newline (10) pattern and decide which encoding scheme to use
                                 */
                                for (int ii=0; ii<bytes.length; ii++) {
                                    // For the first LF byte in the buffer, a zero just before it
                                    // is the high byte of a UTF-16 CR. In LE, "A\r\n" puts the LF
                                    // at index 4 (even), after 0D 00; in BE, 00 41 00 0D 00 0A
                                    // puts it at index 5 (odd). With no zero before it,
                                    // fileEncoding stays null and the platform default charset is
                                    // used.
                                    if (bytes[ii] == (byte)10) {
                                        if ((ii % 2) == 0) {
                                            if (((ii-1) > 0) && (bytes[ii-1] == 0)) fileEncoding = "UTF-16LE";
                                        } else { 
                                            if (((ii-1) > 0) && (bytes[ii-1] == 0)) fileEncoding = "UTF-16BE";
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // readLine stops at the 0x0A byte, so a UTF-16LE line such as "A\r\n" (41
                        // 00 0D 00 0A 00) comes back with 5 bytes and its trailing 00 still in the
                        // stream. Reading one more byte keeps every line at an even count, 6 here,
                        // so the next line starts on a character boundary.
                        if ((fileEncoding != null) && (fileEncoding.compareTo("UTF-16LE") == 0) && ((count % 2) == 1))
                            { inStream.readLine(bytes, count, 1); count++; }    //  keep UTF-16LE lines at an even byte count

                        nthLine += 1;
                    }

                    /*
                     *	Join the last two buffered lines
                     */
                    byte[] lastBytes = new byte[4000*2];
                    // The joined buffer is twice the 4000-byte line size so that both held-back
                    // lines always fit.
                    System.arraycopy(bytesAgo2, 0,          lastBytes, 0,           ago2Count);
                    System.arraycopy(bytesAgo1, 0,          lastBytes, ago2Count,   ago1Count);
                    int lastCount = ago2Count+ago1Count;
                    // The CR/LF just before the closing boundary belongs to the multipart
                    // delimiter, not to the file, so it is dropped. It is the reason the last two
                    // lines are held back: the CR/LF may be split across them.
                    if ((lastCount >= 2) && (lastBytes[lastCount-2] == (byte)13) && (lastBytes[lastCount-1] == (byte)10)) {
                        lastCount -= 2;	//	remove the last CR/LF
                    }

                    if (isCsvFile)
                    {
                    	String infileString;
                        if (fileEncoding != null)
                        {
                        	infileString = new String(Arrays.copyOfRange(lastBytes, 0, lastCount), fileEncoding);
                        	//	Detect characters that the workspace server charset cannot represent and throw an exception.
                        	byte[] workspaceServerBytes = infileString.getBytes(workspaceServerCharset);
                        	lastCount = workspaceServerBytes.length;
                        	System.arraycopy(workspaceServerBytes, 0, lastBytes, 0, lastCount);
                        }
                        else
                        {
                        	infileString = new String(Arrays.copyOfRange(lastBytes, 0, lastCount));
                        }
                        
                        String workpaceServerString = new String(Arrays.copyOfRange(lastBytes, 0, lastCount), workspaceServerCharset);
                        
                        if (!infileString.equals(workpaceServerString)) {
                        	int badCharPos = 0;
                        	for (int i=0; i<infileString.length(); i++) {
                        		if (!infileString.substring(i, i+1).equals(workpaceServerString.substring(i, i+1))) {
                        			badCharPos = i;
                        			break;
                        		}
                        	}
                        	Integer row = new Integer(nthLine+1);
                        	Integer col = new Integer(badCharPos+1);
                        	throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidCharacter.fmt.txt", new String[] {row.toString(), col.toString(), workspaceServerCharset}));
                        }
                    }
                    
                    writer.write(lastBytes, 0, lastCount);

                    if (log.isDebugEnabled()) { echoLine(lastCount, "Last", lastBytes); }

                    // Any form parts after the file are not read.
                    break;      //  exit the loop
                }
		        else
                {
                    count = inStream.readLine(bytes, 0, 4000);	//  Skip lines before the file part
                }
            }


            uploadInfo.setFileName(uploadedFullFileName);   //  full path of the temporary file
            uploadInfo.setInds(uploadedFileName);           //  name of the temporary file
            uploadInfo.setInPath(clientSideFilename);       //  upload file name from the HTML form

            return(uploadInfo);
        } 
        catch (IOException ioe) 
        {
            ioe.printStackTrace();
            // Only IOException removes the temporary file here. Other exceptions leave it to the
            // caller.
            File newFile = new File(uploadedFullFileName);	//  Remove bad (incomplete) loaded file
            newFile.delete();
            throw new ServiceException(ioe);
        } 
        finally 
        {
            //  Close the BufferedOutputStream

            try { if (writer   != null) { writer.close();  } }
            catch (Throwable th)
            {
                log.error("Error closing loaded lookup list contents file " + uploadedFullFileName + 
                            " from " + oldFileName + ": " + StringUtils.getPartialStackTrace(th, 999));
            }

            //  Close the ServletInputStream

            try { if (inStream != null) { inStream.close(); } } 
            catch (Throwable th) 
            {
                log.error("Error closing lookup list input to load " + oldFileName + ": " + StringUtils.getPartialStackTrace(th, 999));
            }
        }
    }
    
    /**
     *   This method supports debugging the resulting upload file.
     */
    private void echoLine(int count, String label, byte[] bytes)
    {
        if (count > -1)
        {
            // A newline is added only when the line does not already end with LF, and the hex dump
            // follows. A count of -1 means end of stream.
            log.info(label + "[" + count + "]: " + new String(bytes, 0, count) + ((count == 0 || bytes[count-1] == (byte)10) ? "" : "\n") + StringUtils.toHex(bytes, 0, count));
        }
        else
        {
            log.info("EOF");
        }
    }
    
    /**
     * insertSemaphore creates a semaphore row in the semaphore table.
     *
     * @throws ServiceException.
     */
    @Override
    public void insertSemaphore(String name, String value, String desc, String user) throws ServiceException
    {
        // The map keys are the parameter names used by the insertSemaphore statement.
        HashMap semaphoreRow = new HashMap();

        semaphoreRow.put("name",       name);
        semaphoreRow.put("value",      value);
        semaphoreRow.put("desc",       desc);
        semaphoreRow.put("user",       user);
    
        _dao.create("insertSemaphore", semaphoreRow);
    }

    /**
     * updateSemaphore updates a row in the semaphore table.
     *
     * @throws ServiceException.
     */
    @Override
    public void updateSemaphore(String name, String value, String user) 
                                throws ServiceException, NoRecordsUpdatedException
    {
        // Only value and user are updated. The row is selected by name.
        HashMap semaphoreRow = new HashMap();

        semaphoreRow.put("name",       name);
        semaphoreRow.put("value",      value);
        semaphoreRow.put("user",       user);

        _dao.update("updateSemaphore", semaphoreRow);
    }

    /**
     * getSemaphore queries the semaphore table
     *
     * @param name is the name of the semaphore
     *
     * @return The semaphore row
     *
     * @throws ServiceException.
     */
    @Override
    public Map<String, Object> getSemaphore(String name) throws ServiceException
    {
        return ((Map<String, Object>)_dao.get("getSemaphore", name, ITypeLiteral.MAP_SO.refClass()));
    }

    /**
     * cancelEstimate cancels an estimate that is building, running or canceled.
     *
     * @param estimate is the estimate to cancel.
     * @return true if the estimate was canceled.
     */
    @Override
    public boolean cancelEstimate(RuleEstimate estimate) throws ServiceException
    {
        if(log.isDebugEnabled())
            { log.info("Entering cancelEstimate " + estimate);  }

        boolean wasRunning;
        String  estimateStatus  = estimate.getStatus().trim();

        // "Canceled" is accepted, so cancelling again reissues the cancel and rewrites the row.
        // Status names are compared case-sensitively after trimming.
        if (("Building".equals(estimateStatus)) || ("Running".equals(estimateStatus)) || ("Canceled".equals(estimateStatus)))
        {
            wasRunning = true;
            // The estimator is cancelled before the status is saved.
            Estimator estimator = new Estimator();
            estimator.cancel(estimate, getUser());
            estimate.setStatus("Canceled");
            _dao.update("updateEstimate", estimate);
        }
        else
            { wasRunning = false; }

        if(log.isDebugEnabled())
            { log.info("Exiting cancelEstimate: wasRunning=" + wasRunning); }

        return(wasRunning);
    }

    /*** End of Estimator-related methods */
    
    
    //=============================================================================================================
    //=============================================================================================================
    //=============================================================================================================
    //=============================================================================================================

    private Map<Integer, String> getTenantMultiOrgNodeKeyMap()
    {
        // The map is rebuilt when it is missing or older than 10 * 1000 ms.
        if (tenantMultiOrgNodeKeyMap == null || tenantMultiOrgNodeKeyMapVintage == null ||
            (System.currentTimeMillis() - tenantMultiOrgNodeKeyMapVintage) > (10 * 1000)) //  10 seconds
        {
            //  Rebuild the cached map of tenant root node ids to node keys.

            Map<Integer, String> keyMap = new HashMap<Integer, String>();
            List<MultiOrgNode> nodes = null;
            try {
	            nodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);
	            for (MultiOrgNode node : nodes) {
	                // Node keys are trimmed, and the key is the node id.
	                keyMap.put(node.getId(), node.getKey().trim());
	            }
	            tenantMultiOrgNodeKeyMap = keyMap;
            }
            catch (ServiceException e) {
            	log.warn("Exception reading tenant root multiorg nodes: " + e.getMessage() +
            			"\nkeyMap=" + StringUtils.toString(keyMap) +
            			"nodes=" + StringUtils.toString(nodes));
            }
            // The time and the map are set even after a ServiceException. The cache then holds
            // only the nodes added before the failure, possibly none, and is not rebuilt for
            // another 10 seconds.
            tenantMultiOrgNodeKeyMapVintage = System.currentTimeMillis();
            tenantMultiOrgNodeKeyMap = keyMap;

            if (log.isDebugEnabled())
                { log.info("tenantMultiOrgNodeKeyMap: " + StringUtils.toString(tenantMultiOrgNodeKeyMap)); }
        }

        return(tenantMultiOrgNodeKeyMap);
    }

}
