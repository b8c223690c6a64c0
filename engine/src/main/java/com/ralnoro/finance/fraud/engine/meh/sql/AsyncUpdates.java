/*
 * Holds per-segment-type state for deferring persisted updates: a concurrent buffer of
 * PersistValue entries, a lock for commits, and a one-thread scheduler on which pending commits
 * run. The nested Config keeps an optional SegmentAsyncUpdateConfig per SegmentType in an array
 * indexed by ordinal, where a null slot means async updates are off for that type.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.client.utils.LoggingThread;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.PersistValue;
import com.ralnoro.finance.fraud.engine.util.ConcurrentList;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;

class AsyncUpdates {
  
  AsyncUpdates(SegmentType type, MEHTable tbl, String stxt, SegmentAsyncUpdateConfig config) {
    this.tbl = tbl; this.stxt = stxt; this.config = config;
    // The backing array is twice the flush threshold, so a threshold of 50 gives 100 slots.
    list = new ConcurrentList<>(new PersistValue[config.flushThreshold * 2]);
    // A single thread runs commits one after another; it is named after the segment type plus
    // Pending Commits and joins the constructing thread's group.
    commitScheduledExecutorSvc = Executors.newScheduledThreadPool(1, new ThreadFactory() {
      public @Override Thread newThread(Runnable r) {
        return new LoggingThread(Thread.currentThread().getThreadGroup(), r, type + " Pending Commits");
      }
    });
  }
  
  final Object commitLock = new Object();
  
  final ConcurrentList<PersistValue> list;
  
  final MEHTable tbl;
  
  final String stxt;
  
  /**
   * Manages committing updates pended when async update is being used.
   */
  final ScheduledExecutorService commitScheduledExecutorSvc;
  
  /**
   * If TRUE, then {@link AsyncUpdates#commitScheduledExecutorSvc} has been started
   */
  final AtomicBoolean started = new AtomicBoolean();
  
  final SegmentAsyncUpdateConfig config;
  
  public static class Config
  extends SegmentAsyncUpdateConfig {
    @CheckForNull
    SegmentAsyncUpdateConfig get(SegmentType type) {
      return configs[type.ordinal()];
    }
    
    public void setEnabledSegmentsRegex(String regex) {
      // Each type matched by the pattern gets a fresh config built from this one, replacing any
      // earlier entry; unmatched types keep theirs.
      for (SegmentType type : SegmentType.parseSegmentList(regex))
        configs[type.ordinal()] = new SegmentAsyncUpdateConfig(this);
    }
    
    public Map<SegmentType, SegmentAsyncUpdateConfig> getSegmentConfigs() {
      TreeMap<SegmentType, SegmentAsyncUpdateConfig> rv = new TreeMap<>();
      // Only non-null slots are copied, keyed back to their SegmentType.
      for (int o = 0; o < configs.length; o++)
        if (configs[o] != null)
          rv.put(SegmentType.valueOf(o), configs[o]);
      return rv;
    }
    
    public void remove(SegmentType type) {
      configs[type.ordinal()] = null;
    }
    
    private final SegmentAsyncUpdateConfig[] configs = new SegmentAsyncUpdateConfig[SegmentType.SEGMENT_TYPE_COUNT];
  }
  
}
