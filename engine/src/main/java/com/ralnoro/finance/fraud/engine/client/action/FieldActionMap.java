package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.InvalidTransactionException;
import com.ralnoro.finance.fraud.engine.client.SmhReasonCode;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Services;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * Creates a predicate
 */
public class FieldActionMap extends FieldPredicate {
	
	/**
	 * Compares a String key (o1) with the StringBuilder probe (o2) char by char, so a lookup needs
	 * no String copy of the decoded value. Arrays.binarySearch always passes the array element
	 * first and the probe second, which these casts rely on. The order matches String.compareTo,
	 * the order Arrays.sort gives the keys.
	 */
	private static final Comparator<Object> comparator = new Comparator<Object>() {

		@Override
		public int compare(Object o1, Object o2) {
			String s = (String) o1;
			StringBuilder sb = (StringBuilder) o2;
			int len1 = s.length();
			int len2 = sb.length();
			int len = Math.min(len1, len2);
			
			for (int i = 0; i < len; i++) {
				char c1 = s.charAt(i);
				char c2 = sb.charAt(i);
				if (c1 != c2) return c1 - c2;
			}
			// When one value is a prefix of the other, the shorter sorts first, e.g. "AB" against
			// "ABC" gives -1.
			return len1 - len2;
		}
		
	};
	
	static class MapMatcher extends FieldMatcher implements Stat.Visitable {
		
		/**
		 * get() empties the per-thread builder on every call, so each matches() starts from a
		 * blank buffer without allocating.
		 */
		private static final ThreadLocal<StringBuilder> threadLocalStringBuilder = new ThreadLocal<StringBuilder>() {
			@Override
			protected StringBuilder initialValue() {
				return new StringBuilder();
			}
			@Override
			public StringBuilder get() {
				StringBuilder rv = super.get();
				rv.setLength(0);
				return rv;
			}
		};
		
		private final String keys[];
		final Action vals[];
		boolean ignoreUnknownFieldValues;
		boolean exceptionIncludesFieldValue;
		boolean returnMappedPredicate;
		
		/**
		 * The keys are sorted so that binarySearch works, and vals[i] is filled to stay paired
		 * with keys[i]. A null key throws NullPointerException here.
		 */
		MapMatcher(String field, Map<String, Action> map) {
			super(field);
			
			int sz = map.size();
			keys = new String[sz];
			vals = new Action[sz];
			map.keySet().toArray(keys);
			Arrays.sort(keys);
			for (int i = 0; i < sz; i++) {
				keys[i] = keys[i].intern();
				vals[i] = map.get(keys[i]);
			}
		}
		
		public void setReturnMappedPredicate(boolean b) {
			returnMappedPredicate = b;
		}
		
		@Override
		public void start(StartContext ctx) throws Exception {
			super.start(ctx);
			Actions.start(ctx, vals);
		}

		@Override
		public boolean matches(Transaction txn) {
			StringBuilder sb = threadLocalStringBuilder.get();
			field.decodeTrim(txn, sb);
			// A hit gives the index of the equal key. A miss gives a negative number.
			int x = Arrays.binarySearch(keys, sb, comparator);
			if (x >= 0) {
				Action a = vals[x];
				// With returnMappedPredicate set, a Predicate entry is evaluated and its result
				// returned instead of being executed. Non-Predicate entries are still executed and
				// give true.
				if (returnMappedPredicate && a instanceof Predicate) return((Predicate)a).evaluate(txn);
				a.execute(txn);
				return true;
			}
			// An unknown value gives false when ignored. Otherwise the transaction is rejected,
			// with the value in the message only when exceptionIncludesFieldValue is set.
			if (ignoreUnknownFieldValues) return false;
			String msg = fieldName;
			if (exceptionIncludesFieldValue) msg += "=\"" + sb + "\"";
			throw new InvalidTransactionException(msg, SmhReasonCode.BAD_FIELD_VALUE, fieldName);
		}

		@Override
		public void accept(Stat.Visitor v) {
			for (Action action : vals) action.accept(v);
		}
		
	}
	
	/**
	 * 
	 * @param field the message field to be checked.
	 * @param map a map of field values to actions.
	 */
	@ConstructorProperties({"field", "map"})
	public FieldActionMap(String field, Map<String, Action> map) {
		super(new MapMatcher(field, map));
	}
	
	/**
	 * If true, ignores transactions with unknown field values. Otherwise, rejects them as invalid transactions.
	 */
	public void setIgnoreUnknownFieldValues(boolean b) {
		((MapMatcher)matcher).ignoreUnknownFieldValues = b;
	}
	/**
	 * If true, includes the field value in exception messages. Defaults to false.
	 */
	public void setExceptionIncludesFieldValue(boolean b) {
		((MapMatcher)matcher).exceptionIncludesFieldValue = b;
	}
	/**
	 * If true, the field map entries should be predicates, and the evaluate() result of the mapped predicate will be returned.
	 * Otherwise, the predicate will be ignored and the execute() method will be called on the Action implementation, and this predicate will return true.
	 * Default is false.
	 */
	public void setReturnMappedPredicate(boolean b) {
		((MapMatcher)matcher).returnMappedPredicate = b;
	}

	@Override
	public void shutdown() {
		// The mapped actions are shut down before the predicate itself.
		Services.shutdown(((MapMatcher) matcher).vals);
		super.shutdown();
	}

	@Override
	public void accept(Stat.Visitor v) {
		super.accept(v);
		((MapMatcher)matcher).accept(v);
	}
	
}
