/*
 * Collects term-count responses as maps, then in onDone copies per-field termCount, max and min
 * into the FieldType list given at construction, changing that list in place.
 */
package com.ralnoro.finserv.common.tas;

import com.ralnoro.finserv.common.model.domain.FieldType;

import java.util.List;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class FieldTypeCountHttpResponseHandler extends DefaultHttpResponseHandler<DefaultHashMap> {

	private final static String TERM_COUNT = "termCount";
	private final static String TERM_COUNTS = "termCounts";
	private List<FieldType> fieldTypes;

	public FieldTypeCountHttpResponseHandler(final List<FieldType> fieldTypes) {
		super(DefaultHashMap.class);
		this.fieldTypes = fieldTypes;
	}

    
	@Override
    public void onDone() {
    	final List<DefaultHashMap> results = super.getResults();
    	if(results!=null && fieldTypes!=null)
    	{
    		// Every result is scanned for every field type, so when several responses carry the
    		// same altName the last one wins; counts of 5 then 7 leave maxCounts at 7.
    		for(FieldType type:fieldTypes)
    		{
    			final String altName = type.getAltName();
    			for(DefaultHashMap result:results)
    			{
	    			// Each response is expected to nest counts under termCounts, keyed by the
	    			// field type's altName.
	    			final Map<?,?> tcMap = (Map<?,?>)result.get(TERM_COUNTS);
	    			Map<String,Integer> map = (Map)tcMap.get(altName);
	    			if(map!=null)
	    			{
	                    Integer termCounts = map.get(TERM_COUNT);
	    				if(termCounts!=null)
	    				{
	    					type.setMaxCounts(termCounts);
	    				}
	    				Number max = (Number) map.get("max");
	    				if(max!=null)
	    				{
	    					type.setMax(max);
	    				}
	    				Number min = (Number) map.get("min");
	    				if(min!=null)
	    				{
	    					type.setMin(min);
	    				}	    				
	    			}    				
    			}
    		}
    	}
    }


	// Returns the constructor's list itself, which holds merged values only once onDone has run.
	public List<FieldType> getMergedResults() {
		return this.fieldTypes;
	}
}
