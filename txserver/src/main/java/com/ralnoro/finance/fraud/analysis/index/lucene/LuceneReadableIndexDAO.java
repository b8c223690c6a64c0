/*
 * Read-only data access over a Lucene index, built on LuceneReadableIndexResource, which supplies
 * the searcher, query parsing and a DocumentMapper. The write operations call
 * throwUnSupportedOperationException, and commits and read by id do nothing. Searches are capped
 * at the configured searchable top N, and each hit is turned into a V by the mapper from the
 * requested output fields. When no output fields are given, find returns only sizes in a
 * JSONStringCollection.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class LuceneReadableIndexDAO<V, PK extends Serializable> extends ReadableIndexDAO<V, PK> {

	private final LuceneReadableIndexResource<V, PK> ir;

	private final DocumentMapper mapper;

	public LuceneReadableIndexDAO(ReadableIndexResource<V, PK> resource, Class<V> cls) {
		super(resource, cls);
		// The cast requires the resource to be a LuceneReadableIndexResource; any other
		// ReadableIndexResource fails here with ClassCastException.
		this.ir = (LuceneReadableIndexResource<V, PK>) resource;
		// The mapper is created once per DAO and reused for every result.
		this.mapper = ir.getDocumentMapper();
	}

	@Override
	public PK create(V[] newInstances, String... inputFields) throws Exception {
		throwUnSupportedOperationException();
		return null;
	}

	@Override
	public void update(String queryField, String queryValue, V value, String... inputFields) throws Exception {
		throwUnSupportedOperationException();
	}

	@Override
	public void update(String queryField, String queryValue, Collection<V> values, String... inputFields)
			throws Exception {
		throwUnSupportedOperationException();
	}
	
	@Override
	public void delete(String queryString) throws Exception {
		throwUnSupportedOperationException();
	}

	@Override
	public V read(PK id) {
		// Lookup by primary key always returns null on this index.
		return null;
	}

	@Override
	public void commit(Map<String, String> commitUserData) {
		// Not supported on a read-only index
	}

	@Override
	public void commit() {
		// Not supported on a read-only index
	}

	@Override
	public Collection<V> readAll(String... outputFields) throws Exception {
		Collection<V> ret = mapper.getResultCollection(getType());
		IndexSearcher is = this.ir.getIndexSearcher();
		// A match-all query returns at most getSearchableTopN documents, so readAll does not
		// return more than that even if the index holds more.
		TopDocs res = is.search(new MatchAllDocsQuery(), this.ir.getLuceneConfiguration().getSearchableTopN());
		ScoreDoc[] hits = res.scoreDocs;
		if (hits.length > 0) {
			for (int i = 0; i < hits.length; i++) {
				Document doc = is.doc(hits[i].doc);
				V resultType = mapper.map(doc, getType(), outputFields);
				ret.add(resultType);
			}
		}
		return ret;
	}

	@Override
	public Collection<V> find(String queryString, String... outputFields) throws Exception {
		Collection<V> ret = null;

		IndexSearcher is = this.ir.getIndexSearcher();
		Query query = this.ir.getQuery(queryString);
		TopDocs res = is.search(query, this.ir.getLuceneConfiguration().getSearchableTopN());
		ScoreDoc[] hits = res.scoreDocs;

		// if output fields are given, don't return a JSON string--load the
		// desired DTO instead from the document's metadata
		if (outputFields != null && outputFields.length > 0) {
			ret = mapper.getResultCollection(getType());
			
			if (hits.length > 0) {
				for (int i = 0; i < hits.length; i++) {
					Document doc = is.doc(hits[i].doc);
					V resultType = mapper.map(doc, getType(), outputFields);
					ret.add(resultType);
				}
			}
		} else { // default to JSON
			// Only the counts are set in this branch: size is the number of hits, capped at top N,
			// and total is the index-wide document count. No documents are added to the
			// collection.
			JSONStringCollection<V> sRet = new JSONStringCollection<V>();
			sRet.setSize(hits.length);
			// getLuceneIndex creates an empty entry when the name is missing, so total stays -1
			// until metadata has been initialized for this index.
			LuceneIndex index = this.ir.getLuceneConfiguration().getIndexType().getSnapshot(this.ir.getSchemaName()).getLuceneIndex(this.ir.getName());
			if (index != null) {
				sRet.setTotal(index.getNumDocuments());
			}
			ret = sRet;
		}
		return ret;
	}

	@Override
	public long count(String queryString) throws Exception {
		IndexSearcher is = this.ir.getIndexSearcher();
		Query query = ir.getQuery(queryString);
		// count() counts every match without the top-N cap that find uses.
		return is.count(query);
	}

	@Override
	public LuceneIndex initMetadata(LuceneIndex index) throws Exception {
		LuceneIndex ret = index;
		if (ret == null) {
			// A blank index with no name and no parent, so getIndexRootDir cannot be used on the
			// returned object.
			ret = new LuceneIndex(null, null);
		}
		IndexSearcher is = ir.getIndexSearcher();
		ret = ir.initMetadata(ret, is.getIndexReader());
		return ret;
	}
}
