package com.ralnoro.finance.fraud.engine.meta;

import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleState;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.transaction.field.Field;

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
	 * One bit per slot (slot 0 is the high bit of byte 0), set for the rules whose execution is
	 * disabled, i.e. whose state is not Production. It is written into rrf_rule_data at
	 * {@link RuleFired.Type#EXECUTION_DSIABLED} for the scoring host.
	 */
	public final byte[]	executionDisabledBits;

	/** Times the action of each slot's rule fired, counted by UserVariableRuleStatsAction. */
	public final CountStatistic[]	actionFiredBySlot;

	/**
	 * Visits the rules of a transaction's rule build whose bit is set in one of the bitmaps of
	 * rrf_rule_data.
	 */
	public static abstract class RuleFired {
		/**
		 * The bitmaps in rrf_rule_data (at 43 in the RRF segment, four blocks of BITMAP_LENGTH:
		 * any rule fired, ARD, alert, execution disabled), one bit per slot, at these byte
		 * offsets of the segment.
		 */
		public enum Type {
			EXECUTION_DSIABLED(43 + 3 * BITMAP_LENGTH), USER_VARIABLE(43);

			public final int offset;

			Type(int offset) {
				this.offset = offset;
			}
		}

		protected abstract void ruleFired(ServerTransaction txn, RuleInfo rule);

		public void visitFiredRules(ServerTransaction txn, Type type) {
			final RuleBuild rb = txn.ose.metadataService.getView().getRuleBuild(txn);
			final Field f = txn.getApi().getField("rrf_rule_data");
			final byte[] seg = txn.getSegment(f.segmentType);
			if (rb == null || seg == null)
				return;
			final int slots = Math.min(rb.ruleBySlot.length, BITMAP_LENGTH * 8);
			for (int slot = 0; slot < slots; slot++) {
				final int b = type.offset + (slot >> 3);
				if (b < seg.length && (seg[b] & (0x80 >>> (slot & 7))) != 0) {
					final RuleInfo rule = rb.ruleBySlot[slot];
					if (rule != null)
						ruleFired(txn, rule);
				}
			}
		}
	}

	/** Bytes of one bitmap of rrf_rule_data. */
	static final int BITMAP_LENGTH = 375;

	private byte[] constructExecutionDisabledBits() {
		final byte[] rv = new byte[BITMAP_LENGTH];
		for (int slot = 0; slot < ruleBySlot.length && slot < BITMAP_LENGTH * 8; slot++) {
			final RuleInfo r = ruleBySlot[slot];
			if (r != null && r.rule_state != RuleState.Production)
				rv[slot >> 3] |= (byte) (0x80 >>> (slot & 7));
		}
		return rv;
	}

	private CountStatistic[] constructActionFiredBySlot() {
		final CountStatistic[] rv = new CountStatistic[ruleBySlot.length];
		for (int slot = 0; slot < rv.length; slot++)
			rv[slot] = new CountStatistic("Build " + build_id + " slot " + slot + " action fired");
		return rv;
	}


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
					ruleBySlot[i] = null;
				} else {
					ruleBySlot[i] = r;
					r.ruleBuild = this;
				}
			}
		}
		executionDisabledBits = constructExecutionDisabledBits();
		actionFiredBySlot = prev.actionFiredBySlot;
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
				rule.ruleBuild = this;
			}
		}
		executionDisabledBits = constructExecutionDisabledBits();
		actionFiredBySlot = constructActionFiredBySlot();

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
