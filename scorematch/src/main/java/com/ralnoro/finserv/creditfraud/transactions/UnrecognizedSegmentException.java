package com.ralnoro.finserv.creditfraud.transactions;

/**
 * This exception is thrown when a sequence of bytes that begins
 * where a segment is expected does not begin with a recognized
 * segment ID.
 */
public class UnrecognizedSegmentException extends TransactionException {
    private static final long serialVersionUID = 1L;
    /**
     * As thrown by TransactionFileReader, this is where the transaction begins, so the unknown
     * header starts at fileOffset + segmentOffset.
     */
    private long fileOffset;
    /**
     * As thrown by the reader this is never zero, because an unknown first segment fails the SMH
     * check instead.
     */
    private int segmentOffset;

    /**
     * Creates a new UnrecognizedSegmentException instance.
     * 
     * @param message is the detail message
     * @param fileOffset is the offset in the file of the unrecognized segment
     * @param segmentOffset is the offset of the segment within the transaction
     */
    public UnrecognizedSegmentException(String message, long fileOffset, int segmentOffset) {
	super(message);
	this.fileOffset = fileOffset;
	this.segmentOffset = segmentOffset;
    }
    
    /**
     * Gets the offset in the input file of the unrecognized segment.
     * 
     * @return the offset in the input file of the unrecognized segment
     */
    public long getFileOffset() {
        return fileOffset;
    }

    /**
     * Gets the offset of the unrecognized segment in the transaction.
     * 
     * @return the offset of the unrecognized segment in the transaction
     */
    public int getSegmentOffset() {
        return segmentOffset;
    }

}
