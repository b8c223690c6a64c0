/*
 * A Scope whose query is a Lucene wildcard query on SMH_MULTI_ORG_NODE_KEY using the scope name as
 * prefix: a scope named AB matches keys AB, ABA and ABC alike.
 */
package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.txserver.index.stream.Scope;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.WildcardQuery;

public class TransactionScope extends Scope {

	public TransactionScope(String name) {
		super(name);
	}
	
	public static String getKeyField() {
		return "SMH_MULTI_ORG_NODE_KEY";
	}

	public Query getQuery() {
		return new WildcardQuery( new Term( getKeyField(), getName() + "*"));
	}

}
