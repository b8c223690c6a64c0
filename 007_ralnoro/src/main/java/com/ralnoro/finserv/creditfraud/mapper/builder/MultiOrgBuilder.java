/*
 * Creates or wraps a MultiOrgNode, sets its id when one is given, and returns it from build
 * without consulting a validator. As a ModelBuilder it looks up the application services on
 * construction.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

public class MultiOrgBuilder extends ModelBuilder<MultiOrgNode> {
    
    private MultiOrgBuilder(MultiOrgNode item) {
        super(item, MultiOrgNode.class);
    }

    public static MultiOrgBuilder aMultiOrg() {
        return new MultiOrgBuilder(null);
    }

    public static MultiOrgBuilder aMultiOrg(MultiOrgNode item) {
        return new MultiOrgBuilder(item);
    }

    /**
     * A null id keeps whatever id the node already has, e.g. when wrapping an existing node.
     */
    public MultiOrgBuilder withId(Integer id) {
        if (id != null) {
            item.setId(id);
        }
        return this;
    }

    MultiOrgBuilder mergeFrom(RuleItemListEntryImpl entry) {
        return this;
    }


    @Override
    public MultiOrgNode build() {
        isValid(item);
        return item;
    }

    private boolean isValid(MultiOrgNode item) {
        return true;
    }

    @Override
    public void configureMapping(DataMapper dataMapper) {

    }
}
