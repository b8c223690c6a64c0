/*
 * Builds the metadata maps used for a rule build, writes rows to CSV files, reads estimate
 * results, and manages the models assigned to multi-org nodes, with all data access going through
 * the inherited _dao. getMetadataForBuild finds the V segments named by the requested fields, then
 * uses them to filter the segment, field and component rows. It returns the four result sets keyed
 * by section name. The addToCsv overloads all end in the seven-argument version, which writes a
 * header only for new or replaced files and can leave its writer open so the caller can keep
 * writing. Estimate SAS code and logs are read as RESULTS tables, and a read failure becomes a
 * single error line.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
	
	/**
	 * The logger is per instance and named after the runtime class. Messages guarded by
	 * isDebugEnabled are written at info level, so they appear only while debug is enabled for
	 * that logger.
	 */
	private final Log log = LogFactory.getLog(this.getClass().getName());
	/**
	 * This platform line separator ends every CSV line, including the header.
	 */
	private static final String ENDLINE = System.getProperty("line.separator");
	private static final String FILESEP = System.getProperty("file.separator");
	
	/**
	 * Returns a map with the keys SEGMENT, FIELD, COMPONENT and TRANSACTIONCOMPONENT. The segment,
	 * field and component maps are LinkedHashMaps, so they keep the order in which the DAO
	 * returned the rows.
	 */
	public Map getMetadataForBuild(MultiOrgNode tenantNode, List fieldNamesOfInterest) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Enter getMetadataForBuild: tenantNode=" + tenantNode + " fieldnamesOfInterest="+StringUtils.toString(fieldNamesOfInterest));
		}
		List<Map<String,Object>> tranCompMetaList = _dao.retrieveList("getTransactionComponentsMapping", new HashMap<String,Object>());
		if (log.isDebugEnabled()) {
			log.info("tranCompMetaList:\n"+StringUtils.toString(tranCompMetaList, "\n"));
		}
		
		
		// Collect the V segments referenced by the fields of interest.
		List v_segments_of_interest = new ArrayList();
		Iterator fieldNameIter = fieldNamesOfInterest.iterator();
		while ( fieldNameIter.hasNext() ) {
			String fieldName = (String)fieldNameIter.next();
			// Every field name must be at least three characters long, or substring throws. For
			// example, "v12AMT" gives the segment "V12" after uppercasing.
			String segmentName = fieldName.substring(0,3);
			segmentName = segmentName.toUpperCase(); // Fix mismatch by force.
			// The list check keeps each V segment once, in the order it first appears.
			if ( (segmentName.charAt(0)=='V') && (!v_segments_of_interest.contains(segmentName)) ) {
				v_segments_of_interest.add(segmentName);
			}
		}
		
		// The value stays -1 when no requested field names a V segment, which makes the
		// maxUserSegments query parameter 0.
		int maxUsedUserSegments = -1;
		Map params = new HashMap();
		params.put("tenantMultiOrgId", tenantNode.getId());
		List segMetaList = _dao.retrieveList("getSegmentMetadataForBuild", params);
		Map segMetaMap = new LinkedHashMap();
		Iterator segMetaIter = segMetaList.iterator();
		while ( segMetaIter.hasNext() ) {
			Map row = (Map)segMetaIter.next();
			String segmentAcronym = ((String)row.get("SEGMENT_ACRONYM")).trim();
			boolean addSegment = true;
			// Segments not starting with V are always kept. A V segment is kept only if a
			// requested field names it, and only kept V segments count toward the maximum.
			if ( segmentAcronym==null || segmentAcronym.charAt(0) != 'V' ) {
				// non V segment always pass. 
			} else if ( v_segments_of_interest.contains(segmentAcronym)==false ) {
				// discard uninteresting (used) V segments.
				addSegment = false;
			} else {
				// calculate max V referenced by a field acronym.
				int s = Integer.parseInt(segmentAcronym.substring(1));
				if ( s > maxUsedUserSegments ) {
					maxUsedUserSegments = s;
				}
			}
			if ( addSegment ) {
				segMetaMap.put(segmentAcronym, row);
			}
		}
		if (log.isDebugEnabled()) { log.info("segmentMetadataForBuild: "+params+"\n"+StringUtils.toString(segMetaList, "\n")); }
		
		// Limit this call to only those fields needed; large name lists are filtered here instead of in the database.
		Map parms = new HashMap();
		// Under 1000 names, the query filters by name itself. At 1000 or more, the query is run
		// without the name list and rows are matched against a HashSet in the loop below.
		boolean filterNamesInDatabase = (fieldNamesOfInterest.size()<1000);
		Set<String> fieldNameSet = null;
		if (filterNamesInDatabase) {
			parms.put("fieldNamesOfInterest", new ArrayList(fieldNamesOfInterest));
		} else {
			fieldNameSet = new HashSet(fieldNamesOfInterest);
		}
		
		parms.put("segmentMultiOrgId", tenantNode.getId());
		// The highest index is turned into a count. For example, highest segment V12 sends 13, and
		// no V segment sends 0.
		parms.put("maxUserSegments", new Integer(maxUsedUserSegments+1)); // convert max-ref into a size (array count).
		List fieldMetaList = _dao.retrieveList("getFieldMetadataForBuild", parms);
		Map fieldMetaMap = new LinkedHashMap();
		Iterator fieldMetaIter = fieldMetaList.iterator();
		while ( fieldMetaIter.hasNext() ) {
			Map row = (Map)fieldMetaIter.next();
			String name = ((String)row.get("FIELD_NAME")).trim();
			// The masking type is only logged here; it does not change which rows are kept.
			String datamasking = (String)row.get("MASKING_TYPE");//check for datamasking
			if(!StringUtil.isEmpty(datamasking))
				log.info("Field: "+ name + " Datamasking: "+ datamasking +"\n");	
			// When the database already filtered by name, every returned row is kept without
			// further checks.
			if (filterNamesInDatabase) {
				fieldMetaMap.put(name, row);
				continue;
			} 
			if (fieldNameSet.contains(name)) {
				fieldMetaMap.put(name, row);
				continue;
			}
			
			// Match against the template form of the name, with characters 1-2 replaced by "##".
			String template_name = name.substring(0,1)+"##"+name.substring(3);
			if ( fieldNameSet.contains(template_name)) {
				fieldMetaMap.put(name, row);
				continue;
			}
			
			if (log.isDebugEnabled()) { log.info("discard field:"+name); }
		}
		if (log.isDebugEnabled()) { 
			log.info("fieldMetadataList: "+parms+"\n"+StringUtils.toString(fieldMetaList, "\n")); 
		}
		

		//######################## COMPONENT
		parms.clear();
		parms.put("segmentMultiOrgId", tenantNode.getId());
		List compMetaList = _dao.retrieveList("getComponentMetadataForBuild", parms);
		Map compMetaMap = new LinkedHashMap();
		Iterator compMetaIter = compMetaList.iterator();
		while ( compMetaIter.hasNext() ) {
			Map row = (Map)compMetaIter.next();
			// Rows are grouped by field name plus a space plus component value, for example "FLD
			// ABC". Each group holds the list of segment acronyms for that pair.
			String fieldNameValue = ((String)row.get("FIELD_NAME")).trim()+ " "+((String)row.get("COMPONENT_VALUE")).trim();
			
			List segmentAcronyms = (List)compMetaMap.get(fieldNameValue);
			if ( segmentAcronyms == null ) {
				// The group is created before the segment check, so a pair whose segments are all
				// discarded still appears, with an empty list.
				compMetaMap.put(fieldNameValue, segmentAcronyms = new ArrayList());
			}
			
			String segmentAcronym = (String)row.get("SEGMENT_ACRONYM");
			boolean addSegment = true;
			if ( segmentAcronym==null || segmentAcronym.charAt(0) != 'V' ) {
				// non V segment always passes. 
			} else if ( v_segments_of_interest.contains(segmentAcronym)==false ) {
				// discard uninteresting (used) V segments.
				addSegment = false;
			}
			
			if ( addSegment ) {
				// A null acronym passes the check above, so a group's list can contain null.
				segmentAcronyms.add(row.get("SEGMENT_ACRONYM"));
			}
		}
		if (log.isDebugEnabled()) { log.info("compMetaList:\n"+StringUtils.toString(compMetaList, "\n")); }
		
		
		Map results = new HashMap();
		results.put("SEGMENT", segMetaMap);
		results.put("FIELD", fieldMetaMap);
		results.put("COMPONENT", compMetaMap);
		results.put("TRANSACTIONCOMPONENT",tranCompMetaList);
		return results;
	}
	
	
	// ==============================================================
	public FileWriter addToCsv(String dirName, String fileName, Map row, String[] keys) throws ServiceException {
		// Wraps the single row in a list and writes in append mode, closing the writer afterwards.
		List rows = new ArrayList();
		rows.add(row);
		return addToCsv(dirName, fileName, rows, keys, false, null, false);
	}
	public FileWriter addToCsv(String dirName, String fileName, List rows, String[] keys) throws ServiceException {
		return addToCsv(dirName, fileName, rows, keys, false, null, false);
	}
	
	/**
	 * Append the specified rows to a CSV file, creating the directory and file (with a header) when needed.
	 * Columns are taken from the FIRST row, converted to an array for an order reference. 
	 * @return the writer used, or writerToReuse when there are no rows.
	 */
	public FileWriter addToCsv(String dirName, String fileName, List rows, String[] keys, boolean replace, FileWriter writerToReuse, boolean leaveOpen) throws ServiceException {
		// A separator is added only when dirName does not already end with one. For example, "out"
		// and "a.csv" give "out/a.csv" on a system using '/'.
		String pathName = dirName+(dirName.endsWith(FILESEP)?"":FILESEP)+fileName;
		if (log.isDebugEnabled()) log.info("Entering appendToCsv "+pathName+" "+((rows!=null && rows.size()>0)? (""+rows.size()+" rows, fields="+((Map)rows.get(0)).keySet()+" keys="+StringUtils.join(keys, " ")) : "0 {}")+" replace="+replace+" writerToReuse="+writerToReuse+" leaveOpen="+leaveOpen);
		
		// If no rows provide field names, do nothing
		if (rows!=null && rows.size()>0) {

			// Get this row's field names
			String[] fields = (String[])((Map)rows.get(0)).keySet().toArray(new String[0]);
			
			// Make sure directory exists.
			File dirObj = new File(dirName);
			// mkdirs also creates any missing parent directories.
			if ( !dirObj.exists() ) {
				log.info("Creating directory for console recordings: "+dirName);
				dirObj.mkdirs();
			}
			
			// Assure file exists... use new or preexisting file...
			File fileObj = new File(pathName);
			
			try {
				// A writer passed in is used as it is, so no file-existence check or header
				// happens on that path.
				if (writerToReuse == null) {
					// A new file gets a header. An existing file with replace set gets a header
					// too, and opening without append wipes its old content. Otherwise rows are
					// appended with no header.
					if ( !fileObj.exists() ) {
						fileObj.createNewFile();
						writerToReuse = writeCsvHeader(pathName, keys, fields, fileObj);
					} else if (replace) {
						writerToReuse = writeCsvHeader(pathName, keys, fields, fileObj);
					} else {
						writerToReuse = new FileWriter(fileObj, true); //APPEND to existing file.
					}
				}
				
				for (Iterator rit = rows.iterator(); rit.hasNext();) {
					// Every row must be a LinkedHashMap or the cast throws. Values are looked up
					// by name, so all rows follow the column order of the first row.
					LinkedHashMap row = (LinkedHashMap)rit.next();

					StringBuffer sb = new StringBuffer();
					String sep = "";
					// Key columns come first, then the first row's fields from index 1 on. For
					// example, keys {ID} and fields {X,A,B} give "idValue,aValue,bValue". A
					// missing value is written as "null".
					for (int i=0; i<keys.length; i++) {
						sb.append(sep).append((row.get(keys[i])));
						sep= ",";
					}
					for (int i=1; i<fields.length; i++) { // fields[0] is skipped.
						sb.append(sep).append(row.get(fields[i]));
					}
					writerToReuse.write(sb + ENDLINE);
					if (log.isDebugEnabled()) log.info(sb);
				}
				
			} catch (IOException ioe) {
				String msg = "Exception attempting to create file "+pathName+": "+ioe;
				ioe.printStackTrace();
				log.error(msg);
				throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.createFileFailed.fmt.txt",
					new String[] { pathName, ioe.getMessage() }), ioe);
	
			} finally {
				// When leaveOpen is false the writer is closed even after an IOException. Errors
				// during close are ignored, including the case where no writer was ever created.
				if (!leaveOpen) {
					try { 
						writerToReuse.close();
					} catch (Throwable th) {}
				}
			}
		}
		
		// When leaveOpen is false the returned writer is already closed. A caller chaining calls
		// must pass true and close the writer itself. With no rows, writerToReuse is returned
		// untouched.
		return writerToReuse;
	} // end addToCsv
	
	// addToCsv private helper function
	private FileWriter writeCsvHeader(String pathName, String[] keys, String[] fields, File fileObj)
			throws IOException {
		   
		String header = StringUtils.toString(keys, ",")+ StringUtils.join(fields, ",");
		// If any field is also a key, the header holds the fields only.
		outer:
		for (String s : fields) {
			// Matching ignores case and stops at the first field that equals any key.
			for (String k : keys) {
				if (s.equalsIgnoreCase(k)) {
					header = StringUtils.toString(StringUtils.join(fields, ","));
					break outer;
				}
			}
		}
		if (log.isDebugEnabled()) log.info("Creating file "+pathName+" with "+(fields.length+keys.length)+" fields: "+header);
		// Opening without append truncates the file, which is how the replace option discards
		// earlier content.
		FileWriter writer = new FileWriter(fileObj);
		writer.write(header+ENDLINE);
		return writer;
	}
		
	// ==============================================================
	
	public List getEstimates(List estimateIds, BusinessUnitItem businessUnit) throws ServiceException {
		// This overload always filters by business unit, so businessUnit must not be null. The
		// userId overload below leaves out the unit filter when it is null.
		Map params = new HashMap();
		params.put("estimateIds", estimateIds);
		params.put("businessUnitId", businessUnit.getBuId());
		List estimates = _dao.retrieveList("getEstimateForIds", params);
		return estimates;
	}
	public List getEstimates(String userId, BusinessUnitItem businessUnit) throws ServiceException {
		Map params = new HashMap();
		params.put("userId", userId);
		if (businessUnit != null) {
			params.put("businessUnitId", businessUnit.getBuId());
		}
		List estimates = _dao.retrieveList("getEstimates", params);
		return estimates;
	}
	
	// ==============================================================
	
	private void setEstimateStatusFromLogIfNotDoneSoYet(RuleEstimate estimate, boolean rescanFailures) throws ServiceException {
		if (estimate != null) {
			String status = estimate.getStatus();
			status = status==null? "" : status.trim();
			// Only Stopped estimates are rescanned, plus Failed ones when rescanFailures is set.
			// Any other status is left untouched and nothing is written.
			if (status.trim().equals("Stopped") || (rescanFailures && status.trim().equals("Failed"))) {
				try {
					Integer firedCount = estimate.getTransactionFiredCount();
					Integer tranCount = estimate.getTransactionCount();
					// A run with 0 transactions and a fired count of -1 is stored with a fired
					// count of 0. Any other fired count is set back unchanged.
					if (firedCount!=null && tranCount!=null && tranCount.intValue()==0 && firedCount.intValue()==-1) {
						estimate.setTransactionFiredCount(0);
					} else {
						estimate.setTransactionFiredCount(firedCount);
					}
					
					// Error messages are gathered from the webapp and SAS result directories for
					// this estimate id and thread count.
					List<String> errorMessages = new Estimator().getErrorMessages(new Integer(estimate.getId().intValue()),getResultDirectory("estimate_results_dir_webapp"), getResultDirectory("estimate_results_dir_sasiom"), this,estimate.getThreadCount());
					int errorCount = errorMessages.size();
					// A log without errors marks the estimate Completed.
					if (errorCount == 0) {
						estimate.setStatus("Completed");
					} else {
						int notAvailIndex = -1;
						// Look for a line starting with this text, followed by the estimate number.
						// When found, the status is left unchanged.
						for (int i = 0; i < errorCount; i++) {
							String msg = errorMessages.get(i);
							// A "file is not available" message means there is no log to judge
							// yet, so the status is not changed. Any other errors mark the
							// estimate Failed.
							if (msg != null && msg.startsWith("ERROR: File is not available for estimate number ")) {
								notAvailIndex = i;
								break;
							}
						}
						if (0 <= notAvailIndex) {
							if (log.isDebugEnabled()) {
								log.info("Estimate "+estimate.getId()+": "+errorMessages.get(notAvailIndex));
							}
						} else {
							if (log.isDebugEnabled()) {
								log.info("Estimate "+estimate.getId() + " stopped: errorCount="+errorCount+"\r\n"+StringUtils.join(errorMessages, "\r\n"));
							}
							estimate.setStatus("Failed");
						} 
					}
					
				} catch (Throwable th) {
					// swallow exception, just know the estimate is stopped and we could not access the file. 
					log.error("Unable to scan SAS log of estimate "+estimate.getId()+": "+th.getMessage());
				} finally {
					// The record is saved only when the status is no longer Stopped. A Stopped
					// estimate whose scan threw, or whose file was unavailable, is not written. A
					// rescanned Failed estimate is written even if nothing changed.
					if (!StringUtil.equalsIgnoreTrailingSpaces("Stopped", estimate.getStatus())) {
						_dao.update("updateEstimate", estimate);
					}
				}
			}
		}
	}
	
	
	// ==============================================================
	
	public String getEstimateSasCode(Integer estimateId, String userName) throws ServiceException {
		String sas = null;
		if (log.isDebugEnabled()) log.info("Entering getEstimateSasCode "+estimateId);

		// The code is read from the RESULTS.codeview table for this estimate.
		Collection codeLines = getEstimateSasFile(estimateId, "codeview", userName);
			
		StringBuffer sb = new StringBuffer();
		for (Iterator it = codeLines.iterator(); it.hasNext();) {
			// Each line, the last included, ends with CRLF. A null LINE value shows up as "null".
			sb.append(it.next()+"\r\n");
		}
		sas = sb.toString();
		if (log.isDebugEnabled()) {
			log.info("Exiting getEstimateSasCode "+sas.length());
		}
		return sas;
	}


	public Collection getEstimateSasFile(Integer estimateId, String fileType, String userName) throws ServiceException {
		if (log.isDebugEnabled()) log.info("Entering getEstimateSasFile "+estimateId+" "+fileType);

		Collection rows = null;
		try {
			// Reads the RESULTS table named by fileType for the estimate, for example
			// RESULTS.logview.
			rows = this.getTableRows("RESULTS."+fileType, new Integer(1), null, null, "estimation", estimateId, userName, null);
		} catch (Throwable th) {
			// Any failure, even an unchecked one, becomes a single row holding an error message,
			// so the caller gets text instead of an exception.
			Map line = new HashMap();
			line.put("LINE", "ERROR: Unable to access RESULTS."+fileType.toUpperCase());
			rows = new ArrayList();
			rows.add(line);
		}

		ArrayList lines = new ArrayList();
		// An empty or null result gives one empty string, so the returned collection is never
		// empty.
		if (rows == null || rows.size()==0) {
			lines.add("");
		} else {
			for (Iterator rowIter = rows.iterator(); rowIter.hasNext();) {
				// Each row must be a HashMap, and only its LINE entry is used.
				HashMap row = (HashMap)rowIter.next();
				lines.add(row.get("LINE"));
			}
			
			if (log.isDebugEnabled()) log.info("Log lines: "+lines.size()+lines);
		}

		if (log.isDebugEnabled()) {
			log.info("Exiting getEstimateSasFile "+lines.size());
		}
		return lines;
	}
	
	public String getDecoratedEstimateSasLog(Integer estimateId, String userName) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering getDecoratedEstimateSasLog "+estimateId);
		}
		// Builds the parsed log from the logview table and returns its decorated form.
		String decoratedLog  = this.getEstimateSasLog(estimateId, userName).getDecoratedLog();
		return decoratedLog;
	}

	public SasLogRaptorImpl getEstimateSasLog(Integer estimateId, String userName) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering getEstimateSasLog "+estimateId);
		}
		Collection logLines = getEstimateSasFile(estimateId, "logview", userName);
		SasLogRaptorImpl sasLog = new SasLogRaptorImpl();
		// Every LINE value must be a String or null, or copying into the String array throws
		// ArrayStoreException.
		sasLog.setLogLines((String[])logLines.toArray(new String[0]));
		if (log.isDebugEnabled()) {
			log.info("Exiting getEstimateSasLog "+logLines.size());
		}
		return sasLog;
	}

	// ==============================================================
	
	
	/**
	 * Parses obj as an int, returning standby when that fails.
	 * @param obj
	 * @param standby
	 * @return
	 */
	public int getIntegerSafely(Object obj, int standby) {
		// Any value whose text parses as an int is used. For example, "42" gives 42. Null or "abc"
		// makes the parse throw, and standby is returned.
		int value = standby;
		try {
			value  = Integer.parseInt(obj.toString());
		} catch (Throwable th) {
			value = standby;
		}
		return value;
	}

	// ==============================================================

	
	/**
	 * Local variables are not supported; always returns null.
	 * @return
	 * @throws ServiceException 
	 */
	public Collection getLocalVariables() throws ServiceException {
		return null;
	}
	
	// ==============================================================
	
	public Model getModel(Integer id) throws ServiceException {
		Model model = (Model) _dao.retrieve("getModel", id);
		return model;
	}
	public Model getModel(MultiOrgNode node, String type) throws ServiceException {
	    // The lookup goes to the node's own models, for example type "CHP" or "CHL", without
	    // reading the DAO.
	    return node.getModel(type);
	}
	public Model getModel(String lcid) throws ServiceException {
		return null;
	}
	// ==============================================================
	public List getMultiOrgTranTypes() {
	    // The query is run with null parameters.
	    return _dao.retrieveList("getMultiOrgTranTypes", null);
	}
	
	// Collects the node and its descendants, limited to legalUserMorgIds when given.
	private List _getNodeList(MultiOrgNode node, List<Integer> legalUserMorgIds) {
		// Walks depth-first and lists a node before its descendants. Children are always visited,
		// so allowed descendants of an excluded node are still returned.
		List nodes = new ArrayList();
		if (legalUserMorgIds == null || legalUserMorgIds.contains(node.getId())) {
			nodes.add(node);
		}
		
		for (Iterator iter = node.getChildren().iterator(); iter.hasNext();) {
			MultiOrgNode childNode = (MultiOrgNode) iter.next();
			nodes.addAll(_getNodeList(childNode, legalUserMorgIds));
		}
		return nodes;
	}
	
	public MultiOrgNode getNode(String name) throws ServiceException {
		MultiOrgNode node =
			(MultiOrgNode) _dao.retrieve("getMultiOrgNodeByName", name);
		return node;
	}
	public MultiOrgNode getNodeByKey(String key) throws ServiceException {
		MultiOrgNode node =
			(MultiOrgNode) _dao.retrieve("getMultiOrgNodeByKey", key);
		return node;
	}

	public void assignMultiOrgModels(MultiOrgNode node) throws ServiceException, OptimisticLockException {
		try {
			// The order matters. The percentage update runs first, then all current model
			// assignments are deleted, then the champion and challenger are inserted. The shared
			// params map gets its model id and type overwritten for the challenger.
			_dao.update("updateMultiOrgChallengerPercentage", node);

			_dao.deleteMultiple("unassignMultiOrgNodeModel", node.getId());
			HashMap params = new HashMap();
			params.put("multi_org_id", node.getId());
			params.put("lastUpdateUser", getUser());
			Model champion = node.getModel("CHP");
			if (champion != null) {
				params.put("model_id", champion.getId());
				String model_type = "CHP";
				params.put("model_type_code", model_type);
				_dao.update("assignMultiOrgNodeModel", params);
				log.debug("............MultiOrgNode/champion model Updated.");
			}

			Model challenger = node.getModel("CHL");
			if (challenger != null) {
				params.put("model_id", challenger.getId());
				String model_type = "CHL";
				params.put("model_type_code", model_type);
				_dao.updateMultiple("assignMultiOrgNodeModel", params);
				log.debug("............MultiOrgNode/challenger model Updated.");
			}
		} catch (NoRecordsUpdatedException e) {
			// A NoRecordsUpdatedException from any step here is reported as an optimistic lock
			// failure.
			throw new OptimisticLockException(
				new ResourceEntry("rules.ruleAction.ruleService.multiOrgNodeNotSaved.txt"));
		}
	}
	
	public Map<String, Object> getTransactionDefinitionForAcronym(String acronym) throws ServiceException {
		Map params = new HashMap();
		params.put("acronym", acronym);
		// Returns the single transaction definition row for the acronym, as a column map.
		return (Map<String, Object>) _dao.retrieve("getTransactionDefinition", params);		
	}

	public List<String> getDistinctPropertySubTypes(String propertyType) throws ServiceException {
		List<String> subTypes = (List<String>)_dao.retrieveList("getDistinctPropertySubTypes", propertyType);
		return subTypes;
	}
	/**
	 * Passes null as the fourth argument of the overload, and holds this instance's lock while it
	 * runs.
	 */
	public synchronized String getProperty(String propertyName, String propertyType, String propertySubType) throws ServiceException {
		return getProperty(propertyName, propertyType, propertySubType, null);
	}
} // eofile
