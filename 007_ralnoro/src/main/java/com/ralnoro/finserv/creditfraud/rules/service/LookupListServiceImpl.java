/*
 * Adds nothing beyond what RulesBaseServiceImpl and the marker interface provide.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

public class LookupListServiceImpl extends RulesBaseServiceImpl implements LookupListService
{
}
