package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndexType;

/**
 * <div class="arc-innerwrap">
 * Interface defining the contract between the Transaction Server and any plugin.
 * 
 * The interface is composed of 2 callbacks:
 * {@link #onRegisterFields(LuceneIndexType)} and {@link #onPrime(FacetIndexDAO, LuceneIndex)}.
 * 
 * </div></br>
 */
public interface IPlugin {

	/**
	 * Callback in which the plugin registers the fields it needs.
	 * 
	 * @param classType the instance of the {@link LuceneIndexType} with a registered method for white listing
	 * new fields or validating the existence of a field.
	 */
	public void onRegisterFields(LuceneIndexType classType);
	
	/**
	 * Called to fill the index from the DAO, for example with scope entries. Any exception is left
	 * to the caller.
	 */
	public void onPrime(FacetIndexDAO dao, LuceneIndex index) throws Exception;
}
