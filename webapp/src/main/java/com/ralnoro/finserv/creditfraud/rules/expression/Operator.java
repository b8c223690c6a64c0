/*
 * Holds the logical connectives and their SAS symbols. ComplexExpression joins its children with
 * the symbol for AND or OR, while NotExpression and NorExpression prefix ~. The descriptions are
 * display text, and both flags are false for all three values.
 */
package com.ralnoro.finserv.creditfraud.rules.expression;

/**
 * Operator that can be applied to multiple comparer
 */
public enum Operator { 
	
	// BASIC AND OR NOT
    AND(false,false,"&","All of the following"),
    /**
     * NorExpression reuses OR and wraps the whole result in the NOT symbol.
     */
    OR(false,false,"|","Any of the following:"),
    NOT(false,false,"~","None of the following:");
    
   private final boolean basicOperator;
   private final boolean multiValues;
   private final String sasOperator;
   private final String formattedDescription;
   
   Operator(boolean bo, boolean multi, String so, String desc)
    {       
       basicOperator = bo;
       sasOperator = so;
       formattedDescription = desc;
       multiValues = multi;
    }

    public boolean isBasicOperator() {
        return basicOperator;
    }

    public boolean isMultiValues() {
        return multiValues;
    }
    
    public String getSasOperator() {
    	return sasOperator;
    }
    
    public String getFormattedDescription() {
    	return formattedDescription;
    }
    
}
