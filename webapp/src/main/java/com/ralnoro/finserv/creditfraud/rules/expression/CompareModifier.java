package com.ralnoro.finserv.creditfraud.rules.expression;

/**
 * Function modifier applied to a field before comparison
 */
public enum CompareModifier { 
    
    /**
     * IC also makes CompareExpression upper-case the compared values.
     */
    IC("UPCASE"),
    CM("COMPRESS");
    
   private final String sasOperator;   
   
   CompareModifier(String sasOp)
    {       
       
       sasOperator = sasOp;

    }
   

   public String getSasOperator()
    {
        return sasOperator;
    }


}
