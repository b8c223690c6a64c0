package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
  This class encapsulates the segment HOT, id version 01408001.
 */
public class HOTSegment extends Segment
{
	/** The acronym for this segment type. */
	public static final String ACRONYM = "HOT";
	
	/** The id version for this segment type. */
	public static final String ID_VERSION = "01408001";

	/** The length of the segment in bytes. */
	public static final int LENGTH = 53;

	/** The positions, lengths, names and formats of the fields in this segment. */
	public static final String [] FIELDS = 
	{		
		"0,8,hot_seg_id_version,$CHAR8.,$CHAR8.", //$NON-NLS-1$
		"8,15,hot_channel_name,$CHAR15.,$CHAR15.", //$NON-NLS-1$
		"23,30,hot_description,$CHAR30.,$CHAR30." //$NON-NLS-1$
	};
	
	/**
	 * The channel name.
	 */
	private String channelName;
	
	/**
	 * The channel description.
	 */
	private String description;

	/**
	  * Constructs a new <code>HOTSegment</code> instance using the ASCII character encoding.
	  */
	public HOTSegment() { this(Encoding.ASCII); }
	
	/**
	  * Constructs a new <code>HOTSegment</code> instance using the given character encoding.
	  *
	  * @param encoding used to register the character encoding with which to convert
	  * this segment's fields to/from byte arrays.
	  */
	public HOTSegment(final Encoding encoding) { super(HOTSegment.ID_VERSION, HOTSegment.ACRONYM, HOTSegment.LENGTH, encoding); }

	/**
	  * Constructs a new <code>HOTSegment</code> instance from a byte array. This constructor uses the given
	  * character encoding to interpret values of the segment's character-based data fields.
	  *
	  * @param buffer a byte array containing an encoded instance of a HOT segment.
	  */
	public HOTSegment(final byte [] buffer, final Encoding encoding) { this(buffer, 0, encoding); }
	
	/**
	  * Constructs a new <code>HOTSegment</code> instance from a portion of a byte array. This constructor uses the given
	  * character encoding to interpret values of the segment's character-based data fields.
	  *
	  * @param buffer a byte array containing an encoded instance of a HOT segment.
	  * @param offset position of the beginning of the segment.
	  */
	public HOTSegment(final byte [] buffer, final int offset, final Encoding encoding)
	{
		// Must run first: the superclass constructor sets up the encoding and the internal buffer
		// that the setters called by the parse methods write into.
		this(encoding);
		
		// Populate the fields of the segment.
		this.parseChannelName(buffer, offset);
		// The fields occupy separate byte ranges, so the parse order does not matter. The id
		// version in bytes 0-7 is not read from the input.
		this.parseDescription(buffer, offset);
	}

	/**
	  * Decodes the field <code>hot_channel_name</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseChannelName(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[15];
		// Reads bytes offset+8 through offset+22, matching "8,15" in FIELDS. The input must hold
		// at least offset+23 bytes, or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(buffer, 0x08 + offset, input, 0, 15);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setChannelName(value);
	}
	/**
	  * Decodes the field <code>hot_description</code> from the given byte array and stores the
	  * resulting value.
	  *
	  * @param buffer a byte array containing an encoded instance of a segment.
	  * @param offset offset to the beginning of the segment in the buffer.
	  */
	private void parseDescription(final byte [] buffer, final int offset)
	{
		final byte [] input = new byte[30];
		// 0x17 is 23, and the field ends at 23+30 = 53, which equals LENGTH. The input must
		// therefore hold at least offset+53 bytes.
		System.arraycopy(buffer, 0x17 + offset, input, 0, 30);
		final String value = InformatCHAR.parse(input, this.encoding);
		this.setDescription(value);
	}
	
	/**
	  * Reset the object's internal byte buffer with the current values of all fields of the segment.
	  */
	@Override
	protected void refreshBuffer()
	{
		// Re-encodes each stored value into the buffer with the current encoding. Each setter
		// rewrites only its own range.
		this.setChannelName(this.channelName);
		this.setDescription(this.description);
	}

	/**
	  * Returns the value of the field <code>hot_channel_name</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hot_channel_name</code>.
	  */
	public String getChannelName() { return this.channelName; }

	/**
	  * Assigns a value to the field <code>hot_channel_name</code> in this instance of the segment.
	  *
	  * @param channelName the new value for the field <code>hot_channel_name</code>
	  */
	public void setChannelName(final String channelName)
	{
		this.channelName = channelName;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getChannelName(), 15, this.encoding);
		// The internal buffer begins at the segment start, so the position is a fixed 8 with no
		// input offset. Exactly 15 bytes are copied, so a shorter formatted array would throw.
		System.arraycopy(value, 0, this.buffer, 0x08, 15);
	}
	/**
	  * Returns the value of the field <code>hot_description</code> in this instance of the segment.
	  *
	  * @return the value of the field <code>hot_description</code>.
	  */
	public String getDescription() { return this.description; }

	/**
	  * Assigns a value to the field <code>hot_description</code> in this instance of the segment.
	  *
	  * @param description the new value for the field <code>hot_description</code>
	  */
	public void setDescription(final String description)
	{
		this.description = description;
		
		// Update value in buffer.
		final byte [] value = FormatCHAR.format(this.getDescription(), 30, this.encoding);
		System.arraycopy(value, 0, this.buffer, 0x17, 30);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.client.messaging.Segment#getSortOrder()
	 */
	@Override
	protected int getSortOrder() { return Transaction.SEGMENT_TYPES.HOT.getIndex(); }

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.client.messaging.Segment#getSegmentType()
	 */
	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() { return Transaction.SEGMENT_TYPES.HOT; }
}
