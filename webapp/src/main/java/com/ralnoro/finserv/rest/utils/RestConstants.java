/*
 * Holds shared REST names. CURRENT_USER is the placeholder that
 * RestUtils.applyFilteredQueryUpdates replaces with the username.
 */
package com.ralnoro.finserv.rest.utils;

/**
 *
 * The REST constants.
 *
 */
public interface RestConstants
{
    public final String FINSERV_REGISTRY  = "FinservRestServices";
    public final String CURRENT_USER      = "@currentUser";
}
