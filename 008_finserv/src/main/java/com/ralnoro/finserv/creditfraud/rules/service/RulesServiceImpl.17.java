/*
 * Service logic for lookup-list file loading, semaphore rows, estimate cancellation, tenant
 * multi-org keys and a few properties, built on the base class's DAO, property readers and SAS
 * helpers. A lookup-list load runs in a fixed order. First the file is written to a temporary
 * name, either parsed from a raw multipart request or copied from a server path. Then its column
 * keys are checked against the file it replaces. Next it is either encrypted into a SAS dataset or
 * renamed onto the user's file name. Last, the put script runs. Tenant keys, the tenant length and
 * the system-of-record key are cached in instance fields between calls.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListContentsFileExistsException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListNonMatchingKeysException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.UploadedFileInfo;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.PathValidator;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds lazily filled caches, so a single instance keeps the tenant key map, tenant length and
 * root key across requests.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
    private final Log log = LogFactory.getLog(getClass().getName());

    /**
     * Cached root key of the multi-org hierarchy; once set, including to the "A" fallback, it is
     * never re-read.
     */
    private String systemOfRecordRoot = null;
    /**
     * Key length that marks the tenant level; it stays null while the property is absent, so the
     * property is read again on each call until it exists.
     */
    private Integer _tenantLength = null;
    /**
     * Tenant root node id to trimmed node key, replaced whole on each refresh rather than edited
     * in place.
     */
    private Map<Integer,String>  tenantMultiOrgNodeKeyMap = null;
    /**
     * Time in milliseconds of the last refresh attempt of the key map, successful or not.
     */
    private Long tenantMultiOrgNodeKeyMapVintage = null;
	/**
	 * Accepts 1 to 60 letters, digits, dots, underscores, hyphens or spaces before a lower-case
	 * ".csv" suffix, so a name such as "my list.csv" passes.
	 */
	public static final Pattern CSV_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[\\.a-zA-Z0-9_\\- ]{1,60}\\.csv$");
	/**
	 * Needs a lower-case letter or underscore first, then up to 31 word characters, which caps the
	 * dataset name at 32 characters before ".sas7bdat".
	 */
	public static final Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[a-z_]\\w{0,31}\\.sas7bdat$");
	
    /**
     * Returns the user's file name (inds) after the file is in place and has been published by the
     * "put" script. A null request selects the server-side copy from inPath. With replace false,
     * an existing file of the same name makes the load fail. With deleteOnFailure true, a failed
     * put removes the new file.
     */
    private String loadLookupListContentsFile(HttpServletRequest httpRequest, String inPath, String engine, boolean replace, boolean deleteOnFailure) 
    							 throws ServiceException, BadLookupListContentsFileNameException, 
    							 		LookupListContentsFileExistsException, LookupListFieldListTooLongException,
    							 		LookupListNonMatchingKeysException, LookupListUploadFailedException {
    	if (log.isDebugEnabled()) {
    		log.info(getMethodName() + " " + httpRequest + " " + inPath + " " + engine + " " + replace + " " + deleteOnFailure);
    	}
    	
    	// Starts as an empty info object so that the catch and finally blocks can read names and
    	// streams even when the load throws before returning one.
    	UploadedFileInfo loadInfo = new UploadedFileInfo();
    	try {
    		if (httpRequest == null) {
    			loadInfo = copyLookupListContentsFile(inPath, engine, replace);
    		} else {
    			loadInfo = uploadLookupListContentsFile(httpRequest, engine, replace);
    		}
    	} catch (IOException ioe) {
    		ioe.printStackTrace();
    		throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadFileFailed.fmt.txt", 
    				new String[] { loadInfo.getNewFileName(), loadInfo.getOldInds(), ioe.getMessage()}));
    	} finally {
    		// Closing the writer flushes its buffer to disk, which must happen before the columns
    		// of the new file are read or it is encrypted or renamed below.
    		try {
    			if (loadInfo.getWriter() != null) {
    				loadInfo.getWriter().close();
    			}
    		} catch (Throwable th) {
    			log.error("Error closing loaded lookup list contents file " + loadInfo.getNewFileName() +
    					" from " + loadInfo.getOldInds() + ": " + StringUtils.getPartialStackTrace(th, 999));
    		}
    		try {
    			if (loadInfo.getInStream() != null) {
    				loadInfo.getInStream().close();
    			}
    		} catch (Throwable th) {
    			log.error("Error closing lookup list input to load " + loadInfo.getOldInds() + ": " + StringUtils.getPartialStackTrace(th, 999));
    		}
    	}
    	
		String newKeys = null;
		// oldKeys is non-null only when an existing file is being replaced, so a first upload
		// skips the key comparison.
		if (loadInfo.getOldKeys() != null) {
			LookupList listInfo = new LookupListImpl();
			listInfo.setInds(loadInfo.getNewInds());
			listInfo.setName("");
			listInfo.setEngine(engine);
			newKeys = getLookupListColumns(listInfo);
			
	        if (log.isDebugEnabled()) {
	        	log.info(getMethodName() + ": oldKeys=" + loadInfo.getOldKeys() + " newKeys=" + newKeys);
	        }
	        // Key lists are compared as whole strings ignoring case; on a mismatch the temporary
	        // file is deleted and the old file is left untouched.
	        if (!newKeys.equalsIgnoreCase(loadInfo.getOldKeys())) {
	            File newFile = new File(loadInfo.getNewFileName());
	            newFile.delete();
				LookupListNonMatchingKeysException ex = new LookupListNonMatchingKeysException();
				ex.setOldKeys(loadInfo.getOldKeys());
				ex.setNewKeys(newKeys);
				throw ex;
	        }
		}
		
        // Encrypt SAS lookup list
        File newFile = new File(loadInfo.getNewFileName());
        // The temporary name carries the user's extension, and "upload_temp_" or "copy_temp_" plus
        // a millisecond count fits the 32-character SAS limit, so SAS uploads take this branch.
        if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(loadInfo.getNewInds()).matches()) {
        	String formatStmt = null;
			LookupList listInfo = new LookupListImpl();
			listInfo.setInds(loadInfo.getNewInds());
			listInfo.setName(getLookupListLocationSas(engine));
			listInfo.setEngine(engine);
        	
        	try {
				// Reads any format statement for the temporary dataset; on failure only a
				// temporary file named with the upload prefix is removed before rethrowing, while
				// one with the copy prefix stays.
				formatStmt = getLookupListFormatStmt(listInfo);
        	} catch (ServiceException e) {
        		// remove the temporary uploaded file, then rethrow the exception
        		if (loadInfo.getNewInds().toUpperCase().startsWith("UPLOAD_TEMP_")) {
        			newFile.delete();
        		}
        		throw e;
        	}
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
        	SasBuffer sasStmts = new SasBuffer();
        	sasStmts.appendSasStmt("libname LOOKLIB  \"" + getLookupListLocationSas(engine) + "\"");
        	// The data step writes an encrypted dataset under the user's name read from the
        	// temporary one: for "accts.sas7bdat" and "upload_temp_123.sas7bdat" it emits "data
        	// LOOKLIB.accts(...)" and "set LOOKLIB.upload_temp_123".
        	sasStmts.appendSasStmt("data LOOKLIB." + loadInfo.getOldInds().substring(0, loadInfo.getOldInds().indexOf(".")) + 
        			"(encrypt=yes read=\"%superq(saslkupw)\")");
        	sasStmts.appendSasStmt("   set LOOKLIB." + loadInfo.getNewInds().substring(0, loadInfo.getNewInds().indexOf(".")));
        	if (!StringUtils.isEmpty(formatStmt)) {
        		sasStmts.appendSasStmt(formatStmt);
        	}
        	sasStmts.appendSasStmt("run");
        	
        	log.info("Encrypting uploaded lookuplist using SAS: \n" + sasStmts.toString());
        	sasServer.runStatements(sasStmts.toString());
            int errorCount = sasServer.getErrorCount();
            if (errorCount > 0) {
            	String msg = "Error encrypting uploaded lookuplist " + loadInfo.getOldInds();
        		log.warn(msg + ": " + sasServer.getErrorMessages());
        		log.info("SAS LOG: \n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        		newFile.delete();
        		throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.encryptLookupListFailed.fmt.txt", 
        				new String[] { loadInfo.getOldInds()}));
            }
            int warningCount = sasServer.getWarningCount();
            if (warningCount > 0) {
            	log.info("Warnings issued encrypting uploaded lookuplist " + loadInfo.getOldInds() + ": " +
            			StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
            // After a successful encryption the temporary file is no longer needed, since SAS
            // wrote the dataset under the user's name.
            newFile.delete();
        } else {
        	// The old file may not exist on a first upload, so a failed delete is only logged; the
        	// rename that follows decides success.
        	if (loadInfo.getOldFile().delete()) {
        		if (log.isDebugEnabled()) {
        			log.info(getMethodName() + ": " + loadInfo.getOldFileName() + " " + loadInfo.getOldFile() + " deleted");
        		}
        	} else {
        		if (log.isDebugEnabled()) {
        			log.info(getMethodName() + ": " + loadInfo.getOldFileName() + " " + loadInfo.getOldFile() + " was not deleted and exists=" + loadInfo.getOldFile().exists());
        		}
        	}
        	if (!newFile.renameTo(loadInfo.getOldFile())) {
        		throw new ServiceException("Unable to rename " + loadInfo.getNewFileName() + " to " + loadInfo.getOldFileName());
        	}
            if (log.isDebugEnabled()) {
            	log.info(getMethodName() + ": Renamed " + loadInfo.getNewFileName() + " to " + loadInfo.getOldFileName());
            }
        }

        // return the lookup list name (inds); on a failed put the files are optionally removed
        try {
        	// The last argument tells the script whether the file is a SAS dataset, judged again
        	// from the user's file name.
        	runLookupListScript(engine, "put", loadInfo.getOldInds(), SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(loadInfo.getOldInds()).matches());
        } catch (LookupListUploadFailedException ufx) {
        	log.info(getMethodName() + ": Failed upload attempt: " + newFile + " " + ufx.getMessage() + " " + deleteOnFailure);
        	// By now the temporary file is already renamed or deleted, so the old-file delete
        	// removes the just-loaded contents.
        	if (deleteOnFailure) {
        		newFile.delete();
        		loadInfo.getOldFile().delete();
        	}
        	throw ufx;
        }
        if (log.isDebugEnabled()) {
        	log.info(getMethodName() + ": " + loadInfo.getOldInds());
        }
        return loadInfo.getOldInds();
	}

    /**
     * Parses a multipart/form-data request by hand, reading 1024-byte lines, and streams the part
     * named "fileToUpload" into a temporary file. The returned writer and stream are still open;
     * the caller closes them.
     */
    private UploadedFileInfo uploadLookupListContentsFile(HttpServletRequest httpRequest, String engine, boolean replace) 
    			  throws IOException, BadLookupListContentsFileNameException, ServiceException, 
    			         LookupListContentsFileExistsException, LookupListFieldListTooLongException, FileNotFoundException {

    	ServletInputStream inStream  = httpRequest.getInputStream();
        BufferedOutputStream writer = null;
		String oldInds = "";
		String newInds = "";
        String oldFileName = ""; // user's file name 
        String newFileName = ""; // temporary file name
        File oldFile = null;
        String oldKeys = null;
        byte[] bytes = new byte[1024];
        
        // read first line which is boundary
        int count = inStream.readLine(bytes, 0, 1024);
        if (log.isDebugEnabled()) {
        	echoLine(count, "Init", bytes);
        }
        // Drops the trailing CR and LF, so a boundary line of 9 bytes gives a 7-byte boundary that
        // later part separators start with.
        int boundaryLength = count - 2;
        String boundary = new String(bytes, 0, boundaryLength);
        while (count != -1) {
 	        // Other form fields are skipped line by line until this part's header is found; only
 	        // the first matching part is read, because of the break below.
 	        if (new String(bytes, 0, count).startsWith("Content-Disposition: form-data; name=\"fileToUpload\"")) {
 	        	String s = new String(bytes, 0, count - 2);
		       	int pos = s.indexOf("filename=\"");
		       	
		       	// Adding 10 (the length of filename=") and stopping one short of the end strips
		       	// the quotes, so filename="C:\dir\list.csv" yields list.csv.
		       	if (pos != -1) {
		       		// strip any Windows path from the file name
		       		String filepath = s.substring(pos + 10, s.length() - 1);
		       		pos = filepath.lastIndexOf("\\");
		       		oldInds = pos != -1 ? filepath.substring(pos + 1) : filepath; 
		       	}
		       	oldInds = oldInds == null ? "" : oldInds.trim();
				// A request without a filename leaves oldInds empty, which matches neither pattern
				// and is rejected here.
				if (!CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(oldInds).matches() && 
						!SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(oldInds).matches()) {
					throw new BadLookupListContentsFileNameException(oldInds);
				}
		       	oldFileName = getLookupListLocationWeb(engine) + oldInds; // user's file name on server
			    String[] parts = oldInds.split("\\.");
			    // The temporary name keeps the last extension of the user's name and is placed in
			    // the same directory, so the later rename stays within that location.
			    newInds = "upload_temp_" + System.currentTimeMillis() + "." + parts[parts.length - 1]; // temporary tmp file name
			    newFileName = getLookupListLocationWeb(engine) + newInds;
			    if (log.isDebugEnabled()) {
			    	log.info(getMethodName() + ": Uploading " + oldInds + " to " + newFileName);
			    }
			    PathValidator pathValidator = new PathValidator();
			    if (pathValidator.isInBlackList(oldFileName)){
			    	 throw new BadLookupListContentsFileNameException(oldInds);
			    }
			    else {
					oldFile = new File(oldFileName);
			    }
		        // Fails here if the file exists and replace is false, before anything is written.
		        oldKeys = getLookupListColumns(engine, replace, oldInds, oldFile);
		        	
		        // skip the next two header lines
		        for (int ii = 0; ii < 2; ii++) {
					// Skips the part's Content-Type header line and the blank line that ends the
					// part headers.
					count = inStream.readLine(bytes, 0, 1024);
			        if (log.isDebugEnabled()) {
			        	echoLine(count, "Skip", bytes);
			        }
		        }

		        // Writing lags two reads behind, so that when the boundary arrives the last two
		        // chunks are still unwritten. A CRLF split across two 1024-byte reads can then
		        // still be found and trimmed.
		        byte[] bytesAgo1 = new byte[1024];
		        byte[] bytesAgo2 = new byte[1024];
		        int ago1Count = 0;
		        int ago2Count = 0;
		        count = 0;
		        // The counter is reset so the loop test on the first pass sees an empty line
		        // rather than the header line still in the buffer.
		        writer = new BufferedOutputStream(new FileOutputStream(newFileName));
		        while (count != -1 && !(new String(bytes, 0, count).startsWith(boundary))) {
		        	// read file in chunks of newLine-delimited lines up to 1K long, writing each chunk
	        		writer.write(bytesAgo2, 0, ago2Count); // write two chunks ago
                    // Each readLine stops at LF or at 1024 bytes, so one text line may span
                    // several chunks; the chunks are rotated, not merged.
                    System.arraycopy(bytesAgo1, 0, bytesAgo2, 0, ago1Count); // save previous chunk for next time
                    System.arraycopy(bytes, 0, bytesAgo1, 0, count);	// save current chunk for next time
			        ago2Count = ago1Count;
			        ago1Count = count;
		        	count = inStream.readLine(bytes, 0, 1024);
			        if (log.isDebugEnabled()) {
			        	echoLine(count, "Load", bytes);
			        }
		        }
		        // count == -1 or we've read the boundary 
		        // write 2nd last and last chunks, but remove last CR & LF
		        byte[] lastBytes = new byte[2048];
		        // Joins the two held chunks into one buffer of up to 2048 bytes.
		        System.arraycopy(bytesAgo2, 0, lastBytes, 0, ago2Count);
		        System.arraycopy(bytesAgo1, 0, lastBytes, ago2Count, ago1Count);
		        int lastCount = ago2Count + ago1Count;
		        // The CRLF before the closing boundary belongs to the multipart framing, not to
		        // the file, so it is removed; a file whose last chunks are "a,b\r\n" is stored as
		        // "a,b".
		        if (lastCount >= 2 && lastBytes[lastCount - 2] == 13 && lastBytes[lastCount - 1] == 10) { // CRLF
		        	lastCount -= 2;
		        }
		        writer.write(lastBytes, 0, lastCount);
		        if (log.isDebugEnabled()) {
		        	echoLine(lastCount, "Last", lastBytes);
		        }
		        // Stops scanning once the file part is stored.
		        break;
			}
            count = inStream.readLine(bytes, 0, 1024);
	        if (log.isDebugEnabled()) {
	        	echoLine(count, "Next", bytes);
	        }
 	      }

    	// If no file part is found before end of input, the info comes back with empty names, no
    	// writer and null keys.
    	UploadedFileInfo uploadInfo = new UploadedFileInfo();
    	uploadInfo.setInStream(inStream);
    	uploadInfo.setNewFileName(newFileName);
    	uploadInfo.setOldInds(oldInds);
    	uploadInfo.setWriter(writer);
    	uploadInfo.setOldKeys(oldKeys);
    	uploadInfo.setNewInds(newInds);
       	uploadInfo.setOldFile(oldFile);
    	uploadInfo.setOldFileName(oldFileName);
    	return uploadInfo;
    }

	/**
	 * Logs one read line as text and as hex, adding a line break only when the text does not
	 * already end in LF; a count of -1 is logged as EOF.
	 */
	private void echoLine(int count, String label, byte[] bytes) {
		if (count > -1) {
    		log.info(label + "[" + count + "]: " + new String(bytes, 0, count) +
    				(count == 0 || bytes[count - 1] == 10 ? "" : "\n") + StringUtils.toHex(bytes, 0, count));
        } else {
        	log.info("EOF");
        }
	}

    private UploadedFileInfo copyLookupListContentsFile(String inPath, String engine, boolean replace) 
    			  throws IOException, BadLookupListContentsFileNameException, ServiceException, 
    			         LookupListContentsFileExistsException, LookupListFieldListTooLongException, FileNotFoundException {

        BufferedInputStream reader = null;
        BufferedOutputStream writer = null;
        // strip any directory path from the file name
        int pos = inPath.lastIndexOf("\\");
        // Cuts at the last backslash if any, otherwise at the last slash; with neither,
        // lastIndexOf returns -1 and the whole path is kept.
        String oldInds = pos >= 0 ? inPath.substring(pos + 1) : inPath.substring(inPath.lastIndexOf("/") + 1);
		if (!CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(oldInds).matches() && 
				!SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(oldInds).matches()) {
			throw new BadLookupListContentsFileNameException(oldInds);
		}
        String oldFileName = getLookupListLocationWeb(engine) + oldInds; // user's file name on server
	    String[] parts = oldInds.split("\\.");
	    // Uses the "copy_temp_" prefix instead of the upload prefix, in the same directory as the
	    // user's file name.
	    String newInds = "copy_temp_" + System.currentTimeMillis() + "." + parts[parts.length - 1]; // temporary tmp file name
	    String newFileName = getLookupListLocationWeb(engine) + newInds;
	    if (log.isDebugEnabled()) {
	    	log.info(getMethodName() + ": Copying " + inPath + " to " + newFileName);
	    }
    	File oldFile = new File(oldFileName);
        // The existence check and column read happen before the copy, so a refused replacement
        // writes no temporary file.
        String oldKeys = getLookupListColumns(engine, replace, oldInds, oldFile);
        
        // read in inPath and write to newFileName
		int c;
    	// Copies byte by byte; the buffered streams keep this from turning into one system call
    	// per byte, and both streams are left open for the caller to close.
    	reader = new BufferedInputStream(new FileInputStream(inPath));
	    writer = new BufferedOutputStream(new FileOutputStream(newFileName));
	    while ((c = reader.read()) != -1) {
          writer.write(c);
        }
	    
		UploadedFileInfo uploadInfo = new UploadedFileInfo();
    	uploadInfo.setInPath(inPath);
    	uploadInfo.setOldInds(oldInds);
    	uploadInfo.setOldFileName(oldFileName);
    	uploadInfo.setNewInds(newInds);
    	uploadInfo.setNewFileName(newFileName);
    	uploadInfo.setOldKeys(oldKeys);
    	uploadInfo.setOldFile(oldFile);
    	uploadInfo.setWriter(writer);
    	uploadInfo.setInStream(reader);
    	return uploadInfo;
    }

	/**
	 * Returns null when the target file does not exist, which tells the caller there is nothing to
	 * compare.
	 */
	private String getLookupListColumns(String engine, boolean replace, String inds, File file)
			throws LookupListContentsFileExistsException, ServiceException,
			BadLookupListContentsFileNameException,
			LookupListFieldListTooLongException {
		String oldKeys = null;
		if (file.exists()) {
			// an existing file is only overwritten when replacing was explicitly requested
			if (!replace) {
				throw new LookupListContentsFileExistsException(inds);
			}
			LookupList listInfo = new LookupListImpl();
			listInfo.setInds(inds);
			listInfo.setName("");
			listInfo.setEngine(engine);
			// Reads the existing file's column keys by its user name; the caller compares them
			// with the new file's keys after the upload.
			oldKeys = getLookupListColumns(listInfo);	// The old file probably has the same keys, so let's make sure the new one does
		}
		return oldKeys;
	}

	@Override
	public void insertSemaphore(String name, String value, String desc, String user) 
										throws ServiceException {
		// Keys of this map are the parameter names that the DAO statement "insertSemaphore" reads.
		HashMap semaphoreRow = new HashMap();
		semaphoreRow.put("name", name);
		semaphoreRow.put("value", value);
		semaphoreRow.put("desc", desc);
		semaphoreRow.put("user", user);
		_dao.create("insertSemaphore", semaphoreRow);
	}

	@Override
	public void updateSemaphore(String name, String value, String user) 
										throws ServiceException, NoRecordsUpdatedException {
		// The description is not passed on update, so only the value and user change.
		HashMap semaphoreRow = new HashMap();
		semaphoreRow.put("name", name);
		semaphoreRow.put("value", value);
		semaphoreRow.put("user", user);
		_dao.update("updateSemaphore", semaphoreRow);
	}

	@Override
	public Map getSemaphore(String name) 
											throws ServiceException {
		// Returns the single row found by name as a map, as produced by the DAO retrieve.
		return (Map)_dao.retrieve("getSemaphore", name);
	}

    @Override
    public boolean cancelEstimate(RuleEstimate estimate) throws ServiceException {
    	if (log.isDebugEnabled()) {
    		log.info("Entering cancelEstimate " + estimate);
    	}
    	boolean wasRunning = false;
		// Trimmed because the stored status may be padded, which would defeat the exact string
		// comparisons below.
		String estimateStatus = estimate.getStatus().trim();
        // "Canceled" counts as running, so cancelling again re-sends the cancel and re-saves the
        // row, and the method returns true; any other status leaves the estimate unchanged and
        // returns false.
        if ("Building".equals(estimateStatus) || 
			"Running".equals(estimateStatus) ||
			"Canceled".equals(estimateStatus)) {
    		wasRunning = true;
    		Estimator estimator = new Estimator();
    		estimator.cancel(estimate, getUser());
    		estimate.setStatus("Canceled");
    		// The status is set before the update so that the saved row records the cancellation.
    		_dao.update("updateEstimate", estimate); 
    	}
		if (log.isDebugEnabled()) {
			log.info("Exiting cancelEstimate: wasRunning=" + wasRunning);
		}
		return wasRunning;
	}
    	
    /**
     * Rebuilds the map when it is missing or more than 10000 ms old, so tenant root changes appear
     * within about 10 seconds.
     */
    private Map<Integer,String> getTenantMultiOrgNodeKeyMap() {
    	long now = System.currentTimeMillis();
    	
    	// re-read roots from db every 10 seconds
    	if (tenantMultiOrgNodeKeyMap == null || tenantMultiOrgNodeKeyMapVintage == null ||
    			now - tenantMultiOrgNodeKeyMapVintage > 10000) {
    		// Fills a fresh map and swaps it in, so a caller holding the previous map never sees
    		// it change.
    		Map<Integer,String> keyMap = new HashMap<Integer,String>();
    		MultiOrgNode node;
    		List<MultiOrgNode> nodes = null;
			try {
				nodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);
				for (Iterator<MultiOrgNode> it = nodes.iterator(); it.hasNext(); ) {
					node = it.next();
					keyMap.put(node.getId(), node.getKey().trim());
				}
				tenantMultiOrgNodeKeyMap = keyMap;
			} catch (ServiceException e) {
				log.warn("Exception reading tenant root multiorg nodes: " + e.getMessage() + "\n" +
						"keyMap=" + StringUtils.toString(keyMap) + 
						"nodes=" + StringUtils.toString(nodes));
			}
    		// Set even after a failed read, so the partial or empty map is kept for the next 10
    		// seconds and the read is not retried on every call.
    		tenantMultiOrgNodeKeyMapVintage = System.currentTimeMillis();
    		tenantMultiOrgNodeKeyMap = keyMap;
    		if (log.isDebugEnabled()) {
    			log.info("tenantMultiOrgNodeKeyMap: " + StringUtils.toString(tenantMultiOrgNodeKeyMap));
    		}
    	}
		return tenantMultiOrgNodeKeyMap;
    }

    /**
     * Reads the tenant level length once; the default of -1 stands for "no property" and becomes
     * null.
     */
    private Integer getTenantLength() throws ServiceException {
    	if (_tenantLength == null) {
    		long len = getNumericProperty("tenant_multi_org_level", -1);
    		_tenantLength = len == -1 ? null : (int)len;
    	}
		return _tenantLength;
    }

    @Override
    public String getTenantMultiOrgNodeKey(Integer tenantMultiOrgId) throws ServiceException {
    	// The cached root map is tried first; a missing or blank key switches to the fallback
    	// search.
    	String nodeKey = (String) getTenantMultiOrgNodeKeyMap().get(tenantMultiOrgId);
    	if (StringUtil.isEmptyIgnoreSpace(nodeKey)) {
    		// Picks the first working node whose trimmed key is at least the tenant length and
    		// cuts it to that length: with length 3 and keys "AB" then "ABCDE", the result is
    		// "ABC".
    		List<MultiOrgNode> legalNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
    		MultiOrgNode legalNode;
    		// use the first node whose key is at least as long as the tenant level
    		for (Iterator<MultiOrgNode> legalNodeIterator = legalNodes.iterator(); legalNodeIterator.hasNext(); ) {
    			legalNode = (MultiOrgNode)legalNodeIterator.next();
    			nodeKey = legalNode.getKey().trim();
    			Integer tenantLength = getTenantLength();
    			// With no tenant length configured, the first node's whole trimmed key is taken.
    			if (tenantLength == null || nodeKey.length() >= tenantLength) {
    				if (tenantLength != null) {
    					nodeKey = nodeKey.substring(0, tenantLength);
    				}
    				break;
    			}
    		}
    	}
		// If no node is long enough, the last node's untruncated key remains; with no nodes at
		// all, the value from the map is returned.
		return nodeKey;
    }

	@Override
	public String getSystemOfRecordID() {
    	// Looked up only once; a ServiceException leaves it null so that it becomes "A" below and
    	// stays cached.
    	if (systemOfRecordRoot == null) {
	        try {
	    		MultiOrgNode root = _multiOrgService.getMultiOrgHierarchyRoot();
	    		systemOfRecordRoot = root.getKey().trim();
	        } catch (ServiceException e) {
			}
	    	if (systemOfRecordRoot == null) {
	    		systemOfRecordRoot = "A";
	    	}
    	}
   	    return systemOfRecordRoot;
	}

	@Override
	public String getMessageApiVersion() {
		String root = null;
		try {
			// Read on every call, not cached; a lookup failure or a missing property both give
			// "A".
			root = getProperty("msg_api_version");
		} catch (ServiceException e) {
		}
		if (root == null) {
		    root = "A";
		}
		return root;
	}

	/**
     * @return the migration_rule_import_ind property, "0" when it is missing or empty
     */
	@Override
	public String getMigrationRuleImportInd() {
    	String ruleImportInd = "0";
        try {
            // A ServiceException leaves the "0" set above in place.
            ruleImportInd = getProperty("migration_rule_import_ind");
        } catch (ServiceException e) {
        }
    	if (ruleImportInd == null || ruleImportInd.equals("")) {
    	    ruleImportInd = "0";
    	} 
   	    return ruleImportInd;
	}

    @Override
    public List getUsedModels(MultiOrgNode root) {
    	Map params  = new  HashMap();
    	// Only the node's key reaches the query, untrimmed, under the name "multiOrgNodeKey".
    	params.put("multiOrgNodeKey", root.getKey());
    	List usedModels = _dao.retrieveList("getUsedModels", params);
		return usedModels;
	}

    @Override
    public List getDefinedSegments(String [] prefixes) throws ServiceException{
    	Map params  = new  HashMap();
    	// Passed as a list so the DAO statement can iterate over the prefixes.
    	params.put("prefixes", Arrays.asList(prefixes));
        return _dao.retrieveList("getSegmentDefinition", params);
	}
}
