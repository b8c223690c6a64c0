/*
 * Read-only view of a build's id, status and creation details, plus a status setter.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.Date;

public interface Build
  {

  public Integer getId();

  public String getStatus();

  public void setStatus(String status);
  
  public Date getCreateTimestamp();
  
  public String getCreateUser();

  }
