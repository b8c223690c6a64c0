package com.ralnoro.finserv.creditfraud.rules.expression;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * An or expression that connects multiple sub-expressions.
 *
 */
@JsonTypeName("OR")
public class OrExpression extends ComplexExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Construct the expression with no sub-expressions.
     * @throws ExpressionException on invalid argument
     */
    public OrExpression() throws ExpressionException {
        super();
        setOperatorEnum(Operator.OR);
    }

    /**
     * Constructor.
     * 
     * @param args
     *            The sub-expressions
     * @throws ExpressionException on invalid argument
     */
    public OrExpression(Expression... args) throws ExpressionException {
        super(Operator.OR, args);
    }

}
