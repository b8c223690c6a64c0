/*
 * Groups model segment rows by segment acronym into ModelSegmentLayoutSet objects and records each
 * row's content version in arrival order. After all rows are added, createSegmentDefs must run
 * against TransactionMetadata. getAsSegDefs, getSegDef, hasComplexKey and verifySegmentDefs depend
 * on it because they read the head segment definition each layout set builds there. Writing,
 * logging and toString walk the rows sorted by acronym and then content version, so output order
 * does not depend on hash-map order.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 *
 * compile time or init time metadata package
 * dynamic/updateable version is lookup
 *
 * based on name, version ID
 */
public class ModelDefinition extends BaseDefinition
{
  public final String name;
  public final ConcurrentHashMap<String, ModelSegmentLayoutSet> segments;
  /**
   * Holds one entry per accepted row in the order added; repeated versions are kept.
   */
  public final List<String> contentversions;

  public ModelDefinition(OseErrorContextInterface c, String pkg)
  {
    super(c);
    segments = new ConcurrentHashMap<String, ModelSegmentLayoutSet>();
    contentversions = new ArrayList<String>();
    name = pkg;
  }

  public boolean addSegment(ModelSegmentDefinition s)
  {
    traceInitMetadata("  add mdlseg ", s.toString());
    // sanity check
    String contver = s.getSegmentContentVersion();
    // A row without a content version is rejected with error 5386 and leaves both the version list
    // and the segment map untouched.
    if (StringUtil.isEmpty(contver))
    {
      getErrorContext().throttleError(log, "5386", getName());
      return false;
    }
    contentversions.add(contver);

    // Rows that share an acronym go into one layout set, which is created on first use.
    ModelSegmentLayoutSet d = getSegment(s.getSegmentAcronym());
    if (d == null)
      d = new ModelSegmentLayoutSet(getErrorContext(), s.getSegmentAcronym());

    d.addSegment(s);
    segments.put(s.getSegmentAcronym(), d);
    return true;
  }

  public String getName()
  {
    return name;
  }

  private ModelSegmentLayoutSet getSegment(String segacro)
  {
    String s = segacro.trim();
    return segments.get(s);
  }

  public boolean createSegmentDefs(TransactionMetadata meta)
  {
    // Stops at the first layout set whose segment build fails and returns false; sets already
    // processed keep their built head definition.
    for (ModelSegmentLayoutSet s : getSegments())
    {
      if (!s.createSegmentDefs(meta))
        return false;
    }
    return true;
  }

  public List<SegmentDefinition> getAsSegDefs()
  {
    List<SegmentDefinition> segs = new ArrayList<SegmentDefinition>();
    for (ModelSegmentLayoutSet s : getSegments())
    {
      segs.add(s.getAsSegDef());
    }
    return segs;
  }

  private int getSegmentCount()
  {
    return segments.size();
  }

  Collection<ModelSegmentLayoutSet> getSegments()
  {
    return segments.values();
  }

  public Collection<ModelSegmentDefinition> getSegmentsSorted()
  {
    // Keyed by acronym followed by content version as text, so "ADR" and "02" give "ADR02" and
    // rows sort by acronym and then version.
    TreeMap<String, ModelSegmentDefinition> sorted = new TreeMap<String, ModelSegmentDefinition>();
    for (ModelSegmentLayoutSet s : getSegments())
    {
      for (ModelSegmentDefinition d : s.getSegments())
      {
        sorted.put(d.getSegmentAcronym() + d.getSegmentContentVersion(), d);
      }
    }
    return sorted.values();
  }

  public boolean hasComplexKey()
  {
    for (ModelSegmentLayoutSet s : getSegments())
    {
      // headsegdef stays null until createSegmentDefs has run for the set.
      if (s.headsegdef.hasComplexKey())
        return true;
    }
    return false;
  }

  /**
   * An overload rather than Object.equals: the segment counts must match, and each acronym here
   * must have an equal layout set in d.
   */
  public boolean equals(ModelDefinition d)
  {
    if (!this.compareInts("#seg", this.getSegmentCount(), d.getSegmentCount()))
      return false;
    for (String segacro : segments.keySet())
    {
      ModelSegmentLayoutSet msd = segments.get(segacro);
      ModelSegmentLayoutSet msd2 = d.getSegment(segacro);
      if (!msd.equals(msd2))
        return false;
    }
    return true;
  }

  @Override
  public String toString(boolean sn)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(this.toStringNameVal("name", this.name, !sn));
    sb.append(this.toStringNameVal("sigver", contentversions.toString(), !sn));
    for (ModelSegmentDefinition s : getSegmentsSorted())
    {
      sb.append(" ");
      sb.append(s.toString(sn));
    }
    return sb.toString();
  }

  @Override
  public void write(BufferedWriter w, boolean ascsv) throws IOException
  {
    for (ModelSegmentDefinition s : getSegmentsSorted())
    {
      s.write(w, ascsv);
    }
  }

  @Override
  public void writeUTF(DataOutputStream out, boolean ascsv) throws IOException
  {
    for (ModelSegmentDefinition s : getSegmentsSorted())
    {
      s.writeUTF(out, ascsv);
    }
  }

  @Override
  public void log(Logger l, boolean ascsv)
  {
    for (ModelSegmentDefinition s : getSegmentsSorted())
    {
      s.log(l, ascsv);
    }
  }

  /**
   * Writes the name and version list, then the full toString, to this class's logger at info
   * level, and writes each sorted row to l.
   */
  public void debug(Logger l, boolean ascsv)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(this.toStringNameVal("name", this.name, ascsv));
    sb.append(this.toStringNameVal("sigver", contentversions.toString(), ascsv));
    log.info(sb.toString());
    log.info(this.toString(ascsv));
    this.log(l, ascsv);
  }

  public SegmentDefinition getSegDef(String segacro)
  {
    ModelSegmentLayoutSet layout = getSegment(segacro);
    // Returns null for an unknown acronym; a known acronym also gives null until createSegmentDefs
    // has run.
    if (layout == null)
      return null;
    return layout.getAsSegDef();
  }

  /**
   * Totals, across all layout sets, the content versions that have no matching co-segment in the
   * built head definition; 0 means all were found.
   */
  public int verifySegmentDefs()
  {
    int numbad = 0;
    for (ModelSegmentLayoutSet s : getSegments())
    {
      numbad += s.verifySegmentDefs();
    }
    return numbad;
  }
}
