/*
 * Keeps runtime rules in memory twice over: an active map of rules keyed by rule id, and up to
 * three rule builds, each mapping slot ids to rules, so rolling statistics can be updated for each
 * transaction. init collects the acronyms of components whose short description starts with
 * "Activity Details", loads every rule into the active map, and builds the slot view for the first
 * loaded rule's build id. When a build is looked up and not held, it is loaded from the DAO, any
 * rule from a higher build replaces its active entry, and the lowest build id is evicted once more
 * than three are held. The public updateRollingStats methods find rules either by slot id or by
 * matching the transaction's multi-org key and components, then update the active rule and return
 * the bucket ids to purge.
 */
package com.ralnoro.finserv.common.model.domain.rules;

import com.ralnoro.finserv.common.model.domain.ComponentType;
import com.ralnoro.finserv.common.model.domain.MessageTypeModel;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.SMHSegment;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Named;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.log4j.Logger;

/**
 * Model class for runtime rules
 * 
 */
public class RuntimeRuleModel extends MessageTypeModel<Long, String, RuntimeRule> {
    private static final Logger logger = Logger.getLogger(RuntimeRuleModel.class);

    private static final String GET_RUNTIME_RULES = "getRuntimeRules";
    /**
     * Once a fourth build is added the smallest build id is removed, e.g. holding 5, 6 and 7 and
     * loading 8 evicts 5.
     */
    private static final int MAX_BUILD_LIMIT = 3; //number of build id references 
    /**
     * Null until init runs; getAll, getActiveRtRule and refreshActiveRtRules read it without a
     * null check, so init must come first, while isEmpty treats null as empty.
     */
    private AtomicReference<Map<Long, RuntimeRule>> rtRules = new AtomicReference<Map<Long, RuntimeRule>>();

    /**
     * Rule builds keyed by build id; the oldest build is evicted once the limit is exceeded.
     */
    private ConcurrentSkipListMap<Integer, RuntimeRuleBuild> rtRuleBuild = new ConcurrentSkipListMap<Integer, RuntimeRuleBuild>();

    //cache all the activity detail {componnet_name} that is known to backend in order to compare and filter the relavent components

    private final Set<String> allActivityDetails = new HashSet<String>();

    /**
     * Construcotr
     * @param dao instance
     */
    public RuntimeRuleModel(final @Named("frameworkdao") DAO dao, final TypeModel model) {
        super(dao, model);
    }

    @Override
    public RuntimeRule getByKey(String name) {
        RuntimeRule t = null;
        // The query text is built from the name, and the first match is returned, or null when
        // nothing matches.
        List<RuntimeRule> ret = super.find("name == '" + name + "'");
        if (ret != null && !ret.isEmpty()) {
            t = ret.get(0);
        }

        return t;
    }

    @Override
    public Collection<RuntimeRule> getAll() {

        // Returns the live values of the active map, so rules refreshed later show through it.
        return rtRules.get().values();
    }

    @Override
    public Map<Long, RuntimeRule> init() {

        // The acronyms gathered here let isMatch tell activity-detail components from standard
        // ones; the set is only ever added to, so a repeated init keeps earlier acronyms.
        List<ComponentType> activityDetails = getTypeModel().getComponentTypeModel().find(
                "shortDescription.startsWith('Activity Details')");

        for (ComponentType activityDetail : activityDetails) {
            allActivityDetails.add(activityDetail.getAcronym());
        }
        //initialize all
        List<RuntimeRule> rules = getDao().getAll(GET_RUNTIME_RULES, null, RuntimeRule.class);
        Map<Long, RuntimeRule> ruleMap = getTypeModel().getMessageTypeMapById(rules);
        // The expected value is the one just read, so the swap fails only if another thread
        // replaced the map in between.
        rtRules.compareAndSet(rtRules.get(), ruleMap);
        if (!rules.isEmpty()) {
            // Every loaded rule goes into the build of the first rule; refreshing them changes
            // nothing because each already sits in the active map with the same build id.
            initSlotRuleView(rules, rules.get(0).getBuildId());
        }
        return ruleMap;
    }

    @Override
    public boolean isEmpty() {

        return this.rtRules.get() == null || this.rtRules.get().isEmpty();
    }

    /**
     * Initialize rules on per rulebuild need basis
     * @param buildId to init
     */
    public Map<Integer, RuntimeRule> initSlotRuleView(final int buildId) {
        List<RuntimeRule> list = getRulesByBuildId(buildId);
        return initSlotRuleView(list, buildId);
    }

    private Map<Integer, RuntimeRule> initSlotRuleView(final List<RuntimeRule> list, final int buildId) {
        Map<Integer, RuntimeRule> rules = new ConcurrentHashMap<Integer, RuntimeRule>();
        // Active rules are refreshed before the slot map is filled, so a newer build's rules are
        // active by the time callers read the slot view.
        refreshActiveRtRules(list.toArray(new RuntimeRule[0]));
        for (RuntimeRule r : list) {
            // If two rules share a slot id, the later one in the list wins.
            rules.put(r.getSlotId(), r);
        }
        // A build already held under the same id is replaced.
        rtRuleBuild.put(buildId, new RuntimeRuleBuild(Long.valueOf(buildId), null, rules));
        if (rtRuleBuild.size() > MAX_BUILD_LIMIT) {
            rtRuleBuild.remove(rtRuleBuild.firstKey());
        }

        return rules;
    }

    private void refreshActiveRtRules(RuntimeRule... rules) {

        for (RuntimeRule r : rules) {
            RuntimeRule activeRule = getActiveRtRule(r.getId());
            // A rule is copied into the active map only when it is missing there or comes from a
            // strictly higher build, so loading an older build never replaces newer rules.
            if (activeRule == null || r.getBuildId() > activeRule.getBuildId()) {

                RuntimeRule newRtRule = new RuntimeRule(r);
                rtRules.get().put(newRtRule.getId(), newRtRule);
            }
        }
    }

    /**
     * Method to return the cached rule 
     * @param id of the rule
     * @return RuntimeRule
     */
    private RuntimeRule getActiveRtRule(final long id) {

        return rtRules.get().get(id);
    }

    /**
     * Returns the cached rule as per rule build.
     * If the build does not exist in memory then it is loaded and the cached rules are refreshed
     * before the rule is returned.
     * @param id
     * @param expectedBuildId
     * @return RuntimeRule
     */
    public RuntimeRule getActiveRtRule(final long id, final int expectedBuildId) {

        // Unlike getRuleBuild, this loads any missing build, older ones included, and the result
        // is still the active rule, which may come from a newer build than expected.
        RuntimeRuleBuild rtBuild = rtRuleBuild.get(expectedBuildId);

        if (rtBuild == null) { //refresh memory if build is not loaded
            initSlotRuleView(expectedBuildId);
        }

        return getActiveRtRule(id);
    }

    /**
     * Method to return rules by one shot
     * @param buildId
     * @return List of RuntimeRule
     */
    public List<RuntimeRule> getRulesByBuildId(int buildId) {
        Map<String, Integer> param = new HashMap<String, Integer>(1);
        param.put("buildId", buildId);
        return getDao().getAll(GET_RUNTIME_RULES, param, RuntimeRule.class);
    }

    /**
     * True only when the id is larger than every held build id, and true for an empty map; with 5,
     * 6 and 7 held, 8 gives true while 4 or 6 give false.
     */
    private boolean isRecentBuildId(int expectedBuildId) {
        boolean isRecentBuildId = true;

        for (Integer buildId : rtRuleBuild.keySet()) {
            if (expectedBuildId <= buildId) {
                isRecentBuildId = false;
                break;
            }
        }
        return isRecentBuildId;
    }

    /**
     * A missing build and an unknown slot both end in the same error log and a null result.
     */
    public RuntimeRule getRuleBySlotId(final int slotId, final int expectedBuildId) {
        RuntimeRule ret = null;
        RuntimeRuleBuild rtBuild = getRuleBuild(expectedBuildId);
        if (rtBuild != null) {
            ret = rtBuild.getRtRuleBySlotId(slotId);
        }
        if (ret == null) {
            logger.error("Invalid SlotId:" + slotId + " for BuildId:" + expectedBuildId);
        }
        return ret;
    }

    public RuntimeRuleBuild getRuleBuild(int expectedBuildId) {
        RuntimeRuleBuild rtBuild = rtRuleBuild.get(expectedBuildId);

        // A missing build is loaded only when it is newer than all held builds; an evicted or
        // never-loaded older id, say 3 while 5, 6 and 7 are held, yields null.
        if (rtBuild == null && isRecentBuildId(expectedBuildId)) { // indicates the recent build ie # is greater than haven't existed and is new to the model 
            //load & returns the slots
            initSlotRuleView(expectedBuildId);
            rtBuild = rtRuleBuild.get(expectedBuildId);
        }

        return rtBuild;
    }

    /**
     * Updates rolling stats by slots immaterial of the multi-org and components
     * @param slots
     * @param rrfBuildNum
     * @param stats
     */
    public Set<String> updateRollingStats(final List<Integer> slots, final int rrfBuildNum, final int maxBuckets, final String bucketId,
            Set<RuntimeRule> updatedRules, final int resetAccumValue, final RuntimeRule.RuleMetricType... stats) {
        Set<String> purgeBucketIds = new HashSet<String>();

        // A null argument is replaced by a local set, so the caller cannot see which rules were
        // updated.
        if (updatedRules == null) {
            updatedRules = new HashSet<RuntimeRule>();
        }

        for (Integer slotId : slots) {
            RuntimeRule rtRule = getRuleBySlotId(slotId, rrfBuildNum);

            if (rtRule != null) {//if not primed and invalid buildId for not available rules
                // Statistics go to the active rule with the same id, not to the slot view's
                // object, which may belong to an older build.
                rtRule = getActiveRtRule(rtRule.getId());
                if (rtRule != null) {//the rule may not be cached as an active rule
                    Set<String> removeBucketIds = rtRule.updateRollingRtStats(resetAccumValue, maxBuckets, bucketId, stats);
                    purgeBucketIds.addAll(removeBucketIds);
                    updatedRules.add(rtRule);
                }
            }
        }
        return purgeBucketIds;
    }

    public Set<String> updateRollingStats(final List<Integer> slots, String smhMultiOrgNodeKey, final Map<Long, Object> txComponentTypes,
            final int expectedBuildId, Set<RuntimeRule> updatedRules, final int maxBuckets, final String bucketId, final int resetAccumValue,
            final RuntimeRule.RuleMetricType... stats) {
        // An immutable empty set is returned when the build is not available.
        Set<String> purgeBucketIds = Collections.<String> emptySet();

        RuntimeRuleBuild rtBuild = getRuleBuild(expectedBuildId);

        if (rtBuild != null) {
            purgeBucketIds = updateRollingStats(slots, rtBuild, smhMultiOrgNodeKey, txComponentTypes, updatedRules, maxBuckets,
                    resetAccumValue, bucketId, stats);
        }
        return purgeBucketIds;
    }

    private Set<String> updateRollingStats(final List<Integer> slots, RuntimeRuleBuild rtBuild, final String smhMultiOrgNodeKey,
            final Map<Long, Object> txComponentTypes, Set<RuntimeRule> updatedRules, int maxBuckets, final int resetAccumValue, final String bucketId,
            final RuntimeRule.RuleMetricType... stats) {

        HashSet<String> purgeBucketIds = new HashSet<String>();

        Iterator<RuntimeRule> iter = null;
        Collection<String> ret = null;

        // Without a multi-org key no rule can match, so nothing is updated.
        if (smhMultiOrgNodeKey == null) {
            return Collections.<String> emptySet();
        }

        if (updatedRules == null) {
            updatedRules = new HashSet<RuntimeRule>();
        }

        iter = rtBuild.iterator();
        while (iter.hasNext()) {
            // Each rule of the build is swapped for the active rule of the same id before
            // matching.
            RuntimeRule rtRule = getActiveRtRule(iter.next().getId());

            // The rule's key must be a prefix of the transaction's key, e.g. a rule key "A.B"
            // matches the transaction key "A.B.C".
            if (smhMultiOrgNodeKey.startsWith(rtRule.getMultiOrgNodeKey())) {

                ret = isMatch(rtRule.getRuleComponents(), txComponentTypes);
                // An empty list of differences means every rule component matched.
                if (ret.isEmpty()) {
                    Set<String> removedBucketIds = rtRule.updateRollingRtStats(resetAccumValue, maxBuckets, bucketId, stats);
                    purgeBucketIds.addAll(removedBucketIds);
                    updatedRules.add(rtRule);
                } else if (logger.isDebugEnabled()) {
                    logger.debug("Rule (txn components) " + rtRule + "[ " + getRuleComponents(rtRule.getRuleComponents()) + "] did not match:"
                            + txComponentTypes + " diff:" + ret);
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("Rule (multi-org) " + rtRule + "[" + rtRule.getMultiOrgNodeKey() + "] did not match " + smhMultiOrgNodeKey);
            }
        }
        return purgeBucketIds;
    }

    /**
     * Groups the rule's acronyms by field id only to build the debug message.
     */
    private Map<?, ?> getRuleComponents(final List<ComponentType> ruleComponents) {
        if (logger.isDebugEnabled()) {
            logger.debug("rule components.size=" + ruleComponents.size());
        }
        MultiValueMap map = new MultiValueMap();
        Long fieldId;
        for (ComponentType comp : ruleComponents) {
            fieldId = comp.getFieldId();
            ((MultiMap) map).put(fieldId, comp.getAcronym());
        }
        return (Map<?, ?>) map;
    }

    /**
     * Method that determines if the rule matches txn components of a particular record
     * @param ruleComponents
     * @param txComponentTypes
     * @return <code>Collection</code> containing non-matching components of the rule
     */

    private Collection<String> isMatch(final List<ComponentType> ruleComponents, final Map<Long, Object> txComponentTypes) {

        // Returned list holds the transaction values, or field ids, of unmatched standard
        // components, followed by unmatched activity details.
        List<String> ret = new ArrayList<String>();
        Long fieldId;
        Object val;
        Map<Long, String> matchedAcronyms = new HashMap<Long, String>();
        Set<Long> uniqueRuleFieldsIdKeys = new HashSet<Long>();

        String acronymId;

        //All the activity details  
        Set<String> ruleActivityDetails = new HashSet<String>();
        // Filled from the three activity-detail fields of the transaction; a field absent from the
        // record adds null to the set.
        Set<String> txnActivityDetails = new HashSet<String>();

        //cache the transaction record activity details (id) 
        txnActivityDetails.add((String) txComponentTypes.get(getTypeModel().getFieldTypeModel().get(SMHSegment.SMH_ACTIVITY_DETAIL1.name()).getId()));
        txnActivityDetails.add((String) txComponentTypes.get(getTypeModel().getFieldTypeModel().get(SMHSegment.SMH_ACTIVITY_DETAIL2.name()).getId()));
        txnActivityDetails.add((String) txComponentTypes.get(getTypeModel().getFieldTypeModel().get(SMHSegment.SMH_ACTIVITY_DETAIL3.name()).getId()));

        for (ComponentType comp : ruleComponents) {
            fieldId = comp.getFieldId();
            acronymId = comp.getAcronym();

            // Activity-detail components are matched as a set against the transaction's three
            // details, while every other component must equal the value of its own field.
            if (allActivityDetails.contains(acronymId)) { //component ID happens to the activity detail

                ruleActivityDetails.add(acronymId);

            } else {
                uniqueRuleFieldsIdKeys.add(fieldId);

                val = txComponentTypes.get(fieldId);

                // A field absent from the transaction gives null here, which never equals an
                // acronym.
                if (acronymId.equals(val)) {
                    matchedAcronyms.put(fieldId, acronymId);
                }
            }
        }

        Collection<String> diffActivityUtils = CollectionUtils.subtract(ruleActivityDetails, txnActivityDetails);

        // The difference is dropped when the rule has no activity details or its details include
        // every transaction value; otherwise rule details missing from the transaction remain,
        // e.g. rule {X, Y} against transaction {X, Z, null} leaves Y.
        if (ruleActivityDetails.isEmpty() || (ruleActivityDetails.containsAll(txnActivityDetails))) {
            diffActivityUtils = Collections.emptyList();
        }

        // Matches are kept per field id, so when a rule has several acronyms for one field, one
        // matching acronym satisfies the whole field.
        Collection<Long> diffStandardComps = CollectionUtils.subtract(uniqueRuleFieldsIdKeys, matchedAcronyms.keySet());
        if (!diffStandardComps.isEmpty()) { //get actual value of non matching components
            for (Long diffStandardCompId : diffStandardComps) {
                Object obj = txComponentTypes.get(diffStandardCompId);
                // A rule field absent from the transaction is reported by its id, so it blocks the
                // match.
                if (obj != null) {
                    // The transaction's own value is reported so the debug log shows what it held
                    // instead.
                    ret.add(String.valueOf(obj));
                } else {
                    ret.add(String.valueOf(diffStandardCompId));
                }
            }

        }

        if (!diffActivityUtils.isEmpty()) {
            ret.addAll(diffActivityUtils);
        }

        return ret;
    }

    /**
     * Logs the whole active map, and only at debug level.
     */
    public void dumpRules() {
        if (logger.isDebugEnabled()) {
            logger.debug(rtRules.get());
        }
    }
}
