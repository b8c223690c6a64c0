/*
 * Flattens a full rule item back into a list entry, the reverse of RuleBuilder's direction.
 * mergeFrom copies the scalar fields, then spreads the business unit, transaction definition, rule
 * type and multi-org node into plain ids, names and labels on the entry. Each with-method ignores
 * a null argument; withVersion also ignores zero or less, and withRuleDependencies ignores an
 * empty list. Merging into an existing entry therefore keeps any field the rule lacks.
 * configureMapping registers this direction with the DataMapper.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionList;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.Date;
import java.util.List;

public class RuleDTOBuilder extends Builder<RuleItemListEntryImpl> {

  private RuleDTOBuilder(RuleItemListEntryImpl item) {
    super(item, RuleItemListEntryImpl.class);
  }
  
  public static RuleDTOBuilder aRuleDTO() {
    return aRuleDTO(null);
  }
  
  public static RuleDTOBuilder aRuleDTO(RuleItemListEntryImpl item) {
    return new RuleDTOBuilder(item);
  }
  
  /**
   * No service is called; the related objects are only flattened from what the rule item already
   * holds.
   */
  public RuleDTOBuilder mergeFrom(RuleItemImpl entry) throws ServiceException {
    
    mergeAttributesFrom(entry);
    
    withBusinessUnit(entry.getBusinessUnitItem());
    withTransactionType(entry.getTransactionType());
    withRuleType(entry.getRuleType());
    withMultiOrg(entry.getMultiOrgNode());
    
    return this;

  }


  /**
   * Label, id, key and name are copied together; with no node, all four keep their previous
   * values.
   */
  public void withMultiOrg(MultiOrgNode multiOrgNode) {
    if (multiOrgNode != null) {

      item.setMultiOrgLabel(multiOrgNode.getLabel());
      item.setMultiOrgNodeId(multiOrgNode.getId());
      item.setMultiOrgNodeKey(multiOrgNode.getKey());
      item.setMultiOrgNodeName(multiOrgNode.getName());
    }
  }
  
  public void withRuleType(RuleType ruleType) {
    if (ruleType != null) {
      item.setRuleTypeName(ruleType.getName());
    }
  }
  
  /**
   * The id is narrowed with intValue() because the entry stores it as an int.
   */
  public void withTransactionType(TransactionDefinition transactionType) {
    if (transactionType != null) {
      
      item.setTransactionTypeId(transactionType.getId().intValue());
      item.setTransactionAcronym(transactionType.getAcronym());
      
    }
  }
  
  /**
   * Fed from the rule's BusinessUnitItem rather than a BusinessUnit object.
   */
  private void withBusinessUnit(BusinessUnitItem businessUnitItem) {
    if (businessUnitItem != null) {
      item.setBusinessUnitId(businessUnitItem.getBuId());
      item.setBusinessUnitName(businessUnitItem.getBuName());
    }
  }
  
  /**
   * Each getter result passes through a setter that skips null or empty values, so nothing already
   * on the entry is cleared.
   */
  private void mergeAttributesFrom(RuleItemImpl entry) {
    withBaseRuleId(entry.getBaseRuleId());
    withId(entry.getId());
    withName(entry.getName());
    withAlertReason(entry.getAlertReason());
    withAlertTypeCode(entry.getAlertTypeCode());
    withCheckoutTime(entry.getCheckoutTime());
    withCheckoutUser(entry.getCheckoutUser());
    withCreateTimestamp(entry.getCreateTimestamp());
    withCreateUser(entry.getCreateUser());
    withDateDeployed(entry.getDateDeployed());
    withDescription(entry.getDescription());
    withExecutionOrderPriority(entry.getExecutionOrderPriority());
    withExecutionOrderType(entry.getExecutionOrderType());
    withId(entry.getId());
    withLastUpdateTimestamp(entry.getLastUpdateTimestamp());
    withLastUpdateUser(entry.getLastUpdateUser());
    withLockVersion(entry.getLockVersion());
    withPendingApproval(entry.isPendingApproval());
    withRuleDependencies(entry.getRuleDependenciesAsIds());
    withVersion(entry.getVersion());
    withWorkflowState(entry.getWorkflow());
    withGuidedRule(entry.isGuidedRule());
    withExpressions(entry.getRuleExpressions());
    withCode(entry.getCode());
  }
  
  public void withCode(String code) {
    if (code != null) {
      item.setCode(code);
    }
  }
  
  public void withExpressions(ExpressionList expressionList) {
    if (expressionList != null) {
      item.setExpressions(expressionList);
    }

  }
  
  public void withGuidedRule(Boolean guidedRule) {
    if (guidedRule != null) {
      item.setGuidedRule(guidedRule);
    }

  }
  
  /**
   * The entry stores the workflow's state string rather than the enum;
   * RuleBuilder.withWorkflow(String) parses such a string back through Workflow.fromString.
   */
  public void withWorkflowState(Workflow workflow) {
    if (workflow != null) {
      item.setWorkflowState(workflow.getState());
    }

  }
  
  /**
   * A version of zero or less counts as unset and never overwrites the entry's version;
   * RuleBuilder, by contrast, always copies the version.
   */
  public void withVersion(int version) {
    if (version > 0) {
      item.setVersion(version);
    }
  }
  
  /**
   * An empty list is skipped like null, so a rule without dependencies does not clear the
   * dependencies an entry already has.
   */
  public void withRuleDependencies(List<Integer> ruleDependenciesAsIds) {
    if ((ruleDependenciesAsIds != null) && (!ruleDependenciesAsIds.isEmpty())) {
      item.setRuleDependencies(ruleDependenciesAsIds);
    }
  }
  
  public void withPendingApproval(Boolean pendingApproval) {
    if (pendingApproval != null) {
      item.setPendingApproval(pendingApproval);
    }

  }
  
  public void withLockVersion(Short lockVersion) {
    if (lockVersion != null) {
      item.setLockVersion(lockVersion);
    }
  }
  
  public void withLastUpdateUser(String lastUpdateUser) {
    if (lastUpdateUser != null) {
      item.setLastUpdateUser(lastUpdateUser);
    }
  }
  
  public void withLastUpdateTimestamp(Date lastUpdateTimestamp) {
    if (lastUpdateTimestamp != null) {
      item.setLastUpdateTimestamp(lastUpdateTimestamp);
    }

  }
  
  /**
   * The raw numeric order type is kept; RuleBuilder converts it back with
   * RuleExecutionOrderType.valueOf.
   */
  public void withExecutionOrderType(Integer executionOrderType) {
    if (executionOrderType != null) {
      
      item.setExecutionOrderType(executionOrderType);
      
    }
  }
  
  public void withExecutionOrderPriority(Integer executionOrderPriority) {
    if (executionOrderPriority != null) {
      item.setExecutionOrderPriority(executionOrderPriority);
    }
    
  }
  
  public void withDescription(String description) {
    if (description != null) {
      item.setDescription(description);
    }
    
  }
  
  public void withDateDeployed(Date dateDeployed) {
    if (dateDeployed != null) {
      item.setDateDeployed(dateDeployed);
    }

  }
  
  public void withCreateUser(String createUser) {
    if (createUser != null) {
      item.setCreateUser(createUser);
    }

  }
  
  public void withCreateTimestamp(Date createTimestamp) {
    if (createTimestamp != null) {
      item.setCreateTimestamp(createTimestamp);
    }

  }
  
  public void withCheckoutUser(String checkoutUser) {
    if (checkoutUser != null) {
      item.setCheckoutUser(checkoutUser);
    }

  }
  
  public void withCheckoutTime(Date checkoutTime) {
    if (checkoutTime != null) {
      item.setCheckoutTime(checkoutTime);
    }

  }
  
  public void withAlertTypeCode(String alertTypeCode) {
    if (alertTypeCode != null) {
      item.setAlertTypeCode(alertTypeCode);
    }

  }
  
  public void withAlertReason(String alertReason) {
    if (alertReason != null) {
      item.setAlertReason(alertReason);
    }

  }
  
  public void withName(String name) {
    if (name != null) {
      item.setName(name);
    }

  }
  
  public void withId(Integer id) {
    if (id != null) {
      item.setId(id);
    }

  }
  
  public void withBaseRuleId(Integer baseRuleId) {
    if (baseRuleId != null) {
      item.setBaseRuleId(baseRuleId);
    }

  }

  @Override
  public void configureMapping(DataMapper mapper) {
    // Unlike RuleBuilder's mapper, this one also catches ValidatorException from build, so every
    // failure surfaces as MappingException. The filter is ignored, and true is passed to build.
    mapper.configure(RuleItemImpl.class, RuleItemListEntryImpl.class, new IMapper<RuleItemImpl, RuleItemListEntryImpl>() {

      @Override
      public RuleItemListEntryImpl map(RuleItemImpl source, Class<RuleItemListEntryImpl> destinationClass, Validator<RuleItemListEntryImpl> validator,
          FieldFilter<RuleItemImpl, RuleItemListEntryImpl> filter) throws ValidatorException {
        
        
        try {
          return RuleDTOBuilder.aRuleDTO().mergeFrom(source).build(validator, true);
        } catch (ServiceException | ValidatorException e) {
          throw new MappingException(e.getLocalizedMessage(), e);
        }
        
      }

      @Override
      public RuleItemListEntryImpl map(RuleItemImpl source, RuleItemListEntryImpl destination, Validator<RuleItemListEntryImpl> validator,
          FieldFilter<RuleItemImpl, RuleItemListEntryImpl> filter) throws ValidatorException {
        
        try {
          // Merges into the caller's destination entry, whose fields stay wherever the rule's
          // value is null.
          return RuleDTOBuilder.aRuleDTO(destination).mergeFrom(source).build(validator, true);
        } catch (ServiceException | ValidatorException e) {
          throw new MappingException(e.getLocalizedMessage(), e);
        }
        
      }
      
    });
    
  }

  
}
