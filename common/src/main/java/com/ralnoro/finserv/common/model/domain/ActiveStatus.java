package com.ralnoro.finserv.common.model.domain;

/**
 * Whether a transaction type is in use.
 */
public enum ActiveStatus {
	ACTIVE, INACTIVE
}
