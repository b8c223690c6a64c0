package com.ralnoro.finserv.creditfraud.transactions;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

/**
 * A class that for reading transactions from a transaction file.
 */
public class TransactionFileReader {
    public static final int BUFFER_SIZE = 1024 * 1024;
    
    /**
     * Returns the first encoding, in Encoding.values() order, in which the bytes decode to nothing
     * but digits, or null if none does. Character.isDigit also accepts non-ASCII digits.
     */
    static Encoding identifyEncoding(byte[] bytes) {
	for (Encoding encoding : Encoding.values()) {
	    try {
		String string = new String(bytes, encoding.getCharsetName());
		boolean allNumeric = true;

		int n = string.length();
		for (int i = 0; i < n; i++) {
		    char ch = string.charAt(i);
		    if (!Character.isDigit(ch)) {
			allNumeric = false;
			break;
		    }
		}

		if (allNumeric) {
		    return encoding;
		}
	    } catch (UnsupportedEncodingException e) {
		throw new RuntimeException(MessageFormat.format(
			"''{0}'' is not a valid encoding in this Java virtual machine",
			encoding.getCharsetName()));
	    }
	}
	return null;
    }
    
    
    private final PushbackInputStream in;
    private final Encoding encoding;
    private long fileOffset;
    private long transactionNumber;
    private boolean eof = false;
    
    /**
     * Initializes a new transaction file reader for reading from
     * the given input file.
     * 
     * @param inputFile is the input file to read from
     * @throws IOException if an I/O exception occurs
     * @throws InvalidEncodingException if the first eight bytes of the file do not comprise a valid number in any supported encoding
     */
    public TransactionFileReader(File inputFile) throws IOException {
	this(new FileInputStream(inputFile));
    }

    /**
     * Initializes a new transaction file reader for reading from
     * the given stream.
     * 
     * @param stream is the input stream to read from
     * @throws IOException if an I/O exception occurs
     * @throws InvalidEncodingException if the first eight bytes of the file do not comprise a valid number in any supported encoding
     */
    public TransactionFileReader(InputStream stream) throws IOException {
	// A pushback buffer of 8 holds exactly one segment header. Unreading more than 8 bytes before
	// reading them again would overflow it.
	InputStream bis = new BufferedInputStream(stream, BUFFER_SIZE);
	in = new PushbackInputStream(bis, 8);
	
	byte[] first8 = new byte[8];
	// A single read must return all 8 bytes. Fewer bytes, or -1 on an empty stream, is rejected.
	int nBytes = in.read(first8);
	if (nBytes != 8) {
	    String fmt = "Expected at least 8 bytes at beginning of input stream, found only {0}";
	    String msg = MessageFormat.format(fmt, nBytes);
	    throw new IOException(msg);
	}
	// The bytes are pushed back so the first read() sees the whole first segment.
	in.unread(first8);
	
	encoding = identifyEncoding(first8);
	if (encoding == null) {
	    throw new InvalidEncodingException();
	}
	
	this.fileOffset = 0;
    }

    /**
     * Gets the character set encoding being used in the transaction file.
     * 
     * @return the character set encoding being used in the transaction file
     */
    public Encoding getEncoding() {
        return encoding;
    }

    /**
     * Reads the next transaction from the transaction file and 
     * returns a segment map containing the segments in the next
     * transaction.
     * 
     * @return a map of segments that make up the next transaction
     * @throws IOException if an I/O error occurs
     * @throws TransactionException if an error occurs while parsing the transaction
     */
    public SegmentMap read() throws IOException, TransactionException {
	// Once the end has been reached, every later call returns null.
	if (eof) {
	    return null;
	}
	
	SegmentMap segments = new SegmentMap();
	// Counts the bytes consumed so far in this transaction, including each segment's 8-byte
	// header.
	int segmentOffset = 0;
	while (true) {
	    byte[] first8 = new byte[8];
	    int nBytesFirst8 = in.read(first8);
	    
	    // End of input closes the current transaction. That transaction is still returned, and the
	    // next call returns null.
	    if (nBytesFirst8 == -1) {
		eof = true;
		break;
	    } else if (nBytesFirst8 != 8) {
		String fmt = 
		    "Expected 8 bytes, could read only {0} at file offset {1,number,0}, segment offset {2,number,0}";
		String msg = MessageFormat.format(fmt, nBytesFirst8, fileOffset, segmentOffset);
		throw new IOException(msg);
	    }
	    
	    // Unread those 8 bytes to put them back in the stream.
	    in.unread(first8);
	    
	    // If the first segment of the transaction isn't a SMH
	    // then we have a big problem! Throw an exception.
	    
	    String segmentIDVersion = new String(first8, encoding.getCharsetName());
	    // "00000004" is the SMH ID-version, and every transaction must begin with one.
	    if (segments.size() == 0 && !segmentIDVersion.equals("00000004")) {
		String fmt =
		    "Unexpected segment ID ''{0}'' at file offset {1,number,0}, segment offset {2,number,0}";
		String msg =
		    MessageFormat.format(fmt, segmentIDVersion, fileOffset, segmentOffset);
		throw new SegmentOrderException(msg, fileOffset, segmentOffset);
	    }
	    
	    // If we see a SMH segment when we already have some
	    // segments in the map, then this is the beginning of
	    // the next transaction. Hence, we stop here.
	    
	    if (segmentIDVersion.equals("00000004") && segments.size() > 0) {
		// The SMH header stays pushed back in the stream, so the next call starts with it.
		break;
	    }

	    SegmentMetadata md = SegmentMetadata.getMetadataForIDVersion(segmentIDVersion);
	    if (md == null) {
		String fmt =
			"Unrecognized segment ID ''{0}'' at file offset {1,number,0}, segment offset {2,number,0}";
		String msg =
			MessageFormat.format(fmt, segmentIDVersion, fileOffset, segmentOffset);
		throw new UnrecognizedSegmentException(msg, fileOffset, segmentOffset);
	    }
	    
	    // The header was pushed back, so reading LENGTH bytes takes the whole segment, header
	    // included. LENGTH therefore counts the 8 ID bytes.
	    int segmentLength = md.getLength();
	    byte[] segmentBytes = new byte[segmentLength];
	    int nBytes = in.read(segmentBytes);
	    // One short read is reported as an incomplete segment.
	    if (nBytes != segmentBytes.length) {
		String fmt =
		    "Incomplete segment at file offset {0,number,0}, segment offset {1,number,0}";
		String msg =
		    MessageFormat.format(fmt, fileOffset, segmentOffset);
		throw new IncompleteSegmentException(msg, fileOffset, segmentOffset);
	    }
	    segments.put(md.getAcronym(), segmentBytes);
	    segmentOffset += nBytes;
	}

	// fileOffset moves only after a whole transaction, so exceptions report the transaction's
	// start plus segmentOffset. For segments of 118 and 200 bytes it advances by 318.
	fileOffset += segmentOffset;
	// Counts completed transactions, starting from zero.
	transactionNumber++;
	return segments;
    }

    /**
     * Closes the stream and releases any system resources associated with it. 
     * Once the stream has been closed, further {@link #read()} invocations
     * will throw an I/O exception. Closing a previously closed stream has no
     * effect. This method will cause any underlying {@link FileInputStream} 
     * closed.
     * 
     * @throws IOException if an I/O error occurs.
     */
    public void close() throws IOException {
	in.close();
    }

    /**
     * Gets the current offset in the file of the next transaction to be read.
     * 
     * @return the current offset in the file
     */
    public long getFileOffset() {
        return fileOffset;
    }

    /**
     * Gets the transaction number of the next transaction to be read.
     * 
     * @return the transaction number of the next transaction to be read
     */
    public long getTransactionNumber() {
        return transactionNumber;
    }
}
