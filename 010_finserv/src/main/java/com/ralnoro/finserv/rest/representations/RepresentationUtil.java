/*
 * Converts RuleItem domain objects into flat RuleItemListEntryImpl list entries, one at a time or
 * for a whole collection. A private builder copies every field in its constructor and flattens the
 * related objects (business unit, rule type, workflow and multi-org node) into plain values. Its
 * build method then hands back that entry. The collection overload calls the single-item overload
 * for each element and adds the results in the collection's iteration order.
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
     * Holds exactly one entry, filled entirely in the constructor, so build can be called at any
     * time after construction and returns that same instance each time.
     */
    private static class RuleItemListEntryBuilder {
        private RuleItemListEntryImpl entry = null;

        public RuleItemListEntryBuilder(RuleItem item) {
            this.entry = new RuleItemListEntryImpl();
            this.entry.setAlertReason(item.getAlertReason());
            this.entry.setAlertTypeCode(item.getAlertTypeCode());
            this.entry.setBaseRuleId(item.getBaseRuleId());
            // Business unit, rule type and workflow are dereferenced without a null check, so the
            // item must carry all three or a NullPointerException aborts the conversion.
            this.entry.setBusinessUnitName(item.getBusinessUnitItem().getBuName());
            this.entry.setCheckoutTime(item.getCheckoutTime());
            this.entry.setCheckoutUser(item.getCheckoutUser());
            this.entry.setCreateTimestamp(item.getCreateTimestamp());
            this.entry.setCreateUser(item.getCreateUser());
            this.entry.setDateDeployed(item.getDateDeployed());
            this.entry.setDescription(item.getDescription());
            this.entry.setExecutionOrderPriority(item.getExecutionOrderPriority());
            this.entry.setExecutionOrderType(item.getExecutionOrderType());
            this.entry.setId(item.getId());
            this.entry.setLastUpdateTimestamp(item.getLastUpdateTimestamp());
            this.entry.setLastUpdateUser(item.getLastUpdateUser());
            this.entry.setLockVersion(item.getLockVersion());
            // The node is null either when the item has none or when its lookup failed, and in
            // both cases the label, key and name are all set to null together.
            MultiOrgNode node = this.getMultiOrgNode(item);
            this.entry.setMultiOrgLabel((node != null) ? node.getLabel() : null);
            this.entry.setMultiOrgNodeKey((node != null) ? node.getKey() : null);
            this.entry.setMultiOrgNodeName((node != null) ? node.getName() : null);
            this.entry.setName(item.getName());
            this.entry.setPendingApproval(item.isPendingApproval());
            this.entry.setRuleDependencies(item.getRuleDependenciesAsIds());
            this.entry.setRuleTypeName(item.getRuleType().getName());
            this.entry.setVersion(item.getVersion());
            this.entry.setWorkflowState(item.getWorkflow().getState());
        }

        /**
         * Swallows ServiceException so that a failing multi-org lookup leaves those three fields
         * empty instead of failing the whole entry.
         */
        private MultiOrgNode getMultiOrgNode(RuleItem item) {
            MultiOrgNode multiOrgNode = null;
            try {
                multiOrgNode = item.getMultiOrgNode();
            } catch (ServiceException e) {
                // NOOP
            }
            return multiOrgNode;
        }

        public RuleItemListEntryImpl build() {
            return this.entry;
        }

    }

    /**
     * This method generates a RuleItemListEntry for the RuleItem passed in as
     * the input.
     *
     * @param item
     *            RuleItem
     * @return RuleItemListEntry
     */
    public static RuleItemListEntryImpl valueOf(RuleItem item) {
        RuleItemListEntryBuilder builder = new RuleItemListEntryBuilder(item);

        return builder.build();
    }



    /**
     * This method generates RuleItemListEntry for every RuleItem passed in as
     * the input.
     *
     * @param items Collection
     *
     * @return list of RuleItemListEntry
     */
    public static List<RuleItemListEntryImpl> valueOf(Collection<RuleItem> items){
        // Presized to the input size; the collection itself must not be null, and an empty one
        // yields an empty list.
        List<RuleItemListEntryImpl> ret = new ArrayList<RuleItemListEntryImpl>(items.size());
        for(RuleItem item: items){
            RuleItemListEntryImpl entry = RepresentationUtil.valueOf(item);
            ret.add(entry);
        }
        return ret;
    }
}
