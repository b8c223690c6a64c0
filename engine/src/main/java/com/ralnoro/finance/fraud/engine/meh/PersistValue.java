/*
 * Wraps a CacheValue as the entry to persist for one segment, taking the value's hash, key and
 * multi-org and the segment's index. The SQL parameter setters hand straight through to the
 * wrapped value, while the operation is copied once when the object is built. On completion it
 * reports to its CacheLock with the shared lock map, and it queues itself on an optional list when
 * that call returns false.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.client.utils.FastList;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.ConcurrentMap;

public class PersistValue extends MEHCache.Value {
  public CacheValue parent;
  final int operation;
  final public CacheLock cacheLock;
  private final ConcurrentMap<CacheLock, CacheLock> lockMap;

  protected PersistValue(MEHSegment seg, CacheValue cacheValue,
                         CacheLock cacheLock,
                         ConcurrentMap<CacheLock, CacheLock> lockMap) {
    super(cacheValue.hash, cacheValue.key, cacheValue.multiOrg, seg.index);
    parent = cacheValue;
    // Because the int is copied rather than read through parent, getOp keeps the operation seen at
    // construction even if the parent's field changes later.
    this.operation = parent.operation;
    this.cacheLock = cacheLock;
    this.lockMap = lockMap;
  }

  public boolean needsContent() {
    return false;
  }

  @Override
  public int setWhereParameters(PreparedStatement ps, int param, String segmentIndex) throws SQLException {
    return parent.setWhereParameters(ps, param, segmentIndex);
  }

  @Override
  public void setParameters(PreparedStatement ps, Timestamp timestamp, SQLByteStorage storage, String segmentIndex) throws SQLException {
    parent.setParameters(ps, timestamp, storage, segmentIndex);
  }

  @Override
  public int getOp() {
    return operation;
  }

  public boolean persistCompleted(FastList<PersistValue> persistCompleted) {
    boolean rv = cacheLock.persistCompleted(lockMap);
    if (!rv && persistCompleted != null) {
      persistCompleted.add(this);
    }
    return rv;
  }
}
