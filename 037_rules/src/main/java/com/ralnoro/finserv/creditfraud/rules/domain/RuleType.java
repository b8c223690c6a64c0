package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.List;

/**
 * A kind of rule together with the actions its rules can take. Rule types are processed in
 * ascending execution order. The category list is derived from the action list rather than set
 * directly.
 */
public interface RuleType {

    public static final String RULE_TYPE_VAR_NAME = "Variable";

    public static final String RULE_TYPE_AUTH_NAME = "Authorization";

    public static final String RULE_TYPE_QUEUE_NAME = "Queue";

    /**
     *  Unique identifier that represents the primary key.
     *
     *@return    ruleTypeId
     */
    public Integer getId();

    /**
     *  A name for the Rule Type.
     *
     * @return    name
     */
    public String getName();

    /**
     *  A friendly description of the Rule Type.
     *
     * @return    description
     */
    public String getDescription();
    
    /**
     * @param category
     * @return a list of RuleAction instances or an empty List.
     */
    public List getRuleActions(RuleActionCategory category);

    /**
     * @param actions
     * 
     */
    public void setActionList(List actions);

    /**
     * @return actionList
     */
    public List getActionList();

    /**
     * NOTE: This is a dependent property - it's value is determined based on
     * information in the underlying actionList:
     * 
     * @return a list of RuleActionCategory instances or an empty list if there
     *         are no actions
     */
    public List getActionCategories();

    /**
     * @return true if it is an Authorization RuleType.
     */
    public boolean isAuthType();

    /**
     * @return true if it is an Queue RuleType.
     */
    public boolean isQueueType();

    /**
     * @return true if it is a Rule Variable RuleType.
     */
    public boolean isVariableType();

    /**
     * Rule execution order number. Rule types which must be processed prior to
     * others are assigned a lower number.
     * 
     * @return execution order
     */
    public int getExecutionOrder();
    
}
