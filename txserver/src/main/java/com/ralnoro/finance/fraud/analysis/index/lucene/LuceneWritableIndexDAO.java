/*
 * Writes domain objects into a Lucene index through the IndexWriter held by a
 * LuceneWritableIndexResource. Each write maps an object to a Document with a DocumentMapper, runs
 * it through the resource's postProcess so facet fields are built, and then adds or replaces it in
 * the writer. Changes are only made durable when commit is called, which delegates to the
 * resource. Apart from delete, the read and query methods return null, empty results or zero after
 * calling throwUnSupportedOperationException.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.WritableIndexResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;

public class LuceneWritableIndexDAO<V, PK extends Serializable> extends WritableIndexDAO<V, PK> {

	private final LuceneWritableIndexResource<V, PK> ir;
	private final DocumentMapper mapper;

	public LuceneWritableIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type) {
		super(resource, type);
		// The constructor only accepts a resource that really is a LuceneWritableIndexResource;
		// any other WritableIndexResource fails here with a ClassCastException.
		ir = (LuceneWritableIndexResource<V, PK>) resource;
		// The mapper is fetched once and reused for every write, because getDocumentMapper builds
		// a new instance on each call.
		mapper = ir.getDocumentMapper();

	}

	@Override
	public PK create(V[] newInstances, String... inputFields) throws Exception {
		// getIndexWriter opens the writer, and the taxonomy resource if one is attached, when they
		// are not open yet.
		IndexWriter writer = ir.getIndexWriter();
		List<Document> documents = new ArrayList<>();
		for (int i = 0; i < newInstances.length; i++) {
			Document document = mapper.map(newInstances[i], getType(), inputFields);
			// Objects the mapper turns into null are skipped. For example, three instances with
			// one unmappable add two documents.
			if (document != null) {
				document = ir.postProcess(document);
				documents.add(document);
			}
		}
		writer.addDocuments(documents);
		// No key is generated or looked up, so callers always get null.
		return null;
	}

	@Override
	public void update(String queryField, String queryValue, V value, String... inputFields) throws Exception {
		IndexWriter writer = ir.getIndexWriter();
		Document doc = mapper.map(value, getType(), inputFields);
		// When mapping yields null, nothing is written, so the documents matching the term are
		// kept rather than deleted.
		if (doc != null) {
			doc = ir.postProcess(doc);
			Term term = new Term(queryField, queryValue);
			// updateDocument atomically deletes every document whose queryField holds exactly
			// queryValue and then adds this one.
			writer.updateDocument(term, doc);
		}
	}

	@Override
	public void update(String queryField, String queryValue, Collection<V> values, String... inputFields)
			throws Exception {
		IndexWriter writer = ir.getIndexWriter();
		List<Document> documents = new ArrayList<>();
		for (V v : values) {
			Document doc = mapper.map(v, getType(), inputFields);
			if (doc != null) {
				doc = ir.postProcess(doc);
				documents.add(doc);
			}
		}
		// Every matching document is replaced by the whole list. If every value maps to null, the
		// list is empty and the matching documents are only deleted.
		writer.updateDocuments(new Term(queryField, queryValue), documents);
	}

	@Override
	public void delete(String queryString) throws Exception {
		IndexWriter writer = ir.getIndexWriter();
		// The query string is parsed by the index configuration, and a parse error surfaces as an
		// IndexException.
		Query query = ir.getQuery(queryString);
		writer.deleteDocuments(query);
	}

	@Override
	public V read(PK id) {
		return null;
	}

	@Override
	public Collection<V> readAll(String... outputFields) throws Exception {
		throwUnSupportedOperationException();
		return Collections.emptySet();
	}

	@Override
	public Collection<V> find(String queryString, String... outputFields) throws Exception {
		throwUnSupportedOperationException();
		return Collections.emptySet();
	}

	@Override
	public long count(String queryString) throws Exception {
		throwUnSupportedOperationException();
		return 0;
	}

	@Override
	public void commit(Map<String, String> commitUserData) throws IndexException {
		ir.commit(commitUserData);
	}

	@Override
	public void commit() throws IndexException {
		ir.commit();
	}

	@Override
	public LuceneIndex initMetadata(LuceneIndex index) throws Exception {
		throwUnSupportedOperationException();
		return null;
	}

}
