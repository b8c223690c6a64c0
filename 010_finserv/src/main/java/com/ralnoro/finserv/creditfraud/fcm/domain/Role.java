/*
 * Role holds one role record: its id, name, description, privilege and assigned-user lists,
 * version and last updating user. doCopy fetches the user admin service from the application
 * registry and uses it to create, fill and save a duplicate, deleting that duplicate again if any
 * step fails. toString lists the declared fields through reflection.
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

/**
 * This class is a domain object. It represents a data record in the role
 * database table.
 * 
 */
public class Role implements Serializable
{
	private static final long serialVersionUID = 6055592716572083890L;
	
	/**
	 * Looked up from the application registry on every call rather than stored in a field.
	 */
	private UserAdminService userAdminService()
	{ return (UserAdminService) AppRegistryFactory.getAppRegistry().getBean("userAdminService"); }
	
	private long _id;
	private String _name;
	private String _description;
	private List _privileges; 
	private List _assignedUsers;
	private int _version;
	private String _lastUpdateUser;
	
	public Role()
	{
	}

	public String getDescription()
	{
		return _description;
	}
	public void setDescription(String description)
	{
		_description = description;
	}
	public String getName()
	{
		return _name;
	}
	public void setName(String name)
	{
		_name = name;
	}
	
	public long getId()
	{
		return _id;
	}	
	public void setId(long roleId)
	{
		this._id = roleId;
	}

	/**
	 * @return the privileges
	 */
	public List getPrivileges()
	{
		return _privileges;
	}
	/**
	 * @param privileges the privileges to set
	 */
	public void setPrivileges(List privileges)
	{
		_privileges = privileges;
	}

	/**
	 * @return the assignedUsers
	 */
	public List getAssignedUsers()
	{
		return _assignedUsers;
	}
	/**
	 * @param assignedUsers the assignedUsers to set
	 */
	public void setAssignedUsers(List assignedUsers)
	{
		_assignedUsers = assignedUsers;
	}	

	public int getVersion()
	{ return this._version; }
	
	public void setVersion(int ver)
	{ this._version = ver; }
	
	/**
	 * @param username
	 */
	public void setLastUpdateUser(String username)
	{ _lastUpdateUser = username; }
	
	public String getLastUpdateUser()
	{ return _lastUpdateUser; }
	
	/**
	 * Creates a new role holding this role's properties; the new role is
	 * deleted again if copying or saving fails.
	 */
	public Role doCopy(String copyOfRole) throws ServiceException
	{
		// The placeholder name gets a millisecond timestamp suffix, and the returned role supplies
		// the new record's id and version.
		Role copy = userAdminService().createRole(copyOfRole + " (" + DateUtil.currentTimeInMillisUTC() + ")");
		long id	 = copy.getId();
		int ver  = copy.getVersion();
		
		try
		{
			// The new record's id and version were captured just above and are restored
			// afterwards, because this property copy may overwrite them with this role's values.
			BeanUtils.copyProperties(copy, this);
		}
		catch (Exception e)
		{
			// The id and version are restored before deleting, so the delete targets the newly
			// created record at its current version.
			copy.setId(id);
			copy.setVersion(ver);
			
			try
			{
				// Failures of this cleanup are swallowed, so the caller sees the original copy
				// failure, not a cleanup error.
				userAdminService().deleteRole(copy);
			}
			catch (ServiceException se) { }
			catch (OptimisticLockException ole) { }
			
			throw new ServiceException(new ResourceEntry("fcm.serviceException.role.doCopy.failed.txt"), e);
		}

		copy.setId(id);
		copy.setVersion(ver);
		String name = copy.getName();
		// Only the first 20 characters of the copied name are kept: with copyOfRole "Copy of " and
		// name "Analyst", the result is "Copy of Analyst (<millis>)".
		int maxLen = name.length() < 20 ? name.length() : 20;
		copy.setName(copyOfRole + name.substring(0,maxLen) + " (" + DateUtil.currentTimeInMillisUTC() + ")");

		try
		{
			userAdminService().saveRole(copy);
			// The local version is advanced by one after a successful save, so a later save of the
			// returned copy carries ver+1.
			copy.setVersion(ver+1);
			return copy;
		}
		catch (Exception e)
		{
			try
			{
				userAdminService().deleteRole(copy);
			}
			catch (ServiceException se) { }
			catch (OptimisticLockException ole) { }

			throw new ServiceException(new ResourceEntry("fcm.serviceException.role.doCopy.failed.txt"), e);
		}		
	}
	
	/**
	 * To string
	 * 
	 * @return String
	 */
	@Override
	public String toString() 
	{ 
		StringBuffer sb = new StringBuffer(3000);		
		// When getClass() is a subclass such as a proxy, its fields cannot be read from here, so
		// each read raises IllegalAccessException.
		Field[] aFields = getClass().getDeclaredFields();
		int nFieldNotAccessible = 0;

		sb.append("Role -------------------------------------------------\r\n");
		
		for (int i = 0; i < aFields.length; i++)
		{
			try 
			{
				sb.append(aFields[i].getName()).append(" =\t").append(aFields[i].get(this)).append("\r\n");
			}
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) 
			{
				sb.append("<field not accessible>\r\n");
				// If every field fails this way, the whole listing is replaced by a single proxy
				// message.
				nFieldNotAccessible++;
			}
		}

		//
		// looks like a proxy object
		//
		if (nFieldNotAccessible == aFields.length)
			sb.replace(0,sb.length(),"Appears to be a proxy object.. no accessible fields");
		
		return sb.toString();
	}

}
