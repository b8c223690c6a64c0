/*
 * Every query and field access is passed straight to the held SegmentParser, so callers get a type
 * they can subclass that still reads and writes the same segment. Any OseCodedException from the
 * field getters and setters passes through unchanged.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.InstanceTracer;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;

/**
 * A non-final wrapper for a SegmentParser.
 */
public class SegmentParserWrapper extends InstanceTracer implements TransactionConstants
{
	/**
	 * Assigned once in the constructor; if it is null, every delegating method throws
	 * NullPointerException when called.
	 */
	private SegmentParser seg = null;

	public SegmentParserWrapper(SegmentParser p)
	{
		super(p);
		this.seg = p;
	}

	public SegmentDefinition getDef()
	{
		return seg.getDef();
	}

	public int getLength()
	{
		return seg.getLength();
	}

	public int getStubLength()
	{
		return seg.getStubLength();
	}

	public boolean hasComplexKey()
	{
		return seg.hasComplexKey();
	}

	public boolean isL00Segment()
	{
		return seg.isL00Segment();
	}

	public boolean isStub()
	{
		return seg.isStub();
	}

	public boolean isV00Segment()
	{
		return seg.isV00Segment();
	}

	public boolean isZ00Segment()
	{
		return seg.isZ00Segment();
	}

	/**
	 * Answered by the segment's definition rather than by the parser itself, so it reflects the
	 * metadata the segment was allocated from.
	 */
	public boolean isCQV()
	{
		return seg.getDef().isCQV();
	}

	public void setFieldValue(String name, Object v) throws OseCodedException
	{
		seg.setFieldValue(name, v);
	}

	public void setFieldValueBlank(String name) throws OseCodedException
	{
		seg.setFieldValueBlank(name);
	}

	public Object getFieldValue(String name) throws OseCodedException
	{
		return seg.getFieldValue(name);
	}

	@Override
	public String toString()
	{
		return seg.toString();
	}
}
