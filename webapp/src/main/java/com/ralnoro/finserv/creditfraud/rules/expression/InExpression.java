package com.ralnoro.finserv.creditfraud.rules.expression;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * An expression composed of the IN or NOTIN operators.
 * This expression supports multiple values.
 */
@JsonTypeName(value = "IN")
public class InExpression extends CompareExpression {
	
	/**
	 * Default constructor, uses JavaBeans approach to setting properties.
	 * This constructor requires no arguments to be called by Jackson for deserialization.
	 */
	public InExpression(){
		super();

	}
	
    /**
	 * Built a InExpression directly using the arguments passed directly.
	 * @param fieldId Long id of the field
	 * @param op Comparison operator, must be either IN or NOTIN
	 * @param values Values to evaluate as an IN or NOTIN operator.
	 */
	public InExpression(Long fieldId,CompareOperator op,String...values) throws ExpressionException {
		// super() loads the field type model that setFieldId needs.
		super();
		
		setFieldId(fieldId);
		
		// A null op throws NullPointerException from toString.
		if (op != CompareOperator.IN && op != CompareOperator.NOTIN){
			throw new ExpressionException("Invalid operator for InExpression: " + op.toString());
		}
		setOperator(op.toString());
		// The varargs array is kept as passed, not copied.
		this.values = values;		
			
	}   	
	 
}
