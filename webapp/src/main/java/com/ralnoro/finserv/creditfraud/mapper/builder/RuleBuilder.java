/*
 * Turns rule list entries into validated RuleItemImpl objects, either as a new rule or merged into
 * an existing one. configureMapping registers a DataMapper mapper for the entry-to-rule pair,
 * whose calls run an optional prevalidation, then mergeFrom, then build. mergeFrom copies the
 * scalar fields first, then loads the related multi-org node, rule type, transaction type and
 * business unit through services and merges each with its own builder. build reads the execution
 * order type, so it must come after that type is set; by default it runs a syntax check that
 * writes derived data back onto the rule.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidationException;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl.RuleExecutionOrderType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionList;
import com.ralnoro.finserv.creditfraud.rules.service.RuleSyntaxChecker;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class RuleBuilder extends ModelBuilder<RuleItemImpl> {

	/**
	 * The public factories are the only way in; aRule() hands null to the superclass constructor
	 * along with the class token.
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
		// The first map variant builds a rule from the entry alone; the second merges into the
		// given destination after the prevalidator accepts it. In both, ServiceException from the
		// service lookups is rethrown as MappingException.
		mapper.configure(RuleItemListEntryImpl.class, RuleItemImpl.class, new IMapper<RuleItemListEntryImpl, RuleItemImpl>() {
			@Override
			public RuleItemImpl map(RuleItemListEntryImpl source, Class<RuleItemImpl> destinationClass, Validator<RuleItemImpl> validator, FieldFilter<RuleItemListEntryImpl, RuleItemImpl> fieldFilter) throws ValidatorException {
				try {
					return aRule().mergeFrom(source)
						.build(validator, true);
				} catch (ServiceException e) {
					throw new MappingException(e.getLocalizedMessage(), e);
				}
			}

			@Override
			public RuleItemImpl map(RuleItemListEntryImpl source, RuleItemImpl destination, PreValidator<RuleItemListEntryImpl, RuleItemImpl> preValidator, Validator<RuleItemImpl> validator, FieldFilter<RuleItemListEntryImpl, RuleItemImpl> fieldFilter) throws ValidatorException {
				try {
					return aRule(destination).preValidate(source, preValidator)
										.mergeFrom(source)
										.build(validator, true);
				} catch (ServiceException e) {
					throw new MappingException(e.getLocalizedMessage(), e);
				}
			}
			
		});
	}
	
	/**
	 * Like the other with* setters, a null argument leaves the current value, so merging a partial
	 * entry never blanks fields already on the rule.
	 */
	public RuleBuilder withId(Integer id) {
		if(id != null) {
			item.setId(id);
		}
		return this;
	}
	
	public RuleBuilder withBaseRuleId(Integer baseRuleId) {
		if(baseRuleId != null) {
			item.setBaseRuleId(baseRuleId);
		}
		return this;
	}
	
	public RuleBuilder withBusinessUnitId(Long businessUnitId) {
		if(businessUnitId != null) {
			item.setBusinessUnitId(businessUnitId);
		}
		return this;
	}
	
	public RuleBuilder withAlertReason(String alertReason) {
		if(alertReason != null) {
			item.setAlertReason(alertReason);
		}
		return this;
	}
	
	public RuleBuilder withVersion(Integer version) {
		if(version != null) {
			item.setVersion(version);
		}
		return this;
	}
	
	public RuleBuilder withLockVersion(Short value) {
		if(value != null) {
			item.setLockVersion(value);
		}
		return this;
	}
	
	/**
	 * Private and void because it is only called from mergeAttributesFrom and build, not chained.
	 */
	private void withExecutionOrderPriority(Integer executionOrderPriority) {
		if(executionOrderPriority != null) {
			item.setExecutionOrderPriority(executionOrderPriority);
		}
	}
	
	/**
	 * Converts the numeric code through RuleExecutionOrderType.valueOf; null changes nothing.
	 */
	public RuleBuilder withExecutionOrderType(Integer executionOrderType) {
		RuleExecutionOrderType type = null;
		if(executionOrderType != null) {
			type = RuleExecutionOrderType.valueOf(executionOrderType.intValue());
		}
		withExecutionOrderType(type);
		return this;
	}
	
	public RuleBuilder withExecutionOrderType(RuleExecutionOrderType executionOrderType) {
		if(executionOrderType != null) {
			item.setExecutionOrderType(executionOrderType);
		}
		return this;
	}
	
	/**
	 * An empty code also clears the queue id. In mergeAttributesFrom withQueueId runs afterwards,
	 * so an entry with code "" and queue id 5 still ends with queue id 5.
	 */
	public RuleBuilder withAlertTypeCode(String alertTypeCode) {
		if(alertTypeCode != null) {
			item.setAlertTypeCode(alertTypeCode);
			if(alertTypeCode.isEmpty()) {
				item.setQueueId(null);
			}
		}
		return this;
	}
	
	/**
	 * Null or empty text skips the overload below entirely, so the CODING default is not applied
	 * on this path.
	 */
	public RuleBuilder withWorkflow(String workflowState) {
		if(!StringUtils.isEmpty(workflowState)) {
			withWorkflow(Workflow.fromString(workflowState));
		}
		return this;
	}
	
	/**
	 * Falls back to CODING when neither the argument nor the rule supplies a workflow, so a null
	 * state still guarantees a workflow afterwards.
	 */
	public RuleBuilder withWorkflow(Workflow state) {
		if(state != null) {
			item.setWorkflow(state);
		}
		if(item.getWorkflow() == null)
			item.setWorkflow(Workflow.CODING);
		return this;
	}
	
	public RuleBuilder withGuidedRule(Boolean guidedRule) {
		if(guidedRule != null) {
			item.setGuidedRule(guidedRule);
		}
		return this;
	}
	
	public RuleBuilder withDescription(String description) {
		if(description != null) {
			item.setDescription(description);
		}
		return this;
	}
	
	public RuleBuilder withName(String name) {
		if(name != null) {
			item.setName(name);
		}
		return this;
	}
	
	public RuleBuilder withQueueId(Integer queueId) {
		if(queueId != null) {
			item.setQueueId(queueId);
		}
		return this;
	}
	
	public RuleBuilder withCheckoutUser(String checkoutUser) {
		if(checkoutUser != null) {
			item.setCheckoutUser(checkoutUser);
		}
		return this;
	}
	
	// Code that parses as JSON is not taken over as rule code.
	public RuleBuilder withCode(String code) {
		if (code != null && !isJSONValid(code)) {
			item.setCode(code);
		}
		return this;
	}

	/**
	 * Treats the text as JSON when Jackson's readTree parses it; any exception means not JSON.
	 * Text like {"a":1} therefore is rejected by withCode, while rule text that fails to parse is
	 * kept.
	 */
	private boolean isJSONValid(String jsonCode) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.readTree(jsonCode);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public RuleBuilder withExpressions(ExpressionList exps) {
		if(exps != null) {
			item.setRuleExpressions(exps);
		}
		return this;
	}
	
	/**
	 * Sets whatever the builder returns, null included, unlike withBusinessUnit, which skips a
	 * null result.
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
	
	/**
	 * A null business unit from the builder keeps the one already on the rule.
	 */
	public RuleBuilder withBusinessUnit(BusinessUnitBuilder builder) {
		BusinessUnit bu = builder.build();
		if(bu != null) {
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
	 * Runs before mergeFrom, so the prevalidator sees the destination as it was before merging. No
	 * prevalidator means pass; a false result throws ValidationException.
	 */
	private RuleBuilder preValidate(RuleItemListEntryImpl source, PreValidator<RuleItemListEntryImpl, RuleItemImpl> validation) throws ValidatorException  {
		boolean ret = true;
		if(validation != null) {
			ret = validation.validate(source, item);
		}
		if(!ret) {
			throw new ValidationException();
		}
		return this;
	}
	
	/**
	 * Order matters: alert type code must precede queue id so that an entry's queue id survives
	 * the clear done for an empty code.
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
		withOperationalState(entry.getOperationalState());
		withConfiguredOperationalState(entry.getConfiguredOperationalState());
		withOperationalTimeLimit(entry.getOperationalTimeLimit());
		return this;
	}
	
	/**
	 * Each related object is loaded only when the entry carries its key; the business unit id
	 * serves both as a scalar field and to fetch the BusinessUnit. Service lookups can throw
	 * ServiceException, leaving the rule partly merged.
	 */
	public RuleBuilder mergeFrom(RuleItemListEntryImpl entry) throws ServiceException {
		mergeAttributesFrom(entry);
		if(entry.getMultiOrgNodeId() != null)
			withMultiOrg(aMultiOrg(findMultiOrgById(entry.getMultiOrgNodeId()))
				.mergeFrom(entry));
		if(entry.getRuleTypeName() != null) 
			withRuleType(aRuleType(findRuleTypeByName(entry.getRuleTypeName()))
				.mergeFrom(entry));
		if(entry.getTransactionTypeIdAsLong() != null)
			withTransactionType(aTransactionType(findTransactionTypeById(entry.getTransactionTypeIdAsLong()))
				.mergeFrom(entry));
		if(entry.getBusinessUnitId() != null)
			withBusinessUnit(aBusinessUnit(findBusinessUnitById(entry.getBusinessUnitId()))
				.mergeFrom(entry));		
		return this;
	}
	
	private void withOperationalState(String operationalState) {
		if(!StringUtils.isEmpty(operationalState)) {
			item.setOperationalState(operationalState);
		}
	}
	
	private void withOperationalTimeLimit(Integer operationalTimeLimit) {
		if(operationalTimeLimit != null) {
			item.setOperationalTimeLimit(operationalTimeLimit);
		}
	}
	
	private void withConfiguredOperationalState(String operationalState) {
		if(!StringUtils.isEmpty(operationalState)) {
			item.setConfiguredOperationalState(operationalState);
		}
	}
	
	/**
	 * These finders return null for a null key; through mergeFrom the key is already checked, so
	 * the null branch only matters for other callers.
	 */
	private MultiOrgNode findMultiOrgById(Integer multiOrgId) throws ServiceException {
		if(multiOrgId == null) return null;
		return super.getMultiOrgService().getMultiOrgNode(multiOrgId);
	}
	
	private BusinessUnit findBusinessUnitById(Long businessUnitId) throws ServiceException {
		if(businessUnitId == null) return null;
		return super.getGroupService().getBusinessUnit(businessUnitId);
	}
	
	private TransactionDefinition findTransactionTypeById(Long id) throws ServiceException {
		if(id == null) return null;
		return getRuleReposService().getTransactionDefinition(id);
	}
	
	/**
	 * Scans every rule type and keeps the first whose name equals the given one exactly
	 * (case-sensitive); returns null when none matches. The raw collection is assumed to hold
	 * RuleTypeImpl.
	 */
	private RuleTypeImpl findRuleTypeByName(String ruleTypeName) throws ServiceException {
		if(ruleTypeName == null) return null;
		RuleTypeImpl ruleTypeImpl = null;
		Collection ruleTypes = getRulesService().getRuleTypes();
		for (Iterator<RuleTypeImpl> iter = ruleTypes.iterator(); iter.hasNext();) {
			RuleTypeImpl type = iter.next();
			if(type.getName().equals(ruleTypeName)) {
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
		// Requires a non-null execution order type. Main rules always get the default priority,
		// overriding any priority merged from the entry.
		if(RuleExecutionOrderType.valueOf(item.getExecutionOrderType().intValue()) == RuleExecutionOrderType.MAIN_RULE) {
			withExecutionOrderPriority(RuleItemListEntryImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		}
		if(logic == null) {
			logic = new DefaultRuleValidator();
		}
		// When the validator returns false without throwing, build returns null instead of the
		// rule.
		boolean isValid = logic.validate(item, throwException);
		if(!isValid) {
			return null;
		}
		return item;
	}
	
	/**
	 * Inner class so it can reach the enclosing builder's rules service.
	 */
	private class DefaultRuleValidator implements Validator<RuleItemImpl> {
		@Override
		public boolean validate(RuleItemImpl item, boolean throwValidatorException) throws ValidatorException {
			boolean ret = true;
			RuleSyntaxChecker checker = null;
			
			try {
				// The checker's flag is true only when the property equals "1"; any other value,
				// or null, gives false. A service failure here becomes an IllegalArgumentException
				// when throwing is requested, otherwise just a false result.
				checker = new RuleSyntaxChecker(item, "1".equals(RuleBuilder.this.getRulesService().getProperty("rule_code_80_columns_ind")));
			} catch (ServiceException e) {
				ret = false;
				if(throwValidatorException) {
					throw new IllegalArgumentException(e.getLocalizedMessage(), e);
				}
			}
			
			try {
				// The check is skipped when the checker could not be created, so checker is never
				// null inside.
				if(ret) {
					checker.check();
				}
			} catch (ServiceException e) {
				ret = false;
				if(throwValidatorException) {
					throw new ValidatorException(e.getLocalizedMessage(), e);
				}
			}
			
			// Only a successful check writes its findings onto the rule: prerequisite rule ids,
			// the exit-remaining-rules flag, used and changed variable ids joined by spaces,
			// lookup lists and actions.
			if(ret) {
				List<Integer> preRequisiteIds = checker.getPreRequisiteIds();
				item.setRuleDependenciesFromIds(preRequisiteIds);
				
				boolean hasExitRemainingRules = checker.hasExitRemainingRules();
				item.setActionExitRules(hasExitRemainingRules);

				String usedVariableIds = StringUtils.join(checker.getUsedVariableIds(), " ");
				String changedVariableIds = StringUtils.join(checker.getChangedVariableIds(), " ");
				item.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);

				item.setUsedLookupLists(checker.getLookupListUsed());
				// The used actions go into a new ArrayList rather than the checker's own
				// collection.
				item.setUsedActions(new ArrayList<>(checker.getActionsUsed()));
				
				// The checker itself is kept on the rule along with the values taken from it.
				item.setChecker(checker);
			}	
			return ret;
		}
	}

}
