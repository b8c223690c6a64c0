package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName(value = "COMPLEX")
public abstract class ComplexExpression extends Expression {

    /**
     * Operator for all the child expressions
     */
    @JsonIgnore
    private Operator operatorEnum;
    
    /**
     * String representation of the Operator for serialization 
     */
    private String operator;
    
    /**
     * Children Expressions of this Expression.
     * An expression may be a simple piece of logic or more complex logic which themselves have children.
     */    
    private List<Expression> expressions;

    /**
     * Leaves both the operator and the child list unset.
     */
    protected ComplexExpression(){        
    }
    
    protected ComplexExpression(Operator operator,Expression... args) throws ExpressionException {
        // Copies into an ArrayList because Arrays.asList is fixed-size and addExpression must be
        // able to grow the list.
        this.expressions = new ArrayList<>(Arrays.asList(args));
        
        this.operatorEnum = operator;
        // A null operator leaves the string form null.
        if (operator!=null)
            this.operator = operator.toString();
    }    

    @JsonIgnore
    protected Operator getOperatorEnum() {
        return operatorEnum;
    }

    public String getOperator() {
        return operator;
    }  
    
    @JsonIgnore
    protected void setOperatorEnum(Operator op) {
        this.operatorEnum = op;
        if (op!=null)
            this.operator = op.toString();
        else {
        	this.operator = null;
        }
    }    

    public void setOperator(String operator) throws ExpressionException {
        try {
            this.operator = operator;
            // valueOf rejects unknown or null names; either becomes ExpressionException.
            this.operatorEnum = Operator.valueOf(operator);
        } catch (Exception ex) {
            throw new ExpressionException("Invalid Operator: " + operator,ex);
        }
    }    

    public List<Expression> getExpressions() {
        return expressions;
    }

    /**
     * Add an expression after the expression creation.
     * All expressions should be passed to the constructor if they are present at creation time.
     * Only use this for ComplexExpression which do not have the access to the list of expressions put 
     * into the constructor because they are derived classes that only allow a small set of the parms
     */
    public void addExpression(Expression expression) {
    	expressions.add(expression);
    }    

    // build sasCode
    @Override
    public String toSasCode() throws ServiceException {

        StringBuilder sb = new StringBuilder();
        
        // Children are parenthesised only when there are two or more, and never RangeExpression
        // children. For example, two comparisons under AND give "(a)\n& (b)". An empty list gives
        // "".
        boolean hasMultiple = expressions.size() > 1;
        int lastExp = expressions.size()-1;
        for (int i = 0; i < expressions.size();++i) {
            Expression expression =  expressions.get(i);
            
            boolean isRangeExpression = expression instanceof RangeExpression;            
            
            if (hasMultiple && !isRangeExpression) {
                sb.append("(");
            }
            // Let each child Expression handle its own SasCode
            sb.append(expression.toSasCode());
            if (hasMultiple && !isRangeExpression) {
                sb.append(")");
            }  
            if(i < lastExp)
            	sb.append("\n" + operatorEnum.getSasOperator() + " ");
        }

        return sb.toString();
    }

}
