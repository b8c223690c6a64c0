/*
 * Describes one field of a segment: its segment acronym, lowercase name, offset, length, type,
 * formats and version, plus mutable flags for PII, mask option and segment-key role. Instances
 * come from the constructors or from a comma-separated row via fromCSV; toString(boolean) renders
 * them through the name/value helpers, and equals(FieldDefinition) compares the fixed attributes
 * one at a time.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class FieldDefinition extends BaseDefinition {
	
	/**
	 * Columns are read by position: segment, name, offset, length, type, format, informat, an
	 * ignored display column, and version. The PII values are overwritten on every column, so they
	 * end up holding the last column; a tenth column of "true" marks the field as PII, while a
	 * nine-column row sets it from the version text, which is false unless that text is "true". A
	 * non-numeric offset or length throws NumberFormatException.
	 */
	public static FieldDefinition fromCSV(OseErrorContextInterface c, String csv){
		String segname = "";
		String name = "";
		String type = "";
		int len = 0;
		int offset = 0;
		String format = "";
		String informat = "";
		String version = "";
		
		String[] parts = csv.split(",");
		String cur = null;
		
		String sispii = "";
		boolean ispii = false;
		
		for ( int i = 0; i < parts.length; i++){
			cur = parts[i];
			if ( cur == null ){
				continue;
			}
			if ( i == 0 ){
				segname = parts[i];
			} else if ( i == 1 ){
				name = parts[i];
			} else if ( i == 2 ){
				offset = new Integer(parts[i].trim());
			} else if ( i == 3 ){
				len = new Integer(parts[i].trim());
			} else if ( i == 4 ){
				type = parts[i];
			} else if ( i == 5 ){
				format = parts[i];
			} else if ( i == 6 ){
				informat = parts[i];
			} else if ( i == 7 ){
				;//skip unused display col
			} else if ( i == 8 ){
				version = parts[i];
			}
			sispii = parts[i];
			ispii = Boolean.parseBoolean(parts[i]);
		} //end for each column
		FieldDefinition def = new FieldDefinition(c, segname, name, type, offset, len, format, informat, version);
		if ( ! StringUtil.isEmpty(sispii) ){
			def.isPii.set(ispii);
		}
		return def;
	}

	/** field name in lowercase */
	private final String _name;
	private final String _segname; 
	private final String _type;
	private final int _offset; 
	private final int _len;
	private final String _format; 
	private final String _informat;
	private String _version = "";
	
	public String useMask = "";
	public final AtomicBoolean isPii = new AtomicBoolean(false);
	
	public final AtomicBoolean isKeyForSeg = new AtomicBoolean(false);
	
	/**
	 * Copies the fixed attributes and the PII flag; useMask and isKeyForSeg keep their defaults.
	 */
	public FieldDefinition(FieldDefinition f) {
		this(f.getErrorContext(), f._segname, f._name, f._type, f._offset, f._len, f._format, f._informat, f._version);
		isPii.set(f.isPii.get());
	}
	
	@Override
	public boolean isPii() {
		return isPii.get();
	}
	
	/**
	 * segname, name and type must be non-null since they are trimmed; name and type are also
	 * lowercased, so " Acct_Num " is stored as acct_num, while format and informat are kept as
	 * given.
	 */
	public FieldDefinition(OseErrorContextInterface c, String segname, String name, String type, int offset, int len, String format, String informat) {
		super(c);
		_segname = segname.trim();
		_name = name.trim().toLowerCase();
		_type = type.trim().toLowerCase();
		_offset = offset;
		_len = len;
		_format = format;
		_informat = informat;
	}
	public FieldDefinition(OseErrorContextInterface c, String segname, String name, String type, int offset, int len, String format, String informat,
			String version) {
		this(c, segname, name, type, offset, len, format, informat);
		_version = version;
	}
	public String getFormat() {
		return _format;
	}
	public String getInformat() {
		return _informat;
	}
	public int getLength() {
		return _len;
	}
	public String getName() {
		return _name;
	}
	public String getSegAcronym() {
		return _segname;
	}
	public int getStartPosition() {
		return _offset;
	}
	public String getType() {
		return _type;
	}
	public String getVersion() {
		return _version;
	}
	public boolean isDateTime() {
		return "Datetime".equalsIgnoreCase(_type.trim());
	}
	public boolean isDate() {
		return "Date".equalsIgnoreCase(_type.trim());
	}
	public boolean isTime() {
		return "Time".equalsIgnoreCase(_type.trim());
	}
	/**
	 * A numeric type whose format starts with $ or Z is not treated as numeric; e.g. numeric with
	 * $12.2 gives false.
	 */
	public boolean isNumeric() {
		return "Numeric".equalsIgnoreCase(_type.trim()) && !_format.startsWith("$") && !_format.startsWith("Z");
	}
	/** 
	 * NOTE does not inspect mask props from FieldProperty file
	 */
	public boolean equals(FieldDefinition d) {
		// Overloads rather than overrides Object.equals; checks stop at the first difference, so
		// only that one is traced, and the PII flag, mask and key flag are not compared.
		if (!compareStrings(ACRO, _segname, d._segname)) {
			return false;
		}
		if (!compareStrings(NAME, _name, d._name)) {
			return false;
		}
		if (!compareInts(OFFSET, _offset, d._offset)) {
			return false;
		}
		if (!compareInts(LENGTH, _len, d._len)) {
			return false;
		}
		if (!compareStrings(TYPE, _type, d._type)) {
			return false;
		}
		if (!compareStrings(DEFFLD_FORMAT, _format, d._format)) {
			return false;
		}
		if (!compareStrings(DEFFLD_INFORMAT, _informat, d._informat)) {
			return false;
		}
		if (!compareStrings(VERSIG, _version, d._version)) {
			return false;
		}
		return true;
	}
	@Override
	public String toString(boolean sn) {
		StringBuilder sb = new StringBuilder();
		sb.append(toStringNameVal(ACRO, _segname, sn));
		sb.append(toStringNameVal(NAME, _name, sn));
		sb.append(toStringNameVal(OFFSET, _offset, sn));
		sb.append(toStringNameVal(LENGTH, _len, sn));
		sb.append(toStringNameVal(TYPE, _type, sn));
		sb.append(toStringNameVal(DEFFLD_FORMAT, _format, sn));
		sb.append(toStringNameVal(DEFFLD_INFORMAT, _informat, sn));
		// Display is written as a single-space placeholder so the column still appears in the
		// output.
		sb.append(toStringNameVal(DEFFLD_DISPLAY, " ", sn));
		sb.append(toStringNameVal(DEFFLD_VERSION, _version, sn));
		sb.append(toStringNameVal("pii", isPii.get()));
		sb.append(toStringNameVal("mask", useMask, sn));
		// The key flag is written as 1 or 0.
		int iskey = 0;
		if ( isKeyForSeg.get() ){
			iskey = 1;
		}
		sb.append(toStringNameVal("iskey", iskey, sn));
		return sb.toString();
	}
	
	/**
	 * Substring match, so any name containing lookup_key, such as acct_lookup_key_2, counts.
	 */
	public boolean isLookupKey() {
		return _name.contains("lookup_key");
	}
}
