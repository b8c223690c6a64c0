/*
 * Supplies the metadata for API version 04.01.00. A static table maps each eight-character segment
 * ID-version string to a descriptor that holds the segment's short acronym, its byte length and
 * that same ID-version. The table is filled once, in the static initializer, when the class loads.
 * newTransactionMetadata returns a small stateless view whose getters return these class-wide
 * constants, so every instance shares the one map. The header entry uses ID-version "00000003" and
 * a length of 118 bytes.
 */
package com.ralnoro.finserv.creditfraud.bpi.metadata;

import com.ralnoro.finserv.creditfraud.bpi.transaction.APIVersion;

import java.util.Map;
import java.util.TreeMap;

public class TransactionMetadataFactory410
  extends TransactionMetadataFactory
{
  /**
   * Reported unchanged by getAPIVersion on every metadata instance this factory creates.
   */
  private static final APIVersion API_VERSION = new APIVersion("04.01.00");
  /**
   * Header ID-version for this protocol; it is also the key of the SMH entry in the table below.
   */
  private static final String SMH_VERSION_ID = "00000003";
  /**
   * A raw TreeMap keyed by ID-version string, so iteration follows string order, not insertion
   * order: "00000003" (SMH) comes first and "13010000" (RHX) comes last. Nothing wraps it as
   * unmodifiable, so anything put into it through getSegmentDescriptors is seen by every metadata
   * instance.
   */
  private static final Map<String, SegmentDescriptor> map = new TreeMap();
  
  static
  {
    // Each key repeats the descriptor's own ID-version, so map.get(id).getSegmentIDVersion()
    // equals id. For example, "01000003" yields RRR with length 282. Lengths run from 13 (DNR) to
    // 1366 (GRX). The SMH length of 118 equals SMHSegment.SEGMENT_LENGTH. A later put with a key
    // already present would silently replace the earlier descriptor.
    map.put("00000003", new SegmentDescriptorImpl("SMH", 118, "00000003"));
    map.put("00000201", new SegmentDescriptorImpl("SRP", 298, "00000201"));
    map.put("00000300", new SegmentDescriptorImpl("SUS", 48, "00000300"));
    map.put("00000400", new SegmentDescriptorImpl("SDA", 106, "00000400"));
    map.put("00000500", new SegmentDescriptorImpl("SCC", 137, "00000500"));
    map.put("00000600", new SegmentDescriptorImpl("SMC", 38, "00000600"));
    map.put("01000003", new SegmentDescriptorImpl("RRR", 282, "01000003"));
    map.put("01001003", new SegmentDescriptorImpl("RQO", 60, "01001003"));
    map.put("01101001", new SegmentDescriptorImpl("XQO", 85, "01101001"));
    map.put("01200001", new SegmentDescriptorImpl("AQO", 106, "01200001"));
    map.put("01201001", new SegmentDescriptorImpl("AQC", 108, "01201001"));
    map.put("01202001", new SegmentDescriptorImpl("AQD", 109, "01202001"));
    map.put("01203001", new SegmentDescriptorImpl("AQS", 30, "01203001"));
    map.put("01204001", new SegmentDescriptorImpl("AQL", 52, "01204001"));
    map.put("01301001", new SegmentDescriptorImpl("UCM", 44, "01301001"));
    map.put("01302001", new SegmentDescriptorImpl("UCC", 146, "01302001"));
    map.put("01303001", new SegmentDescriptorImpl("UNM", 16, "01303001"));
    map.put("01401001", new SegmentDescriptorImpl("HQO", 145, "01401001"));
    map.put("01402001", new SegmentDescriptorImpl("HCT", 263, "01402001"));
    map.put("01403001", new SegmentDescriptorImpl("HOB", 118, "01403001"));
    map.put("01404001", new SegmentDescriptorImpl("HPB", 79, "01404001"));
    map.put("01405001", new SegmentDescriptorImpl("HBB", 71, "01405001"));
    map.put("01406001", new SegmentDescriptorImpl("HCP", 17, "01406001"));
    map.put("01407001", new SegmentDescriptorImpl("HBP", 38, "01407001"));
    map.put("01408001", new SegmentDescriptorImpl("HOT", 53, "01408001"));
    map.put("01501001", new SegmentDescriptorImpl("TCA", 143, "01501001"));
    map.put("01501101", new SegmentDescriptorImpl("TCP", 211, "01501101"));
    map.put("01502001", new SegmentDescriptorImpl("TSH", 161, "01502001"));
    map.put("01502101", new SegmentDescriptorImpl("TBT", 175, "01502101"));
    map.put("01502201", new SegmentDescriptorImpl("TCK", 145, "01502201"));
    map.put("01502301", new SegmentDescriptorImpl("TDP", 212, "01502301"));
    map.put("01502401", new SegmentDescriptorImpl("TCW", 109, "01502401"));
    map.put("01504001", new SegmentDescriptorImpl("TPP", 276, "01504001"));
    map.put("01505001", new SegmentDescriptorImpl("TNG", 39, "01505001"));
    map.put("01508001", new SegmentDescriptorImpl("TMI", 114, "01508001"));
    map.put("01508101", new SegmentDescriptorImpl("TMB", 50, "01508101"));
    map.put("01508201", new SegmentDescriptorImpl("TMR", 105, "01508201"));
    map.put("01508301", new SegmentDescriptorImpl("TMD", 134, "01508301"));
    map.put("01508401", new SegmentDescriptorImpl("TMS", 100, "01508401"));
    map.put("01508501", new SegmentDescriptorImpl("TML", 73, "01508501"));
    map.put("01508601", new SegmentDescriptorImpl("TMC", 90, "01508601"));
    map.put("01508701", new SegmentDescriptorImpl("TMO", 59, "01508701"));
    map.put("01600101", new SegmentDescriptorImpl("DNA", 79, "01600101"));
    map.put("01600201", new SegmentDescriptorImpl("DNP", 40, "01600201"));
    map.put("01600301", new SegmentDescriptorImpl("DNC", 61, "01600301"));
    map.put("01600401", new SegmentDescriptorImpl("DNU", 260, "01600401"));

    map.put("01600501", new SegmentDescriptorImpl("DNR", 13, "01600501"));

    map.put("01600601", new SegmentDescriptorImpl("DNS", 170, "01600601"));

    map.put("01600701", new SegmentDescriptorImpl("DNO", 18, "01600701"));
    map.put("01600801", new SegmentDescriptorImpl("DNX", 94, "01600801"));
    map.put("01600901", new SegmentDescriptorImpl("DCB", 138, "01600901"));
    map.put("01700001", new SegmentDescriptorImpl("RDK", 92, "01700001"));
    map.put("01605001", new SegmentDescriptorImpl("DCC", 522, "01605001"));
    

    map.put("01071001", new SegmentDescriptorImpl("RUA", 1128, "01071001"));
    
    map.put("01072001", new SegmentDescriptorImpl("ROB", 115, "01072001"));
    
    map.put("01074001", new SegmentDescriptorImpl("RRF", 407, "01074001"));
    
    map.put("01075000", new SegmentDescriptorImpl("ZMD", 608, "01075000"));
    

    // Z00 through Z07 all share the length 149 and differ only in acronym and key.
    map.put("11010000", new SegmentDescriptorImpl("Z00", 149, "11010000"));
    
    map.put("11010100", new SegmentDescriptorImpl("Z01", 149, "11010100"));
    
    map.put("11010200", new SegmentDescriptorImpl("Z02", 149, "11010200"));
    
    map.put("11010300", new SegmentDescriptorImpl("Z03", 149, "11010300"));
    
    map.put("11010400", new SegmentDescriptorImpl("Z04", 149, "11010400"));
    
    map.put("11010500", new SegmentDescriptorImpl("Z05", 149, "11010500"));
    
    map.put("11010600", new SegmentDescriptorImpl("Z06", 149, "11010600"));
    
    map.put("11010700", new SegmentDescriptorImpl("Z07", 149, "11010700"));
    

    // L00 through L05 are 68 bytes each; L06 and L07 follow further down with the same length.
    map.put("12010000", new SegmentDescriptorImpl("L00", 68, "12010000"));
    
    map.put("12010100", new SegmentDescriptorImpl("L01", 68, "12010100"));
    
    map.put("12010200", new SegmentDescriptorImpl("L02", 68, "12010200"));
    
    map.put("12010300", new SegmentDescriptorImpl("L03", 68, "12010300"));
    
    map.put("12010400", new SegmentDescriptorImpl("L04", 68, "12010400"));
    
    map.put("12010500", new SegmentDescriptorImpl("L05", 68, "12010500"));
    

    // V00 through V07 are 25 bytes each.
    map.put("10070000", new SegmentDescriptorImpl("V00", 25, "10070000"));
    
    map.put("10070100", new SegmentDescriptorImpl("V01", 25, "10070100"));
    
    map.put("10070200", new SegmentDescriptorImpl("V02", 25, "10070200"));
    
    map.put("10070300", new SegmentDescriptorImpl("V03", 25, "10070300"));
    
    map.put("10070400", new SegmentDescriptorImpl("V04", 25, "10070400"));
    
    map.put("10070500", new SegmentDescriptorImpl("V05", 25, "10070500"));
    
    map.put("10070600", new SegmentDescriptorImpl("V06", 25, "10070600"));
    
    map.put("10070700", new SegmentDescriptorImpl("V07", 25, "10070700"));
    

    map.put("12010600", new SegmentDescriptorImpl("L06", 68, "12010600"));
    
    map.put("12010700", new SegmentDescriptorImpl("L07", 68, "12010700"));
    

    map.put("01091000", new SegmentDescriptorImpl("GRC", 507, "01091000"));
    
    map.put("01091100", new SegmentDescriptorImpl("GRA", 334, "01091100"));
    
    map.put("01076000", new SegmentDescriptorImpl("CQF", 96, "01076000"));
    
    map.put("00009000", new SegmentDescriptorImpl("MON", 15, "00009000"));
    
    map.put("00009100", new SegmentDescriptorImpl("MUS", 176, "00009100"));
    
    map.put("00209100", new SegmentDescriptorImpl("MOH", 44, "00209100"));
    
    map.put("00209200", new SegmentDescriptorImpl("MEC", 88, "00209200"));
    
    map.put("00209300", new SegmentDescriptorImpl("MRC", 64, "00209300"));
    
    map.put("00209401", new SegmentDescriptorImpl("MSC", 164, "00209401"));
    
    map.put("00209501", new SegmentDescriptorImpl("MCC", 68, "00209501"));
    
    map.put("01077000", new SegmentDescriptorImpl("CMX", 241, "01077000"));
    
    map.put("13010000", new SegmentDescriptorImpl("RHX", 172, "13010000"));
    
    map.put("01091400", new SegmentDescriptorImpl("GRX", 1366, "01091400"));
    
    map.put("01091200", new SegmentDescriptorImpl("GRO", 379, "01091200"));
    
    map.put("01091300", new SegmentDescriptorImpl("GRP", 343, "01091300"));
  }
  
  /**
   * Returns a new wrapper on each call, but the wrapper has no fields, so all returned objects
   * report identical values and the same map.
   */
  public TransactionMetadata newTransactionMetadata()
  {
    return new TransactionMetadataImpl();
  }
  
  /**
   * Stateless view over the enclosing class's static constants; being a static nested class, it
   * holds no reference to a factory instance.
   */
  private static class TransactionMetadataImpl
    implements TransactionMetadata
  {
    public APIVersion getAPIVersion()
    {
      return TransactionMetadataFactory410.API_VERSION;
    }
    
    public String getSMHVersionID()
    {
      return TransactionMetadataFactory410.SMH_VERSION_ID;
    }
    
    /**
     * Eight matches the width of every key in the table and of SMH_VERSION_ID.
     */
    public int getIDLength()
    {
      return 8;
    }
    
    /**
     * Returns the static map itself, not a copy, so a change made by one caller is visible to
     * every other instance and caller.
     */
    public Map<String, SegmentDescriptor> getSegmentDescriptors()
    {
      return TransactionMetadataFactory410.map;
    }
  }
  
  /**
   * Its fields are assigned only in the constructor and exposed only through getters, so a
   * descriptor keeps its values once built.
   */
  private static final class SegmentDescriptorImpl
    implements SegmentDescriptor
  {
    private String acronym;
    private int length;
    private String segmentIDVersion;
    
    /**
     * None of the arguments is checked; the static table always passes the map key again as
     * segmentIDVersion.
     */
    public SegmentDescriptorImpl(String acronym, int length, String segmentIDVersion)
    {
      this.acronym = acronym;
      this.length = length;
      this.segmentIDVersion = segmentIDVersion;
    }
    
    public String getAcronym()
    {
      return acronym;
    }
    
    public int getLength()
    {
      return length;
    }
    
    public String getSegmentIDVersion()
    {
      return segmentIDVersion;
    }
  }
}
