/*
 * Builds an authorization principal for a user from DAO lookups and answers access checks against
 * the current principal. createPrincipal calls getPrincipal, which looks up the user ID, then
 * privileges, then the multi-org, alert-type and business-unit lists. It returns null when the ID
 * or the privileges are missing, and optionally stores the result through the inherited
 * setPrincipal. The public checks read the principal returned by the inherited
 * getAuthorizedPrincipal and test membership in its lists. setDAO must run before createPrincipal,
 * otherwise the first DAO call fails and surfaces as AuthorizationException.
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

public class AuthorizationManagerCFCommonImpl extends AuthorizationManagerCommonImpl implements AuthorizationManager
{
    private DAO _dao;
	
	/**
	 * A missing user ID or an empty privilege list ends the work before the three data-access
	 * lists are queried, so such a user costs at most two queries and yields null.
	 */
	private AuthorizedPrincipal getPrincipal(String username)throws AuthorizationException
	{
		try {
			// retrieve the user info
			Long userID = getUserID(username);
			if (userID == null)
				return null;
			
			// retrieve the privileges mapped to this user
			List<String> privileges = getPrivileges(username);
			if (ListUtil.isEmpty(privileges))
				return null;
			
			// The three lists are stored as the DAO returned them and none is checked for
			// emptiness, so a user with privileges but no multi-orgs still gets a principal.
			AuthorizedPrincipal.DataAccessControls dacls = new AuthorizedPrincipal.DataAccessControls();
			dacls.multiOrgs = getMultiOrgs(username);
			dacls.alertTypes = getAlertTypes(username);
			dacls.businessUnits = getBusinessUnits(username);
			
			AuthorizedPrincipal p = new AuthorizedPrincipal(username, userID, privileges, dacls);
			return p;
		}
		catch (RuntimeException e)
		{
			// Any unchecked DAO failure, including a NullPointerException from an unset DAO, is
			// logged by message only and rethrown wrapped, so callers see one checked exception
			// type.
			log.error("RunTime Error when accessing user profile:"+e.getMessage());
			throw new AuthorizationException(e);
		}
	}

	public com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal createPrincipal(String username) throws AuthorizationException
	{
		return createPrincipal(username, true);
	}
	
	public com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal createPrincipal(String username, boolean threadLocal) throws AuthorizationException
	{
		AuthorizedPrincipal p = getPrincipal(username);	
		// A null principal (unknown user or no privileges) is passed to setPrincipal as well; with
		// threadLocal false nothing is stored and the principal is only returned.
		if (threadLocal)
			setPrincipal(p);
		return p;
	}
	
	public void filterAuthorizedItems(List items) throws AuthorizationException
	{
		// ensure there is a current Principal; no filtering is applied
		getAuthorizedPrincipal();
	}
	
	/**
	 * The owner must be an Integer; any other owner type fails the cast with ClassCastException
	 * rather than returning false.
	 */
	public boolean isAuthorizedForItem(OwnedItem itm) throws AuthorizationException
	{
		// the item owner is treated as the multi-org id
		return isAuthorizedForMultiOrg((Integer)itm.getItemOwner());
	}
	
	private boolean isAuthorizedForItem(Map item) throws AuthorizationException
	{
		// ensure there is a current Principal
		getAuthorizedPrincipal();
		
		return true;
	}
	
	public boolean isAuthorizedForItems(List items) throws AuthorizationException
	{
		// ensure there is a current Principal
		getAuthorizedPrincipal();
		if (items != null)
		{
			for (Object item : items)
			{
				// Elements that are not OwnedItem are skipped, so a null list or a list holding
				// only such elements is authorized; the first refused item ends the loop with
				// false.
				if (item instanceof OwnedItem && !isAuthorizedForItem((OwnedItem) item))
					return false;
			}
		}
			
		return true;
	}
	
	public String getMultiOrg() throws AuthorizationException
	{
		AuthorizedPrincipal p = (AuthorizedPrincipal)getAuthorizedPrincipal();
		return p.getMultiOrg();
	}
    
    public void setDAO(DAO dao)
    {
        _dao = dao;
    }
    
    private List<String> getPrivileges(String username)
    {
        return (List<String>)_dao.retrieveList("getPrivilegesForUser", username);
    }
    
    // alert type security
    public List<EntityType> getAlertTypes() throws AuthorizationException
    {
    	AuthorizedPrincipal p = (AuthorizedPrincipal)getAuthorizedPrincipal();
    	// A fresh ArrayList is returned, so callers may change it without touching the list held
    	// by the principal.
    	return new ArrayList<EntityType>(p.getAlertTypes());
    }
    public boolean isAuthorizedForAlertType(EntityType alertType) throws AuthorizationException
    {
    	AuthorizedPrincipal p = (AuthorizedPrincipal)getAuthorizedPrincipal();
    	// Membership uses equals through contains, so the check is exact membership in the
    	// principal's alert-type list.
    	return p.getAlertTypes().contains(alertType);
    }
    private List<EntityType> getAlertTypes(String username)
    {
        return (List<EntityType>)_dao.retrieveList("getAlertTypesForUser", username);
    }
    
    // business unit security
    public List<Long> getBusinessUnits() throws AuthorizationException
    {
        AuthorizedPrincipal p = (AuthorizedPrincipal)getAuthorizedPrincipal();
        return new ArrayList<Long>(p.getBusinessUnits()); 
    }
    public boolean isAuthorizedForBusinessUnit(Long businessUnitId) throws AuthorizationException
    {
    	AuthorizedPrincipal p = (AuthorizedPrincipal)getAuthorizedPrincipal();
    	return p.getBusinessUnits().contains(businessUnitId);
    }
    private List<Long> getBusinessUnits(String username)
    {
    	return (List<Long>)_dao.retrieveList("getBusinessUnitsForUser", username);
    }
    
    
    // multi-org security
    public List<Integer> getMultiOrgs() throws AuthorizationException
    {
    	AuthorizedPrincipal p = (AuthorizedPrincipal)getAuthorizedPrincipal();
    	return new ArrayList<Integer>(p.getMultiOrgs());
    }
    
    private List<Integer> getMultiOrgs(String username)
    {
    	return (List<Integer>)_dao.retrieveList("getMultiOrgsForUser", username);
    }
    
    private Long getUserID(String username)
    {
    	return (Long)_dao.retrieve("getUserID", username);
    }
    
    public boolean isAuthorizedForMultiOrg(Integer multiOrgId) throws AuthorizationException
    {
        AuthorizedPrincipal p = (AuthorizedPrincipal)getAuthorizedPrincipal();
        // An Integer id matches only an equal Integer element; isAuthorizedForItem relies on this
        // check for owned items.
        return p.getMultiOrgs().contains(multiOrgId);
    }

    public void updateLastLoginTime(String username) throws AuthorizationException
    {
        // Writes the last-login update for the given name directly and neither needs nor checks a
        // current principal.
        _dao.update("updateUserLastLoginTime", username);
    }
}
