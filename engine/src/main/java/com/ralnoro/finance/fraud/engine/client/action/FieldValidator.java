/*
 * A predicate that checks every field of every segment of a transaction and fails when any field
 * is invalid. Each thread reuses one Validator, which counts invalid fields while it visits them.
 * When logging is enabled at logLevel, the Validator also builds one message: the identity fields
 * from fieldList, parsed into fields by start, then the invalid fields. evaluate0 trims and logs
 * that message.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.field.Field;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FieldValidator extends Predicate {

	static final Logger logger = LogManager.getLogger(FieldValidator.class);

	private boolean enabled = true;
	private String fieldList = "cmx_tran_id smh_acct_type smh_activity_type";
	Field[] fields;
	Level logLevel = Level.INFO;
	final ValidationContext validationContext = new ValidationContext();

	/**
	 * Count and buffer are per thread, so concurrent evaluations never mix their results.
	 */
	private final ThreadLocal<Validator> validator = new ThreadLocal<Validator>() {
		@Override
		protected Validator initialValue() {
			return new Validator();
		}
	};

	/**
	 * If printing the value throws, the field name is written as name=0x followed by its
	 * hex-decoded value.
	 */
	static void print(Transaction txn, StringBuilder sb, Field f) {
		try {
			f.print(txn, sb);
		} catch(RuntimeException e) {
			sb.append(f).append("=0x");
			f.decodeHex(txn, sb);
		}
	}

	@Override
	protected boolean evaluate0(Transaction txn) {
		if(enabled) {
			final Validator v = validator.get();
			// Both are reset because the same Validator is reused on each call on this thread.
			v.invalidFieldCount = 0;
			v.sb.setLength(0);
			txn.visitSegments(v);
			if(v.invalidFieldCount > 0) {
				// The buffer stays empty when logging is off at logLevel, so nothing is logged;
				// otherwise this drops the trailing ", ".
				if(v.sb.length() >= 2) {
					v.sb.setLength(v.sb.length() - 2);
					logger.log(logLevel, v.sb);
				}
				return false;
			}
		}
		return true;
	}

	public ValidationContext getValidationContext() {
		return validationContext;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public void setIdentityFields(String s) {
		fieldList = s;
	}

	public void setLogLevel(Level level) {
		logLevel = level;
	}

	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		fields = ctx.getMessageApiEncoding().api.parseFieldList(fieldList);
	}

	@Override
	public void print(ActionPrinter p) {
		super.print(p);
		p.printAttribute("enabled", enabled);
		p.printAttribute("logLevel", logLevel);
		p.indent(1);
		// Splits on commas or whitespace, so "a, b c" prints a, b and c on separate lines.
		for(String f: fieldList.trim().split("(\\s*,\\s*|\\s+)")) {
			p.newline();
			p.print(f);
		}
		p.indent(-1);
	}

	class Validator implements Segment.Visitor, Field.Visitor {

		int invalidFieldCount;
		StringBuilder sb = new StringBuilder();

		@Override
		public void visitField(Field field, Transaction txn) {
			if(!field.isValid(txn, validationContext)) {
				++invalidFieldCount;
				if(logger.isEnabled(logLevel)) {
					// The identity-field prefix is written only before the first invalid field of
					// a transaction.
					if(sb.length() == 0) {
						for(Field f: fields) {
							print(txn, sb, f);
							sb.append(", ");
						}
						if(sb.length() > 0) {
							sb.setLength(sb.length() - 2);
						}
						sb.append(" contains invalid field values: ");
					}
					// At INFO or a more severe level such as WARN, only the field name is
					// appended; at DEBUG or TRACE, its value is printed too.
					if(logLevel.isMoreSpecificThan(Level.INFO)) {
						sb.append(field);
					} else {
						print(txn, sb, field);
					}
					sb.append(", ");
				}
			}
		}

		@Override
		public void visitSegment(Segment segment, Transaction txn) {
			segment.visitFields(this, txn);
		}
	}
}
