package com.ralnoro.finserv.client.messaging.informats;

/**
 * Reads positive integer binary (fixed-point) values in IBM S/370 format.
 * Note that since Java has no unsigned byte type, the method signature in this class uses byte[] arrays.
 *
 */
public class InformatS370FPIB {
	
	/**
	 * Parses a byte[] into a java Double type
	 * @param input the input to parse
	 * @return a Double containing the value
	 */
	public static Double parse(byte[] input) {
		// Delegates to the unsigned reader, so a set high bit gives a large positive value, never
		// a negative one.
		return InformatS370FIBU.parse(input);
	}
}
