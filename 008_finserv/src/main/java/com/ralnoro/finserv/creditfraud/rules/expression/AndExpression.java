package com.ralnoro.finserv.creditfraud.rules.expression;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * An and expression that connects multiple sub-expressions.
 *
 */
@JsonTypeName("AND")
public class AndExpression extends ComplexExpression {
    
    private static final long serialVersionUID = 1L;

    /**
     * Construct the expression with no sub-expressions.
     * @throws ExpressionException nested exception
     */
    public AndExpression() throws ExpressionException {
        super();
        setOperatorEnum(Operator.AND);
    }
    
    /**
     * Construct the expression with the sub-expressions.
     * @param args the sub-expressions
     * @throws ExpressionException nested exception
     */
    public AndExpression(Expression... args) throws ExpressionException {
        super(Operator.AND, args);
    }
}
