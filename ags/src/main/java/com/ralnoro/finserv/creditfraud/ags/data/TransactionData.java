package com.ralnoro.finserv.creditfraud.ags.data;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.service.TranDataService;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.metadata.SegmentDefinition;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds one transaction in one of the DataFormat layouts. Fields are parsed lazily on first access
 * and cached only after a full parse succeeds.
 */
public class TransactionData {

	private DataFormat dataformat;
	private String tranType;
	private byte[] tranBytes;
	private Map<String, String> fieldData;
	private List<String> segments;
	private List<String> fieldNames;
	private List<Map<String, Object>> etlAlertData;
	private byte[] etlAlertBytes;
	private String errorMessage; // Used in case of undeliverable
	private String recycleCount; // Used in case of undeliverable
	private byte[] cid;
	private Date createTimestamp;
	private String internalUseMessage;
	private String encoding;
	private boolean fieldDataSet;
	private String fieldDataError;
	private boolean etlAlertDataSet;

	/**
	 * The different varieties of data that can be represented or made into
	 * TransactionData objects
	 */
	public enum DataFormat {
		/** USC data */
		USC,
		/** USC messages that have a CMX header */
		SAF,
		/** Data coming from the ETL queues */
		ETL,
		/** Undeliverable data prefixed with a 1024 byte error message */
		REJECT,
		/** Used for system messages initiated by AGS */
		INTERNAL,
	};

	/**
	 * The hop-1 source occupies tranBytes[94..101], so recycle handling needs at least 102 bytes
	 * of transaction data.
	 */
	private static int SRP_HOP1_SRC_OFFSET = 94,
			SRP_HOP1_SRC_LENGTH = 8;

	private final Logger log = LogManager.getLogger(this.getClass(),
			LogManager.LogComponent.UTIL);

	TranDataService tranService;

	/**
	 * Builds a TransactionData object without data.
	 * 
	 * @param type
	 * @param tranService
	 * @throws ServiceException
	 * @throws IOException
	 */
	public TransactionData(DataFormat type, TranDataService tranService)
			throws ServiceException, IOException {
		this(type, null, tranService);
	}

	/**
	 * Builds a TransactionData object using the supplied data. Sets the
	 * transaction type and the encoding if the data allows it.
	 * 
	 * @param type
	 * @param data
	 * @param tranService
	 * @throws ServiceException
	 * @throws IOException
	 */
	public TransactionData(DataFormat type, byte[] data,
			TranDataService tranService) throws ServiceException, IOException {
		if (type == null) {
			throw new ServiceException("A valid DataType is required");
		}
		this.dataformat = type;
		this.tranService = tranService;
		if (data != null) {
			_setData(data);
		}
	}

	/**
	 * 
	 * @return tranType
	 */
	public String getTranType() {
		return tranType;
	}

	/**
	 * Checks to see if the transaction data is USC type
	 * 
	 * @return true or false boolean flag
	 */
	public boolean isUscDataType() {
		return (DataFormat.USC == dataformat);
	}

	/**
	 * 
	 * @return boolean flag true/false if the data is SAF type
	 */
	public boolean isSafDataType() {
		return (DataFormat.SAF == dataformat);
	}

	/**
	 * 
	 * @return boolean flag true/false if the data is ETL type
	 */
	public boolean isEtlDataType() {
		return (DataFormat.ETL == dataformat);
	}

	/**
	 * 
	 * @return boolean flag true/false if the data is REJECT type
	 */
	public boolean isRejectDataType() {
		return (DataFormat.REJECT == dataformat);
	}

	/**
	 * 
	 * @return boolean flag true/false if the data is INTERNAL type
	 */
	public boolean isInternalDataType() {
		return (DataFormat.INTERNAL == dataformat);
	}

	/**
	 * 
	 * @return tranBytes
	 */
	public byte[] getTransactionData() {
		return this.tranBytes;
	}

	/**
	 * This method extracts the different parts of the data based on the
	 * DataType. Throws an exception if the data is empty.
	 * 
	 * @param data
	 * @throws ServiceException
	 * @throws IOException
	 */
	private void _setData(byte[] data) throws ServiceException, IOException {
		if (data == null || data.length == 0) {
			throw new ServiceException("Invalid transaction data");
		}

		// ETL data matches no branch. tranBytes stays null, so no type, encoding or fields are
		// ever derived.
		if ((DataFormat.USC == dataformat) || (DataFormat.SAF == dataformat)) {
			// USC and SAF data is copied so that later in-place edits, such as updateRecycleCount,
			// never touch the caller's array.
			this.tranBytes = new byte[data.length];
			System.arraycopy(data, 0, tranBytes, 0, data.length);
		} else if (DataFormat.REJECT == dataformat) {
			// The first 1024 bytes are the error text, decoded with the platform charset, and the
			// rest is the transaction. Input shorter than 1024 makes the copy throw
			// ArrayIndexOutOfBoundsException. Exactly 1024 bytes leaves tranBytes empty and
			// recycleCount null.
			int errorLength = 1024;
			byte[] errorBytes = new byte[errorLength];
			System.arraycopy(data, 0, errorBytes, 0, errorBytes.length);
			this.errorMessage = new String(errorBytes);
			this.tranBytes = new byte[data.length - errorLength];
			if (tranBytes.length > 0) {
				System.arraycopy(data, errorLength, tranBytes, 0,
						tranBytes.length);
				// This runs the full field parse before line 202 sets tranType, so a parse error
				// logged here reports tranType as null.
				byte[] srphop1src = getRecycleCountBytes();
				this.recycleCount = new String(srphop1src,
						getEncoding(this.tranBytes));
				// The count is the second character of the hop-1 source, and it is kept only when
				// it is a digit. Anything else, including a blank or absent marker, counts as "0".
				if (recycleCount.length() >= 2
						&& Character.isDigit(recycleCount.charAt(1))) {
					recycleCount = ""
							+ (recycleCount.charAt(1));
				} else {
					recycleCount = "0";
				}

			}

		} else if (DataFormat.INTERNAL == dataformat) {
			this.internalUseMessage = new String(data);
		}
		_setTransactionTypeAndEncoding();
	}

	/**
	 * Returns the internal used message
	 * 
	 * @return internalUseMessage
	 */
	public String getInternalUseMessage() {
		return internalUseMessage;
	}

	/**
	 * Returns the value of the error message
	 * 
	 * @return errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the recycle count when a transaction becomes a undeliverable
	 * message
	 * 
	 * @return recycleCount
	 */
	public String getRecycleCount() {
		return recycleCount;
	}

	/**
	 * Gets the value of the CID
	 * 
	 * @return String value of the CID
	 */
	public String getCid() {
		return new String(this.cid);
	}

	/**
	 * Sets the value of the cid of the transaction using a String value
	 * 
	 * @param cidStr
	 */
	public void setCid(String cidStr) {
		// Null or blank strings are ignored and the previous cid is kept. The bytes use the
		// platform charset.
		if (!StringUtil.isEmptyIgnoreSpace(cidStr))
		{
			this.cid = cidStr.getBytes();
		}
	}

	/**
	 * Returns the value of the cid in a byte array
	 * 
	 * @return cid
	 */
	public byte[] getCidBytes() {
		return this.cid;
	}

	/**
	 * Sets the value of cid in bytes
	 * 
	 * @param cid
	 */
	public void setCidBytes(byte[] cid) {
		this.cid = cid;
	}

	/**
	 * Checks to see if the transaction is a internal system message
	 * 
	 * @return boolean flag true/false
	 */
	public boolean isInternalSystemMessage() {
		boolean rval = false;
		// Check if the correlation Id matches what is expected
		if (cid != null && cid.length >= Constants.AGS_INTERNAL_CORREL_ID.length) {
			byte[] cidTrun = new byte[Constants.AGS_INTERNAL_CORREL_ID.length];
			System.arraycopy(cid, 0, cidTrun, 0, cidTrun.length);
			rval = Arrays.equals(Constants.AGS_INTERNAL_CORREL_ID, cidTrun);
		}
		return rval;
	}

	/**
	 * Returns the timestamp value of the tranaction
	 * 
	 * @return createTimestamp
	 */
	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	/**
	 * Sets the timestamp value of the transaction
	 * 
	 * @param createTimestamp
	 */
	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	/**
	 * Returns the acronyms of the parsed segments
	 * 
	 * @return List of the segments
	 */
	public List getSegments() {
		// When nothing was parsed, this returns a new empty list each time, so additions to it are
		// not kept.
		_setFieldData();
		if (segments != null) {
			return segments;
		}
		return new ArrayList();
	}

	/**
	 * This map of field data contains all parsed fields as strings, keyed by
	 * lower case field name.
	 * 
	 * @return Map of the field data
	 */
	public Map<String, String> getFieldData() {
		// When nothing was parsed, this returns a new empty map each time, so entries put into it
		// are not kept.
		_setFieldData();
		if (fieldData != null) {
			return fieldData;
		}
		return new HashMap<String, String>();
	}

	/**
	 * Get the value of the field from the fieldData map
	 * 
	 * @param name
	 * @return byte array
	 * @throws UnsupportedEncodingException
	 */
	public byte[] getFieldValueBytes(String name)
			throws UnsupportedEncodingException {
		_setFieldData();
		byte[] b = null;
		// This returns null unless the whole transaction parsed. The value is re-encoded with the
		// encoding set at construction.
		if (isFieldDataSet()) {
			b = fieldData.get(name).getBytes(encoding);
		}
		return b;
	}

	/**
	 * 
	 * @return List
	 */
	public List<String> getFieldNamesInSegOrder() {
		_setFieldData();
		return fieldNames;
	}

	/**
	 * 
	 * @return the value of fieldDataError
	 */
	public String getDataError() {
		return fieldDataError;
	}

	/**
	 * Checks to see if field data is set
	 * 
	 * @return true/false boolean
	 */
	private boolean isFieldDataSet() {
		return fieldDataSet;
	}

	/**
	 * Sets the transaction type and the encoding if the data is at least as
	 * long as the smh segment.
	 * 
	 * @throws ServiceException, UnsupportedEncodingException
	 */
	public void _setTransactionTypeAndEncoding()
			throws ServiceException, UnsupportedEncodingException {
		// The type and encoding are set only when the data is at least as long as the smh segment.
		// Otherwise both stay null.
		if (tranBytes != null
				&& tranBytes.length >= (tranService.getSegmentForAcronym("smh")
						.getLength())) {
			tranType = tranService.getTransactionType(tranBytes);
			this.encoding = getEncoding(tranBytes);
		}
	}

	/**
	 * Iterates through the different segments to generate the data map to
	 * return the data to the different methods which are used to get the field
	 * values.
	 */
	private void _setFieldData() {
		// Internal system messages are never parsed, so their field getters return empty results.
		if (isInternalSystemMessage()) {
			return;
		}
		if (isFieldDataSet()) {
			return;
		}

		if (tranBytes == null) {
			return;
		} else {
			// The maps are recreated on every attempt that has not fully succeeded. After a failed
			// or early-stopped parse, getters return whatever was filled before the stop.
			fieldData = new HashMap<String, String>();
			fieldNames = new ArrayList<String>();
			segments = new ArrayList<String>();
		}

		try {
			int curLength = 0; // number of bytes of tranBytes consumed so far
			String segAcronym = "";
			// Determine if the message is one we can skip processing on
			boolean pingMessage = (this.tranBytes.length == 221);

			String encoding = getEncoding(this.tranBytes);

			// Segments are laid end to end. Each starts with an 8-byte id/version, and only its
			// first 6 characters select the definition.
			while (curLength < tranBytes.length) {
				int segIdVersionLen = 8;
				byte[] segIdBytes = new byte[segIdVersionLen];
				System.arraycopy(tranBytes, curLength, segIdBytes, 0,
						segIdBytes.length);
				curLength += segIdBytes.length;
				String segIdVersion = new String(segIdBytes, encoding);
				String segIdVersionTrun = segIdVersion.substring(0, 6);
				SegmentDefinition segment = tranService
						.getSegmentForSegId(segIdVersionTrun);
				if (segment == null) {
					// Ping messages are not parsed any further.
					if (pingMessage) {
						return;
					}
					// Unrecognized segment type.
					byte[] remainder = new byte[tranBytes.length - curLength];
					System.arraycopy(tranBytes, curLength, remainder, 0,
							remainder.length);
					throw new ServiceException(
							"Unable to find segment for segment_id_version "
									+ segIdVersion + " previous segment "
									+ segAcronym);
				}
				// Just stop processing the record when we reach user
				// variable segments
				segAcronym = segment.getAcronym();
				// Any acronym containing "V0" ends parsing here, and the parse counts as complete.
				if (segAcronym.indexOf("V0") != -1) {
					break;
				}
				segments.add(segAcronym);
				Integer length = segment.getLength();

				boolean isUserVarSeg = isUserVariableSegment(segAcronym);
				if (isUserVarSeg) {
					length = 25; // only 25 bytes of the segment need to be
									// loaded
					byte[] varDataLengthBytes = new byte[8];
					System.arraycopy(tranBytes, curLength + 1,
							varDataLengthBytes, 0, 8);
					String varDataLengthStr = new String(varDataLengthBytes,
							encoding);
					if (!StringUtil.isEmptyIgnoreSpace(varDataLengthStr)) {
						int varDataLength = Integer
								.parseInt(varDataLengthStr.trim());
						if (varDataLength < 0
								|| varDataLength > tranBytes.length - curLength
										- (length - segIdVersionLen)) {
							throw new ServiceException(
									"Invalid variable data length "
											+ varDataLengthStr.trim()
											+ " for segment " + segAcronym);
						}
						length = length + varDataLength;
					}
				}
				// The defined segment length includes the 8-byte header. For example, a 100-byte
				// segment consumes 92 more bytes.
				int bytesToRead = length - segIdVersionLen;
				byte[] segBody = new byte[bytesToRead];
				System.arraycopy(tranBytes, curLength, segBody, 0,
						segBody.length);
				curLength += bytesToRead;
				// The header is put back in front so that field start positions count from the
				// segment start, header included.
				byte[] segData = new byte[length];
				System.arraycopy(segIdBytes, 0, segData, 0, segIdBytes.length);
				System.arraycopy(segBody, 0, segData, segIdVersionLen,
						segBody.length);

				List<FieldDefinition> segFields = tranService
						.getFieldsForSegIdVersion(segIdVersionTrun);
				// A segment with no field definitions still consumes its bytes and stays in the
				// segment list.
				if (segFields == null) {
					log.warn("No fields found for segment " + segIdVersionTrun);
					continue;
				}
				Iterator<FieldDefinition> iter = segFields.iterator();
				while (iter.hasNext()) {
					FieldDefinition field = iter.next();
					String name = field.getName();
					field.getDbType();
					int startingPos = field.getStartPosition();
					length = field.getLength();
					// Fields in the variable length data of a user variable
					// segment are read from the current position and are not
					// added to the ordered field names.

					if (isUserVarSeg && startingPos >= 25) {
						byte[] varField = new byte[length];
						System.arraycopy(tranBytes, curLength, varField, 0,
								varField.length);
						fieldData.put(name.toLowerCase(),
								new String(varField, encoding));
					} else {
						byte[] value = getFieldValueInSegment(name, segData,
								segAcronym);
						fieldData.put(name.toLowerCase(),
								new String(value, encoding));
						fieldNames.add(name.toLowerCase());
					}
				}

			}
			// Reached only after every segment was consumed. Any exception instead leaves this
			// false and records the message in fieldDataError.
			fieldDataSet = true;
		} catch (Exception e) {
			fieldDataError = "Error setting field definition values for transaction type: "
					+ tranType + e.getMessage();
			log.error("Error setting field definition values for transaction type: "
					+ tranType, e);
		}

	}

	/**
	 * Parses the cmx header fields into the field data and returns the rest of
	 * the transaction.
	 * 
	 * @param transaction
	 * @return transaction without the cmx header
	 * @throws ServiceException
	 * @throws UnsupportedEncodingException
	 */
	private byte[] filterCmxFields(byte[] transaction) throws ServiceException,
			UnsupportedEncodingException {
		SegmentDefinition cmxseg = tranService.getSegmentForAcronym("cmx");
		String acronym = cmxseg.getAcronym();
		byte[] cmxBytes = new byte[cmxseg.getLength()];
		System.arraycopy(transaction, 0, cmxBytes, 0, cmxBytes.length);
		byte[] restOfTran = new byte[transaction.length - cmxBytes.length];
		System.arraycopy(transaction, cmxBytes.length, restOfTran, 0,
				restOfTran.length);
		this.encoding = TransactionData.getEncoding(restOfTran);

		List<FieldDefinition> segFields = tranService
				.getFieldsForSegmentId(cmxseg.getSegmentId());
		FieldDefinition field;
		Iterator<FieldDefinition> iter = segFields.iterator();
		while (iter.hasNext()) {
			field = iter.next();
			String name = field.getName();
			byte[] value = getFieldValueInSegment(name, cmxBytes, acronym);
			fieldData.put(name.toLowerCase(), new String(value, encoding));
			fieldNames.add(name.toLowerCase());
		}
		return restOfTran;
	}

	/**
	 * Checks whether the segment is a user variable segment
	 * 
	 * @param segAcronym
	 * @return boolean
	 */
	public static boolean isUserVariableSegment(String segAcronym) {
		return segAcronym.startsWith("V0");
	}

	/**
	 * @return the encoding
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Returns the bytes of the field within the segment, or an empty array if
	 * the segment is too short to contain it.
	 * 
	 * @param fieldName
	 * @param segment
	 * @return value
	 */
	private byte[] getFieldValueInSegment(String fieldName, byte[] segment,
			String segName) throws ServiceException {
		// The field is looked up by name alone. A segment too short for its position plus length
		// yields an empty value rather than an error.
		byte[] value = new byte[0];
		int fieldPos = tranService.getFieldForName(fieldName)
				.getStartPosition();
		int fieldLen = tranService.getFieldForName(fieldName).getLength();
		if (segment.length < (fieldPos + fieldLen)) {
			return value;
		}
		value = new byte[fieldLen];
		System.arraycopy(segment, fieldPos, value, 0, value.length);
		return value;
	}

	/**
	 * Returns the recycle information bytes of the USC block
	 * 
	 * @throws ServiceException
	 */
	public byte[] getRecycleCountBytes() throws ServiceException {
		if (tranBytes == null) {
			throw new ServiceException(
					" Transaction data isnot set or unavailable");
		}
		// Only bother with extracting USC segment if it has not been extracted
		// yet
		_setFieldData();
		// When field data has not fully parsed, this returns eight zero bytes. updateRecycleCount
		// then treats that as "no marker" and starts the count at 1.
		byte[] srphop1src = new byte[TransactionData.SRP_HOP1_SRC_LENGTH];
		if (isFieldDataSet()) {
			System.arraycopy(tranBytes, TransactionData.SRP_HOP1_SRC_OFFSET,
					srphop1src, 0, srphop1src.length);
		}
		return srphop1src;
	}

	/**
	 * Check to see if the message should be recycled in the first place.
	 * 
	 * @return boolean
	 */
	private boolean shouldRecycleMessage() throws ServiceException {
		if (this.tranBytes == null) {
			throw new ServiceException(" Trnasaction data is not set");
		}
		byte[] srphop1src = getRecycleCountBytes();
		byte firstByte = srphop1src[0], secondByte = srphop1src[1];

		return (firstByte != 82) || (secondByte < 3);
	}

	/**
	 * This method updates the recycle count when a undeliverable message is
	 * reprocessed
	 * 
	 * @throws ServiceException
	 */
	public void updateRecycleCount() throws ServiceException {
		if (this.tranBytes == null) {
			throw new ServiceException(" Transaction data is not set");
		}
		byte[] srphop1src = getRecycleCountBytes();
		// Byte 0 equal to 82 marks an existing count in byte 1, which is incremented in place and
		// wraps from 127 to -128. Otherwise the marker is written with a count of 1. The change
		// goes into tranBytes, not the caller's original array.
		if (srphop1src[0] == 82) {
			srphop1src[1]++;
		} else {
			srphop1src[0] = 82;
			srphop1src[1] = 1;
		}
		System.arraycopy(srphop1src, 0, tranBytes,
				TransactionData.SRP_HOP1_SRC_OFFSET, srphop1src.length);
	}

	/**
	 * @return String
	 * @param transaction
	 */
	public static String getEncoding(byte[] transaction) {
		if (transaction == null || transaction.length < 4) {
			return ""; // can't detect it at this point
		}

		// Four leading 0x30 bytes ('0' in ASCII) mean ASCII. Any other prefix is treated as EBCDIC
		// code page 1047. Input under 4 bytes gives "" because there is too little to decide.
		if (java.lang.Byte.valueOf(transaction[0]) == 0x30
				&& java.lang.Byte.valueOf(transaction[1]) == 0x30
				&& java.lang.Byte.valueOf(transaction[2]) == 0x30
				&& java.lang.Byte.valueOf(transaction[3]) == 0x30) {
			return ASCII_ENCODING;
		}
		return EBCDIC_ENCODING;
	}

	/**
	 * @param transaction
	 * @return boolean
	 */
	public static boolean isAscii(byte[] transaction) {
		String encoding = getEncoding(transaction);
		return (ASCII_ENCODING.equals(encoding));
	}

	/**
	 * @param transaction
	 * @return boolean
	 */
	public static boolean isEbcdic(byte[] transaction) {
		String encoding = getEncoding(transaction);
		return (EBCDIC_ENCODING.equals(encoding));
	}

	public static final String EBCDIC_ENCODING = "Cp1047";
	public static final String ASCII_ENCODING = "ascii";

}
