/*
 * Lists the keys that can appear in a dynamic field's entry run; a key's ordinal is the byte
 * written to and read from the segment. Each key names its segment and the DynamicFieldValueType
 * that lays out its value, and append passes the value to that type, which writes the entry.
 */
package com.ralnoro.finance.fraud.transaction.field;

import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;

public enum DynamicFieldValue {
    TEXT(SegmentType.YYY, DynamicFieldValueType.TEXT), 
    LONG(SegmentType.YYY, DynamicFieldValueType.LONG), 
    INT(SegmentType.YYY, DynamicFieldValueType.INT), 

    ;
    final DynamicFieldValueType valueType;
    final SegmentType segmentType;
    /**
     * Cached result of values(), used for lookup by key byte; the assert keeps ordinals at or
     * below 127 because the key byte is read signed, without masking.
     */
    static DynamicFieldValue[] values = values();
    static {
        assert values.length <= 127 : "need to & 0xFF";
    }

    private DynamicFieldValue(SegmentType segmentType, DynamicFieldValueType valueType) {
        this.segmentType = segmentType;
        this.valueType = valueType;
    }

    public void append(CharSequence text, Transaction txn) {
        valueType.append(this, text, txn);
    }

    public void append(long value, Transaction txn) {
        valueType.append(this, value, txn);
    }
}
