package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The role, org, business unit and alert type lists are transient, so they are null after
 * deserialization.
 */
public class User implements Serializable  {
	
	private static final long serialVersionUID = -9215502397268643689L;

	
	// Inactive User
	public static final String STATUS_INACTIVE = "INACTIVE";
	// Active User
	public static final String STATUS_ACTIVE = "ACTIVE";

	private long _id;
	private boolean _systemUserInd;
	private String _firstName;
	private String _lastName;
	private String _username;
	private String _status;
	private String _emailAddress;
	private String _phoneNumber;
	private transient List<Long>_roles;

	private transient List<Integer>_multiOrgs;
	private transient List<Long>_businessUnits;
	private transient List<EntityType>_alertTypes;
	private Long _teamId;
	private Long _oldTeamId;
	private Integer _teamVersion;
	private Integer _oldTeamVersion;

	private int _version;

	private String _lastUpdateUser;

	//Default Constructor
	public User() {
	}

	private UserAdminService userAdminService() {
		return (UserAdminService) AppRegistryFactory.getAppRegistry().getBean("userAdminService");
	}

	/**
	 * @return  version
	 */
	public int getVersion() {
		return _version;
	}

	/**
	 * @param ver version of the user object to set
	 */
	public void setVersion(int ver) {
		_version = ver;
	}

	/**
	 * @return lastUpdateUser
	 */
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	/**
	 * @param lastUpdateUser to set
	 */
	public void setLastUpdateUser(String lastUpdateUser) {
		_lastUpdateUser = lastUpdateUser;
	}

	/**
	 * @return  Returns the userID.
	 */
	public long getId() {
		return _id;
	}

	/**
	 * @param userID
	 *            The userID to set.
	 */
	public void setId(long userID) {
		_id = userID;
	}

	/**
	 * @return  Returns the emailAddress.
	 */
	public String getEmailAddress() {
		return _emailAddress;
	}

	/**
	 * @param emailAddress
	 *            The emailAddress to set.
	 */
	public void setEmailAddress(String emailAddress) {
		_emailAddress = emailAddress;
	}
	/**
	 * @return  Returns the username.
	 */
	public String getUsername() {
		return _username;
	}

	/**
	 * @param username The username to set.
	 */
	public void setUsername(String username) {
		_username = username;
	}

	/**
	 * @return   _TeamId
	 * 
	 */
	public Long getTeamId() {
		return _teamId;
	}

	/**
	 * @return  _OldTeamId
	 * 
	 */
	public Long getOldTeamId() {
		return _oldTeamId;
	}
	/**
	 * @param id the old team id
	 * 
	 */
	public void setOldTeamId(Long id) {
		_oldTeamId = id;
	}

	/**
	 * @param id the team id
	 * 
	 */
	public void setTeamId(Long id) {
		_teamId = id;
	}

	/**
	 * @return version
	 * 
	 */
	public Integer getTeamVersion() {
		return _teamVersion;
	}

	/**
	 * @return  version
	 * 
	 */
	public Integer getOldTeamVersion() {
		return _oldTeamVersion;
	}
	/**
	 * @param teamVersion  _OldTeamVersion
	 */
	public void setOldTeamVersion(Integer teamVersion) {
		_oldTeamVersion = teamVersion;
	}

	/**
	 * @param teamVersion _TeamVersion
	 */
	public void setTeamVersion(Integer teamVersion) {
		_teamVersion = teamVersion;
	}

	/**
	 * @return  Returns the status.
	 */
	public String getStatus() {
		return _status;
	}

	
	/**
	 * @param status The status to set.
	 */
	public void setStatus(String status) {
		_status = status;
	}
	/**
	 * @return  Returns the roles.
	 * 
	 */
	public List<Long> getRoles() {
		return _roles;
	}
	/**
	 * @param roles The roles to set.
	 */
	public void setRoles(List<Long> roles) {
		_roles = roles;
	}

	/**
	 * @return  Returns the firstName.
	 */
	public String getFirstName() {
		return _firstName;
	}
	/**
	 * @param firstName The firstName to set.
	 */
	public void setFirstName(String firstName) {
		_firstName = firstName;
	}
	/**
	 * @return  Returns the lastName.
	 */
	public String getLastName() {
		return _lastName;
	}
	/**
	 * @param lastName The lastName to set.
	 */
	public void setLastName(String lastName) {
		_lastName = lastName;
	}

	/**
	 * @return  Returns the phoneNumber.
	 * 
	 */
	public String getPhoneNumber() {
		return _phoneNumber;
	}
	/**
	 * @param phoneNumber The phoneNumber to set.
	 */
	public void setPhoneNumber(String phoneNumber) {
		_phoneNumber = phoneNumber;
	}

	/*
	 * Helper methods
	 */
	public User doCopy() throws ServiceException 
	{
		// Create a new user with only the user ID
		User copy = userAdminService().createUser();
		// Saved before copying, because the copy below overwrites them with this user's values and
		// they are restored afterwards.
		long id = copy.getId();
		int ver = copy.getVersion();
		String username = copy.getUsername();
		try 
		{
			BeanUtils.copyProperties(copy, this);
		} 
		catch (Exception e)
		{
			// Restored first, so deleteUser removes the newly created record rather than this
			// user.
			copy.setId(id);
			copy.setVersion(ver);
			// Delete failures are swallowed so that the copy failure is what gets reported.
			try {
				userAdminService().deleteUser(copy);
			}
			catch(ServiceException sex) {
			}
			catch(OptimisticLockException olex) {
			}
			throw new ServiceException(new ResourceEntry("fcm.serviceException.user.doCopy.failed.txt"), e);
		}
		copy.setId(id);
		copy.setVersion(ver);
		copy.setUsername(username);

		String lastName = copy.getLastName();
		if (lastName != null) 
		{
			// Keeps at most 22 characters of the last name, so with the 8-character "Copy of "
			// prefix the result is at most 30. Example: a 25-character name keeps its first 22.
			int maxLen = (lastName.length() < 22) ? lastName.length() : 22;
			copy.setLastName("Copy of " + lastName.substring(0, maxLen));
		}
		else
		{
			// A null last name still gives "Copy of " with a trailing space.
			copy.setLastName("Copy of ");
		}

		// Copies always start inactive, whatever the source user's status.
		copy.setStatus(STATUS_INACTIVE);

		try 
		{
			userAdminService().saveUser(copy);
			// The local version is bumped by one; it matches the stored version only if saveUser
			// raises it by exactly one.
			copy.setVersion(ver + 1);
			return copy;
		} 
		catch (Exception e) 
		{
			// Try to delete the user since just having a new user w/ the ID and no other props will cause issues
			try {
				userAdminService().deleteUser(copy);
			}
			catch(ServiceException sex) {
			}
			catch(OptimisticLockException olex) {
			}
			throw new ServiceException(new ResourceEntry("fcm.serviceException.user.doCopy.failed.txt"), e);
		}
	}
	/**
	 * Dumps the class properties and values
	 * @return String representing class content
	 */
	@Override
	public String toString() {
		// Lists every declared field, including static constants, serialVersionUID and the
		// transient lists. A field that cannot be read prints a stack trace and is skipped.
		StringBuffer sb = new StringBuffer(3000);
		Field[] fields = this.getClass().getDeclaredFields();

		sb.append("\nUser -------------------------------------------------\r\n");
		for (int i=0; i<fields.length; i++) {
			try {
				sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}


	/**
	 * @return the multiOrgs
	 */
	public List<Integer> getMultiOrgs() {
		return _multiOrgs;
	}
	/**
	 * @param multiOrgs the multiOrgs to set
	 */
	public void setMultiOrgs(List<Integer> multiOrgs) {
		_multiOrgs = multiOrgs;
	}
	/**
	 * @return the businessUnits
	 */
	public List<Long> getBusinessUnits() {
		return _businessUnits;
	}
	/**
	 * @param businessUnits the businessUnits to set
	 */
	public void setBusinessUnits(List<Long> businessUnits) {
		_businessUnits = businessUnits;
	}
	/**
	 * @return the alertTypes
	 */
	public List<EntityType> getAlertTypes() {
		return _alertTypes;
	}
	/**
	 * @param alertTypes the alertTypes to set
	 */
	public void setAlertTypes(List<EntityType> alertTypes) {
		_alertTypes = alertTypes;
	}
	public boolean isSystemUser() 
	{
		return _systemUserInd;
	}
	public void setSystemUser(boolean systemUser) 
	{
		_systemUserInd = systemUser;
	}
}
