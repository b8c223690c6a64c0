/*
 * Creates or wraps a BusinessUnit through static factories, sets its id, and hands it back from
 * build. It is a ModelBuilder, so constructing one also looks up the application services. The
 * mergeFrom overloads and configureMapping leave the item untouched.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

public class BusinessUnitBuilder extends ModelBuilder<BusinessUnit> {

    private BusinessUnitBuilder(BusinessUnit item) {
        super(item, BusinessUnit.class);
    }

    /**
     * Passes null so the base constructor instantiates a fresh BusinessUnit.
     */
    public static BusinessUnitBuilder aBusinessUnit() {
        return new BusinessUnitBuilder(null);
    }

    public static BusinessUnitBuilder aBusinessUnit(BusinessUnit item) {
        return new BusinessUnitBuilder(item);
    }

    public BusinessUnitBuilder withId(Integer id) {
        item.setId(id);
        return this;
    }

    BusinessUnitBuilder mergeFrom(RuleItemListEntryImpl entry) {
        return this;
    }

    public BusinessUnitBuilder mergeFrom(BusinessUnitItem entry) {
        return this;
    }

    /**
     * Skips any validator and returns the item as held.
     */
    @Override
    public BusinessUnit build() {
        return item;
    }

    @Override
    public void configureMapping(DataMapper dataMapper) {

    }
}
