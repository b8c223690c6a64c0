package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.FieldType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A CompareExpression that either fails or succeeds based on the result of comparing one
 * object to another based on a CompareOperator.
 *
 */
@JsonTypeName("COMPARE")
public class CompareExpression extends Expression {

    /** the fieldId for the object to be compared. */
    protected Long fieldId;
    
    /** the value for the object to be compared. */
    private String value;
    
    private static final long serialVersionUID = 1L;
    
    /** the operator to be used in the comparison. */
    @JsonIgnore
    protected CompareOperator operatorEnum;
    
    /** the operator to be used in the comparison as a string. */
    protected String operator;

    private static final Character SAS_QUOTE = '\'';
    
    private final StringBuilder sb = new StringBuilder(100);
    
    /**
     * Construct the CompareExpression.
     */
    public CompareExpression() {    
    }

    /**
     * Constructor.
     * 
     * @param fieldId
     *            the field id to which the operate is applied
     * @param operator
     *            The operator to be used
     * @param value
     *            the value to be compared
     */
    public CompareExpression(Long fieldId, CompareOperator operator, String value) throws ExpressionException {
        super();
        this.fieldId = fieldId;
        this.value = value;
        operatorEnum = operator;
        if (operator != null)
            this.operator = operatorEnum.toString();
    }

    /**
     * Set the field id.
     * @param fieldId the field to set
     */
    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Get the field id.
     * @return the field Id.
     */
    public Long getFieldId() {
        return fieldId;
    }

    /**
     * Set the value to be compared.
     * @param value The value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Get the value to be compared.
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Get the operator as an enum value.
     * @return the enum
     */
    @JsonIgnore
    public CompareOperator getOperatorEnum() {
        return operatorEnum;
    }

    /**
     * Get the operator as a string.
     * @return the operator
     */
    public String getOperator() {
        return operator;
    }

    /**
     * Set the operator as an enum value.
     * @param operator The enum value
     * @throws ExpressionException on invalid value.
     */
    @JsonIgnore
    public void setOperatorEnum(CompareOperator operator) throws ExpressionException {
        operatorEnum = operator;
        if (operator != null) {
            this.operator = operator.toString();
        } else {
            this.operator = null;
        }
    }

    /**
     * Set the operator as string value.
     * @param operator the string value
     * @throws ExpressionException on invalid value.
     */
    public void setOperator(String operator) throws ExpressionException {
        try {
            this.operator = operator;
            operatorEnum = CompareOperator.valueOf(operator);
        } catch (Exception ex) {
            throw new ExpressionException("Invalid operator provided: " + operator, ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toSasCode() {
        FieldType field = getFieldType();
        return "("+field.getName() + " " + operatorEnum.getSasOperator() + " "+getValueString(field, this.value)+")\n";
    }
    
    /**
     * Build the String with the value appropriately quoted for SAS.
     * @param field the field id information
     * @param value the value to be quoted
     * @return the quoted value
     */
    protected String getValueString(FieldType field, String value) {
        synchronized (sb) {
            sb.setLength(0);
            switch (field.getVariableType()) {
                case "Date":
                    sb.append(" "+quoted(value));
                    sb.append("d");
                    break;
                case "DateTime":
                    sb.append(" "+quoted(value));
                    sb.append("dt");
                    break;
                case "Currency":
                case "Numeric":
                    sb.append(" "+value);
                    break;                                           
                case "Time":
                    sb.append(" "+quoted(value));
                    sb.append("t");
                    break;
                case "Character":
                    sb.append(" "+quoted(value));
                    break; 
                default :
                    sb.append(" "+value);
                    break;
            }
            return sb.toString();
        }
    }

    /**
     * Wrap a value in SAS quotes, doubling any embedded quote characters.
     * @param value the value to be quoted
     * @return the quoted literal
     */
    private static String quoted(String value) {
        final String text = String.valueOf(value);
        return SAS_QUOTE + text.replace("'", "''") + SAS_QUOTE;
    }
    
    /** {@inheritDoc} */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(fieldId);
        out.writeUTF(value);
        out.writeUTF(operatorEnum.toString());
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fieldId = in.readLong();
        value = in.readUTF();
        String op = in.readUTF();
        try {
            setOperator(op);
        } catch (ExpressionException eex) {
            throw new IOException("Error reading operator", eex);
        }
    }

    /**
     * Get the field information for the field id.
     * @return the field information
     */
    protected FieldType getFieldType() {
        return (FieldType) ApplicationInitializer.instance().initWeb().getTypeModel().getFieldTypeModel().getByID(fieldId);
    }

}
