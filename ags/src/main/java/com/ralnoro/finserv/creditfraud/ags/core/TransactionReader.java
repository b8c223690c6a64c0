package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.startup.LogHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.ags.util.Tracer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Unpacks transactions read from a binary input stream into maps of field name to value,
 * using segment definitions read from the same stream.
 */
public class TransactionReader {
	private static final Logger log = LogManager.getLogger(TransactionReader.class, LogManager.LogComponent.MESSAGEPROC);

	private int MAX_DATA_ERROR_LOG_COUNT = 50;
	private int dataErrorCount; // number of transcode errors for the life of this instance.

	// When false, no segments or fields are read from the stream.
	private static boolean INPUT_FIELDS = true;
	private boolean showTraceMessages = false;

	// segment id that ends the segment definitions and each transaction
	private static final String LAST_SEGMENT = "99999999";
	// create a decimal pattern for 8 digits(00000000)
	private DecimalFormat Z8 = new DecimalFormat("00000000");

	// Container for segment definitions
	private Map<String, String[]> segmentDefinitions;

	private DateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy");
	private DateFormat datetimeFormat = new SimpleDateFormat("ddMMMyyyy:HH:mm:ss");
	private DateFormat timeFormat = new SimpleDateFormat("H:mm:ss");

	// Table of conversion characters that designate the type of data.
	private final String DATA_TYPES = "B-bytes S-string :-time *-datetime /-date D-double F-float I-int L-long";

	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	// Initial capacity for a newly created transaction map
	private int capacity = 16; // 16 is the default capacity for a HashMap.

	public void setMapCapacity(int capacity) {
		this.capacity = capacity;
	}
	public int getMapCapacity() {
		return this.capacity;
	}


	////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////
	public TransactionReader(boolean showTraceMessages) {
		super();
		this.showTraceMessages = showTraceMessages;
	}


	////////////////////////////////////////////////////////////////////////////
	//Allows the display of trace messages
	////////////////////////////////////////////////////////////////////////////
	public void setShowTraceMessages(boolean showTraceMessages) {
		this.showTraceMessages = showTraceMessages;
	}


	////////////////////////////////////////////////////////////////////////////
	// Returns the segment definitions keyed by 8 digit segment id.
	////////////////////////////////////////////////////////////////////////////
	public Map<String, String[]> getSegmentDefinitions() {
		return segmentDefinitions;
	}


	////////////////////////////////////////////////////////////////////////////
	// Method will read in the segment definitions from the input stream until
	// the last segment definition has been read.
	////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings("deprecation")
	public void setTransactionDefinitions(DataInputStream in)
		throws IOException {

		if (showTraceMessages)
			Tracer.log("Loading segment definitions: " + DATA_TYPES, showTraceMessages);

		// Create the container for segment definitions.
		segmentDefinitions = new LinkedHashMap<String, String[]>();

		// Now read the definition information from our input stream and load it
		// into the tables.  Leave the stream open for our caller.
		String[] parts;
		do {
			parts = in.readUTF().split("=");
			if (showTraceMessages)
				Tracer.log("Segment " + StringUtils.toString(parts, "\t"), showTraceMessages);
			segmentDefinitions.put(Z8.format(new Integer(parts[0])), parts[1].split(","));
		} while ( !LAST_SEGMENT.equals(parts[0]) );

		if (showTraceMessages)
			Tracer.log(segmentDefinitions.size() + " segment definitions have been loaded", showTraceMessages);
	}


	////////////////////////////////////////////////////////////////////////////
	//Read a single transaction from the stream.
	////////////////////////////////////////////////////////////////////////////
	public Map<String, Object> readTransaction(Map<String, Object> transaction, String transactionAcronym, DataInputStream in)
		throws IOException, Exception {

		return readTransaction(transaction, in);  // ignore transactionAcronym in the base version of the method.
	}


	////////////////////////////////////////////////////////////////////////////
	//Read a single transaction from the stream.
	////////////////////////////////////////////////////////////////////////////
	public Map<String, Object> readTransaction(Map<String, Object> transaction, DataInputStream in)
		throws IOException, Exception {

		String fieldName = null;
		String fieldDefinition = null;

		if (showTraceMessages) Tracer.log("Unpack transaction", showTraceMessages);

		if (transaction == null)
			transaction = new HashMap<String, Object>(capacity);

		if (INPUT_FIELDS){

			String segmentIdVersion = null;
			do {
				segmentIdVersion = in.readUTF();
				String[] fieldDefinitions = segmentDefinitions.get(segmentIdVersion);

				if (showTraceMessages) Tracer.log("TransactionReader reading segment "+segmentIdVersion+" fieldDefinitions="+StringUtils.toString(fieldDefinitions), showTraceMessages);
				transaction.put(fieldDefinitions[0].substring(1), segmentIdVersion);		// store the segment id under the first definition's name

				if (showTraceMessages) echoNameValue(fieldDefinitions[0].substring(1),  transaction, fieldDefinitions[0]);


				for (int f = 1; f < fieldDefinitions.length; f++) {
					fieldDefinition = fieldDefinitions[f];
					fieldName = fieldDefinition.substring(1);
					if (showTraceMessages) Tracer.log("TransactionReader "+fieldDefinition, showTraceMessages);

					// Read the data for this field according to the type character of fieldDefinition
					switch (fieldDefinition.charAt(0)) {
						case '*' : // Field contains datetime data.  First 8 bytes represent a double with seconds since 1/1/1960
							try {	// catch any errors in processing

								// Read the underlying double and store it as a date.
								double ts = in.readDouble();
								if (Double.isNaN(ts)) {
									transaction.put(fieldName, null);
								} else {
									long milliseconds = ((long) (ts*1000)) - Constants.MSEC_1960_TO_1970;
									transaction.put(fieldName, new Date(milliseconds));
								}
							} catch (Exception e) {
								logTranscodeError(fieldName, transaction, e);
							}
							break;

						case '/' : // Field contains date data represents a double with days since 1/1/1960

							try {	// catch any errors in processing

								// Read the underlying double and store it as a date.
								double ts = in.readDouble();
								if (Double.isNaN(ts)) {
									transaction.put(fieldName, null);
								} else {
									long milliseconds = ((long) (ts*1000*86400.)) - Constants.MSEC_1960_TO_1970;
									transaction.put(fieldName, new Date(milliseconds));
								}
							} catch (Exception e) {
								logTranscodeError(fieldName, transaction, e);
							}
							break;

						case ':' : // Field contains time data.  First 8 bytes represent a double with seconds since 1/1/1960

							try {	// catch any errors in processing

								// Read the underlying double and store it as a date.
								double ts = in.readDouble();
								if (Double.isNaN(ts)) {
									transaction.put(fieldName, null);
								} else {
									long milliseconds = ((long) (ts*1000)) - Constants.MSEC_1960_TO_1970;
									transaction.put(fieldName, new Date(milliseconds));
								}
							} catch (Exception e) {
								logTranscodeError(fieldName, transaction, e);
							}
							break;

						case 'B' : // field contains bytes.  Characters 1-5 of the definition hold the length, 0 or less means variable length.

							try {	// catch any errors in processing

								// Determine number of bytes and read to a byte array.
								fieldName = fieldDefinition.substring(6);
								int byteSize = Integer.parseInt(fieldDefinition.substring(1, 6));
								if (byteSize <= 0) {
									byteSize = ((Double) transaction.get(fieldName.substring(0,3)+"_variable_data_length")).intValue();
								}

								byte[] bytes = (byteSize > 0) ? readBytes(in, byteSize) : new byte[byteSize];
								transaction.put(fieldName, bytes);
							} catch (Exception e) {
								logTranscodeError(fieldName, transaction, e);
							}
							break;

						case 'D' : // double
							try	{	// catch any errors in processing

								// Read the underlying double.
								double d = in.readDouble();
								transaction.put(fieldName, Double.isNaN(d) ? (Double) null : new Double(d));
							} catch (Exception e) {
								logTranscodeError(fieldName, transaction, e);
							}
							break;

						case 'F' : // float.  Underlying representation is a float in the 4 bytes to follow.

							try	{	// catch any errors in processing

								// Read the underlying float.
								float flt = in.readFloat();
								transaction.put(fieldName, Float.isNaN(flt) ? (Float) null : new Float(flt));
							} catch (Exception e) {
								logTranscodeError(fieldName, transaction, e);
							}
							break;

						case 'I' : // integer.  Underlying representation is a float in the 4 bytes to follow.

							try	{	// catch any errors in processing

								// Read the underlying float.
								float flt = in.readFloat();
								transaction.put(fieldName, Float.isNaN(flt) ? (Integer) null : new Integer((int) flt));
							} catch (Exception e) {
								logTranscodeError(fieldName, transaction, e);
							}
							break;

						case 'L' : // long.  Underlying representation is a double in the next 8 bytes.

							try {	// catch any errors in processing

								// For Long data type need to decode from a double to a long
								double l = in.readDouble();
								transaction.put(fieldName, Double.isNaN(l) ? (Long) null : new Long((long) l));
							} catch (Exception e) {
								logTranscodeError(fieldName, transaction, e);
							}
							break;

						case 'S' : // string.  Represented by 2 bytes with the length of the string followed by character data
							byte[] bytes = null;

							try {	// catch any errors in processing

								// Read the 2 bytes denoting the string length and then that many bytes and convert to string.
								int strlen = in.readShort();
								if (strlen < 0) {
									throw new UTFDataFormatException("Invalid length for UTF8 string in first 2 bytes: length=" + strlen);
								}

								bytes = new byte[strlen];
								in.readFully(bytes);
								CharsetDecoder decoder = UTF8_CHARSET.newDecoder();
								CharBuffer unicodeChars = decoder.decode(ByteBuffer.wrap(bytes));

								transaction.put(fieldName, unicodeChars.toString());
							} catch (Exception e) {
								logTranscodeError(fieldName, transaction, e, bytes);
							}
							break;

						default: // unsupported conversion type
							throw new Exception("Unrecognized data type in first char of field definition is not one of "+DATA_TYPES+"\n"+
												"fieldName="+fieldName+
												"\nfieldDefinition="+fieldDefinition+
												"\ntransaction="+transaction);
					} // end conversion for this data item



					if (showTraceMessages) echoNameValue(fieldName, transaction, fieldDefinition);
				} // end of loop through fields
			} while ( !LAST_SEGMENT.equals(segmentIdVersion) ); // get the next segment
		}

		return transaction;
	} // end of read transaction method



	/**
	 * Reads length bytes from the stream, growing the buffer only as data arrives.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		final int chunkSize = 4096;
		if (length <= chunkSize) {
			byte[] bytes = new byte[length];
			in.readFully(bytes);
			return bytes;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}


	/**
	 * Records a data error without throwing an exception.
	 */
	private void logTranscodeError(String fieldName, Map<String, Object> transaction, Exception e) {
		logTranscodeError(fieldName, transaction, e, null);
	}


	/**
	 * Records a data error without throwing an exception; only the first errors are logged.
	 */
	private void logTranscodeError(String fieldName, Map<String, Object> transaction, Exception e, byte[] bytes) {

		dataErrorCount++;
		if (dataErrorCount <= MAX_DATA_ERROR_LOG_COUNT) {
			LogHelper.warn( log, "Unable to transcode field " + fieldName +
									" in transaction with SMH_ACCT_TYPE=" + transaction.get("smh_acct_type") +
									" SMH_ACTIVITY_TYPE=" + transaction.get("smh_activity_type") +
									" RQO_PROC_UTC_DATETIME=" + transaction.get("rqo_proc_utc_datetime") +
									": " + e +
									" HEXLIST=" + ( (bytes==null) ? "null" : bytes.length + ": " + StringUtils.toHex(bytes)) );
		}

		// Since we cannot transcode part of the data for this transaction we will mark it as having errors,
		// unless it already carries a higher return code.
		String rtnCode = (String) transaction.get("cqf_sys_rtn_code");
		if (rtnCode == null || rtnCode.compareTo("0008") < 0) {
			transaction.put("cqf_sys_rtn_code", "0008");
			transaction.put("cqf_sys_err_code", "5010");
		}
	}


	////////////////////////////////////////////////////////////////////////////
	// Trace the name and value of a field, formatting dates and byte arrays.
	////////////////////////////////////////////////////////////////////////////
	private void echoNameValue(String key, Map<String, Object> transaction, String fieldDefinition) {

		if (transaction.get(key) == null) {
			Tracer.log(fieldDefinition.substring(0,1) + " " + fieldDefinition.substring(1) + "=null", showTraceMessages);
		} else if (transaction.get(key) instanceof Date) { // datetime data
			Date dtTemp = (Date) transaction.get(key);
			DateFormat dtFormat = fieldDefinition.startsWith("*") ? datetimeFormat : ( fieldDefinition.startsWith("/") ? dateFormat : timeFormat);
			Tracer.log(fieldDefinition.substring(0,1) + " " + fieldDefinition.substring(1) + "="+dtFormat.format(dtTemp).toUpperCase(), showTraceMessages);
		} else if (fieldDefinition.startsWith("B")) { // byte data
			Tracer.log(fieldDefinition.substring(0,1) + " " + fieldDefinition.substring(1) + "=", transaction.get(key), 32, showTraceMessages);
		} else { // basic for all other datatypes
			Tracer.log(fieldDefinition.substring(0,1) + " " + fieldDefinition.substring(1) + "=" + transaction.get(key), showTraceMessages);
		}
	}
}  // end of TransactionReader class
