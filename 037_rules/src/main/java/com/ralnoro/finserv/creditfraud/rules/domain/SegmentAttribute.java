/*
 * Fixed set of segment attribute constants; the private constructor allows no other instances, so
 * constants compare by identity and toString gives the name.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class SegmentAttribute {
	private final String name;
	
	public static final SegmentAttribute KEY_FORMAT = new SegmentAttribute("key_format");
	public static final SegmentAttribute KEY_NAME = new SegmentAttribute("key_name");
	public static final SegmentAttribute LENGTH = new SegmentAttribute("length");
	
	private SegmentAttribute( String name ) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
}
