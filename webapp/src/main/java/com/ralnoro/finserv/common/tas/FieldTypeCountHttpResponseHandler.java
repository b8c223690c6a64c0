/*
 * Collects counts responses as maps and, once all have arrived, writes each field type's count,
 * max and min from them. The constructor wraps the given field types in a
 * FieldTypeDetachedCollection and zeroes counts, max and min on its entries before any request is
 * sent. onDone reads every stored result, and getMergedResults returns the wrapped collection.
 */
package com.ralnoro.finserv.common.tas;

import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeDetachedCollection;

import java.util.List;
import java.util.Map;

public class FieldTypeCountHttpResponseHandler extends DefaultHttpResponseHandler<DefaultHashMap> {

	private static final String TERM_COUNT = "termCount";
	private static final String TERM_COUNTS = "termCounts";
	private List<FieldType> fieldTypes;

	public FieldTypeCountHttpResponseHandler(List<FieldType> fieldTypes) {
		super(DefaultHashMap.class);
		//clone the list in order not to bother the original one .. we clean up some volatile data first
		this.fieldTypes  = new FieldTypeDetachedCollection(fieldTypes);
		resetVolatileData(this.fieldTypes);
	}
	
	private void resetVolatileData(List<FieldType> fieldTypes) {
		for(FieldType fieldType : fieldTypes) {
			fieldType.setCounts(0);
			fieldType.setMax(0);
			fieldType.setMin(0);
		}
	}

	public void onDone() {
		java.util.List<DefaultHashMap> results = super.getResults();
		if(results != null && fieldTypes != null) {
			for(FieldType type : fieldTypes) {
				String altName = type.getAltName();
				for(DefaultHashMap result : results) {
					// Each result is read as a termCounts map keyed by alternate name, holding
					// termCount, max and min. The setters are called once per matching result, in
					// result order.
					Map<?, ?> tcMap = (Map<?, ?>) result.get(TERM_COUNTS);
					Map<String, Integer> map = (Map<String, Integer>) tcMap.get(altName);
					if(map != null) {
						Integer termCounts = map.get(TERM_COUNT);
						if(termCounts != null) {
							type.setMaxCounts(termCounts);
						}
						Number max = map.get("max");
						if(max != null) {
							type.setMax(max);
						}
						Number min = map.get("min");
						if(min != null) {
							type.setMin(min);
						}
					}
				}
			}
		}
	}
	
	public java.util.List<FieldType> getMergedResults() {
		return fieldTypes;
	}	
	
}
