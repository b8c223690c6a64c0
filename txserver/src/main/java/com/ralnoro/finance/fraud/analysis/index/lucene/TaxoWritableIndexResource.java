/*
 * Holds the Lucene taxonomy writer for the facet part of an index resource. open creates the
 * writer on a facet directory taken from the config adapter, and close shuts the parent resource,
 * the writer and that directory in turn. Documents go through postProcess, where the FacetsConfig
 * uses the writer to turn facet fields into taxonomy entries, so open has to come before
 * postProcess. commit passes optional user data to the writer before committing it.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.exceptions.IndexException;
import com.ralnoro.finance.fraud.analysis.index.FacetWritableIndexResource;
import com.ralnoro.finance.fraud.analysis.index.IndexResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.store.Directory;
import org.joda.time.Period;

public class TaxoWritableIndexResource <V, PK extends Serializable> extends FacetWritableIndexResource<V, PK>
{
    private final FacetsConfig facetConfig = new FacetsConfig();
    private DirectoryTaxonomyWriter writer;
    private GuidedRuleConfigAdapter luceneConfig;

    public TaxoWritableIndexResource (String schemaName, String name, GuidedRuleConfigAdapter config, Class<V> type, IndexResource<V, PK> indexResource)
    {
        super (schemaName, name, config, type, indexResource);
        luceneConfig = config;
    }

    @Override
    public IndexResource<V, PK> open()
    throws IndexException
    {
        // Only the first call creates a writer; later calls keep it, and isOpen stays true until
        // close sets it back to null.
        if (writer == null)
        {
            try
            {
                writer = new DirectoryTaxonomyWriter(luceneConfig.createFacetDirectory(getSchemaName(), getName(), true));
                System.out.println("Opened TaxoIndex Write:" + writer.getDirectory());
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
        // The parent resource is closed first; the taxonomy writer and its directory follow.
        super.close();
        if (writer != null)
        {
            try
            {
                writer.close();
                // The directory is read through the writer, so it must be taken before writer is
                // set to null.
                Directory dir = getDirectory();
                System.out.println("Close Taxo Index Session " + dir);
                dir.close();
                writer = null;
            }
            catch (IOException e)
            {
                throw new IndexException(e.getLocalizedMessage(), e);
            }
        }
    }

    private Directory getDirectory ()
    {
        return writer.getDirectory();
    }

    @Override
    public void purge (String latestIndexName, Period retentionPeriod, int minimumToKeep)
    throws IndexException
    {
    }

    @Override
    public void purgeAll (Collection<String> indices)
    throws IndexException
    {
    }

    @Override
    public boolean isOpen ()
    {
        return writer != null;
    }

    Document postProcess(Document document)
    throws IndexException
    {
        try
        {
            // Needs the writer from open, because facetConfig.build writes the facet labels
            // through it.
            Document ret = facetConfig.build(writer, document);
            return ret;
        }
        catch (IOException e)
        {
            throw new IndexException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void commit () throws IndexException
    {
        // Same as commit with user data null, so only the writer's pending changes are committed.
        commit(null);
    }

    @Override
    public void commit (Map<String, String> userCommitData) throws IndexException
    {
        // Without an open writer there is nothing to commit, and the call does nothing.
        if (writer != null)
        {
            // With null user data no commit data is set here, and whatever the writer already
            // holds is left as it is.
            if (userCommitData != null)
            {
                writer.setLiveCommitData(userCommitData.entrySet());
            }
            try
            {
                writer.commit();
                System.out.println("Committed TaxoIndex Write:" + writer.getDirectory());
            }
            catch (IOException e)
            {
                throw new IndexException(e.getLocalizedMessage(), e);
            }
        }
    }
}
