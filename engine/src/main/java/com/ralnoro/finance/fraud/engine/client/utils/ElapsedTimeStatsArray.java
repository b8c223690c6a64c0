package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.jmx.Stat;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Lazily created timers, one per index, each named by formatting the index into format. Capacity
 * is fixed at construction.
 */
public final class ElapsedTimeStatsArray implements Stat.Visitable {
    private final String format;
    private final AtomicReferenceArray<ElapsedTimeStats> stats;
    private volatile int visitLimit = -1;

    public ElapsedTimeStatsArray(String format, int limit) {
        this.format = format;
        stats = new AtomicReferenceArray<ElapsedTimeStats>(limit);
    }

    private ElapsedTimeStats create(int index) {
        return new ElapsedTimeStats(String.format(format, index));
    }

    public ElapsedTimeStats get(int index) {
        ElapsedTimeStats result = stats.get(index);
        if (result == null) {
            result = create(index);
            // When threads race to create a slot, only one instance wins the compare-and-set. The
            // others discard theirs and return the winner, so every caller sees the same object
            // for an index.
            if (!stats.compareAndSet(index, null, result)) {
                return stats.get(index);
            } else {
                // The lock keeps concurrent creators from losing a max update. The volatile field
                // lets accept read it without locking.
                synchronized (stats) {
                    visitLimit = Math.max(visitLimit, index);
                }
            }
        }
        return result;
    }

    public void addElapsedNanos(int index, long elapsed) {
        // Negative indexes are ignored. An index at or above the limit throws from the array.
        if (index >= 0)
            get(index).addElapsedNanos(elapsed);
    }

    public void addElapsedTime(int index, long sinceNanoTime) {
        if (index >= 0)
            get(index).addElapsedTime(sinceNanoTime);
    }

    /**
     * Visits all entries in this array that have been touched, or just the first, if {@link #visitLimit} is less than
     * zero, so that the display will show something if it was never touched. This prevents displaying a bunch of zeros
     * that are merely wasteful of display space in a largely empty array.
     */
    @Override
    public void accept(Stat.Visitor visitor) {
        // The limit is the highest index created so far. Lower slots never created are visited as
        // null. When nothing was created, a fresh entry 0 is visited but never stored.
        if (visitLimit >= 0) {
            for (int i = 0, limit = visitLimit; i <= limit; i++) {
                visitor.visit(stats.get(i));
            }
        } else {
            // nothing touched yet, so show a fresh 0'th entry.
            visitor.visit(create(0));
        }
    }
}
