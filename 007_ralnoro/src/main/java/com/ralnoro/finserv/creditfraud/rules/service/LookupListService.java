/*
 * Declares only a bean name constant for the lookup list service.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

public interface LookupListService
{
  public static final String BEAN_NAME = "lookupListService";
}
