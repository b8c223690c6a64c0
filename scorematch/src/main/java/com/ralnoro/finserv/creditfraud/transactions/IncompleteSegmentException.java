package com.ralnoro.finserv.creditfraud.transactions;

/**
 * This exception is thrown when a sequence of bytes that begins with a valid
 * segment ID is too short to contain the expected segment.
 */
public class IncompleteSegmentException extends TransactionException {
    private static final long serialVersionUID = 1L;
    /**
     * As thrown by TransactionFileReader, this is where the transaction begins, so the segment
     * starts at fileOffset + segmentOffset, for example 1000 + 118 = 1118.
     */
    private long fileOffset;
    /**
     * Counts every byte of the earlier segments in the transaction, their 8-byte IDs included.
     */
    private int segmentOffset;

    /**
     * Creates a new IncompleteSegmentException instance.
     * 
     * @param message is the detail message
     * @param fileOffset is the file offset where the incomplete segment begins
     * @param segmentOffset is the offset of the segment within the transaction
     */
    public IncompleteSegmentException(String message, long fileOffset, int segmentOffset) {
        super(message);
        this.fileOffset = fileOffset;
        this.segmentOffset = segmentOffset;
    }
    
    /**
     * Gets the offset in the input file where the incomplete segment begins.
     * 
     * @return the offset in the input file where the incomplete segment begins
     */
    public long getFileOffset() {
	return fileOffset;
    }
    
    /**
     * Gets the offset of the incomplete segment within the transaction.
     * 
     * @return the offset of the incomplete segment within the transaction
     */
    public int getSegmentOffset() {
	return segmentOffset;
    }
}
