package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.service.ServiceException;

import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName(value = "NOR")
public class NorExpression extends ComplexExpression {

    /**
     * Create an NOR Expression with Expressions added thru other public methods
     */    
    public NorExpression() throws ExpressionException {
        super();
        // NOR joins its children with OR. toSasCode negates the whole result.
        super.setOperatorEnum(Operator.OR);
    }

    /**
     * Create an NOR expression while specifying all the arguments
     * 
     * @param args Expressions to be included in this NOR expression
     */
    public NorExpression(Expression... args) throws ExpressionException {
        super(Operator.OR, args);
    }

    /**
     * Return an SAS code representation of this statement
	 * @throws ServiceException
     */
    @Override
    public String toSasCode() throws ServiceException {

        // For example, children a and b render as ~((a)\n| (b)).
        return Operator.NOT.getSasOperator() + "(" + super.toSasCode() + ")";
    }
}
