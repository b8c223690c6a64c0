/*
 * Writes a number from 0 to 999 into the target field by hashing the bytes of another field's
 * trimmed text. start must run before assignValue because it looks up the source field by name.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

public class RandomDigit extends AssignableValue.Abstract {
	private static final ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

	private final String sourceFieldName;
	private Field sourceField;
	private final Encoding sourceFieldEncoding;

	public RandomDigit(String sourceField, Encoding encoding) {
		this.sourceFieldName = sourceField;
		this.sourceFieldEncoding = encoding;
	}

	@Override
	public void start(StartContext ctx)  {
		super.start(ctx);
		sourceField = ctx.getMessageApiEncoding().api.getField(sourceFieldName);
	}

	@Override
	public boolean assignValue(Transaction txn, Field field)  {
		// Returns false and leaves the field untouched when the target's segment is absent or the
		// source field is missing.
		if (txn.hasSegment(field.segmentType) && !sourceField.isMissing(txn)) {
			StringBuilder sb = stringBuilder.get();
			sourceField.decodeTrim(txn, sb);
			String s = sb.toString().trim();
			byte[] bytes = s.getBytes(sourceFieldEncoding.charset);
			int hash = 0;
			for (byte b : bytes)
				hash = (hash * 256 + (b & 0xFF)) % 1000003;
			// In that example, 24930 becomes 930.
			hash %= 1000;
			field.encodeLong(txn, hash);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void print(ActionPrinter p) {
		p.print(String.format("RandomDigit %-15s  %-6s ", sourceFieldName, sourceFieldEncoding));
	}
}
