/*
 * Converts a parsed transaction to a target metadata version. upgradeTransaction() is the
 * synchronized entry point; when SegUpgrade is non-empty it calls segUpgrade(). That method builds
 * a target-layout copy of every segment, rewrites selected fields by name, then serializes and
 * reparses the copy. It then calls segAdd() for the acronyms in SegAdd, plus TPP when a TCW
 * segment exists. Trace output goes through the traceMsg helpers and appears only while
 * traceInstance is true.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.OseBaseClass;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class TranFileUpgrader extends OseBaseClass {
	private static final Logger log = Logger.getLogger(TranFileUpgrader.class);
	/**
	 * Tags are padded to 13 characters so traced lines line up.
	 */
	private static final String SEGORIG = "         seg ";
	private static final String SEGUPGRADED = "seg upgraded ";
	private static final String SEGADD =     "     seg add ";
	private static final String SEGADDED =   "  segs added ";
	private static final String SEGCOPY =    "     seg dup ";
	private static final String FLDUPG =     "     fld upg ";
	private static final String FLDUPGSRC =  "     src fld ";
	private static final String FLDUPGDEST = "    dest fld ";
	private static final String UNDEFINED = "   undefined ";
	private static final String TRANUPGRADE = " pre upgrade ";
	private static final String TRANUPGRADED = "post upgrade ";
	private static final String TRCHEAD_UPGRADETRAN = "UPG 1/2: Upgrading transaction ------";
	private static final String TRCHEAD_ADDTRANSEG =  "UPG 2/2: Adding segments ------------";
	private static final String TRCHEAD_UPGRADEDONE = "UPG 1-2: Done -----------------------";
	private static final String NOTDEFINTARG = " not defined in target metadata";
	private final TransactionMetadata target;
	private final TranFileUpgraderParams upgp;
	public final AtomicBoolean traceInstance = new AtomicBoolean(false);
	public TranFileUpgrader(TransactionMetadata tm, TranFileUpgraderParams up){
		target = tm;
		upgp = up;
	}
	public Logger getLog() {
		return log;
	}
	private boolean isTraceInstance(){return traceInstance.get();}
	/**
	 * The list may mix commas and spaces; commas become spaces and empty tokens from repeated
	 * separators are skipped, so "TDF, TPP" yields TDF and TPP. A segment already present is left
	 * as is; an absent one is allocated from the parser's own metadata definition and appended.
	 */
	private void segAdd(TransactionParser tp, String acroparam) throws OseCodedException {
		// SegAdd=TDF
		traceMsgHeading(TRCHEAD_ADDTRANSEG, acroparam);
		if ( tp.getSMH() == null) tp.parseSegments();
		String acros = acroparam.replace(",", " ");
		for (String acro: acros.split(" ")){
			if (StringUtil.isEmpty(acro))
				continue;
			SegmentParser sp = tp.getSegmentByAcronym(acro);
			if ( sp == null ){
				SegmentDefinition segdef = tp.getMetadata().findSegByAcronym(acro);
				sp = SegmentParser.allocateSegment(tp.getErrorContext(), segdef,tp.getOrg(),  tp.getEncoding(), tp.isTraceInstance());
				traceMsgSegment(sp, SEGADD);
				tp.addSegment(sp);
			}
		}
		traceMsgParser(tp, SEGADDED);
	}
	/*
	 *  upgrade serial transaction to new metadata version and return parser for upgraded transaction
	 */
	private TransactionParser segUpgrade(TransactionParser tp, String acros, TransactionMetadata targetmeta) throws OseCodedException{
		// Segments are first copied as raw bytes: each source segment is matched by acronym to a
		// target definition, and a new segment is allocated from that definition and filled.
		// Field-level rewriting then handles fields whose definitions differ.
		traceMsgHeading( TRCHEAD_UPGRADETRAN,acros);
		if ( tp.getSMH() == null) tp.parseSegments();
		traceMsgParser(tp, TRANUPGRADE);
		String addSegs = upgp.SegAdd.get();
		String acro = null;
		TransactionParser tpcopy = null;
		for (SegmentParser sp: tp.getSegmentMap().values()){
			traceMsgSegment(sp, SEGORIG);
			acro = sp.getAcronym();
			SegmentDefinition tsegdef = targetmeta.findSegByAcronym(acro);
			SegmentParser segcopy =  SegmentParser.allocateSegment(tp.getErrorContext(),tsegdef, tp.getOrg(),  tp.getEncoding(), tp.isTraceInstance());
			// The first 8 bytes of each segment are not copied, so the new segment keeps its own
			// as allocated. Copying stops at the shorter body: a 120-byte source into a 100-byte
			// target copies 92 bytes, and a longer target keeps its extra bytes as allocated.
			int uselen = sp.getLength() -  8;
			int copylen = segcopy.getLength() - 8;
			if ( copylen < uselen )
				uselen = copylen;
			System.arraycopy(sp.getScope(), sp.getOffset() + 8, segcopy.getScope(), 8, uselen);
			if ( tpcopy == null ){
				// The first segment's buffer seeds the new parser; later segments are added to it.
				tpcopy = new TransactionParser(tp,targetmeta, segcopy.getScope() , tp.getEncoding() );
				if ( tp.isTraceInstance() )
					tpcopy.startTracingInstance();
			}

			traceMsgSegment(segcopy, SEGCOPY);
			tpcopy.addSegment(segcopy);
			// Appends with spaces, so a null SegAdd becomes " TPP "; segAdd() skips empty tokens
			// and any segment already present.
			if ( "TCW".equals(acro))
				// must be added always
					addSegs = (addSegs == null ? "" : addSegs) + " TPP ";
			// An empty list upgrades the fields of every segment. Matching uses contains(), so a
			// listed token that merely contains the acronym as a substring also selects it.
			if ( StringUtil.isEmpty(acros) || acros.contains(acro) || acros.contains(acro.toUpperCase() )) {
				SegmentDefinition sseg = sp.getDef();
				boolean anyChanged = false;
				for (FieldDefinition fld: sseg.getFields()){
					String fname = fld.getName();
					// Fields whose names contain seg_id_version keep the bytes from the raw copy.
					if (fname.contains("seg_id_version"))
						continue;
					SegmentDefinition tseg = targetmeta.findSegByAcronym(acro);
					if ( tseg == null) {
						traceMsg(UNDEFINED, acro + NOTDEFINTARG);
						continue;
					}
					FieldDefinition tfld = tseg.getField(fname);
					if (tfld == null) {
						traceMsg(UNDEFINED, fname + NOTDEFINTARG);
						continue;
					}
					if (tfld.equals(fld))
						continue;
					Object fval =  null;
					// A read failure is reported through the throttled error context, and the
					// field is skipped because fval stays null.
					try {
						fval = sp.getFieldValue(fld);
					} catch (OseCodedException e) {
						tp.getErrorContext().throttleError(log, e, " ");	
					}
					if (fval != null){
						traceMsg(FLDUPGSRC, fld.toString());
						traceMsg(FLDUPGDEST, tfld.toString());
						try {
							segcopy.setFieldValue(fname, fval);
							anyChanged = true;
						} catch (OseCodedException e) {
							tp.getErrorContext().throttleError(log, e, " ");	
						}
						traceMsg(FLDUPG, toStringNameVal(fname, fval.toString()));
					}
				}
				if ( anyChanged )
					traceMsgSegment(segcopy, SEGUPGRADED);
			}
		}
		TransactionParser sertpcopy= null;
		if ( tpcopy != null ){
			// Serializing and reparsing yields a parser whose segments are read back from one
			// buffer under the target metadata. With no source segments, tpcopy stays null and the
			// method returns null.
			sertpcopy = new TransactionParser(tp, targetmeta, tpcopy.serialize(), tp.getEncoding());
			if ( tpcopy.isTraceInstance() )
				sertpcopy.startTracingInstance();
		    sertpcopy.parseSegments();
		}
		traceMsgParser(sertpcopy,TRANUPGRADED);
		if ( sertpcopy != null && ! StringUtil.isEmpty(addSegs))
			segAdd(sertpcopy, addSegs);
		traceMsgHeading(TRCHEAD_UPGRADEDONE, " ");
		return sertpcopy;
	}
	private void traceMsg(String tag, String msg){
		 if (!isTraceInstance() )
			 return;
		 getLog().info(tag + msg);
	}
	private void traceMsgHeading(String tag,  String msg){
		 if (!isTraceInstance() )
			 return;
		 TraceHelper.traceHeading(getLog(), tag + msg);
	}
	private void traceMsgParser(TransactionParser tp, String msg){
		 if (!isTraceInstance() )
			 return;
		 if ( tp == null ){
		     getLog().info(msg); // no parse
		 }
		 else
			 getLog().info(msg + tp.toString());
	}
	private void traceMsgSegment(SegmentParser sp, String msg){
		 if (!isTraceInstance() )
			 return;
		 if ( sp == null ){
		     getLog().info(msg);
		 }
		 else
			 getLog().info(msg + sp.toString());
	}
	/**
	 * The original parser may be parsed in place here. With an empty SegUpgrade the same object is
	 * returned; otherwise a new parser comes back, or null when there were no segments.
	 */
	public synchronized TransactionParser upgradeTransaction(TransactionParser orig) throws OseCodedException{
		TransactionParser tp = orig;
		if ( tp.getSMH() == null) tp.parseSegments();
		if ( ! StringUtil.isEmpty(upgp.SegUpgrade.get()))
			tp =  segUpgrade(tp, upgp.SegUpgrade.get(), target);
		return tp;
	}
}
