/*
 * Owns one lazily opened Lucene IndexWriter over a directory created by the
 * GuidedRuleConfigAdapter, and can have a taxonomy resource attached as parent that it keeps in
 * step. getIndexWriter opens both before handing out the writer, so callers never need to call
 * open first. commit commits the parent before this writer, attaches any user data and logs the
 * elapsed time. postProcess hands facet building to the parent when there is one, and otherwise
 * builds facets with its own FacetsConfig. I/O and parse failures are rethrown as IndexException
 * with the original as cause.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.joda.time.Period;

public class LuceneWritableIndexResource<V, PK extends Serializable> extends WritableIndexResource<V, PK> {

	private static final Logger trace = LogManager.getLogger(LuceneWritableIndexResource.class);

	/**
	 * Stays null until open and becomes null again after a successful close; isOpen reports
	 * exactly this.
	 */
	private IndexWriter writer;
	/**
	 * Set through setTaxonomyResource. When present it is opened, committed and used for
	 * postProcess alongside this writer.
	 */
	private TaxoWritableIndexResource<V, PK> parent;
	private final FacetsConfig facetConfig;

	public LuceneWritableIndexResource(String schemaName, String name, GuidedRuleConfigAdapter guidedRuleConfigAdapter,
			Class<V> cls) {
		super(schemaName, name, guidedRuleConfigAdapter, cls);
		facetConfig = new FacetsConfig();
	}

	void setTaxonomyResource(TaxoWritableIndexResource<V, PK> parent) {
		this.parent = parent;
	}

	private GuidedRuleConfigAdapter getLuceneConfiguration() {
		return (GuidedRuleConfigAdapter) super.getIndexConfiguration();
	}

	@Override
	public IndexResource<V, PK> open() throws IndexException {
		// The null check makes open idempotent, so repeated calls reuse one writer.
		if (writer == null) {
			try {
				writer = new IndexWriter(getLuceneConfiguration().createIndexDirectory(getSchemaName(), getName(), true),
						getLuceneConfiguration().createIndexWriterConfig());
				trace.info("Opened Index.Write:" + writer.getDirectory());
			} catch (IOException e) {
				throw new IndexException(e.getLocalizedMessage(), e);
			}
		}
		return this;
	}

	@Override
	public void commit() throws IndexException {
		commit(null);
	}

	@Override
	public void commit(Map<String, String> userCommitData) throws IndexException {
		// The taxonomy is committed first, so the category ordinals that new documents refer to
		// are durable no later than the documents.
		if (parent != null) {
			if (userCommitData != null)
				parent.commit(userCommitData);
			else
				parent.commit();
		}
		if (writer != null) {
			try {
				// Without user data the writer keeps whatever live commit data it already holds.
				if (userCommitData != null)
					writer.setLiveCommitData(userCommitData.entrySet());
				long start = System.currentTimeMillis();
				writer.commit();
				writer.flush();
				// The measured time covers both the commit and the flush.
				long deltaMS = System.currentTimeMillis() - start;
				trace.info("commit(ms):" + deltaMS);
				trace.debug("Committed Index Write:" + writer.getDirectory());
			} catch (IOException e) {
				throw new IndexException(e.getLocalizedMessage(), e);
			}
		}
	}

	@Override
	public void close() throws IndexException {
		if (writer != null) {
			try {
				writer.close();
				// The directory is taken from the writer and closed after it. The field is cleared
				// only when both closes succeed, so after an IOException isOpen still returns
				// true.
				Directory dir = getDirectory();
				dir.close();
				writer = null;
				trace.info("Closed Index Session " + dir);
			} catch (IOException e) {
				throw new IndexException(e.getLocalizedMessage(), e);
			}
		}
	}

	private Directory getDirectory() {
		return writer.getDirectory();
	}

	@Override
	public void purge(String latestIndexName, Period retentionPeriod, int minimumToKeep) throws IndexException {
		try {
			// Every argument is ignored and every document is deleted. The writer is opened if
			// needed, and the deletion becomes durable on the next commit.
			getIndexWriter().deleteAll();
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void purgeAll(Collection<String> indices) throws IndexException {

	}

	@Override
	public boolean isOpen() {
		return writer != null;
	}

	/**
	 * Package-private entry point for the DAO. Calling open on each use also reopens the writer
	 * after a close.
	 */
	IndexWriter getIndexWriter() throws IndexException {
		open();
		if (parent != null)
			parent.open();
		return writer;
	}

	Query getQuery(String queryString) throws IndexException {
		Query query = null;
		try {
			query = getLuceneConfiguration().getQuery(queryString);
		} catch (ParseException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
		return query;
	}

	DocumentMapper getDocumentMapper() {
		// Builds a new mapper on every call.
		return new DocumentMapper(getLuceneConfiguration());
	}

	@Override
	public boolean destroy() throws IndexException {
		return false;
	}

	Document postProcess(Document document) throws IndexException {
		Document ret = document;
		// With a parent, only the parent's processing is applied, and this resource's FacetsConfig
		// is not used.
		if (parent != null)
			ret = parent.postProcess(ret);
		else {
			try {
				// Without a parent, facets are built without any taxonomy writer.
				ret = this.facetConfig.build(document);
			} catch (IOException e) {
				throw new IndexException(e.getLocalizedMessage(), e);
			}
		}
		return ret;
	}

}
