/*
 * Lucene classic query parser driven by the configured index type's schema: range and term clauses
 * on registered fields use the field type's own query when it supplies one, else the stock query,
 * and non-regex input has its wildcards escaped before parsing.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

public class CustomQueryParser extends QueryParser {
	private final GuidedRuleConfigAdapter cfg;
	
	/**
	 * With isRegexQuery false, each * and ? gets a backslash in front, so "ab*" is parsed as the
	 * literal term ab* rather than a prefix query; with true the string is parsed as given.
	 */
	public Query parse(String query, boolean isRegexQuery) throws ParseException {
		String encStr = query;
		if ( !isRegexQuery ) {
			// escape wildcards so they are matched literally
			encStr = encStr.replaceAll("\\*", "\\\\*");
			encStr = encStr.replaceAll("\\?", "\\\\?");
		}
		
		return super.parse( encStr );
	}
	
	public CustomQueryParser(
			String defaultField, Analyzer analyzer, GuidedRuleConfigAdapter cfg) {
		super(defaultField, analyzer);
		this.cfg = cfg;
		
        // Lets patterns such as *abc parse; the classic parser otherwise rejects a leading * or ?.
        super.setAllowLeadingWildcard(true);
	}
    
	@Override
	protected Query newRangeQuery(String field, String start, String end,
			boolean startInclusive, boolean endInclusive) {
		Query ret = null;
		
		SchemaField registeredField = cfg.getIndexType().getRegisteredField(field);
		if ( registeredField != null ) {
			LuceneFieldType fieldType = LuceneFieldType.valueOf( registeredField );
			if ( fieldType != null ) {
				Query numericRangeQuery = fieldType.getNumericRangeQuery(field, start, end, startInclusive, endInclusive, registeredField);
				if ( numericRangeQuery != null) {
					ret = numericRangeQuery;
				}
			}
		}
		
		// Unregistered fields, fields without a LuceneFieldType and types giving no numeric query
		// all fall back to the parser's default range query.
		if ( ret == null ) {
			ret = super.newRangeQuery(field, start, end, startInclusive, endInclusive);
		}
		
		return ret;
	}
	
	protected Query newTermQuery(Term term) {
		Query ret = null;
		SchemaField registeredField = cfg.getIndexType().getRegisteredField(term.field());
		if ( registeredField != null ) {
			LuceneFieldType fieldType = LuceneFieldType.valueOf( registeredField );
			if ( fieldType != null ) {
				Query termQuery = fieldType.newTermQuery(term, registeredField);
				if ( termQuery != null) {
					ret = termQuery;
				}
			}
		}
		
		// Same fallback rule as for ranges; the default term query is built with a boost of 0.0.
		if ( ret==null ) {
			ret = super.newTermQuery(term, (float) 0.0);
		}
		
		return ret;
	}

	
	
	
}
