/*
 * Wraps one Lucene FacetResult and exposes its fields through IFacetResult. It can also merge
 * label/value pairs from other results of the same dimension into a map, which getSubSizeByLabel
 * reads.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.LabelAndValue;

public class RatioFacetResult implements IFacetResult {

	private FacetResult result;
	private Map<String, Number> labelValueMap;

	public RatioFacetResult(FacetResult allResults) {
		this.result = allResults;
	}

	@Override
	public int childCount() {
		return result.childCount;
	}

	@Override
	public String dim() {
		return result.dim;
	}

	@Override
	public LabelAndValue[] labelValues() {
		return result.labelValues;
	}

	@Override
	public String[] path() {
		return result.path;
	}

	@Override
	public Number value() {
		return result.value;
	}

	@Override
	public Number getSubSizeByLabel(String label) {
		// Returns null when nothing was merged yet or when the label was never seen.
		Number subSetSize = null;
		if (labelValueMap != null) {
			subSetSize = labelValueMap.get(label);
		}
		return subSetSize;
	}

	public void addEnrichDataIfValid(FacetResult result) {
		// Results for a different dimension are ignored.
		if (result.dim.equals(this.result.dim)) {
			if (result.labelValues != null) {
				if (labelValueMap == null) {
					// The map is created on the first merge. Insertion order is kept, and a
					// repeated label takes the later value, so merging [a=3] and then [a=5] leaves
					// a=5.
					labelValueMap = new LinkedHashMap<>();
				}
				LabelAndValue[] labelValues = result.labelValues;
				for (LabelAndValue labelAndValue : labelValues) {
					labelValueMap.put(labelAndValue.label, labelAndValue.value);
				}
			}
		}
	}
}
