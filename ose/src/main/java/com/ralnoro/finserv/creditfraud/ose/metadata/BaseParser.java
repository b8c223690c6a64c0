/*
 * Base for metadata parsers: static helpers label definitions and byte buffers for trace output,
 * and instance helpers format field name/value pairs with the value passed through mask first.
 * Masking depends on the field's PII flag and its useMask option, and the BlockMaskInstance flag
 * turns it off for one parser instance so values appear unmasked.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.InstanceTracer;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public abstract class BaseParser extends InstanceTracer implements TransactionConstants, DefinitionConstants {

	/**
	 * Prefixes the definition's text with a type tag, e.g. "flddef " plus the field's toString();
	 * a null definition gives the bare tag. The three overloads below follow the same pattern.
	 */
	static public String toString(FieldDefinition d) {
		StringBuilder sb = new StringBuilder();
		sb.append("flddef");
		if (d != null) {
			sb.append(" ");
			sb.append(d.toString());
		}
		return sb.toString();
	}

	static public String toString(MultiOrgDefinition d) {
		StringBuilder sb = new StringBuilder();
		sb.append("orgdef");
		if (d != null) {
			sb.append(" ");
			sb.append(d.toString());
		}
		return sb.toString();
	}

	static public String toString(SegmentDefinition d) {
		StringBuilder sb = new StringBuilder();
		sb.append("segdef");
		if (d != null) {
			sb.append(" ");
			sb.append(d.toString());
		}
		return sb.toString();
	}

	static public String toString(SegmentParser d) {
		StringBuilder sb = new StringBuilder();
		sb.append("segpars");
		if (d != null) {
			sb.append(" ");
			sb.append(d.toString());
		}
		return sb.toString();
	}

	public static String toStringNameVal(String name, byte[] val) {
		return StringHelper.toStringNameVal(name, val);
	}

	public static String toStringFldBufInfo(byte[] val) {
		StringBuilder sb = new StringBuilder();
		sb.append(toStringNameVal("val", val));
		sb.append(toStringNameVal("len", val.length));
		return sb.toString();
	}

	public static void trace(org.apache.log4j.Logger l, String msg, String note) {
		TraceHelper.trace(l, msg, note);
	}

	public static void traceAcronym(org.apache.log4j.Logger l, String msg, String acro, String string) {
		TraceHelper.trace(l, msg, acro + " " + string);
	}

	/**
	 * Per instance; setting it to true makes mask return values as given and shouldMask return
	 * false.
	 */
	public AtomicBoolean	BlockMaskInstance		= new AtomicBoolean(false);

	public BaseParser(OseErrorContextInterface c) {
		super(c);
	}
	
	public abstract org.apache.log4j.Logger getLog();
	
	/**
	 * A null definition yields a fixed placeholder, a non-PII field returns s unchanged (with a
	 * warning if its name is on the default PII list), and a PII field is masked by its useMask
	 * option; if masking throws IndexOutOfBoundsException the error is logged and null is
	 * returned.
	 */
	public String mask(FieldDefinition d, String s) {
		if (d == null) {
			return "????????";
		}
		if (!d.isPii.get()) {
			if (TransactionMetadata.isDefaultPiiField(d.getName())) {
				getLog().warn("NOT ispii:" + d);
			}
			return s;
		}
		
		String masked = null;
		try
		{
			masked = mask(d.useMask, s);
		}
		catch(IndexOutOfBoundsException e)
		{
			getLog().error(e);
			System.err.println("IOOBE " + d.toString());
		}
		
		return masked;
	}
	
	private String mask(String maskOption, String tomask) {
		if ( BlockMaskInstance.get() ){
			return tomask;
		}		
		
		return MaskParams.getMaskedString(maskOption, tomask);
	}
	
	public boolean shouldMask(FieldDefinition d){
		if ( BlockMaskInstance.get() ){
			return false;
		}
		return TransactionMetadata.shouldObfuscate(d);
	}
	
	public String toStringNameVal(FieldDefinition d, String val) {
		String name = "noname";
		if (d != null) {
			name = d.getName();
		}
		return StringHelper.toStringNameVal(name, mask(d, val), false);
	}

	/**
	 * Labels the pair with msg instead of the field name, but still masks val according to d.
	 */
	public String toStringNameVal(String msg, FieldDefinition d, String val) {
		return StringHelper.toStringNameVal(msg, mask(d, val), false);
	}

	/**
	 * Returns an empty string when d is null, so callers can append the result without a check.
	 */
	public String toStringNameValOptional(String msg, FieldDefinition d, String val) {
		if (d == null) {
			return "";
		}
		return StringHelper.toStringNameValOptional(msg, mask(d, val), false);
	}
}
