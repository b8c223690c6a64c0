package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.Segment;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentKeys;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service implementation for server-side logic required to manage user access to the
 * credit card fraud rules data, including the predefined queries executed through the DAO layer.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService
{
	private RuleRepositoryService _ruleRepositoryService;
	private Integer maxHighlightExpressionLength;

    private Boolean allowSmhAsSegmentKey = null;

    private final Log log = LogFactory.getLog(this.getClass().getName());

    private static final DateFormat DATE_TIME = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    /**
     * Wildcard ID used when no specific business unit or multi-org applies.
     */
    private static final Integer WILDCARD_VALUE = -9999999;

    public static String CVS_BUILD_INFO = null;

    /**
     * Returns a list of variables for the definer, activity and segment values specified using the desired depth of information.
     * @param definer valid values are "user" or "system").
     * @param activity valid values are "all" or "used", where "used" means "variables referenced by rules or ever deployed".
     * @param segment the segment retrieve variables from (or "all" for variables from all segments).
     * @param multiOrgId the multi-org ID to get variables for.
     * @param depth desired depth of information to return (valid values are "full", "list").
     * @param businessUnit the business unit to get user variables for (or null for the wildcard business unit).
     * @return List list of Variables.
     */
    public List getVariables(String definer, String activity, String segment, Integer multiOrgId, String depth, BusinessUnitItem businessUnit) throws ServiceException
    {
        if (log.isDebugEnabled())
        {
            log.info("getVariables: definer=" + definer + " activity=" + activity + " segment=" + segment+ " multiOrgId=" + multiOrgId+ " depth=" + depth+ " businessUnit=" + businessUnit);
        }

        Map params = new HashMap();
        List variables = null;
        params.put("segmentMultiOrgId", multiOrgId);
        //Hide the key fields variables from rules writers
        if ("all".equals(segment) && "user".equals(definer))
        {
            params.put("excludeSegment", "RUA");
        }

        if (!"all".equals(segment))
        {
            params.put("segment_acronym", segment.toUpperCase());
        }

        if ("used".equals(activity))
        {
            params.put("ruleReferencedOrEverDeployed", "1");
        }

        long startTime = new Date().getTime();

        if ("user".equals(definer))
        {
            if ("RUA".equals(segment))
            {
                params.put("businessUnitId", WILDCARD_VALUE);
                params.put("segmentMultiOrgId", WILDCARD_VALUE);
            }
            else if (businessUnit != null)
            {
                params.put("businessUnitId", businessUnit.getBuId());
            }
            else
            {
                params.put("businessUnitId", WILDCARD_VALUE);
            }

            variables = _dao.retrieveList("getPerishableVariable", params);
        }
        else if ("system".equals(definer))
        {
            variables = _dao.retrieveList("getSystemVariable", params);
        }
        else
        {
            throw new ServiceException("Unrecognized definer=" + definer+ " activity=" + activity+ " segment=" + segment+ " depth=" + depth);
        }
        if (depth.equals("full"))
        {
            attachComponentsToVariables(variables);
        }
        if (log.isDebugEnabled())
        {
            log.info("Request for " + definer+ " activity=" + activity+ " segment=" + segment+ " depth=" + depth+ " returned " + variables.size() + " rows and took " + (new Date().getTime() - startTime) + " milliseconds");
        }
        return variables;
    }

    /**
     * Retrieve current last setters for each variable used by the rule when using the workflow component look-thru.
     * @param rule the rule whose used variables are looked up.
     * @return the other rules that set variables required by this rule, one entry per base rule ID.
     */
    public Collection<RuleItemListEntry> getWeakDependenciesForRule(RuleItem rule) throws ServiceException
    {
        Map params = new HashMap();
        params.put("variableIds", new ArrayList(rule.getUsedVariableIds()));
        params.put("workflowOrder", rule.getWorkflow().getLookThruOrder());
        List<RuleItemListEntry> allSetters = _dao.retrieveList("getVariableSetters", params);

        Map<Integer, RuleItemListEntry> setters = new LinkedHashMap<Integer, RuleItemListEntry>();
        for (RuleItemListEntry nextSetter : allSetters)
        {
            //We don't want to report the rule itself as a weak dependency
            if ((rule.getBaseRuleId() != null) && (rule.getBaseRuleId().intValue() == nextSetter.getBaseRuleId().intValue()))
            {
                continue;
            }

            //Only one entry for each base rule ID; keywords of further entries of the same version are appended to it
            RuleItemListEntry existingSetter = setters.get(nextSetter.getBaseRuleId());

            if (existingSetter == null)
            {
                setters.put(nextSetter.getBaseRuleId(), nextSetter);
            }
            else if ((existingSetter.getVersion()) == nextSetter.getVersion())
            {
                existingSetter.setKeywords(existingSetter.getKeywords().trim() + ", " + nextSetter.getKeywords().trim());
            }
        }
        if (log.isDebugEnabled())
        {
            log.info("Weak dependencies for " + params+ ": " + StringUtils.toString(allSetters, "\r\n"));
        }
        return setters.values();
    }

    /**
     * Attach all components available for the segment of the variable.
     * @param variable the system variable needing its components attached.
     *@throws ServiceException if problems occur querying or creating the components.
     */
    private void attachComponentsToVariable(ListableVariable variable) throws ServiceException
    {
        if (variable != null)
        {
            List<ListableVariable> list = new ArrayList<ListableVariable>();
            list.add(variable);

            attachComponentsToVariables(list);
        }
    }
    
    /**
     * Attach all components available for the segments of the variables.
     * @param variables the system variables needing its components attached.
     *@throws ServiceException if problems occur querying or creating the components.
     */
    private void attachComponentsToVariables(List variables) throws ServiceException
    {
        _authorizationManager.getWorkingBusinessUnitItem();

        //get all the components for each segment id
        Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps();

        Map<String, Set> compSegsMap = (Map<String, Set>) sasEditorSelectorMaps.get("compSegsMap");

        Map<String, List<Component>> segCompMap = new HashMap<String, List<Component>>();

        Iterator<Component> compIt = _ruleRepositoryService.getComponents().iterator();
        while (compIt.hasNext())
        {
            Component comp = compIt.next();

            //find the possible segments that this component may appear on
            Set<String> segments = compSegsMap.get(Long.toString(comp.getId()));

            if (segments != null)
            {
                Iterator<String> segIt = segments.iterator();
                while (segIt.hasNext())
                {
                    String segmentId = segIt.next();
                    List comps = segCompMap.get(segmentId);
                    if (comps == null)
                    {
                        segCompMap.put(segmentId, comps = new ArrayList<Component>());
                    }
                    //attach the component to the list of components for the segment
                    comps.add(comp);
                }
            }
        }

        for (Iterator it = variables.iterator(); it.hasNext() ;)
        {
            //use a sorted map (ordered by component type and value)
            Map<String, Component> compsMap = new TreeMap<String, Component>();

            SystemVariable var = (SystemVariable)it.next();

            if (var.getSegmentIdVersion().startsWith("1007"))
            {
                //assign Segment Key Segments
                List<Integer> segmentKeySegmentIds = ((UserVariable)var).getSegmentKeySegmentIds();

                //Get user selectable segments and their components
                for (Integer segmentKeySegmentId : segmentKeySegmentIds)
                {
                    List<Component> comps = segCompMap.get(segmentKeySegmentId.toString());
                    for (Component comp : comps != null ? comps : new ArrayList<Component>())
                    {
                        compsMap.put(comp.getComponentType() + "_" + comp.getComponentValue(), comp);
                    }
                }
            }
            else
            {
                //assign segment components
                List<Component> comps = segCompMap.get(Integer.toString(var.getSegmentId()));
                for (Component comp : comps != null ? comps : new ArrayList<Component>())
                {
                    compsMap.put(comp.getComponentType() + "_" + comp.getComponentValue(), comp);
                }
            }
            
            if (log.isDebugEnabled())
            {
                log.info(var.getFieldName() + " components: " + compsMap.values());
            }
            var.setComponents(new ArrayList<Component>(compsMap.values()));
        }
    }

    /**
     * Given the three-character segment acronym specified, create a Segment object.
     * @param acronym segment acronym string (must be 3 characters long; it is uppercased before lookup).
     * @return Segment domain object representing the user segment, or null for an invalid acronym.
     */
    public Segment getSegmentFromAcronym(String acronym)
    {
        Map params = new HashMap();

        if ((acronym != null) && (acronym.length() == 3))
        {
            params.put("segment_acronym", acronym.toUpperCase().substring(0, 3));
            return (Segment)_dao.retrieve("getSegmentsFromAcronym", params);
        }
        else
        {
            return null;
        }
    }

    /**
     * Return a list of user variables for the segment ID specified, arranged in their key sort order.
     * @param segmentId ID of the user segment to retrieve key variables for.
     * @return List of user variables for the segment ID specified, arranged in their key sort order.
     */
    public List<SystemVariable> getSegmentKeyVariables(Integer segmentId)
    {
        Map params = new HashMap();
        params.put("userVariableSegmentId", segmentId);
        

        List<SystemVariable> keyVariables = _dao.retrieveList("getKeyVariables", params);
        

        if (log.isDebugEnabled())
        {
            log.info("keyVariables: " + keyVariables);
        }
        return keyVariables;
    }

    /**
     * Return a list of variables using field Ids and arranged in their key sort order.
     * @param fieldIds IDs of the fields to retrieve key variables for.
     * @return List of variables for the field IDs specified, arranged in their key sort order.
     */
    public List<SystemVariable> getSegmentKeyVariables(List<Integer> fieldIds)
    {
        Map params = new HashMap();
        params.put("segmentKeySortOrder", SegmentKeys.getFieldsWithSortOrder(fieldIds));
        List<SystemVariable> keyVariables = _dao.retrieveList("getKeyVariables", params);
        
        if (log.isDebugEnabled())
        {
            log.info("keyVariables: " + keyVariables);
        }
        return keyVariables;
    }

    /**
     * Attempts to retrieve the variable identified by the fieldId and definer, together with its rules and components.
     * @param segmentFieldId identifies the ID of the variable in a particular segment version.
     * @param definer indicates which component is responsible for persisting the variable values "user" or "system".
     * @param businessUnit the business unit to look the variable up for (or null for the wildcard business unit).
     * @return Variable system or user variable sub-class as identified by the definer argument.
     * @throws OptimisticLockException if the variable is not found.
     */
    public ListableVariable getVariable(String segmentFieldId, String definer, BusinessUnitItem businessUnit) throws OptimisticLockException, ServiceException
    {
        if (log.isDebugEnabled())
        {
            log.info("entering getVariable: " + segmentFieldId + "," + definer);
        }
        Map params = new HashMap();
        params.put("segmentFieldId", segmentFieldId);
        params.put("full_depth", "1");
        params.put("needKeyField", "1");
        if (businessUnit != null)
        {
            params.put("businessUnitId", businessUnit.getBuId());
        }
        else
        {
            params.put("businessUnitId", WILDCARD_VALUE);
        }
        params.put("segmentMultiOrgId", WILDCARD_VALUE);

        ListableVariable variable;

        if (definer.equals("system"))
        {
            variable = (ListableVariable)_dao.retrieve("getSystemVariable", params);
        }
        else
        {
            //definer = user
            variable = (ListableVariable)_dao.retrieve("getPerishableVariable", params);
        }
        if(variable==null){
        	throw new OptimisticLockException();
        }
        params.put("segmentFieldId", new Integer(variable.getSegmentFieldId()));

        List rules = _dao.retrieveList("getVariableRules", params);
        variable.setRules(rules);
        attachComponentsToVariable(variable);
        if (log.isDebugEnabled())
        {
            log.info("Variable: " + variable);
        }
        return variable;
    }

    private Integer getZeroForNull(Object count)
	{
		if(count==null){
			return new Integer(0);
		}else{
        	return (Integer)count;
		}
	}
	
	/**
	 * Convert the given string into a string that will be safe to use with any
	 * OS in a directory name. This is done by replacing anything that is not
	 * an underscore or an alphanumeric character with the letter 'x' and
	 * appending an underscore and the uppercase hex value of the original
	 * string encoded as UTF-8.
	 *    
	 * @param str the string to convert.
	 * @return the converted string.
	 */
	public String getSafeDirectoryName(String str) {
	  
		try {
	        // Replace anything except underscores and alphanumeric chars with 'x':
	        String safeName = str.trim().replaceAll("[^_a-zA-Z0-9]", "x") +
	                          "_" + StringUtils.toHex(str.getBytes("UTF-8")).replaceAll(" ", "").toUpperCase();
	        
	        return safeName;
	        
	    } catch (UnsupportedEncodingException ex) {
	    	throw new RuntimeException("Exception making a string safe as a directory name: " + ex.getMessage(), ex);
	    }
  	}

	/**
	 * Get a readable version of the CVS Build info from the manifest with $RCSfile$ and $Revision$ and $Date$.
	 * 
	 * @return the CVS build info as a String
	 */
	public synchronized String getCvsBuildVersion() {
		
		if (CVS_BUILD_INFO == null) {

			Package pkg = CodeGenerator.class.getPackage();

			if (pkg != null) {
				CVS_BUILD_INFO = pkg.getImplementationVersion();
			}

			if (CVS_BUILD_INFO == null) {

				CVS_BUILD_INFO = "$RCSfile: RulesServiceImpl.java,v $$Revision: 1.1.2.11.2.74.2.23.2.34.4.37.2.40.2.17 $$Date: 2015/06/04 19:33:49 $"
						.replaceAll("\\$.+: ", "");
			}

			log.info("CVS build info: " + CVS_BUILD_INFO);
		}

		return CVS_BUILD_INFO;
	}
	
    /**
     * This method gets a String which potentially has non-latin 1 chars and replaces them (and anything else not on the mainframe) with the replacement string
     */
	public String getI18nSafeString(String string, String replacement) throws ServiceException
	{
		String mainframeSafeString = getSafeString(string, replacement, true);
		//Do it a second time for the local charset, this time using the appropriate charset for the midtier
		String completelySafeString = getSafeString(mainframeSafeString, replacement, false);
		return completelySafeString;
	}
	
    /**
     * This method replaces the chars of a String that do not survive a round trip through the mainframe
     * or midtier charset with the replacement string
     */
	private String getSafeString(String string, String replacement, boolean forMainframe) throws ServiceException
	{
		StringBuffer buf = new StringBuffer();
		try
		{
			String charsetName = forMainframe ? getProperty("mainframe_encoding_charset_name_for_java") : getProperty("midtier_encoding_charset_name_for_java");
	        String safeString = new String(string.getBytes(charsetName), charsetName);
	        for (int i=0;i < safeString.length();i++)
	        {
	        	if (safeString.charAt(i) == string.charAt(i))
	        	{
		        	buf.append(safeString.charAt(i));
	        	}
	        	else
	        	{
		        	buf.append(replacement);
	        	}
	        }			
		} catch (Exception e)
		{
			//Any failure returns what has been built so far
		}
		return buf.toString();
	}

    /**
     * Return the number of rows in the server stats file of a Monitor Recording.
     * @param directory
     * @param serverStatsFileName
     */
    public int getMonitorRecordingSize(String directory, String serverStatsFileName) throws ServiceException
    {
        CsvReader serverStatsReader = new CsvReader(directory + serverStatsFileName);

        return serverStatsReader.countRows();
    }

        /**
         * Return the performance data from an Monitor Recording.
         * @param directory
         * @param firstrow
         * @param rowcount
         * @param writeFile - is false return a list of maps
         * 					  is true return a list where [0] is the path to the written file [1] is the number of rows.
         */
        public List getMonitorRecording(String directory, String serverStatsFileName, String processorStatsFileName,
		String barNamesStr, String counterNamesStr, String rateNamesStr, int firstrow, int rowcount, boolean writeFile) throws ServiceException
        {
        	if (log.isDebugEnabled()) log.info("Entering getMonitorRecording: directory=" + directory
        			+ " serverStatsFileName=" + serverStatsFileName+ "\n\tprocessorStatsFileName=" + processorStatsFileName
        			+ "\n\tbarNames=" + barNamesStr+ "\n\tcounterNames=" + counterNamesStr+ "\n\trateNames=" + rateNamesStr
        			+ " firstrow=" + firstrow+ " rowcount=" + rowcount);
        	long startTime = System.currentTimeMillis();
        	
        	String[] barNames = barNamesStr.split(" ");
          String[] counterNames = counterNamesStr.split(" ");
          String[] rateNames = rateNamesStr.split(" ");
        	
        	String pathName = null;
	        FileWriter writer = null;
			
          // Read server stats
	        CsvReader serverStatsReader = new CsvReader(directory + serverStatsFileName);
	        
	        List serverStatsList = serverStatsReader.readRows(firstrow, rowcount);
	
	        if (log.isDebugEnabled()) log.info("Read " + serverStatsList.size() + " lines from server stats file " + directory + serverStatsFileName);
	        
	        Date prevTod = null;        
	        String todStr = null;
	        Map prevProcStatsMap = null;  
	        Map procStatsMap = null;
	        Long totalProcCount = null;
	        Long prevTotalProcCount = null;
	        
	        // Read processor stats
	        CsvReader processorStatsReader = new CsvReader(directory + processorStatsFileName);
	        
	        int lastRow = serverStatsList.size() - 1;
	        
	        for (int r = 0; r < lastRow + 1; r++) {

            Map servStatsMap = (Map)serverStatsList.get(r);
            todStr = (String) servStatsMap.get("tod");
        		
        		// Parse the date:
            Date tod = null;
            
        		try {
                synchronized (DATE_TIME) {
                    tod = DATE_TIME.parse(todStr.indexOf(".") < 0 ? todStr + ".000" : todStr);
                }
            } catch (Throwable th) {
            	String msg = "Unable to parse TOD from " + directory + serverStatsFileName + " row " + r + ": " + servStatsMap.get("tod");
            	log.error(msg);
            	th.printStackTrace();
                throw new ServiceException(msg, th);
            }
        		
            servStatsMap.put("tod", tod);
            
            // Find the corresponding processor stats line by TOD
        		procStatsMap = processorStatsReader.getValuesByKey("tod", todStr, "PROCESSOR_NAME");
    
            if (r > 0 && procStatsMap.size() > 0) {
            		totalProcCount = getProcessorSum("procCount", procStatsMap);
            		if(totalProcCount == null || totalProcCount.longValue() == 0) {
            		    totalProcCount = prevTotalProcCount;
            		}
            		
                servStatsMap.put("totalTranCount", totalProcCount);
                servStatsMap.put("intervalElapsedMillisec", prevTod == null ? null : new Long(tod.getTime() - prevTod.getTime()));
                                
                servStatsMap.put("readCount", getProcessorIncrement("readCount", procStatsMap, prevProcStatsMap));
                servStatsMap.put("procCount", getProcessorIncrement("procCount", procStatsMap, prevProcStatsMap));
                
                for (int i=0; i < barNames.length; i++) {
                    servStatsMap.put(barNames[i], getProcessorIncrement(barNames[i], procStatsMap, prevProcStatsMap));
                }	
                
                for (int i=0; i < counterNames.length; i++) {
                    servStatsMap.put(counterNames[i], getProcessorIncrement(counterNames[i], procStatsMap, prevProcStatsMap));
                }	
                
                for (int i=0; i < rateNames.length; i++) {
                    servStatsMap.put(rateNames[i], getProcessorIncrement(rateNames[i], procStatsMap, prevProcStatsMap));
                }	
            
	            if (writeFile) {
	                String fileName = "activity" + serverStatsFileName.substring(4);
	                // write the server stats row to the activity CSV file and free the row
	                pathName = directory + fileName;
	                writer = addToCsv(directory, fileName, servStatsMap, new String[] {"tod"}, r == 1, writer, 
                    r < lastRow);
	                serverStatsList.set(r, "");
	            } 
	            if (r == 1 && log.isDebugEnabled()) {
                    log.info(r + " " + tod + ": " + servStatsMap.size() + " stats per row: " + servStatsMap.keySet());
	            }
            }   
            prevTod = tod;
            if (totalProcCount != null && totalProcCount.longValue() != 0) {
                prevTotalProcCount = totalProcCount;
            }
            prevProcStatsMap = procStatsMap;        
        }                
        
        processorStatsReader.close();

        if (writeFile) {
            List exportInfo = new ArrayList();
            exportInfo.add(pathName);
            exportInfo.add(new Integer(serverStatsList.size()));
        		
            log.info("Created file " + pathName+ " with " + serverStatsList.size() + " rows");
            
            if (log.isDebugEnabled()) {
    			    log.info("Exported " + serverStatsList.size() + " lines in " 
    			        + (System.currentTimeMillis() - startTime) + " msec from server stats file " + directory + serverStatsFileName 
    			        + " to " 	+ pathName);
            }
    		
            return exportInfo;
        } else {
            if (firstrow > 1 && serverStatsList.size() > 0) {   
                // Throw away the first line, which has no processor increments computed for it
                serverStatsList.remove(0);
            }
            if (log.isDebugEnabled()) {
    		         log.info("Processed " + serverStatsList.size() + " lines in " 
    		             + (System.currentTimeMillis() - startTime) + " msec from server stats file " + directory + serverStatsFileName);
            }
    		         return serverStatsList;
        }
	}
        
	/**
	 * Gets the maximum VNN data field length.
	 * @return the maximum VNN data field length as an integer.
	 */
	public Integer getVnnMaxDataLength() throws ServiceException
    {
		return getMaxUserSegmentLength();
	}

    /**
     * Return an array of file names sorted by natural order that match a specified filter
     */
    public String[] getDirList(String dir, String prefix, String suffix)
    {
        String[] files = new File(dir).list(new OnlyMatching(prefix, suffix));

        if (files == null)
        {
            files = new String[0];
        }
        else
        {
            Arrays.sort(files);
        }

        return files;
    }

    class OnlyMatching implements FilenameFilter {
        String prefix;
        String suffix;

        OnlyMatching(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }

        public boolean accept(File dir, String filename)
        {
    	    return (filename.startsWith(prefix) && filename.endsWith(suffix));
    	}
    }

    private Long getProcessorSum(String statName, Map procStatsMap) {
		long total = -1; // offset first increment by one;
        for (Iterator it=procStatsMap.keySet().iterator();it.hasNext();) {
            String processorName = (String)it.next();
            Map map = (Map)procStatsMap.get(processorName);
            total += Long.parseLong((String)map.get(statName));
        }
        return total == -1 ? null : new Long(total + 1);
    }
    
    public static String getMethodName() {
         Exception exception = new Exception();
         String callerMethodName = 
         exception.getStackTrace()[1].getMethodName();
         return callerMethodName;
    }
   
    private Long getProcessorIncrement(String statName, Map procStatsMap, Map prevProcStatsMap) {
        
		long total = 0;
        for (Iterator it=procStatsMap.keySet().iterator();it.hasNext();) {
            String processorName = (String)it.next();
            Map map = (Map)procStatsMap.get(processorName);
            Map prevMap = (Map)prevProcStatsMap.get(processorName);
        
            if(prevMap != null && map != null){
                String stat = (String)map.get(statName);
                String prevStat = (String)prevMap.get(statName);
                long diff = (stat == null || prevStat == null) ? 0 : Long.parseLong((String)map.get(statName)) - Long.parseLong((String)prevMap.get(statName));
                if (diff > 0) total += diff;
            }
        }
        return new Long(total);
    }

    /**
     * This method returns the maximum number of characters allowed in the WHERE clause of a highlight expression.
     * @return the maximum number of characters allowed in the WHERE clause of a highlight expression.
     */
    public Integer getMaxHighlightLinkExpressionLength() throws ServiceException {

		if(maxHighlightExpressionLength == null) {
			maxHighlightExpressionLength = new Integer((int)getNumericProperty("max_highlight_expression_length", 4000));
		}
		return maxHighlightExpressionLength;
	}

    /**
     * This method returns the result of testing a WHERE clause against the reporting and investigation warehouse
     * transaction tables. This can be used to validate that the highlight expression is valid (or to report the
     * database error message).
     * @param templateText the text of the highlight expression WHERE clause to be tested.
     * @param transactionAcronym the acronym of the current user segment to be substituted into the template WHERE clause.
     * @return result of testing a WHERE clause against the transaction table, or null to indicate success.
     */
    public String getHighlightWhereClauseVerdict(String templateText, String transactionAcronym) throws ServiceException {

        String verdict = null;
        
        // Get the name of the entity key field:
        AlertType alertTypeInfo = (AlertType)getAlertTypeInfo(null).get(getHighlightAlertTypeCode());
        String highlightEntityKeyField = alertTypeInfo.getMessageKey();

        // Get the table name for the Segment to be edited:
        Map<String, Object> transaction = getTransactionDefinitionForAcronym(transactionAcronym);
        String transactionsTable = (String)transaction.get("RH_TABLE_NAME");
        
        // Build the test SQL
        Map params = new HashMap();
        params.put("entityKeyField", highlightEntityKeyField);
        params.put("transactionsTable", transactionsTable);
        params.put("whereClause", templateText);
        
        // Execute the test query and see if it works...
        try {
            _reportHistoryWarehouseDAO.retrieveList("testHighlightWhereClause", params);
        }
        catch (Exception ex) {
            Throwable cause = ex;
            Throwable lastCause;
            do {
                lastCause = cause;
                cause = cause.getCause();
            }
            while (cause != null);

            verdict = lastCause.getMessage();
            
            if (StringUtil.isEmptyIgnoreSpace(verdict)) {
                //Don't return an empty verdict when something went wrong
                verdict = "" + ex;
            }
            
            if (log.isDebugEnabled()) { log.info("Test WHERE: " + verdict + " params=" + params + "\n" + ex.getMessage()); }
        }
        
        return verdict;
    }

    private boolean allowSmhAsSegmentKey() throws ServiceException {
        if (log.isDebugEnabled())
        {
            log.info("Enter allowSmhAsSegmentKey=" + allowSmhAsSegmentKey);
        }

        if (allowSmhAsSegmentKey == null)
        {
            allowSmhAsSegmentKey = getBooleanProperty("allow_smh_as_segment_key");
        }

        if (log.isDebugEnabled())
        {
            log.info("Exit  allowSmhAsSegmentKey=" + allowSmhAsSegmentKey);
        }
        
        return allowSmhAsSegmentKey;
    }

    /**
     * This method sets the request attributes "noLandlordEstimation" and "estimationBusinessUnitName", flagging a
     * business unit whose root multi-org node key is shorter than the tenant length. These values can be used to
     * display a warning that the estimate will not be reliable.
     * @param req the request to set the attributes on
     * @param businessUnit the business unit to check
     */
    public void getValuesToPreventLandlordEstimation(HttpServletRequest req, BusinessUnitItem businessUnit)
    {
        if (businessUnit.getRootMultiOrgNodeKey().trim().length() < getTenantLength())
        {
            req.setAttribute("noLandlordEstimation", Boolean.TRUE);
            req.setAttribute("estimationBusinessUnitName", StringUtils.getJavascriptSafeString(businessUnit.getBuName()));
        }
        else
        {
            req.setAttribute("noLandlordEstimation", Boolean.FALSE);
            req.setAttribute("estimationBusinessUnitName", " ");
        }
    }

	public List getCallResults() throws ServiceException {
		
		List callResults = _dao.retrieveList("getCallResults", new HashMap());

    	return  callResults;
	}
	
	public String runOperatingSystemCommand(String command, int waitMillis) throws ServiceException, OperatingSystemCommandFailedException {
		return runOperatingSystemCommand(command, waitMillis, null);
	}

}
