/*
 * Builds and queries the credit-fraud principal. getPrincipal pulls a user's ID, privileges,
 * multi-orgs, alert types and business units from the DAO by username and packs them into an
 * AuthorizedPrincipal, which createPrincipal may then pass to setPrincipal. The public check and
 * list methods fetch that principal through getAuthorizedPrincipal and cast it to this package's
 * AuthorizedPrincipal, so they only work once a principal was created here. setDAO must run before
 * any principal is built.
 */
package com.ralnoro.finserv.creditfraud.common.security;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManagerCommonImpl;
import com.ralnoro.finserv.common.security.authorization.OwnedItem;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuthorizationManagerCFCommonImpl extends AuthorizationManagerCommonImpl
		implements AuthorizationManager
{
	/**
	 * DAO used by every per-user lookup; each call passes the username as the query parameter.
	 */
	private DAO _dao;

	/**
	 * Returns null rather than throwing when the user has no ID, no privileges or no multi-orgs,
	 * while alert types and business units may be empty. Any RuntimeException from the DAO is
	 * logged and rethrown wrapped in AuthorizationException.
	 */
	private AuthorizedPrincipal getPrincipal(String username)
		throws AuthorizationException
	{
		try
		{
			Long userID = getUserID(username);
			if (userID == null)
				return null;
			
			List<String> privileges = getPrivileges(username);
			if (ListUtil.isEmpty(privileges))
				return null;

			List<Integer> multiOrgs = getMultiOrgs(username);
			if (!ListUtil.isNotEmpty(multiOrgs))
				return null;
			
			AuthorizedPrincipal.DataAccessControls dacls = new AuthorizedPrincipal.DataAccessControls();
			dacls.multiOrgs = multiOrgs;
			dacls.alertTypes = getAlertTypes(username);
			dacls.businessUnits = getBusinessUnits(username);
			
			AuthorizedPrincipal p = new AuthorizedPrincipal(username, userID, privileges, dacls);
	
			return (p);
		}
		catch (RuntimeException e)
		{
			log.error("RunTime Error when accessing user profile:" + e.getMessage());
			throw new AuthorizationException(e);
		}
	}
	
	@Override
	public com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal createPrincipal(String username)
			throws com.ralnoro.finserv.common.security.authorization.AuthorizationException
	{
		return createPrincipal(username, true);
	}
	
	/**
	 * With threadLocal false the principal is only returned and not passed to setPrincipal; with
	 * true, a null result is passed on as well.
	 */
	public com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal createPrincipal(String username, boolean threadLocal)
			throws com.ralnoro.finserv.common.security.authorization.AuthorizationException
	{
		AuthorizedPrincipal p = getPrincipal(username);
		if (threadLocal)
			setPrincipal(p);
		
		return p;
	}

	// Items are not filtered; only the current principal is looked up.
	public void filterAuthorizedItems(List items)
		throws AuthorizationException
	{
		getAuthorizedPrincipal();
	}

	/**
	 * The owner must be an Integer multi-org ID, as MultiOrgItem supplies; any other owner type
	 * fails the cast with ClassCastException.
	 */
	public boolean isAuthorizedForItem(OwnedItem item)
		throws AuthorizationException
	{
		return isAuthorizedForMultiOrg((Integer)item.getItemOwner());
	}
	
	private boolean isAuthorizedForItem(Map item)
		throws AuthorizationException
	{	
		getAuthorizedPrincipal();

		return true;
	}
	
	/**
	 * A null list counts as authorized, and elements that are not OwnedItem are skipped. The first
	 * owned item outside the principal's multi-orgs returns false.
	 */
	public boolean isAuthorizedForItems(List items)
		throws AuthorizationException
	{
		getAuthorizedPrincipal();
		if (items != null)
		{
			for (Object item : items)
			{
				if (item instanceof OwnedItem && !isAuthorizedForItem((OwnedItem) item))
					return false;
			}
		}
		return true;
	}

	public String getMultiOrg()
		throws AuthorizationException
	{
		AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
		
		return (p.getMultiOrg());
	}
    
	public void setDAO(DAO dao)
	{
		_dao = dao;
	}
	
	@SuppressWarnings("unchecked")
	private List<String> getPrivileges(String username)
	{
	    return (_dao.retrieveList("getPrivilegesForUser", username));
	}
	
	/**
	 * Returns a copy so callers cannot change the principal's set; the order follows the HashSet
	 * and is unspecified.
	 */
	public List<EntityType> getAlertTypes() throws AuthorizationException
	{
		AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
		return new ArrayList<EntityType>(p.getAlertTypes());
	}
	
	public boolean isAuthorizedForAlertType(EntityType alertType) throws AuthorizationException
	{
		AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
		return p.getAlertTypes().contains(alertType);
	}

	@SuppressWarnings("unchecked")
	private List<EntityType> getAlertTypes(String username)
	{
		return _dao.retrieveList("getAlertTypesForUser", username);
	}

	public List<Long> getBusinessUnits() throws AuthorizationException
	{
		AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
		return new ArrayList<Long>(p.getBusinessUnits());
	}
	
	public boolean isAuthorizedForBusinessUnit(Long businessUnitId) throws AuthorizationException
	{
		AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
		return p.getBusinessUnits().contains(businessUnitId);
	}
	
	@SuppressWarnings("unchecked")
	private List<Long> getBusinessUnits(String username)
	{
		return _dao.retrieveList("getBusinessUnitsForUser", username);
	}

	public List<Integer> getMultiOrgs() throws AuthorizationException
	{
		AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
		return new ArrayList<Integer>(p.getMultiOrgs());
	}
	
	@SuppressWarnings("unchecked")
	private List<Integer> getMultiOrgs(String username)
	{
	    return (_dao.retrieveList("getMultiOrgsForUser", username));
	}

	/**
	 * The DAO result is cast to Long; a null result makes getPrincipal return null.
	 */
	private Long getUserID(String username)
	{
	    return (Long) _dao.retrieve("getUserID", username);
	}

	public boolean isAuthorizedForMultiOrg(Integer multiOrgId) throws AuthorizationException
	{
		AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
		return p.getMultiOrgs().contains(multiOrgId);
	}
}
