package com.ralnoro.finance.fraud.engine.meta;

import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;

import java.util.Collection;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

/**
 * All the rule headers in an associated set.  This includes the rule and queues referenced by the rule definitions.
 * <p/>
 * Each {@link RuleInfo} is cloned when rebuilding because its queue is mutated.
 */
public class RuleBuild {
	private static final Logger	logger = Logger.getLogger(RuleBuild.class);

	public final long	build_id;

	private final RuleInfo[]	ruleBySlot;


	/**
	 * Rebinds a previous build's rules to new queue data: the slot array and each surviving rule
	 * are cloned, so the previous build is left untouched.
	 */
	public RuleBuild(final RuleBuild prev,final MetadataService.QueueData queueData) {
		build_id = prev.build_id;
		ruleBySlot = prev.ruleBySlot.clone();

		final int	slotCount = ruleBySlot.length;

		for (int i=0; i < slotCount; i++) {
			RuleInfo				r = ruleBySlot[i];
			if (r != null) {
				r = r.clone();
				r.queue = queueData.queues.get(r.queue_id);

				if (r.queue == null) {
					missingQueue(r,build_id);
				} else {
					ruleBySlot[i] = r;
				}
			}
		}
	}

	private static void missingQueue(final RuleInfo r,final long build_id) {
		logger.error("Ignoring rule_id "+r.rule_id+" at slot_id "+r.slot_id+" in build_id "+build_id+".  The rule uses non-existent queue "+r.queue_id+".");
	}

	/**
	 * Rules are mutated in place here. Each slot_id must be below slotLimit or this throws; a
	 * duplicate slot_id keeps the last rule but both are counted.
	 */
	public RuleBuild(final long buildId,final int slotLimit,final Collection<RuleInfo> foundRules,MetadataService.QueueData queueData) {
		build_id = buildId;

		int		ruleCnt = 0;

		ruleBySlot = new RuleInfo[slotLimit];

		for (RuleInfo rule : foundRules) {
			rule.queue = queueData.queues.get(rule.queue_id);

			if (rule.queue == null) {
				missingQueue(rule,buildId);
			} else {
				ruleCnt++;
				ruleBySlot[rule.slot_id] = rule;
			}
		}

		logger.info("["+buildId+"] defined with "+ruleCnt+" alertable rules");
	}

	/**
	 * Null for an empty slot or a rule dropped for a missing queue; a slot outside the array
	 * throws.
	 */
	@CheckForNull
	public RuleInfo getRuleBySlot(final int slot) {
		return ruleBySlot[slot];
	}

	@Override
	public String toString() {
		final StringBuilder	sb = new StringBuilder();
		sb.append(build_id);
		for (RuleInfo r : ruleBySlot) {
			if (r!=null) {
				sb.append("  \n");
				sb.append(r);
			}
		}
		return sb.toString();
	}
}
