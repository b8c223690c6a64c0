package com.ralnoro.finserv.creditfraud.rules.expression;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * The no-arg constructor sets AND itself because the base no-arg constructor leaves the operator
 * unset.
 */
@JsonTypeName(value = "AND")
public class AndExpression extends ComplexExpression {

    
    /**
     * Create an AND Expression with Expressions added thru other public methods
     */    
    public AndExpression() throws ExpressionException {
        super();
        // toSasCode joins children with this operator's "&", so it must be set before any output
        // is built.
        super.setOperatorEnum(Operator.AND);
    }

    /**
     * Create an And expression while specify all the arguments
     * 
     * @param args Expressions to be included in this AND expression
     */
    public AndExpression(Expression... args) throws ExpressionException {
        super(Operator.AND, args);
    }

}
