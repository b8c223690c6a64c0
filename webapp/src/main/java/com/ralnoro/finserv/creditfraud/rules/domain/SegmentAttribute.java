/*
 * A fixed set of named segment attributes: the private constructor limits instances to the two
 * constants, and toString returns the stored name.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class SegmentAttribute {

    private final String name;	

    public static final SegmentAttribute KEY_FORMAT = new SegmentAttribute("key_format");
    public static final SegmentAttribute KEY_NAME = new SegmentAttribute("key_name");
	
    private SegmentAttribute(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}

}
