/*
 * Owns the IndexWriter for one Lucene index and, optionally, a TaxoWritableIndexResource parent
 * that is opened, committed and asked to post-process documents alongside it. The writer is opened
 * lazily by open or getIndexWriter on a directory that may be created. commit sends the parent's
 * commit first, then this writer's. close shuts the writer and then its directory.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.joda.time.Period;

public class LuceneWritableIndexResource <V,PK extends Serializable> extends WritableIndexResource<V,PK> {
    private static final Logger trace = Logger.getLogger(LuceneWritableIndexResource.class);
    private final IndexWriterConfig iwc;
    /**
     * Null while closed; isOpen, commit and close go by it.
     */
    private IndexWriter writer;
    private TaxoWritableIndexResource<V, PK> parent;
    public LuceneWritableIndexResource(String schemaName, String name, LuceneConfiguration config, Class<V> cls) {
        super(schemaName, name, config, cls);
        // A writer configuration is created here; open creates a fresh one for each new writer.
        this.iwc = config.createIndexWriterConfig();
    }
    /**
     * Once set, getIndexWriter opens the parent as well, and commit and postProcess pass through
     * it.
     */
    void setTaxonomyResource(TaxoWritableIndexResource<V, PK> parent) {
        this.parent =  parent;
    }
    private LuceneConfiguration getLuceneConfiguration() {
        return (LuceneConfiguration) super.getIndexConfiguration();
    }
    /* (non-Javadoc)
     * @see com.ralnoro.finance.fraud.txserver.index.IndexResource#open()
     */
    @Override
    public IndexResource<V, PK> open() throws IndexException {
        if (writer == null) {
            try { 
                // true lets the index directory be created when it does not exist yet.
                writer = new IndexWriter(getLuceneConfiguration().createIndexDirectory(getSchemaName(), getName(), true), getLuceneConfiguration().createIndexWriterConfig());
                trace.debug("Opened Index Write:" + writer.getDirectory());
            } catch (IOException e) {
                throw new IndexException(e.getLocalizedMessage(), e);
            }
        }
        return this;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finance.fraud.txserver.index.IndexResource#commit()
     */
    @Override
    public void commit() throws IndexException {
        // A null map means committing without setting user data, on both the parent and this
        // writer.
        commit(null);
    }
    /* (non-Javadoc)
     * @see com.ralnoro.finance.fraud.txserver.index.IndexResource#commit(java.util.Map)
     */
    @Override
    public void commit(Map<String, String> userCommitData)  throws IndexException {
        if (parent != null) {
            if (userCommitData!=null) {
                // The parent commits before this writer, with the same user data when given.
                parent.commit(userCommitData);
            } else {
                parent.commit();
            }
        }
        if (writer!=null) {
            try {
                // With null user data, no new data is set before committing.
                if (userCommitData!=null)
                    writer.setCommitData(userCommitData);
                // Nothing is committed here while the writer is not open.
                writer.commit();
                trace.debug("Committed Index Write:"+writer.getDirectory());
            } catch (IOException e) {
                throw new IndexException(e.getLocalizedMessage(), e);
            }
        }
    }
    /* (non-Javadoc)
     * @see com.ralnoro.finance.fraud.txserver.index.IndexResource#close()
     */
    @Override
    public void close() throws IndexException {
        if (writer!=null) {
            try {
                writer.close();
                // The directory is closed after the writer; writer is cleared only when both
                // succeed, so a failure leaves isOpen true.
                Directory dir = getDirectory();
                trace.debug("Close Index Session " + dir);
                dir.close();
                writer = null;
            } catch (IOException e) {
                throw new IndexException(e.getLocalizedMessage(), e);
            }
        }
    }

    private Directory getDirectory() {
        // Needs an open writer.
        return writer.getDirectory();
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finance.fraud.txserver.index.IndexResource#purge(java.lang.String, org.joda.time.Period, int)
     */
    @Override
    public void purge(String latestIndexName, Period retentionPeriod, int minimumToKeep) throws IndexException {
        try {
            // Opens the writer if needed and removes every document, whatever the arguments;
            // readers see the removal only after the next commit.
            getIndexWriter().deleteAll();
        } catch (IOException e) {
            throw new IndexException(e.getLocalizedMessage(), e);
        }

    }

    /* (non-Javadoc)
     * @see com.ralnoro.finance.fraud.txserver.index.IndexResource#isOpen()
     */
    @Override
    public boolean isOpen() {
        return writer != null;
    }

    IndexWriter getIndexWriter() throws IndexException {
        // Opens this writer and then the parent, so the taxonomy is ready whenever documents are
        // written.
        open();
        if (parent!=null)
            parent.open();
        return writer;
    }
    Query getQuery(String queryString) throws IndexException {
        Query query = null;
        try {
            query = getLuceneConfiguration().getQuery(null, queryString);
        } catch (ParseException e) {
            throw new IndexException(e.getLocalizedMessage(),e);
        }
        return query;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finance.fraud.txserver.index.lucene.LuceneReadableIndexResource#getDocumentMapper()
     */
    DocumentMapper getDocumentMapper() {
        // A new mapper is built on each call.
        return new DocumentMapper(getLuceneConfiguration());
    }

    // Lets the taxonomy resource, if any, process the document before it is added.
    Document postProcess(Document document) throws IndexException {
        Document ret = document;
        // Without a parent, the document is returned unchanged.
        if (parent!=null)
            ret = parent.postProcess(ret);
        return ret;
    }
}
