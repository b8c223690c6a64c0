package com.ralnoro.finserv.client.messaging.segments;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.Segment;
import com.ralnoro.finserv.client.messaging.Transaction;
import com.ralnoro.finserv.client.messaging.formats.FormatCHAR;
import com.ralnoro.finserv.client.messaging.informats.InformatCHAR;

/**
 * DNX Segment
 *
 */
public class DNXSegment extends Segment {

    public static final String ACRONYM = "DNX";
    /**
     * Passed to the base constructor as the segment id and version. Bytes 0–7 of the source are
     * never read, so a buffer carrying a different id still parses as this segment.
     */
    public static final String ID_VERSION = "01600802";
    /**
     * Total record size: 8 id/version bytes + 1 + 1 + 2 + 100 + 100 + 2 = 214. xfer_reason at 212
     * for 2 ends exactly at 214, so a new field past it needs this raised.
     */
    public static final int LENGTH = 214;
    /**
     * Layout as start, length, name, input format and output format. The starts and widths are
     * repeated as literals in the parse and set methods and must be changed together. The trailing
     * comma adds no element.
     */
    public static final String[] FIELDS = {
            //Start, Length, Name, InFormat, OutFormat
            "0,8,dnx_seg_id_version,$CHAR8.,$CHAR8.",
            "8,1,dnx_action,$CHAR1.,$CHAR1.",
            "9,1,dnx_entity_type,$CHAR1.,$CHAR1.",
            "10,2,dnx_entity_id,$CHAR2.,$CHAR2.",
            "12,100,dnx_trf_from_entity_key,$CHAR100.,$CHAR100.",
            "112,100,dnx_trf_to_entity_key,$CHAR100.,$CHAR100.",
            "212,2,dnx_xfer_reason,$CHAR2.,$CHAR2.",
    };

    private String action;
    private String entityType;
    private String entityId;
    private String trfFromEntityKey;
    private String trfToEntityKey;
    private String xferReason;

    /**
     * Construct a new DNXSegment with ASCII Encoding
     */
    public DNXSegment() {
        this(Encoding.ASCII);
    }

    /**
     * Construct a new DNXSegment with specified Encoding
     *
     * @param encoding is the encoding scheme to use
     */
    public DNXSegment(Encoding encoding) {
        super(ID_VERSION, ACRONYM, LENGTH, encoding);
    }

    /**
     * Construct a new DNX Segment with the specified Encoding from the specified byte array and at its zero-index
     *
     * @param buffer   is the buffer to parse
     * @param encoding is the encoding to use
     */
    public DNXSegment(byte[] buffer, Encoding encoding) {
        this(buffer, 0, encoding);
    }

    /**
     * Construct a new DNX Segment from the specified byte array at the specified offset and with the specified Encoding
     *
     * @param buffer   is the buffer to parse
     * @param offset   is the position within the buffer parsing should start
     * @param encoding is the encoding to use
     */
    public DNXSegment(byte[] buffer, int offset, Encoding encoding) {
        // Builds the base segment with ID_VERSION, ACRONYM, LENGTH and the encoding before fields
        // are parsed into it.
        this(encoding);

        // The source must hold at least offset + 214 bytes, or System.arraycopy throws
        // IndexOutOfBoundsException after the earlier fields were already set. Values pass through
        // their setters, so this segment's buffer is rebuilt by re-formatting rather than copied
        // raw.
        parseAction(buffer, offset);
        parseEntityType(buffer, offset);
        parseEntityId(buffer, offset);
        parseTrfFromEntityKey(buffer, offset);
        parseTrfToEntityKey(buffer, offset);
        parseXferReason(buffer, offset);
    }

    /**
     * Parse the action value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseAction(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        // Source positions are relative to offset: with offset 300 this reads byte 308.
        System.arraycopy(buffer, 8 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setAction(value);
    }

    /**
     * Parse the entity_type value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseEntityType(byte[] buffer, int offset) {
        byte[] input = new byte[1];
        System.arraycopy(buffer, 9 + offset, input, 0, 1);
        String value = InformatCHAR.parse(input, encoding);
        setEntityType(value);
    }

    /**
     * Parse the entity_id value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseEntityId(byte[] buffer, int offset) {
        byte[] input = new byte[2];
        System.arraycopy(buffer, 10 + offset, input, 0, 2);
        String value = InformatCHAR.parse(input, encoding);
        setEntityId(value);
    }

    /**
     * Parse the trf_from_entity_key value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseTrfFromEntityKey(byte[] buffer, int offset) {
        byte[] input = new byte[100];
        System.arraycopy(buffer, 12 + offset, input, 0, 100);
        String value = InformatCHAR.parse(input, encoding);
        setTrfFromEntityKey(value);
    }

    /**
     * Parse the trf_to_entity_key value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseTrfToEntityKey(byte[] buffer, int offset) {
        byte[] input = new byte[100];
        System.arraycopy(buffer, 112 + offset, input, 0, 100);
        String value = InformatCHAR.parse(input, encoding);
        setTrfToEntityKey(value);
    }

    /**
     * Parse the xfer_reason value from the buffer at the specified offset and set it in the segment
     *
     * @param buffer is the buffer to parse
     * @param offset is the offset within the buffer to start parsing
     */
    private void parseXferReason(byte[] buffer, int offset) {
        byte[] input = new byte[2];
        System.arraycopy(buffer, 212 + offset, input, 0, 2);
        String value = InformatCHAR.parse(input, encoding);
        setXferReason(value);
    }

    /**
     * Refresh the buffer with the current field values
     */
    @Override
    protected void refreshBuffer() {
        // Re-encodes every held value into the buffer. The ranges do not overlap, so the order
        // does not matter. On a segment never parsed or set, the fields are null and those nulls
        // go to FormatCHAR.
        setAction(action);
        setEntityType(entityType);
        setEntityId(entityId);
        setTrfFromEntityKey(trfFromEntityKey);
        setTrfToEntityKey(trfToEntityKey);
        setXferReason(xferReason);
    }

    /**
     * Get the action
     *
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * Set the action on the segment
     *
     * @param action the action to set
     */
    public void setAction(String action) {
        // The field is assigned before formatting. If formatting throws, the getter returns the
        // new value while the buffer keeps the old bytes.
        this.action = action;
        byte[] value = FormatCHAR.format(getAction(), 1, encoding);
        // Writes at the fixed start 8 of this segment's own buffer, never shifted by a parse
        // offset. Only one formatted byte is copied, and an empty result makes System.arraycopy
        // throw.
        System.arraycopy(value, 0, buffer, 8, 1);
    }

    /**
     * Get the entity type
     *
     * @return the entity type
     */
    public String getEntityType() {
        return entityType;
    }

    /**
     * Set the entity type on the segment
     *
     * @param entityType the entity type to set
     */
    public void setEntityType(String entityType) {
        this.entityType = entityType;
        byte[] value = FormatCHAR.format(getEntityType(), 1, encoding);
        System.arraycopy(value, 0, buffer, 9, 1);
    }

    /**
     * Get the entity id
     *
     * @return the entity id
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * Set the entity id on the segment
     *
     * @param entityId the entity id to set
     */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
        byte[] value = FormatCHAR.format(getEntityId(), 2, encoding);
        System.arraycopy(value, 0, buffer, 10, 2);
    }

    /**
     * Get the transfer from entity key value
     *
     * @return the transfer from entity key
     */
    public String getTrfFromEntityKey() {
        return trfFromEntityKey;
    }

    /**
     * Set the transfer from entity key on the segment
     *
     * @param trfFromEntityKey the transfer from entity key to set
     */
    public void setTrfFromEntityKey(String trfFromEntityKey) {
        this.trfFromEntityKey = trfFromEntityKey;
        byte[] value = FormatCHAR.format(getTrfFromEntityKey(), 100, encoding);
        // Only the first 100 formatted bytes land at 12–111. A longer key is cut, and a shorter
        // result makes System.arraycopy throw.
        System.arraycopy(value, 0, buffer, 12, 100);
    }

    /**
     * Get the transfer to entity key value
     *
     * @return the transfer to entity key
     */
    public String getTrfToEntityKey() {
        return trfToEntityKey;
    }

    /**
     * Set the transfer to entity key on the segment
     *
     * @param trfToEntityKey the transfer to entity key to set
     */
    public void setTrfToEntityKey(String trfToEntityKey) {
        this.trfToEntityKey = trfToEntityKey;
        byte[] value = FormatCHAR.format(getTrfToEntityKey(), 100, encoding);
        // Fills 112–211, directly after the from key, so the two keys share no bytes.
        System.arraycopy(value, 0, buffer, 112, 100);
    }

    /**
     * Get the reason for the transfer
     *
     * @return the xfer reason
     */
    public String getXferReason() {
        return xferReason;
    }

    /**
     * Set the transfer reason on the segment
     *
     * @param xferReason the transfer reason to set
     */
    public void setXferReason(String xferReason) {
        this.xferReason = xferReason;
        byte[] value = FormatCHAR.format(getXferReason(), 2, encoding);
        System.arraycopy(value, 0, buffer, 212, 2);
    }

    /**
     * Get the segment sort order
     *
     * @return the segment sort order
     */
    @Override
    protected int getSortOrder() {
        // The index of the DNX entry in Transaction.SEGMENT_TYPES. It must name the same entry as
        // getSegmentType.
        return Transaction.SEGMENT_TYPES.DNX.getIndex();
    }

    /**
     * Must return the same entry getSortOrder takes its index from.
     */
    @Override
    public Transaction.SEGMENT_TYPES getSegmentType() {
        return Transaction.SEGMENT_TYPES.DNX;
    }
}
