package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.MehTableParams;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * A Segment represents a collection of fields which are managed as a single
 * entity within the OSE metadata dictionary.
 * <ul>
 * <li>System segments are fixed length segments.
 * <li>Versioned segments are either 'co' versioned (L00 and Z00), or
 * 'mover' versioned (V00) segments.
 * </ul>
 *
 * @see TransactionMetadata
 * @see BaseDefinition
 */
public class SegmentDefinition extends BaseDefinition
{
	/**
	 * Simple parser to extract a segment definition from a CSV file.
	 * Typically, this routine is used to parse the OSE segment definitions.
	 *
	 * @param c       The error context.
	 * @param csv     The CSV text representing a segment definition.
	 *
	 * @return The SegmentDefinition, minus field definitions.
	 *
	 */
public static SegmentDefinition fromCSV(OseErrorContextInterface c,String csv)
{
// Columns are positional: order, acronym, id-version, length, then optional OSE IO type, AGS IO
// type, stub length, version key, lookup field names and MEH segment index. At least four columns
// are required, otherwise indexing throws; a non-numeric order, length or stub length throws
// NumberFormatException.
String[] parts = csv.split(",");
String ord = parts[0].trim();
String acr = parts[1];
String idv = parts[2];
String len = parts[3].trim();
SegmentDefinition def = new SegmentDefinition(c,new Integer(ord).intValue(),acr,idv,new Long(len).longValue());
// String.split drops trailing empty strings, so "1,ABC,10070,40,,," yields four parts and returns
// here with every optional value unset.
if (parts.length == 4) return def;
String ose = parts[4];
def.setOSEIOType(ose);
if (parts.length == 5) return def;
String ags = parts[5];
def.setAGSIOType(ags);
if (parts.length == 6) return def;
String stubLen = parts[6].trim();
def.setStubLength(new Integer(stubLen).intValue());
if (parts.length == 7) return def;
String version = parts[7];
// The version key is assigned directly because this class offers no setter for it.
def.metadatakey = version; // no setter.
if (parts.length == 8) return def;
String loKey = parts[8];
def.lookup_field_name = loKey;
if (parts.length == 9) return def;
String segidx = parts[9];
def.setMehSegIdx(segidx);

return def;
}
/**
 * @param segIdVers
 *
 *@return true if the segidver parameter represents a variable-segment
 * id/version combination which is 'co' versioned.
 *
 */
public static boolean isCoVersioned(String segIdVers)
{
// Any id starting with "11" or "12" counts here, but the instance isCoVersioned() is true only for
// the L00 ("12010") and Z00 ("11010") prefixes, so the two can disagree for other ids.
if (segIdVers != null && segIdVers.startsWith("11")) return true;
if (segIdVers != null && segIdVers.startsWith("12")) return true;
return false;
}

public static boolean isL00Segment(String segIdVers)
{
if (segIdVers != null && segIdVers.startsWith("12010")) return true;
return false;
}

public static boolean isL00SegmentAcronym(String acro)
{
if (StringUtil.isEmpty(acro)) { return false; }
if (acro.startsWith("L0") || acro.startsWith("l0")) { return true; }
return false;
}

/**
 * @param segIdVers
 *
 * @return true is the segidver parameter represents a variable-segment
 * id/version combination which is 'mover' versioned.
 *
 */
public static boolean isMoVersioned(String segIdVers)
{
if (segIdVers != null && segIdVers.startsWith("10")) return true;
return false;
}

/**
 * @param segIdVers
 *
 * @return true if the segment is a system segment. These segments are
 * all fixed length segments.
 *
 */
public static boolean isSystemSegment(String segIdVers)
{
if (segIdVers != null && segIdVers.startsWith("00")) return true;
return false;
}

/**
 * @param val a value to check.
 *
 * @return true if the parameter is non-null, and consists of a non-empty,
 * non-blank string.
 *
 */
public static boolean isTrue(String val)
{
if (val == null) return false;
if (val.length() == 0) return false;
// Only a single blank is rejected; a value of two blanks returns true.
if (" ".equals(val)) return false;
return true;
}

public static boolean isV00Segment(String segIdVers)
{
if (segIdVers != null && segIdVers.startsWith("10070")) return true;
return false;
}
/**
 * @param segIdVers
 *
 * @return true if the versioned segidver represents a Z00 segment.
 *
 */
public static boolean isZ00Segment(String segIdVers)
{
if (segIdVers != null && segIdVers.startsWith("11010")) return true;
return false;
}

// Fields are keyed by name. Stored onto this object by a call
// to addField.
private final ConcurrentHashMap<String,FieldDefinition>fields = new ConcurrentHashMap<String,FieldDefinition>();

// A mapping of version to segment definition for all co-versioned segments
// with this same id-version. Stored onto this object by a call to addVersionedSegment.
private final ConcurrentHashMap<String,SegmentDefinition>coSegs = new ConcurrentHashMap<String,SegmentDefinition>();

// A mapping of version to segment definition for all mover-versioned segments
// with this same id-version. Stored onto this object by a call to addVersionedSegment.
private final ConcurrentHashMap<String,SegmentDefinition>moSegs = new ConcurrentHashMap<String,SegmentDefinition>();

// The segment order in an inbound stream. Used as a method to establish
// order.
final int sortOrder;
// The segment acronym.
private final String acronym;
// A combination of id-version.
// Note the segidver field is unique only when combined with the metadatakey
// value.
private final String segIdVersion;
// The MEH segment index. Single digit values are padded with a leading
// zero; when unset for V00 and Z00 segments it is taken from
// positions 1-2 of the acronym.
private String segIdx;
// How the segment participates in ingesting OSE data.
private String agsIO;
// How the segment participates in filling out the OSE response.
private String oseIO;
// The count of times we have seen a segment link to another segment.
public int linkCount = 0;
// The total segment length.
private long length = 0L;
// The length of the stub section of the id-version.
private long stubLen = 0L;
// The transaction metadata field names (blank separated) whose values
// determine how to select an id-version during event processing.
private String lookup_field_name = "";
// The significant version key of this segment.
private String metadatakey = "";
// The MEH table description for this segment. When present, represents
// the information which translates into a JDBC statement.
private MehTableParams meh = null;

// Quick tests for configuration values which collectively determine what
// type of segment this is. These fields also serve to limit unnecessary
// amounts of string compare ops for commonly referenced segments.
public final AtomicBoolean isaqo = new AtomicBoolean(false);
public final AtomicBoolean isxqo = new AtomicBoolean(false);
public final AtomicBoolean ishqo = new AtomicBoolean(false);
public final AtomicBoolean isrqo = new AtomicBoolean(false);
public final AtomicBoolean isdnx = new AtomicBoolean(false);
public final AtomicBoolean isdee = new AtomicBoolean(false);
public final AtomicBoolean iscmx = new AtomicBoolean(false);
public final AtomicBoolean iscqv = new AtomicBoolean(false);
public final AtomicBoolean isrrf = new AtomicBoolean(false);
public final AtomicBoolean isrrr = new AtomicBoolean(false);
public final AtomicBoolean isrua = new AtomicBoolean(false);
public final AtomicBoolean isrur = new AtomicBoolean(false);
public final AtomicBoolean issmh = new AtomicBoolean(false);
public final AtomicBoolean isscc = new AtomicBoolean(false);
public final AtomicBoolean issmc = new AtomicBoolean(false);
public final AtomicBoolean issrp = new AtomicBoolean(false);
public final AtomicBoolean istab = new AtomicBoolean(false);
public final AtomicBoolean istaq = new AtomicBoolean(false);
public final AtomicBoolean iszmd = new AtomicBoolean(false);
public final AtomicBoolean isvnn = new AtomicBoolean(false);
public final AtomicBoolean isznn = new AtomicBoolean(false);
public final AtomicBoolean islnn = new AtomicBoolean(false);
public final AtomicBoolean issys = new AtomicBoolean(false);
public final Constants.OseSegInstance seginstance;

public SegmentDefinition(OseErrorContextInterface c,int ord,String acr,String idv,long len)
{
super(c);
sortOrder=ord; acronym=acr.trim(); segIdVersion=idv;
length=len;
// acronym and segIdVersion must be assigned before this call, because the quick-ref flags are
// computed from them.
computeQuickRefValues();
seginstance = StringHelper.getSegInstance(acr);
}

/**
 * @see BaseDefinition#computeQuickRefValues
 *
 */
@Override
public synchronized void computeQuickRefValues()
{
super.computeQuickRefValues();
String acro = this.acronym;
// This is one else-if chain, so at most one acronym flag is set. The V00, L00 and Z00 tests run
// only when the acronym matches none of the names listed.
if ("SMH".equalsIgnoreCase(acro)) { this.issmh.set(true); } else
if ("SCC".equalsIgnoreCase(acro)) { this.isscc.set(true); } else
if ("SMC".equalsIgnoreCase(acro)) { this.issmc.set(true); } else
if ("SRP".equalsIgnoreCase(acro)) { this.issrp.set(true); } else
if ("AQO".equalsIgnoreCase(acro)) { this.isaqo.set(true); } else
if ("HQO".equalsIgnoreCase(acro)) { this.ishqo.set(true); } else
if ("RQO".equalsIgnoreCase(acro)) { this.isrqo.set(true); } else
if ("XQO".equalsIgnoreCase(acro)) { this.isxqo.set(true); } else
if ("CQV".equalsIgnoreCase(acro)) { this.iscqv.set(true); } else
if ("CMX".equalsIgnoreCase(acro)) { this.iscmx.set(true); } else
if ("DEE".equalsIgnoreCase(acro)) { this.isdee.set(true); } else
if ("DNX".equalsIgnoreCase(acro)) { this.isdnx.set(true); } else
if ("RRF".equalsIgnoreCase(acro)) { this.isrrf.set(true); } else
if ("RRR".equalsIgnoreCase(acro)) { this.isrrr.set(true); } else
if ("RUA".equalsIgnoreCase(acro)) { this.isrua.set(true); } else
if ("RUR".equalsIgnoreCase(acro)) { this.isrur.set(true); } else
if ("TAB".equalsIgnoreCase(acro)) { this.istab.set(true); } else
if ("TAQ".equalsIgnoreCase(acro)) { this.istaq.set(true); } else
if ("ZMD".equalsIgnoreCase(acro)) { this.iszmd.set(true); } else
if (SegmentDefinition.isV00Segment(this.segIdVersion)) { this.isvnn.set(true); } else
if (SegmentDefinition.isL00Segment(this.segIdVersion)) { this.islnn.set(true); } else
if (SegmentDefinition.isZ00Segment(this.segIdVersion)) { this.isznn.set(true); }
// The system test sits outside the chain, so issys can be set together with an acronym flag.
if (SegmentDefinition.isSystemSegment(this.segIdVersion)) { this.issys.set(true); }
}


public SegmentDefinition(SegmentDefinition d)
{
super(d.getErrorContext());
// The copy does not take the version key, fields, versioned segments, lookup key field or
// linkCount. Its version key stays "", so addVersionedSegment ignores the copy.
this.sortOrder = d.sortOrder;
this.acronym = d.acronym;
this.segIdVersion = d.segIdVersion;
this.segIdx = d.segIdx;
this.length = d.length;
this.stubLen = d.stubLen;
this.agsIO = d.agsIO;
this.oseIO = d.oseIO;
this.lookup_field_name = d.lookup_field_name;
computeQuickRefValues();
this.seginstance = StringHelper.getSegInstance(d.acronym);
// The MEH table description is shared by reference with the source.
meh = d.meh;
}

/**
 * Indexes a field by name in the managed collection. This method also
 * remembers the field when it is the lookup key field for the segment.
 *
 * @param d The non-null field to add.
 * @throws NullPointerException if the the parameter is null.
 *
 */
private synchronized void _addField(FieldDefinition d)
{
// The lookup key field is recorded before the duplicate check, so a later field with the same name
// still replaces it here.
if (d.isLookupKey()) { this.vsegkeyvalfld = d; }
if (this.getField(d) != null) { return; }
// The first field with a given name wins. getField trims and lowercases the name, so a field is
// found only if it was stored under a trimmed, lowercase name.
this.fields.put(d.getName(), d);
}

/**
 * Indexes a field by name in the managed collection, and aligned to the versioned
 * segments held by this segment. Stub fields are added to this segment and to all
 * versioned segments; other fields are added to the co versioned segments, or to the
 * mover versioned segment whose version matches the field version.
 *
 * @param d The non-null field to add.
 * @throws NullPointerException if the the parameter is null.
 *
 */
public synchronized void addField(FieldDefinition d)
{
// Versioned segments must be registered through addVersionedSegment before their fields are added;
// segments registered later receive none of the earlier fields.
if (!this.isVersionedSegment()) { this._addField(d); return; }
boolean isNonStub = false;
// A field starting before the stub length belongs to the stub and is kept on this segment.
// isNonStub is true for such a field. For example, with a stub length of 20, a field at position 5
// is kept here.
if (d.getStartPosition()<this.getStubLength()) { this._addField(d);isNonStub = true; }
Iterator<SegmentDefinition>iter=null;
if (this.isCoVersioned())
	{
	// Every co-versioned segment receives every field, whatever the field version.
	iter = getCoSegmentIterator();
	if (iter==null) { return; }
	while (iter.hasNext())
		{
		iter.next()._addField(d);
		}
	return;
	}
if (this.isMoVersioned()) { iter = getMoSegmentIterator(); }
if (iter == null) { return; }
SegmentDefinition mover = null;
while (iter.hasNext())
	{
	mover = iter.next();
	// Stub fields go to every mover segment. Other fields go only to the mover whose version key
	// equals the field version. For example, a field at position 25 with version "02" reaches only
	// the mover keyed "02".
	if (!isNonStub && (mover.getMetadataVersion()==null || !mover.getMetadataVersion().equals(d.getVersion()))) { continue; }
	mover._addField(d);
	}
}


/**
 * Transfers fields from this segment onto a target segment.
 * This method returns no value.
 *
 * @param seg a segment of any type which is a target for the field copy.
 *
 * @throws NullPointerException if the target is null.
 */
public void copyFieldsTo(SegmentDefinition seg)
{
// getFields returns only this segment's own fields; for a versioned segment these are only its
// stub fields.
for (FieldDefinition f: this.getFields()) { seg.addField(f); }
}


/**
 * Stores a reference to a versioned segment onto this object..
 * The segment is either a 'co' versioned or a
 * 'mover' versioned segment, depending on the type
 * of this object.
 *
 * @param seg
 */
public synchronized void addVersionedSegment(SegmentDefinition seg)
{
String key=seg.getMetadataVersion();
// A segment with an empty version key is ignored. A second segment with the same key replaces the
// first.
if (key==null || key.length()==0) { return; }
// Any segment that is not mover versioned, including a non-versioned one, stores into the co map.
if (this.isMoVersioned()) { this.moSegs.put(key,seg); }
else                      { this.coSegs.put(key,seg); }
}

public String getAcronym() { return this.acronym; }

public String getAGSIOType() { return this.agsIO; }

public SegmentDefinition getCoSegment(String key) { return coSegs.get(key); }

/**
 * @return an Iterator for the co versioned segments.
 *
 */
public Iterator<SegmentDefinition> getCoSegmentIterator() { return this.coSegs.values().iterator(); }

public String getMehDataColumnName() {
		if (getMehTableDefinition() != null) { return getMehTableDefinition().getDatacol(); }
		return null;
		}
public String getMehSigVersionColumnName() {
		if (getMehTableDefinition() != null) { return getMehTableDefinition().getVercol(); }
		return null;
		}

public FieldDefinition getField(FieldDefinition d) {
		if (d == null) { return null; }
		return this.getField(d.getName()); }

public Collection<FieldDefinition> getFields() { return fields.values(); }
public FieldDefinition getField(String name) {
		if (StringUtil.isEmpty(name)) { return null; }
		return this.fields.get(name.trim().toLowerCase()); }
public int getFieldCount() { return this.fields.size(); }
public Iterator<FieldDefinition> getFieldIterator() { return this.fields.values().iterator(); }
/**
 * The long length is narrowed to int; values above Integer.MAX_VALUE wrap.
 */
public int getLength() { return (int)this.length; }
public MehTableParams getMehTableDefinition() { return this.meh; }
public SegmentDefinition getMoSegment(String key) { return moSegs.get(key); }

public boolean isStub() {
		if (!this.isVersionedSegment()) { return false; }
		return this.getVariableFieldLength() == 0; }

/**
 * @return an Iterator for the mover versioned segments.
 */
public Iterator<SegmentDefinition> getMoSegmentIterator() { return this.moSegs.values().iterator(); }

/**
 * For example, a length of 120 with a stub length of 40 gives 80. The segment is a stub when the
 * result is 0.
 */
public int getVariableFieldLength() { return (int)(this.getLength() - this.getStubLength()); }

public String getOSEIOType() { return this.oseIO; }

public String getSegIdVersion() { return this.segIdVersion; }

public Integer getSortOrder() { return new Integer(sortOrder); }

public long getStubLength() { return this.stubLen; }

public String getTransactionLookUpFieldName() { return this.lookup_field_name; }

public String getMehSegIdx()
{
// Only V00 and Z00 segments carry a MEH segment index; all others get "".
if (!(isV00Segment() || isZ00Segment())) { return ""; }
if (this.segIdx==null)
	{
	// When unset, the index is filled in lazily from acronym characters 1-2, e.g. "V07" gives
	// "07". An acronym shorter than three characters throws here.
	segIdx = getAcronym().substring(1,3);
	}
return this.segIdx;
}

public synchronized void setMehSegIdx(String idx)
{
if (StringUtil.isEmpty(idx)) { return; }
// "7" is stored as "07". Longer values are stored unchanged. An empty value leaves any earlier
// index in place.
if (idx.length()==1)
	{
	this.segIdx = "0" + idx;
	}
else this.segIdx = idx;
}

public String getMetadataVersion() { return this.metadatakey; }


public boolean hasAnyNonStub()
{
if (this.isV00Segment() && this.moSegs!=null)
	{
	// V00 segments search the mover map, while Z00 and L00 segments search the co map. Every other
	// segment returns false.
	for (SegmentDefinition s : this.moSegs.values()) { if (!s.isStub()) return true; }
	}
else
	if ((this.isZ00Segment() || this.isL00Segment()) && this.coSegs!=null)
		{
		for (SegmentDefinition s : this.coSegs.values()) { if (!s.isStub()) return true; }
		}
return false;
}

/**
 * When several versioned segments are non-stub, which one is returned follows hash map order, not
 * version order.
 */
public SegmentDefinition getAnyNonStub()
{
if (this.isV00Segment() && this.moSegs!=null)
	{
	for (SegmentDefinition s : this.moSegs.values()) { if (!s.isStub()) return s; }
	}
else
	if ((this.isZ00Segment() || this.isL00Segment()) && this.coSegs!=null)
		{
		for (SegmentDefinition s : this.coSegs.values()) { if (!s.isStub()) return s; }
		}
return null;
}

/**
 * This is true for a versioned segment with a variable part that has no lookup field names, so the
 * version must be chosen some other way.
 */
public boolean hasComplexKey() { return this.isVersionedSegment() && this.getVariableFieldLength()>0 && StringUtil.isEmpty(this.lookup_field_name); }

/**
 * @param d
 *
 * @return true if the parameter is a stub field for this segment.
 *
 */
public boolean isApiField(FieldDefinition d) { if (d.getStartPosition()<this.getStubLength()) return true; return false; }

/**
 * @return true if this is a co-versioned segment type.
 *
 */
public boolean isCoVersioned()
{
return this.islnn.get() || this.isznn.get();
}

/**
 * @return true if the segment description corresponds to the L00 segment instance.
 *
 * @see #isV00Segment()
 * @see #isZ00Segment()
 */
public boolean isL00Segment()
{
return this.islnn.get();
}

/**
 * @return true if this is a managed segment: a system, versioned, RRF, CQV,
 * CMX or ZMD segment, but never the SCC segment.
 *
 */
public boolean isManagedSegment()
{
// The SCC test comes first because an SCC segment with a "00" id also has issys set.
if (this.isscc.get()) { return false; }
if (this.issys.get() || this.isznn.get() || this.isvnn.get() || this.islnn.get() || this.isrrf.get() ||
		this.iscqv.get() || this.iscmx.get() || this.iszmd.get()) { return true; }
return false;
}

/**
 * @see #isV00Segment()
 *
 */
public boolean isMoVersioned()
{
return this.isvnn.get();
}

/**
 * @return true if this is the ZMD segment.
 *
 */
public boolean isZMD() { return this.iszmd.get(); }

public boolean isAQO() { return this.isaqo.get(); }

/**
 * @return true if this is the SCC segment.
 *
 */
public boolean isSCC() { return this.isscc.get(); }


public boolean isCQV() { return this.iscqv.get(); }

public boolean isSMH() { return this.issmh.get(); }

/**
 * setMehSegInfo must have been called first, since the table description starts as null.
 */
public boolean isUseBlobData() { return this.meh.isUseBlobData(); }

/**
 * @see #isMoVersioned()
 *
 */
public boolean isV00Segment() { return this.isvnn.get(); }

/**
 * @return true if this is a co versioned or mover versioned segment.
 *
 */
public boolean isVersionedSegment() { return this.isCoVersioned() || this.isMoVersioned(); }

/**
 * @return true if this segment is either a versioned segment or the
 * CQV segment.
 *
 */
public boolean isVariableLengthSegment()
{
return this.isVersionedSegment() || this.iscqv.get();
}

/**
 * @see #isCoVersioned()
 *
 */
public boolean isZ00Segment() { return this.isznn.get(); }

public synchronized void setAGSIOType(String val) { this.agsIO = val; }

public synchronized void setLength(long l) { this.length=l; }

/**
 * Stores the MEH table description for this segment, and applies it to
 * any versioned segments assigned to this segment.
 *
 * @param t A non-null MehTableParams object.
 *
 */
public synchronized void setMehSegInfo(MehTableParams t)
{
if (SystemContext.getTraceMetadata())
	{
	StringBuilder sb = new StringBuilder();
	sb.append(this.acronym);sb.append(" ");sb.append(toStringNameVal("sigver",this.metadatakey));
	sb.append(t.toString());
	traceInitMetadata(" seg use tbl ",sb.toString());
	}
// The table description reaches only the versioned segments registered so far; ones added
// afterwards keep their own value.
if (this.moSegs!=null)
	{
	for (SegmentDefinition d: this.moSegs.values()) { d.meh=t; }
	}
if (this.coSegs!=null)
	{
	for (SegmentDefinition d: this.coSegs.values()) { d.meh=t; }
	}
this.meh = t; // for 'this' object.
}

/**
 * Builds the MEH table description for this segment from the given
 * database parameters and assigns it to this segment and all versioned
 * segments defined under this one.
 *
 * @param db A fully specified DbParams object.
 *
 */
public synchronized void setMehSegInfo(DbParams db)
{
MehTableParams t = new MehTableParams(db,this.seginstance);
// The table description is built from an empty property set, keyed by this acronym.
t.use(new Properties(),this.getAcronym());
this.setMehSegInfo(t);
}

/**
 * @param val
 *
 */
public synchronized void setOSEIOType(String val) { this.oseIO = val; }

/**
 * @param l
 *
 */
public synchronized void setStubLength(long l) { this.stubLen=l; }

/**
 * A null name throws on trim.
 */
public synchronized void setTransactionLookUpFieldName(String s) { this.lookup_field_name=s.trim(); }

/**
 * Returns a sorted collection of segment definitions, based on the
 * metadata key.
 *
 * @param ismover
 *
 * @return A collection of mover or co versioned segments, depending
 * on the argument.
 *
 */
public Collection<SegmentDefinition>getSegmentsSorted(boolean ismover)
{
// Keys sort as strings, so "10" comes before "9".
TreeMap<String,SegmentDefinition>sorted = new TreeMap<String,SegmentDefinition>();
Collection<SegmentDefinition>segs = null;
if (ismover) { segs = this.moSegs.values(); }
else         { segs = this.coSegs.values(); }
for (SegmentDefinition s : segs)
	{
	sorted.put(s.metadatakey,s);
	}
return sorted.values();
}

/**
 * @param d A SegmentDefinition object to compare against.
 *
 * @return true if every versioned segment of this object matches the
 * corresponding versioned segment of the parameter, including its fields.
 *
 */
public boolean equals(SegmentDefinition d)
{
if (d==null) return false;
// This overloads rather than overrides Object.equals. It compares only the versioned segments held
// by this object, not this segment's own basic values or fields. Versioned segments held only by d
// are not visited.
for (SegmentDefinition s: getSegmentsSorted(false))
	{
	SegmentDefinition sd=d.getCoSegment(s.getMetadataVersion());
	// A missing counterpart makes equalsBasic return false before its field count is read.
	if (!s.equalsBasic(sd)) return false;
	if (!compareInts("numflds",s.getFieldCount(),sd.getFieldCount())) return false;
	for (FieldDefinition f : s.getFields())
		{
		FieldDefinition f2 = sd.getField(f.getName());
		if (!f.equals(f2)) { return false; }
		}
	}
for (SegmentDefinition s: getSegmentsSorted(true))
	{
	SegmentDefinition sd=d.getMoSegment(s.getMetadataVersion());
	if (!s.equalsBasic(sd)) { return false; }
	if (!compareInts("numflds",s.getFieldCount(),sd.getFieldCount())) { return false; }
	for (FieldDefinition f : s.getFields())
		{
		FieldDefinition f2 = sd.getField(f.getName());
		if (!f.equals(f2)) { return false; }
		}
	}
return true;
}

public boolean equalsBasic(SegmentDefinition d)
{
// Fields and the MEH table description are not part of this comparison.
if (d==null) { return false; }
if (!compareInts("order",this.sortOrder,d.sortOrder)) return false;
if (!compareStrings("acro",this.acronym,d.acronym)) return false;
if (!compareStrings("segver",this.segIdVersion,d.segIdVersion)) return false;
if (!compareLongs("len",this.length,d.length)) return false;
if (!compareStrings("FMCP",this.oseIO,d.oseIO)) return false;
if (!compareStrings("SFME",this.agsIO,d.agsIO)) return false;
if (!compareLongs("stublen",this.stubLen,d.stubLen)) return false;
if (!compareStrings("sigver",this.metadatakey,d.metadatakey)) return false;
if (!compareStrings("loKey",this.lookup_field_name,d.lookup_field_name)) return false;
if (!compareStrings("segidx",this.segIdx,d.segIdx)) return false;
return true;
}

@Override
public String toString(boolean sn)
{
StringBuilder sb = new StringBuilder();
sb.append(this.toStringNameVal("order",this.sortOrder,sn));
sb.append(this.toStringNameVal("acro",this.acronym,sn));
sb.append(this.toStringNameVal("segver",this.segIdVersion,sn));
sb.append(this.toStringNameVal("len",this.length,sn));
sb.append(this.toStringNameVal("FMCP",this.oseIO,sn));
sb.append(this.toStringNameVal("SFME",this.agsIO,sn));
// In short form a zero stub length is left out.
if (!sn || this.stubLen>0L) { sb.append(this.toStringNameVal("stublen",this.stubLen,sn)); }
sb.append(this.toStringNameValOptional("sigver",this.metadatakey,sn));
sb.append(this.toStringNameValOptional("loKey",this.lookup_field_name,sn));
sb.append(this.toStringNameValOptional("segidx",this.segIdx,sn));
if (!this.isStub() && this.meh!=null)
	{
	sb.append(this.toStringNameValOptional("name",this.meh.getTableName(),sn));
	}
return sb.toString();
}

public void log(Logger l,boolean dofields,boolean ispii,boolean ascsv)
{
(l != null ? l : log).info(this.toString(!ascsv));
if (!dofields) { return; }
for (FieldDefinition f : this.getFields())
	{
	f.log(l,ispii,ascsv);
	}
}

public void logAll(Logger l,boolean dofields,boolean piionly,boolean ascsv)
{
this.log(l,dofields,piionly,ascsv);
// Output order is this segment, then the co segments, then the mover segments, each in version key
// order. writeAll and writeAllUTF follow the same order.
for (SegmentDefinition s : getSegmentsSorted(false)) { s.log(l,dofields,piionly,ascsv); }
for (SegmentDefinition s : getSegmentsSorted(true)) { s.log(l,dofields,piionly,ascsv); }
}

@Override
public void log()
{
super.log();
logAll(this.log, false, false, false);
if (this.meh!=null) { this.meh.log(); }
}

public void writeAll(BufferedWriter w,boolean ascsv) throws IOException
{
this.write(w,ascsv);
for (SegmentDefinition s : getSegmentsSorted(false)) { s.write(w,ascsv); }
for (SegmentDefinition s : getSegmentsSorted(true)) { s.write(w,ascsv); }
}

public void writeAllUTF(DataOutputStream out,boolean ascsv) throws IOException {
this.writeUTF(out,ascsv);
for (SegmentDefinition s : getSegmentsSorted(false)) { s.writeUTF(out,ascsv); }
for (SegmentDefinition s : getSegmentsSorted(true)) { s.writeUTF(out,ascsv); }
}

/*
 * segkeyval processing block
 */
private FieldDefinition vsegkeyvalfld = null;
private FieldDefinition[]keyfields = null;

/**
 * This is null until updateQuickRefValues has run with a non-empty lookup field name.
 */
public FieldDefinition[] getTransactionLookupFieldDefs()
{
return this.keyfields;
}

private synchronized void _updateQuickRefValues(TransactionMetadata meta)
	{
	// lookup_field_name holds the blank separated lookup key field names.
	// If it is blank, exit.
	String keyname = this.lookup_field_name;
	// With no lookup names, keyfields keeps its previous value, possibly null.
	if (StringUtil.isEmpty(keyname)) { return; }
	// Consecutive blanks produce empty names, which are skipped: "acct  card" splits into "acct",
	// "" and "card".
	String[]keypartnames = keyname.split(" ");
	int keycount = 0;
	// Mark each resolvable key field and count them; unresolved names
	// are reported and skipped.
	for (int i=0;i<keypartnames.length;i++)
		{
		String s = keypartnames[i];
		if (StringUtil.isEmpty(s)) { continue; }
		FieldDefinition fld = meta.findField(s);
		if (fld==null)
			{
			// An unresolved name is reported and left out of keyfields.
			this.getErrorContext().throttleError(log,"5385",this.acronym + " " + s);
			}
		else
			{
			keycount++;
			fld.isKeyForSeg.set(true);
			}
		}
	//
	// Setup the key parts.
	//
	keyfields = new FieldDefinition[keycount];
	// The second pass repeats the lookups to fill an array sized by the first pass, keeping the
	// order of the names.
	int fldcounter = 0;
	for (int i=0;i<keypartnames.length && fldcounter<keycount;i++)
		{
		String s = keypartnames[i];
		if (StringUtil.isEmpty(s)) { continue; }
		FieldDefinition fld = meta.findField(s);
		if (fld!=null) { keyfields[fldcounter++] = fld; }
		}
	}

/* (non-Javadoc)
 * @see com.ralnoro.finserv.creditfraud.ose.metadata.BaseDefinition#updateQuickRefValues(com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata)
 */
@Override
public synchronized void updateQuickRefValues(TransactionMetadata meta) {
	super.updateQuickRefValues(meta);
	this._updateQuickRefValues(meta);
	// Versioned segments get only their own key-field setup here, not the base class update.
	if (!this.isVersionedSegment()) { return; }
	Iterator<SegmentDefinition>iter = null;
	if (this.isCoVersioned()) { iter = getCoSegmentIterator(); }
	else                      { if (this.isMoVersioned()) { iter = getMoSegmentIterator(); } }
	if (iter!=null)
		{
		while (iter.hasNext()) { iter.next()._updateQuickRefValues(meta); }
		return;
		}
	}

public FieldDefinition getMehKeyFieldDef() {
		return this.vsegkeyvalfld;
		}

}
