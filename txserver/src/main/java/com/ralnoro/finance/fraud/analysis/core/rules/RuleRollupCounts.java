/*
 * Turns each incoming indexed record into per-rule metric documents. The record is parsed into
 * reusable SMH, RRF and SRP segment buffers, and the SMH fields are keyed by field-type id into a
 * component map. Five rolling-stat updates on the runtime rule model then record which rules they
 * touched and return bucket ids to purge. For each touched rule a fresh document gets bucket
 * counts and sizes, plus accumulated values picked by the rule index model's accumulator type. The
 * batch goes to the downstream callback and the purge ids go to the rule index model. The buffers,
 * the component map and the updated-rule set are instance state reset per record, so calls must
 * not overlap.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule.RuleMetricType;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRuleModel;
import com.ralnoro.finserv.common.model.domain.transactions.RRFSegment;
import com.ralnoro.finserv.common.model.domain.transactions.SMHSegment;
import com.ralnoro.finserv.common.model.domain.transactions.SRPSegment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * To comply with how TAS handles its historical time series metrics,
 * this class will handle incoming data pushed to it via the
 * IndexableMap interfaces.
 * <p>
 * For each transaction for which metrics need to tabulated, incoming
 * data is converted to segments (RRF,SRP,SMH)
 * that are subsequently passed on to the runtime rules model instances.
 * <p>
 * Buckets reported for purging by the runtime rule model are registered
 * with the rule index model.
 * <p>
 * Note: This class reuses its segment and rule buffers between calls and is not thread safe.
 */
public class RuleRollupCounts extends
		AbstractResultCallback<IndexableMap> {
	private static final Logger trace = LogManager.getLogger(RuleRollupCounts.class);
	private final ResultCallback<IndexableMap> cb;
	private final TypeModel typeModel;
	private final RuntimeRuleModel runtimeRuleModel;
	/**
	 * Reused map from field-type id to SMH value, cleared and refilled by getTrxComponents for
	 * each record; the caller receives this same instance, so its contents are only valid until
	 * the next record is processed.
	 */
	private Map<Long, Object> txComponents = new HashMap<>();
	/**
	 * Segment buffers are reset and handed to valueOf on every record instead of allocating new
	 * segments.
	 */
	private final RRFSegment rrfSegment = new RRFSegment();
	private final SMHSegment smhSegment = new SMHSegment();
	private final SRPSegment srpSegment = new SRPSegment();
	/**
	 * Rules touched by the rolling-stat updates of the current record; cleared before
	 * updateAllStats and read afterwards, and being a set, a rule touched by several updates still
	 * yields a single output document.
	 */
	private final Set<RuntimeRule> updatedRules = new HashSet<>();
	private final RuleIndexModel ruleIndexModel;
	private final RuleMetricConfigAdapter cfg;
	/**
	 * Retention count passed unchanged to every updateRollingStats call.
	 */
	private final int maxBuckets;

	/**
	 * Accumulator flags are read once from the rule index model; each update*IndexStats method
	 * tests all three independently, so if more than one were true the later branch would
	 * overwrite the ACCUM values (sum over equate over time).
	 */
	private final boolean isTimeAccumOpType;
	private final boolean isEquateAccumOpType;
	private final boolean isSumAccumOpType;
	/**
	 * This class assembles time series style metrics.
	 * @param cfg configuration
	 * @param bcb call back
	 * @param tm type model for transactions
	 * @param rm rule index model
	 * @param factory index session factory
	 */
	public RuleRollupCounts(final RuleMetricConfigAdapter cfg, 
			final ResultCallback<IndexableMap> bcb, 
			final TypeModel tm, 
			RuleIndexModel rm, 
			IndexSessionFactory factory) {
		this.cb = bcb;
		this.typeModel = tm;
		this.runtimeRuleModel = this.typeModel.getRuntimeRuleModel();
		this.ruleIndexModel = rm;
		this.cfg = cfg;
		// Read once here, so the retention value stays fixed for the life of this instance.
		this.maxBuckets = cfg.getTimeSeriesRetentionMinToKeep();
		this.isTimeAccumOpType = this.ruleIndexModel.isTimeAccumOpType();
		this.isEquateAccumOpType = this.ruleIndexModel.isEquateAccumOpType();
		this.isSumAccumOpType = this.ruleIndexModel.isSumAccumOpType();
		if (trace.isDebugEnabled()) {
			trace.debug("Accumulator Operation Type:" + 
					this.ruleIndexModel.getAccumOpType());
		}
	}
	@Override
	public void callback(List<IndexableMap> dataList) {
		// Each element is processed on its own, so one input list can produce several downstream
		// batches, one per record with updated rules.
		for (IndexableMap data: dataList) {
			this.callback(data);
		}
	}
	/**
	 * Looks up the id of each of the nine SMH field names in the type model's field map and stores
	 * the segment's value under that id, giving the rule model a component view keyed by field id.
	 */
	private Map<Long, Object> getTrxComponents(SMHSegment data) {
		this.txComponents.clear();
		this.txComponents.put(typeModel.getFieldTypeModel().get(SMHSegment.SMH_TRAN_TYPE.name()).getId(), data.getSmhTranType());
		this.txComponents.put(typeModel.getFieldTypeModel().get(SMHSegment.SMH_CUST_TYPE.name()).getId(), data.getSmhCustType());
		this.txComponents.put(typeModel.getFieldTypeModel().get(SMHSegment.SMH_ACCT_TYPE.name()).getId(), data.getSmhAcctType());
		this.txComponents.put(typeModel.getFieldTypeModel().get(SMHSegment.SMH_AUTHENTICATE_MTD.name()).getId(), data.getSmhAuthenticateMtd());
		this.txComponents.put(typeModel.getFieldTypeModel().get(SMHSegment.SMH_CHANNEL_TYPE.name()).getId(), data.getSmhChannelType());
		this.txComponents.put(typeModel.getFieldTypeModel().get(SMHSegment.SMH_ACTIVITY_TYPE.name()).getId(), data.getSmhActivityType());
		this.txComponents.put(typeModel.getFieldTypeModel().get(SMHSegment.SMH_ACTIVITY_DETAIL1.name()).getId(), data.getSmhActivityDetail1());
		this.txComponents.put(typeModel.getFieldTypeModel().get(SMHSegment.SMH_ACTIVITY_DETAIL2.name()).getId(), data.getSmhActivityDetail2());
		this.txComponents.put(typeModel.getFieldTypeModel().get(SMHSegment.SMH_ACTIVITY_DETAIL3.name()).getId(), data.getSmhActivityDetail3());
		return this.txComponents;
	}
	@Override
	public void callback(IndexableMap data) {
		// A new list per record because it is handed to the downstream callback rather than
		// reused.
		List<IndexableMap> taskMap = new ArrayList<IndexableMap>();
		// Sorted set so purge ids returned by the five updates are merged without duplicates.
		TreeSet<String> purgeBucketIds = new TreeSet<String>();
			SMHSegment smhSeg = SMHSegment.valueOf(data, smhSegment.reset());
		RRFSegment rrfSeg = RRFSegment.valueOf(data, this.rrfSegment.reset());
		SRPSegment srpSeg = SRPSegment.valueOf(data, this.srpSegment.reset());
		String bucketId = data.index();
		Map<Long, Object> txComponentTypes = getTrxComponents(smhSeg);
		this.updatedRules.clear();
		// Computed once per record so all five rolling-stat updates see the same value: 1 when the
		// rule index model reports this bucket id as new, otherwise -1.
		int resetAccumValue = this.ruleIndexModel.isNew(bucketId)?1:-1;
		updateAllStats(purgeBucketIds, smhSeg, rrfSeg, srpSeg, bucketId, txComponentTypes, resetAccumValue);
		runtimeRuleModel.dumpRules();
		if (trace.isDebugEnabled()) {
			trace.debug("ResetAccumValues: " + resetAccumValue + 
					" bktId=" + bucketId + 
					" accumBktId=" + this.ruleIndexModel.getCurrentAccumulatorBucket());
			trace.debug("Rule Indices:" + this.ruleIndexModel.getRuleIndices().size() + " " +		
					this.ruleIndexModel.getRuleIndices());
			trace.trace("Updated Rules:" + this.updatedRules);
			trace.debug("Purge Buckets:" + purgeBucketIds);
		}
		// One document per updated rule, with the rule id as document id and the record's index as
		// target index, so later records in the same bucket produce documents with the same index
		// and id.
		for (RuntimeRule r : this.updatedRules) {
			ESIndexableMap esMap = new ESIndexableMap();
			// The four helpers write disjoint keys (ARD, alert, entity, exec-time), so their order
			// does not affect the document.
			updateArdIndexStats(bucketId, r, esMap);
			updateAlrtIndexStats(bucketId, r, esMap);
			updateEntityIndexStats(bucketId, r, esMap);
			updateRuleTimeExceedIndexStats(bucketId, r, esMap);
			esMap.put("DBTABLE", data.get("DBTABLE"));
			esMap.id(String.valueOf(r.getId()));
			//Mandatory basic elements for indexing
			esMap.type("_doc");
			esMap.index(data.index());
			esMap.put("RUL_BUILD_ID", r.getBuildId());
			taskMap.add(esMap);
			if (trace.isDebugEnabled()) {
				debugRules(esMap);
			}
		}
		// Purge ids are registered even when no rule was updated and nothing is sent downstream.
		this.ruleIndexModel.addPurgeIndices(purgeBucketIds);
		// Empty batches are not forwarded.
		if (!taskMap.isEmpty()) {
			this.cb.callback(taskMap);
		}
	}
	/**
	 * Logs the full document text only when its id appears in the configured debug rule list; an
	 * IOException in the loop is ignored, so debug output never interrupts record processing.
	 */
	private void debugRules(ESIndexableMap esMap) {
		try {
			for (String rid : this.cfg.getDebugRuleIdList()) {
				if (esMap.id().equals(rid)) {
					trace.debug(esMap.id() + ":" + esMap.toText());
				}
			}
		} catch (IOException e) {}
	}
	/**
	 * The bucket count always comes from the current bucket. For the accumulated count, the time
	 * type reads the stored ACCUMCNT metric for this bucket, equate copies the bucket count, and
	 * sum uses getSumBucketStats over the bucket-count metric, which takes no bucket id.
	 */
	private void updateRuleTimeExceedIndexStats(String bucketId, RuntimeRule r, ESIndexableMap esMap) {
		esMap.put(RuleMetricType.RUL_EXECTIME_EXCEED_BKTCNT.name(), 
				r.getStat(RuleMetricType.RUL_EXECTIME_EXCEED_BKTCNT, bucketId));
		if (this.isTimeAccumOpType) {
			esMap.put(RuleMetricType.RUL_EXECTIME_EXCEED_ACCUMCNT.name(), 
					r.getStat(RuleMetricType.RUL_EXECTIME_EXCEED_ACCUMCNT, bucketId));	
		}
		if (this.isEquateAccumOpType) {
			esMap.put(RuleMetricType.RUL_EXECTIME_EXCEED_ACCUMCNT.name(), 
					r.getStat(RuleMetricType.RUL_EXECTIME_EXCEED_BKTCNT, bucketId));			
		}
		if (this.isSumAccumOpType) {
			esMap.put(RuleMetricType.RUL_EXECTIME_EXCEED_ACCUMCNT.name(), 
					r.getSumBucketStats(RuleMetricType.RUL_EXECTIME_EXCEED_BKTCNT));
		}
	}
	
	/**
	 * Same three-way accumulator choice as the exec-time stats, applied to the fired-entity count
	 * and entity size pairs.
	 */
	private void updateEntityIndexStats(String bucketId, RuntimeRule r, ESIndexableMap esMap) {
		esMap.put(RuleMetricType.RUL_ALRT_FIRED_ENTITY_BKTCNT.name(), 
				r.getStat(RuleMetricType.RUL_ALRT_FIRED_ENTITY_BKTCNT, bucketId));
		esMap.put(RuleMetricType.RUL_ALRT_ENTITY_BKTSIZE.name(), 
				r.getStat(RuleMetricType.RUL_ALRT_ENTITY_BKTSIZE, bucketId));	
		if (this.isTimeAccumOpType) {
			esMap.put(RuleMetricType.RUL_ALRT_FIRED_ENTITY_ACCUMCNT.name(), 
					r.getStat(RuleMetricType.RUL_ALRT_FIRED_ENTITY_ACCUMCNT, bucketId));		
			esMap.put(RuleMetricType.RUL_ALRT_ENTITY_ACCUMSIZE.name(), 
					r.getStat(RuleMetricType.RUL_ALRT_ENTITY_ACCUMSIZE, bucketId));			
		}
		if (this.isEquateAccumOpType) {
			esMap.put(RuleMetricType.RUL_ALRT_FIRED_ENTITY_ACCUMCNT.name(), 
					r.getStat(RuleMetricType.RUL_ALRT_FIRED_ENTITY_BKTCNT, bucketId));	
			esMap.put(RuleMetricType.RUL_ALRT_ENTITY_ACCUMSIZE.name(), 
					r.getStat(RuleMetricType.RUL_ALRT_ENTITY_BKTSIZE, bucketId));			
		}
		if (this.isSumAccumOpType) {
			esMap.put(RuleMetricType.RUL_ALRT_FIRED_ENTITY_ACCUMCNT.name(), 
					r.getSumBucketStats(RuleMetricType.RUL_ALRT_FIRED_ENTITY_BKTCNT));		
			esMap.put(RuleMetricType.RUL_ALRT_ENTITY_ACCUMSIZE.name(), 
					r.getSumBucketStats(RuleMetricType.RUL_ALRT_ENTITY_BKTSIZE));			
		}
	}
	
	/**
	 * Same accumulator choice for the alert-fired transaction count and alert transaction size
	 * pairs.
	 */
	private void updateAlrtIndexStats(String bucketId, RuntimeRule r, ESIndexableMap esMap) {
		esMap.put(RuleMetricType.RUL_ALRT_FIRED_TXN_BKTCNT.name(), 
				r.getStat(RuleMetricType.RUL_ALRT_FIRED_TXN_BKTCNT, bucketId));
		esMap.put(RuleMetricType.RUL_ALRT_TXN_BKTSIZE.name(), 
				r.getStat(RuleMetricType.RUL_ALRT_TXN_BKTSIZE, bucketId));	
		if (this.isTimeAccumOpType) {
			esMap.put(RuleMetricType.RUL_ALRT_FIRED_TXN_ACCUMCNT.name(), 
					r.getStat(RuleMetricType.RUL_ALRT_FIRED_TXN_ACCUMCNT, bucketId));		
			esMap.put(RuleMetricType.RUL_ALRT_TXN_ACCUMSIZE.name(), 
					r.getStat(RuleMetricType.RUL_ALRT_TXN_ACCUMSIZE, bucketId));			
		}
		if (this.isEquateAccumOpType) {
			esMap.put(RuleMetricType.RUL_ALRT_FIRED_TXN_ACCUMCNT.name(), 
					r.getStat(RuleMetricType.RUL_ALRT_FIRED_TXN_BKTCNT, bucketId));	
			esMap.put(RuleMetricType.RUL_ALRT_TXN_ACCUMSIZE.name(), 
					r.getStat(RuleMetricType.RUL_ALRT_TXN_BKTSIZE, bucketId));			
		}
		if (this.isSumAccumOpType) {
			esMap.put(RuleMetricType.RUL_ALRT_FIRED_TXN_ACCUMCNT.name(), 
					r.getSumBucketStats(RuleMetricType.RUL_ALRT_FIRED_TXN_BKTCNT));		
			esMap.put(RuleMetricType.RUL_ALRT_TXN_ACCUMSIZE.name(), 
					r.getSumBucketStats(RuleMetricType.RUL_ALRT_TXN_BKTSIZE));			
		}
	}
	
	/**
	 * Same accumulator choice for the ARD-fired transaction count and ARD transaction size pairs.
	 */
	private void updateArdIndexStats(String bucketId, RuntimeRule r, ESIndexableMap esMap) {
		esMap.put(RuleMetricType.RUL_ARD_FIRED_TXN_BKTCNT.name(), 
				r.getStat(RuleMetricType.RUL_ARD_FIRED_TXN_BKTCNT, bucketId));
		esMap.put(RuleMetricType.RUL_ARD_TXN_BKTSIZE.name(), 
				r.getStat(RuleMetricType.RUL_ARD_TXN_BKTSIZE, bucketId));	
		if (this.isTimeAccumOpType) {
			esMap.put(RuleMetricType.RUL_ARD_FIRED_TXN_ACCUMCNT.name(), 
					r.getStat(RuleMetricType.RUL_ARD_FIRED_TXN_ACCUMCNT, bucketId));		
			esMap.put(RuleMetricType.RUL_ARD_TXN_ACCUMSIZE.name(), 
					r.getStat(RuleMetricType.RUL_ARD_TXN_ACCUMSIZE, bucketId));			
		}
		if (this.isEquateAccumOpType) {
			esMap.put(RuleMetricType.RUL_ARD_FIRED_TXN_ACCUMCNT.name(), 
					r.getStat(RuleMetricType.RUL_ARD_FIRED_TXN_BKTCNT, bucketId));	
			esMap.put(RuleMetricType.RUL_ARD_TXN_ACCUMSIZE.name(), 
					r.getStat(RuleMetricType.RUL_ARD_TXN_BKTSIZE, bucketId));			
		}
		if (this.isSumAccumOpType) {
			esMap.put(RuleMetricType.RUL_ARD_FIRED_TXN_ACCUMCNT.name(), 
					r.getSumBucketStats(RuleMetricType.RUL_ARD_FIRED_TXN_BKTCNT));		
			esMap.put(RuleMetricType.RUL_ARD_TXN_ACCUMSIZE.name(), 
					r.getSumBucketStats(RuleMetricType.RUL_ARD_TXN_BKTSIZE));			
		}
	}
	
	/**
	 * Runs five rolling-stat updates, each paired with an (accumulator, bucket) metric type. The
	 * first three pass slot data from the SRP or RRF segment with the RRF build number. The last
	 * two use an overload that also takes the rule-execution-disabled data, the multi-org node key
	 * and the component map, and they differ only in their metric pair. Every call adds touched
	 * rules to updatedRules and returns purge ids that are merged into the caller's set.
	 */
	private void updateAllStats(TreeSet<String> purgeBucketIds,
			SMHSegment smhSeg,
			RRFSegment rrfSeg,
			SRPSegment srpSeg,
			String bucketId,
			Map<Long, Object> txComponentTypes,
			int resetAccumValue) {
		purgeBucketIds.addAll(runtimeRuleModel
				.updateRollingStats(srpSeg.getRuleTimeCrossedFiredSlots(), 
						rrfSeg.getRrfBuildNum(), 
						this.maxBuckets,
						bucketId,
						this.updatedRules,
						resetAccumValue,
						RuleMetricType.RUL_EXECTIME_EXCEED_ACCUMCNT,
						RuleMetricType.RUL_EXECTIME_EXCEED_BKTCNT));
		purgeBucketIds.addAll(runtimeRuleModel
				.updateRollingStats(rrfSeg.getArdFiredSlots(), 
						rrfSeg.getRrfBuildNum(), 
						this.maxBuckets,
						bucketId,
						this.updatedRules,
						resetAccumValue,
						RuleMetricType.RUL_ARD_FIRED_TXN_ACCUMCNT,
						RuleMetricType.RUL_ARD_FIRED_TXN_BKTCNT));
		purgeBucketIds.addAll(runtimeRuleModel
				.updateRollingStats(rrfSeg.getAlertCreatedSlots(), 
						rrfSeg.getRrfBuildNum(), 
						this.maxBuckets,
						bucketId,
						this.updatedRules,
						resetAccumValue,
						RuleMetricType.RUL_ALRT_FIRED_TXN_ACCUMCNT,
						RuleMetricType.RUL_ALRT_FIRED_TXN_BKTCNT));
		// This overload takes updatedRules before maxBuckets, unlike the slot-based calls above,
		// so the argument order must be kept when editing.
		purgeBucketIds.addAll(runtimeRuleModel
				.updateRollingStats(rrfSeg.getRuleExecutionDisabled(), 
								smhSeg.getSmhMultiOrgNodeKey(),
								txComponentTypes, 
								rrfSeg.getRrfBuildNum(),
								this.updatedRules,
								this.maxBuckets,
								bucketId,
								resetAccumValue,
								RuleMetricType.RUL_ARD_TXN_ACCUMSIZE,
								RuleMetricType.RUL_ARD_TXN_BKTSIZE));
		purgeBucketIds.addAll(runtimeRuleModel
				.updateRollingStats(rrfSeg.getRuleExecutionDisabled(), 
						smhSeg.getSmhMultiOrgNodeKey(),
						txComponentTypes, 
						rrfSeg.getRrfBuildNum(),
						this.updatedRules,
						this.maxBuckets,
						bucketId,
						resetAccumValue,
						RuleMetricType.RUL_ALRT_TXN_ACCUMSIZE,
						RuleMetricType.RUL_ALRT_TXN_BKTSIZE));
	}
	/**
	 * Only forwards the flush; this class holds no pending output because each record's batch is
	 * sent immediately.
	 */
	@Override
	public void flush() {
		cb.flush();
	}	
}
