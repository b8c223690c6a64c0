/*
 * Classic Lucene query parser that lets registered index fields decide how term and range clauses
 * become queries, and falls back to the plain string queries for any other field. The index type
 * in the Lucene configuration maps a field name to its registered field, and that field's type may
 * build a numeric range query or a typed term query. A null at any of these steps means the
 * default parser handles the clause. Callers that want literal wildcard characters use parse with
 * isRegexQuery set to false.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;

public class CustomQueryParser extends QueryParser {
    private final LuceneConfiguration cfg;
    public Query parse(String query, boolean isRegexQuery) throws ParseException
    {
        String encStr = query;
        // Escapes every * and ? so they match literally: ab*c is handed to the parser as ab\*c.
        if (!isRegexQuery) {
            encStr = encStr.replaceAll("\\*", "\\\\*");
            encStr = encStr.replaceAll("\\?", "\\\\?");
        }
        return super.parse(encStr);
    }
    public CustomQueryParser(String defaultField, Analyzer analyzer,
			LuceneConfiguration cfg) {
		super(defaultField, analyzer);
		this.cfg = cfg;
		// Leading wildcards are allowed, so *abc parses, and expanded terms keep their case
		// instead of being lowercased.
		super.setAllowLeadingWildcard(true);
		super.setLowercaseExpandedTerms(false);
	}

    @Override
    protected Query newRangeQuery(String field, String start, String end, boolean startInclusive, boolean endInclusive) {
       Query q=null;
       LuceneField registeredField = this.cfg.getIndexType().getRegisteredField(field);
       if(registeredField!=null){
    	   LuceneFieldType fieldType = LuceneFieldType.valueOf(registeredField);
    	   if(fieldType!=null){
    		   NumericRangeQuery<? extends Object> numericRangeQuery=fieldType.getNumericRangeQuery(field,start,end,startInclusive,endInclusive,registeredField);
    		   if(numericRangeQuery!=null){
    			   q=numericRangeQuery;
    		   }
    	   }
       } 
       if(q==null) {
    	   // defer to the default (string) implementation
           q = super.newRangeQuery(field, start, end, startInclusive, endInclusive);
       }
       return q;
    }
    
    @Override
    protected Query newTermQuery(Term term) {
         Query ret = null;
         
         LuceneField field=this.cfg.getIndexType().getRegisteredField(term.field());
         if(field!=null){
        	 LuceneFieldType fieldType=LuceneFieldType.valueOf(field);
        	 if(fieldType!=null){
        		 Query termQ=fieldType.newTermQuery(term,field);
        		 if(termQ!=null){
        			 ret=termQ;
        		 }
        	 }
        
         }
         if(ret==null){
        	 ret=super.newTermQuery(term);
         }
         
       
        return ret;
    }
    
    
   
  
}
