/*
 * Turns a raw transaction byte message into a TreeMap of segment parsers keyed by metadata sort
 * order, and the same parsers are also kept in per-kind atomic references for direct access.
 * parseSegments walks the metadata sort orders across the byte array, reads the SMH segment to
 * resolve the transaction's organization, and picks versioned segment definitions by organization
 * root key or by the signature version carried in the segment. prepareMessage and
 * prepareOSEMessage then add the segments a destination role requires, choosing a champion or
 * challenger model first. The serialize methods concatenate segment bytes back in sort order.
 * Copies are made by serializing and re-parsing, and segment lookups return nothing until
 * parseSegments has run on the stored bytes.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Holds one transaction's bytes, its parsed segments and the per-transaction state (organization,
 * model, flags, counters) that parsing, preparation and serialization share.
 */
public class TransactionParser extends BaseParser {

	private static final Logger log = Logger.getLogger(TransactionParser.class);

	/**
	 * Prefix for debug messages written when an SMH setter finds no SMH wrapper; the field name is
	 * appended.
	 */
	private static final String NOSMHFOR = "no SMH segment for ";
	/**
	 * Trace label for a composite-key part that has a value; padded to the same width as
	 * CCATKEYNOTFOUND so the trace columns line up.
	 */
	private static final String CCATKEYFOUND = "part found     ";
	private static final String CCATKEYNOTFOUND = "part NOT found ";

	// figure out encoding
	// latin1 if the transaction starts with "0000", otherwise ibm037
	public static Charset getEncoding(byte[] transaction) throws OseCodedException{
		// A message shorter than four bytes cannot be classified, so it is rejected before any
		// byte is read.
		if (transaction == null || transaction.length < 4 ) {
			throw new OseCodedException("5350", "0001");
		}

		// 48 is the ASCII code for the digit '0', so a message whose first four bytes read "0000"
		// in Latin-1 is decoded as Latin-1; anything else falls through to IBM037.
		if ( transaction[0] == 48 && transaction[1] == 48 &&
				transaction[2] == 48 && transaction[3] == 48 ) {
			return ByteUtils.LATIN1_CHARSET;
		}

		return ByteUtils.IBM037_CHARSET;
	}

	/**
	 * Builds a parser over the message bytes with the given metadata, parses it, and hands it to
	 * the two-argument version, which reduces it to the on-demand-return segments. Null metadata
	 * is rejected before the message is touched.
	 */
	public static TransactionParser prepareOnDemandReturn(OseErrorContextInterface c, OseMessage oseMsg, TransactionMetadata m,
			Charset encoding, boolean traceIt) throws OseCodedException {
		if (m == null) {
			throw new OseCodedException("5319");
		}
		TransactionParser copy = new TransactionParser(c, m, oseMsg.getBytes(), encoding);
		if (traceIt) {
			copy.continueTracingInstance();
		}
		// The temporary parser has to be parsed first, because serializeSubset in the delegate
		// copies from the parsed segment map.
		copy.parseSegments();
		return prepareOnDemandReturn(c, copy);
	}

	/**
	 * Produces a new parser holding only the segments that the metadata lists for the R_ODR role,
	 * re-parsed from those bytes. Tracing carries over only when the source is traced and
	 * SystemContext.getTraceParser() is on.
	 */
	public static TransactionParser prepareOnDemandReturn(OseErrorContextInterface c, TransactionParser parser) throws OseCodedException {
		TransactionParser copy = new TransactionParser(c, parser.meta,
				parser.serializeSubset(TransactionConstants.ROLE.R_ODR), parser.encoding.get());
		if (parser.isTraceInstance() && SystemContext.getTraceParser()) {
			copy.continueTracingInstance();
		}
		copy.parseSegments();
		// Set after parseSegments because the SMH wrapper this writes through exists only once the
		// copy has been parsed.
		copy.setSmhMsgType("2");
		return copy;
	}

	// Sets for checking response required on/async
	//
	public static boolean isResponseRequired(String s) throws OseCodedException {
		// True for "1" (within period) or "3" (on completion), false for "0" or "4". Any other
		// value, null included, throws from the first check, so the second check is reached only
		// with a valid flag.
		return (isResponseRequiredWithinPeriod(s)
				|| isResponseRequiredOnCompletion(s));
	}

	/**
	 * Validity is checked before the value is compared, so "2", "" or null raise code 5365 instead
	 * of returning false; "1" returns true, and "0", "3" and "4" return false.
	 */
	public static boolean isResponseRequiredWithinPeriod(String s) throws OseCodedException {
		if (isValidResponseRequiredFlag(s)) {
			return (!StringUtil.isEmpty(s) && "1".equals(s));
		}
		throw new OseCodedException("5365", "0004", ":" + s + ":");
	}

	/**
	 * Same validation as isResponseRequiredWithinPeriod; true only for "3".
	 */
	public static boolean isResponseRequiredOnCompletion(String s) throws OseCodedException {
		if (isValidResponseRequiredFlag(s)) {
			return (!StringUtil.isEmpty(s) && "3".equals(s));
		}
		throw new OseCodedException("5365", "0004", ":" + s + ":");
	}

	/**
	 * Same validation as isResponseRequiredWithinPeriod; true only for "4", the asynchronous flag.
	 */
	public static boolean isAsyncResponseRequired(String s) throws OseCodedException {
		if (isValidResponseRequiredFlag(s)) {
			return (!StringUtil.isEmpty(s) && "4".equals(s));
		}
		throw new OseCodedException("5365", "0004", ":" + s + ":");
	}

	/**
	 * Accepts exactly "0", "1", "3" and "4"; equalsIgnoreCase on a null argument returns false, so
	 * null is invalid.
	 */
	public static boolean isValidResponseRequiredFlag(String s) {
		if ("1".equalsIgnoreCase(s)) {
			return true;
		}
		if ("0".equalsIgnoreCase(s)) {
			return true;
		}
		if ("3".equalsIgnoreCase(s)) {
			return true;
		}
		if ("4".equalsIgnoreCase(s)) {
			return true;
		}
		return false;
	}

	/**
	 * Seeded from SystemContext in the constructor and copied by copyFieldsTo; addSegment reads
	 * them to switch V00 or Z00 variable segments to multi-segment access.
	 */
	public AtomicBoolean UseMultiRecordSelectV = new AtomicBoolean(false);
	public AtomicBoolean UseMultiRecordSelectZ = new AtomicBoolean(false);

	/*
	 * key segment parsers
	 */
	public final AtomicReference<SegmentParser> _tab = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _taq = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _dee = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _zmd = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _aqo = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _xqo = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _hqo = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _rqo = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _smh = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _scc = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _smc = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _cqv = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _cmx = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _dnx = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _rrf = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _rrr = new AtomicReference<>();
	public final AtomicReference<SegmentParser> _srp = new AtomicReference<>();
	// Parsed SMH segment
	public final AtomicReference<SMHParser> _smhp = new AtomicReference<>();

	// other segment parser related variables
	private final ArrayList<VariableSegmentParserMeas> vsplist = new ArrayList<>();
	/**
	 * Metadata that supplies the segment definitions, sort orders, role requirements,
	 * organizations and models for every lookup here.
	 */
	private final TransactionMetadata meta;

	/**
	 * Source buffer that parseSegments reads. Segment parsers built there keep it as their scope
	 * with an offset, so setMessage and serialize(true) must rebase those parsers when this array
	 * is replaced.
	 */
	private byte[] bytes = null;
	/**
	 * Running byte count of the last parseSegments pass, updated after each segment is added.
	 */
	private AtomicInteger bytesSuccessfullyParsed = new AtomicInteger(0);
	/**
	 * Total length of segments that prepareMessage had to build because the message lacked them.
	 */
	private AtomicInteger bytesSuccessfullyPrepared = new AtomicInteger(0);
	/**
	 * Accumulates the lengths of segments removed through deleteSegmentbySortOrder.
	 */
	private AtomicInteger bytesDeleted = new AtomicInteger(0);
	/**
	 * Length of the byte array handed to the constructor; copyFieldsTo passes it on so copies keep
	 * the first size.
	 */
	private AtomicInteger transactionInitialSize = new AtomicInteger(0);
	/**
	 * Sorted by sort order, so getSegmentIterator and the summaries visit segments in message
	 * order.
	 */
	private final TreeMap<Integer, SegmentParser> segs = new TreeMap<>();

	/**
	 * Limits for logVersionedSegmentBytes: up to 160 bytes per segment, dumped in 16-byte chunks.
	 */
	public final AtomicInteger TraceVSegMaxBytes = new AtomicInteger(160);
	public final AtomicInteger TraceVSegChunkSize = new AtomicInteger(16);
	/**
	 * Reported by toSmhSummary only when it is above zero.
	 */
	public final AtomicInteger numUnresolvedKeys = new AtomicInteger(0);

	public final AtomicBoolean isUseChamp = new AtomicBoolean(false);
	public final AtomicBoolean isUseChall = new AtomicBoolean(false);
	/**
	 * Set by prepareMessage when it builds a Z00 segment longer than its stub; prepareOSEMessage
	 * writes the ZMD package fields only when it is true.
	 */
	private final AtomicBoolean builtModelSegs = new AtomicBoolean(false);
	/**
	 * Guards setRandomDigits so prepareOSEMessage computes the random digits once per transaction
	 * and its copies.
	 */
	public final AtomicBoolean isRandomDigitsSet = new AtomicBoolean(false);
	/**
	 * Set by setRandomDigits when the account, customer and card numbers are all present and made
	 * only of zeros.
	 */
	public final AtomicBoolean isAppPing = new AtomicBoolean(false);
	public final AtomicBoolean isPreparedForModel = new AtomicBoolean(true);

	private final AtomicReference<Charset> encoding = new AtomicReference<>();
	/**
	 * Set from the SCC segment during parsing; a non-null value marks the message as a command for
	 * isCommand and the toString methods.
	 */
	private final AtomicReference<String> commandCode = new AtomicReference<>();
	private final AtomicReference<String> commandInfo = new AtomicReference<>();
	/**
	 * Model chosen for scoring; while it is null, prepareOSEMessage runs the champion/challenger
	 * choice.
	 */
	private final AtomicReference<ModelDefinition> model = new AtomicReference<>();
	/**
	 * Organization named in the SMH; getOrg maps it to its root organization through the metadata.
	 */
	private final AtomicReference<MultiOrgDefinition> _myOrg = new AtomicReference<>();
	public final TransactionLocationData source = new TransactionLocationData();

	/**
	 * Copies flags, counters, trace limits and the model to another parser. Bytes, segments,
	 * encoding and organization are not copied; the caller builds the copy with its own bytes and
	 * calls parseSegments, which resolves the organization again from the SMH.
	 */
	public void copyFieldsTo(TransactionParser copy) {
		if (isTraceInstance()) {
			copy.startTracingInstance();
		}

		copy.UseMultiRecordSelectV.set(this.UseMultiRecordSelectV.get());
		copy.UseMultiRecordSelectZ.set(this.UseMultiRecordSelectZ.get());
		copy.TraceVSegChunkSize.set(TraceVSegChunkSize.get());
		copy.TraceVSegMaxBytes.set(TraceVSegMaxBytes.get());
		copy.bytesDeleted.set(this.bytesDeleted.get());
		copy.transactionInitialSize.set(this.transactionInitialSize.get());
		copy.bytesSuccessfullyPrepared.set(this.bytesSuccessfullyPrepared.get());
		copy.isAppPing.set(this.isAppPing.get());
		copy.model.set(model.get());
		copy.numUnresolvedKeys.set(numUnresolvedKeys.get());
		copy.isPreparedForModel.set(this.isPreparedForModel.get());
		copy.isRandomDigitsSet.set(this.isRandomDigitsSet.get());
		copy.builtModelSegs.set(this.builtModelSegs.get());
		copy.isUseChamp.set(this.isUseChamp.get());
		copy.isUseChall.set(this.isUseChall.get());
	}

	/**
	 * Stores the byte array and encoding without parsing; callers must run parseSegments before
	 * any segment or field lookup returns data.
	 */
	public TransactionParser(OseErrorContextInterface c, TransactionMetadata tm, byte[] m, Charset encoding) throws OseCodedException {
		super(c);
		setTraceInstance(log);

		this.meta = tm;
		bytes = m;
		// Recorded once here; copyFieldsTo overwrites it on copies with the source's first size.
		transactionInitialSize.set(m.length);

		this.encoding.set(encoding);
		UseMultiRecordSelectV.set(SystemContext.EnableSelectMultiV.get());
		UseMultiRecordSelectZ.set(SystemContext.EnableSelectMultiZ.get());
	}

	/**
	 * Deep copy done by serializing the present segments into a fresh array and parsing that, so
	 * the copy shares no buffer with this parser. Fields are copied before parsing so the copy's
	 * state is in place when its segments are built.
	 */
	public TransactionParser copy() throws OseCodedException {
		byte[] serialized = serialize();
		TransactionParser copy = new TransactionParser(this.getErrorContext(), meta, serialized, encoding.get());
		if (isTraceInstance()) {
			copy.startTracingInstance();
		}
		copyFieldsTo(copy);
		copy.parseSegments();
		return copy;
	}

	/**
	 * Like copy(), but the serialized bytes are parsed against other metadata, so sort orders and
	 * definitions come from m.
	 */
	public TransactionParser copyUsingMeta(TransactionMetadata m) throws OseCodedException {
		byte[] serialized = serialize();
		TransactionParser copy = new TransactionParser(this.getErrorContext(), m, serialized, encoding.get());
		copyFieldsTo(copy);
		copy.parseSegments();
		return copy;
	}

	// Copy holding only the segments of the destination role
	public TransactionParser copy(TransactionConstants.ROLE dest) throws OseCodedException {
		byte[] serialized = serializeSubset(dest);
		TransactionParser copy = new TransactionParser(this.getErrorContext(), meta, serialized, encoding.get());
		copyFieldsTo(copy);
		copy.parseSegments();
		SMHParser smh = copy._smhp.get(); // set the SMH's destination
		smh.setSmhDest(dest.getsmhdestname());
		return copy;
	}

	// Add segment to transaction tree, replacing an old segment with identical sort order
	public synchronized void addSegment(SegmentParser seg) {
		// Runs before the map update so the per-kind reference points to the new parser even when
		// it replaces one with the same sort order.
		cacheSegParser(seg);
		SegmentParser prevmap = segs.put(seg.getSortOrder(), seg);
		if (prevmap == null) {
			VariableSegmentParser vsp = seg.getVariableSegmentParser();
			if (vsp != null) {
				// V00 and Z00 segments get multi-segment access only when the matching flag copied
				// from SystemContext is on.
				if (vsp.isV00Segment() && this.UseMultiRecordSelectV.get()) {
					vsp.setMultiSegmentAccess();
				} else if (vsp.isZ00Segment() && this.UseMultiRecordSelectZ.get()) {
					vsp.setMultiSegmentAccess();
				}
				vsplist.add(vsp.getStats());
			}
		}
	}

	/**
	 * Returns the cached parser for the definition's kind, testing the flags in a fixed order
	 * where the first true flag wins; kinds without a reference, SMH among them, give null.
	 */
	private SegmentParser getCachedParser(SegmentDefinition d) {
		if (d.isaqo.get()) {
			return _aqo.get();
		} else if (d.ishqo.get()) {
			return _hqo.get();
		} else if (d.isxqo.get()) {
			return _xqo.get();
		} else if (d.isdee.get()) {
			return _dee.get();
		} else if (d.isdnx.get()) {
			return _dnx.get();
		} else if (d.iscqv.get()) {
			return _cqv.get();
		} else if (d.iscmx.get()) {
			return _cmx.get();
		} else if (d.isrrf.get()) {
			return _rrf.get();
		} else if (d.isrrr.get()) {
			return _rrr.get();
		} else if (d.issmc.get()) {
			return _smc.get();
		} else if (d.issrp.get()) {
			return _srp.get();
		} else if (d.isscc.get()) {
			return _scc.get();
		} else if (d.istab.get()) {
			return _tab.get();
		} else if (d.istaq.get()) {
			return _taq.get();
		} else if (d.iszmd.get()) {
			return _zmd.get();
		} else {
			return null;
		}
	}

	/**
	 * Clears the sixteen per-kind references so a fresh parse cannot return parsers from an
	 * earlier pass; _smhp is not cleared here.
	 */
	private void uncacheSegParsers() {
		_aqo.getAndSet(null);
		_hqo.getAndSet(null);
		_xqo.getAndSet(null);
		_dee.getAndSet(null);
		_dnx.getAndSet(null);
		_cqv.getAndSet(null);
		_cmx.getAndSet(null);
		_rrf.getAndSet(null);
		_rrr.getAndSet(null);
		_smh.getAndSet(null);
		_smc.getAndSet(null);
		_scc.getAndSet(null);
		_srp.getAndSet(null);
		_tab.getAndSet(null);
		_taq.getAndSet(null);
		_zmd.getAndSet(null);
	}

	/**
	 * Stores the parser in the reference matching its definition's kind and returns the one it
	 * displaced, or null when the kind has no reference.
	 */
	private SegmentParser cacheSegParser(SegmentParser sp) {
		SegmentDefinition d = sp.getDef();
		if (d.isaqo.get()) {
			return _aqo.getAndSet(sp);
		} else if (d.ishqo.get()) {
			return _hqo.getAndSet(sp);
		} else if (d.isxqo.get()) {
			return _xqo.getAndSet(sp);
		} else if (d.isdee.get()) {
			return _dee.getAndSet(sp);
		} else if (d.isdnx.get()) {
			return _dnx.getAndSet(sp);
		} else if (d.iscqv.get()) {
			return _cqv.getAndSet(sp);
		} else if (d.iscmx.get()) {
			return _cmx.getAndSet(sp);
		} else if (d.isrrf.get()) {
			return _rrf.getAndSet(sp);
		} else if (d.isrrr.get()) {
			return _rrr.getAndSet(sp);
		} else if (d.issmh.get()) {
			// For an SMH definition the reference is set to null rather than to the parser; the
			// SMH is reached through _smhp.
			return _smh.getAndSet(null);
		} else if (d.issmc.get()) {
			return _smc.getAndSet(sp);
		} else if (d.issrp.get()) {
			return _srp.getAndSet(sp);
		} else if (d.isscc.get()) {
			return _scc.getAndSet(sp);
		} else if (d.istab.get()) {
			return _tab.getAndSet(sp);
		} else if (d.istaq.get()) {
			return _taq.getAndSet(sp);
		} else if (d.iszmd.get()) {
			return _zmd.getAndSet(sp);
		} else {
			return null;
		}
	}

	/**
	 * Clears the reference for the definition's kind and returns what it held;
	 * deleteSegmentbySortOrder uses it to keep the cache in step with the map.
	 */
	private SegmentParser uncacheSegParser(SegmentDefinition d) {
		if (d.isaqo.get()) {
			return _aqo.getAndSet(null);
		} else if (d.ishqo.get()) {
			return _hqo.getAndSet(null);
		} else if (d.isxqo.get()) {
			return _xqo.getAndSet(null);
		} else if (d.isdee.get()) {
			return _dee.getAndSet(null);
		} else if (d.isdnx.get()) {
			return _dnx.getAndSet(null);
		} else if (d.iscqv.get()) {
			return _cqv.getAndSet(null);
		} else if (d.iscmx.get()) {
			return _cmx.getAndSet(null);
		} else if (d.isrrf.get()) {
			return _rrf.getAndSet(null);
		} else if (d.isrrr.get()) {
			return _rrr.getAndSet(null);
		} else if (d.issmh.get()) {
			return _smh.getAndSet(null);
		} else if (d.issmc.get()) {
			return _smc.getAndSet(null);
		} else if (d.isscc.get()) {
			return _scc.getAndSet(null);
		} else if (d.issrp.get()) {
			return _srp.getAndSet(null);
		} else if (d.istab.get()) {
			return _tab.getAndSet(null);
		} else if (d.istaq.get()) {
			return _taq.getAndSet(null);
		} else if (d.iszmd.get()) {
			return _zmd.getAndSet(null);
		} else {
			return null;
		}
	}

	// Parse using the proper version segment definition resolved on key.
	public SegmentParser buildSegment(SegmentDefinition d, MultiOrgDefinition org) throws OseCodedException {

		SegmentParser sp = null;
		if (!d.isVersionedSegment()) {
			sp = SegmentParser.allocateSegment(this, d, org, getEncoding(), isTraceInstance());
			return sp;
		}
		if (isTraceInstance()) {
			traceAcronym("   build seg ", d.getAcronym(), d.toString());
		}

		// handle version specific segments based on requesting org/model
		SegmentDefinition vseg = null;
		// The organization root key, trimmed, selects the MO version; with no organization a
		// throttled 5378 error is logged and vseg stays null, leading to the stub path.
		if (d.isMoVersioned()) {
			if (org != null) {
				String vers = org.getRootKey();
				vers = vers.trim();
				vseg = d.getMoSegment(vers);
			} else {
				throttleError(log, "5378", " ");
			}
		} else if (d.isCoVersioned()) {
			ModelDefinition mod = getModel();
			if (mod != null) {
				vseg = d;
			}
		}

		// Define parser for model session with or without data payload as stub segments
		// may have key fields
		if (vseg == null) {
			if (isTraceInstance()) {
				traceAcronym("  has no def ", d.getAcronym(), " ");
			}
			if (SystemContext.EnableStubSegs.get()) {
				sp = SegmentParser.allocateSegment(this, d, org, getEncoding(), isTraceInstance());
				return sp;
			} else {
				return null;
			}
		}
		// A version with zero variable field length carries no data, so it is treated the same as
		// a missing version.
		if (vseg.getVariableFieldLength() == 0) {
			if (isTraceInstance()) {
				traceAcronym(" has no data ", d.getAcronym(), toString(vseg));
			}
			if (SystemContext.EnableStubSegs.get()) {
				sp = SegmentParser.allocateSegment(this, d, org, getEncoding(), isTraceInstance());
				return sp;
			} else {
				return null;
			}
		}

		// complex keys
		if (vseg.hasComplexKey()) {
			if (isTraceInstance()) {
				traceAcronym("has comp key ", d.getAcronym(), toString(vseg));
			}
			sp = SegmentParser.allocateSegment(this, vseg, org, getEncoding(), isTraceInstance());
			return sp;
		}

		// simple keys
		String keyval = getMehKeyValue(vseg);
		if (keyval == null) {
			if (isTraceInstance()) {
				traceAcronym("  has no key ", d.getAcronym(), toString(vseg));
			}
			sp = SegmentParser.allocateSegment(this, d, org, getEncoding(), isTraceInstance());
			return sp;
		}

		if (isTraceInstance()) {
			traceAcronym("has simp key ", d.getAcronym(), toString(vseg));
		}
		sp = SegmentParser.allocateSegment(this, vseg, org, getEncoding(), isTraceInstance());
		sp.setMehKeyValue(keyval);
		return sp;
	}

	/**
	 * Allocates a stub by acronym for the root organization's id; the organization must already be
	 * resolved, because getOrg() is dereferenced directly.
	 */
	public SegmentParser buildVersionedSegmentStub(String acronym) throws OseCodedException {
		SegmentParser sp = SegmentParser.allocateSegmentStub(this, meta, getOrg().getId(), acronym, getEncoding(), isTraceInstance());
		return sp;
	}

	// Remove a segment from transaction tree
	public void deleteSegmentbySortOrder(int sortOrder) {
		// Boxes the int and delegates, so both overloads behave the same.
		deleteSegmentbySortOrder(new Integer(sortOrder));
	}

	// Remove a segment from transaction tree
	public void deleteSegmentbySortOrder(Integer sortOrder) {
		if (isTraceInstance()) {
			trace(log, "del seg sord " + sortOrder, "");
		}
		SegmentParser sp = this.segs.remove(sortOrder);
		if (sp != null) {
			uncacheSegParser(sp.getDef());
			bytesDeleted.addAndGet(sp.getLength());
		}
	}

	// check transaction tree for any segments present
	public boolean foundSegments() {
		// False before parseSegments has added anything and after a parse that matched no segment.
		return (segs != null && segs.size() > 0);
	}

	// return org specific key
	public String getOseKey() throws OseCodedException {
		// Uses the root organization from getOrg, not the organization named in the SMH; null when
		// no organization has been resolved.
		MultiOrgDefinition myOrg = getOrg();
		if (myOrg != null) {
			return myOrg.getOseKey();
		}
		return null;
	}

	// check HQO for card number
	public String getCardNum() {
		// Null when the HQO segment is absent or has no such field; any other coded error is
		// logged through throttleError and also gives null.
		SegmentParser sp = this._hqo.get();
		try {
			if (sp == null) {
				return null;
			}
			return (String) sp.getFieldValue("hqo_card_num");
		} catch (FieldNotFoundException e) {
			return null; // not available
		} catch (OseCodedException e) {
			throttleError(log, e, "hqo_card_num");
		}
		return null;
	}

	// check AQO for account number
	public String getAcctNum() {
		// Same handling as getCardNum, for the account number in AQO.
		SegmentParser sp = this._aqo.get();
		try {
			if (sp == null) {
				return null;
			}
			return (String) sp.getFieldValue("aqo_acct_num");
		} catch (FieldNotFoundException e) {
			return null; // not available
		} catch (OseCodedException e) {
			throttleError(log, e, "aqo_acct_num");
		}
		return null;
	}

	// check TAQ for batch id
	public String getAchBatchId() throws FieldNotFoundException, OseCodedException {
		// Unlike getCardNum, field errors propagate to the caller; only a missing TAQ segment
		// gives null.
		SegmentParser taq = this._taq.get();
		if (taq != null)
			return (String) taq.getFieldValue("taq_batch_id");
		else
			return null;
	}

	public Charset getEncoding() {
		return encoding.get();
	}

	// find the segment parser holding the named field
	public SegmentParser getSegmentByFieldName(String fldName) throws OseCodedException {
		SegmentDefinition seg = meta.findSegByFieldName(fldName);
		if (seg == null) {
			throw new FieldNotFoundException("5357", fldName);
		}
		Integer sortOrder = seg.getSortOrder();
		SegmentParser pars = this.segs.get(sortOrder);
		if (pars == null) {
			throw new FieldNotFoundException("5358", fldName);
		}
		return pars;
	}

	// find field by name in segments then return field value
	public Object getFieldValue(String fldName) throws OseCodedException {
		SegmentParser pars = getSegmentByFieldName(fldName);
		if (pars == null) {
			throw new FieldNotFoundException("5358", fldName);
		}
		// The segment parser resolves the name within its own definition.
		Object key = pars.getFieldValue(fldName);
		return key;
	}

	// find field by name in segments then return field value as a string
	public String getFieldValueAsString(String fldName) throws OseCodedException {
		// A value of any type other than String, or a missing value, gives null instead of a cast
		// error.
		Object val = getFieldValue(fldName);
		if (val != null && String.class.isInstance(val)) {
			return (String) val;
		}
		return null;
	}

	// find field by definition in segments then return field value
	public Object getFieldValue(FieldDefinition flddef) throws OseCodedException {
		if (flddef == null)
			return null;

		SegmentParser pars = getSegmentByAcronym(flddef.getSegAcronym());
		Object value = null;
		if (pars != null)
			value = pars.getFieldValue(flddef);
		return value;
	}

	// find field by definition in segments then return field value as a string
	public String getFieldValueAsString(FieldDefinition flddef) throws OseCodedException {
		Object val = getFieldValue(flddef);
		if (val != null && String.class.isInstance(val)) {
			return (String) val;
		}
		return null;
	}

	// find field by name in segments then set field value
	public void setFieldValue(String fldName, Object value) throws OseCodedException {
		// Writes through the segment's parser; callers that need the change in the message bytes
		// must serialize afterwards.
		SegmentParser pars = getSegmentByFieldName(fldName);
		if (pars == null) {
			throw new FieldNotFoundException("5358", fldName);
		}
		pars.setFieldValue(fldName, value);
	}

	int getHashBucketCount() {
		return 1000;
	}

	// parse composite key from other transaction fields
	public String getMehKeyValue(SegmentDefinition d) {
		if (isTraceInstance())
			traceAcronym("get tran key ", d.getAcronym(), toString(d));
		String keyname = d.getTransactionLookUpFieldName();
		String keyval = null;
		FieldDefinition[] keypartdefs = d.getTransactionLookupFieldDefs();
		if (keypartdefs != null) {
			for (int i = 0; i < keypartdefs.length; i++) {
				String keypart = null;
				FieldDefinition flddef = keypartdefs[i];
				// A null entry in the lookup definitions is logged and skipped, and the key is
				// built from the remaining parts.
				if (flddef == null) {
					log.error("meta is wrong");
				} else {
					try {
						if (flddef != null) {
							keypart = (String) getFieldValue(flddef);
						}
					} catch (FieldNotFoundException e) {
						// if any part of the composite key is not present
						// we don't assign a key
						keyval = null;
						break;
					} catch (OseCodedException e) {
						throttleError(log, e, keyname);
					}
					if (isTraceInstance()) {
						traceAcronym("bld comp key ", d.getAcronym(), getMehKeyValueMessage(i, d, flddef, keypart, keyval).toString());
					}
					// With blank key fields disabled, a single blank part voids the whole key, so
					// no partial key can match another record.
					if (StringUtil.isEmpty(keypart) && !SystemContext.getEnableBlankKeyFields()) {
						keyval = null;
						break;
					}
					if (keyval == null) {
						keyval = keypart;
					} else {
						keyval = keyval + keypart;
					}
				}
			}
		}
		if (StringUtil.isEmpty(keyval)) {
			keyval = null;
		}
		if (isTraceInstance()) {
			traceAcronym("get tran key ", d.getAcronym(), toStringNameVal("mehkey", d.getMehKeyFieldDef(), keyval));
		}
		return keyval;
	}

	/**
	 * Builds one trace line per key part: found/not-found label, part index, part value, key field
	 * name and the key accumulated so far.
	 */
	private StringBuilder getMehKeyValueMessage(int i, SegmentDefinition def, FieldDefinition keypartdef, String keypartval, String accumkey) {
		StringBuilder sb = new StringBuilder();
		if (StringUtil.isEmpty(keypartval)) {
			sb.append(CCATKEYNOTFOUND);
		} else {
			sb.append(CCATKEYFOUND);
		}
		sb.append(i);
		sb.append(" ");
		sb.append(toStringNameVal(keypartdef, keypartval));
		sb.append(toStringNameVal("for key", def.getTransactionLookUpFieldName()));
		sb.append(toStringNameVal("accum key", def.getMehKeyFieldDef(), accumkey));
		return sb;
	}

	public ModelDefinition getModel() {
		return model.get();
	}

	public void setModel(ModelDefinition m) {
		model.set(m);
	}

	public TransactionMetadata getMetadata() {
		return meta;
	}

	/**
	 * Maps the SMH organization to its root organization through the metadata by root id; MO
	 * versioning, the OSE key and buildVersionedSegmentStub use this root.
	 */
	public MultiOrgDefinition getOrg() {
		MultiOrgDefinition org = this._myOrg.get();
		if (org == null) {
			return null;
		} else {
			return meta.getOrgById(org.getRootId());
		}
	}

	/**
	 * Returns the organization named in the SMH as stored; getOrg maps it to its root.
	 */
	public MultiOrgDefinition getOrgForTransaction() {
		return _myOrg.get();
	}

	/**
	 * Called by parseSegments while reading the SMH; traces both the transaction and root
	 * organizations when tracing.
	 */
	public void setOrgForTransaction(MultiOrgDefinition o) {
		this._myOrg.set(o);
		if (isTraceInstance()) {
			traceOrg();
		}
	}

	/**
	 * Gives 0 when no organization has been resolved.
	 */
	public int getOrgIdForTransaction() {
		MultiOrgDefinition myOrg = getOrgForTransaction();
		if (myOrg == null) {
			return 0;
		} else {
			return myOrg.getId();
		}
	}

	/**
	 * Gives "NONE" when no organization has been resolved.
	 */
	public String getOrgKeyForTransaction() {
		MultiOrgDefinition myOrg = getOrgForTransaction();
		if (myOrg == null) {
			return "NONE";
		} else {
			return myOrg.getKey();
		}
	}

	/**
	 * Root-organization counterpart of getOrgIdForTransaction, also 0 when unresolved.
	 */
	public int getOrgId() {
		MultiOrgDefinition myOrg = getOrg();
		if (myOrg == null) {
			return 0;
		} else {
			return myOrg.getId();
		}
	}

	/**
	 * Root-organization counterpart of getOrgKeyForTransaction, also "NONE" when unresolved.
	 */
	public String getOrgKey() {
		MultiOrgDefinition myOrg = getOrg();
		if (myOrg == null) {
			return "NONE";
		} else {
			return myOrg.getKey();
		}
	}

	/**
	 * Looks up an organization by name in the metadata; parseSegments uses it with the SMH
	 * organization name.
	 */
	public MultiOrgDefinition getOrg(String name) {
		return meta.getOrg(name);
	}

	// find segment parser by segment acronym
	public SegmentParser getSegmentByAcronym(String acro) {
		SegmentDefinition seg = meta.getSegment(acro);
		if (seg == null) {
			return null;
		}
		return getSegmentBySortOrder(seg.getSortOrder());
	}

	// return a transaction segment for work
	public SegmentParser getSegmentBySortOrder(int order) {
		return this.segs.get(new Integer(order));
	}

	// return a Transaction Segment iterator
	public Iterator<SegmentParser> getSegmentIterator() {
		// Iterates the live map in ascending sort order; adding or deleting segments while
		// iterating is unsafe.
		return this.segs.values().iterator();
	}

	// return the Transaction Segments
	public Map<Integer, SegmentParser> getSegmentMap() {
		// Returns the map itself, not a copy, so changes through it bypass the per-kind cache and
		// the statistics.
		return this.segs;
	}

	// return a Copy Of the Transaction Segment Keys
	public Set<Integer> getSegmentSortIds() {
		// Copied into a HashSet, so callers may change the result freely, but it loses the
		// ascending order of the map.
		Set<Integer> key = this.segs.keySet();
		Set<Integer> keyCopy = new HashSet<>();

		for (Integer i : key) {
			keyCopy.add(new Integer(i.intValue()));
		}

		return keyCopy;
	}

	// retrieve the unique Transaction Id from the parsed Transaction
	public long getCMXTranId() throws FieldNotFoundException, OseCodedException {
		SegmentParser smc = this._cmx.get();

		if (smc == null)
			return 0L;

		String val = (String) smc.getFieldValue("cmx_tran_id");

		if (val != null) {
			val = val.trim();
		}

		if (StringUtil.isDigit(val)) {
			return Long.parseLong(val);
		} else {
			return 0;
		}
	}

	// return the SMH data from the parsed Transaction
	public SMHParser getSMH() {
		return _smhp.get();
	}

	// get a list of the transaction variable segments measurements
	public synchronized List<VariableSegmentParserMeas> getMeas() {
		return vsplist;
	}

	// does this transaction contain ACH Control Information
	// true if TAB segment and contains ACH control information
	public boolean isAchControl() throws FieldNotFoundException, OseCodedException {
		SegmentParser tab = this._tab.get();
		if (tab == null)
			return false;

		String typ = (String) tab.getFieldValue("tab_rec_type");

		if (StringUtil.isEmpty(typ)) {
			return false;
		} else {
			return typ.equals("C");
		}
	}

	// does this transaction contain ACH Header Information
	// true if TAB segment and contains ACH header information
	public boolean isAchHeader() throws FieldNotFoundException, OseCodedException {
		SegmentParser tab = this._tab.get();
		if (tab == null)
			return false;

		String typ = (String) tab.getFieldValue("tab_rec_type");

		if (StringUtil.isEmpty(typ)) {
			return false;
		} else {
			return typ.equals("H");
		}
	}

	// is this a command message
	public boolean isCommand() {
		// affirmative if a commmand code was parsed in transaction
		return commandCode.get() != null;
	}

	// is this a maintenance message
	public boolean isMaint() {
		// Presence of a DNX segment alone marks a maintenance message; its field values are not
		// checked.
		return this._dnx.get() != null;
	}

	// is this a shutdown command message
	public boolean isShutdown() {
		return isCommand() && commandCode.get().equals("0004");
	}

	// is this a ping command message
	public boolean isPing() {
		return isCommand() && commandCode.get().equals("0000");
	}

	// is this a Send Metadata command message
	public boolean isSendMetadata() {
		return isCommand() && commandCode.get().equals("0008");
	}

	// match segment field value to character parameter using optional rules of starts with and/or contains
	// is empty test unfortunately resolves true for even not found values
	public boolean isFieldMatch(String fieldName, String fieldValue, boolean checkStartsWith, boolean checkContains) {
		String value = fieldValue;
		if (StringUtil.isEmpty(value) || StringUtil.isEmpty(fieldName)) {
			return true;
		}
		try {
			String actual = (String) getFieldValue(fieldName);
			if (StringUtil.isEmpty(actual)) {
				return false;
			}
			if (actual.equals(value)) {
				return true;
			}
			if (checkStartsWith && actual.startsWith(value)) {
				return true;
			}
			if (checkContains) {
				int idx = actual.indexOf(value);
				if (idx >= 0) {
					return true;
				}
			}
			return false;
		} catch (OseCodedException e) {
			throttleError(log, e, fieldName);
		}
		return false;
	}

	// is transaction tree contiguous
	public boolean isContiguous() {
		for (int i = 2; i <= meta.getMaxSegSortOrder(); i++) {
			SegmentParser s = getSegmentBySortOrder(i);
			if (s != null) {
				if (s.getOffset() == 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Logs field values in sort order; with versionedOnly, non-versioned segments and stubs are
	 * skipped.
	 */
	public void logFieldValues(boolean versionedOnly) {
		SegmentParser p = null;
		Iterator<SegmentParser> iter = getSegmentIterator();
		while (iter.hasNext()) {
			p = iter.next();
			if (versionedOnly) {
				if (!p.isVersionedSegment() || p.isStub()) {
					continue;
				}
			}
			p.logFieldValues();
		}
	}

	/**
	 * Same filter as logFieldValues, dumping raw segment bytes in chunks up to max bytes each.
	 */
	public void logSegmentBytes(boolean versionedOnly, int chunk, int max, String note) {
		SegmentParser p = null;
		Iterator<SegmentParser> iter = getSegmentIterator();
		while (iter.hasNext()) {
			p = iter.next();
			if (versionedOnly) {
				if (!p.isVersionedSegment() || p.isStub()) {
					continue;
				}
			}
			p.logSegmentBytes(chunk, max, note);
		}
	}

	/**
	 * Dumps only versioned non-stub segments, using the instance's trace limits (16-byte chunks,
	 * 160 bytes by default).
	 */
	public void logVersionedSegmentBytes(String info) {
		logSegmentBytes(true, TraceVSegChunkSize.get(), TraceVSegMaxBytes.get(), info);
	}

	public synchronized int parseSegments() throws OseCodedException {
		return parseSegments(false);
	}

	// parse multirecord or key-resolved versioned segments,
	// determine organization
	public synchronized int parseSegments(boolean forceOrgResolution) throws OseCodedException {
		// return parsed size
		if (isTraceInstance()) {
			TraceHelper.traceHeading(log, "Parsing transaction -----------------");
		}

		// Clearing the cache and map first lets a repeated call rebuild from the current bytes
		// without stale parsers.
		_smh.set(null);
		uncacheSegParsers();
		segs.clear();

		int byteCount = 0;
		for (int i = 1; i <= meta.getMaxSegSortOrder(); i++) {

			int remaining = bytes.length - byteCount;
			// Every segment begins with an 8-byte identifier and version, so fewer than 8
			// remaining bytes ends the walk.
			if (remaining < 8) {
				break;
			}
			SegmentDefinition sm = meta.getSegment(i);
			if (sm != null) {
				byte[] bValue = new byte[8];
				System.arraycopy(bytes, byteCount, bValue, 0, 8);
				// Decoded with the transaction encoding so it compares with the definition's
				// identifier string.
				String segid = new String(bValue, getEncoding());
				// The first sort order must be the SMH with the exact identifier and version from
				// the metadata; any other start is rejected with 5350/0002.
				if (i == 1) {
					String sss = meta._smh.get().getSegIdVersion();
					if (!segid.equals(sss)) {
						throw new OseCodedException("5350", "0002", sm.toString());
					}
				}

				// Too few bytes left for this definition's stub ends the walk; the mismatch check
				// after the loop reports the leftover bytes.
				if (remaining < sm.getStubLength()) {
					break;
				}

				if (segid.equalsIgnoreCase(sm.getSegIdVersion())) {
					if (isTraceInstance()) {
						traceAcronym("   found seg ", sm.getAcronym(), i + " so=" + sm.getSortOrder() + " found " + sm.toString());
					}

					// A parser for this kind already cached in this pass is reused; otherwise one
					// is built over the shared buffer at the current offset with the definition's
					// fixed length.
					SegmentParser p = getCachedParser(sm);
					if (p == null) {
						p = new SegmentParser(this, sm, bytes, byteCount, sm.getLength(), getEncoding());
					}
					if (isTraceInstance()) {
						p.continueTracingInstance();
					}
					// get the smh contents, set up the Multiorg for this transaction
					if (sm.isSMH()) {
						SMHParser smh = null;
						smh = this._smhp.get();
						if (smh == null) {
							smh = new SMHParser(p);
							this._smhp.set(smh);
						}
						String org = smh.getSmhMultiOrgName();
						org = org.trim();
						if (!StringUtil.isEmpty(org)) {
							this.setOrgForTransaction(this.getOrg(org));
						}
						MultiOrgDefinition myOrg = getOrg();
						if (myOrg == null) {
							String tranType = smh.getSmhTranType();
							// A missing organization is fatal only when resolution is forced and
							// the SMH transaction type is not CMD; otherwise the parse continues
							// without an organization.
							if (tranType == null || !tranType.trim().equalsIgnoreCase("CMD")) {
								if (forceOrgResolution) {
									throw new OseCodedException("5377", "0004", ":" + org + ": " + sm.toString());
								}
							}

						} else {

							String bldnum = myOrg.getBuildNum();
							String mokey = myOrg.getKey();
							String mover = myOrg.getOrgVersion();

							// Missing build number, key or version on the organization is logged
							// with its own code and does not stop the parse.
							if (bldnum == null) {
								throttleError(log, new OseCodedException("5372"), myOrg.toString());
							}
							if (mokey == null) {
								throttleError(log, new OseCodedException("5373"), myOrg.toString());
							}
							if (mover == null) {
								throttleError(log, new OseCodedException("5374"), myOrg.toString());
							}

						}

					}
					else if (sm.isSCC()) {
						// set the command code and the command information for this message
						this.commandCode.set((String) p.getFieldValue("scc_cmd_code"));
						this.commandInfo.set((String) p.getFieldValue("scc_cmd_info"));
					} else if (sm.isCQV()) {
						// Two-step sizing: a stub-length parser reads the variable data length,
						// then the real parser covers stub plus data. A 40-byte stub with 120 data
						// bytes gives a 160-byte segment.
						p = new SegmentParser(this, sm, bytes, byteCount, (int) sm.getStubLength(), getEncoding());
						if (isTraceInstance()) {
							p.continueTracingInstance();
						}
						int vdlen = p.getVariableSegmentParser().getVariableDataLength();
						int seglen = vdlen + (int) sm.getStubLength();
						p = new SegmentParser(this, sm, bytes, byteCount, seglen, getEncoding());
						if (isTraceInstance()) {
							p.continueTracingInstance();
						}

					}
					// multirecord segment or key-resolved, Version Tracked Messages Segment
					else if ( sm.isVersionedSegment() ) {
						MultiOrgDefinition myOrg = getOrg();
						if (myOrg == null) {
							// should never happen for a versioned segment
							SMHParser smh = this.getSMH();
							String org = smh.getSmhMultiOrgName();
							throw new OseCodedException("5375", "0004", ":" + org + ": " + sm.toString());
						}

						// get stub parser for data length and signature version info
						p = new SegmentParser(this, sm, bytes, byteCount, (int) sm.getStubLength(), getEncoding());
						if (isTraceInstance()) {
							p.continueTracingInstance();
						}
						if (myOrg != null) {
							p.setOrgId(myOrg.getId());
						}
						int vdlen = p.getVariableSegmentParser().getVariableDataLength();
						int seglen = vdlen + (int) sm.getStubLength();

						SegmentDefinition vseg = null;
						if (myOrg != null) {
							// MO versions are chosen by the root key of the root organization; CO
							// versions by the signature version carried in the segment, trimmed,
							// with a blank version leaving vseg null.
							if (sm.isMoVersioned()) {
								vseg = sm.getMoSegment(myOrg.getRootKey());
							} else if (sm.isCoVersioned()) {
								String cver = p.getVariableSegmentParser().getMehSignatureVersion();
								if (cver != null) {
									cver = cver.trim();
								}
								if (!StringUtil.isEmpty(cver)) {
									vseg = sm.getCoSegment(cver);
								}
							}
						}

						// parse segment using this model's version
						// uses org id directly so no need to lookup at field level
						String keyval = null;
						// Falls back to the base definition when no version matched, when a simple
						// key resolves to blank, or when the version defines no variable fields; a
						// complex key keeps the version with no key set.
						if (vseg == null) {
							vseg = sm;
						} else if (!vseg.hasComplexKey()) {
							keyval = getMehKeyValue(vseg);
							if (StringUtil.isEmpty(keyval)) {
								vseg = sm;
							} else if (vseg.getVariableFieldLength() <= 0) {
								// no variable fields defined
								vseg = sm;
							}
						}

						// Built with the measured seglen rather than the definition's length, so
						// variable data of any size is covered.
						p = new SegmentParser(this, vseg, bytes, byteCount, seglen, getEncoding());
						if (isTraceInstance()) {
							p.continueTracingInstance();
						}
						if (myOrg != null) {
							p.setOrgId(myOrg.getId());
						}
						// Stubs never carry a key value, and a blank key is not recorded.
						if (!vseg.isStub() && !StringUtil.isEmpty(keyval)) {
							p.setMehKeyValue(keyval);
						}

					}
					// The offset advances by the parser's own length, so the next identifier is
					// read right after this segment.
					addSegment(p);
					byteCount += p.getLength();
					this.bytesSuccessfullyParsed.set(byteCount);
				}
			}
		}
		// parse fail?
		if (byteCount != bytes.length) {
			StringBuilder sb = new StringBuilder();
			sb.append("recv=");
			sb.append(bytes.length);
			sb.append(" parsed=");
			sb.append(byteCount);
			sb.append(" ");
			sb.append(this.toString());
			throttleError(log, "5339", sb.toString());
		}
		return byteCount;
	}

	/**
	 * Prepares the transaction with the segments the metadata requires for the AGE destination
	 * role.
	 */
	public int prepareAGEMessage() throws OseCodedException {
		return prepareMessage(TransactionConstants.ROLE.R_DEST_AGE); // required segments for AGE
	}

	/**
	 * Walks sort orders: sets the SMH destination and organization fields, optionally stamps the
	 * RQO processing time, and makes sure every managed segment the role requires is present,
	 * building missing ones. Returns the summed length of required managed segments plus
	 * non-managed segments present; a present managed segment the role does not require stays in
	 * the map but is not counted.
	 */
	public synchronized int prepareMessage(TransactionConstants.ROLE r) throws OseCodedException {

		if (isTraceInstance()) {
			trace(log, "  start prep ", r.toString());
			traceSegments();
		}

		// return parsed size
		int byteCount = 0;

		for (int i = 1; i <= meta.getMaxSegSortOrder(); i++) {

			// find segment def create seg parser, add to map
			SegmentDefinition d = meta.getSegment(i);
			if (d != null) {
				SegmentParser p = getSegmentBySortOrder(i);
				if (p != null) {
					if (d.isSMH()) {
						// A new wrapper over the existing SMH parser, so these setters write into
						// that segment; _smhp is left as it is.
						SMHParser smh = new SMHParser(p);
						smh.setSmhDest(r.getsmhdestname());

						MultiOrgDefinition myOrg = this.getOrgForTransaction();
						// The SMH is rewritten from the transaction organization, so preparation
						// fails with 5371/0005 when the parse resolved none.
						if (myOrg == null) {
							// smh org is wrong, transaction has undefined org
							throw new OseCodedException("5371", "0005", smh.getSmhMultiOrgName());
						}
						smh.setSmhBuildNum(myOrg.getBuildNum());
						// The organization id is written as a decimal string, for example 42
						// becomes "42".
						smh.setSmhMultiOrgId(new Integer(myOrg.getId()).toString());
						smh.setSmhMultiOrgNodeKey(myOrg.getKey());
						smh.setSmhMultiOrgVersion(myOrg.getOrgVersion());
					} else if (d.isrqo.get() && SystemContext.SetRqoTranTime.get()) {
						p.setFieldValue("rqo_proc_utc_datetime", new Date());
					}
				}
				if (d.isManagedSegment()) {

					if (meta.isRequired(r, d)) {
						if (p != null) {
							byteCount += p.getLength();
						} else {
							// when preparing for a model, build segments based on model signature version
							ModelDefinition mod = this.model.get();
							if (mod != null) {
								SegmentDefinition msegdef = mod.getSegDef(d.getAcronym());
								if (msegdef != null) {
									d = msegdef; // use definition with matching signature version
								}
							}
							// buildSegment may return null (no version and stub segments
							// disabled); the segment is then left out and adds nothing to the
							// count.
							p = buildSegment(d, getOrg());
							if (p != null) {
								int len = p.getLength();
								bytesSuccessfullyPrepared.addAndGet(len);
								// Only a Z00 segment longer than its stub counts as a model
								// segment, and that is what lets prepareOSEMessage fill the ZMD
								// package fields.
								if (d.isZ00Segment() && len > d.getStubLength()) {
									builtModelSegs.set(true);
								}
								addSegment(p);
								byteCount += len;
							}
						}
					}
				} else {
					if (p != null) {
						byteCount += p.getLength();
					}
				}
			}
		}

		if (isTraceInstance()) {
			trace(log, " finish prep ", r.toString());
			traceSegments();
		}
		return byteCount;
	}

	// prepare transaction for model scoring
	public int prepareOSEMessage() throws OseCodedException {

		if (isTraceInstance()) {
			traceOrg();
			TraceHelper.traceHeading(log, "Preparing transaction for score -----");
		}

		if (!this.isRandomDigitsSet.get()) {
			this.setRandomDigits();
		}

		// champion/challenger traffic splitting
		MultiOrgDefinition org = getOrgForTransaction();
		// A model already set, for example by copyFieldsTo, skips the champion/challenger choice.
		if (org != null && getModel() == null) {

			ModelDefinition champ = null;
			ModelDefinition chall = null;
			String champname = org.getChampion();
			if (StringUtil.isEmpty(champname)) {
				if (isTraceInstance()) {
					trace(" no champion ", " ");
				}
			} else {
				champ = meta.getModel(champname);
				if (champ != null && isTraceInstance()) {
					trace(" found champ ", champ.name);
					champ.log(log, false);
				}
				String challname = org.getChallenger();
				if (!StringUtil.isEmpty(challname)) {
					chall = meta.getModel(challname);
					if (chall != null && isTraceInstance()) {
						trace(" found chall ", chall.name);
						chall.log(log);
					}
				} else {
					if (isTraceInstance()) {
						trace(" no challeng ", " ");
					}
				}
			}

			// Without a challenger the champion is used when it exists; with neither, the model
			// stays null.
			if (chall == null) {
				if (champ != null) {
					setUseModelChampion(champ);
				} // not a candidate for ab testing
			} else {
				// With a challenger but no split field configured, the error is logged and the
				// challenger is chosen.
				if (!org.hasSplitField()) {
					throttleError(log, "5380", org.toString());
					if (isTraceInstance()) {
						trace(" no splitfld ", " ");
					}
					setUseModelChallenger(chall);
				} else {
					FieldDefinition splitflddef = org.getSplitFieldDef();
					if (isTraceInstance()) {
						trace("    splitfld ", toStringNameVal("splitfld", splitflddef.getName()));
					}

					int i_rand = -1;
					String s_rand = null;
					try {
						s_rand = getFieldValueAsString(splitflddef);
					} catch (OseCodedException e) {
						if (isTraceInstance()) {
							trace("             ", toString());
						}
					}
					if (isTraceInstance()) {
						trace("     fld val ", toStringNameVal(splitflddef, s_rand));
					}
					// A split value that is blank or not an integer leaves i_rand at -1, which
					// routes the transaction to the challenger.
					if (!StringUtil.isEmpty(s_rand)) {
						s_rand = s_rand.trim();
						try {
							i_rand = Integer.parseInt(s_rand);
						} catch (NumberFormatException e) {
							throttleWarn(log, "5381", toStringNameVal(splitflddef, s_rand));
						}
					}
					if (isTraceInstance()) {
						trace("     fld val ", toStringNameVal("rand", i_rand));
					}

					if (i_rand < 0) {
						setUseModelChallenger(chall);
					} else if (i_rand / 10 < org.getChallengePct()) {
						setUseModelChallenger(chall);
					} else {
						setUseModelChampion(champ);
					}
				}
			}
		}
		if (isTraceInstance()) {
			ModelDefinition mod = this.getModel();
			if (mod == null) {
				trace("    no model ", " ");
			}
		}

		// Runs after the model choice so that buildSegment uses the chosen model's segment
		// definitions.
		int numbytes = prepareMessage(TransactionConstants.ROLE.R_DEST_OSE);

		// update ZMD segment for prepared model
		ModelDefinition mod = getModel();
		if (mod != null) {

			String pkg = mod.getName();

			if (StringUtil.isEmpty(pkg)) {
				throttleError(log, "5382", mod.toString());
			} else {

				// ZMD fields are written only when prepareMessage built a Z00 segment with data; a
				// missing ZMD segment is logged with 5384.
				if (builtModelSegs.get()) {
					if (_zmd.get() == null) {
						throttleError(log, "5384", mod.toString());
					} else {

						if (isTraceInstance()) {
							traceAcronym("set modelpkg ", "ZMD", toStringNameVal("zmd_selected_pckg_1", pkg));
						}
						_zmd.get().setFieldValue("zmd_selected_pckg_1", pkg);

						if (org.hasSplitField()) {
							_zmd.get().setFieldValue("zmd_sector01", org.getSplitField());
						}
					}
				}
			}
		}
		isPreparedForModel.set(true);

		// Without an RRF segment the byte count is returned at once.
		SegmentParser rrf = this._rrf.get();
		if (rrf == null)
			return numbytes;

		// Each RRF field is zeroed in its own try, so one failing field does not stop the rest.
		try {
			rrf.setFieldValue("rrf_build_num", "0");
		} catch (OseCodedException e) {
			throttleError(log, e, "");
		}
		try {
			rrf.setFieldValue("rrf_rule_id", "0");
		} catch (OseCodedException e) {
			throttleError(log, e, "");
		}
		try {
			rrf.setFieldValue("rrf_rule_version", "0");
		} catch (OseCodedException e) {
			throttleError(log, e, "");
		}
		try {
			rrf.setFieldValue("rrf_exit_rules_slot_id", "0");
		} catch (OseCodedException e) {
			throttleError(log, e, "");
		}
		try {
			rrf.setFieldValue("rrf_exit_queue_rules_slot_id", "0");
		} catch (OseCodedException e) {
			throttleError(log, e, "");
		}

		return numbytes;
	}

	/**
	 * Serializes only the sort orders the metadata lists for the role, in the ascending order of
	 * that TreeSet.
	 */
	public byte[] serializeSubset(TransactionConstants.ROLE r) throws OseCodedException {
		TreeSet<Integer> segs = meta.getSegSortOrderList(r);
		byte[] bufff = serializeSubset(segs);
		return bufff;
	}

	// return byte[] of the transaction segments in the given sort order set
	private byte[] serializeSubset(Set<Integer> segs) throws OseCodedException {

		if (isTraceInstance()) {
			TraceHelper.traceHeading(log, "Serializing transaction -------------" + segs.toString());
		}

		// create byte array to store serialized data temporarily
		int total = 0;
		int count = totalSegSize(segs);
		byte[] newmsg = new byte[count];
		ByteBuffer bb = ByteBuffer.wrap(newmsg);
		Iterator<Integer> iter = segs.iterator();
		while (iter.hasNext()) {
			Integer i = iter.next();
			SegmentParser s = getSegmentBySortOrder(i);
			if (s == null) {
				continue;
			}
			if (isTraceInstance()) {
				traceAcronym(log, " serializing ", s.getAcronym(), s.toString());
			}
			int writelen = s.getLength();
			// Copies writelen bytes from the segment's source buffer at its offset to the next
			// free position in the new array.
			bb.put(s.getScope(), s.getOffset(), writelen);
			total += s.getLength();
		}

		if (isTraceInstance()) {
			trace(log, "  serialized ", total + ", expected " + count);
		}

		return newmsg;
	}

	public byte[] serialize() {
		return serialize(false);
	}

	// return byte[] of all transaction segments, optionally rebasing the segment parsers on it
	public byte[] serialize(boolean inplace) {

		if (isTraceInstance()) {
			TraceHelper.traceHeading(log, "Serializing transaction -------------");
		}

		// create byte array to store serialized data temporarily
		int total = 0;
		int count = totalSegSize();
		byte[] newmsg = new byte[count];

		ByteBuffer bb = ByteBuffer.wrap(newmsg);

		for (int i = 1; i <= meta.getMaxSegSortOrder(); i++) {
			SegmentParser s = getSegmentBySortOrder(i);
			if (s != null) {
				if (isTraceInstance()) {
					traceAcronym(log, " serializing ", s.getAcronym(), s.toString());
				}
				int writelen = s.getLength();
				bb.put(s.getScope(), s.getOffset(), writelen);
				if (inplace) {
					s.setScope(newmsg, total, writelen);
				}
				total += s.getLength();
			}
		}
		if (inplace) {
			this.bytes = newmsg;
		}
		if (isTraceInstance()) {
			trace(log, "  serialized ", total + ", expected " + count);
		}
		return newmsg;
	}

	/**
	 * Lets Z00 and CQV segments shrink their data buffers when needed, and returns the total
	 * length of all present segments afterwards.
	 */
	public int truncateSegsIfNecessary() throws OseCodedException {
		int total = 0;
		for (int i = 1; i <= meta.getMaxSegSortOrder(); i++) {
			SegmentParser s = getSegmentBySortOrder(i);
			if (s != null) {
				if (s.isZ00Segment() || s.isCQV()) {
					s.truncateDataBufferLengthIfNecessary();
				}
				total += s.getLength();
			}
		}
		return total;
	}

	/**
	 * Writes a 4-byte big-endian length (DataOutputStream.writeInt) and then the segment bytes;
	 * 480 bytes of segments give a return value of 484.
	 */
	public int serialize(DataOutputStream o) throws IOException {
		if (isTraceInstance()) {
			TraceHelper.traceHeading(log, "Serializing transaction -------------");
		}
		int count = totalSegSize();
		byte[] serial = serialize();
		o.writeInt(count);
		o.write(serial);
		return (4 + count);
	}

	/**
	 * Matches what serialize(DataOutputStream) writes: the 4-byte length plus the segment bytes.
	 */
	public int serializedSize() {
		return (4 + totalSegSize()); // size integer + segments
	}

	/**
	 * Tracing state is passed on to every segment parser currently in the map; segments added
	 * later take their tracing from the parser when built.
	 */
	@Override
	public void stopTracingInstance() {
		super.stopTracingInstance();
		for (SegmentParser sp : this.getSegmentMap().values()) {
			sp.stopTracingInstance();
		}
	}

	@Override
	public void continueTracingInstance() {
		super.continueTracingInstance();
		for (SegmentParser sp : this.getSegmentMap().values()) {
			sp.continueTracingInstance();
		}
	}

	@Override
	public void startTracingInstance() {
		super.startTracingInstance();
		for (SegmentParser sp : this.getSegmentMap().values()) {
			sp.startTracingInstance();
		}
	}

	/**
	 * Sets the model and marks it as champion; a challenger flag set earlier is not cleared.
	 */
	public void setUseModelChampion(ModelDefinition model) {
		if (isTraceInstance()) {
			log.info("   use champ " + model.name);
		}
		this.model.set(model);
		this.isUseChamp.set(true);
	}

	/**
	 * Sets the model and marks it as challenger; a champion flag set earlier is not cleared.
	 */
	public void setUseModelChallenger(ModelDefinition model) {
		if (isTraceInstance()) {
			log.info("   use chall " + model.name);
		}
		this.model.set(model);
		this.isUseChall.set(true);
	}

	/**
	 * Moves the message to a new array; parsers whose scope is the old array (compared by
	 * identity) are rebased on it, while parsers with their own buffers keep them. The new array
	 * must have the same layout as the old one.
	 */
	public void setMessage(byte[] m) {

		byte[] temp = this.bytes;

		for (int i = 1; i <= meta.getMaxSegSortOrder(); i++) {
			SegmentParser s = getSegmentBySortOrder(i);
			if (s != null) {
				if (s.getScope() == temp) {
					s.setScope(m);
				}
			}
		}

		this.bytes = m;
	}

	public byte[] getMessage() {
		return this.bytes;
	}

	/**
	 * Writes the number as 14 zero-padded digits followed by four spaces, with the site prefix in
	 * front, in the transaction encoding; 1234 gives "00000000001234    " after the prefix. Throws
	 * 5357 when there is no CMX segment.
	 */
	public String setCmxTranId(long num, boolean addPrefix) throws OseCodedException {
		SegmentParser cmx = this._cmx.get();
		if (cmx == null) {
			throw new FieldNotFoundException("5357", "cmx_tran_id");
		}

		String tranid = String.format("%014d    ", num);
		tranid = SystemContext.TranIdSitePrefix.get() + tranid;
		byte[] tranidbytes = tranid.getBytes(getEncoding());
		cmx.setFieldBytes("cmx_tran_id", tranidbytes);

		return tranid;
	}

	/**
	 * Null, empty and blank values are not all-zero; "0000" is, "0010" is not.
	 */
	public static boolean isAllZero(String val) {
		if (val == null) {
			return false;
		}
		if (val.isEmpty()) {
			return false;
		}
		if (val.trim().isEmpty()) {
			return false;
		}

		String nonzero = val.replaceAll("0", "");
		if (StringUtil.isEmpty(nonzero)) {
			return true;
		}
		return false;
	}

	/**
	 * Computes random-digit fields for the account, customer, card, user id and, when DEE is
	 * present, six entity ids. When all three of account, customer and card are present and made
	 * only of zeros, the transaction is marked as an application ping.
	 */
	public void setRandomDigits() {

		TransactionMetadata m = meta;
		boolean hasAllZeroCard = false;
		boolean hasAllZeroCust = false;
		boolean hasAllZeroAcct = false;

		if (isTraceInstance()) {
			trace("set rand dig ", toSegmentSummary());
		}

		String acct = setRandomDigit(m.AQO_ACCT_NUM_def.get(), m.AQO_ACCT_RAND_DIG_def.get(), m.AQO_SAS_ACCT_RAND_DIG_def.get());
		if (isAllZero(acct)) {
			hasAllZeroAcct = true;
		}

		String cust = setRandomDigit(m.XQO_CUST_NUM_def.get(), m.XQO_CUST_RAND_DIG_def.get(), m.XQO_SAS_CUST_RAND_DIG_def.get());
		if (isAllZero(cust)) {
			hasAllZeroCust = true;
		}

		String card = setRandomDigit(m.HQO_CARD_NUM_def.get(), m.HQO_CARD_RAND_DIG_def.get(), m.HQO_SAS_CARD_RAND_DIG_def.get());
		if (isAllZero(card)) {
			hasAllZeroCard = true;
		}

		if (hasAllZeroCard && hasAllZeroCust && hasAllZeroAcct) {
			isAppPing.set(true);
		}

		setRandomDigit(m.HQO_OB_USERID_def.get(), m.HQO_OB_USERID_RAND_DIG_def.get(), m.HQO_SAS_OB_USERID_RAND_DIG_def.get());
		SegmentParser dee = getSegmentByAcronym("DEE");
		if (dee != null) {
			// set random digits for DEE entity ids
			setRandomDigit(m.DEE_ENTITY_ID_1_def.get(), m.DEE_ENTITY_ID_1_RAND_DIG_def.get(), m.DEE_SAS_ENTITY_ID_1_RAND_DIG_def.get());
			setRandomDigit(m.DEE_ENTITY_ID_2_def.get(), m.DEE_ENTITY_ID_2_RAND_DIG_def.get(), m.DEE_SAS_ENTITY_ID_2_RAND_DIG_def.get());
			setRandomDigit(m.DEE_ENTITY_ID_3_def.get(), m.DEE_ENTITY_ID_3_RAND_DIG_def.get(), m.DEE_SAS_ENTITY_ID_3_RAND_DIG_def.get());
			setRandomDigit(m.DEE_ENTITY_ID_4_def.get(), m.DEE_ENTITY_ID_4_RAND_DIG_def.get(), m.DEE_SAS_ENTITY_ID_4_RAND_DIG_def.get());
			setRandomDigit(m.DEE_ENTITY_ID_5_def.get(), m.DEE_ENTITY_ID_5_RAND_DIG_def.get(), m.DEE_SAS_ENTITY_ID_5_RAND_DIG_def.get());
			setRandomDigit(m.DEE_ENTITY_ID_6_def.get(), m.DEE_ENTITY_ID_6_RAND_DIG_def.get(), m.DEE_SAS_ENTITY_ID_6_RAND_DIG_def.get());
		}
		isRandomDigitsSet.set(true);

		if (isTraceInstance()) {
			trace("set rand dig ", toSegmentSummary());
		}
	}

	/**
	 * Reads the source field, trimmed. A field that is missing or blank gives null and writes
	 * nothing; other read errors are logged and end the same way. Otherwise both digit fields are
	 * filled and the trimmed source value is returned for the all-zero check.
	 */
	public String setRandomDigit(FieldDefinition srcfld, FieldDefinition destfld, FieldDefinition sasdestfld) {
		String srcfldval = null;
		try {
			srcfldval = getFieldValueAsString(srcfld);
		} catch (OseCodedException e) {
			if (FieldNotFoundException.class.isInstance(e)) {
				return null;
			}
			throttleError(log, e, srcfld.toString());
		}
		if (srcfldval != null) {
			srcfldval = srcfldval.trim();
		}
		if (StringUtil.isEmpty(srcfldval)) {
			return null;
		}

		if (isTraceInstance()) {
			trace("val for hash ", toStringNameVal(srcfld, srcfldval));
		}

		// the SAS digit is always computed (latin1),
		// the other one only if not already set (ibm037)
		setRandomDigit(srcfldval, sasdestfld, true);
		setRandomDigit(srcfldval, destfld, false);

		return srcfldval;
	}

	/**
	 * The SAS digit is hashed over Latin-1 bytes and always written; the other digit is hashed
	 * over IBM037 bytes and written only when the field is still blank, so a value supplied in the
	 * message is kept.
	 */
	public void setRandomDigit(String srcfldval, FieldDefinition destfld, boolean isSAS) {

		SegmentParser sp = getSegmentByAcronym(destfld.getSegAcronym());
		Charset enc = ByteUtils.LATIN1_CHARSET; // SAS hash encoding
		if (!isSAS) {

			enc = ByteUtils.IBM037_CHARSET;

			// don't do this one twice if already set in the message
			String destfldval = null;
			try {
				destfldval = sp.getFieldValueAsString(destfld);
			} catch (OseCodedException e) {
				throttleError(log, e, destfld.getName());
			}
			if (!StringUtil.isEmpty(destfldval)) {
				if (isTraceInstance())
					trace("has rand dig ", toStringNameVal(destfld.getName(), destfldval));
				return;
			}
		}

		int hash = computeRandDigValue(srcfldval, enc);
		if (isTraceInstance()) {
			trace("comp randdig ", toStringNameVal(destfld.getName(), hash));
		}

		// computeRandDigValue returns 0 to 999, or -1 when no bytes come back; only a non-negative
		// hash is written, formatted by StringHelper.padThreeDigits.
		if (hash >= 0) {
			String strhash = StringHelper.padThreeDigits(hash);
			try {
				sp.setFieldValue(destfld, strhash);
			} catch (OseCodedException e) {
				throttleError(log, e, toStringNameVal(destfld.getName(), strhash));
			}
		}
	}

	/**
	 * Reads the bytes as a base-256 number, reduced modulo 1000003 at each step, then keeps the
	 * last three decimal digits. For "AB" in Latin-1 (65, 66): 65, then 65*256+66 = 16706, giving
	 * 706. hash stays below 1000003, so hash*256+255 fits in an int.
	 */
	public int computeRandDigValue(String s, Charset enc) {
		byte[] sbytes = s.getBytes(enc);
		if (sbytes == null) {
			return -1;
		}

		int hash = 0;
		// Latin-1 and IBM037 are single-byte encodings, so for the characters they map, the string
		// index and the byte index line up.
		for (int i = 0; i < s.length(); i++) {
			byte b = sbytes[i];
			// Masking with 0xff turns the signed byte into 0 to 255 before it is added.
			int bshort = (b & 0xff) << 0;
			// Per-byte trace lines are produced only with the logger at TRACE level, because a
			// Formatter is built for each byte.
			if (log.isTraceEnabled()) {
				Formatter formatter = new Formatter();
				formatter.format("%02X", b);
				trace(i + " " + s.substring(i, i + 1) + " " + bshort + " " + formatter.toString());
				formatter.close();
			}
			hash = (hash * 0x100 + bshort) % 1000003;
		}
		hash %= 1000;

		return hash;
	}

	/**
	 * Writes the count as eight zero-padded digits, 42 becoming "00000042"; does nothing when
	 * there is no SMC segment.
	 */
	public void setSmcMsgCount(int num) throws OseCodedException {
		SegmentParser smc = this._smc.get();
		if (smc == null) {
			return;
		}
		String fmsgNum = String.format("%08d", num);
		smc.setFieldValue("smc_msg_cnt", fmsgNum);
	}

	/**
	 * The SMH setters that follow all log at debug level and return when no SMH wrapper exists,
	 * instead of throwing.
	 */
	public void setSmhMsgVersion() throws OseCodedException {
		SMHParser smh = this._smhp.get();
		if (smh == null) {
			log.debug(NOSMHFOR + "smh_msg_version");
			return;
		}
		// Stamps the SMH with the message API version from the metadata.
		smh.setFieldValue("smh_msg_version", meta.getMessageApiVersion());
	}

	public void setSmhMsgType(String s) throws OseCodedException {
		SMHParser smh = this._smhp.get();
		if (smh == null) {
			log.debug(NOSMHFOR + "smh_msg_type");
			return;
		}
		smh.setFieldValue("smh_msg_type", s);
	}

	public void setSmhRespReqScore() throws OseCodedException {
		SMHParser smh = this._smhp.get();
		if (smh == null) {
			log.debug(NOSMHFOR + "smh_resp_req - score");
			return;
		}
		// Response-required value "1" marks a score request.
		smh.setFieldValue("smh_resp_req", "1");
	}

	public void setSmhRespReqResolve() throws OseCodedException {
		SMHParser smh = this._smhp.get();
		if (smh == null) {
			log.debug(NOSMHFOR + "smh_resp_req - resolve");
			return;
		}
		// Response-required value "2" marks a resolve request.
		smh.setFieldValue("smh_resp_req", "2");
	}

	public void setSmhRtn(String rtn, String reason) throws OseCodedException {
		SMHParser smh = this._smhp.get();
		if (smh == null) {
			log.debug("no SMH segment for return codes");
			return;
		}
		smh.setFieldValue("smh_rtn_code", rtn);
		smh.setFieldValue("smh_reason_code", reason);
	}

	// converted TranId from the configured source field
	public long translateSmhTranId() throws OseCodedException {
		String fld = (String) getFieldValue(this.meta._trandIdSourceField.get());
		if (isTraceInstance()) {
			trace("  get tranid ", toStringNameVal(this.meta._trandIdSourceField.get(), fld));
		}

		try {
			fld = fld.trim(); // can be blank at least
			long id =  Long.valueOf(fld, SystemContext.TranIdSourceFieldBase.get());
			if (isTraceInstance()) {
				trace("  get tranid ", toStringNameVal(this.meta._trandIdSourceField.get().getName(), id));
			}
			return id;
		} catch (NumberFormatException e) {
			throw new OseCodedException("5364", fld, e.getMessage(), e);
		}
	}

	// returns field values for all segments, or only versioned non-stub segments
	public String toFieldValueSummary(String filter, boolean versionedOnly) {

		StringBuilder sb = new StringBuilder();
		SegmentParser p = null;
		Iterator<SegmentParser> iter = getSegmentIterator();
		while (iter.hasNext()) {
			p = iter.next();
			if (versionedOnly) {
				if (!p.isVersionedSegment() || p.isStub()) {
					continue;
				}
			}
			sb.append(p.dumpFieldValues("", versionedOnly));
		}
		return sb.toString();
	}

	// returns segment id, data length and data length for variable segments
	private String toSegmentSizeSummary() {

		StringBuilder sb = new StringBuilder();
		SegmentParser p = null;

		Iterator<SegmentParser> iter = getSegmentIterator();
		while (iter.hasNext()) {
			p = iter.next();
			String acro = p.getAcronym();

			sb.append(" " + acro + "(" + p.getLength() + ") ");
			VariableSegmentParser vsp = p.getVariableSegmentParser();
			if (vsp != null) {
				sb.append(toStringNameVal("seglen", p.getDataBufferLength()));
				sb.append(toStringNameVal("len", p.getLength()));
				sb.append(vsp.toShortString());
			}
		}

		return sb.toString();
	}

	// returns summary of SMH, RRF, RRR and CMX values
	private String toSmhSummary() {

		StringBuilder sb = new StringBuilder();
		SMHParser smh = getSMH();
		if (smh == null) {
			sb.append("no SMH ");
			if (bytes != null) {
				sb.append(" len=");
				sb.append(bytes.length);
				sb.append(" bytes=");
				sb.append(ByteUtils.toHex(bytes));
			} else {
				sb.append(" no bytes to parse");
			}
			return sb.toString();
		}

		sb.append(" ");
		if (this.isUseChall.get()) {
			sb.append("chall");
			sb.append(" ");
		}
		if (this.isUseChamp.get()) {
			sb.append("champ");
			sb.append(" ");
		}

		String msgversion = null;
		String orgname = null;
		String orgkey = null;
		String orgid = null;
		String orgversion = null;
		String buildnum = null;

		String ttype = null;
		String chltype = null;
		String accttype = null;
		String actvtype = null;
		String actvdet1 = null;
		String actvdet2 = null;
		String actvdet3 = null;
		String rtncode = null;
		String errorreason = null;
		String smhsrc = null;
		String smhdest = null;
		String respreq = null;
		String info1 = null;
		String info2 = null;

		String rrrmodrtn = null;
		String rrrmodreason = null;
		String rrrprocind = null;
		String clientTranType = null;

		try {
			if (smh != null) {
				clientTranType = smh.getSmhClientTranType();
			}
			if (!StringUtil.isEmpty(clientTranType)) {
				sb.append(toStringNameVal("ctrantyp", clientTranType));
			}
		} catch (OseCodedException e) {
			throttleWarn(log, e, " ");
		}

		// The translated transaction id is shown only when EnableTranIdTranslation is on; a failed
		// translation is logged as a warning.
		if (SystemContext.EnableTranIdTranslation.get()) {
			try {
				long id = translateSmhTranId();
				sb.append(toStringNameVal("xlatedid", id));
			} catch (OseCodedException e) {
				throttleWarn(log, e, " ");
			}
		}

		try {
			if (smh != null) {
				msgversion = smh.getSmhMsgVersion();
				orgname = smh.getSmhMultiOrgName();
				orgkey = smh.getSmhMultiOrgNodeKey();
				orgid = smh.getSmhMultiOrgId();
				orgversion = smh.getSmhMultiOrgVersion();
				buildnum = smh.getSmhBuildNum();

				ttype = smh.getTransactionType();
				chltype = smh.getSmhChannelType();
				accttype = smh.getSmhAcctType();
				actvtype = smh.getSmhActivityType();
				actvdet1 = smh.getSmhActivityDet1();
				actvdet2 = smh.getSmhActivityDet2();
				actvdet3 = smh.getSmhActivityDet3();

				rtncode = smh.getSmhRtnCode();
				errorreason = smh.getSmhReasonCode();
				smhsrc = smh.getSmhSource();
				smhdest = smh.getSmhDest();
				respreq = smh.getSmhRespReq();
				info1 = smh.getSmhInfo1Code();
				info2 = smh.getSmhInfo2Code();
			}
		} catch (OseCodedException e) {
			throttleWarn(log, e, " ");
		}

		SegmentParser rrf = this._rrf.get();
		String rrfruledata = null;
		String rrfbldnum = null;
		String rrfruleid = null;
		String rrfruleversion = null;
		String rrfign = null;
		String rrfexitslot = null;
		String rrfexitqueueslot = null;

		if (rrf != null) {
			try {
				rrfbldnum = (String) rrf.getFieldValueAsStringForLog("rrf_build_num");
				rrfruleid = (String) rrf.getFieldValueAsStringForLog("rrf_rule_id");
				rrfruleversion = (String) rrf.getFieldValueAsStringForLog("rrf_rule_version");
				rrfign = (String) rrf.getFieldValueAsStringForLog("rrf_ignore_recommendation");
				rrfexitslot = (String) rrf.getFieldValueAsStringForLog("rrf_exit_rules_slot_id");
				rrfexitqueueslot = (String) rrf.getFieldValueAsStringForLog("rrf_exit_queue_rules_slot_id");
			} catch (OseCodedException e) {
				throttleWarn(log, e, " ");
			}
		}

		SegmentParser rrr = this._rrr.get();
		if (rrr != null) {
			try {
				rrrprocind = (String) rrr.getFieldValueAsStringForLog("rrr_process_ind");
				rrrmodrtn = (String) rrr.getFieldValueAsStringForLog("rrr_mod_rtn_code");
				rrrmodreason = (String) rrr.getFieldValueAsStringForLog("rrr_mod_err_code");
			} catch (OseCodedException e) {
				throttleWarn(log, e, " ");
			}
		}

		String cmxTranId = null;
		SegmentParser cmx = this._cmx.get();
		if (cmx != null) {
			try {
				cmxTranId = (String) cmx.getFieldValueAsStringForLog("cmx_tran_id");
			} catch (OseCodedException e) {
				throttleWarn(log, e, " ");
			}
		}

		sb.append(toStringNameVal("bldnum", buildnum));
		sb.append(toStringNameVal("api", msgversion));
		sb.append(toStringNameVal("resp", respreq));
		sb.append(toStringNameVal("rtn", rtncode));
		sb.append(toStringNameVal("rsn", errorreason));
		sb.append(toStringNameVal("i1", info1));
		sb.append(toStringNameVal("i2", info2));

		sb.append(toStringNameVal("procind", rrrprocind));
		sb.append(toStringNameVal("modrtn", rrrmodrtn));
		sb.append(toStringNameVal("modrsn", rrrmodreason));

		sb.append(toStringNameVal("src", smhsrc));
		sb.append(toStringNameVal("dst", smhdest));

		sb.append(toStringNameVal("tranid", cmxTranId));

		sb.append(" org(" + orgname + ", " + orgkey + ", " + orgid + ", " + orgversion + ")");
		sb.append(" " + ttype + "(" + accttype + ", " + actvtype + ", " + chltype + ")");
		sb.append(" actvdet(" + actvdet1 + ", " + actvdet2 + ", " + actvdet3 + ")");
		sb.append(" #seg=" + totalNumSegs());
		sb.append(" #bytes=" + totalSegSize());
		if (numUnresolvedKeys.get() > 0) {
			sb.append(" #unresolved keys=" + numUnresolvedKeys.get());
		}
		sb.append(toStringNameValOptional("rrfbld", rrfbldnum));
		sb.append(toStringNameValOptional("data", rrfruledata));
		sb.append(toStringNameValOptional("id", rrfruleid));
		sb.append(toStringNameValOptional("ver", rrfruleversion));
		sb.append(toStringNameValOptional("ign", rrfign));
		sb.append(toStringNameValOptional("exit", rrfexitslot));
		sb.append(toStringNameValOptional("qexit", rrfexitqueueslot));

		return sb.toString();
	}

	/**
	 * Number of segments in the map, present or built.
	 */
	public int totalNumSegs() {
		return segs.size();
	}

	/**
	 * Sums the lengths of present segments among the given sort orders; a null set or absent sort
	 * orders add nothing.
	 */
	public int totalSegSize(Set<Integer> segs) {
		if (segs == null) {
			return 0;
		}

		int total = 0;

		Iterator<Integer> iter = segs.iterator();
		while (iter.hasNext()) {
			Integer s = iter.next();
			SegmentParser seg = getSegmentBySortOrder(s);
			if (seg == null) {
				continue;
			}
			total += seg.getLength();
		}

		return total;
	}

	/**
	 * Sums the lengths of every segment in the map; the serialize methods size their buffers from
	 * it.
	 */
	public int totalSegSize() {
		if (segs == null) {
			return 0;
		}

		int total = 0;

		Iterator<SegmentParser> iter = getSegmentIterator();
		while (iter.hasNext()) {
			SegmentParser s = iter.next();
			if (s == null) {
				continue;
			}
			total += s.getLength();
		}

		return total;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (commandCode.get() != null) {
			sb.append("Command code: " + commandCode.get() + " info: " + commandInfo.get());
			return sb.toString();
		}
		sb.append(this.toSegmentSummary());
		sb.append(" ");
		sb.append(this.toSmhSummary());
		sb.append(" ");
		sb.append(this.toSegmentSizeSummary());
		return sb.toString();
	}

	/**
	 * Shorter summary for an on-demand return: return, reason, info and response codes plus
	 * transaction type and activity details, or the command form or raw hex when those apply.
	 */
	public String toOnDemandReturnAsCSV() {
		StringBuilder sb = new StringBuilder();
		if (commandCode.get() != null) {
			sb.append("Command code: " + commandCode.get() + " info: " + commandInfo.get());
			return sb.toString();
		}

		SMHParser smh = getSMH();
		if (smh == null) {
			sb.append("no SMH ");
			if (bytes != null) {
				sb.append(" len=");
				sb.append(bytes.length);
				sb.append(" bytes=");
				sb.append(ByteUtils.toHex(bytes));
			} else {
				sb.append(" no bytes to parse");
			}
			return sb.toString();
		}

		String ttype = null;
		String chltype = null;
		String accttype = null;
		String actvtype = null;
		String actvdet1 = null;
		String actvdet2 = null;
		String actvdet3 = null;
		String rtncode = null;
		String errorreason = null;
		String respreq = null;
		String info1 = null;
		String info2 = null;

		if (SystemContext.EnableTranIdTranslation.get()) {
			try {
				long id = translateSmhTranId();
				sb.append(toStringNameVal("xlatedid", id));
			} catch (OseCodedException e) {
				throttleWarn(log, e, " ");
			}
		}

		try {
			if (smh != null) {
				ttype = smh.getTransactionType();
				chltype = smh.getSmhChannelType();
				accttype = smh.getSmhAcctType();
				actvtype = smh.getSmhActivityType();
				actvdet1 = smh.getSmhActivityDet1();
				actvdet2 = smh.getSmhActivityDet2();
				actvdet3 = smh.getSmhActivityDet3();

				rtncode = smh.getSmhRtnCode();
				errorreason = smh.getSmhReasonCode();
				respreq = smh.getSmhRespReq();
				info1 = smh.getSmhInfo1Code();
				info2 = smh.getSmhInfo2Code();
			}
		} catch (OseCodedException e) {
			throttleWarn(log, e, " ");
		}

		sb.append(toStringNameVal("rtn", rtncode, false));
		sb.append(toStringNameVal("rsn", errorreason, false));
		sb.append(toStringNameVal("i1", info1, false));
		sb.append(toStringNameVal("i2", info2, false));
		sb.append(toStringNameVal("resp", respreq, false));

		sb.append(" " + ttype + "(" + accttype + ", " + actvtype + ", " + chltype + ")");
		sb.append(" actvdet(" + actvdet1 + ", " + actvdet2 + ", " + actvdet3 + ")");

		return sb.toString();
	}

	/**
	 * Same three summaries as toString with the SMH summary first, and without the command short
	 * form.
	 */
	public String toStringSegments() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.toSmhSummary());
		sb.append(" ");
		sb.append(this.toSegmentSummary());
		sb.append(" ");
		sb.append(this.toSegmentSizeSummary());
		return sb.toString();
	}

	/**
	 * Summarizes the cached DNX segment; a DNX must be present, because its parser is used without
	 * a null check.
	 */
	public String toSegmentSummaryDNXOnly() {
		SegmentParser dnx = this._dnx.get();
		return toSegmentSummaryDNXOnly(dnx);
	}

	/**
	 * Fields that cannot be read keep "" so the dnx(...) group still prints with five positions.
	 */
	public String toSegmentSummaryDNXOnly(SegmentParser p) {

		String dnxaction = "";
		String dnxentitytype = "";
		String dnxentityid = "";

		String dnxfromkey = "";
		String dnxtokey = "";

		try {
			dnxaction = (String) p.getFieldValueAsStringForLog("dnx_action");
			dnxentitytype = (String) p.getFieldValueAsStringForLog("dnx_entity_type");
			dnxentityid = (String) p.getFieldValueAsStringForLog("dnx_entity_id");
			dnxfromkey = (String) p.getFieldValueAsStringForLog("dnx_trf_from_entity_key");
			dnxtokey = (String) p.getFieldValueAsStringForLog("dnx_trf_to_entity_key");
		} catch (OseCodedException e) {
			throttleWarn(log, e, " ");
		}

		StringBuilder binfo = new StringBuilder();
		binfo.append(" dnx(");
		binfo.append(dnxaction);
		binfo.append(",");
		binfo.append(dnxentitytype);
		binfo.append(",");
		binfo.append(dnxentityid);
		binfo.append(",");
		binfo.append(dnxfromkey);
		binfo.append(",");
		binfo.append(dnxtokey);
		binfo.append(") ");

		return binfo.toString();
	}

	/**
	 * Scans segments in sort order and gathers display values for SMC, ZMD, AQO, XQO, HQO, TAQ,
	 * TAB and DNX. Unread values keep "?" or "", and kinds absent from the transaction add no
	 * group to the result.
	 */
	private String toSegmentSummary() {
		SegmentParser p = null;
		String msgNum = "?";
		String smcUscInstId = "?";
		String tranType = "?";
		String modelPkg = "";
		String tabInfo = "";
		String taqInfo = "";
		String xqoInfo = "";
		String hqoInfo = "";
		String aqoInfo = "";
		String rqoInfo = "";
		String dnxInfo = "";

		SMHParser smh = this.getSMH();
		if (smh == null) {
			tranType = "NO SMH in transaction!!";
		} else {
			try {
				tranType = smh.getTransactionType();
			} catch (OseCodedException e) {
				throttleWarn(log, e, " ");
			}
		}
		Iterator<SegmentParser> iter = getSegmentIterator();
		while (iter.hasNext()) {
			p = iter.next();
			SegmentDefinition def = p.getDef();
			if (def.issmc.get()) {
				try {
					msgNum = (String) p.getFieldValueAsStringForLog("smc_msg_cnt");
				} catch (OseCodedException e) {
					throttleWarn(log, e, " ");
				}
				try {
					smcUscInstId = (String) p.getFieldValueAsStringForLog("smc_usc_inst_id");
				} catch (OseCodedException e) {
					throttleWarn(log, e, " ");
				}
			} else if (def.iszmd.get()) {
				try {
					modelPkg = (String) p.getFieldValueAsStringForLog("zmd_selected_pckg_1");
				} catch (OseCodedException e) {
					throttleWarn(log, e, " ");
				}
			} else if (def.isaqo.get()) {
				String acctNum = "";
				String acctIsNew = "";
				String acctRndDig = "";
				String acctRndDigSas = "";
				try {
					acctIsNew = (String) p.getFieldValueAsStringForLog("aqo_new_acct_flag");
					acctNum = (String) p.getFieldValueAsStringForLog("aqo_acct_num");
					acctRndDig = (String) p.getFieldValueAsStringForLog("aqo_acct_rand_dig");
					acctRndDigSas = (String) p.getFieldValueAsStringForLog("aqo_sas_acct_rand_dig");
				} catch (OseCodedException e) {
					throttleWarn(log, e, " ");
				}

				StringBuilder binfo = new StringBuilder();
				binfo.append(" acct(");
				binfo.append(acctNum);
				binfo.append(",");
				binfo.append(acctIsNew);
				binfo.append(",");
				binfo.append(acctRndDig);
				binfo.append(",");
				binfo.append(acctRndDigSas);
				binfo.append(") ");
				aqoInfo = binfo.toString();
			} else if (def.isxqo.get()) {
				String custNum = "";
				String custIsNew = "";
				String custRndDig = "";
				String custRndDigSas = "";
				try {
					custIsNew = (String) p.getFieldValueAsStringForLog("xqo_new_cust_flag");
					custNum = (String) p.getFieldValueAsStringForLog("xqo_cust_num");
					custRndDig = (String) p.getFieldValueAsStringForLog("xqo_cust_rand_dig");
					custRndDigSas = (String) p.getFieldValueAsStringForLog("xqo_sas_cust_rand_dig");
				} catch (OseCodedException e) {
					throttleWarn(log, e, " ");
				}

				StringBuilder binfo = new StringBuilder();
				binfo.append(" cust(");
				binfo.append(custNum);
				binfo.append(",");
				binfo.append(custIsNew);
				binfo.append(",");
				binfo.append(custRndDig);
				binfo.append(",");
				binfo.append(custRndDigSas);
				binfo.append(") ");
				xqoInfo = binfo.toString();
			} else if (def.ishqo.get()) {

				String cardNum = "";
				String cardIsNew = "";
				String cardRndDig = "";
				String cardRndDigSas = "";
				try {
					cardIsNew = (String) p.getFieldValueAsStringForLog("hqo_new_card_flag");
					cardNum = (String) p.getFieldValueAsStringForLog("hqo_card_num");
					cardRndDig = (String) p.getFieldValueAsStringForLog("hqo_card_rand_dig");
					cardRndDigSas = (String) p.getFieldValueAsStringForLog("hqo_sas_card_rand_dig");
				} catch (OseCodedException e) {
					throttleWarn(log, e, " ");
				}

				String userid = "";
				String useridRndDig = "";
				String useridRndDigSas = "";
				try {
					userid = (String) p.getFieldValueAsStringForLog("hqo_ob_userid");
					useridRndDig = (String) p.getFieldValueAsStringForLog("hqo_ob_userid_rand_dig");
					useridRndDigSas = (String) p.getFieldValueAsStringForLog("hqo_sas_ob_userid_rand_dig");
				} catch (OseCodedException e) {
					throttleWarn(log, e, " ");
				}

				StringBuilder binfo = new StringBuilder();
				binfo.append(" card(");
				binfo.append(cardNum);
				binfo.append(",");
				binfo.append(cardIsNew);
				binfo.append(",");
				binfo.append(cardRndDig);
				binfo.append(",");
				binfo.append(cardRndDigSas);
				binfo.append(") userid(");
				binfo.append(userid);
				binfo.append(",");
				binfo.append(useridRndDig);
				binfo.append(",");
				binfo.append(useridRndDigSas);
				binfo.append(") ");
				hqoInfo = binfo.toString();
			} else if (def.istaq.get()) {

				String batchid = "";
				String batchtype = "";
				String batchcat = "";
				try {
					batchid = (String) p.getFieldValueAsStringForLog("taq_batch_id");
					batchcat = (String) p.getFieldValueAsStringForLog("taq_batch_category");
					batchtype = (String) p.getFieldValueAsStringForLog("taq_batch_type");
				} catch (OseCodedException e) {
					throttleWarn(log, e, " ");
				}

				StringBuilder binfo = new StringBuilder();
				binfo.append(" taq(");
				binfo.append(batchid);
				binfo.append(",");
				binfo.append(batchtype);
				binfo.append(",");
				binfo.append(batchcat);
				binfo.append(") ");
				taqInfo = binfo.toString();
			} else if (def.istab.get()) {

				String batchcontrol = "";
				String batchid = "";
				String batchentrycount = "";
				String batchstat = "";
				try {
					batchcontrol = (String) p.getFieldValueAsStringForLog("tab_rec_type");
					batchid = (String) p.getFieldValueAsStringForLog("tab_batch_number");
					batchentrycount = (String) p.getFieldValueAsStringForLog("tab_entry_count");
					batchstat = (String) p.getFieldValueAsStringForLog("tab_status");
				} catch (OseCodedException e) {
					throttleWarn(log, e, " ");
				}

				StringBuilder binfo = new StringBuilder();
				binfo.append(" tab(");
				binfo.append(batchcontrol);
				binfo.append(",");
				binfo.append(batchid);
				binfo.append(",");
				binfo.append(batchentrycount);
				binfo.append(",");
				binfo.append(batchstat);
				binfo.append(") ");
				tabInfo = binfo.toString();
			} else if (def.isdnx.get()) {
				dnxInfo = toSegmentSummaryDNXOnly(p);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(tranType);
		sb.append(" num=");
		sb.append(msgNum);
		sb.append(" ");
		sb.append(smcUscInstId);
		sb.append(" zmd(" + modelPkg + ")");
		if (!isEmpty(taqInfo)) {
			sb.append(taqInfo);
		}
		if (!isEmpty(tabInfo)) {
			sb.append(tabInfo);
		}

		if (!isEmpty(rqoInfo)) {
			sb.append(rqoInfo);
		}
		if (!isEmpty(aqoInfo)) {
			sb.append(aqoInfo);
		}
		if (!isEmpty(hqoInfo)) {
			sb.append(hqoInfo);
		}
		if (!isEmpty(xqoInfo)) {
			sb.append(xqoInfo);
		}
		if (!isEmpty(dnxInfo)) {
			sb.append(dnxInfo);
		}
		return sb.toString();
	}

	/**
	 * Instance wrapper over StringUtil.isEmpty, used to skip empty groups in toSegmentSummary.
	 */
	public boolean isEmpty(String s) {
		return StringUtil.isEmpty(s);
	}

	public static void traceAcronym(String msg, String acro, String string) {
		traceAcronym(log, msg, acro, string);
	}

	public static void trace(String msg, String info) {
		trace(log, msg, info);
	}

	/**
	 * The 13-space label lines continuation text up under 13-character labels such as "   found
	 * seg ".
	 */
	public static void trace(String info) {
		trace(log, "             ", info);
	}

	/**
	 * Traces both the organization named in the SMH and its root organization as used for
	 * versioning.
	 */
	public void traceOrg() {
		MultiOrgDefinition o = this.getOrgForTransaction();
		trace("use tran org ", toString(o));
		trace(" use meh org ", toString(this.getOrg()));
	}

	/**
	 * Traces present segments in ascending sort order; prepareMessage calls it before and after
	 * preparing.
	 */
	public void traceSegments() {
		for (int i = 1; i <= meta.getMaxSegSortOrder(); i++) {
			SegmentParser s = getSegmentBySortOrder(i);
			if (s != null) {
				traceAcronym("    curr seg ", s.getAcronym(), toString(s));
			}
		}
	}

	public void traceModel() {
		ModelDefinition mod = getModel();
		if (mod != null) {
			mod.log(log);
		}
	}

	/**
	 * Full trace of organization, model and segments, in that order.
	 */
	public void trace() {
		traceOrg();
		traceModel();
		traceSegments();
	}

	@Override
	public Logger getLog() {
		return log;
	}

}
