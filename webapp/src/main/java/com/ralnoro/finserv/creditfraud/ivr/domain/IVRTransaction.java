package com.ralnoro.finserv.creditfraud.ivr.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A row as an ordered list of name/value fields. Duplicate names are kept, in the order added.
 */
public class IVRTransaction {

	private List<Field> _fields = new ArrayList<Field>();

	private String _acronym;

	public IVRTransaction() {
	}

	public IVRTransaction(String acronym) {
		_acronym = acronym;
	}

	public String getAcronym() {
		return _acronym;
	}
	
	public class Field {
		String _name;
		Object _value;
		
		/**
		 * Fields can only be created through addField on their owning transaction.
		 */
		private Field(String name,Object value) {
			_name = name;
			_value = value;
		}
		public String getName() {
			return _name;
		}
		public Object getValue() {
			return _value;
		}
		public String JiBX_access_load__name_1_0() {return _name;}
		public Object JiBX_access_load__value_1_0() {return _value;}		
	}
	
	/**
	 * Adds a field to the list of fields to be exported at output time.
	 *
	 * @param name The name of the field as it should appear in the XML at output.
	 * @param value The value of the field.
	 */
	public void addField(String name,Object value) {
		_fields.add(new Field(name,value));		
	}	
	 
	public List<Field> getFields() {
		// Returns the internal list itself, so changes by callers alter what gets marshalled.
		return _fields;
	}
	
	public List JiBX_access_load__fields_1_0() {return _fields;}
}
