/*
 * Read side of a taxonomy index. It lazily opens a DirectoryTaxonomyReader on a facet directory
 * from the GuidedRuleConfigAdapter, keeps the FacetsConfig used when counting, and gets its
 * searcher from the wrapped LuceneReadableIndexResource. getTaxoReader opens the reader on demand,
 * and close releases it and clears the field so the next use reopens it. Both purge operations do
 * nothing.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.search.IndexSearcher;
import org.joda.time.Period;

public class TaxoReadableIndexResource<V, PK extends Serializable> extends FacetReadableIndexResource<V, PK> {

	/**
	 * Default settings, like the FacetsConfig that the writing resource creates for itself.
	 */
	private final FacetsConfig facetConfig = new FacetsConfig();
	private TaxonomyReader reader;
	private final GuidedRuleConfigAdapter luceneConfig;
	private final LuceneReadableIndexResource<V, PK> indexRes;

	public TaxoReadableIndexResource(String schemaName, String name, GuidedRuleConfigAdapter config, Class<V> type,
			LuceneReadableIndexResource<V, PK> indexResource) {
		super(schemaName, name, config, type, indexResource);
		luceneConfig = config;
		indexRes = indexResource;
	}

	@Override
	public IndexResource<V, PK> open() throws IndexException {
		// The null check makes open idempotent, so repeated calls reuse one reader.
		if (reader == null) {
			try {
				reader = new DirectoryTaxonomyReader(
						luceneConfig.createFacetDirectory(getSchemaName(), getName(), false));
			} catch (IOException e) {
				throw new IndexException(e.getLocalizedMessage(), e);
			}
		}
		return this;
	}

	@Override
	public void close() throws IndexException {
		if (reader != null) {
			try {
				reader.close();
				// Cleared only after a successful close, so a failed close leaves isOpen true.
				reader = null;
			} catch (IOException e) {
				throw new IndexException(e.getLocalizedMessage(), e);
			}
		}
	}

	@Override
	public void purge(String latestIndexName, Period retentionPeriod, int minimumToKeep) throws IndexException {

	}

	@Override
	public void purgeAll(Collection<String> indices) throws IndexException {

	}

	@Override
	public boolean isOpen() {
		return reader != null;
	}

	FacetsConfig getFacetConfig() {
		return facetConfig;
	}

	TaxonomyReader getTaxoReader() throws IndexException {
		// The reader is opened once and not refreshed, so categories added later are only seen
		// after close and reopen.
		open();
		return reader;
	}

	IndexSearcher getIndexSearcher() throws IndexException {
		IndexSearcher searcher = null;
		// Without a wrapped resource the searcher is null, and the DAO hands it to searches
		// unchecked.
		if (indexRes != null) {
			searcher = indexRes.getIndexSearcher();
		}
		return searcher;
	}

}
