/*
 * Keeps the set of concrete rule index names and decides when a new accumulator bucket begins.
 * init() reads the existing indices and the stored rule sources from the index named in the
 * config, and loadAll() then replays those sources onto active runtime rules and drops them. The
 * accumulation mode is fixed at construction from the retention and interval periods. isNew uses
 * it either to track every index name (SUM, EQUATE) or to move a time-bucket name forward (TIME).
 * Purge requests queue up concurrently and purgeIndices() drains them, also removing them from the
 * tracked set.
 */
package com.ralnoro.finance.fraud.analysis.core.rules;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.ralnoro.finance.fraud.analysis.components.PurgeableIndex;
import com.ralnoro.finance.fraud.analysis.data.model.RowBounds;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESIndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.SimpleIndexSession;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRuleModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

public class RuleIndexModel implements PurgeableIndex<String> {
	final private static Logger trace = LogManager.getLogger(RuleIndexModel.class);
	/**
	 * Picked once by inferAccumOpType and never changed afterwards.
	 */
	enum AccumulatorOperationType {
		EQUATE,
		SUM,
		TIME;
	}
	final private RuleMetricConfigAdapter cfg;
	/**
	 * Sorted, so last() is the lexically greatest name. The date suffix runs from year down to
	 * second, so that is the newest index.
	 */
	final private TreeSet<String> ruleIndices;
	final private IndexSessionFactory factory;
	/**
	 * Filled by init() and emptied by loadAll().
	 */
	private Multimap<String,Map<String,Object>> sourcesByType;
	/**
	 * Name of the newest time bucket. It stays null until init() finds indices or isNew() sets it.
	 */
	private String currentAccumulatorBucket;
	/**
	 * An empty RowBounds, used here only for its date-flooring helper.
	 */
	final private RowBounds rbs;
	final private AccumulatorOperationType accumOpType;
	/**
	 * Concurrent queue, so purge requests can be added from other threads while purgeIndices()
	 * drains it.
	 */
	final private ConcurrentLinkedQueue<String> purgeIndices;

	@Inject
	public RuleIndexModel(RuleMetricConfigAdapter cfg,IndexSessionFactory factory) {
		this.cfg=cfg;
		this.factory=factory;
		this.ruleIndices=new TreeSet<String>();
		rbs=new RowBounds();
		sourcesByType=LinkedListMultimap.create();
		accumOpType=inferAccumOpType();
		purgeIndices=new ConcurrentLinkedQueue<String>();
	}
	/**
	 * Load the index model (collect index names)
	 * @return isNodeAvailable
	 */
	@SuppressWarnings("unchecked")
	public boolean init() {
		// load all existing rulIdx + collect all statistics
		boolean isNodeAvailable=true;
		String idxName=this.cfg.getIndexName();
		// Returns false only when no node is available; any other failure is logged and still
		// returns true.
		try (SimpleIndexSession<ESIndexableMap, Serializable> sess=factory.openSimpleReadSession(null, idxName, ESIndexableMap.class)) {
			@SuppressWarnings("rawtypes")
            IndexResource ir=sess.getReadOnlyIndexResource(null,idxName,ESIndexableMap.class);
			ESReadableIndexResource<ESIndexableMap,Serializable> xir=(ESReadableIndexResource<ESIndexableMap,Serializable>) ir.open();
			SortedSet<String> indices=xir.getIndices();
			if (indices!=null && !indices.isEmpty()) {
				this.ruleIndices.addAll(indices);
				// The current bucket is derived from the newest concrete index by flooring its
				// timestamp.
				this.currentAccumulatorBucket=getRuleIndexName(this.ruleIndices.last());
			}
			this.sourcesByType=xir.getSourcesByType(idxName);
		} catch (NoNodeAvailableException e) {
			isNodeAvailable=false;
			trace.warn(e.getLocalizedMessage());
		} catch (Exception e) {
			trace.error(e.getLocalizedMessage(),e);
		}
		return isNodeAvailable;
	}
	public void addPurgeIndices(Collection<String> indices) {
		this.purgeIndices.addAll(indices);
	}
	@Override
	public Collection<String> purgeIndices() {
		if (this.purgeIndices.isEmpty()) {
			return Collections.emptyList();
		}
		// Drains a snapshot of the queue. Names added after the snapshot stay queued for the next
		// call.
		List<String> values=Arrays.asList(this.purgeIndices.toArray(new String[0]));
		this.purgeIndices.removeAll(values);
		// Purged names also stop counting as known indices, so isNew will treat them as new again.
		this.ruleIndices.removeAll(values);
		return values;
	}
	public String getCurrentAccumulatorBucket() {
		return currentAccumulatorBucket;
	}
	private String getRuleIndexName(String concreteIndex) {
		// Strips the "<indexName>-" prefix. With index name "rules", parsing starts at offset 6.
		String dtStr=concreteIndex.substring((cfg.getIndexName()+"-").length());
		DateTime dt=DateTime.parse(dtStr, DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss"));
		return getRuleIndexName(dt);
	}
	private String getRuleIndexName(DateTime dt) {
		StringBuilder ret=new StringBuilder();
		ret.append(this.cfg.getIndexName());
		ret.append("-");
		// Floors the time to the retention period, so every time inside one period maps to the
		// same bucket name.
		ret.append(this.rbs.getDateTimeFloor(dt, this.cfg.getTimeSeriesRetentionISOPeriodAsPeriod()).toString(DateTimeFormat.forPattern("YYYY.MM.dd.HHmmss")));
		return ret.toString();
	}
	TreeSet<String> getRuleIndices() {
		return ruleIndices;
	}
	public boolean addIndexName(String concreteIndexName) {
		return ruleIndices.add(concreteIndexName);
	}
    public boolean isEquateAccumOpType() {
		return this.accumOpType==AccumulatorOperationType.EQUATE;
	}
    public boolean isSumAccumOpType() {
		return this.accumOpType==AccumulatorOperationType.SUM;
	}
    public boolean isTimeAccumOpType() {
		return this.accumOpType==AccumulatorOperationType.TIME;
	}
    public AccumulatorOperationType getAccumOpType() {
		return this.accumOpType;
	}
	// determine accumulator types for scoring...based on timeSeriesInterval
	private AccumulatorOperationType inferAccumOpType() {
		// NULL retention ==> SUM
		if (this.cfg.getTimeSeriesRetentionISOPeriodAsPeriod()!=null) {
			// zero retention ==> SUM
			if (this.cfg.getTimeSeriesRetentionISOPeriodAsPeriod().equals(Period.ZERO)) return AccumulatorOperationType.SUM;
			// interval==retention ==> EQUATE
			if (this.cfg.getTimeSeriesISOPeriod().equalsIgnoreCase(this.cfg.getTimeSeriesRetentionISOPeriod())) return AccumulatorOperationType.EQUATE;
			// TIME is chosen when retention is set and non-zero and its string differs from the
			// interval, ignoring case. PT1H against P1D gives TIME, and P1D against P1D gives
			// EQUATE. Because the check compares strings, PT60M against PT1H also gives TIME.
			return AccumulatorOperationType.TIME;
		} else
			return AccumulatorOperationType.SUM;
	}
	/**
	 * return true if concrete index name is new to the set...
	 * @param concreteIndexName
	 * @return
	 */
	public boolean isNew(String concreteIndexName) {
		// For SUM and EQUATE, a name is new only on its first add. For TIME, it is new only when
		// its bucket sorts after the current one; an older or equal bucket returns false and
		// leaves the current bucket unchanged.
		boolean isNew=false;
		if (this.accumOpType==AccumulatorOperationType.EQUATE || this.accumOpType==AccumulatorOperationType.SUM) {
			// track all rule indices with equate/sum
			isNew=addIndexName(concreteIndexName);
		} else {
	        String ruleIdxName=null;
	        // Chooses whether the bucket follows the current clock or the timestamp encoded in the
	        // index name.
	        if (this.cfg.isAccumulatorsByCurrentTimestamp()) {
	            // OPTION 1 [system time]: bucket by the current time
	        	ruleIdxName=getRuleIndexName(DateTime.now());
	        } else {
	        	// OPTION 2 [forensic]: bucket by the time of the concrete index
	        	ruleIdxName=getRuleIndexName(concreteIndexName);
	        }
	        // advance to a newer bucket
	        if (this.currentAccumulatorBucket==null ||
	        	(ruleIdxName!=null && ruleIdxName.compareTo(this.currentAccumulatorBucket)>0)) {
	        	this.currentAccumulatorBucket=ruleIdxName;
	            isNew=true;
	        }
	        
		}
		return isNew;
	}
	public void loadAll(RuntimeRuleModel model) {
		// Each stored source needs a RUL_BUILD_ID; _id has to parse as a long and _index names the
		// index that the source came from.
		for (String sid:this.sourcesByType.keySet()) {
			Collection<Map<String, Object>> sourceDataList=this.sourcesByType.get(sid);
			for (Map<String, Object> sourceData:sourceDataList) {
				Object rbId=sourceData.get("RUL_BUILD_ID");
				if (rbId==null) {
					trace.warn("RUL_BUILD_ID is null for: "+ sid);
					continue;
				}
				Integer buildId=Integer.valueOf(String.valueOf(sourceData.get("RUL_BUILD_ID")));
				Long rid=Long.valueOf(String.valueOf(sourceData.get("_id")));
				String idxName=String.valueOf(sourceData.get("_index"));
				// Sources whose rule id and build id match no active rule are ignored.
				RuntimeRule activeRtRule=model.getActiveRtRule(rid,buildId);
				if (activeRtRule!=null) {
					// add/lookup Stat(type,ruleName,ruleValue)
					updateRuleWithSourceData(sourceData,idxName,activeRtRule);
				}
			}
		}
		// clear (reuse pattern...)
		this.sourcesByType.clear();
	}
	/**
	 * Non-accumulator metrics are added as rolling-bucket stats for every index. Accumulator
	 * metrics are added only from the newest tracked index (case-insensitive match), so older
	 * indices do not add to the running totals.
	 */
	private void updateRuleWithSourceData(Map<String, Object> sourceData,String idxName,RuntimeRule activeRtRule) {
		RuntimeRule.RuleMetricType values[]=RuntimeRule.RuleMetricType.values();
		for (int i=0;i<values.length;i++) {
			RuntimeRule.RuleMetricType type=values[i];
			Object value=sourceData.get(type.name());
			if (!type.isAccumulator()) {
				activeRtRule.addRollingBucketStat(idxName,this.cfg.getTimeSeriesRetentionMinToKeep(),value,type.name());
			} else if (idxName.equalsIgnoreCase(this.ruleIndices.last())) {
				activeRtRule.addAndGetAccumStat(value,type.name());
			}
		}
	}
}
