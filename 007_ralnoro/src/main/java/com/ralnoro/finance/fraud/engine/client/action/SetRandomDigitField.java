package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;

/** Sets a random digit field using hashing on a source field.
 */
public class SetRandomDigitField extends FieldAction {
	private static final ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

	private final String sourceFieldName;
	private Field sourceField;
	private final boolean isSASField;

	public SetRandomDigitField(String sourceField, String targetField, boolean isSASField){
		super(targetField);
		this.sourceFieldName = sourceField;
		this.isSASField = isSASField;
	}

	@Override public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		// The source field is looked up at start, so execute relies on start having run.
		this.sourceField = ctx.getMessageApiEncoding().api.getField(sourceFieldName);
	}

	@Override public void execute(Transaction txn) {
		if (!txn.hasSegment(targetField.segmentType))
			return; // don't have data to set, so set nothing
		StringBuilder sb = stringBuilder.get();
		sourceField.decodeTrim(txn, sb);
		String source = sb.toString().trim();
		if (source.length() == 0)
			return; // don't have data to set, so set nothing
		// SAS fields are hashed from their ASCII bytes.
		// Other fields are only set when missing, and are hashed from their EBCDIC bytes.
		Encoding enc = Encoding.ASCII;
		if (!isSASField){
			if (!targetField.isMissing(txn))
				return;  // field is populated, so don't overwrite
			enc = Encoding.EBCDIC;
		}
		// The charset decides which bytes are hashed, so the same text gives different digits for
		// SAS and other fields.
		byte[] bytes = source.getBytes(enc.charset);
		int hash = 0;
		for (byte b : bytes)
			hash = (hash*256 + (b&0xff)) % 1000003;
		// The result is 0..999. Example: ASCII "A" is 65, so the field gets 65.
		hash = hash % 1000;
		targetField.encodeLong(txn, hash);
	}
}
