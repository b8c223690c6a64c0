/*
 * Copies each RuleItem into a new RuleItemListEntryImpl through a private builder whose
 * constructor does all the copying, so build only hands back the finished entry. The single-item
 * valueOf creates one builder per item, and the collection valueOf calls it for each item in
 * iteration order. Only the multi-org node may fail to load; its four fields are then null.
 */
package com.ralnoro.finserv.rest.representations;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Converts rule items into rule item list entry representations.
 * 
 * This class is deprecated.
 */
@Deprecated
public class RepresentationUtil
{
    /**
     * Single-use holder: each instance copies one item, so a new builder is needed per RuleItem.
     */
    private static class RuleItemListEntryBuilder
    {
        private RuleItemListEntryImpl          entry = null;

        public RuleItemListEntryBuilder(RuleItem item)
        {
            entry = new RuleItemListEntryImpl();
            entry.setAlertReason(item.getAlertReason());
            entry.setAlertTypeCode(item.getAlertTypeCode());
            entry.setBaseRuleId(item.getBaseRuleId());
            // The business unit, rule type, transaction type and workflow are dereferenced
            // directly, so each must be non-null on the item or construction throws
            // NullPointerException.
            entry.setBusinessUnitName(item.getBusinessUnitItem().getBuName());
            entry.setCheckoutTime(item.getCheckoutTime());
            entry.setCheckoutUser(item.getCheckoutUser());
            entry.setCreateTimestamp(item.getCreateTimestamp());
            entry.setCreateUser(item.getCreateUser());
            entry.setDateDeployed(item.getDateDeployed());
            entry.setDescription(item.getDescription());
            entry.setExecutionOrderPriority(item.getExecutionOrderPriority());
            entry.setExecutionOrderType(item.getExecutionOrderType());
            entry.setId(item.getId());
            entry.setLastUpdateTimestamp(item.getLastUpdateTimestamp());
            entry.setLastUpdateUser(item.getLastUpdateUser());
            entry.setLockVersion(item.getLockVersion());
            // The node is fetched once and reused for all four multi-org fields; when it is null,
            // all four are set to null together.
            MultiOrgNode node = getMultiOrgNode(item);
            entry.setMultiOrgLabel(node != null ? node.getLabel() : null);
            entry.setMultiOrgNodeId(node != null ? node.getId()  : null);
            entry.setMultiOrgNodeKey(node != null ? node.getKey() : null);
            entry.setMultiOrgNodeName(node != null ? node.getName() : null);
            entry.setName(item.getName());
            entry.setPendingApproval(item.isPendingApproval());
            entry.setRuleDependencies(item.getRuleDependenciesAsIds());
            entry.setRuleTypeName(item.getRuleType().getName());
            // The transaction type id is unboxed with intValue, so a null id throws here.
            entry.setTransactionTypeId(item.getTransactionType().getId().intValue());
            entry.setVersion(item.getVersion());
            entry.setWorkflowState(item.getWorkflow().getState());
            entry.setGuidedRule(item.isGuidedRule());
        }
        
        // A node that cannot be loaded is treated as absent
        private MultiOrgNode getMultiOrgNode(RuleItem item) {
            MultiOrgNode multiOrgNode = null;
            try {
                multiOrgNode = item.getMultiOrgNode();
            } catch (ServiceException e) {
            }
            return multiOrgNode;
        }

        /**
         * Returns the same instance on every call; later changes to it show up in every reference.
         */
        public RuleItemListEntryImpl build()
        {
            return entry;
        }
    }

    public static RuleItemListEntryImpl valueOf(RuleItem item)
    {
        RuleItemListEntryBuilder builder = new RuleItemListEntryBuilder(item);
        return builder.build();
    }
    
    /**
     * The list is presized to the collection and filled in iteration order, so the output order
     * follows the input; a null collection throws on size().
     */
    public static List<RuleItemListEntryImpl> valueOf(Collection<RuleItem> items)
    {
        List<RuleItemListEntryImpl> ret = new ArrayList<RuleItemListEntryImpl>(items.size());
        for (RuleItem item : items) {
            RuleItemListEntryImpl entry = valueOf(item);
            ret.add(entry);
        }
       return ret;
    }
}
