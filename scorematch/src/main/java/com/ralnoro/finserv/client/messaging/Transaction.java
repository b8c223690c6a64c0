/*
 * Holds one message made of fixed-size segments in an array of typed slots, and converts it to and
 * from bytes. Parsing reads each segment's first 8 bytes and maps them to a segment class through
 * getSegmentClass. That method reflects over this class's own typed getters and caches each hit in
 * a shared static map. A reflective constructor then builds the segment, and setSegment stores it.
 * Serialization walks the slots in index order behind a two-byte total length. Typed setters also
 * force the transaction's encoding onto each segment, while setSegment keeps whatever encoding the
 * segment already has.
 */
package com.ralnoro.finserv.client.messaging;

import com.ralnoro.finserv.client.messaging.segments.AQBSegment;
import com.ralnoro.finserv.client.messaging.segments.AQCSegment;
import com.ralnoro.finserv.client.messaging.segments.AQDSegment;
import com.ralnoro.finserv.client.messaging.segments.AQLSegment;
import com.ralnoro.finserv.client.messaging.segments.AQOSegment;
import com.ralnoro.finserv.client.messaging.segments.AQRSegment;
import com.ralnoro.finserv.client.messaging.segments.AQSSegment;
import com.ralnoro.finserv.client.messaging.segments.CMXSegment;
import com.ralnoro.finserv.client.messaging.segments.CQFSegment;
import com.ralnoro.finserv.client.messaging.segments.CQVSegment;
import com.ralnoro.finserv.client.messaging.segments.DBASegment;
import com.ralnoro.finserv.client.messaging.segments.DCBSegment;
import com.ralnoro.finserv.client.messaging.segments.DCCSegment;
import com.ralnoro.finserv.client.messaging.segments.DCQSegment;
import com.ralnoro.finserv.client.messaging.segments.DMXSegment;
import com.ralnoro.finserv.client.messaging.segments.DNASegment;
import com.ralnoro.finserv.client.messaging.segments.DNCSegment;
import com.ralnoro.finserv.client.messaging.segments.DNOSegment;
import com.ralnoro.finserv.client.messaging.segments.DNPSegment;
import com.ralnoro.finserv.client.messaging.segments.DNRSegment;
import com.ralnoro.finserv.client.messaging.segments.DNSSegment;
import com.ralnoro.finserv.client.messaging.segments.DNUSegment;
import com.ralnoro.finserv.client.messaging.segments.DNXSegment;
import com.ralnoro.finserv.client.messaging.segments.HBBSegment;
import com.ralnoro.finserv.client.messaging.segments.HBPSegment;
import com.ralnoro.finserv.client.messaging.segments.HCPSegment;
import com.ralnoro.finserv.client.messaging.segments.HCTSegment;
import com.ralnoro.finserv.client.messaging.segments.HDFSegment;
import com.ralnoro.finserv.client.messaging.segments.HFCSegment;
import com.ralnoro.finserv.client.messaging.segments.HOBSegment;
import com.ralnoro.finserv.client.messaging.segments.HOTSegment;
import com.ralnoro.finserv.client.messaging.segments.HPBSegment;
import com.ralnoro.finserv.client.messaging.segments.HQOSegment;
import com.ralnoro.finserv.client.messaging.segments.L00Segment;
import com.ralnoro.finserv.client.messaging.segments.L01Segment;
import com.ralnoro.finserv.client.messaging.segments.L02Segment;
import com.ralnoro.finserv.client.messaging.segments.L03Segment;
import com.ralnoro.finserv.client.messaging.segments.L04Segment;
import com.ralnoro.finserv.client.messaging.segments.L05Segment;
import com.ralnoro.finserv.client.messaging.segments.L06Segment;
import com.ralnoro.finserv.client.messaging.segments.L07Segment;
import com.ralnoro.finserv.client.messaging.segments.MCCSegment;
import com.ralnoro.finserv.client.messaging.segments.MECSegment;
import com.ralnoro.finserv.client.messaging.segments.MOHSegment;
import com.ralnoro.finserv.client.messaging.segments.MONSegment;
import com.ralnoro.finserv.client.messaging.segments.MRCSegment;
import com.ralnoro.finserv.client.messaging.segments.MSCSegment;
import com.ralnoro.finserv.client.messaging.segments.MUSSegment;
import com.ralnoro.finserv.client.messaging.segments.RDKSegment;
import com.ralnoro.finserv.client.messaging.segments.RHXSegment;
import com.ralnoro.finserv.client.messaging.segments.ROBSegment;
import com.ralnoro.finserv.client.messaging.segments.RQOSegment;
import com.ralnoro.finserv.client.messaging.segments.RRFSegment;
import com.ralnoro.finserv.client.messaging.segments.RRRSegment;
import com.ralnoro.finserv.client.messaging.segments.RUASegment;
import com.ralnoro.finserv.client.messaging.segments.RURSegment;
import com.ralnoro.finserv.client.messaging.segments.RUXSegment;
import com.ralnoro.finserv.client.messaging.segments.SCCSegment;
import com.ralnoro.finserv.client.messaging.segments.SDASegment;
import com.ralnoro.finserv.client.messaging.segments.SMCSegment;
import com.ralnoro.finserv.client.messaging.segments.SMHSegment;
import com.ralnoro.finserv.client.messaging.segments.SRPSegment;
import com.ralnoro.finserv.client.messaging.segments.SUSSegment;
import com.ralnoro.finserv.client.messaging.segments.TABSegment;
import com.ralnoro.finserv.client.messaging.segments.TAESegment;
import com.ralnoro.finserv.client.messaging.segments.TAQSegment;
import com.ralnoro.finserv.client.messaging.segments.TBTSegment;
import com.ralnoro.finserv.client.messaging.segments.TCASegment;
import com.ralnoro.finserv.client.messaging.segments.TCKSegment;
import com.ralnoro.finserv.client.messaging.segments.TCPSegment;
import com.ralnoro.finserv.client.messaging.segments.TCWSegment;
import com.ralnoro.finserv.client.messaging.segments.TDPSegment;
import com.ralnoro.finserv.client.messaging.segments.TMBSegment;
import com.ralnoro.finserv.client.messaging.segments.TMCSegment;
import com.ralnoro.finserv.client.messaging.segments.TMDSegment;
import com.ralnoro.finserv.client.messaging.segments.TMISegment;
import com.ralnoro.finserv.client.messaging.segments.TMLSegment;
import com.ralnoro.finserv.client.messaging.segments.TMOSegment;
import com.ralnoro.finserv.client.messaging.segments.TMPSegment;
import com.ralnoro.finserv.client.messaging.segments.TMRSegment;
import com.ralnoro.finserv.client.messaging.segments.TMSSegment;
import com.ralnoro.finserv.client.messaging.segments.TNGSegment;
import com.ralnoro.finserv.client.messaging.segments.TPPSegment;
import com.ralnoro.finserv.client.messaging.segments.TSHSegment;
import com.ralnoro.finserv.client.messaging.segments.TSRSegment;
import com.ralnoro.finserv.client.messaging.segments.TSTSegment;
import com.ralnoro.finserv.client.messaging.segments.UBTSegment;
import com.ralnoro.finserv.client.messaging.segments.UCCSegment;
import com.ralnoro.finserv.client.messaging.segments.UCMSegment;
import com.ralnoro.finserv.client.messaging.segments.UNMSegment;
import com.ralnoro.finserv.client.messaging.segments.V00Segment;
import com.ralnoro.finserv.client.messaging.segments.V01Segment;
import com.ralnoro.finserv.client.messaging.segments.V02Segment;
import com.ralnoro.finserv.client.messaging.segments.V03Segment;
import com.ralnoro.finserv.client.messaging.segments.V04Segment;
import com.ralnoro.finserv.client.messaging.segments.V05Segment;
import com.ralnoro.finserv.client.messaging.segments.V06Segment;
import com.ralnoro.finserv.client.messaging.segments.V07Segment;
import com.ralnoro.finserv.client.messaging.segments.XQOSegment;
import com.ralnoro.finserv.client.messaging.segments.Z00Segment;
import com.ralnoro.finserv.client.messaging.segments.Z01Segment;
import com.ralnoro.finserv.client.messaging.segments.Z02Segment;
import com.ralnoro.finserv.client.messaging.segments.Z03Segment;
import com.ralnoro.finserv.client.messaging.segments.Z04Segment;
import com.ralnoro.finserv.client.messaging.segments.Z05Segment;
import com.ralnoro.finserv.client.messaging.segments.Z06Segment;
import com.ralnoro.finserv.client.messaging.segments.Z07Segment;
import com.ralnoro.finserv.client.messaging.segments.ZMDSegment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds at most one segment of each of 108 types and converts the set to and from bytes. Slot
 * order is the order on the wire.
 */
public class Transaction {
	/**
	 * The slot numbers double as the serialization order in getBytes. They must stay unique, run
	 * without gaps from 0 to 107, and match the sort order each segment reports, or setSegment and
	 * the typed getters will disagree.
	 */
	private static final int SMH_SEGMENT_NUMBER = 0;
	private static final int SRP_SEGMENT_NUMBER = 1;
	private static final int SUS_SEGMENT_NUMBER = 2;
	private static final int SDA_SEGMENT_NUMBER = 3;
	private static final int SCC_SEGMENT_NUMBER = 4;
	private static final int SMC_SEGMENT_NUMBER = 5;
	private static final int RRR_SEGMENT_NUMBER = 6;
	private static final int RQO_SEGMENT_NUMBER = 7;
	private static final int XQO_SEGMENT_NUMBER = 8;
	private static final int AQO_SEGMENT_NUMBER = 9;
	private static final int AQC_SEGMENT_NUMBER = 10;
	private static final int AQD_SEGMENT_NUMBER = 11;
	private static final int AQS_SEGMENT_NUMBER = 12;
	private static final int AQL_SEGMENT_NUMBER = 13;
	private static final int AQB_SEGMENT_NUMBER = 14;
	private static final int AQR_SEGMENT_NUMBER = 15;
	private static final int UCM_SEGMENT_NUMBER = 16;
	private static final int UCC_SEGMENT_NUMBER = 17;
	private static final int UNM_SEGMENT_NUMBER = 18;
	private static final int UBT_SEGMENT_NUMBER = 19;
	private static final int HQO_SEGMENT_NUMBER = 20;
	private static final int HCT_SEGMENT_NUMBER = 21;
	private static final int HOB_SEGMENT_NUMBER = 22;
	private static final int HDF_SEGMENT_NUMBER = 23;
	private static final int HPB_SEGMENT_NUMBER = 24;
	private static final int HBB_SEGMENT_NUMBER = 25;
	private static final int HCP_SEGMENT_NUMBER = 26;
	private static final int HBP_SEGMENT_NUMBER = 27;
	private static final int HOT_SEGMENT_NUMBER = 28;
	private static final int HFC_SEGMENT_NUMBER = 29;
	private static final int TCA_SEGMENT_NUMBER = 30;
	private static final int TCP_SEGMENT_NUMBER = 31;
	private static final int TSH_SEGMENT_NUMBER = 32;
	private static final int TBT_SEGMENT_NUMBER = 33;
	private static final int TCK_SEGMENT_NUMBER = 34;
	private static final int TDP_SEGMENT_NUMBER = 35;
	private static final int TCW_SEGMENT_NUMBER = 36;
	private static final int TAQ_SEGMENT_NUMBER = 37;
	private static final int TAB_SEGMENT_NUMBER = 38;
	private static final int TAE_SEGMENT_NUMBER = 39;
	private static final int TPP_SEGMENT_NUMBER = 40;
	private static final int TNG_SEGMENT_NUMBER = 41;
	private static final int TMI_SEGMENT_NUMBER = 42;
	private static final int TMB_SEGMENT_NUMBER = 43;
	private static final int TMR_SEGMENT_NUMBER = 44;
	private static final int TMD_SEGMENT_NUMBER = 45;
	private static final int TMS_SEGMENT_NUMBER = 46;
	private static final int TML_SEGMENT_NUMBER = 47;
	private static final int TMC_SEGMENT_NUMBER = 48;
	private static final int TMO_SEGMENT_NUMBER = 49;
	private static final int TMP_SEGMENT_NUMBER = 50;
	private static final int TST_SEGMENT_NUMBER = 51;
	private static final int TSR_SEGMENT_NUMBER = 52;
	private static final int DNA_SEGMENT_NUMBER = 53;
	private static final int DNP_SEGMENT_NUMBER = 54;
	private static final int DNC_SEGMENT_NUMBER = 55;
	private static final int DNU_SEGMENT_NUMBER = 56;
	private static final int DNR_SEGMENT_NUMBER = 57;
	private static final int DNS_SEGMENT_NUMBER = 58;
	private static final int DNO_SEGMENT_NUMBER = 59;
	private static final int DNX_SEGMENT_NUMBER = 60;
	private static final int DCB_SEGMENT_NUMBER = 61;
	private static final int RDK_SEGMENT_NUMBER = 62;
	private static final int DCC_SEGMENT_NUMBER = 63;
	private static final int DCQ_SEGMENT_NUMBER = 64;
	private static final int DBA_SEGMENT_NUMBER = 65;
	private static final int DMX_SEGMENT_NUMBER = 66;
	private static final int RUA_SEGMENT_NUMBER = 67;
	private static final int ROB_SEGMENT_NUMBER = 68;
	private static final int RUR_SEGMENT_NUMBER = 69;
	private static final int RRF_SEGMENT_NUMBER = 70;
	private static final int ZMD_SEGMENT_NUMBER = 71;
	/**
	 * Z00 to Z07 take slots 72 to 79, L00 to L07 take 80 to 87 and V00 to V07 take 88 to 95, so
	 * getBytes writes all Z segments before any L or V segment.
	 */
	private static final int Z00_SEGMENT_NUMBER = 72;
	private static final int Z01_SEGMENT_NUMBER = 73;
	private static final int Z02_SEGMENT_NUMBER = 74;
	private static final int Z03_SEGMENT_NUMBER = 75;
	private static final int Z04_SEGMENT_NUMBER = 76;
	private static final int Z05_SEGMENT_NUMBER = 77;
	private static final int Z06_SEGMENT_NUMBER = 78;
	private static final int Z07_SEGMENT_NUMBER = 79;
	private static final int L00_SEGMENT_NUMBER = 80;
	private static final int L01_SEGMENT_NUMBER = 81;
	private static final int L02_SEGMENT_NUMBER = 82;
	private static final int L03_SEGMENT_NUMBER = 83;
	private static final int L04_SEGMENT_NUMBER = 84;
	private static final int L05_SEGMENT_NUMBER = 85;
	private static final int L06_SEGMENT_NUMBER = 86;
	private static final int L07_SEGMENT_NUMBER = 87;
	private static final int V00_SEGMENT_NUMBER = 88;
	private static final int V01_SEGMENT_NUMBER = 89;
	private static final int V02_SEGMENT_NUMBER = 90;
	private static final int V03_SEGMENT_NUMBER = 91;
	private static final int V04_SEGMENT_NUMBER = 92;
	private static final int V05_SEGMENT_NUMBER = 93;
	private static final int V06_SEGMENT_NUMBER = 94;
	private static final int V07_SEGMENT_NUMBER = 95;
	private static final int CQF_SEGMENT_NUMBER = 96;
	private static final int MON_SEGMENT_NUMBER = 97;
	private static final int MUS_SEGMENT_NUMBER = 98;
	private static final int MOH_SEGMENT_NUMBER = 99;
	private static final int MEC_SEGMENT_NUMBER = 100;
	private static final int MRC_SEGMENT_NUMBER = 101;
	private static final int MSC_SEGMENT_NUMBER = 102;
	private static final int MCC_SEGMENT_NUMBER = 103;
	private static final int CMX_SEGMENT_NUMBER = 104;
	private static final int RHX_SEGMENT_NUMBER = 105;
	private static final int CQV_SEGMENT_NUMBER = 106;
	/**
	 * The highest slot, which is why the array holds 108 entries.
	 */
	private static final int RUX_SEGMENT_NUMBER = 107;
	/**
	 * Each constant's name is the segment acronym that getSegmentIndex(String) looks up, and its
	 * index is the slot in the segment array.
	 */
	public enum SEGMENT_TYPES {
		/**
		 * Entries are declared in slot order, so values() lists the types in the order getBytes
		 * writes them.
		 */
		SMH(SMH_SEGMENT_NUMBER),
		SRP(SRP_SEGMENT_NUMBER),
		SUS(SUS_SEGMENT_NUMBER),
		SDA(SDA_SEGMENT_NUMBER),
		SCC(SCC_SEGMENT_NUMBER),
		SMC(SMC_SEGMENT_NUMBER),
		RRR(RRR_SEGMENT_NUMBER),
		RQO(RQO_SEGMENT_NUMBER),
		XQO(XQO_SEGMENT_NUMBER),
		AQO(AQO_SEGMENT_NUMBER),
		AQC(AQC_SEGMENT_NUMBER),
		AQD(AQD_SEGMENT_NUMBER),
		AQS(AQS_SEGMENT_NUMBER),
		AQL(AQL_SEGMENT_NUMBER),
		AQB(AQB_SEGMENT_NUMBER),
		AQR(AQR_SEGMENT_NUMBER),
		UCM(UCM_SEGMENT_NUMBER),
		UCC(UCC_SEGMENT_NUMBER),
		UNM(UNM_SEGMENT_NUMBER),
		UBT(UBT_SEGMENT_NUMBER),
		HQO(HQO_SEGMENT_NUMBER),
		HCT(HCT_SEGMENT_NUMBER),
		HOB(HOB_SEGMENT_NUMBER),
		HDF(HDF_SEGMENT_NUMBER),
		HPB(HPB_SEGMENT_NUMBER),
		HBB(HBB_SEGMENT_NUMBER),
		HCP(HCP_SEGMENT_NUMBER),
		HBP(HBP_SEGMENT_NUMBER),
		HOT(HOT_SEGMENT_NUMBER),
		HFC(HFC_SEGMENT_NUMBER),
		TCA(TCA_SEGMENT_NUMBER),
		TCP(TCP_SEGMENT_NUMBER),
		TSH(TSH_SEGMENT_NUMBER),
		TBT(TBT_SEGMENT_NUMBER),
		TCK(TCK_SEGMENT_NUMBER),
		TDP(TDP_SEGMENT_NUMBER),
		TCW(TCW_SEGMENT_NUMBER),
		TAQ(TAQ_SEGMENT_NUMBER),
		TAB(TAB_SEGMENT_NUMBER),
		TAE(TAE_SEGMENT_NUMBER),
		TPP(TPP_SEGMENT_NUMBER),
		TNG(TNG_SEGMENT_NUMBER),
		TMI(TMI_SEGMENT_NUMBER),
		TMB(TMB_SEGMENT_NUMBER),
		TMR(TMR_SEGMENT_NUMBER),
		TMD(TMD_SEGMENT_NUMBER),
		TMS(TMS_SEGMENT_NUMBER),
		TML(TML_SEGMENT_NUMBER),
		TMC(TMC_SEGMENT_NUMBER),
		TMO(TMO_SEGMENT_NUMBER),
		TMP(TMP_SEGMENT_NUMBER),
		TST(TST_SEGMENT_NUMBER),
		TSR(TSR_SEGMENT_NUMBER),
		DNA(DNA_SEGMENT_NUMBER),
		DNP(DNP_SEGMENT_NUMBER),
		DNC(DNC_SEGMENT_NUMBER),
		DNU(DNU_SEGMENT_NUMBER),
		DNR(DNR_SEGMENT_NUMBER),
		DNS(DNS_SEGMENT_NUMBER),
		DNO(DNO_SEGMENT_NUMBER),
		DNX(DNX_SEGMENT_NUMBER),
		DCB(DCB_SEGMENT_NUMBER),
		RDK(RDK_SEGMENT_NUMBER),
		DCC(DCC_SEGMENT_NUMBER),
		DCQ(DCQ_SEGMENT_NUMBER),
		DBA(DBA_SEGMENT_NUMBER),
		DMX(DMX_SEGMENT_NUMBER),
		RUA(RUA_SEGMENT_NUMBER),
		ROB(ROB_SEGMENT_NUMBER),
		RUR(RUR_SEGMENT_NUMBER),
		RRF(RRF_SEGMENT_NUMBER),
		ZMD(ZMD_SEGMENT_NUMBER),
		Z00(Z00_SEGMENT_NUMBER),
		Z01(Z01_SEGMENT_NUMBER),
		Z02(Z02_SEGMENT_NUMBER),
		Z03(Z03_SEGMENT_NUMBER),
		Z04(Z04_SEGMENT_NUMBER),
		Z05(Z05_SEGMENT_NUMBER),
		Z06(Z06_SEGMENT_NUMBER),
		Z07(Z07_SEGMENT_NUMBER),
		L00(L00_SEGMENT_NUMBER),
		L01(L01_SEGMENT_NUMBER),
		L02(L02_SEGMENT_NUMBER),
		L03(L03_SEGMENT_NUMBER),
		L04(L04_SEGMENT_NUMBER),
		L05(L05_SEGMENT_NUMBER),
		L06(L06_SEGMENT_NUMBER),
		L07(L07_SEGMENT_NUMBER),
		V00(V00_SEGMENT_NUMBER),
		V01(V01_SEGMENT_NUMBER),
		V02(V02_SEGMENT_NUMBER),
		V03(V03_SEGMENT_NUMBER),
		V04(V04_SEGMENT_NUMBER),
		V05(V05_SEGMENT_NUMBER),
		V06(V06_SEGMENT_NUMBER),
		V07(V07_SEGMENT_NUMBER),
		CQF(CQF_SEGMENT_NUMBER),
		MON(MON_SEGMENT_NUMBER),
		MUS(MUS_SEGMENT_NUMBER),
		MOH(MOH_SEGMENT_NUMBER),
		MEC(MEC_SEGMENT_NUMBER),
		MRC(MRC_SEGMENT_NUMBER),
		MSC(MSC_SEGMENT_NUMBER),
		MCC(MCC_SEGMENT_NUMBER),
		CMX(CMX_SEGMENT_NUMBER),
		RHX(RHX_SEGMENT_NUMBER),
		CQV(CQV_SEGMENT_NUMBER),
		RUX(RUX_SEGMENT_NUMBER);
		
		/**
		 * Always equal to the matching *_SEGMENT_NUMBER, and not to ordinal(), although both
		 * currently agree.
		 */
		private final int index;
		/**
		 * Each entry takes its slot from the constants above, so renumbering a constant moves the
		 * enum index and the typed accessors together.
		 */
		SEGMENT_TYPES(int index) {
			this.index = index;
		}
		
		public int getIndex() {
			return index;
		}
	};
	
	/**
	 * A cache filled only by getSegmentClass, keyed by the 8-character ID-and-version string.
	 */
	private static final Map<String, Class<? extends Segment>> segmentsByID = Collections.synchronizedMap(new HashMap<String, Class<? extends Segment>>());
	
	/**
	 * Maps an 8-character ID-and-version string to its segment class. It does this by scanning
	 * this class's public methods named like getXXXSegment and reading the static ID_VERSION field
	 * of each return type. A type is found only if it has such a getter here. A miss returns null
	 * and is not cached, so the same unknown ID triggers a full scan on every call. A null
	 * idVersion returns null.
	 */
	public static Class<? extends Segment> getSegmentClass(String idVersion) {
	    // A cache hit returns at once, with no reflection.
	    Class<? extends Segment> segmentClass = segmentsByID.get(idVersion);
	    // Two threads that miss the same ID at the same time may both scan, and each stores the
	    // class it found under that key.
	    if (segmentClass == null) {  // need to look up the segment
	        try {
    	        // getMethods also lists public methods inherited from Object, and none of their
    	        // names fit the pattern below.
    	        for (Method method : Transaction.class.getMethods()) {
    	            String methodName = method.getName();
    	            // The length test keeps exactly the 13-character typed getters, such as
    	            // getSMHSegment. It leaves out getSegment, getSegmentClass and
    	            // getSegmentIndex, whose return types are not, or may not be, Segment
    	            // subclasses.
    	            if (methodName.startsWith("get") && methodName.endsWith("Segment")
    	                    && methodName.length() == "getXXXSegment".length()) {
    	                Class<?> returnType = method.getReturnType();
    	                // A getter whose return type is not a Segment subclass is skipped instead
    	                // of failing.
    	                if (Segment.class.isAssignableFrom(returnType)) {
    	                    // Every matching segment class must declare a public static
    	                    // ID_VERSION. If one lacks it, NoSuchFieldException is rethrown as
    	                    // RuntimeException, and the lookup fails for every ID, not just for
    	                    // that class.
    	                    Field field = returnType.getField("ID_VERSION");
    	                    // The field is static, so it is read with a null instance.
    	                    String fieldIdVersion = (String) field.get(null);
    	                    if (fieldIdVersion.equals(idVersion)) {
    	                        // Only hits are remembered, so each class is found by reflection
    	                        // at most once per ID.
    	                        segmentsByID.put(idVersion, returnType.asSubclass(Segment.class));  // save this for later
    	                        segmentClass = returnType.asSubclass(Segment.class);
    	                        // getMethods returns methods in no fixed order. If two segment
    	                        // classes shared an ID_VERSION, either one could be picked.
    	                        break;   // we found it!
    	                    }
    	                }
    	            }
    	        }
	        } catch (SecurityException e) {
	            throw new RuntimeException(e);
	        } catch (NoSuchFieldException e) {
	            throw new RuntimeException(e);
	        } catch (IllegalArgumentException e) {
	            throw new RuntimeException(e);
	        } catch (IllegalAccessException e) {
	            throw new RuntimeException(e);
            }
	    }
	    // Null here means that no class returned by a typed getter declares this ID_VERSION.
	    return segmentClass;
	}
	
	/**
	 * Returns the slot index for an acronym, or -1 when no enum constant has that exact,
	 * case-sensitive name. A null acronym makes valueOf throw NullPointerException, which is not
	 * caught here.
	 */
	public static final int getSegmentIndex(String acronym) {
		// For example, SMH gives 0 and RUX gives 107, but smh gives -1 because valueOf matches
		// case.
		try {
			return SEGMENT_TYPES.valueOf(acronym).getIndex();
		} catch (IllegalArgumentException ex) {
			return -1;
		}
	}
	
	/**
	 * A null acronym throws NullPointerException.
	 */
	public static final int getSegmentIndex(SEGMENT_TYPES acronym) {
		return acronym.getIndex();
	}

	/**
	 * Parses a buffer made of back-to-back segments into a Transaction. The loop reads an ID at
	 * offset 0, so the buffer must begin with a segment, not with the two-byte length that
	 * getBytes puts in front. Each segment's own length moves the offset to the next one. Unknown
	 * IDs raise IOException. Reflection and constructor failures are rethrown unchecked.
	 */
	public static Transaction getTransactionFromBytes(byte[] bytes) throws IllegalArgumentException, IOException {
		// An empty buffer makes the first getEncoding call throw IOException, so parsing never
		// returns an empty transaction.
		int offset = 0;
		// The transaction takes the encoding found for the whole buffer. Each segment below is
		// instead built with the encoding found at its own offset, and setSegment leaves that
		// encoding in place.
		Encoding encoding = Segment.getEncoding(bytes);
		Transaction trans = new Transaction(encoding);
		// The loop ends only when the offset reaches the buffer end, so segments must follow one
		// another with no gap or padding between them.
		while(offset < bytes.length) {
			encoding = Segment.getEncoding(bytes, offset);
			// The first 8 bytes of every segment hold its ID and version, decoded in that
			// segment's charset. At least 8 bytes must remain past the offset, or the String
			// constructor throws IndexOutOfBoundsException. An unknown charset name surfaces as
			// UnsupportedEncodingException, which is an IOException.
			String segIdVersion = new String(bytes, offset, 8, encoding.getCharsetName());
			// A reflective scan happens only the first time an ID is found. Later transactions
			// with that ID hit the cache.
			Class<? extends Segment> segmentClass = getSegmentClass(segIdVersion);
			if (segmentClass == null) {
			    throw new IOException("No segment class found for ID version " + segIdVersion);
			}
			else {
			    Constructor<? extends Segment> ctor = null;
                try {
                    // Every segment class must offer a public (byte[], int, Encoding) constructor.
                    // Without one, NoSuchMethodException is rethrown unchecked below.
                    ctor = segmentClass.getConstructor(byte[].class, int.class, Encoding.class);
					// The constructor gets the whole buffer plus the offset and reads its segment
					// starting at that offset.
					Segment segment = ctor.newInstance(bytes, offset, encoding);
    				// A second segment of the same type replaces the first, because both map to
    				// the same slot.
    				trans.setSegment(segment);
    				// The next segment starts right after this one. For example, a segment at
    				// offset 0 reporting length 120 moves the next read to offset 120.
    				offset += segment.getLength();
                } catch (SecurityException e) {
                    throw new RuntimeException(e);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException(e);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
					// Constructor failures arrive wrapped in InvocationTargetException. An
					// IndexOutOfBoundsException from inside the constructor means the bytes ran
					// out before the segment's expected end, so it gets a clearer message with the
					// original cause kept.
					if (e.getCause() instanceof IndexOutOfBoundsException) {
						throw new RuntimeException("Found a segment of an unexpected size", e.getCause());
					}
					else {
						throw new RuntimeException(e);
					}
                }
			}
		}
		
		return trans;
	}
	
	/**
	 * One slot per segment type, indexed by the *_SEGMENT_NUMBER constants, 0 to 107. The size
	 * must stay equal to the number of types: a new type needs a new constant, an enum entry, a
	 * larger array and a typed getter, or getSegmentClass will never find it. Empty slots are null
	 * and are skipped when serializing.
	 */
	private final Segment[] segments = new Segment[108];
	
	/**
	 * Fixed at construction. It is pushed onto every segment passed to a typed setter.
	 */
	private final Encoding encoding;
	
	/**
	 * Starts with every slot empty. Until segments are added, getBytes yields just the two zero
	 * bytes of the length prefix.
	 */
	public Transaction(Encoding encoding) {
		// The encoding never changes after this. getTransactionFromBytes passes the one found at
		// the buffer's first byte.
		this.encoding = encoding;
	}
	
	/**
	 * Serializes the transaction. The output is a two-byte big-endian total of the segment
	 * lengths, then each present segment's bytes in slot order (0 up to 107). Insertion order does
	 * not matter. The total does not count the two prefix bytes. For example, segments of 100 and
	 * 250 bytes give the prefix 0x015E (350) and a 352-byte result.
	 */
	public byte[] getBytes() {
		// First pass: sums the lengths of the filled slots to form the prefix.
		int length = 0;
		for (Segment segment : segments) {
			if(segment != null) {
				length += segment.getLength();
			}
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutput out = new DataOutputStream(baos);
		try {
			// writeShort keeps only the low 16 bits, so the total must not exceed 65535. A total
			// of 70000 would be written as 4464.
			out.writeShort(length);
			
			// Second pass: writes the bytes themselves, visiting the same slots in the same order
			// as the sum above.
			for(Segment segment : segments) {
				if(segment != null) {
					// Each segment's bytes are expected to match its getLength, since the prefix
					// above was summed from those lengths.
					out.write(segment.getBytes());
				}
			}
		} catch (IOException e) {
			// The stream writes to memory. Any IOException is rethrown unchecked.
			throw new RuntimeException("Could not create byte array");
		}

		// Each call builds a new array, so a caller can change the result without touching the
		// segments.
		byte[] buffer = baos.toByteArray();
		return buffer;
	}
	
	/**
	 * Stores a segment in the slot given by its own sort order, replacing any segment already
	 * there. The sort order must be in 0..107, or ArrayIndexOutOfBoundsException is thrown. Unlike
	 * the typed setters, this keeps the segment's own encoding. A null segment throws
	 * NullPointerException before anything is stored.
	 */
	public void setSegment(Segment segment) {
		// getTransactionFromBytes stores every parsed segment through here.
		segments[segment.getSortOrder()] = segment;
	}
	
	/**
	 * Returns null when no segment of that type is present.
	 */
	public Segment getSegment(SEGMENT_TYPES segment) {
		// A null type throws NullPointerException.
		return segments[segment.getIndex()];
	}

	/**
	 * Like every typed getter below, this returns null when the slot is empty. The cast holds only
	 * if the slot was filled with this class, either through the typed setter or through
	 * setSegment with a segment whose sort order equals this constant.
	 */
	public SMHSegment getSMHSegment() {
		return (SMHSegment) segments[SMH_SEGMENT_NUMBER];
	}

	/**
	 * Like every typed setter below, this stores the segment and then overwrites its encoding with
	 * the transaction's. Any encoding the segment had is lost. With a null argument, the slot is
	 * cleared first and then setEncoding throws NullPointerException.
	 */
	public void setSMHSegment(SMHSegment SMHSegment) {
		segments[SMH_SEGMENT_NUMBER] = SMHSegment;
		SMHSegment.setEncoding(encoding);
	}

	/**
	 * Slot 1, so getBytes writes it right after SMH and before SUS.
	 */
	public SRPSegment getSRPSegment() {
		return (SRPSegment) segments[SRP_SEGMENT_NUMBER];
	}

	/**
	 * Stores by the named constant, not by the segment's getSortOrder.
	 */
	public void setSRPSegment(SRPSegment SRPSegment) {
		segments[SRP_SEGMENT_NUMBER] = SRPSegment;
		SRPSegment.setEncoding(encoding);
	}

	/**
	 * Slot 2, between SRP and SDA in the output.
	 */
	public SUSSegment getSUSSegment() {
		return (SUSSegment) segments[SUS_SEGMENT_NUMBER];
	}

	public void setSUSSegment(SUSSegment SUSSegment) {
		segments[SUS_SEGMENT_NUMBER] = SUSSegment;
		SUSSegment.setEncoding(encoding);
	}

	/**
	 * Slot 3, written after SUS and before SCC.
	 */
	public SDASegment getSDASegment() {
		return (SDASegment) segments[SDA_SEGMENT_NUMBER];
	}

	/**
	 * The reference itself is stored, not a copy, so later changes to the segment show up in
	 * getBytes.
	 */
	public void setSDASegment(SDASegment SDASegment) {
		segments[SDA_SEGMENT_NUMBER] = SDASegment;
		SDASegment.setEncoding(encoding);
	}

	/**
	 * Slot 4, between SDA and SMC.
	 */
	public SCCSegment getSCCSegment() {
		return (SCCSegment) segments[SCC_SEGMENT_NUMBER];
	}

	public void setSCCSegment(SCCSegment SCCSegment) {
		segments[SCC_SEGMENT_NUMBER] = SCCSegment;
		SCCSegment.setEncoding(encoding);
	}

	/**
	 * Slot 5, written after SCC and before RRR.
	 */
	public SMCSegment getSMCSegment() {
		return (SMCSegment) segments[SMC_SEGMENT_NUMBER];
	}

	/**
	 * When the segment already uses the transaction's encoding, setEncoding leaves its bytes as
	 * they are. Otherwise bytes 0 to 7 are rewritten and refreshBuffer re-encodes the fields.
	 */
	public void setSMCSegment(SMCSegment SMCSegment) {
		segments[SMC_SEGMENT_NUMBER] = SMCSegment;
		SMCSegment.setEncoding(encoding);
	}

	/**
	 * Slot 6, between SMC and RQO.
	 */
	public RRRSegment getRRRSegment() {
		return (RRRSegment) segments[RRR_SEGMENT_NUMBER];
	}

	public void setRRRSegment(RRRSegment RRRSegment) {
		segments[RRR_SEGMENT_NUMBER] = RRRSegment;
		RRRSegment.setEncoding(encoding);
	}

	/**
	 * Slot 7, written after RRR and before XQO.
	 */
	public RQOSegment getRQOSegment() {
		return (RQOSegment) segments[RQO_SEGMENT_NUMBER];
	}

	public void setRQOSegment(RQOSegment RQOSegment) {
		segments[RQO_SEGMENT_NUMBER] = RQOSegment;
		RQOSegment.setEncoding(encoding);
	}

	/**
	 * Slot 8, between RQO and AQO.
	 */
	public XQOSegment getXQOSegment() {
		return (XQOSegment) segments[XQO_SEGMENT_NUMBER];
	}

	/**
	 * The encoding change happens on the segment object itself, so any other holder of the same
	 * object sees it too.
	 */
	public void setXQOSegment(XQOSegment XQOSegment) {
		segments[XQO_SEGMENT_NUMBER] = XQOSegment;
		XQOSegment.setEncoding(encoding);
	}

	/**
	 * Slot 9, the first of the AQ group, which runs through slot 15.
	 */
	public AQOSegment getAQOSegment() {
		return (AQOSegment) segments[AQO_SEGMENT_NUMBER];
	}

	public void setAQOSegment(AQOSegment AQOSegment) {
		segments[AQO_SEGMENT_NUMBER] = AQOSegment;
		AQOSegment.setEncoding(encoding);
	}

	/**
	 * Slot 10, between AQO and AQD.
	 */
	public AQCSegment getAQCSegment() {
		return (AQCSegment) segments[AQC_SEGMENT_NUMBER];
	}

	public void setAQCSegment(AQCSegment AQCSegment) {
		segments[AQC_SEGMENT_NUMBER] = AQCSegment;
		AQCSegment.setEncoding(encoding);
	}

	/**
	 * Slot 11, written after AQC and before AQS.
	 */
	public AQDSegment getAQDSegment() {
		return (AQDSegment) segments[AQD_SEGMENT_NUMBER];
	}

	/**
	 * Replaces whatever this slot held, whether it was set here or through setSegment during
	 * parsing.
	 */
	public void setAQDSegment(AQDSegment AQDSegment) {
		segments[AQD_SEGMENT_NUMBER] = AQDSegment;
		AQDSegment.setEncoding(encoding);
	}

	/**
	 * Slot 12, between AQD and AQL.
	 */
	public AQSSegment getAQSSegment() {
		return (AQSSegment) segments[AQS_SEGMENT_NUMBER];
	}

	public void setAQSSegment(AQSSegment AQSSegment) {
		segments[AQS_SEGMENT_NUMBER] = AQSSegment;
		AQSSegment.setEncoding(encoding);
	}

	/**
	 * Slot 13, written after AQS and before AQB.
	 */
	public AQLSegment getAQLSegment() {
		return (AQLSegment) segments[AQL_SEGMENT_NUMBER];
	}

	public void setAQLSegment(AQLSegment AQLSegment) {
		segments[AQL_SEGMENT_NUMBER] = AQLSegment;
		AQLSegment.setEncoding(encoding);
	}

	/**
	 * Slot 14, between AQL and AQR.
	 */
	public AQBSegment getAQBSegment() {
		return (AQBSegment) segments[AQB_SEGMENT_NUMBER];
	}

	public void setAQBSegment(AQBSegment AQBSegment) {
		segments[AQB_SEGMENT_NUMBER] = AQBSegment;
		AQBSegment.setEncoding(encoding);
	}

	/**
	 * Slot 15, the last of the AQ group, just before UCM.
	 */
	public AQRSegment getAQRSegment() {
		return (AQRSegment) segments[AQR_SEGMENT_NUMBER];
	}

	/**
	 * The length of the stored segment is added to the getBytes prefix from now on, replacing the
	 * length of any segment it displaced.
	 */
	public void setAQRSegment(AQRSegment AQRSegment) {
		segments[AQR_SEGMENT_NUMBER] = AQRSegment;
		AQRSegment.setEncoding(encoding);
	}

	/**
	 * Slot 16, the first of the U group, which runs through slot 19.
	 */
	public UCMSegment getUCMSegment() {
		return (UCMSegment) segments[UCM_SEGMENT_NUMBER];
	}

	public void setUCMSegment(UCMSegment UCMSegment) {
		segments[UCM_SEGMENT_NUMBER] = UCMSegment;
		UCMSegment.setEncoding(encoding);
	}

	/**
	 * Slot 17, between UCM and UNM.
	 */
	public UCCSegment getUCCSegment() {
		return (UCCSegment) segments[UCC_SEGMENT_NUMBER];
	}

	public void setUCCSegment(UCCSegment UCCSegment) {
		segments[UCC_SEGMENT_NUMBER] = UCCSegment;
		UCCSegment.setEncoding(encoding);
	}

	/**
	 * Slot 18, written after UCC and before UBT.
	 */
	public UNMSegment getUNMSegment() {
		return (UNMSegment) segments[UNM_SEGMENT_NUMBER];
	}

	/**
	 * If one segment object is set into two transactions with different encodings, it ends with
	 * the encoding of the last setter called.
	 */
	public void setUNMSegment(UNMSegment UNMSegment) {
		segments[UNM_SEGMENT_NUMBER] = UNMSegment;
		UNMSegment.setEncoding(encoding);
	}

	/**
	 * Slot 19, the last of the U group, before HQO.
	 */
	public UBTSegment getUBTSegment() {
		return (UBTSegment) segments[UBT_SEGMENT_NUMBER];
	}

	public void setUBTSegment(UBTSegment UBTSegment) {
		segments[UBT_SEGMENT_NUMBER] = UBTSegment;
		UBTSegment.setEncoding(encoding);
	}

	/**
	 * Slot 20, the first of the H group, which runs through slot 29.
	 */
	public HQOSegment getHQOSegment() {
		return (HQOSegment) segments[HQO_SEGMENT_NUMBER];
	}

	public void setHQOSegment(HQOSegment HQOSegment) {
		segments[HQO_SEGMENT_NUMBER] = HQOSegment;
		HQOSegment.setEncoding(encoding);
	}

	/**
	 * Slot 21, between HQO and HOB.
	 */
	public HCTSegment getHCTSegment() {
		return (HCTSegment) segments[HCT_SEGMENT_NUMBER];
	}

	public void setHCTSegment(HCTSegment HCTSegment) {
		segments[HCT_SEGMENT_NUMBER] = HCTSegment;
		HCTSegment.setEncoding(encoding);
	}

	/**
	 * Slot 22, written after HCT and before HDF.
	 */
	public HOBSegment getHOBSegment() {
		return (HOBSegment) segments[HOB_SEGMENT_NUMBER];
	}

	/**
	 * Unlike setSegment, this setter does not ask the segment for its sort order.
	 */
	public void setHOBSegment(HOBSegment HOBSegment) {
		segments[HOB_SEGMENT_NUMBER] = HOBSegment;
		HOBSegment.setEncoding(encoding);
	}

	/**
	 * Slot 23, between HOB and HPB.
	 */
	public HDFSegment getHDFSegment() {
		return (HDFSegment) segments[HDF_SEGMENT_NUMBER];
	}

	public void setHDFSegment(HDFSegment HDFSegment) {
		segments[HDF_SEGMENT_NUMBER] = HDFSegment;
		HDFSegment.setEncoding(encoding);
	}

	/**
	 * Slot 24, written after HDF and before HBB.
	 */
	public HPBSegment getHPBSegment() {
		return (HPBSegment) segments[HPB_SEGMENT_NUMBER];
	}

	public void setHPBSegment(HPBSegment HPBSegment) {
		segments[HPB_SEGMENT_NUMBER] = HPBSegment;
		HPBSegment.setEncoding(encoding);
	}

	/**
	 * Slot 25, between HPB and HCP.
	 */
	public HBBSegment getHBBSegment() {
		return (HBBSegment) segments[HBB_SEGMENT_NUMBER];
	}

	public void setHBBSegment(HBBSegment HBBSegment) {
		segments[HBB_SEGMENT_NUMBER] = HBBSegment;
		HBBSegment.setEncoding(encoding);
	}

	/**
	 * Slot 26, written after HBB and before HBP.
	 */
	public HCPSegment getHCPSegment() {
		return (HCPSegment) segments[HCP_SEGMENT_NUMBER];
	}

	/**
	 * A parsed segment set again through this setter is re-encoded only if its own encoding
	 * differs from the transaction's.
	 */
	public void setHCPSegment(HCPSegment HCPSegment) {
		segments[HCP_SEGMENT_NUMBER] = HCPSegment;
		HCPSegment.setEncoding(encoding);
	}

	/**
	 * Slot 27, between HCP and HOT.
	 */
	public HBPSegment getHBPSegment() {
		return (HBPSegment) segments[HBP_SEGMENT_NUMBER];
	}

	public void setHBPSegment(HBPSegment HBPSegment) {
		segments[HBP_SEGMENT_NUMBER] = HBPSegment;
		HBPSegment.setEncoding(encoding);
	}

	/**
	 * Slot 28, written after HBP and before HFC.
	 */
	public HOTSegment getHOTSegment() {
		return (HOTSegment) segments[HOT_SEGMENT_NUMBER];
	}

	public void setHOTSegment(HOTSegment HOTSegment) {
		segments[HOT_SEGMENT_NUMBER] = HOTSegment;
		HOTSegment.setEncoding(encoding);
	}

	/**
	 * Slot 29, the last of the H group, before TCA.
	 */
	public HFCSegment getHFCSegment() {
		return (HFCSegment) segments[HFC_SEGMENT_NUMBER];
	}

	public void setHFCSegment(HFCSegment HFCSegment) {
		segments[HFC_SEGMENT_NUMBER] = HFCSegment;
		HFCSegment.setEncoding(encoding);
	}

	/**
	 * Slot 30, the first of the T group, which runs through slot 52.
	 */
	public TCASegment getTCASegment() {
		return (TCASegment) segments[TCA_SEGMENT_NUMBER];
	}

	/**
	 * Stores by the named constant, so this slot holds a TCASegment whatever getSortOrder reports.
	 */
	public void setTCASegment(TCASegment TCASegment) {
		segments[TCA_SEGMENT_NUMBER] = TCASegment;
		TCASegment.setEncoding(encoding);
	}

	/**
	 * Slot 31, between TCA and TSH.
	 */
	public TCPSegment getTCPSegment() {
		return (TCPSegment) segments[TCP_SEGMENT_NUMBER];
	}

	public void setTCPSegment(TCPSegment TCPSegment) {
		segments[TCP_SEGMENT_NUMBER] = TCPSegment;
		TCPSegment.setEncoding(encoding);
	}

	/**
	 * Slot 32, written after TCP and before TBT.
	 */
	public TSHSegment getTSHSegment() {
		return (TSHSegment) segments[TSH_SEGMENT_NUMBER];
	}

	public void setTSHSegment(TSHSegment TSHSegment) {
		segments[TSH_SEGMENT_NUMBER] = TSHSegment;
		TSHSegment.setEncoding(encoding);
	}

	/**
	 * Slot 33, between TSH and TCK.
	 */
	public TBTSegment getTBTSegment() {
		return (TBTSegment) segments[TBT_SEGMENT_NUMBER];
	}

	public void setTBTSegment(TBTSegment TBTSegment) {
		segments[TBT_SEGMENT_NUMBER] = TBTSegment;
		TBTSegment.setEncoding(encoding);
	}

	/**
	 * Slot 34, written after TBT and before TDP.
	 */
	public TCKSegment getTCKSegment() {
		return (TCKSegment) segments[TCK_SEGMENT_NUMBER];
	}

	/**
	 * The reference is kept, not copied, so a caller that edits the segment afterwards changes
	 * this transaction's output.
	 */
	public void setTCKSegment(TCKSegment TCKSegment) {
		segments[TCK_SEGMENT_NUMBER] = TCKSegment;
		TCKSegment.setEncoding(encoding);
	}

	/**
	 * Slot 35, between TCK and TCW.
	 */
	public TDPSegment getTDPSegment() {
		return (TDPSegment) segments[TDP_SEGMENT_NUMBER];
	}

	public void setTDPSegment(TDPSegment TDPSegment) {
		segments[TDP_SEGMENT_NUMBER] = TDPSegment;
		TDPSegment.setEncoding(encoding);
	}

	/**
	 * Slot 36, written after TDP and before TAQ.
	 */
	public TCWSegment getTCWSegment() {
		return (TCWSegment) segments[TCW_SEGMENT_NUMBER];
	}

	public void setTCWSegment(TCWSegment TCWSegment) {
		segments[TCW_SEGMENT_NUMBER] = TCWSegment;
		TCWSegment.setEncoding(encoding);
	}

	/**
	 * Slot 37, between TCW and TAB.
	 */
	public TAQSegment getTAQSegment() {
		return (TAQSegment) segments[TAQ_SEGMENT_NUMBER];
	}

	public void setTAQSegment(TAQSegment TAQSegment) {
		segments[TAQ_SEGMENT_NUMBER] = TAQSegment;
		TAQSegment.setEncoding(encoding);
	}

	/**
	 * Slot 38, written after TAQ and before TAE.
	 */
	public TABSegment getTABSegment() {
		return (TABSegment) segments[TAB_SEGMENT_NUMBER];
	}

	/**
	 * After this call, getBytes includes the segment's bytes in the transaction's encoding.
	 */
	public void setTABSegment(TABSegment TABSegment) {
		segments[TAB_SEGMENT_NUMBER] = TABSegment;
		TABSegment.setEncoding(encoding);
	}

	/**
	 * Slot 39, between TAB and TPP.
	 */
	public TAESegment getTAESegment() {
		return (TAESegment) segments[TAE_SEGMENT_NUMBER];
	}

	public void setTAESegment(TAESegment TAESegment) {
		segments[TAE_SEGMENT_NUMBER] = TAESegment;
		TAESegment.setEncoding(encoding);
	}

	/**
	 * Slot 40, written after TAE and before TNG.
	 */
	public TPPSegment getTPPSegment() {
		return (TPPSegment) segments[TPP_SEGMENT_NUMBER];
	}

	public void setTPPSegment(TPPSegment TPPSegment) {
		segments[TPP_SEGMENT_NUMBER] = TPPSegment;
		TPPSegment.setEncoding(encoding);
	}

	/**
	 * Slot 41, between TPP and TMI.
	 */
	public TNGSegment getTNGSegment() {
		return (TNGSegment) segments[TNG_SEGMENT_NUMBER];
	}

	public void setTNGSegment(TNGSegment TNGSegment) {
		segments[TNG_SEGMENT_NUMBER] = TNGSegment;
		TNGSegment.setEncoding(encoding);
	}

	/**
	 * Slot 42, the first of the TM run, which goes through slot 50.
	 */
	public TMISegment getTMISegment() {
		return (TMISegment) segments[TMI_SEGMENT_NUMBER];
	}

	/**
	 * Replaces any TMI segment already stored, along with its length in the prefix.
	 */
	public void setTMISegment(TMISegment TMISegment) {
		segments[TMI_SEGMENT_NUMBER] = TMISegment;
		TMISegment.setEncoding(encoding);
	}

	/**
	 * Slot 43, between TMI and TMR.
	 */
	public TMBSegment getTMBSegment() {
		return (TMBSegment) segments[TMB_SEGMENT_NUMBER];
	}

	public void setTMBSegment(TMBSegment TMBSegment) {
		segments[TMB_SEGMENT_NUMBER] = TMBSegment;
		TMBSegment.setEncoding(encoding);
	}

	/**
	 * Slot 44, written after TMB and before TMD.
	 */
	public TMRSegment getTMRSegment() {
		return (TMRSegment) segments[TMR_SEGMENT_NUMBER];
	}

	public void setTMRSegment(TMRSegment TMRSegment) {
		segments[TMR_SEGMENT_NUMBER] = TMRSegment;
		TMRSegment.setEncoding(encoding);
	}

	/**
	 * Slot 45, between TMR and TMS.
	 */
	public TMDSegment getTMDSegment() {
		return (TMDSegment) segments[TMD_SEGMENT_NUMBER];
	}

	public void setTMDSegment(TMDSegment TMDSegment) {
		segments[TMD_SEGMENT_NUMBER] = TMDSegment;
		TMDSegment.setEncoding(encoding);
	}

	/**
	 * Slot 46, written after TMD and before TML.
	 */
	public TMSSegment getTMSSegment() {
		return (TMSSegment) segments[TMS_SEGMENT_NUMBER];
	}

	/**
	 * The segment's header bytes are rewritten only when the encoding actually changes.
	 */
	public void setTMSSegment(TMSSegment TMSSegment) {
		segments[TMS_SEGMENT_NUMBER] = TMSSegment;
		TMSSegment.setEncoding(encoding);
	}

	/**
	 * Slot 47, between TMS and TMC.
	 */
	public TMLSegment getTMLSegment() {
		return (TMLSegment) segments[TML_SEGMENT_NUMBER];
	}

	public void setTMLSegment(TMLSegment TMLSegment) {
		segments[TML_SEGMENT_NUMBER] = TMLSegment;
		TMLSegment.setEncoding(encoding);
	}

	/**
	 * Slot 48, written after TML and before TMO.
	 */
	public TMCSegment getTMCSegment() {
		return (TMCSegment) segments[TMC_SEGMENT_NUMBER];
	}

	public void setTMCSegment(TMCSegment TMCSegment) {
		segments[TMC_SEGMENT_NUMBER] = TMCSegment;
		TMCSegment.setEncoding(encoding);
	}

	/**
	 * Slot 49, between TMC and TMP.
	 */
	public TMOSegment getTMOSegment() {
		return (TMOSegment) segments[TMO_SEGMENT_NUMBER];
	}

	public void setTMOSegment(TMOSegment TMOSegment) {
		segments[TMO_SEGMENT_NUMBER] = TMOSegment;
		TMOSegment.setEncoding(encoding);
	}

	/**
	 * Slot 50, the last of the TM run, before TST.
	 */
	public TMPSegment getTMPSegment() {
		return (TMPSegment) segments[TMP_SEGMENT_NUMBER];
	}

	/**
	 * Stores by the named constant, not by getSortOrder.
	 */
	public void setTMPSegment(TMPSegment TMPSegment) {
		segments[TMP_SEGMENT_NUMBER] = TMPSegment;
		TMPSegment.setEncoding(encoding);
	}

	/**
	 * Slot 51, between TMP and TSR.
	 */
	public TSTSegment getTSTSegment() {
		return (TSTSegment) segments[TST_SEGMENT_NUMBER];
	}

	public void setTSTSegment(TSTSegment TSTSegment) {
		segments[TST_SEGMENT_NUMBER] = TSTSegment;
		TSTSegment.setEncoding(encoding);
	}

	/**
	 * Slot 52, the last of the T group, before DNA.
	 */
	public TSRSegment getTSRSegment() {
		return (TSRSegment) segments[TSR_SEGMENT_NUMBER];
	}

	public void setTSRSegment(TSRSegment TSRSegment) {
		segments[TSR_SEGMENT_NUMBER] = TSRSegment;
		TSRSegment.setEncoding(encoding);
	}

	/**
	 * Slot 53, the first of the DN run, which goes through slot 60.
	 */
	public DNASegment getDNASegment() {
		return (DNASegment) segments[DNA_SEGMENT_NUMBER];
	}

	/**
	 * The object is shared with the caller, and the encoding change is made on it directly.
	 */
	public void setDNASegment(DNASegment DNASegment) {
		segments[DNA_SEGMENT_NUMBER] = DNASegment;
		DNASegment.setEncoding(encoding);
	}

	/**
	 * Slot 54, between DNA and DNC.
	 */
	public DNPSegment getDNPSegment() {
		return (DNPSegment) segments[DNP_SEGMENT_NUMBER];
	}

	public void setDNPSegment(DNPSegment DNPSegment) {
		segments[DNP_SEGMENT_NUMBER] = DNPSegment;
		DNPSegment.setEncoding(encoding);
	}

	/**
	 * Slot 55, written after DNP and before DNU.
	 */
	public DNCSegment getDNCSegment() {
		return (DNCSegment) segments[DNC_SEGMENT_NUMBER];
	}

	public void setDNCSegment(DNCSegment DNCSegment) {
		segments[DNC_SEGMENT_NUMBER] = DNCSegment;
		DNCSegment.setEncoding(encoding);
	}

	/**
	 * Slot 56, between DNC and DNR.
	 */
	public DNUSegment getDNUSegment() {
		return (DNUSegment) segments[DNU_SEGMENT_NUMBER];
	}

	public void setDNUSegment(DNUSegment DNUSegment) {
		segments[DNU_SEGMENT_NUMBER] = DNUSegment;
		DNUSegment.setEncoding(encoding);
	}

	/**
	 * Slot 57, written after DNU and before DNS.
	 */
	public DNRSegment getDNRSegment() {
		return (DNRSegment) segments[DNR_SEGMENT_NUMBER];
	}

	/**
	 * Replaces whatever this slot held, whether it was set here or through setSegment.
	 */
	public void setDNRSegment(DNRSegment DNRSegment) {
		segments[DNR_SEGMENT_NUMBER] = DNRSegment;
		DNRSegment.setEncoding(encoding);
	}

	/**
	 * Slot 58, between DNR and DNO.
	 */
	public DNSSegment getDNSSegment() {
		return (DNSSegment) segments[DNS_SEGMENT_NUMBER];
	}

	public void setDNSSegment(DNSSegment DNSSegment) {
		segments[DNS_SEGMENT_NUMBER] = DNSSegment;
		DNSSegment.setEncoding(encoding);
	}

	/**
	 * Slot 59, written after DNS and before DNX.
	 */
	public DNOSegment getDNOSegment() {
		return (DNOSegment) segments[DNO_SEGMENT_NUMBER];
	}

	public void setDNOSegment(DNOSegment DNOSegment) {
		segments[DNO_SEGMENT_NUMBER] = DNOSegment;
		DNOSegment.setEncoding(encoding);
	}

	/**
	 * Slot 60, the last of the DN run, before DCB.
	 */
	public DNXSegment getDNXSegment() {
		return (DNXSegment) segments[DNX_SEGMENT_NUMBER];
	}

	public void setDNXSegment(DNXSegment DNXSegment) {
		segments[DNX_SEGMENT_NUMBER] = DNXSegment;
		DNXSegment.setEncoding(encoding);
	}

	/**
	 * Slot 61, between DNX and RDK, so RDK is written among the D segments.
	 */
	public DCBSegment getDCBSegment() {
		return (DCBSegment) segments[DCB_SEGMENT_NUMBER];
	}

	/**
	 * Stores by the named constant, so this slot holds a DCBSegment whatever getSortOrder reports.
	 */
	public void setDCBSegment(DCBSegment DCBSegment) {
		segments[DCB_SEGMENT_NUMBER] = DCBSegment;
		DCBSegment.setEncoding(encoding);
	}

	/**
	 * Slot 62, which places RDK after DCB and before DCC rather than among the other R segments.
	 */
	public RDKSegment getRDKSegment() {
		return (RDKSegment) segments[RDK_SEGMENT_NUMBER];
	}

	public void setRDKSegment(RDKSegment RDKSegment) {
		segments[RDK_SEGMENT_NUMBER] = RDKSegment;
		RDKSegment.setEncoding(encoding);
	}

	/**
	 * Slot 63, written after RDK and before DCQ.
	 */
	public DCCSegment getDCCSegment() {
		return (DCCSegment) segments[DCC_SEGMENT_NUMBER];
	}

	public void setDCCSegment(DCCSegment DCCSegment) {
		segments[DCC_SEGMENT_NUMBER] = DCCSegment;
		DCCSegment.setEncoding(encoding);
	}

	/**
	 * Slot 64, between DCC and DBA.
	 */
	public DCQSegment getDCQSegment() {
		return (DCQSegment) segments[DCQ_SEGMENT_NUMBER];
	}

	/**
	 * The segment's bytes are re-encoded in place when its encoding differs from the
	 * transaction's.
	 */
	public void setDCQSegment(DCQSegment DCQSegment) {
		segments[DCQ_SEGMENT_NUMBER] = DCQSegment;
		DCQSegment.setEncoding(encoding);
	}

	/**
	 * Slot 65, written after DCQ and before DMX.
	 */
	public DBASegment getDBASegment() {
		return (DBASegment) segments[DBA_SEGMENT_NUMBER];
	}

	public void setDBASegment(DBASegment DBASegment) {
		segments[DBA_SEGMENT_NUMBER] = DBASegment;
		DBASegment.setEncoding(encoding);
	}

	/**
	 * Slot 66, the last slot before the RU run that starts at RUA.
	 */
	public DMXSegment getDMXSegment() {
		return (DMXSegment) segments[DMX_SEGMENT_NUMBER];
	}

	public void setDMXSegment(DMXSegment DMXSegment) {
		segments[DMX_SEGMENT_NUMBER] = DMXSegment;
		DMXSegment.setEncoding(encoding);
	}

	/**
	 * Slot 67, between DMX and ROB.
	 */
	public RUASegment getRUASegment() {
		return (RUASegment) segments[RUA_SEGMENT_NUMBER];
	}

	/**
	 * Replaces any RUA segment already here, whether it came from parsing or from an earlier call.
	 */
	public void setRUASegment(RUASegment RUASegment) {
		segments[RUA_SEGMENT_NUMBER] = RUASegment;
		RUASegment.setEncoding(encoding);
	}

	/**
	 * Slot 68, written after RUA and before RUR.
	 */
	public ROBSegment getROBSegment() {
		return (ROBSegment) segments[ROB_SEGMENT_NUMBER];
	}

	public void setROBSegment(ROBSegment ROBSegment) {
		segments[ROB_SEGMENT_NUMBER] = ROBSegment;
		ROBSegment.setEncoding(encoding);
	}

	/**
	 * Slot 69, between ROB and RRF.
	 */
	public RURSegment getRURSegment() {
		return (RURSegment) segments[RUR_SEGMENT_NUMBER];
	}

	public void setRURSegment(RURSegment RURSegment) {
		segments[RUR_SEGMENT_NUMBER] = RURSegment;
		RURSegment.setEncoding(encoding);
	}

	/**
	 * Slot 70, written after RUR and before ZMD.
	 */
	public RRFSegment getRRFSegment() {
		return (RRFSegment) segments[RRF_SEGMENT_NUMBER];
	}

	/**
	 * Stores the reference the caller passed, with no copy made.
	 */
	public void setRRFSegment(RRFSegment RRFSegment) {
		segments[RRF_SEGMENT_NUMBER] = RRFSegment;
		RRFSegment.setEncoding(encoding);
	}

	/**
	 * Slot 71, right before the Z00 to Z07 run.
	 */
	public ZMDSegment getZMDSegment() {
		return (ZMDSegment) segments[ZMD_SEGMENT_NUMBER];
	}

	public void setZMDSegment(ZMDSegment ZMDSegment) {
		segments[ZMD_SEGMENT_NUMBER] = ZMDSegment;
		ZMDSegment.setEncoding(encoding);
	}

	/**
	 * Slot 72. This getter's name and ZSegment return type are also what let getSegmentClass map
	 * Z00's ID_VERSION to its class, so renaming the getter would make such segments fail to
	 * parse.
	 */
	public Z00Segment getZ00Segment() {
		return (Z00Segment) segments[Z00_SEGMENT_NUMBER];
	}

	/**
	 * When the segment already uses the transaction's encoding, nothing is rewritten.
	 */
	public void setZ00Segment(Z00Segment Z00Segment) {
		segments[Z00_SEGMENT_NUMBER] = Z00Segment;
		Z00Segment.setEncoding(encoding);
	}

	/**
	 * Slot 73, between Z00 and Z02.
	 */
	public Z01Segment getZ01Segment() {
		return (Z01Segment) segments[Z01_SEGMENT_NUMBER];
	}

	public void setZ01Segment(Z01Segment Z01Segment) {
		segments[Z01_SEGMENT_NUMBER] = Z01Segment;
		Z01Segment.setEncoding(encoding);
	}

	/**
	 * Slot 74, written after Z01 and before Z03.
	 */
	public Z02Segment getZ02Segment() {
		return (Z02Segment) segments[Z02_SEGMENT_NUMBER];
	}

	public void setZ02Segment(Z02Segment Z02Segment) {
		segments[Z02_SEGMENT_NUMBER] = Z02Segment;
		Z02Segment.setEncoding(encoding);
	}

	/**
	 * Slot 75, between Z02 and Z04.
	 */
	public Z03Segment getZ03Segment() {
		return (Z03Segment) segments[Z03_SEGMENT_NUMBER];
	}

	/**
	 * Stores by the named constant, not by getSortOrder.
	 */
	public void setZ03Segment(Z03Segment Z03Segment) {
		segments[Z03_SEGMENT_NUMBER] = Z03Segment;
		Z03Segment.setEncoding(encoding);
	}

	/**
	 * Slot 76, written after Z03 and before Z05.
	 */
	public Z04Segment getZ04Segment() {
		return (Z04Segment) segments[Z04_SEGMENT_NUMBER];
	}

	public void setZ04Segment(Z04Segment Z04Segment) {
		segments[Z04_SEGMENT_NUMBER] = Z04Segment;
		Z04Segment.setEncoding(encoding);
	}

	/**
	 * Slot 77, between Z04 and Z06.
	 */
	public Z05Segment getZ05Segment() {
		return (Z05Segment) segments[Z05_SEGMENT_NUMBER];
	}

	public void setZ05Segment(Z05Segment Z05Segment) {
		segments[Z05_SEGMENT_NUMBER] = Z05Segment;
		Z05Segment.setEncoding(encoding);
	}

	/**
	 * Slot 78, written after Z05 and before Z07.
	 */
	public Z06Segment getZ06Segment() {
		return (Z06Segment) segments[Z06_SEGMENT_NUMBER];
	}

	/**
	 * The encoding change is made on the shared segment object, so other holders of it see the
	 * change.
	 */
	public void setZ06Segment(Z06Segment Z06Segment) {
		segments[Z06_SEGMENT_NUMBER] = Z06Segment;
		Z06Segment.setEncoding(encoding);
	}

	/**
	 * Slot 79, the last Z slot, before L00.
	 */
	public Z07Segment getZ07Segment() {
		return (Z07Segment) segments[Z07_SEGMENT_NUMBER];
	}

	public void setZ07Segment(Z07Segment Z07Segment) {
		segments[Z07_SEGMENT_NUMBER] = Z07Segment;
		Z07Segment.setEncoding(encoding);
	}

	/**
	 * Slot 80, the first of the L00 to L07 run. Like every typed getter, its 13-character name is
	 * what getSegmentClass scans for.
	 */
	public L00Segment getL00Segment() {
		return (L00Segment) segments[L00_SEGMENT_NUMBER];
	}

	public void setL00Segment(L00Segment L00Segment) {
		segments[L00_SEGMENT_NUMBER] = L00Segment;
		L00Segment.setEncoding(encoding);
	}

	/**
	 * Slot 81, between L00 and L02.
	 */
	public L01Segment getL01Segment() {
		return (L01Segment) segments[L01_SEGMENT_NUMBER];
	}

	/**
	 * Replaces any L01 segment already stored, along with its length in the prefix.
	 */
	public void setL01Segment(L01Segment L01Segment) {
		segments[L01_SEGMENT_NUMBER] = L01Segment;
		L01Segment.setEncoding(encoding);
	}

	/**
	 * Slot 82, written after L01 and before L03.
	 */
	public L02Segment getL02Segment() {
		return (L02Segment) segments[L02_SEGMENT_NUMBER];
	}

	public void setL02Segment(L02Segment L02Segment) {
		segments[L02_SEGMENT_NUMBER] = L02Segment;
		L02Segment.setEncoding(encoding);
	}

	/**
	 * Slot 83, between L02 and L04.
	 */
	public L03Segment getL03Segment() {
		return (L03Segment) segments[L03_SEGMENT_NUMBER];
	}

	public void setL03Segment(L03Segment L03Segment) {
		segments[L03_SEGMENT_NUMBER] = L03Segment;
		L03Segment.setEncoding(encoding);
	}

	/**
	 * Slot 84, written after L03 and before L05.
	 */
	public L04Segment getL04Segment() {
		return (L04Segment) segments[L04_SEGMENT_NUMBER];
	}

	/**
	 * Stores by the named constant, so the slot holds an L04Segment whatever getSortOrder reports.
	 */
	public void setL04Segment(L04Segment L04Segment) {
		segments[L04_SEGMENT_NUMBER] = L04Segment;
		L04Segment.setEncoding(encoding);
	}

	/**
	 * Slot 85, between L04 and L06.
	 */
	public L05Segment getL05Segment() {
		return (L05Segment) segments[L05_SEGMENT_NUMBER];
	}

	public void setL05Segment(L05Segment L05Segment) {
		segments[L05_SEGMENT_NUMBER] = L05Segment;
		L05Segment.setEncoding(encoding);
	}

	/**
	 * Slot 86, written after L05 and before L07.
	 */
	public L06Segment getL06Segment() {
		return (L06Segment) segments[L06_SEGMENT_NUMBER];
	}

	public void setL06Segment(L06Segment L06Segment) {
		segments[L06_SEGMENT_NUMBER] = L06Segment;
		L06Segment.setEncoding(encoding);
	}

	/**
	 * Slot 87, the last L slot, before V00.
	 */
	public L07Segment getL07Segment() {
		return (L07Segment) segments[L07_SEGMENT_NUMBER];
	}

	/**
	 * The reference is stored as given, so later edits to the segment change this transaction's
	 * bytes.
	 */
	public void setL07Segment(L07Segment L07Segment) {
		segments[L07_SEGMENT_NUMBER] = L07Segment;
		L07Segment.setEncoding(encoding);
	}

	/**
	 * Slot 88, the first of the V00 to V07 run.
	 */
	public V00Segment getV00Segment() {
		return (V00Segment) segments[V00_SEGMENT_NUMBER];
	}

	/**
	 * Re-encodes the segment only when its encoding differs from the transaction's.
	 */
	public void setV00Segment(V00Segment V00Segment) {
		segments[V00_SEGMENT_NUMBER] = V00Segment;
		V00Segment.setEncoding(encoding);
	}

	/**
	 * Slot 89, between V00 and V02.
	 */
	public V01Segment getV01Segment() {
		return (V01Segment) segments[V01_SEGMENT_NUMBER];
	}

	public void setV01Segment(V01Segment V01Segment) {
		segments[V01_SEGMENT_NUMBER] = V01Segment;
		V01Segment.setEncoding(encoding);
	}

	/**
	 * Slot 90, written after V01 and before V03.
	 */
	public V02Segment getV02Segment() {
		return (V02Segment) segments[V02_SEGMENT_NUMBER];
	}

	public void setV02Segment(V02Segment V02Segment) {
		segments[V02_SEGMENT_NUMBER] = V02Segment;
		V02Segment.setEncoding(encoding);
	}

	/**
	 * Slot 91, between V02 and V04.
	 */
	public V03Segment getV03Segment() {
		return (V03Segment) segments[V03_SEGMENT_NUMBER];
	}

	/**
	 * Replaces whatever this slot held, whether it was set here or through setSegment.
	 */
	public void setV03Segment(V03Segment V03Segment) {
		segments[V03_SEGMENT_NUMBER] = V03Segment;
		V03Segment.setEncoding(encoding);
	}

	/**
	 * Slot 92, written after V03 and before V05.
	 */
	public V04Segment getV04Segment() {
		return (V04Segment) segments[V04_SEGMENT_NUMBER];
	}

	public void setV04Segment(V04Segment V04Segment) {
		segments[V04_SEGMENT_NUMBER] = V04Segment;
		V04Segment.setEncoding(encoding);
	}

	/**
	 * Slot 93, between V04 and V06.
	 */
	public V05Segment getV05Segment() {
		return (V05Segment) segments[V05_SEGMENT_NUMBER];
	}

	public void setV05Segment(V05Segment V05Segment) {
		segments[V05_SEGMENT_NUMBER] = V05Segment;
		V05Segment.setEncoding(encoding);
	}

	/**
	 * Slot 94, written after V05 and before V07.
	 */
	public V06Segment getV06Segment() {
		return (V06Segment) segments[V06_SEGMENT_NUMBER];
	}

	/**
	 * Stores by the named constant, not by getSortOrder.
	 */
	public void setV06Segment(V06Segment V06Segment) {
		segments[V06_SEGMENT_NUMBER] = V06Segment;
		V06Segment.setEncoding(encoding);
	}

	/**
	 * Slot 95, the last V slot, before CQF.
	 */
	public V07Segment getV07Segment() {
		return (V07Segment) segments[V07_SEGMENT_NUMBER];
	}

	public void setV07Segment(V07Segment V07Segment) {
		segments[V07_SEGMENT_NUMBER] = V07Segment;
		V07Segment.setEncoding(encoding);
	}

	/**
	 * Slot 96, between V07 and MON.
	 */
	public CQFSegment getCQFSegment() {
		return (CQFSegment) segments[CQF_SEGMENT_NUMBER];
	}

	/**
	 * The encoding is set on the caller's object itself, not on a copy.
	 */
	public void setCQFSegment(CQFSegment CQFSegment) {
		segments[CQF_SEGMENT_NUMBER] = CQFSegment;
		CQFSegment.setEncoding(encoding);
	}

	/**
	 * Slot 97, the first of the M run, which goes through slot 103.
	 */
	public MONSegment getMONSegment() {
		return (MONSegment) segments[MON_SEGMENT_NUMBER];
	}

	public void setMONSegment(MONSegment MONSegment) {
		segments[MON_SEGMENT_NUMBER] = MONSegment;
		MONSegment.setEncoding(encoding);
	}

	/**
	 * Slot 98, written after MON and before MOH.
	 */
	public MUSSegment getMUSSegment() {
		return (MUSSegment) segments[MUS_SEGMENT_NUMBER];
	}

	public void setMUSSegment(MUSSegment MUSSegment) {
		segments[MUS_SEGMENT_NUMBER] = MUSSegment;
		MUSSegment.setEncoding(encoding);
	}

	/**
	 * Slot 99, between MUS and MEC.
	 */
	public MOHSegment getMOHSegment() {
		return (MOHSegment) segments[MOH_SEGMENT_NUMBER];
	}

	/**
	 * Replaces any MOH segment already stored, along with its length in the prefix.
	 */
	public void setMOHSegment(MOHSegment MOHSegment) {
		segments[MOH_SEGMENT_NUMBER] = MOHSegment;
		MOHSegment.setEncoding(encoding);
	}

	/**
	 * Slot 100, written after MOH and before MRC.
	 */
	public MECSegment getMECSegment() {
		return (MECSegment) segments[MEC_SEGMENT_NUMBER];
	}

	public void setMECSegment(MECSegment MECSegment) {
		segments[MEC_SEGMENT_NUMBER] = MECSegment;
		MECSegment.setEncoding(encoding);
	}

	/**
	 * Slot 101, between MEC and MSC.
	 */
	public MRCSegment getMRCSegment() {
		return (MRCSegment) segments[MRC_SEGMENT_NUMBER];
	}

	public void setMRCSegment(MRCSegment MRCSegment) {
		segments[MRC_SEGMENT_NUMBER] = MRCSegment;
		MRCSegment.setEncoding(encoding);
	}

	/**
	 * Slot 102, written after MRC and before MCC.
	 */
	public MSCSegment getMSCSegment() {
		return (MSCSegment) segments[MSC_SEGMENT_NUMBER];
	}

	/**
	 * Rewrites the segment's header bytes and fields only when the encoding changes.
	 */
	public void setMSCSegment(MSCSegment MSCSegment) {
		segments[MSC_SEGMENT_NUMBER] = MSCSegment;
		MSCSegment.setEncoding(encoding);
	}

	/**
	 * Slot 103, the last of the M run, before CMX.
	 */
	public MCCSegment getMCCSegment() {
		return (MCCSegment) segments[MCC_SEGMENT_NUMBER];
	}

	public void setMCCSegment(MCCSegment MCCSegment) {
		segments[MCC_SEGMENT_NUMBER] = MCCSegment;
		MCCSegment.setEncoding(encoding);
	}

	/**
	 * Slot 104, between MCC and RHX.
	 */
	public CMXSegment getCMXSegment() {
		return (CMXSegment) segments[CMX_SEGMENT_NUMBER];
	}

	public void setCMXSegment(CMXSegment CMXSegment) {
		segments[CMX_SEGMENT_NUMBER] = CMXSegment;
		CMXSegment.setEncoding(encoding);
	}

	/**
	 * Slot 105, written after CMX and before CQV.
	 */
	public RHXSegment getRHXSegment() {
		return (RHXSegment) segments[RHX_SEGMENT_NUMBER];
	}

	/**
	 * Stores by the named constant, so this slot holds an RHXSegment whatever getSortOrder
	 * reports.
	 */
	public void setRHXSegment(RHXSegment RHXSegment) {
		segments[RHX_SEGMENT_NUMBER] = RHXSegment;
		RHXSegment.setEncoding(encoding);
	}

	/**
	 * Slot 106, the second-to-last slot, just before RUX.
	 */
	public CQVSegment getCQVSegment() {
		return (CQVSegment) segments[CQV_SEGMENT_NUMBER];
	}

	public void setCQVSegment(CQVSegment CQVSegment) {
		segments[CQV_SEGMENT_NUMBER] = CQVSegment;
		CQVSegment.setEncoding(encoding);
	}

	/**
	 * Slot 107, the last slot, so getBytes writes this segment after every other one.
	 */
	public RUXSegment getRUXSegment() {
		return (RUXSegment) segments[RUX_SEGMENT_NUMBER];
	}

	/**
	 * Replaces any RUX segment already here and forces the transaction's encoding onto the new
	 * one.
	 */
	public void setRUXSegment(RUXSegment RUXSegment) {
		segments[RUX_SEGMENT_NUMBER] = RUXSegment;
		RUXSegment.setEncoding(encoding);
	}
}
