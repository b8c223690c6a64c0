/*
 * Derives a number from 0 to 999 from the trimmed text of a source field and stores it in the
 * target field. Transactions without the target's segment, or with a blank source, are skipped.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

public class SetRandomDigitField extends FieldAction {
	
	private final String sourceFieldName;
	private Field sourceField;
	private final boolean isSASField;
	
	public SetRandomDigitField(String sourceField, String targetField, boolean isSASField) {
		super(targetField);
		this.sourceFieldName = sourceField;
		this.isSASField = isSASField;
	}
	
	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		this.sourceField = ctx.getMessageApiEncoding().api.getField(sourceFieldName);
	}

	@Override
	public void execute(Transaction txn) {
		
		if (!txn.hasSegment(targetField.segmentType)) {
			return;
		}
		
		// check source field for something containing non-whitespace chars
		StringBuilder sb = txn.context.getStringBuilder();
		sourceField.decodeTrim(txn, sb);
		String source = sb.toString().trim();
		if (source.length()==0) {
			return;
		}
		
		// For non-SAS fields, keep an existing value; otherwise hash the EBCDIC bytes.
		Encoding enc=Encoding.ASCII;
		if (isSASField) {
			
		}
		else if (!targetField.isMissing(txn)) {
			return;
		}
		else {
			enc = Encoding.EBCDIC;
		}
		
		byte[] bytes = source.getBytes(enc.charset);
		int hash = 0;
		for (byte b: bytes) {
			// Reads the bytes as one base-256 number reduced mod 1000003 at each step, which keeps
			// hash below 2^31. For example, ASCII "AB" gives 65*256+66 = 16706, then 16706 % 1000
			// = 706.
			hash = (hash * 256 + (b & 255)) % 1000003;
		}
		
		hash = hash % 1000;
		targetField.setLong(txn, hash);
	}
}
