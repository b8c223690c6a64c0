/*
 * Builds a RuleTypeImpl through chained id and name setters that skip nulls. It can also rebuild
 * one from a rule list entry, taking only the entry's rule type name, and it registers no mapping
 * with the DataMapper.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;

public class RuleTypeBuilder extends ModelBuilder<RuleTypeImpl>{

    private RuleTypeBuilder(RuleTypeImpl item) {
        super(item, RuleTypeImpl.class);
    }

    public static RuleTypeBuilder aRuleType() {
        return new RuleTypeBuilder(null);
    }

    public static RuleTypeBuilder aRuleType(RuleTypeImpl item) {
        return new RuleTypeBuilder(item);
    }

    public RuleTypeBuilder withId(Integer id) {
        if(id != null) {
            item.setId(id.intValue());
        }
        return this;
    }

    public RuleTypeBuilder withName(String name) {
        if (name != null) {
            item.setName(name);
        }

        return this;
    }

    /**
     * Sets the name even when getRuleTypeName() returns null, overwriting any name set earlier
     * through withName.
     */
    private RuleTypeBuilder mergeAttributesFrom(RuleItemListEntryImpl entry) {
        item.setName(entry.getRuleTypeName());
        return this;
    }

    /**
     * Package-private; this body throws no ServiceException, although the method declares one.
     */
    RuleTypeBuilder mergeFrom(RuleItemListEntryImpl entry) throws ServiceException {
        mergeAttributesFrom(entry);
        return this;
    }

    @Override
    public RuleTypeImpl build() {
        isValid(item);
        return item;
    }

    private boolean isValid(RuleTypeImpl item) {
        return true;
    }

    @Override
    public void configureMapping(DataMapper mapper) {}

}
