package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Compare Expression is used to view a field and possibly a value, and compare the field to
 * that value using an operator.  For example, age gt 50.
 * 
 * @see CompareOperator
 */
@JsonTypeName(value = "COMPARE")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CompareExpression extends Expression {
	
    /**
     * The field id of the field being evaluated.
     */
	protected Long fieldId;
	
    /**
     * The name of the field being evaluated.  
     * This is set by setFieldId.
     * This is a read-only property.
     */
	private String fieldName;
	
    /**
     * The type of the field being evaluated, such as Character.
     * This is set by setFieldId.
     * This is a read-only property.
     * @see #setFieldId(java.lang.Long) 
     */
	private String fieldType;	
	
	@SuppressWarnings("unused")
	private String value;

    /**
     * The expected value or values for the comparison
     * For the IN operator, this will be multiple values
     */
	protected String[] values = new String[0];

	  /**
     * The operator used in the comparison
     * @see CompareOperator
     */
	@JsonIgnore
	protected CompareOperator operatorEnum;
    
    /**
     * The string representation of the comparison operator used in the comparison.
     * @see #operatorEnum
     */	
	protected String operator;

    /**
     * The list of function modifiers to apply before comparison of the field to the value, in SAS code.
     * Only available for Character values.
     * @see CompareModifier
     */	
    @JsonIgnore
    protected CompareModifier[] fieldModifierEnums = new CompareModifier[0];	
	
    /**
     * The string representation of the function modifiers to apply before comparison of the field to the value, in SAS code.
     * Only available for Character values.
     * @see #fieldModifierEnums
     */	    
    protected String[] fieldModifiers;

    /**
     * True if the string comparison should ignore case.
     */
	private boolean ignoreCase = false;
    
    /**
     * True if the string matching should be reversed (compare from the end of the string)
     */    
    private boolean reverse = false;
	
	/**
	 * The single-quote character that delimits SAS string, date, datetime and time literals.
	 */
	private static final Character SAS_QUOTE = new Character((char) 39);
	
	private FieldTypeModel fieldTypeModel;
	
	/**
	 * Loads the field type model that setFieldId needs to resolve a field id into its name and
	 * type.
	 */
	public CompareExpression() {
		fieldTypeModel = ApplicationInitializer.instance().initWeb().getTypeModel().getFieldTypeModel();
	}
	
	/**
	 * This form skips that lookup, so fieldTypeModel stays null and setFieldId throws
	 * NullPointerException.
	 */
	public CompareExpression(boolean test) {
		
	}
	
    /**
     * Specify the field id, uses it to find the name and type of the field.  
     * The field id must be valid.
     * 
     * @param fld Field ID in the database
     */
	public void setFieldId(Long fld) {
		fieldId = fld;
		
		// An unknown id leaves name and type as they were, null on a new object; getValueString
		// then throws on the null type.
		FieldType ft = getFieldTypeObject();
		
		if ( ft != null) {
			fieldName = ft.getAltName();
			fieldType = ft.getVariableType();
		}

	}
	public Long getFieldId() {
		return fieldId;
	}
    
    /**
     * The name of the field being evaluated.
     * This is set by setFieldId.
     * @see #setFieldId(java.lang.Long) 
     */	
	public String getFieldName() {
		return fieldName;

	}
    
    /**
     * The type of the field being evaluated.
     * This is set by setFieldId.
     * This is a read-only property.
     * @see #setFieldId(java.lang.Long) 
     */	
	public String getFieldType() {
		return fieldType;
	}

    /**
     * The expected value for the comparison
     */	
	public void setValue(String v) {
		// Replaces any earlier values with a one-element array.
		values = new String[] {v};
	}
   
	public String getValue() {
		// Exactly one of getValue and getValues is non-null, chosen by the operator, so
		// setOperator must run first. With no values, this throws ArrayIndexOutOfBoundsException.
		return operatorEnum.isValues() ? null : values[0];
	}

	public String[] getValues() {
		return operatorEnum.isValues() ? values : null;
	}
	
	public void setValues(String[] values){
		this.values = values;
	}	
	
	/**
	 * Name and type are derived only from the field id, so values read from JSON are ignored here.
	 */
	public void setFieldName(String s) {
		
	}


	public void setFieldType(String s) {
		
	}
  
	public String getOperator() {
		return operator;
	}

    /**
     * The operator to use in the comparison.
     * @param op String operator, the name of a CompareOperator
     */	
	public void setOperator(String op) throws ExpressionException {
		
		try {
			operator = op;
			// valueOf throws for unknown or null names; both become ExpressionException.
			operatorEnum = CompareOperator.valueOf(op);
			
			// Set the reverse flag for string like operators
			switch(operatorEnum) {
				case EW:
				case EWANY:
				case NOTEW:
				case NOTEWANY: {
					reverse = true;
				}
			}
			
		} catch (Exception ex) {
			
			throw new ExpressionException("Invalid operator provided: " + op,ex);
		}	
        
	}

    /**
     * Optional values for field modifiers
     * @param mods
     * @throws ExpressionException
     */
    public void setModifiers(String[] mods) throws ExpressionException {
            
        fieldModifiers = mods;
        
        // Declared outside the loop so the catch can name the entry that failed.
        int jj = 0;
        if (mods != null) {
            try {
                fieldModifierEnums = new CompareModifier[mods.length];
                for (; jj < mods.length; jj++) {
                    CompareModifier mod =  CompareModifier.valueOf(mods[jj]);
                    fieldModifierEnums[jj] = mod;
                    
                    // Makes getValueString upper-case the literal so it matches the UPCASE-wrapped
                    // field.
                    if (mod == CompareModifier.IC)
                        this.ignoreCase = true;
                }
            } catch (Exception ex) {

                throw new ExpressionException("Invalid field modifier provided: " + mods[jj],ex);
            }	    
        }
    }
           
    public String [] getModifiers() {
        return fieldModifiers;
    }    
	
	
    /**
     * Return an SAS code representation of this statement
     */
	@Override
	public String toSasCode() {
		
		StringBuilder sasCode = new StringBuilder();
			
		// IN and NOTIN render every value in one list; other operators render one comparison per
		// value.
		switch(operatorEnum) {
				case IN:
				case NOTIN: {
					getSasCodeForInOperator(sasCode);
					break;
				}
				default: {
					
                    // An empty values array takes the else branch and yields an empty string.
                    if (values.length == 1) {
                        
                        getSasCodeStatement(values[0],sasCode);
                        
                    } else {
                        
                        // Each value is wrapped in parentheses. Negated string operators join with
                        // AND so no value may match; the rest join with OR. For example, SW with A
                        // and B gives (f EQ: 'A') OR (f EQ: 'B').
                        for (int i=0;i<values.length;i++) {
                            sasCode.append("(");
                            getSasCodeStatement(values[i],sasCode);
                            sasCode.append(")");
                            if (i< values.length-1) {
                                switch(operatorEnum) {
                                    case NOTEW:
                                    case NOTEWANY:
                                    case NOTCO:
                                    case NOTCOANY:
                                    case NOTSW:
                                    case NOTSWANY:
                                        sasCode.append(" AND \n");
                                        break;
                                    default:
                                        sasCode.append(" OR \n");
                                }
                            }
                        }
                    }
                }
		}
		
		return sasCode.toString();
	}
	
	/**
	 * Appends the SAS statement comparing the field to the given value
	 */
	private void getSasCodeStatement(String value,StringBuilder sasCode) {
       
            
        if (!operatorEnum.isFunction()) {            
            
            getPreparedFieldName(sasCode);  		
            sasCode.append(" ");
            sasCode.append(operatorEnum.getSasOperator());
            sasCode.append(" ");
            getValueString(fieldType,value,sasCode);

        } else {
            
            
            // Function operators render as calls. CO gives INDEX(f, 'x') > 0, NOTCO gives INDEX(f,
            // 'x') = 0, and MISSING gives MISSING(f), which ignores the values.
            sasCode.append(operatorEnum.getSasOperator() + "(");
            switch(operatorEnum) {
                   case NOTCO:
                   case NOTCOANY: {
                        getPreparedFieldName(sasCode);
                        sasCode.append(", ");
                        getValueString(fieldType,value,sasCode);
                        sasCode.append(") = 0");                        
                        break;
                   }
                   case CO:
                    case COANY: {
                         getPreparedFieldName(sasCode);
                         sasCode.append(", ");
                         getValueString(fieldType,value,sasCode);
                         sasCode.append(") > 0");                        
                         break;
                    } 
                    case MISSING:
                    case NOTMISSING: {
                        getPreparedFieldName(sasCode);
                        sasCode.append(")");                    	
                    	break;
                    }                    
                   default: {
                        getPreparedFieldName(sasCode);
                         sasCode.append(")");             
                    }
            }
            
         }
        
               
	}    
    
    /**
     * Modifiers open in array order, so the first is outermost. IC then CM gives
     * UPCASE(COMPRESS(f)).
     */
    private void getPreparedFieldName(StringBuilder sasCode) {
        
        // add the string modifiers
        for(CompareModifier fieldModifier : this.fieldModifierEnums) {
            sasCode.append(fieldModifier.getSasOperator());
            sasCode.append("(");
        }
        
        // apply the reverse
        if (this.reverse) {
            sasCode.append("REVERSE");
            sasCode.append("(");    
            sasCode.append("TRIM");
            sasCode.append("(");           
        }
        
        sasCode.append(fieldName);    
        
        // close the string modifiers
        for(int i = 0; i < fieldModifierEnums.length; i++) {
            sasCode.append(")");
        }
        
        // close reverse
        if (this.reverse) {
            sasCode.append(")");    
            sasCode.append(")");           
        }        
    }
		
	/**
	 * Appends the SAS statement for the IN operator
	 */
	private void getSasCodeForInOperator(StringBuilder sb) {

		// Produces " f IN ( 'a',\n'b')\n ". Each value goes on its own line.
		sb.append(" ");
		getPreparedFieldName(sb);
        sb.append(" ");
		sb.append(operatorEnum.getSasOperator() + " (");
		for(int i=0; i<values.length; i++) {
			String vString = values[i];
			getValueString(fieldType, vString, sb);
			if(i < values.length-1) sb.append(",\n");
		}
		sb.append(")\n ");


	}
	
	protected void  getValueString(String fieldType, String value, StringBuilder sb) {
		
		// A switch on a null String throws NullPointerException, so fieldType must be resolved
		// first.
		switch(fieldType) {
		case "Date":
			// The quoted value followed by d, dt or t forms a SAS date, datetime or time literal.
			sb.append(" " + SAS_QUOTE + escapeSasQuotes(value) + SAS_QUOTE);
			sb.append("d");
			break;
		case "DateTime":
			sb.append(" " + SAS_QUOTE + escapeSasQuotes(value) + SAS_QUOTE);
			sb.append("dt");
			break;
		case "Time":
			sb.append(" " + SAS_QUOTE + escapeSasQuotes(value) + SAS_QUOTE);
			sb.append("t");
			break;
		case "Currency":
		case "Numeric":
			// Numbers are checked with BigDecimal, so non-numeric text throws instead of reaching
			// the SAS code.
			sb.append(" " + toNumericLiteral(value));
			break;
		case "Character":
            // Character literals get no leading space, unlike the other types.
            sb.append(SAS_QUOTE);
            String v = value;
            // The value is upper-cased before it is reversed, and quotes are escaped last. This
            // matches the field wrapping built by getPreparedFieldName.
            if (ignoreCase)
            	v = value.toUpperCase();

            if (reverse) 
            	v = new StringBuilder(v).reverse().toString();
                       
			sb.append(escapeSasQuotes(v) + SAS_QUOTE);
			break;
		default:
			sb.append(" " + value);
			break;
		}	
	}

	/**
	 * Doubles embedded single quotes so the value stays inside a SAS quoted literal.
	 */
	private static String escapeSasQuotes(String value) {
		String quote = SAS_QUOTE.toString();
		// For example, it's becomes it''s. A null value throws NullPointerException.
		return value.replace(quote, quote + quote);
	}

	/**
	 * Returns the value as a numeric literal, rejecting anything that is not a number.
	 */
	private static String toNumericLiteral(String value) {
		// Surrounding blanks are removed from the returned literal. Forms BigDecimal accepts, such
		// as 1e3, pass through unchanged.
		String trimmed = value.trim();
		try {
			new java.math.BigDecimal(trimmed);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid numeric value: " + value, ex);
		}
		return trimmed;
	}
	
    @JsonIgnore
    protected FieldType getFieldTypeObject(){
       
        // fieldTypeModel is null for objects built with the boolean constructor.
        FieldType ret = this.fieldTypeModel.getByID(this.fieldId);
        
        return ret;
    }    
	
	
}
