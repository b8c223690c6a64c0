package com.ralnoro.finserv.creditfraud.transactions;

import com.ralnoro.finserv.client.messaging.Encoding;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Format a sequence of bytes into a human-readable hex dump.
 */
public class HexPrinter {
    private byte[] data;
    private Encoding encoding;
    
    /**
     * Creates a new HexPrinter instance.
     * 
     * @param data is the sequence of bytes to be formatted
     * @param encoding is the character set to use in printing the sequence bytes
     */
    public HexPrinter(byte[] data, Encoding encoding) {
	this.data = data;
	this.encoding = encoding;
    }
    
    
    /**
     * Formats the sequence of bytes and returns them as a string.
     * 
     * @return the formatted sequence of bytes
     */
    public String toString() {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	PrintStream out = new PrintStream(baos); 
	print(out);
	out.flush();
	out.close();
	String output = baos.toString();
	return output;
    }

    
    /**
     * Formats the sequence of bytes to the given print stream.
     * 
     * @param out is the print stream to write the formatted bytes to
     */
    public void print(PrintStream out) {
	String charset = encoding.getCharsetName();
	
	// Each row covers 16 bytes, and its offset prints as seven hex digits, so the row starting at
	// byte 32 begins "0000020:". Empty data prints nothing.
	for (int offset = 0; offset < data.length; offset += 16) {
	    out.printf("%07X:", offset);
	    for (int column = 0; column < 16; column++) {
		// A space before every even column groups the hex digits four at a time.
		if (column % 2 == 0) {
		    out.print(" ");
		}
		
		// If we have some bytes left to print, print them.
		if (offset + column < data.length) {
		    // Masking gives 0 to 255, so each byte prints as exactly two hex digits.
		    out.printf("%02X", data[offset + column] & 0xFF);
		} else {
		    // Missing bytes on a short final row are padded so the text column stays aligned.
		    out.print("  ");
		}
	    }
	    out.printf("  ");
	    
	    byte[] charBytes = new byte[Math.min(16, data.length - offset)];
	    System.arraycopy(data, offset, charBytes, 0, charBytes.length);
	    
	    try {
		String charString = new String(charBytes, charset);
		for (int index = 0; index < charString.length(); index++) {
		    char ch = charString.charAt(index);
		    // Control characters and anything above 0x7F print as dots.
		    if (ch < ' ' || ch > '\u007F') {
			ch = '.';
		    }
		    out.print(ch);
		}
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    }
	    out.println();
	}
	out.flush();
    }
}
