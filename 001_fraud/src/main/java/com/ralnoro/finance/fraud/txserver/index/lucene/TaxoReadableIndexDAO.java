/*
 * Runs facet-count queries against a taxonomy-backed Lucene index and turns the counts into
 * FieldValuesTreeNode trees. Queries arrive as strings parsed by LuceneConfiguration or as built
 * Query objects. Each path collects hits into a FacetsCollector, counts them with
 * FastTaxonomyFacetCounts or DrillSideways, and getResults takes the top children of each
 * requested field. getFilteredValuesAndCounts runs a base query and an optional numerator query
 * under the same scope, merge pairs the two lists by dimension into RatioFacetResult wrappers, and
 * getFacetResults builds the tree. The searcher and taxonomy reader both come from the shared
 * resource, whose getTaxoReader opens it on demand.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import com.ralnoro.finance.fraud.txserver.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.FacetReadableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.FieldValuesTreeNode;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.RootFieldValuesTreeNode;
import com.ralnoro.finance.fraud.txserver.index.stream.Scope;
import com.ralnoro.finance.fraud.txserver.index.stream.Window;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.DrillSideways;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.NumericUtils;

/**
 * Lucene implementation of {@link FacetIndexDAO}.
 *
 * @param <V>  the Type (effectively the Database table).
 * @param <PK> the Primary Key type of the Type. May be a concatenation
 *             of mapped keys.
 *
 */
public class TaxoReadableIndexDAO<V, PK extends Serializable> implements FacetIndexDAO
{
    private final TaxoReadableIndexResource<V, PK> ir;
    private final Class<V> type;

    public TaxoReadableIndexDAO (FacetReadableIndexResource<V, PK> resource, Class<V> type)
    {
        // The resource must be a TaxoReadableIndexResource, otherwise construction fails with
        // ClassCastException.
        this.ir = (TaxoReadableIndexResource)resource;
        this.type = type;
    }

    private LuceneConfiguration getLuceneConfiguration ()
    {
        return (LuceneConfiguration) ir.getIndexConfiguration();
    }

    public List<FacetResult> facetsOnly (Query query, int limit, String... outputFields)
    throws IndexException, IOException, ParseException
    {
        FacetsCollector fc = new FacetsCollector();
        // Collects every matching hit with no ranking; only the facet counts are used.
        ir.getIndexSearcher().search(query, fc);

        Facets facets = new FastTaxonomyFacetCounts(ir.getTaxoReader(), ir.getFacetConfig(), fc);
            return getResults (facets, limit, outputFields);
    }

    public List<FacetResult> facetsOnly (String queryStr, int limit, String... outputFields)
    throws IndexException, IOException, ParseException
    {
        // The string is parsed by the configuration, and a bad query surfaces as ParseException.
        Query query = getLuceneConfiguration().getQuery("*", queryStr);
        return facetsOnly (query, limit, outputFields);
    }

    public List<FacetResult> facetsWithSearch (String queryStr, int limit, String... outputFields)
    throws IndexException, IOException, ParseException
    {
        Query query = getLuceneConfiguration().getQuery("*", queryStr);
        FacetsCollector fc = new FacetsCollector();
        // Unlike facetsOnly, this also gathers the configured top-N documents while collecting,
        // but only the facet counts are returned.
        FacetsCollector.search(ir.getIndexSearcher(), query, getLuceneConfiguration().getSearchableTopN(), fc);
        Facets facets = new FastTaxonomyFacetCounts(ir.getTaxoReader(), ir.getFacetConfig(), fc);
        return getResults (facets, limit, outputFields);
    }

    public List<FacetResult> drillDownFacets (String[] outputFields, int limit, String... facetsWithValuePaths)
    throws IOException, IndexException
    {
        // Each entry names a dimension with its value paths, split by getPaths; different
        // dimensions are ANDed, while values added for the same dimension are ORed.
        DrillDownQuery q = new DrillDownQuery(ir.getFacetConfig());
        for (String dimWithValuePaths : facetsWithValuePaths)
        {
	        LuceneConfiguration.LabelAndValues paths = getLuceneConfiguration().getPaths(dimWithValuePaths);
            q.add(paths.dim, paths.paths);
        }

        FacetsCollector fc = new FacetsCollector();
        FacetsCollector.search(ir.getIndexSearcher(), q, getLuceneConfiguration().getSearchableTopN(), fc);
        Facets facets = new FastTaxonomyFacetCounts(ir.getTaxoReader(), ir.getFacetConfig(), fc);
        return getResults (facets, limit, outputFields);
    }

    public List<FacetResult> drillSidewaysFacets (String[] outputFields, int limit, String... facetsWithValuePaths)
    throws IOException, IndexException
    {
        DrillDownQuery q = new DrillDownQuery(ir.getFacetConfig());
        for (String dimWithValuePaths : facetsWithValuePaths)
        {
	        LuceneConfiguration.LabelAndValues paths = getLuceneConfiguration().getPaths(dimWithValuePaths);
            q.add(paths.dim, paths.paths);
        }

        // DrillSideways counts each drilled dimension as if its own constraint were removed, so
        // siblings of a selected value keep their counts.
        DrillSideways ds = new DrillSideways(ir.getIndexSearcher(), ir.getFacetConfig(), ir.getTaxoReader());
        DrillSideways.DrillSidewaysResult result = ds.search(q, getLuceneConfiguration().getSearchableTopN());
        return getResults (result.facets, limit, outputFields);
    }

    /**
     * Names are trimmed and blank ones skipped; null outputFields gives an empty list. Fields with
     * no facet data are dropped, so the list can be shorter than outputFields, and positions need
     * not line up.
     */
    private List<FacetResult> getResults (Facets facets, int limit,String... outputFields)
    throws IOException
    {
        List<FacetResult> results = new ArrayList<>();
        if (outputFields != null)
        {
            for (String field : outputFields)
            {
                field = field.trim();
                if (!field.isEmpty())
                {
                    FacetResult allResults = facets.getTopChildren(limit, field);
                    if (allResults != null)
                    {
                        results.add(allResults);
                    }
                }
            }
        }

        return results;
    }

    /**
     * A new root is built only when root is null, which every caller here passes. For any other
     * root, total stays 0 and the score ranges and total are left as they were. Each facet becomes
     * a field node under the root with one child per label, holding the count, the numerator
     * sub-size and a percent against total. The field node's size is the number of labels
     * returned, not a hit count.
     */
    private FieldValuesTreeNode getFacetResults (List<IFacetResult> facetResults, RootFieldValuesTreeNode root, Window dataWindow)
    {
        int matchCount = 0, total = 0;
        if (root == null)
        {
            root = new RootFieldValuesTreeNode();
            root.setScoreRanges(getLuceneConfiguration().getScoreRanges());

            LuceneIndex index = getLuceneConfiguration().getIndexType().getSnapshot(ir.getSchemaName()).getLuceneIndex(ir.getName());
            total = index.getNumDocuments();
            if (dataWindow != null)
            {
                // A negative scope size means none is known, so the full document count stays; a
                // size of 0 is accepted.
                int pwSize = index.getScopeSize(dataWindow.getName());
                if (pwSize > -1)
                {
                    total = pwSize;
                }
            }
            root.setTotal(total);
        }

        if (facetResults != null)
        {
            // Counts every entry, including null ones that get no node.
            root.setSize(facetResults.size());
            for (IFacetResult facetResult : facetResults) 
            {
                if (facetResult != null)
                {
                    FieldValuesTreeNode fieldNode = new FieldValuesTreeNode(facetResult.dim(), root);
                    LabelAndValue[] labelValues = facetResult.labelValues();
                    if (labelValues != null)
                    {
                        for (LabelAndValue labelAndValue : labelValues)
                        {
                            FieldValuesTreeNode node = new FieldValuesTreeNode (labelAndValue.label, fieldNode);
                            node.setSize(labelAndValue.value.intValue());
                            node.setSubSize(facetResult.getSubSizeByLabel(labelAndValue.label));
                            node.setPercent(total);
                        }
                        fieldNode.setSize(labelValues.length);
                    }
                    // The root count is the largest dimension value seen, starting from 0. For
                    // example, dimensions with values 120 and 80 give a count of 120.
                    matchCount = Math.max(matchCount, facetResult.value().intValue());
                }
            }
        }
        root.setCount(matchCount);

        return root;
    }

    @Override
    public com.ralnoro.finance.fraud.txserver.index.FieldValuesTreeNode getDistinctValuesAndCounts (String fieldName, int limit)
    throws IndexException
    {
        FieldValuesTreeNode root = null;
        List<FacetResult> facetResults;
        try
        {
            // Matches all documents and merges with an empty numerator list, so every sub-size is
            // null and total is the whole index.
            facetResults = facetsOnly("*", limit, fieldName);
        }
        catch (IOException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }
        catch (ParseException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }

        root = getFacetResults (merge (facetResults, new ArrayList<FacetResult>()), null, null);
        return root;
    }

    @Override
    public int getDistinctCount (String fieldName)
    throws IndexException
    {
        int ret = 0;
        try
        {
            // Uses the largest limit and adds up childCount, the number of distinct labels in the
            // dimension, which does not depend on limit. A field with no facet data gives 0.
            List<FacetResult> facetResults = facetsOnly("*", Integer.MAX_VALUE, fieldName);
            for (FacetResult facetResult : facetResults)
            {
                ret += facetResult.childCount;
            }

            return ret;
        }
        catch (IOException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }
        catch (ParseException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int getDocumentCount ()
    throws IndexException
    {
        // numDocs excludes deleted documents.
        return ir.getIndexSearcher().getIndexReader().numDocs();
    }

    @Override
    public int getDocumentCount (String queryStr)
    throws IndexException
    {
        int count = 0;
        Query query;
        try
        {
            query = getLuceneConfiguration().getQuery("*", queryStr);
            count = ir.getIndexSearcher().count(query);
            return count;
        }
        catch (ParseException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }
        catch (IOException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }
    }

    @Override
    public FieldValuesTreeNode getFilteredValuesAndCounts (String queryStr, String[] outputFields, String numeratorQueryStr, Scope scope, int limit)
    throws IndexException
    {
        List<IFacetResult> allFacetResults;
        try
        {
            List<FacetResult> facetResults = new ArrayList<>(0);
            Query query = null;
            Query queryScope = null;
            // The scope query goes in as a FILTER clause, so it restricts hits without affecting
            // scoring, while the parsed query is a MUST clause.
            BooleanQuery.Builder scopeQuery = new BooleanQuery.Builder();
            if (scope != null)
            {
                queryScope = getQueryScope (scope);
                if (queryScope != null)
                {
                    scopeQuery.add(queryScope, BooleanClause.Occur.FILTER);
                }
            }

            // If a scope is given but the index has no query for it, the base query is skipped,
            // facetResults stays empty and query stays null.
            if (scope == null || queryScope != null)
            {
                query = getLuceneConfiguration().getQuery("*", queryStr);
                scopeQuery.add(query, BooleanClause.Occur.MUST);
                facetResults = facetsOnly(scopeQuery.build(), limit, outputFields);
            }

            List<FacetResult> numeratorFacetResults = new ArrayList<>(0);
            // Reset so the numerator path looks up the scope again on its own.
            queryScope = null;
            if (numeratorQueryStr != null)
            {
                BooleanQuery.Builder ratioQuery = new BooleanQuery.Builder();
                if (scope != null)
                {
                    queryScope = getQueryScope (scope);
                    if (queryScope != null)
                    {
                        ratioQuery.add(queryScope, BooleanClause.Occur.FILTER);
                    }
                }

                if (scope == null || queryScope != null)
                {
                    Query numeratorQuery = getLuceneConfiguration().getQuery("*", numeratorQueryStr);
                    // The numerator is ANDed with the scope filter and the base query, so its
                    // counts are a subset of the base counts. For example, if label X has 40 base
                    // hits and 6 of them also match the numerator, node X gets size 40 and
                    // sub-size 6.
                    ratioQuery.add(numeratorQuery, BooleanClause.Occur.MUST);
                    if (query != null)
                    {
                        ratioQuery.add(query, BooleanClause.Occur.MUST);
                    }
                    numeratorFacetResults = facetsOnly(ratioQuery.build(), limit, outputFields);
                }
            }
            allFacetResults = merge (facetResults, numeratorFacetResults);
        }
        catch (IOException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }
        catch (ParseException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }

        // The scope is passed as the window, so percents are taken against the scope size when the
        // index reports one.
        return getFacetResults(allFacetResults, null, scope);
    }

    /**
     * Looks up the Scope registered under the window's name in the current index snapshot; a null
     * window or an unknown name gives null, which callers treat as no scope query.
     */
    private Query getQueryScope (Window dataWindow)
    {
        Query ret = null;
        LuceneIndex index = getLuceneConfiguration().getIndexType().getSnapshot(ir.getSchemaName()).getLuceneIndex(ir.getName());
        if (dataWindow != null)
        {
            Scope scope = index.getScope(dataWindow.getName());
            if (scope != null)
            {
                ret = scope.getQuery();
            }
        }

        return ret;
    }

    /**
     * The window only chooses the total used for percents; hits and counts come from queryStr over
     * the whole index.
     */
    public FieldValuesTreeNode getFilteredValuesAndCountsSimple (String queryStr, String[] outputFields, String numeratorQuery, Window dataWindow, int limit)
    throws IndexException
    {
        List<FacetResult> facetResults = null;
        try
        {
            facetResults = facetsOnly(queryStr, limit, outputFields);
        }
        catch (IOException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }
        catch (ParseException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }


        FieldValuesTreeNode root = getFacetResults (merge (facetResults, new ArrayList<FacetResult>()), null, dataWindow);
        return root;
    }

    /**
     * Builds one wrapper per base result, in order, and offers every numerator result to each
     * wrapper, which keeps only those with the same dimension. The work grows as the product of
     * the two list sizes. A null numerator list leaves all sub-sizes null.
     */
    private List<IFacetResult> merge (List<FacetResult> facetResults, List<FacetResult> ratioFacetResults)
    {
        int facetResultSize = facetResults.size(), numeratorFacetResultSize = ratioFacetResults != null ? ratioFacetResults.size() : 0;
        List<IFacetResult> ret = new ArrayList<IFacetResult>(Math.max(facetResultSize, numeratorFacetResultSize));
        for (FacetResult facetResultElem : facetResults)
        {
            RatioFacetResult ffr = new RatioFacetResult (facetResultElem);
            ret.add(ffr);
            if (ratioFacetResults != null)
            {
                for (FacetResult fraudFacetResultElem : ratioFacetResults)
                {
                    ffr.addEnrichDataIfValid (fraudFacetResultElem);
                }
            }
        }

        return ret;
    }

    @Override
    public <T> int getFrequencyCount (String fieldName, T value)
    {
        return 0;
    }

    @Override
    public <T extends Number> T max (String fieldName, Class<T> t)
    throws IndexException
    {
        T ret = null;
        try
        {
            // MultiFields merges the field's terms across segments, and getMaxInt or getMaxLong
            // reads the largest numeric term. Any type other than Integer or Long returns null.
            Terms terms = MultiFields.getTerms(ir.getIndexSearcher().getIndexReader(), fieldName);
            if (t == Integer.class)
            {
                ret = (T) new Integer (NumericUtils.getMaxInt(terms));
            }
            else if (t == Long.class)
            {
                ret = (T) new Long (NumericUtils.getMaxLong(terms));
            }

            return ret;
        }
        catch (IOException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }
        catch (IndexException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }
    }

    @Override
    public <T extends Number> T min (String fieldName, Class<T> t)
    throws IndexException
    {
        T ret = null;
        try
        {
            Terms terms = MultiFields.getTerms(ir.getIndexSearcher().getIndexReader(), fieldName);
            if (t == Integer.class)
            {
                ret = (T) new Integer (NumericUtils.getMinInt(terms));
            }
            else if (t == Long.class)
            {
                ret = (T) new Long (NumericUtils.getMinLong(terms));
            }
            else if (t == Double.class)
            {
            	terms.getMin();
            	// Decodes the smallest term's bytes as a prefix-coded long, then converts it back
            	// to a double with sortableLongToDouble.
            	ret = (T) new Double (NumericUtils.sortableLongToDouble(NumericUtils.prefixCodedToLong(terms.getMin())));
            }

            return ret;
        }
        catch (IOException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }
        catch (IndexException e)
        {
            throw new IndexException (e.getLocalizedMessage(), e);
        }
    }

    public Class<V> getType ()
    {
        return type;
    }
}
