/*
 * Read-only view of one facet result: its dimension, path, total value, child count and per-label
 * values.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import org.apache.lucene.facet.LabelAndValue;

public interface IFacetResult {
    Number value();

    int childCount();

    String dim();

    LabelAndValue[] labelValues();

    String[] path();

    Number getSubSizeByLabel(String label);
}
