package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.service.ServiceException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Base class for expressions that combine multiple sub-expressions.
 *
 */
@JsonTypeName("COMPLEX")
public abstract class ComplexExpression extends Expression {

    /** The enum value for the operator. */
    @JsonIgnore
    private Operator operatorEnum;

    /** The operator as a String. */
    private String operator;
    
    /** The list of sub-expressions to be processed. */
    private List<Expression> expressions;

    private final StringBuilder sb = new StringBuilder();
    
    private static final long serialVersionUID = 1L;

    /**
     * Protected constructor for use by subclasses.
     */
    protected ComplexExpression() {
    }

    /**
     * Protected constructor for use by subclasses.
     * 
     * @param operator
     *            the operator to be used
     * @param args
     *            the sub-expressions
     * @throws ExpressionException on invalid Operator
     */
    protected ComplexExpression(Operator operator, Expression... args) throws ExpressionException {
        super();
        this.expressions = new ArrayList<>(Arrays.asList(args));
        operatorEnum = operator;
        if (operator != null) {
            this.operator = operatorEnum.toString();
        }
    }

    /**
     * Get the value of the Operator as an enum.
     * @return the operator enum.
     */
    @JsonIgnore
    protected Operator getOperatorEnum() {
        return operatorEnum;
    }

    /**
     * Get the value of the Operator as a String.
     * @return the operator as a String
     */
    public String getOperator() {
        return operator;
    }

    /**
     * Set the operator as an enum value.
     * @param op the operator
     */
    @JsonIgnore
    protected void setOperatorEnum(Operator op) {
        operatorEnum = op;
        if (op != null) {
            operator = op.toString();
        } else {
            operator = null;
        }
    }

    /**
     * Set the operator as a String.
     * @param operator the operator string
     * @throws ExpressionException on invalid value.
     */
    public void setOperator(String operator) throws ExpressionException {
        try {
            this.operator = operator;
            operatorEnum = Operator.valueOf(operator);
        } catch (Exception ex) {
            throw new ExpressionException("Invalid Operator: " + operator, ex);
        }
    }

    /**
     * Get the list of sub-expressions.
     * @return the sub-expressions.
     */
    public List<Expression> getExpressions() {
        if (expressions == null) {
            expressions = new ArrayList<>();
        }
        return expressions;
    }

    /** 
     * Add an expression to the sub-expression list.
     * @param expression the sub-expression to add.
     */
    public void addExpression(Expression expression) {
        // the no-argument constructor leaves the list unset
        if (expressions == null) {
            expressions = new ArrayList<>();
        }
        expressions.add(expression);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized String toSasCode() throws ServiceException {
        sb.setLength(0);
        sb.append("(");
        final int lastExp = expressions.size() - 1;
        for (int i = 0; i < expressions.size(); i++) {
            sb.append(expressions.get(i).toSasCode());
            if (i < lastExp) {
                sb.append(" " + operatorEnum.getSasOperator() + " ");
            }
        }
        sb.append(")\n");
        return sb.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(operatorEnum.toString());
        out.writeInt(expressions.size());
        for (Expression exp : expressions) {
            out.writeObject(exp);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String op = in.readUTF();
        try {
            setOperator(op);
        } catch (ExpressionException eex) {
            throw new IOException("Invalid Operator", eex);
        }
        final int expCount = in.readInt();
        expressions = new ArrayList<>(expCount);
        for (int i = 0; i < expCount; i++) {
            expressions.add((Expression) in.readObject());
        }
    }

}
