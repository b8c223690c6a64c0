/*
 * Turns a key value from the database into a long, or keeps it as a string when it is not numeric.
 * A null value throws NoRecordsInsertedException. Boxed numbers convert through their longValue,
 * and any other object is parsed from its toString. longValue throws DataAccessRuntimeException
 * for a key kept as a string, while toString works for both kinds.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import java.math.BigDecimal;
import java.math.BigInteger;

public class SimpleKey implements Key
{
	private long _value;
	private String _string = null;

	public SimpleKey(Object object)
	{
		if (object == null) {
			throw new NoRecordsInsertedException();
		}
		else if (object instanceof BigDecimal) {
			_value = ((BigDecimal)object).longValue();
		}
		else if (object instanceof BigInteger) {
			_value = ((BigInteger)object).longValue();
		}
		else if (object instanceof Byte) {
			_value = ((Byte)object).longValue();
		}
		else if (object instanceof Double) {
			// Double and Float drop the fraction toward zero, so 12.9 gives 12 and -3.7 gives -3.
			_value = ((Double)object).longValue();
		}
		else if (object instanceof Float) {
			_value = ((Float)object).longValue();
		}
		else if (object instanceof Integer) {
			_value = ((Integer)object).longValue();
		}
		else if (object instanceof Long) {
			_value = (Long) object;
		}
		else if (object instanceof Short) {
			_value = ((Short)object).longValue();
		}
		else {
			try {
				// For example, the String "42" gives 42, while "AB-1" fails to parse and is kept
				// in _string.
				_value = new Long(object.toString());
			}
			catch (NumberFormatException e) {
				// non-numeric key, kept as a string
				_string = object.toString();
			}
		}
	}

	public SimpleKey(long objectKey)
	{
		_value = objectKey;
	}

	@Override
	public String toString()
	{
		return _string == null ? String.valueOf(_value) : _string;
	}

	@Override
	public long longValue()
	{
		if (_string != null) {
			throw new DataAccessRuntimeException("The casting of Key object is not valid. Key returned is not a number.");
		}
		return _value;
	}
}
