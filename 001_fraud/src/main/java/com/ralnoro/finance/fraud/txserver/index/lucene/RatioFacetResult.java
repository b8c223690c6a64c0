/*
 * Adapts a Lucene FacetResult to IFacetResult by passing each accessor through to the wrapped
 * result. It also lets a second facet result for the same dimension be folded in as a
 * label-to-count map. The DAO's merge creates one wrapper per base result and offers it every
 * numerator result. getSubSizeByLabel then returns the numerator count for a label, or null when
 * no matching result was added or the label is absent.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.LabelAndValue;

/**
 * Wraps a FacetResult and collects the label counts of matching results as enrich data.
 */
public class RatioFacetResult implements IFacetResult
{
    private FacetResult result;
    /**
     * Created lazily by the first matching result and stays null otherwise, which
     * getSubSizeByLabel reports as null.
     */
    private Map<String, Number> labelValueMap;

    public RatioFacetResult (FacetResult allResults)
    {
        this.result = allResults;
    }

    @Override
    public int childCount ()
    {
        return result.childCount;
    }

    @Override
    public String dim ()
    {
        return result.dim;
    }

    @Override
    public LabelAndValue[] labelValues ()
    {
        return result.labelValues;
    }

    @Override
    public String[] path ()
    {
        return result.path;
    }

    @Override
    public Number value ()
    {
        return result.value;
    }

    @Override
    public Number getSubSizeByLabel(String label) 
    {
        Number subSetSize = null;
        if (labelValueMap != null)
        {
            subSetSize = labelValueMap.get(label);
        }

        return subSetSize;
    }

    public void addEnrichDataIfValid(FacetResult fraudFacetResultElem) 
    {
        // Only results whose dimension equals the wrapped one are taken; if several matching
        // results carry the same label, the last count offered wins.
        if (fraudFacetResultElem.dim.equals(result.dim) && fraudFacetResultElem.labelValues != null)
        {
            if (this.labelValueMap == null)
            {
                // LinkedHashMap keeps labels in the order they were first added.
                labelValueMap = new LinkedHashMap<String, Number>();
            }

            for (LabelAndValue labelAndValue : fraudFacetResultElem.labelValues) 
            {
                labelValueMap.put(labelAndValue.label, labelAndValue.value);
            }
        }
    }
}
