package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl
        extends RulesBaseServiceImpl
        implements RulesService
{

    private RuleRepositoryService _ruleRepositoryService;

    // constants ...................................................................

    // these functions/macros are deprecated when the installation is for
    // Tenant Authorizations rather than classic CF
    private static final Set<String> DEPRECATED_TENANT_MACROS =
        new HashSet<String>( Arrays.asList(
            "%HASANYVARIABLERULEFIRED" ,
            "%HASANYAUTHORIZATIONRULEFIRED" ,
            "%ACTION_EXIT_AUTH_RULES" ));

    // these functions/macros are only valid when the installation is for
    // Tenant Authorizations rather than classic CF
    private static final Set<String> TENANT_ONLY_MACROS =
        new HashSet<String>( Arrays.asList(
            "%HASANYRULEFIRED" ,
            "%ACTION_EXIT_ALL_RULES" ));

    private final Log log = LogFactory.getLog(getClass().getName());

    @Override
    public RuleTestRaptorImpl loadParms( HttpServletRequest request )
            throws ApplicationException
    {

        // prepare to dynamically set the values of retrieved objects' method
        // fields using the request's parameters
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl((String) request.getSession().getAttribute("username"));
        Class               c = sasServer.getClass();
        Class[]             parameterTypes = { String.class };
        Method[]            whiteListOfMethods = c.getMethods();
        ArrayList<String>   whiteListOfMethodsNames = new ArrayList<String>();
        for (int i = 0; i < whiteListOfMethods.length; i++) {
            whiteListOfMethodsNames.add(whiteListOfMethods[i].getName());
        }

        // read all the request's parameters ...
        Enumeration parmNames = request.getParameterNames();
        while (parmNames.hasMoreElements()) {

            // get this parameter's name and ...
            String  name = (String) parmNames.nextElement();
            String  methodName = "set" + StringUtils.capitalizeFirstChar(name);

            // only proceed if this parameter is a property of the object
            if (whiteListOfMethodsNames.contains(methodName)) {

                // get this parameter's value
                String value = request.getParameter(name);

                // set this parameter's value to the object
                try {
                    Object[] arguments = { value };
                    Method setter = c.getMethod(methodName, parameterTypes);
                    setter.invoke(sasServer, arguments);
                    if (log.isDebugEnabled()) log.info( "COPIED: " + name + "=" + value);
                } catch (Throwable th) {
                    log.error("Unable to invoke " + methodName + " for request parm " + name + " with value " + value);
                    throw new ApplicationException(th);
                }
            }
        }
        
        return sasServer;
    }
    
    // Retrieve the name of all stock tables for the list of transaction types
	@Override
	public List<String> getTransactionTableNamesForRules( Collection<RuleItem> rules
											) throws ServiceException
	{
		// read the transaction definition records for all transaction types of these rules
		List<TransactionDefinition> ruleTransactions = new ArrayList<TransactionDefinition>();
		for (RuleItem rule : rules) {
			//get stock transactions for each rule's transaction type
			List<TransactionDefinition> transactions =
										_ruleRepositoryService.getStockTransactionsForTransactionType( 
																		rule.getTransactionType()      );
			ruleTransactions.addAll(transactions);
		}

		// return just the tables that have a name, trimming out any duplicates
		Set<String> tableNames = new HashSet<String>();
		 
		for (TransactionDefinition transaction : ruleTransactions) {
			
			String tableName = transaction.getTdrTableName();
			
			if (!StringUtil.isEmptyIgnoreSpace(tableName)) {
				tableNames.add(tableName);
			}
		}
        List<String> tables = new ArrayList<String>( tableNames );

		return tables;
	}
	
	// Compare Rule Transaction Components
	@Override
	 public Integer getCompareRuleTransactionComponents(Integer ruleId, String tranName)
		    throws ServiceException{
			Map params = new HashMap();
		    params.put("ruleId", ruleId);
		    params.put("tranName", tranName);
			Integer isEqual = (Integer)_dao.get("getCompareRuleTransactionComponents", params, Integer.class);

			return isEqual;
	 }

    // convert rule type string to RULE_TYPE_ID.
    private String getRuleTypeIdStr( String ruleTypeName )
    {
        String ruleTypeId = "Queue".equals(ruleTypeName) ? "203"
												: "Authorization".equals(ruleTypeName) ? "202"
														:
														"201";

        return ruleTypeId;
    }

    @Override
    public Integer getRuleTypeId( String ruleTypeName )
    {
        return "Queue"         .equals(ruleTypeName) ? Integer.valueOf(203)
            :  "Authorization" .equals(ruleTypeName) ? Integer.valueOf(202)
            :  Integer.valueOf(201);
    }

    @Override
    public List<Map<String, String>> getRecognizedLookupListList() throws ServiceException {

        Map params1 = new HashMap();
        params1.put("engine", "OSE");
        params1.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        List<LookupList> origListDefs = (List<LookupList>) _dao.getAll("getRecognizedLookupLists", params1, LookupList.class);

        List newListDefs = new ArrayList();
        for (int i = 0; i < origListDefs.size(); i++) {

            // get the list data in the original object format ...
            LookupList listInfo = origListDefs.get(i);
            String listName = listInfo.getName().trim();
            boolean isCsv = listInfo.getInds().indexOf(".csv") >= 0;
            LookupListColumn firstDataCol = null;
            List<String> arguments = new ArrayList();

            // scan the columns to derive the macro arguments and identify the
            // first data column type
            for (LookupListColumn column : listInfo.getColumns()) {
                if (column.isData()) {
                    if (firstDataCol == null) firstDataCol = column;
                }
                else  if (column.isString() || isCsv) {
                    arguments.add("reqstr");  // required string key column
                }
                else  if (column.isNumeric()) {
                    arguments.add("reqnum");  // required numeric key column
                }
                else {
                    arguments.add("requnk");  // required unknown-type key column
                }
            }

            // a list with no keys cannot be used
            if (arguments.size() == 0) {
                log.error("Ignoring lookup list definition that has no keys: " + StringUtils.toString(listInfo));
                continue;
            }

            // convert information about this list to the format used by this
            // application's generic lookup function macros
            Map<String, Object> macRow = new HashMap();
            macRow.put("RULE_TYPE", getRuleTypeIdStr("Authorization"));
            macRow.put("ARGUMENTS", StringUtils.join(arguments, " "));
            macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_CONTAINS));
            macRow.put("NAME", Signature.LIST_PREFIX_CHAR + listName.toUpperCase());
            macRow.put("HOTLIST_ID", listInfo.getId());
            macRow.put("COLUMNS", listInfo.getColumns());
            newListDefs.add(macRow);

            // clone the row so the list-contains entry keeps its type
            macRow = new HashMap(macRow);
            macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_VALUES));
            newListDefs.add(macRow);

            if (listInfo.getColumns().size() > arguments.size()) {

                // clone the row because we are about to modify it
                macRow = new HashMap(macRow);

                // since we still have some data columns left over after
                // generating key columns as arguments, we can assume
                // this list contains values from one of those columns
                if (firstDataCol.isString() || isCsv) {
                    macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_STR));
                }
                else  if (firstDataCol.isNumeric()) {
                    macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_NUM));
                }
                else {
                    macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_UNK));
                }

                // add this macro signature to the master list
                newListDefs.add(macRow);
            }
        }

        return newListDefs;
    }


    @Override
    public List<Map<String, Object>> getRecognizedVariableList( List<Component> components
                                                              , String ruleType
                                                              , List<MultiOrgNode> ruleMultiOrgs
                                                              ) throws ServiceException {

        if (log.isDebugEnabled()) log.info("Entering getRecognizedVariableList: ruleType=" + ruleType + " components=" + StringUtils.toString(components));

        // select all fields that are valid for this rule type
        List<Map<String, Object>> recognizedVariables = new ArrayList<Map<String, Object>>();
        if (components != null && components.size() > 0) {
            
            // extract the list of IDs from the components
            List<Long> componentIds= new ArrayList<Long>();
            
            // extract a list of fields from the component - derived fields must be ADDED to
            // this list.
            
     		Map<String,Map<String,Object>> compFields = new HashMap<String,Map<String,Object>>();
            Iterator<Component> it = components.iterator();
            while(it.hasNext()) {
            	Component comp = it.next();
                componentIds .add(Long.valueOf(comp.getId()));
                String fieldName = comp.getComponentFieldName().trim();
                
                Map<String,Object> fieldInfo = new HashMap<String,Object>();
                fieldInfo.put("FIELD_ID", comp.getComponentFieldId());
                fieldInfo.put("SEGMENT_ACRONYM", fieldName.substring(0,3).toUpperCase());
                fieldInfo.put("FIELD_NAME", fieldName);
                fieldInfo.put("FIELD_BUSINESSNAME", fieldName);
                fieldInfo.put("VARIABLE_TYPE", comp.getComponentFieldType());
                compFields.put(fieldName, fieldInfo);
            }

            Map params = new HashMap();
            params.put("componentIds", componentIds);
            params.put("user", getUser());
            if ("Queue".equalsIgnoreCase(ruleType)) {
                params.put("ageOnly", "1");
            } else {
                params.put("oseOnly", "1");
            }

            BusinessUnitItem bu = _authorizationManager.getWorkingBusinessUnitItem();
            params.put("businessUnitId", bu.getBuId());
            params.put("segmentMultiOrgs", ruleMultiOrgs);
            recognizedVariables = (List<Map<String, Object>>) _dao.getAll("getRecognizedVariables", params, ITypeLiteral.MAP_SO.refClass());
            
            // add the component fields to the list of recognized variables
            recognizedVariables.addAll( compFields.values() );

        }

        return recognizedVariables;
    }


    @Override
    public Map getTranIdsForMorgKey( String morgKey
    							   , Map selectorMaps   // Pointer to the cached Map of Multi Org transaction codes maps
                                   ) throws ServiceException {

        // debug
        if (log.isDebugEnabled()) log.info("morgKey=" + morgKey + " len=" + morgKey.trim().length());

        // table of transactions that may be enabled or disabled by this Multi Org
        Map resultTranIds;

        // an empty key has no overrides
        int trimmedLen = morgKey.trim().length();
        if (trimmedLen == 0) {
            resultTranIds = new HashMap();
        }

        else {

            Map morgTranMap = (Map)selectorMaps.get("multiOrgTranTypeMap");
            
            // add the tran IDs that are enabled or disabled for our parent
            resultTranIds = getTranIdsForMorgKey(morgKey.substring(0, trimmedLen-1) + "      ".substring(trimmedLen-1), selectorMaps);

            // get the transaction IDs that this Multi Org enables or disables
            Map overrideTranIds = (Map) morgTranMap.get(morgKey);
            if (log.isDebugEnabled()) log.info("morgKey=" + morgKey + " overrideTranIds=" + overrideTranIds);

            // process each section of the table
            if (overrideTranIds != null) {
                Iterator it = overrideTranIds.keySet().iterator();
                while (it.hasNext()) {

                    // prepare to update the table with our Multi Org's overrides
                    // of Transaction enabling and disabling
                    String tid = (String) it.next();
                    String[] overrideLetters = ((String) overrideTranIds.get(tid)).split("");
                    String[] resultLetters = resultTranIds.containsKey(tid) ? ((String) resultTranIds.get(tid)).split("") :
                        null;
                    if (resultLetters == null) {
                        resultLetters = overrideLetters;
                    }
                    else {

                        // modify our parent's table with our Multi Org's overrides
                        for (int c = 0; c < overrideLetters.length; c++) {
                            if (!overrideLetters[c].equals(".")) resultLetters[c] = overrideLetters[c];
                        }
                    }

                    // store this Transaction section with our Multi Org's overrides applied
                    resultTranIds.put(tid, StringUtils.join(resultLetters, ""));
                }
            }
        }

        // debug
        if (log.isDebugEnabled()) log.info("return morgKey=" + morgKey + " resultTranIds=" + resultTranIds);

        return resultTranIds;
    }


    private String getIndFromClassName( String className ) {
        return className.startsWith("inherited") ? "."
            :  className.endsWith  ("Enabled")   ? "1"
            :  "0";
    }


    @Override
    public List getRecognizedFunctionList( int ruleTypeId) throws ServiceException {

        Map params = new HashMap();
        params.put("ruleTypeId", new Integer(ruleTypeId));
        List<Map<String, Object>> recognizedMacros = (List<Map<String, Object>>) _dao.getAll("getRecognizedFunctions", params, ITypeLiteral.MAP_SO.refClass());
        return recognizedMacros;
    }

    /**
     * Retrieves a list of AlertTypeCode values in which the first value is the
     * AlertTypeCode that describes macros that return a HIGHLIGHT (or "!" if
     * highlighting is not possible) and the remaining values pertain to macros
     * that return ALERT types.
     * @return a list of AlertTypeCode string values, with a highlighting code first
     * @throws ServiceException
     */
    @Override
    public List<String> getAlertTypeCodesWithHighlightableFirst() throws ServiceException {

        List<String> alertTypeCodes = new ArrayList<String>();
        String highlightableAlertTypeCode = "!";

        // determine whether this scorecard manager installation supports highlighting
        String variableDataSize = getProperty("max_alert_variable_data_size");
        boolean highlightsPossible = !StringUtil.isEmptyIgnoreSpace(variableDataSize) && !"0".equals(variableDataSize);

        // return a list that starts with the highlight AlertTypeCode value,
        // then lists the configured AlertTypes in the order given by
        // getAlertTypeInfo (excluding the highlight alert type)
        Map<String, AlertType> alertTypeInfo = getAlertTypeInfo(null);
        for (AlertType alertType : alertTypeInfo.values()) {
            if (highlightsPossible && alertType.isHighlightable()) {
                highlightableAlertTypeCode = alertType.getCode();
            }
            else {
                alertTypeCodes.add(alertType.getCode());
            }
        }
        alertTypeCodes.add(0, highlightableAlertTypeCode);
        return alertTypeCodes;
    }


    @Override
    public boolean getIsOseAlertOK() throws ServiceException {
        boolean oseAlertOK = getBooleanProperty("ose_alert_ind");

        // if alerting back to OSE is disabled but this is a tenant
        // installation, force it to be enabled
        if (!oseAlertOK && _multiOrgService.getIsTenantInstall()) {
            log.warn( "Forcing configuration property ose_alert_ind=1 because this is a tenant install." );
            oseAlertOK = true;
        }
        if (log.isDebugEnabled()) log.info("oseAlertOK=" + oseAlertOK);
        return oseAlertOK;
    }

    @Override
    public boolean getIsQueuedResponseMacroInOseRule( Map<String, Object> row ) {
        Object ruleTypeId = row.get("RULE_TYPE_ID");
        Object highlightableInd = row.get("HIGHLIGHTABLE_IND");
        Integer queueRuleTypeId = getRuleTypeId("Queue");
        boolean isForOseRule       = ruleTypeId        == null || !ruleTypeId.equals(queueRuleTypeId);
        boolean isQueuedResponseMacro = !StringUtil.isEmptyIgnoreSpace((String) highlightableInd);
        if (log.isDebugEnabled()) log.info(row.get("NAME")+" isForOseRule="+isForOseRule+" isQueuedResponseMacro="+isQueuedResponseMacro+" "+row);
        return isForOseRule && isQueuedResponseMacro;
    }

    @SuppressWarnings("deprecation")
	@Override
    public MacroBehavior getMacroBehavior( String  macroName
                                                 , Integer ruleTypeId
                                                 , Boolean isHighlightable // or null to assume not queued
                                                 ) throws ServiceException
    {
        boolean  isTenantInstall = _multiOrgService.getIsTenantInstall();
        boolean  xamsEnabled     = getBooleanProperty("webapp.enableXAMS");
        boolean  macroQueuesResponse = isHighlightable != null;
        boolean  typeCanQueueResponse = RuleType.RULE_TYPE_QUEUE_ID.equals(ruleTypeId)                  // scorecard rule tested against queue
                                     || RuleType.RULE_TYPE_AUTH_ID .equals(ruleTypeId) && getIsOseAlertOK();  // scorecard rule tested against OSE; alerting to OSE

        // determine the behavior of the specified macro
        MacroBehavior behaviorType;

        // this macro is deprecated if this application is running as a
        // tenant installation
        if (isTenantInstall && DEPRECATED_TENANT_MACROS.contains(macroName)) {
            behaviorType = MacroBehavior.DEPRECATED_AUTH_MACRO_IN_TENANT_ENV;
        }

        // this macro is not applicable to a non-tenant installation
        else if (!isTenantInstall && TENANT_ONLY_MACROS.contains(macroName)) {
            behaviorType = MacroBehavior.BAD_TENANT_ONLY_MACRO_IN_NON_TENANT_ENV;
        }

        // this scorecard macro cannot queue responses when the rule type
        // does not support queues for response
        else if (macroQueuesResponse && !typeCanQueueResponse) {
            behaviorType = MacroBehavior.BAD_QUEUE_RESPONSE_MACRO_IN_NON_QUEUING_RULE_TYPE;
        }

        // if highlighting has not been enabled by this scorecard manager installation,
        // the macro requesting highlighting is not applicable
        else if (isHighlightable != null && isHighlightable && !xamsEnabled) {
            behaviorType = MacroBehavior.BAD_HIGHLIGHTING_MACRO_WITHOUT_XAMS;
        }

        // other non-deprecated non-queuing macros are fine
        else if (!macroQueuesResponse) {
            behaviorType = MacroBehavior.GOOD_NON_QUEUING_MACRO;
        }

        // other types of macros that queue responses are okay if they can be
        // applied in the current context
        else if (isHighlightable && xamsEnabled) {
            behaviorType = MacroBehavior.GOOD_HIGHLIGHTING_MACRO;
        }
        else if (!isHighlightable) {
            behaviorType = MacroBehavior.GOOD_ALERTING_MACRO;
        }

        // this should never happen
        else {
            String msg =
            "Unrecognized macro behavior type for " + ruleTypeId + " macro " + macroName + ":" +
            " isTenantInstall="      + isTenantInstall      +
            " macroQueuesResponse="  + macroQueuesResponse  +
            " isHighlightable="      + isHighlightable      +
            " xamsEnabled="          + xamsEnabled          +
            " canQueue="             + typeCanQueueResponse +
            " oseAlertOK="           + getIsOseAlertOK();
            log.error(msg);
            try {throw new Exception(msg);} catch (Exception ex) {ex.printStackTrace(); };
            behaviorType = MacroBehavior.UNRECOGNIZED;
        }

        // return macro behavior type
        if ( log.isDebugEnabled() ) log.info(
            "MacroBehaviorType="     + behaviorType         +
            " for "                  + ruleTypeId           + " macro " + macroName +
            " because isTenantInstall="    + isTenantInstall      +
            " macroQueuesResponse=" + macroQueuesResponse  +
            " isHighlightable="     + isHighlightable      +
            " xamsEnabled="         + xamsEnabled          +
            " canQueue="            + typeCanQueueResponse +
            " oseAlertOK="          + getIsOseAlertOK());
        return behaviorType;
    }

    @Override
    public List<Map<String, Object>> getMacroDefinitions( Long businessUnitId
                                                        , Long transactionId
                                                        ) throws ServiceException {
        return getMacroDefinitions(businessUnitId, transactionId, false);
    }

    @Override
    public List<Map<String, Object>> getMacroDefinitions( Long    businessUnitId
                                                        , Long    transactionId
                                                        , boolean includeHidden
                                                        ) throws ServiceException {

        // get all macros regardless of the ALERT_TYPE column
        Map<String, Object> params = new HashMap();
        if (businessUnitId != null && transactionId != null) {
            params.put("businessUnitId", businessUnitId);
            params.put("transactionId", transactionId);
            if (includeHidden)
                params.put("includeHidden", "1");
        }
        List<Map<String, Object>> allMacroDefinitions =
                (List<Map<String, Object>>) _dao.getAll("getMacroDefinitions", params, ITypeLiteral.MAP_SO.refClass());
        List<String> nonHighlightCodes = getAlertTypeCodesWithHighlightableFirst();
        String highlightableAlertTypeCode = nonHighlightCodes.remove(0);

        // determine which macros are applicable given this application's
        // configuration and generate specific rows
        // for the different combinations of RULE_TYPE_ID and ALERT_TYPE
        List<Map<String, Object>> macroDefinitions = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : allMacroDefinitions) {

            // ensure that the macro signature does not specify arguments
            String macroName = (String) row.get("NAME");
            int endOfName = macroName.indexOf('(');
            if (endOfName == -1) endOfName = macroName.indexOf(';');
            if (endOfName != -1) {
                macroName = macroName.substring(0, endOfName);
                row.put("NAME", macroName);
            }

            // gather arguments for determining this macro's behavior
            Integer ruleTypeKey    = Integer.parseInt(((String)row.get("RULE_TYPE_ID")).trim());
            String  highlightableInd = (String) row.get("HIGHLIGHTABLE_IND");
            Boolean isHighlightable  = StringUtil.isEmptyIgnoreSpace(highlightableInd) ? null
                                                                                      : "1".equals(highlightableInd) ? Boolean.TRUE
                                                                                                                     : Boolean.FALSE;

            // categorize this macro and the context into a case of
            // macro behavior type ...
            MacroBehavior  behavior = getMacroBehavior(macroName, ruleTypeKey, isHighlightable);
            if (log.isDebugEnabled()) log.info("Behavior "+behavior+" "+ruleTypeKey+" "+macroName+" "+isHighlightable);

            // and handle each of the behaviors
            // accordingly ...
            switch (behavior) {
                case DEPRECATED_AUTH_MACRO_IN_TENANT_ENV        :
                case GOOD_NON_QUEUING_MACRO                     :
                    row.put("ALERT_TYPE", "");
                    macroDefinitions.add(row);
                    break;
                case GOOD_HIGHLIGHTING_MACRO                    :
                    row.put("ALERT_TYPE", highlightableAlertTypeCode);
                    macroDefinitions.add(row);
                    break;
                case GOOD_ALERTING_MACRO                        :
                    boolean firstTime = true;

                    // add this macro for every configured alert type
                    for (String alertTypeCode : nonHighlightCodes) {

                        // reuse the original row the first time
                        if (!firstTime) row = new HashMap<String, Object>(row);
                        row.put("ALERT_TYPE", alertTypeCode);
                        macroDefinitions.add(row);
                        firstTime = false;
                    }
                case BAD_QUEUE_RESPONSE_MACRO_IN_NON_QUEUING_RULE_TYPE    :
                case BAD_TENANT_ONLY_MACRO_IN_NON_TENANT_ENV    :
                case BAD_HIGHLIGHTING_MACRO_WITHOUT_XAMS        :
                    break;
                default                                         :
                     log.error("Unrecognized macro behavior: "+behavior+" "+ruleTypeKey+macroName+isHighlightable);
                     break;
            }
        }

        // return the definitions for the macros that can be used
        // in this application
        if ( log.isDebugEnabled() ) log.info("Macro definitions:\n" + StringUtils.toString(macroDefinitions, "\n"));
        return macroDefinitions;
    }

    @Override
    public Collection<Map<String,Object>> getSegmentTransactions(String segmentAcronym) throws ServiceException {
        Map params = new HashMap();
        params.put("segmentAcronym", segmentAcronym);
        return (Collection<Map<String,Object>>) _dao.getAll("getSegmentTransactions", params, ITypeLiteral.MAP_SO.refClass());
    }
    
    @Override
    public void noteTransactionDateRangeForSession( HttpSession session ) {

        try {

	        // use the date range already noted in the session, or
	        // compute and note one if the session has none
	        Date maxDateFromSession = (Date) session.getAttribute("transactionLatestDate"  );
	        Date minDateFromSession = (Date) session.getAttribute("transactionEarliestDate");
	        if (maxDateFromSession != null && minDateFromSession != null) {
	            if ( log.isDebugEnabled() ) log.info("Using session date range: "+minDateFromSession+" : "+maxDateFromSession+" for "+session.getAttribute("username"));
	        }
	        else {
	            DateRanger.noteTransactionDateRangeForSession(session, getCvsBuildVersion());
	        }
        }
        catch ( IllegalStateException isx ) {
            log.warn("Cannot access transaction date range because the session is no longer valid");
        }
	}

}
