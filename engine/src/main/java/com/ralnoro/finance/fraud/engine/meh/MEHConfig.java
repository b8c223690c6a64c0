/*
 * Holds MEH settings as public fields with defaults and setters, covering caching, locking, store
 * enablement, connection and channel counts, and a timeout. timeoutNanos defaults to one second,
 * which is 1,000,000,000 ns. concurrencyLevel defaults to the processor count seen when the object
 * is built. Nothing here validates values, so zero or negative settings pass through unchanged.
 */
package com.ralnoro.finance.fraud.engine.meh;

import java.util.concurrent.TimeUnit;

public class MEHConfig {
  public int concurrencyLevel = Runtime.getRuntime().availableProcessors();
  public int connectionLimit = 100;
  public boolean fairLock = false;
  public int initialChannelCount = 1;
  public boolean localCacheEnabled = true;
  public boolean storeEnabled = true;
  public long timeoutNanos = TimeUnit.SECONDS.toNanos( 1 );
  public boolean localLockEnabled = true;
  public boolean sqlLockEnabled = false;

  public void setLocalCacheEnabled( boolean localCacheEnabled ) {
    this.localCacheEnabled = localCacheEnabled;
  }

  public void setConnectionLimit( int connectionLimit ) {
    this.connectionLimit = connectionLimit;
  }

  public void setConcurrencyLevel( int concurrencyLevel ) {
    this.concurrencyLevel = concurrencyLevel;
  }

  public void setFairLock( boolean fairLock ) {
    this.fairLock = fairLock;
  }

  public void setInitialChannelCount( int initialChannelCount ) {
    this.initialChannelCount = initialChannelCount;
  }

  public void setStoreEnabled( boolean storeEnabled ) {
    this.storeEnabled = storeEnabled;
  }

  public void setTimeoutNanos( long timeoutNanos ) {
    this.timeoutNanos = timeoutNanos;
  }

  public void setLocalLockEnabled( boolean localLockEnabled ) {
    this.localLockEnabled = localLockEnabled;
  }

  public void setSqlLockEnabled( boolean b ) {
    this.sqlLockEnabled = b;
  }
}
