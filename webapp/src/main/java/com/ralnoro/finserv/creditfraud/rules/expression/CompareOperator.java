/*
 * Maps each comparison operator name to the SAS text that CompareExpression emits, plus two flags
 * that steer it. The function flag chooses the call form, such as INDEX(field, value) > 0 or
 * MISSING(field), over the infix form field op value. The values flag decides whether getValues or
 * getValue exposes the stored values.
 */
package com.ralnoro.finserv.creditfraud.rules.expression;

/**
 * Comparison operator 
 */
public enum CompareOperator { 
    
    EQUAL("EQ","~EQ",false,false),
    NOTEQUAL("~EQ","EQ",false,false),
    NE("~EQ","EQ",false,false),
    GT(">","<",false,false),
    GTE(">=","<=",false,false),
    LT("<",">",false,false),
    LTE("<=",">=",false,false),
    /**
     * CompareExpression.toSasCode sends IN and NOTIN to its own list form, field IN ( v1, v2), so
     * their function flag is never read there.
     */
    IN("IN","~IN",true,true),
    NOTIN("~IN","IN",true,true),
    NOTMISSING("~MISSING","MISSING",true,false),
    MISSING("MISSING","~MISSING",true,false), 
    /**
     * SW and EW share the SAS prefix comparison EQ:. For the EW family, setOperator turns on
     * reverse, so 'abc' is matched as 'cba' against REVERSE(TRIM(field)).
     */
    SW("EQ:","~EQ:",false,false),
    NOTSW("~EQ:","EQ:",false,false),
    SWANY("EQ:","~EQ:",false,true),
    NOTSWANY("~EQ:","EQ:",false,true),
    EW("EQ:","~EQ:",false,false),
    NOTEW("~EQ:","EQ:",false,false),
    EWANY("EQ:","~EQ:",false,true),
    NOTEWANY("~EQ:","EQ:",false,true),
    CO("INDEX","~INDEX",true,false),
    COANY("INDEX","~INDEX",true,true),
    /**
     * The NOT variants keep INDEX and get their negation from the = 0 that CompareExpression
     * appends.
     */
    NOTCO("INDEX","INDEX",true,false),
    NOTCOANY("INDEX","INDEX",true,true);
    
   private final String sasOperator;
   private final String invertedSasOperator;
   private final boolean function;
   private final boolean values;
   
   CompareOperator(String sasOp,String invertedSasOp,boolean function,boolean hasValues)
    {       
       this.sasOperator = sasOp;
       this.invertedSasOperator = invertedSasOp;
       this.function = function;
       this.values = hasValues;
    }

   public String getSasOperator()
    {
        return sasOperator;
    }

    public String getInvertedSasOperator()
    {
        return invertedSasOperator;
    }    
    
    public boolean isFunction()
    {
        return this.function;
    }
    
    public boolean isValues()
    {
        return this.values;
    }    
}
