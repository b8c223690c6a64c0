/*
 * Manages the REST client behind an Elasticsearch write index and shares it with the DAO through
 * getOperations. open builds the client once, applies the template and mappings through the
 * configuration, then starts the bulk processor. commit flushes the bulk processor, and close
 * stops it, refreshes the indices and drops the client. destroy, purge and purgeAll go through the
 * index API, and destroy builds a short-lived client when none is open.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.ElasticsearchRestTemplate;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.Period;

/**
 * Write to an Elasticsearch index through the REST client. open updates the index template (and
 * the mappings of existing indices when a template was there already) and starts the bulk
 * processor; close flushes the bulk processor and refreshes the index.
 */
public class ESWritableIndexResource<V, PK extends Serializable> extends WritableIndexResource<V, PK> {

	private static final Logger logger = LogManager.getLogger(ESWritableIndexResource.class);

	/**
	 * Null while closed. open sets it, close and destroy reset it, and the DAO treats null as not
	 * open.
	 */
	private ElasticsearchRestTemplate ops;

	public ESWritableIndexResource(String schemaName, String name, IndexConfigAdapter config, Class<V> cls) {
		super(schemaName, name, config, cls);
	}

	private IElasticsearchConfigAdapter getEsConfig() {
		return (IElasticsearchConfigAdapter) getIndexConfiguration();
	}

	@Override
	public IndexResource<V, PK> open() throws IndexException {
		if (ops == null) {
			IElasticsearchConfigAdapter cfg = getEsConfig();
			ops = new ElasticsearchRestTemplate(RestClients.create(cfg));
			try {
				boolean updateOnly = cfg.updateTemplate(ops.getIndexApi());
				if (updateOnly) {
					cfg.updateMappings(ops.getIndexApi());
				}
			} catch (IOException e) {
				// Closing here releases the new client and resets ops, so a later open starts over
				// instead of returning a half-set-up resource.
				close();
				throw new IndexException(e.getLocalizedMessage(), e);
			}
			// The bulk processor starts only after the template and mappings are in place, so no
			// bulk write reaches an index before them.
			cfg.startBulk(ops.getBulkProcessorApi());
		}
		return this;
	}

	@Override
	public void commit() throws IndexException {
		commit(null);
	}

	@Override
	public void commit(Map<String, String> userCommitData) throws IndexException {
		// userCommitData is ignored, and a closed resource makes this a no-op.
		if (ops != null) {
			ops.getBulkProcessorApi().flush();
		}
	}

	@Override
	public void close() throws IndexException {
		if (ops == null) {
			return;
		}
		try {
			try {
				// Waits up to 60 seconds for queued bulk requests to finish before the refresh
				// makes them searchable.
				ops.getBulkProcessorApi().stopBulk(60, TimeUnit.SECONDS);
			} catch (NullPointerException e) {
				// bulk processor never started
			}
			// The trailing wildcard covers every index whose name starts with the resource name;
			// for example, name "tx" refreshes "tx*".
			ops.getIndexApi().refreshIndex(getName() + "*");
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see the interruption; in that case the
			// refresh is skipped.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			logger.warn(e.getLocalizedMessage());
		} finally {
			// Runs on every path, so the client is closed and ops reset even when stopping or
			// refreshing failed.
			try {
				ops.close();
			} catch (IOException e) {
				logger.warn(e.getLocalizedMessage());
			}
			ops = null;
		}
	}

	@Override
	public void purge(String latestConcreteIndexName, Period retentionPeriod, int minimumToKeep) throws IndexException {
		try {
			ops.getIndexApi().applyRetentionPolicy(getName(), latestConcreteIndexName, retentionPeriod, minimumToKeep);
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void purgeAll(Collection<String> indices) throws IndexException {
		try {
			ops.getIndexApi().purgeAll(indices);
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public boolean destroy() throws IndexException {
		// True when no client is open. In that case one is built only for this call, then closed
		// and reset in the finally block, which leaves the resource closed as before.
		boolean opened = (ops == null);
		if (opened) {
			ops = new ElasticsearchRestTemplate(RestClients.create(getEsConfig()));
		}
		try {
			return getEsConfig().destroyIndex(ops.getIndexApi());
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		} finally {
			if (opened) {
				try {
					ops.close();
				} catch (IOException e) {
					logger.warn(e.getLocalizedMessage());
				}
				ops = null;
			}
		}
	}

	@Override
	public boolean isOpen() {
		// Needs both a client to exist and the client itself to report open.
		return ops != null && ops.isOpen();
	}

	/**
	 * Package-private so ESWritableIndexDAO can reach the bulk processor; returns null while
	 * closed.
	 */
	ElasticsearchRestTemplate getOperations() {
		return ops;
	}
}
