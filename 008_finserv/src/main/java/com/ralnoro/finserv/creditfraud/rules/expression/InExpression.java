package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.model.domain.FieldType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * An expression that returns true if an object is IN or not IN a list of values.
 *
 */
@JsonTypeName("IN")
public class InExpression extends CompareExpression {

    /** The list of values to compare against. */
    private String[] values;

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public InExpression() {

    }

    /** 
     * Constructor.
     * 
     * @param field the field to be in the list of values
     * @param values the value to use
     * @throws ExpressionException nested exception.
     */
    public InExpression(Long field, String... values) throws ExpressionException {
        fieldId = field;
        operatorEnum = CompareOperator.IN;
        this.values = values;
    }

    /**
     * Get the list of values to check.
     * @return the values
     */
    public String[] getValues() {
        return values;
    }

    /**
     * Set the values to evaluate.
     * @param values the values to set
     */
    public void setValues(String[] values) {
        this.values = values;
    }

    /** {@inheritDoc} */
    @Override
    public String toSasCode() {
        FieldType field = getFieldType();
        StringBuilder sb = new StringBuilder();
        sb.append(" " + field.getName());
        sb.append(" "+operatorEnum.getSasOperator() + " (");
        for (String value : values) {
            sb.append(getValueString(field, value));
            sb.append(", ");
        }
        sb.delete(sb.length() - 2, sb.length() - 1);
        sb.append(")\n ");
        return sb.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(fieldId);
        out.writeInt(values.length);
        for (String value : values) {
            out.writeUTF(value);
        }
        out.writeUTF(operatorEnum.toString());

    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fieldId = in.readLong();
        int valueCount = in.readInt();
        values = new String[valueCount];
        for (int i = 0; i < valueCount; i++) {
            values[i] = in.readUTF();
        }
        this.operatorEnum = CompareOperator.valueOf(in.readUTF());
    }
}
