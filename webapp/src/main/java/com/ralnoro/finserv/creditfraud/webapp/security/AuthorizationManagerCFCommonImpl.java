/*
 * Builds a credit-fraud principal for a username from DAO lookups, then answers access questions
 * against the principal that getAuthorizedPrincipal returns. getPrincipal gathers user data,
 * privileges, multi-orgs, alert types and business units into one AuthorizedPrincipal, and
 * createPrincipal can hand it to setPrincipal so the read methods below see it. setDAO must be
 * called before any lookup. Each read method casts the returned principal to the local
 * AuthorizedPrincipal type, so a principal of another type throws ClassCastException. Item checks
 * go by runtime type: an OwnedItem is checked by multi-org, and every other object passes.
 */
package com.ralnoro.finserv.creditfraud.webapp.security;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManagerCommonImpl;
import com.ralnoro.finserv.common.security.authorization.OwnedItem;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.struts.util.MessageResources;

public class AuthorizationManagerCFCommonImpl extends AuthorizationManagerCommonImpl implements AuthorizationManager {
    @SuppressWarnings("unchecked")
    private AuthorizedPrincipal getPrincipal(String username) throws AuthorizationException {
        try {
            Map<String, Object> userData = getUserData(username);
            Long userID = (Long) userData.get("userID");
            // A user whose data holds no userID gets null, not an error.
            if (userID == null) {
                return null;
            }
            List<String> privileges = getPrivileges(username);
            // When ListUtil reports the privilege list empty, no principal is built and null is
            // returned.
            if (ListUtil.isEmpty(privileges)) {
                return null;
            }
            AuthorizedPrincipal.DataAccessControls dacls = new AuthorizedPrincipal.DataAccessControls();
            dacls.multiOrgs = getMultiOrgs(username);
            dacls.alertTypes = getAlertTypes(username);
            dacls.businessUnits = getBusinessUnits(username);

            AuthorizedPrincipal p = new AuthorizedPrincipal(username, userID, null, privileges, dacls);
            p.setLastLoginTime((Date) userData.get("lastLoginTime"));
            return p;
        } catch (RuntimeException e) {
            log.error("RunTime Error when accessing user profile:" + e.getMessage());
            throw new AuthorizationException(e);
        }
    }

    public com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal createPrincipal(String username) throws AuthorizationException {
        return createPrincipal(username, true);
    }

    /**
     * With threadLocal true, the result goes to setPrincipal even when it is null.
     */
    public com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal createPrincipal(String username,
                                                                                             boolean threadLocal) throws AuthorizationException {
        AuthorizedPrincipal p = getPrincipal(username);
        if (threadLocal) {
            setPrincipal(p);
        }
        return p;
    }

    public void filterAuthorizedItems(List l) throws AuthorizationException {
        // removes the items the current principal is not authorized for
        getAuthorizedPrincipal();
        for (Iterator it = l.iterator(); it.hasNext();) {
            // Removal goes through the iterator, so the caller's list is changed in place and must
            // support remove.
            if (!isAuthorizedForListItem(it.next())) {
                it.remove();
            }
        }
    }

    private boolean isAuthorizedForListItem(Object o) throws AuthorizationException {
        // OwnedItem is tested first, so an object that is both an OwnedItem and a Map takes the
        // owner check.
        if (o instanceof OwnedItem) {
            return isAuthorizedForItem((OwnedItem) o);
        }
        if (o instanceof Map) {
            return isAuthorizedForItem((Map) o);
        }
        return true;
    }

    public boolean isAuthorizedForItem(OwnedItem itm) throws AuthorizationException {
        // The owner is cast to Integer, so an owner of another type throws ClassCastException. It
        // passes only if the principal's multi-org list contains it.
        return isAuthorizedForMultiOrg((Integer) itm.getItemOwner());
    }

    private boolean isAuthorizedForItem(Map itm) throws AuthorizationException {
        // Every Map item passes.
        getAuthorizedPrincipal();
        return true;
    }

    public boolean isAuthorizedForItems(List l) throws AuthorizationException {
        getAuthorizedPrincipal();
        // Returns false at the first item that fails. An empty list gives true.
        for (Object o : l) {
            if (!isAuthorizedForListItem(o)) {
                return false;
            }
        }
        return true;
    }

    private DAO _dao;

    public void setDAO(DAO dao) {
        _dao = dao;
    }

    @SuppressWarnings("unchecked")
    private List<String> getPrivileges(String username) {
        Map params = new HashMap();
        params.put("username", username);
        return _dao.getAll("getPrivilegesForUser", params, String.class);
    }

    public List<String> getAlertTypes() throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        // The copy keeps callers from changing the principal's own list.
        return new ArrayList<String>(p.getAlertTypes());
    }

    public boolean isAuthorizedForAlertType(String alertType) throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return p.getAlertTypes().contains(alertType);
    }

    @SuppressWarnings("unchecked")
    private List<String> getAlertTypes(String username) {
        Map params = new HashMap();
        params.put("username", username);
        return _dao.getAll("getAlertTypesForUser", params, String.class);
    }

    public BusinessUnitItem getBusinessUnitItem(Long businessUnitId) throws AuthorizationException {
        Map<Long, BusinessUnitItem> businessUnitsMap = getBusinessUnitsMap();
        // Gives null when the id is not one of the principal's business units.
        return businessUnitsMap.get(businessUnitId);
    }

    public Map<Long, BusinessUnitItem> getBusinessUnitsMap() throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return p.getBusinessUnits();
    }

    public List<BusinessUnitItem> getBusinessUnits() throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return new ArrayList<BusinessUnitItem>(p.getBusinessUnits().values());
    }

    public List<Long> getBusinessUnitIds() throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return new ArrayList<Long>(p.getBusinessUnits().keySet());
    }

    public boolean isAuthorizedForBusinessUnit(BusinessUnitItem buItem) throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        // Matches against the map's values with equals, so it depends on how BusinessUnitItem
        // compares.
        return p.getBusinessUnits().containsValue(buItem);
    }

    public boolean isAuthorizedForBusinessUnit(Long businessUnitId) throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return p.getBusinessUnits().containsKey(businessUnitId);
    }

    @SuppressWarnings("unchecked")
    private List<BusinessUnitItem> getBusinessUnits(String username) {
        // Unlike the other queries, this one takes the username directly instead of a parameter
        // map.
        List<BusinessUnitItem> buList = _dao.getAll("getBusinessUnitsForUser",
                username, com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem.class);
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        BusinessUnitItem bu = new BusinessUnitItem();
        bu.setBuId(AuthorizationFilter.WILD_BU_ID);
        bu.setBuName(msgs.getMessage("rules.all.business.units.label.txt"));
        // A wildcard entry with AuthorizationFilter.WILD_BU_ID and the localized all-units label
        // is appended after the DAO rows. For example, two assigned units give a list of three.
        buList.add(bu);

        return buList;
    }

    public List<Integer> getMultiOrgs() throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return new ArrayList<Integer>(p.getMultiOrgs());
    }

    @SuppressWarnings("unchecked")
    private List<Integer> getMultiOrgs(String username) {
        Map params = new HashMap();
        params.put("username", username);
        return _dao.getAll("getMultiOrgsForUser", params, Integer.class);
    }

    public boolean isAuthorizedForMultiOrg(Integer multiOrgId) throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return p.getMultiOrgs().contains(multiOrgId);
    }

    public com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem getWorkingBusinessUnitItem() throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return p.getWorkingBusinessUnitItem();
    }

    public com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal switchBusinessUnit(Long businessUnitId)
            throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        // The switch changes the shared principal object itself, and that same object is returned.
        p.switchWorkingBusinessUnit(businessUnitId);

        return p;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getUserData(String username) throws AuthorizationException {
        // The map is keyed by column name. getPrincipal reads "userID" as a Long and
        // "lastLoginTime" as a Date.
        return _dao.get("getUserData", username, ITypeLiteral.MAP_SO.refClass());
    }

    public void updateLastLoginTime(String username) throws AuthorizationException {
        // Only the username is passed, so this works without any principal being set.
        _dao.update("updateUserLastLoginTime", username);
    }
}
