/*
 * Supplies fixed protocol metadata for API version 04.02.01. This is an SMH version ID, an
 * 8-character ID width, and a lookup table from segment ID strings to descriptors. A static
 * initializer fills the table once into a static TreeMap at class initialization. The metadata
 * objects from newTransactionMetadata carry no state; their getters return those same statics, so
 * all instances describe one shared table. Each descriptor repeats its own key as
 * segmentIDVersion, so code that holds only a descriptor can recover its ID.
 */
package com.ralnoro.finserv.creditfraud.bpi.metadata;

import com.ralnoro.finserv.creditfraud.bpi.transaction.APIVersion;

import java.util.Map;
import java.util.TreeMap;

/**
 * Overrides newTransactionMetadata from TransactionMetadataFactory; it has no instance fields, so
 * all factory objects behave alike.
 */
public class TransactionMetadataFactory421 extends TransactionMetadataFactory {
	
	/**
	 * Handed out by getAPIVersion; a single instance made when the class initializes and shared
	 * across calls.
	 */
	private static final APIVersion API_VERSION = new APIVersion( "04.02.01" );
	/**
	 * Must match the SMH entry's key below: looking "00000004" up in the map finds the SMH
	 * descriptor of length 118. If the two drift apart, the map returns null for this ID.
	 */
	private static final String SMH_VERSION_ID = "00000004";
	
	/**
	 * Keys are sorted by String comparison, not by the order of the put calls. For example,
	 * "01076000" is added after "01091100" yet comes first in iteration. Putting an existing key
	 * again would silently overwrite its descriptor.
	 */
	private static final Map< String, SegmentDescriptor > map = new TreeMap< String, SegmentDescriptor >();
	
	static {
		// For each entry, the key is also the descriptor's third argument and is exactly 8
		// characters long, the width reported by getIDLength. New entries should follow the same
		// pattern.
		map.put( "00000004", new SegmentDescriptorImpl( "SMH",  118, "00000004" ) );
		map.put( "00000201", new SegmentDescriptorImpl( "SRP",  298, "00000201" ) );
		map.put( "00000300", new SegmentDescriptorImpl( "SUS",   48, "00000300" ) );
		map.put( "00000400", new SegmentDescriptorImpl( "SDA",  106, "00000400" ) );
		map.put( "00000500", new SegmentDescriptorImpl( "SCC",  137, "00000500" ) );
		map.put( "00000600", new SegmentDescriptorImpl( "SMC",   38, "00000600" ) );
		map.put( "01000003", new SegmentDescriptorImpl( "RRR",  282, "01000003" ) );
		map.put( "01001003", new SegmentDescriptorImpl( "RQO",   60, "01001003" ) );
		map.put( "01101002", new SegmentDescriptorImpl( "XQO",   97, "01101002" ) );
		map.put( "01200002", new SegmentDescriptorImpl( "AQO",  128, "01200002" ) );
		map.put( "01201001", new SegmentDescriptorImpl( "AQC",  108, "01201001" ) );
		map.put( "01202001", new SegmentDescriptorImpl( "AQD",  109, "01202001" ) );
		map.put( "01203001", new SegmentDescriptorImpl( "AQS",   30, "01203001" ) );
		map.put( "01204001", new SegmentDescriptorImpl( "AQL",   52, "01204001" ) );
		map.put( "01301001", new SegmentDescriptorImpl( "UCM",   44, "01301001" ) );
		map.put( "01302001", new SegmentDescriptorImpl( "UCC",  146, "01302001" ) );
		map.put( "01303001", new SegmentDescriptorImpl( "UNM",   16, "01303001" ) );
		map.put( "01401001", new SegmentDescriptorImpl( "HQO",  145, "01401001" ) );
		map.put( "01402001", new SegmentDescriptorImpl( "HCT",  263, "01402001" ) );
		map.put( "01403002", new SegmentDescriptorImpl( "HOB",  185, "01403002" ) );
		map.put( "01404002", new SegmentDescriptorImpl( "HPB",   82, "01404002" ) );
		map.put( "01405001", new SegmentDescriptorImpl( "HBB",   71, "01405001" ) );
		map.put( "01406001", new SegmentDescriptorImpl( "HCP",   17, "01406001" ) );
		map.put( "01407001", new SegmentDescriptorImpl( "HBP",   38, "01407001" ) );
		map.put( "01408001", new SegmentDescriptorImpl( "HOT",   53, "01408001" ) );
		map.put( "01501001", new SegmentDescriptorImpl( "TCA",  143, "01501001" ) );
		map.put( "01501101", new SegmentDescriptorImpl( "TCP",  211, "01501101" ) );
		map.put( "01502001", new SegmentDescriptorImpl( "TSH",  161, "01502001" ) );
		map.put( "01502101", new SegmentDescriptorImpl( "TBT",  175, "01502101" ) );
		map.put( "01502201", new SegmentDescriptorImpl( "TCK",  145, "01502201" ) );
		map.put( "01502302", new SegmentDescriptorImpl( "TDP",  227, "01502302" ) );
		map.put( "01502402", new SegmentDescriptorImpl( "TCW",  142, "01502402" ) );
		map.put( "01504002", new SegmentDescriptorImpl( "TPP",  308, "01504002" ) );
		map.put( "01505001", new SegmentDescriptorImpl( "TNG",   39, "01505001" ) );
		map.put( "01508002", new SegmentDescriptorImpl( "TMI",  159, "01508002" ) );
		map.put( "01508102", new SegmentDescriptorImpl( "TMB",  102, "01508102" ) );
		map.put( "01508201", new SegmentDescriptorImpl( "TMR",  105, "01508201" ) );
		map.put( "01508301", new SegmentDescriptorImpl( "TMD",  134, "01508301" ) );
		map.put( "01508402", new SegmentDescriptorImpl( "TMS",  143, "01508402" ) );
		map.put( "01508502", new SegmentDescriptorImpl( "TML",  116, "01508502" ) );
		map.put( "01508601", new SegmentDescriptorImpl( "TMC",   90, "01508601" ) );
		map.put( "01508702", new SegmentDescriptorImpl( "TMO",  100, "01508702" ) );
		map.put( "01508801", new SegmentDescriptorImpl( "TMP",   68, "01508801" ) );
		map.put( "01600101", new SegmentDescriptorImpl( "DNA",   79, "01600101" ) );
		map.put( "01600201", new SegmentDescriptorImpl( "DNP",   40, "01600201" ) );
		map.put( "01600301", new SegmentDescriptorImpl( "DNC",   61, "01600301" ) );
		map.put( "01600401", new SegmentDescriptorImpl( "DNU",  260, "01600401" ) );
		map.put( "01600501", new SegmentDescriptorImpl( "DNR",   13, "01600501" ) );
		map.put( "01600601", new SegmentDescriptorImpl( "DNS",  170, "01600601" ) );
		map.put( "01600701", new SegmentDescriptorImpl( "DNO",   18, "01600701" ) );
		map.put( "01600801", new SegmentDescriptorImpl( "DNX",   94, "01600801" ) );
		map.put( "01600901", new SegmentDescriptorImpl( "DCB",  138, "01600901" ) );
		map.put( "01700001", new SegmentDescriptorImpl( "RDK",   92, "01700001" ) );
		map.put( "01605001", new SegmentDescriptorImpl( "DCC",  522, "01605001" ) );
		map.put( "01606001", new SegmentDescriptorImpl( "DCQ",  131, "01606001" ) );
		map.put( "01071002", new SegmentDescriptorImpl( "RUA", 1128, "01071002" ) );
		map.put( "01072001", new SegmentDescriptorImpl( "ROB",  115, "01072001" ) );
		// Keys only need to be unique: "01073001" here does not clash with any other key, so all
		// entries stay distinct in the map.
		map.put( "01073001", new SegmentDescriptorImpl( "RUR",  290, "01073001" ) );
		map.put( "01074001", new SegmentDescriptorImpl( "RRF",  407, "01074001" ) );
		map.put( "01075001", new SegmentDescriptorImpl( "ZMD",  620, "01075001" ) );
		// The Z, L and V runs each cover eight keys that differ only in the sixth digit, 0 through
		// 7, which matches the acronym's last digit. Every entry in a run has the same length.
		map.put( "11010000", new SegmentDescriptorImpl( "Z00",  149, "11010000" ) );
		map.put( "11010100", new SegmentDescriptorImpl( "Z01",  149, "11010100" ) );
		map.put( "11010200", new SegmentDescriptorImpl( "Z02",  149, "11010200" ) );
		map.put( "11010300", new SegmentDescriptorImpl( "Z03",  149, "11010300" ) );
		map.put( "11010400", new SegmentDescriptorImpl( "Z04",  149, "11010400" ) );
		map.put( "11010500", new SegmentDescriptorImpl( "Z05",  149, "11010500" ) );
		map.put( "11010600", new SegmentDescriptorImpl( "Z06",  149, "11010600" ) );
		map.put( "11010700", new SegmentDescriptorImpl( "Z07",  149, "11010700" ) );
		map.put( "12010000", new SegmentDescriptorImpl( "L00",   68, "12010000" ) );
		map.put( "12010100", new SegmentDescriptorImpl( "L01",   68, "12010100" ) );
		map.put( "12010200", new SegmentDescriptorImpl( "L02",   68, "12010200" ) );
		map.put( "12010300", new SegmentDescriptorImpl( "L03",   68, "12010300" ) );
		map.put( "12010400", new SegmentDescriptorImpl( "L04",   68, "12010400" ) );
		map.put( "12010500", new SegmentDescriptorImpl( "L05",   68, "12010500" ) );
		map.put( "12010600", new SegmentDescriptorImpl( "L06",   68, "12010600" ) );
		map.put( "12010700", new SegmentDescriptorImpl( "L07",   68, "12010700" ) );
		map.put( "10070000", new SegmentDescriptorImpl( "V00",   25, "10070000" ) );
		map.put( "10070100", new SegmentDescriptorImpl( "V01",   25, "10070100" ) );
		map.put( "10070200", new SegmentDescriptorImpl( "V02",   25, "10070200" ) );
		map.put( "10070300", new SegmentDescriptorImpl( "V03",   25, "10070300" ) );
		map.put( "10070400", new SegmentDescriptorImpl( "V04",   25, "10070400" ) );
		map.put( "10070500", new SegmentDescriptorImpl( "V05",   25, "10070500" ) );
		map.put( "10070600", new SegmentDescriptorImpl( "V06",   25, "10070600" ) );
		map.put( "10070700", new SegmentDescriptorImpl( "V07",   25, "10070700" ) );
		map.put( "01091000", new SegmentDescriptorImpl( "GRC",  507, "01091000" ) );
		map.put( "01091100", new SegmentDescriptorImpl( "GRA",  334, "01091100" ) );
		map.put( "01076000", new SegmentDescriptorImpl( "CQF",   96, "01076000" ) );
		// Though put late, "00009000" sorts ahead of "01000003" because '0' is below '1' at the
		// second character.
		map.put( "00009000", new SegmentDescriptorImpl( "MON",   15, "00009000" ) );
		map.put( "00009100", new SegmentDescriptorImpl( "MUS",  176, "00009100" ) );
		map.put( "00209100", new SegmentDescriptorImpl( "MOH",   44, "00209100" ) );
		map.put( "00209200", new SegmentDescriptorImpl( "MEC",   88, "00209200" ) );
		map.put( "00209300", new SegmentDescriptorImpl( "MRC",   64, "00209300" ) );
		map.put( "00209401", new SegmentDescriptorImpl( "MSC",  164, "00209401" ) );
		map.put( "00209501", new SegmentDescriptorImpl( "MCC",   68, "00209501" ) );
		map.put( "01077000", new SegmentDescriptorImpl( "CMX",  241, "01077000" ) );
		map.put( "13010000", new SegmentDescriptorImpl( "RHX",  172, "13010000" ) );
		map.put( "01091400", new SegmentDescriptorImpl( "GRX", 1366, "01091400" ) );
		map.put( "01091200", new SegmentDescriptorImpl( "GRO",  379, "01091200" ) );
		map.put( "01091300", new SegmentDescriptorImpl( "GRP",  343, "01091300" ) );
	}
	
	/**
	 * Each call creates a fresh object, but it only reads static fields, so separate results
	 * behave identically.
	 */
	@Override
	public TransactionMetadata newTransactionMetadata() {
		return new TransactionMetadataImpl();
	}
	
	
	/**
	 * Carries no fields of its own and, being a static nested class, no link to a factory; it only
	 * exposes the outer class's constants.
	 */
	private static class TransactionMetadataImpl implements TransactionMetadata {

		public APIVersion getAPIVersion() {
			return	API_VERSION;
		}

		public String getSMHVersionID() {
			return SMH_VERSION_ID;
		}

		/**
		 * Always 8, the length of each segment key string in the table.
		 */
		public int getIDLength() {
			return 8;
		}

		/**
		 * Hands back the single static map, not a copy, so all callers share the same sorted
		 * entries.
		 */
		public Map< String, SegmentDescriptor > getSegmentDescriptors() {
			return map;
		}
		
	}
	
	/**
	 * One table entry's data; private fields without setters mean the getters always report the
	 * constructor's arguments.
	 */
	private static final class SegmentDescriptorImpl implements SegmentDescriptor {
		private String acronym;
		private int length;
		private String segmentIDVersion;
		
		/**
		 * Keeps the arguments as passed; there is no validation of null values, length range or
		 * key format.
		 */
		public SegmentDescriptorImpl( String acronym, int length, String segmentIDVersion ) {
			this.acronym = acronym;
			this.length = length;
			this.segmentIDVersion = segmentIDVersion;
		}

		public String getAcronym() {
			return acronym;
		}

		public int getLength() {
			return length;
		}

		public String getSegmentIDVersion() {
			return segmentIDVersion;
		}
	}
	
}
