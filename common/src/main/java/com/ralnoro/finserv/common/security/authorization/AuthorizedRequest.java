/*
 * Wraps one unit of work that runs under a chosen principal.
 */
package com.ralnoro.finserv.common.security.authorization;

public interface AuthorizedRequest	
{
    public void execute();
}
