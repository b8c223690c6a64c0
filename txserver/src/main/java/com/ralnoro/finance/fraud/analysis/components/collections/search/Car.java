package com.ralnoro.finance.fraud.analysis.components.collections.search;

/**
 * Example of an object to be indexed by Lucene.
 *
 */
class Car {
  /**
   * Plain fields with no accessors; nothing in this class reads them.
   */
  private int id;
  private String name;
  private String description;
}
