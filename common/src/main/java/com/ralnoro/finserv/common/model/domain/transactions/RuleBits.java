/*
 * Decodes a packed rule bitmap into 1-based slot numbers. The bitmap has one block per RulesFired
 * category, in enum order. The current layout uses 750-byte blocks, 3000 bytes for the four
 * categories, and the older layout uses 375-byte blocks, 1500 bytes in all. The layout is chosen
 * from the array length.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import java.util.ArrayList;
import java.util.List;

public class RuleBits {
    public static final int RULE_DATA_LENGTH = 750;
    public static final int OLD_RULE_DATA_LENGTH = 375;
    static final byte[] EMPTY_ARRAY = new byte[0];
    public static final int RRF_RULE_DATA_LENGTH = RulesFired.values().length * RULE_DATA_LENGTH;
    public static final int OLD_RRF_RULE_DATA_LENGTH = RulesFired.values().length * OLD_RULE_DATA_LENGTH;

    public enum RulesFired {
        ANY(0, RULE_DATA_LENGTH),
        ARD(RULE_DATA_LENGTH, RULE_DATA_LENGTH * 2),
        ALERT(RULE_DATA_LENGTH * 2, RULE_DATA_LENGTH * 3),
        RULE_EXECUTION_DISABLED(RULE_DATA_LENGTH * 3, RULE_DATA_LENGTH * 4);

        private int offset = 0;
        private int length = 0;

        /**
         * The second argument is the exclusive end index, not a size; for example, ARD reads bytes
         * 750 to 1499.
         */
        private RulesFired(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        // Data longer than the old layout is read with 750-byte blocks, otherwise with the old 375-byte blocks
        public List<Integer> getSlots(byte[] rrf) {
            if (rrf != null && rrf.length > RuleBits.OLD_RULE_DATA_LENGTH * values().length) {
                return getSlots(rrf, RRF_RULE_DATA_LENGTH, false, this.ordinal());
            } else {
                return getSlots(rrf, OLD_RRF_RULE_DATA_LENGTH, true, this.ordinal());
            }
        }
        
        /**
         * Only null and the shared EMPTY_ARRAY instance yield an empty list. Any other array must
         * have exactly expectedLen bytes, or an IllegalArgumentException is thrown.
         */
        public List<Integer> getSlots(byte[] rrf, int expectedLen, boolean backward, int ordinal) {
            List<Integer> slots = new ArrayList<>();
            if (rrf == null || rrf == EMPTY_ARRAY) {
                return slots;
            }
            if (rrf.length != expectedLen) {
                throw new IllegalArgumentException("Unexpected array length:"+rrf.length+ " expected:"+expectedLen);
            }
            int slot, bits;
            if (backward) {
                // The old layout ignores the enum's offsets and locates the block by ordinal
                // instead; ALERT, ordinal 2, reads bytes 750 to 1124.
                int slotOffset = OLD_RULE_DATA_LENGTH * ordinal;
                for (int k=slotOffset, e=(slotOffset + OLD_RULE_DATA_LENGTH); k<e; ++k) {
                    int bite = rrf[k];
                    if (bite!=0) {
                        // Each byte covers eight slots, most significant bit first. At relative
                        // byte 2, a value with bits 64 and 1 set gives slots 16+1+1=18 and
                        // 16+7+1=24.
                        bits = (k-slotOffset) << 3;
                        for (int i=0, val, m=128; i<8; ++i, m>>=1) {
                            val = m & bite;
                            if (val!=0) {
                                slot = bits + i + 1;
                                slots.add( slot );
                            }
                        }
                    }
                }
            } else {
                for (int k=offset, e=length; k<e; ++k) {
                    int bite = rrf[k];
                    if (bite!=0) {
                        bits = (k-offset) << 3;
                        for (int i=0, val, m=128; i<8; ++i, m>>=1) {
                            val = m & bite;
                            if (val!=0) {
                                slot = bits + i + 1;
                                slots.add( slot );
                            }
                        }
                    }
                }
            }
            return slots;
        }

    }

}
