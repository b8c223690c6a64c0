/*
 * Holds one fixed-width 620-byte record as five text fields, kept both as decoded strings and as
 * encoded bytes in the inherited buffer. The byte-array constructors run the superclass
 * constructor first, then pull each field out of the input by its fixed offset and width and
 * decode it with InformatCHAR. Every parse step ends in the matching setter, which stores the
 * string and writes it back into the buffer through FormatCHAR. So the string fields and the
 * buffer stay in step after parsing, after any setter call, and after refreshBuffer.
 */
package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/*
 * Transaction Segment encapsulating the ZMD sector and package
 * information.
 */
public class ZMDSegment extends Segment {

    /**
     * Passed to the superclass with ACRONYM and LENGTH; LENGTH 620 is where the last field in
     * FIELDS ends (608 + 12).
     */
    public static final String ID_VERSION   = "01075001";
    public static final String  ACRONYM       = "ZMD";
    public static final int    LENGTH        = 620;
   
    /*
     * Fields descriptions in position, length, name, infmt, fmt format
     */

    public static final String[] FIELDS      = {

            "0,8,zmd_seg_id_version,$CHAR8.,$CHAR8.",
            "8,150,zmd_sector01,$CHAR150.,$CHAR150.",
            "158,150,zmd_sector02,$CHAR150.,$CHAR150.",
            "308,150,zmd_sector03,$CHAR150.,$CHAR150.",
            "458,150,zmd_sector04,$CHAR150.,$CHAR150.",
            "608,12,zmd_selected_pckg_1,$CHAR12.,$CHAR12."
            
    };

    /**
     * Decoded text of each field; only the setters assign these, and each setter also rewrites the
     * field's bytes in the buffer.
     */
    private String   sector01;
    private String   sector02;
    private String   sector03;
    private String   sector04;
    private String   selectedPckg1;   

    /**
     * Default Constructor.
     */
    public ZMDSegment() {
        this(Encoding.ASCII);
    }

    /**
     * Constructor with Encoding.
     * 
     * @param encoding
     *            The Encoding
     */
    public ZMDSegment(final Encoding encoding) {
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    /**
     * Constructor with byte array.
     * 
     * @param initialData
     *            The buffer to take as initial data.
     * @param encoding
     *            The Encoding
     */
    public ZMDSegment(final byte[] initialData, final Encoding encoding) {
        this(initialData, 0, encoding);
    }

    /**
     * Constructor with byte array.
     * 
     * @param initialData
     *            The buffer to take as initial data.
     * @param offset
     *            The position where to begin the parsing.
     * @param encoding
     *            The Encoding
     */
    public ZMDSegment(final byte[] initialData, final int offset,
            final Encoding encoding) {
        // Chaining here runs the superclass constructor before any parsing, since the parse and
        // set methods read the inherited encoding and write the inherited buffer.
        this(encoding);
        // Every read is relative to offset, so initialData must hold at least offset + 620 bytes,
        // or System.arraycopy throws IndexOutOfBoundsException. For example, with offset 100,
        // sector01 comes from input bytes 108 to 257.
        parseSector01(initialData, offset);
        parseSector02(initialData, offset);
        parseSector03(initialData, offset);
        parseSector04(initialData, offset);
        parseSelectedPckg1(initialData, offset);       

    }

    /**
     * Copies the 150 bytes that start 8 past offset, decodes them in the segment's encoding, and
     * hands the text to the setter. The setter writes at buffer position 8 whatever the input
     * offset was, so buffer positions always count from the segment start.
     */
    private void parseSector01(final byte[] initialData, final int offset) {
        final byte[] bu = new byte[150];
        System.arraycopy(initialData, offset + 8, bu, 0, 150);
        final String value = InformatCHAR.parse(bu, encoding);
        setSector01(value);
    }
    
    private void parseSector02(final byte[] initialData, final int offset) {
        final byte[] bu = new byte[150];
        System.arraycopy(initialData, offset + 158, bu, 0, 150);
        final String value = InformatCHAR.parse(bu, encoding);
        setSector02(value);
    }
    
    private void parseSector03(final byte[] initialData, final int offset) {
        final byte[] bu = new byte[150];
        System.arraycopy(initialData, offset + 308, bu, 0, 150);
        final String value = InformatCHAR.parse(bu, encoding);
        setSector03(value);
    }
    
    private void parseSector04(final byte[] initialData, final int offset) {
        final byte[] bu = new byte[150];
        System.arraycopy(initialData, offset + 458, bu, 0, 150);
        final String value = InformatCHAR.parse(bu, encoding);
        setSector04(value);
    }
    
    /**
     * Same pattern as the sector parsers, but for the 12-byte field that starts at position 608.
     */
    private void parseSelectedPckg1(final byte[] initialData,
            final int offset) {
        final byte[] bu = new byte[12];
        System.arraycopy(initialData, offset + 608, bu, 0, 12);
        final String value = InformatCHAR.parse(bu, encoding);
        setSelectedPckg1(value);
    }
    

    /**
     * Refresh the internal buffer.
     */
    @Override
    protected void refreshBuffer() {
        // Re-encodes each stored string into its buffer slot, which rebuilds buffer bytes 8 to 619
        // from the fields; bytes 0 to 7 are not written here.
        setSector01(sector01);
        setSector02(sector02);
        setSector03(sector03);
        setSector04(sector04);
        setSelectedPckg1(selectedPckg1);
    }

    public String getSector01() {
        return sector01;
    }

    public void setSector01(final String value) {
        this.sector01 = value;
        // The copy takes exactly 150 bytes from the formatted array, so FormatCHAR.format must
        // return at least that many for this width.
        final byte[] bu = FormatCHAR.format(getSector01(), 150, encoding);
        System.arraycopy(bu, 0, buffer, 8, 150);
    }

    public String getSector02() {
        return sector02;
    }

    public void setSector02(final String value) {
        this.sector02 = value;
        final byte[] bu = FormatCHAR.format(getSector02(), 150, encoding);
        System.arraycopy(bu, 0, buffer, 158, 150);
    }

    public String getSector03() {
        return sector03;
    }

    public void setSector03(final String value) {
        this.sector03 = value;
        final byte[] bu = FormatCHAR.format(getSector03(), 150, encoding);
        System.arraycopy(bu, 0, buffer, 308, 150);
    }
    
    public String getSector04() {
        return sector04;
    }

    public void setSector04(final String value) {
        this.sector04 = value;
        final byte[] bu = FormatCHAR.format(getSector04(), 150, encoding);
        System.arraycopy(bu, 0, buffer, 458, 150);
    }
    
    public String getSelectedPckg1() {
        return selectedPckg1;
    }

    public void setSelectedPckg1(final String value) {
        this.selectedPckg1 = value;
        // Width 12 here must match the slice read in parseSelectedPckg1 and the FIELDS entry.
        final byte[] bu = FormatCHAR.format(getSelectedPckg1(), 12, encoding);
        System.arraycopy(bu, 0, buffer, 608, 12);
    }

    @Override
    protected int getSortOrder() {
        // The sort position comes from the same SEGMENT_TYPES.ZMD constant that getSegmentType
        // returns, so the two always agree.
        return Transaction.SEGMENT_TYPES.ZMD.getIndex();
    }

    @Override
    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.ZMD;
    }

}
