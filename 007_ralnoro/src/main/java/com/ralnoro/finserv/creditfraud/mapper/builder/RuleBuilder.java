/*
 * Turns a flat rule list entry into a full, checked rule item. mergeFrom first copies the entry's
 * scalar fields through the with-methods. It then fetches the multi-org node, rule type,
 * transaction definition and business unit through the parent builder's services, and each related
 * object's own builder merges it with the entry before it is attached. build resets the priority
 * for main rules and runs a validator; the default one checks the rule's syntax and stores what
 * the checker derived on the item. configureMapping registers this path with the DataMapper.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl.RuleExecutionOrderType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionList;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class RuleBuilder extends ModelBuilder<RuleItemImpl> {
  

  /**
   * The item may be null, as aRule() passes; it goes to the parent with the class token, and the
   * with-methods write to the inherited item field.
   */
  private RuleBuilder(RuleItemImpl item) {
    super(item, RuleItemImpl.class);
  }

  public static RuleBuilder aRule() {
    return aRule(null);
  }
  
  public static RuleBuilder aRule(RuleItemImpl item) {
    return new RuleBuilder(item);
  }

  @Override
  public void configureMapping(DataMapper mapper) {
    // Both overloads ignore the filter and pass true to build, so an invalid rule throws
    // ValidatorException to the caller instead of coming back null; service lookup failures are
    // rewrapped as MappingException.
    mapper.configure(RuleItemListEntryImpl.class, RuleItemImpl.class, new IMapper<RuleItemListEntryImpl, RuleItemImpl>() {

      @Override
      public RuleItemImpl map(RuleItemListEntryImpl source, Class<RuleItemImpl> destinationClass, Validator<RuleItemImpl> validator, FieldFilter<RuleItemListEntryImpl, RuleItemImpl> filter)
          throws ValidatorException {
        
        try {
          return RuleBuilder.aRule().mergeFrom(source).build(validator, true);
        } catch (ServiceException e) {
          throw new MappingException(e.getLocalizedMessage(), e);
        }
        
      }

      @Override
      public RuleItemImpl map(RuleItemListEntryImpl source, RuleItemImpl destination, Validator<RuleItemImpl> validator, FieldFilter<RuleItemListEntryImpl, RuleItemImpl> filter)
          throws ValidatorException {
        
        try {
          return RuleBuilder.aRule(destination).mergeFrom(source).build(validator, true);
        } catch (ServiceException e) {
          throw new MappingException(e.getLocalizedMessage(), e);
        }
        
      }
      
    });
  }
  
  /**
   * Like most setters here, a null argument leaves the item's current value alone, so merging a
   * sparse entry into an existing rule keeps its data.
   */
  public RuleBuilder withId(Integer id) {
    if (id != null) {
      item.setId(id);
    }
    return this;
  }
  
  public RuleBuilder withBaseRuleId(Integer baseRuleId) {
    if (baseRuleId != null) {
      item.setBaseRuleId(baseRuleId);
    }
    return this;
  }
  
  public RuleBuilder withBusinessUnitId(Long businessUnitId) {
    if (businessUnitId != null) {
      item.setBusinessUnitId(businessUnitId);
    }
    return this;
  }
  
  /**
   * Unlike the guarded setters, this writes null through, so a merge clears the alert reason when
   * the entry has none; withAlertTypeCode and withQueueId behave the same way.
   */
  public RuleBuilder withAlertReason(String alertReason) {
    item.setAlertReason(alertReason);
    return this;
  }

  /**
   * A primitive int, so every merge overwrites the version, even with 0.
   */
  public RuleBuilder withVersion(int version) {
    item.setVersion(version);
    return this;
  }

  public RuleBuilder withLockVersion(Short value) {
    if (value != null) {
      item.setLockVersion(value);
    }
    return this;
  }

  /**
   * Private and not fluent; build calls it again for main rules, replacing whatever priority the
   * entry supplied.
   */
  private void withExecutionOrderPriority(Integer executionOrderPriority) {
    if (executionOrderPriority != null) {
      item.setExecutionOrderPriority(executionOrderPriority);
    }
  }

  /**
   * A null code yields a null type, which the enum overload then ignores.
   */
  public RuleBuilder withExecutionOrderType(Integer executionOrderType) {
    RuleExecutionOrderType type = null;
    if (executionOrderType != null) {
      type = RuleExecutionOrderType.valueOf(executionOrderType.intValue());
    }
    withExecutionOrderType(type);
    return this;
  }
  
  public RuleBuilder withExecutionOrderType(RuleExecutionOrderType executionOrderType) {
    if (executionOrderType != null) {
      item.setExecutionOrderType(executionOrderType);
    }
    return this;
  }

  public RuleBuilder withAlertTypeCode(String alertTypeCode) {
    item.setAlertTypeCode(alertTypeCode);
    return this;
  }
  
  public RuleBuilder withWorkflow(String workflowState) {
    withWorkflow(Workflow.fromString(workflowState));
    return this;
  }

  /**
   * Because mergeAttributesFrom always calls this, a workflow string that resolves to null still
   * leaves the rule in CODING.
   */
  public RuleBuilder withWorkflow(Workflow state) {
    if (state == null) {
      state = Workflow.CODING;  /* assume coding until otherwise specified */
    }
    item.setWorkflow(state);
    return this;
  }

  public RuleBuilder withGuidedRule(Boolean guidedRule) {
    if (guidedRule != null) {
      item.setGuidedRule(guidedRule);
    }
    return this;
  }

  public RuleBuilder withDescription(String description) {
    if (description != null) {
      item.setDescription(description);
    }

    return this;
  }

  public RuleBuilder withName(String name) {
    if (name != null) {
      item.setName(name);
    }
    return this;
  }
  
  public RuleBuilder withQueueId(Integer queueId) {
    item.setQueueId(queueId);
    return this;
  }

  public RuleBuilder withCheckoutUser(String checkoutUser) {
    if (checkoutUser != null) {
      item.setCheckoutUser(checkoutUser);
    }
    return this;
  }

  /**
   * When the text parses as JSON, the item keeps whatever code it already had. A bare number such
   * as 42 also parses as JSON and so is not stored.
   */
  public RuleBuilder withCode(String code) {
    if (code != null) {
      // only non-JSON code is kept as rule code
      if (!isJSONValid(code)) 
          item.setCode(code);
    }
    return this;
  }
  
  /**
   * Any exception while Jackson reads the tree, not only a syntax error, yields false; a new
   * ObjectMapper is created on each call.
   */
  private boolean isJSONValid(String jsonCode) {
    ObjectMapper mapper = new ObjectMapper();
    try {
        mapper.readTree(jsonCode);
    } catch (Exception e) {
        return false;
    }
    return true;
}
  
  /**
   * Because mergeAttributesFrom calls this after withGuidedRule, an entry with guidedRule false
   * but with expressions still ends up guided.
   */
  public RuleBuilder withExpressions(ExpressionList exps) {
    if (exps != null) {
      item.setRuleExpressions(exps);
      item.setGuidedRule(Boolean.TRUE);
    }
    return this;
  }
  
  /**
   * This and the next two store the built value even when it is null; only withBusinessUnit skips
   * a null result.
   */
  public RuleBuilder withMultiOrg(MultiOrgBuilder builder) {
    item.setMultiOrgNode(builder.build());
    return this;
  }
  
  public RuleBuilder withRuleType(RuleTypeBuilder builder) {
    item.setRuleType(builder.build());
    return this;
  }

  public RuleBuilder withTransactionType(TransactionTypeBuilder builder) {
    item.setTransactionType(builder.build());
    return this;
  }
  
  public RuleBuilder withBusinessUnit(BusinessUnitBuilder builder) {
    BusinessUnit bu = builder.build();
    if (bu != null) {
      item.setBusinessUnit(bu);
    }
    return this;
  }

  private static MultiOrgBuilder aMultiOrg(MultiOrgNode item) {
    return MultiOrgBuilder.aMultiOrg(item);
  }

  private static RuleTypeBuilder aRuleType(RuleTypeImpl item) {
    return RuleTypeBuilder.aRuleType(item);
  }
  
  private static TransactionTypeBuilder aTransactionType(TransactionDefinition item) {
    return TransactionTypeBuilder.aTransactionType(item);
  }

  private static BusinessUnitBuilder aBusinessUnit(BusinessUnit item) {
    return BusinessUnitBuilder.aBusinessUnit(item);
  }
  
  /**
   * Order matters: withExpressions runs after withGuidedRule so it can override the guided flag.
   */
  private RuleBuilder mergeAttributesFrom(RuleItemListEntryImpl entry) {

    withBaseRuleId(entry.getBaseRuleId());
    withId(entry.getId());
    withBusinessUnitId(entry.getBusinessUnitId());
    withVersion(entry.getVersion());
    withLockVersion(entry.getLockVersion());
    withName(entry.getName());
    withDescription(entry.getDescription());
    withGuidedRule(entry.getGuidedRule());
    withWorkflow(entry.getWorkflowState());
    withAlertTypeCode(entry.getAlertTypeCode());
    withQueueId(entry.getQueueId());
    withExecutionOrderType(entry.getExecutionOrderType());
    withExecutionOrderPriority(entry.getExecutionOrderPriority());
    withCode(entry.getCode());
    withCheckoutUser(entry.getCheckoutUser());
    withAlertReason(entry.getAlertReason());

    withExpressions(entry.getExpressions());

    return this;
  }
  
  /**
   * Each related object is fetched only when the entry carries its key. Example: an entry with a
   * rule type name but no multi-org node id triggers one rule-type lookup and leaves the multi-org
   * node as it was.
   */
  public RuleBuilder mergeFrom(RuleItemListEntryImpl entry) throws ServiceException {
    
    mergeAttributesFrom(entry);
    
    
    if (entry.getMultiOrgNodeId() != null) {
      withMultiOrg(aMultiOrg(findMultiOrgById(entry.getMultiOrgNodeId())).mergeFrom(entry));
    }
    
    if (entry.getRuleTypeName() != null) {
      withRuleType(aRuleType(findRuleTypeByName(entry.getRuleTypeName())).mergeFrom(entry));
    }

    if (entry.getTransactionTypeIdAsLong() != null) {
      withTransactionType(aTransactionType(findTransactionTypeById(entry.getTransactionTypeIdAsLong())).mergeFrom(entry));
    }
    
    // withBusinessUnitId already set the raw id; the full unit is attached as well only when the
    // lookup and its builder give a non-null unit.
    if (entry.getBusinessUnitId() != null) {
      withBusinessUnit(aBusinessUnit(findBusinessUnitById(entry.getBusinessUnitId())).mergeFrom(entry));
    }
    
    return this;

  }
  
  private MultiOrgNode findMultiOrgById(Integer multiOrgId) throws ServiceException {
    
    if (multiOrgId == null) {
      return null;
    }
    
    return super.getMultiOrgService().getMultiOrgNode(multiOrgId);
    
  }

  private BusinessUnit findBusinessUnitById(Long businessUnitId) throws ServiceException {

    if (businessUnitId == null) {
      return null;
    }

    return super.getGroupService().getBusinessUnit(businessUnitId);

  }

  private TransactionDefinition findTransactionTypeById(Long id) throws ServiceException {
    
    if (id == null) {
      return null;
    }
    
    TransactionDefinition transactionType = getRuleReposService().getTransactionDefinition(id); 
    
    return transactionType;
  }

  private RuleTypeImpl findRuleTypeByName(String ruleTypeName) throws ServiceException {

    if (ruleTypeName == null) {
      return null;
    }

    RuleTypeImpl ruleTypeImpl = null;

    // Scans every rule type for an exact, case-sensitive name; the first match wins, and null is
    // returned when none matches.
    Collection<RuleTypeImpl> ruleTypes = getRulesService().getRuleTypes();
    
    Iterator<RuleTypeImpl> iter = ruleTypes.iterator();

    while (iter.hasNext()) {

      RuleTypeImpl type = iter.next();

      if (type.getName().equals(ruleTypeName)) {

        ruleTypeImpl = type;

        break;

      }

    }

    return ruleTypeImpl;
  }

  @Override
  public RuleItemImpl build() throws ValidatorException {
    return build(null, true);
  }
  
  @Override
  public RuleItemImpl build(Validator<RuleItemImpl> logic, boolean throwException) throws ValidatorException {
    
    // Default to value of default priority for main rule type....
    if (RuleExecutionOrderType.valueOf(item.getExecutionOrderType().intValue()) == RuleExecutionOrderType.MAIN_RULE) {
      // Main rules get the default priority here, overriding any priority merged from the entry;
      // other order types keep theirs.
      withExecutionOrderPriority(RuleItemListEntryImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
    }
    
    
    if (logic == null) {
      
      logic = new DefaultRuleValidator();
      
    }
    
    // For the default validator, with throwException true a failed check throws ValidatorException
    // and a failed checker setup throws IllegalArgumentException; with false, build returns null.
    boolean isValid = logic.validate(item, throwException);
    
    if (!isValid) {
      return null;
    }

    return item;
  }

  /**
   * Inner and non-static so it can reach the builder's rules service; it copies checker results
   * onto the item only when both setup and check succeed.
   */
  private class DefaultRuleValidator implements Validator<RuleItemImpl> {

    @Override
    public boolean validate(RuleItemImpl item, boolean throwValidatorException) throws ValidatorException {
      
      boolean ret = true;
      
      RuleSyntaxChecker checker = null;
      
      try {

        // The 80-column mode is on only when the property is exactly "1"; putting the literal
        // first means a null property simply reads as off.
        checker = new RuleSyntaxChecker(item, "1".equals(getRulesService().getProperty("rule_code_80_columns_ind")));

      } catch (ServiceException e) {
        
        // checker stays null here; ret being false keeps the later steps from touching it.
        ret = false;

        if (throwValidatorException) {
          
          throw new IllegalArgumentException(e.getLocalizedMessage(), e);
        
        } 
        
      }
      
      try {
        
        if (ret) {
          checker.check();
        } 
        
      } catch (ServiceException e) {
        
          ret = false;

          if (throwValidatorException) {
            
            throw new ValidatorException(e.getLocalizedMessage(), e);
          
          }
        
      }
      
      if (ret) {
        
        // Written only after a clean check: prerequisite ids become rule dependencies, and used
        // and changed variable ids are each joined with spaces into one string.
        List<Integer> preRequisiteIds = checker.getPreRequisiteIds();
        
        item.setRuleDependenciesFromIds(preRequisiteIds);
        boolean hasExitRemainingRules = checker.hasExitRemainingRules();
        
        item.setActionExitRules(hasExitRemainingRules);
        
        List<String> templateTexts = checker.getTemplateTexts();
        
        item.setTemplateTexts(templateTexts);
        
        String usedVariableIds = StringUtils.join(checker.getUsedVariableIds(), " ");
        String changedVariableIds = StringUtils.join(checker.getChangedVariableIds(), " ");

        item.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);
        
        item.setUsedLookupLists(checker.getLookupListUsed());

        item.setChecker(checker);
        
      }
      
      return ret;
    
    }
      
  }

}
