/*
 * Pairs a Field with the position at which it starts inside a segment.
 */
package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.io.Serializable;

/**
 * This is the Object to represent Segment Fields
 */
public class SegmentFields implements Serializable {
	private Field field;
	private Integer startingPosition;

	public SegmentFields(){
		
	}
	
	public Field getField () {
		return field;
	}
	public void setField (Field Field) {
		this.field = Field;
	}

	public Integer getStartingPosition() {
		return startingPosition;
	}

	public void setStartingPosition(Integer segfldd_starting_pos) {
		this.startingPosition = segfldd_starting_pos;
	}

	/**
	 * This is to represent Segment Fields Object
	 * 
	 * @return string 
	 */
	@Override
	public String toString() {
	    StringBuffer buffer = new StringBuffer();
	    // Prints the class name and hex hash code, followed only by the field; the starting
	    // position is not included.
	    buffer.append(this.getClass().getName()).append("@").append(Integer.toHexString(hashCode())).append(" [");
	    buffer.append("field").append("='").append(getField()).append("' ");
	    buffer.append("]");
	    return buffer.toString();
	}

	public SegmentFields (int start, Field field){
		// The int start is autoboxed into the Integer field, so this constructor never leaves the
		// position null.
		this.startingPosition = start;
		this.field = field;
	}
}
