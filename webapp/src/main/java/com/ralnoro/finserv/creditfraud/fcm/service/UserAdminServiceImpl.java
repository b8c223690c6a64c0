/*
 * Manages users, roles, privileges and team links by running named statements on the inherited
 * _dao, using the inherited _authorizationManager for the current username. Reads pass either one
 * key or a parameter map and return whatever the statement yields. Before each write, the record's
 * last-update user is set to that username. A NoRecordsUpdatedException from an update or delete
 * is turned into an OptimisticLockException carrying a message key. Deletes clear a record's link
 * rows before the record itself; saves check that the name is non-empty and unique, update the
 * record, then rewrite its link tables.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Privilege;
import com.ralnoro.finserv.creditfraud.fcm.domain.Role;
import com.ralnoro.finserv.creditfraud.fcm.domain.Team;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserAdminServiceImpl extends BaseService implements UserAdminService {
	private static final Log log = LogFactory.getLog(UserAdminServiceImpl.class);

    /**
     * Status given to each user made by createUser.
     */
    private static final String STATUS_INACTIVE = "INACTIVE";

    /**
     * Runs the same getUsers statement as getActiveUsers but with active set to false; what the
     * flag filters is decided by that statement.
     */
    public List<User> getAllUsers() throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("active",false);
        return _dao.getAll("getUsers", params, User.class);
    }

    public List<User> getActiveUsers() throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("active",true);
        return _dao.getAll("getUsers", params, User.class);
    }
    
    /**
     * Adds the business unit under key bu to the active filter.
     */
    public List<User> getActiveUsers(Long businessUnit) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("active",true);
        params.put("bu",businessUnit);
        return _dao.getAll("getUsers", params, User.class);
    }
    
    /**
     * Passes the current username as the only parameter; getActiveRoles below makes the identical
     * call.
     */
    public List<Role> getAllRoles() throws ServiceException {
        return _dao.getAll("getRoles", _authorizationManager.getUsername(), Role.class);
    }

    public List<Role> getActiveRoles() throws ServiceException {
        return _dao.getAll("getRoles", _authorizationManager.getUsername(), Role.class);
    }
    
    public List<Privilege> getPrivilegesByRole(long roleID) throws ServiceException {
       
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("roleId", Long.valueOf(roleID));
        return _dao.getAll("getPrivilegesByRole", params, Privilege.class);
    }

    public List<DataTransferMap<String,Object>> getPrivileges() throws ServiceException {
        // Rows come back as DataTransferMap<String,Object>, with the class supplied by
        // ITypeLiteral.DTMSO.refClass().
        return _dao.getAll("getPrivileges", _authorizationManager.getUsername(), ITypeLiteral.DTMSO.refClass()); 
    }
    
    public List<Integer> getUserMultiOrgs(int userId) throws ServiceException {
        return _dao.getAll("getUserMultiOrgs", Integer.valueOf(userId), Integer.class);
    }

    /**
     * Both getUser forms return the DAO result directly; usernameExists treats a null result as no
     * matching user.
     */
    public User getUser(long userId) throws ServiceException {
        User user = _dao.get("getUser", Long.valueOf(userId), User.class);
        return user;
    }
    
    public User getUser(String username) throws ServiceException {
        User user = _dao.get("getUserByUsername", username, User.class);
        return user;
    }

    public Role getRole(long roleId) throws ServiceException {
        
        Role role = _dao.get("getRole", Long.valueOf(roleId), Role.class);
        return role;
        
    }

    public Role getRole(String name) throws ServiceException {
        
        Role role = _dao.get("getRoleByName", name, Role.class);
        return role;   
    }

    /**
     * Deletes the user-role and role-privilege links before the role and logs each row count at
     * debug level. The role's last-update user is set before the delete so that the statement
     * receives it. If the delete affects no row, the NoRecordsUpdatedException becomes an
     * OptimisticLockException.
     */
    public void deleteRole(Role role) throws ServiceException,OptimisticLockException {
        int rowsDeleted = _dao.deleteMultiple("removeAllUsersFromRole",  Long.valueOf(role.getId()));
        log.debug("User/Role Rows deleted: " + rowsDeleted);
        
        rowsDeleted = _dao.deleteMultiple("removeAllPrivilegesFromRole",  Long.valueOf(role.getId()));
        log.debug("Role/Privileges Rows deleted: " + rowsDeleted);
        
        role.setLastUpdateUser(_authorizationManager.getUsername());
        try
        {
            _dao.delete("deleteRole", role);
        } catch (NoRecordsUpdatedException dar)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.roles.service.delete.notDeleted.txt"));
        }
        log.debug("Role deleted.");
    }

    /**
     * Mirrors deleteRole: the role and business-unit links go first, then the user record, and a
     * delete that affects no row is reported as an OptimisticLockException.
     */
    public void deleteUser(User user) throws ServiceException,OptimisticLockException {
        int rowsDeleted = _dao.deleteMultiple("removeAllRolesFromUser", Long.valueOf(user.getId()));
        log.debug("User/Role Rows deleted: " + rowsDeleted);

        rowsDeleted = _dao.deleteMultiple("removeAllBusinessUnitsFromUser", Long.valueOf(user.getId()));
        log.debug("User/Business Unit Rows deleted: " + rowsDeleted);

        user.setLastUpdateUser(_authorizationManager.getUsername());
        try
        {
            _dao.delete("deleteUser", user);
            log.debug("User deleted.");
        } catch (NoRecordsUpdatedException dar)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.users.service.delete.notDeleted.txt"));
        }
    }

    /**
     * Creates a placeholder account with INACTIVE status and single-space first and last names,
     * stamped with the current username. Its business units are set to the single value -1 only
     * after create has run, and updateUserBusinessUnits then writes that link for the new record.
     * The returned user is the same object that was passed to the DAO.
     */
    public User createUser(String newUserName) throws ServiceException {
        User newUser = new User();
        String username = _authorizationManager.getUsername();
        newUser.setLastUpdateUser(username);
        newUser.setStatus(STATUS_INACTIVE);
        newUser.setUsername(newUserName);
        newUser.setLastName(" ");
        newUser.setFirstName(" ");
        _dao.create("createUser", newUser);
        log.debug("...User Created.");
        newUser.setBusinessUnits(Arrays.asList(new Long[]{-1L}));
        _dao.updateMultiple("updateUserBusinessUnits", newUser);
       
        log.debug("............Newly inserted user key: " + newUser.getId());
        return newUser;
    }

    public Role createRole(String newRoleName) throws ServiceException {
        Role newRole = new Role();
        newRole.setLastUpdateUser(_authorizationManager.getUsername());
        newRole.setName(newRoleName);
        _dao.create("createRole", newRole);
        log.debug("...Role Created");
        log.debug(".........Newly inserted role key: " + newRole.getId());
        return newRole;
    }

    /**
     * Both checks run before any write, so an empty or duplicate name leaves the stored role
     * untouched. The record, then its users, then its privileges are updated, and a
     * NoRecordsUpdatedException from any of the three becomes an OptimisticLockException.
     */
    public void saveRole(Role role) throws ServiceException,OptimisticLockException {

        if (StringUtil.isEmpty(role.getName())) {
            throw new ServiceException(new ResourceEntry("fcm.roles.service.save.roleMissing.txt"));
        }
        if (roleNameExists(role.getName(), role.getId())) {
            throw new ServiceException(new ResourceEntry("fcm.roles.service.save.roleExists.txt"));
        }

        role.setLastUpdateUser(_authorizationManager.getUsername());
        try
        {
            _dao.update("updateRole", role);
            log.debug("...Role Updated");

            _dao.updateMultiple("updateRoleUsers", role);
            log.debug(".........Role/Users Updated.");

            _dao.updateMultiple("updateRolePrivileges", role);
            log.debug(".........Role/Privileges Updated.");
        } catch (NoRecordsUpdatedException dar)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.roles.service.save.notSave.txt"));
        }
    }

    /**
     * Looks up the name and reports a clash only for a different id. Saving role 5 named X returns
     * false when X belongs to role 5 or to no role, and true when it belongs to role 7. An empty
     * name returns false without a lookup.
     */
    private boolean roleNameExists(String name, long id) throws ServiceException {
        if (StringUtil.isEmpty(name)) {
            return false;
        }
        Role r = getRole(name);
        if (r != null) {
            // if id's are the same, then it's the same record, so it's ok.
            // if these are different, we have a conflict
            if (r.getId() != id) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs the same checks as saveRole, then updates the user record, multi-orgs, business units,
     * alert types and roles in that order before the team change. All of these run inside one try,
     * so a NoRecordsUpdatedException from any of the statements is reported as an
     * OptimisticLockException.
     */
    public void saveUser(User user) throws ServiceException,OptimisticLockException {

        if (StringUtil.isEmpty(user.getUsername())) {
            throw new ServiceException(new ResourceEntry("fcm.users.service.save.userMissing.txt"));
        }
        if (usernameExists(user.getUsername(), user.getId())) {
            throw new ServiceException(new ResourceEntry("fcm.users.service.save.userExists.txt"));
        }
        user.setLastUpdateUser(_authorizationManager.getUsername());
        try
        {
            _dao.update("updateUser", user);
            log.debug("...User Updated.");
            
            _dao.updateMultiple("updateUserMultiOrgs", user);            
            
            _dao.updateMultiple("updateUserBusinessUnits", user);
            
            _dao.updateMultiple("updateUserAlertTypes", user);
            
            _dao.updateMultiple("updateUserRoles", user);
            log.debug("............User/Roles Updated.");

            updateUserTeam(user);
        } catch (NoRecordsUpdatedException dar)
        {
            throw new OptimisticLockException(new ResourceEntry("fcm.users.service.save.notSave.txt"));
        }

       
    }

    /**
     * Same rule as roleNameExists, keyed on username: a match with another id means the name is
     * taken.
     */
    private boolean usernameExists(String name, long id) throws ServiceException {
        if (StringUtil.isEmpty(name)) {
            return false;
        }
        User u = getUser(name);
        if (u != null) {
            // if id's are the same, then it's the same record, so it's ok.
            // if these are different, we have a conflict
            if (u.getId() != id) {
                return true;
            }
        }
        return false;
    }
    
    /* updates Team_ References */
    private void updateUserTeam(User user) throws ServiceException {
       // Returns early when the old and new team ids are both null or equal, for example 3 and 3.
       // Otherwise each non-null side becomes a Team with its id, version and the current
       // username, the old team first. Moving from 3 to 4 sends both teams, from 3 to none only
       // team 3, and from none to 4 only team 4. updateTeamVersion then runs once over that list.
       if(user.getTeamId() == null){
          if(user.getOldTeamId() == null){
             return;
          }
       }else if(user.getTeamId().equals(user.getOldTeamId())){
          return;
       }
        
       ArrayList<Team> teams = new ArrayList<Team>(2); // old and new
       if(user.getOldTeamId() != null){
          Team team = new Team();
          team.setId(user.getOldTeamId());
          team.setVersion(user.getOldTeamVersion());
          team.setLastUpdateUser(_authorizationManager.getUsername());
          teams.add(team);
       }
       if(user.getTeamId() != null){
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
     * Returns the multi-org name stored for the given username, as a String.
     */
    public String getOrgNodeForUser(String username) throws ServiceException
    {
        return _dao.get("getMultiOrg",username,String.class);
    }

	@Override
	public List<User> getUsersForPrivilege(String privilegeName) throws ServiceException {
		// Passes a null business unit, leaving it to the getUsersByPrivilege statement how null is
		// handled.
		return getUsersForPrivilege(privilegeName, null);
	}

	public List<User> getUsersForPrivilege(String privilegeName, Long businessUnitID) throws ServiceException{
		Map<String, Object> params = new HashMap<String, Object>();
        params.put("privilegeName", privilegeName);
        params.put("businessUnitId", businessUnitID);		
        return _dao.getAll("getUsersByPrivilege", params, User.class);
	}

	@Override
	public List<EntityType> getAlertTypes() throws ServiceException {
	    // The statement takes no parameter, so null is passed.
	    List<EntityType> alertTypes = _dao.getAll("getAlertTypes", null, EntityType.class);
	    // Only the types read at start are offered: a user is saved with EntityType.valueOf of each
	    // chosen type, which knows no type made since (those are offered after a restart).
	    List<String> knownTypes = new ArrayList<String>();
	    for (EntityType type : EntityType.values()) {
	        knownTypes.add(type.getType());
	    }
	    // Iterator.remove drops entries during the loop without a ConcurrentModificationException.
	    // Matching uses the getType string, so any row whose type text is not among the enum's
	    // types is removed.
	    for (Iterator<EntityType> iter = alertTypes.iterator(); iter.hasNext();) {
	        if (!knownTypes.contains(iter.next().getType())) {
	            iter.remove();
	        }
	    }
	    return alertTypes;
	}
}
