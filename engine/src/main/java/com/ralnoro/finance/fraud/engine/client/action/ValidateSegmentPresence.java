/*
 * Reads a field's trimmed value and requires every segment type mapped to that value to be
 * present, throwing InvalidTransactionException if one is missing. A value that is not in the map
 * also throws, unless ignoreUnknownFieldValues is set.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.InvalidTransactionException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.utils.CharSequenceComparator;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class ValidateSegmentPresence extends FieldAction {
	private final String[] keys;
	private final SegmentType[][] values;
	private boolean ignoreUnknownFieldValues;

	@ConstructorProperties({"field" , "map"})
	public ValidateSegmentPresence(String field, Map<String, String> map) {
		super(field);
		// The TreeMap sorts the keys with the same comparator that binarySearch uses later. That
		// keeps keys and values in matching order, which the search depends on. Keys are interned
		// and segment lists are parsed once, at construction.
		TreeMap<String, SegmentType[]> x = new TreeMap<>(CharSequenceComparator.comparator);
		for (Map.Entry<String, String> e : map.entrySet()) {
			x.put(e.getKey().intern(), SegmentType.parseSegmentList(e.getValue()));
		}
		final int cnt = map.size();
		keys = new String[cnt];
		values = new SegmentType[cnt][];
		int i = 0;
		for (Map.Entry<String, SegmentType[]> e : x.entrySet()) {
			keys[i] = e.getKey();
			values[i++] = e.getValue();
		}
	}

	public void setIgnoreUnknownFieldValues(boolean ignore) {
		this.ignoreUnknownFieldValues = ignore;
	}

	@Override
	public void execute(Transaction txn) {
		// The context's StringBuilder first holds the trimmed value for the search. It is then
		// reset before print writes the value used in the error message.
		StringBuilder sb = txn.context.getStringBuilder();
		targetField.decodeTrim(txn, sb);
		// binarySearch returns a negative insertion point when no key matches, which sends control
		// to the unknown-value branch.
		int x = Arrays.binarySearch(keys, sb, CharSequenceComparator.comparator);
		if (x >= 0) {
			// The first missing segment in the list stops the check. Its name is passed as the
			// reason detail.
			for (SegmentType seg : values[x]) {
				if (!txn.hasSegment(seg)) {
					sb.setLength(0);
					targetField.print(txn, sb);
					throw new InvalidTransactionException(sb + " requires absent segment " + seg, SmhReasonCode.MISSING_SEGMENT, seg.name());
				}
			}
		} else if (!ignoreUnknownFieldValues) {
			sb.setLength(0);
			targetField.print(txn, sb);
			throw new InvalidTransactionException("Unexpected field value " + sb, SmhReasonCode.BAD_FIELD_VALUE, sb.toString());
		}
	}
}
