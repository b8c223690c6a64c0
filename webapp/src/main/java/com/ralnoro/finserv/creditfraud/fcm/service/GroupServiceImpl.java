package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsInsertedException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.fcm.domain.Group;
import com.ralnoro.finserv.creditfraud.fcm.domain.Team;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService
 */
public class GroupServiceImpl extends BaseService implements GroupService
{
  /**
   * Shared by every instance of the service; debug output only.
   */
  private static final Log log = LogFactory.getLog(GroupServiceImpl.class);

  private UserAdminService _userAdminService;
  private AppRegistry _appRegistry;


  /**
   * Set the user administration service.
   */
  public void setUserAdminService(UserAdminService userAdminService)
  {
    _userAdminService = userAdminService;
  }

  
  // getGroups
  /**
   * Get the groups the current user has access to.
   * @return a list of groups
   * @exception ServiceException is thrown for <code>SQLException</code>
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getGroups()
   */
  public List<Group> getGroups() throws ServiceException
  {
    // The current user's id is the only input, so the result depends on who calls, not on any
    // argument.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("userid", _authorizationManager.getUserID());
    return _dao.getAll ("getGroups", params, Group.class);
  }
  
  // getActiveGroups
  /**
   * Get the groups the current user has access to for a specific business unit
   * @return a list of groups
   * @exception ServiceException is thrown for <code>SQLException</code>
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getActiveGroups()
   * @param bu the BU to fetch groups for
   */
  public List<Group> getActiveGroups(final Long bu) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("userid", _authorizationManager.getUserID());
    // Same "getGroups" statement as getGroups(); the only difference is the added "id" entry
    // carrying the business unit.
    params.put("id", bu);
    return _dao.getAll ("getGroups", params, Group.class);
  }

  // getBusinessUnit
  /**
   * Get the business unit the current user has access to
   * @return an Object containing the business unit
   * @exception ServiceException is thrown for <code>SQLException</code>
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getBusinessUnit()
   * @param businessUnitId the ID of the business unit to get
   */
  public BusinessUnit getBusinessUnit(final Long businessUnitId) throws ServiceException
  {
      // The one-argument form always runs the tie checks, so each call costs nine queries: the
      // lookup plus eight checks.
      return getBusinessUnit(businessUnitId, true);
  }

  
  // getBusinessUnit
  /**
   * Get the business unit the current user has access to, optionally check if it can be modified
   * @return an Object containing the business unit
   * @exception ServiceException is thrown for <code>SQLException</code>
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getBusinessUnit()
   * @param businessUnitId the ID of the business unit to get
   * @param checkCanItbeDeleted - boolean flag to indicate if this function is to be used to check for modifying BU
   */
  public BusinessUnit getBusinessUnit(final Long businessUnitId, boolean checkCanItbeDeleted) throws ServiceException
  {
    // One map feeds the lookup and all eight check queries below, so each receives the same
    // "userid" and "id".
    Map<String, Long> params = new HashMap<String, Long>();
    params.put("userid", _authorizationManager.getUserID());
    params.put("id", businessUnitId);
    BusinessUnit bu = _dao.get ("getBusinessUnit", params, BusinessUnit.class);
    
    if (checkCanItbeDeleted && bu != null)
    {
      // get relevant info here
      StringBuffer shortMsg = new StringBuffer();
      // Only a null result counts as no tie. Any value returned, zero included, adds that entity's
      // label below.
      Integer checkEstimates = _dao.get("checkEstimatesForBusinessUnit", params, Integer.class);
      Integer checkLookupLists = _dao.get("checkLookupListsForBusinessUnit", params, Integer.class);
      Integer checkRules = _dao.get("checkRulesForBusinessUnit", params, Integer.class);
      Integer checkSegments = _dao.get("checkSegmentDefinitionsForBusinessUnit", params, Integer.class);
      Integer checkStrategies = _dao.get("checkStrategiesForBusinessUnit", params, Integer.class);
      Integer checkTemplates = _dao.get("checkTemplatesForBusinessUnit", params, Integer.class);
      Integer checkFieldDefinitions = _dao.get("checkFieldDefinitionsForBusinessUnit", params, Integer.class);
      Integer checkGroups = _dao.get("checkGroupsForBusinessUnit", params, Integer.class);
      
      if(checkEstimates != null) shortMsg.append("[Estimates] ");
      if(checkLookupLists != null) shortMsg.append("[Lookup Lists] ");
      if(checkRules != null) shortMsg.append("[Rules] ");
      if(checkSegments != null) shortMsg.append("[Segments] ");
      if(checkStrategies != null) shortMsg.append("[Strategies] ");
      if(checkTemplates != null) shortMsg.append("[Templates] ");
      if(checkFieldDefinitions != null) shortMsg.append("[User Variables] ");
      if(checkGroups != null) shortMsg.append("[Groups] ");
      
      // Each label ends in a space. With only rules and groups tied, the text reads "Cannot be
      // changed: the following entities [Rules] [Groups] are tied to this business unit."
      if(shortMsg.length() != 0)
      {
        bu.setDeleteAllowedMsg("Cannot be changed: the following entities " + shortMsg + 
            "are tied to this business unit.");
      }
      else
      {
        // The literal "YES" marks the unit as free of ties; any other text is the reason it cannot
        // be changed.
        bu.setDeleteAllowedMsg("YES");        
      }
    }
    return bu;
  }

  
  // getGroup
  /**
   * Get the group with the given ID, if the current user has access to it
   * @return A Group instance.
   * @exception ServiceException is thrown for <code>SQLException</code>
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getGroup()
   * @param groupId the ID of the group to get
   */
  public Group getGroup(final Long groupId) throws ServiceException
  {
    Map<String, Long> params = new HashMap<String, Long>();
    params.put("userid", _authorizationManager.getUserID());
    params.put("id", groupId);
    return _dao.get ("getGroup", params, Group.class);
  }  

  // getGroup
  /**
   * Get a group by name (name must be unique)
   * @return A Group instance.
   * @exception ServiceException is thrown for <code>SQLException</code>
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getGroup()
   * @param groupName the group name
   */
  public Group getGroup(String groupName) throws ServiceException
  {
    // Public name lookups pass true for "checkBUAccess"; only the uniqueness helpers pass false.
    return getGroup(groupName, true);
  }
  
  private Group getGroup(String groupName, boolean filter) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("name", groupName);
    params.put("userid", _authorizationManager.getUserID());
    params.put("checkBUAccess", filter);
    
    return _dao.get ("getGroupByName", params, Group.class);    
  }

  // createGroup
  /**
   * Creates a new group assigned to the specified business unit
   * @param businessUnit The business unit to assign the group to
   * @param name The name of the new group
   * @return A group instance.
   * @exception ServiceException is thrown for <code>SQLException</code>
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#createGroup()
   */
  public Group createGroup(Long businessUnit, String name) throws ServiceException
  {
    Group group = new Group();
    group.setName(name);
    // Every group made here gets the group code "OB"; the name and unit come from the caller.
    group.setGroupCode("OB");
    group.setLastUpdateUser(_authorizationManager.getUsername());
    group.setBusinessUnit(businessUnit);

    try
    {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("g", group);
      params.put("userid", _authorizationManager.getUserID());
      // The map holds a reference to the same group object, so any key the insert writes onto it
      // shows in the log line and in the returned group.
      _dao.create ("createGroup", params);
      log.debug("Newly inserted group key: "+group.getId());
      return group;
    }
    catch (NoRecordsInsertedException e)
    {
      // An insert that reports no rows becomes a ServiceException with the create-failed message,
      // and no group is returned.
      throw new ServiceException (new ResourceEntry("fcm.group.service.create.group.failed.txt")); //$NON-NLS-1$
    }
  }

  
  // saveGroup
  /**
   * Persist changes to an existing group.
   * @param group the group to save
   * @exception ServiceException
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#saveGroup()
   */
  public void saveGroup(final Group group) 
    throws ServiceException, OptimisticLockException
  {
    // validate the group's name
    if (StringUtil.isEmpty(group.getName()))
    {
      // Both checks run before the last-update user is set, so a rejected group is left
      // unmodified.
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveGroup.nameMissing.txt.")); //$NON-NLS-1$
    }
    else if (groupNameExists(group.getName(), group.getId()))
    {
      // groupNameExists ignores unit access, so a name used in a unit the user cannot see still
      // conflicts.
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveGroup.nameExists.txt")); //$NON-NLS-1$
    }
    
    group.setLastUpdateUser(_authorizationManager.getUsername());
    
    try
    {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("g", group);
      params.put("userid", _authorizationManager.getUserID());
      // Only a NoRecordsUpdatedException from any of these four statements becomes an
      // OptimisticLockException; other exceptions propagate as thrown.
      _dao.update ("updateGroup", params);
      // These three receive the group itself, not the map, so they have no "userid" entry.
      _dao.updateMultiple("updateTeamBusinessUnit", group);
      _dao.updateMultiple("removeUserTeamAssignment", group);
      _dao.updateMultiple("removeUserTeamSupervisor", group);
    }
    catch (NoRecordsUpdatedException dar)
    { //assume this is because the record was already updated
      throw new OptimisticLockException(new ResourceEntry("fcm.groups.service.saveGroup.notSaved.txt")); //$NON-NLS-1$
    }
    
    log.debug("Group Updated.");
    
    // Reached only after every statement succeeded, so a failed save leaves the caller's version
    // as it was.
    group.setVersion(group.getVersion() + 1);

  } // saveGroup()
  
  /**
   * Helper method to verify group name uniqueness
   * 
   * @param name Name of group
   * @param id ID of the group being saved
   */
  private boolean groupNameExists(String name,long id) throws ServiceException
  {
    // An empty name never counts as taken.
    if (StringUtil.isEmpty(name))
      return false;
    
    // Looks up without the access filter, so names must be unique across all business units.
    Group group = getGroup(name, false);
    
    if (group != null)
    {
      // A match with the same id is the group being saved, which may keep its own name. Example:
      // saving group 7 under its current name finds group 7 and returns false.
      if (group.getId() != id)
        return true;
    }
    
    return false;
  }

  
  // deleteGroup
  /**
   * Remove a group from the database. 
   * @param group the group to delete
   * @exception ServiceException
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#deleteGroup()
   */
  public void deleteGroup(final Group group) 
    throws ServiceException,
           OptimisticLockException
  {
    try
    {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("g", group);
      params.put("userid", _authorizationManager.getUserID());
      // Set after the map is built but before the delete. The map holds the same group object, so
      // the delete still sees the new value.
      group.setLastUpdateUser(_authorizationManager.getUsername());
      _dao.delete ("deleteGroup", params);
    }
    catch (NoRecordsUpdatedException dar)
    {
      // A delete that touches no rows is reported as a lock conflict, the same way as a stale
      // save.
      throw new OptimisticLockException(new ResourceEntry("fcm.groups.service.deleteGroup.notDeleted.txt")); //$NON-NLS-1$
    }
    
    log.debug("Group deleted.");
  }

  
  // getTeams
  /**
   * Get the teams in the account
   * @return List of teams
   * @exception ServiceException
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getTeams()
   */
  public List<Team> getTeams() throws ServiceException
  {
    // Unlike getActiveTeams, this passes the bare username string rather than a map with "userid".
    return _dao.getAll ("getTeams", _authorizationManager.getUsername(), Team.class);
  }
  
  // getActiveTeams
  /**
   * Get the teams in the account for a specified business unit
   * @return List of teams
   * @exception ServiceException
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getActiveTeams()
   * @param bu the BU ID to filter the results for
   */
  public List<Team> getActiveTeams(final Long bu) throws ServiceException
  {
    Map<String, Long> params = new HashMap<String, Long>();
    params.put("userid", _authorizationManager.getUserID());
    params.put("id", bu);
    return _dao.getAll ("getTeams", params, Team.class);
  }

  
  // getTeam
  /**
   * Get the specified team
   * @param teamId the ID of the team to be retrieved
   * @return A team instance.
   * @exception ServiceException
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getTeam()
   */
  public Team getTeam(final Long teamId) throws ServiceException
  {
    Map<String, Long> params = new HashMap<String, Long>();
    params.put("userid", _authorizationManager.getUserID());
    params.put("id", teamId);
    return _dao.get ("getTeam", params, Team.class);
  }

  // getTeam
  /**
   * Get a team by name (name must be unique)
   * @return A Team instance.
   * @exception ServiceException is thrown for <code>SQLException</code>
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getTeam()
   * @param teamName the team name
   */
  public Team getTeam(String teamName) throws ServiceException
  {
    return getTeam(teamName, true);
  }
  
  private Team getTeam(String teamName, boolean filter) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("name", teamName);
    params.put("userid", _authorizationManager.getUserID());
    params.put("checkBUAccess", filter);
    
    return _dao.get ("getTeamByName", params, Team.class);    
  }
  
  // getBusinessUnit
  /**
   * Get a business unit by name (name must be unique)
   * @return A BusinessUnit instance.
   * @exception ServiceException is thrown for <code>SQLException</code>
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getBusinessUnit()
   * @param businessUnitName the business unit name
   */
  public BusinessUnit getBusinessUnit(String businessUnitName) throws ServiceException
  {
    return getBusinessUnit(businessUnitName, true);
  }
  
  private BusinessUnit getBusinessUnit(String businessUnitName, boolean filter) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("name", businessUnitName);
    params.put("userid", _authorizationManager.getUserID());
    params.put("checkBUAccess", filter);
    
    return _dao.get ("getBusinessUnitByName", params, BusinessUnit.class);
  }
  
  // createTeam
  /**
   * Creates a new team assigned to the specified group
   * @param groupId the group to assign the team to
   * @param bu the business unit of the new team
   * @param name the name of the new team
   * @return A team instance.
   * @exception ServiceException
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#createTeam()
   */
  public Team createTeam(Long groupId, Long bu, String name) 
    throws ServiceException
  {
    Team team = new Team();
    team.setLastUpdateUser(_authorizationManager.getUsername());
    team.setName(name);
    team.setGroupId(groupId);
    team.setBusinessUnit(bu);

    try
    {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("t", team);
      params.put("userid", _authorizationManager.getUserID());
      _dao.create ("createTeam", params);
      log.debug("Newly inserted team key: "+team.getId());
      return team;
    }
    catch (NoRecordsInsertedException e)
    {
      throw new ServiceException (new ResourceEntry("fcm.group.service.create.team.failed.txt")); //$NON-NLS-1$
    }
  }

  
  // saveTeam
  /**
   * Persist changes to an existing team and its users.
   * @param team the team to save
   * @exception ServiceException
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#saveTeam()
   */
  public void saveTeam(final Team team)
    throws ServiceException,
           OptimisticLockException
  {
    // validate the team's name
    if (StringUtil.isEmpty(team.getName()))
    {
      // Both checks run before the last-update user is set, so a rejected team is left unmodified.
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveTeam.nameMissing.txt")); //$NON-NLS-1$
    }
    else if (teamNameExists(team.getName(), team.getId()))
    {
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveTeam.nameExists.txt")); //$NON-NLS-1$
    }
    
    team.setLastUpdateUser(_authorizationManager.getUsername());
    
    try
    {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("t", team);
      params.put("userid", _authorizationManager.getUserID());
      // Only this update is mapped to OptimisticLockException; the user steps after it run outside
      // the try.
      _dao.update ("updateTeam", params);
    }
    catch (NoRecordsUpdatedException dar)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.groups.service.saveTeam.notSaved.txt")); //$NON-NLS-1$
    }
    
    log.debug("Team updated.");
    
    // update users moved from other teams, to reflect the fact the other teams'
    // records have changed
    List<User> otherTeamUsers = new ArrayList<User>();
    // Collects users whose previous team differs from this one, including users with no previous
    // team. unassignUsers drops the ones with a null old team.
    Long teamId = team.getId();
    for (User user : team.getUsers())
    {
      if (!teamId.equals(user.getOldTeamId()))
        otherTeamUsers.add(user);
    }
    
    // If this throws, updateTeamUsers is never reached, though the team row above has already been
    // updated.
    unassignUsers(otherTeamUsers);
    
    updateTeamUsers(team);

  } // saveTeam
  
  /**
   * Helper method to verify team name uniqueness
   * 
   * @param name Name of team
   * @param id ID of the team being saved
   */
  private boolean teamNameExists(String name,long id) throws ServiceException
  {
    if (StringUtil.isEmpty(name))
      return false;
    
    // Same rule as groupNameExists: there is no access filter, and a match on the team's own id is
    // not a conflict.
    Team team = getTeam(name, false);
    
    if (team != null)
    {
      if (team.getId() != id)
        return true;
    }
    
    return false;
  }

// Business Units
  
  
  
  // saveBusinessUnit
  /**
   * Persist changes to an existing business unit.
   * @param businessUnit The BU object to save
   * @exception ServiceException
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#saveBusinessUnit()
   */
  public void saveBusinessUnit(final BusinessUnit businessUnit)
    throws ServiceException,
           OptimisticLockException
  {
    // validate the business unit name
    if (StringUtil.isEmpty(businessUnit.getName()))
    {
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveBusinessUnit.nameMissing.txt")); //$NON-NLS-1$
    }
    else if (businessUnitNameExists(businessUnit.getName(), businessUnit.getId()))
    {
      // businessUnitNameExists ignores unit access, so business unit names are unique across all
      // units.
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveBusinessUnit.nameExists.txt")); //$NON-NLS-1$
    }
    
    businessUnit.setLastUpdateUser(_authorizationManager.getUsername());
    
    try
    {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("bu", businessUnit);
      params.put("userid", _authorizationManager.getUserID());
      _dao.update ("updateBusinessUnit", params);
      // Runs only after the unit row updated, and receives the unit object itself rather than the
      // map.
      _dao.updateMultiple("updateBusinessUnitUsers", businessUnit);
    }
    catch (NoRecordsUpdatedException dar)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.groups.service.saveBusinessUnit.notSaved.txt")); //$NON-NLS-1$
    }
    
    log.debug("Business Unit updated.");
    
  } // saveBusinessUnit
  
  // deleteBusinessUnit
  /**
   * Remove a BU from the database. 
   * This also removes the reference to the business unit from the users who are assigned to it.
   * @param businessUnit the BU object to delete
   * @exception ServiceException
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#deleteBusinessUnit()
   */
  public void deleteBusinessUnit(final BusinessUnit businessUnit) 
    throws ServiceException,
           OptimisticLockException
  {
    // One map is reused: first for the delete, then cleared and refilled for every cleanup
    // statement.
    Map<String, Object> params = new HashMap<String, Object>();
    businessUnit.setLastUpdateUser(_authorizationManager.getUsername());

    try
    {
      params.put("bu", businessUnit);
      params.put("userid", _authorizationManager.getUserID());
      // If no row is deleted, the method stops here with a lock error and none of the cleanup
      // below runs.
      _dao.delete ("deleteBusinessUnit", params);
      log.debug("Business unit deleted.");
    }
    catch (NoRecordsUpdatedException dar)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.users.service.delete.notDeleted.txt")); //$NON-NLS-1$
    }
    
    // remove User/BUId associations from database
    params.clear();
    // After clear(), the cleanup statements see only "username" and "businessUnit"; the "bu" and
    // "userid" entries are gone.
    params.put("username", _authorizationManager.getUsername());
    params.put("businessUnit", new Long(businessUnit.getId()));
    int rowsDeleted = _dao.deleteMultiple("unassignAllUsersFromBusinessUnit", params);
    log.debug("User/Business Unit Rows deleted: " + rowsDeleted);

    // remove User/TxnID associations from database
    rowsDeleted = _dao.deleteMultiple("unassignAllTxnsFromBusinessUnit", params);
    log.debug("Transaction/Business Unit Rows deleted: " + rowsDeleted);
    
    // remove Action/TxnId associations from database
    _dao.deleteMultiple("deleteTxnsActionsForBusinessUnit", params);
    
    // reassign templates to default BU
    int rowsModified = _dao.updateMultiple("assignTemplatesToDefaultBusinessUnit", params);
    // Templates and strategies are moved, not deleted. Row counts are only logged, so zero rows is
    // not an error.
    log.debug("Templates reassigned to default business unit: " + rowsModified);
    
    // reassign strategies to default BU
    rowsModified = _dao.updateMultiple("assignStrategiesToDefaultBusinessUnit", params);
    log.debug("Strategies reassigned to default business unit: " + rowsModified);
    
  } // deleteBusinessUnit
 
  /**
   * Helper method to verify business unit name uniqueness
   * 
   * @param name Name of business unit
   * @param id ID of the business unit being saved
   */
  private boolean businessUnitNameExists(String name,long id) throws ServiceException
  {
    if (StringUtil.isEmpty(name))
      return false;
    
    // Looks up without the access filter so the check covers every unit.
    BusinessUnit businessUnit = getBusinessUnit(name, false);
    
    if (businessUnit != null)
    {
      if (businessUnit.getId() != id)
        return true;
    }
    
    return false;
  }


  // deleteTeam
  /**
   * Remove a team from the database. 
   * This also removes the reference to the team from any users who are assigned to it.
   * @param team the team to delete
   * @exception ServiceException
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#deleteTeam()
   */
  public void deleteTeam(final Team team) 
    throws ServiceException,
           OptimisticLockException
  {    
    try
    {
      // Set inside the try so the delete sees the current user through the same team object held
      // in the map.
      team.setLastUpdateUser(_authorizationManager.getUsername());
      
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("t", team);
      params.put("userid", _authorizationManager.getUserID());
      _dao.delete ("deleteTeam", params);
    }
    catch (NoRecordsUpdatedException dar)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.groups.service.deleteTeam.notDeleted.txt")); //$NON-NLS-1$
    }
    
    // Reached only when the delete succeeded; a lock error leaves user assignments untouched.
    unassignTeamUsers(team);

    log.debug("Team deleted");  
  }

  
  private void unassignTeamUsers(List<Long> teams) throws ServiceException
  {
    // A null or empty list issues no statement.
    if (teams == null || teams.size() == 0)
      return;
    
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("teams", teams);
    params.put("username", _authorizationManager.getUsername());
    _dao.deleteMultiple("unassignAllUsersFromTeam", params);
  }
    
  
  private void unassignTeamUsers(Team team) throws ServiceException
  {
    // Wraps the single id in a list so both overloads share one statement.
    List<Long> teams = new ArrayList<Long>(1);
    teams.add(team.getId());
    unassignTeamUsers(teams);
  }

  /**
   * Update the versions of the teams the given users were moved away from,
   * so that those teams' records reflect the change.
   * 
   * @param users The list of users moved from other teams
   * @throws ServiceException if not every team version could be updated
   */
  private void unassignUsers(List<User> users) throws ServiceException
  {
    if (users == null || users.size() == 0)
      return;
    
    // set team version
    List<Team> teamsToUpdate = new ArrayList<Team>();
    
    // Each previous team is bumped once, however many of its users moved. The version comes from
    // the first such user in list order.
    Set<Long> teamdIds = new HashSet<Long>();
    for (User user : users)
    {
      // Users with no previous team are skipped here.
      if (user.getOldTeamId() != null && user.getTeamId() != user.getOldTeamId())
      {
        Long teamId = user.getOldTeamId();
        if (!teamdIds.contains(teamId))
        {
          teamdIds.add(teamId);
          Team team = new Team();
          team.setId(user.getOldTeamId());
          team.setVersion(user.getOldTeamVersion());
          team.setLastUpdateUser(_authorizationManager.getUsername());
          teamsToUpdate.add(team);
        }
      }
    }
    
    // The row count must equal the number of distinct teams. Example: three old teams with two
    // rows updated logs "Only 2 rows updated out of 3" and throws. When the list is empty, the
    // call must report 0.
    int rowsUpdated = _dao.updateMultiple("updateTeamVersion", teamsToUpdate);
    if (teamsToUpdate.size() != rowsUpdated)
    {
      log.debug("Problem encountered when updating team versions");
      log.debug("Only " + rowsUpdated + " rows updated out of " + teamsToUpdate.size());
      throw new ServiceException(new ResourceEntry("fcm.groups.service.unassignUsers.problemEncountered.txt")); //$NON-NLS-1$
    }
  }
  
  
  private void updateTeamUsers(Team team) throws ServiceException
  {
    List<User> users = team.getUsers();
    
    // set the last update user on them all so that their record 
    // versions will increment
    Iterator<User> iter = users.iterator();
    while (iter.hasNext())
    {
      User user = iter.next();
      user.setLastUpdateUser(_authorizationManager.getUsername());
    }
    
    // The whole team is passed, so the statement reads the user list from the team object.
    _dao.updateMultiple("updateTeamUsers", team);
  }
  
  private int deleteAllTeamsFromGroup(long groupId)
  {
    int rowsDeleted = _dao.deleteMultiple("removeAllTeamsFromGroup", new Long(groupId));
    return rowsDeleted;
  }

  
  /**
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getUserGroupCode()
   */
  public String getUserGroupCode() throws ServiceException
  {
    return _dao.get("getUserGroupCode", _authorizationManager.getUsername(),String.class);
  }
  
  /**
   * Get the groups for the drop down box -- returning the group code and name
   * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getGroupCodes()
   */
  public List<Map<String, String>> getGroupCodes ()
    throws ServiceException
  {
    // The cast is unchecked; element types are not verified at runtime.
    return _dao.getAll ("getGroupCodes", _authorizationManager.getUsername(),
        ITypeLiteral.MAP_SS.refClass());
  }
  
  public boolean pollNotifications(Date pollNotificationsTime) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("userName", _authorizationManager.getUsername());
    params.put("pollTimestamp", pollNotificationsTime);
    Integer newNotifications = _dao.get("pollNotifications", params, Integer.class);
    
    // Unboxes the count; any positive count gives true.
    return newNotifications > 0;
  }
  
  /**
   * Get the notifications of the last given number of days for the user <br>
   * 
   * @param days expiration days
   * @return the list of notification Map objects as <String notification name, Object notification value>
   * @throws ServiceException
   */
  public List<Map<String, Object>> getNotifications(Integer days) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("userName", _authorizationManager.getUsername());
    params.put("pollExpirationDays", days);
    
    return _dao.getAll("getNotifications", params, ITypeLiteral.MAP_SO.refClass());
  }
  
  private void assignNotificationToUsers(Long messageId, List<Long> userIds)
    throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("lastUpdateUser", _authorizationManager.getUsername());
    params.put("messageId", messageId);
    params.put("users", userIds);
    
    // One update covers every listed user for the message.
    _dao.update("assignNotificationToUsers", params);
  }
  
  public void createNotification(String messageText, List<Long> userIds)
    throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    
    // The author is the user row matching the current username.
    User user = _dao.get ("getUserByName", _authorizationManager.getUsername(), User.class);
    params.put("authorUserId", user.getId());
    params.put("lastUpdateUser", _authorizationManager.getUsername());
    params.put("messageText", messageText);
    _dao.create("createNotification", params);
    
    // The create statement must write the new key into this map under "id"; the assignment below
    // reads it from there.
    log.debug("Newly inserted notification key: " + params.get("id"));
    
    // Runs after the create so the message id exists; the cast assumes a Long under "id".
    assignNotificationToUsers((Long)params.get("id"), userIds);
  }
 
  public List<User> getSupervisors() throws ServiceException
  {
    // Supervisors are the users holding the "SUPERVISOR" privilege; the buId overload narrows the
    // list by unit.
    return _userAdminService.getUsersForPrivilege("SUPERVISOR");
  }
  
  public List<User> getSupervisors(Long buId) throws ServiceException
  {
    return _userAdminService.getUsersForPrivilege("SUPERVISOR", buId);
  }
  
  public List<BusinessUnit> getBusinessUnits() throws ServiceException
  {
    // Defaults to the access-filtered list.
    return getBusinessUnits(true);
  }
  
  public List<BusinessUnit> getBusinessUnits(boolean filter) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("checkBUAccess", filter);
    params.put("userid", _authorizationManager.getUserID());
    
    return _dao.getAll ("getBusinessUnits", params, BusinessUnit.class);
  }
  
  public BusinessUnit createBusinessUnit(Integer multiOrgRootId, String name)
    throws ServiceException
  {
    BusinessUnit businessUnit = new BusinessUnit();
    businessUnit.setName(name);
    businessUnit.setLastUpdateUser(_authorizationManager.getUsername());
    businessUnit.setRootMultiOrgId(multiOrgRootId);
    
    // The unit row is created outside the try, so the catch below covers only the three follow-up
    // statements.
    _dao.create("createBusinessUnit", businessUnit);

    log.debug("Newly created business unit key: " + businessUnit.getId());
    
    try
    {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("lastUpdateUser", businessUnit.getLastUpdateUser());
      // The key read back from the unit after the insert links the creator, stock transactions and
      // default actions to it.
      params.put("buId", businessUnit.getId());
      
      // add the creator as a user of the BU
      _dao.update ("addCreatorAsUserToBusinessUnit", params);
      
      // assign stock transactions to BUId
      _dao.update ("assignStockTransactionsToBusinessUnit", params);
      
      // assign default actions to BUId
      _dao.update ("assignDefaultActionsForBusinessUnit", params);
  
      return businessUnit;
    }
    catch (NoRecordsInsertedException e)
    {
      throw new ServiceException (new ResourceEntry("fcm.group.service.create.bu.failed.txt")); //$NON-NLS-1$
    }
}
  
  public Long getCurrentUser() throws ServiceException
  {
    // Returns the id, not the username.
    return _authorizationManager.getUserID();
  }
}
