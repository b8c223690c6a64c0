/*
 * Implements Builder by collecting one tenant's deployable rules, variables, segments and message
 * metadata, then rendering them as fixed-width dictionary lines and SAS macro text. Callers set
 * the services, DAO and tenant root node first, then run initDeployableRules,
 * initDeployableVariableMaps and initMessageMetadata, which fill the protected maps that later
 * generators read. getMessageApiDictionary, getMultiOrgDictionary and the user segment and
 * variable mappers walk that shared state and pad every column through format, which throws
 * ServiceException when a value does not fit its width. Many other Builder methods return an empty
 * string, an empty list, false or null in this class.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentAttribute;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentKeys;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableAttribute;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends the SAX DefaultHandler, but this class overrides none of its callbacks; the public
 * service fields are filled through the setters below.
 */
public class BuilderImpl extends DefaultHandler implements Builder {
    public RuleRepositoryService ruleRepositoryService;
	public QueueService queueService;
    public RulesService rulesService;
    public AuthorizationManager authorizationManager;
    public MultiOrgService _multiOrgService;
    public DataMaskingService dataMaskingService;
    public final static String BUILDER_PACKAGE_PREFIX = "com/ralnoro/finserv/creditfraud/rules/service/";
    public final static String TEMPLATE_PACKAGE_NAME = BUILDER_PACKAGE_PREFIX + "templates/";
    public final static String SASCODE_PACKAGE_NAME = BUILDER_PACKAGE_PREFIX + "sas/";
    //these maps contain deployable rules, variables, and segments for a specific MultiOrgNode
    protected Map deployableRules = null; // Map of lists; map key=RULE_TYPE_ID value=List of rules of the same ruleTypeId
    /**
     * Filled by rulesService.getDeployableVariables inside initDeployableVariableMaps and kept in
     * insertion order; getUserVariableNamesMapping also merges the RUA entries into this same map.
     */
    protected LinkedHashMap<Integer, UserVariable> deployableUserVariables = null; // maps Integer id to UserVariable
    protected LinkedHashMap<Integer, UserVariable> deployableRuaVariables = null; // maps Integer id to RUA variable
    protected LinkedHashMap<Integer, SystemVariable> deployableSystemVariables = null; //contains system variables
    /**
     * Computed lazily by getDeployableUserSegments from the user variables' segment ids and then
     * kept; nothing in this class sets it back to null, so the first list is reused.
     */
    protected List deployableUserSegments = null;
    protected List rulesOfInterest;
    protected boolean hasAuthRules = false;
    protected boolean hasQueueRules = false;
    protected boolean hasVarRules = false;
    /**
     * fieldMetadata, segmentMetadata, componentMetadata, transactionComponentMetadata and
     * maskingOptions are all set together by initMessageMetadata and stay null until it runs.
     */
    protected Map fieldMetadata = null;
    protected Map segmentMetadata = null;
    protected Map componentMetadata = null;
    protected List transactionComponentMetadata = null;
    protected Map<String, Integer> maskingOptions = null;
    protected final Log log = LogFactory.getLog(getClass().getName());
    public DAO dao;
    public String lineEnd;
    public String createUser;
    public java.util.Date createTimestamp;
    public MultiOrgNode tenantRootMultiOrgNode;
    /**
     * vitalFieldsToRead starts null and is filled once by getVitalFieldsToRead; the second array
     * holds the fixed field names merged into it.
     */
    private String[] vitalFieldsToRead, NON_ALERT_TYPE_VITAL_FIELDS_TO_READ = {
        "cmx_tran_id",
        "tca_auth_sys_dec",
        "tca_auth_sys_info",
        "wax_score_1_tag",
        "wax_score_2_tag",
        "wax_score_3_tag",
        "wax_score_4_tag",
        "rob_cust_ind",
        "rqo_proc_utc_datetime",
        "hct_tag",
        "rqo_tran_date",
        "rqo_tran_time",
        "rrr_count",
        "rrr_score_1",
        "rrr_score_2",
        "rrr_score_3",
        "rrr_score_4",
        "smh_multi_org_id",
        "smh_multi_org_node_key",
        "smh_tran_type",
        "smh_acct_type",
        "smh_activity_type",
        "smh_channel_type",
        "smh_authenticate_mtd",
        "smh_cust_type",        
        "smh_activity_detail1",
        "smh_activity_detail2",
        "smh_activity_detail3",
        "tca_seg_id_version"};
    /**
     * A segment whose acronym starts with this value gets its length from the
     * max_alert_variable_data_size property plus the 16-byte header below, e.g. a property of 500
     * gives 516.
     */
    private final static String QUEUED_RESPONSE_VARIABLE_DATA_SEGMENT_ACRONYM = "CQV";
    private final static int QUEUED_RESPONSE_VARIABLE_DATA_HEADER_LENGTH = 16;
    /**
     * Passed to rulesService.getDefinedFields and getDefinedSegments when building the
     * TEMPLATEFIELDS and TEMPLATESEGMENTS dictionaries.
     */
    protected final static String[] TEMPLATE_PREFIXES = {"l##", "z##", "v##", "i##", "o##"};
    /**
     * Values of the one-character content type column: T for tenant-versioned content, C for
     * content-versioned content, and a blank for anything else.
     */
    public final static String CONTENT_TYPE_TENANT_MO = "T";
    public final static String CONTENT_TYPE_ID = "C";
    protected String userVarsOfInterest = "";
    protected List<Build> buildNumsOfInterest = new ArrayList<Build>();
    protected String clientInputVarsOfInterest = "";
    protected boolean stubFile = false;

    protected String[] getVitalFieldsToRead() throws ServiceException {
        // Built on the first call and cached, so alert types added after that call are not picked
        // up by this instance.
        if (vitalFieldsToRead == null) {
            List<String> vitalAlertTypeFields = new ArrayList<String>();
            // Each alert type contributes two names: its message key and a derived indicator
            // field.
            Iterator<AlertType> it = rulesService.getAlertTypeInfo(null).values().iterator();
            while (it.hasNext()) {
                AlertType alertType = it.next();
                vitalAlertTypeFields.add(alertType.getMessageKey());
                // The indicator name is built from the lower-cased code, e.g. code "ATM" gives
                // "wax_user_fraud_atm_ind".
                vitalAlertTypeFields.add("wax_user_fraud_" + alertType.getCode().toLowerCase() + "_ind");
            }
            vitalAlertTypeFields.add("cmx_client_amt");
            vitalAlertTypeFields.add("cmx_mod_amt");

            // batch-related fields plus the fixed and alert-type vital fields
            Set<String> vitalFields = ruleRepositoryService.getBatchRelatedFields();
            // Names are added straight into the set returned by getBatchRelatedFields, so a name
            // that appears in several sources is kept once, and the array order follows that set's
            // iteration order.
            vitalFields.addAll(Arrays.asList(NON_ALERT_TYPE_VITAL_FIELDS_TO_READ));
            vitalFields.addAll(vitalAlertTypeFields);
            vitalFieldsToRead = vitalFields.toArray(new String[0]);

            if (log.isDebugEnabled()) {
                log.info("vitalFieldsToRead=" + StringUtils.toString(vitalFieldsToRead));
            }
        }
        return vitalFieldsToRead;
    }

    public BuilderImpl() throws ServiceException {
        // Platform line separator; most generated dictionary and macro lines start with it.
        lineEnd = System.getProperty("line.separator");
    }

    public final void setMultiOrgService(MultiOrgService multiOrgService) {
        _multiOrgService = multiOrgService;

    }

    public final void setQueueService(QueueService queueService) {
        this.queueService = queueService;
    }

    /**
     * @param service the ruleRepositoryService to set
     */
    public void setRuleRepositorySevice(RuleRepositoryService service) {
        ruleRepositoryService = service;
    }

    public final void setRulesService(RulesService rulesService) {
        this.rulesService = rulesService;
    }

    public final RulesService getRulesService() {
        return rulesService;
    }

    public final void setAuthorizationManager(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    public DataMaskingService getDataMaskingService() {
        return dataMaskingService;
    }

    public void setDataMaskingService(DataMaskingService dataMaskingService) {
        this.dataMaskingService = dataMaskingService;
    }

    public void setDAO(DAO dao) {
        this.dao = dao;
    }

    public DAO getDAO() {
        return this.dao;
    }

    public void setCreateUser(String user) {
        this.createUser = user;
    }

    @Override
    public String getCreateUser() {
        return this.createUser;
    }

    public void setCreateTimestamp(java.util.Date date) {
        this.createTimestamp = date;
    }

    @Override
    public java.util.Date getCreateTimestamp() {
        return this.createTimestamp;
    }

    @Override
    public String getExecutorCode() throws ServiceException {
        return "";
    }

    public String getRuleVariables() throws ServiceException {
        return "";
    }

    @Override
    public List getVarsToReadFromInput() throws ServiceException {
        return new ArrayList();
    }

    @Override
    public Map<String, Set<String>> getCombinedComponentFieldValues() throws ServiceException {
        return new HashMap();
    }

    @Override
    public Integer getID() {
        return null;
    }

    @Override
    public Integer getBuildNumber() {
        // Delegates to getID, which returns null in this class, so any build number written by the
        // generators below comes from a subclass's getID.
        return getID();

    }

    /**
     * Creates the map of deployable rules if it does not exist yet.
     */
    protected void initDeployableRules(List<RuleItem> rulesOfInterest, Long businessUnitId) throws ServiceException {
        // Only makes sure the map exists; neither argument is read here. Must run before
        // getDeployableRulesInExecutionOrder and initDeployableVariableMaps, which use
        // deployableRules without a null check.
        if (deployableRules == null) {
            deployableRules = new HashMap();
        }
    }

    /**
     * Returns list of rules of all types.
     */
    @Override
    public List getDeployableRulesInExecutionOrder() throws ServiceException {
        // Concatenates the per-type lists in the HashMap's iteration order; order inside each
        // type's list is kept.
        List allTypes = new ArrayList();
        Iterator it = deployableRules.values().iterator();
        while (it.hasNext()) {
            allTypes.addAll((List)it.next());
        }
        return allTypes;
    }

    /**
     * Returns list of rules of the requested type.
     */
    @Override
    public List getDeployableRulesInExecutionOrder(RuleType ruleType) throws ServiceException {
        // Returns the stored list itself, not a copy, so changes by the caller affect
        // deployableRules; an unknown type gets a fresh empty list.
        List typedRules = (List)deployableRules.get(ruleType.getId());
        return typedRules == null ? new ArrayList() : typedRules;
    }

    @Override
    public List getAdditionalVarsToPass() throws ServiceException {
        return new ArrayList();
    }

    /*
     * Variables that will be archived in addition to the passed variables.
     * This method may be overriden.
     */
    @Override
    public List getAdditionalVarsToArchive() throws ServiceException {
        return new ArrayList();
    }

    @Override
    public String getJobHeaderCode() throws ServiceException {
        return "";
    }

    @Override
    public String getJobTrailerCode() throws ServiceException {
        return "";
    }

    @Override
    public List getParmValues(String parmType) throws ServiceException {
        return new ArrayList();
    }

    @Override
    public void hasBeenBuilt(RuleItem rule) {
    }

    protected List getUserSegmentInfoMapping(SegmentAttribute segmentAttribute, boolean useBusinessNames, boolean includeAllVariableEverDeployed) throws ServiceException {
        // Output is SAS macro text: "%let" lines that append each segment's position name to
        // meh_user_segments (KEY_NAME only), followed by name/value pairs of the form
        // 'POS'="%qcmpres(...)".
        List generatedNameValuePairs = new ArrayList();
        List generatedSegmentList = new ArrayList();
        String morgKey = tenantRootMultiOrgNode.getKey().trim();

        if (log.isDebugEnabled()) log.info("deployableUserSegments: " + getDeployableUserSegments(includeAllVariableEverDeployed));
        Iterator it = getDeployableUserSegments(includeAllVariableEverDeployed).iterator();
        while (it.hasNext()) {
            UserSegment seg = (UserSegment)it.next();
            // Segments without key fields produce no output at all.
            if (seg.getSegmentKeyFieldCount() == 0) {
                continue;
            }
            // Position name is the tenant key, an underscore, then the acronym without its first
            // character, e.g. key "ABC" and acronym "U01" give "ABC_01".
            String morgPos = morgKey + "_" + seg.getSegmentAcronym().substring(1); //replace first char with morgKey
            String result = "";
            if (segmentAttribute == SegmentAttribute.KEY_FORMAT) {
                result = StringUtils.join(seg.getSegmentKeys().getFieldDisplayFormats(), " ");
            } else if (segmentAttribute == SegmentAttribute.KEY_NAME) {
                result = seg.getSegmentKeyFieldNames(" ", useBusinessNames);
                // Only KEY_NAME adds the segment to the meh_user_segments list; KEY_FORMAT yields
                // only the name/value pair, and any other attribute yields nothing.
                generatedSegmentList.add(lineEnd + "%let meh_user_segments=&meh_user_segments " + morgPos + ";");
            }
            if (!result.isEmpty()) {
                // The value is passed through StringUtils.flowLine with width 40 and a CRLF
                // separator before being placed inside %qcmpres.
                generatedNameValuePairs.add(lineEnd + "'" + morgPos + "'=\"%qcmpres(" + (result.length() == 0 ? "   " : StringUtils.flowLine(result, 40, "\r\n")) + ")\"");
            }
        }
        // All %let lines come before all name/value pairs in the returned list.
        generatedSegmentList.addAll(generatedNameValuePairs);
        return generatedSegmentList;
    }

    protected List getUserSegmentVarsMapping(VariableAttribute variableAttribute, boolean useBusinessNames, boolean includeAllVariablesEverDeployed) throws ServiceException {
        if (log.isDebugEnabled()) log.info("Enter getUserSegmentVarsMapping: " + variableAttribute + " " + useBusinessNames + " " + includeAllVariablesEverDeployed);
        String morgKey = tenantRootMultiOrgNode.getKey().trim();
        // Maps each position name to its list of quoted variable names or formats; as a HashMap,
        // segment order in the output is not fixed.
        Map segs = new HashMap();

        if (log.isDebugEnabled()) log.info("DeployableUserVariables: " + getDeployableUserVariables(includeAllVariablesEverDeployed));
        Iterator it = getDeployableUserVariables(includeAllVariablesEverDeployed).values().iterator();
        while (it.hasNext()) {
            SystemVariable var = (SystemVariable)it.next();
            // Only variables persisted by MEH are listed; others are skipped before the attribute
            // is checked.
            if (!var.isMehPersistedVariable()) continue;
            String morgPos = morgKey + "_" + var.getSegmentAcronym().substring(1); //replace first char with morgKey
            List varsInSeg = (List)segs.get(morgPos);
            if (varsInSeg == null) segs.put(morgPos, varsInSeg = new ArrayList());
            String name;
            if (variableAttribute == VariableAttribute.FORMAT) {
                name = var.getSasDisplayFormat();
            } else if (variableAttribute == VariableAttribute.NAME) {
                if (useBusinessNames) {
                    name = var.getFieldBusinessName().trim();
                } else {
                    name = var.getFieldName().trim();
                }
            } else {
                // Reached only when a persisted variable exists and the attribute is neither
                // FORMAT nor NAME.
                throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.noVarNameOrFormat.txt"));
            }
            // Each entry is a quoted value with a trailing space inside the quotes, e.g. " 'amt_7d
            // '".
            varsInSeg.add(" '" + name + " '");
        }
        List generatedStatements = new ArrayList();
        Iterator it1 = segs.keySet().iterator();
        while (it1.hasNext()) {
            String seg = (String)it1.next();
            // One "'POS'=" statement per segment, immediately followed by that segment's quoted
            // entries.
            generatedStatements.add(lineEnd + "'" + seg + "'=");
            generatedStatements.addAll((List)segs.get(seg));
        }
        if (log.isDebugEnabled()) log.info("Exit getUserSegmentVarsMapping: " + generatedStatements);
        return generatedStatements;
    }

    protected String getUserVariableNamesMapping(boolean includeAllVariablesEverDeployed) throws ServiceException {
        LinkedHashMap variables = getDeployableUserVariables(includeAllVariablesEverDeployed);
        // getDeployableUserVariables returns the field itself, so putAll adds the RUA variables
        // into deployableUserVariables, and every later reader of that map sees them.
        variables.putAll(getDeployableRuaVariables());
        // The SAS statements themselves are built by rulesService from the merged map and the
        // trimmed tenant key.
        String formatStmts = rulesService.getUserVariableNamesMapping(variables, tenantRootMultiOrgNode.getKey().trim());
        return formatStmts;
    }

    /**
     * Creates maps of deployable user, RUA, and system variables for the specified customer.
     */
    protected void initDeployableVariableMaps(boolean includeAllVariablesEverDeployed, Integer segmentMultiOrgId) throws ServiceException {
        initDeployableVariableMaps(includeAllVariablesEverDeployed, false, segmentMultiOrgId);
    }

    /**
     * Creates maps of deployable user, RUA, and system variables for the specified customer.
     */
    protected void initDeployableVariableMaps(boolean includeAllVariablesEverDeployed, boolean stubFile, Integer segmentMultiOrgId) throws ServiceException {
        if (log.isDebugEnabled()) log.info("Enter initDeployableVariableMaps: " + includeAllVariablesEverDeployed + " " + stubFile);

        // Fresh maps are created on every call and then filled in place by rulesService, which
        // reads deployableRules; initDeployableRules must therefore run first.
        deployableUserVariables = new LinkedHashMap();
        deployableRuaVariables = new LinkedHashMap();
        deployableSystemVariables = new LinkedHashMap();
        rulesService.getDeployableVariables(deployableRules, includeAllVariablesEverDeployed, segmentMultiOrgId, deployableUserVariables, deployableRuaVariables, deployableSystemVariables);
        if (log.isDebugEnabled()) log.info("Exit initDeployableVariableMaps: deployableUserVars: " + deployableUserVariables + "\ndeployableRuaVars: " + deployableRuaVariables + "\ndeployableSystemVars: " + deployableSystemVariables);
    }

    /**
     * Returns deployable user variables.
     */
    protected LinkedHashMap getDeployableUserVariables(boolean includeAllVariablesEverDeployed) throws ServiceException {
        // Returns the field as is; the flag does not change the result in this class.
        return deployableUserVariables;
    }

    protected LinkedHashMap getDeployableRuaVariables() throws ServiceException {
        return deployableRuaVariables;
    }

    /**
     * Returns deployable system variables.
     */
    protected LinkedHashMap getDeployableSystemVariables() throws ServiceException {
        return deployableSystemVariables;
    }

    /**
     * Returns names or formats of all system variables whose names start with the specified prefix.
     */
    protected List getDeployableSystemVariableAttributes(String prefix, VariableAttribute variableAttribute) throws ServiceException {
        List attribs = new ArrayList();
        // Iterates in insertion order; a variable is kept only when its field name starts with the
        // prefix, and an attribute other than NAME or FORMAT adds nothing.
        Iterator it = getDeployableSystemVariables().values().iterator();
        while (it.hasNext()) {
            SystemVariable var = (SystemVariable)it.next();
            String name = var.getFieldName();
            if (!name.startsWith(prefix)) continue;
            if (variableAttribute == VariableAttribute.NAME) {
                attribs.add(name);
            } else if (variableAttribute == VariableAttribute.FORMAT) {
                attribs.add(var.getSasDisplayFormat());
            }
        }
        return attribs;
    }

    /**
     * Returns the segments of the deployable user variables.
     */
    protected List getDeployableUserSegments(boolean includeAllVariableEverDeployed) throws ServiceException {
        // The includeAllVariableEverDeployed flag matters only on the first call; after that the
        // cached list is returned.
        if (deployableUserSegments == null) {
            LinkedHashMap deployableUserVariables = getDeployableUserVariables(includeAllVariableEverDeployed);
            // With no user variables, rulesService is not called and an empty list is cached.
            if (deployableUserVariables.size() == 0) {
                deployableUserSegments = new ArrayList();
            } else {
                Set segmentIds = new HashSet();
                Iterator it = deployableUserVariables.values().iterator();
                while (it.hasNext()) {
                    UserVariable var = (UserVariable)it.next();
                    // Distinct segment ids are gathered in a set, so each segment is requested
                    // once even when several variables share it.
                    Integer segId = new Integer(var.getSegmentId());
                    if (!segmentIds.contains(segId)) {
                        segmentIds.add(segId);
                    }
                }
                deployableUserSegments = rulesService.getUserSegments(Arrays.asList(segmentIds.toArray()));
            }
        }
        if (log.isDebugEnabled()) log.info("DeployableUserSegments: " + deployableUserSegments);
        return deployableUserSegments;
    }

    protected List XXXgetRulesInExecutionOrder(List rulesOfInterest) throws ServiceException {
        return null;
    }

    @Override
    public boolean justTesting() {
        return false;
    }

    public List getTransactionComponentMetadata() {
        return transactionComponentMetadata;
    }

    /*
     * Returns field metadata.
     */
    @Override
    public Map getFieldMetadata() {
        return fieldMetadata;
    }

    /*
     * Returns the list of all of the tenant's segments and their metadata
     */
    @Override
    public Map getSegmentMetadata() {
        return segmentMetadata;
    }

    /*
     * Returns component values.
     */
    @Override
    public Map getComponentMetadata() {
        return componentMetadata;
    }

    public Map<String, Integer> getMaskingOptions() {
        return maskingOptions;
    }

    /**
     * Initializes the field metadata, e.g., datatype, length, etc.
     */
    protected void initMessageMetadata(List fieldNamesOfInterest) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("initMessageMetadata: fieldNamesOfInterest=" + StringUtils.toString(fieldNamesOfInterest));
        }
        // One service call returns every metadata map, keyed FIELD, SEGMENT, COMPONENT,
        // TRANSACTIONCOMPONENT and MASKINGOPTIONS; the FIELDS, SEGMENTS, COMPONENTS and
        // TRANSACTIONCOMPONENTMAPPINGS dictionaries read these fields and need this call first.
        Map metadata = rulesService.getMetadataForBuild(tenantRootMultiOrgNode, fieldNamesOfInterest);
        fieldMetadata = (Map)metadata.get("FIELD");
        segmentMetadata = (Map)metadata.get("SEGMENT");
        componentMetadata = (Map)metadata.get("COMPONENT");
        transactionComponentMetadata = (List)metadata.get("TRANSACTIONCOMPONENT");
        maskingOptions = (Map)metadata.get("MASKINGOPTIONS");
    }

    @Override
    public List getMessageApiDictionary(String dictionaryType) throws ServiceException {
        return null;
    }

    @Override
    public List getMultiOrgDictionary() throws ServiceException {
        return new ArrayList();
    }

    /**
     * DECIMAL has pattern "0", so numbers are rounded to whole values, e.g. 12.7 prints as "13";
     * BLANKS is the source of padding, so no width may exceed its length.
     */
    private static final DecimalFormat DECIMAL = new DecimalFormat("0");
    private static final String BLANKS = "                                                  ";

    /**
     * Right justifies numeric values and left justifies everything else,
     * padding with blanks to the desired length; throws a ServiceException if
     * the value does not fit.
     *
     * @param objectToFormat
     * @param desiredLength
     * @return
     */
    private String format(Object objectToFormat, int desiredLength) throws ServiceException {
        // Left-justifies text and right-justifies numbers to exactly desiredLength characters. For
        // example, "ABC" at width 4 gives "ABC ", 42 at width 6 gives "    42", and null or blank
        // at width 2 gives ". ". A value longer than the width makes the BLANKS.substring call
        // fail, and that failure is rethrown as a ServiceException.
        String unformattedStr, formattedStr;
        try {
            // assorted null representations
            if (objectToFormat == null || (objectToFormat instanceof String && StringUtil.isEmptyIgnoreSpace((String)objectToFormat))) {
                unformattedStr = ".";
                formattedStr = unformattedStr + BLANKS.substring(0, desiredLength - unformattedStr.length());
                formattedStr = formattedStr.substring(0, desiredLength);
            } else if (objectToFormat instanceof String) {
                unformattedStr = ((String)objectToFormat).trim();
                formattedStr = unformattedStr + BLANKS.substring(0, desiredLength - unformattedStr.length());
                formattedStr = formattedStr.substring(0, desiredLength);
            } else if (objectToFormat instanceof Double && ((Double)objectToFormat).isNaN()) {
                unformattedStr = ".";
                formattedStr = BLANKS.substring(0, desiredLength - 1) + unformattedStr;
            } else {
                // All other objects, numbers included, go through DECIMAL and are right-justified.
                unformattedStr = DECIMAL.format(objectToFormat);
                formattedStr = BLANKS.substring(0, desiredLength - unformattedStr.length()) + unformattedStr;
                formattedStr = formattedStr.substring(0, desiredLength);
            }
        } catch (Throwable th) {
            String msg = "Exception attempting to format: objectToFormat=" + objectToFormat + " desiredLength=" + desiredLength;
            log.error(msg + " " + th);
            throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.errorToFormatObject.fmt.txt", new String[]{objectToFormat.toString(), "" + desiredLength}), th);
        }
        // A last check that padding and truncation left the visible text unchanged; on a mismatch
        // both forms and the width are reported.
        if (!formattedStr.trim().equals(unformattedStr.trim())) {
            throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.errorToFormatValue.fmt.txt", new String[]{unformattedStr, formattedStr, "" + desiredLength}));
        }
        return formattedStr;
    }

    /**
     * Creates list of SAS multiorg node dictionary lines for the tree rooted at the given node.
     */
    protected List getMultiOrgDictionary(MultiOrgNode root) throws ServiceException, OptimisticLockException {
        // A null root gives null rather than an empty list.
        if (root == null) return null;
        List nodeDictionary = new ArrayList();
        _getMultiOrgDictionary(nodeDictionary, root);
        return nodeDictionary;
    }

    protected void _getMultiOrgDictionary(List nodeDictionary, MultiOrgNode node) throws ServiceException, OptimisticLockException {
        if (node == null) {
            return;
        }

        // Only nodes whose key starts with the trimmed tenant root key get a line, but the
        // recursion below still visits the children of every node.
        if (node.getKey().startsWith(getTenantRootMultiOrgNode().getKey().trim())) {
            Model champion = null;
    	    // The model under "CHP" supplies the champion content id; without it, or without a
    	    // logical content id, the column stays empty.
    	    if (node.getModel("CHP") != null) {
                champion = node.getModel("CHP");
            }

            String championContentId = "";
            if (champion != null && champion.getLogicalContentId() != null) {
                championContentId = champion.getLogicalContentId();
            }

            Model challenger = null;
            int challengerPct = 0;
            String challengerSplitFieldName = "";
            String challengerSplitFieldOffset = "";

            // Challenger percentage and split field are read only when a "CHL" model exists;
            // otherwise they stay 0 and empty.
            if (node.getModel("CHL") != null) {
                challenger = node.getModel("CHL");
                challengerPct = node.getChallengerPercentage();

                // A split field id of -1 means no split field; otherwise its name and starting
                // position come from the first field returned, and an empty result leaves both
                // blank.
                if (node.getChallengerSplitFieldId() != -1) {
                    long challengerSplitFieldId = node.getChallengerSplitFieldId();

                    List fieldIds = new ArrayList();
                    fieldIds.add(challengerSplitFieldId);

                    List fieldList = rulesService.getFieldDefinitionById(fieldIds);

                    if (fieldList.size() > 0) {
                        Map field = (Map)fieldList.get(0);
                        challengerSplitFieldName = (String)field.get("fieldName");
                        challengerSplitFieldOffset = ((Integer)field.get("fieldStartingPos")).toString();
                    }
                }
            }

            String challengerContentId = "";
            if (challenger != null && challenger.getLogicalContentId() != null) {
                challengerContentId = challenger.getLogicalContentId();
            }

            String line = null;

            // Stub files write the &OSE_ScoreMatch macro reference in the champion column, with
            // empty challenger columns and a 0 percentage.
            if (isStubFile()) {
                line = node.getId() + "," + node.getKey().trim() + "," + node.getName().trim() + "," + getBuildNumber() + "," + rulesService.getProperty("multiorg_version") +
                        ",&OSE_ScoreMatch" + "," + "" + "," + "0" + "," + "" + "," + "";
            } else {
                // Comma-separated columns: node id, key, name, build number, multiorg_version
                // property, champion id, challenger id, challenger percentage, split field name
                // and split field offset.
                line = node.getId() + "," + node.getKey().trim() + "," + node.getName().trim() + "," + getBuildNumber() + "," + rulesService.getProperty("multiorg_version") +
                        "," + championContentId + "," + challengerContentId + "," + challengerPct + "," + challengerSplitFieldName + "," + challengerSplitFieldOffset.toString();
            }

            nodeDictionary.add(StringUtils.getContinuedString(line));
        }

        // Children are visited after their parent, so the list is in depth-first pre-order from
        // the root.
        Collection children = rulesService.getChildNodes(node);
        Iterator it = children.iterator();
        while (it.hasNext()) {
            node = (MultiOrgNode)it.next();
            _getMultiOrgDictionary(nodeDictionary, node);
        }
    }

    /**
     * Creates the list of SAS dictionary lines for the requested dictionary type.
     */
    protected List<String> getMessageApiDictionary(String dictionaryType, boolean useBusinessNames) throws ServiceException {
        // Dispatches on the dictionary type, ignoring case; each branch returns its own list of
        // lines and an unknown type throws.
        if (log.isDebugEnabled()) log.info("Enter getMessageApiDictionary: dictionaryType=" + dictionaryType + " useBusinessNames=" + useBusinessNames);
        if (dictionaryType.equalsIgnoreCase("FIELDS")) {
            String multiOrgNodeKey = tenantRootMultiOrgNode.getKey().trim();

            List fieldsDictionary = new ArrayList();
            // Each field's map comes from fieldMetadata, so the puts below for cqv_variable_data
            // change that shared metadata as well.
            Iterator it = fieldMetadata.values().iterator();
            while (it.hasNext()) {
                Map fieldInfo = (Map)it.next();
                if (log.isDebugEnabled()) log.info(fieldInfo);
                String name = (String)fieldInfo.get("FIELD_NAME");
                String morg = ".     ";
                // Business names replace the field name only for user-variable or "rua" fields,
                // and never for the exact name seg_id_version.
                if (useBusinessNames && !name.matches("seg_id_version") && (RulesConstants.VARIABLE_NAME_PATTERN.matcher(name).matches() || name.startsWith("rua"))) {
                    name = (String)fieldInfo.get("FIELD_BUSINESSNAME");
                }
                //Set the multi-org segment multi-org node key value
                if (name.startsWith("v") || name.startsWith("i") || name.startsWith("o")) {
                    morg = format(multiOrgNodeKey, 6);
                }
                Integer fieldLen = Integer.valueOf(("" + fieldInfo.get("FIELD_LENGTH")).trim());
                // The configured size overrides the stored length, e.g. 500 gives length 500 and
                // format "$char500."; a size of 0 leaves this field out of the dictionary.
                if (name.trim().compareToIgnoreCase("cqv_variable_data") == 0) {
                    //get the variable data field length from the configuration file
                    fieldLen = (int)rulesService.getNumericProperty("max_alert_variable_data_size", 0);
                    if (fieldLen == 0) continue;
                    fieldInfo.put("SAS_FORMAT", "$char" + fieldLen + ".");
                    fieldInfo.put("SAS_INFORMAT", "$char" + fieldLen + ".");
                }
                String contentType = " ";
                //Set the multi-org segment content type
                if (name.startsWith("v") || name.startsWith("i") || name.startsWith("o")) {
                    contentType = BuilderImpl.CONTENT_TYPE_TENANT_MO;
                }

                // The segment column is the first three letters of the name in upper case, e.g.
                // "rqo_tran_date" gives "RQO".
                String line = getFieldMetadataLine(contentType, name.substring(0, 3).toUpperCase(), name, morg, fieldInfo.get("FIELD_STARTING_POS"), fieldLen, fieldInfo.get("VARIABLE_TYPE"), fieldInfo.get("SAS_FORMAT"), fieldInfo.get("SAS_INFORMAT"), fieldInfo.get("MASKING_TYPE"), fieldInfo.get("SAS_AGS_BIN_INFORMAT_IND"));
                fieldsDictionary.add(line);
            }
            return fieldsDictionary;
        }
        if (dictionaryType.equalsIgnoreCase("SEGMENTS")) {
            List segmentsDictionary = new ArrayList();
            Map<String, Integer> segmentHeaderLengths = rulesService.getSegmentHeaderSizes();
            Iterator it = segmentMetadata.values().iterator();
            while (it.hasNext()) {
                Map segmentInfo = (Map)it.next();
                Number buildNum = (Number)segmentInfo.get("BUILD_ID");
                String segAcronym = (String)segmentInfo.get("SEGMENT_ACRONYM");
                String segIdVer = (String)segmentInfo.get("SEGMENT_ID_VERSION");
                Object sortOrder = segmentInfo.get("SEGMENT_SORT_ORDER");
                // The segment id version's leading digits choose the kind: 1007, 14 or 15 mean
                // tenant-versioned; 11 or 12 mean content-versioned; 1007, 11 or 12 mean aggregate
                // content that lists key fields.
                boolean isContentVersionedByTenant = segIdVer.substring(0, 4).equals("1007") || segIdVer.substring(0, 2).equals("14") || segIdVer.substring(0, 2).equals("15");
                boolean isContentVersioned = segIdVer.substring(0, 2).equals("11") || segIdVer.substring(0, 2).equals("12");
                boolean isAggregateContent = segIdVer.substring(0, 4).equals("1007") || segIdVer.substring(0, 2).equals("11") || segIdVer.substring(0, 2).equals("12");
                boolean isVariableLength = isContentVersionedByTenant || isContentVersioned;
                boolean isCQV = (segAcronym != null && segAcronym.startsWith(QUEUED_RESPONSE_VARIABLE_DATA_SEGMENT_ACRONYM));
                String contentVersion = ".";
                String segPrefix = ".";
                String segmentKeyFieldNames = null;
                String contentType = " ";
                if (isContentVersioned) {
                    contentType = CONTENT_TYPE_ID;
                } else if (isContentVersionedByTenant) {
                    contentType = CONTENT_TYPE_TENANT_MO;
                }
                Integer segLen;

                //cqv_variable_data segment length depends on configuration property
                String maxLenProp;
                // The stored length is used unless the segment is CQV, this is not a stub file and
                // the size property is set; in that case the property plus the 16-byte header is
                // used.
                if (!isCQV || isStubFile() || StringUtil.isEmptyIgnoreSpace(maxLenProp = rulesService.getProperty("max_alert_variable_data_size"))) {
                    segLen = Integer.valueOf(("" + segmentInfo.get("SEGMENT_LENGTH")).trim());
                } else {
                    segLen = Integer.parseInt(maxLenProp) + QUEUED_RESPONSE_VARIABLE_DATA_HEADER_LENGTH;
                }

                Integer staticLength;
                // tenant-versioned segments take the header length of their template
                if (isVariableLength) {
                    if (isContentVersionedByTenant) {
                        String templateAcronym = segAcronym.toUpperCase().charAt(0) + "##";
                        staticLength = segmentHeaderLengths.get(templateAcronym);
                    } else {
                        staticLength = segLen;
                    }
                } else if (isCQV) {
                    staticLength = QUEUED_RESPONSE_VARIABLE_DATA_HEADER_LENGTH;

                } else {
                    staticLength = null;
                }

                // need content id prefix
                if (isContentVersionedByTenant) {
                    String tenant = tenantRootMultiOrgNode.getKey().trim();
                    segPrefix = (String)segmentInfo.get("SEGMENT_PREFIX_CHAR");
                    segPrefix = StringUtil.isEmptyIgnoreSpace(segPrefix) ? "." : segPrefix;
                    contentVersion = tenant;
                    Map<String, List<Map<String, Object>>> updatedClientSegAcronyms = this.getUpdatedClientSegmentAcronyms();
                    if (updatedClientSegAcronyms != null && updatedClientSegAcronyms.containsKey(segAcronym)) {
                        // Substitutes the current build number for segments listed by
                        // getUpdatedClientSegmentAcronyms, which returns null in this class.
                        buildNum = this.getBuildNumber();
                    }
                    if (buildNum != null) contentVersion += ("_" + buildNum.intValue());
                }

                // Key field names are joined with "+" for aggregate segments and left null for all
                // others.
                if (isAggregateContent) {
                    SegmentKeys keys = new SegmentKeys(Integer.valueOf(((Long)segmentInfo.get("SEGMENT_ID")).intValue()), tenantRootMultiOrgNode.getId());
                    segmentKeyFieldNames = keys.getFieldNames("+");
                }

                Object uscIoType = segmentInfo.get("SEGMENT_USC_IO_TYPE");
                Object oseIoType = segmentInfo.get("SEGMENT_OSE_IO_TYPE");

                String line = getSegmentMetadataLine(contentType,
                        contentVersion,
                        segAcronym,
                        segPrefix,
                        segIdVer,
                        segLen,
                        uscIoType,
                        oseIoType,
                        sortOrder,
                        staticLength,
                        segmentKeyFieldNames);

                segmentsDictionary.add(line);
            }
            return segmentsDictionary;
        }
        if (dictionaryType.equalsIgnoreCase("TEMPLATEFIELDS")) {
            // Template fields come straight from rulesService rather than from
            // initMessageMetadata, so this branch works without it.
            List<Map<String, Object>> templateFieldMetadata = rulesService.getDefinedFields(TEMPLATE_PREFIXES);
            List templateFieldsDictionary = new ArrayList();
            for (Map<String, Object> fieldInfo : templateFieldMetadata) {
                if (log.isDebugEnabled()) log.info(fieldInfo);

                String contentType = CONTENT_TYPE_ID;
                String fieldName = (String)fieldInfo.get("fieldName");
                if (fieldName.startsWith("v") || fieldName.startsWith("i") || fieldName.startsWith("o")) {
                    contentType = CONTENT_TYPE_TENANT_MO;
                }
                String line = getFieldMetadataLine(contentType, ((String)fieldInfo.get("fieldName")).substring(0, 3).toUpperCase(), fieldInfo.get("fieldName"), ".     ", fieldInfo.get("fieldStartingPos"), fieldInfo.get("fieldLength"), fieldInfo.get("variableType"), fieldInfo.get("sasFormat"), fieldInfo.get("sasInformat"), fieldInfo.get("maskingOption"), fieldInfo.get("SAS_AGS_BIN_INFORMAT_IND"));
                // One final whitespace character, if present, becomes a plain space.
                templateFieldsDictionary.add(line.replaceAll("\\s$", " "));
            }
            // Sorted as whole strings, so lines are grouped first by content type, then by the
            // following columns.
            Collections.sort(templateFieldsDictionary);
            return templateFieldsDictionary;
        }
        if (dictionaryType.equalsIgnoreCase("TEMPLATESEGMENTS")) {
            List<Map<String, Object>> templateSegmentMetadata = rulesService.getDefinedSegments(TEMPLATE_PREFIXES);
            List templateSegmentsDictionary = new ArrayList();
            for (Map<String, Object> segmentInfo : templateSegmentMetadata) {
                String segIdVer = (String)segmentInfo.get("SEGMENT_ID_VERSION");
                // Template segments are T unless their id version starts with 11 or 12, and their
                // static length column repeats the segment length.
                boolean isContentVersioned = segIdVer.substring(0, 2).equals("11") || segIdVer.substring(0, 2).equals("12");
                String contentType = CONTENT_TYPE_TENANT_MO;
                if (isContentVersioned) {
                    contentType = CONTENT_TYPE_ID;
                }
                String line = getSegmentMetadataLine(contentType,
                        ".",
                        segmentInfo.get("SEGMENT_ACRONYM"),
                        " ",
                        segmentInfo.get("SEGMENT_ID_VERSION"),
                        segmentInfo.get("SEGMENT_LENGTH"),
                        segmentInfo.get("SEGMENT_USC_IO_TYPE"),
                        segmentInfo.get("SEGMENT_OSE_IO_TYPE"),
                        segmentInfo.get("SEGMENT_SORT_ORDER"),
                        segmentInfo.get("SEGMENT_LENGTH"),
                        "");

                templateSegmentsDictionary.add(line);
            }
            return templateSegmentsDictionary;
        }
        if (dictionaryType.equalsIgnoreCase("COMPONENTS")) {
            List componentDictionary = new ArrayList();
            Iterator it = componentMetadata.keySet().iterator();
            while (it.hasNext()) {
                String fieldNameValue = (String)it.next();

                List<String> segmentAcronyms = new ArrayList<String>();
                // Blank acronyms are dropped before the names are wrapped at a width of 72 after
                // the field name value.
                for (String ac : (List<String>)componentMetadata.get(fieldNameValue)) {
                    if (!StringUtil.isEmptyIgnoreSpace(ac)) segmentAcronyms.add(ac);
                }

                componentDictionary.add(StringUtils.getWrappedNames(fieldNameValue + "  ", segmentAcronyms, 72));

                if (log.isDebugEnabled()) log.info(fieldNameValue + "," + segmentAcronyms);
            }
            return componentDictionary;
        }
        // Rows with the same acronym and field name in a row are merged onto one line, e.g.
        // (AUT,cmp,A),(AUT,cmp,B),(PAY,cmp,C) give "AUT cmp: A B" and "PAY cmp: C"; the same pair
        // split by other rows starts a new line.
        if (dictionaryType.equalsIgnoreCase("TRANSACTIONCOMPONENTMAPPINGS")) {
            List transactionComponentDictionary = new ArrayList();
            String prevTranCompType = "";
            StringBuffer line = new StringBuffer();
            Iterator it = transactionComponentMetadata.iterator();
            while (it.hasNext()) {
                Map<String, String> tranComp = (Map)it.next();
                String tranAc = tranComp.get("TRANSACTION_ACRONYM");
                String compType = tranComp.get("FIELD_NAME");
                String compValue = tranComp.get("COMPONENT_VALUE");

                // A change of pair writes out the line built so far before starting the next one.
                if (!prevTranCompType.equals(tranAc + compType)) {
                    if (line.length() != 0) {
                        transactionComponentDictionary.add(lineEnd + line);
                    }
                    line = new StringBuffer(tranAc + " " + compType + ":");
                }
                line.append(" " + compValue);
                prevTranCompType = tranAc + compType;

                if (log.isDebugEnabled() && !transactionComponentDictionary.isEmpty()) {
                    log.info(transactionComponentDictionary.get(transactionComponentDictionary.size() - 1));
                }
            }
            // Writes out the last group, which the loop never reaches; with no rows nothing is
            // added.
            if (line.length() != 0) {
                transactionComponentDictionary.add(lineEnd + line);
            }
            return transactionComponentDictionary;
        }
        throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.unrecognizedDictionary.fmt.txt", new String[]{dictionaryType}));
    }

    @Override
    public Map<String, List<Map<String, Object>>> getUpdatedClientSegmentAcronyms() {
        // Null here, so the SEGMENTS dictionary keeps each segment's stored BUILD_ID.
        return null;
    }

    /**
     * Builds a fixed-width segment dictionary line.
     *
     * @param contentType
     * @param segAcronym
     * @param segPrefix
     * @param segIdVer
     * @param segLen
     * @param uscIoType
     * @param oseIoType
     * @param staticLength
     */
    protected String getSegmentMetadataLine(Object contentType, Object morg, Object segAcronym, Object segPrefix, Object segIdVer, Object segLen, Object uscIoType, Object oseIoType, Object sortOrder, Object staticLength, Object segmentKeyFieldNames) throws ServiceException {
        // Column widths in order: content type 1, multi-org 13, acronym 4, prefix 2, id version 9,
        // length 6 plus a space, two I/O types of 2, sort order 3 plus a space, and static length
        // 4 plus a space, or five blanks when null.
        contentType = format(contentType, 1);
        morg = format(morg, 13);
        segAcronym = format(segAcronym, 4);
        segPrefix = format(segPrefix, 2);
        segIdVer = format(segIdVer, 9);
        segLen = format(segLen, 6) + " ";
        uscIoType = format(uscIoType, 2);
        oseIoType = format(oseIoType, 2);
        sortOrder = format(sortOrder, 3) + " ";
        staticLength = (staticLength == null ? "    " : format(staticLength, 4)) + " ";

        // Key field names are appended unpadded; trailing whitespace is then removed before
        // StringUtils.getContinuedString is applied.
        if (segmentKeyFieldNames == null) segmentKeyFieldNames = "";
        String line = "" + contentType + morg + segAcronym + segPrefix + segIdVer + segLen + uscIoType + oseIoType + sortOrder + staticLength + segmentKeyFieldNames;
        line = StringUtils.getContinuedString(line.replaceAll("\\s+$", ""));
        // Spaces are logged as "!" so that the padding is visible.
        if (log.isDebugEnabled()) log.info(line.replaceAll(" ", "!"));
        return line;
    }

    /**
     * Called by getMessageApiDictionary
     */
    protected String getFieldMetadataLine(Object contentType, Object segment_acronym, Object name, Object morg, Object startPos, Object fieldLen, Object variableType, Object outFormat, Object informat, Object datamaskingType, Object binaryData) throws ServiceException {
        // Type names map to one-digit codes 1 to 8 in this array's order, e.g. "numeric" gives 7.
        String[] variableTypes = {"bytearray", "character", "composite", "currency", "date", "datetime", "numeric", "time"};
        Map<String, Integer> variableTypeMap = new HashMap();
        {
            for (int ii = 0; ii < variableTypes.length; ii++) {
                variableTypeMap.put(variableTypes[ii], new Integer(ii + 1));
            }
        }

        // Widths add up to 78 characters before the two unpadded trailing flags; a trimmed line
        // longer than 80 is rejected below.
        contentType = format(contentType, 1);
        segment_acronym = format(segment_acronym, 3);
        morg = format(morg, 12);
        name = format(name, 30);
        startPos = format(startPos, 5);
        fieldLen = format(fieldLen, 4);
        outFormat = format(outFormat, 11);
        informat = format(informat, 11);
        // Matching ignores case and surrounding spaces; an unlisted type is logged and rejected
        // with a ServiceException that carries no message.
        variableType = ("" + variableType).toLowerCase().trim();
        Integer variableTypeCode = variableTypeMap.get(variableType);
        if (variableTypeCode == null) {
            log.info("Unrecognized field type " + variableType);
            throw new ServiceException();
        }
        variableType = format(variableTypeCode, 1); //type code rather than type name
        // Null masking type or binary flag becomes one blank, so each flag keeps one character of
        // the column.
        if (datamaskingType == null) {
            datamaskingType = " ";
        }
        if (binaryData == null) {
            binaryData = " ";
        }
        // Columns are joined in this order, not the order they were formatted: content type,
        // multi-org, acronym, name, start, length, output format, informat, type code, masking,
        // binary.
        String line = lineEnd + contentType + morg + segment_acronym + name + startPos + fieldLen + outFormat + informat + variableType + datamaskingType + binaryData;
        if (line.trim().length() > 80) {
            throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.fieldDefinitionLineLimit.fmt.txt", new String[]{"" + line.trim().length(), line}));
        }
        if (log.isDebugEnabled()) {
            log.info(line.replaceAll(" ", "!"));
        }
        return line;
    }

    /**
     * @param stubFile the stubFile to set
     */
    public void setStubFile(boolean stubFile) {
        this.stubFile = stubFile;
    }

    /**
     * @return the stubFile
     */
    @Override
    public boolean isStubFile() {
        return this.stubFile;
    }

    @Override
    public MultiOrgNode getTenantRootMultiOrgNode() {
        return tenantRootMultiOrgNode;
    }

    @Override
    public void setTenantRootMultiOrgNode(MultiOrgNode tenantRootMultiOrgNode) {
        if (log.isDebugEnabled()) log.info("Set multiorg: " + tenantRootMultiOrgNode);
        this.tenantRootMultiOrgNode = tenantRootMultiOrgNode;
    }

    @Override
    public List<BuildItem> getHistoricalRules(RuleType ruleType) {
        return null;
    }


    @Override
    public boolean useTransactionSampleForRuleFiredBits() {
        return false;
    }

    @Override
    public boolean useSimulatedMEH() {
        return false;
    }
}
