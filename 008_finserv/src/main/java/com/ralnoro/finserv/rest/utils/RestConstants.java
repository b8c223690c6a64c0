/*
 * Declares one string constant shared by classes that reference this interface.
 */
package com.ralnoro.finserv.rest.utils;

public interface RestConstants
{
    /**
     * Interface fields are implicitly public, static and final.
     */
    final String FINSERV_REGISTRY = "FinservRestServices";
}
