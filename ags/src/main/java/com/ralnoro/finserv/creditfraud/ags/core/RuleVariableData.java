/*
 * Parses the binary rule payload stored in the transaction map under "cqv_variable_data" into
 * lists keyed by slot id. The constructor runs the parse once. loadVariableData reads one record
 * per slot: an unsigned-short slot id, a one-byte highlight flag, then values, highlights and
 * notes, each read by a helper in that fixed order. The helpers share one DataInputStream, the
 * running byte cursor and fieldName, which names the item being read for error messages. The
 * getters then look up the parsed lists by slot id.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.startup.LogHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RuleVariableData {
	private Map<String, Object> transaction;
	private byte[] variableData;
	private List<Integer> slotIds = new ArrayList<Integer>();
	private Map<Integer, List<String>> ruleValues = new HashMap<Integer, List<String>>();
	private Map<Integer, List<HighlightDetails>> highlights = new HashMap<Integer, List<HighlightDetails>>();
	private Map<Integer, List<NoteDetails>> notes = new HashMap<Integer, List<NoteDetails>>();
	private List<Integer> highlightRules=new ArrayList<Integer>();
	private String fieldName = "";
	/**
	 * Bytes consumed so far. Every read must add its exact width here, or the end-of-data check
	 * fails even on good input.
	 */
	private int cursor;
	private final static Logger log = LogManager.getLogger(RuleVariableData.class, LogManager.LogComponent.MESSAGEPROC);
	/**
	 * Static, so the count is shared by all instances. Failures from the 64th on are no longer
	 * logged, but they still throw.
	 */
	private static int errorCount=0;
	private static int errorLimit=64;
	

	public RuleVariableData(Map<String, Object> transaction) throws ServiceException {
		this.transaction = transaction;
		// When the key is missing or null, nothing is parsed: every map stays empty and the lookup
		// getters return null.
		this.variableData = (byte[]) this.transaction.get("cqv_variable_data");
		if (variableData != null) {
			loadVariableData();
		}
	}

	private void loadVariableData() throws ServiceException {
		cursor = 0;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(variableData));
		while (cursor < variableData.length) {
			fieldName = "slotId";
			try {
				Integer slotId = dis.readUnsignedShort();
				cursor += 2;
				slotIds.add(slotId);

				fieldName = "HighlightInd";
				byte highlightInd=dis.readByte();
				cursor++;
				// A 'T' byte marks the slot as a highlight rule, which isHighlightRuleNotesOnly
				// reads later.
				if('T'==highlightInd) {
					highlightRules.add(slotId);
				}
							
				// These calls must follow the wire layout of the record; changing their order
				// shifts every later field.
				loadValues(ruleValues, dis, slotId, "values");
				loadHighlights(highlights, dis, slotId, "highlights");
				loadNotes(notes, dis, slotId, "notes");
				
				if(log.isDebugEnabled()) {
					log.info("Marks: cursor=" + cursor + " " + toString());
				}
			} catch (IOException ex) {
				errorCount++;
				if(errorCount<errorLimit) {
				LogHelper.error(log, " ");
				LogHelper.error(log, "Error " + errorCount + " attempting to read " + fieldName + ": " + ex.getMessage() + "\n" + toString() + "\n"
						+ StringUtils.toHex(variableData),ex);
				}
				throw new ServiceException("Unable to parse RuleVaraibleData", ex);
			}
		}
		// Catches a mismatch between the bytes counted and the length of the array.
		if (cursor != variableData.length) {
			errorCount++;
			if(errorCount<errorLimit) {
			LogHelper.error(log, " ");
			LogHelper.error(log, "Error " + errorCount + " attempting to read " + fieldName + ": Found " + cursor + " bytes of data but expected " + variableData.length
					+ "\n" + toString());
			}
			throw new ServiceException("Error parsing RuleVariableData");
		}
	}

	private void loadHighlights(Map<Integer, List<HighlightDetails>> highlights, DataInputStream dis, Integer slotId, String label) throws IOException {
		fieldName = label + "Count";
		int count = dis.readUnsignedShort();
		cursor += 2;
		
		fieldName=label;
		List<HighlightDetails> highlightList = new ArrayList<HighlightDetails>(count);
		for (int ii = 0; ii < count; ++ii) {
			HighlightDetails hl = new HighlightDetails();

			// Each highlight is an 8-byte id, an 8-byte template id, a one-byte argument count and
			// that many short-length strings, followed by link fields of the same shape.
			hl.highlightId = dis.readLong();
			cursor += 8;
			
			hl.highlightTemplateId = dis.readLong();
			cursor += 8;
			
			int hlArgCount = dis.readByte();

			cursor += 1;
			
			hl.highlightArgs = new ArrayList<String>(hlArgCount);
			for (int jj = 0; jj < hlArgCount; ++jj) {
				String str = readString(true, dis, label + "HighlightArg_" + jj);
				hl.highlightArgs.add(str);
			}
			
			hl.linkId = dis.readLong();
			cursor += 8;
			
			hl.linkTemplateId = dis.readLong();
			cursor += 8;

			
			int linkArgCount = dis.readByte();
			
			cursor += 1;
			
			hl.linkArgs = new ArrayList<String>(linkArgCount);
			for (int jj = 0; jj < linkArgCount; ++jj) {
				String str = readString(true, dis, label + "LinkArg_" + jj);
				// Empty link arguments become empty strings, whereas empty highlight arguments
				// stay null in their list.
				if(str==null) {
					str=new String();
				}
				hl.linkArgs.add(str);
			}
			highlightList.add(hl);
		}
		highlights.put(slotId, highlightList);
	}

	/**
	 * Reads a 2-byte or 1-byte length prefix, then that many UTF-8 bytes. For example, prefix
	 * 0x0003 followed by three bytes advances the cursor by 5. A zero length consumes only the
	 * prefix and returns null. The finally block restores the caller's fieldName even when a read
	 * throws, so an error then reports the enclosing field.
	 */
	private String readString(boolean useShortLength, DataInputStream dis, String label) throws IOException {
		String savedFieldName = fieldName;
		fieldName = label;
		try {
			int count = 0;
			if (useShortLength) {
				count = dis.readUnsignedShort();
				cursor += 2;
			} else {
				count = dis.readUnsignedByte();
				cursor++;
			}
			if (count == 0) {
				return null;
			}
			byte[] bytes = new byte[count];
			dis.readFully(bytes);
			cursor += count;
			fieldName = savedFieldName;
			return new String(bytes, "UTF-8");
		} finally {
			fieldName = savedFieldName;
		}
	}

	private void loadValues(Map<Integer, List<String>> ruleValues, DataInputStream dis, Integer slotId, String label) throws IOException {
		// need special processing for null
		fieldName = label + "Count";
		// Values use a one-byte count and one-byte-length strings. Zero-length values are dropped,
		// so a count of 2 with lengths 0 and 3 yields a single value.
		int count = dis.readUnsignedByte();
		cursor++;
		fieldName=label;
		List<String> valueList = new ArrayList<String>();
		for (int ii = 0; ii < count; ++ii) {
			String value = readString(false, dis, label + "Data");
			if (value != null) {
			valueList.add(value);
			}
		}
		ruleValues.put(slotId, valueList);
	}

	private void loadNotes(Map<Integer, List<NoteDetails>> notes, DataInputStream dis, Integer slotId, String label) throws IOException {
		fieldName = label + "Count";
		// Notes use a short count. Each note is an 8-byte transaction id followed by a
		// short-length comment, which is null when empty.
		int count = dis.readUnsignedShort();
		cursor += 2;
		fieldName=label;
		List<NoteDetails> notes2 = new ArrayList<NoteDetails>(count);
		for (int i = 0; i < count; ++i) {
			NoteDetails note=new NoteDetails();
			note.noteTransactionId=dis.readLong();
			cursor+=8;
			note.comment=readString(true, dis, "Comment");
			notes2.add(note);
		}
		notes.put(slotId, notes2);
	}
	
	/**
	 * Returns the internal list itself, in parse order.
	 */
	public List<Integer> getSlotIds() {
		return slotIds;
	}


	/**
	 * Returns null for a slot id that was never parsed.
	 */
	public List<String> getRuleValues(Integer slotId) {
		return ruleValues.get(slotId);
	}


	public List<HighlightDetails> getHighlights(Integer slotId) {
		return highlights.get(slotId);
	}
	
	public boolean isHighlightRuleNotesOnly(Integer slotId) {
		// True only for slots flagged 'T' whose highlight list is missing or empty.
		return highlightRules.contains(slotId) && (!highlights.containsKey(slotId) || highlights.get(slotId).isEmpty());
	}


	public List<NoteDetails> getNoteIds(Integer slotId) {
		return notes.get(slotId);
	}

	@Override
	public String toString() {
		// Used in the error logs: one entry per slot, followed by the raw payload rendered by
		// StringUtils.
		StringBuffer sb=new StringBuffer();
		for(Integer slotId:slotIds) {
			sb.append("slotid=" + slotId + " ruleValue=" + StringUtils.join(ruleValues.get(slotId),",") + " highlights=" + StringUtils.join(highlights.get(slotId), ",") + " notes=" + StringUtils.join(notes.get(slotId), ","));
		}
		sb.append(" variableData="+StringUtils.toString(variableData));
		return sb.toString();
	}
	
	

}
