/*
 * Extends the common authorization contract with queries on the current principal's multiOrgs,
 * alert types and business units, and with switching of the working business unit. The
 * implementation answers each query from the principal that was set for the current thread.
 */
package com.ralnoro.finserv.creditfraud.webapp.security;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;

import java.util.List;
import java.util.Map;

/**
 * Used to define your application specific AuthorizationManager.
 */
public interface AuthorizationManager extends com.ralnoro.finserv.common.security.authorization.AuthorizationManager {

    /**
     * Name under which the implementation is looked up as a bean.
     */
    public static final String BEAN_NAME = "authorizationManager";

    public List<Integer> getMultiOrgs() throws AuthorizationException;

    public boolean isAuthorizedForMultiOrg(Integer multiOrg) throws AuthorizationException;
    
    public List<String> getAlertTypes() throws AuthorizationException;

    public boolean isAuthorizedForAlertType(String alertType) throws AuthorizationException;

    /**
     * The implementation returns null when the id is not among the user's units.
     */
    public BusinessUnitItem getBusinessUnitItem(Long businessUnitId) throws AuthorizationException;

    /**
     * Keyed by business unit id. The implementation also adds a wildcard entry that stands for all
     * business units.
     */
    public Map<Long, BusinessUnitItem> getBusinessUnitsMap() throws AuthorizationException;

    public List<BusinessUnitItem> getBusinessUnits() throws AuthorizationException;

    public List<Long> getBusinessUnitIds() throws AuthorizationException;

    public boolean isAuthorizedForBusinessUnit(BusinessUnitItem businessUnitItem) throws AuthorizationException;

    public boolean isAuthorizedForBusinessUnit(Long businessUnitId) throws AuthorizationException;

    /**
     * An id the user does not hold leaves the working unit unchanged, and the same principal is
     * returned either way.
     */
    public com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal switchBusinessUnit(Long buId)
            throws AuthorizationException;
    
    /**
     * Unless switched, this is the first unit loaded for the user, or an empty item if the user
     * has none.
     */
    public BusinessUnitItem getWorkingBusinessUnitItem() throws AuthorizationException;
}
