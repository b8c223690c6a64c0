package com.ralnoro.finserv.creditfraud.rules.expression;

/**
 * The complex operators supported by this framework.
 * 
 *
 */
public enum Operator {

    /** true if all expressions are true. */
    AND(false, false, "&", "&&"), 
    
    /** true if one of the expressions is true. */
    OR(false, false, "|", "||"),
    
    /** true if the expression is false. */
    NOT(false, false, "^", "!");
    
    /** flag true to make this a base operator. */
    private final boolean basicOperator;

    
    /**
     * If true this operator may have multiple values.  
     * If false only 2 values are allowed.
     */
    private final boolean multiValues;
    
    /** The string code for the operator. */
    private final String sasOperator;
    
    /** the string code for the java operator. */
    private final String javaOperator;


    /**
     * Constructor.
     * @param basicOperator flag true to make this a base operator.
     * @param multiValues flag true if this operator may have multiple values
     * @param sasOperator the string representation of the operator in SAS
     * @param javaOperator the string representation of the operator in Java
     */
    Operator(boolean basicOperator, boolean multiValues, String sasOperator, String javaOperator) {
        this.basicOperator = basicOperator;
        this.sasOperator = sasOperator;
        this.javaOperator = javaOperator;
        this.multiValues = multiValues;
    }

    /**
     * Flag if this operator is a single or basic operator.
     * @return True if this is a basic operator.
     */
    public boolean isBasicOperator() {
        return basicOperator;
    }

    /**
     * @return the multiValues
     */
    public boolean isMultiValues() {
        return multiValues;
    }

    /**
     * Get the value of the SAS operator.
     * @return the sasOperator
     */
    public String getSasOperator() {
        return sasOperator;
    }

    /**
     * @return the javaOperator
     */
    public String getJavaOperator() {
        return javaOperator;
    }
}
