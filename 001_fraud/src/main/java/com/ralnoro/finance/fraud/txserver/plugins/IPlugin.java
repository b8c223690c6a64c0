package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.txserver.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndexType;

/**
 * Hooks for adding field types and seeding an index with windows; onPrime may throw any Exception,
 * which callers must handle or pass on.
 */
public interface IPlugin {

	/***
	 * Allows a plugin to add fields to the index type model
	 * @param type the IndexType to register fields with
	 */
	public void onRegisterFields( LuceneIndexType type);


	/***
	 * Allows a plugin to prime the Lucene Index
	 */
	public void onPrime( FacetIndexDAO dao, LuceneIndex idx) throws Exception;
	
}
