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
    private ThreadLocal<AuthorizedPrincipal> local = new ThreadLocal<AuthorizedPrincipal>();
    protected final static Log               log = LogFactory.getLog(AuthorizationManager.class);

    /*========================================================================*/
    /* Protected Methods */
    /*========================================================================*/
    /**
     * Returns the principal set for the current thread.
     *
     * @return The principal of the current thread.
     *  
     * @exception AuthorizationException Could not locate an authorized user.
     */
    protected AuthorizedPrincipal getAuthorizedPrincipal() throws AuthorizationException
    {
        AuthorizedPrincipal p = local.get();
     
        if (p == null)
        {
            throw new AuthorizationException(new ResourceEntry(NO_USER));            
        }
                
        return(p);
    }
    
    /*========================================================================*/
    /* Public Methods */
    /*========================================================================*/
    public abstract AuthorizedPrincipal createPrincipal(String username) throws AuthorizationException;

    /**
     * Go through the list of items (assuming an had an 'itemOwner' method and 
     * only return the objects that the authorized user is allowed to see. 
     *
     * @param items The list of items to filter.
     * 
     * @exception AuthorizationException Could not locate an authorized user.
     */
    public void filterAuthorizedItems(List l) throws AuthorizationException
    {
        AuthorizedPrincipal p = getAuthorizedPrincipal();
        
        for(int i = 0; i < l.size(); i++)
        {
            Object obj = l.get(i);
         
            if (obj instanceof OwnedItem)
            {
                OwnedItem itm = (OwnedItem)obj;
                if (!p.getUsername().equals(itm.getItemOwner()))
                {
                    l.remove(i);
                    i--;
                }
            }
            else if (obj instanceof Map)
            {
                Map itm = (Map)obj;
                
                if (!p.getUsername().equals(itm.get(ITEM_OWNER)))
                {
                    l.remove(i);
                    i--;
                }
            }
            else
            {
              continue;
            }
        }
    }

    /**
     * Returns a list of privileges that this user is allowed to access. 
     *
     * @return The list of authorized privileges.
     *
     * @exception AuthorizationException Could not locate an authorized user.
     */
    public List<String> getAuthorizedPrivileges() throws AuthorizationException
    {
        AuthorizedPrincipal p = getAuthorizedPrincipal();
        Set<String> access = p.getAuthorizedPrivileges();
        return(new ArrayList<String>(access));
    }

    /**
     * Returns the username of the authorized user. 
     *
     * @return username The authenticated username.
     *
     * @exception AuthorizationException Could not locate an authorized user.
     */
    public String getUsername() throws AuthorizationException
    {
        AuthorizedPrincipal p = getAuthorizedPrincipal();
        String username = p.getUsername();

        if (username != null)
        {
           return username;
        }

        throw new AuthorizationException(new ResourceEntry(NO_USER));
    }

    /**
     * Returns the id of the current Principal.
     *
     * @return username The authenticated user's id.
     *
     * @exception AuthorizationException Could not locate an authorized user.
     */
    public Long getUserID() throws AuthorizationException {
        AuthorizedPrincipal p = getAuthorizedPrincipal();
        Long userID = p.getUserID();

        if(userID != null) {
            return userID;
        }

        throw new AuthorizationException(new ResourceEntry(NO_USER));
    }

    /**
     * Returns true if the authorized user has the rights to access the users 
     * owned by the parameter item owned item. 
     *
     * @return true if the user can view the item.
     *
     * @exception AuthorizationException Could not locate an authorized user.
     */
    public boolean isAuthorizedForItem(OwnedItem o) throws AuthorizationException
    {
        AuthorizedPrincipal p = getAuthorizedPrincipal();
        return(p.getUsername().equals(o.getItemOwner()));
    }

    /**
     * Returns true if the authorized user is allowed to view all of the list 
     * items. 
     *
     * @return true if the user can view all of the items in the list. 
     *
     * @exception AuthorizationException Could not locate an authorized user.
     */
    public boolean isAuthorizedForItems(List l) throws AuthorizationException
    {
        AuthorizedPrincipal p = getAuthorizedPrincipal();
        
        for(int i = 0; i < l.size(); i++)
        {
            Object obj = l.get(i);

            if (obj instanceof OwnedItem)
            {
                OwnedItem itm = (OwnedItem)obj;
        
                if (!p.getUsername().equals(itm.getItemOwner()))
                {
                    return(false);
                }
            }
            else if (obj instanceof Map)
            {
                Map itm = (Map)obj;

                if (!p.getUsername().equals(itm.get(ITEM_OWNER)))
                {
                    return(false);
                }
            }
            else
            {
                return(false);
            }
        }
        
        return(true);
    }

    /**
     * Returns true if the authorized user is allowed to access the priv. 
     *
     * @return true if the user can access the priv.
     *
     * @exception AuthorizationException Could not locate an authorized user.
     */
    public boolean isAuthorizedForPrivilege(Object privilege) throws AuthorizationException
    {
        AuthorizedPrincipal p = getAuthorizedPrincipal();
        Set<String> access = p.getAuthorizedPrivileges();
        
        return(access.contains(privilege));
    }

    /**
     * Returns true if the authorized user has access to the privilege and to the
     * item in one statement. 
     *
     * @return true if the user can both access the resource and view item.
     *
     * @exception AuthorizationException Could not locate an authorized user.
     */
    public boolean isAuthorizedForPrivilegeOnItem(Object privilege, OwnedItem o) 
        throws AuthorizationException
    {
        return(isAuthorizedForPrivilege(privilege) && isAuthorizedForItem(o));
    }
    
    /**
     * Returns true if the user has access to the priv and for ALL of the objects 
     * in the list.
     *
     * @return true if the user can access the resource and view all of the items.
     *
     * @exception AuthorizationException Could not locate an authorized user.
     */
    public boolean isAuthorizedForPrivilegeOnItems(Object privilege, List l) 
        throws AuthorizationException
    {
        return(isAuthorizedForPrivilege(privilege) && isAuthorizedForItems(l));
    }

    /**
     * Sets the principal in the AuthorizationManager for this thread. 
     *
     * @param p The principal for this thread.
     */
    public final void setPrincipal(AuthorizedPrincipal p)
    {
        local.set(p);
    }

    public void executeAs(AuthorizedPrincipal p, AuthorizedRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Executing as authorized user:  " + p.getUsername());
        }

        AuthorizedPrincipal savedPrincipal = local.get();

        local.set(p); 
        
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
