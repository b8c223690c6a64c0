/*
 * Plain holder that pairs a FieldDefinition with a key-field flag, a sort order and a numeric ID;
 * getters and setters only store and return values, and _id reads 0 until setId runs.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;

public class AnalystListField implements Serializable {

	private static final long serialVersionUID = 1100742975617093248L;

	private FieldDefinition _fieldDef;
	private boolean _keyField;
	private int _sortOrder;
	private long _id;
	
	public FieldDefinition getFieldDef() {
		return _fieldDef;
	}
	
	public void setFieldDef(FieldDefinition fieldDef) {
		_fieldDef = fieldDef;
	}
	
	public boolean isKeyField() {
		return _keyField;
	}

	public void setKeyField(boolean isKeyField) {
		_keyField = isKeyField;
	}

	public int getSortOrder() {
		return _sortOrder;
	}
	
	public void setSortOrder(int sortOrder) {
		_sortOrder = sortOrder;
	}
	
	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}
}
