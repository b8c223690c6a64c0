/*
 * A concurrent String-keyed map of transaction values whose keys are upper-cased on put unless the
 * lowerCase constructor is used, with a back-reference to an owning Transaction.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/** A structure holding a transactions key values.
 *
 */
public class Segment extends ConcurrentHashMap<String, Object> implements Serializable {

  private static final long serialVersionUID = 6312675409391084953L;

  private boolean lowerCase = false;

  private Transaction parent;

  public Segment() {
    this(null);
  }

  public Segment(Transaction parent) {
    if (parent != null) {
      parent.addFixedSegment(this);
    }
  }
  /** When lowerCase is true, keys are kept as given instead of being upper-cased. */
  public Segment(boolean lowerCase) {
    this.lowerCase = lowerCase;
  }

  @Override
  public Object put(String key, Object value) {
    // Normalizes before storing, so "amount" and "AMOUNT" land on the same entry; a null key
    // passes through unchanged and ConcurrentHashMap then rejects it.
    key = getKey(key);
    return super.put(key, value);
  }

  public Transaction getParent() {
    return parent;
  }

  void setParent(Transaction parent) {
    // A null argument is ignored, so once set the parent cannot be cleared here.
    if (parent != null) {
      this.parent = parent;
    }
  }

  protected String getKey(String key) {
    if (key != null && !lowerCase) {
      return key.toUpperCase();
    }
    return key;
  }
}
