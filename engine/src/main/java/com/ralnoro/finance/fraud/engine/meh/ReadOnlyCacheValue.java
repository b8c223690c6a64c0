/*
 * Holds segment content that is set at most once and then copied into transactions. setContent
 * stores the bytes and an interned version only while no version exists, and needsContent reports
 * true until that happens. getContent copies the bytes into the transaction segment after its
 * fixed part and marks the row as present.
 */
package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;

public class ReadOnlyCacheValue extends MEHCache.Value {
  private byte[] bytes;
  private String contentVersion;

  ReadOnlyCacheValue(MEHCache cache, int hash, String key, int multiOrg, MEHSegment seg) {
    super(hash, key, multiOrg, seg.index);
    bytes = MEHCache.Value.EMPTY_BYTE_ARRAY;
  }

  public boolean needsContent() {
    return contentVersion == null;
  }


  public synchronized void setContent(String version, byte[] bytes, boolean existsInDB) {
    // The first call to set a version wins, and later calls are ignored even with different bytes.
    if (contentVersion == null) {
      if (bytes.length == 0) {
        bytes = MEHCache.Value.EMPTY_BYTE_ARRAY;
      }
      this.bytes = bytes;
      contentVersion = version.intern();
    }
  }


  public boolean getContent(MEHSegment seg, int s, ServerTransaction txn) {
    byte[] b;
    String v;
    // The segment is added to the transaction before the version check, so it is added even when
    // the method returns false.
    byte[] sbytes = seg.addSegment(txn);
    synchronized (this) {
      b = bytes;
      v = contentVersion;
    }
    if (v == null) {
      return false;
    }
    seg.versionField.setString(txn, v);
    int len = b.length;
    if (len > 0) {
      System.arraycopy(b, 0, sbytes, seg.segment.getLength(), len);
    }
    txn.setSegmentRowExists(seg, s);
    return true;
  }
}
