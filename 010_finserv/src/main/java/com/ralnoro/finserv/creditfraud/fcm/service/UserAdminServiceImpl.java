package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Role;
import com.ralnoro.finserv.creditfraud.fcm.domain.Team;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service implementation class for user administration services
 * 
 */
public class UserAdminServiceImpl extends BaseService implements UserAdminService {

	/**
	 * Status given to every account made by createUser.
	 */
	private static final Log log = LogFactory.getLog(UserAdminServiceImpl.class);
	private static final String STATUS_INACTIVE = "INACTIVE";


	/**
	 * Service implementation for getting all users. Persistent retrieval is performed using the getUsers() method of the DAO instance
	 * 
	 * @return List of User objects
	 * @throws ServiceException
	 */
	@Override
	public List<User> getAllUsers() throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("active", false);
		return (List<User>) _dao.retrieveList("getUsers", params);
	}
	
	/**
	 * Service implementation for getting all active users. Persistent retrieval is performed using the getUsers() method of the DAO instance
	 * 
	 * @return List of User objects
	 * @throws ServiceException
	 */
	@Override
	public List<User> getActiveUsers() throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("active", true);
		return (List<User>) _dao.retrieveList("getUsers", params);
	}

	
	/**
	 * Service implementation for getting all active users. Persistent retrieval is performed using the getUsers() method of the DAO instance
	 * The list is filtered only for users with privileges for the specified business Unit
	 * 
	 * @param businessUnit Id to filter results
	 * @return List of User objects
	 * @throws ServiceException
	 */
	@Override
	public List<User> getActiveUsers(Long businessUnit) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("active", true);
		// A null businessUnit is still put into the map under "bu".
		params.put("bu", businessUnit);
		
		return (List<User>) _dao.retrieveList("getUsers", params);
	}

	
	/**
	 * Service implementation for getting all roles. Persistent retrieval is performed using the getRoles() method of the DAO instance
	 * 
	 * @return List of Role objects
	 * @throws ServiceException
	 */
	@Override
	public List<Role> getAllRoles() throws ServiceException {
		// the current username is passed as the query parameter
		return (List<Role>) _dao.retrieveList("getRoles", _authorizationManager.getUsername());
	}	
	
	/**
	 * Runs the same query with the same parameter as getAllRoles, so both return the same list.
	 */
	@Override
	public List<Role> getActiveRoles() throws ServiceException {
		// the current username is passed as the query parameter
		return (List<Role>) _dao.retrieveList("getRoles", _authorizationManager.getUsername());
	}
	

	/**
	 * Service implementation for getting privileges. Persistent retrieval is performed using the getPrivileges() method of the DAO
	 * instance
	 * 
	 * @return List of privilege data maps
	 * @throws ServiceException
	 */
	@Override
	public List<DataTransferMap<String, Object>> getPrivileges() throws ServiceException {
		// the current username is passed as the query parameter
		return (List<DataTransferMap<String, Object>>) _dao.retrieveList("getPrivileges", _authorizationManager.getUsername());
	}


	/**
	 * Service implementation for getting a user. Persistent retrieval is performed using the getUser() method of the DAO instance
	 * 
	 * @param userId
	 *            The ID of the requested user
	 * @return User object
	 * @throws ServiceException
	 */
	@Override
	public User getUser(long userId) throws ServiceException {
		User user = (User) _dao.retrieve("getUser", new Long(userId));
		return user;
	}


	/**
	 * Service implementation for getting a user by username. Persistent retrieval is performed using the getUserByUsername() method of the DAO
	 * instance
	 * 
	 * @param username
	 *            The username of the requested user
	 * @return User object
	 * @throws ServiceException
	 */
	@Override
	public User getUser(String username) throws ServiceException {
		User user = (User) _dao.retrieve("getUserByUsername", username);
		return user;
	}


	/**
	 * Service implementation for getting a role. Persistent retrieval is performed using the getRole() method of the DAO instance
	 * 
	 * @param roleId
	 *            The ID of the requested role
	 * @return Role object
	 * @throws ServiceException
	 */
	@Override
	public Role getRole(long roleId) throws ServiceException {
		Role role = (Role) _dao.retrieve("getRole", new Long(roleId));
		return role;
	}

	/**
	 * Service implementation for getting a role. Persistent retrieval is performed using the getRoleByName() method of the DAO instance
	 * 
	 * @param name The role name
	 * @return Role object
	 * @throws ServiceException
	 */
	@Override
	public Role getRole(String name) throws ServiceException {
		Role role = (Role) _dao.retrieve("getRoleByName", name);
		return role;
	}
	

	/**
	 * Service implementation for deleting an role. Persistent deletion is performed using the deleteRole() method of the DAO instance
	 * 
	 * @param role
	 *            The role to be deleted
	 * @throws ServiceException
	 */
	@Override
	public void deleteRole(Role role) throws ServiceException, OptimisticLockException {
		// Link rows go first, then the role row. Zero link rows deleted is normal for an unused
		// role and is only logged.
		int rowsDeleted = _dao.deleteMultiple("removeAllUsersFromRole", new Long(role.getId()));
		log.debug("User/Role Rows deleted: " + rowsDeleted);

		rowsDeleted = _dao.deleteMultiple("removeAllPrivilegesFromRole", new Long(role.getId()));
		log.debug("Role/Privileges Rows deleted: " + rowsDeleted);

		// Set before the delete so the delete statement carries the acting user.
		role.setLastUpdateUser(_authorizationManager.getUsername());
		try {
			_dao.delete("deleteRole", role);
		} catch (NoRecordsUpdatedException dar) {
			// A role-row delete that touches no record is reported as an optimistic lock conflict,
			// not as a generic failure.
			throw new OptimisticLockException(new ResourceEntry("fcm.roles.service.delete.notDeleted.txt"));
		}
		log.debug("Role deleted.");
	}


	/**
	 * Service implementation for deleting an user. Persistent deletion is performed using the deleteUser() method of the DAO instance
	 * 
	 * @param user
	 *            The user to be deleted
	 * @throws ServiceException
	 */
	@Override
	public void deleteUser(User user) throws ServiceException, OptimisticLockException {
		// Same order as deleteRole: role and business-unit links first, then the user row.
		int rowsDeleted = _dao.deleteMultiple("removeAllRolesFromUser", new Long(user.getId()));
		log.debug("User/Role Rows deleted: " + rowsDeleted);

		rowsDeleted = _dao.deleteMultiple("removeAllBusinessUnitsFromUser", new Long(user.getId()));
		log.debug("User/Business Unit Rows deleted: " + rowsDeleted);
		
		user.setLastUpdateUser(_authorizationManager.getUsername());
		try {
			_dao.delete("deleteUser", user);
			log.debug("User deleted.");
		} catch (NoRecordsUpdatedException dar) {
			throw new OptimisticLockException(new ResourceEntry("fcm.users.service.delete.notDeleted.txt"));
		}
	}


	/**
	 * Service implementation for creating a new user. Persistent creation is performed using the createUser() method of the DAO instance.
	 * 
	 * @param newUserName
	 *            The userName to create
	 * @throws ServiceException
	 */
	@Override
	public User createUser(String newUserName) throws ServiceException {
		// A new user starts INACTIVE with single-space first and last names. The lookup key is the
		// username.
		User newUser = new User();
		String username = _authorizationManager.getUsername();
		newUser.setLastUpdateUser(username);
		newUser.setStatus(STATUS_INACTIVE);
		newUser.setUsername(newUserName);
		newUser.setLastName(" ");
		newUser.setFirstName(" ");
		
		// The user row is written before its business-unit link, and the link write uses this same
		// object.
		_dao.create("createUser", newUser);
		log.debug("...User Created.");
		
		//insert this user into the -1 business unit
		newUser.setBusinessUnits(Arrays.asList(new Long[]{-1L}));
		_dao.updateMultiple("updateUserBusinessUnits", newUser);

		log.debug("............Newly inserted user key: " + newUser.getId());

		return (newUser);
	}


	/**
	 * Service implementation for creating a new role. Persistent creation is performed using the createRole() method of the DAO instance
	 * 
	 * @param newRoleName
	 *            The roleName to create
	 * @throws ServiceException
	 */
	@Override
	public Role createRole(String newRoleName) throws ServiceException {
		Role newRole = new Role();
		newRole.setLastUpdateUser(_authorizationManager.getUsername());
		newRole.setName(newRoleName);

		_dao.create("createRole", newRole);
		log.debug("...Role Created");
		log.debug(".........Newly inserted role key: " + newRole.getId());

		return (newRole);
	}


	/**
	 * Service Implementation for updating the role object, adding/deleting the role/users, and updating the role/privileges respectively.
	 * Persistent update is performed using the updateRole() method of the DAO instance.
	 * 
	 * @param role The role object to be updated
	 * 
	 * @throws ServiceException Unable to update the role object.
	 * @throws OptimisticLockException Role version number within the persistence layer does not match the role object passed into this
	 *             method.
	 */
	@Override
	public void saveRole(Role role) throws ServiceException, OptimisticLockException {
		// An empty name is rejected before the uniqueness check, so roleNameExists never sees one
		// from here.
		if (StringUtil.isEmpty(role.getName())) {
			throw new ServiceException(new ResourceEntry("fcm.roles.service.save.roleMissing.txt"));
		}
		
		// The role's own id is excluded, so saving a role under its unchanged name passes.
		if (roleNameExists(role.getName(), role.getId())) {
			throw new ServiceException(new ResourceEntry("fcm.roles.service.save.roleExists.txt"));			
		}
		
		role.setLastUpdateUser(_authorizationManager.getUsername());
		
		try {
			// The role row is updated before its user and privilege links. A version mismatch
			// there fails before any link table is written.
			_dao.update("updateRole", role);
			log.debug("...Role Updated");

			_dao.updateMultiple("updateRoleUsers", role);
			log.debug(".........Role/Users Updated.");

			_dao.updateMultiple("updateRolePrivileges", role);
			log.debug(".........Role/Privileges Updated.");
			
		} catch (NoRecordsUpdatedException dar) {
			// A NoRecordsUpdatedException from any of the three writes maps to this same message.
			throw new OptimisticLockException(new ResourceEntry("fcm.roles.service.save.notSave.txt"));
		}
	}


	/**
	 * True only when a different role already holds the name. A match with the same id, or an
	 * empty name, gives false.
	 */
	private boolean roleNameExists(String name, long id) throws ServiceException {
		if (StringUtil.isEmpty(name)) {
			return false;
		}
		
		Role r = getRole(name);
		
		if ((r != null) && (r.getId() != id)) {
			return true;
		}
		
		return false;
	}


	/**
	 * Service Implementation for updating the user object, users / roles, and userAlertTypeDBs objects respectively. Persistent update is
	 * performed using the updateUser() method of the DAO instance.
	 * 
	 * @param user The user object to be updated
	 * 
	 * @throws ServiceException Unable to update the user object.
	 * @throws OptimisticLockException User version number within the persistence layer does not match the user object passed into this
	 *             method.
	 */
	@Override
	public void saveUser(User user) throws ServiceException, OptimisticLockException {
		// Same order as saveRole: empty check, then uniqueness, then the writes.
		if (StringUtil.isEmpty(user.getUsername())) {
			throw new ServiceException(new ResourceEntry("fcm.users.service.save.userMissing.txt"));
		}
		
		// If username exists this will throw a ServiceException
		if (usernameExists(user.getUsername(), user.getId())) {
			throw new ServiceException(new ResourceEntry("fcm.users.service.save.userExists.txt"));			
		}
		
		user.setLastUpdateUser(_authorizationManager.getUsername());
		
		try {
			// The user row comes first so its version check runs before the org, business-unit,
			// alert-type, role and team writes.
			_dao.update("updateUser", user);
			log.debug("...User Updated.");

			_dao.updateMultiple("updateUserMultiOrgs", user);
			_dao.updateMultiple("updateUserBusinessUnits", user);
			_dao.updateMultiple("updateUserAlertTypes", user);
			_dao.updateMultiple("updateUserRoles", user);
			log.debug("............User/Roles Updated.");
			
			// Runs inside the try, so a failed team version update is also reported as a user save
			// conflict.
			updateUserTeam(user);
		} catch (NoRecordsUpdatedException dar) {
			throw new OptimisticLockException(new ResourceEntry("fcm.users.service.save.notSave.txt"));
		}
	}
	
	
	/**
	 * True only when another user with a different id has this username. The caller's own record
	 * never counts.
	 */
	private boolean usernameExists(String name, long id) throws ServiceException {
		if (StringUtil.isEmpty(name)) {
			return false;
		}
		
		User u = getUser(name);
		
		// Check if user exists with a different ID
		if ((u != null) && (u.getId() != id)) {
			// Yes, user already exists
			return true;
		} else {
			// No, user does not exist
			return false;
		}
	}
	
	
	/**
	 * Updates the version of each team the user left or joined, passing the version the user
	 * carried for it.
	 */
	private void updateUserTeam(User user) throws ServiceException {
		// Check if the user was assigned to a different team during this transaction
		if (user.getTeamId() == null) {
			if (user.getOldTeamId() == null) {
				// No team assigned before or now
				return;
			}
		} else {
			if (user.getTeamId().equals(user.getOldTeamId())) {
				// User was assigned to the same team
				return;
			}
		}

		// Holds at most two teams: the old one and the new one.
		ArrayList<Team> teams = new ArrayList<Team>(2);
		
		// Example: moving from team 5 to team 7 updates both. Moving from team 5 to no team
		// updates only team 5.
		if (user.getOldTeamId() != null) {
			Team team = new Team();
			team.setId(user.getOldTeamId());
			team.setVersion(user.getOldTeamVersion());
			team.setLastUpdateUser(_authorizationManager.getUsername());
			
			teams.add(team);
		}
		
		if (user.getTeamId() != null) {
			Team team = new Team();
			team.setId(user.getTeamId());
			team.setVersion(user.getTeamVersion());
			team.setLastUpdateUser(_authorizationManager.getUsername());
			
			teams.add(team);
		}

		_dao.updateMultiple("updateTeamVersion", teams);
		log.debug("............User/Team Updated.");
	}


	/**
	 * Service Implementation for getting multiOrg for the specified user. Persistent retrieval is performed using the getMultiOrg() method
	 * of the DAO instance
	 * 
	 * @param username
	 *            The user's username
	 * @return Name of multiOrg
	 * @throws ServiceException
	 */
	public String getOrgNodeForUser(String username) throws ServiceException {
		String orgNode = (String) _dao.retrieve("getMultiOrg", username);

		return (orgNode);
	}
	

	/**
	 * Service Implementation for getting users having a specific privilege. Persistent retrieval is performed using the getUsersByPrivilege()
	 * method of the DAO instance
	 * 
	 * @param privilege
	 *            The privilege
	 * @throws ServiceException
	 */
    @Override
	public List<User> getUsersForPrivilege(String privilege) throws ServiceException {
		// Passes a null business unit id to the two-argument overload.
		return getUsersForPrivilege(privilege, null);
	}


	/**
	 * Service Implementation for getting users having a specific privilege. Persistent retrieval is performed using the getUsersByPrivilege()
	 * method of the DAO instance
	 * 
	 * @param privilege
	 *            The privilege
	 * @param businessUnitId
	 *            The business unit id
	 * @throws ServiceException
	 */
    @Override
	public List<User> getUsersForPrivilege(String privilege, Long businessUnitId) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("privilegeName", privilege);
		params.put("businessUnitId", businessUnitId);

		return (List<User>) _dao.retrieveList("getUsersByPrivilege", params);
	}
	

	@Override
	public List<EntityType> getAlertTypes() throws ServiceException {
		// The query takes no parameter.
		return (List<EntityType>) _dao.retrieveList("getAlertTypes", null);
	}
}
