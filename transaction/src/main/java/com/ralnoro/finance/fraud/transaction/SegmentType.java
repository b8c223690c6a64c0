/*
 * Defines an open-ended, enum-like set of segment types on top of DynaEnum. Constants are created
 * in two static blocks, each taking the next value of a shared counter as its ordinal, and more
 * names can be appended at runtime. During class loading, names are registered in this order: the
 * first block, then the custom names read from the URL in SystemProperty.API_URL, then the second
 * block; addDynamicSegment can append more later. After each addition the cached values array and
 * SEGMENT_TYPE_COUNT are refreshed, and the nested Set reads both to mark membership by ordinal.
 * parseSegmentList turns a configuration string of case-insensitive name patterns into an ordered
 * array of types with no duplicates.
 */
package com.ralnoro.finance.fraud.transaction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Every instance is built through the protected constructor with the next value of the shared
 * counter, so ordinals are handed out as 0, 1, 2 and upward in creation order. Set and
 * valueOf(int) rely on this to use ordinals directly as array indexes.
 */
public class SegmentType extends DynaEnum<SegmentType> {
    /**
     * Shared ordinal counter. Post-increment gives SMH 0 and ZMD 87, and each addSegment call
     * takes the next free number. Nothing in this class resets it, so an ordinal is not handed out
     * twice.
     */
    private static int ordinal = 0;

    public static final SegmentType SMH;
    public static final SegmentType YYY;
    public static final SegmentType SCC;
    public static final SegmentType SRP;
    public static final SegmentType SDA;
    public static final SegmentType SUS;
    public static final SegmentType SMC;
    public static final SegmentType RRR;
    public static final SegmentType RQO;
    public static final SegmentType XQO;
    public static final SegmentType AQO;
    public static final SegmentType AQC;
    public static final SegmentType AQD;
    public static final SegmentType AQS;
    public static final SegmentType AQL;
    public static final SegmentType AQB;
    public static final SegmentType AQR;
    public static final SegmentType AQM;
    public static final SegmentType UCM;
    public static final SegmentType UCC;
    public static final SegmentType UNM;
    public static final SegmentType UBT;
    public static final SegmentType HQO;
    public static final SegmentType HCT;
    public static final SegmentType HOB;
    public static final SegmentType HDF;
    public static final SegmentType HPB;
    public static final SegmentType HBB;
    public static final SegmentType HCP;
    public static final SegmentType HBP;
    public static final SegmentType HOT;
    public static final SegmentType HFC;
    public static final SegmentType HQM;
    public static final SegmentType TCA;
    public static final SegmentType TCP;
    public static final SegmentType TCM;
    public static final SegmentType TSH;
    public static final SegmentType TBT;
    public static final SegmentType TCK;
    public static final SegmentType TDP;
    public static final SegmentType TCW;
    public static final SegmentType TAQ;
    public static final SegmentType TAB;
    public static final SegmentType TAE;
    public static final SegmentType TPP;
    public static final SegmentType TNG;
    public static final SegmentType TMI;
    public static final SegmentType TMB;
    public static final SegmentType TMR;
    public static final SegmentType TMD;
    public static final SegmentType TMS;
    public static final SegmentType TML;
    public static final SegmentType TMC;
    public static final SegmentType TMO;
    public static final SegmentType TMP;
    public static final SegmentType TME;
    public static final SegmentType TST;
    public static final SegmentType TSR;
    public static final SegmentType TMM;
    public static final SegmentType TMA;
    public static final SegmentType TMT;
    public static final SegmentType DNA;
    public static final SegmentType DNP;
    public static final SegmentType DNC;
    public static final SegmentType DNU;
    public static final SegmentType DNR;
    public static final SegmentType DNS;
    public static final SegmentType DNO;
    public static final SegmentType DNX;
    public static final SegmentType DCB;
    public static final SegmentType DCC;
    public static final SegmentType DCQ;
    public static final SegmentType DBA;
    public static final SegmentType DMX;
    public static final SegmentType DEE;
    public static final SegmentType DPD;
    public static final SegmentType DPP;
    public static final SegmentType DUA;
    public static final SegmentType DUS;
    public static final SegmentType DCH;
    public static final SegmentType RUA;
    public static final SegmentType ROB;
    public static final SegmentType RDK;
    public static final SegmentType RUR;
    public static final SegmentType RRF;
    public static final SegmentType CMX;
    public static final SegmentType CQV;
    public static final SegmentType ZMD;

    /**
     * Instance field initializers such as isTenantDependent run after super returns, so they
     * already see the name passed here.
     */
    protected SegmentType(final String name, final int ordinal) {
        super(name, ordinal);
    }

    /**
     * Returns what DynaEnum holds for this class, including types added at runtime. The static
     * values field is a snapshot of this result that addSegment refreshes.
     */
    public static SegmentType[] values() {
        return DynaEnum.values(SegmentType.class);
    }

    /**
     * Appends a type with the next ordinal without checking whether the name already exists;
     * addDynamicSegment performs that check first. The new object is not stored in a field here,
     * so it is reached only through DynaEnum's registry. That is why values and SEGMENT_TYPE_COUNT
     * are re-read right after it is created.
     */
    public static <E> void addSegment(String name) {
        new SegmentType(name, ordinal++);
        // Sets built before this line keep their old, shorter flag arrays; only Sets created
        // afterwards are sized for the new type.
        values = SegmentType.values();
        SEGMENT_TYPE_COUNT = values.length;
    }

    /**
     * Looks the name up in DynaEnum's per-class map and throws an IllegalArgumentException with no
     * message when it is absent, rather than returning null. On success the same map lookup is
     * repeated for the return value.
     */
    public static SegmentType valueOf(String name) {
        SegmentType value = elements.get(SegmentType.class).get(name);
        if (value == null) {
            throw new IllegalArgumentException();
        }
        return elements.get(SegmentType.class).get(name);
    }

    /**
     * Called only from the first static block, so any exception thrown here escapes class
     * initialization and reaches the first user of SegmentType as an ExceptionInInitializerError.
     * An empty API_URL skips the lookup entirely. Otherwise each name returned by the reader is
     * appended in list order with ordinals from 88 upward, which moves I00 and every later
     * constant back by the number of names added.
     */
    protected static void addCustomSegments(){
        String apiURL = SystemProperty.API_URL.value;

        if(!apiURL.isEmpty()){
            URL url;
            try {
                url = new URL(apiURL);
            } catch (MalformedURLException e) {
                // A malformed URL is rethrown with the URL text as the message and the
                // MalformedURLException as the cause.
                throw new IllegalArgumentException(apiURL, e);
            }

            // The order of this list decides the ordinals of the custom types, because they are
            // added one by one in the loop below.
            List<String> names = new MessageApiReader.RichXmlReader(url).getCustomSegmentsNames();

            for(String name: names){
                addSegment(name);
            }
        }
    }

    /**
     * Adds the name only when DynaEnum has no instance under it, so repeated calls with the same
     * name create a single type. Unlike addSegment, this is the entry point to use with names that
     * may already be registered.
     */
    public static void addDynamicSegment(String name) {
        SegmentType value = elements.get(SegmentType.class).get(name);
        if (value == null) {
            addSegment(name);
        }
    }

    static {
        // Ordinals follow textual order: SMH gets 0, YYY 1, and so on up to ZMD at 87. Reordering
        // these lines changes every ordinal and therefore every Set index built from them.
        SMH = new SegmentType("SMH", ordinal++);
        YYY = new SegmentType("YYY", ordinal++);
        SCC = new SegmentType("SCC", ordinal++);
        SRP = new SegmentType("SRP", ordinal++);
        SDA = new SegmentType("SDA", ordinal++);
        SUS = new SegmentType("SUS", ordinal++);
        SMC = new SegmentType("SMC", ordinal++);
        RRR = new SegmentType("RRR", ordinal++);
        RQO = new SegmentType("RQO", ordinal++);
        XQO = new SegmentType("XQO", ordinal++);
        AQO = new SegmentType("AQO", ordinal++);
        AQC = new SegmentType("AQC", ordinal++);
        AQD = new SegmentType("AQD", ordinal++);
        AQS = new SegmentType("AQS", ordinal++);
        AQL = new SegmentType("AQL", ordinal++);
        AQB = new SegmentType("AQB", ordinal++);
        AQR = new SegmentType("AQR", ordinal++);
        AQM = new SegmentType("AQM", ordinal++);
        UCM = new SegmentType("UCM", ordinal++);
        UCC = new SegmentType("UCC", ordinal++);
        UNM = new SegmentType("UNM", ordinal++);
        UBT = new SegmentType("UBT", ordinal++);
        HQO = new SegmentType("HQO", ordinal++);
        HCT = new SegmentType("HCT", ordinal++);
        HOB = new SegmentType("HOB", ordinal++);
        HDF = new SegmentType("HDF", ordinal++);
        HPB = new SegmentType("HPB", ordinal++);
        HBB = new SegmentType("HBB", ordinal++);
        HCP = new SegmentType("HCP", ordinal++);
        HBP = new SegmentType("HBP", ordinal++);
        HOT = new SegmentType("HOT", ordinal++);
        HFC = new SegmentType("HFC", ordinal++);
        HQM = new SegmentType("HQM", ordinal++);
        TCA = new SegmentType("TCA", ordinal++);
        TCP = new SegmentType("TCP", ordinal++);
        TCM = new SegmentType("TCM", ordinal++);
        TSH = new SegmentType("TSH", ordinal++);
        TBT = new SegmentType("TBT", ordinal++);
        TCK = new SegmentType("TCK", ordinal++);
        TDP = new SegmentType("TDP", ordinal++);
        TCW = new SegmentType("TCW", ordinal++);
        TAQ = new SegmentType("TAQ", ordinal++);
        TAB = new SegmentType("TAB", ordinal++);
        TAE = new SegmentType("TAE", ordinal++);
        TPP = new SegmentType("TPP", ordinal++);
        TNG = new SegmentType("TNG", ordinal++);
        TMI = new SegmentType("TMI", ordinal++);
        TMB = new SegmentType("TMB", ordinal++);
        TMR = new SegmentType("TMR", ordinal++);
        TMD = new SegmentType("TMD", ordinal++);
        TMS = new SegmentType("TMS", ordinal++);
        TML = new SegmentType("TML", ordinal++);
        TMC = new SegmentType("TMC", ordinal++);
        TMO = new SegmentType("TMO", ordinal++);
        TMP = new SegmentType("TMP", ordinal++);
        TME = new SegmentType("TME", ordinal++);
        TST = new SegmentType("TST", ordinal++);
        TSR = new SegmentType("TSR", ordinal++);
        TMM = new SegmentType("TMM", ordinal++);
        TMA = new SegmentType("TMA", ordinal++);
        TMT = new SegmentType("TMT", ordinal++);
        DNA = new SegmentType("DNA", ordinal++);
        DNP = new SegmentType("DNP", ordinal++);
        DNC = new SegmentType("DNC", ordinal++);
        DNU = new SegmentType("DNU", ordinal++);
        DNR = new SegmentType("DNR", ordinal++);
        DNS = new SegmentType("DNS", ordinal++);
        DNO = new SegmentType("DNO", ordinal++);
        DNX = new SegmentType("DNX", ordinal++);
        DCB = new SegmentType("DCB", ordinal++);
        DCC = new SegmentType("DCC", ordinal++);
        DCQ = new SegmentType("DCQ", ordinal++);
        DBA = new SegmentType("DBA", ordinal++);
        DMX = new SegmentType("DMX", ordinal++);
        DEE = new SegmentType("DEE", ordinal++);
        DPD = new SegmentType("DPD", ordinal++);
        DPP = new SegmentType("DPP", ordinal++);
        DUA = new SegmentType("DUA", ordinal++);
        DUS = new SegmentType("DUS", ordinal++);
        DCH = new SegmentType("DCH", ordinal++);
        RUA = new SegmentType("RUA", ordinal++);
        ROB = new SegmentType("ROB", ordinal++);
        RDK = new SegmentType("RDK", ordinal++);
        RUR = new SegmentType("RUR", ordinal++);
        RRF = new SegmentType("RRF", ordinal++);
        CMX = new SegmentType("CMX", ordinal++);
        CQV = new SegmentType("CQV", ordinal++);
        ZMD = new SegmentType("ZMD", ordinal++);

        // Custom names are added between the two blocks, so with k custom names I00 gets ordinal
        // 88 + k instead of 88.
        addCustomSegments();
    }

    /**
     * Indexes the cached array directly, so an ordinal at or above its length throws
     * ArrayIndexOutOfBoundsException. The result is the type with that ordinal only while the
     * cache lists types in ordinal order.
     */
    public static SegmentType valueOf(int ordinal) {
        return values[ordinal];
    }

    /**
     * String.matches requires the whole name to fit the pattern: I05 and O33 give true, while Z05,
     * CQV and I5 give false.
     */
    public final boolean isTenantDependent = name().matches("[IVO]\\d\\d");
    /**
     * Extends the tenant letters with Z and L numbered names and adds the fixed names CQV and YYY.
     * Z05 and L03 give true; CQF and ZZZ give false.
     */
    public final boolean isVariableLength = name().matches("([VIOZL]\\d\\d)|(CQV)|(YYY)");
    /** The name the engine reads {@link #isVariableLength} under. */
    public final boolean hasVariableLength = isVariableLength;

    public static final SegmentType I00;
    public static final SegmentType I01;
    public static final SegmentType I02;
    public static final SegmentType I03;
    public static final SegmentType I04;
    public static final SegmentType I05;
    public static final SegmentType I06;
    public static final SegmentType I07;
    public static final SegmentType I08;
    public static final SegmentType I09;
    public static final SegmentType I10;
    public static final SegmentType I11;
    public static final SegmentType I12;
    public static final SegmentType I13;
    public static final SegmentType I14;
    public static final SegmentType I15;
    public static final SegmentType I16;
    public static final SegmentType I17;
    public static final SegmentType I18;
    public static final SegmentType I19;
    public static final SegmentType I20;
    public static final SegmentType I21;
    public static final SegmentType I22;
    public static final SegmentType I23;
    public static final SegmentType I24;
    public static final SegmentType I25;
    public static final SegmentType I26;
    public static final SegmentType I27;
    public static final SegmentType I28;
    public static final SegmentType I29;
    public static final SegmentType I30;
    public static final SegmentType I31;
    public static final SegmentType I32;
    public static final SegmentType I33;
    public static final SegmentType O00;
    public static final SegmentType O01;
    public static final SegmentType O02;
    public static final SegmentType O03;
    public static final SegmentType O04;
    public static final SegmentType O05;
    public static final SegmentType O06;
    public static final SegmentType O07;
    public static final SegmentType O08;
    public static final SegmentType O09;
    public static final SegmentType O10;
    public static final SegmentType O11;
    public static final SegmentType O12;
    public static final SegmentType O13;
    public static final SegmentType O14;
    public static final SegmentType O15;
    public static final SegmentType O16;
    public static final SegmentType O17;
    public static final SegmentType O18;
    public static final SegmentType O19;
    public static final SegmentType O20;
    public static final SegmentType O21;
    public static final SegmentType O22;
    public static final SegmentType O23;
    public static final SegmentType O24;
    public static final SegmentType O25;
    public static final SegmentType O26;
    public static final SegmentType O27;
    public static final SegmentType O28;
    public static final SegmentType O29;
    public static final SegmentType O30;
    public static final SegmentType O31;
    public static final SegmentType O32;
    public static final SegmentType O33;
    public static final SegmentType Z00;
    public static final SegmentType Z01;
    public static final SegmentType Z02;
    public static final SegmentType Z03;
    public static final SegmentType Z04;
    public static final SegmentType Z05;
    public static final SegmentType Z06;
    public static final SegmentType Z07;
    public static final SegmentType Z08;
    public static final SegmentType Z09;
    public static final SegmentType Z10;
    public static final SegmentType Z11;
    public static final SegmentType Z12;
    public static final SegmentType Z13;
    public static final SegmentType Z14;
    public static final SegmentType Z15;
    public static final SegmentType Z16;
    public static final SegmentType Z17;
    public static final SegmentType Z18;
    public static final SegmentType Z19;
    public static final SegmentType Z20;
    public static final SegmentType Z21;
    public static final SegmentType Z22;
    public static final SegmentType Z23;
    public static final SegmentType Z24;
    public static final SegmentType Z25;
    public static final SegmentType Z26;
    public static final SegmentType Z27;
    public static final SegmentType Z28;
    public static final SegmentType Z29;
    public static final SegmentType Z30;
    public static final SegmentType Z31;
    public static final SegmentType Z32;
    public static final SegmentType Z33;
    public static final SegmentType L00;
    public static final SegmentType L01;
    public static final SegmentType L02;
    public static final SegmentType L03;
    public static final SegmentType L04;
    public static final SegmentType L05;
    public static final SegmentType L06;
    public static final SegmentType L07;
    public static final SegmentType V00;
    public static final SegmentType V01;
    public static final SegmentType V02;
    public static final SegmentType V03;
    public static final SegmentType V04;
    public static final SegmentType V05;
    public static final SegmentType V06;
    public static final SegmentType V07;
    public static final SegmentType V08;
    public static final SegmentType V09;
    public static final SegmentType V10;
    public static final SegmentType V11;
    public static final SegmentType V12;
    public static final SegmentType V13;
    public static final SegmentType V14;
    public static final SegmentType V15;
    public static final SegmentType V16;
    public static final SegmentType V17;
    public static final SegmentType V18;
    public static final SegmentType V19;
    public static final SegmentType V20;
    public static final SegmentType V21;
    public static final SegmentType V22;
    public static final SegmentType V23;
    public static final SegmentType V24;
    public static final SegmentType V25;
    public static final SegmentType V26;
    public static final SegmentType V27;
    public static final SegmentType V28;
    public static final SegmentType V29;
    public static final SegmentType V30;
    public static final SegmentType V31;
    public static final SegmentType V32;
    public static final SegmentType V33;
    public static final SegmentType CQF;
    public static final SegmentType RHX;
    public static final SegmentType WAX;
    public static final SegmentType RUX;
    public static final SegmentType ZZZ;

    static {
        // Continues the shared counter after any custom names. This block creates 149 constants,
        // ending with ZZZ at ordinal 236 when no custom names were loaded.
        I00 = new SegmentType("I00", ordinal++);
        I01 = new SegmentType("I01", ordinal++);
        I02 = new SegmentType("I02", ordinal++);
        I03 = new SegmentType("I03", ordinal++);
        I04 = new SegmentType("I04", ordinal++);
        I05 = new SegmentType("I05", ordinal++);
        I06 = new SegmentType("I06", ordinal++);
        I07 = new SegmentType("I07", ordinal++);
        I08 = new SegmentType("I08", ordinal++);
        I09 = new SegmentType("I09", ordinal++);
        I10 = new SegmentType("I10", ordinal++);
        I11 = new SegmentType("I11", ordinal++);
        I12 = new SegmentType("I12", ordinal++);
        I13 = new SegmentType("I13", ordinal++);
        I14 = new SegmentType("I14", ordinal++);
        I15 = new SegmentType("I15", ordinal++);
        I16 = new SegmentType("I16", ordinal++);
        I17 = new SegmentType("I17", ordinal++);
        I18 = new SegmentType("I18", ordinal++);
        I19 = new SegmentType("I19", ordinal++);
        I20 = new SegmentType("I20", ordinal++);
        I21 = new SegmentType("I21", ordinal++);
        I22 = new SegmentType("I22", ordinal++);
        I23 = new SegmentType("I23", ordinal++);
        I24 = new SegmentType("I24", ordinal++);
        I25 = new SegmentType("I25", ordinal++);
        I26 = new SegmentType("I26", ordinal++);
        I27 = new SegmentType("I27", ordinal++);
        I28 = new SegmentType("I28", ordinal++);
        I29 = new SegmentType("I29", ordinal++);
        I30 = new SegmentType("I30", ordinal++);
        I31 = new SegmentType("I31", ordinal++);
        I32 = new SegmentType("I32", ordinal++);
        I33 = new SegmentType("I33", ordinal++);
        O00 = new SegmentType("O00", ordinal++);
        O01 = new SegmentType("O01", ordinal++);
        O02 = new SegmentType("O02", ordinal++);
        O03 = new SegmentType("O03", ordinal++);
        O04 = new SegmentType("O04", ordinal++);
        O05 = new SegmentType("O05", ordinal++);
        O06 = new SegmentType("O06", ordinal++);
        O07 = new SegmentType("O07", ordinal++);
        O08 = new SegmentType("O08", ordinal++);
        O09 = new SegmentType("O09", ordinal++);
        O10 = new SegmentType("O10", ordinal++);
        O11 = new SegmentType("O11", ordinal++);
        O12 = new SegmentType("O12", ordinal++);
        O13 = new SegmentType("O13", ordinal++);
        O14 = new SegmentType("O14", ordinal++);
        O15 = new SegmentType("O15", ordinal++);
        O16 = new SegmentType("O16", ordinal++);
        O17 = new SegmentType("O17", ordinal++);
        O18 = new SegmentType("O18", ordinal++);
        O19 = new SegmentType("O19", ordinal++);
        O20 = new SegmentType("O20", ordinal++);
        O21 = new SegmentType("O21", ordinal++);
        O22 = new SegmentType("O22", ordinal++);
        O23 = new SegmentType("O23", ordinal++);
        O24 = new SegmentType("O24", ordinal++);
        O25 = new SegmentType("O25", ordinal++);
        O26 = new SegmentType("O26", ordinal++);
        O27 = new SegmentType("O27", ordinal++);
        O28 = new SegmentType("O28", ordinal++);
        O29 = new SegmentType("O29", ordinal++);
        O30 = new SegmentType("O30", ordinal++);
        O31 = new SegmentType("O31", ordinal++);
        O32 = new SegmentType("O32", ordinal++);
        O33 = new SegmentType("O33", ordinal++);
        Z00 = new SegmentType("Z00", ordinal++);
        Z01 = new SegmentType("Z01", ordinal++);
        Z02 = new SegmentType("Z02", ordinal++);
        Z03 = new SegmentType("Z03", ordinal++);
        Z04 = new SegmentType("Z04", ordinal++);
        Z05 = new SegmentType("Z05", ordinal++);
        Z06 = new SegmentType("Z06", ordinal++);
        Z07 = new SegmentType("Z07", ordinal++);
        Z08 = new SegmentType("Z08", ordinal++);
        Z09 = new SegmentType("Z09", ordinal++);
        Z10 = new SegmentType("Z10", ordinal++);
        Z11 = new SegmentType("Z11", ordinal++);
        Z12 = new SegmentType("Z12", ordinal++);
        Z13 = new SegmentType("Z13", ordinal++);
        Z14 = new SegmentType("Z14", ordinal++);
        Z15 = new SegmentType("Z15", ordinal++);
        Z16 = new SegmentType("Z16", ordinal++);
        Z17 = new SegmentType("Z17", ordinal++);
        Z18 = new SegmentType("Z18", ordinal++);
        Z19 = new SegmentType("Z19", ordinal++);
        Z20 = new SegmentType("Z20", ordinal++);
        Z21 = new SegmentType("Z21", ordinal++);
        Z22 = new SegmentType("Z22", ordinal++);
        Z23 = new SegmentType("Z23", ordinal++);
        Z24 = new SegmentType("Z24", ordinal++);
        Z25 = new SegmentType("Z25", ordinal++);
        Z26 = new SegmentType("Z26", ordinal++);
        Z27 = new SegmentType("Z27", ordinal++);
        Z28 = new SegmentType("Z28", ordinal++);
        Z29 = new SegmentType("Z29", ordinal++);
        Z30 = new SegmentType("Z30", ordinal++);
        Z31 = new SegmentType("Z31", ordinal++);
        Z32 = new SegmentType("Z32", ordinal++);
        Z33 = new SegmentType("Z33", ordinal++);
        L00 = new SegmentType("L00", ordinal++);
        L01 = new SegmentType("L01", ordinal++);
        L02 = new SegmentType("L02", ordinal++);
        L03 = new SegmentType("L03", ordinal++);
        L04 = new SegmentType("L04", ordinal++);
        L05 = new SegmentType("L05", ordinal++);
        L06 = new SegmentType("L06", ordinal++);
        L07 = new SegmentType("L07", ordinal++);
        V00 = new SegmentType("V00", ordinal++);
        V01 = new SegmentType("V01", ordinal++);
        V02 = new SegmentType("V02", ordinal++);
        V03 = new SegmentType("V03", ordinal++);
        V04 = new SegmentType("V04", ordinal++);
        V05 = new SegmentType("V05", ordinal++);
        V06 = new SegmentType("V06", ordinal++);
        V07 = new SegmentType("V07", ordinal++);
        V08 = new SegmentType("V08", ordinal++);
        V09 = new SegmentType("V09", ordinal++);
        V10 = new SegmentType("V10", ordinal++);
        V11 = new SegmentType("V11", ordinal++);
        V12 = new SegmentType("V12", ordinal++);
        V13 = new SegmentType("V13", ordinal++);
        V14 = new SegmentType("V14", ordinal++);
        V15 = new SegmentType("V15", ordinal++);
        V16 = new SegmentType("V16", ordinal++);
        V17 = new SegmentType("V17", ordinal++);
        V18 = new SegmentType("V18", ordinal++);
        V19 = new SegmentType("V19", ordinal++);
        V20 = new SegmentType("V20", ordinal++);
        V21 = new SegmentType("V21", ordinal++);
        V22 = new SegmentType("V22", ordinal++);
        V23 = new SegmentType("V23", ordinal++);
        V24 = new SegmentType("V24", ordinal++);
        V25 = new SegmentType("V25", ordinal++);
        V26 = new SegmentType("V26", ordinal++);
        V27 = new SegmentType("V27", ordinal++);
        V28 = new SegmentType("V28", ordinal++);
        V29 = new SegmentType("V29", ordinal++);
        V30 = new SegmentType("V30", ordinal++);
        V31 = new SegmentType("V31", ordinal++);
        V32 = new SegmentType("V32", ordinal++);
        V33 = new SegmentType("V33", ordinal++);
        CQF = new SegmentType("CQF", ordinal++);
        RHX = new SegmentType("RHX", ordinal++);
        WAX = new SegmentType("WAX", ordinal++);
        RUX = new SegmentType("RUX", ordinal++);
        ZZZ = new SegmentType("ZZZ", ordinal++);
    }

    /**
     * Orders by name with String.compareTo, which compares UTF-16 code units. AQB therefore sorts
     * before AQC, uppercase names sort before lowercase ones, and ordinals play no part.
     */
    public static final Comparator<SegmentType> nameComparator = new Comparator<SegmentType>() {
        @Override
        public int compare(SegmentType t1, SegmentType t2) {
            return t1.name().compareTo(t2.name());
        }
    };

    /**
     * Membership set over ordinals that stores only boolean flags, not SegmentType references.
     * When asked for its members, it rebuilds them from the cached values array.
     */
    public static class Set {
        /**
         * Sized from SEGMENT_TYPE_COUNT at the moment the set is built, so types appended later
         * have ordinals past the end. add has no length guard, so every type passed to the
         * constructor must already be counted.
         */
        private final boolean[] contains = new boolean[SEGMENT_TYPE_COUNT];
        /**
         * The constructor increments this once per array element; remove decrements it only when
         * the flag was set.
         */
        private int size;

        /**
         * Shared empty instance built from the empty array. contains is forced to false, so it
         * reports no members even though its flag array has full length, and remove on it changes
         * nothing.
         */
        public static final Set EMPTY = new Set(EMPTY_ARRAY) {
            @Override
            public boolean contains(SegmentType type) {
                return false;
            }
        };

        /**
         * The order of the input does not affect the result, because toArray reports members in
         * the order of the values array.
         */
        public Set(SegmentType[] types) {
            for (SegmentType t : types) {
                add(t);
                ++size;
            }
        }

        public int size() {
            return size;
        }

        private void add(SegmentType t) {
            contains[t.ordinal()] = true;
        }

        public boolean contains(SegmentType t) {
            // The length check makes types created after this set was built read as absent instead
            // of throwing. For example, with 237 flags, a runtime type with ordinal 237 gives
            // false.
            return t.ordinal() < contains.length && contains[t.ordinal()];
        }

        public boolean isEmpty() {
            return size == 0;
        }

        /**
         * Goes through contains, so removing an absent type, or one newer than the set, leaves
         * size unchanged.
         */
        public void remove(SegmentType t) {
            if (contains(t)) {
                contains[t.ordinal()] = false;
                --size;
            }
        }

        /**
         * Allocates size slots and fills them by walking the current values array, so output
         * follows that array rather than the order the types were given. With values in ordinal
         * order, a set built from [CQV, SMH] returns [SMH, CQV].
         */
        public SegmentType[] toArray() {
            SegmentType[] rv = new SegmentType[size];
            int i = 0;
            for (SegmentType t : values) {
                if (contains(t)) {
                    rv[i++] = t;
                }
            }
            return rv;
        }

        @Override
        public String toString() {
            // Formats the members with Arrays.toString as a bracketed, comma-separated list, in
            // toArray's order.
            return Arrays.toString(toArray());
        }
    }

    /**
     * Shared zero-length array, returned by parseSegmentList for blank input and used to build
     * Set.EMPTY, so those callers all receive the same instance.
     */
    public static final SegmentType[] EMPTY_ARRAY = {};

    /**
     * Initialized after both static blocks because static initialization follows textual order. It
     * therefore overwrites any array addSegment stored during addCustomSegments and captures every
     * built-in and custom type. Set, parseSegmentList and valueOf(int) read this snapshot.
     */
    static SegmentType[] values = values();
    /**
     * Public and reassigned by addSegment; each new Set sizes its flag array from this value at
     * construction.
     */
    public static int SEGMENT_TYPE_COUNT = values.length;

    /**
     * Each token is a regular expression matched case-insensitively against whole names, so
     * "i0[0-2], cqv" yields I00, I01, I02 and CQV. A token that matches no name throws a
     * ConfigurationException. A token that is not a valid pattern throws a PatternSyntaxException
     * from Pattern.compile.
     */
    public static SegmentType[] parseSegmentList(String segmentList) {
        String s = segmentList.trim();
        // Blank or whitespace-only input returns the shared empty array without compiling any
        // pattern.
        if (s.isEmpty()) {
            return EMPTY_ARRAY;
        } else {
            // Keyed by type so that a type matched by several tokens appears once, while insertion
            // order keeps first-match order: tokens in list order, and within a token the order of
            // values.
            LinkedHashMap<SegmentType, SegmentType> rv =
                    new LinkedHashMap<SegmentType, SegmentType>();
            // Splitting on runs of whitespace and commas makes "A, B" and "A B" equivalent. trim
            // removes only whitespace, so a leading comma leaves an empty first token, which
            // matches no nonempty name.
            for (String seg : s.split("[\\s,]+")) {
                Pattern p = Pattern.compile(seg, Pattern.CASE_INSENSITIVE);
                boolean matched = false;
                for (SegmentType type : values) {
                    // matches needs the whole name, so "T" alone matches nothing, while "T.."
                    // matches every three-letter name starting with T.
                    if (p.matcher(type.name()).matches()) {
                        rv.put(type, type);
                        matched = true;
                    }
                }
                // Checked per token, so one unknown token rejects the whole list, even if every
                // other token matched.
                if (!matched) {
                    throw new ConfigurationException("\"" + seg + "\" didn't match any segment types.");
                }
            }
            return rv.isEmpty() ? EMPTY_ARRAY :
                    rv.keySet().<SegmentType>toArray(new SegmentType[rv.size()]);
        }
    }
}
