/*
 * Checks every field that is not bit data in each segment a transaction carries, and logs one
 * error line per invalid field without rejecting the transaction. start must run before execute:
 * it reads the message API encoding from the start context and builds the per-segment field tables
 * that the visitor walks. The absolute double limits set on the action apply to the transaction
 * context only while a segment is being checked.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.TransactionContext;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.CharacterFieldCodec;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Validate extends Action {
	private static final Logger logger = Logger.getLogger(Validate.class);
	private final Visitor segmentVisitor = new Visitor();
	private MessageApiEncoding apie;

	/**
	 * These setters write straight into the visitor, so limits set after start still take effect
	 * on the next execute.
	 */
	public void setSmallestValidPositiveValue(double d) {
		segmentVisitor.minimumValidAbsoluteDoubleValue = d;
	}

	public void setLargestValidPositiveValue(double d) {
		segmentVisitor.maximumValidAbsoluteDoubleValue = d;
	}

	@Override
	public void start(StartContext ctx) {
		apie = ctx.getMessageApiEncoding();
		segmentVisitor.start(apie);
	}

	@Override
	public void execute(Transaction txn) {
		txn.visitSegments(segmentVisitor);
	}

	private static final class Visitor implements Segment.Visitor {
		/**
		 * Indexed by SegmentType ordinal. Each slot holds the segment's fields that are not bit
		 * data, or the shared empty array when every field is bit data.
		 */
		private final Field[][] fieldsBySegment = new Field[SegmentType.SEGMENT_TYPE_COUNT][];
		double minimumValidAbsoluteDoubleValue = TransactionContext.defaultMinimumValidAbsoluteDoubleValue;
		double maximumValidAbsoluteDoubleValue = TransactionContext.defaultMaximumValidAbsoluteDoubleValue;

		Visitor() {

		}

		void start(MessageApiEncoding apie) {
			// One list is reused for every segment type and cleared before each. toArray copies
			// its contents out, so clearing the list later does not change any stored table.
			ArrayList<Field> list = new ArrayList<>(1000);
			for (SegmentType type : SegmentType.values()) {
				if (type != SegmentType.YYY) {
					Segment seg = apie.api.getSegment(type);
					if (seg != null) {
						list.clear();
						for (Field field : seg.getFields()) {
							if (!field.format.forBitData) {
								list.add(field);
							}
						}
						fieldsBySegment[type.ordinal()] = list.isEmpty() ? Field.EMPTY_FIELD_ARRAY : list.toArray(new Field[list.size()]);
					}
				}
			}
		}

		@Override
		public void visitSegment(Segment segment, Transaction txn) {
			final SegmentType type = segment.type;
			final byte[] buf = txn.getSegment(type);
			final TransactionContext tctx = txn.context;
			// The context's own limits are saved here and restored in finally. This way the
			// action's limits apply only while isValid checks this segment and do not leak to
			// other code that uses the same context.
			final double minSav = tctx.minimumValidAbsoluteDoubleValue;
			final double maxSav = tctx.maximumValidAbsoluteDoubleValue;
			try {
				tctx.minimumValidAbsoluteDoubleValue = minimumValidAbsoluteDoubleValue;
				tctx.maximumValidAbsoluteDoubleValue = maximumValidAbsoluteDoubleValue;
				for (Field field : fieldsBySegment[type.ordinal()]) {
					if (!field.informat.isValid(field.offset, buf, txn.messageApiEncoding.encoding, tctx)) {
						StringBuilder sb = new StringBuilder();
						sb.append(field);
						sb.append(" (").append(field.informat);
						sb.append(") has invalid value ");
						// Character codecs log the decoded text in quotes, and other codecs log
						// the decoded double. Both are followed by the field's raw bytes in hex.
						if (field.informat instanceof CharacterFieldCodec) {
							sb.append("'");
							field.decodeWide(txn, sb);
							sb.append("'");
						} else {
							sb.append(field.informat.decodeDouble(field.offset, buf, txn.messageApiEncoding.encoding));
						}
						sb.append(" ");
						FieldCodec.decodeHex(sb, field.offset, buf, field.length);
						logger.error(sb);
					}
				}
			} finally {
				tctx.minimumValidAbsoluteDoubleValue = minSav;
				tctx.maximumValidAbsoluteDoubleValue = maxSav;
			}
		}
	}
}
