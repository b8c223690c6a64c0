/*
 * Holds the field types produced by a field-count parse; the no-argument constructor leaves them
 * null, so getFieldTypes may return null.
 */
package com.ralnoro.finserv.common.analysis.tas.responses;

import com.ralnoro.finserv.common.analysis.data.api.responses.Response;
import com.ralnoro.finserv.common.model.domain.FieldType;

import java.util.Collection;

public class FieldCountResponse extends Response {
	private Collection<FieldType> fieldTypes;
	
	public FieldCountResponse(){
		
	}
	
	public FieldCountResponse(Collection<FieldType> fieldTypes){
		this.fieldTypes = fieldTypes;
	}
	
	public Collection<FieldType> getFieldTypes(){
		return this.fieldTypes;
	}
}
