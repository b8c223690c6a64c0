package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService
{

    private final Log log = LogFactory.getLog(getClass().getName());

    public static String HIGHLIGHT_TABLE_TYPE = "highruleview";
    public static String NOTE_TABLE_TYPE = "notetranview";
    public static String LINK_TABLE_TYPE = "highlinkview";

    @Override
    public String getWhereExpressionForEstimationDrillToDetail(String rix,
            String fraudTypeCode,
            String fireTypeName,
            String column, Integer estimateId,
            String userName,
            String tableType,
            String alertTypeCode)
        throws ServiceException
    {
        if (log.isDebugEnabled()) log.info("enter getWhereExpressionForEstimationDrillToDetail: rix="+rix+" fraudTypeCode="+fraudTypeCode+" fireTypeName="+fireTypeName+" column="+column+" estimateId="+estimateId+" userName="+userName+" tableType="+tableType+" alertTypeCode="+alertTypeCode);
        StringBuffer sb = new StringBuffer("(");
        if (HIGHLIGHT_TABLE_TYPE.equals(tableType) || NOTE_TABLE_TYPE.equals(tableType) || LINK_TABLE_TYPE.equals(tableType))
        {
            // do nothing for now
        }
        else
        {

            if (StringUtil.isEmptyIgnoreSpace(fireTypeName))
            {
                sb.append("EST_Interesting_Rule_Fired" +" or " +
                          "EST_Interesting_Rule_Marked");
            }
            else
            {
                column = column.toLowerCase();
                Map<String,AlertType> alertTypes = getAlertTypeInfo(null);
                if (fireTypeName.startsWith("Q") && StringUtil.isEmptyIgnoreSpace(alertTypeCode) && (".".equals(rix) || StringUtil.isEmptyIgnoreSpace(rix)))
                {
                    String sep = "(";
                    for (AlertType alertTypeInfo : alertTypes.values())
                    {
                        sb.append(sep+getWhereExpressionForEstimationDrillToDetail(rix,
                                                                           fraudTypeCode,
                                                                           fireTypeName,
                                                                           column, estimateId,userName, tableType, alertTypeInfo.getCode()));
                        sep = ") or (";
                    }
                    sb.append(")");
                }
                else if (fireTypeName.startsWith("Q") && (".".equals(rix) || StringUtil.isEmptyIgnoreSpace(rix)))
                {
                    AlertType alertTypeInfo = alertTypes.get(alertTypeCode);

                    if (alertTypeInfo.isHighlightable())
                    {
                        sb.append("EST_Interesting_Rule_Marked");
                        if (column.equals("quefired_fraud_count"))
                            sb.append(" and est_results_fraud_status='Fraud'");
                    }
                    else
                    {

                        rix = "EST_QueFired_"+alertTypeInfo.getCode()+"_Rix";
                        sb.append(rix+" gt 0 and ");
                        // include fraud type code when computing where
                        // expression for the rix column
                        sb.append(getWhereExpressionForEstimationDrillToDetail("max("+rix+",1)",
                                                                               fraudTypeCode,
                                                                               fireTypeName,
                                                                               column, estimateId,userName,
                                                                               tableType, alertTypeInfo.getCode()));
                    }
                }
                else if (fireTypeName.startsWith("A") && (".".equals(rix) || StringUtil.isEmptyIgnoreSpace(rix)))
                {
                    rix = column.contains("refer") ? "EST_Referred_Rix" : "EST_ARDFired_Rix";
                    sb.append(rix+" gt 0 and ");
                    // include fraud type code when computing where
                    // expression for the rix column
                    sb.append(getWhereExpressionForEstimationDrillToDetail("max("+rix+",1)",
                                                                           fraudTypeCode,
                                                                           fireTypeName,
                                                                           column, estimateId,userName,tableType, alertTypeCode));
                }
                else
                {
                    if (column.contains("fired_fraud_count"))
                    {
                        sb.append("est_results_fraud_status='Fraud' and "+
                                  "bitOpTest(EST_"+fireTypeName+"Fired_Bits,"+rix+")");
                    }
                    else if (column.contains("raw_fired_count"))
                    {
                        sb.append("bitOpTest(EST_"+fireTypeName+"Fired_Bits,"+rix+")");
                    }
                    else if (column.contains("raw_refer_count"))
                    {
                        sb.append("bitOpTest(EST_Referred_Bits,"+rix+")");
                    }
                    else if (column.contains("dam_fired_count"))
                    {
                        if (fireTypeName.startsWith("A"))
                        {
                            sb.append("bitOpTest(EST_ARDFired_Bits,"+rix+")") ;
                            sb.append(" and not (EST_Reason_Damp_Premature_Ind or EST_Reason_Damp_Ignore_Ind)");
                        }
                        else if(fireTypeName.startsWith("Q"))
                        {
                            sb.append("bitOpTest(EST_QUEFired_Bits,"+rix+")") ;
                            sb.append(" and not (EST_Reason_Damp_Premature_Ind or EST_Reason_Damp_Ignore_Ind or bitOpTest(EST_Reason_Damp_NoRecon_Bits,"+rix+"))");
                        }          
                        else
                        {
                            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedFireType.nameCriteria.fmt.txt",new String[]{fireTypeName,column,rix,fraudTypeCode,estimateId.toString()}));
                        }
                    }
                    else if (column.contains("dam_refer_count"))
                    {
                        sb.append("bitOpTest(EST_Referred_Bits,"+rix+")");
                        sb.append(" and not (EST_Reason_Damp_Premature_Ind or EST_Reason_Damp_Ignore_Ind)");
                    }
                    else
                    {
                        throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedColumn.nameCriteria.fmt.txt",new String[]{column,rix,fraudTypeCode,fireTypeName,estimateId.toString()}));
                    }
                    if (!StringUtil.isEmptyIgnoreSpace(fraudTypeCode))
                    {
                        // double single quotes so the code cannot end the string literal
                        sb.append(" and est_results_fraud_type_code='"+fraudTypeCode.replace("'", "''")+"'");
                    }
                }
            }
        }
        sb.append(")");
        if (log.isDebugEnabled()) log.info("exit getWhereExpressionForEstimationDrillToDetail: "+sb);
        return sb.toString();
    }

    @Override
    public Map<String, List<String>> getFieldValues(Long businessUnit) throws ServiceException
    {
        Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(businessUnit);
        Map<String, List<String>> fieldValues = new HashMap(
            (Map)sasEditorSelectorMaps.get("fieldCompsMap"));
        List<Map<String, String>> enumLovs = _dao.getAll("getFieldValues",
                                                         new HashMap<String, Object>(),
                                                         ITypeLiteral.MAP_SS.refClass());
        for (Iterator<Map<String, String>> it = enumLovs.iterator(); it.hasNext(); )
        {
            Map<String, String> row = it.next();
            String type = row.get("TYPE");
            String code = row.get("CODE");
            String desc = row.get("DESCR");

            List<String> values = fieldValues.get(type);
            if (values == null)
            {
                fieldValues.put(type, values = new ArrayList<String>());
            }

            values.add('"' + StringUtils.getJavascriptSafeString("'" + code + "' /* " +
                                                                 desc + " */").replaceAll(":",
                                                                                          ";") +
                       '"');
        }
        return fieldValues;
    }

    @Override
    public Map<String, String> getFieldValueTypes() throws ServiceException
    {
        Map<String, String> fieldTypes = new HashMap<String, String>();
    
        List dataPops  = _dao.getAll("getFieldValueTypes", new HashMap<String, Object>(),
                                        ITypeLiteral.MAP_SS.refClass());
        Iterator<Map<String, String>> it = dataPops.iterator();
        
        while (it.hasNext()) 
        {
            Map<String, String> row  = it.next(); 
            String fieldName = row.get("FIELD_NAME");
            String dataPop = row.get("DATA_POP_ATTR_VALUE");
            fieldTypes.put(fieldName, dataPop);
        }
        return fieldTypes;
    }

    @Override
    public Map getMetadataForBuild(MultiOrgNode tenantNode, List fieldNamesOfInterest) throws ServiceException 
    {
        if(log.isDebugEnabled()) log.info("Enter getMetadataForBuild: tenantNode=" + tenantNode + " fieldnamesOfInterest=" + StringUtils.toString(fieldNamesOfInterest));

        List tranCompMetaList = _dao.getAll("getTransactionComponentsMapping", 
                                     new HashMap(), ITypeLiteral.MAP_SO.refClass());
        if (log.isDebugEnabled()) log.info("tranCompMetaList:\n"+StringUtils.toString(tranCompMetaList, "\n"));    
        
        // compute user input/output/view segments of interest
        List user_segments_of_interest = new ArrayList();
        for(Iterator fieldNameIt = fieldNamesOfInterest.iterator(); fieldNameIt.hasNext();)
        {
            String fieldName = (String)fieldNameIt.next();
            String segmentName = fieldName.substring(0,3);
            segmentName = segmentName.toUpperCase();
            if(segmentName.charAt(0) == 'V' || segmentName.charAt(0) == 'I' || segmentName.charAt(0) == 'O')
                if(!user_segments_of_interest.contains(segmentName)) 
                    user_segments_of_interest.add(segmentName);
        }

        // retrieve segment metadata ignoring the uninteresting user segments
        int maxUsedUserSegments = -1;
        int maxUsedInputClientSegments = -1;
        int maxUsedOutputClientSegments = -1;
        
        Map params = new HashMap();
        params.put("tenantMultiOrgId", tenantNode.getId()); 
        List<Map<String,Object>> segMetaList = (List)_dao.getAll("getSegmentMetadataForBuild", params, ITypeLiteral.MAP_SO.refClass());
        // ignore uninteresting user segments 
        Map<String,Map> segMetaMap = new LinkedHashMap();
        for(Iterator segIt = segMetaList.iterator(); segIt.hasNext(); )
        {
            Map row = (Map)segIt.next();
            String segmentAcronym = ((String)row.get("SEGMENT_ACRONYM")).trim();
            boolean addSegment = true;
            if(segmentAcronym != null)
            {
                if(segmentAcronym.charAt(0) == 'V')
                {
                    if(!user_segments_of_interest.contains(segmentAcronym)) 
                    {
                         addSegment = false;
                    }
                    else 
                    {
                        int s = Integer.parseInt(segmentAcronym.substring(1));
                        if(s > maxUsedUserSegments) maxUsedUserSegments = s;
                    }
                }
                else if(segmentAcronym.charAt(0) == 'I')
                {
                    if(!user_segments_of_interest.contains(segmentAcronym)) 
                    {
                        addSegment = false;
                    }
                    else 
                    {
                        int s = Integer.parseInt(segmentAcronym.substring(1));
                        if(s > maxUsedInputClientSegments) maxUsedInputClientSegments = s;
                    }
                }
                else if(segmentAcronym.charAt(0) == 'O')
                {
                    if(!user_segments_of_interest.contains(segmentAcronym)) 
                    {
                        addSegment = false;
                    }
                    else 
                    {
                        int s = Integer.parseInt(segmentAcronym.substring(1));
                        if(s > maxUsedOutputClientSegments) maxUsedOutputClientSegments = s;
                    }
                }
            }
            if(addSegment)
                segMetaMap.put(segmentAcronym, row);
        }
        
        if (log.isDebugEnabled()) log.info("segmentMetadataForBuild: "+params+"\n"+StringUtils.toString(segMetaList, "\n"));    
        
        // retrieve field metadata ignoring uninteresting user fields
        Map parms = new HashMap();
        
        // filter names in the database query unless the list of names is large,
        // in which case they are filtered here
        boolean filterNamesInDatabase = fieldNamesOfInterest.size() < 1000;
        Set<String> fieldNameSet = null;
        if(filterNamesInDatabase) parms.put("fieldNamesOfInterest", new ArrayList(fieldNamesOfInterest)); 
        else fieldNameSet = new HashSet(fieldNamesOfInterest);

        parms.put("segmentMultiOrgId", tenantNode.getId()); 
        parms.put("maxUserSegments", new Integer(maxUsedUserSegments+1));  // since zero based, the "user+1" trick gives a size
        parms.put("maxClientInputSegments", new Integer(maxUsedInputClientSegments+1));  // since zero based, the "user+1" trick gives a size
        parms.put("maxClientOutputSegments", new Integer(maxUsedOutputClientSegments+1));  // since zero based, the "user+1" trick gives a size
        List<Map<String, Object>> fieldMetaList = (List)_dao.getAll("getFieldMetadataForBuild", 
                                           parms, ITypeLiteral.MAP_SO.refClass());

        Map fieldMetaMap = new LinkedHashMap();
        for(Iterator fieldIt = fieldMetaList.iterator(); fieldIt.hasNext(); )
        {
            Map row = (Map)fieldIt.next();
            String name = ((String)row.get("FIELD_NAME")).trim();
            
            String datamasking = (String)row.get("MASKING_TYPE");
            if (!StringUtil.isEmpty(datamasking))
            {
                log.info("Field: " + name + " Datamasking: " + datamasking + "\n");
            }
            
            // drop incoming field names not in the "names of interest" passed as an argument;
            // this is done in the database query if the list is part of an IN phrase
            if(filterNamesInDatabase) fieldMetaMap.put(name, row);
            else if(fieldNameSet.contains(name)) fieldMetaMap.put(name, row);
            else
            {
                // also retain names where certain low-order digits have been normalized to ##
                String template_name = name.substring(0,1)+"##"+name.substring(3);
                if(fieldNameSet.contains(template_name)) fieldMetaMap.put(name, row);
                else
                {
                    if(log.isDebugEnabled()) log.info("discard field:"+name);
                }
            }
        }
        if (log.isDebugEnabled()) log.info("fieldMetadataList: "+parms+"\n"+StringUtils.toString((List)fieldMetaList, "\n"));    

        // component metadata for interesting fields only
        parms.clear();
        parms.put("segmentMultiOrgId", tenantNode.getId());
        List<Map<String, Object>> compMetaList = _dao.getAll("getComponentMetadataForBuild", 
                                        parms, ITypeLiteral.MAP_SO.refClass());

        Map compMetaMap = new LinkedHashMap();
        for(Iterator compIt = compMetaList.iterator(); compIt.hasNext(); )
        {
            Map row = (Map)compIt.next();
            String fieldNameValue = (((String)row.get("FIELD_NAME")).trim())+ 
                                    " "+(((String)row.get("COMPONENT_VALUE")).trim());
            List segmentAcronyms = (List)compMetaMap.get(fieldNameValue);
            if(segmentAcronyms == null) compMetaMap.put(fieldNameValue, segmentAcronyms = new ArrayList());
            // remember to ignore user segments
            String segmentAcronym = (String)row.get("SEGMENT_ACRONYM");
            boolean addSegment = true;
            if(segmentAcronym != null && 
               (segmentAcronym.charAt(0) == 'V' || segmentAcronym.charAt(0) == 'I' || segmentAcronym.charAt(0) == 'O') && 
               !user_segments_of_interest.contains(segmentAcronym)) {
                   addSegment = false;
            }
            if(addSegment)
                segmentAcronyms.add(row.get("SEGMENT_ACRONYM"));
        }
        if (log.isDebugEnabled()) log.info("compMetaList:\n"+StringUtils.toString(compMetaList, "\n"));    

        Map results = new HashMap();
        results.put("SEGMENT", segMetaMap);
        results.put("FIELD", fieldMetaMap);
        results.put("COMPONENT", compMetaMap);
        results.put("TRANSACTIONCOMPONENT", tranCompMetaList);
        return results;
    }

    @Override
    public FileWriter addToCsv(String dirName, String fileName, Map row, String[] keys) throws ServiceException
    {
        List rows = new ArrayList();
        rows.add(row);
        return addToCsv(dirName, fileName, rows, keys, false, (FileWriter)null, false);
    }

    @Override
    public FileWriter addToCsv(String dirName, String fileName, List rows, String[] keys) throws ServiceException
    {
        return addToCsv(dirName, fileName, rows, keys, false, (FileWriter)null, false);
    }

    @Override
    public FileWriter addToCsv(String dirName, String fileName, Map row, String[] keys, boolean replace, FileWriter writerToReuse, boolean leaveOpen) throws ServiceException
    {
        List rows = new ArrayList();
        rows.add(row);
        return addToCsv(dirName, fileName, rows, keys, replace, writerToReuse, leaveOpen);
    }

    private static final String ENDLINE = System.getProperty("line.separator");
    private static final String FILESEP = System.getProperty("file.separator");

    public FileWriter addToCsv(String dirName, String fileName, List rows, String[] keys, boolean replace, FileWriter writerToReuse, boolean leaveOpen) throws ServiceException
    {
        // Write a log record (row) to a CSV file for each item in rows list, creating file if necessary;

        String pathName = dirName + ((dirName.endsWith(FILESEP)) ? "" : FILESEP) + fileName;

        if(log.isDebugEnabled()) log.info("Entering appendToCsv " + pathName + " " +
                                          ((rows != null && rows.size() > 0) ? ""+rows.size()+" rows, fields=" + ((Map)rows.get(0)).keySet() + " keys=" + StringUtils.join(keys, " ") : "0 {}") +
                                          " replace=" + replace + " writerToReuse=" + writerToReuse + 
                                          " leaveOpen=" + leaveOpen);
        if(rows != null && rows.size() > 0)
        {
            // create dir and file name if necessary
            String[] fields = ((Set<String>)((Map)rows.get(0)).keySet()).toArray(new String[] {});

            File dirObj = new File(dirName);
            if(!dirObj.exists()) 
            {
                log.info("Creating directory for console recordings: " + dirName);
                dirObj.mkdirs();
            }
            
            File fileObj = new File(pathName);

            try
            {
                if (writerToReuse == null) 
                {
                    if(!fileObj.exists())
                    {
                        fileObj.createNewFile();
                        writerToReuse = writeCsvHeader(pathName,keys,fields,fileObj);
                    }
                    else if (replace)
                    {
                        writerToReuse = writeCsvHeader(pathName,keys,fields,fileObj);
                    }
                    else
                    {
                        writerToReuse = new FileWriter(fileObj, true);
                    } 
                }

                // write records (successive rows) to file
                StringBuffer sb;
                String sep;
                
                for (Iterator rit = rows.iterator(); rit.hasNext(); )
                {
                    Map row = (LinkedHashMap)rit.next();
                    sb = new StringBuffer();
                    sep = "";
                    for(int i = 0; i < keys.length; i++) {
                        sb.append(sep).append(row.get(keys[i]));
                        sep = ",";
                    }
                    for(int j = 1; j < fields.length; j++) {
                        sb.append(sep).append(row.get(fields[j]));
                    }

                    writerToReuse.write(sb+ENDLINE);

                    if(log.isDebugEnabled()) log.info(sb);
                }
            }
            catch (IOException ioe)
            {
                String msg =  "Exception attempting to create file "+pathName + ": " + ioe;
                ioe.printStackTrace();
                log.error(msg);
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.createFileFailed.fmt.txt",new String[]{pathName, ioe.getMessage()}), ioe);
            }
            finally
            {
                if (!leaveOpen)
                {
                    try {writerToReuse.close();} catch (Throwable th) {}
                }
            }
        }

        return writerToReuse;
    }

    private FileWriter writeCsvHeader(String pathName, String[] keys, String[] fields, File fileObj) throws java.io.IOException
    {
        String header = StringUtils.toString(keys, ",") + StringUtils.join(fields, ",");
        outer: for(String s : fields)
        {
            for(String k : keys)
            {
                if(s.equalsIgnoreCase(k))
                {
                    header = StringUtils.toString(StringUtils.join(fields, ","));
                    break outer;
                }
            }
        }

        if (log.isDebugEnabled()) log.info("Creating file " + pathName + " with " + (keys.length+fields.length) + " fields: " + header);
        FileWriter writer = new FileWriter(fileObj);
        writer.write(header+ENDLINE);
        return writer;
    }

    @Override
    public List<RuleEstimate> getEstimates(List estimateIds, BusinessUnitItem businessUnit)
        throws ServiceException
    {
        Map params = new HashMap();
        params.put("estimateIds", estimateIds);
        params.put("businessUnitId", businessUnit.getBuId());
        List<RuleEstimate> estimates = _dao.getAll("getEstimateForIds", params,
                                                   RuleEstimate.class);

        return estimates;
    }

    @Override
    public List<RuleEstimate> getEstimates(String userId, BusinessUnitItem businessUnit) throws ServiceException
    {
        Map params = new HashMap();
        params.put("userId", userId);
        if (businessUnit != null)
            params.put("businessUnitId", businessUnit.getBuId());
        List<RuleEstimate> estimates = _dao.getAll("getEstimates", params,
                                                   RuleEstimate.class);

        return estimates;
    }
}
