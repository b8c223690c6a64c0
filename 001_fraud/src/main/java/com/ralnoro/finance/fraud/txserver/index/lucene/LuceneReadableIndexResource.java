/*
 * Wraps one Lucene index directory for reading. open lazily creates the Directory, a
 * DirectoryReader on it and an IndexSearcher that runs on the configuration's search pool, and
 * close releases the reader and clears all three. getIndexSearcher opens on demand, so the DAO
 * never calls open itself. initMetadata gathers into a LuceneIndex the live document count,
 * per-field term counts with min and max for numeric fields, the number of indexed fields and the
 * total file size.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;
import com.ralnoro.finance.fraud.txserver.index.ReadableIndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.CompositeReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.SlowCompositeReaderWrapper;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.BytesRef;
import org.joda.time.Period;

public class LuceneReadableIndexResource<V, PK extends Serializable> extends ReadableIndexResource<V, PK> {

    /**
     * All three are null while closed and are set together by open; isOpen checks only the reader.
     */
    private IndexReader reader;
    private IndexSearcher searcher;
    private Directory directory;

    public LuceneReadableIndexResource(String schemaName, String name, LuceneConfiguration config, Class<V> type) {
        super(schemaName, name, config, type);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.finance.fraud.txserver.index.IndexResource#open()
     */
    @Override
    public IndexResource<V, PK> open() throws IndexException {
        if (reader == null) {
            try {
                // false asks for an existing directory without creating one; if opening fails, the
                // IOException becomes an IndexException and reader stays null.
                directory = getLuceneConfiguration().createIndexDirectory(getSchemaName(), getName(), false);
                reader = DirectoryReader.open(directory);
            } catch (IOException e) {
                throw new IndexException(e.getLocalizedMessage(), e);
            }
            // The reader shows the index as of opening; commits made later by a writer are not
            // seen until close and a new open.
            searcher = new IndexSearcher(reader, getLuceneConfiguration().getSearchPool());
        }
        return this;
    }

    protected LuceneConfiguration getLuceneConfiguration() {
        return (LuceneConfiguration) super.getIndexConfiguration();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.finance.fraud.txserver.index.IndexResource#close()
     */
    @Override
    public void close() throws IndexException {
        if (reader != null) {
            try {
                reader.close();
                // The fields are cleared only after reader.close succeeds; on failure they stay
                // set, and isOpen still reports true.
                searcher = null;
                reader = null;
                directory = null;
            } catch (IOException e) {
                throw new IndexException(e.getLocalizedMessage(), e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.finance.fraud.txserver.index.IndexResource#purge(java.lang.String,
     * org.joda.time.Period, int)
     */
    @Override
    public void purge(String latestIndexName, Period retentionPeriod, int minimumToKeep) throws IndexException {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.finance.fraud.txserver.index.IndexResource#isOpen()
     */
    @Override
    public boolean isOpen() {
        return reader != null;
    }

    IndexSearcher getIndexSearcher() throws IndexException {
        // Returns at once when a reader already exists, so repeated calls are cheap.
        open();
        return searcher;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.finance.fraud.txserver.index.ReadableIndexResource#getQuery(java
     * .lang.String)
     */
    Query getQuery(String queryString) throws IndexException {
        Query query = null;
        try {
            // Parse failures surface as IndexException carrying the parser's message.
            query = getLuceneConfiguration().getQuery(null, queryString);
        } catch (ParseException e) {
            throw new IndexException(e.getLocalizedMessage(), e);
        }
        return query;
    }

    DocumentMapper getDocumentMapper() {
        // A new mapper is built on each call.
        return new DocumentMapper(getLuceneConfiguration());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.finance.fraud.txserver.index.IndexResource#commit()
     */
    @Override
    public void commit() throws IndexException {
        // no-op; typically writer indices commit.
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralnoro.finance.fraud.txserver.index.IndexResource#commit(java.util.Map)
     */
    @Override
    public void commit(Map<String, String> userCommitData) throws IndexException {
        // no-op; typically writer indices commit.
    }

    /**
     * Adds one FieldTermCount per field plus the term total across all fields to index, creating
     * an unnamed LuceneIndex when none is given.
     */
    private LuceneIndex initTermCounts(IndexReader r, LuceneIndex index) throws IOException {
        if (index == null) {
            index = new LuceneIndex(null, null);
        }
        LuceneIndexType indexType = getLuceneConfiguration().getIndexType();
        int numTerms = 0;
        Fields fields = MultiFields.getFields(reader);
        Iterator<String> fe = fields.iterator();
        TermsEnum te = null;
        while (fe.hasNext()) {
            String fld = fe.next();
            FieldTermCount ftc = new FieldTermCount(fld);
            Terms terms = fields.terms(fld);
            // Unregistered fields fall back to the "*" entry and take its type.
            LuceneField lf = indexType.getRegisteredField(fld);
            if (lf != null && lf.isNumber()) {
                LuceneFieldType fieldType = LuceneFieldType.valueOf(lf);
                if (fieldType != null && terms != null) {
                    // Min and max are set only when both the field type and the terms exist.
                    Number max = fieldType.getMax(terms, lf);
                    Number min = fieldType.getMin(terms, lf);
                    ftc.setMax(max);
                    ftc.setMin(min);
                }
            }
            if (terms != null) {
                te = terms.iterator();
                BytesRef ret = null;
                BytesRef prev = null;
                // For numeric fields, counting stops at the first term that compares not greater
                // than the one before: terms comparing as 1, 5, 9, 3 give a count of 3. Other
                // fields count every term.
                while ((ret = te.next()) != null) {
                    if (lf != null && lf.isNumber()) {
                        LuceneFieldType lft = LuceneFieldType.valueOf(lf);
                        if (ret != null && prev != null) {
                            int val = lft.compareTo(ret, prev, lf);
                            if (val <= 0) {
                                break;
                            }
                        }
                    }
                    ftc.setTermCount(ftc.getTermCount() + 1);
                    numTerms++;
                    // A deep copy is kept because the enum may reuse the returned BytesRef for the
                    // next term, which would make prev track ret.
                    prev = BytesRef.deepCopyOf(ret);
                }
            }
            // Fields without terms are still added, with a count of zero.
            index.add(fld, ftc);
        }
        index.setNumTerms(numTerms);
        return index;
    }

    private Collection<String> fieldNames(IndexReader r, boolean indexedOnly) throws IOException {
        LeafReader reader;
        if (r instanceof CompositeReader) {
            // A composite reader is viewed as a single leaf so that FieldInfos merged across
            // segments are read; the set drops repeated names.
            reader = SlowCompositeReaderWrapper.wrap(r);
        } else {
            reader = (LeafReader) r;
        }
        Set<String> res = new HashSet<>();
        FieldInfos infos = reader.getFieldInfos();
        for (FieldInfo info : infos) {
            if (indexedOnly) {
                // indexedOnly keeps fields with any index options, leaving out fields that are
                // stored only or doc values only.
                if (info.getIndexOptions() != IndexOptions.NONE) {
                    res.add(info.name);
                }
            } else {
                res.add(info.name);
            }
        }
        return res;
    }

    // Sums the length of every file in the index directory.
    private long calcTotalFileSize() throws IOException {
        long totalFileSize = 0;
        String[] files = null;
        // directory is set by open, so this needs the resource to be open.
        files = directory.listAll();
        if (files == null) {
            return totalFileSize;
        }
        for (int i = 0; i < files.length; i++) {
            totalFileSize += directory.fileLength(files[i]);
        }
        return totalFileSize;
    }

    public LuceneIndex initMetadata(LuceneIndex ret, IndexReader reader) throws IndexException {
        // numDocs counts live documents only. Any IOException in the steps below aborts with an
        // IndexException and leaves ret partly filled.
        ret.setNumDocuments(reader.numDocs());
        // Terms based
        try {
            initTermCounts(reader, ret);
            ret.setNumFields(fieldNames(reader, true).size());
            ret.setDiskSize(calcTotalFileSize());
        } catch (IOException e) {
            throw new IndexException(e.getLocalizedMessage(), e);
        }
        return ret;
    }

}
