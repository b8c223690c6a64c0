/*
 * Builds the fixed-width text dictionaries and name/format mappings that a rules build writes out.
 * These cover fields, segments, templates, components, transaction components, the multi-org tree
 * and models, plus segment and variable mappings keyed by tenant and segment acronym. The methods
 * read state from instance fields, so callers must first set the tenant root node, then fill
 * deployableRules through initDeployableRules, then call initDeployableVariableMaps and
 * initMessageMetadata, and only then ask for mappings or dictionaries. Every fixed-width column
 * goes through format, which pads the value, right-aligns numbers and throws a ServiceException
 * when a value does not fit its width. Collaborating services are fetched by bean name from the
 * application registry on first use and kept in fields.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentAttribute;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentKeys;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableAttribute;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ModelScoreService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
 * Holds the data for one build in mutable instance fields: deployable rules, variables, segments
 * and message metadata. Its public methods either return that data or produce dictionary text from
 * it. Several public methods return empty strings, empty lists or null as the neutral result of
 * the Builder contract at this level.
 */
public class BuilderImpl extends DefaultHandler implements Builder {

    /**
     * Each service field stays null until its getter first asks the application registry for the
     * bean, and the cached reference is reused after that.
     */
    private RuleRepositoryService ruleRepositoryService;
    private QueueService queueService;
    private RulesService rulesService;
    private LookupListService lookupListService;
    private AuthorizationManager authorizationManager;
    private MultiOrgService multiOrgService;
    private DataMaskingService dataMaskingService;
    private ModelScoreService modelScoreService;

    /**
     * Written as a slash-separated form of this class's package, so the two derived constants
     * below read as folder paths and not as dotted package names.
     */
    public static final String BUILDER_PACKAGE_PREFIX = "com/ralnoro/finserv/creditfraud/rules/service/";
    public static final String TEMPLATE_PACKAGE_NAME = BUILDER_PACKAGE_PREFIX + "templates/";
    public static final String SASCODE_PACKAGE_NAME = BUILDER_PACKAGE_PREFIX + "sas/";

    /**
     * Filled by initDeployableRules as a map from rule type id to a List of rules. Both
     * getDeployableRulesInExecutionOrder methods read it, and so does initDeployableVariableMaps,
     * which passes it to the rules service.
     */
    protected Map deployableRules = null;
    /**
     * The three variable maps are replaced with new, empty instances and refilled by the rules
     * service on every call to initDeployableVariableMaps.
     */
    protected LinkedHashMap<Integer,UserVariable> deployableUserVariables = null;   // includes segment info needed to build variable files
    protected LinkedHashMap<Integer,UserVariable> deployableRuaVariables = null;    // aux variables found in rules, to be archived
    protected LinkedHashMap<Integer,SystemVariable> deployableSystemVariables = null; // system variables found in rules,  to be archived
    /**
     * Computed once by getDeployableUserSegments from the segment ids of the deployable user
     * variables, and reused after that.
     */
    protected List deployableUserSegments = null;                                   // needed to define queuing segments
    /**
     * Not read or written anywhere in the methods shown here.
     */
    protected List<RuleItem> rulesOfInterest;

    protected boolean hasAuthRules = false;
    protected boolean hasQueueRules = false;
    protected boolean hasVarRules = false;

    /**
     * The five metadata fields are set together by initMessageMetadata from one map that the rules
     * service returns. getMessageApiDictionary reads them, so calling it before
     * initMessageMetadata leaves them null.
     */
    protected Map  fieldMetadata = null;
    protected Map  segmentMetadata = null;
    protected Map  componentMetadata = null;
    protected List transactionComponentMetadata = null;
    protected Map<String,Integer> maskingOptions = null;

    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     * Debug-guarded messages in this class are written at info level.
     */
    protected final Log log = LogFactory.getLog(this.getClass().getName());

    public DAO dao;

    /**
     * Holds the platform line separator, read once in the constructor. Field,
     * transaction-component and segment-mapping lines begin with it, and model dictionary lines
     * end with it.
     */
    public String lineEnd;

    public String createUser;

    public Date createTimestamp;
    public MultiOrgNode tenantRootMultiOrgNode;

    /**
     * Fixed field names that getVitalFieldsToRead merges with the batch-related fields and the
     * per-alert-type fields.
     */
    private String[] NON_ALERT_TYPE_VITAL_FIELDS_TO_READ = {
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
        "tca_seg_id_version"
    };

    /**
     * In the SEGMENTS dictionary, a segment whose acronym starts with this prefix gets the fixed
     * header length below as its static length, unless its segment id version already marks it as
     * variable length.
     */
    private static final String QUEUED_RESPONSE_VARIABLE_DATA_SEGMENT_ACRONYM = "CQV";
    private static final int QUEUED_RESPONSE_VARIABLE_DATA_HEADER_LENGTH=16;

    /**
     * Given to the rules service to choose which defined fields and segments make up the
     * TEMPLATEFIELDS and TEMPLATESEGMENTS dictionaries.
     */
    protected final static String[] TEMPLATE_PREFIXES = { "l##", "z##", "v##", "i##", "o##" }; // Template all prefix

    /**
     * Values for the one-character content type column. "T" marks fields whose technical name
     * starts with v, i or o, and tenant-versioned segments. "C" marks segments versioned by
     * content id, and template fields not covered by "T".
     */
    public static final String CONTENT_TYPE_TENANT_MO = "T";
    public static final String CONTENT_TYPE_ID = "C";

    /**
     * Caches the result of getVitalFieldsToRead, so the rules and repository services are asked
     * only on the first call.
     */
    private String[] vitalFieldsToRead;

    protected String userVarsOfInterest = "";
    protected List<Build> buildNumsOfInterest = new ArrayList<Build>(); // ask for user vars among these builds;
    /**
     * Set by initClientInputVars to a comma-separated list of quoted business names. It stays as
     * it is when no rule uses a client input variable.
     */
    protected String clientInputVarsOfInterest = "";
    /**
     * When true, getModelsDictionary returns an empty list without asking the model score service.
     */
    protected boolean stubFile = false;
    /**
     * Unions three sources: the repository's batch-related fields, the fixed names above, and, for
     * each alert type, its message key and a flag field built from its code. For example, a code
     * of "ATM" adds "wax_user_fraud_atm_ind", and "cmx_client_amt" and "cmx_mod_amt" are always
     * added. Because the result is built in a Set, each name appears only once, and the array
     * order follows that set's iteration order.
     */
    protected String[] getVitalFieldsToRead() throws ServiceException {
        if (vitalFieldsToRead == null) {
            List<String> vitalAlertTypeFields = new ArrayList<String>();
            for ( Iterator<AlertType> it = getRulesService().getAlertTypeInfo(null, null).values().iterator(); it.hasNext(); ) {
                AlertType alertType = it.next();
                vitalAlertTypeFields.add(alertType.getMessageKey());
                vitalAlertTypeFields.add("wax_user_fraud_" + alertType.getCode().toLowerCase() + "_ind");
            }
            vitalAlertTypeFields.add("cmx_client_amt");
            vitalAlertTypeFields.add("cmx_mod_amt");

            Set<String> vitalFields = getRuleRepositoryService().getBatchRelatedFields(); // list of all fields of significance to batch
            vitalFields.addAll(Arrays.asList(NON_ALERT_TYPE_VITAL_FIELDS_TO_READ));
            vitalFields.addAll(vitalAlertTypeFields);
            vitalFieldsToRead = vitalFields.toArray(new String[0]);
            if (log.isDebugEnabled()) {
                log.info("vitalFieldsToRead=" + StringUtils.toString(vitalFieldsToRead));
            }
        }
        return vitalFieldsToRead;
    }


    /**
     * Reads the line separator here, so every dictionary line this instance writes uses the
     * separator of the JVM that builds it.
     */
    public BuilderImpl() throws ServiceException {
        this.lineEnd = System.getProperty("line.separator");
    }

    public void setDAO(DAO dao) {
        this.dao = dao;
    }

    public DAO getDAO() {
        return dao;
    }

    public void setCreateUser(String user) {
        this.createUser = user;
    }

    public String getCreateUser() {
        return this.createUser;
    }

    public void setCreateTimestamp(Date date) {
        this.createTimestamp = date;
    }

    public Date getCreateTimestamp() {
        return this.createTimestamp;
    }

    /**
     * Returns an empty string, so a build gets no executor code from this class itself. The other
     * neutral getters that follow work the same way.
     */
    public String getExecutorCode() throws ServiceException {
        return "";
    }

    public String getRuleVariables() throws ServiceException {
        return "";
    }

    public List getVarsToReadFromInput() throws ServiceException {
        return new ArrayList();
    }

    public Map<String,Set<String>> getCombinedComponentFieldValues() throws ServiceException {
        return new HashMap();
    }

    /**
     * Returns null here, so getBuildNumber is null as well. In the multi-org dictionary, format
     * then writes "." in the 8-character build number column.
     */
    public Integer getID() {
        return null;
    }

    public Integer getBuildNumber() {
        return getID();
    }

    /**
     * Creates the rule map only when it is missing, so calling this again keeps any rules already
     * stored. The rule lists are filled elsewhere.
     */
    protected void initDeployableRules(Long businessUnitId) throws ServiceException {
    //                     "ruleTypeId" ->  List rule
        if (deployableRules == null) {
            deployableRules = new HashMap();
        }
    }

    /**
     * Concatenates every rule list in deployableRules, following that map's iteration order. It
     * needs initDeployableRules to have run first, because a null map fails on values().
     */
    public List getDeployableRulesInExecutionOrder() throws ServiceException {
        List allTypes = new ArrayList();
        for (Iterator it = deployableRules.values().iterator(); it.hasNext(); ) {
            allTypes.addAll((List)it.next());
        }
        return allTypes;
    }
    /**
     * Returns the stored list itself when the rule type has one, so any change to the result
     * changes deployableRules. When the type has none, it returns a new empty list.
     */
    public List getDeployableRulesInExecutionOrder(RuleType ruleType) throws ServiceException {
        List typedRules = (List)deployableRules.get(ruleType.getId());
        return typedRules == null ? new ArrayList() : typedRules;
    }

    public List getAdditionalVarsToPass() throws ServiceException {
        return new ArrayList();
    }

    public List getAdditionalVarsToArchive() throws ServiceException {
        return new ArrayList();
    }

    public String getJobHeaderCode() throws ServiceException {
        return "";
    }

    public String getJobTrailerCode() throws ServiceException {
        return "";
    }

    public List getParmValues(String parmType) throws ServiceException {
        return new ArrayList();
    }

    public void hasBeenBuilt(RuleItem rule) {}
    /**
     * Produces SAS-style mapping text for the deployable user segments. For KEY_FORMAT the value
     * is the display formats of the key fields. For KEY_NAME the value is the key field names, and
     * the segment's position is also added to the meh_user_segments macro variable through a %let
     * line. Segments without key fields are skipped.
     */
    protected List getUserSegmentInfoMapping(SegmentAttribute segmentAttribute,
                                             boolean useBusinessNames, boolean includeAllVariableEverDeployed) throws ServiceException {
        List generatedNameValuePairs = new ArrayList();
        List generatedSegmentList = new ArrayList();
        String morgKey = tenantRootMultiOrgNode.getKey().trim();
        if (log.isDebugEnabled()) log.info("deployableUserSegments: "  + getDeployableUserSegments(includeAllVariableEverDeployed));
        for ( Iterator it = getDeployableUserSegments(includeAllVariableEverDeployed).iterator(); it.hasNext(); ) {
            UserSegment seg = (UserSegment)it.next();
            if (seg.getSegmentKeyFieldCount() == 0) {
                continue; // user segments that have no keys cannot be loaded into macro variables
            }
            // The position is the trimmed tenant root key, an underscore, and the segment acronym
            // without its first character. For example, tenant key "T01" with acronym "U05" gives
            // "T01_05".
            String morgPos = morgKey + "_" + seg.getSegmentAcronym().substring(1);
            String result = "";
            if (segmentAttribute == SegmentAttribute.KEY_FORMAT) {
                result = StringUtils.join(seg.getSegmentKeys().getFieldDisplayFormats()," ");
            } else if (segmentAttribute == SegmentAttribute.KEY_NAME) {
                result = seg.getSegmentKeyFieldNames(" ", useBusinessNames);

                generatedSegmentList.add(lineEnd + "%let meh_user_segments=&meh_user_segments " + morgPos + ";");
            }
            // A value is written only when it is not empty. It is wrapped at 40 characters with
            // CRLF inside %qcmpres, giving a line such as 'T01_05'="%qcmpres(key1 key2)".
            if (!result.isEmpty()) {
                generatedNameValuePairs.add(lineEnd + "'" + morgPos + "'=\"%qcmpres(" +
                        (result.length()==0  ? "   " : StringUtils.flowLine(result,40,"\r\n")  ) + ")\"");
            }
        }
        // All %let lines come before all name/value pairs in the result, so the segment list is
        // complete before any pair that refers to it.
        generatedSegmentList.addAll(generatedNameValuePairs);
        return generatedSegmentList;
    }

    /**
     * Groups the deployable user variables that are MEH-persisted by their segment position, in
     * the same tenant-plus-acronym form used for segments. The result lists one "'pos'=" header
     * for each group, followed by that group's quoted variable names or SAS formats. Groups are
     * kept in a HashMap, so their order in the output is not fixed.
     */
    protected List getUserSegmentVarsMapping(VariableAttribute variableAttribute, boolean useBusinessNames, boolean includeAllVariablesEverDeployed)
        throws ServiceException {

        if (log.isDebugEnabled()) log.info("Enter getUserSegmentVarsMapping: " + variableAttribute + " " + useBusinessNames + " " + includeAllVariablesEverDeployed);
        String morgKey = tenantRootMultiOrgNode.getKey().trim();
        Map segs = new HashMap();
        if (log.isDebugEnabled()) log.info("DeployableUserVariables: " + getDeployableUserVariables(includeAllVariablesEverDeployed));
        for ( Iterator it = getDeployableUserVariables(includeAllVariablesEverDeployed).values().iterator(); it.hasNext(); ) {
            SystemVariable var = (SystemVariable)it.next();
            if (!var.isMehPersistedVariable()) {
                continue;
            }
            String morgPos = morgKey + "_" + var.getSegmentAcronym().substring(1);
            List varsInSeg = (List)segs.get(morgPos);
            if (varsInSeg == null) {
                segs.put(morgPos, varsInSeg = new ArrayList());
            }
            String name;
            if (variableAttribute == VariableAttribute.FORMAT) {
                name = var.getSasDisplayFormat();
            } else if (variableAttribute == VariableAttribute.NAME) {
                // With business names on, the trimmed business name replaces the technical field
                // name. Both are trimmed, so padded column values do not leak into the quotes.
                if (useBusinessNames) {
                    name = var.getFieldBusinessName().trim();
                } else {
                    name = var.getFieldName().trim();
                }
            } else {
                // This error is raised only when at least one persisted variable is reached. With
                // no such variables, an unsupported attribute quietly returns an empty list.
                throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.noVarNameOrFormat.txt"));
            }
            // Each entry is written as " 'name '", with a space before the closing quote.
            varsInSeg.add(" '" + name + " '");
        }
        List generatedStatements = new ArrayList();
        for ( Iterator it = segs.keySet().iterator(); it.hasNext(); ) {
            String seg = (String)it.next();
            generatedStatements.add(lineEnd + "'" + seg +"'=");
            generatedStatements.addAll((List)segs.get(seg));
        }
        if (log.isDebugEnabled()) log.info("Exit getUserSegmentVarsMapping: " + generatedStatements);
        return generatedStatements;
    }

    /**
     * Hands the deployable user variables, together with the RUA variables, to the rules service.
     * The service builds the format statements under the trimmed tenant root key.
     */
    protected String getUserVariableNamesMapping(boolean includeAllVariablesEverDeployed)
            throws ServiceException {
        LinkedHashMap variables = getDeployableUserVariables(includeAllVariablesEverDeployed);
        variables.putAll(getDeployableRuaVariables());
        String formatStmts = getRulesService().getUserVariableNamesMapping(variables, tenantRootMultiOrgNode.getKey().trim());
        return formatStmts;
    }
    /**
     * Same as the three-argument form, with stubFile set to false.
     */
    protected void initDeployableVariableMaps(boolean includeAllVariablesEverDeployed, Integer segmentMultiOrgId) throws ServiceException {
        initDeployableVariableMaps(includeAllVariablesEverDeployed, false, segmentMultiOrgId);
    }

    /**
     * Rebuilds the three variable maps from the current deployableRules, so it must run after the
     * rules are stored. The rules service fills the maps passed in as output parameters.
     * LinkedHashMap keeps the order in which the service adds entries.
     */
    protected void initDeployableVariableMaps(boolean includeAllVariablesEverDeployed, boolean stubFile, Integer segmentMultiOrgId) throws ServiceException {
        if (log.isDebugEnabled()) log.info("Enter initDeployableVariableMaps: " + includeAllVariablesEverDeployed + " " + stubFile);
        deployableUserVariables = new LinkedHashMap();
        deployableRuaVariables = new LinkedHashMap();
        deployableSystemVariables = new LinkedHashMap();
        getRulesService().getDeployableVariables(deployableRules, includeAllVariablesEverDeployed, segmentMultiOrgId, deployableUserVariables, deployableRuaVariables, deployableSystemVariables);

        if (log.isDebugEnabled()) log.info("Exit initDeployableVariableMaps: deployableUserVars: " + deployableUserVariables + "\ndeployableRuaVars: " + deployableRuaVariables + "\ndeployableSystemVars: " + deployableSystemVariables);
    }

    /**
     * Returns the field as initDeployableVariableMaps left it. The flag argument does not change
     * the result in this class.
     */
    protected LinkedHashMap getDeployableUserVariables(boolean includeAllVariablesEverDeployed)
        throws ServiceException {
        return deployableUserVariables;
    }

    protected LinkedHashMap getDeployableRuaVariables()
        throws ServiceException {
        return deployableRuaVariables;
    }

    protected LinkedHashMap getDeployableSystemVariables()
        throws ServiceException {
        return deployableSystemVariables;
    }

    /**
     * Collects, for each deployable system variable whose field name starts with the prefix,
     * either its name or its SAS display format. Any attribute other than NAME or FORMAT adds
     * nothing, so the result is then empty.
     */
    protected List getDeployableSystemVariableAttributes(String prefix, VariableAttribute variableAttribute) throws ServiceException {
        List attribs = new ArrayList();
        for ( Iterator it = getDeployableSystemVariables().values().iterator(); it.hasNext(); ) {
            SystemVariable var = (SystemVariable)it.next();
            String name = var.getFieldName();
            if (name.startsWith(prefix)) {
                if (variableAttribute == VariableAttribute.NAME) {
                    attribs.add(name);
                } else if (variableAttribute == VariableAttribute.FORMAT) {
                    attribs.add(var.getSasDisplayFormat());
                }
            }
        }
        return attribs;
    }

    /**
     * Computed on the first call and cached. Later calls return the same list, whatever flag they
     * pass and even if the variable maps were rebuilt since then. It needs deployableUserVariables
     * to be filled, and with no variables it caches an empty list without asking the service.
     */
    protected List getDeployableUserSegments(boolean includeAllVariableEverDeployed) throws ServiceException {

        if (deployableUserSegments == null) {
            LinkedHashMap deployableUserVariables = getDeployableUserVariables(includeAllVariableEverDeployed);
            if (deployableUserVariables.size() == 0) {
                deployableUserSegments = new ArrayList();
            } else {
                Set segmentIds  = new HashSet();
                for ( Iterator it = deployableUserVariables.values().iterator(); it.hasNext(); ) {
                    UserVariable var = (UserVariable)it.next();
                    // The set ignores repeats, so each segment id is sent to the rules service
                    // once, even when many variables share a segment.
                    Integer segId = new Integer(var.getSegmentId());
                    if (!segmentIds.contains(segId)) {
                        segmentIds.add(segId);
                    }
                }
                deployableUserSegments = getRulesService().getUserSegments(Arrays.asList(segmentIds.toArray()));
            }
        }
        if (log.isDebugEnabled()) log.info("DeployableUserSegments: " + deployableUserSegments);
        return deployableUserSegments;
    }

    public boolean justTesting() {
        return false;
    }


    public List getTransactionComponentMetadata() {
        return transactionComponentMetadata;
    }

    public Map getFieldMetadata() {
        return fieldMetadata;
    }

    public Map getSegmentMetadata() {
        return segmentMetadata;
    }

    public Map getComponentMetadata() {
        return componentMetadata;
    }

    public Map<String,Integer>  getMaskingOptions() {
        return maskingOptions;
    }

    /**
     * Fetches all build metadata for the tenant root in one service call and splits it into the
     * five fields by the keys FIELD, SEGMENT, COMPONENT, TRANSACTIONCOMPONENT and MASKINGOPTIONS.
     * A key missing from the returned map leaves its field null.
     */
    protected void initMessageMetadata(List fieldNamesOfInterest) throws ServiceException {
        if (log.isDebugEnabled()) log.info("initMessageMetadata: fieldNamesOfInterest=" + StringUtils.toString(fieldNamesOfInterest));
        Map metadata = getRulesService().getMetadataForBuild(tenantRootMultiOrgNode, fieldNamesOfInterest);
        fieldMetadata          = (Map) metadata.get("FIELD");
        segmentMetadata        = (Map) metadata.get("SEGMENT");
        componentMetadata      = (Map) metadata.get("COMPONENT");
        transactionComponentMetadata  = (List) metadata.get("TRANSACTIONCOMPONENT");
        maskingOptions = (Map<String,Integer>) metadata.get("MASKINGOPTIONS");
    }

    public List getMessageApiDictionary(String dictionaryType) throws ServiceException {
        return null;
    }

    public List getMultiOrgDictionary() throws ServiceException {
        return new ArrayList();
    }

    /**
     * The pattern "0" prints whole numbers with no grouping and no fraction, and rounds with
     * DecimalFormat's default half-even mode. So 12345.6 prints as "12346" and 2.5 prints as "2".
     */
    private static final DecimalFormat DECIMAL = new DecimalFormat( "0" );

    /**
     * Pads a value to exactly desiredLength characters. Strings are trimmed and left-aligned. Null
     * or blank strings become "." left-aligned. NaN becomes "." right-aligned. Other values are
     * printed through DECIMAL and right-aligned. For example, format("AB", 4) gives "AB  " and
     * format(42, 5) gives "   42". Padding comes from a 50-space literal, so a width above 50, or
     * a string longer than the width, causes a substring exception that is rethrown as a
     * ServiceException.
     */
    private String format(Object objectToFormat, int desiredLength ) throws ServiceException {
        String unformattedStr;
        String formattedStr;
        try {
            if ( objectToFormat == null || (objectToFormat instanceof String && StringUtil.isEmptyIgnoreSpace( (String) objectToFormat ))) {
                unformattedStr = ".";
                formattedStr = (unformattedStr + "                                                  ".substring( 0, desiredLength - unformattedStr.length())).substring( 0, desiredLength );
            } else if (objectToFormat instanceof String) {
                unformattedStr = ((String) objectToFormat).trim();
                formattedStr = (unformattedStr + "                                                  ".substring( 0, desiredLength - unformattedStr.length())).substring( 0, desiredLength );
            } else if (objectToFormat instanceof Double && ((Double) objectToFormat).isNaN()) {
                unformattedStr = ".";
                formattedStr = ("                                                  ".substring( 0, desiredLength - 1 ) + unformattedStr);
            } else {
                unformattedStr = DECIMAL.format( objectToFormat );
                formattedStr = (("                                                  ".substring( 0, desiredLength - unformattedStr.length() ) + unformattedStr)).substring( 0, desiredLength );
            }
        } catch (Throwable th) {
            String msg = "Exception attempting to format: objectToFormat=" + objectToFormat + " desiredLength=" + desiredLength;
            log.error( msg + " " + th );
            throw new ServiceException( new ResourceEntry( "rules.ruleAction.buildService.errorToFormatObject.fmt.txt", new String[]{objectToFormat.toString(), "" + desiredLength }), th);
        }

        // This second check rejects any result whose trimmed text differs from the input, for
        // example a number whose digits do not fit and would otherwise be cut off by the final
        // substring.
        if (!formattedStr.trim().equals( unformattedStr.trim() )) {
            throw new ServiceException( new ResourceEntry( "rules.ruleAction.buildService.errorToFormatValue.fmt.txt",new String[]{unformattedStr,formattedStr,"" + desiredLength} ));
        }
        return formattedStr;
    }

    /**
     * A null root gives null, not an empty list. Otherwise the whole tree below the root is walked
     * to collect its lines.
     */
    protected List getMultiOrgDictionary(MultiOrgNode root) throws ServiceException, OptimisticLockException {
        if (root==null) {
            return null;
        }
        List nodeDictionary = new ArrayList();
        _getMultiOrgDictionary(nodeDictionary, root );
        return nodeDictionary;
    }

    /**
     * Walks the tree depth-first and adds a node before its children. A node whose key does not
     * start with the trimmed tenant root key gets no line, but its children are still visited and
     * can still match.
     */
    protected void _getMultiOrgDictionary( List nodeDictionary, MultiOrgNode node ) throws  ServiceException, OptimisticLockException {
        if (node==null) {
            return;
        }
        if (node.getKey().startsWith( getTenantRootMultiOrgNode().getKey().trim())) {
            // The columns are the build number (8), the multiorg_version property (4), the node id
            // (8), the node key (6) and the node name (16), separated by spaces. A node name
            // longer than 16 characters makes format throw, which stops the whole dictionary.
            String line = format( getBuildNumber(), 8 ) + ' ' +
                          format(getRulesService().getProperty("multiorg_version"), 4) + ' ' +
                          format( node.getId(), 8 ) + ' ' +
                          format( node.getKey(), 6 ) + ' ' +
                          format(node.getName(), 16);
            nodeDictionary.add( StringUtils.getContinuedString( line ));
        }
        Collection children = getRulesService().getChildNodes( node );
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            node = (MultiOrgNode) it.next();
            _getMultiOrgDictionary( nodeDictionary, node );
        }
    }


    /**
     * Chooses the dictionary by a case-insensitive type name. FIELDS, SEGMENTS, COMPONENTS and
     * TRANSACTIONCOMPONENTMAPPINGS read the metadata stored by initMessageMetadata, while the two
     * TEMPLATE types ask the rules service directly. Any other name throws a ServiceException.
     */
    protected List<String> getMessageApiDictionary(String dictionaryType, boolean useBusinessNames) throws ServiceException {
        if (log.isDebugEnabled()) log.info("Enter getMessageApiDictionary: dictionaryType=" + dictionaryType + " useBusinessNames=" + useBusinessNames);
        if (dictionaryType.equalsIgnoreCase("FIELDS")) {
            String multiOrgNodeKey = tenantRootMultiOrgNode.getKey().trim();
            List fieldsDictionary = new ArrayList();
            for (Iterator it = fieldMetadata.values().iterator(); it.hasNext();) {
                Map fieldInfo = (Map) it.next();
                if (log.isDebugEnabled()) log.info(fieldInfo);
                String name = (String) fieldInfo.get( "FIELD_NAME" );
                String fieldName = name;
                // A field gets a blank multi-org column by default. Only the v/i/o prefix test
                // below replaces it with the tenant key.
                String morg = ".     ";

                // Business names replace technical names only for names that match the variable
                // name pattern or start with "rua", and never for a name that is exactly
                // "seg_id_version". matches tests the whole string, so longer names that contain
                // "seg_id_version" can still switch.
                if (useBusinessNames && !name.matches("seg_id_version") && (
                    (RulesConstants.VARIABLE_NAME_PATTERN.matcher(name).matches() || name.startsWith("rua")))) {
                    name = (String) fieldInfo.get( "FIELD_BUSINESSNAME" );
                }

                // This prefix test checks the technical field name, so a business name does not
                // change it. Names starting with v, i or o get the tenant key as morg and content type T.
                if (fieldName.startsWith("v") || fieldName.startsWith("i") || fieldName.startsWith("o")) {
                    // The tenant key is formatted to 6 characters here, then padded again to the
                    // 12-character morg column in getFieldMetadataLine.
                    morg = format( multiOrgNodeKey, 6 );
                }
                // The length is parsed from the metadata value's text, so numeric and string
                // column types both work. A non-numeric value throws NumberFormatException.
                Integer fieldLen = Integer.valueOf((""+fieldInfo.get("FIELD_LENGTH")).trim());
                // special handling for cqv_variable_data
                if (name.trim().compareToIgnoreCase("cqv_variable_data")==0) {
                    fieldLen = (int)getRulesService().getNumericProperty("max_alert_variable_data_size",0L);
                    if (fieldLen == 0) { // if max_alert_variable_data_size set to 0, cqv_variable_data is skipped
                        continue;
                    } else {
                        // The format and informat are overwritten in the shared metadata map, so
                        // the new width stays in fieldMetadata after this call.
                        fieldInfo.put("SAS_FORMAT", "$char" + fieldLen + ".");
                        fieldInfo.put("SAS_INFORMAT", "$char" + fieldLen + ".");
                    }
                }
                String contentType = " ";
                if (fieldName.startsWith("v") || fieldName.startsWith("i")  || fieldName.startsWith("o")) {
                    contentType = CONTENT_TYPE_TENANT_MO;
                }

                // The segment acronym column is the first three characters of the output name,
                // upper-cased. For example, "cmx_tran_id" gives "CMX". A name shorter than three
                // characters throws StringIndexOutOfBoundsException.
                String line = getFieldMetadataLine(
                    contentType,
                    name.substring( 0, 3 ).toUpperCase(),
                    name,
                    morg,
                    fieldInfo.get( "FIELD_STARTING_POS" ),
                    fieldLen,
                    fieldInfo.get( "VARIABLE_TYPE" ),
                    fieldInfo.get( "SAS_FORMAT" ),
                    fieldInfo.get( "SAS_INFORMAT" ),
                    fieldInfo.get( "MASKING_TYPE" ),
                    fieldInfo.get( "SAS_AGS_BIN_INFORMAT_IND" ));
                fieldsDictionary.add( line );
            }
            return fieldsDictionary;
        } else if (dictionaryType.equalsIgnoreCase("SEGMENTS")) {
            List segmentsDictionary = new ArrayList();
            Map<String,Integer> segmentHeaderLengths = getRulesService().getSegmentHeaderSizes();
            for (Iterator it = segmentMetadata.values().iterator(); it.hasNext();) {
                Map segmentInfo = (Map) it.next();

                Number buildNum = (Number) segmentInfo.get( "BUILD_ID" );
                String segAcronym = (String) segmentInfo.get( "SEGMENT_ACRONYM" );
                String segIdVer = (String) segmentInfo.get( "SEGMENT_ID_VERSION" );
                Object sortOrder = segmentInfo.get( "SEGMENT_SORT_ORDER" );

                // The segment id version prefix sets the segment's class. "1007" means
                // tenant-versioned and aggregate. "11" or "12" means content-id versioned and
                // aggregate. "14" or "15" means tenant-versioned only. Both versioned kinds count
                // as variable length. For example, "11xxxxxxx" gets content type C, an aggregate
                // key list, and a static length equal to its segment length. The version string
                // needs at least four characters.
                boolean isContentVersionedByTenant = segIdVer.substring( 0, 4 ).equals( "1007" ) || segIdVer.substring( 0, 2 ).equals( "14" ) || segIdVer.substring( 0, 2 ).equals( "15" );
                boolean isContentVersioned = segIdVer.substring( 0, 2 ).equals( "11" ) || segIdVer.substring( 0, 2 ).equals( "12" );
                boolean isAggregateContent = segIdVer.substring( 0, 4 ).equals( "1007" ) || segIdVer.substring( 0, 2 ).equals( "11" ) || segIdVer.substring( 0, 2 ).equals( "12" );
                boolean isVariableLength = isContentVersionedByTenant || isContentVersioned;
                boolean isCQV = segAcronym !=null && segAcronym.startsWith(QUEUED_RESPONSE_VARIABLE_DATA_SEGMENT_ACRONYM);
                String contentVersion = ".";
                String segPrefix = ".";
                String segmentKeyFieldNames = null;
                String contentType = " ";
                if (isContentVersioned) {
                    contentType = CONTENT_TYPE_ID;
                } else if (isContentVersionedByTenant) {
                    contentType = CONTENT_TYPE_TENANT_MO;
                }
                Integer segLen = Integer.valueOf((""+segmentInfo.get("SEGMENT_LENGTH")).trim());

                Integer staticLength;
                if (isVariableLength) {
                    if (isContentVersionedByTenant) {
                        // A tenant-versioned segment's static length is the header size stored for
                        // its template acronym: the first letter of the acronym, upper-cased,
                        // followed by "##". If no header size is stored for that template acronym,
                        // the lookup returns null, and a null static length prints as blanks.
                        String templateAcronym = ( segAcronym.toUpperCase().charAt( 0 )) + "##";
                        staticLength = segmentHeaderLengths.get( templateAcronym );
                    } else {
                        staticLength = segLen;
                    }
                } else if (isCQV) {
                    staticLength = QUEUED_RESPONSE_VARIABLE_DATA_HEADER_LENGTH ;
                } else {
                    staticLength = null;
                }
                // For tenant-versioned segments, the content version is the tenant key followed by
                // "_" and a build number. When the segment's acronym is listed in
                // getUpdatedClientSegmentAcronyms, that build number is this builder's own number
                // and not the one stored in the metadata. A null build number leaves only the
                // tenant key.
                if (isContentVersionedByTenant) {
                    String tenant = tenantRootMultiOrgNode.getKey().trim();
                    segPrefix = (String) segmentInfo.get( "SEGMENT_PREFIX_CHAR" );
                    // A blank prefix becomes "." so the 2-character column never comes out empty.
                    segPrefix = StringUtil.isEmptyIgnoreSpace( segPrefix ) ? "." : segPrefix;
                    contentVersion = tenant;
                    Map<String,List<Map<String,Object>>> updatedClientSegAcronyms = getUpdatedClientSegmentAcronyms();
                    if (updatedClientSegAcronyms!=null && updatedClientSegAcronyms.containsKey(segAcronym)) {
                        buildNum = getBuildNumber();
                    }
                    if (buildNum != null) {
                        contentVersion += "_" + buildNum.intValue();
                    }
                }
                if (isAggregateContent) {
                    // Aggregate segments list their key field names joined with "+", looked up for
                    // this segment id under the tenant root node.
                    SegmentKeys keys = new SegmentKeys( (((Long) segmentInfo.get( "SEGMENT_ID" )).intValue()), tenantRootMultiOrgNode.getId());
                    segmentKeyFieldNames = keys.getFieldNames("+");
                }
                Object uscIoType = segmentInfo.get( "SEGMENT_USC_IO_TYPE" );
                Object oseIoType = segmentInfo.get( "SEGMENT_OSE_IO_TYPE" );
                String line =
                    getSegmentMetadataLine(
                        contentType,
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
                segmentsDictionary.add( line );
            }
            return segmentsDictionary;
        } else if (dictionaryType.equalsIgnoreCase("TEMPLATEFIELDS")) {
            // Template fields use a fixed blank morg column. Their content type is T for names
            // starting with v, i or o, and C for all others.
            List<Map<String,Object>> templateFieldMetadata = getRulesService().getDefinedFields(TEMPLATE_PREFIXES);
            List templateFieldsDictionary = new ArrayList();
            for (Map<String,Object> fieldInfo : templateFieldMetadata) {
                if (log.isDebugEnabled()) log.info(fieldInfo);
                String contentType = CONTENT_TYPE_ID;
                String fieldName = (String) fieldInfo.get("fieldName");
                if (fieldName.startsWith("v") || fieldName.startsWith("i")  || fieldName.startsWith("o")) {
                    contentType = CONTENT_TYPE_TENANT_MO;
                }
                String line = getFieldMetadataLine(
                    contentType,
                    ((String) fieldInfo.get( "fieldName" )).substring( 0, 3 ).toUpperCase(),
                    fieldInfo.get( "fieldName" ),
                    ".     ",
                    fieldInfo.get( "fieldStartingPos" ),
                    fieldInfo.get( "fieldLength" ),
                    fieldInfo.get( "variableType" ),
                    fieldInfo.get( "sasFormat" ),
                    fieldInfo.get( "sasInformat" ),
                    fieldInfo.get( "maskingOption" ),
                    fieldInfo.get( "SAS_AGS_BIN_INFORMAT_IND" ));

                // A single trailing whitespace character at the end of each line is turned into a
                // plain space, so every line ends in the same way.
                templateFieldsDictionary.add( line.replaceAll("\\s$", " ") );
            }

            // Sorting is plain string order. Each line begins with lineEnd, so the content type
            // column decides the order first, and then the columns after it.
            Collections.sort(templateFieldsDictionary);

            return templateFieldsDictionary;
        } else if (dictionaryType.equalsIgnoreCase("TEMPLATESEGMENTS")) {
            List<Map<String,Object>> templateSegmentMetadata = getRulesService().getDefinedSegments(TEMPLATE_PREFIXES);
            List templateSegmentsDictionary = new ArrayList();

            for (Map<String,Object> segmentInfo : templateSegmentMetadata) {
                String segIdVer = (String)segmentInfo.get("SEGMENT_ID_VERSION");
                // Template segments are T unless their version starts with "11" or "12". They use
                // "." for morg, a blank prefix, their own segment length as the static length, and
                // no key names.
                boolean isContentVersioned = segIdVer.substring(0,2).equals("11") || segIdVer.substring(0,2).equals("12");
                String contentType=CONTENT_TYPE_TENANT_MO;
                if (isContentVersioned) {
                    contentType = CONTENT_TYPE_ID;
                }

                String line =
                    getSegmentMetadataLine(
                        contentType,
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
                templateSegmentsDictionary.add( line );
            }


            return templateSegmentsDictionary;
        } else if (dictionaryType.equalsIgnoreCase("COMPONENTS")) {
            List componentDictionary = new ArrayList();
            // Each component field value produces one line with its non-blank segment acronyms.
            // getWrappedNames wraps that line at width 72.
            for (Iterator it = componentMetadata.keySet().iterator(); it.hasNext(); ) {
                String fieldNameValue = (String)it.next();
                List<String> segmentAcronyms = new ArrayList<String>();
                for (String ac : (List<String>)componentMetadata.get(fieldNameValue)) {
                    if (!StringUtil.isEmptyIgnoreSpace(ac)) {
                        segmentAcronyms.add(ac);
                    }
                }
                componentDictionary.add(StringUtils.getWrappedNames(fieldNameValue + "  ",segmentAcronyms,72));
                if (log.isDebugEnabled()) log.info(fieldNameValue + "," +segmentAcronyms);
            }
            return componentDictionary;
        } else if (dictionaryType.equalsIgnoreCase("TRANSACTIONCOMPONENTMAPPINGS")) {
            List transactionComponentDictionary = new ArrayList();
            String prevTranCompType = "";
            StringBuffer line = new StringBuffer();
            for (Iterator it = transactionComponentMetadata.iterator(); it.hasNext(); ) {
                Map<String,String> tranComp = (Map)it.next();
                String tranAc = tranComp.get("TRANSACTION_ACRONYM");
                String compType = tranComp.get("FIELD_NAME");
                String compValue = tranComp.get("COMPONENT_VALUE");
                // Rows that follow each other with the same transaction acronym and field name go
                // into one line. A new line starts only when that pair changes. For example,
                // (AUT,type,A), (AUT,type,B), (PAY,type,C) gives "AUT type: A B" and "PAY type:
                // C", so rows for the same pair must come next to each other in the metadata list.
                if (prevTranCompType.equals(tranAc+compType)) {
                } else {
                    if (line.length()!=0) {
                        transactionComponentDictionary.add(lineEnd + line);
                    }

                    line = new StringBuffer(tranAc + " " + compType + ":");
                }
                line.append(" " + compValue);
                prevTranCompType = tranAc + compType;
                if (log.isDebugEnabled() && !transactionComponentDictionary.isEmpty()) log.info(transactionComponentDictionary.get(transactionComponentDictionary.size()-1));
            }
            // The last group is still in the buffer when the loop ends, so it is written here. An
            // empty metadata list adds nothing.
            if (line.length()!=0) {
                transactionComponentDictionary.add(lineEnd + line);
            }
            return transactionComponentDictionary;
        }
        throw new ServiceException( new ResourceEntry( "rules.ruleAction.buildService.unrecognizedDictionary.fmt.txt", new String[]{ dictionaryType }));
    }

    public Map<String,List<Map<String,Object>>> getUpdatedClientSegmentAcronyms() {
        return null;
    }

    /**
     * Lays out one segment line with these widths: content type 1, morg 13, acronym 4, prefix 2,
     * id version 9, length 6 plus a space, USC and OSE I/O types 2 each, sort order 3 plus a
     * space, and static length 4 plus a space (blank when null). Key field names follow with no
     * width limit.
     */
    protected String getSegmentMetadataLine(Object contentType,
                                            Object morg,
                                            Object segAcronym,
                                            Object segPrefix,
                                            Object segIdVer,
                                            Object segLen,
                                            Object uscIoType,
                                            Object oseIoType,
                                            Object sortOrder,
                                            Object staticLength,
                                            Object segmentKeyFieldNames) throws ServiceException {

        contentType = format( contentType, 1 );
        morg = format( morg, 13 );

        segAcronym = format( segAcronym, 4 );
        segPrefix = format( segPrefix, 2 );
        segIdVer = format( segIdVer, 9 );
        segLen = format( segLen, 6 ) + ' ';
        uscIoType = format( uscIoType, 2 );
        oseIoType = format( oseIoType, 2 );
        sortOrder = format( sortOrder, 3 ) + ' ';
        staticLength = (staticLength==null ? "    " : format( staticLength, 4 )) + ' ';
        if (segmentKeyFieldNames ==null) {
            segmentKeyFieldNames = "";
        }
        String line =
            "" + contentType + morg + segAcronym + segPrefix +
                segIdVer + segLen + uscIoType + oseIoType + sortOrder +
                staticLength +
                segmentKeyFieldNames;
        // Trailing spaces are removed before getContinuedString, so blank trailing columns such as
        // a missing static length and key names add nothing to the line's end.
        line = StringUtils.getContinuedString( line.replaceAll( "\\s+$", "" ));
        if (log.isDebugEnabled()) log.info( line.replaceAll( " ", "!" ));
        return line;
    }

    /**
     * Lays out one field line after lineEnd with these widths: content type 1, morg 12, acronym 3,
     * name 30, start position 5, length 4, format 11, informat 11, and a 1-digit type code. The
     * masking and binary indicators are then appended as given, with a blank used when either is
     * null.
     */
    protected String getFieldMetadataLine(
        Object contentType,
        Object segment_acronym,
        Object name,
        Object morg,
        Object startPos,
        Object fieldLen,
        Object variableType,
        Object outFormat,
        Object informat,
        Object datamaskingType,
        Object binaryData
    ) throws ServiceException {

        // A type name maps to its 1-based position in this array: bytearray is 1 and time is 8.
        // The name is lower-cased and trimmed first, so "Numeric " maps to 7. An unknown type
        // throws a ServiceException with no message.
        String[] variableTypes = {"bytearray","character","composite","currency","date","datetime","numeric","time"};
        Map<String, Integer> variableTypeMap = new HashMap<String, Integer>();
        for (int ii=0; ii<variableTypes.length; ii++) {
            variableTypeMap.put( variableTypes[ii], new Integer(ii+1) );
        }

        contentType = format( contentType, 1 );
        segment_acronym = format( segment_acronym, 3 );
        morg = format( morg, 12 );
        name = format( name, 30 );
        startPos = format( startPos, 5 );
        fieldLen = format( fieldLen, 4 );
        outFormat = format( outFormat, 11 );
        informat = format( informat, 11 );
        variableType = ("" + variableType).toLowerCase().trim();


        Integer variableTypeCode = variableTypeMap.get((variableType));
        if (variableTypeCode == null) {
            log.info("Unrecognized field type "+variableType);
            throw new ServiceException();
        }else {
            variableType = format(variableTypeCode, 1);
        }
        if (datamaskingType == null) {
            datamaskingType = " ";
        }
        if (binaryData == null) {
            binaryData = " ";
        }
        String line =
            lineEnd + contentType + morg + segment_acronym + name +
                startPos + fieldLen + outFormat + informat +
                variableType + datamaskingType + binaryData;

        // The limit is checked on the trimmed line, so the leading lineEnd does not count. The
        // fixed columns take 78 characters, which leaves room for the two one-character indicators
        // within 80.
        if (line.trim().length() > 80) {
            throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.fieldDefinitionLineLimit.fmt.txt", 
                    new String[] {"" + line.trim().length(), line}));
        }
        if (log.isDebugEnabled()) log.info( line.replaceAll( " ", "!" ));
        return line;
    }

    public void setStubFile( boolean stubFile ) {
        this.stubFile = stubFile;
    }

    public boolean isStubFile() {
        return this.stubFile;
    }

    public MultiOrgNode getTenantRootMultiOrgNode() {
        return tenantRootMultiOrgNode;
    }

    public void setTenantRootMultiOrgNode(MultiOrgNode tenantRootMultiOrgNode) {
        if (log.isDebugEnabled()) log.info("Set multiorg: " + tenantRootMultiOrgNode);
        this.tenantRootMultiOrgNode = tenantRootMultiOrgNode;
    }

    public List<BuildItem> getHistoricalRules(RuleType ruleType) {
        return null;
    }

    public boolean useTransactionSampleForRuleFiredBits() {
        return false;
    }

    public boolean useSimulatedMEH() {
        return false;
    }

    /**
     * Lists the SAS models in use that have a type. A model with no nodes gets one line with its
     * name. A model with nodes gets one line per node holding its result indexes and the node key.
     * Available SAS packages that are not listed this way then get a bare name line, in HashMap
     * order. A stub build gets an empty list.
     */
    public List<String> getModelsDictionary() throws ServiceException {
        List modelsDictionary = new ArrayList();
        if (isStubFile()) {
            return modelsDictionary;
        }
        try {
            List<ModelScore> availableModelPackages = getModelScoreService().getAvailableModelPackages();
            Map<String, ModelScore> availableModelPackagesNames = new HashMap<String, ModelScore>();
            for (ModelScore model : availableModelPackages) {
                availableModelPackagesNames.put(model.getModel(), model);
            }

            List<ModelScore> usedModels = getModelScoreService().getUsedModels(tenantRootMultiOrgNode);

            for (ModelScore model : usedModels) {
                if (!model.isSasModel()) {continue;}
                String modelPackageName = model.getModel();
                if (model.getType() != null) {
                    List<MultiOrgNode> nodes = model.getMultiOrgNodes();

                    if (nodes.isEmpty()) {
                        String line = (modelPackageName + lineEnd);
                        modelsDictionary.add(line);
                    } else {
                        for (MultiOrgNode node: nodes) {
                            // The first result index and the node key are always written. Each
                            // later index is written when positive, and "." is written otherwise.
                            // For example, indexes {1,0,3} with node key "ABC" give "pkg 1 ABC
                            // . 3". Any index of two or more digits makes format throw.
                            int[] scoreResults = model.getResultIndex();
                            StringBuilder line = new StringBuilder();
                            line.append(modelPackageName + " " + format(scoreResults[0], 1) + " " + format(node.getKey(), 6));

                            for (int ii = 1 ; ii < scoreResults.length ; ii++) {
                                line.append(" ");
                                if (scoreResults[ii] > 0) {
                                    line.append(format(scoreResults[ii], 1));
                                } else {
                                    line.append(".");
                                }
                            }
                            line.append(lineEnd);
                            modelsDictionary.add(line.toString());
                        }
                    }

                    // Only used models that have a type are removed here. A used model with a null
                    // type that is also available still gets a bare name line from the loop below.
                    if (availableModelPackagesNames.containsKey(model.getModel())) {
                        availableModelPackagesNames.remove(model.getModel());
                    }
                }
            }
            for (Map.Entry<String,ModelScore> entry : availableModelPackagesNames.entrySet()) {
                ModelScore model = entry.getValue();

                if (!model.isSasModel()) {continue;}

                String line = (model.getModel() + lineEnd);
                modelsDictionary.add(line);
            }
        } catch (ServiceException e) {
        // The failure is logged with its stack trace and then rethrown unchanged, so the caller
        // still sees the ServiceException.
        log.error("Unable to list model packages for the models dictionary", e);
        throw e;
        }

        return modelsDictionary;
    }

    /**
     * Looks up the bean on first use and returns the cached reference after that. The other
     * service getters below follow the same pattern, each with its own bean name.
     */
    protected ModelScoreService getModelScoreService()
    {
        if ( modelScoreService == null ) {
            modelScoreService = (ModelScoreService) AppRegistryFactory.getAppRegistry().getBean( "modelScoreService" );
        }
        return modelScoreService;
    }

    protected RuleRepositoryService getRuleRepositoryService() {
        if ( ruleRepositoryService == null ) {
            ruleRepositoryService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean( "ruleRepositoryService" );
        }
        return ruleRepositoryService;
    }

    protected QueueService getQueueService() {
        if ( queueService == null ) {
            queueService = (QueueService) AppRegistryFactory.getAppRegistry().getBean( "queueService" );
        }
        return queueService;
    }

    protected RulesService getRulesService() {
        if ( rulesService == null ) {
            rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean( "rulesService" );
        }
        return rulesService;
    }

    protected LookupListService getLookupListService() {
        if ( lookupListService == null ) {
            lookupListService = (LookupListService) AppRegistryFactory.getAppRegistry().getBean( "lookupListService" );
        }
        return lookupListService;
    }

    protected AuthorizationManager getAuthorizationManager(){
        if ( authorizationManager == null ) {
            authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean( "authorizationManager" );
        }
        return authorizationManager;
    }

    protected MultiOrgService getMultiOrgService() {
        if( multiOrgService == null ) {
            multiOrgService = (MultiOrgService)AppRegistryFactory.getAppRegistry().getBean( "multiorgService" );
        }
        return multiOrgService;
    }

    protected DataMaskingService getDataMaskingService() {
        if( dataMaskingService == null ) {
            dataMaskingService = (DataMaskingService)AppRegistryFactory.getAppRegistry().getBean( "dataMaskingService" );
        }
        return dataMaskingService;
    }


    public LinkedHashMap getDeployableUserVariables() throws ServiceException {
        return deployableUserVariables;
    }

    /**
     * Collects the ids of the rule variables whose client input indicator is "1". Repeated ids are
     * kept. Their field definitions are then fetched, and the business names of definitions that
     * have a begin build id are joined, quoted and comma-separated, into
     * clientInputVarsOfInterest. Every rule must be a RuleItemImpl, or the cast fails.
     */
    protected void initClientInputVars(Collection rules) {
        List<Integer> usedClientInputVariableIds = new ArrayList<Integer>();
        Iterator ruleIter = rules.iterator();
        while (ruleIter.hasNext()) {
            RuleItemImpl rule = (RuleItemImpl)ruleIter.next();

            Iterator varIter = rule.getUsedVariables().iterator();
            while (varIter.hasNext()) {
                RuleVariable ruleVar = (RuleVariable)varIter.next();
                if ("1".equals(ruleVar.getClientInputVarInd())) {
                    usedClientInputVariableIds.add(ruleVar.getVariableId());
                }
            }
        }
        if (!usedClientInputVariableIds.isEmpty()) {
            List<Map> userVariables = getRulesService().getFieldDefinitionById(usedClientInputVariableIds);
            StringBuilder buffer = new StringBuilder();
            boolean first = true;
            int lastBufferLength = 0;
            for (Map userVar : userVariables) {
                String fieldName = (String)userVar.get("fieldBusinessName");
                Integer beginBuildId = (Integer)userVar.get("beginBuildId");
                if (beginBuildId==null) {
                    continue;
                }
                if (!first) {
                    buffer.append(",");
                } else {
                    first = false;
                }
                buffer.append("'");
                buffer.append(fieldName);
                buffer.append("'");
                // add line breaks
                if ((buffer.length() - lastBufferLength) > 80) {
                    buffer.append("\n");
                    lastBufferLength = buffer.length();
                }
            }
            clientInputVarsOfInterest = buffer.toString();

        }
    }
}
