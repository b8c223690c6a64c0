package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

/**
 * Builder DP to instantiate the concrete {@link MultiOrgNode} instance.
 * 
 * @see MultiOrgNode
 *
 */
public class MultiOrgBuilder extends ModelBuilder<MultiOrgNode>{
	
	/**
	 * Private; instances come from the aMultiOrg factories.
	 */
	private MultiOrgBuilder(MultiOrgNode item) {
		super(item, MultiOrgNode.class);
	}
	
	public static MultiOrgBuilder aMultiOrg() {
		return new MultiOrgBuilder(null);
	}
	
	public static MultiOrgBuilder aMultiOrg(MultiOrgNode item) {
		return new MultiOrgBuilder(item);
	}

	public MultiOrgBuilder withId(Integer id){
		// A null id leaves the item's current id in place.
		if (id!=null)item.setId(id);
		return this;
	}
	
	/**
	 * Merge content of {@link RuleItemListEntryImpl} resource to this object; currently merges nothing.
	 * 
	 * @param entry {@link RuleItemListEntryImpl} domain object
	 * 
	 * @return {@link MultiOrgBuilder} instance
	 */
	public MultiOrgBuilder mergeFrom(RuleItemListEntryImpl entry){
		return this;
	}
   
    /** 
     * Build the concrete {@link MultiOrgNode} instance.
     *
     * @return {@link MultiOrgNode} instance
     */
    @Override
    public MultiOrgNode build() {
        isValid(item);
        return item;
    }
 
    /**
     * Check if data security criteria have been meet.
     * 
     * @return {@link Boolean#TRUE} if data is valid
     * 
     */
    private boolean isValid(MultiOrgNode item) {
		//TODO: check data security criteria
        return true;
    }
    
	/**
	 * Registers no mappings, so this builder adds no conversions into MultiOrgNode to the
	 * DataMapper.
	 */
	@Override
	public void configureMapping(DataMapper mapper) {
		
	}
}
