/*
 * Evaluates a transaction by delegating to one Matcher picked by the constructor. The tests are: a
 * field is present, a field equals a string, a byte range is not blank, or a key matches a regex,
 * a sorted array or a KeySet. start must run before evaluation, because every matcher resolves its
 * field or key against the message API from StartContext. Field matchers read the field directly.
 * Key matchers first write the key's text into the transaction context's StringBuilder and then
 * test that text.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.utils.CharSequenceComparator;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.regex.Pattern;

public class FieldPredicate extends Predicate {
	
	static abstract class Matcher {
		public abstract void start(StartContext ctx) throws Exception;
		public abstract boolean matches(Transaction txn);
	}
	
	public static abstract class FieldMatcher extends Matcher {
		protected final String fieldName;
		protected Field field;
		FieldMatcher(String fieldName) {
			this.fieldName = fieldName;
		}
		@Override
		public void start(StartContext ctx) throws Exception {
			// field stays null until start resolves the name, so matches must not run earlier.
			field = ctx.getMessageApiEncoding().api.getField(fieldName);
		}
	}
	
	protected final Matcher matcher;
	
	protected FieldPredicate(Matcher matcher) {
		this.matcher = matcher;
	}
	
	@ConstructorProperties({"field"})
	public FieldPredicate(String field) {
		this(new HasValue(field));
	}
	
	@ConstructorProperties({"field", "value"})
	public FieldPredicate(String field, String value) {
		this(new Value(field, value));
	}
	
	@ConstructorProperties({"field", "offset", "length"})
	public FieldPredicate(String field, int offset, int length) {
		this(new RangeHasValue(field, offset, length));
	}
	
	@ConstructorProperties({"key", "regex", "flags", "delimiter"})
	public FieldPredicate(String key, String regex, int flags, char delimiter) {
		this(new Regex(key, Pattern.compile(regex, flags), delimiter));
	}
	
	@ConstructorProperties({"key", "regex", "flags"})
	public FieldPredicate(String key, String regex, int flags) {
		// Delegates with the default NUL multipart delimiter.
		this(key, regex, flags, KeySet.DEFAULT_MULTIPART_KEY_DELIMITER);
	}
	
	@ConstructorProperties({"key", "values", "delimiter"})
	public FieldPredicate(String key, String values[], char delimiter) {
		this(new Array(key, values, delimiter));
	}
	
	@ConstructorProperties({"key", "values"})
	public FieldPredicate(String key, String values[]) {
		this(key, values, KeySet.DEFAULT_MULTIPART_KEY_DELIMITER);
	}
	
	@ConstructorProperties({"key", "keySet"})
	public FieldPredicate(KeySet.Key key, KeySet keySet) {
		this(new KeySetMatcher(key, keySet));
	}
	
	@Override
	public void start(StartContext ctx) throws Exception {
		super.start(ctx);
		
		matcher.start(ctx);
	}

	@Override
	final protected boolean evaluate0(Transaction txn) {
		return matcher.matches(txn);
	}
	
	private static final class RangeHasValue extends FieldMatcher {

		private final int offset;
		private final int length;
		private byte unsetValue;
		
		public RangeHasValue(String fieldName, int offset, int length) {
			super(fieldName);
			this.offset = offset;
			this.length = length;
		}

		@Override
		public void start(StartContext ctx) throws Exception {
			super.start(ctx);
			// An untouched text field holds the encoding's space byte; bit data and non-text
			// fields use zero.
			unsetValue = field.informat.isText && !field.informat.forBitData ? ctx.getMessageApiEncoding().encoding.space : 0;
		}

		@Override
		public boolean matches(Transaction txn) {
			byte buf[] = txn.getSegment(field.segmentType);
			// A transaction without the field's segment counts as no value.
			if (buf == null) return false;
			int unset = unsetValue;
			// The offset is relative to the field's start: field.offset 10, offset 2 and length 3
			// check bytes 12, 13 and 14, and any non-blank byte gives true.
			int i = field.offset + offset;
			int e = i + length;
			for (; i < e; i++) {
				if (buf[i] != unset) return true;
			}
			return false;
		}
	}
	
	private static final class HasValue extends FieldMatcher {

		HasValue(String fieldName) {
			super(fieldName);
		}

		@Override
		public boolean matches(Transaction txn) {
			return !field.isMissing(txn);
		}
		
	}
	
	private static final class Value extends FieldMatcher {

		private final String value;
		
		Value(String fieldName, String value) {
			super(fieldName);
			this.value = value;
		}

		@Override
		public boolean matches(Transaction txn) {
			// The context's builder is reused, so only its current contents matter.
			StringBuilder sb = txn.context.getStringBuilder();
			field.decodeWide(txn, sb);
			String v = value;
			int len = v.length();
			// Checking the lengths first lets the loop compare chars at equal indexes only.
			if (sb.length() != len) return false;
			for (int i = 0; i < len; i++) {
				char c1 = v.charAt(i);
				char c2 = sb.charAt(i);
				if (c1 != c2) return false;
			}
			return true;
		}

	}
	
	private static final class Regex extends KeyMatcher {
		
		private final Pattern pattern;
		
		Regex(String key, Pattern pattern, char multipartKeyDelimiter) {
			super(key, multipartKeyDelimiter);
			this.pattern = pattern;
		}
		
		public boolean matches(StringBuilder sb) {
			return pattern.matcher(sb).matches();
		}
	}
	
	private static final class Array extends KeyMatcher {
		
		private final String values[];
		
		Array(String fieldList, String[] values, char multipartKeyDelimiter) {
			super(fieldList, multipartKeyDelimiter);
			// Cloning keeps the caller's array in its order; binarySearch needs values sorted by
			// the same comparator it searches with.
			this.values = values = values.clone();
			Arrays.sort(values, CharSequenceComparator.comparator);
		}

		public boolean matches(StringBuilder sb) {
			return Arrays.binarySearch(values, sb, CharSequenceComparator.comparator) >= 0;
		}
		
	}
	
	private final static class KeySetMatcher extends KeyMatcher {
		private final KeySet keySet;
		
		public KeySetMatcher(KeySet.Key key, KeySet set) {
			// With a ready key, KeyMatcher.start skips parsing and only starts the key.
			super(key);
			this.keySet = set;
		}
		@Override
		public void start(StartContext ctx) throws Exception {
			super.start(ctx);
			keySet.start(ctx);
		}
		@Override
		protected boolean matches(StringBuilder sb) {
			return keySet.contains(sb);
		}
	}
	
	private abstract static class KeyMatcher extends Matcher {
		
		protected final String multipartKey;
		private final char delimiter;
		protected KeySet.Key key;

		KeyMatcher(String key, char delimiter) {
			this.multipartKey = key;
			this.delimiter = delimiter;
		}
		
		KeyMatcher(KeySet.Key key) {
			this.multipartKey = key.toString();
			this.delimiter = KeySet.DEFAULT_MULTIPART_KEY_DELIMITER;
			this.key = key;
		}

		private KeySet.Key parseKey(String key, char delimiter, MessageAPI api) {
			key = key.trim();
			// Splits on a comma with optional surrounding whitespace, or on whitespace runs:
			// "'US', country" gives 'US' and country.
			String x[] = key.split("(\\s*,\\s*|\\s+)");
			if (x.length == 1) {
				DelimitedCompoundValue.ComponentValue rv = toKey(x[0], api);
				// A lone part that is itself a Key is used directly; otherwise, even for one part,
				// the parts are wrapped in a DelimitedCompoundValue joined by the delimiter.
				if (rv instanceof KeySet.Key) return (KeySet.Key) rv;
			}

			DelimitedCompoundValue.ComponentValue rv[] = new DelimitedCompoundValue.ComponentValue[x.length];
			for (int i = 0; i < x.length; i++) rv[i] = toKey(x[i], api);
			return new DelimitedCompoundValue(delimiter, rv);
		}

		private DelimitedCompoundValue.ComponentValue toKey(String s, MessageAPI api) {
			// A part wrapped in matching single or double quotes becomes a literal without its
			// quotes; any other part is taken as a field name.
			if ((s.startsWith("'") && s.endsWith("'")) || (s.startsWith("\"") && s.endsWith("\""))) return new StringValue(s.substring(1,s.length()-1));
			Field field = api.getField(s);
			return new FieldValue(field);
		}
		public void start(StartContext ctx) throws Exception {
			// Parsing happens only on the first start; the key itself is started every time.
			if (key == null) key = parseKey(multipartKey, delimiter, ctx.getMessageApiEncoding().api);
			key.start(ctx);
		}
		
		protected abstract boolean matches(StringBuilder sb);

		/**
		 * Matches the key value of the transaction; false if the key has no value.
		 */
		public final boolean matches(Transaction txn) {
			// Returns false before building any text, so a missing key never matches.
			if (!key.hasValue(txn)) return false;
			StringBuilder sb = txn.context.getStringBuilder();
			key.assignValue(txn, sb);
			return matches(sb);
		}
	}
}
