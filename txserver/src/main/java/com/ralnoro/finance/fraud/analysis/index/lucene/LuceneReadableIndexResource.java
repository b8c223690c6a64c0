/*
 * Holds the reader, searcher and directory for one read-only Lucene index and computes its
 * metadata. open() opens them lazily and only once; close() releases the reader and clears all
 * three fields so that a later open() starts fresh. getIndexSearcher opens on demand, while
 * calcTotalFileSize reads the directory field, so a metadata call needs open() to have run first.
 * initMetadata fills the document count, the per-field distinct term counts with numeric min and
 * max values, the total term count, the indexed field count and the disk size.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;
import com.ralnoro.finance.fraud.analysis.index.ReadableIndexResource;
import com.ralnoro.finserv.common.analysis.data.model.FieldTermCountDto;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.BytesRef;
import org.joda.time.Period;

public class LuceneReadableIndexResource<V, PK extends Serializable> extends ReadableIndexResource<V, PK> {
	private IndexReader reader;
	private IndexSearcher searcher;
	private Directory directory;
	

	public LuceneReadableIndexResource(String schemaName, String name, GuidedRuleConfigAdapter config, Class<V> type) {
		super(schemaName, name, config, type);
	}

	@Override
	public IndexResource<V,PK> open() throws IndexException {
		// Opening is skipped while a reader exists, so repeated calls share one reader and one
		// searcher.
		if (reader == null) {
			try {
				directory = getLuceneConfiguration().createIndexDirectory(getSchemaName(), getName(), false);
				reader = DirectoryReader.open(directory);
			} catch (IOException e) {
				throw new IndexException(e.getLocalizedMessage(), e);
			}
			// The searcher uses the configured search pool to search index segments in parallel.
			searcher = new IndexSearcher(reader, getLuceneConfiguration().getSearchPool());
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	protected GuidedRuleConfigAdapter getLuceneConfiguration() {
		return (GuidedRuleConfigAdapter) super.getIndexConfiguration();
	}
	
	@Override
	public void close() throws IndexException {
		if (reader != null) {
			try {
				reader.close();
				// The fields are cleared only after reader.close() succeeds; if close throws, the
				// object still counts as open.
				searcher = null;
				reader = null;
				directory = null;
			} catch (IOException e) {
				throw new IndexException(e.getLocalizedMessage(), e);
			}
		}
	}

	@Override
	public void purge(String latestIndexName, Period retentionPeriod, int minimumToKeep) throws IndexException {
		// Not supported on a read-only index
	}

	@Override
	public void purgeAll(Collection<String> indices) throws IndexException {
		// Not supported on a read-only index
		
	}

	IndexSearcher getIndexSearcher() throws IndexException {
		this.open();
		IndexSearcher searcher2 = this.searcher;
		return searcher2;
	}

	Query getQuery(String queryString) throws IndexException {
		Query query = null;
		try {
			query = getLuceneConfiguration().getQuery(queryString);
			return query;
		} catch (ParseException e) {
			throw new IndexException(e.getLocalizedMessage(),e);
		}
	}

	
	/**
	 * Builds a new mapper on every call.
	 */
	DocumentMapper getDocumentMapper() {
		return new DocumentMapper(getLuceneConfiguration());
	}

	@Override
	public boolean isOpen() {
		return this.reader!=null;
	}
	
	@Override
	public void commit() throws IndexException {
		// Not supported on a read-only index
		
	}
	
	@Override
	public void commit(Map<String, String> userCommitData) throws IndexException {
		// Not supported on a read-only index
		
	}

	/**
	 * Combines each leaf's point-value range with the min and max already stored on ftc, comparing
	 * values as doubles. For example, stored 3..7 and a leaf with 5..9 give min 3 and max 9.
	 * Leaves without point values for the field change nothing, but a reader with no leaves sets
	 * both values to null.
	 */
	private FieldTermCountDto setMinAndMax(IndexReader r, FieldTermCountDto ftc, LuceneFieldType fieldType,SchemaField lf) throws IOException {
		Number overallMin = null;
		Number overallMax = null;
		for (LeafReaderContext context : r.leaves() ) {
			overallMin = ftc.getMin();
			overallMax = ftc.getMax();
			LeafReader lr = context.reader();
			PointValues pointValues = lr.getPointValues(ftc.getTermName());
			if (pointValues != null) {
				Number max = fieldType.getMax(pointValues.getMaxPackedValue(), lf);
				Number min = fieldType.getMin(pointValues.getMinPackedValue(), lf);
				if (overallMin == null) {
					ftc.setMin(min);
					overallMin = min;
				} else if (min.doubleValue() < overallMin.doubleValue()) {
					ftc.setMin(min);
					overallMin = min;
				}
				if (overallMax == null || max.doubleValue() > overallMax.doubleValue()) {
					ftc.setMax(max);
					overallMax = max;
				} 
			}
		}
		ftc.setMax(overallMax);
		ftc.setMin(overallMin);
		return ftc;
	}

	/**
	 * For each indexed field, distinct term strings are collected across all segments to give the
	 * field's term count, while numTerms counts every term of every segment and field. For
	 * example, a term "a" present in two segments adds 1 to the field's count and 2 to numTerms.
	 * Registered numeric fields also get their min and max from each segment.
	 */
	private LuceneIndex initTermCounts(IndexReader r, LuceneIndex index) throws IOException {
		if (index == null) {
			index = new LuceneIndex(null, null);
		}
		LuceneIndexType indexType = getLuceneConfiguration().getIndexType();
		int numTerms = 0;
		Collection<String> fields = FieldInfos.getIndexedFields(r);
		for (String fld : fields) {
			Set<String> listRet = new HashSet<String>();
			FieldTermCountDto ftc = new FieldTermCountDto();
			ftc.setTermName(fld);
			for (LeafReaderContext leaf : r.leaves()) {
				LeafReader leafReader = leaf.reader();
				SchemaField lf = indexType.getRegisteredField(fld);
				if (lf!= null && lf.isNumber()) {
					LuceneFieldType fieldType = LuceneFieldType.valueOf(lf);
					if (fieldType!=null) {
						// The leaf reader is passed as the whole reader, so setMinAndMax sees just
						// this one segment and merges it into ftc.
						setMinAndMax(leafReader, ftc, fieldType,lf);
					}
				}
				Terms terms = leafReader.terms(fld);
				if (terms != null) {
					TermsEnum te = terms.iterator();
					BytesRef ret = null;
					while ((ret = te.next()) != null) {
						String retString = ret.utf8ToString();
						if (listRet.size() == 0) {
							listRet.add(retString);
						} else if (!listRet.contains(retString)) {
							listRet.add(retString);
						}
						numTerms++;
					}
				}
			}
			ftc.setTermCount(listRet.size());
			index.add(fld, ftc);
		}
		index.setNumTerms(numTerms);
		return index;
	}

	/**
	 * With indexedOnly, fields whose IndexOptions are NONE are dropped, for example those holding
	 * only stored values, doc values or points.
	 */
	private Collection<String> fieldNames(IndexReader r, boolean indexedOnly) throws IOException {
		FieldInfos infos = FieldInfos.getMergedFieldInfos(r);
		Set<String> res = new HashSet<String>();
		for (FieldInfo info : infos) {
			if (indexedOnly) {
				if (info.getIndexOptions() != IndexOptions.NONE) {
					res.add(info.name);
				}
			} else {
				res.add(info.name);
			}
		}
		return res;
	}
	
	private long calcTotalFileSize() throws IOException {
		long totalFileSize = 0;
		String[] files = null;
		// Uses this resource's open directory, not the reader passed to initMetadata, so open()
		// must have run first.
		files = directory.listAll();
		if (files == null) {
			return totalFileSize;
		}
		for (int i = 0; i < files.length; i++) {
			totalFileSize += directory.fileLength(files[i]);
		}
		return totalFileSize;
	}

	/**
	 * initialize metadata (document, term and field counts, disk size) of the given index from the reader
	 */
	public LuceneIndex initMetadata(LuceneIndex ret, IndexReader reader) throws IndexException {
		// IndexReader.numDocs leaves out deleted documents.
		ret.setNumDocuments(reader.numDocs());
		try {
			initTermCounts(reader, ret);
			ret.setNumFields(fieldNames(reader, true).size());
			ret.setDiskSize(calcTotalFileSize());
			return ret;
		} catch (IOException e) {
			throw new IndexException(e.getLocalizedMessage(), e);
		}
	}
}
