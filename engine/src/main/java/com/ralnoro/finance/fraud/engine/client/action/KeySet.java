/*
 * Holds the set of key strings that a KeySetMatcher checks a transaction's key against. add stores
 * the key's String form. remove and contains pass their argument straight to the backing set. The
 * protected constructor and the empty start let a subclass supply or fill the set itself.
 */
package com.ralnoro.finance.fraud.engine.client.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.Set;

public class KeySet {

	public interface Key extends AssignableValue {
		int lengthLimit();
		boolean hasValue(Transaction txn);
		boolean assignValue(Transaction txn, StringBuilder sb);
	}
	
	/**
	 * Multipart key parts are joined by this character, NUL by default.
	 */
	public static final char DEFAULT_MULTIPART_KEY_DELIMITER = '\0';
	
	public char multipartKeyDelimiter = DEFAULT_MULTIPART_KEY_DELIMITER;
	protected Set<CharSequence> set;
	
	public KeySet(Set<CharSequence> set) {
		this.set = set;
	}
	
	protected KeySet() {
		
	}
	
	public void start(StartContext ctx) throws Exception {
		
	}
	
	public boolean add(CharSequence key) {
		// Callers pass their reused StringBuilder: the set keeps an immutable copy.
		return set.add(key.toString());
	}
	
	public boolean remove(CharSequence key) {
		return set.remove(key);
	}
	
	public boolean contains(Object o) {
		return set.contains(o);
	}

	public void clear() {
		set.clear();
	}

	/** @return the keys, one a line, with the multipart delimiter shown as '|' */
	public String print() {
		final StringBuilder sb = new StringBuilder();
		// For a set holding "A", NUL, "B", this prints "1 keys" followed by a line "A|B".
		sb.append(set.size()).append(" keys");
		for (CharSequence key : set) {
			sb.append('\n').append(key.toString().replace(multipartKeyDelimiter, '|'));
		}
		return sb.toString();
	}

	public void setMultipartKeyDelimiter(char character) {
		this.multipartKeyDelimiter = character;
	}
	
	public char getMultipartKeyDelimiter() {
		return multipartKeyDelimiter;
	}
	
}
