package com.ralnoro.finserv.creditfraud.bpi.transaction;

import com.ralnoro.finserv.creditfraud.bpi.metadata.Segment;
import com.ralnoro.finserv.creditfraud.bpi.metadata.SegmentDescriptor;
import com.ralnoro.finserv.creditfraud.bpi.metadata.TransactionMetadata;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads fixed-length segments and groups them into transactions. A transaction runs from an SMH
 * segment up to, but not including, the next SMH. Segments read before the first SMH form one
 * transaction of their own.
 */
public class TransactionInputStream extends DataInputStream {
	
	private static final Logger log = Logger.getLogger(TransactionInputStream.class);
				
	/**
	 * Byte index of the response-request flag in a transaction buffer. setResponseRequest needs a
	 * buffer longer than 48 bytes.
	 */
	public final static int SMH_RESP_REQ_OFFSET = 48;

	private final TransactionMetadata       tmd;
	private final Encoding                  encoding;
	private final List<Segment>             segments = new ArrayList<Segment>();
  private Segment                         segment = null;
	private boolean                         eof = false;
	private byte                            char0, char1;
	/**
	 * Counts bytes consumed so far and is used only in trace messages.
	 */
	private long                            offset = 0;
		
	public TransactionInputStream(InputStream in, TransactionMetadata tmd, Encoding encoding) {
		
		super(in);

		log.debug("Entry");
		
		this.tmd       = tmd;
		this.encoding  = encoding;
		// These are the bytes for '0' and '1' in the stream's encoding, written by
		// setResponseRequest.
		this.char0     = encoding.toByteArray("0")[0];
		this.char1     = encoding.toByteArray("1")[0];

		log.debug("metadata=" + tmd);
		log.debug("encoding=" + encoding);
		log.debug("Exit");
	}
	
	/**
	 * Returns null once input is exhausted, and again on every later call. The SMH that ended the
	 * previous transaction is already waiting in segments as the first segment of this one.
	 */
	public Transaction readTransaction() throws IOException {
		
    if (eof) {
      log.debug("Already at end of file");
      return null;
    }
 
		while (true) {
			segment = readSegment();
      if (segment == null) {
        if (log.isDebugEnabled()) log.debug("End of transaction file");
        eof = true;
        break;
      }
			// An SMH only closes a transaction when something is already collected, so a leading
			// SMH starts one instead.
			if (segment.isSMH() && segments.size() > 0)
        break;
      else
        segments.add(segment);
		}
				
    if (segments.size() == 0) {
      eof = true;
      return null;
    }
        
		Transaction transaction = new TransactionImpl(segments);
		segments.clear();  // Clear out the last transaction
		// segment is null at end of input, so nothing carries over then.
		if (segment != null) segments.add(segment);  // And save the SMH that starts the next transaction
		
		return transaction;
	}
		
	private Segment readSegment() throws IOException {
		
    Segment segment = null;
    long startingOffset = offset;
    
		try {
			// Get the length of the ID from the transaction metadata
			int idLength = tmd.getIDLength();
			
			// Allocate a buffer for the ID
			byte[] idBytes = new byte[idLength];
			
			// Read the ID
			this.readFully(idBytes);
      offset += idLength;
			
			// Convert the bytes into a String using the encoding
			String id = encoding.toString(idBytes);
      
      if (log.isTraceEnabled()) {
        String message = String.format("Reading segment %-8s at offset 0x%08x", id, startingOffset);
        log.trace(message);
      }
      
			// Find the segment descriptor given the ID
			SegmentDescriptor sd = tmd.getSegmentDescriptors().get(id);
      
      // If we didn't find the ID, throw an exception
      if (sd == null) {
        String template = "ID ''{0}'' not found in transaction metadata.  Metadata class is ''{1}''";
        String message = MessageFormat.format(template, id, tmd.getClass().getName());
        log.error(message);
        throw new IOException(message);
      }
      
			// Allocate a buffer for the rest of the segment (the payload)
			int length = sd.getLength();
			// The descriptor length includes the ID bytes, so a length shorter than the ID makes
			// this allocation throw.
			byte[] buffer = new byte[length - idLength];

			// Read the rest of the segment
			this.readFully(buffer);
      offset += buffer.length;

			boolean isSMH = tmd.getSMHVersionID().equals(id);
			
			segment = new SegmentImpl(idBytes, buffer, isSMH);
		} catch (EOFException e) {
			// End of input: no more segments
		}
		
    // An EOFException during either read leaves this null, so a truncated final segment is dropped
    // just like end of input.
    return segment;
	}
	
	/**
	 * Class to implement a segment the way we want it to be represented
	 *
	 */
	public class SegmentImpl implements Segment {

		private byte[] buffer;
		private boolean isSMH;
		
		public SegmentImpl(byte[] idBytes, byte[] buffer, boolean isSMH) {
			
			// Allocate and copy the two buffers into a buffer that contains
			// one segment
			
			int idLength = idBytes.length;
			// For example, a 4-byte ID and a 96-byte payload give a 100-byte segment with the
			// payload starting at index 4.
			this.buffer = new byte[idLength + buffer.length];
			System.arraycopy(idBytes, 0, this.buffer, 0, idLength);
			System.arraycopy(buffer, 0, this.buffer, idLength, buffer.length);
			this.isSMH = isSMH;
		}
		
		public byte[] getBytes() {
			// Returns the internal array, not a copy.
			return buffer;
		}
		
		public int getLength() {
			return buffer.length;
		}
		
		public boolean isSMH() {
			return isSMH;
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(new String(this.buffer));
			String s = sb.toString();
			return s;
		}

	}
	
	/**
	 * Class to implement a transaction the way we want it to be represented
	 *
	 */
	public class TransactionImpl implements Transaction {
		
		final int length;
		final byte[] buffer;
		
		/**
		 * For example, segments of 120 and 80 bytes give a 200-byte buffer with the second segment
		 * starting at index 120.
		 */
		public TransactionImpl(List<Segment> segments) {
			
			int totalLength = 0;
			for (Segment segment : segments) totalLength += segment.getLength();
			length = totalLength;
			buffer = new byte[totalLength];
			
			// Allocate and copy all the segments into a buffer that contains
			// one transaction
			int offset = 0;
			for (Segment segment : segments) {
				System.arraycopy(segment.getBytes(), 0, buffer, offset, segment.getLength());
				offset += segment.getLength();
			}	
		}
		
		public byte[] getBytes() {
			return buffer;
		}
		
		public int getLength() {
			return length;
		}

		public void setResponseRequest(boolean value) {
			// Writes into the same array that getBytes returns, so anyone already holding it sees
			// the change.
			buffer[SMH_RESP_REQ_OFFSET] = value ? char1 : char0;			
		}

	}
	
}
