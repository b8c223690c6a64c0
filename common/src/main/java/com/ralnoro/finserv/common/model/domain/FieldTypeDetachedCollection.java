/*
 * Holds FieldType entries and overrides the beforeAdd hook, which receives an incoming type and an
 * existing one. The hook copies the existing type's field attributes onto the incoming one before
 * it is added.
 */
package com.ralnoro.finserv.common.model.domain;

import java.util.Collection;

public class FieldTypeDetachedCollection extends MessageTypeDetachedCollection<FieldType> {
	
	private static final long serialVersionUID = -1690773085380735288L;

	public FieldTypeDetachedCollection() {
	    super();
    }

	public FieldTypeDetachedCollection(Collection<FieldType> c) {
	    super(c);
    }

	public FieldTypeDetachedCollection(int initialCapacity) {
	    super(initialCapacity);
    }

	@Override
	protected void beforeAdd(FieldType newType, FieldType oldType) {
		newType.setAltName(oldType.getAltName());
		newType.setBeginBuildId(oldType.getBeginBuildId());
		newType.setDbType(oldType.getDbType());
		newType.setEndBuildId(oldType.getEndBuildId());
		newType.setLength(oldType.getLength());
		newType.setRuleAccessible(oldType.isRuleAccessible());
		newType.setSasFormat(oldType.getSasFormat());
		newType.setSasInFormat(oldType.getSasInFormat());
		newType.setStartPosition(oldType.getStartPosition());
		newType.setVariableType(oldType.getVariableType());
		newType.setCounts(oldType.getCounts());
		newType.setMax(oldType.getMax());
		newType.setMin(oldType.getMin());
		newType.setCategory(oldType.getCategory());
		newType.setFieldSegAcronym(oldType.getFieldSegAcronym());
    }
}
