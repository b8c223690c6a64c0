/*
 * Serializable user record holding identity, contact details, status, team assignment, lock
 * version and last updater, plus role, organisation, business-unit and alert-type lists that are
 * transient and so come back null after deserialization. Beyond its bean accessors, it can clone
 * itself through the user admin service found in the application registry. doCopy creates a new
 * stored user, fills it from this one, gives it its own username, last name and an inactive
 * status, saves it, and deletes it again if copying or saving fails. toString dumps every declared
 * field by reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class User implements Serializable {

    private static final long serialVersionUID = -9215502397268643689L;

    /**
     * Status values kept in _status; doCopy sets every copy it returns to STATUS_INACTIVE before
     * saving it.
     */
    public static final String STATUS_INACTIVE = "INACTIVE";
    public static final String STATUS_ACTIVE = "ACTIVE";

    private long _id;

    private boolean _systemUserInd;
    
    private String _firstName;
    private String _lastName;
    private String _username;
    private String _status;
    private String _emailAddress;
    private String _phoneNumber;

    /**
     * Transient, so default serialization does not write these four lists and a deserialized User
     * holds null for each until they are set again.
     */
    private transient List<Long> _roles;
    private transient List<Integer> _multiOrgs;
    private transient List<Long> _businessUnits;
    private transient List<EntityType> _alertTypes;

    private Long _teamId;
    private Long _oldTeamId;
    private Integer _teamVersion;
    private Integer _oldTeamVersion;

    /**
     * Lock version; doCopy restores the service-assigned value onto the copy after the property
     * copy and raises it by one after a successful save.
     */
    private int _version;
    private String _lastUpdateUser;

    /**
     * Looked up from the application registry on every call rather than kept in a field, so no
     * service reference becomes part of the serialized state.
     */
    private UserAdminService userAdminService() {
        return (UserAdminService) AppRegistryFactory.getAppRegistry().getBean(
                "userAdminService");
    }

    public int getVersion() {
        return _version;
    }

    public void setVersion(int ver) {
        _version = ver;
    }

    public String getLastUpdateUser() {
        return _lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUpdateUser) {
        _lastUpdateUser = lastUpdateUser;
    }

    public long getId() {
        return _id;
    }

    public void setId(long userID) {
        _id = userID;
    }

    public String getEmailAddress() {
        return _emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        _emailAddress = emailAddress;
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public Long getTeamId() {
        return _teamId;
    }

    public Long getOldTeamId() {
        return _oldTeamId;
    }

    public void setOldTeamId(Long id) {
        _oldTeamId = id;
    }

    public void setTeamId(Long id) {
        _teamId = id;
    }

    public Integer getTeamVersion() {
        return _teamVersion;
    }

    public Integer getOldTeamVersion() {
        return _oldTeamVersion;
    }

    public void setOldTeamVersion(Integer teamVersion) {
        _oldTeamVersion = teamVersion;
    }

    public void setTeamVersion(Integer teamVersion) {
        _teamVersion = teamVersion;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        _status = status;
    }

    public List<Long> getRoles() {
        return _roles;
    }

    public void setRoles(List<Long> roles) {
        this._roles = roles;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        _lastName = lastName;
    }

    public String getPhoneNumber() {
        return _phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        _phoneNumber = phoneNumber;
    }

    /**
     * 
     * Creates a copy of the current user, setting all values except the id,
     * version, username, last name and status with copied values from the
     * current user.
     * 
     * @param copyOfUserName
     *            The name given to the copy, used as its last name
     * 
     * @param copyOfUserId
     *            The username given to the copy
     * 
     * @throws ServiceException
     *             If there is a error copying the user
     */
    // just a flat copy.
    public User doCopy(String copyOfUserName, String copyOfUserId)
            throws ServiceException {
        // The new user is first created under a provisional name, the copy name plus the current
        // UTC millisecond time in brackets, e.g. "Teller copy (123456)"; the last name is replaced
        // at the end.
        User copy = userAdminService().createUser(
                copyOfUserName + " ("
                        + DateUtil.currentTimeInMillisUTC() + ")");
        // The id and version the service assigned are saved here because copying this user's
        // properties onto the copy overwrites them with the source user's values.
        long id = copy.getId();
        int ver = copy.getVersion();
        try {
            BeanUtils.copyProperties(copy, this);
        } catch (Exception e) {
            // restore saved settings & clean up bad copy
            copy.setId(id);
            copy.setVersion(ver);
            try {
                // Deletion needs the new row's own id and version, which is why they are restored
                // just before; errors from this cleanup are dropped so the caller sees the
                // original copy failure.
                userAdminService().deleteUser(copy);
            } catch (ServiceException e1) {
                // since we already have to throw an exception, ignore
            } catch (OptimisticLockException e2) {
                // since we already have to throw an exception, ignore
            }
            // Reported with the same resource message used when saving fails below, with the
            // underlying exception as the cause.
            throw new ServiceException(
                    new ResourceEntry("fcm.serviceException.user.doCopy.failed.txt"),
                    e);
        }

        // Puts back the service-assigned identity, then sets the fields that must differ from the
        // source: username from copyOfUserId and last name from copyOfUserName.
        copy.setId(id);
        copy.setVersion(ver);
        copy.setUsername(copyOfUserId);
        copy.setLastName(copyOfUserName);
        copy.setStatus(STATUS_INACTIVE); // copy starts out inactive

        try {
            userAdminService().saveUser(copy);
            // Example: a copy created at version 3 is saved holding 3 and returned holding 4; the
            // version saveUser writes is not read back, only assumed to be one higher.
            copy.setVersion(ver + 1); // update local copy
            return copy;
        } catch (Exception e) {
            // there was an error, need to delete copy
            try {
                // Any exception from saving, checked or runtime, removes the created user so no
                // half-made copy is left stored, with cleanup errors ignored as above.
                userAdminService().deleteUser(copy);
            } catch (ServiceException e1) {
                // since we already have to throw an exception, ignore
            } catch (OptimisticLockException e2) {
                // since we already have to throw an exception, ignore
            }
            throw new ServiceException(
                    new ResourceEntry("fcm.serviceException.user.doCopy.failed.txt"),
                    e);
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(3000);

        // use reflection over the declared fields
        Field[] fields = this.getClass().getDeclaredFields();

        sb.append("\nUser -------------------------------------------------\r\n");
        int nFieldNotAccessible = 0;
        for (int i = 0; i < fields.length; i++) {
            try {
                String name = fields[i].getName();
                // Each field is written as its name, a tab and its value, one per line; the name
                // is appended before the value is read.
                sb.append(name).append(" =\t");
                Object value = fields[i].get(this);
                sb.append(value).append("\r\n");
            } catch (IllegalArgumentException e) {
                // On this exception the name is already in the buffer but no value or line end
                // follows, so the next field continues on the same line.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                sb.append("<field not accessible>\r\n");
                nFieldNotAccessible++;
            }
        }
        // When every field was inaccessible, the whole text is replaced by a single message; with
        // zero declared fields both counts are 0 and the same message results.
        if (nFieldNotAccessible == fields.length) {
            sb.replace(0, sb.length(),
                    "Appears to be a proxy object.. no accessible fields");
        }
        return sb.toString();
    }

    public List<Integer> getMultiOrgs() {
        return _multiOrgs;
    }

    public void setMultiOrgs(List<Integer> multiOrgs) {
        this._multiOrgs = multiOrgs;
    }

    public List<Long> getBusinessUnits() {
        return _businessUnits;
    }

    public void setBusinessUnits(List<Long> businessUnits) {
        this._businessUnits = businessUnits;
    }

    public List<EntityType> getAlertTypes() {
        return _alertTypes;
    }

    public void setAlertTypes(List<EntityType> alertTypes) {
        this._alertTypes = alertTypes;
    }

    
    public boolean isSystemUser() {
        return _systemUserInd;
    }

    
    public void setSystemUser(boolean systemUser) {
        _systemUserInd = systemUser;
    }



}
