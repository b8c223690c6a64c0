/*
 * Exposes the owner that is compared with the current username.
 */
package com.ralnoro.finserv.common.security.authorization;

public interface OwnedItem	
{
    public Object getItemOwner();        
}
