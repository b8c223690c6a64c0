/*
 * Negates one child expression and renders it as ~ (child code), with a space before and after so
 * it can be joined to neighbouring code.
 */
package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.service.ServiceException;

import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName(value = "NOT")
public class NotExpression extends Expression {

	private Expression expression;
	
	private Operator operator;

    /**
     * Create an NOT Expression negating the given Expression
     */    
    public NotExpression(Expression expression) throws ExpressionException {
    	this.operator = Operator.NOT;
        this.expression=expression;
    }

	// getters setters
	public Expression getExpression() {
		return expression;
	}
	public void setExpression(Expression expression) {
		this.expression = expression;
	}
	@Override
	public String toSasCode() throws ServiceException {
		StringBuilder sb  = new StringBuilder();
		
		// For example, a child rendering x EQ 1 produces " ~ (x EQ 1) ".
		sb.append(" " + operator.getSasOperator() + " (");
		sb.append(expression.toSasCode());
		sb.append(") ");
		return sb.toString();
		
	}

}
