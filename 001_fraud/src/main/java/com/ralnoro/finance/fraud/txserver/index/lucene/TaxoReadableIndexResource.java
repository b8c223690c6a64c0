/*
 * Gives read access to a taxonomy index that sits beside a regular Lucene index. The taxonomy
 * reader is opened on demand from the configuration's facet directory, while the searcher is
 * borrowed from the wrapped LuceneReadableIndexResource. open does nothing when a reader already
 * exists, and getTaxoReader calls it, so callers such as the DAO need not open first. close
 * releases the reader and clears it, so a later open reopens it. This resource and the writable
 * one each use a default FacetsConfig.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import com.ralnoro.finance.fraud.txserver.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.IndexResource;

import java.io.IOException;
import java.io.Serializable;

import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.search.IndexSearcher;
import org.joda.time.Period;

public class TaxoReadableIndexResource <V, PK extends Serializable> extends FacetReadableIndexResource<V, PK>
{
    private final FacetsConfig facetConfig = new FacetsConfig();
    private TaxonomyReader reader;
    private final LuceneConfiguration luceneConfig;
    private final LuceneReadableIndexResource<V, PK> indexRes;

    public TaxoReadableIndexResource (String schemaName, String name, LuceneConfiguration config, Class<V> type, LuceneReadableIndexResource<V, PK> indexResource)
    {
        super (schemaName, name, config, type, indexResource);
        luceneConfig = config;
        indexRes = indexResource;
    }

    @Override
    public IndexResource<V, PK> open()
    throws IndexException
    {
        if (reader == null)
        {
            try
            {
                reader = new DirectoryTaxonomyReader(luceneConfig.createFacetDirectory(getSchemaName(), getName(), false));
            }
            catch (IOException e)
            {
                throw new IndexException(e.getLocalizedMessage(), e);
            }
        }
        return this;
    }

    @Override
    public void close ()
    throws IndexException
    {
        if (reader != null)
        {
            try
            {
                reader.close();
                // Cleared only after a successful close; if close throws, the reader stays set and
                // isOpen still reports true.
                reader = null;
            }
            catch (IOException e)
            {
                throw new IndexException(e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public void purge (String latestIndexName, Period retentionPeriod, int minimumToKeep)
    throws IndexException
    {
    }

    @Override
    public boolean isOpen ()
    {
        return reader != null;
    }

    FacetsConfig getFacetConfig ()
    {
        return facetConfig;
    }

    TaxonomyReader getTaxoReader ()
    throws IndexException
    {
        // Opens the reader if needed, so a closed resource reopens on first use.
        open();
        return reader;
    }

    IndexSearcher getIndexSearcher ()
    	throws IndexException
    {
    	IndexSearcher searcher = null;
    	// Null when no wrapped resource was given.
    	if (indexRes != null)
    	{
    		searcher = indexRes.getIndexSearcher();
    	}

    	return searcher;
    }
}
