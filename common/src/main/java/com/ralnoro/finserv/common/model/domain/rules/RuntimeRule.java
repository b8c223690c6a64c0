package com.ralnoro.finserv.common.model.domain.rules;

import com.ralnoro.finserv.common.model.domain.ComponentType;
import com.ralnoro.finserv.common.model.domain.MessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rule information needed at runtime for a tenant.
 * 
 *
 */
public class RuntimeRule extends MessageType {
	
	/**
	 * Kept fixed so serialized instances stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = -8665331999576699425L;
	
	/**
	 * Keyname of the rule build id in this hints.
	 */
	public static final String RUL_BUILD_ID = "RUL_BUILD_ID";
	
	/**
	 * Max id that can be used for any given rule build.
	 */
	public static final long MAX_ID = 99999999999999L;

	private int buildId;
    private int tenantId;
    private int  multiOrgId;
    private String multiOrgNodeKey;
    private int transactionTypeId;
    private List<ComponentType> ruleComponents;
    private int slotId;
    /**
     * Holds only accumulator metrics, keyed by enum name. The keys are created in the constructor,
     * and no key is added or removed afterwards.
     */
    private final Map<String, AtomicLong> rtAccumStats;
    /**
     * Maps bucket id to per-bucket counters, sorted by id as a string. Eviction removes the lowest
     * id, so ids must sort oldest first; for example, "9" sorts after "10".
     */
    private final ConcurrentSkipListMap<String, Bucket> rtBktdStats;
    /**
     * isDisabled is true for 1 as well as for values above 1; only isExecutionDisabled singles out
     * 1.
     */
    private int operationalState; // 0 = enabled, 1 = execution disabled, > 1 = fully disabled

    /**
     * Enum definition for rule runtime stats.
     */
    public enum RuleMetricType {
        /**
         * E.g. how many times this rule has been evaluated in the past moving
         * window of alerting transactions for entities.
         */
        RUL_ARD_FIRED_TXN_BKTCNT(false),        
        RUL_ARD_TXN_BKTSIZE(false),
        RUL_ARD_FIRED_TXN_ACCUMCNT(true),
        RUL_ARD_TXN_ACCUMSIZE(true),

        /**
         * E.g. how many times this rule has been evaluated in the past moving
         * window of alerting transactions
         */
        RUL_ALRT_FIRED_TXN_BKTCNT(false),   
        RUL_ALRT_TXN_BKTSIZE(false),
        RUL_ALRT_FIRED_TXN_ACCUMCNT(true),
        RUL_ALRT_TXN_ACCUMSIZE(true),

        /**
         * E.g. how many times this rule has been evaluated in the past moving
         * window of only entities which have had alerts generated.
         */
        RUL_ALRT_FIRED_ENTITY_BKTCNT(false),
        RUL_ALRT_ENTITY_BKTSIZE(false),
        RUL_ALRT_FIRED_ENTITY_ACCUMCNT(true),
        RUL_ALRT_ENTITY_ACCUMSIZE(true),

        /**
         * E.g. how many times the execution duration of the rule execution has exceed the max 
         * allowed accumulator count.
         */
        RUL_EXECTIME_EXCEED_BKTCNT(false),
        RUL_EXECTIME_EXCEED_ACCUMCNT(true);

        /**
         * Decides whether a metric lives in rtAccumStats (true) or in each bucket (false).
         */
        private boolean isAccumulator; 

        RuleMetricType(boolean isOverall) {
            isAccumulator = isOverall;
        }

        /**
         * Is the stat an accumulator counter or a discrete bucket counter.
         * 
         * @return true if an accumulator stat.
         */
        public boolean isAccumulator() {
            return isAccumulator;
        }

        /**
         * For those stats that represent "size" metrics (i.e. sums of values),
         * get the matching numerator that is used to track their dependent
         * counts.  This is then used to compute target average sizes within a
         * rolling bucket method.
         * 
         * @return the numerator used to track the number of times size accumulations
         *         are counted.
         */
        public RuleMetricType numerators() {
            // Maps each size metric, bucketed or accumulated, to the fired count of the same kind.
            // Count metrics and both exec-time metrics map to null.
            RuleMetricType ret = null;
            if (this == RUL_ARD_TXN_ACCUMSIZE) {
                ret = RUL_ARD_FIRED_TXN_ACCUMCNT;
            } else if (this == RUL_ALRT_TXN_ACCUMSIZE) {
                ret = RUL_ALRT_FIRED_TXN_ACCUMCNT;
            } else if (this == RUL_ALRT_ENTITY_ACCUMSIZE) {
                ret = RUL_ALRT_FIRED_ENTITY_ACCUMCNT;
            } else if (this == RUL_ARD_TXN_BKTSIZE) {
                ret = RUL_ARD_FIRED_TXN_BKTCNT;
            } else if (this == RUL_ALRT_TXN_BKTSIZE) {
                ret = RUL_ALRT_FIRED_TXN_BKTCNT;
            } else if (this == RUL_ALRT_ENTITY_BKTSIZE) {
                ret = RUL_ALRT_FIRED_ENTITY_BKTCNT;
            }           
            return ret;
        }

        /**
         * Static helper method to allocate and initialize a new bucket of stats.  These
         * are implemented as a map populated with all possible counters.
         * 
         * @return the initialized bucket of stats.
         */
        public final static Bucket newBucket() {
            // A bucket built here holds every non-accumulator metric at zero, so get on such a
            // name never returns null.
            Bucket ret = new Bucket();
            for (RuleMetricType ruleMetricType : RuleMetricType.values()) {
                if (!ruleMetricType.isAccumulator) {
                    ret.put(ruleMetricType.name(), new AtomicLong(0));
                }
            }
            return ret;
        }

        /**
         * Static helper method to fetch and auto-create a bucket of stats. 
         * 
         * @param buckets the map of buckets.
         * @param bucketId the id of the bucket to return.
         * @return the initialized bucket of stats.
         */
        public final static Bucket newBucket(Map<String, Bucket> buckets, String bucketId) {
            // Creates and stores a bucket only when the id is absent; an existing bucket is
            // returned as is.
            Bucket ret = buckets.get(bucketId);
            if (ret == null) {
                ret = newBucket();
                buckets.put(bucketId, ret);
            }
            return ret;
        }

    }
    
    public RuntimeRule() {
	super();
	rtAccumStats = initRtAccumStats();
	rtBktdStats = initRtBktdStats();
    }
    
    public RuntimeRule(Long id, String name) {
	super (id, name, null);
	rtAccumStats = initRtAccumStats();
	rtBktdStats = initRtBktdStats();
    }

    /**
     * Copy constructor to make a clone of the input RuntimeRule.
     * 
     * @param obj source RuntimeRule to clone
     */
    public RuntimeRule(RuntimeRule obj) {
    	// ruleComponents below is shared by reference with the source, while the accumulator
    	// counters are copied into new AtomicLongs.
    	super (obj);
        buildId=obj.buildId;
        tenantId=obj.tenantId;
        multiOrgId=obj.multiOrgId;
        multiOrgNodeKey=obj.multiOrgNodeKey;
        transactionTypeId=obj.transactionTypeId;
        ruleComponents = obj.ruleComponents;
        slotId=obj.slotId;
        operationalState = obj.operationalState;

        long val;
        rtAccumStats  = initRtAccumStats();
        // Both maps come from initRtAccumStats and have the same keys, so val2 is never null.
        for (Map.Entry<String, AtomicLong> entry : obj.rtAccumStats.entrySet()) {
            final AtomicLong val2 = rtAccumStats.get(entry.getKey());
            val = entry.getValue().get();
            val2.set(val);
        }

        rtBktdStats  = initRtBktdStats();
        for (Map.Entry<String, Bucket> entry : obj.rtBktdStats.entrySet()) {
            // Each source bucket is rebuilt into a fresh sorted map.
            rtBktdStats.put(entry.getKey(), new Bucket(entry.getValue()));
        }
    }

    private ConcurrentHashMap<String, AtomicLong> initRtAccumStats() {
        RuleMetricType[] values = RuleMetricType.values();

        final ConcurrentHashMap<String, AtomicLong> lrtAccumStats = new ConcurrentHashMap<>(values.length);
        for (int i = 0; i < values.length; i++) {
            if (values[i].isAccumulator()) {
                lrtAccumStats.put(values[i].name(), new AtomicLong());
            }
        }
        return lrtAccumStats;
    }


    private ConcurrentSkipListMap<String, Bucket> initRtBktdStats() {
        return new ConcurrentSkipListMap<>();
    }

    /**
     * @return the buildId
     */
    public int getBuildId() {
	return buildId;
    }

    /**
     * @param buildId the buildId to set
     */
    public void setBuildId(int buildId) {
	this.buildId = buildId;
    }

    /**
     * @return the tenantId
     */
    public int getTenantId() {
	return tenantId;
    }

    /**
     * @param tenantId the tenantId to set
     */
    public void setTenantId(int tenantId) {
	this.tenantId = tenantId;
    }

    /**
     * @return the multiOrgId
     */
    public int getMultiOrgId() {
	return multiOrgId;
    }

    /**
     * @param multiOrgId the multiOrgId to set
     */
    public void setMultiOrgId(int multiOrgId) {
	this.multiOrgId = multiOrgId;
    }

    /**
     * @return the multiOrgNodeKey
     */
    public String getMultiOrgNodeKey() {
	return multiOrgNodeKey;
    }

    /**
     * @param multiOrgNodeKey the multiOrgNodeKey to set
     */
    public void setMultiOrgNodeKey(String multiOrgNodeKey) {
	this.multiOrgNodeKey = multiOrgNodeKey;
    }

    /**
     * @return the transactionTypeId
     */
    public int getTransactionTypeId() {
	return transactionTypeId;
    }

    /**
     * @param transactionTypeId the transactionTypeId to set
     */
    public void setTransactionTypeId(int transactionTypeId) {
	this.transactionTypeId = transactionTypeId;
    }

    /**
     * @return the slotId
     */
    public int getSlotId() {
	return slotId;
    }

    /**
     * @param slotId the slotId to set
     */
    public void setSlotId(int slotId) {
	this.slotId = slotId;
    }

    /**
     * @return the operationalState
     */
    public int getOperationalState() {
		return operationalState;
    }
    

    /**
     * @param operationalState the operationalState to set
     */
    public void setOperationalState(int operationalState) {
		this.operationalState = operationalState;
    }
    
    /**
     * Gets whether the rule is disabled from any processing. Any rule whose
     * operational state is greater than zero is disabled from any processing.
     * 
     * @return true if the rule should be totally disabled, false otherwise.
     */
    public boolean isDisabled() {
    	// True for both the execution-disabled state (1) and the fully disabled states (>1).
    	return (operationalState > 0);
    }
    
    /**
     * Gets whether the rule is disabled from actual execution. This is the
     * case when the operational state is equal to 1.
     * 
     * @return true if the rule execution is disabled, false otherwise.
     */
    public boolean isExecutionDisabled() {
    	return (operationalState == 1);
    }

    /**
     * Walk all bktds in the rule runtime state and sum the provided stats into
     * a single metric value. This is normally used to walk a rolling window to 
     * calculate the sum for some stat.
     * 
     * @param type the stat to sum across all rolling windows.
     * @return the total stat value.
     */
    public long getSumBucketStats(RuleMetricType type) {
        // Accumulator metrics are never stored in buckets, so summing one of them gives 0.
        long ret = 0;
        for (Bucket bkt : rtBktdStats.values()) {
            AtomicLong val = bkt.get(type.name());
            if (val != null) {
                ret = ret + val.get();
            }
        }
        return ret;
    }

    /**
     * Get the stat value for the requested metric which could be either a bucket 
     * specific or accumulator metric.
     * 
     * @param type the stat to get.
     * @param bucketId the bucket specific id, used for non accumulator stats.
     * @return The value of the requested stat; -1 if not found.
     */
    public long getStat(RuleMetricType type, String bucketId) {

        AtomicLong ret = null;
        // Accumulators ignore bucketId. A missing bucket or metric gives -1, not 0.
        if (type.isAccumulator()) {
            ret = rtAccumStats.get(type.name());
        } else {
            Bucket bucket = rtBktdStats.get(bucketId);
            if (bucket != null) {
                ret = bucket.get(type.name());
            }
        }

        return (ret == null) ? -1 : ret.get();
    }

    /**
     * Update the stats for a rolling window against a rule. Accumulator stats
     * are incremented, or set to resetAccumValue if it is not negative;
     * discrete stats are incremented in the given bucket, creating it if
     * needed.
     * 
     * @param resetAccumValue the explicitly set value for accumulator stats, or
     *  a negative value to increment them.
     * @param maxBuckets the max number of buckets allowed in the rule.  If a 
     * 	new bucket is requested beyond this number, then an existing bucket will
     *  be dropped.
     * @param bucketId the bucket id to add the discrete stats to.
     * @param stats the stats to update discretely (this bucket) or cumulative.
     * @return the set of bucket ids that where dropped because of record push 
     *  eviction from the rolling window.
     */
    public Set<String> updateRollingRtStats(
    												int resetAccumValue, 
    												int maxBuckets, 
    						                        String bucketId, 
    						                        RuleMetricType ... stats) {
    	
        // Collects evicted ids in sorted order. Only a call that creates a new bucket can evict.
        TreeSet<String> purgeBuckets = new TreeSet<>();
        for (RuleMetricType stat : stats) {
            
            AtomicLong ret = null;
            // A metric counts as an accumulator when it is present in rtAccumStats.
            if ((ret = rtAccumStats.get(stat.name())) != null) { 
            	// this is an accumulator stat, so either increment or set
                if (resetAccumValue < 0) {
                    ret.incrementAndGet();
                } 
                else {
                    ret.set(resetAccumValue);
                    // Setting a size value also clears its fired count, but only when that count
                    // exceeds 1. Example: resetting RUL_ARD_TXN_ACCUMSIZE to 0 with
                    // RUL_ARD_FIRED_TXN_ACCUMCNT at 5 sets the count to 0; at 1 it stays 1.
                    RuleMetricType dependentStat = stat.numerators();
                    if (dependentStat != null) {
                        AtomicLong dependent = rtAccumStats.get(dependentStat.name());
                        if (dependent != null && dependent.get() > 1) {
                            dependent.set(0);
                        }
                    }
                }
            } else if (!stat.isAccumulator()) {
            	// this metric is a discrete counter, walk and update
                Bucket bkt = rtBktdStats.get(bucketId);
                if (bkt == null) {
                    // A missing bucket is created with this stat at 1. Creating it can evict other
                    // buckets, and their ids are returned to the caller.
                    final List<String> removedBuckets = addRollingBucketStat(bucketId, maxBuckets, 1, stat.name());
                    purgeBuckets.addAll(removedBuckets);
                } else {
                    AtomicLong val = bkt.get(stat.name());
                    if (val != null) {
                        val.incrementAndGet();
                    }
                }
            }
        }
        
        return purgeBuckets;
    }

    /**
     * Either adds or increments by value (normally 1) to the RT stats based on 
     * the required stat. This maintains a set of discrete counters that are 
     * rolled up to assist with rolling window calculations.  This variant 
     * uses integer values where a simple increment is insufficient (e.g. arrays).
     *
     * @param bucketId the entity bucket id to maintain stats for.
     * @param maxBuckets the max number of buckets allowed in the rule.  If a 
     * 	new bucket is requested beyond this number, then an existing bucket will
     *  be dropped.
     * @param delta the amount to add to the value.  Normally 1.
     * @param stat the series of stats to increment in this rolling update.
     * @return the entity bucket ids that have been dropped and should be removed
     * 	complete from the runtime state of all entities.
     */
    private List<String> addRollingBucketStat(String bucketId, int maxBuckets, Integer delta, String stat) {
        List<String> removedOldBucketIds = new ArrayList<>();
        if (delta == null) {
            return removedOldBucketIds;
        }

        Bucket newBucket = RuleMetricType.newBucket(rtBktdStats, bucketId);
        // stat must name a non-accumulator metric; accumulator names are absent from buckets, and
        // get would return null.
        newBucket.get(stat).addAndGet(delta);
        
        // drop the oldest buckets beyond the allowed maximum
        int extraBuckets = rtBktdStats.size() - maxBuckets;
        while (extraBuckets > 0) {
            Map.Entry<String, Bucket> removedOldEntry = rtBktdStats.pollFirstEntry();
            removedOldBucketIds.add(removedOldEntry.getKey());                
            extraBuckets--;                
        }
    
        return removedOldBucketIds;
    }
    
    /**
     * Either adds or increments by value (normally 1) to the RT stats based on 
     * the required stat. This maintains a set of discrete counters that are 
     * rolled up to assist with rolling window calculations.
     *
     * @param bucketId the entity bucket id to maintain stats for.
     * @param maxBuckets the max number of buckets allowed in the rule.  If a 
     * 	new bucket is requested beyond this number, then an existing bucket will
     *  be dropped.
     * @param value the amount to add to the value.  Normally 1.
     * @param stat the series of stats to increment in this rolling update.
     * @return the entity bucket ids that have been dropped and should be removed
     * 	complete from the runtime state of all entities.
     */
    public List<String> addRollingBucketStat(String bucketId, int maxBuckets, Object value, String stat) {

        if (value == null) {
            return Collections.emptyList();
        }
        
        // The value's string form must parse as an int: 5L works, while "1.0" or 3000000000L throw
        // NumberFormatException.
        int delta = Integer.parseInt(String.valueOf(value));

        // delta boxes to Integer, which is more specific than Object, so this calls the private
        // overload rather than itself.
        return addRollingBucketStat(bucketId, maxBuckets, delta, stat);
    }
    
    /**
     * Adds the given value to an accumulator stat, if the stat is an
     * accumulator.
     *
     * @param value the amount to add to the value.  Normally 1.
     * @param stat the name of the accumulator stat to update.
     */
    public void addAndGetAccumStat(Object value, String stat) {

        if (value == null) {
            return;
        }
        
        // Uses the same int parsing as addRollingBucketStat. Names that are unknown or not
        // accumulators are ignored.
        int delta = Integer.parseInt(String.valueOf(value));

        AtomicLong ret = null;
        if ((ret = rtAccumStats.get(stat)) != null) { 
            ret.addAndGet(delta);
        }

    }

    /**
     * Get the set of component properties that tell how to find and link a
     * executable rdl associated with each of the component types.
     * 
     * @return the componentPropsList
     */
    public List<ComponentType> getRuleComponents() {
	return ruleComponents;
    }

    /**
     * Set the properties on the component associated with how to locate a
     * executable rdl associated with the component types.
     * 
     * @param ruleComponents the component props to set.
     */
    public void setRuleComponents(List<ComponentType> ruleComponents) {
	this.ruleComponents = ruleComponents;
    }

	public Integer getIdAsInteger() {
		// Narrows the long id to int, so ids beyond the int range wrap; a null id throws.
		return getId().intValue();
	}

	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    // Uses the same folding as Long.hashCode and needs a non-null id. It stays consistent with
	    // equals, which compares only the id.
	    result = prime * result + (int) (getId() ^ (getId() >>> 32));
	    return result;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
		return true;
	    if (obj == null)
		return false;
	    // Requires an exact class match, so a subclass instance never equals a RuntimeRule.
	    if (getClass() != obj.getClass())
		return false;
	    RuntimeRule other = (RuntimeRule) obj;
	    if (!Objects.equals(getId(), other.getId()))
		return false;
	    return true;
	}

	@Override
	public String toString() {
	    return super.toString() + "[buildId=" + buildId +
		    ",tenantId=" + tenantId +
		    ",multiOrgId=" + multiOrgId +
		    ",slotId=" + slotId + 
		    rtAccumStats + " " + rtBktdStats +
		    "]";
	}
	
}
