/*
 * Reads segment, consumer, prefix and user-variable metadata through the inherited _dao and turns
 * it into maps, lists and SAS source text used when rules are deployed. getDeployableVariables
 * gathers the variable ids referenced by the deployable rules, loads their variable records into
 * an ordered map keyed by segment field id, and appends variables for alert types whose message
 * key starts with "rua". getPerishableVariableArrayDeclarations takes that ordered map and emits
 * three array blocks in turn: variables, initial values and build numbers.
 * getUserVariableNamesMapping emits quoted two-way name pairs from the same kind of map. The user
 * segment header size is kept in a static field after its first non-zero read and is the floor of
 * the segment high-water mark.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
	private final Log log = LogFactory.getLog(getClass().getName());
    /**
     * Used only for character initial values, to double each single quote before the value is
     * quoted.
     */
    private static final Pattern APOSTROPHE_PATTERN = Pattern.compile("'");
    /**
     * Sent as businessUnitId when every ever-deployed variable is wanted rather than those of the
     * working business unit.
     */
    private static final Integer WILDCARD_VALUE = Integer.valueOf(-9999999);
    private static int USER_SEGMENT_HEADER_SIZE = 0; // static member variable means we are caching the value.

	/**
	 * size of the header segment (User Segment)
	 * Avoids repeated trips to database.
	 */
	public synchronized int getUserSegmentHeaderSize() {
		// Zero doubles as "not loaded yet", so a stored size of zero makes every call query again.
		if (USER_SEGMENT_HEADER_SIZE == 0) {
			// The retrieved value is parsed from its string form, so a non-numeric result throws
			// NumberFormatException.
			USER_SEGMENT_HEADER_SIZE = Integer.parseInt(_dao.retrieve("getUserSegmentHeaderSize", new HashMap()).toString());	
		}
		return USER_SEGMENT_HEADER_SIZE; 
	}


    /**
     * Returns the position just past the last used user variable field of the segment.
     */
    private int getSegmentSpaceHighWaterMark(String segmentAcronym, Integer segmentMultiOrgId ) throws SegmentNotAvailableException, ServiceException {
    	
    	if (log.isDebugEnabled()) {
    		log.info("Enter getBucketHighWaterMark: segmentAcronym=" + segmentAcronym + " userSegmentHeaderSize=" + getUserSegmentHeaderSize());
    	}
    	Map params = new HashMap();
        params.put( "segmentAcronym", segmentAcronym );
        params.put( "segmentMultiOrgId", segmentMultiOrgId );
        List varList = _dao.retrieveList("getUsedUserVariables", params);
        // Starting at the header size keeps the result from ever falling inside the header, even
        // when no user variable is used yet.
        int highWaterMark = getUserSegmentHeaderSize();

    	for (int i = 0; i < varList.size(); i++) {
    		Map var = (Map)varList.get(i);
    		int startPos = Integer.parseInt(var.get("FIELD_STARTING_POS").toString());
    		// With header 10: a field at 10 with length 5 moves the mark to 15; a field at 12 with
    		// length 3 leaves it at 15; a field at 15 with length 8 moves it to 23. Only fields
    		// starting at or past the current mark move it, so the result depends on the row order
    		// of the query.
    		if (startPos >= highWaterMark) {
    			if (log.isDebugEnabled()) {
    				log.info("Move highWaterMark  for " + var.get("FIELD_NAME") + " from " + highWaterMark + " to " + startPos + "+" + Integer.parseInt(var.get("FIELD_LENGTH").toString()));
    			}
				highWaterMark = startPos + Integer.parseInt(var.get("FIELD_LENGTH").toString());
    		}
    		else {
    			if (log.isDebugEnabled()) {
    				log.info("Same highWaterMark  for " + var.get("FIELD_NAME") + " is   " + highWaterMark + " because it starts at " + startPos);
    			}
    		}
    		
    	}
    	if (log.isDebugEnabled()) {
    	    log.info("Exit getBucketHighWaterMark: " + highWaterMark);
    	}
    	return highWaterMark;
    }

    
    /**
     * Only the first node is read, so the list must hold at least one element or get(0) throws.
     */
    public Map getConsumerSegmentIds(List<MultiOrgNode> tenantMultiOrgNodes) {
    	/* Every segmentMultiOrgNode uses the same consumer information. */
    	MultiOrgNode firstTenant = (MultiOrgNode)tenantMultiOrgNodes.get(0);
    	
    	Map params = new HashMap();
    	params.put("segmentMultiOrgId",firstTenant.getId());
    	/* multiple rows, each with a single segment */
       	List segmentConsumerList = _dao.retrieveList("getSegmentConsumers", params);
       	
    	// Maps each trimmed consumer column name to the set of SEGMENT_ID values whose row has a
    	// non-blank value in that column.
    	Map map = new HashMap();
 
       	for (Iterator rowIter = segmentConsumerList.iterator();rowIter.hasNext();) {
       		
       		Map row = (Map)rowIter.next();
       		Object segId = row.get("SEGMENT_ID");
       		
    		// Every column other than SEGMENT_ID is treated as a consumer column.
    		for (Iterator colIter = row.keySet().iterator();colIter.hasNext();) {

       				String colName = (String)colIter.next();
    	    	
       				if (colName.equals("SEGMENT_ID")) {
       					continue;
       				}
       				String consumer = colName.trim();

       				Set segIds = (Set)map.get(consumer);
       				// A consumer gets an entry as soon as its column is seen, so a consumer with
       				// only blank values still maps to an empty set.
       				if (segIds == null) {
       					map.put(consumer, segIds = new HashSet());
       				}
       				
       				// For row {SEGMENT_ID=7, X="Y", Z=" "}, X gains 7 and Z gains nothing. Column
       				// values are cast to String, so another type would throw ClassCastException.
       				if (!StringUtil.isEmptyIgnoreSpace((String)row.get(colName))) { // only add it if it is supposed to be there
           				segIds.add(segId);
       				}
        		}
    	}// for each list
 	        		
        if (log.isDebugEnabled()) {
        	log.info("consumerSegmentIds: " + map);
        }
		return map;
    }

    
	public String getTrantypeDemogMapping(Object builder, RuleType ruleType) throws ServiceException {
		// Casts to Builder and calls the Builder overload; any other argument type throws
		// ClassCastException.
		return getTrantypeDemogMapping((Builder)builder, ruleType);
	}

    
    /**
     * Returns the segment prefix characters that are not yet in use.
     * A non-empty additionalChar is counted as available.
     */
    public List getAvailableSegmentPrefixChars(String additionalChar, Integer segmentMultiOrgId) throws ServiceException {
    	
		Map params = new HashMap();
    	params.put("segmentMultiOrgId",segmentMultiOrgId);
		
		// Each row of getSegmentPrefixes is used as-is as a set element and compared below with
		// one-letter strings.
		Set usedPrefixes = new HashSet(_dao.retrieveList("getSegmentPrefixes",params));
		if (!StringUtil.isEmptyIgnoreSpace(additionalChar)) {
			// Dropping the caller's own prefix from the used set keeps it among the offered
			// characters.
			usedPrefixes.remove(additionalChar);
		}
		
		/*-- generate list of possible prefixes */
    	List availablePrefixChars = new ArrayList();

		// Candidates are taken one letter at a time from this fixed string in its order; letters
		// not in it are never returned.
		for (int i=0; i<"abcdefghijklmnopqstvwxyz".length(); i++) {
			String chr = "abcdefghijklmnopqstvwxyz".substring(i, i + 1);
			if (!usedPrefixes.contains(chr)) { 
				availablePrefixChars.add(chr);
			}
		}
		return availablePrefixChars;

    }
    
    
    
    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getUserVariableNamesMap()
     */
    public Map getUserVariableNamesMap() throws ServiceException {
    	// The same map serves as the empty query parameter map and then as the result.
    	Map map = new HashMap();
    	
    	List mappings = _dao.retrieveList("getUserVariableNamesMapping",map);

    	for (Iterator it=mappings.iterator();it.hasNext();) {
    		Map row = (Map)it.next();
    		String uservarName = ((String)row.get("FIELD_BUSINESSNAME")).toUpperCase();
    		String fieldName = ((String)row.get("FIELD_NAME")).toUpperCase();
    		// Both directions share one upper-cased map, so a business name equal to some field
    		// name overwrites that field's entry. Example: "Score"/"v12" yields V12 to SCORE and
    		// SCORE to V12.
    		map.put(fieldName, uservarName);
    		map.put(uservarName, fieldName);
    	}
    	return map;
    }
    
    
    public String getUserVariableNamesMapping(LinkedHashMap variables, String tenantMultiOrgNodeKey) throws ServiceException {
    	if (log.isDebugEnabled()) {
    		log.info("Enter getUserVariableNamesMapping: " + variables);
    	}
    	SasBuffer sb = new SasBuffer();
    	Set<String> leftNames = new HashSet<String>();
    	// The generated text starts with an empty line before the first pair.
    	sb.appendLineEnd("");
    	String morgDot = tenantMultiOrgNodeKey + ".";
    	
        for (Iterator it = variables.values().iterator();it.hasNext();)  {
    		// Every value must be a SystemVariable; those kept by the filter below are further
    		// cast to UserVariable.
    		SystemVariable var = (SystemVariable)it.next();
    		String fieldName = var.getFieldName();

    		if (!(fieldName.startsWith("v")||fieldName.startsWith("rua"))) {
    			continue; // only v and rua fields are mapped
    		}

    		/* Map the business name to the field name and back. */
    		UserVariable userVar = (UserVariable)var;
    		String uservarName = userVar.getFieldBusinessName();
    		// Example with tenant key T1, business name "Score " and field "v12": lines 'T1.Score'
    		// = 'v12' and 'T1.v12' = 'Score' are emitted.
    		String leftName = morgDot + uservarName.trim();
    		// leftNames makes each left-hand name appear once; the first mapping found for it wins
    		// and later ones are dropped.
    		if (!leftNames.contains(leftName)) {
    			sb.appendLineEnd("  '" + leftName + "' = '" + fieldName.trim() + "'");
    			leftNames.add(leftName);
    		}

    		leftName = morgDot + fieldName.trim();
    		if (!leftNames.contains(leftName)) {
    			sb.appendLineEnd("  '" + leftName + "' = '" + uservarName.trim() + "'");
    			leftNames.add(leftName);
    		}
    		
    		/* also include the rua key fields in the map */
    		List<String> keyFieldNames = userVar.getSegmentKeyFieldNames();
    		// The business-name list is read by the same index as the key-field list, so the two
    		// must be the same length and in the same order.
    		List<String> keyFieldBusinessNames = userVar.getSegmentKeyFieldNames(true);
    		for (int ii=0;ii< keyFieldNames.size();ii++) {
    			String keyFieldName = (String)keyFieldNames.get(ii);
    			// Only key fields starting with "rua" are added; other key fields produce no
    			// lines.
    			if (keyFieldName.startsWith("rua")) {
    				String keyFieldBusinessName = (String)keyFieldBusinessNames.get(ii);
    		
    				leftName = morgDot + keyFieldBusinessName.trim();
    				if (!leftNames.contains(leftName)) {
    					sb.appendLineEnd("  '" + leftName + "' = '" + keyFieldName.trim() + "'");
    					leftNames.add(leftName);
    				}
    				
    				leftName = morgDot + keyFieldName.trim();
       				if (!leftNames.contains(leftName)) {
       					sb.appendLineEnd("  '" + leftName + "' = '" + keyFieldBusinessName.trim() + "'");
       					leftNames.add(leftName);
       				}
    			}
    			
    		}
    	} 
    	if (log.isDebugEnabled()) {
    		log.info("Exit getUserVariableNamesMapping: " + sb);
    	}
		return sb.toString();
    }

    
    
    /**
     * If addEverDeployedVariables is true, then it returns the variables that were ever deployed in the given segmentMultiOrgId; i.e. businessUnitId is wild card
     * If addEverDeployedVariables is false, then it strictly returns the variables used in a working business unit's deployable rules. 
     * In both cases the rua variables of the alert types are added.
     */
    public LinkedHashMap getDeployableVariables(Map deployableRules, boolean addEverDeployedVariables, Integer segmentMultiOrgId) throws ServiceException {
    	if (log.isDebugEnabled()) {
    		log.info("AddEverDeployedVariables: " + addEverDeployedVariables + " segmentMultiOrgId=" + segmentMultiOrgId + " DeployableRules:\n" + StringUtils.join(deployableRules,"\r\n"));
    	}
    	// Fetched on every call, even when the wildcard replaces the working unit's id.
    	BusinessUnitItem workingBusinessUnit = _authorizationManager.getWorkingBusinessUnitItem();
	    Set variableIdSet = new HashSet();
	    // Map keys are ignored; each value must be a list of RuleItemImpl, and ids from all lists
	    // are merged without duplicates.
	    for (Iterator typeIter  = deployableRules.values().iterator();typeIter.hasNext();) {
	    	List ruleList = (List)typeIter.next();
        	for (Iterator ruleIter=ruleList.iterator();ruleIter.hasNext();) {
        		RuleItemImpl rule = (RuleItemImpl)ruleIter.next();
        		for (Iterator varIter = rule.getUsedVariables().iterator();varIter.hasNext();) {
        			RuleVariable ruleVar = (RuleVariable)varIter.next();
        			variableIdSet.add(ruleVar.getVariableId());
        			if (log.isDebugEnabled()) {
        				log.info(" Var in rule " + rule.getBaseRuleId() + ": " + ruleVar.getVariableId());
        			}
        		}
        	}
	    }
	    if (log.isDebugEnabled()) {
	    	log.info("Deployable variableIdSet: " + variableIdSet);
	    }
    	
    	LinkedHashMap deployableVariables = new LinkedHashMap();
	    // With no referenced variables no query runs, and only the rua alert variables below end
	    // up in the result.
	    if (variableIdSet.size() > 0) { // if anything to deploy
			Map params = new HashMap();
	    	params.put("segmentFieldIds",Arrays.asList(variableIdSet.toArray()));
	    	params.put("sortByBuildId","1"); // order by build id
	    	params.put("needKeyField","1");
	    	// The working business unit must have a non-null id when addEverDeployedVariables is
	    	// false, or longValue throws.
	    	params.put("businessUnitId",addEverDeployedVariables ? Long.valueOf(WILDCARD_VALUE.intValue()) : Long.valueOf(workingBusinessUnit.getBuId().longValue()));
	    	params.put("segmentMultiOrgId",segmentMultiOrgId);
	    	if (addEverDeployedVariables) {
	    		params.put("includeEverDeployedVariables","1");
	    	}
	    	List variables = _dao.retrieveList("getPerishableVariable", params);
	    	// Perishable rows come first, then system rows; a system row with an existing field id
	    	// replaces the value but keeps the earlier map position.
	    	variables.addAll(_dao.retrieveList("getSystemVariable", params));
	    	for (Iterator it = variables.iterator();it.hasNext();) {
	    		SystemVariable var = (SystemVariable)it.next();
	    		deployableVariables.put(new Integer(var.getSegmentFieldId()),var);
	    	}
	    }
	    if (log.isDebugEnabled()) {
	    	log.info("deployableVariables: " + StringUtils.toString(deployableVariables,"\n"));
	    }
	    

	     /* For each rua alertType, add the corresponding variable to the list of deployable variables */
	    Map<String, AlertType> alertTypes = getAlertTypeInfo(null); 
	    for (Iterator<AlertType> it = alertTypes.values().iterator();it.hasNext();) {
	    	AlertType alertType = it.next();
	    	String messageKey = alertType.getMessageKey();
			if (!messageKey.startsWith("rua")) {
				continue;
			}
			
			Map parms = new HashMap();
			parms.put("fieldName", messageKey);
			// A perishable variable must exist for each such message key, or getSegmentFieldId
			// throws NullPointerException.
			UserVariable var = (UserVariable)_dao.retrieve("getPerishableVariable", parms);
			int fieldId = var.getSegmentFieldId();
			// A variable already collected from the rules is kept; a new one is appended at the
			// end of the ordered map.
			if (!deployableVariables.containsKey(Integer.valueOf(fieldId))) {
		    	deployableVariables.put(Integer.valueOf(fieldId),var);
			}
	    	// Logged at info level on every pass, regardless of the debug setting.
	    	log.info("add deployableAlertEntityKey: " + var);
	    }
		    
	    
        return deployableVariables;
    }


    /**
     * @return the rows of the user variable names mapping, filtered by the given flags.
     */
    public List getUserVariableNamesList(boolean getOnlyUsedInTestProd, boolean getOnlyUsedOrDeployedVariables, boolean getOnlyUsedRuas) throws ServiceException {
    	Map params = new HashMap();
    	// A false flag leaves its key out of the parameters rather than setting it to another
    	// value.
    	if (getOnlyUsedOrDeployedVariables) {
	    	params.put("usedOrDeployedOnly","1");
    	}
    	if (getOnlyUsedInTestProd) {
	    	params.put("usedOnlyInTestProd","1");
    	}
    	if (getOnlyUsedRuas) {
	    	params.put("onlyUsedRuas","1");
    	}
    	List mappings = _dao.retrieveList("getUserVariableNamesMapping",params);
    	return mappings;
    }
    
    public String getPerishableVariableArrayDeclarations(LinkedHashMap deployableVariables, boolean useBusinessName, Integer buildId, String tenantMultiOrgNodeKey) throws ServiceException {
    	if (log.isDebugEnabled()) {
    		log.info("Enter getPerishableVariableArrayDeclarations: deployableVariables=" +  StringUtils.toString(deployableVariables) + " useBusinessName=" + useBusinessName + " buildId=" + buildId);
    	}
    	SasBuffer sb = new SasBuffer();
    	// Each call walks the same map independently; blocks are joined with CRLF in the order V,
    	// I, B.
    	sb.append(getPerishableArrayDeclaration(deployableVariables,'V', useBusinessName, buildId, tenantMultiOrgNodeKey)).append("\r\n");
    	sb.append(getPerishableArrayDeclaration(deployableVariables,'I', useBusinessName, buildId, tenantMultiOrgNodeKey)).append("\r\n");
    	sb.append(getPerishableArrayDeclaration(deployableVariables,'B', useBusinessName, buildId, tenantMultiOrgNodeKey));
        return sb.toString();
    }


    /**
    * Generate the array declarations
    * @param deployableVariables        LinkedHashMap
    * @return String
    * @throws ServiceException
    */
   private String getPerishableArrayDeclaration(LinkedHashMap deployableVariables, char arrayTypeCode, boolean useBusinessName, Integer buildId, String tenantMultiOrgNodeKey) throws ServiceException {	
	
    	if (log.isDebugEnabled()) {
    		log.info("Enter getPerishableArrayDeclaration: deployableVariables=" +  deployableVariables + " arrayTypeCode=" + arrayTypeCode);
    	}
	   String elementListOpener = "(";
	   String elementListCloser = ")";
	   String prevArrayStem = ""; // the previously processed array stem
	   String morg = tenantMultiOrgNodeKey;
	   final int maxCharactersPerSasLine = 70;

       // pick arrayType (BuildNums for build numbers)
       String arrayType = arrayTypeCode == 'I' ? "Initials" : ((arrayTypeCode == 'V') ? "Variables" : "BuildNums");
       
       // segmentList collects the "%let OSE_PERISHABLE_VAR_ARRAY_STEMS" statements
       SasBuffer stringDeclares = new SasBuffer().appendLineEnd("");
       // Collects the stem list macro statements, which are filled only in the V pass.
       SasBuffer segmentList = new SasBuffer().appendLineEnd(" ");
       // oneArray contains the lines for one array and will be flushed into the allArrays buffer
       // when it is complete
       SasBuffer oneArray = new SasBuffer().appendLineEnd(" ");
       StringBuffer allArrays = new StringBuffer();
       int arraySize = 0;
       int lineWidth = 0;
       // Replaces the !!! placeholder of a character initial-value array when the array is
       // flushed.
       int maxInitialValueLength = 1; /* longest field length in the current array */

       // loop through deployable variables
       for (Iterator iter = deployableVariables.keySet().iterator(); iter.hasNext();) {

    	   // Every value must be a SystemVariable, and those in segments starting with V must also
    	   // be UserVariables.
    	   SystemVariable var = (SystemVariable)deployableVariables.get(iter.next());
    	   
           // only process variables of segments whose acronym starts with V
           if (!var.getSegmentAcronym().startsWith("V")) {
               continue;
           }
           UserVariable userVar = (UserVariable)var;
           
           int uservarBuildNum = userVar.getBuildId();
           // A build id of Integer.MAX_VALUE is replaced by the buildId argument; a null argument
           // would then fail on unboxing.
           if (uservarBuildNum == Integer.MAX_VALUE) {
           	uservarBuildNum = buildId;
           }
           

		   boolean isNumeric = userVar.isNumeric();
           String sasVariableType = isNumeric ? "N" : "C";
           String uservarInitialValue = userVar.getInitialValue();

           // determine the element and its string length (field length if character, 0 if numeric)
           // arrayStem groups the array elements
           String arrayStem = userVar.getSegmentAcronym() + "_" + sasVariableType + "_" + morg +"_";
           int arrayElementStringLength = 0;
           String arrayElement; /* the individual element */
           switch (arrayTypeCode) {
               case 'V':
               	arrayElement = useBusinessName ? userVar.getFieldBusinessName() : userVar.getFieldName();
                   arrayElementStringLength = isNumeric ? 0 : userVar.getFieldLength();
                   // The opener is read only when the array header is written, so the header takes
                   // the opener of the array's first element.
                   elementListOpener = isNumeric ? "" : "$";
                   
                   elementListCloser = "";
                   break;
               case 'I':
           		if (!isNumeric) {
           			arrayElement = uservarInitialValue == null ? "" : uservarInitialValue.trim();
           			arrayElement = APOSTROPHE_PATTERN.matcher(arrayElement).replaceAll("''"); // handle apostrophes
           			// 70 minus a 3-character indent minus 24 gives chunks of 43 characters.
           			int chunkSize = maxCharactersPerSasLine - "   ".length() /* indent */ - 24;
           			if (log.isDebugEnabled()) {
           				log.info("chunkSize=" + chunkSize + " " + maxInitialValueLength + " " + userVar);
           			}
           			// Example: O'Neil becomes 'O''Neil' on one line, since the doubled value is
           			// shorter than 43 characters.
           			if (arrayElement.length() < chunkSize) { // small enough to handle in a single line
           				arrayElement = "'" + arrayElement + "'";
           			} else {
           				// escape the characters that need the percent sign escape character
           				arrayElement = arrayElement.replaceAll("%","%%").replaceAll("'","%'").replaceAll("\\)","%)").replaceAll("\\(","%(");
           				StringBuffer assignMacroVars = new StringBuffer();
           				StringBuffer catValues       = new StringBuffer();
           				int c=0;
           				// If a 43-character chunk ends in a lone %, it is cut to 42 and i steps
           				// back one, so the next chunk starts at that % and keeps it with the
           				// character it escapes.
           				for (int i=0; i<arrayElement.length(); i+=chunkSize) {
           					String chunk = arrayElement.substring(i, Math.min(arrayElement.length(), i + chunkSize));
           					// avoid splitting a % escape from the character it escapes
           					if (chunk.endsWith("%") && !chunk.endsWith("%%")) {
           						chunk = chunk.substring(0, chunkSize-1);
           						i--;
           					}
           					// the %nrstr macro function masks the special characters of each chunk
           					assignMacroVars.append("%let s").append(c).append("=%nrstr(").append(chunk).append(");\n").append("   ");
           					// The chunks are referenced in order as &s0&s1..., matching the %let
           					// statements built alongside.
           					catValues.append("&s" + c);
           					++c;
           				}
           				// rejoin the chunks between quotes
           				arrayElement = assignMacroVars + "%unquote(%nrstr(%')" + catValues + "%nrstr(%'))";
           			}
           			// The !!! placeholder is filled with the longest field length of the array
           			// when it is flushed.
           			elementListOpener = "$!!! (";
           			break;
           			
           		} else {           			
           		    // A null or blank numeric initial value becomes ".", which SAS reads as a
           		    // missing numeric value.
           		    arrayElement = uservarInitialValue == null || uservarInitialValue.trim().equals("")? "." : uservarInitialValue.trim();
           		    elementListOpener = "(";
           		    break;
           		}
               case 'B':
                   arrayElement = Integer.toString(uservarBuildNum);
                   break;
               default:
                   // Reached only when some variable passes the segment filter, so an unknown code
                   // with no such variable returns without error.
                   throw new ServiceException("Unrecognized array type: " + arrayTypeCode);
           }

           // start a new array when the array stem changes
           if (!arrayStem.equals(prevArrayStem)) 
           {
               // The first array has nothing before it to close and flush.
               if (!prevArrayStem.equals(""))
               {
                   oneArray.appendSasStmt(elementListCloser);
                   /* completed a full array so collect it */
                   if (arraySize > 0) {
                	   // fill in the array size and the element length
                	   allArrays.append(oneArray.toString().replaceFirst("###",Integer.toString(arraySize)).replaceFirst("!!!",Integer.toString(maxInitialValueLength)));     

                   }
              }
               // begin building new array
               arraySize = 0;
               maxInitialValueLength = 1;
               oneArray = new SasBuffer();
               if (arrayTypeCode == 'V') { /* only for the variables array */
	               // Each new stem is appended to the OSE_PERISHABLE_VAR_ARRAY_STEMS macro
	               // variable, only during the V pass.
	               segmentList.appendLineEnd("%let OSE_PERISHABLE_VAR_ARRAY_STEMS =").append("     &OSE_PERISHABLE_VAR_ARRAY_STEMS ").appendSasStmt(arrayStem);
               }		               
               // The element count is unknown until the array is complete, so ### stands in for it
               // here.
               oneArray.appendLineEnd("array " + arrayStem + arrayType + "{###} " + elementListOpener);
               oneArray.append("   ");
               lineWidth = "   ".length();
            }

            // The extra 1 accounts for the space written after each element.
            int newLineWidth = arrayElement.length() + 1;
           // Only character elements in the V pass have a non-zero length, so length statements
           // appear only for business-name character variables.
           if (arrayElementStringLength > 0 && useBusinessName) {
        	   stringDeclares.appendSasStmt("length " + arrayElement + " $" + arrayElementStringLength);
           }
           lineWidth += newLineWidth;
           // Example with 20-character elements: width runs 3, 24, 45, 66, then 87 exceeds 70, so
           // the element starts a new indented line and width resets to 24.
           if (lineWidth > maxCharactersPerSasLine) { // too long, so put into another newline
               oneArray.appendLineEnd(""); 
               oneArray.append("   ");
               lineWidth = "   ".length() + newLineWidth;
           }
           oneArray.append(arrayElement + " ");
           
           // The recorded length is the field length, not the element text length, and never drops
           // below 1.
           maxInitialValueLength = Math.max(userVar.getFieldLength(), maxInitialValueLength);
           
           // increment array size
           arraySize++;

           prevArrayStem = arrayStem;
       }

       // complete the last one
       oneArray.appendSasStmt(elementListCloser);
       // With no qualifying variables the closer goes into a buffer that is discarded, and only
       // the leading line breaks are returned.
       if (arraySize > 0) {
           allArrays.append(oneArray.toString().replaceFirst("###",Integer.toString(arraySize)).replaceFirst("!!!",Integer.toString(maxInitialValueLength)));
       }

       // assemble final array
       return segmentList.append(stringDeclares.append(allArrays.toString()).toString()).toString();
   }

}
