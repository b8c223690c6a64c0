/*
 * Deprecated empty interface that declares no methods.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

@Deprecated
public interface RuleRepositoryItem {}
