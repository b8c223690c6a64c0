/*
 * Adds data-access limits to an authorized principal: the organisation numbers, business unit ids
 * and alert entity types a user may see. The constructor copies these from a DataAccessControls
 * holder into sets once, and the getters hand back those same sets.
 */
package com.ralnoro.finserv.creditfraud.common.security;

import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AuthorizedPrincipal extends com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal
{
	private static final long serialVersionUID = -7647436637103186655L;
	
    
    /**
     * Each set stays the shared empty set unless the constructor receives a non-empty list for it.
     */
    private Set<Integer> _multiOrgs = Collections.emptySet();
    private Set<Long> _businessUnits = Collections.emptySet();
    private Set<EntityType> _alertTypes = Collections.emptySet();
    
    public AuthorizedPrincipal(String username, Long userID, Collection<String> authRoles, DataAccessControls dacls)
    {
        super(username, userID, authRoles);
        
        // dacls must not be null; copying into sets drops duplicate values, and the LinkedHashSet
        // keeps alert types in their given order.
        if(ListUtil.isNotEmpty(dacls.multiOrgs)) _multiOrgs = new HashSet<Integer>(dacls.multiOrgs);
        if(ListUtil.isNotEmpty(dacls.businessUnits)) _businessUnits = new HashSet<Long>(dacls.businessUnits);
        if(ListUtil.isNotEmpty(dacls.alertTypes)) _alertTypes = new LinkedHashSet<EntityType>(dacls.alertTypes);
        
    }
    
    public String getMultiOrg()
    {
    	return null;
    }
    
    public Set<Integer> getMultiOrgs()
    {
        return _multiOrgs;
    }
    
    public Set<EntityType> getAlertTypes()
    {
    	return _alertTypes;
    }
    
    public Set<Long> getBusinessUnits()
    {
    	return _businessUnits;
    }
    
    protected static class DataAccessControls{
    	protected List<Integer> multiOrgs;
    	protected List<EntityType> alertTypes;
    	protected List<Long> businessUnits;
    }
       
}
