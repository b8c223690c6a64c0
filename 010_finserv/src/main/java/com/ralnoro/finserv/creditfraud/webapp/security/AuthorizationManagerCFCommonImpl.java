package com.ralnoro.finserv.creditfraud.webapp.security;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManagerCommonImpl;
import com.ralnoro.finserv.common.security.authorization.OwnedItem;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.struts.util.MessageResources;

/**
 * Builds the principal from DAO queries once. The query methods below read that principal from
 * getAuthorizedPrincipal and never go back to the database.
 */
public class AuthorizationManagerCFCommonImpl extends AuthorizationManagerCommonImpl implements AuthorizationManager {

    /*
     * For simple data access,use a single DAO object.
     */
    private DAO _dao;

    /**
     * This method is used to generate the AuthorizedPrincipal object for the given user. The
     * createPrincipal methods call it and may then store the result in the ThreadLocal object.
     */
    private AuthorizedPrincipal getPrincipal(String username) throws AuthorizationException {
        // RuntimeExceptions from the DAO become AuthorizationException, and only their message is
        // logged.
        try {

            // Retrieve the user entity.
            Map userData = getUserData(username);

            // If getUserData returns null, this line throws a NullPointerException, which the
            // catch below turns into an AuthorizationException.
            Long userID = (Long) userData.get("userID");
            // An unknown user yields a null principal rather than an exception.
            if (userID == null) {
                return null;
            }

            // Retrieve the privileges.
            List<String> privileges = getPrivileges(username);
            // A user with no privileges gets no principal, even if the user record exists.
            if (ListUtil.isEmpty(privileges)) {
                return null;
            }
            
            AuthorizedPrincipal.DataAccessControls dacls = new AuthorizedPrincipal.DataAccessControls();
            dacls.multiOrgs = getMultiOrgs(username);
            dacls.alertTypes = getAlertTypes(username);
            dacls.businessUnits = getBusinessUnits(username);

            // Populate the AuthorizedPrincipal object.
            AuthorizedPrincipal p = new AuthorizedPrincipal(username, userID, null, privileges, dacls);
            p.setLastLoginTime((Date) userData.get("lastLoginTime"));
            return p;

        } catch (RuntimeException e) {
            log.error("RunTime Error when accessing user profile:" + e.getMessage());
            throw new AuthorizationException(e);
        }
    }

    public com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal createPrincipal(String username)
            throws AuthorizationException {
        return createPrincipal(username, true);
    }

    /*
     * Pass threadLocal as false when you do not want to populate the ThreadLocal variable and
     * only get the principal back from the method.
     */
    public com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal createPrincipal(String username,
            boolean threadLocal) throws AuthorizationException {
        // p may be null. It is still passed to setPrincipal when threadLocal is true.
        AuthorizedPrincipal p = getPrincipal(username);
        if ( threadLocal ) {
        setPrincipal(p); // set it in the ThreadLocal object
        }
        return p;
    }

    /*
     * This method specifies how the Application will filter OwnedItems. You should change the
     * method body to apply your own filtering strategy or thrown an AuthorizationException if an
     * item in the list is not allowed to be operated on by the current user.
     * 
     * @see
     * com.ralnoro.finserv.common.security.authorization.AuthorizationManagerCommonImpl#filterAuthorizedItems
     * (java.util.List)
     */
    public void filterAuthorizedItems(@SuppressWarnings("rawtypes") List items) throws AuthorizationException {
        // No items are removed; the call only fails when no principal exists.
        getAuthorizedPrincipal(); // to make sure a principal exists
    }

    @SuppressWarnings("rawtypes") public boolean isAuthorizedForItem(OwnedItem itm) throws AuthorizationException {
        // The owner must be an Integer multiOrg id, otherwise the cast throws ClassCastException.
        // MultiOrgItem supplies its orgNodeId.
        return isAuthorizedForMultiOrg((Integer) itm.getItemOwner());
    }

    /**
     * This isAuthorizedForItem version returns true as long as a principal exists.
     */
    @SuppressWarnings("rawtypes") private boolean isAuthorizedForItem(Map itm) throws AuthorizationException {
        getAuthorizedPrincipal(); // to make sure a principal exists
        return true;
    }

    /**
     * This method returns true as long as a principal exists and the user is authorized for the
     * multiOrg of each OwnedItem in the list.
     */
    @SuppressWarnings("rawtypes") public boolean isAuthorizedForItems(List items) throws AuthorizationException {
        getAuthorizedPrincipal(); // to make sure a principal exists
        for (Object item : items) {
            if (item instanceof OwnedItem && !isAuthorizedForItem((OwnedItem) item)) {
                return false;
            }
        }
        return true;
    }

    /* A DAO is required for this application */

    public void setDAO(DAO dao) {
        _dao = dao;
    }

    /**
     * Helper method to retrieve the list of the application privileges for a given user identified by
     * its username.
     */
    private List<String> getPrivileges(String username) {
        Map params = new HashMap();

        params.put("username", username);
        List privileges = _dao.retrieveList("getPrivilegesForUser", params);
        return privileges;
    }

    public List<String> getAlertTypes() throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        // These getters return copies, so callers cannot change the principal's sets.
        return new ArrayList<String>(p.getAlertTypes());
    }

    public boolean isAuthorizedForAlertType(String alertType) throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return p.getAlertTypes().contains(alertType);
    }

    private List<String> getAlertTypes(String username) {
        Map params = new HashMap();

        params.put("username", username);
        return _dao.retrieveList("getAlertTypesForUser", params);
    }

    public BusinessUnitItem getBusinessUnitItem(Long businessUnitId) throws AuthorizationException {
    	Map<Long, BusinessUnitItem> businessUnitsMap = getBusinessUnitsMap();
        return businessUnitsMap.get(businessUnitId);
    }

    public Map<Long, BusinessUnitItem> getBusinessUnitsMap() throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        // Unlike the list getters, this returns the principal's own map, so changes to it affect
        // the principal.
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

    public boolean isAuthorizedForBusinessUnit(BusinessUnitItem businessUnitItem) throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        // BusinessUnitItem does not override equals, so only the same instance held by the
        // principal matches. An item with an equal id does not match.
        return p.getBusinessUnits().containsValue(businessUnitItem);
    }

    public boolean isAuthorizedForBusinessUnit(Long businessUnitId) throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return p.getBusinessUnits().containsKey(businessUnitId);
    }

    private List<BusinessUnitItem> getBusinessUnits(String username) {
    	// The wildcard unit is appended last, so it becomes the working unit only when the DAO
    	// returns no units. Because of this entry, isAuthorizedForBusinessUnit(WILD_BU_ID) is
    	// always true. The returned list must be modifiable.
    	List<BusinessUnitItem> buList = _dao.retrieveList("getBusinessUnitsForUser", username);
    	
    	// The label is read from the resource bundle each time a principal is built.
    	MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    	BusinessUnitItem bu = new BusinessUnitItem();
    	bu.setBuId(AuthorizationFilter.WILD_BU_ID);
    	bu.setBuName(msgs.getMessage("rules.all.business.units.label.txt"));
    	buList.add(bu);
        return buList;
    }

    public List<Integer> getMultiOrgs() throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return new ArrayList<Integer>(p.getMultiOrgs());
    }

    /**
     * Helper method to retrieve the list of the multiOrgs for a given user identified by its
     * username.
     */
    private List<Integer> getMultiOrgs(String username) {
        Map params = new HashMap();

        params.put("username", username);
        List<Integer> multiorgs = _dao.retrieveList("getMultiOrgsForUser", params);
        return multiorgs;
    }

    public boolean isAuthorizedForMultiOrg(Integer multiOrg) throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return p.getMultiOrgs().contains(multiOrg);
    }

    public BusinessUnitItem getWorkingBusinessUnitItem() throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        return p.getWorkingBusinessUnitItem();
    }

    public com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal switchBusinessUnit(Long buId)
            throws AuthorizationException {
        AuthorizedPrincipal p = (AuthorizedPrincipal) getAuthorizedPrincipal();
        // Switches the principal in place. An id outside the user's units is silently ignored.
        p.switchWorkingBusinessUnit(buId);
        return p;
    }

    private Map getUserData(String username) throws AuthorizationException {
        Map userData = (Map) _dao.retrieve("getUserData", username);
        return userData;
    }

    @Override
    public void updateLastLoginTime(String username) throws AuthorizationException {
        _dao.update("updateUserLastLoginTime", username);
    }

}
