package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.model.domain.FieldType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Expression to compare a single field to two values using 2 compare operators: field
 * leftOperator value1 AND field rightOperator value2.
 *
 */
@JsonTypeName("RANGE")
public class RangeExpression extends CompareExpression {

    /** The value for the left side of the expression. */
    private String leftValue;

    /** The value for the right side of the expression. */
    private String rightValue;

    /** The left operator enum. */
    private CompareOperator leftOperator;

    /** The right operator value. */
    private CompareOperator rightOperator;
    
    private final StringBuilder sb = new StringBuilder(100);
    
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @throws ExpressionException nested exception
     */
    public RangeExpression() throws ExpressionException {
    }

    /**
     * Constructor.
     * 
     * @param fieldId The field to be used.
     * @param leftValue The left value to compare.
     * @param leftOperator the operator to be used to compare to the left value
     * @param rightLiteral the value on the right side of the expression
     * @param rightOperator the operator to be used to compare to the right value
     * @throws ExpressionException nested exception
     */
    public RangeExpression (Long fieldId,
            String leftValue,
            CompareOperator leftOperator,
            String rightLiteral,
            CompareOperator rightOperator) throws ExpressionException {
        super();
        this.fieldId = fieldId;
        this.leftValue = leftValue;
        this.rightValue = rightLiteral;
        setRightOperatorEnum(rightOperator);
        setLeftOperatorEnum(leftOperator);
    }

    /**
     * Get the left value of the expression.
     * @return the left value
     */
    public String getLeftValue() {
        return leftValue;
    }

    /**
     * Set the left value of the expression.
     * @param leftValue the left value
     */
    public void setLeftValue(String leftValue) {
        this.leftValue = leftValue;
    }

    /**
     * Get the left operator as a string.
     * @return the operator as a string
     */
    public String getLeftOperator() {
        return leftOperator.toString();
    }

    /**
     * Set the left operator as a enum value.
     * @param operator the operator as an enum
     */
    @JsonIgnore
    public void setLeftOperatorEnum(CompareOperator operator) {
        this.leftOperator = operator;
    }

    /**
     * Set the left operator as a string.
     * @param leftOperator the operator to set
     * @throws ExpressionException on invalid argument
     */
    public void setLeftOperator(String leftOperator) throws ExpressionException {
        try {
            this.leftOperator = CompareOperator.valueOf(leftOperator);
        } catch (Exception ex) {
            throw new ExpressionException("Invalid left operator", ex);
        }
    }
    
    /**
     * Get the right value of the expression.
     * @return the right value
     */
    public String getRightValue() {
        return rightValue;
    }

    /**
     * Set the right value of the expression.
     * @param rightValue the value to set
     */
    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    /**
     * Get the right operator as a string.
     * @return this right operator
     */
    public String getRightOperator() {
        return rightOperator.toString();
    }

    /**
     * Set the right operator as a enum value.
     * @param rightOperator the operator
     */
    @JsonIgnore
    public void setRightOperatorEnum(CompareOperator rightOperator) {
        this.rightOperator = rightOperator;
    }

    
    /**
     * Set the right operator as a string.
     * @param rightOperator the operator string
     * @throws ExpressionException on invalid parameter
     */
    public void setRightOperator(String rightOperator) throws ExpressionException {
        try {
            this.rightOperator = CompareOperator.valueOf(rightOperator);
        } catch (Exception ex) {
            throw new ExpressionException("Invalid right operator", ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    @JsonIgnore
    public String getOperator() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    @JsonIgnore
    public void setOperator(String op) {
        // NO-OP, use left and right operators;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized String toSasCode() {
        FieldType field = getFieldType();
        sb.setLength(0);
        sb.append("("+field.getName() + " " + leftOperator.getSasOperator() + " ");
        sb.append(getValueString(field, leftValue));
        sb.append(") & \n(");
        sb.append("(" + field.getName() + " " + rightOperator.getSasOperator());
        sb.append(" " + getValueString(field, rightValue));
        sb.append("))\n");
        return sb.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(fieldId);
        out.writeUTF(leftOperator.toString());
        out.writeUTF(rightOperator.toString());
        out.writeUTF(leftValue);
        out.writeUTF(rightValue);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fieldId = in.readLong();
        leftOperator = CompareOperator.valueOf(in.readUTF());
        rightOperator = CompareOperator.valueOf(in.readUTF());
        leftValue = in.readUTF();
        rightValue = in.readUTF();
    }
}
