/*
 * Holds one Field with an Integer starting position, set through the setters or the two-argument
 * constructor, and serializable along with its Field.
 */
package com.ralnoro.finserv.creditfraud.common.domain;

import java.io.Serializable;

public class SegmentFields implements Serializable {
	
	private Field field;
	private Integer startingPosition;
	
	public SegmentFields(){
	    
	}

    /**
     * @return Returns the Field.
     */
    public Field getField() {
        return field;
    }
    /**
     * @param Field The Field to set.
     */
    public void setField(Field Field) {
        field = Field;
    }

    public Integer getStartingPosition() {
        return startingPosition;
    }

    public void setStartingPosition(Integer segfldd_starting_pos) {
        startingPosition = segfldd_starting_pos;
    }

    /**
     * The text shows the class name, identity hash and field, but not the starting position.
     */
    public String toString() {

        StringBuffer buffer = new StringBuffer();

        buffer.append(getClass().getName())
                .append("@")
                .append(Integer.toHexString(hashCode()))
                .append(" [");
        buffer.append("field")
                .append("='")
                .append(getField())
                .append("' ");
        buffer.append("]");

        return (buffer.toString());
    }
    
    /**
     * Boxes the int start, so the position is never null here, unlike the no-argument constructor,
     * which leaves both values null.
     */
    public SegmentFields(int start, Field fld){
    	startingPosition=new Integer(start);
    	field=fld;
    }
}
