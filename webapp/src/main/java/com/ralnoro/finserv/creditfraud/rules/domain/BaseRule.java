/*
 * Read-only audit view of a rule record: its id, creator, last updater and both timestamps, each
 * also given as UTC milliseconds.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;

public interface BaseRule
  {

  Integer getId();

  String getCreateUser();

  Date getCreateTimestamp();
  long getCreateTimestampUtcMillis();

  String getLastUpdateUser();

  Date getLastUpdateTimestamp();
  long getLastUpdateTimestampUtcMillis();
  }
