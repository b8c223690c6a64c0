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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.Duration;

/**
 * Runtime Rule model.  Handles caching and filtering runtime rules.
 */
public class RuntimeRuleModel extends MessageTypeModel<Long, String, RuntimeRule> {
	private static final Logger logger = LogManager.getLogger(RuntimeRuleModel.class);
	private static final String GET_RUNTIME_RULES = "getRuntimeRules";
	private static final Duration EXPIRATION_DURATION = Duration.standardDays(1);
	/**
	 * The primary cache of rules based on ID
	 */
	private AtomicReference<Map<Long, RuntimeRule>> rtRules = new AtomicReference<Map<Long, RuntimeRule>>();
	/**
	 * The secondary cache of rules based on the buildId that the first cache was populated with (time last touched and expiration time-to-live)
	 */
	private ConcurrentSkipListMap<Integer, RuntimeRuleBuild> rtRuleBuild = new ConcurrentSkipListMap<Integer, RuntimeRuleBuild>();
	
	private final Set<String> allActivityDetails = new HashSet<>();
	
	/**
	 * Constructor
	 * @param dao The DAO object
	 * @param model The parent model
	 */
	public RuntimeRuleModel(@Named("frameworkdao") DAO dao, TypeModel model) {
		super(dao, model);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.common.model.domain.MessageTypeModel#getByKey(java.lang.Object)
	 */
	@Override
	public RuntimeRule getByKey(String name) {
		RuntimeRule t = null;
		List<RuntimeRule> ret = super.find("name == '" + name + "'");
		if((ret != null) && !ret.isEmpty()) {
			// The first match is returned, or null when none is found.
			t = ret.get(0);
		}
		return t;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.common.model.domain.MessageTypeModel#getAll()
	 */
	@Override
	public Collection<RuntimeRule> getAll() {
		// This returns a view backed by the primary map, so later cache updates show through. It
		// fails if init has not run.
		return rtRules.get().values();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.common.model.domain.MessageTypeModel#init()
	 */
	@Override
	public Map<Long, RuntimeRule> init() {
		// Acronyms of component types described as activity details are collected before the rules
		// are loaded, because isMatch compares them as a set rather than by field ID. Repeated
		// init calls add to this set and never clear it.
		List<ComponentType> activityUtles =  getTypeModel().getComponentTypeModel().find("shortDescription.startsWith('Activity Details')");
		for (ComponentType activityUtl : activityUtles) {
			allActivityDetails.add(activityUtl.getAcronym());
		}
		List<RuntimeRule> rules = getDao().getAll(GET_RUNTIME_RULES, null, RuntimeRule.class);
		Map<Long, RuntimeRule> ruleMap = getTypeModel().getMessageTypeMapById(rules);
		rtRules.compareAndSet(rtRules.get(), ruleMap);
		if (!rules.isEmpty()) {
			// Every rule loaded here is filed in the slot view under the first rule's build ID,
			// whatever build IDs the others carry. The primary map is installed first because the
			// slot view writes into it.
			initSlotRuleView(rules, rules.get(0).getBuildId());
		}
		return ruleMap;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.common.model.domain.MessageTypeModel#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		// The primary map is null until init runs.
		return (rtRules.get() == null) || rtRules.get().isEmpty();
	}

	/**
	 * Populates the secondary mapping of RTRule by slot with the rules of the given build id
	 * @param buildId The build id of the rules to populate into the mapping
	 * @return The cache of rules in slot view for the given build id
	 */
	public Map<Integer, RuntimeRule> initSlotRuleView(int buildId) {
		List<RuntimeRule> list = getRulesByBuildId(buildId);
		return initSlotRuleView(list, buildId);
	}

	/**
	 * Initializes the RT rule secondary cache with the given rule build id and list of run time rules.
	 * @param list The list of RT rules to populate into the RT Rule secondary cache
	 * @param buildId The build id of the RT rules to populate into the RT Rule secondary cache
	 * @return The rules by Slot ID
	 */
	private Map<Integer, RuntimeRule> initSlotRuleView(List<RuntimeRule> list, int buildId) {
		Map<Integer, RuntimeRule> rules = new ConcurrentHashMap<Integer, RuntimeRule>();
		refreshActiveRtRules(list.toArray(new RuntimeRule[0]));
		for (RuntimeRule r : list) {
			// If two rules share a slot ID, the later one in the list wins.
			rules.put(r.getSlotId(), r);
		}
		// This replaces any slot view already cached for this build ID.
		rtRuleBuild.put(buildId, new RuntimeRuleBuild(Long.valueOf(buildId), null, rules));
		clearExpiredBuildIds();
		return rules;
	}
	
	/**
	 * Re-populates the main cache of RT rules only with newer rules that don't already exist in cache or the rules with higher build ID versions than the one in cache.
	 * @param rules The set of rules to add if a the rule doesn't already exist in the cache, or a higher build ID exists in target than what currently exists in the RT Rule primary cache
	 */
	private void refreshActiveRtRules(RuntimeRule...rules) {
		for (RuntimeRule r : rules) {
			RuntimeRule activeRule = getActiveRtRule(r.getId().longValue());
			// An equal build ID keeps the existing primary entry, so stats already accumulated on
			// it survive a reload of the same build. Only a missing rule or a strictly higher
			// build replaces it.
			if (activeRule == null || (r.getBuildId() > activeRule.getBuildId())) {
				// A copy is stored, so after a reload the primary cache and the slot view hold
				// separate instances of a replaced rule.
				RuntimeRule newRtRule = new RuntimeRule(r);
				// rtRules must already hold a map that accepts put, which init provides. Calling
				// this earlier fails on the null reference.
				rtRules.get().put(newRtRule.getId(), newRtRule);
			}
		}
	}
	
	/**
	 * Retrieves the active (newest build id associated with the given ruleId) RT rule in the main cache
	 * @param id The rule ID
	 * @return The active RT Rule in the main cache
	 */
	private RuntimeRule getActiveRtRule(long id) {
		return rtRules.get().get(id);
	}
	
	/**
	 * Retrieves the RT Rule Build (Rules grouped by build ID) from the secondary cache that matches the given build id
	 * @param expectedBuildId The expected build ID
	 * @return The RT Rule Build from the secondary cache that matches the given build id
	 */
	private RuntimeRuleBuild getAndTouchRuntimeRuleBuild(int expectedBuildId) {
		RuntimeRuleBuild rtBuild = rtRuleBuild.get(expectedBuildId);
        if (rtBuild != null) {
            // Touching resets the age that isValid checks against the one-day expiration.
            rtBuild.setTouchedTime();
        }
        return rtBuild;
	}
	
	/**
	 * Retrieves an RT Rule from the main cache with the given ID using the RT rules associated with the given expected build ID
	 * @param id The ID of the rule in the main cache
	 * @param expectedBuildId The Build ID that the RT Rule is associated with
	 * @return The RT Rule from the main cache with the given ID using the RT rules associated with the given expected build ID
	 */
	public RuntimeRule getActiveRtRule(long id, int expectedBuildId) {
		 RuntimeRuleBuild rtBuild = getAndTouchRuntimeRuleBuild(expectedBuildId);
         if (rtBuild == null) {
        	 // A miss loads the build from the DAO. A build with no rules still gets an empty
        	 // entry, so later lookups of it do not go back to the DAO.
        	 initSlotRuleView(expectedBuildId);
         }
         // The build ID only decides whether rules are loaded. The rule returned is the
         // primary-cache entry for the ID, whatever build it came from.
         return getActiveRtRule(id);
	}
	
	/**
	 * Retrieves the RT Rules from the DAO by build ID (does not update the main or secondary cache)
	 * @param buildId The build ID of the rules to retrieve
	 * @return The RT Rules from the DAO by build ID
	 */
	public List<RuntimeRule> getRulesByBuildId(int buildId)  {
		Map<String, Integer> param = new HashMap<String, Integer>(1);
		param.put("buildId", buildId);
        return getDao().getAll(GET_RUNTIME_RULES, param, RuntimeRule.class);
    }
	
	/**
	 * Retrieves the build IDs associated in the rule cache that have expired (the difference between the Expiration Duration and now is negative; [now - last touched time < expiration], intended meaning in order for the rule to not expire, the difference between now and it's last touched time should be less than the duration)
	 * @return true is list of expired build ids is not empty, otherwise false (for testing)
	 */
	private boolean clearExpiredBuildIds(){
		List<Integer> removed=new ArrayList<Integer>();
        // Iterating the skip-list map tolerates concurrent puts without
        // ConcurrentModificationException.
        for (Map.Entry<Integer, RuntimeRuleBuild> buildEntry: rtRuleBuild.entrySet()){
            RuntimeRuleBuild value=buildEntry.getValue();
            //Remove if the underlying rules in cache have expired
			if (null != value && !value.isValid(EXPIRATION_DURATION)) {
                removed.add(buildEntry.getKey());
            }
        }
		if(logger.isDebugEnabled()){
			logger.debug("Removed cached Build IDs:" + removed);
		}
        return !removed.isEmpty();
    }

	/**
	 * Retrieves the run time rule from the secondary cache where the given slot ID and Build IDs are a match.
	 * @param slotId The slot ID of the rule to retrieve
	 * @param expectedBuildId The build ID associated with the slot ID
	 * @return The run time rule from the secondary cache where the given slot ID and Build IDs are a match.
	 */
	public RuntimeRule getRuleBySlotId(int slotId, int expectedBuildId) {
		RuntimeRule ret = null;
		final RuntimeRuleBuild rtBuild = getRuleBuild(expectedBuildId);
		if (rtBuild != null) {
			ret = rtBuild.getRtRuleBySlotId(slotId);
		}
		if(ret == null) {
			logger.error("Invalid SlotId:" + slotId + " for BuildId:" +expectedBuildId);
		}
		return ret;
	}
	
	/**
	 * Retrieves the rule build from the secondary cache associated with the given build ID
	 * @param expectedBuildId The expected build ID to retrieve all rules for
	 * @return The rule build from the secondary cache associated with the given build ID
	 */
	public RuntimeRuleBuild getRuleBuild(int expectedBuildId) {
		RuntimeRuleBuild rtBuild = getAndTouchRuntimeRuleBuild(expectedBuildId);
		if (rtBuild ==null) {
			// The entry is read back after loading. For a build with no rules it exists but is
			// empty, so getRuleBySlotId logs an error and returns null.
			initSlotRuleView(expectedBuildId);
			return rtBuild=rtRuleBuild.get(expectedBuildId);
		}
		return rtBuild;
	}
	
	/**
	 * Given a list of slot IDs to check, updates the rolling stats for those slot IDs
	 * @param slots The list of slot IDs to check
	 * @param rrfBuildNum The build ID associated with the slot IDs
	 * @param maxBuckets The maximum number of stats buckets to use (bucket in which the stats will be stored)
	 * @param bucketId The current bucket ID
	 * @param updatedRules The rules updated
	 * @param resetAccumValue How the stats value should be reset once the end of the bucket list is reached 
	 * @param stats The stats metrics to set
	 * @return Bucket IDs where the stats metrics were available 
	 */
	public Set<String> updateRollingStats(List<Integer> slots, 
            int rrfBuildNum, int maxBuckets, String bucketId, Set<RuntimeRule> updatedRules, int resetAccumValue, RuntimeRule.RuleMetricType... stats ) {
		Set<String> purgeBucketIds = new HashSet<String>();
		Set<String> removedBucketIds;
		// When null is passed, updated rules are collected into a local set the caller never sees.
		if (updatedRules==null){
			updatedRules = new HashSet<RuntimeRule>();
		}
		for (Integer slotId : slots) {
			RuntimeRule rtRule = getRuleBySlotId(slotId, rrfBuildNum);
			if (rtRule != null) {
				// Stats go onto the primary-cache instance for the rule's ID, not the slot-view
				// instance, so every build that refers to the same rule accumulates into one
				// object.
				rtRule = getActiveRtRule(rtRule.getId().longValue());
				if (rtRule != null) {
					removedBucketIds = rtRule.updateRollingRtStats(resetAccumValue, maxBuckets, bucketId, stats);
					// Removed bucket IDs from all slots are merged and deduplicated.
					purgeBucketIds.addAll(removedBucketIds);
					updatedRules.add(rtRule);
				}
			}
		}
		return purgeBucketIds;
	}
	
	/**
	 * This method will get multiIorgNode ID and combination of various attributes like country, issuer etc. then compare this
	 * rule with identified match against the all rules and once found matching rule it will update member variable with updated
	 * statics.
	 *
	 * @param slots The slot IDs to check
	 * @param smhMultiOrgNodeKey The multi-org node key to match
	 * @param txComponentTypes The transaction details to match
	 * @param expectedBuildId The build ID of the rules to check
	 * @param updatedRules The rules updated
	 * @param maxBuckets The maximum number of buckets to use
	 * @param bucketId The bucket ID of the stats to update
	 * @param resetAccumValue How the accumulated value should be reset once the end bucket is reached
	 * @param stats the metric types to update for the token
	 * @return The set of keys that need to be purged
	 * 
	 */
	public Set<String> updateRollingStats(List<Integer> slots, String smhMultiOrgNodeKey, Map<Long,Object> txComponentTypes,
			int expectedBuildId,Set<RuntimeRule> updatedRules , int maxBuckets,String bucketId, int resetAccumValue, RuntimeRule.RuleMetricType... stats) {
		// This is an immutable empty set returned when no build is found.
		Set<String> purgeBucketIds = Collections.emptySet();
		final RuntimeRuleBuild rtBuild = getRuleBuild(expectedBuildId);
		if (rtBuild != null) {
			purgeBucketIds = updateRollingStats(slots, rtBuild, smhMultiOrgNodeKey, txComponentTypes,updatedRules , maxBuckets, resetAccumValue,bucketId, stats);
		}
		return purgeBucketIds;
	}
	
	/**
	 * Updates the given rolling stats for the slot IDs in the given RT Rule Build that match the given multi-org node and transaction
	 * @param slots The slot IDs to check
	 * @param rtBuild The RT Rule Build associated with the slot IDs
	 * @param smhMultiOrgNodeKey The multi-org node key to match
	 * @param txComponentTypes The transaction details to match
	 * @param updatedRules The rules updated
	 * @param maxBuckets The maximum number of buckets to use
	 * @param resetAccumValue How the accumulated value should be reset once when end bucket(!) is reached
	 * @param bucketId The bucket ID of the stats to update (for all slots given that match the given details)
	 * @param stats The stats to update
	 * @return Bucket IDs where the stats metrics were available 
	 */
	private Set<String> updateRollingStats(List<Integer> slots, final RuntimeRuleBuild rtBuild,
			String smhMultiOrgNodeKey, Map<Long, Object> txComponentTypes, Set<RuntimeRule> updatedRules , int maxBuckets, int resetAccumValue,String bucketId, RuntimeRule.RuleMetricType... stats) {
		HashSet<String> purgeBucketIds = new HashSet<String>();
		Set<String> removedBucketIds;
		RuntimeRule rtRule;
		Collection<String> ret = null;
		if(smhMultiOrgNodeKey == null){
			// Without a multi-org node key nothing can match, so no stats are updated.
			return Collections.emptySet();
		}
		if(updatedRules==null){
			updatedRules = new HashSet<RuntimeRule>();
		}
		Iterator<RuntimeRule> iter = rtBuild.iterator();
		while (iter.hasNext()) {
			RuntimeRule entry = iter.next();
			rtRule = getActiveRtRule(entry.getId().longValue());
			// The multi-org match is by prefix: a rule keyed "01" applies to a transaction keyed
			// "0102".
			if (smhMultiOrgNodeKey.startsWith(rtRule.getMultiOrgNodeKey())) {
				ret = isMatch(rtRule.getRuleComponents(), txComponentTypes);
				// An empty difference means the rule matched both the multi-org node and all its
				// components.
				if (ret.isEmpty()) {
					removedBucketIds = rtRule.updateRollingRtStats(resetAccumValue, maxBuckets, bucketId, stats);
					purgeBucketIds.addAll(removedBucketIds);
					updatedRules.add(rtRule);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Rule (txn components) " + rtRule + "[ "
								+ getRuleComponents(rtRule.getRuleComponents()) + "] did not match:" + txComponentTypes
								+ " diff:" + ret);
					}
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Rule (multi-org) " + rtRule + "[" + rtRule.getMultiOrgNodeKey() + "] did not match "
							+ smhMultiOrgNodeKey);
				}
			}
		}
		return purgeBucketIds;

	}

	/**
	 * Converts the given list of transaction components types into a map of them
	 * @param ruleComponents The list of transaction components types
	 * @return The given list of transaction components types converted into a map of them
	 */
	private Map<?, ?> getRuleComponents(List<ComponentType> ruleComponents) {
		Map<?, ?> map;
		if(logger.isDebugEnabled()){
			logger.debug("rule components.size=" + ruleComponents.size());
		}
		// The multi-value map keeps every acronym per field ID. It is built only for the debug
		// message.
		map = new MultiValueMap();
		for (ComponentType comp : ruleComponents) {
			Long fieldId =  comp.getFieldId();
			((MultiMap)map).put(fieldId,  comp.getAcronym());
		}
		return map;
	}
	
	
	/**
	 * Compares the given transaction component types against the given rule component details to see if there is a match
	 * @param ruleComponents The rule component details
	 * @param txComponentTypes The transaction component types details (field ID -> acronym of component type)
	 * @return The non-matched component types
	 */
	private Collection<String> isMatch(List<ComponentType> ruleComponents, Map<Long,Object> txComponentTypes) {
		List<String> ret = new ArrayList<String>();
		Map<Long,String> matchedAcronyms = new HashMap<>();
		Set<Long> uniqueRuleFieldsIdKeys = new HashSet<>();
		Set<String> ruleActivityDetails = new HashSet<>();
		Set<String> txnActivityDetails = new HashSet<>();
		Object val;

		// Missing transaction fields make these lookups return null.
		txnActivityDetails.add((String)txComponentTypes.get(getTypeModel().getFieldTypeModel().get(SMHSegment.SMH_ACTIVITY_DETAIL1.name()).getId()));
		txnActivityDetails.add((String)txComponentTypes.get(getTypeModel().getFieldTypeModel().get(SMHSegment.SMH_ACTIVITY_DETAIL2.name()).getId()));
		txnActivityDetails.add((String)txComponentTypes.get(getTypeModel().getFieldTypeModel().get(SMHSegment.SMH_ACTIVITY_DETAIL3.name()).getId()));
		//Determine unique fields
		for(ComponentType comp : ruleComponents) {
			Long fieldId = comp.getFieldId();
			String acronymId = comp.getAcronym();
			// Activity-detail acronyms are set aside here and never take part in the per-field
			// comparison below.
			if (allActivityDetails.contains(acronymId)) {
				ruleActivityDetails.add(acronymId);
			} else {
				uniqueRuleFieldsIdKeys.add(fieldId);
				val = txComponentTypes.get(fieldId);
				// Matches are keyed by field ID, so several rule components on one field act as
				// alternatives. Any one equal to the transaction value satisfies that field, while
				// every distinct field must be satisfied.
				if (acronymId.equals(val)) matchedAcronyms.put(fieldId, acronymId);
			}
		}
		
		Collection<String> diffActivityUtils = CollectionUtils.subtract(ruleActivityDetails, txnActivityDetails);
		// Activity details count as a mismatch only when the rule has some the transaction lacks
		// and the transaction also has some the rule lacks. For example, rule {A,C} against
		// transaction {A} gives no difference, but rule {A,C} against transaction {A,B} reports C.
		// A transaction missing one of the three activity-detail fields adds null to its set,
		// which keeps containsAll false.
		if((ruleActivityDetails.isEmpty()) || (ruleActivityDetails.containsAll(txnActivityDetails))){
			diffActivityUtils = Collections.emptyList();
		}
		
		/* Get rule component ids who are not matching */
		Collection<Long> diffStandardComps = CollectionUtils.subtract(uniqueRuleFieldsIdKeys, matchedAcronyms.keySet());        
        if(!diffStandardComps.isEmpty()){
        	for (Long diffStandardCompId : diffStandardComps) {
        		Object obj = txComponentTypes.get(diffStandardCompId);
	            if(obj != null){
	            	ret.add(String.valueOf(obj));                   
	            } else {
	            	ret.add(String.valueOf(diffStandardCompId));
	            }
	        } 
        }
        
        if(!diffActivityUtils.isEmpty()){
        	ret.addAll(diffActivityUtils);
        }
        
		return ret;
	}
	
	/**
	 * Dumps the cache of RT Rules
	 */
	public void dumpRules() {
		// The guard avoids building the string of the whole cache when debug is off.
		if(logger.isDebugEnabled()){
			logger.debug("{}", rtRules.get());
		}
		
	}

}
