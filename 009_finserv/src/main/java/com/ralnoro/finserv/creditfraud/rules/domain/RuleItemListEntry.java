package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.IRule;

import java.util.Date;
import java.util.List;

/**
 * Interface for a very basic rule entry containing minimal information required by the GUI.
 */
public interface RuleItemListEntry extends IRule {
	/**
	 * Retrieves the checkout date and time for this rule.
	 * 
	 * @return Date {@code Date}
	 */
	Date getCheckoutTime();

	/**
	 * A primitive long cannot be null, so it cannot signal an absent checkout time the way
	 * getCheckoutTime can.
	 */
	long getCheckoutTimeUtcMillis();

	/**
	 * Sets the checkout time.
	 * 
	 * @param checkoutTime
	 *            {@code Date} checkout timestamp
	 */
	void setCheckoutTime(Date checkoutTime);

	/**
	 * Retrieves the user identification of the user who checked out the rule if
	 * the rule is checked out.
	 * 
	 * @return {@code String} user identification
	 */
	String getCheckoutUser();

	/**
	 * Sets the user who checked out the rule.
	 * 
	 * @param user
	 *            {@code String} user identification
	 */
	void setCheckoutUser(String user);

	/**
	 * Returns the Boolean wrapper, which may be null. Unboxing a null throws NullPointerException.
	 */
	Boolean isPendingApproval();

	/**
	 * Declared alongside isPendingApproval. For a Boolean wrapper, JavaBeans introspection
	 * recognizes only this get-prefixed form, so the pendingApproval property pairs this method
	 * with setPendingApproval.
	 */
	Boolean getPendingApproval();

	/**
	 * Sets the flag which determines if the rule is in pending approval state.
	 * 
	 * @param isPendingApporval
	 *            {@code Boolean} flag that determines if the rule is pending
	 *            approval
	 */
	void setPendingApproval(Boolean isPendingApporval);

	Integer getBaseRuleId();

	
	String getRuleId();

	/**
	 * Set the base rule item identifier.
	 * 
	 * @param baseRuleId
	 *            Integer
	 */
	void setBaseRuleId(Integer baseRuleId);

	/**
	 * Paired with setIsDeployed, bean-style tools see a property named isDeployed rather than
	 * deployed.
	 */
	boolean getIsDeployed();

	void setIsDeployed(boolean isDeployed);

	/**
	 * Get the timestamp when the production version of this rule was deployed.
	 * 
	 * @return {@code Date} when the rule was deployed or null if not
	 *         deployed.
	 */
	Date getDateDeployed();
	
	/**
	 * A primitive long cannot be null. getDateDeployed returns null when the rule is not deployed,
	 * but this method has no such value.
	 */
	long getDateDeployedUtcMillis();

	String getMultiOrgNodeName();

	/**
	 * Get the multi-org label of the defining rule list. Whenever the multi-org
	 * identifier is set, then the label has to be set accordingly.
	 */
	String getMultiOrgLabel();

	/**
	 * Sets the multi-org label of the defining rule list. Whenever the
	 * multi-org identifier is set, then the label has to be set accordingly.
	 * 
	 * @param orgName
	 *            {@code String} multi organization label string
	 */
	void setMultiOrgLabel(String orgName);

	/**
	 * Sets the name of the multi-org node.
	 * 
	 * @param orgNodeName
	 *            {@code String} node name
	 */
	void setMultiOrgNodeName(String orgNodeName);
	
	/**
	 * Sets the key of the multi-org node.
	 * 
	 * @param nodeKey
	 *            {@code String} key as {@code String}
	 */
	void setMultiOrgNodeKey(String nodeKey);

	void setExecutionOrderType(Integer executionOrderType);

	Integer getExecutionOrderType();

	void setExecutionOrderPriority(Integer executionOrderPriority);

	Integer getExecutionOrderPriority();

	/**
	 * Raw List: elements are unchecked at compile time. RuleItem declares the same setter name
	 * with a Set parameter.
	 */
	void setRuleDependencies(List ruleDependencies);

	List getRuleDependencies();

	/**
	 * Get the label of the transaction dependency of this rule.
	 */
	String getTransactionTypeDesc();

	/**
	 * Sets the timestamp when the rule is deployed.
	 * 
	 * @param deployDate
	 *            {@code Date} with the deployment timestamp
	 */
	void setDateDeployed(Date deployDate);

	/**
	 * Set the name of the rule type.
	 * 
	 * @param ruleTypeName
	 *            name / label of the rule type
	 */
	void setRuleTypeName(String ruleTypeName);

	/**
	 * Retrieves the alert reason as set for the rule.
	 * 
	 * @return {@code String} contains the alert reason code
	 */
	String getAlertReason();

	/**
	 * Method to set the alert reason code, as defined business wide. There
	 * needs to be a transformation of alert reason name to code before this
	 * method is called.
	 * 
	 * @param alertReason
	 *            {@code String} alert reason code
	 */
	void setAlertReason(String alertReason);

	Integer getQueueId();

	void setQueueId(Integer queueId);

	String getAlertTypeCode();

	void setAlertTypeCode(String alertTypeCode);

	String getBusinessUnitName();

	void setBusinessUnitName(String b);

	/**
	 * The get-prefix on the Boolean wrapper makes this the bean getter for guidedRule. The value
	 * may be null.
	 */
	Boolean getGuidedRule();

	void setGuidedRule(Boolean guidedRule);

	/**
	 * Stores the descriptive text for the reason of changes for the rule.
	 * 
	 * @param noteText
	 *            String
	 */
	void setNoteUserText(String noteText);
	
	/**
	 * Get the ID of the reason why this item was approved or rejected.
	 */
	Integer getNoteCode();

	String getTransactionAcronym();

	void setTransactionAcronym(String transActionAcronym);

	String getMultiOrgNodeKey();
	
	String getRuleTypeName();
	
	boolean isProductionRule();
		
	void setBuildId(Integer buildId);
	
	Integer getBuildId();
	
	/**
	 * Redeclares an IRule method. The annotation breaks compilation if IRule drops it.
	 */
	@Override
	String getOperationalState();
	
	@Override
	void setOperationalState(String operationalState);

	@Override
	Integer getOperationalTimeLimit();

	@Override
	void setOperationalTimeLimit(Integer timeLimit);
	
}
