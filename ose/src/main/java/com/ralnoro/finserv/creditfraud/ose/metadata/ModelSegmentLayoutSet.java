package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * contains a set of segment defs for a given segment name/id
 * in an included OK file
 *
 */
public class ModelSegmentLayoutSet extends BaseDefinition
{
  /**
   * Taken from the first segment added, and never replaced.
   */
  private String lookup_field_name = null;
  public SegmentDefinition headsegdef = null;
  private final ConcurrentHashMap<String, ModelSegmentDefinition> segments;
  public final AtomicInteger maxseglength;
  public final String acro;

  public ModelSegmentLayoutSet(OseErrorContextInterface c, String acronym)
  {
    super(c);
    segments = new ConcurrentHashMap<String, ModelSegmentDefinition>();
    maxseglength = new AtomicInteger(0);
    acro = acronym;
  }

  /**
   * A different key from a later segment logs 5388 but keeps the first key. A duplicate content
   * version logs 5387, and the new definition replaces the old one.
   */
  public void addSegment(ModelSegmentDefinition s)
  {
    // find first seg/content version level lookup key
    // sanity check
    String key = s.getSegmentKey();
    if (lookup_field_name != null && !StringUtil.equals(lookup_field_name, key))
    {
      getErrorContext().throttleError(log, "5388", "");
    }
    if (lookup_field_name == null)
      lookup_field_name = key;
    ModelSegmentDefinition d = getSegment(s.getSegmentContentVersion());
    if (d != null)
    {
      // duplicate found
      getErrorContext().throttleError(log, "5387", d.toString());
    }
    setMaxSegLength(s.getSegmentDataLength());
    segments.put(s.getSegmentContentVersion(), s);
  }

  /**
   * Fails with 5391 only when the transaction metadata has no segment for this acronym. A content
   * version without a co-segment logs 5392 and is skipped. headsegdef changes only on success.
   */
  public boolean createSegmentDefs(TransactionMetadata meta)
  {
    SegmentDefinition headdef = meta.getSegment(acro);
    if (headdef == null)
    {
      getErrorContext().throttleError(log, "5391", "No segment found for " + this.toString());
      return false;
    }
    // Make a copy of the segdef but with the input length expanded to include all fields
    // from all segment content versions in the same semantic segment
    SegmentDefinition headcopy = new SegmentDefinition(headdef);
    headcopy.setMehSegInfo(headdef.getMehTableDefinition());
    headcopy.setTransactionLookUpFieldName(this.lookup_field_name);
    // For example, a longest version of 120 plus a stub of 20 gives 140.
    headcopy.setLength(this.maxseglength.get() + headdef.getStubLength());
    // link ALL sub segment contents to the head segment
    for (ModelSegmentDefinition d : getSegments())
    {
      String cver = d.getSegmentContentVersion();
      SegmentDefinition sdef = headdef.getCoSegment(cver);
      if (sdef != null)
      {
        // do this first to add the header and the segkey
        traceInitMetadata(cver + " " + acro + " adding segs " + headcopy.toString());
        headcopy.addVersionedSegment(sdef);
        // then add this same version's other fields to the head
        sdef.copyFieldsTo(headcopy);
      }
      else
      {
        getErrorContext().throttleError(log, "5392", d.toString());
      }
    }

    // headcopy is complete for all versions within semantic seg
    headcopy.updateQuickRefValues(meta);
    headsegdef = headcopy;
    return true;
  }

  /**
   * Needs headsegdef to be set by a successful createSegmentDefs, or it throws
   * NullPointerException.
   */
  public int verifySegmentDefs()
  {
    int numbad = 0;
    for (ModelSegmentDefinition d : getSegments())
    {
      String cver = d.getSegmentContentVersion();
      SegmentDefinition segdef = headsegdef.getCoSegment(cver);
      if (segdef == null)
      {
        numbad++;
        getErrorContext().throttleWarn(log, "5393", d.toString());
      }
    }
    return numbad;
  }

  /**
   * Only this set's versions are checked against v. Extra versions in v are ignored, so
   * a.equals(b) may differ from b.equals(a).
   */
  public boolean equals(ModelSegmentLayoutSet v)
  {
    for (ModelSegmentDefinition d : getSegments())
    {
      ModelSegmentDefinition d2 = v.getSegment(d.getSegmentContentVersion());
      if (!d.equals(d2))
        return false;
    }
    return true;
  }

  public SegmentDefinition getAsSegDef()
  {
    return headsegdef;
  }

  private ModelSegmentDefinition getSegment(String key)
  {
    String s = key.trim();
    return segments.get(s);
  }

  public Collection<ModelSegmentDefinition> getSegments()
  {
    return segments.values();
  }

  /**
   * The length only grows, so the largest length across all versions is kept.
   */
  public void setMaxSegLength(int length)
  {
    if (length > this.maxseglength.get())
      this.maxseglength.set(length);
  }

  @Override
  public String toString(boolean shortname)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(this.toStringNameVal("acro", acro, shortname));
    sb.append(this.toStringNameVal("len", maxseglength.get(), shortname));
    sb.append(this.toStringNameValOptional("loKey", lookup_field_name, shortname));
    return sb.toString();
  }
}
