package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class Role implements Serializable {
	
	/**
	 * Changing this value makes previously serialized Role streams fail to deserialize.
	 */
	private static final long serialVersionUID = 6055592716572083890L;

	// Variables
    private long _id;
    private String _name;
    private String _description;
    /**
     * Both lists are raw and non-transient. Serializing a Role fails with NotSerializableException
     * if either list holds a non-serializable element.
     */
    private List _privileges;
    private List _assignedUsers;
    private int _version;
    private String _lastUpdateUser;
    
    /**
     * helper method to retrieve user admin service
     * @return UserAdminService
     */
    private UserAdminService userAdminService() {
    	return (UserAdminService)AppRegistryFactory.getAppRegistry().getBean("userAdminService");
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return _description;
    }
    
    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        this._description = description;
    }
    /**
     * @return Returns the name.
     */
    public String getName() {
        return _name;
    }
    
    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this._name = name;
    }
    
    /**
     * @return Returns the id.
     */
    public long getId() {
        return _id;
    }
    
    /**
     * @param roleId The id to set.
     */
    public void setId(long roleId) {
        this._id = roleId;
    }
    
    /**
     * @return the privileges assigned to this role
     */
    public List getPrivileges() {
        return _privileges;
    }
    
    /**
     * @param privileges the assiged privileges for this role
     */
    public void setPrivileges(List privileges) {
        this._privileges = privileges;
    }
    
    /**
     * 
     * @return the assigned users for this role
     */
    public List getAssignedUsers() {
        return _assignedUsers;
    }
    
    /**
     * 
     * @param assignedUsers the assigned user for this role
     */
    public void setAssignedUsers(List assignedUsers) {
        this._assignedUsers = assignedUsers;
    }
    
    /**
     * @return role version
     */
    public int getVersion() {
        return _version;
    }
    
    /**
     * @param ver role version
     */
    public void setVersion(int ver) {
        this._version = ver;
    }
    
    /**
     * @param username the last user that made an update to this object
     */
    public void setLastUpdateUser(String username) {
        this._lastUpdateUser = username;
    }	
    
    /**
     * @return the last user that made an update to this object
     */
    public String getLastUpdateUser() {
        return this._lastUpdateUser;
    }
    
    
    /**
     * This method makes a copy of this Role using BeanUtils and saves
     * it via the UserAdminService. The originating Role is not modified by this method.<br>
     * The copy keeps its own id and version as created by the UserAdminService;
     * once it is saved successfully, the copy's version property is incremented by 1.<br>
     * If copying or saving fails, the copy is deleted again.<br> 
     * <br>
     * This method should be called *only* from a Controller.
     * 
     * @param copyOfRole the name to apply to the copy 
     * @return Role
     * @throw ServiceException; something went wrong copying the role
     */
    public Role doCopy(String copyOfRole) throws ServiceException {
    	// create a new object with a timestamp in the name
        Role copy = userAdminService().createRole(copyOfRole + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        // id and version are saved before the copy because copyProperties replaces them with this
        // role's values.
        long id = copy.getId();
        int ver = copy.getVersion();

        // Copy the role data and save it
        try {
            // The copy is the destination and this role is the source, so this role is left
            // unchanged.
            BeanUtils.copyProperties(copy, this);
        } catch (Exception e) {
            // Restored so the rollback deletes the new row rather than the source role.
            copy.setId(id);             // Restore these values before deleting the partial copy.
            copy.setVersion(ver);
            try {
                // Only ServiceException and OptimisticLockException are ignored. Any other
                // exception from the delete escapes instead of the copy failure.
                userAdminService().deleteRole(copy);
            } catch (ServiceException ignored) {
                // This is an attempt to rollback the copy; ignore any 
                // exception here as the main one is what's important.
            } catch (OptimisticLockException ignored) {
            }
            throw new ServiceException(new ResourceEntry("fcm.serviceException.role.doCopy.failed.txt"), e);
        }
        copy.setId(id);             // Restore these values, they should *not* be copied.
        copy.setVersion(ver);
        // The copy overwrote the name with the source role's name, so it is set again. The fresh
        // timestamp can differ from the one used at creation.
        copy.setName(copyOfRole + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        try {
            // Any save failure, including OptimisticLockException, is rethrown as
            // ServiceException, which matches the throws clause of this method.
            userAdminService().saveRole(copy);

            // The save incremented the stored version of the copy.
            copy.setVersion(ver+1);
            return copy;    // Leave the originating roles id intact.
        } catch (Exception e) {
            try {
                userAdminService().deleteRole(copy);
            } catch (ServiceException ignored) {
                // This is an attempt to rollback the copy; ignore any 
                // exception here as the main one is what's important.
            } catch (OptimisticLockException ignored) {
            }
            throw new ServiceException(new ResourceEntry("fcm.serviceException.role.doCopy.failed.txt"), e);
        }
    }    
    
    /**
     * string representation of the Role
     * @return String
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(3000);
        // Reads the runtime class's own declared fields. On a subclass, private fields are
        // unreadable from here, so they are reported as not accessible.
        Field[] fields = getClass().getDeclaredFields();
        sb.append("Role -------------------------------------------------\r\n");
        int nFieldNotAccessible = 0;
        for(int i = 0; i < fields.length; i++) {
            try {
                sb.append(fields[i].getName())
                    .append(" =\t").append(fields[i].get(this))
                    .append("\r\n");                        
            } catch (IllegalArgumentException iae) {
                // The stack trace is printed and no line is appended for this field.
                iae.printStackTrace();
            } catch (IllegalAccessException iae) {
                sb.append("<field not accessible>\r\n");
                nFieldNotAccessible++;
            }
        }
        // Also true when no fields are declared, because 0 equals 0.
        if (nFieldNotAccessible == fields.length)
            sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
        return sb.toString();
    }
}
