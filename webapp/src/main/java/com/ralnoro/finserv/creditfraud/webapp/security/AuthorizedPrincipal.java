package com.ralnoro.finserv.creditfraud.webapp.security;

import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Convenience class used to extend the common AuthorizedPrincipal class by providing attributes
 * specific to this application, i.e., the set of multiOrgs and alert types the user is authorized
 * to manage, a map of the business units the user is authorized for, and the current working
 * business unit. Note that this class should be used in conjunction with the
 * AuthorizationManagerCFCommonImpl implementation and therefore be customized accordingly.
 */
public class AuthorizedPrincipal extends com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal {

    private static final long serialVersionUID = -7647436637103186655L;

    /**
     * Empty defaults keep the getters from ever returning null when a list is empty.
     */
    private Set<Integer> _multiOrgs = Collections.emptySet();
    private Map<Long, BusinessUnitItem> _businessUnits = Collections.emptyMap();
    private Set<String> _alertTypes = Collections.emptySet();

    /**
     * With no business units, the working unit stays a blank item with all fields null.
     */
    private BusinessUnitItem _workingBusinessUnit = new BusinessUnitItem();

    public AuthorizedPrincipal(String username, Long userID, Long businessUnitId, Collection<String> authRoles, DataAccessControls dacls) {
        super(username, userID, authRoles);
        if (ListUtil.isNotEmpty(dacls.multiOrgs)) {
            _multiOrgs = new HashSet<Integer>(dacls.multiOrgs);
        }
        if (ListUtil.isNotEmpty(dacls.businessUnits)) {
            // The first entry becomes the working unit. If a later item repeats its id, the map
            // keeps the later one, and the working unit is no longer the mapped value.
            _workingBusinessUnit = dacls.businessUnits.get(0);
            // Insertion order follows the DAO list. Duplicate ids keep the last item.
            _businessUnits = new LinkedHashMap<Long, BusinessUnitItem>();
            for (BusinessUnitItem item : dacls.businessUnits) {
                _businessUnits.put(item.getBuId(), item);
            }
        }
        if (ListUtil.isNotEmpty(dacls.alertTypes)) {
            _alertTypes = new LinkedHashSet<String>(dacls.alertTypes);
        }
        // The switch must run after the map is filled, or containsKey finds nothing.
        if (businessUnitId != null) {
            switchWorkingBusinessUnit(businessUnitId);
        }
    }

    public Set<Integer> getMultiOrgs() {
        return _multiOrgs;
    }

    /**
     * Return a Set<String> of alert types
     */
    public Set<String> getAlertTypes() {
        return _alertTypes;
    }

    public Map<Long, BusinessUnitItem> getBusinessUnits() {
        return _businessUnits;
    }

    public BusinessUnitItem getWorkingBusinessUnitItem() {
        return _workingBusinessUnit;
    }

    public void switchWorkingBusinessUnit(Long businessUnitId) {
        // Null or unknown ids are ignored, and the current working unit stays.
        if (businessUnitId != null && _businessUnits.containsKey(businessUnitId)) {
            _workingBusinessUnit = _businessUnits.get(businessUnitId);
        }
    }

    protected static class DataAccessControls {

        protected List<Integer>          multiOrgs;
        protected List<String>           alertTypes;
        protected List<BusinessUnitItem> businessUnits;
    }
}
