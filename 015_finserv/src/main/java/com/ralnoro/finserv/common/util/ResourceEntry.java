/*
 * Carries a message key and optional arguments to ResourceBundleUtil's getString overloads, which
 * look up the key and apply the arguments with MessageFormat.
 */
package com.ralnoro.finserv.common.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceEntry {

  private static final Logger logger = LogManager.getLogger(ResourceEntry.class);
  private String _key = null;
  private Object[] _args = null;

  public ResourceEntry(final String key) {
    this(key, (String[]) null);
  }

  /**
   * The array is stored as passed and getArgs returns that same reference; null means no
   * formatting.
   */
  public ResourceEntry(final String key, final String[] args) {
    this._key = key;
    this._args = args;
  }

  public String getKey() {
    return _key;
  }

  public Object[] getArgs() {
    return _args;
  }

}
