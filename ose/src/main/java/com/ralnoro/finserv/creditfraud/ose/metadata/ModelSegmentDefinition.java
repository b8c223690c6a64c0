/*
 * Holds one parsed package row: package name, content version, segment acronym, data length, key
 * field and segment id, all fixed at construction. fromCSV builds it from a comma-separated line,
 * equals compares all six fields in turn, and toString lists them by name.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

/**
 * Every row in OK file or dictionary
 */
public class ModelSegmentDefinition extends BaseDefinition
{
  private final String name;
  private final String segcontentver;
  private final int seglen;
  private final String segacro;
  private final String segkey;
  private final String segidx;

  public static ModelSegmentDefinition fromCSV(OseErrorContextInterface c, String csv)
  {
    String pkg = "";
    String contver = "";
    String segacro = "";
    int seglen = 0;
    String keyfield = "";
    String segid = "";
    // package,contentversion,acronym,length,key,segmentid
    String parts[] = csv.split(",");
    String cur = null;
    for (int i = 0; i < parts.length; i++)
    {
      cur = parts[i];
      if (cur == null)
        continue;
      cur = cur.trim();
      // Each field is trimmed, so "PKG1, 02 ,ADR,120,ACCT,7" gives package PKG1, version 02,
      // acronym ADR, length 120, key ACCT and id 7.
      if (i == 0)
        pkg = cur;
      else if (i == 1)
        contver = cur;
      else if (i == 2)
        segacro = cur;
      else if (i == 3 && StringUtil.isDigit(cur))
      {
        try
        {
          seglen = Integer.parseInt(cur);
        }
        catch (IllegalArgumentException e)
        {
          LogHelper.ignoreIllegalArgException(log, e);
        }
      }
      else if (i == 4)
        keyfield = cur;
      else if (i == 5)
        segid = cur;
    }
    ModelSegmentDefinition def = new ModelSegmentDefinition(c, pkg,
      contver, segacro, seglen, keyfield, segid);
    return def;
  }

  public ModelSegmentDefinition(OseErrorContextInterface c, String pkg,
    String contver, String acronym, int length, String key, String idx)
  {
    super(c);
    name = pkg;
    segcontentver = contver;
    segacro = acronym;
    seglen = length;
    segkey = key;
    segidx = idx;
  }

  public String getName()
  {
    return name;
  }

  public String getSegmentAcronym()
  {
    return segacro;
  }

  public String getSegmentContentVersion()
  {

    return segcontentver;
  }

  public String getSegmentIndex()
  {
    return segidx;
  }

  public int getSegmentDataLength()
  {
    return seglen;
  }

  public String getSegmentKey()
  {
    return segkey;
  }

  /**
   * Returns false at the first differing field; the length is compared directly rather than
   * through compareStrings.
   */
  public boolean equals(ModelSegmentDefinition v)
  {
    if (!this.compareStrings("name", name, v.name))
      return false;
    if (!this.compareStrings("sigver", this.segcontentver, v.segcontentver))
      return false;
    if (!this.compareStrings("acro", this.segacro, v.segacro))
      return false;
    if (this.getSegmentDataLength() != v.getSegmentDataLength())
      return false;
    if (!this.compareStrings("key", this.segkey, v.segkey))
      return false;
    if (!this.compareStrings("segidx", this.segidx, v.segidx))
      return false;
    return true;
  }

  @Override
  public String toString(boolean sn)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(this.toStringNameVal("name", this.name, sn));
    sb.append(this.toStringNameVal("sigver", this.segcontentver, sn));
    sb.append(this.toStringNameVal("acro", this.segacro, sn));
    sb.append(this.toStringNameVal("len", this.seglen, sn));
    sb.append(this.toStringNameVal("key", this.segkey, sn));
    sb.append(this.toStringNameVal("segidx", this.segidx, sn));
    return sb.toString();
  }
}
