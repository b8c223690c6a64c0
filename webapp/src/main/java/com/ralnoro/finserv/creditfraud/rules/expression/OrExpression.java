package com.ralnoro.finserv.creditfraud.rules.expression;

import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName(value = "OR")
public class OrExpression extends ComplexExpression {

    /**
     * Create an OR Expression with Expressions added thru other public methods
     */    
    public OrExpression() throws ExpressionException {
        super();
        // The base no-arg constructor leaves the operator unset. OR is set here so that toSasCode
        // joins children with "|".
        super.setOperatorEnum(Operator.OR);
    }

    /**
     * Create an OR expression while specifying all the arguments
     * 
     * @param args Expressions to be included in this OR expression
     */
    public OrExpression(Expression... args) throws ExpressionException {
        super(Operator.OR, args);
    }

}
