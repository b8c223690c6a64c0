/*
 * Holds the settings for the memory-mapped MEH, namely a persistence directory, value size, row
 * limit and average key length, each with a default and a setter that overwrites it.
 */
package com.ralnoro.finance.fraud.engine.meh.mmap;

import com.ralnoro.finance.fraud.engine.meh.MEHConfig;

public class MemMapConfig extends MEHConfig {

  public String persistenceDirectory = "/tmp";
  public short valueSize = 10000;
  public int maxNumberOfRows = 1000;
  public int avgKeyLength = 100;

  public void setPersistenceDirectory(final String persistenceDirectory) {
    this.persistenceDirectory = persistenceDirectory;
  }

  public void setValueSize(final short valueSize) {
    this.valueSize = valueSize;
  }

  public void setMaxNumberOfRows(final int maxNumberOfRows) {
    this.maxNumberOfRows = maxNumberOfRows;
  }

  public void setAvgKeyLength(int avgKeyLength) {
    this.avgKeyLength = avgKeyLength;
  }
}
