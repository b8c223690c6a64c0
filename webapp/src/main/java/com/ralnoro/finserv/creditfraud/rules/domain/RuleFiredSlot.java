/*
 * Minimal view of a rule-fired slot: its id, its rule id and its tenant multi-org id, which can be
 * read and written, plus its create and update audit values, which are read-only here.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;

public interface RuleFiredSlot {

    public abstract Integer getId();

    public abstract void setId(Integer id);

    public abstract Integer getRuleId();

    public abstract void setRuleId(Integer ruleId);

    public abstract Date getCreateTimestamp();

    public abstract String getCreateUser();

    public abstract Date getLastUpdateTimestamp();

    public abstract String getLastUpdateUser();

    public abstract Integer getTenantMultiOrgId();

    public abstract void setTenantMultiOrgId(Integer multiOrgId);

}
