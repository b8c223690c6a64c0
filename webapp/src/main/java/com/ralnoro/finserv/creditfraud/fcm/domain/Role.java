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

/**
 * Role with its privileges and assigned users. doCopy persists a duplicate through the
 * userAdminService bean from the app registry.
 */
public class Role implements Serializable {

	private static final long serialVersionUID = 6055592716572083890L;

	private UserAdminService userAdminService() {
		return (UserAdminService) AppRegistryFactory.getAppRegistry().getBean("userAdminService");
	}

	private long _id;
	private String _name;
	private String _description;
	private List _privileges;
	private List _assignedUsers;
	private int _version;
	private String _lastUpdateUser;

	/**
	 * @return  Returns role description.
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * @param description Sets role description.
	 */
	public void setDescription(String description) {
		_description = description;
	}

	/**
	 * @return  Returns role Name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @param name Sets role Name.
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	* @return the id
	*/
	public long getId() {
		return _id;
	}

	/**
	* @param roleId sets the id
	*/
	public void setId(long roleId) {
		_id = roleId;
	}

	/**
	 * @return Returns the privileges.
	 */
	public List<?> getPrivileges() {
		return _privileges;
	}

	/**
	 * @param privileges The privileges to set.
	 */
	public void setPrivileges(List privileges) {
		_privileges = privileges;
	}

	/**
	 * @return Returns the assignedUsers.
	 */
	public List getAssignedUsers() {
		return _assignedUsers;
	}

	/**
	 * @param assignedUsers The assignedUsers to set.
	 */
	public void setAssignedUsers(List assignedUsers) {
		_assignedUsers = assignedUsers;
	}

	/**
	 * @return Returns the version.
	 */
	public int getVersion() {
		return _version;
	}

	/**
	 * @param ver The version to set.
	 */
	public void setVersion(int ver) {
		this._version = ver;
	}

	/**
	 * @param username The lastUpdateUser to set
	 */
	public void setLastUpdateUser(String username) {
		_lastUpdateUser = username;
	}

	/**
	 * @return the lastUpdateUser
	 */
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	/**
	 * Handles copy role functionality
	 * @param copyOfRole
	 * @return Role new copy
	 * @throws ServiceException
	 */
	public Role doCopy(String copyOfRole) throws ServiceException {
		// create role with temp name
		Role copy = userAdminService().createRole(copyOfRole + " (" + DateUtil.currentTimeInMillisUTC() + ")");
		// save these db fields
		long id = copy.getId();
		// The new role's id and version are captured before copying so they can be restored
		// afterwards. Save and delete then act on the new role, not the source.
		int ver = copy.getVersion();
		try {
			// The arguments are passed as (copy, this): properties are read from this role and
			// written onto the newly created one.
			BeanUtils.copyProperties(copy, this);
		} catch (Exception e) {
			// delete on exception
			// reset these fields to prevent errors on delete
			copy.setId(id);
			copy.setVersion(ver);
			// Cleanup failures are ignored so the copy failure itself is what reaches the caller,
			// wrapped with the doCopy resource key.
			try {
				userAdminService().deleteRole(copy);
			} catch (ServiceException | OptimisticLockException e1) {}
			throw new ServiceException(new ResourceEntry("fcm.serviceException.role.doCopy.failed.txt"), e);
		}
		// reset these fields to prevent errors on save
		copy.setId(id);
		copy.setVersion(ver);
		// set the copy name
		copy.setName(copyOfRole + " (" + DateUtil.currentTimeInMillisUTC() + ")");
		try {
			userAdminService().saveRole(copy);
			// Advanced locally after a successful save, so the returned copy carries one more than
			// the version the service gave it on creation.
			copy.setVersion(ver + 1);
		} catch (Exception e) {
			// delete on exception
			try {
				// A failed save deletes the newly created role, so no partial copy is left behind.
				// Any error from the delete is ignored.
				userAdminService().deleteRole(copy);
			} catch (ServiceException | OptimisticLockException e1) {}
			throw new ServiceException(new ResourceEntry("fcm.serviceException.role.doCopy.failed.txt"), e);
		}
		return copy;
	}

	/**
	 * Lists the declared fields of this class with their current values.
	 * @return an instance of String representing the current values of the private variable in this class.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(3000);
		Field[] fields = this.getClass().getDeclaredFields();
		sb.append("Role -------------------------------------------------\r\n");
		int nFieldNotAccessible = 0;
		// Same listing as ResultSetting.toString: if no field is readable, the whole text is
		// replaced with the proxy message.
		for (int i = 0; i < fields.length; i++) {
			try {
				sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				sb.append("<field not accessible>\r\n");
				nFieldNotAccessible++;
			}
		}
		// toString() result from a proxy object contains nothing useful
		// in that case, don't bother to put out blanks for all fields, Just output a message so no confusion
		if (nFieldNotAccessible == fields.length) {
			sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
		}
		return sb.toString();
	}

}
