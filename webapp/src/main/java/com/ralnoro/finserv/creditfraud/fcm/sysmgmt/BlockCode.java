/*
 * Holds one block code record: a numeric id, an ordinal value and a sort order, and label, code,
 * owner and type strings, on top of the loader state from IncrementalLoader. Each getter returns
 * its field unchanged and each setter stores its argument as given, with no checks.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlockCode extends IncrementalLoader  
{

	private static final Logger log = LogManager.getLogger(BlockCode.class);

	/**
	 * Numbers start at 0 and strings at "", so an instance that was never filled reads as id 0
	 * with blank text.
	 */
	private long blockId = 0;
    private int ordinalValue = 0;
    private int sortOrder=0;
    private String blockLabel ="";
    private String blockCode ="";
    private String blockOwner ="";
    private String blockType ="";
    /**
     * Table name constant, shared by every instance; nothing in this class reads it.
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
