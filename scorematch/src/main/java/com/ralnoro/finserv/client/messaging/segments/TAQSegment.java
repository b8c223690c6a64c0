/*
 * Maps a fixed-width 90-byte record of batch and file identifiers to four text fields and back.
 * The parsing constructor copies each field's slice from a caller's array, decodes it with
 * InformatCHAR and hands it to its setter. Each setter stores the value and re-encodes it into the
 * inherited buffer at the same position.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
 * The TAQ segment carries the batch and file identification of a transaction,
 * together with the type and category of the batch.
 */
public class TAQSegment extends Segment {
	
	public static final String ACRONYM = "TAQ";
	public static final String ID_VERSION = "01503001";
	/**
	 * 90 is the batch category's start (80) plus its width (10), so the fields fill the record
	 * exactly.
	 */
	public static final int LENGTH = 90;
	/**
	 * The starts and widths here repeat the ones hard-coded in the parse and set methods, so all
	 * three must change together.
	 */
	public static final String FIELDS[] = new String[] {
		"0,8,taq_seg_id_version,$CHAR8.,$CHAR8.", // ID Version ( DEFAULT= 01503001 )
		"8,34,taq_batch_id,$CHAR34.,$CHAR34.", // Batch ID
		"42,34,taq_file_id,$CHAR34.,$CHAR34.", // File ID
		"76,4,taq_batch_type,$CHAR4.,$CHAR4.", // Type of the Batch
		"80,10,taq_batch_category,$CHAR10.,$CHAR10." // Category of the Batch
	};
	
	private String batchId;
	private String fileId;
	private String batchType;
	private String batchCategory;
	
	public TAQSegment() {
		this(Encoding.ASCII);
	}

	public TAQSegment( final Encoding encoding ) {
		super( ID_VERSION, ACRONYM, LENGTH, encoding );
	}
	
	public TAQSegment( final byte[] dataBuffer, final Encoding encoding ) {
		this( dataBuffer, 0, encoding );
	}
		
	/**
	 * dataBuffer needs at least offset + 90 bytes or System.arraycopy throws. Bytes offset through
	 * offset + 7, the ID version, are not read here.
	 */
	public TAQSegment( final byte[] dataBuffer, final int offset, final Encoding encoding ) {
		this( encoding );
		parseBatchId( dataBuffer, offset );
		parseFileId( dataBuffer, offset );
		parseBatchType( dataBuffer, offset );
		parseBatchCategory( dataBuffer, offset );
	}

	/**
	 * With offset 20, the batch ID comes from dataBuffer bytes 28 to 61 but lands in buffer bytes
	 * 8 to 41.
	 */
	private void parseBatchId(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[34];
		System.arraycopy(dataBuffer, 8+offset, data, 0, 34);
		final String batchId = InformatCHAR.parse(data, encoding);
		setBatchId(batchId);
	}

	private void parseFileId(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[34];
		System.arraycopy(dataBuffer, 42+offset, data, 0, 34);
		final String fileId = InformatCHAR.parse(data, encoding);
		setFileId(fileId);
	}

	private void parseBatchType(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[4];
		System.arraycopy(dataBuffer, 76+offset, data, 0, 4);
		final String batchType = InformatCHAR.parse(data, encoding);
		setBatchType(batchType);
	}

	private void parseBatchCategory(byte[] dataBuffer, int offset) {
		final byte[] data = new byte[10];
		System.arraycopy(dataBuffer, 80+offset, data, 0, 10);
		final String batchCategory = InformatCHAR.parse(data, encoding);
		setBatchCategory(batchCategory);
	}

	/**
	 * Re-encodes all four stored values so the buffer matches the fields again.
	 */
	@Override
	protected void refreshBuffer() {
		setBatchId( batchId );
		setFileId( fileId );
		setBatchType( batchType );
		setBatchCategory( batchCategory );
	}
	
	public String getBatchId() {
		return batchId;
	}

	/**
	 * Exactly 34 bytes of the FormatCHAR output are copied; a shorter array makes System.arraycopy
	 * throw.
	 */
	public void setBatchId(  final String batchId ) {
		this.batchId = batchId;	
		final byte[] data = FormatCHAR.format(getBatchId(), 34, encoding );
		System.arraycopy( data, 0, buffer, 8, 34 );
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(  final String fileId ) {
		this.fileId = fileId;	
		final byte[] data = FormatCHAR.format(getFileId(), 34, encoding );
		System.arraycopy( data, 0, buffer, 42, 34 );
	}

	public String getBatchType() {
		return batchType;
	}

	public void setBatchType(  final String batchType ) {
		this.batchType = batchType;	
		final byte[] data = FormatCHAR.format(getBatchType(), 4, encoding );
		System.arraycopy( data, 0, buffer, 76, 4 );
	}

	public String getBatchCategory() {
		return batchCategory;
	}

	/**
	 * The 10-byte category ends at byte 89, the last byte of the record.
	 */
	public void setBatchCategory(  final String batchCategory ) {
		this.batchCategory = batchCategory;	
		final byte[] data = FormatCHAR.format(getBatchCategory(), 10, encoding );
		System.arraycopy( data, 0, buffer, 80, 10 );
	}

	/**
	 * Ranks this segment by the TAQ constant's index in Transaction.SEGMENT_TYPES.
	 */
	@Override
	protected int getSortOrder() {
		return Transaction.SEGMENT_TYPES.TAQ.getIndex();
	}

	@Override
	public Transaction.SEGMENT_TYPES getSegmentType() {
		return Transaction.SEGMENT_TYPES.TAQ;
	}
}
