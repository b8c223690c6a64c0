package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.RuleItemCommon;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * List-row view of one rule version. Getters follow bean naming, so Jackson auto-detection turns
 * them into JSON properties. Accessors marked JsonIgnore stay out of the JSON.
 */
@JsonAutoDetect
public interface RuleItemListEntry extends RuleRepositoryItemListEntry, RuleItemCommon {

    public abstract Date getCheckoutTime();

    /**
     * Same instant as getCheckoutTime, as milliseconds. The impl converts it through DateRanger,
     * as it does for the other UtcMillis getters.
     */
    public abstract long getCheckoutTimeUtcMillis();

    /**
     * @param checkoutTime the checkoutTime to set
     */
    public abstract void setCheckoutTime(Date checkoutTime);

    public abstract String getCheckoutUser();

    /**
     * @param checkoutUser the checkoutUser to set
     */
    public abstract void setCheckoutUser(String checkoutUser);

    /**
     * @return whether the rule is pending approval
     */
    @JsonIgnore
    public abstract Boolean isPendingApproval();

    /**
     * @return whether the rule is pending approval
     */
    public abstract Boolean getPendingApproval();

    /**
     * Boolean, not boolean, so null is allowed. In RuleItemListEntryImpl both getters return the
     * stored value, null included, so unboxing it at the caller throws NullPointerException.
     */
    public abstract void setPendingApproval(Boolean pendingApproval);

    public abstract Integer getBaseRuleId();

    /**
     * @return identifier of the rule in the form 'baseRuleId.version'
     */
    public abstract String getRuleId();

    /**
     * @return the description, shortened when it exceeds 40 characters
     */
    public abstract String getShortDescription();

    public abstract void setBaseRuleId(Integer identifier);

    public abstract Date getDateDeployed();

    public abstract long getDateDeployedUtcMillis();

    public abstract String getMultiOrgNodeName();

    public abstract String getMultiOrgLabel();

    @Override
    public abstract String getMultiOrgNodeKey();

    public abstract void setMultiOrgLabel(String multiOrgLabel);

    public abstract void setMultiOrgNodeName(String multiOrgNodeName);

    public abstract void setMultiOrgNodeKey(String multiOrgNodeKey);

    public abstract void setExecutionOrderType(Integer executionOrderType);

    /**
     * Type values -1, 0 and 1 are the execution order constants in RuleItemListEntryImpl.
     */
    public abstract Integer getExecutionOrderType();

    public abstract void setExecutionOrderPriority(Integer executionOrderPriority);

    /**
     * RuleItemListEntryImpl reports priority 0 for main rules, whatever value was set.
     */
    public abstract Integer getExecutionOrderPriority();

    public abstract void setRuleDependencies(List ruleDependencies);

    /**
     * Raw list; the element type is not fixed here.
     */
    public abstract List getRuleDependencies();

    public abstract void setTransactionTableName(String transactionTableName);

    public abstract String getTransactionTableName();

    public abstract void setDateDeployed(Date dateDeployed);

    public abstract void setRuleTypeName(String ruleTypeName);

    @Override
    public abstract String getRuleTypeName();

    public abstract String getAlertReason();

    public abstract void setAlertReason(String alertReason);

    public abstract String getAlertTypeCode();

    public abstract void setAlertTypeCode(String alertTypeCode);

    /**
     * @param name name of business unit that the rule belongs to
     */
    public abstract void setBusinessUnitName(String name);

    /**
     * @return name of business unit that the rule belongs to
     */
    public abstract String getBusinessUnitName();
}
