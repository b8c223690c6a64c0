package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.analysis.index.stream.Scope;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.WildcardQuery;

/**
 * Scope for one organisation key prefix.
 */
public class TransactionScope extends Scope {

	public TransactionScope(String name) {
		super(name);
	}

	public static String getKeyField() {
		return "SMH_MULTI_ORG_NODE_KEY";/*this may be overriden by the schema when created, but a scope is just a category*/
	}

	@Override
	public Query getQuery() {
		// Prefix match: a scope named "AA" also matches keys "AAB" and "AAAB". A "*" or "?" in the
		// name is read as a wildcard.
		return new WildcardQuery(new Term(getKeyField(), getName() + "*"));
	}
}
