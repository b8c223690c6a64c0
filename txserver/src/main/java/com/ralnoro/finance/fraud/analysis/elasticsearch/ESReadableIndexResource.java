/*
 * Read side of an Elasticsearch index, backed by a REST template built from the config adapter at
 * construction. open returns this same resource, and the commit and purge methods have empty
 * bodies. The work lies in listing the indices for this resource's name and reading document
 * sources grouped by type; close shuts the template.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.ElasticsearchRestTemplate;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.Period;

public class ESReadableIndexResource<V, PK extends Serializable> extends ReadableIndexResource<V, PK> {

	private static final Logger log = LogManager.getLogger(ESReadableIndexResource.class);

	private final ElasticsearchRestTemplate ops;
	private IElasticsearchConfigAdapter configAdapter;

	public ESReadableIndexResource(String schemaName, String name, IndexConfigAdapter configAdapter, Class<V> cls) {
		super(schemaName, name, configAdapter, cls);
		// The adapter must implement IElasticsearchConfigAdapter, or the cast throws.
		this.configAdapter = (IElasticsearchConfigAdapter) configAdapter;
		this.ops = new ElasticsearchRestTemplate(RestClients.create(this.configAdapter));
	}

	@Override
	public IndexResource<V, PK> open() throws IndexException {
		return this;
	}

	@Override
	public void commit() throws IndexException {

	}

	@Override
	public void commit(Map<String, String> userCommitData) throws IndexException {

	}

	@Override
	public void close() throws IndexException {
		if (ops != null) {
			try {
				ops.close();
			} catch (IOException e) {
				log.warn(e.getLocalizedMessage());
			}
		}
	}

	@Override
	public boolean isOpen() {
		return ops.isOpen();
	}

	@Override
	public void purge(String latestConcreteIndexName, Period retentionPeriod, int minimumToKeep) throws IndexException {
	}

	@Override
	public void purgeAll(Collection<String> indices) throws IndexException {

	}

	public SortedSet<String> getIndices() {
		try {
			// Looks up indices for this resource's name. An IOException is logged and an empty set
			// is returned.
			return ops.getIndexApi().getAllIndices(getName(), null);
		} catch (IOException e) {
			log.error(e.getLocalizedMessage(), e);
		}
		return Collections.emptySortedSet();
	}

	public Multimap<String, Map<String, Object>> getSourcesByType(String index) {
		try {
			// On an IOException the error is logged and an empty multimap is returned, the same
			// result as an index with no documents.
			return ops.getSearchApi().getSourcesByType(index);
		} catch (IOException e) {
			log.error(e.getLocalizedMessage(), e);

		}
		return LinkedListMultimap.create();
	}
}
