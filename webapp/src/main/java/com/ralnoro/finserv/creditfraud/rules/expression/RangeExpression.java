/*
 * A compare expression with a lower and an upper bound, each a value plus an operator, on one
 * field, serialised under the type name "RANGE". JSON uses the string operator setters, while the
 * enum setters and the single-value getters and setters are ignored, so only range properties are
 * mapped. toSasCode emits the two bounds as one SAS conjunction.
 */
package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.model.domain.FieldType;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("RANGE")
public class RangeExpression extends CompareExpression
{
  private String leftValue;
  private String rightValue;
  private CompareOperator leftOperator;
  private CompareOperator rightOperator;

  public RangeExpression() throws ExpressionException
  {
  }

  /**
   * The argument order is left value, left operator, right value, right operator.
   */
  public RangeExpression(Long fieldId, String leftValue, CompareOperator leftOperator, String rightvalue, CompareOperator rightOperator) throws ExpressionException
  {
    setFieldId(fieldId);
    this.leftValue = leftValue;
    this.rightValue = rightvalue;
    setRightOperatorEnum(rightOperator);
    setLeftOperatorEnum(leftOperator);
  }

  public String getLeftValue()
  {
    return this.leftValue;
  }

  public void setLeftValue(String leftValue)
  {
    this.leftValue = leftValue;
  }

  /**
   * Throws NullPointerException if the left operator was never set.
   */
  public String getLeftOperator()
  {
    return this.leftOperator.toString();
  }

  @JsonIgnore
  public void setLeftOperatorEnum(CompareOperator operator)
  {
    this.leftOperator = operator;
  }

  /**
   * valueOf needs the exact enum constant name; a null or unknown name becomes an
   * ExpressionException.
   */
  public void setLeftOperator(String operator) throws ExpressionException
  {
    try
    {
      this.leftOperator = CompareOperator.valueOf(operator);
    }
    catch (Exception ex)
    {
      throw new ExpressionException("Invalid left operator", ex);
    }
  }

  public String getRightValue()
  {
    return this.rightValue;
  }

  public void setRightValue(String rightValue)
  {
    this.rightValue = rightValue;
  }

  public String getRightOperator()
  {
    return this.rightOperator.toString();
  }

  @JsonIgnore
  public void setRightOperatorEnum(CompareOperator rightOperator)
  {
    this.rightOperator = rightOperator;
  }

  public void setRightOperator(String rightOperator) throws ExpressionException
  {
    try
    {
      this.rightOperator = CompareOperator.valueOf(rightOperator);
    }
    catch (Exception ex)
    {
      throw new ExpressionException("Invalid right operator", ex);
    }
  }

  @JsonIgnore
  public String getValue()
  {
    return null;
  }

  @JsonIgnore
  public String[] getValues()
  {
    return null;
  }

  @JsonIgnore
  public String getOperator()
  {
    return null;
  }

  @JsonIgnore
  public void setOperator(String op)
  {
  }

  public String toSasCode()
  {
    StringBuilder sb = new StringBuilder();
    FieldType field = getFieldTypeObject();

    sb.setLength(0);
    // The left bound uses the operator's inverted SAS form and the right bound the plain form,
    // producing "((name op v)\n  & (name op v))\n".
    sb.append("((" + field.getName() + " " + this.leftOperator.getInvertedSasOperator() + " ");
    getValueString(field.getVariableType(), this.leftValue, sb);
    sb.append(")\n  & ");

    sb.append("(" + field.getName() + " " + this.rightOperator.getSasOperator());
    sb.append(" ");
    getValueString(field.getVariableType(), this.rightValue, sb);
    sb.append("))\n");

    return sb.toString();
  }
}
