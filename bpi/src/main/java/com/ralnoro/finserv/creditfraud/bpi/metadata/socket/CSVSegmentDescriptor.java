/*
 * Parses one comma-separated metadata line into a segment descriptor holding an acronym, a segment
 * ID/version string and a numeric length, taken from the second, third and fourth fields; the
 * first field and any beyond the fourth are not read.
 */
package com.ralnoro.finserv.creditfraud.bpi.metadata.socket;

import com.ralnoro.finserv.creditfraud.bpi.metadata.MetadataException;
import com.ralnoro.finserv.creditfraud.bpi.metadata.SegmentDescriptor;

import java.text.MessageFormat;

public class CSVSegmentDescriptor implements SegmentDescriptor {

	private String acronym;
	private int length;
	private String segIdVersion;

	public CSVSegmentDescriptor(String line) throws MetadataException {
		// Splitting on a comma with any surrounding whitespace trims the inner fields, so "X ,
		// ABC, 0001 ,42" gives tokens X, ABC, 0001 and 42; a line with fewer than four fields is
		// rejected before anything is stored.
		final String[] tokens = line.split("\\s*,\\s*");
		if (tokens.length < 4) {
			final String template = "Expected at least 4 csv tokens on line ''{0}'', found only {1}";
			final String message = MessageFormat.format(template, line, tokens.length);
			throw new MetadataException(message);
		}
		acronym = tokens[ 1];
		segIdVersion = tokens[ 2];
		try {
			// A length with spaces or decimals fails here, and the NumberFormatException is kept
			// as the cause of the MetadataException.
			length = Integer.parseInt(tokens[ 3]);
		} catch (NumberFormatException e) {
			final String template = "Length from metadata ''{0}'' on line ''{1}'' is not numeric";
			final String message = MessageFormat.format(template, tokens[ 3], line);
			throw new MetadataException(message, e);
		}
	}

	@Override
	public String getAcronym() {
		return acronym;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public String getSegmentIDVersion() {
		return segIdVersion;
	}

}
