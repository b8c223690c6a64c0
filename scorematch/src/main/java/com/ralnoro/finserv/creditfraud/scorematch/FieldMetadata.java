/*
 * Describes one segment field: its name, byte offset, length, format and informat.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

public interface FieldMetadata {

	public String getName();

	public int getOffset();

	public int getLength();

	public String getFormat();

	public String getInformat();
}
