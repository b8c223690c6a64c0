package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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

    private DataMaskingService _dataMaskingService;

    private final Log log = LogFactory.getLog(this.getClass().getName());

    private static final Pattern APOSTROPHE_PATTERN = Pattern.compile("'");

    private String getPerishableArrayDeclaration(LinkedHashMap deployableVariables, char arrayTypeCode, boolean useBusinessName, Integer buildId, String tenantMultiOrgNodeKey) throws ServiceException {
         if(log.isDebugEnabled()){log.info("Enter getPerishableArrayDeclaration: deployableVariables="+deployableVariables+" arrayTypeCode="+arrayTypeCode);}
            
            String elementListOpener = "(";
            String elementListCloser = ")";
    
        String prevArrayStem = "";

        String morg = tenantMultiOrgNodeKey;
        String arrayType = arrayTypeCode == 'I' ? "Initials" : arrayTypeCode == 'V' ? "Variables" : "BuildNums";
        SasBuffer stringDeclares = new SasBuffer().appendLineEnd("");
        SasBuffer segmentList = new SasBuffer().appendLineEnd(" ");
        SasBuffer oneArray = new SasBuffer().appendLineEnd(" ");
        StringBuffer allArrays = new StringBuffer();
        int arraySize = 0;
        int lineWidth = 0;
        int maxInitialValueLength    = 1;

        int segmentListLineWidth = 0;
        boolean segmentListHasContent = false;
        if(arrayTypeCode=='V') { // TODO - implement generally
            segmentList.appendLineEnd("%let OSE_PERISHABLE_VAR_ARRAY_STEMS =  &OSE_PERISHABLE_VAR_ARRAY_STEMS %qcmpres( ");
            segmentList.append("   ");
            segmentListLineWidth = "   ".length();
        }
        Iterator iter = deployableVariables.keySet().iterator();
        while(iter.hasNext()) {
            SystemVariable var = (SystemVariable) deployableVariables.get(iter.next());
        
            if(!var.getSegmentAcronym().startsWith("V") && !var.getSegmentAcronym().startsWith("I") && !var.getSegmentAcronym().startsWith("O")) {
                        continue; // only segments starting with V, I or O
            }

            UserVariable userVar           = (UserVariable) var;
            int uservarBuildNum        = ((UserVariable)userVar).getBuildId();
                    if(uservarBuildNum == Integer.MAX_VALUE) {
                        uservarBuildNum = buildId;
                    }
            boolean isNumeric           = userVar.isNumeric() ? true :false;
            String sasVariableType     = isNumeric ? "N" : "C";
                    String uservarInitialValue = userVar.getInitialValue();
            String arrayStem       = userVar.getSegmentAcronym()+"_"+sasVariableType+"_"+morg+"_";
            
            int arrayElementStringLength = 0;
            String arrayElement;
            switch (arrayTypeCode) {
                        case 'B': 
                                arrayElement = Integer.toString(uservarBuildNum);
                                break;
                        case 'I':
                if(!isNumeric) {
                    arrayElement = uservarInitialValue == null ? "" : uservarInitialValue.trim();
                    arrayElement = APOSTROPHE_PATTERN.matcher(arrayElement).replaceAll("''");
                    // Quoted string arrays start with '$!!!'; '!!!' is replaced when we know the longest element.
                                        // Unquoted string arrays start with '$'
                    elementListOpener = "$!!! (";
    
                    // Long values are split into macro variables of at most chunkSize characters
                    int chunkSize = 70-"   ".length()-24; 
                                        if(log.isDebugEnabled()){log.info("chunkSize="+chunkSize+" "+maxInitialValueLength+" "+userVar);}
                                        if(arrayElement.length()<chunkSize) {
                                                arrayElement="'"+arrayElement+"'";
                                        } else {
                                                arrayElement = arrayElement.replaceAll("%","%%");
                        arrayElement = arrayElement.replaceAll("'", "%'");
                    arrayElement = arrayElement.replaceAll("\\)", "%)");
                    arrayElement = arrayElement.replaceAll("\\(", "%(");
                        int c = 0;
                                                StringBuffer assignMacroVars  = new StringBuffer();
                                                StringBuffer catValues        = new StringBuffer();
                        for (int ii=0; ii<arrayElement.length(); ii+=chunkSize ) {
                                String chunk = arrayElement.substring(ii, Math.min(arrayElement.length(), ii+chunkSize));
                       
                                                  // TODO - possible that the substring of length chunk size destroys quoting at chunk-end.
                                                  // As a workaround, if the chunk ends with % & that is not used for quoting,
                                                  //   just reduce it by one, and write it to the output chunk.
                                                  if(chunk.endsWith("%") && !chunk.endsWith("%%")) {
                                                      chunk = chunk.substring(0,chunkSize-1);
                                                        ii--;
                                                  }
                                               assignMacroVars.append("%let s"+c+"=%nrstr("+chunk+");\n"+"   ");
                               catValues.append("&s"+c);
                                           c++;
                                        }
                                
                                                 arrayElement = assignMacroVars+"%unquote(%nrstr(%')"+catValues+"%nrstr(%'))";
                                        }
                } else {
                    arrayElement = uservarInitialValue == null || uservarInitialValue.trim().equals("")?".":uservarInitialValue.trim();
                    elementListOpener = "(";
                }
                    break;
                    
            case 'V':
                arrayElement = useBusinessName ? userVar.getFieldBusinessName() : userVar.getFieldName();
                arrayElementStringLength = isNumeric ? 0 : userVar.getFieldLength();
                elementListOpener = isNumeric ? "" : "$";
                elementListCloser = "";
                break;
                        default:
                        	throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedArrayType.fmt.txt", new String[]{(""+arrayTypeCode)}));
            }
            
            if(!arrayStem.equals(prevArrayStem)) {
                // closeOldArrayStatement
                            if(!prevArrayStem.equals("")) {
                                    oneArray.appendSasStmt(elementListCloser);
                                    if(arraySize>0) {
                                            allArrays.append(oneArray.toString().replaceFirst("###",Integer.toString(arraySize)).replaceFirst("!!!",Integer.toString(maxInitialValueLength)));
                                    }
                            }

                            if(arrayTypeCode=='V') {
                    // add the array stem to the segment list, wrapping lines wider than 70 chars
                    segmentListLineWidth += arrayStem.length()+1;
                    if (segmentListLineWidth > 70) {
                        segmentList.appendLineEnd("");
                        segmentList.append("   ");
                        segmentListLineWidth = arrayStem.length()+1;
                    }
                    segmentList.append(arrayStem + " ");
                    segmentListHasContent = true;
                            }
                            
                            arraySize = 0;
                            maxInitialValueLength = 1;
                            oneArray = new SasBuffer();
                            // create new array statement
                oneArray.appendLineEnd("array " + arrayStem + arrayType + "{###} " + elementListOpener);
                oneArray.append("   ");
            lineWidth = "   ".length();
            }
                    
            if (arrayElementStringLength > 0 && useBusinessName) {
                    stringDeclares.appendSasStmt("put \"length "+arrayElement+" $"+arrayElementStringLength+";\"");
            }
            lineWidth = lineWidth + arrayElement.length() + 1;
            if (lineWidth > 70) {
                oneArray.appendLineEnd("");
                oneArray.append("   ");
                                lineWidth = "   ".length()+arrayElement.length()+1;
            }
            oneArray.append(arrayElement + " ");

            // Remember the number of elements and length of longest one
                        maxInitialValueLength = Math.max(userVar.getFieldLength(), maxInitialValueLength);
                        arraySize++;
                        prevArrayStem = arrayStem;
        }
        // close the last array statement
        oneArray.appendSasStmt(elementListCloser);
        if (arraySize > 0) {
                allArrays.append(oneArray.toString().replaceFirst("###",Integer.toString(arraySize)).replaceFirst("!!!",Integer.toString(maxInitialValueLength)));
        }

        // close the segment list
            if(arrayTypeCode=='V') {
                    if(segmentListHasContent) {
                            segmentList.appendLineEnd(");");
                    } else {
                            segmentList = new SasBuffer().appendLineEnd(" ");
                    }
            }

        return segmentList.append(stringDeclares.append(allArrays.toString()).toString()).toString();
    }
    
        @Override
        public RuleTestBuilder testRule
(
    RuleItemImpl ruleToTest,
    Date   startDate,
    Date   endDate,
    String accountPrefix,
    String whereClause,
    String obsCount,
    boolean debug,
    boolean codeGenOnly,
    String samplePercent,
    String sampleKey,
        Long businessUnitId
)
        throws ServiceException
{
    if(log.isDebugEnabled()){log.info("Entering testRule: "+
                                      " startDate="+startDate+
                                      " endDate="+endDate+
                                      " accountPrefix="+accountPrefix+
                                      " whereClause="+whereClause+
                                      " obsCount="+obsCount+
                                      " debug="+debug+
                                      " codeGenOnly="+codeGenOnly+
                        " samplePercent="+samplePercent+
                        " sampleKey="+sampleKey+
                                      " rule="+ruleToTest);}
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        QueueService queueService = (QueueService) appRegistry.getBean("queueService");

    List ruleToTestInList = Arrays.asList(new RuleItemImpl[] { ruleToTest });
    RuleTestBuilder testBuilder = new RuleTestBuilder();
        testBuilder.setRulesService(this);
        testBuilder.setAuthorizationManager(_authorizationManager);
        testBuilder.setQueueService(queueService);
        testBuilder.setMultiOrgService(_multiOrgService);
    testBuilder.setDataMaskingService(_dataMaskingService);
        
        testBuilder.setRuleRepositorySevice(getRuleRepositoryService());
        testBuilder.setTenantRootMultiOrgNode(getUsableTenantNode(ruleToTest.getMultiOrgNode().getKey()));

        testBuilder.setDAO(_dao);
 
    // Build test execution
    try {

            String sample;
            if(StringUtil.isEmptyIgnoreSpace(sampleKey) || StringUtil.isEmptyIgnoreSpace(samplePercent)) {
                sample = "";
            } else {
                sample = samplePercent+"%"+sampleKey+"#1/1";
            }

            boolean pipeResultsToSummary = obsCount.matches("\\d+") && Long.parseLong(obsCount)>1000 ? true : false;
            boolean cacheUserVars = true; // TODO - is this needed anymore?
            boolean sortInSas = true;
        testBuilder.build(
                "ruleTest", 
                 ruleToTestInList,
                 0,
                 false,
                 true,
                 false,
                 true,
                 pipeResultsToSummary,
                 sample,
                 cacheUserVars,
                 sortInSas,
                 false,
                 ruleToTest.getAlertTypeCode(),
                 startDate,
                 endDate,
                 accountPrefix,
                 whereClause,
                 obsCount,
                 getUser(),
                 debug || codeGenOnly,
            businessUnitId
        );
    }
    catch (ServiceException se) {
        throw se;
    }
    catch (Throwable th) {
        th.printStackTrace();
        throw new ServiceException(th);
    }
    if(!codeGenOnly) {
        List rules = testBuilder.getDeployableRulesInExecutionOrder();
        Iterator it = rules.iterator();     
        while (it.hasNext()) {
            RuleItem rule = (RuleItem)it.next();
        
            RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, "1".equals(getProperty("rule_code_80_columns_ind")));
            checker.setCheckoutUser(getUser());
            checker.check();
            int errorCount = checker.getErrorCount();
        
            if(errorCount!=0) {
                testBuilder.incrementAlternateErrorCount(errorCount);
                testBuilder.addToAlternateLog("<B><font color=red>ERROR: Errors in co-requisite rule #"+rule.getBaseRuleId()+"."+rule.getVersion()+" \""+rule.getName()+"\" appear below.</font></B>");
                testBuilder.addToAlternateLog("<B><font color=red>ERROR: Correct and re-save rule #"+rule.getBaseRuleId()+"."+rule.getVersion()+" and try this run again.</font></B>");
                testBuilder.addToAlternateLog(checker.getDecoratedLog());
                testBuilder.addToAlternateLog("\r\n\r\n");
            } else {
                if(log.isDebugEnabled()){log.info("Rule "+rule.getBaseRuleId()+"."+rule.getVersion()+" passed syntax check");}
            }
        }
            

            if(testBuilder.getErrorCount().intValue()==0) {
          RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
          sasServer.setDebugFlag(debug?"1":"0");
              sasServer.runStatements(testBuilder.getGeneratedCode()+testBuilder.getExecutorCode());
          testBuilder.setSasServer(sasServer);
                } else {
                    if(log.isDebugEnabled()){log.info("Syntax errors in co-reg rules");}
                }
    }

    return testBuilder;
}


    @Override
    public MultiOrgNode getUsableTenantNode() throws ServiceException 
    {
        if(log.isDebugEnabled()){log.info("workingBU="+_authorizationManager.getWorkingBusinessUnitItem()+" morg="+_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgNodeKey());}
    return (MultiOrgNode)getUsableTenantNodes(_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgNodeKey()).get(0);
    }

    @Override
    public MultiOrgNode getUsableTenantNode(String multiOrgNodeKey) throws ServiceException 
    {
    return (MultiOrgNode)getUsableTenantNodes(multiOrgNodeKey).get(0);
    }

    @Override
    public MultiOrgNode getUsableTenantNode(Set<String> multiOrgNodeKeys) throws ServiceException 
    {
        return (MultiOrgNode)getUsableTenantNodes(multiOrgNodeKeys).get(0);
    }

    @Override
    public List<MultiOrgNode> getUsableTenantNodes() throws ServiceException
    {
        String multiOrgNodeKey = _authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgNodeKey();
        return getUsableTenantNodes(multiOrgNodeKey);
    }
        
    @Override
    public List<MultiOrgNode> getUsableTenantNodes(String multiOrgNodeKey) throws ServiceException
    {
        Set<String> multiOrgNodeKeys = new HashSet<String>();
        multiOrgNodeKeys.add(multiOrgNodeKey);
        return getUsableTenantNodes(multiOrgNodeKeys);
    }

    @Override
    public List<MultiOrgNode> getUsableTenantNodes(MultiOrgNode multiOrgNode) throws ServiceException
    {
        List<MultiOrgNode> multiOrgNodes = new ArrayList<MultiOrgNode>();
        multiOrgNodes.add(multiOrgNode);
        return getUsableTenantNodes(multiOrgNodes);
    }

    @Override
    public List<MultiOrgNode> getUsableTenantNodes(List<MultiOrgNode> selectedNodes) throws ServiceException
    {
        Set<String> selectedNodeKeys = new HashSet<String>();
        if(selectedNodes!=null) {
            for (MultiOrgNode selectedNode : selectedNodes) {
                selectedNodeKeys.add(selectedNode.getKey().trim());
            }        
        }
        return getUsableTenantNodes(selectedNodeKeys);
    }

    @Override
    public List<MultiOrgNode> getUsableTenantNodes(Set<String> selectedNodeKeys) throws ServiceException
    {
        List<MultiOrgNode> usableTenantNodes = _multiOrgService.getTenantRootMultiOrgNodes(new ArrayList<String>(selectedNodeKeys));
        if(log.isDebugEnabled()){log.info("Usable tenant node keys from "+selectedNodeKeys+" for user "+_authorizationManager.getUsername()+": "+StringUtils.join(usableTenantNodes, " "));}
        return usableTenantNodes;
    }

        @Override
        public String getLookupListDefinitionDataLines(boolean ignoreTestingRules, boolean ignoreRuleCount, BusinessUnitItem businessUnit, Map deployableRules) 
        throws ServiceException
{
        if(log.isDebugEnabled()){log.info("Enter getLookupListDefintionDataLines: ignoreTestingRules="+ignoreTestingRules+" ignoreRuleCount="+ignoreRuleCount+" businessUnit="+businessUnit+" deployableRules:\n"+(deployableRules==null ? "null" :StringUtils.join(deployableRules,"\r\n")));}
        
        SasBuffer sb = new SasBuffer();
        sb.appendLineEnd(" ");
        
        /*
         * Get lists that are referenced by these rules
         */
        List<Integer> lookupListIds = new ArrayList<Integer>();
        for (Integer ruleTypeId : (Set<Integer>) deployableRules.keySet()) {
                for(RuleItem rule : (List<RuleItem>) deployableRules.get(ruleTypeId)) {
                        for (Integer lookupListId : rule.getUsedLookupLists()) {
                                lookupListIds.add(lookupListId);
                        }
                }
        }
        if(lookupListIds.isEmpty()) {
                return sb.toString();
        }
        
        List<LookupList> lookupLists = getLookupLists(lookupListIds);
        String morg = getSystemOfRecordID();
    for (LookupList listInfo : lookupLists) {
        
        String inds = listInfo.getInds();
        if(LookupListImpl.isContentSasDataset(inds)) {
            inds = "LO"+morg+"."+removeExtension(inds);
        }
                
        StringBuffer columns = new StringBuffer();
        for (LookupListColumn column : listInfo.getColumns()) {
                        if (listInfo.getStorageType() == LookupList.LookupListStorageType.SOR) {
                                if (column.getSasInformat() != null) {
                                        columns.append(column.getSasInformat()+column.getByteSize()+".");
                                } else if (column.isString()) {
                                        columns.append("$"+column.getByteSize()+".");
                                } else {
                                        columns.append("IEEE8.");
                                }
                                columns.append(column.getName());
                                if (column.isData()) {
                                        columns.append("@");
                                }
                                columns.append(" ");                            
                        } else {
                                columns.append(((column.isString() ? "$" : "#")+column.getName()+(column.isData() ? "@ " : " ")));
                        }
        }

            if(ignoreRuleCount || listInfo.getRuleCount() > 0) {
                sb.append(StringUtils.getContinuedString("NAME="+morg+"_"+listInfo.getName(), 71));
                sb.append(StringUtils.getContinuedString("COLS="+columns, 71));
                sb.append(StringUtils.getContinuedString("INDS="+inds, 71));
                sb.append(StringUtils.getContinuedString("ID="+(listInfo.getStorageType() == LookupList.LookupListStorageType.SOR ? listInfo.getId().intValue() : 0), 71));
        }
                if(listInfo.getStorageType() == LookupList.LookupListStorageType.SOR) {
                        columns = new StringBuffer();
        for (LookupListColumn column : listInfo.getColumns()) {
                columns.append(((column.isString() ? "$" : "#")+column.getName()+(column.isData() ? "@ " : " ")));
        }                       
                        if(ignoreRuleCount || listInfo.getRuleCount() > 0) {
                                sb.append(StringUtils.getContinuedString("NAME="+morg+"_"+listInfo.getName(), 71));
                sb.append(StringUtils.getContinuedString("COLS="+columns, 71));
                sb.append(StringUtils.getContinuedString("INDS=LO"+morg+".sor_"+listInfo.getId(), 71));
                sb.append(StringUtils.getContinuedString("ID="+(listInfo.getStorageType() == LookupList.LookupListStorageType.SOR ? listInfo.getId().intValue() : 0), 71));                     
            }  
                }
        }
            
    return sb.toString();
}


    private String removeExtension(String inds) {
            int end = inds.lastIndexOf(".");
            return inds.substring(0,end);
    }

    private String addSasExtension(String inds) {
            if(inds.indexOf(".")<0) {
                    return inds+".sas7bdat";
            } else {
                    return inds;
            }
    }

    @Override
    public List<LookupList> getLookupLists(List lookupListIds)
        throws ServiceException
{
    Map params = new HashMap();
    if(lookupListIds!=null && !lookupListIds.isEmpty()) {
            params.put("lookupListIds", lookupListIds);
    }
    
    return (List<LookupList>) this._dao.getAll("getLookupListDefinitions", params, LookupList.class);
}


        @Override
        public List getLookupLists(String  name, String inds, LookupList.LookupListQueryType queryType, boolean ignoreTestingRules, Long businessUnitId, Boolean includeRefreshDateTime) throws ServiceException
    {        
        if(log.isDebugEnabled()){log.info("Entering getLookupLists: " + 
                                      "name="+name+
                                      " inds="+inds+
                                      " queryType="+queryType+
                                      " ignoreTestingRules="+ignoreTestingRules+
                                      " businessUnitId="+(businessUnitId==null?"null":businessUnitId)+
                                      " includeRefreshDateTime="+(includeRefreshDateTime==null?"null":includeRefreshDateTime.toString()));}
        Map params = new HashMap();
        if(name!=null) {
            params.put("name", name.toUpperCase());
        }
        if(businessUnitId!=null) {
        params.put("businessUnitId", businessUnitId);
        }
        if(inds!=null) {
            if(LookupListImpl.isContentSasDataset(inds)) {
                params.put("indsWithExtension", addSasExtension(inds).toUpperCase());
                params.put("indsWithoutExtension", removeExtension(inds).toUpperCase());
            } else {
                params.put("inds", inds.toUpperCase());
            }
        }
        if(ignoreTestingRules) {
            params.put("ignoreTestingRules", "1");
        }
        switch(queryType) {
            case ACTIVE:
                params.put("state", "ACTIVE");
                break;
            case INACTIVE:
                params.put("state", "INACTIVE");
                break;
            default:
                break;
        }
        List<LookupList> definitions =  (List<LookupList>) this._dao.getAll("getLookupListDefinitions", params, LookupList.class);

        if(includeRefreshDateTime==null) {
            includeRefreshDateTime = false;
        }
        if(includeRefreshDateTime) {
                // Get the last refresh date/time for each list
                for (LookupList listInfo : definitions) {
                        Long l = getLookupListContentsLastModifiedTimestamp(listInfo);
                        if(l != null) {
                        listInfo.setRefreshDateUtcMillis(l);
                        }
                }
        }


        if(log.isDebugEnabled()){log.info("Exiting getLookupLists: "+definitions);}
    return definitions==null?Collections.EMPTY_LIST:definitions;
}
}
