/*
 * Supplies the shared authorization checks on top of a per-thread current principal, leaving
 * principal creation to concrete subclasses. setPrincipal or executeAs binds a principal to the
 * calling thread. Every check then reads it through getAuthorizedPrincipal, which fails with the
 * no-user message when none is bound. Ownership checks compare the principal's username with an
 * item's owner, taken from OwnedItem.getItemOwner or from the "itemOwner" key of a Map. Privilege
 * checks look the value up in the principal's privilege set.
 */
package com.ralnoro.finserv.common.security.authorization;

import com.ralnoro.finserv.common.util.ResourceEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AuthorizationManagerCommonImpl implements AuthorizationManager
{
    private static final String ITEM_OWNER = "itemOwner";
	protected static final String NO_USER = "fcm.exp.authorizationManagerCommonImpl.noUser.txt";
	
	/**
	 * Each thread sees only the principal it set, and a value stays bound to that thread until it
	 * is set again.
	 */
	private ThreadLocal<AuthorizedPrincipal> local = new ThreadLocal<AuthorizedPrincipal>();
	
	protected static final Log log = LogFactory.getLog(AuthorizationManager.class);
	
	public abstract AuthorizedPrincipal createPrincipal(String principal) throws AuthorizationException;
	
	protected AuthorizedPrincipal getAuthorizedPrincipal() throws AuthorizationException
	{
		AuthorizedPrincipal p = (AuthorizedPrincipal)local.get();
		if (p == null)
			throw new AuthorizationException(new ResourceEntry(NO_USER));
		return p;
	}
	
	
	/**
	 * @see com.ralnoro.finserv.common.security.authorization.AuthorizationManager#filterAuthorizedItems(java.util.List)
	 */
	public void filterAuthorizedItems(List items) throws AuthorizationException
	{
		AuthorizedPrincipal p = getAuthorizedPrincipal();
		// Removes items in place, and after a removal i is stepped back so the element shifted
		// into slot i is examined next. For example, with user "u" and owners [x, u], "x" is
		// removed at i=0, i returns to 0, and "u" is kept. Objects that are neither OwnedItem nor
		// Map stay in the list.
		for (int i=0; i<items.size(); i++)
		{
			Object obj = items.get(i);
			
			if(obj instanceof OwnedItem){
				OwnedItem itm = (OwnedItem)obj;
				if (!p.getUsername().equals(itm.getItemOwner()))
					items.remove(i--);
			}
			else if(obj instanceof Map){
				Map itm = (Map)obj;
				if (!p.getUsername().equals(itm.get(ITEM_OWNER)))
					items.remove(i--);
			}
			else{
				continue;
			}
		}
	}
	
	public List<String> getAuthorizedPrivileges() throws AuthorizationException
	{
		AuthorizedPrincipal p = getAuthorizedPrincipal();
		
		Set<String> access = p.getAuthorizedPrivileges();
		// Copied into a new list, so changing the result does not change the principal's own set.
		return new ArrayList<String>(access);
	}
	
	public String getUsername() throws AuthorizationException
	{
		AuthorizedPrincipal p = getAuthorizedPrincipal();
		
		String username = p.getUsername();
		// A bound principal without a username is treated the same as having no principal at all;
		// getUserID below applies the same rule to a missing ID.
		if (username != null)
			return username;
		else
			throw new AuthorizationException(new ResourceEntry(NO_USER));
	}
	
	public Long getUserID() throws AuthorizationException
	{
		AuthorizedPrincipal p = getAuthorizedPrincipal();
		
		Long userID = p.getUserID();
		if (userID != null)
			return userID;
		else
			throw new AuthorizationException(new ResourceEntry(NO_USER));
	}
	
	/**
	 * @see com.ralnoro.finserv.common.security.authorization.AuthorizationManager#isAuthorizedForItem(com.ralnoro.finserv.common.security.authorization.OwnedItem)
	 */
	public boolean isAuthorizedForItem(OwnedItem item) throws AuthorizationException
	{
		AuthorizedPrincipal p = getAuthorizedPrincipal();
		return p.getUsername().equals(item.getItemOwner());
	}
	
	/**
	 * @see com.ralnoro.finserv.common.security.authorization.AuthorizationManager#isAuthorizedForItems(java.util.List)
	 */
	public boolean isAuthorizedForItems(List items) throws AuthorizationException
	{
		AuthorizedPrincipal p = getAuthorizedPrincipal();
		// Stricter than filterAuthorizedItems: an element of an unrecognised type fails the whole
		// check, and an empty list returns true.
		for (int i=0; i<items.size(); i++)
		{
			Object obj = items.get(i);
			
			if(obj instanceof OwnedItem){
				OwnedItem itm = (OwnedItem)obj;
				if (!p.getUsername().equals(itm.getItemOwner()))
					return false;
			}
			else if(obj instanceof Map){
				Map itm = (Map)obj;
				if (!p.getUsername().equals(itm.get(ITEM_OWNER)))
					return false;
			}
			else{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @see com.ralnoro.finserv.common.security.authorization.AuthorizationManager#isAuthorizedForPrivilege(java.lang.Object)
	 */
	public boolean isAuthorizedForPrivilege(Object privilege) throws AuthorizationException
	{
		AuthorizedPrincipal p = getAuthorizedPrincipal();
		
		Set<String> access = p.getAuthorizedPrivileges();
		// Matches by equals, so only a privilege object equal to one of the stored Strings is
		// authorized.
		return access.contains(privilege);
	}
	
	/**
	 * @see com.ralnoro.finserv.common.security.authorization.AuthorizationManager#isAuthorizedForPrivilegeOnItem(java.lang.Object, com.ralnoro.finserv.common.security.authorization.OwnedItem)
	 */
	public boolean isAuthorizedForPrivilegeOnItem(Object privilege, OwnedItem item) throws AuthorizationException
	{
		// The && short-circuits, so ownership is only checked when the privilege is held.
		return (isAuthorizedForPrivilege(privilege) && isAuthorizedForItem(item)) ? true : false;
	}
	
	/**
	 * @see com.ralnoro.finserv.common.security.authorization.AuthorizationManager#isAuthorizedForPrivilegeOnItems(java.lang.Object, java.util.List)
	 */
	public boolean isAuthorizedForPrivilegeOnItems(Object privilege, List items) throws AuthorizationException
	{
		return (isAuthorizedForPrivilege(privilege) && isAuthorizedForItems(items)) ? true : false;
	}
	
	public final void setPrincipal(AuthorizedPrincipal principal)
	{
		local.set(principal);
	}
	
	/**
	 * Binds the principal only while request.execute runs, then restores whatever was bound
	 * before, even if execute throws. A thread that had no principal returns to having none.
	 */
	public void executeAs(AuthorizedPrincipal principal, AuthorizedRequest request)
	{
		if (log.isDebugEnabled())
		{
			log.debug("Executing as authorized user:  " + principal.getUsername());
		}

		AuthorizedPrincipal savedPrincipal = (AuthorizedPrincipal)local.get();
		local.set(principal);
		try
		{
			request.execute();
		}
		finally
		{
			local.set(savedPrincipal);
		}
	}
}
