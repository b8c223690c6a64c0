/*
 * Holds a role's name, description, privileges, assigned users, version and last updater for the
 * user-administration service. doCopy asks that service to create a role under a timestamped name,
 * copies this role's properties onto it, puts back the new role's id and version, renames it and
 * saves it. If the copy or the save fails, it deletes the new role and throws ServiceException.
 * toString prints every declared field by reflection.
 */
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

public class Role  implements Serializable 
{
	private static final long serialVersionUID = 6055592716572083890L;
	
	private long _id;
	private String _name; 
	private String _description;
	private List _privileges;
	private List _assignedUsers;
	private int _version;
	private String _lastUpdateUser;
	
	/**
	 * Resolved from the application registry on every call; the role keeps no service reference.
	 */
	private UserAdminService userAdminService() {
		return (UserAdminService)AppRegistryFactory.getAppRegistry().getBean("userAdminService");
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public long getId() {
		return _id;
	}

	public void setId(long roleId) {
		_id = roleId;
	}

	public List<?> getPrivileges() {
		return _privileges;
	}

	public void setPrivileges(List privileges) {
		_privileges = privileges;
	}
	
	public List getAssignedUsers() {
		return _assignedUsers;
	}

	public void setAssignedUsers(List assignedUsers) {
		_assignedUsers = assignedUsers;
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion(int ver) {
		this._version = ver;
	}
	
	public void setLastUpdateUser(String username) {
		_lastUpdateUser = username;
	}
	
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}
	
	public Role doCopy(String copyOfRole) throws ServiceException {

		Role roleCopy = userAdminService().createRole(copyOfRole + " (" + DateUtil.currentTimeInMillisUTC() + ")");
		
		// The new role's id and version are captured before copyProperties overwrites them with
		// this role's values.
		long id = roleCopy.getId(); // preserve
		int ver = roleCopy.getVersion();// preserve
		// copy fields
		try 
		{
			BeanUtils.copyProperties(roleCopy, this);
		}
		catch (Exception e)
		{
			// Restored so the cleanup delete targets the role just created; a failure of that
			// delete is ignored and the copy failure is the one thrown.
			roleCopy.setId(id);
			roleCopy.setVersion(ver);
			try 
			{
				userAdminService().deleteRole(roleCopy);
			} catch (ServiceException e1) {
			} catch (OptimisticLockException e2) {
			}
			throw new ServiceException(new ResourceEntry("fcm.serviceException.role.doCopy.failed.txt"), e);
		}

		// set fields that should remain unique and otherwise correct
		roleCopy.setId(id);
		roleCopy.setVersion(ver);
		// No length limit applies here; the name is copyOfRole, a space and the UTC millis in
		// parentheses, read again, so it can differ from the creation name.
		roleCopy.setName( copyOfRole + " (" + DateUtil.currentTimeInMillisUTC() + ")" );

		try 
		{
			userAdminService().saveRole(roleCopy);
			// Reflects the save in the returned object, e.g. version 3 at creation comes back as
			// 4. An OptimisticLockException from saveRole is caught below and rethrown as
			// ServiceException, which is why the method declares only that exception.
			roleCopy.setVersion(ver+1);
			return roleCopy;
			
		} catch (Exception e)
		{
			try 
			{
				userAdminService().deleteRole(roleCopy);
			} catch (ServiceException e1) {
			} catch (OptimisticLockException e2) {
			}
			throw new ServiceException(new ResourceEntry("fcm.serviceException.role.doCopy.failed.txt"), e);
		}
	}
	
    public String toString() {
        StringBuffer sb = new StringBuffer(3000);
        Field fields[] = this.getClass().getDeclaredFields();
       	sb.append("Role -------------------------------------------------\r\n");
        int nFieldNotAccessible = 0;
        for (int i=0; i < fields.length; i++)
        {
        		try {
        			sb.append(fields[i].getName())
        			.append(" =\t")
        			.append( fields[i].get(this) )
        			.append("\r\n");
        		} catch (IllegalArgumentException e) {
        			e.printStackTrace();
        		} catch (IllegalAccessException e) {
        			sb.append("<field not accessible>\r\n");
        			nFieldNotAccessible++;
        		}                                	                                                             
        }
        // A subclass instance lists only its own declared fields, which this class may not be able
        // to read; when none can be read, or there are none at all, the output is just the proxy
        // message.
        if (nFieldNotAccessible == fields.length)
        {
        		sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
        }
        return sb.toString();
    }
}
