/*
 * Holds the details behind a message about a variable type that cannot be placed in a segment: the
 * type name, field length, segment acronym and a display name, all filled in through setters after
 * construction. Two separate flags record whether the limit of this segment or the combined limit
 * of all segments was exceeded. The all-segments flag is only raised together with the three sizes
 * it refers to.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;

/**
 * Exception thrown when a variable type is not available, carrying the
 * segment and length details needed to describe the problem.
 */
public class VariableTypeNotAvailableException extends ApplicationException
{	private static final long serialVersionUID = -1492778080435L;

	private String variableType;	//name of the variable type
	private int fieldLength;
	private String segmentAcronym;
	private String nameForMessage;

	/**
	 * These three sizes are filled only by setExceedsMaxOfAllSegments and stay 0 otherwise, so
	 * check the flag before reading them.
	 */
	private int newSegmentSize;
	private int otherSegmentsTotalLength;
	private int maxAllSegmentsLength;

	private boolean exceedsMaxOfThisSegment = false;
	private boolean exceedsMaxOfAllSegments = false;


	/**
	 * Sets the flag and the three sizes in one call, so the flag is never true without the numbers
	 * needed to describe it.
	 */
	public void setExceedsMaxOfAllSegments(int newSegmentSize, int otherSegmentsTotalLength, int maxAllSegmentsLength)
	{
		this.exceedsMaxOfAllSegments = true;
		this.newSegmentSize = newSegmentSize;
		this.otherSegmentsTotalLength = otherSegmentsTotalLength;
		this.maxAllSegmentsLength = maxAllSegmentsLength;
	}

	public int getNewSegmentSize()
	{
		return newSegmentSize;
	}

	public int getOtherSegmentsTotalLength()
	{
		return otherSegmentsTotalLength;
	}

	public int getMaxAllSegmentsLength()
	{
		return maxAllSegmentsLength;
	}

	/**
	 * Reports the flag raised by setExceedsMaxOfAllSegments; the method name is spelled as it
	 * stands, and callers depend on it.
	 */
	public boolean getExeedsMaxOfAllSegments()
	{
		return exceedsMaxOfAllSegments;
	}


	/**
	 * Raises only the flag; unlike the all-segments case, no sizes are recorded for this segment.
	 */
	public void setExceedMaxOfThisSegment()
	{
		exceedsMaxOfThisSegment = true;
	}


	public boolean getExceedMaxOfThisSegment()
	{
		return exceedsMaxOfThisSegment;
	}

	public int getFieldLength()
	{
		return this.fieldLength;
	}

	public VariableTypeNotAvailableException()
	{
		super();
	}

	/**
	 * Constructor.
	 */
	public VariableTypeNotAvailableException(String message)
	{
		super(message);
	}

	public VariableTypeNotAvailableException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Constructor.
	 */
	public VariableTypeNotAvailableException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Constructor.
	 */
	public VariableTypeNotAvailableException(ResourceEntry messageKey)
	{
		super(messageKey);
	}

	/**
	 * The field length is set only here; no constructor takes it, so it stays 0 until this is
	 * called.
	 */
	public void setFieldLength(int fieldLength)
	{
		this.fieldLength = fieldLength;
	}

	public String getSegmentAcronym()
	{
		return segmentAcronym;
	}

	public void setSegmentAcronym(String segmentAcronym)
	{
		this.segmentAcronym = segmentAcronym;
	}

	public String getNameForMessage()
	{
		return nameForMessage;
	}

	public void setNameForMessage(String nameForMessage)
	{
		this.nameForMessage = nameForMessage;
	}

	public String getVariableType()
	{
		return variableType;
	}

	public void setVariableType(String variableType)
	{
		this.variableType = variableType;
	}
}
