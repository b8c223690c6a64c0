/*
 * Read-only view of a facet result: dimension, path, value, child count and label/value pairs.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import org.apache.lucene.facet.LabelAndValue;

public interface IFacetResult {

	Number getSubSizeByLabel(String parent);

	int childCount();

	String dim();

	LabelAndValue[] labelValues();

	String[] path();

	Number value();

}
