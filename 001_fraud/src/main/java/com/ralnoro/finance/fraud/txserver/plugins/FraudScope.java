/*
 * A Scope named FRAUD whose query is a Lucene term query matching documents with FRAUD_IND equal
 * to "1". getKeyField is static, so callers get the field name without an instance.
 */
package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.txserver.index.stream.Scope;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class FraudScope extends Scope {

	public FraudScope() {
		super("FRAUD");
	}
	
	public static String getKeyField() {
		return "FRAUD_IND";
	}

	public Query getQuery() {
		return new TermQuery( new Term( getKeyField(), "1"));
	}
	
}
