/*
 * Parses the cqv_variable_data bytes of a transaction map into per-slot lists of string values and
 * of link, highlight and note ids. The constructor does all the parsing, and the getters then look
 * lists up by slot id, returning null for a slot not in the data. Each record is an unsigned
 * two-byte slot id, then a count byte and that many length-prefixed UTF-8 strings, then three
 * groups, each a count byte and that many eight-byte longs.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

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

	private Map<String,Object> transaction;
	private byte[] variableData;
	private List<Integer> slotIds = new ArrayList<Integer>();
	private Map<Integer,List<String>> ruleValues = new HashMap<Integer,List<String>>();
	private Map<Integer,List<Long>> linkIds = new HashMap<Integer,List<Long>>();
	private Map<Integer,List<Long>> highlightIds = new HashMap<Integer,List<Long>>();
	private Map<Integer,List<Long>> noteIds = new HashMap<Integer,List<Long>>();
	
	private String fieldName = "";
	/**
	 * Counts the bytes consumed, advanced with every read, so parsing can tell whether it stopped
	 * exactly at the end of the data.
	 */
	private int cursor;
	
	private static final Logger log = LogManager.getLogger(RuleVariableData.class,
			LogManager.LogComponent.MESSAGEPROC);
	
	/**
	 * Shared by all instances, so only the first 63 parse errors across all transactions are
	 * logged in detail; later ones are only counted.
	 */
	private static int errorCount = 0;
	private static int errorLimit = 64;
	
	
	@SuppressWarnings("unchecked")
	public RuleVariableData(Map<String,Object> transaction) {
		this.transaction = transaction;
		this.variableData = (byte[]) (byte[]) this.transaction.get("cqv_variable_data");
		loadVariableData();
	}
	
	/**
	 * Example record: slot 5 with one value "AB", no links, one highlight and no notes takes
	 * 2+1+1+2+1+1+8+1 = 17 bytes. A slot id seen twice is listed twice in slotIds, while its map
	 * entries keep the later record.
	 */
	private void loadVariableData() {
		cursor = 0;
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(variableData));
		while (cursor < variableData.length) {
			
			fieldName = "slotId";
			try {
				Integer slotId = dis.readUnsignedShort();
				cursor +=2;
				slotIds.add(slotId);
				
				loadValues(ruleValues, dis, slotId, "values");
				loadIds(linkIds, dis, slotId, "links");
				loadIds(highlightIds, dis, slotId, "highlights");
				loadIds(noteIds, dis, slotId, "notes");
				
				if (log.isDebugEnabled()) {
					log.info("Marks: cursor=" + cursor + " " + this.toString());
				}
			} catch (IOException ex) {
				// Data ending mid-record lands here; if the slot id was read, it is already in
				// slotIds and any groups read before the failure stay stored.
				errorCount++;
				if (errorCount < errorLimit) {
					log.error(" ");
					log.error("Error " + errorCount + " attempting to read " + fieldName +
							": " + ex.getMessage() + "\n" +
							this.toString() + "\n" + StringUtils.toHex(variableData));
					ex.printStackTrace();
				}
				// the stream cannot advance past a failed read; stop instead of looping
				break;
			}
		}
		// Reports data cut short by a read failure, giving bytes consumed against the array
		// length.
		if (cursor != variableData.length) {
			errorCount++;
			if (errorCount < errorLimit) {
				log.error(" ");
				log.error("Error " + errorCount + " attempting to read " + fieldName +
						": Found " + cursor + " bytes of data but expected " +
						variableData.length + "\n" +
						this.toString());
			}
		}
	}
	
	/**
	 * The count byte allows at most 255 ids per group; the list is stored even when empty, so a
	 * parsed slot yields an empty list rather than null.
	 */
	private void loadIds(Map<Integer,List<Long>> idMap, DataInputStream dis, Integer slotId, String label)
			throws IOException
	{
		fieldName = label + "Count";
		int count = dis.readUnsignedByte();
		cursor += 1;
		
		fieldName = label;
		List<Long> idList = new ArrayList<Long>();
		for (int ii=0; ii<count; ii++) {
			idList.add(dis.readLong());
			cursor += 8;
		}
		idMap.put(slotId, idList);
	}
	
	/**
	 * Each value is at most 255 bytes, since its length is one unsigned byte, and is decoded as
	 * UTF-8.
	 */
	private void loadValues(Map<Integer,List<String>> valueMap, DataInputStream dis, 
			Integer slotId, String label)
			throws IOException
	{
		fieldName = label + "Count";
		int count = dis.readUnsignedByte();
		cursor += 1;
		
		fieldName = label;
		List<String> valueList = new ArrayList<String>();
		for (int ii=0; ii<count; ii++) {
			int len = dis.readUnsignedByte();
			cursor += 1;
			byte[] bytes = new byte[len];
			dis.readFully(bytes);
			cursor += len;
			valueList.add(new String(bytes, "UTF-8"));
		}
		valueMap.put(slotId, valueList);
	}

	
	public List<Integer> getSlotIds() {
		return slotIds;
	}
	
	public List<String> getRuleValues(Integer slotId) {
		return ruleValues.get(slotId);
	}

	public List<Long> getLinkIds(Integer slotId) {
		return linkIds.get(slotId);
	}
	

	public List<Long> getHighlightIds(Integer slotId) {
		return highlightIds.get(slotId);
	}
	

	public List<Long> getNoteIds(Integer slotId) {
		return noteIds.get(slotId);
	}

	
	@Override
	public String toString() {
		// Lists each parsed slot, then the raw data; the error logs above use this text.
		StringBuffer sb = new StringBuffer();
		for (Integer slotId : slotIds) {
			sb.append("slotid=" + slotId 
			        + " ruleValue=" + StringUtils.join(ruleValues.get(slotId), ",")
				+ " linkId=" + StringUtils.join(linkIds.get(slotId), ",")
				+ " highlightId=" + StringUtils.join(highlightIds.get(slotId), ",")
				+ " noteId=" + StringUtils.join(noteIds.get(slotId), ",") );
		}
		sb.append(" variableData=" + StringUtils.toString(variableData));
		return sb.toString();
	}	
}
