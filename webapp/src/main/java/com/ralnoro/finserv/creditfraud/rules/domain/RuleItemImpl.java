package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidationException;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionList;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RulesBeanConfig;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Implementation of {@link RuleItem}.
 */
@JsonAutoDetect
@JsonPropertyOrder({"version", "id", "baseRuleId", "revision", "name", "description", "ruleTypeName", "state", "configuredOperationalState", "operationalState", "operationalTimeLimit",
        "transactionTypeId", "transactionAcronym", "alertReason", "alertTypeId", "guidedRule", "businessUnitName", "businessUnitId", "multiOrgNodeId", "executionOrderType",
        "executionOrderPriority", "ruleCode", "createUser", "createTimestamp", "lastUpdateUser", "lastUpdateTimestamp", "lastUpdateNumber", "legalPreReqRules"})
public class RuleItemImpl implements RuleItem, Serializable {

    // Changing this value stops instances serialized with the current value from being read back.
    private static final long serialVersionUID = 3689915067508667699L;

    public enum RuleExecutionOrderType {
        PRE_RULE(-1, "PreRule"),
        MAIN_RULE(0, "MainRule"),
        POST_RULE(1, "PostRule");

        private final int id;
        private final String name;

        RuleExecutionOrderType(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return this.id;
        }
        public String getName() {
            return this.name;
        }

        public static Map<Integer, String> toMap() {
            Map<Integer, String> ret = new LinkedHashMap<Integer, String>();
            // LinkedHashMap keeps declaration order: -1 PreRule, 0 MainRule, 1 PostRule.
            for (RuleExecutionOrderType orderTypes : RuleExecutionOrderType.values()) {
                ret.put(orderTypes.id, orderTypes.name);
            }
            return ret;
        }

        /**
         * An id that matches no constant yields MAIN_RULE instead of failing, so unknown ids
         * behave as main rules. This overload takes the int id; the generated valueOf(String)
         * still looks up by constant name.
         */
        public static RuleExecutionOrderType valueOf(int val) {
            RuleExecutionOrderType ret = MAIN_RULE;
            for (RuleExecutionOrderType value : values()) {
                if (value.id == val) {
                    ret = value;
                }
            }
            return ret;
        }
    }

    // Fetched from the application registry on every call rather than kept in a field.
    private MultiOrgService multiOrgService() {
        return (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");
    }

    // Field initializers such as the schema version and guidedRule run before this body. The
    // collections are created here so the add and merge methods can use them without null checks.
    // CODING is not trash or archive, so the queue is left alone.
    public RuleItemImpl() {
        this.setWorkflow(Workflow.CODING);
        this.setPendingApproval(Boolean.FALSE);

        this.setExecutionOrderPriority(DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
        this.setExecutionOrderType(RuleExecutionOrderType.MAIN_RULE);
        this.setLockVersion((short)0);
        this.setVersion(1);
        this.setBaseRuleId(0);
        configuredOperationalState = IRule.OperationalState.ACTIVE.getValue();
        operationalState = IRule.OperationalState.UNKNOWN.getValue();
        ruleType = new RuleTypeImpl();
        this.importMessages = new TreeSet<String>();
        this.ruleVariables = new HashSet<RuleVariable>();
        this.ruleDependencies = new HashSet<RuleDependencyImpl>();
        this.weakDependencies = new HashSet<RuleItemImpl>();
        this.legalPreReqRules = new HashSet<RuleItemImpl>();
    }

    // Written to JSON as "version"; the rule's own revision is the version field, exposed as
    // "revision". The JsonPropertyOrder list above uses these JSON names.
    @JsonProperty("version")
    private int restSchemaVersion = 1;

    private java.lang.Integer id;

    @JsonProperty("revision")
    private java.lang.Integer version;

    private RuleType ruleType;

    @JsonProperty("state")
    private java.lang.String workflowState;

    /**
     * The order a rule appears on the rules display page.
     */
    private int workflowOrder;

    /**
     * default to active unless otherwise set
     */
    private String configuredOperationalState;

    /**
     * default to unknown unless otherwise set
     */
    private String operationalState;

    private Integer operationalTimeLimit;

    private java.lang.String name;

    private Boolean pendingApproval;

    private java.lang.String description;

    private java.lang.String code;

    private java.lang.String keywords;

    @JsonIgnore
    private java.lang.String checkoutUser;

    @JsonIgnore
    private java.util.Date checkoutTime;

    private java.lang.String createUser;

    private java.util.Date createTimestamp;

    private java.lang.String lastUpdateUser;

    private java.util.Date lastUpdateTimestamp;
    @JsonProperty("lastUpdateNumber")
    private java.lang.Short lockVersion;

    private boolean deleted;

    private java.lang.Integer baseRuleId;

    private java.lang.Integer queueId;

    private Queue queue;

    @JsonProperty("alertTypeId")
    private java.lang.String alertTypeCode;

    /**
     * The id of the MultiOrgNode this rule belongs to.
     */
    private Integer multiOrgNodeId;

    private MultiOrgNode ruleMultiOrgNode;

    private Set<RuleVariable> ruleVariables;

    private Integer transactionTypeId;

    private String transactionTypeLabel;
   
    private java.util.Date dateDeployed;

    /**
     * The syntax checker attached to this rule.
     */
    private RuleSyntaxChecker checker;

    /**
     * A list of template text contents.
     */
    private List<String> templateTexts;

    /**
     * A list of raw template rows.
     */
    private List<Map<String, Object>> templateRows;

    //the rules that must run before this rule
    private java.util.Set<RuleDependencyImpl> ruleDependencies;

    //related rules that supplement the rule dependencies
    private java.util.Set<RuleItemImpl> weakDependencies;

    //rules that can be used to help legalize prereqs
    private Set<RuleItemImpl> legalPreReqRules;

    //The alert reason and action exit rule fields.
    private String alertReason;
    private Boolean actionExitRules;
    
    private Integer ruleExecutionOrderType;

    // These mirror the ids of RuleExecutionOrderType and the cases in
    // getExecutionOrderTypeNamePrefix; all three must change together.
    public static final Integer PRE_RULE_EXECUTION_ORDER_TYPE = -1;
    public static final Integer MAIN_RULE_EXECUTION_ORDER_TYPE = 0;
    public static final Integer POST_RULE_EXECUTION_ORDER_TYPE = 1;

    /**
     * Constant for the default execution priority of a rule.
     */
    public static final Integer DEFAULT_RULE_EXECUTION_ORDER_PRIORITY = 0;

    private Integer ruleExecutionOrderPriority;


    /**
     * The messages generated when a rule was imported.
     */
    private Set<String> importMessages;

    private static final String CRLF = "\r\n";
    private static final String LF = "\n";
    private static final String TRAILING_WHITESPACE = "\\s*$";

    private Long businessUnitId;
    private BusinessUnitItem businessUnitItem;

    private List<RuleFiredSlot> ruleFiredSlots;

    private Map<Integer, RuleFiredSlotImpl> ruleFiredSlotsByTenantMultiOrgId;

    //default to 'false'
    private Boolean guidedRule = false;
    private ExpressionList expressions;
    private List<Integer> usedLookupLists;

    private Collection<Long> usedActions;

    private TransactionDefinition transactionType;

    private RuleCollectedMetrics operationalRuleMetrics;

    @Override
    @JsonIgnore
    public java.util.Date getCheckoutTime() {
        return checkoutTime;
    }

    @Override
    @JsonIgnore
    public long getCheckoutTimeUtcMillis() {
    	return DateRanger.getUtcMillis(this.checkoutTime);
    }
    
    public void setCheckoutTime(java.util.Date checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    @Override
    @JsonIgnore
    public java.lang.String getCheckoutUser() {
        return checkoutUser;
    }

    public void setCheckoutUser(java.lang.String checkoutUser) {
        this.checkoutUser = checkoutUser;
    }

    @Override
    public java.lang.String getCode() {
        // When the rule is guided, the stored code is rebuilt from the expressions on every read
        // and written back through setCode, so any code set directly is overwritten; with no
        // expressions the code becomes null. guidedRule must not be null here, since unboxing a
        // null Boolean throws NullPointerException.
        if (guidedRule) {//generate code on the fly!
            if (this.expressions == null) {
                this.setCode(null);
            } else {
                String sasCode = null;
                try {
                    sasCode = this.expressions.toSasCode();
                    this.setCode(sasCode);
                } catch (ServiceException e) {
                    // A ServiceException from code generation is rethrown as a
                    // ValidationException, so getCode declares no checked exception.
                    throw new ValidationException(e.getLocalizedMessage(), e);
                }
            }
        }
        return code;
    }

    @Override
    public void setCode(java.lang.String code) {
        // Null is stored as is. Otherwise CRLF pairs become LF and trailing whitespace is stripped
        // from each line; because split drops trailing empty strings, trailing blank lines vanish
        // too. Example: "a  \r\nb\t\r\n\r\n" is stored as "a\nb". A lone CR inside a line is kept,
        // but one at a line end is removed as whitespace.
        if (code == null) {
            this.code = code;
        } else {
            // replacing CRLF with LF and removing trailing white-spaces 
            String [] codeLines = code.replaceAll(CRLF, LF).split(LF);
            for(int i=0; i<codeLines.length; i++ ) {
                codeLines[i] = codeLines[i].replaceAll(TRAILING_WHITESPACE, "");
            }
    
            this.code = com.ralnoro.finserv.common.ags.util.StringUtils.join( codeLines, LF );
        }
    }

    @Override
    public Boolean getPendingApproval() {
        return pendingApproval;

    }

    public void setPendingApproval(Boolean pendingApproval) {
        this.pendingApproval = pendingApproval;
    }

    @Override
    public Integer getQueueId() {
        return this.queueId;
    }

    @Override
    public void setQueueId(Integer id) {
        this.queueId = id;
    }

    @Override
    @JsonIgnore
    public String getAlertTypeCode() {
        return this.alertTypeCode;
    }

    @Override
    public void setAlertTypeCode(String code) {
        this.alertTypeCode = code;
    }

    /**
     * @return state represented as DB field
     */
    @Override
    public String getWorkflowState() {
        return workflowState;
    }

    /**
     * @param value
     * the state as DB field
     */
    @Override
    public void setWorkflowState(String value) {
        this.workflowState = value;
    }

    /**
     * @return the rule workflow state.
     */
    @Override
    public Workflow getWorkflow() {
        // Derived from the stored state string on each call; setWorkflow stores that string.
        return Workflow.fromString(this.workflowState);
    }

    /**
     * @param state
     * the rule workflow state.
     */
    @Override
    public void setWorkflow(Workflow state) {
        // Moving to trash or archive clears queueId; other states leave it as it is. A null state
        // throws NullPointerException on getState.
        if (state == Workflow.TRASH || state == Workflow.ARCHIVE) { //trash or archived rules do not belong to a queue
            setQueueId(null);
        }
        this.workflowState = state.getState();
    }

    /**
     * @return components of transaction type
     */
    @Override
    public List<Component> getComponents() {
        // Components are only taken from the transaction type when it has component ids; otherwise
        // a new empty list is returned.
        if (transactionType != null && transactionType.getComponentIds() != null) {
        	return transactionType.getComponents();
        }
        return new ArrayList<Component>();
    }

    /**
     * Returns the label of this rule's <code>TransactionDefinition</code>.
     * @return the label of this rule's <code>TransactionDefinition</code>.
     */
    @Override
    public String getTransactionTypeLabel() {
        // Returns an empty string, not null, when no transaction type is set.
        return transactionType != null ? transactionType.getDesc() : "";
    }

    /**
     * Returns a set of all variables used by this rule.  To obtain a list of the variable ids,
     * please use {@link RuleItemImpl#getUsedVariableIds}.
     * @return an java.util.Set of <code>RuleVariable</code>s
     **/
    @Override
    public java.util.Set<RuleVariable> getUsedVariables() {
        getUsedVariableList();
        // Returns the live set, not a copy; changes made by callers change this rule.
        return ruleVariables;
    }

    public List<RuleVariable> getUsedVariableList() {
        return new ArrayList<RuleVariable>(ruleVariables);
    }

    // Unlike setUsedVariables, a non-null list is added to the current variables without clearing
    // them; null replaces them with an empty set. The raw List lets elements of any type in.
    public void setUsedVariableList(List ruleVariables) {
        if (ruleVariables != null) {
            this.ruleVariables.addAll(ruleVariables);
        } else {
            this.ruleVariables = new HashSet<RuleVariable>();
        }
    }


    /**
     * @return list of all IDs of <code>Variable</code>s used by this rule.
     **/
    @Override
    public List<Integer> getUsedVariableIds() {
        Set<RuleVariable> vars = getUsedVariables();
        List<Integer> ids = new ArrayList<Integer>();
        if (vars != null) {
            for (Iterator<?> it = vars.iterator(); it.hasNext();) {
                Object var = it.next();
                if (var instanceof RuleVariable) {
                    // Elements that are not RuleVariable are taken to be Symbol and contribute
                    // their segment field id; the raw setters are what let such elements in, and
                    // any other type throws ClassCastException.
                    ids.add(((RuleVariable)var).getVariableId());
                } else { //it was a symbol
                    ids.add(Integer.valueOf(((Symbol)var).getSegmentFieldId()));
                }
            }
        }
        return ids;
    }

    /**
     * @return set of all used <code>Variable</code>s whose id's have
     * <code>true</code> updateInd's on the <code>RuleVariable</code>s
     **/
    @Override
    public Set<RuleVariable> getUpdatedVariables() {
        Set<RuleVariable> updatedVars = new HashSet<RuleVariable>();
        if (getUsedVariables() != null) {
            for (Iterator<RuleVariable> it = ruleVariables.iterator(); it.hasNext();) {
                RuleVariable var = it.next();
                // Only the string "1" marks a variable as updated; "0", null or any other value
                // does not.
                if ("1".equals(var.getUpdateInd())) {
                    updatedVars.add(var);
                }
            }
        }
          return updatedVars;
    }

    /**
     * @return list of all used <code>Variable</code>s whose id's have
     * <code>true</code> updateInd's on the <code>RuleVariable</code>s
     **/
    @Override
    public List getUpdatedVariableList() {
        Set vars = getUpdatedVariables();
        return (vars!=null) ? new ArrayList<RuleVariable>(vars) : new ArrayList<RuleVariable>();
    }

    /**
     * @return list of IDs of <code>Variable</code>s that are updated
     * on <code>true</code> updateInd's on the <code>RuleVariable</code>s
     **/
    @Override
    public List getUpdatedVariableIds() {
        Set vars = getUpdatedVariables();
        List ids = new ArrayList();
        if (vars != null) {
            for (Iterator it = vars.iterator(); it.hasNext(); ) {
                RuleVariable ruleVar = (RuleVariable) it.next();
                ids.add(ruleVar.getVariableId());
            }
        }
        return ids;
    }

    /**
     * @param ruleVariables set of <code>RuleVariable</code>s
     **/
    @Override
    public void setUsedVariables(java.util.Set ruleVariables) {
        // Clears and refills the same set instance, so a set previously returned by
        // getUsedVariables sees the new contents. Passing in that same set empties it, because
        // clear runs before addAll reads it.
        if (ruleVariables != null) {
            this.ruleVariables.clear();
            this.ruleVariables.addAll(ruleVariables);
        } else {
            this.ruleVariables = new HashSet<RuleVariable>();
        }
    }

    /**
     * Set the list of used variables and the list of updated variables.
     * The changed (or updated) variables should always be a subset of the
     * used variables.
     * @param usedVariableIds used variables, blank space as separator
     * @param changedVariableIds changed variables, blank space as separator
     */
    @Override
    public void setUsedAndChangedVariables(String usedVariableIds, String changedVariableIds) {
        Set<String> changedVars = new HashSet<String>();
        // Changed ids only go into a lookup set. The text is trimmed and split on single spaces,
        // so repeated spaces add empty strings that never match a used id.
        if (! StringUtil.isEmptyIgnoreSpace(changedVariableIds) ) { //not null or ""
            final String[] changedVariableId = (changedVariableIds.trim()).split(" ");
            for (Iterator<String> it = Arrays.asList(changedVariableId).iterator(); it.hasNext();) {
                changedVars.add(it.next());
            }
        }

        Set<RuleVariable> variables = new HashSet<RuleVariable>();
        // Parse the variable IDs
        if ( !StringUtil.isEmptyIgnoreSpace(usedVariableIds)) { //not null or ""
            // StringTokenizer skips runs of spaces. Example: used "12 7  30" with changed "7 99"
            // yields variables 12, 7 and 30, with only 7 flagged "1"; 99 is ignored because it is
            // not used. Matching is on the raw text, so "07" would not mark 7. A token that is not
            // an integer throws NumberFormatException before any variable is replaced.
            StringTokenizer strtok = new StringTokenizer(usedVariableIds, " ");
            while (strtok.hasMoreTokens()) {
                String usedVariableId = strtok.nextToken();
                RuleVariable variable = (RuleVariable)RulesBeanConfig.getRulesBeanFactory().getBean(RuleVariable.class);
                variable.setVariableId(new Integer(usedVariableId));
                variable.setUpdateInd(changedVars.contains(usedVariableId) ? "1" : "0");
                variables.add(variable);
            }
        }

        // Add the variables to the rule
        setUsedVariables(variables);
    }

    /**
     * @return Returns the version.
     */
    @Override
    public java.lang.Integer getVersion() {
        return version;
    }

    /**
     * @param version The version to set.
     */
    @Override
    public void setVersion(java.lang.Integer version) {
        this.version = version;
    }

    @Override
    @JsonIgnore
    public String getShortDescription() {
        return com.ralnoro.finserv.common.util.ResourceFactory.getFormattedString(RuleItemImpl.class, "shortDescription", this.getName());
    }

    @Override
    public RuleType getRuleType() {
        return this.ruleType;
    }

    /**
     * Set the rule type.
     * @param ruleType The rule type to set.
     */
    @Override
    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }

    @Override
    public Integer getBaseRuleId() {
        return this.baseRuleId;
    }

    public void setBaseRuleId(Integer identifier) {
        this.baseRuleId = identifier;
    }

    @Override
    public java.util.Date getDateDeployed() {
        return this.dateDeployed;
    }

    @Override
    public long getDateDeployedUtcMillis() {
    	return DateRanger.getUtcMillis(this.dateDeployed);
    }
    
    public void setDateDeployed(java.util.Date dateDeployed) {
        this.dateDeployed = dateDeployed;
    }

    /**
     * Return the Syntax Checker attached to this rule.
     * @return the Syntax checker attached to this rule
     */
    @Override
    public RuleSyntaxChecker getChecker() {
        return this.checker;
    }

    /**
     * Set the syntax checker attached to this rule.
     * @param checker syntax checker to use
     */
    @Override
    public void setChecker(RuleSyntaxChecker checker) {
        this.checker = checker;
    }

    /**
     * Get the Template Texts attached to this rule.
     * @return list of strings, each is template text
     */
    public List<String> getTemplateTexts() {
        return this.templateTexts;
    }

    /**
     * Set the template texts to attach to this rule.  NOTE:  this routine does not
     * generate template text.
     * @param templateTexts list of texts in any or no particular order
     */
    public void setTemplateTexts(List<String> templateTexts) {
        this.templateTexts = templateTexts;
    }

    /**
     * The template ids taken from the template rows.
     * @return list of template IDs
     */
    public List<Object> getTemplateIds() {
        List<Object> templateIds = new ArrayList<Object>();
        if (this.getTemplateRows() != null) {
            for (Map<String, Object> row : this.getTemplateRows()) {
                // One entry per row; a row without the EXPRESSION_TEMPLATE_ID key adds null. With
                // no rows the list is empty.
                templateIds.add(row.get("EXPRESSION_TEMPLATE_ID"));
            }
        }
        return templateIds;
    }

    /**
     * Get the raw Template rows.
     * @return list of maps, one for each text
     */
    public List<Map<String,Object>> getTemplateRows() {
        return (this.templateRows == null) ? null : this.templateRows;
    }

    /**
     * set the template rows for this rule.
     * @param templateRows list of maps
     */
    public void setTemplateRows(List<Map<String,Object>> templateRows) {
        this.templateRows = templateRows;
    }

    /**
     * @return Returns the createTimestamp.
     */
    @Override
    public java.util.Date getCreateTimestamp() {
        return createTimestamp;
    }

    @Override
    @JsonIgnore
    public long getCreateTimestampUtcMillis() {
    	return DateRanger.getUtcMillis(this.createTimestamp);
    }
    
    /**
     * @param createTimestamp The createTimestamp to set.
     */
    @Override
    public void setCreateTimestamp(java.util.Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    /**
     * @return Returns the userId.
     */
    @Override
    public java.lang.String getCreateUser() {
        return createUser;
    }

    /**
     * @param userId The userId to set.
     */
    @Override
    public void setCreateUser(java.lang.String userId) {
        this.createUser = userId;
    }

    /**
     * @return Returns the description.
     */
    @Override
    public java.lang.String getDescription() {
        return description;
    }

    /**
     * @param description The description to set.
     */
    @Override
    public void setDescription(java.lang.String description) {
        this.description = description;
    }

    /**
     * @return Returns the id.
     */
    @Override
    public java.lang.Integer getId() {
        return id;
    }

    /**
     * @param id The id to set.
     */
    @Override
    public void setId(java.lang.Integer id) {
        this.id = id;
    }

    /**
     * @return Returns the lastUpdateTimestamp.
     */
    @Override
    public java.util.Date getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    /**
     * @return the lastUpdateTimestamp value in UTC millis
     */
    @Override
    @JsonIgnore
    public long getLastUpdateTimestampUtcMillis() {
    	return DateRanger.getUtcMillis(this.lastUpdateTimestamp);
    }
    
    /**
     * @param lastUpdateTimestamp The lastUpdateTimestamp to set.
     */
    @Override
    public void setLastUpdateTimestamp(java.util.Date lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    /**
     * @return Returns the lastUpdateUser.
     */
    @Override
    public java.lang.String getLastUpdateUser() {
        return lastUpdateUser;
    }

    /**
     * @param lastUpdateUser The lastUpdateUser to set.
     */
    @Override
    public void setLastUpdateUser(java.lang.String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }

    /**
     * @return Returns the name.
     */
    @Override
    public java.lang.String getName() {
        return name;
    }

    /**
     * @param name The name to set.
     */
    @Override
    public void setName(java.lang.String name) {
        this.name = name;
    }

    /**
     * Gets the multi-org node id of this rule.
     * @return the multi-org node id of this rule.
     */
    @Override
    public Integer getMultiOrgNodeId() {
        return this.multiOrgNodeId;
    }

    /**
     * Sets the multi-org node id of this rule.
     * @param multiOrgNodeId the multi-org node id of this rule.
     */
    @Override
    public void setMultiOrgNodeId(Integer multiOrgNodeId) {
        this.multiOrgNodeId = multiOrgNodeId;
    }

    /**
     * Gets the multi org node for this rule.
     * @return the multi org node for this rule.
     * @throws ServiceException
     */
    @Override
    public MultiOrgNode getMultiOrgNode() throws ServiceException {
        // A node set through setRuleMultiOrgNode takes precedence; otherwise the service is asked
        // on every call, since the looked-up node is not kept.
        if (ruleMultiOrgNode != null) {
        	return ruleMultiOrgNode;
        }

        // The null test must come before the comparisons with 0 and -1, which unbox the Integer.
        // Ids 0 and -1 mean no node and return null without calling the service.
        if ((this.multiOrgNodeId == null) ||
            (this.multiOrgNodeId == 0) ||
            (this.multiOrgNodeId == -1)) {
            return null;
        }

        return multiOrgService().getMultiOrgNode(this.multiOrgNodeId);
    }

    /**
     * Sets the multi org node for this rule.
     * @param multiOrgNode the multi org node for this rule.
     */
    @Override
    public void setMultiOrgNode(MultiOrgNode multiOrgNode) {
        // Only the id is kept; the node object is not cached, so getMultiOrgNode looks it up
        // again. A null node, or a node with a null id, leaves the current id unchanged.
        if ((multiOrgNode != null) && (multiOrgNode.getId() != null)) {
            this.setMultiOrgNodeId(multiOrgNode.getId());
        }
    }

    public final boolean getDeleted() {
        return deleted;
    }

    // The JSON output carries the flag once, through getDeleted; this getter is ignored.
    @JsonIgnore
    public final boolean isDeleted() {
        return deleted;
    }

    /**
     * @param deleted The deleted flag to set.
     */
    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * @return Returns the lockVersion.
     */
    @Override
    @JsonIgnore
    public java.lang.Short getLockVersion() {
        return lockVersion;
    }

    /**
     * @param value The lockVersion to set.
     */
    @Override
    public void setLockVersion(java.lang.Short value) {
        this.lockVersion = value;
    }

    /**
     * Returns a list of keywords associated with the Rule.
     * @return Returns the keywords.
     */
    @Override
    public java.lang.String getKeywords() {
        return keywords;
    }

    /**
     * Allows for setting keywords associated with the Rule.
     * @param keywords The keywords to set.
     */
    @Override
    public void setKeywords(java.lang.String keywords) {
        this.keywords = keywords;
    }

    /**
     * Returns the dependencies on rules that must be run before this rule is run.
     * @return java.util.Set of <code>RuleDependency</code>s
     **/
    @Override
    public Set<RuleDependencyImpl> getRuleDependencies() {
        getRuleDependencyList();
        return this.ruleDependencies;
    }

    @Override
    public List<RuleDependencyImpl> getRuleDependencyList() {
        return new ArrayList<RuleDependencyImpl>(ruleDependencies);
    }

    @Override
    public Collection<RuleItemImpl> getWeakDependencies() {
        return this.weakDependencies;
    }

    // Non-null input merges into the existing set; null empties it. Membership uses equals, which
    // compares ids only.
    public void addAllWeakDependencyRules (Collection<RuleItemImpl> relatedRules ) {
        if (relatedRules!=null) {
            this.getWeakDependencies().addAll(relatedRules);
        } else {
            this.weakDependencies = new HashSet<RuleItemImpl>();
        }
    }

    /**
     * @return the pre-requisite rules of a rule. 
     */
    @Override
    public Collection<RuleItemImpl> getLegalPreReqRules() {
        return this.legalPreReqRules;
    }
    /**
     * @param relatedRules the available pre-requisite rules. 
     */
    public void addAllLegalPreReqRules (Collection<RuleItemImpl> relatedRules ) {
        // Non-null input merges into the existing set; null empties it. Membership uses equals,
        // which compares ids only.
        if (relatedRules!=null) {
            this.getLegalPreReqRules().addAll(relatedRules);
        } else {
            this.legalPreReqRules = new HashSet<RuleItemImpl>();
        }
    }

    /**
     * Adds a dependency on a rule that should be run before this rule is run.
     * @param weakDependency the dependency to add.
     */
    public void addRuleDependency(RuleDependencyImpl weakDependency) {
        if (weakDependency != null) {
            ruleDependencies.add(weakDependency);
        }
    }

    // Non-null input is added to the existing dependencies, not put in their place; only null
    // empties the set. setRuleDependencyList behaves the same.
    @Override
    public void setRuleDependencies(java.util.Set ruleDependencies) {
        if (ruleDependencies!=null) {
            this.ruleDependencies.addAll(ruleDependencies);
        } else {
            this.ruleDependencies = new HashSet<RuleDependencyImpl>();
        }
    }

    @Override
    public void setRuleDependencyList(List ruleDependencies) {
        if (ruleDependencies!=null) {
            this.ruleDependencies.addAll(ruleDependencies);
        } else {
            this.ruleDependencies = new HashSet<RuleDependencyImpl>();
        }
    }

    // A null list sets ruleDependencies to null rather than to an empty set, after which
    // getRuleDependencies, getRuleDependencyList and getRuleDependenciesAsIds throw
    // NullPointerException until dependencies are set again.
    @Override
    public void setRuleDependenciesFromIds(List preReqIdList) {
        if (preReqIdList==null) {
            this.ruleDependencies = null;
        } else {
            Iterator depends = preReqIdList.iterator();
            // Passing null first swaps in an empty set, so the later setRuleDependencies call
            // replaces the old dependencies instead of merging with them.
            this.setRuleDependencies(null);
            // Add this rules dependencies to a temporary set and then bulk add
            // them to this rule.
            Set dependencies = new HashSet();
            while (depends.hasNext()) {
                Object intOrStr = depends.next();
                //an id is either an Integer or a String that may contain '#'
                final Integer baseRuleId =
                    (intOrStr instanceof Integer) ? (Integer)intOrStr : new Integer( ((String)intOrStr).replaceAll("#", "") );

                RuleDependency edge = (RuleDependency)
                    RulesBeanConfig.getRulesBeanFactory().getBean(RuleDependency.class);

                edge.setBaseRuleId(baseRuleId);
                dependencies.add(edge);
            }
            // Add the dependencies to the rule
            this.setRuleDependencies(dependencies);
        }
    }

    @Override
    public List<Integer> getRuleDependenciesAsIds() {
        List<Integer> idList = new ArrayList<Integer>();
        Iterator<RuleDependencyImpl> it = this.getRuleDependencies().iterator();
        while (it.hasNext()) {
            idList.add(it.next().getBaseRuleId());
        }
        return idList;
    }

    /**
     * @return the workflow order
     */
    @Override
    public int getWorkflowOrder() {
        return this.workflowOrder;
    }

    public void setWorkflowOrder(int workflowOrder) {
        this.workflowOrder = workflowOrder;
    }

    /**
     * The alert reason.
     * @return the reason an alert was issued.
     */
    @Override
    public String getAlertReason() {
        return this.alertReason;
    }

    /**
     * Set the alert reason.
     * @param reason the reason for the alert.
     */
    @Override
    public void setAlertReason(String reason) {
        this.alertReason = reason;
    }

    /**
     * Set the action exit rules.
     * @param actionExit action exit rules flag
     */
    @Override
    public void setActionExitRules(Boolean actionExit) {
        this.actionExitRules = actionExit;
    }

    /**
     * Return the action exit rules flag.
     * @return action exit rules
     */
    public Boolean getActionExitRules() {
        // A null flag reads as FALSE.
        return this.actionExitRules == null ? Boolean.FALSE : this.actionExitRules;
    }

    @Override
    public void setExecutionOrderType(Integer orderType) {
        ruleExecutionOrderType = orderType;
    }

    @Override
    public Integer getExecutionOrderType() {
        return ruleExecutionOrderType;
    }

    @Override
    public void setExecutionOrderPriority(Integer ruleOrderPriority) {
        ruleExecutionOrderPriority = ruleOrderPriority;
    }
    /**
     * Return the execution order priority.
     * @return priority, or the default priority when none is set or the rule is a main rule.
     */
    @Override
    public Integer getExecutionOrderPriority() {
        // Main rules always report the default priority of 0, whatever was stored; for pre and
        // post rules a null stored priority also reads as 0. Example: a post rule with priority 5
        // reports 5, but the same rule switched to main reports 0 while still holding 5.
        return (ruleExecutionOrderPriority == null || ruleExecutionOrderType ==  MAIN_RULE_EXECUTION_ORDER_TYPE)
            ? DEFAULT_RULE_EXECUTION_ORDER_PRIORITY
            : ruleExecutionOrderPriority;
    }

    /**
     * @return import messages
     */
    @Override
    public Set<String> getImportMessages() {
        return importMessages;
    }

    /**
     * @param importMessages the import messages to set
     */
    @Override
    public void setImportMessages(Set<String> importMessages) {
        this.importMessages = importMessages;
    }

    /**
     * @param importMessage the import message to add
     */
    @Override
    public void addImportMessage(String importMessage) {
        // With the TreeSet created in the constructor, messages are kept sorted and duplicates are
        // dropped; a null message throws NullPointerException there.
        this.importMessages.add(importMessage);
    }

    /**
     * Get the Execution Order Type Name Prefix for the rule.
     * @return  the order type
     */
    @Override
    public String getExecutionOrderTypeNamePrefix() {
        // The trailing spaces in the returned prefixes are part of the text. The cases follow the
        // execution order ids: -1 pre, 0 main, 1 post.
        if (getExecutionOrderType() == null) {
            return "unknown type ";
        }
        switch (getExecutionOrderType().intValue()) {
            case -1: return "pre-" ;
            case 0: return "main dependency " ;
            case 1: return "post-" ;
            default:  return "unknown type ";
        }
    }

    /**
     * The Business Unit ID for this rule
     * @return the Business Unit ID for this rule.
     */
    @Override
    public Long getBusinessUnitId() {
        return businessUnitId;
    }

    /**
     * Set the Business Unit ID for this rule.
     * @param businessUnitId a Business Unit ID to assign to this rule.
     */
    @Override
    public void setBusinessUnitId(Long businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    /**
     * The Business Unit for this rule.
     * @return a business unit object.
     */
    @Override
    public BusinessUnitItem getBusinessUnitItem() {
        return businessUnitItem;
    }

    /**
     * Set the single Business Unit for this rule from the given item.
     * @param businessUnitItem The Business Unit the rule should be assigned to.
     */
    @Override
    public void setBusinessUnitItem(BusinessUnitItem businessUnitItem) {
        this.businessUnitItem = businessUnitItem;
    }


    @Override
    public List<RuleFiredSlot> getRuleFiredSlots() {
        return ruleFiredSlots;
    }

    @Override
    public void setRuleFiredSlots(List<RuleFiredSlot> slots) {
        // Rebuilds the lookup map from scratch on every call. Slots must be RuleFiredSlotImpl
        // instances or the cast fails; a null list throws NullPointerException; when two slots
        // share a tenant multi-org id the later one wins.
        ruleFiredSlots = slots;
        ruleFiredSlotsByTenantMultiOrgId = new HashMap<Integer, RuleFiredSlotImpl>();
        Iterator<RuleFiredSlot> it = ruleFiredSlots.iterator();
        while (it.hasNext()) {
            RuleFiredSlotImpl slot = (RuleFiredSlotImpl)it.next();
            ruleFiredSlotsByTenantMultiOrgId.put(slot.getTenantMultiOrgId(), slot);
        }
    }

    @Override
    public RuleFiredSlot getRuleFiredSlot(Integer tenantMultiOrgId) {
        // The map is null until setRuleFiredSlots has run, so this throws NullPointerException
        // before then.
        return getRuleFiredSlotsByTenantMultiOrgId().get(tenantMultiOrgId);
    }


    @Override
    public Map<Integer, RuleFiredSlotImpl> getRuleFiredSlotsByTenantMultiOrgId() {
        this.getRuleFiredSlots();
        return this.ruleFiredSlotsByTenantMultiOrgId;
    }

    /**
        * Utility routine for debugging to return object state for displaying.
        * @return string representation of the rule state
        */
    public String valueString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id=" + id);
        sb.append(", lockVersion=" + this.lockVersion);
        sb.append(", baseRuleId="  + this.baseRuleId);
        sb.append(", version=" + version);
        sb.append(", ruleType="+ this.getRuleType());
        sb.append(", workflowState=" + this.workflowState);
        sb.append(", workflowOrder=" + workflowOrder);
        sb.append(", multiOrgNodeId=" + this.multiOrgNodeId);
        sb.append(", queueId=" + queueId);
        sb.append(", name=" + name);
        sb.append(", pendingApproval=" + pendingApproval);
        // CR is removed and LF replaced so multi-line fields stay on one line of output.
        sb.append(", description=" + (description == null ? "null" : description.replaceAll("\r", "").replaceAll("\n", "\\n")));
        sb.append(", code=" + (code == null ? "null" : code.replaceAll("\r", "").replaceAll("\n", "\\n")));
        sb.append(", keywords=" + keywords);
        sb.append(", checkoutUser=" + (checkoutUser != null ? checkoutUser.trim() : null));
        sb.append(", checkoutTime=" + this.checkoutTime);
        sb.append(", createUser=" + (createUser != null ? createUser.trim() : null));
        sb.append(", createTimestamp=" + this.createTimestamp);
        sb.append(", lastUpdateTimestamp=" + this.lastUpdateTimestamp);
        sb.append(", deleted=" + this.deleted);
        if ( this.getRuleFiredSlots() == null ) {
            sb.append(", ruleFiredSlots=null");
        } else {
            final Iterator<RuleFiredSlot> it = ruleFiredSlots.iterator();
            while(it.hasNext()) {
                final RuleFiredSlot slot = it.next();
                sb.append(", ruleFiredSlot[" + slot.getTenantMultiOrgId() + "].slot =" + slot.getId());
            }
        }
        sb.append(", ruleComponents=" + this.getComponents());
        sb.append(", ruleVariables="+ this.getUsedVariables());
        sb.append(", dateDeployed=" + this.dateDeployed);
        sb.append(", ruleDependencyList=" + StringUtils.join(this.getRuleDependencyList(), " "));
        sb.append(", ruleDependencies=" + this.getRuleDependencies());
        sb.append(", weakDependencies=" + this.weakDependencies);
        sb.append(", alertTypeCode=" + this.alertTypeCode);
        sb.append(", alertReason=" + (this.alertReason == null ? "null" : this.alertReason.replaceAll("\r", "").replaceAll("\n", "\\n")));
        sb.append(", lastUpdateUser=" + (lastUpdateUser != null ? lastUpdateUser.trim() : null));
        sb.append(", actionExitRules=" + this.actionExitRules);
        sb.append(", ruleExecutionOrderType=" + this.getExecutionOrderType());
        // Reports the effective priority from getExecutionOrderPriority, so main rules show 0
        // regardless of the stored value.
        sb.append(", ruleExecutionOrderPriority=" + this.getExecutionOrderPriority());
        sb.append(", templateTexts=" + StringUtils.toString(templateTexts));
        sb.append(", templateRows=" + StringUtils.toString(getTemplateRows()));
        sb.append(", legalPreReqRules=" + this.legalPreReqRules);
        return sb.toString();
    }

    /**
        * @return whether the rule is guided
        */
    @Override
    public Boolean isGuidedRule() {
        return guidedRule;
    }

    /**
        * @param state set the guided or not guided
        */
    @Override
    public void setGuidedRule(Boolean state) {
        this.guidedRule = state;
    }

    /**
     * @return rule expressions, maybe null
     */
    @Override
    public ExpressionList getRuleExpressions() {
        return expressions;
    }

    @Override
    public void setRuleExpressions(ExpressionList expressions) {
        this.expressions = expressions;
    }

    /**
     * set the objects expressions from their json form
     * @param expJson
     * @throws ExpressionException 
     */
    @Override
    public void setExpressionJson(String expJson) throws ExpressionException {
        // A null argument leaves the current expressions in place rather than clearing them.
        if ( expJson !=null) {
            this.expressions = ExpressionList.getExpressionListFromJson(expJson);
            this.setRuleExpressions(expressions);
        }
    }

    /**
     * return this guided rules json form
     * @return the expressions as json, or null
     * @throws ExpressionException 
     */
    @Override
    @JsonIgnore
    public String getExpressionJson() throws ExpressionException {
        String ret = null;
        if ( this.expressions != null) {
            ret = this.expressions.getJsonString();
        }
        return ret;
    }

    /**
     * @param lookupListUsed lookuplist ids
     */
    @Override
    public void setUsedLookupLists(List<Integer> lookupListUsed) {
        this.usedLookupLists = lookupListUsed;
    }

    /**
     * @return lookuplist ids
     */
    @Override
    public List<Integer> getUsedLookupLists() {
        return this.usedLookupLists;
    }

    /**
     * Returns the <code>TransactionDefinition</code> that this rule refers to.
     * @return Returns the <code>TransactionDefinition</code> that this rule refers to.
     */
    @Override
    public TransactionDefinition getTransactionType() {
        return transactionType;
    }

    @Override
    public void setTransactionType(TransactionDefinition transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    public Queue getQueue() {
        return queue;
    }

    public void setQueue(Queue queue) {
        this.queue = queue;
    }

    public void setExecutionOrderType(RuleExecutionOrderType executionOrderType) {
        // Stores only the numeric id; a null argument throws NullPointerException.
        ruleExecutionOrderType = executionOrderType.id;
    }

    public void setBusinessUnit(BusinessUnit bu) {
        // A null business unit leaves the current id and item unchanged; otherwise both are
        // replaced, with a new item built from the unit.
        if (bu != null) {
            businessUnitId = bu.getId();
            this.businessUnitItem = new BusinessUnitItem();
            businessUnitItem.setBuId(bu.getId());
            businessUnitItem.setBuName(bu.getName());
            businessUnitItem.setRootMultiOrgId(bu.getRootMultiOrgId());
        }
    }

    public MultiOrgNode getRuleMultiOrgNode() {
        return ruleMultiOrgNode;
    }

    public void setRuleMultiOrgNode(MultiOrgNode ruleMultiOrgNode) {
        this.ruleMultiOrgNode = ruleMultiOrgNode;
    }

    /**
     * @return all IDs of <code>Action</code>s used by this rule.
     **/
    @Override
    public Collection<Long> getUsedActions() {
      // Returns a fresh HashSet, so duplicates collapse, order is lost, and changes by the caller
      // do not reach the rule; null reads as empty.
      return (this.usedActions != null)
          ? new HashSet<Long>(usedActions)
          : new HashSet<Long>();
    }

    /**
     * Sets the list of actions used by this rule.
     **/
    @Override
    public void setUsedActions(List<Long> usedActions) {
        this.usedActions = usedActions;
    }
    
    @Override
    public String getOperationalState() {
        return this.operationalState;
    }

    @Override
    public void setOperationalState(String value) {
        this.operationalState = value;
    }
    
    /**
     * Get the operational time limit.
     * @return the operational time limit
     */
    @Override
    public Integer getOperationalTimeLimit() {
        return this.operationalTimeLimit;
    }

    /**
    * Set the operational time limit.
    * @param value the operational time limit
    */
    @Override
    public void setOperationalTimeLimit(Integer value) {
        this.operationalTimeLimit = value;
    }
    
    @Override
    public void setConfiguredOperationalState(String value) {
        this.configuredOperationalState = value;
    }

    @Override
    public String getConfiguredOperationalState() {
        return configuredOperationalState;
    }

    /**
     * return the queue name, or null when no queue is set
     */
    public String getQueueName() {
        String ret = null;
        if (queue != null) {
            ret = queue.getName();
        }
        return ret;
    }

     /**
     * return the queue status, or null when no queue is set
     */
    public String getQueueStatus() {
       String ret = null;
        if (queue != null) {
            ret = queue.getStatus();
        }
        return ret;
    }
  
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RuleItemImpl other = (RuleItemImpl)obj;
        // Equality depends only on id, matching hashCode below. All rules with a null id equal one
        // another, so adding several unsaved rules to the weak dependency or legal prereq sets
        // keeps only one. The getClass check means a subclass instance never equals a
        // RuleItemImpl.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: id 5 gives 31 + 5 = 36; a null id gives 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    public void setOperationalRuleMetrics(RuleCollectedMetrics collectedMetrics) {
        this.operationalRuleMetrics = collectedMetrics;
    }
    
    public RuleCollectedMetrics getOperationalRuleMetrics() {
        return this.operationalRuleMetrics;
    }

    private List<String> errorMessages;

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }
}
