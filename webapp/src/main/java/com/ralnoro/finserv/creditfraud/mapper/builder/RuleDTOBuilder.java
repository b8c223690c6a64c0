/*
 * Turns a RuleItemImpl domain rule into a RuleItemListEntryImpl list entry by copying fields one
 * at a time through chained with* setters that skip null inputs. mergeFrom copies the scalar
 * attributes and the business unit, transaction type, rule type and multi-org node first. It then
 * adds variables, dependencies and prerequisite rules only when a FieldFilter names them.
 * Dependencies go through RuleDependencyDTOBuilder, which calls back into this class for the
 * dependent rule, and each prerequisite rule gets a fresh instance of this class, so nested rules
 * follow the same filter. configureMapping registers the conversion with a DataMapper, either into
 * a new entry or onto an existing destination.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.mapper.IMapper;
import com.ralnoro.finserv.creditfraud.mapper.MappingException;
import com.ralnoro.finserv.creditfraud.mapper.validators.PreValidator;
import com.ralnoro.finserv.creditfraud.mapper.validators.Validator;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidatorException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleCollectedMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionList;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Mutates the inherited item in place, and every public with* returns this so calls chain. Because
 * null inputs are skipped, merging onto an existing entry leaves its fields untouched wherever the
 * source has no value.
 */
public class RuleDTOBuilder extends Builder<RuleItemListEntryImpl> {

    /**
     * Private, so instances come only from the aRuleDTO factories; the class token goes to the
     * base builder together with the item, which may be null.
     */
    private RuleDTOBuilder(RuleItemListEntryImpl item) {
        super(item, RuleItemListEntryImpl.class);
    }

    /**
     * Same as aRuleDTO(null); used for nested prerequisite rules and by the first mapper, which
     * has no destination object.
     */
    public static RuleDTOBuilder aRuleDTO() {
        return aRuleDTO(null);
    }

    /**
     * Wraps an existing entry so that merges write onto it; the second mapper passes its
     * destination here.
     */
    public static RuleDTOBuilder aRuleDTO(RuleItemListEntryImpl item) {
        return new RuleDTOBuilder(item);
    }

    /**
     * A null entry returns the builder unchanged. With a null filter, only the attributes and the
     * four reference objects are copied. Each collection needs both a filter and its matching
     * name: a filter whose exists() is true only for "wofields" adds write-only field types but no
     * read-write types, dependencies or prerequisites.
     */
    public RuleDTOBuilder mergeFrom(RuleItemImpl entry, FieldFilter<?,?> filter) throws ServiceException {
        if (entry == null) {
            return this;
        }

        mergeAttributesFrom(entry);

        withBusinessUnit(entry.getBusinessUnitItem());
        withTransactionType(entry.getTransactionType());
        withRuleType(entry.getRuleType());
        withMultiOrg(entry.getMultiOrgNode());

        if (filter != null) {
            if (filter.exists("ruleVariables")) {
                withReadWriteFieldTypes(entry.getUsedVariables());
            }
            if (filter.exists("wofields")) {
                withWriteOnlyFieldTypes(entry.getUpdatedVariables());
            }
            // The same filter is handed to each dependency, so the dependency's rule is expanded
            // by the same names as this rule.
            if (filter.exists("ruleDependencies")) {
                withRuleDependencies(entry.getRuleDependencyList(), filter);
            }
            if (filter.exists("legalPreReqRules")) {
                withLegalPreReqRules(entry.getLegalPreReqRules(), filter);
            }
        }

        return this;
    }

    /**
     * Adds one dependency DTO per element, in list order, and a null list adds nothing. A
     * ServiceException from a nested merge propagates and ends the loop, leaving the earlier
     * dependencies already added to the item.
     */
    private void withRuleDependencies(List<RuleDependencyImpl> ruleDependencyList, FieldFilter<?, ?> filter
    ) throws ServiceException {
        if (ruleDependencyList != null) {
            for(RuleDependencyImpl entry : ruleDependencyList) {
                withRuleDependency(
                                RuleDependencyDTOBuilder
                                .aRuleDependencyDTO()
                                .mergeFrom(entry, filter)
                                );
            }
        }
    }

    /**
     * Each prerequisite gets its own builder and is merged with the same filter before the
     * no-argument build. A ValidatorException from that build is rethrown as ServiceException, so
     * mergeFrom's declared exception covers it.
     */
    private void withLegalPreReqRules(Collection<RuleItemImpl> legalPreReqRuleList,
                    FieldFilter<?,?> filter
                    ) throws ServiceException {
        if (legalPreReqRuleList != null) {
            for(RuleItemImpl entry : legalPreReqRuleList) {
                try {
                    item.addLegalPreReqRule(
                                    aRuleDTO()
                                    .mergeFrom(entry, filter)
                                    .build()
                                    );
                } catch (ValidatorException e) {
                    throw new ServiceException(e);
                }
            }
        }
    }

    /**
     * Calls RuleDependencyDTOBuilder's no-argument build, which returns its item without applying
     * a validator.
     */
    private void withRuleDependency(RuleDependencyDTOBuilder builder) {
        item.addRuleDependency(builder.build());
    }

    /**
     * Adds one field type per variable, in the set's iteration order. The caller passes
     * getUpdatedVariables here, while read-write types come from getUsedVariables.
     */
    private void withWriteOnlyFieldTypes(Set<RuleVariable> updatedVariables) {
        if (updatedVariables != null) {
            for(RuleVariable updatedVariable : updatedVariables) {
                withWriteOnlyFieldTypes(
                                aFieldTypeDTO()
                                .mergeFrom(updatedVariable));
            }
        }
    }

    private void withWriteOnlyFieldTypes(FieldTypeDTOBuilder builder) {
        item.addWriteOnlyFieldTypes(builder.build());
    }

    private void withReadWriteFieldTypes(Set<RuleVariable> usedVariables) {
        if (usedVariables != null) {
            for(RuleVariable usedVariable : usedVariables) {
                withReadWriteFieldTypes(
                                aFieldTypeDTO()
                                .mergeFrom(usedVariable));
            }
        }
    }

    private void withReadWriteFieldTypes(FieldTypeDTOBuilder builder) {
        item.addReadWriteFieldTypes(builder.build());
    }

    private static FieldTypeDTOBuilder aFieldTypeDTO() {
        return FieldTypeDTOBuilder.aFieldTypeDTO();
    }

    /**
     * All four multi-org fields are copied together or not at all; a null node keeps the previous
     * values.
     */
    public RuleDTOBuilder withMultiOrg(MultiOrgNode multiOrgNode) {
        if (multiOrgNode != null) {
            item.setMultiOrgLabel(multiOrgNode.getLabel());
            item.setMultiOrgNodeId(multiOrgNode.getId());
            item.setMultiOrgNodeKey(multiOrgNode.getKey());
            item.setMultiOrgNodeName(multiOrgNode.getName());
        }
        return this;
    }

    /**
     * Only the type's name is kept. RuleTypeBuilder.mergeFrom goes the other way and sets a
     * RuleTypeImpl name from getRuleTypeName.
     */
    public RuleDTOBuilder withRuleType(RuleType ruleType) {
        if (ruleType != null) {
            item.setRuleTypeName(ruleType.getName());
        }
        return this;
    }

    /**
     * When a transaction type is given, getId() must not be null, because it is unboxed with
     * intValue(). TransactionTypeBuilder.mergeFrom reads this value back through
     * getTransactionTypeId.
     */
    public RuleDTOBuilder withTransactionType(TransactionDefinition transactionType) {
        if (transactionType != null) {
            item.setTransactionTypeId(transactionType.getId().intValue());
            item.setTransactionAcronym(transactionType.getAcronym());
            item.setTransactionTypeDesc(transactionType.getDesc());
        }
        return this;
    }

    /**
     * The id and the name are copied only when the business unit is present.
     */
    public RuleDTOBuilder withBusinessUnit(BusinessUnitItem businessUnitItem) {
        if(businessUnitItem != null) {
            item.setBusinessUnitId(businessUnitItem.getBuId());
            item.setBusinessUnitName(businessUnitItem.getBuName());
        }
        return this;
    }

    /**
     * Some values are reduced on the way: the Workflow contributes only its state, the guided flag
     * is unboxed, and the collected metrics are turned into a list by toMetricList.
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
        withQueueId(entry.getQueueId());
        withQueueName(entry.getQueueName());
        withQueueStatus(entry.getQueueStatus());
        withKeywords(entry.getKeywords());
        withLastUpdateTimestamp(entry.getLastUpdateTimestamp());
        withLastUpdateUser(entry.getLastUpdateUser());
        withLockVersion(entry.getLockVersion());
        withPendingApproval(entry.getPendingApproval());
        withVersion(entry.getVersion());
        withWorkflowState(entry.getWorkflow());
        withGuidedRule(entry.isGuidedRule());
        withExpressions(entry.getRuleExpressions());
        withCode(entry.getCode());
        withOperationalTimeLimit(entry.getOperationalTimeLimit());
        withOperationalState(entry.getOperationalState());
        withConfiguredOperationalState(entry.getConfiguredOperationalState());
        withOperationalRuleMetrics(entry.getOperationalRuleMetrics());
    }

    private RuleDTOBuilder withKeywords(String keywords)
    {
        if (keywords != null) {
            item.setKeywords(keywords);
        }

        return this;
    }

    /**
     * Converts the metrics object into a list on the item; a null metrics object leaves the item's
     * metrics as they were.
     */
    private RuleDTOBuilder withOperationalRuleMetrics(RuleCollectedMetrics operationalRuleMetrics) {
        if (operationalRuleMetrics != null) {
            item.setMetrics(operationalRuleMetrics.toMetricList());
        }
        return this;
    }

    private RuleDTOBuilder withQueueId(Integer queueId) {
        if (queueId != null) {
            item.setQueueId(queueId);
        }
        return this;
    }

    private RuleDTOBuilder withQueueName(String queueName) {
        if (queueName != null) {
            item.setQueueName(queueName);
        }
        return this;
    }

    private RuleDTOBuilder withQueueStatus(String queueStatus) {
        if (queueStatus != null) {
            item.setQueueStatus(queueStatus);
        }
        return this;
    }

    private RuleDTOBuilder withOperationalTimeLimit(Integer operationalTimeLimit) {
        if (operationalTimeLimit != null) {
            item.setOperationalTimeLimit(operationalTimeLimit);
        }
        return this;
    }

    /**
     * Unlike the plain null checks elsewhere, this method and withOperationalState also skip
     * values that StringUtils.isEmpty reports as empty. An empty source state therefore never
     * overwrites an existing one.
     */
    private RuleDTOBuilder withConfiguredOperationalState(String configuredOperationalState) {
        if (!StringUtils.isEmpty(configuredOperationalState)) {
            item.setConfiguredOperationalState(configuredOperationalState);
        }
        return this;
    }

    private RuleDTOBuilder withOperationalState(String operationalState) {
        if (!StringUtils.isEmpty(operationalState)) {
            item.setOperationalState(operationalState);
        }
        return this;
    }

    public RuleDTOBuilder withCode(String code) {
        if (code != null) {
            item.setCode(code);
        }
        return this;
    }

    public RuleDTOBuilder withExpressions(ExpressionList expressionList) {
        if (expressionList != null) {
            item.setExpressions(expressionList);
        }
        return this;
    }

    /**
     * Unboxed to a primitive for the item; null leaves the flag as it was.
     */
    public RuleDTOBuilder withGuidedRule(Boolean guidedRule) {
        if (guidedRule != null) {
            item.setGuidedRule(guidedRule.booleanValue());
        }
        return this;
    }

    /**
     * Copies only the workflow's current state, not the Workflow object itself.
     */
    public RuleDTOBuilder withWorkflowState(Workflow workflow) {
        if (workflow != null) {
            item.setWorkflowState(workflow.getState());
        }
        return this;
    }

    public RuleDTOBuilder withVersion(Integer version) {
        if (version != null) {
            item.setVersion(version);
        }
        return this;
    }

    public RuleDTOBuilder withPendingApproval(Boolean pendingApproval) {
        if (pendingApproval != null) {
            item.setPendingApproval(pendingApproval);
        }
        return this;
    }

    public RuleDTOBuilder withLockVersion(Short lockVersion) {
        if (lockVersion != null) {
            item.setLockVersion(lockVersion);
        }
        return this;
    }

    public RuleDTOBuilder withLastUpdateUser(String lastUpdateUser) {
        if (lastUpdateUser != null) {
            item.setLastUpdateUser(lastUpdateUser);
        }
        return this;
    }

    public RuleDTOBuilder withLastUpdateTimestamp(Date lastUpdateTimestamp) {
        if (lastUpdateTimestamp != null) {
            item.setLastUpdateTimestamp(lastUpdateTimestamp);
        }
        return this;
    }

    public RuleDTOBuilder withExecutionOrderType(Integer executionOrderType) {
        if (executionOrderType != null) {
            item.setExecutionOrderType(executionOrderType);
        }
        return this;
    }

    public RuleDTOBuilder withExecutionOrderPriority(Integer executionOrderPriority) {
        if (executionOrderPriority != null) {
            item.setExecutionOrderPriority(executionOrderPriority.intValue());
        }
        return this;
    }

    public RuleDTOBuilder withDescription(String description) {
        if (description != null) {
            item.setDescription(description);
        }
        return this;
    }

    public RuleDTOBuilder withDateDeployed(Date dateDeployed) {
        if (dateDeployed != null) {
            item.setDateDeployed(dateDeployed);
        }
        return this;
    }

    public RuleDTOBuilder withCreateUser(String createUser) {
        if (createUser != null) {
            item.setCreateUser(createUser);
        }
        return this;
    }

    public RuleDTOBuilder withCreateTimestamp(Date createTimestamp) {
        if (createTimestamp != null) {
            item.setCreateTimestamp(createTimestamp);
        }
        return this;
    }

    public RuleDTOBuilder withCheckoutUser(String checkoutUser) {
        if (checkoutUser != null) {
            item.setCheckoutUser(checkoutUser);
        }
        return this;
    }

    public RuleDTOBuilder withCheckoutTime(Date checkoutTime) {
        if (checkoutTime != null) {
            item.setCheckoutTime(checkoutTime);
        }
        return this;
    }

    public RuleDTOBuilder withAlertTypeCode(String alertTypeCode) {
        if (alertTypeCode != null) {
            item.setAlertTypeCode(alertTypeCode);
        }
        return this;
    }

    public RuleDTOBuilder withAlertReason(String alertReason) {
        if (alertReason != null) {
            item.setAlertReason(alertReason);
        }
        return this;
    }

    public RuleDTOBuilder withName(String name) {
        if (name != null) {
            item.setName(name);
        }
        return this;
    }

    /**
     * The intValue() unboxing happens after the null check, so a missing id never throws here;
     * withBaseRuleId and withExecutionOrderPriority work the same way.
     */
    public RuleDTOBuilder withId(Integer id) {
        if (id != null) {
            item.setId(id.intValue());
        }
        return this;
    }

    public RuleDTOBuilder withBaseRuleId(Integer baseRuleId) {
        if (baseRuleId != null) {
            item.setBaseRuleId(baseRuleId.intValue());
        }
        return this;
    }

    /**
     * Registers one IMapper from RuleItemImpl to RuleItemListEntryImpl: the first map builds a new
     * entry and the second merges onto a supplied destination. Both run the source through
     * mergeFrom with the caller's filter and build with the caller's validator. Both turn a
     * ServiceException or ValidatorException into a MappingException that carries the original's
     * localized message and its cause.
     */
    @Override
    public void configureMapping(DataMapper mapper) {
        mapper.configure(RuleItemImpl.class, RuleItemListEntryImpl.class, new IMapper<RuleItemImpl, RuleItemListEntryImpl>() {
            @Override
            public RuleItemListEntryImpl map(RuleItemImpl source, Class<RuleItemListEntryImpl> destinationClass, Validator<RuleItemListEntryImpl> validator, FieldFilter<RuleItemImpl, RuleItemListEntryImpl> filter) throws ValidatorException {
                try {
                    return aRuleDTO().mergeFrom(source, filter).build(validator, true);
                }
                catch (ServiceException|ValidatorException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }

            // Writes into the supplied destination instead of a new entry, so destination fields
            // whose source value is null survive the merge.
            @Override
            public RuleItemListEntryImpl map(RuleItemImpl source, RuleItemListEntryImpl destination, PreValidator<RuleItemImpl, RuleItemListEntryImpl> preValidator, Validator<RuleItemListEntryImpl> validator, FieldFilter<RuleItemImpl, RuleItemListEntryImpl> filter) throws ValidatorException {
                try {
                    return aRuleDTO(destination).mergeFrom(source, filter).build(validator, true);
                }
                catch (ServiceException|ValidatorException e) {
                    throw new MappingException(e.getLocalizedMessage(), e);
                }
            }
        });
    }
}
