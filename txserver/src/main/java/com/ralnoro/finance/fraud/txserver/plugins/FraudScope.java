package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.analysis.index.stream.Scope;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Scope covering documents whose FRAUD_IND field holds exactly "1".
 */
public class FraudScope extends Scope {
	
	public FraudScope(){
		super("FRAUD");
	}
	
	public static String getKeyField() {
		return "FRAUD_IND";/*this may be overriden by the schema when created, but a scope is just a category*/
	}

	@Override
	public Query getQuery() {
		// Exact term match, so values such as "01" or "1 " are not counted.
		return new TermQuery(new Term(getKeyField(), "1"));//we need to add the schema
	}

}
