/*
 * Serves read-only queries over one Lucene index through a LuceneReadableIndexResource, which
 * opens its searcher on demand. readAll and find run a query capped at the configured top-N and
 * map each hit's document to V with the DocumentMapper. When find is given no output fields, it
 * instead returns a JSONStringCollection holding only the hit count and the index's document
 * total. count reports every match, and initMetadata fills index statistics from the searcher's
 * reader. Create, update and delete are routed to throwUnSupportedOperationException, and both
 * commits do nothing.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.ReadableIndexResource;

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
        // The resource must be a LuceneReadableIndexResource; any other ReadableIndexResource
        // fails here with a ClassCastException.
        this.ir = (LuceneReadableIndexResource<V, PK>) resource;
        // One mapper is obtained per DAO and reused for every mapping call.
        this.mapper = ir.getDocumentMapper();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO#create(java.lang
     * .Object[], java.lang.String[])
     */
    @Override
    public PK create(V[] newInstances, String... inputFields) throws Exception {
        throwUnSupportedOperationException();
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO#update(java.lang
     * .String, java.lang.String, java.lang.Object, java.lang.String[])
     */
    @Override
    public void update(String queryField, String queryValue, V value, String... inputFields) throws Exception {
        throwUnSupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO#update(java.lang
     * .String, java.lang.String, java.util.Collection, java.lang.String[])
     */
    @Override
    public void update(String queryField, String queryValue, Collection<V> values, String... inputFields) throws Exception {
        throwUnSupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO#delete(java.lang
     * .String)
     */
    @Override
    public void delete(String queryString) throws Exception {
        throwUnSupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO#read(java.io.Serializable
     * )
     */
    @Override
    public V read(PK id) {
        // Always returns null; lookups go through find with a query string.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO#readAll(java.lang.String[])
     */
    @Override
    public Collection<V> readAll(String... outputFields) throws Exception {
        // The collection type comes from the mapper for V, so its ordering and handling of
        // duplicates are the mapper's.
        Collection<V> ret = mapper.getResultCollection(getType());

        IndexSearcher is = ir.getIndexSearcher();
        // Matches every document but returns at most searchableTopN hits: with a limit of 100 and
        // 250 documents, only 100 are mapped.
        TopDocs res = is.search(new MatchAllDocsQuery(), ir.getIndexConfiguration().getSearchableTopN());
        ScoreDoc[] hits = res.scoreDocs;
        if (hits.length > 0) {
            for (int i = 0; i < hits.length; i++) {
                // Stored fields are loaded hit by hit, and the mapper copies only the requested
                // outputFields.
                Document doc = is.doc(hits[i].doc);
                V resultType = mapper.map(doc, getType(), outputFields);
                ret.add(resultType);
            }
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO#find(java.lang.String
     * , java.lang.String[])
     */
    @Override
    public Collection<V> find(String queryString, String... outputFields) throws Exception {
        Collection<V> ret = null;
        IndexSearcher is = ir.getIndexSearcher();
        Query query = ir.getQuery(queryString);
        TopDocs res = is.search(query, ir.getIndexConfiguration().getSearchableTopN());
        ScoreDoc[] hits = res.scoreDocs;
        // Both null and an empty array count as no output fields and take the cheaper branch
        // below.
        if (outputFields != null && outputFields.length > 0) {
            ret = mapper.getResultCollection(getType());
            if (hits.length > 0) {
                for (int i = 0; i < hits.length; i++) {
                    Document doc = is.doc(hits[i].doc);
                    V resultType = mapper.map(doc, getType(), outputFields);
                    ret.add(resultType);
                }
            }
        } else { // No output fields, return the document set to make the read
                 // faster.
            JSONStringCollection<V> sRet = new JSONStringCollection<V>();
            // Change the size to the number of hits.
            sRet.setSize(hits.length);
            // The snapshot is found by this resource's schema name, and its LuceneIndex carries
            // the document count recorded by setNumDocuments in initMetadata.
            LuceneIndex index = ir.getLuceneConfiguration().getIndexType().getSnapshot(ir.getSchemaName()).getLuceneIndex(ir.getName());
            if (index != null) {
                // Set total to actual count.
                sRet.setTotal(index.getNumDocuments());
            }
            ret = sRet;
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO#count(java.lang.String)
     */
    @Override
    public long count(String queryString) throws Exception {
        IndexSearcher is = ir.getIndexSearcher();
        Query query = ir.getQuery(queryString);
        // Unlike find, this is not capped by searchableTopN and counts every match.
        return is.count(query);
    }

    @Override
    public LuceneIndex initMetadata(LuceneIndex index) throws Exception {
        // A null index is replaced by a fresh unnamed LuceneIndex; either way, the resource fills
        // it from the reader behind the current searcher.
        LuceneIndex ret = index;
        if (ret == null) {
            ret = new LuceneIndex(null, null);

        }
        IndexSearcher is = ir.getIndexSearcher();
        ret = ir.initMetadata(ret, is.getIndexReader());
        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO#commit(java.util.Map)
     */
    @Override
    public void commit(Map<String, String> commitUserData) {
        // nop
        // typically, parent or child index resources are writable.
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.finance.fraud.txserver.index.ReadableIndexDAO#commit()
     */
    @Override
    public void commit() {
    }

}
