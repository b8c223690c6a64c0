package com.ralnoro.finserv.creditfraud.transactions;

/**
 * This exception is thrown when a segment is out of order within 
 * the transaction file.
 */
public class SegmentOrderException extends TransactionException {
    private static final long serialVersionUID = 1L;
    /**
     * As thrown by TransactionFileReader, this is where the transaction begins.
     */
    private long fileOffset;
    /**
     * As thrown by TransactionFileReader this is always zero, because the only order check is that
     * a transaction opens with an SMH segment.
     */
    private int segmentOffset;

    /**
     * Creates a new SegmentOrderException instance.
     * 
     * @param message is the detail message
     * @param fileOffset is the file offset where the out-of-order segment begins
     * @param segmentOffset is the offset of the segment within the transaction
     */
    public SegmentOrderException(String message, long fileOffset, int segmentOffset) {
        super(message);
        this.fileOffset = fileOffset;
        this.segmentOffset = segmentOffset;
    }
    
    /**
     * Gets the offset in the input file where the out-of-order segment begins.
     * 
     * @return the offset in the input file where the out-of-order segment begins
     */
    public long getFileOffset() {
	return fileOffset;
    }
    
    /**
     * Gets the offset of the out-of-order segment within the transaction.
     * 
     * @return the offset of the out-of-order segment within the transaction
     */
    public int getSegmentOffset() {
	return segmentOffset;
    }
}
