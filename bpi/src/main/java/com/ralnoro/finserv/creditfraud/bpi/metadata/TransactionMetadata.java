/*
 * Describes one protocol version: its API version, header ID-version, ID length and segment
 * descriptors keyed by string.
 */
package com.ralnoro.finserv.creditfraud.bpi.metadata;

import com.ralnoro.finserv.creditfraud.bpi.transaction.APIVersion;

import java.util.Map;

public abstract interface TransactionMetadata
{
  public abstract APIVersion getAPIVersion();
  
  public abstract String getSMHVersionID();
  
  public abstract int getIDLength();
  
  public abstract Map<String, SegmentDescriptor> getSegmentDescriptors();
}
