/*
 * Holds the Guava cache settings for one segment cache, defaulting to one concurrency level per
 * available processor, expiry one day (86,400 seconds) after last access, a 40,000-entry limit and
 * an initial capacity of 10,000.
 */
package com.ralnoro.finance.fraud.engine.meh;

import java.util.concurrent.TimeUnit;

public class SegmentCacheConfig {
        int concurrencyLevel = Runtime.getRuntime().availableProcessors();
        long expireAfterAccessSeconds = TimeUnit.DAYS.toSeconds(1);
        long maximumSize = 40_000;
        int initialCapacity = 10_000;
        SegmentCacheConfig() {
        }
        /**
         * Copies all four settings; SegmentCache.Config uses it to give each enabled segment its
         * own snapshot.
         */
        SegmentCacheConfig(SegmentCacheConfig c) {
            this.concurrencyLevel = c.concurrencyLevel;
            this.expireAfterAccessSeconds = c.expireAfterAccessSeconds;
            this.maximumSize = c.maximumSize;
            this.initialCapacity = c.initialCapacity;
        }
        public void setConcurrencyLevel(int x) {
            concurrencyLevel = x;
        }
        public void setExpireAfterAccessSeconds(int x) {
            expireAfterAccessSeconds = x;
        }
        public void setMaximumSize(long x) {
            maximumSize = x;
        }
        public void setInitialCapacity(int x) {
            initialCapacity = x;
        }
        /**
         * Numbers use locale grouping separators, so in an English locale the defaults print as
         * maximumSize=40,000 initialCapacity=10,000.
         */
        @Override
        public String toString() {
            return String.format("maximumSize=%,d initialCapacity=%,d expireAfterAccessSeconds=%,d concurrencyLevel=%,d",
                    maximumSize, initialCapacity, expireAfterAccessSeconds, concurrencyLevel);
        }
    }
