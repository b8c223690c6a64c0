package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.expression.Expression;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.rules.service.RulesBeanConfig;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import com.ralnoro.finserv.creditfraud.webapp.domain.AbstractPersistedEntity;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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

/**
 * Implementation of a rulesItem entity class.
 */
@JsonAutoDetect
public class RuleItemImpl extends AbstractPersistedEntity implements
		RuleItem, NotableItem {	

	private MultiOrgService multiOrgService() {
		return (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");
	}
	
    /**
     * serialVersionUID.
     */
    private static final long     serialVersionUID        = 3689915067508667699L;
    
    //--------------------------------
    // Main Keys and Fields
    //--------------------------------
    
    /**
     * The id of the rule.
     */
    private Integer               id;

    /**
     * Field used for versioning.
     */
    private int                   version;

    /** The ruleType field. */
    private RuleType              ruleType;

    /** The workflowState field. */
    private String                workflowState;

    /** The workflowOrder field. */
    private int                   workflowOrder;
    
    /** The optional short human readable name associated with the rule. */
    private String                name;

    /** The pendingApproval field. */
    private Boolean               pendingApproval;

    /** The description field. */
    private String                description;

    /** The text of the ruleItem code, with LF newlines and without trailing whitespace on each line. */
    private String                code;

    /** The whitespace separated keywords field */
    private String                keywords;

    
    //--------------------------------
    // Audit Fields
    //--------------------------------
    
    /** The userId of the user who checked the item out for editing. */
    private String                checkoutUser;

    /** The datetime when the item was checked out for editing. */
    private Date                  checkoutTime;

    /** The userId of the user who created the original ruleItem. */
    private String                createUser;

    /** The datetime of the creation of the original ruleItem. */
    private Date                  createTimestamp;

    /** The userId of the user who updated the ruleItem. */
    private String                lastUpdateUser;

    /** The datetime when the ruleItem was updated. */
    private Date                  lastUpdateTimestamp;
    
	/**
	 * The lockVersion field.
	 */
	private Short lockVersion;
	
    /** The deleted field. */
    private boolean               deleted;
    
    
    //--------------------------------
    // Unique identity of the rule when active
    //--------------------------------
    
    /**
     * The baseRuleId field of the rule, the identifier shared by the versions of the rule.
     */
    private Integer               baseRuleId      =   new Integer(0);
    
    
    
    //--------------------------------
    // Metadata about rule
    //--------------------------------
    
    /**
	 * The work queue, which the rule belongs to.
	 */
	private Integer queueId;
	
	/**
	 * Internal alert type code used in this rule.
	 */
	private String alertTypeCode;
	
	/**
	 * The owner of a rule
	 */
	private Integer multiOrgNodeId;
	
	private List<MultiOrgNode> tenantMultiOrgNodes;

	/**
     * Rule variables
     */
	private Set<RuleVariable> ruleVariables;

	/**
         * The transaction type id.
         */
        private Integer transactionTypeId;
    /**
     *  The transaction type label.
     */
    private String transactionTypeLabel;

    /** 
     * date&time that the ruleItem was last deployed 
     */
    private Date                  dateDeployed;

    /** Most recent RuleRepositoryItemNote row */
    private SystemNote lastNote;
    private SystemNote nextToLastNote;

	/** Transient field with the syntax checker for the rule. */
	private RuleSyntaxChecker checker;

	/** Transient list of template texts for the rule. */
	private List<String> templateTexts;

	/** Transient list of template rows for the rule, each with an "EXPRESSION_TEMPLATE_ID" element. */
	private List<Map<String, Object>> templateRows;

    /**
     * The rule dependencies (which are RuleDependency objects in a Set).
     */
    private Set ruleDependencies;
	/**
	 * The rule weak dependencies (which are RuleItemListEntry objects in a Collection).
	 */
	private Collection weakDependencies = new ArrayList();

	/** The text of the alert reason. */
	private String alertReason;
	
	/* Flag set when "action.exitRules" is used in the rule action. */

	private Boolean actionExitRules = new Boolean(false);

    /** The rule execution order type id*/
	private Integer ruleExecutionOrderType;
	
	public static final Integer    PRE_RULE_EXECUTION_ORDER_TYPE          =    -1;
	public static final Integer    MAIN_RULE_EXECUTION_ORDER_TYPE        =    0;
	public static final Integer    POST_RULE_EXECUTION_ORDER_TYPE        =    1;

	/**
	 * Restricted map of the rule top level orders.
	 */
	public static final Map ORDER_TYPES =
		new LinkedHashMap() {
			private static final long serialVersionUID = 7238300174620598318L;
			{
				put(new Integer(PRE_RULE_EXECUTION_ORDER_TYPE),              "PreRule");
				put(new Integer(MAIN_RULE_EXECUTION_ORDER_TYPE),             "MainRule");
				put(new Integer(POST_RULE_EXECUTION_ORDER_TYPE),   		 	 "PostRule");
			}
		};


	
	
	/**
	 * The rule execution order priority indicates the priority execution of rules within the same rule execution order type. 
	 * The smaller priority value means that the rule should be executed earlier than the rules with the same rule execution order type. 
	 */
	public static final Integer DEFAULT_RULE_EXECUTION_ORDER_PRIORITY = 0;
	private Integer ruleExecutionOrderPriority;
	
	private Set<String> importMessages = new TreeSet<String>();
	private static final String CRLF = "\r\n";
	private static final String LF = "\n";
	private static final String TRAILING_WHITESPACE = "\\s*$";

	/**
	 * The businessUnitId field.
	 */
	private Long businessUnitId;
	private BusinessUnitItem businessUnitItem;
	
	/**
	 * The list of RuleFiredSlot objects for the rule.
	 */
	private List<RuleFiredSlot> ruleFiredSlots;

	/**
	 * The map of RuleFiredSlotImpl objects by tenantMultiOrgId for the rule.
	 */
	private Map<Integer, RuleFiredSlotImpl> ruleFiredSlotsByTenantMultiOrgId;

	/**
	 * Optional list of Expression objects, used to build the code of a guided rule.
	 */
	private List<Expression> expressions;

	/**
	 * Indicates if the rule is a guided rule or not.
	 */
	private Boolean guidedRule = false;

	/**
	 * List of  lookup list ids used in the rule.
	 */	
	private List<Integer> usedLookupLists;

    /**
     * Constructor, that creates non-persistent unique instance of ruleType object.
     */
    public RuleItemImpl() {
        this.ruleType = new RuleTypeImpl();
    }


    /**
     * @inheritDoc
     */
    public Date getCheckoutTime() {
        return checkoutTime;
    }
    
    /**
     * @inheritDoc
     */
    public long getCheckoutTimeUtcMillis() {
        return DateRanger.getUtcMillis(checkoutTime);
    }

    
    /**
     * {@inheritDoc}
     */
    public void setCheckoutTime(Date checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    
    /**
     * @inheritDoc
     */
    public String getCheckoutUser() {
        return checkoutUser;
    }

    
    /**
     * {@inheritDoc}
     */
    public void setCheckoutUser(String checkoutUser) {
        this.checkoutUser = checkoutUser;
		}

    /**
     * The code is stored in the rule's data structure, but for a guided rule the code of the rule is computed
	 * from the expressions, which is done when "getCode()" is called.
     * 
     * @throws ServiceException if the code of a guided rule cannot be computed from the expressions.
     */
    public String getCode() throws ServiceException {
		if (guidedRule) {
			if (expressions == null) {
				setCode(null);
			} else {
				StringBuilder sb = new StringBuilder();
				for (Expression exp : expressions) {
					sb.append(exp.toSasCode());
				}
				setCode(sb.toString());
			}
		}
		return code;
    }

    
    /**
     * {@inheritDoc}
     *  
     * <ol><li>Convert Windows-style CRLF to Unix-style LF (just newline), and then</li>
     * <li>Remove any trailing whitespace on a line.</li></ol>
     */
    public void setCode(String code) {
    	if (code == null) {
			this.code = code;
			return;
		}
		String[] codeLines = code.replaceAll(CRLF, LF).split(LF);
		for (int i = 0; i < codeLines.length; i++) {
			codeLines[i] = codeLines[i].replaceAll(TRAILING_WHITESPACE, "");
		}
		this.code = StringUtils.join(codeLines, LF);
    }

    
    /**
     * @inheritDoc
     */
    public @JsonIgnore
    Boolean isPendingApproval() {
        return pendingApproval;
    }

    
    public Boolean getPendingApproval() {
        return isPendingApproval();
    }

    public void setPendingApproval(Boolean pendingApproval) {
		this.pendingApproval = pendingApproval;
	}

    /**
     * @inheritDoc
     */
	public Integer getQueueId() {
		return queueId;
	}

	/**
	 * Sets the queue id.
	 * 
	 * @param queueId the queue id
	 */
	public void setQueueId(final Integer queueId) {
		this.queueId = queueId;
	}

	/**
	 * @inheritDoc
	 */
	public String getAlertTypeCode() {
		return alertTypeCode;
	}

	/**
	 * Sets the alert type code.
	 * 
	 * @param alertTypeCode the alert type code
	 */
	public void setAlertTypeCode(final String alertTypeCode) {
		this.alertTypeCode = alertTypeCode;
	}

    /**
     * @inheritDoc
     */
    public String getWorkflowState() {
		return workflowState;
    }

    
    /**
     * {@inheritDoc}
     */
    public void setWorkflowState(String value) {
		workflowState = value;
	}

    /**
     * {@inheritDoc}
     * <p>If you transition to Trash or Archive state the queue is forced to null.</p>
     */
    public void setWorkflow(Workflow workflow) {
		if (workflow == Workflow.TRASH || workflow == Workflow.ARCHIVE) {
			this.setQueueId(null);
        }
        workflowState = workflow.getState();
	}

	
    /**
     * {@inheritDoc}
     */
    public Workflow getWorkflow() {
        return Workflow.fromString(workflowState);
    }

    
    /**
     * {@inheritDoc}
     */
	public List<Component> getComponents() {
		if (transactionType == null || transactionType.getComponentIds()==null){
			return new ArrayList<Component>();
		}
		return transactionType.getComponents();
	}
	

	/**
	 * {@inheritDoc}
	 */
	public String getTransactionTypeLabel() {
		return transactionType != null ?
				transactionType.getDesc() : "";
	}
	

	/** {@inheritDoc} */
	public Set<RuleVariable> getUsedVariables() {
		getUsedVariableList();
		return this.ruleVariables;
	}


	/** {@inheritDoc} */
	public List<RuleVariable> getUsedVariableList() {
		return this.ruleVariables != null ?
				new ArrayList<RuleVariable>(this.ruleVariables) :
				new ArrayList<RuleVariable>();
	}


	/** {@inheritDoc} */
	public List getUsedVariableIds() {
	        Set vars = getUsedVariables();
	        List ids = new ArrayList();
	        if (vars != null) {
	            Iterator it = vars.iterator();
	            while (it.hasNext()) {
	        	Object var = it.next();
	        	if (var instanceof RuleVariable) {
	        	    ids.add((((RuleVariable) var).getVariableId()));
	        	} else {
	        	    ids.add(Integer.valueOf(((Symbol) var).getSegmentFieldId()));
	        	}
	            }
	        }

	       return ids;
	}

	/** {@inheritDoc} */
	public Set<RuleVariable> getUpdatedVariables() {
	    Set updatedVars = new HashSet();
	    if (getUsedVariables() != null) {
		Iterator it = this.ruleVariables.iterator();
		while(it.hasNext()) {
		    RuleVariable var = (RuleVariable) it.next();
		    if ("1".equals(var.getUpdateInd())) {
			updatedVars.add(var);
		    }
		}
	    }

	    return updatedVars;
	}

	/** {@inheritDoc} */
	public List getUpdatedVariableList() {
	    Set vars = getUpdatedVariables();
	    return vars != null ?
		new ArrayList(vars) :
		new ArrayList();
	}

	/** {@inheritDoc} */
	public List getUpdatedVariableIds() {
	    Set vars = getUpdatedVariables();
	    List ids = new ArrayList();
	    if (vars != null) {
		Iterator it = vars.iterator();
		while(it.hasNext()) {
		    ids.add(((RuleVariable) it.next()).getVariableId());
		}
	    }

	    return ids;
	}

	/**
	 * Sets the rule variables.
	 *
	 * @param ruleVariables the rule variables
	 */
	public void setUsedVariables(Set ruleVariables) {
		this.ruleVariables = ruleVariables;
	}

	/**
	 * Sets the rule variables.
	 *
	 * @param ruleVariables the rule variables
	 */
	public void setUsedVariableList(List ruleVariables) {
	    this.ruleVariables = new HashSet(ruleVariables);
	}


	/**
     * {@inheritDoc}
     */
	public void setUsedAndChangedVariables(String usedVariableIds, String changedVariableIds) {
	    Set changedVars = new HashSet();
	    if (!(StringUtil.isEmptyIgnoreSpace(changedVariableIds))) {
		Iterator it = Arrays.asList(changedVariableIds.trim().split(" ")).iterator();
		while(it.hasNext()) {
		    changedVars.add(it.next());
		}
	    }

	    Set variables = new HashSet();
	    if (!StringUtil.isEmptyIgnoreSpace(usedVariableIds)) {
		StringTokenizer strtok = new StringTokenizer(usedVariableIds, " ");
		while(strtok.hasMoreTokens()) {
		    String usedVariableId = strtok.nextToken();
		    RuleVariable variable = (RuleVariable) RulesBeanConfig.getRulesBeanFactory().getBean(RuleVariable.class);
		    variable.setVariableId(new Integer(usedVariableId));
		    variable.setUpdateInd((changedVars.contains(usedVariableId)) ? "1" : "0");
		    variables.add(variable);
		}
	    }

	    setUsedVariables(variables);
	}


	/**
	 * {@inheritDoc}
	 */
	public int getVersion() {
		return this.version;
	}

	/**
	 * Sets the version.
	 *
	 * @param version the version
	 */
	 public void setVersion(int version) {
		this.version = version;
	}


    /**
      * {@inheritDoc}
      */
     public String getShortDescription() {
         return ResourceFactory.getFormattedString(RuleItemImpl.class, "shortDescription", getName());
     }


     /**
      * {@inheritDoc}
      */
    public RuleType getRuleType() {
		return ruleType;
    }

    
    /**
     * {@inheritDoc}
     */
    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }


	/**
	 * {@inheritDoc}
	 */
	public Integer getBaseRuleId() {
		return baseRuleId;
    }

    
    /**
     * {@inheritDoc}
     */
	public void setBaseRuleId(Integer identifier) {
		baseRuleId = identifier;
    }


    /**
	 * {@inheritDoc}
	 */
	public Date getDateDeployed() {
		return dateDeployed;
	}
    
    /**
     * {@inheritDoc}
     */
    public long getDateDeployedUtcMillis() {
        return DateRanger.getUtcMillis(dateDeployed);
    }

    
	/**
	 * {@inheritDoc}
	 */
	public void setDateDeployed(Date dateDeployed) {
		this.dateDeployed = dateDeployed;
	}


	/**
	 * {@inheritDoc}
	 */
	public RuleSyntaxChecker getChecker() {
		return checker;
	}


	/**
	 * {@inheritDoc}
	 */
	public void setChecker(RuleSyntaxChecker checker) {
		this.checker = checker;
	}
	

	/**
	 * {@inheritDoc}
	 */
	public List<String> getTemplateTexts() {
		return templateTexts;
	}


	/**
	 * {@inheritDoc}
	 */
	public void setTemplateTexts(List<String> templateTexts) {
		this.templateTexts = templateTexts;
	}


    /**
     * Extracts the EXPRESSION_TEMPLATE_ID element of each template row.
     */
    public List<Object> getTemplateIds() {
		List<Object> templateIds = new ArrayList<Object>();

		if (getTemplateRows() != null) {
			for (Map<String, Object> row : getTemplateRows()) {
				templateIds.add(row.get("EXPRESSION_TEMPLATE_ID"));
			}
		}

		return templateIds;
	}


	
	/**
	 * {@inheritDoc}
	 */
	public List<Map<String, Object>> getTemplateRows() {
		return templateRows;
	}


	/**
	 * {@inheritDoc}
	 */
	public void setTemplateRows(List<Map<String, Object>> templateRows) {
		this.templateRows = templateRows;
	}


	/**
	 * {@inheritDoc}
	 */
	public Date getCreateTimestamp() {
        return createTimestamp;
    }
    
    
    /**
     * {@inheritDoc}
     */
    public long getCreateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(createTimestamp);
    }

    
	/**
	 * {@inheritDoc}
	 */
	public void setCreateTimestamp(Date createTimestamp) {
	    this.createTimestamp = createTimestamp;
	}


	/**
     * {@inheritDoc}
     */
	public String getCreateUser() {
		return createUser;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}


    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    public void setDescription(String description) {
        this.description = description;
	}



	/**
	 * Returns the id field.
	 *
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}


	/**
	 * Sets the id field.
	 *
	 * @param id the id value
	 */
	public void setId(Integer id) {
		this.id = id;
	}


    /**
	 * {@inheritDoc}
	 */
	public Date getLastUpdateTimestamp() {
	    return lastUpdateTimestamp;
	}
	
	
    /**
     * {@inheritDoc}
     */
    public long getLastUpdateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(lastUpdateTimestamp);
    }
	

	/**
	 * {@inheritDoc}
	 */
	public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
	    this.lastUpdateTimestamp = lastUpdateTimestamp;
	}


	/**
     * {@inheritDoc}
     */
	public String getLastUpdateUser() {
	    return lastUpdateUser;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void setLastUpdateUser(String lastUpdateUser) {
	    this.lastUpdateUser = lastUpdateUser;
	}


	/**
     * {@inheritDoc}
     */
	public String getName() {
		return name;
	}


	/**
	 * {@inheritDoc}
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
     * {@inheritDoc}
     */
	public RuleRepositoryItemNote getLastNote() {
		return lastNote;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void setLastNote(SystemNote lastNote) {
		this.lastNote = lastNote;
	}

	
	/**
     * {@inheritDoc}
     */
	public RuleRepositoryItemNote getNextToLastNote() {
		return nextToLastNote;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void setNextToLastNote(SystemNote nextToLastNote) {
		this.nextToLastNote = nextToLastNote;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public Integer getMultiOrgNodeId() {
		return multiOrgNodeId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMultiOrgNodeId(Integer multiOrgNodeId) {
		this.multiOrgNodeId = multiOrgNodeId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public MultiOrgNode getMultiOrgNode() throws ServiceException  {
		
		if (multiOrgNodeId != null && multiOrgNodeId.intValue() != 0 && multiOrgNodeId.intValue() != -1) {
			MultiOrgNode multiOrgNode = multiOrgService().getMultiOrgNode(multiOrgNodeId);
			return multiOrgNode;
		}
		return null;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void setMultiOrgNode(MultiOrgNode multiOrgNode) {
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public List<MultiOrgNode> getTenantMultiOrgNodes() {
		return tenantMultiOrgNodes;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void setTenantMultiOrgNodes(List<MultiOrgNode> tenantMultiOrgNodes) {
		this.tenantMultiOrgNodes = tenantMultiOrgNodes;
	}


	
	/**
     * @inheritDoc
     */
    public final boolean getDeleted() {
        return deleted;
    }

    
    /**
     * @inheritDoc
     */
    @JsonIgnore
    public final boolean isDeleted() {
        return deleted;
    }
    
    
	/**
     * {@inheritDoc}
     */
    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }


	/**
	 * {@inheritDoc}
	 */
	public Short getLockVersion()
	{
		return lockVersion;
	}
	
	
	/**
	 * Sets the lock version.
	 * 
	 * @param lockVersion the new lock version
	 */
	public void setLockVersion(Short lockVersion)
	{
		this.lockVersion = lockVersion;
	}

	
	/**
	 * Returns the keywords for this ruleItem.
	 * @return the list of keywords, separated by whitespace.
	 */
	public String getKeywords() {
        return keywords;
    }

	
	/**
	 * Sets the list of keywords using a whitespace separated string.
	 * @param keywords the whitespace separated list of keywords.
	 */
	public void setKeywords(final String keywords) {
        this.keywords = keywords;
    }
    
	/**
	 * The class for the item note.
	 */
	public Class getNoteClass()
	{
		return RuleItemNoteImpl.class;
	}

	public Set getRuleDependencies() {
	    getRuleDependencyList();
	    if (this.ruleDependencies == null) {
		this.ruleDependencies = new HashSet();
	    }
	    return this.ruleDependencies;
	}

	public List getRuleDependencyList() {
	    if (this.ruleDependencies == null) {
		this.ruleDependencies = new HashSet();
	    }
	    return new ArrayList(this.ruleDependencies);
	}

	public Collection getWeakDependencies() {
		return this.weakDependencies;
	}
	
	public void setWeakDependencies(Collection<RuleItemListEntry> weakDependencies) {
		this.weakDependencies = weakDependencies;
	}

	public void setRuleDependencies(Set ruleDependencies) {
	    this.ruleDependencies = ruleDependencies;
	}

	public void setRuleDependencyList(List ruleDependencies) {
	    this.ruleDependencies = new HashSet(ruleDependencies == null ?
						new ArrayList() :
						ruleDependencies);
	}

	/**
	 * <p>Sets the dependencies from a list of ids, which may come in as String ids
	 * containing # characters; these are stripped before parsing.</p>
	 * 
	 * @param preReqIdList The List of dependency ids, where the items can be Integer or String.
	 */
	public void setRuleDependenciesFromIds(List preReqIdList) {
		if (preReqIdList == null) {
			ruleDependencies = null;
		} else {
			Iterator depends = preReqIdList.iterator();
			setRuleDependencies(null);
			Set dependencies = new HashSet();
			while (depends.hasNext()) {
				final Object intOrStr = depends.next();
				Integer baseRuleId = (intOrStr instanceof Integer) ? (Integer)intOrStr : new Integer(((String)intOrStr).replaceAll("#", ""));
				RuleDependency edge = (RuleDependency) RulesBeanConfig.getRulesBeanFactory().getBean(RuleDependency.class);
				edge.setBaseRuleId(baseRuleId);
				dependencies.add(edge);
			}
			setRuleDependencies(dependencies);
		}
	}

	public List getRuleDependenciesAsIds() {
		List idList = new ArrayList();
		for (Iterator it = getRuleDependencies().iterator(); it.hasNext(); ) {
			idList.add(((RuleDependency) it.next()).getBaseRuleId());
		}
		return idList;
	}

    public int getWorkflowOrder() {
        return workflowOrder;
    }

    
    public void setWorkflowOrder(int workflowOrder) {
        this.workflowOrder = workflowOrder;
    }
    
    
	/**
	 * {@inheritDoc}
	 */
    public String getAlertReason() {
        return alertReason;
    }
	
	
	/**
	 * {@inheritDoc}
	 */
    public void setAlertReason(String alertReason) {
        this.alertReason = alertReason;
	}
    
    
    // Set the action.exitRules flag for an action rule.
    public void setActionExitRules(Boolean actionExitRules) {
    	this.actionExitRules = actionExitRules;
    }
   
    public Boolean getActionExitRules() {
    	return actionExitRules;
    }
   
    
    public void setExecutionOrderType(Integer orderType) {
    	this.ruleExecutionOrderType = orderType;
    }
    

	public Integer getExecutionOrderType() {
    	return this.ruleExecutionOrderType;
    }
	
	
	public void setExecutionOrderPriority(Integer ruleOrderPriority) {
    	this.ruleExecutionOrderPriority = ruleOrderPriority;
    }

	/**
	 * Return execution order priority. 
	 */
	public Integer getExecutionOrderPriority() {
		return ruleExecutionOrderPriority==null || ruleExecutionOrderType == MAIN_RULE_EXECUTION_ORDER_TYPE ? DEFAULT_RULE_EXECUTION_ORDER_PRIORITY :
			ruleExecutionOrderPriority;
	}
    
	public Set<String> getImportMessages() {
		return importMessages;
	}

	public void setImportMessages(Set<String> importMessages) {
		this.importMessages = importMessages;
	}

	public void addImportMessage(final String importMessage) {
		importMessages.add(importMessage);
	}
	

	/**
	 * Return name prefix of the rule execution order type. 
	 */
	public String getExecutionOrderTypeNamePrefix() {
		switch (getExecutionOrderType()) {
		case -1:
			return "pre-";
		case 0:
			return "main dependency ";
		case 1:
			return "post-";
		default:
			return "unknown type ";
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public Long getBusinessUnitId() {
		return businessUnitId;
        }
	

	/**
	 * {@inheritDoc}
	 */
	public void setBusinessUnitId(Long businessUnitId) {
		this.businessUnitId = businessUnitId;
        }


	/**
	 * {@inheritDoc}
	 */
	public BusinessUnitItem getBusinessUnitItem() {
		return businessUnitItem;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void setBusinessUnitItem(BusinessUnitItem businessUnitItem) {
		this.businessUnitItem = businessUnitItem;
	}


	/**
	 * Get a List of the fired slots for the rule.
	 */
	public List<RuleFiredSlot> getRuleFiredSlots() {
		return ruleFiredSlots;
	}
	

	/**
	 * Set the list of the slots for the rule.
	 * @param slots The List of RuleFiredSlot objects
	 */
	public void setRuleFiredSlots(List<RuleFiredSlot> slots) {
		this.ruleFiredSlots = slots;
		this.ruleFiredSlotsByTenantMultiOrgId = new HashMap<Integer, RuleFiredSlotImpl>();
		for (Iterator<RuleFiredSlot> it = ruleFiredSlots.iterator(); it.hasNext(); ) {
			final RuleFiredSlotImpl slot = (RuleFiredSlotImpl) it.next();
			ruleFiredSlotsByTenantMultiOrgId.put(slot.getTenantMultiOrgId(), slot);
		}
	}
	

	/**
	 * Helper for getting the RuleFiredSlot of the rule for a tenant.
	 * {@inheritDoc}
	 */
	public RuleFiredSlot getRuleFiredSlot(final Integer tenantMultiOrgId) {
		return (RuleFiredSlot) getRuleFiredSlotsByTenantMultiOrgId().get(tenantMultiOrgId);
	}

	
	/**
	 * {@inheritDoc}
	 */
	public Map<Integer, RuleFiredSlotImpl> getRuleFiredSlotsByTenantMultiOrgId() {	
		getRuleFiredSlots();
		return ruleFiredSlotsByTenantMultiOrgId;
	}
	
	
    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id=" + id);
        sb.append(", lockVersion=" + lockVersion);
        sb.append(", baseRuleId=" + baseRuleId);
        sb.append(", version=" + version);
	sb.append(", ruleType=" + getRuleType());
        sb.append(", workflowState=" + workflowState);
	    sb.append(", workflowOrder=" + workflowOrder);
	    sb.append(", multiOrgNodeId=" + multiOrgNodeId);
	    sb.append(", tenantMultiOrgNodes=" + StringUtils.join(tenantMultiOrgNodes, " "));
	    sb.append(", queueId=" + queueId);
	    sb.append(", name=" + name);
	    sb.append(", pendingApproval=" + pendingApproval);
	    sb.append(", description=" + (description == null ? "null" : description.replaceAll("\r", "").replaceAll(LF,"\\n")));
	    sb.append(", code=" + (code == null ? "null" : code.replaceAll("\r", "").replaceAll(LF,"\\n")));
	    sb.append(", keywords=" + keywords);
	    sb.append(", checkoutUser=" + (checkoutUser != null ? checkoutUser.trim() : null));
	    sb.append(", checkoutTime=" + checkoutTime);
	    sb.append(", createUser=" + (createUser != null ? createUser.trim() : null));
	    sb.append(", createTimestamp=" + createTimestamp);
	    sb.append(", lastUpdateTimestamp=" + lastUpdateTimestamp);
	    sb.append(", deleted=" + deleted);
	    if (getRuleFiredSlots() == null) {
	    	sb.append(", ruleFiredSlots=null");
	    } else {
	    	for (Iterator<RuleFiredSlot> it = ruleFiredSlots.iterator(); it.hasNext(); ) {
	    		final RuleFiredSlot slot = it.next();
	    		sb.append(", ruleFiredSlot[" + slot.getTenantMultiOrgId() + "].slot =" + slot.getId());
	    	}
	    }
	    sb.append(", ruleComponents=" + getComponents());
	    sb.append(", ruleVariables=" + getUsedVariables());
	    sb.append(", dateDeployed=" + dateDeployed);

	    sb.append(", lastNote=" + lastNote);
	    sb.append(", nextToLastNote=" + nextToLastNote);
	    sb.append(", ruleDependencyList=" + StringUtils.join(getRuleDependencyList(), " "));
	    sb.append(", ruleDependencies=" + getRuleDependencies());

	    sb.append(", alertTypeCode=" + alertTypeCode);
	    sb.append(", alertReason=" + (alertReason == null ? "null" : alertReason.replaceAll("\r", "").replaceAll(LF,"\\n")));
	    sb.append(", lastUpdateUser=" + (lastUpdateUser != null ? lastUpdateUser.trim() : null));
	    sb.append(", actionExitRules=" + actionExitRules);
		sb.append(", ruleExecutionOrderType=" + getExecutionOrderType());
		sb.append(", ruleExecutionOrderPriority=" + getExecutionOrderPriority());

	    sb.append(", templateTexts=" + StringUtils.toString(templateTexts));
	    sb.append(", templateRows=" + StringUtils.toString(getTemplateRows()));

	    return sb.toString();
    }


	public Boolean isGuidedRule() {
		return guidedRule;
	}

	public void setGuidedRule(Boolean guidedRule) {
		this.guidedRule = guidedRule;
	}


	public List<Expression> getRuleExpressions() {
		return this.expressions;
	}

	public void setRuleExpressions(List<Expression> expressions) {
		this.expressions = expressions;
	}

	public void setExpressionBytes(byte[] guidedRuleBytes) throws ServiceException {

		if (guidedRuleBytes == null) {
			return;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(guidedRuleBytes);

		try {
			ObjectInputStream ois = new ObjectInputStream(bais);
			int count = ois.readInt();

			List<Expression> expressions = new ArrayList<Expression>(count);

			for (int i = 0; i < count; i++) {
				Expression exp = (Expression) ois.readObject();
				expressions.add(exp);
			}

			setRuleExpressions(expressions);

		} catch (Exception e) {
			throw new ServiceException("Error converting bytes to Expressions", e);
		}

	}

	public byte[] getExpressionBytes() throws ServiceException {

		if (expressions == null || expressions.isEmpty()) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeInt(expressions.size());

			for (Expression exp : expressions) {
				oos.writeObject(exp);
			}

			return baos.toByteArray();
		} catch (IOException e) {
			throw new ServiceException("Error converting Expression to bytes", e);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public void setUsedLookupLists(List<Integer> lookupListUsed)
	{
		this.usedLookupLists = lookupListUsed;
	}	

	/**
	 * {@inheritDoc}
	 */
	public List<Integer> getUsedLookupLists()
	{
		return this.usedLookupLists;
	}	


	/**
	 * The transaction definition of the rule, which supplies its name
	 * and the components of its information fields.
	 */
	private TransactionDefinition transactionType;


	public TransactionDefinition getTransactionType() {
		return transactionType;
	}


	public void setTransactionType(TransactionDefinition transactionType) {
		this.transactionType = transactionType;
	}

}
