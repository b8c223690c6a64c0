/*
 * Receives the property grid as six parallel arrays, where index i of each array describes the
 * same property row.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import org.apache.struts.action.ActionForm;

/**
 * Captures the rows of the system properties screen as parallel arrays, one entry per property.
 */
public class PropertyForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Every array is null until set. The setters keep the given array without copying it or
	 * checking that the lengths match, so callers must pair entries by index themselves.
	 */
	private String[] _name;
	private String[] _value;
	private boolean[] _editable;
	private String[] _type;
	private String[] _subtype;
	private long[] _version;

	public String[] getName() {
		return _name;
	}

	public void setName(String[] value) {
		_name = value;
	}

	public String[] getValue() {
		return _value;
	}

	public void setValue(String[] value) {
		_value = value;
	}

	public boolean[] getEditable() {
		return _editable;
	}

	public void setEditable(boolean[] value) {
		_editable = value;
	}

	public String[] getType() {
		return _type;
	}

	public void setType(String[] value) {
		_type = value;
	}

	public String[] getSubtype() {
		return _subtype;
	}

	public void setSubtype(String[] value) {
		_subtype = value;
	}

	public long[] getVersion() {
		return _version;
	}

	public void setVersion(long[] value) {
		_version = value;
	}

}
