package com.ralnoro.finserv.creditfraud.transactions;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

/**
 * The superclass for segment printers.
 */
public abstract class SegmentPrinter {
    /**
     * Holds one {offset, length, name} triple per field, parsed from the CSV once in the
     * constructor.
     */
    private final Object[][] fields;
    private final byte[] buffer;
    private final Encoding encoding;

    /**
     * Creates a new SegmentPrinter instance.
     * 
     * @param fieldsCSV is an array of comma-separated values describing the fields in the segment
     * @param buffer is the sequence of bytes representing the segment
     * @param encoding is the character set encoding in use in the segment
     */
    public SegmentPrinter(String[] fieldsCSV, byte[] buffer, Encoding encoding) {
	fields = new Object[fieldsCSV.length][3];
	this.buffer = buffer;
	this.encoding = encoding;
	int n = 0;
	for (String csv : fieldsCSV) {
	    // Each entry must split into at least three tokens with an integer offset and length. A
	    // malformed entry fails here, at construction.
	    String[] tokens = csv.split(",");
	    Object[] triplet = new Object[3];
	    triplet[0] = new Integer(tokens[0]);
	    triplet[1] = new Integer(tokens[1]);
	    triplet[2] = tokens[2];
	    fields[n++] = triplet;
	}
    }

    
    public String toString() {
	String charset = encoding.getCharsetName();
	// Names are padded on the right to the longest one so the equals signs line up, for example 22
	// characters for smh_multi_org_node_key.
	int longestName = 0;
	for (Object[] triplet : fields) {
	    String fieldName = (String) triplet[2];
	    int fieldNameLength = fieldName.length();
	    if (fieldNameLength > longestName) {
		longestName = fieldNameLength;
	    }
	}

	StringWriter sw = new StringWriter();
	PrintWriter out = new PrintWriter(sw);

	for (Object[] triplet : fields) {
	    int offset = (Integer) triplet[0];
	    int length = (Integer) triplet[1];
	    String fieldName = (String) triplet[2];
	    try {
		// A field that runs past the end of the buffer throws IndexOutOfBoundsException from the
		// String constructor.
		String fieldValue = new String(buffer, offset, length, charset);
		out.printf("   %-" + longestName + "s = [%s]\n",
			fieldName, fieldValue);
	    } catch (UnsupportedEncodingException e) {
		throw new RuntimeException(charset +
			" is not a valid character set in this Java virtual machine");
	    }
	}

	out.flush();
	out.close();
	String output = sw.toString();
	return output;
    }

}
