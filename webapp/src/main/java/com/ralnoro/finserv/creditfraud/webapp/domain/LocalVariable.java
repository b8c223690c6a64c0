package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.util.Date;

/**
 * Used when a Model doesn't need to worry about variable types
 * just returns variable name and information about when it
 * was/who last updated it.
 */

public interface LocalVariable {

    /**
     * Only getters are declared, so whether a variable can change is left to implementations.
     */
    public Integer getId();

    public String getSASFormat();

    public Date getLastUpdateTime();

    public String getLastUpdateUser();

    public String getName();

	public String getShortDescription();

}
