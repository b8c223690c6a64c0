package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.OseCodedClass;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.metadata.VariableSegmentParserMeas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * wrapper class for specific BLOB byte chunk-ing,
 * data encoding, and data decoding
 */
public class DataChunkHelper extends OseCodedClass implements DbConstants {
	private static final Logger log = Logger.getLogger(DataChunkHelper.class);

	public DataChunkHelper(OseErrorContextInterface errorContext) {
		super(errorContext);
	}

	/**
	 * chunkcols
	 * store this data value in a string buffer, split across separate rows
	 * if necessary
	 * @param mehtbl row template for column name info
	 * @param stats statistics accumulator
	 * @param buf incoming data buffer
	 * @param traceIt
	 * @return
	 */
	public List<String> chunkcols(final MehTableParams  mehtbl, final VariableSegmentParserMeas stats, final byte[] buf, boolean traceIt) 
			throws OseCodedException {
		List<String> chunks = new ArrayList<>();
		// chunk this buffer if necessary
		byte[] blob = buf;
		// Encoding happens before splitting, so chunk size and column count apply to the Base64
		// length, about 4/3 of the input: 3000 bytes become 4000 characters.
		if (mehtbl.isEncodeData()) {
			int len = blob.length;
			blob = Base64.encodeBase64(blob);
			stats.mehEncodedBytesWritten.set(blob.length);			
			if (traceIt) {
				log.info(len + " bytes encoded to " + blob.length + " bytes, chunkcols");				
			}
		}
		int chunksize = mehtbl.getDataChunkSize();
		// A chunk size of 0 means no splitting: one string, and no check against the number of
		// data columns.
		if (chunksize == 0) {
			// put entire data record in a single string
			chunks.add(new String(blob));
			return chunks;
		}
		int chunkcount = 0;
		int remainingbytes = blob.length;
		// Every chunk but the last is full, so chunksize * chunkcount is the next offset. 10000
		// bytes with chunksize 4000 give 4000, 4000 and 2000. An empty buffer gives no chunks
		// here, whereas chunksize 0 gives one empty string.
		while (remainingbytes > 0) {
			int curchunklen = 0;
			if (remainingbytes >= chunksize) {
				curchunklen = chunksize;
			} else {
				curchunklen = remainingbytes;
			}
			// build this chunk into a new data col
			byte[] chunk = new byte[curchunklen];
			System.arraycopy(blob, chunksize * chunkcount, chunk, 0, curchunklen);
			remainingbytes -= curchunklen;
			chunkcount++;
			chunks.add(new String(chunk));
		}
		// create a message that might be appropriate if not able to continue
		StringBuilder sb = new StringBuilder();
		sb.append(chunks.size());
		sb.append(" needed for ");
		sb.append(blob.length);
		sb.append(" bytes");
		sb.append(mehtbl.toString());
		if (traceIt) {
			log.info(sb.toString());			
		}
		// Checked only after all chunks are built. The message gives the chunk count, byte length
		// and table parameters.
		if (chunks.size() > mehtbl.getNumDataCols()) {
			// data will not fit, bail now
			throw new OseCodedException("5697", "0000", sb.toString());
		}
		return chunks;
	}

	/**
	 * join the chunks into one buffer and decode as necessary,
	 * if not able to fit in 1 row, bail now
	 * @param mehtbl
	 * @param stats
	 * @param chunks
	 * @param traceIt
	 * @return
	 */
	public byte[] unchunkcols(final MehTableParams  mehtbl, final VariableSegmentParserMeas stats, final List<String> chunks, boolean traceIt) 
			throws OseCodedException {
		int valuelen = 0;
		for(final String b : chunks) {
			// The buffer is sized by encoded byte count, matching the bytes copied below.
			valuelen += b.getBytes().length;
		}
		byte[] value = new byte[valuelen];
		int copylen = 0;
		for(final String s : chunks) {
			byte [] b = s.getBytes();
			System.arraycopy(b, 0, value, copylen, b.length);
			copylen += b.length;
		}
		// Unencoded data is returned without the one-row size check below.
		if (!mehtbl.isEncodeData()) {
			return value;
		}
		// expected row size is valuelen
		stats.mehEncodedBytesRead.set(value.length);
		byte[] encv = Base64.decodeBase64(value);
		if (traceIt) {
			log.info(stats.mehEncodedBytesRead.get() + " bytes decoded to " + encv.length + " bytes, unchunkcols");
		}			
		// The size check uses the decoded length, not the stored text length.
		if (!mehtbl.isAbleToFitInOneRow(encv.length)) {
			throw new OseCodedException("5697");
		}
		return encv;
	}
	
	/**
	 * get the value of the data column(s), decode as necessary
	 * assume a row of table column responses already downloaded
	 * @param mehtbl
	 * @param stats
	 * @param row
	 * @param traceIt
	 * @return
	 */
	public byte[] getDataValue(final MehTableParams  mehtbl, final VariableSegmentParserMeas stats, final Map<String, Object> row, boolean traceIt) throws OseCodedException {
		StringBuilder sb = new StringBuilder();
		final int numcols = mehtbl.getNumDataCols();
		for(int i=0;i<numcols;i++) {
			final String val = (String) row.get(mehtbl.getDatacol(i));
			// Reading stops at the first null column, so data must occupy consecutive columns from
			// index 0, as putDataValue writes them.
			if (val == null) {
				break;
			}
			sb.append(val);
		}
		byte[] value = sb.toString().getBytes();
		if (mehtbl.isEncodeData()) {
			stats.mehEncodedBytesRead.set(value.length);
			byte[] encv = Base64.decodeBase64(value);
			if (traceIt) {
				log.info(stats.mehEncodedBytesRead.get() + " bytes decoded to " + encv.length + " bytes, getDataValue");
			}			
			return encv;
		} else {
			return value;
		}
	}
	
	/**
	 * generate data text in chunks, set data into the columns
	 * @param mehtbl template row
	 * @param stats statistics accumulator
	 * @param row the row to be updated with data for columns
	 * @param buf data buffer to store
	 * @throws OseCodedException
	 */
	public void putDataValue(final MehTableParams  mehtbl, final VariableSegmentParserMeas stats, final Map<String, Object> row, final byte[] buf, boolean traceIt) throws OseCodedException {
		byte[] blob = buf;
		// get chunk(s) as specified
		List<String> chunks = chunkcols(mehtbl, stats, blob, traceIt);
		int curcol = 0;
		for(final String c : chunks) {
			// In single-column mode every chunk is written to the same column, so only the last
			// chunk remains when there is more than one.
			if (mehtbl.isMultipleCols()) {
				row.put(mehtbl.getDatacol(curcol++), c);
			} else {
				row.put(mehtbl.getDatacol(), c);
			}
		}
		if (traceIt) {
			log.info("putDataValue, " + (curcol - 1) + " cols, len " + blob.length);
		}
	}

	/**
	 * determine if this row has any defined data
	 * @param mehtbl
	 * @param row
	 * @return
	 */
	public boolean hasAnyData(final MehTableParams  mehtbl, final Map<String, Object> row, final boolean traceIt) {
		if (row == null) {
			return false;
		}
		final String dcol = mehtbl.getDatacol();
		if (!mehtbl.isMultipleCols()) {
			// Single-column rows are read as byte[] and multi-column rows as String. A value of
			// the other type makes the cast throw ClassCastException.
			final byte[] value = (byte[])row.get(dcol);
			if (value != null) {
				if (value.length > 0) {
					return true;
				}
			}			
		}
		final int numcols = mehtbl.getNumDataCols();
		for(int i=0;i<numcols;i++) {
			final String value = (String)row.get(mehtbl.getDatacol(i));
			if (value != null) {
				if (value.length() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasAnyData(final MehTableParams  mehtbl, List<Map<String, Object>> rows, final boolean traceIt) {
		if (rows == null) {
			return false;
		}
		for(final Map<String, Object> row : rows) {
			if (hasAnyData(mehtbl, row, traceIt)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasAnyRows(List<Map<String, Object>> rows) {
		if (rows == null) {
			return false;
		}
		if (rows.size() == 0) {
			return false;
		}
		// Only the first row is inspected. A list whose first row is null or empty counts as
		// having no rows.
		Map<String, Object> row = rows.get(0);
		if (row == null) {
			return false;
		}
		if (row.size() == 0) {
			return false;
		}
		return true;
	}
}
