/*
 * Holds one segment row of layout metadata: its id, its segment id with version, its fixed byte
 * length, its acronym and a rule access flag. MetadataService indexes segments by the first six
 * characters of segIdVersion and by upper-cased acronym, and skips over a segment in a message by
 * its length.
 */
package com.ralnoro.finserv.creditfraud.metadata;

public class SegmentDefinition
{
   private Integer segmentId;

   private String segIdVersion;

   /**
    * The byte span used to skip this segment during message scans; for V0 segments the span is
    * read from the message instead.
    */
   private Integer length;

   private String acronym;

   private String ruleAccessibleInd;

   public String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append("Segment: ");
      buf.append(" seg id=").append(segmentId);
      buf.append(" segIdVersion=").append(segIdVersion);
      buf.append(" length=" + length);
      buf.append(" acronym=" + acronym);
      buf.append(" ruleAccessibleInd=" + ruleAccessibleInd);
      return buf.toString();
   }

   public Integer getSegmentId()
   {
      return segmentId;
   }

   public void setSegmentId(Integer segmentId)
   {
      this.segmentId = segmentId;
   }

   public String getSegIdVersion()
   {
      return segIdVersion;
   }

   public void setSegIdVersion(String segIdVersion)
   {
      this.segIdVersion = segIdVersion;
   }

   public Integer getLength()
   {
      return length;
   }

   public void setLength(Integer length)
   {
      this.length = length;
   }

   public String getAcronym()
   {
      return acronym;
   }

   public void setAcronym(String acronym)
   {
      this.acronym = acronym;
   }

   public String getRuleAccessibleInd()
   {
      return ruleAccessibleInd;
   }

   public void setRuleAccessibleInd(String ruleAccessibleInd)
   {
      this.ruleAccessibleInd = ruleAccessibleInd;
   }
}
