package com.ralnoro.finserv.creditfraud.common.persistence;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * This is a basic implementation for Key. It can be used for representing primary keys that
 * are numeric, and in some cases character. Usually used as the return value for creates,
 * since only one PK field is usually involved.
 * 
 *  If the object value of the Key is not suppose to be a number, this class cannot accept the "longValue()" call.
 *  In such case, the client of this class needs to handle the value according to the type of Key children being looked at.
 */
public class SimpleKey implements Key {

	// The value if it is a number
	private long _value;

	// The value if the key itself is a string. If this is non-null, 
	//    _value carries no meaning.
    private String _string = null;

    /**
     * We are setting a value to the key, but the value is not known to be a number type or not.
     * The goal is to be able to accept number types for Key object (most common, especially in databases) 
     */
    public SimpleKey( Object o ) {
    	
    	// A null insert result means no key came back, so it is reported as no records inserted.
    	if( o == null ) {
    		throw new NoRecordsInsertedException();
    	}
    	
    	// Each numeric type is narrowed to long. Fractions are truncated, for example 12.9 becomes
    	// 12. BigDecimal or BigInteger values beyond the long range lose their high-order bits.
    	if( o instanceof BigDecimal ) {
    		_value = ((BigDecimal)o).longValue();
    	} else if( o instanceof BigInteger ) {
    		_value = ((BigInteger)o).longValue();
    	} else if( o instanceof Byte ) {
    		_value = ((Byte) o).longValue();
    	} else if( o instanceof Double ) {
    		_value = ((Double) o).longValue();
    	} else if( o instanceof Float ) {
    		_value = ((Float) o).longValue();
    	} else if( o instanceof Integer ) {
    		_value = ((Integer) o).longValue();
    	} else if( o instanceof Long ) {
    		_value = ((Long) o).longValue();
    	} else if( o instanceof Short ) {
    		_value = ((Short) o).longValue();
    	} else { // We are going to cast this object to long
    		try {
    			// Other types are parsed from toString. "00123" becomes 123. "ABC" fails to parse
    			// and is kept as a string key.
    			_value = new Long(o.toString());
    		} catch (NumberFormatException e) {
    			// the value is not a number. We are going to treat the key as a string
    			_string = o.toString();
    		}
    	}
    	
    }
    
    /**
     * Always a numeric key.
     */
    public SimpleKey(long l) {
    	_value = l;
    }
    
    public String toString() {
        // String keys print as given, numeric keys as their decimal value.
        if (_string == null) {
            return String.valueOf(_value);
        } else {
            return _string;
        }
    }


    /**
     * Convert this to a long. If the object is not known as a number when it is first constructed, 
     * this will throw an exception
     */
	@Override
	public long longValue() {

		// A string key cannot be read as a number, and _value holds nothing meaningful for it.
		if( _string != null ) {
			throw new DataAccessRuntimeException("The casting of Key object is not valid. Key returned is not a number.");
		}
		
		return _value;
	}  
}
