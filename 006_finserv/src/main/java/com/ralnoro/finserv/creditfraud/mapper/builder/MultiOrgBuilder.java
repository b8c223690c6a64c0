/*
 * Builds MultiOrgNode items, either on the item the base class holds for a fresh builder or on one
 * handed in. The caller can set only the id before build returns that same item, and no mapping is
 * registered with the data mapper.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

public class MultiOrgBuilder
        extends ModelBuilder<MultiOrgNode>

{

    private MultiOrgBuilder(MultiOrgNode item)
    {
        super(item, MultiOrgNode.class);
    }

    public static MultiOrgBuilder aMultiOrg()
    {
        return new MultiOrgBuilder(null);
    }

    /**
     * Wraps an existing node, so withId changes that node in place.
     */
    public static MultiOrgBuilder aMultiOrg(MultiOrgNode item)
    {
        return new MultiOrgBuilder(item);
    }

    public MultiOrgBuilder withId(Integer id)
    {
        // A null id leaves whatever id the node already has.
        if (id != null)
        {
            item.setId(id);
        }
        return this;
    }

    public MultiOrgBuilder mergeFrom(RuleItemListEntryImpl entry)
    {
        return this;
    }

    @Override
    public MultiOrgNode build()
    {
        this.isValid(item);
        return item;
    }

    private boolean isValid(MultiOrgNode item)
    {
        return true;
    }

    @Override
    public void configureMapping(DataMapper mapper)
    {
        // nothing to do here
    }

}
