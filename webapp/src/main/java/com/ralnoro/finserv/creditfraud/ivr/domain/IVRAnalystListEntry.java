package com.ralnoro.finserv.creditfraud.ivr.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry that an IVR update adds to or clears from analyst lists: the names of the lists and
 * the name/value fields of the entry. Filled from the request by the XPath mapping.
 */
public class IVRAnalystListEntry {

	public static class Field {
		private String _name;
		private String _value;

		public String getName() {
			return _name;
		}
		public void setName(String name) {
			_name = name;
		}
		public String getValue() {
			return _value;
		}
		public void setValue(String value) {
			_value = value;
		}
	}

	private List<String> _analystLists = new ArrayList<String>();
	private List<Field> _fields = new ArrayList<Field>();

	public List<String> getAnalystLists() {
		return _analystLists;
	}

	public void setAnalystLists(List<String> analystLists) {
		_analystLists = analystLists;
	}

	public List<Field> getFields() {
		return _fields;
	}

	public void setFields(List<Field> fields) {
		_fields = fields;
	}
}
