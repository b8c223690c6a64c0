package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.tas.TASClient;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.FlyweightCDATA;

/**
 * Service implementation for rule repository manipulation.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements
        RuleRepositoryService, SystemNoteCodes {
    private final Log log = LogFactory.getLog(getClass().getName());
    Map<Integer, List<FieldDefinition>> segFieldsMap = new HashMap<Integer, List<FieldDefinition>>();
    Map<String, FieldDefinition> fieldMap = new HashMap<String, FieldDefinition>();

    Map<String, SegmentDefinition> segIdVerSegmentMap = new HashMap<String, SegmentDefinition>();
    private RulesService theRulesService = null;
    /**
     * Helper class for exporting rules.
     */
    class RuleBuilder
    {
        // Base rule ids to RuleItem objects
        Map baseRuleMap = new HashMap();
        private RuleRepositoryService repositoryService = RuleRepositoryServiceImpl.this;
        private RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");

        /**
         * Exports the Rules of Interest and the other Rules that are related through Rule Dependencies graph.
         * @param rulesOfInterest The Rules to export.
         * @return XML doc with the rule definitions
         * @throws ServiceException on error
         */
        String exportRules(
                Collection rulesOfInterest,
                Workflow lookThruFrom,
                Long businessUnitId) throws ServiceException, UnsatisfiedDependencyException, CircularDependencyException
        {
            baseRuleMap = new HashMap();
            Document document = DocumentHelper.createDocument();
            document.setXMLEncoding( "UTF-8" );
            Element root = document.addElement("RuleList");

            root.addAttribute("messageAPIVersion",rulesService.getMessageApiVersion());
            root.addAttribute("applicationVersion",this.getClass().getPackage().getImplementationVersion());
            root.addAttribute("rulesCatalogVersion","4.3.20151030");
            root.addAttribute("messageAPIVersion",rulesService.getMessageApiVersion());
            //add ruleExportVersion
            root.addAttribute("ruleExportVersion","3.0");


            // Export the rules
            List rules = repositoryService.getRulesInExportFamily(rulesOfInterest, lookThruFrom, businessUnitId);

            // Create a base rule map that will be used for dependency processing lookups
            for( Iterator iter = rules.iterator(); iter.hasNext(); )
            {
                RuleItem rule = (RuleItem)iter.next();
                baseRuleMap.put( rule.getBaseRuleId(), rule );
            }

            // Create XML representation of the rules
            for( Iterator iter = rules.iterator(); iter.hasNext(); )
            {
                RuleItem rule = (RuleItem) iter.next();
                exportRule( rule, root );
            }
            try
            {
                // Render the XML as a string
                OutputFormat format = new OutputFormat();
                format.setEncoding( "UTF-8" );
                StringWriter stringWriter = new StringWriter();
                XMLWriter writer = new XMLWriter( stringWriter, format );
                writer.write( document );
                writer.close();
                return stringWriter.toString();
            } catch ( IOException e )
            {
                throw new ServiceException( new ResourceEntry("rules.ruleAction.ruleRepoService.errorWritingExportedRules.txt"), e );
            }
        }

        /**
         * Creates XML representation of a rule.
         * @param rule The rule to export
         * @param parent Parent element in XML doc where new rule element should go
         * @throws ServiceException on error
         */
        private void exportRule( RuleItem rule, Element parent ) throws ServiceException
        {
            Element ruleElem = parent.addElement( "Rule" );
            ruleElem.addAttribute( "ruleId", "" + rule.getId() );
            ruleElem.addAttribute( "baseRuleId", "" + rule.getBaseRuleId() );
            ruleElem.addAttribute("version", "" + rule.getVersion());
            ruleElem.addAttribute( "type", rule.getRuleType().getName() );

            // Rule name
            Element ruleNameElem = ruleElem.addElement( "name" );
            ruleNameElem.add( new FlyweightCDATA( getSafeXmlChars(rule.getName()) ) );
            // Rule text
            Element ruleCodeElem = ruleElem.addElement( "code" );
            ruleCodeElem.add( new FlyweightCDATA( getSafeXmlChars(rule.getCode()) ) );
            // Rule description
            Element ruleDescElem = ruleElem.addElement( "desc" );
            ruleDescElem.add( new FlyweightCDATA( getSafeXmlChars(rule.getDescription()) ) );
            // Rule Business Unit
            ruleElem.addAttribute( "multiOrgKey", rule.getMultiOrgNode().getKey().trim() );
            ruleElem.addAttribute("multiOrgName", rule.getMultiOrgNode().getName());
            // Current workflow
            ruleElem.addAttribute( "workflow", rule.getWorkflow().getState() );
            // Alert reason
            Element ruleAlertReasonElem = ruleElem.addElement( "alertReason" );
            ruleAlertReasonElem.add( new FlyweightCDATA( getSafeXmlChars(rule.getAlertReason()) ) );
            // Alert type code
            Element ruleAlertTypeElem = ruleElem.addElement( "alertType" );
            ruleAlertTypeElem.add( new FlyweightCDATA( rule.getAlertTypeCode() ) );
            // Export components (for collaborative rules)
            List<Component> components = rule.getComponents();
            for (Component comp : components) {
                if ("ACTIVITY".equals(comp.getComponentType())) {  //note in rules template there is only one activity.  but in DB there can be multiple activities.
                    if ("ACTIVITY".equals(comp.getComponentType())) {
                        if (comp.getComponentFieldName().trim().endsWith("2") || comp.getComponentFieldName().trim().endsWith("3")) {
                            continue;
                        }
                    }
                }
                Element componentElem = ruleElem.addElement( "component" );
                componentElem.addAttribute("componentField", comp.getComponentFieldName());
                componentElem.addAttribute("componentValue", comp.getComponentValue());
            }

            QueueService queueService = (QueueService)AppRegistryFactory.getAppRegistry().getBean("queueService");
            // Queue
            if (rule.getQueueId() != null) {
                Queue queue = queueService.getQueue(new Long(rule.getQueueId().intValue()));
                String queueName = queue != null ? queue.getName() : "";
                ruleElem.addAttribute("queue", getSafeXmlChars(queueName));
            }
            // Export variables
            rulesService.exportVariables(ruleElem, rule.getUsedVariables());

            // Export rule dependencies
            Set dependencies = rule.getRuleDependencies();
            for( Iterator iter = dependencies.iterator(); iter.hasNext(); )
            {
                RuleDependency dependency = (RuleDependency) iter.next();
                Element dependencyElem = ruleElem.addElement( "dependency" );
                RuleItem dependencyRule = (RuleItem) baseRuleMap.get( dependency.getBaseRuleId() );
                dependencyElem.addAttribute("ruleId", "" + dependencyRule.getId());
                dependencyElem.addAttribute("baseRuleId", "" + dependency.getBaseRuleId());
            }

            // Export rule execution options
            String executionOrderType = rule.getExecutionOrderType().toString();
            ruleElem.addAttribute("executionOrderType", executionOrderType);
            if (rule.getExecutionOrderType().intValue() != 0) {
                String executionOrderPriority = rule.getExecutionOrderPriority().toString();
                ruleElem.addAttribute("executionOrderPriority", executionOrderPriority);
            }

            // Is guided?
            if (rule.isGuidedRule()) {
                // 1 = guided
                ruleElem.addAttribute("guidedRuleType", "1");
                // Expression
                Element expressionsElem = ruleElem.addElement( "expressions" );
                expressionsElem.add(new FlyweightCDATA( Base64.encodeBase64String(rule.getExpressionBytes())));
            }
        }

        private String getSafeXmlChars(String unsafe) {
            String safe = "";
            if (unsafe != null) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < unsafe.length(); i++) {
                    // Control characters 0-31 or 127-159 (other than tab, newline, carriage return and NEL) go to spaces,
                    // they can cause problems with retrieving the data as XML.
                    char chr = unsafe.charAt(i);
                    if ("\t\n\r\u0085".indexOf(chr) < 0 && (chr <=  0x1F || chr >= 0x7F && chr <= 0x9F)) {
                        sb.append(" ");
                    } else {
                        sb.append(chr);
                    }
                }
                safe = sb.toString();
            }
            return safe;
        }

    }


    /**
     * Implementation of RuleRepositoryService.getRulesInBuild
     * @see com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService#getRulesInBuild(Integer)
     */
    public List getRulesInBuild(Integer buildID) throws ServiceException
    {
        Map params = new HashMap();
        params.put("buildID", buildID);
        //add business unit id in order to do business unit based query.
        params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
        params.put("rule_max_rows_per_page",getRulesService().getProperty("rule_max_row_count","1000"));
        List l = _dao.retrieveList("getRulesInBuild", params);
        return l;
    }

    /**
     * Implementation of RuleRepositoryService.getListOfFields
     * @see com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService#getListOfFields(String, String)
     */
    public List getListOfFields(String ruleID, String getUserVariables) throws AuthorizationException
    {
        Map params = new HashMap();
        params.put("ruleID", ruleID);
        if (getUserVariables != null) {
            params.put("getUserVariables", "y");
        }
        return _dao.retrieveList("getRuleFields",params);
    }

    public List getTxnTables(String ruleID) throws ServiceException
    {
        Map params = new HashMap();
        params.put("ruleID", ruleID);
        List<Map> txnTables = new ArrayList<Map>();
        txnTables = _dao.retrieveList("getTxnTables",params);
        if (txnTables.size() == 0) {
            TransactionDefinition transaction = (TransactionDefinition)_dao.retrieve("getTxnDefinitionForRule",params);
            List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
            for(int i = 0; i < tableNames.size(); i++) {
                Map tableName = new HashMap();
                String tableNameStr = tableNames.get(i).trim();
                tableName.put("TDRTABLENAME", tableNameStr);
                tableName.put("TDRTABLENAMEVXX", tableNameStr + "_VXX");
                txnTables.add(tableName);
            }
        }
        return txnTables;
    }

    public List getUVRules(String buildId, String uv) {
       Map params = new HashMap();
       params.put("buildId", buildId);
       params.put("field_businessname", uv);
       return _dao.retrieveList("getUVRules", params);
    }

    /**
     * Retrieves the transactions from the transaction repository.  If a ruleID is present, the
     * transactions associated with both rule Id and buildId is retrieved.  Otherwise the transactions
     * are looked up by field_id, segment_id and lookup_key.
     *
     * @param  ruleID
     * @param  buildID
     * @param  field_id
     * @param  segment_id
     * @param  lookup_key
     * @param  rs
     * @return result the transaction result
     */
    public List getTxns(String ruleID, String buildID, String field_id, String segment_id, String lookup_key,
                        RulesService rs) throws ServiceException
    {
        //Passing in ruleID if we are doing the search from Rules.
        //Passing in field_id and segment_id if we are doing the search from Rules->Variable.

        List<HashMap> txns = new ArrayList<HashMap>();
        List<Map> tdrTableNames = new ArrayList<Map>();
        List<Map> listOfRuleFields = new ArrayList<Map>();

        Map params = new HashMap();

        if (ruleID != null) {
            tdrTableNames = this.getTxnTables(ruleID);
            listOfRuleFields = this.getListOfFields(ruleID,null);

            params.put("tableNames",tdrTableNames);
            params.put("listOfRuleFields",listOfRuleFields);
        } else {
            //We are here because we were called from the Variables functionality
            params.put("fieldId",field_id);
            tdrTableNames = _dao.retrieveList("getUserVariableTxnTables",params);
        }

        //Get the maximum row count, shared among the tables
        int maxRowCount = Integer.parseInt(getRulesService().getProperty("rule_max_row_count","1000"));
        int rowsPerTable = maxRowCount;
        if (tdrTableNames.size() > 0) {
            rowsPerTable = maxRowCount / tdrTableNames.size();
        }

        for(int i = 0; i < tdrTableNames.size(); i++) {

            Map p = new HashMap();
            p.put("tableName", tdrTableNames.get(i).get("TDRTABLENAME"));
            p.put("tableNameVXX", tdrTableNames.get(i).get("TDRTABLENAMEVXX"));
            p.put("listOfFields", listOfRuleFields);

            List<Map> listOfFields = _transactionRepositoryDAO.retrieveList("getAvailCols", p);

            // Only retrieve more recent transactions.
            Calendar local = new GregorianCalendar();
            local.add(Calendar.DATE, -7);
            Date sevenDaysAgo = local.getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            p.put("date", dateFormat.format(sevenDaysAgo));

            String whereClause="";
            if (ruleID != null) {
                //We are here because we called it from the Rules action.
                p.put("buildID",buildID);
                p.put("ruleID", ruleID);

                //Get the transaction ids
                List cmx_tran_ids = _dao.retrieveList("getTxnIds", p);
                p.put("cmx_tran_ids", cmx_tran_ids);
            } else {
                //Here we are calling from the Variable action, so we need to setup the join,
                // the lookup key and the uvr id. Quotes are doubled to keep the values inside the SQL literals.
                whereClause = "a.cmx_tran_id=b.cmx_tran_id and b.vxx_lookup_key = '" +
                org.apache.commons.lang.StringUtils.replace(lookup_key, "'", "''") + "' and b.vxx_uvr_id = '" +
                org.apache.commons.lang.StringUtils.replace(segment_id, "'", "''") + "'";
            }

            p.put("whereClause",whereClause);

            Map constantField0 = new HashMap();
            constantField0.put("FIELDNAME","a.rqo_proc_utc_datetime");
            listOfFields.add(constantField0);

            Map constantField1 = new HashMap();
            constantField1.put("FIELDNAME","a.cmx_tran_id");
            listOfFields.add(constantField1);

            Map constantField3 = new HashMap();
            constantField3.put("FIELDNAME","encoding");
            listOfFields.add(constantField3);

            Map constantField4 = new HashMap();
            constantField4.put("FIELDNAME","vxx_seg_id_version");
            listOfFields.add(constantField4);

            Map constantField5 = new HashMap();
            constantField5.put("FIELDNAME","smh_acct_type||smh_activity_type as tranType");
            listOfFields.add(constantField5);

            if (ruleID != null) {
                Map constantField6 = new HashMap();
                constantField6.put("FIELDNAME","vxx_uvr_id");
                listOfFields.add(constantField6);

                Map constantField7 = new HashMap();
                constantField7.put("FIELDNAME","vxx_lookup_key");
                listOfFields.add(constantField7);
            } else {
                Map constantField2 = new HashMap();
                constantField2.put("FIELDNAME","b.vxx_build_num");
                listOfFields.add(constantField2);
            }

            Map variableData = new HashMap();
            List l = null;
            try{
                String engine = rs.getSasAccessEngineName(RulesConstants.TransactionSource.TDR);
                // Add on the variable_data columns to the list.
                // DB2 and Teradata read the whole segment data column instead.
                if ("DB2".equals(engine)|| "Teradata".equals(engine)) {
                    variableData.put("FIELDNAME", "SEGMENT_DATA");
                    listOfFields.add(variableData);
                } else {
                    Map variable_data_00 = new HashMap();
                    variable_data_00.put("FIELDNAME", "variable_data_00");
                    listOfFields.add(variable_data_00);

                    Map variable_data_01 = new HashMap();
                    variable_data_01.put("FIELDNAME", "variable_data_01");
                    listOfFields.add(variable_data_01);

                    Map variable_data_02 = new HashMap();
                    variable_data_02.put("FIELDNAME", "variable_data_02");
                    listOfFields.add(variable_data_02);

                    Map variable_data_03 = new HashMap();
                    variable_data_03.put("FIELDNAME", "variable_data_03");
                    listOfFields.add(variable_data_03);

                    Map variable_data_04 = new HashMap();
                    variable_data_04.put("FIELDNAME", "variable_data_04");
                    listOfFields.add(variable_data_04);

                    Map variable_data_05 = new HashMap();
                    variable_data_05.put("FIELDNAME", "variable_data_05");
                    listOfFields.add(variable_data_05);

                    Map variable_data_06 = new HashMap();
                    variable_data_06.put("FIELDNAME", "variable_data_06");
                    listOfFields.add(variable_data_06);

                    Map variable_data_07 = new HashMap();
                    variable_data_07.put("FIELDNAME", "variable_data_07");
                    listOfFields.add(variable_data_07);

                    Map variable_data_08 = new HashMap();
                    variable_data_08.put("FIELDNAME", "variable_data_08");
                    listOfFields.add(variable_data_08);
                }
                p.put("fieldNames", listOfFields);
                p.put("rule_max_rows_per_page", rowsPerTable);
                if (listOfFields.size() > 0 && txns.size() < maxRowCount) {
                    txns.addAll (_transactionRepositoryDAO.retrieveList("getTxns", p));
                }
            } catch (Exception e) {
                // Do not fail; the results could be incomplete
                log.info("Transaction database is not available.");
            }
        }

        return txns;
    } 

    public SegmentDefinition getSegmentForTenant(String segmentIdVersion) throws ServiceException
    {
        Map params = new HashMap();

        params.put("tenantMultiOrgId", getRulesService().getUsableTenantNode().getId());

        params.put("segmentIdVersion", segmentIdVersion);

        List<SegmentDefinition> segmentDefinitions = _dao.retrieveList("getSegmentDefinitionForTenant", params);

        return segmentDefinitions.get(0);
    }

    public SegmentDefinition getSegmentForSegId(String segIdVersion) {
        if (StringUtil.isEmptyIgnoreSpace(segIdVersion) || segIdVersion.trim().length() < 6) {
            // nothing to do.
            return null;
        }
        // segments are looked up by the first six characters of the segment id version
        String segIdV = segIdVersion.trim().substring(0, 6);
        SegmentDefinition sd = segIdVerSegmentMap.get(segIdV);
        if (sd == null) {
            String segIdVInternal = org.apache.commons.lang.StringUtils.overlay(segIdVersion.trim(), "##", 4, 6);
            try {
                sd = segIdVerSegmentMap.get(segIdVInternal.substring(0, 6));
                if (sd != null) {
                    sd = (SegmentDefinition)sd.clone();
                    // adjust the segment information
                    sd.setSegIdVersion(segIdVersion.trim());
                    sd.setVarSegIdentifier(segIdV.substring(4, 6));
                    sd.setAcronym(org.apache.commons.lang.StringUtils.overlay(sd.getAcronym(), sd.getVarSegIdentifier(),
                            1, 3));
                }
            } catch (CloneNotSupportedException e) {
                // keep the definition as found.
            }
        }
        return sd;
    }

    /**
     * Retrieves the fields of a segment definition in position order.
     *
     * @param fieldId
     * @param segmentDefinition
     * @param buildId
     * @param segmentLength
     * @return the fields of the segment, or null if no segment definition is given
     * @throws AuthorizationException
     */
    public List<FieldDefinition> getFieldsForSegmentDefinition(String fieldId,
                SegmentDefinition segmentDefinition,
                int buildId,
                int segmentLength) throws AuthorizationException {

        HashMap params = new HashMap();
        params.put("buildId",buildId);
        if (segmentDefinition != null) {
            params.put("segmentId",segmentDefinition.getSegmentId());
            params.put("segmentHeader",segmentLength);
            params.put("businessUnitIDs",_authorizationManager.getBusinessUnitIds());
            if (fieldId != null) {
                params.put("fieldId",fieldId);
            }
            List<FieldDefinition> fields = _dao.retrieveList("getFieldDefinitionInPositionOrderForSegment",params);
            segFieldsMap.clear();
            for (FieldDefinition field : fields) {
                Integer segmentId = field.getSegmentId();

                List<FieldDefinition> segFields = segFieldsMap.get(segmentId);
                if (segFields == null) {
                    segFields = new ArrayList<FieldDefinition>();
                    segFieldsMap.put(segmentId, segFields);
                }
                segFields.add(field);
                String fieldName = field.getName();
                  // field names may contain leading or trailing spaces.
                  fieldName = fieldName.trim();
                  field.setName(fieldName);
                fieldMap.put(fieldName.toUpperCase(), field);
            }
        }
        return segmentDefinition != null ? segFieldsMap.get(segmentDefinition.getSegmentId()) : null;
    }

    public Integer getSegmentLength() {
        return (Integer)_dao.retrieve("getSegmentLength",null);
    }

    private TypeModel getTypeModel() {
        return ApplicationInitializer.instance().initWeb().getTypeModel();
    }
    /**
     * Returns the field types of a transaction type, with counts when a client is given.
     * @param transactionType
     * @param businessUnitId
     * @param filter
     * @param client
     * @param schema
     * @return the field types
     * @throws ServiceException
     */
    public List<FieldType> getFieldTypes(String transactionType, Long businessUnitId, Filter<FieldType> filter, TASClient client, String schema) throws ServiceException {
        List<FieldType> fieldTypes = getTypeModel().getAllFieldsByTxnTypeName(transactionType, businessUnitId, filter);
        if (client != null) {
            fieldTypes = getCounts(schema, transactionType, fieldTypes, client);
        }
        return fieldTypes;
    }
}
