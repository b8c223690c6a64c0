/*
 * Converts RuleItem domain objects into flat RuleItemListEntryImpl entries, one at a time or for a
 * whole collection. A private builder copies each field in its constructor. It looks up the
 * multi-org node separately, so a ServiceException there leaves the four multi-org fields null
 * instead of failing the conversion.
 */
package com.ralnoro.finserv.rest.representations;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RepresentationUtil {

    /**
     * Does all its work in the constructor; build only hands back the finished entry, so each
     * builder yields one entry.
     */
    private static class RuleItemListEntryBuilder {

        private RuleItemListEntryImpl entry   = null;

        public RuleItemListEntryBuilder(RuleItem item) {
            this.entry = new RuleItemListEntryImpl();

            entry.setAlertReason(item.getAlertReason());
            entry.setAlertTypeCode(item.getAlertTypeCode());
            entry.setBaseRuleId(item.getBaseRuleId());
            // Nested values are read by chaining through the item's business unit, rule type,
            // transaction type and workflow objects.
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

            // Looked up once and reused for all four fields, so a missing node or a failed lookup
            // gives null label, id, key and name together.
            MultiOrgNode node = this.getMultiOrgNode(item);
            entry.setMultiOrgLabel(node != null ? node.getLabel() : null);
            entry.setMultiOrgNodeId(node != null ? node.getId() : null);
            entry.setMultiOrgNodeKey(node != null ? node.getKey() : null);
            entry.setMultiOrgNodeName(node != null ? node.getName() : null);

            entry.setName(item.getName());
            entry.setPendingApproval(item.isPendingApproval());
            entry.setRuleDependencies(item.getRuleDependenciesAsIds());
            entry.setRuleTypeName(item.getRuleType().getName());
            // The transaction type id is narrowed to an int with intValue.
            entry.setTransactionTypeId(item.getTransactionType().getId().intValue());
            entry.setVersion(item.getVersion());
            entry.setWorkflowState(item.getWorkflow().getState());
            entry.setGuidedRule(item.isGuidedRule());
        }

        /**
         * Swallows ServiceException and returns null in its place, so callers need only a null
         * check.
         */
        private MultiOrgNode getMultiOrgNode(RuleItem item) {
            MultiOrgNode multiOrgNode = null;
            try {
                multiOrgNode = item.getMultiOrgNode();
            } catch (ServiceException e) {
                // ignored; the multi-org fields stay null
            }

            return multiOrgNode;
        }

        public RuleItemListEntryImpl build() {
            return entry;
        }
    }

    public static RuleItemListEntryImpl valueOf(RuleItem item) {
        RuleItemListEntryBuilder builder = new RuleItemListEntryBuilder(item);
        return builder.build();
    }

    /**
     * Keeps the collection's iteration order; an empty collection gives an empty list.
     */
    public static List<RuleItemListEntryImpl> valueOf(Collection<RuleItem> items) {
        // Sized to the input so the list does not grow while it is filled.
        List<RuleItemListEntryImpl> ret = new ArrayList<RuleItemListEntryImpl>(items.size());
        for (RuleItem item : items) {
            RuleItemListEntryImpl entry = RepresentationUtil.valueOf(item);
            ret.add(entry);
        }

        return ret;
    }
}
