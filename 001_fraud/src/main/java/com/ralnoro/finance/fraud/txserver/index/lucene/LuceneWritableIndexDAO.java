/*
 * Applies writes to one Lucene index through a LuceneWritableIndexResource, whose getIndexWriter
 * opens this writer and any taxonomy parent. Values are mapped to Documents by the DocumentMapper,
 * and nothing reaches readers until commit, which the resource forwards to the parent first. Read
 * operations are routed to throwUnSupportedOperationException, and read returns null.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;

public class LuceneWritableIndexDAO<V,PK extends Serializable> extends WritableIndexDAO<V,PK> {

    private final LuceneWritableIndexResource<V,PK> ir;
    private final DocumentMapper mapper;

    public LuceneWritableIndexDAO(WritableIndexResource<V, PK> resource, Class<V> type) {
        super(resource,type);
        ir = (LuceneWritableIndexResource<V, PK>) resource;
        mapper = ir.getDocumentMapper();
    }

    @Override
    public PK create(V[] newInstances, String... inputFields) throws Exception {
        IndexWriter writer = ir.getIndexWriter();
        List<Document> documents = new ArrayList<>();
        // Instances the mapper returns null for are skipped; each kept document goes through
        // postProcess so a taxonomy parent can add its data.
        for (int i=0;i<newInstances.length;i++) {
            Document document = mapper.map(newInstances[i], getType(),inputFields);
            if (document!=null) {
                document = ir.postProcess(document);
                documents.add(document);
            }
        }
        // All documents go in one addDocuments call; the method returns null, so no primary key is
        // reported.
        writer.addDocuments(documents);
        return null;
    }

    @Override
    public void update(String queryField, String queryValue, V value, String... inputFields) throws Exception {
        IndexWriter writer = ir.getIndexWriter();
        Document doc = mapper.map(value,getType(),inputFields);
        // A null mapping skips the update, so matching documents are not deleted either.
        if (doc!=null) {
            Term term = new Term(queryField,queryValue);
            // Deletes every document whose queryField term equals queryValue exactly, without
            // analysis, then adds doc.
            writer.updateDocument(term, doc);
        }
    }

    @Override
    public void update(String queryField, String queryValue, Collection<V> values, String... inputFields) throws Exception {
        IndexWriter writer = ir.getIndexWriter();
        List<Document> documents = new ArrayList<>();
        for (V v : values) {
            Document doc = mapper.map(v,getType(),inputFields);
            if (doc!=null)
                documents.add(doc);
        }
        // These documents are not passed through postProcess; if none map, the matching documents
        // are still deleted and nothing is added.
        writer.updateDocuments(new Term(queryField,queryValue), documents);
    }

    @Override
    public void delete(String queryString) throws Exception {
        IndexWriter writer = ir.getIndexWriter();
        Query query = ir.getQuery(queryString);
        // Every document matching the parsed query is removed once the writer flushes or commits.
        writer.deleteDocuments(query);
    }
    @Override
    public V read(PK id) {
        return null;
    }

    @Override
    public Collection<V> readAll(String... outputFields) throws Exception {
        throwUnSupportedOperationException();
        return null;
    }

    @Override
    public Collection<V> find(String queryString, String... outputFields) throws Exception {
        throwUnSupportedOperationException();
        return null;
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
