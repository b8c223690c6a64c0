/*
 * Base for metadata definitions: subclasses supply toString(boolean), and the class turns that one
 * rendering into log output, lines for a BufferedWriter, UTF strings for a DataOutputStream, and
 * CSV text, always passing the inverse of the ascsv flag as the sn argument. It also holds static
 * trace helpers, gated by SystemContext flags or the logger's TRACE level. The field-by-field
 * comparison helpers let subclasses chain equality checks and report the first mismatch when
 * metadata tracing is on. The quick-ref hooks and isPii are defaults for subclasses to override.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.InstanceTracer;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class BaseDefinition extends InstanceTracer implements TransactionConstants, DefinitionConstants {

	/**
	 * Messages from every definition go to the logger named for TransactionMetadata, so that
	 * logger's TRACE level also switches on the metadata trace checks below.
	 */
	static final Logger log = Logger.getLogger(TransactionMetadata.class);

	public static final String		INDENT					= "             ";
	/**
	 * Each trace label below is thirteen characters, padded on the left and ending in a space, so
	 * the traced values that follow start in the same column.
	 */
	public static final String		METADDMDLSEG				= "  add mdlseg ";
	public static final String		METADDORG				= "     add org ";
	public static final String		METADDSEG				= "     add seg ";
	public static final String		METADDTBL				= "     add tbl ";
	public static final String		METADDVSEG				= "    add vseg ";
	public static final String		METADEFAULTTBL			= " default tbl ";
	
	public static final String		METAFINDACROSO			= " seg sortord ";
	public static final String		METAFINDINGSORS			= "find sororgs ";
	public static final String		METAFOUNDMOD			= "   found mdl ";
	public static final String		METAFOUNDMODU			= "   unres mdl ";
	public static final String		METAFOUNDSOR			= "found sororg ";
	
	public static final String		METAREADFLD				= "    read fld ";
	public static final String		METAREADLINE			= "   read line ";
	public static final String		METAREADLINEUTF			= "read utfline ";
	public static final String		METAREADMODSEG			= " read mdlseg ";
	public static final String		METAREADORG				= "    read org ";
	public static final String		METAREADSEG				= "    read seg ";
	public static final String		METARESOLVBLDNUM		= " resolve bld ";
	public static final String		METARESOLVCHALL			= "resolvechall ";
	public static final String		METARESOLVCHAMP			= "resolvechamp ";
	public static final String		METARESOLVMDLTO			= "    to model ";
	public static final String		METARESOLVMDLUSE		= "   using org ";
	public static final String		METARESOLVORGTO			= "      to org ";
	public static final String		METARESOLVORGUSE		= "using sororg ";
	public static final String		METASEGUSETBL			= " seg use tbl ";
	public static final String		METASETTBLNAME			= "set tbl name ";
	public static final String		METASHORTKEY			= "shortest key ";
	public static final String		METAWRITEFLD			= "   write fld ";
	public static final String		METAWRITEMODSEG			= "write mdlseg ";
	public static final String		METAWRITEORG			= "   write org ";
	public static final String		METAWRITESEG			= "   write seg ";
	public static final String		METAWRITEMODEL 			= " write model ";
	public static final String		TBLUPDATED				= " updated tbl ";

	public static final int			METANUMSEGS_L			= 8;
	public static final int			METANUMSEGS_V			= 8;
	public static final int			METANUMSEGS_Z			= 8;

	/**
	 * True if metadata tracing is switched on in SystemContext or the class logger has TRACE
	 * enabled; either one is enough.
	 */
	public static boolean getTraceMetadata(){
		if ( SystemContext.getTraceMetadata() ){
			return true;
		}
		if ( log.isTraceEnabled() ){
			return true;
		}
		return false;
	}
	/**
	 * Same rule as getTraceMetadata, but keyed on the separate I/O trace flag, so I/O tracing can
	 * be on while general metadata tracing is off.
	 */
	public static boolean getTraceMetadataIO(){
		if ( SystemContext.getTraceMetadataIO() ){
			return true;
		}
		if ( log.isTraceEnabled() ){
			return true;
		}
		return false;
	}
	public static void traceAcronym(String m, String a, String s){
		TraceHelper.trace(log, m, a + " " + s);
	}
	public static void traceInitMetadata(String msg){
		if ( getTraceMetadata() ){
			LogHelper.logMessage(log, msg);
		}
	}
	/**
	 * Appends o to msg only when tracing is on, so the concatenation and o.toString() are skipped
	 * otherwise; a null o logs msg alone rather than msg followed by "null".
	 */
	public static void traceInitMetadata(String msg, Object o){
		if ( ! getTraceMetadata() ){
			return;
		}
		if ( o != null ){
			traceInitMetadata(msg + o);
		} else {
			traceInitMetadata(msg);
		}
	}
	public static void traceInitMetadataIO(String msg){
		if ( getTraceMetadataIO() ){
			LogHelper.logMessage(log, msg);
		}
	}
	public static void traceInitMetadataIO(String msg, Object o){
		if ( ! getTraceMetadataIO() ){
			return;
		}
		if ( o != null ){
			traceInitMetadataIO(msg + o);
		} else {
			traceInitMetadataIO(msg);
		}
	}
	
	public BaseDefinition(OseErrorContextInterface c) {
		super(c);
	}
	/**
	 * Unlike compareStrings, a mismatch is printed to standard error, and only when the
	 * SystemContext flag is set; a TRACE-level logger alone does not print it.
	 */
	public boolean compareInts(String tag, int i1, int i2) {
		boolean traceIt = SystemContext.getTraceMetadata();
		if (i1 != i2) {
			if ( traceIt ){
				System.err.println(nomatch(tag, Integer.valueOf(i1), Integer.valueOf(i2)));
			}
			return false;
		}
		return true;
	}
	public boolean compareLongs(String tag, long i1, long i2) {
		boolean traceIt = SystemContext.getTraceMetadata();
		if (i1 != i2) {
			if ( traceIt ){
				System.err.println(nomatch(tag, Long.valueOf(i1), Long.valueOf(i2)));
			}
			return false;
		}
		return true;
	}
	/**
	 * Two nulls count as equal and a null against a non-null as a mismatch; otherwise
	 * String.equals decides. Mismatches are logged through traceInitMetadata, which checks the
	 * trace setting again.
	 */
	public boolean compareStrings(String tag, String s1, String s2) {
		boolean traceIt = SystemContext.getTraceMetadata();
		if (s1 != null){
			if ( ! s1.equals(s2) ){
				if ( traceIt ){
					traceInitMetadata("", nomatch(tag, s1, s2));
				}
				return false;
			}
		} else {
			if ( s2 != null ){
				if ( traceIt ){
					traceInitMetadata("", nomatch(tag, s1, s2));
				}
				return false;
			}
		}
		return true;
	}
	/**
	 * Defaults differ: log() renders with sn true, while log(Logger) renders in CSV form, that is
	 * with sn false.
	 */
	public void log() {
		log(log, false, false);
	}
	public void log(Logger l) {
		log(l, false, true);
	}
	public void log(Logger l, boolean ascsv) {
		log(l, false, ascsv);
	}
	/**
	 * When piionly is set, definitions that are not PII are skipped entirely; anything logged goes
	 * out at INFO level.
	 */
	public void log(Logger l, boolean piionly, boolean ascsv) {
		if (piionly) {
			if (!isPii()) {
				return;
			}
		}
		// fall back to the class logger when no logger is given
		(l != null ? l : log).info(toString(!ascsv));
	}
	/**
	 * Builds "NOMATCH: tag s1 s2"; for example tag len with 4 and 8 gives "NOMATCH: len 4 8", and
	 * a null value shows as null.
	 */
	public String nomatch(String tag, Object s1, Object s2) {
		StringBuilder sb = new StringBuilder();
		sb.append("NOMATCH:");
		sb.append(" ");
		sb.append(tag);
		sb.append(" ");
		sb.append(s1);
		sb.append(" ");
		sb.append(s2);
		return sb.toString();
	}
	
	/** override in children to ensure correct toString */
	public abstract String toString(boolean sn);
	
	public String toCSV(){
		return toString(false);
	}
	
	@Override
	public String toString() {
		return toString(true);
	}
	public void write(BufferedWriter w) throws IOException {
		write(w, false);
	}
	/**
	 * Flushes after every line so each definition reaches the underlying stream at once, at the
	 * cost of one flush per call.
	 */
	public void write(BufferedWriter w, boolean ascsv) throws IOException {
		w.write(toString(!ascsv));
		w.newLine();
		w.flush();
	}
	/**
	 * Defaults to CSV form, the opposite default of write(BufferedWriter);
	 * DataOutputStream.writeUTF throws UTFDataFormatException when the encoded string exceeds
	 * 65535 bytes.
	 */
	public void writeUTF(DataOutputStream out) throws IOException {
		writeUTF(out, true);
	}
	public void writeUTF(DataOutputStream out, boolean ascsv) throws IOException {
		out.writeUTF(toString(!ascsv));
	}
	
	/** override in children to handle quick ref updates */
	public synchronized void computeQuickRefValues(){}
	/** override in children to handle quick ref updates */
	public synchronized void updateQuickRefValues(TransactionMetadata m){}
	
	/**
	 * Default for definitions without personal data; FieldDefinition overrides it from its isPii
	 * flag, and log with piionly set depends on it.
	 */
	public boolean isPii(){
		return false;
	}
}
