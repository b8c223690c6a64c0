/*
 * Provides user and role administration on top of the inherited _dao and _authorizationManager.
 * Reads run named queries, sometimes with a parameter map. Saves first check that the name is
 * present and not held by another record. They then stamp the current username as last update
 * user, update the main row and rewrite its link rows. Deletes remove link rows before the main
 * row. A NoRecordsUpdatedException from either path becomes an OptimisticLockException carrying a
 * message key, while createUser and createRole insert placeholder records and return them with
 * their generated ids.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Role;
import com.ralnoro.finserv.creditfraud.fcm.domain.Team;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * User Administration methods
 */
public class UserAdminServiceImpl extends BaseService implements UserAdminService {
   
  private static final Log log = LogFactory.getLog(UserAdminServiceImpl.class);
  /**
   * Status written on every user made by createUser; saveUser stores whatever status the caller
   * has set.
   */
  private static final String STATUS_INACTIVE = "INACTIVE";
  
  /**
   * (non-Javadoc)
   * @see com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService#getAllUsers()
   */
  public List<User> getAllUsers() throws ServiceException {
    // Runs the same getUsers query as getActiveUsers, differing only in the active flag being
    // false; how the query reads the flag is defined with the query.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("active", false);
    return (List<User>) _dao.retrieveList("getUsers", params);
  }
  
  public List<User> getActiveUsers() throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("active", true);
    return (List<User>) _dao.retrieveList("getUsers", params);
  }
  
  /**
   * Adds the business unit under the key bu to the active filter; a null businessUnit is still put
   * into the map.
   */
  public List<User> getActiveUsers(Long businessUnit) throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("active", true);
    params.put("bu", businessUnit);
    return (List<User>) _dao.retrieveList("getUsers", params);
  }
  
  /**
   * Both role lookups send only the current username to getRoles, so getAllRoles and
   * getActiveRoles run the same query with the same parameter.
   */
  public List<Role> getAllRoles() throws ServiceException {
    return (List<Role>) _dao.retrieveList("getRoles", _authorizationManager.getUsername());
  }
  
  public List<Role> getActiveRoles() throws ServiceException {
    return (List<Role>) _dao.retrieveList("getRoles", _authorizationManager.getUsername());
  }  

  /**
   * Each privilege comes back as a string-keyed DataTransferMap rather than a domain object.
   */
  public List<DataTransferMap<String, Object>> getPrivileges() throws ServiceException {
    return (List<DataTransferMap<String, Object>>) _dao.retrieveList("getPrivileges", _authorizationManager.getUsername());    
  }

  public User getUser(long userId) throws ServiceException {
    User user = (User) _dao.retrieve("getUser", new Long(userId));
    return user;
  }
  
  /**
   * Also used by usernameExists to test name uniqueness during saveUser.
   */
  public User getUser(String username) throws ServiceException {
    User user = (User) _dao.retrieve("getUserByUsername", username);
    return user;
  }

  public Role getRole(long roleId) throws ServiceException {
    Role role = (Role) _dao.retrieve("getRole", new Long(roleId));
    return role;
  }

  /**
   * Used by roleNameExists, which treats a null result as a name no other role holds.
   */
  public Role getRole(String name) throws ServiceException {
    Role role = (Role) _dao.retrieve("getRoleByName", name);
    return role;
  }
  
  /**
   * Removes the role's user links, then its privilege links, then the role row itself, so no link
   * rows are left referring to the deleted role id.
   */
  public void deleteRole(Role role) throws ServiceException, OptimisticLockException {
    int rowsDeleted = _dao.deleteMultiple("removeAllUsersFromRole", new Long(role.getId()));
    log.debug("User/Role Rows deleted: " + rowsDeleted);
    
    rowsDeleted = _dao.deleteMultiple("removeAllPrivilegesFromRole", new Long(role.getId()));
    log.debug("Role/Privileges Rows deleted: " + rowsDeleted);

    // Stamped before the delete so the role object passed to deleteRole carries the current
    // username.
    role.setLastUpdateUser(_authorizationManager.getUsername());
    try {
      _dao.delete("deleteRole", role);
    } catch (NoRecordsUpdatedException e) {
      throw new OptimisticLockException(new ResourceEntry("fcm.roles.service.delete.notDeleted.txt"));
    }
    log.debug("Role deleted."); 
    
  }
  
  /**
   * Same order as deleteRole: user-role links, then user-business-unit links, then the user row.
   */
  public void deleteUser(User user) throws ServiceException, OptimisticLockException {
    
    int rowsDeleted = _dao.deleteMultiple("removeAllRolesFromUser", new Long(user.getId()));
    log.debug("User/Role Rows deleted: " + rowsDeleted);
    
    rowsDeleted = _dao.deleteMultiple("removeAllBusinessUnitsFromUser", new Long(user.getId()));
    log.debug("User/Business Unit Rows deleted: " + rowsDeleted);
    
    user.setLastUpdateUser(_authorizationManager.getUsername());
    try {
      _dao.delete("deleteUser", user);    
      log.debug("User deleted.");
    } catch (NoRecordsUpdatedException e) {
      throw new OptimisticLockException(new ResourceEntry("fcm.users.service.delete.notDeleted.txt"));
    }
  }

  public User createUser() throws ServiceException {
    User newUser = new User();
    String username = _authorizationManager.getUsername();
    newUser.setLastUpdateUser(username);
    newUser.setStatus(STATUS_INACTIVE);
    // The zone offset at the current instant is subtracted from the clock; for example, at
    // 1000000000000 ms with a zone offset of 3600000 the name becomes New User (999996400000).
    long currentTimeUTC = System.currentTimeMillis() - TimeZone.getDefault().getOffset(System.currentTimeMillis());
    newUser.setUsername("New User (" + currentTimeUTC + ")");
    // First and last names are set to a single space rather than left empty.
    newUser.setLastName(" ");
    newUser.setFirstName(" ");
    Key key = _dao.create("createUser", newUser);
    log.debug("...User Created.");
    // The id from the generated key must be on the user before the business-unit update below,
    // which is sent the whole user object.
    newUser.setId(key.longValue());
    // Starts the new user with a single business unit id of -1, written through the same link
    // update that saveUser uses.
    newUser.setBusinessUnits(Arrays.asList(new Long[] {-1L}));
    _dao.updateMultiple("updateUserBusinessUnits", newUser);
    
    log.debug("............Newly inserted user key: " + key);
    
    // Now return the user object that was just inserted
    return newUser;
  }

  /**
   * Like createUser but with no status, no placeholder person names and no link rows; the name
   * carries the same offset-adjusted millisecond value.
   */
  public Role createRole() throws ServiceException {
    Role newRole = new Role();
    newRole.setLastUpdateUser(_authorizationManager.getUsername());
    long currentTimeUTC = System.currentTimeMillis() - TimeZone.getDefault().getOffset(System.currentTimeMillis());
    newRole.setName("New Role (" + currentTimeUTC + ")");
    Key key = _dao.create("createRole", newRole);
    
    newRole.setId(key.longValue());
    
    log.debug("...Role Created");
    log.debug(".........Newly inserted role key: " + key);
    
    return newRole;
  }
  
  /**
   * Validates the name, stamps the current user, then updates the role row, its user links and its
   * privilege links in that order.
   */
  public void saveRole(Role role) throws ServiceException, OptimisticLockException {
    
    if(StringUtil.isEmpty(role.getName())) {
      throw new ServiceException(new ResourceEntry("fcm.roles.service.save.roleMissing.txt"));
    }

    if(roleNameExists(role.getName(), role.getId())) {
      throw new ServiceException(new ResourceEntry("fcm.roles.service.save.roleExists.txt"));
    }

    role.setLastUpdateUser(_authorizationManager.getUsername());    
    // A NoRecordsUpdatedException from any of the three statements becomes an
    // OptimisticLockException with the notSave message key.
    try {
      _dao.update("updateRole", role);
      log.debug("...Role Updated");
      
      _dao.updateMultiple("updateRoleUsers", role);
      log.debug(".........Role/Users Updated.");

      _dao.updateMultiple("updateRolePrivileges", role);    
      log.debug(".........Role/Privileges Updated.");
    } catch (NoRecordsUpdatedException e) {
      throw new OptimisticLockException(new ResourceEntry("fcm.roles.service.save.notSave.txt"));
    }
    
  }
  
  /**
   * True only when another role holds the name. Example: saving role 7 named Audit finds role 7
   * and returns false, while finding role 9 returns true. An empty name returns false, but
   * saveRole rejects it before this check.
   */
  private boolean roleNameExists(String name, long id) throws ServiceException {
    if(StringUtil.isEmpty(name)) {
      return false;
    }

    Role r = getRole(name);
    if(null != r && r.getId() != id) {
      return true;
    }
    
    return false;
  }

  /**
   * Same pattern as saveRole: validate the username, stamp the current user, update the user row
   * and its links, then the team versions.
   */
  public void saveUser(User user) throws ServiceException, OptimisticLockException {
    
    if(StringUtil.isEmpty(user.getUsername())) {
      throw new ServiceException(new ResourceEntry("fcm.users.service.save.userMissing.txt"));
    }

    if(usernameExists(user.getUsername(), user.getId())) {
      throw new ServiceException(new ResourceEntry("fcm.users.service.save.userExists.txt"));
    }

    user.setLastUpdateUser(_authorizationManager.getUsername());
    
    try {
      _dao.update("updateUser", user);
      log.debug("...User Updated.");
      
      // Link rows are rewritten from the user object after the user row, in this order: multi-org,
      // business units, alert types, roles.
      _dao.updateMultiple("updateUserMultiOrgs", user);          
      _dao.updateMultiple("updateUserBusinessUnits", user);
      _dao.updateMultiple("updateUserAlertTypes", user);
      _dao.updateMultiple("updateUserRoles", user);          

      log.debug("............User/Roles Updated.");          

      // Runs last inside the same try, so it is reached only after every user update above has
      // returned.
      updateUserTeam(user);
    } catch (NoRecordsUpdatedException e) {
      throw new OptimisticLockException(new ResourceEntry("fcm.users.service.save.notSave.txt"));
    }
    
  }
  
  private boolean usernameExists(String name, long id) throws ServiceException {
    if(StringUtil.isEmpty(name)) {
      return false;
    }

    User u = getUser(name);
    if(null != u && u.getId() != id) {
      return true;
    }
    
    return false;
  }

  /**
   * Removes user from old team and adds user to new team.
   * @param user to attach
   * @throws ServiceException Database or business logic error
   */
  private void updateUserTeam(User user) throws ServiceException {
    
    // Do nothing if user's old team equals user's new team
    if(null == user.getTeamId()) {
      // Both team ids being null means no team before or after, so nothing is sent.
      if(null == user.getOldTeamId()) {
        return;
      }      
    } else {
      // Old team id may be null, so compare with equals
      if(user.getTeamId().equals(user.getOldTeamId())) {
        return;
      }      
    }

    // Builds up to two teams, the old one first, each with the version taken from the user and the
    // current username. Example: old 4 and new 5 give [4, 5], null and 5 give [5], 4 and null give
    // [4].
    ArrayList<Team> teams = new ArrayList<Team>(2);
    
    if(null != user.getOldTeamId()) {
      Team team = new Team();
      team.setId(user.getOldTeamId());
      team.setVersion(user.getOldTeamVersion());
      team.setLastUpdateUser(_authorizationManager.getUsername());      
      teams.add(team);
    }
    
    if(null != user.getTeamId()) {
      Team team = new Team();
      team.setId(user.getTeamId());
      team.setVersion(user.getTeamVersion());
      team.setLastUpdateUser(_authorizationManager.getUsername());      
      teams.add(team);
    }
    
    // The list is never empty here, because the checks above return when both ids are null.
    _dao.updateMultiple("updateTeamVersion", teams);
    log.debug("............User/Team Updated.");    
    
  }

  /**
   * Casts the single value returned by the getMultiOrg query to String.
   */
  public String getOrgNodeForUser(String username) throws ServiceException {
    return (String)_dao.retrieve("getMultiOrg", username);
  }
  
  /**
   * Delegates with a null business unit id, which the two-argument form puts into the parameter
   * map as it is.
   */
  public List<User> getUsersForPrivilege(String privilegeName) throws ServiceException {
    return getUsersForPrivilege(privilegeName, null);
  }
  
  public List<User> getUsersForPrivilege(String privilegeName, Long businessUnitId) throws ServiceException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("privilegeName", privilegeName);
    params.put("businessUnitId", businessUnitId);
    return (List<User>) _dao.retrieveList("getUsersByPrivilege", params);    
  }
  
  /**
   * Passes null as the query parameter, so the query gets no filter value.
   */
  public List<EntityType> getAlertTypes() throws ServiceException {
    return (List<EntityType>) _dao.retrieveList("getAlertTypes", null);
  }

}
