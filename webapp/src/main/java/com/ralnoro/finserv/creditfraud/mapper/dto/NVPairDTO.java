/*
 * Carries a trimmed name and a value of any type as a name/value pair in JSON output, built by
 * AlertDTO from detail properties.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect
public class NVPairDTO<T> extends AnyDTO<Void> implements Serializable {

	private static final long serialVersionUID = -1506548420184476092L;

	@JsonProperty("version")
	private int restSchemaVersion = 1;

    /**
     * Marked transient, so Java serialization skips the value even though the class is
     * Serializable.
     */
    private transient T value;

    public NVPairDTO(String name, T value) {
    	super.setName(name == null ? null : name.trim());
    	this.setValue(value);
    }
    
    public T getValue() {
		return value;
	}
	
    public void setValue(T value) {
		this.value = value;
	}
	
}
