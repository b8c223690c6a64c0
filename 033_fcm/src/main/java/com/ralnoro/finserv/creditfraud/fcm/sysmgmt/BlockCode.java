/*
 * Holds one block code record for the incremental loaders as plain getters and setters with no
 * logic. The numeric fields start at 0 and the strings as empty, so a fresh instance never returns
 * null.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the JavaBean object for the FCM_BLOCK_CODE table.
 */
public class BlockCode extends IncrementalLoader {
    private final static Log log = LogFactory.getLog(BlockCode.class);
    /**
     * blockId is a long while ordinalValue and sortOrder are ints; the setters store values as
     * given, with no range check.
     */
    private long blockId = 0;
    private int ordinalValue = 0;
    private int sortOrder = 0;
    private String blockLabel = "";
    private String blockCode = "";
    private String blockOwner = "";
    private String blockType = "";
    /**
     * Public, static and not final, like the table name constants of the other loader beans.
     */
    public static String BLOCK_CODE_TABLE_NAME = "FCM_BLOCK_CODE";

    public String getBlockCode() {
        return blockCode;
    }
    public void setBlockCode(String blockCode) {
        this.blockCode = blockCode;
    }
    public long getBlockId() {
        return blockId;
    }
    public void setBlockId(long blockId) {
        this.blockId = blockId;
    }
    public String getBlockLabel() {
        return blockLabel;
    }
    public void setBlockLabel(String blockLabel) {
        this.blockLabel = blockLabel;
    }
    public String getBlockOwner() {
        return blockOwner;
    }
    public void setBlockOwner(String blockOwner) {
        this.blockOwner = blockOwner;
    }
    public String getBlockType() {
        return blockType;
    }
    public void setBlockType(String blockType) {
        this.blockType = blockType;
    }
    public int getOrdinalValue() {
        return ordinalValue;
    }
    public void setOrdinalValue(int ordinalValue) {
        this.ordinalValue = ordinalValue;
    }
    public int getSortOrder() {
        return sortOrder;
    }
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
