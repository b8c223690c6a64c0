/*
 * Declares the accessors a rule exposes when shown as a list entry, on top of the two interfaces
 * it extends. They cover checkout and approval state, deployment date, multi-org naming, rule type
 * name, alert fields and business unit name. RuleItemImpl holds such entries as its weak
 * dependencies.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.common.domain.RuleItemCommon;

import java.util.Date;

/**
 * List entry view of a rule item.
 */
public interface RuleItemListEntry extends RuleRepositoryItemListEntry, RuleItemCommon {

    public Date getCheckoutTime();

    /**
     * Millisecond form of the checkout time; RuleItemImpl derives it with DateRanger, as it does
     * for getDateDeployedUtcMillis.
     */
    public long getCheckoutTimeUtcMillis();

    public void setCheckoutTime( Date checkoutTime );

    public String getCheckoutUser();

    public void setCheckoutUser( String checkoutUser );

    public Boolean isPendingApproval();

    /**
     * Paired with isPendingApproval; RuleItemImpl implements it by delegating to that method, so
     * both return the same flag.
     */
    public Boolean getPendingApproval();

    public void setPendingApproval( Boolean pendingApproval );

    public Integer getBaseRuleId();

    public String getRuleId();

    public String getShortDescription();

    public void setBaseRuleId( Integer baseRuleId );

    public Date getDateDeployed();

    public long getDateDeployedUtcMillis();

    public String getMultiOrgNodeName();

    public String getMultiOrgLabel();

    public String getMultiOrgNodeKey();

    public void setMultiOrgLabel( String multiOrgXPathLabel );

    public void setMultiOrgNodeName( String orgAcronymXPath );

    public void setMultiOrgNodeKey( String orgAcronymXPath );

    public void setDateDeployed( Date dateDeployed );

    public void setRuleTypeName( String ruleTypeName );

    public String getRuleTypeName();

    public String getAlertReason();

    public void setAlertReason( String alertReason );

    public String getAlertTypeCode();

    public void setAlertTypeCode( String alertTypeCode );

    /**
     * Returns the business unit name.
     *
     * @return Returns the businessUnitName.
     */
    public String getBusinessUnitName();

    /**
     * Sets the business unit name.
     *
     * @param businessUnitName The businessUnitName to set.
     */
    public void setBusinessUnitName( String businessUnitName );
}
