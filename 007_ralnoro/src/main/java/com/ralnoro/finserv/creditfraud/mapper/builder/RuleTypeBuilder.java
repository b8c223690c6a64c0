/*
 * Builds the RuleTypeImpl that RuleBuilder attaches to a rule. RuleBuilder looks up a rule type by
 * name and passes it in, and mergeFrom writes the entry's rule type name onto it. build returns
 * the item after isValid, which always returns true, and configureMapping registers nothing.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;

public class RuleTypeBuilder extends ModelBuilder<RuleTypeImpl> {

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
    if (id != null) {
      item.setId(id);
    }
    return this;
  }
  
  private RuleTypeBuilder mergeAttributesFrom(RuleItemListEntryImpl entry) {
    
    // Set without a null check; RuleBuilder calls mergeFrom only when the entry has a rule type
    // name.
    item.setName(entry.getRuleTypeName());
    
    return this;
    
  }
  
  /**
   * Package-private, so it is reachable from RuleBuilder in the same package.
   */
  RuleTypeBuilder mergeFrom(RuleItemListEntryImpl entry) throws ServiceException {
    
    mergeAttributesFrom(entry);
    
    if (isCreate()) {
      
      // nothing to do when creating
      
    }
    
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
  public void configureMapping(DataMapper mapper) {
    
  }
  
}
