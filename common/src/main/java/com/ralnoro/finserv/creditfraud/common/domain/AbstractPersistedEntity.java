package com.ralnoro.finserv.creditfraud.common.domain;

import java.io.Serializable;

/**
 * Base of the entities kept in the database; subclasses hold their own key, version and audit
 * columns.
 */
public abstract class AbstractPersistedEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract Serializable getId();
}
