/*
 * Extends the base field definition with a numeric SQL type code and a Java value class, using
 * String when no class is given. Construction turns on the two searchable options, which the base
 * constructor has already set. valueString adds sqlType and javaType entries to the base
 * NAME{TYPE,OPTIONS} text.
 */
package com.ralnoro.finance.fraud.analysis.data.model.schema;

public class DbSchemaFieldInfo extends SchemaFieldInfo {
	
	//maps sql types to search engine value
    private final int dataType;
    private final Class<?> javaTypeClass;

    public DbSchemaFieldInfo(String name, int dataType, Class<?> javaTypeClass) {
    	super(name);
    	this.dataType = dataType; //dataType.getVendorTypeNumber() for jdbc more info
    	this.javaTypeClass = (javaTypeClass==null) ? String.class : javaTypeClass;
    	enable(FieldOptions.EXPLORE_SEARCHABLE,FieldOptions.GUIDED_RULE_SEARCHABLE);
    }

    /**
     * @return true if the java type of the field is a Number
     */
    public boolean isNumber() {
    	// True for any Number subclass, such as Integer, Long or BigDecimal, and false for the
    	// String default.
    	return Number.class.isAssignableFrom(getJavaTypeClass());
    }

	@Override
	public String valueString() {
		StringBuilder ret = new StringBuilder(getName());
		ret.append("{");
		ret.append(getType().name());
		// Options are read by ordinal. For example, the name "amount" with dataType 4 and
		// Long.class gives
		// "amount{UNKNOWN,EXPLORE_SEARCHABLE,GUIDED_RULE_SEARCHABLE,sqlType:4,javaType:java.lang.Long}".
		for (int i =0; i < getOptions().length; i++) {
			if (getOptions()[i]) {
				ret.append(",");
				ret.append(FieldOptions.values()[i].name());
			}
		}
		ret.append(",");
		ret.append("sqlType:"+dataType);
		ret.append(",");
		ret.append("javaType:"+javaTypeClass.getName());
		ret.append("}");
		return ret.toString();
	}
	
	@Override
	public String toString() {
		return "DbSchemaFieldInfo(dataType=" + this.getDataType() + ", javaTypeClass=" + this.getJavaTypeClass() + ")";
	}

	public int getDataType() {
		return dataType;
	}

	public Class<?> getJavaTypeClass() {
		return javaTypeClass;
	}
	
}
