/*
 * Pairs a table with a row count that starts at zero and that callers set after construction.
 */
package com.ralnoro.finance.fraud.engine.meh;

/**
 * Row count of one MEH table.
 */
public class TableStats {
    public final MEHTable table;
    public long rows;

    public TableStats(MEHTable table) {
        this.table = table;
    }

    @Override
    public String toString() {
        return table + ": rows=" + rows;
    }
}
