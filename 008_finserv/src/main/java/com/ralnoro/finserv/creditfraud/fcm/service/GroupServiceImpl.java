/*
 * Manages business units, groups, teams and per-user notifications by building parameter maps and
 * running named statements through the inherited _dao, with the current user's id or name from
 * _authorizationManager added to nearly every call. Each save method follows one order: reject an
 * empty name, reject a name already used by a different record (looked up without business unit
 * access filtering), stamp the last update user, then update. A NoRecordsUpdatedException from an
 * update or delete becomes an OptimisticLockException. saveTeam updates the team row, then raises
 * the versions of the teams its users left, then rewrites membership. A notification is inserted
 * first, and its generated key is then used to link it to its recipients.
 */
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

public class GroupServiceImpl extends BaseService implements GroupService
{
  private static final Log log = LogFactory.getLog(GroupServiceImpl.class);
  private AppRegistry _appRegistry;
  // Bean injection
  private UserAdminService _userAdminService;

  /**
   * Both getSupervisors overloads delegate to this service, so it must be set before either one is
   * called.
   */
  public void setUserAdminService(UserAdminService uas){
    _userAdminService = uas;
  }  
  @SuppressWarnings("unchecked")
  public List<Group> getGroups() throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("userid", _authorizationManager.getUserID());
    return (List<Group>) _dao.retrieveList("getGroups", params);
  }

  @SuppressWarnings("unchecked")
  public List<Group> getActiveGroups(Long bu) throws ServiceException
  {
    // Runs the same getGroups statement as getGroups, adding the business unit id under "id" so
    // the statement receives it along with the user id.
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("userid", _authorizationManager.getUserID());
    params.put("id", bu);
    return (List<Group>) _dao.retrieveList("getGroups", params);
  }

  public BusinessUnit getBusinessUnit(Long businessUnitId) throws ServiceException
  {
    Map<String, Long> params = new HashMap<String, Long> ();
    params.put("userid", _authorizationManager.getUserID());
    params.put("id", businessUnitId);
    
    StringBuffer shortMsg = new StringBuffer();

    // Each check result is only tested against null and never read as a number, so any non-null
    // value marks that kind of entity as tied to the business unit.
    Integer checkEstimates = (Integer) _dao.retrieve("checkEstimatesForBusinessUnit", params);
    Integer checkLookupLists = (Integer) _dao.retrieve("checkLookupListsForBusinessUnit", params);
    Integer checkRules = (Integer) _dao.retrieve("checkRulesForBusinessUnit", params);
    Integer checkSegments = (Integer) _dao.retrieve("checkSegmentDefinitionsForBusinessUnit", params);
    Integer checkStrategies = (Integer) _dao.retrieve("checkStrategiesForBusinessUnit", params);
    Integer checkTemplates = (Integer) _dao.retrieve("checkTemplatesForBusinessUnit", params);
    Integer checkFieldDefinitions = (Integer) _dao.retrieve("checkFieldDefinitionsForBusinessUnit", params);
    Integer checkGroups = (Integer) _dao.retrieve("checkGroupsForBusinessUnit", params);

    if (checkEstimates != null)
    {
      shortMsg.append("[Estimates] ");
    }

    if (checkLookupLists != null)
    {
      shortMsg.append("[Lookup Lists] ");
    }

    if (checkRules != null)
    {
      shortMsg.append("[Rules] ");
    }

    if (checkSegments != null)
    {
      shortMsg.append("[Segments] ");
    }

    if (checkStrategies != null)
    {
      shortMsg.append("[Strategies] ");
    }

    if (checkTemplates != null)
    {
      shortMsg.append("[Templates] ");
    }

    if (checkFieldDefinitions != null)
    {
      // Field definition dependencies are reported to the user under the label "[User Variables]".
      shortMsg.append("[User Variables] ");
    }

    if (checkGroups != null)
    {
      shortMsg.append("[Groups] ");
    }

    BusinessUnit bu = (BusinessUnit) _dao.retrieve("getBusinessUnit", params);
    // Example: if only the rules and templates checks return values, the message reads "Cannot be
    // changed: the following entities [Rules] [Templates] are tied to this business unit."; the
    // trailing space after each label supplies the space before "are".
    if (shortMsg.length() != 0)
    {
      bu.setDeleteAllowedMsg("Cannot be changed: the following entities " + shortMsg + "are tied to this business unit.");
    }
    else
    {
      // "YES" is the value that signals no dependent entities were found.
      bu.setDeleteAllowedMsg("YES");
    }

    return bu;
  }

  public Group getGroup(Long groupId) throws ServiceException
  {
    Map<String, Long> params = new HashMap<String, Long>();
    params.put("userid", _authorizationManager.getUserID());
    params.put("id", groupId);

    Group group = (Group) _dao.retrieve("getGroup", params);
    return group;
  }

  public Group getGroup(String groupName) throws ServiceException
  {
    return getGroup(groupName, true);
  }

  /**
   * The public name lookups pass true for checkBUAccess, while the name-uniqueness checks pass
   * false, so a name counts as taken even when it belongs to a business unit the user cannot
   * access.
   */
  private Group getGroup(String groupName, boolean filter) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("name", groupName);
    params.put("userid", _authorizationManager.getUserID());
    params.put("checkBUAccess", filter);
    return (Group) _dao.retrieve("getGroupByName", params);
  }

  @SuppressWarnings("unchecked")
  public Group createGroup(Long businessUnit, String name) throws ServiceException
  {
    Group group = new Group();
    group.setName(name);
    // Every group created here gets the fixed group code "OB"; the caller cannot choose it.
    group.setGroupCode("OB");
    group.setLastUpdateUser(_authorizationManager.getUsername());
    group.setBusinessUnit(businessUnit);
    try
    {
      // Perform the insert.
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("g", group);
      params.put("userid", _authorizationManager.getUserID());
      _dao.create("createGroup", params);
      log.debug("Newly inserted group key: " + group.getId());
      return group;
    }
    catch (NoRecordsInsertedException e)
    {
      // An insert that affects no rows is reported as a ServiceException built from a resource
      // key, not as an optimistic lock failure.
      throw new ServiceException(new ResourceEntry("fcm.group.service.create.group.failed.txt"));
    }
  }

  public void saveGroup(Group group) throws ServiceException, OptimisticLockException
  {
    if (StringUtil.isEmpty(group.getName()))
    {
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveGroup.nameMissing.txt."));
    }

    // The group's own id is passed in so that renaming a group to its current name is not treated
    // as a clash.
    if (groupNameExists(group.getName(), group.getId()))
    {
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveGroup.nameExists.txt"));
    }

    group.setLastUpdateUser(_authorizationManager.getUsername());

    try
    {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("g", group);
      params.put("userid", _authorizationManager.getUserID());
      // The group row is updated first, so a NoRecordsUpdatedException here skips the three
      // follow-up statements, and the caller sees an OptimisticLockException.
      _dao.update("updateGroup", params);

      // Each of these three statements receives the group object itself rather than the parameter
      // map, so it has no userid entry.
      _dao.updateMultiple("updateTeamBusinessUnit", group);
      _dao.updateMultiple("removeUserTeamAssignment", group);
      _dao.updateMultiple("removeUserTeamSupervisor", group);
    }
    catch (NoRecordsUpdatedException dar)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.groups.service.saveGroup.notSaved.txt"));
    }

    log.debug("Group Updated.");
    // The in-memory version is raised only after every statement succeeds; for example, a group
    // saved at version 3 holds 4 afterwards, and a failed save leaves it at 3.
    group.setVersion(group.getVersion() + 1);
  }

  /**
   * Returns false for an empty name or when no group has that name. Otherwise it returns true only
   * when the match has a different id; for example, saving group 7 as "X" finds group 7 and
   * passes, but finds group 9 and fails.
   */
  private boolean groupNameExists(String name, long id) throws ServiceException
  {
    if (StringUtil.isEmpty(name))
    {
      return false;
    }

    Group group = this.getGroup(name, false);
    if (group != null && group.getId() != id)
    {
      return true;
    }
    return false;
  }

  public void deleteGroup(Group group) throws ServiceException, OptimisticLockException
  {
    try
    {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("g", group);
      params.put("userid", _authorizationManager.getUserID());
      // The map already holds this same group object, so stamping the user here is still seen by
      // the delete statement.
      group.setLastUpdateUser(_authorizationManager.getUsername());
      _dao.delete("deleteGroup", params);
    }
    catch (NoRecordsUpdatedException dar)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.groups.service.deleteGroup.notDeleted.txt"));
    }

    log.debug("Group deleted.");
  }

  @SuppressWarnings("unchecked")
  public List<Team> getTeams() throws ServiceException
  {
    // Passes the username string as the sole parameter, while getActiveTeams passes a map of user
    // id and business unit id to the same statement.
    return (List<Team>) _dao.retrieveList("getTeams", _authorizationManager.getUsername());
  }

  @SuppressWarnings("unchecked")
  public List<Team> getActiveTeams(Long bu) throws ServiceException
  {
    Map<String, Long> params = new HashMap<String, Long>();
    params.put("userid", _authorizationManager.getUserID());
    params.put("id", bu);
    return (List<Team>) _dao.retrieveList("getTeams", params);
  }

  public Team getTeam(Long teamId) throws ServiceException
  {
    Map<String, Long> params = new HashMap<String, Long>();
    params.put("userid", _authorizationManager.getUserID());
    params.put("id", teamId);
    return (Team) _dao.retrieve("getTeam", params);
  }

  public Team getTeam(String teamName) throws ServiceException
  {
    return getTeam(teamName, true);
  }

  /**
   * The boolean is sent as checkBUAccess; teamNameExists passes false so that the search covers
   * teams outside the user's business units.
   */
  private Team getTeam(String teamName, boolean filter) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("name", teamName);
    params.put("userid", _authorizationManager.getUserID());
    params.put("checkBUAccess", filter);
    return (Team) _dao.retrieve("getTeamByName", params);
  }

  public BusinessUnit getBusinessUnit(String businessUnitName) throws ServiceException
  {
    return getBusinessUnit(businessUnitName, true);
  }

  /**
   * Follows the same filter pattern as the team lookup; businessUnitNameExists calls it with
   * false.
   */
  private BusinessUnit getBusinessUnit(String businessUnitName, boolean filter) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("name", businessUnitName);
    params.put("userid", _authorizationManager.getUserID());
    params.put("checkBUAccess", filter);
    return (BusinessUnit) _dao.retrieve("getBusinessUnitByName", params);
  }

  public Team createTeam(Long groupId, Long bu, String name) throws ServiceException
  {
    Team team = new Team();
    team.setLastUpdateUser(_authorizationManager.getUsername());
    team.setName(name);
    team.setGroupId(groupId);
    team.setBusinessUnit(bu);
    try
    {
      // Perform the insert.
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("t", team);
      params.put("userid", _authorizationManager.getUserID());
      _dao.create("createTeam", params);
      log.debug("Newly inserted team key: " + team.getId());
      return team;
    }
    catch (NoRecordsInsertedException e)
    {
      // A team insert that affects no rows is reported as a ServiceException with its own resource
      // key.
      throw new ServiceException(new ResourceEntry("fcm.group.service.create.team.failed.txt"));
    }
  }

  public void saveTeam(Team team) throws ServiceException, OptimisticLockException
  {
    if (StringUtil.isEmpty(team.getName()))
    {
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveTeam.nameMissing.txt"));
    }

    if (teamNameExists(team.getName(), team.getId()))
    {
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveTeam.nameExists.txt"));
    }

    team.setLastUpdateUser(_authorizationManager.getUsername());
    // Update the team
    try
    {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("t", team);
      params.put("userid", _authorizationManager.getUserID());
      // If no team row is updated, the method stops here, before any membership or version changes
      // are made.
      _dao.update("updateTeam", params);

    }
    catch (NoRecordsUpdatedException dar)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.groups.service.saveTeam.notSaved.txt"));
    }
    log.debug("Team updated.");

    // Unassign all affected old teams
    // (only remove users who have moved to a different team!)
    List<User> otherTeamUsers = new ArrayList<User>();
    Long teamId = team.getId();
    // Collects the users whose old team is not this team, including users with a null old team id;
    // unassignUsers later skips the null ones. Example: for team 5 with users A (old 5), B (old 8)
    // and C (old null), it collects B and C.
    for (User user : team.getUsers())
    {
      if (!teamId.equals(user.getOldTeamId()))
      {
        otherTeamUsers.add(user);
      }
    }

    // Source team versions are raised before membership is rewritten, so a version mismatch stops
    // the save before updateTeamUsers runs; the team row itself has already been updated by then.
    unassignUsers(otherTeamUsers);
    updateTeamUsers(team);
  }

  /**
   * Uses the same rule as groupNameExists: a match on the name counts only when it has a different
   * team id.
   */
  private boolean teamNameExists(String name, long id) throws ServiceException
  {
    if (StringUtil.isEmpty(name))
    {
      return false;
    }

    Team team = this.getTeam(name, false);
    if (team != null && team.getId() != id)
    {
      return true;
    }
    return false;
  }

  /**
   * Uses the same rule again for business units, with the lookup's access filter turned off.
   */
  private boolean businessUnitNameExists(String name, long id) throws ServiceException
  {
    if (StringUtil.isEmpty(name))
    {
      return false;
    }

    BusinessUnit businessUnit = this.getBusinessUnit(name, false);
    if (businessUnit != null && businessUnit.getId() != id)
    {
      return true;
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  public void deleteTeam(Team team) throws ServiceException, OptimisticLockException
  {
    try
    {
      team.setLastUpdateUser(_authorizationManager.getUsername());
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("t", team);
      params.put("userid", _authorizationManager.getUserID());
      // Users are unassigned only after this delete succeeds; if the delete throws, the catch
      // raises an OptimisticLockException and no assignments are touched.
      _dao.delete("deleteTeam", params);
    }
    catch (NoRecordsUpdatedException dar)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.groups.service.deleteTeam.notDeleted.txt"));
    }

    // Unassign all users from this team:
    unassignTeamUsers(team);

    log.debug("Team deleted");
  }

  /**
   * A null or empty list returns without calling the data access object. Otherwise all listed team
   * ids go to one bulk statement, together with the acting username.
   */
  private void unassignTeamUsers(List<Long> teams) throws ServiceException
  {
    if (teams == null || teams.size() == 0)
    {
      return;
    }
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("teams", teams);
    params.put("username", _authorizationManager.getUsername());

    _dao.deleteMultiple("unassignAllUsersFromTeam", params);
  }

  /**
   * Wraps a single team's id in a one-element list so the bulk overload can handle it.
   */
  private void unassignTeamUsers(Team team) throws ServiceException
  {
    List<Long> teams = new ArrayList<Long>(1);
    teams.add(new Long(team.getId()));

    unassignTeamUsers(teams);
  }

  /**
   * Builds one version update per distinct old team, using the oldTeamVersion of the first user
   * seen from that team. Users with no old team, or whose team equals their old team, are skipped.
   */
  private void unassignUsers(List<User> users) throws ServiceException
  {
    if (users == null || users.size() == 0)
    {
      return;
    }
    List<Team> teamsToUpdate = new ArrayList<Team>();
    Set<Long> teamdIds = new HashSet<Long>();

    for (User user : users)
    {
      // Don't update users who were not moved
      if (user.getOldTeamId() == null || user.getTeamId() == user.getOldTeamId())
      {
        continue;
      }

      Long teamId = user.getOldTeamId();
      // Don't do the same team multiple times
      if (teamdIds.contains(teamId))
      {
        continue;
      }
      teamdIds.add(teamId);

      Team team = new Team();
      team.setId(user.getOldTeamId());
      team.setVersion(user.getOldTeamVersion());
      team.setLastUpdateUser(_authorizationManager.getUsername());
      teamsToUpdate.add(team);
    }
    // The row count must equal the number of teams queued. For example, two distinct old teams
    // with only 1 row updated raises a ServiceException. If every user was skipped, the list is
    // empty, and the check passes only when 0 rows are reported.
    int rowsUpdated = _dao.updateMultiple("updateTeamVersion", teamsToUpdate);
    if (teamsToUpdate.size() != rowsUpdated)
    {
      log.debug("Problem encountered when updating team versions");
      log.debug("Only " + rowsUpdated + " rows updated out of " + teamsToUpdate.size());
      throw new ServiceException(new ResourceEntry("fcm.groups.service.unassignUsers.problemEncountered.txt"));
    }
  }

  /**
   * Stamps each member with the acting username, then passes the whole team to a single statement
   * that writes its membership.
   */
  private void updateTeamUsers(Team team) throws ServiceException
  {
    List<User> users = team.getUsers();

    Iterator<User> iter = users.iterator();
    User user;

    while (iter.hasNext())
    {
      user = (User) iter.next();
      user.setLastUpdateUser(_authorizationManager.getUsername());
    }

    _dao.updateMultiple("updateTeamUsers", team);
  }

  /**
   * Runs removeAllTeamsFromGroup with the boxed group id as its sole parameter and returns the
   * number of rows deleted.
   */
  private int deleteAllTeamsFromGroup(long groupId)
  {
    int rowsDeleted = _dao.deleteMultiple("removeAllTeamsFromGroup", new Long(groupId));
    return rowsDeleted;
  }

  public String getUserGroupCode() throws ServiceException
  {
    // The lookup is keyed by username rather than user id, as is getGroupCodes below.
    return (String) _dao.retrieve("getUserGroupCode", _authorizationManager.getUsername());
  }

  @SuppressWarnings("unchecked")
  public List<Map<String, String>> getGroupCodes() throws ServiceException
  {
    return (List<Map<String, String>>) _dao.retrieveList("getGroupCodes", _authorizationManager.getUsername());
  }

  /**
   * Polls for notifications of the current user that are newer than the specified timestamp.
   * 
   * @param pollNotificationsTime Time to retrieve notifications from
   * @return whether there are new notifications.
   * @throws ServiceException if problem occurs.
   */
  public boolean pollNotifications(Date pollNotificationsTime) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("userName", _authorizationManager.getUsername());
    params.put("pollTimestamp", pollNotificationsTime);

    Integer newNotifications = (Integer) _dao.retrieve("pollNotifications", params);

    // The statement's count is reduced to a flag; for example, 3 gives true and 0 gives false.
    return newNotifications > 0;
  }

  /**
   * Retrieves the received notifications of the current user for a number of days.
   * 
   * @param pollExpirationDays number of days to retrieve notifications for.
   * @return the notifications.
   * @throws ServiceException if problem occurs.
   */
  public List<Map<String, Object>> getNotifications(Integer pollExpirationDays) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("userName", _authorizationManager.getUsername());
    params.put("pollExpirationDays", pollExpirationDays);
    return (List<Map<String, Object>>) _dao.retrieveList("getNotifications", params);
  }

  private void assignNotificationToUsers(Long messageId, List<Long> userIds) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("lastUpdateUser", _authorizationManager.getUsername());
    params.put("messageId", messageId);
    params.put("users", userIds);
    // A single update links the message to every id in the list.
    _dao.update("assignNotificationToUsers", params);
  }

  /**
   * Stores a new Notification / Message - Stores the message and routes to users.
   * 
   * @param messageText Text of the message to be delivered
   * @param userIds List of User IDs that the Message is pushed to.
   * @throws ServiceException if problem occurs.
   */
  public void createNotification(String messageText, List<Long> userIds) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();

    // The author is stored by numeric id, so the user record is looked up from the current
    // username.
    User user = (User) _dao.retrieve("getUserByName", _authorizationManager.getUsername());

    params.put("authorUserId", user.getId());
    params.put("lastUpdateUser", _authorizationManager.getUsername());
    params.put("messageText", messageText);

    // the new message key is returned in 'id'
    _dao.create("createNotification", params);
    log.debug("Newly inserted notification key: " + params.get("id"));

    // The message key is available only after the create call has written it into the params map
    // under "id"; this line must therefore follow the insert.
    assignNotificationToUsers((Long) params.get("id"), userIds);

  }

  public List<User> getSupervisors() throws ServiceException{
    // Supervisors are the users holding the "SUPERVISOR" privilege; the overload below narrows
    // them to one business unit.
    return _userAdminService.getUsersForPrivilege("SUPERVISOR");
  }
  
  public List<User> getSupervisors(Long buId) throws ServiceException{
    return _userAdminService.getUsersForPrivilege("SUPERVISOR", buId);
  }
  
  public List<BusinessUnit> getBusinessUnits() throws ServiceException
  {   
    // Defaults to applying the business unit access filter for the current user.
    return getBusinessUnits(true);
  }

  @SuppressWarnings("unchecked")
  public List<BusinessUnit> getBusinessUnits(boolean checkBUAccess) throws ServiceException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("checkBUAccess", checkBUAccess);
    params.put("userid", _authorizationManager.getUserID());
    return (List<BusinessUnit>) _dao.retrieveList("getBusinessUnits", params);
  }

  public BusinessUnit createBusinessUnit(Integer multiOrgRootId, String name) throws ServiceException
  {
    BusinessUnit businessUnit = new BusinessUnit();
    businessUnit.setName(name);
    businessUnit.setLastUpdateUser(_authorizationManager.getUsername());
    businessUnit.setRootMultiOrgId(multiOrgRootId);
    
    // The business unit object itself is the parameter, and the two updates below read its id
    // afterwards, so this insert must run first.
    _dao.create("createBusinessUnit", businessUnit);
    log.debug("Newly created business unit key: " + businessUnit.getId());

    try
    {
      // Perform the update.
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("lastUpdateUser", businessUnit.getLastUpdateUser());
      params.put("buId", businessUnit.getId());

      // Both follow-up updates share one map holding only the creator's username and the new
      // business unit id.
      _dao.update("addCreatorAsUserToBusinessUnit", params);
      _dao.update("assignStockTransactionsToBusinessUnit", params);
      return businessUnit;
    }
    catch (NoRecordsInsertedException e)
    {
      throw new ServiceException(new ResourceEntry("fcm.group.service.create.bu.failed.txt"));
    }
  }

  public void saveBusinessUnit(BusinessUnit businessUnit) throws ServiceException, OptimisticLockException
  {

    if (StringUtil.isEmpty(businessUnit.getName()))
    {
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveBusinessUnit.nameMissing.txt"));
    }

    // The name clash check uses the unfiltered lookup, so names are compared across all business
    // units.
    if (businessUnitNameExists(businessUnit.getName(), businessUnit.getId()))
    {
      throw new ServiceException(new ResourceEntry("fcm.groups.service.saveBusinessUnit.nameExists.txt"));
    }

    businessUnit.setLastUpdateUser(_authorizationManager.getUsername());

    try
    {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("bu", businessUnit);
      params.put("userid", _authorizationManager.getUserID());
     _dao.update("updateBusinessUnit", params);
     // Membership is written from the business unit object only after its own row update succeeds.
     _dao.updateMultiple("updateBusinessUnitUsers", businessUnit);
    }
    catch (NoRecordsUpdatedException dar)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.groups.service.saveBusinessUnit.notSaved.txt"));
    }

    log.debug("Business Unit updated.");
  }

  @SuppressWarnings("unchecked")
  public void deleteBusinessUnit(BusinessUnit businessUnit) throws ServiceException, OptimisticLockException
  {
    Map<String, Object> params = new HashMap<String, Object>();
    // The user is stamped before the object is placed in the map, so the delete statement sees it.
    businessUnit.setLastUpdateUser(_authorizationManager.getUsername());

    try
    {
      params.put("bu", businessUnit);
      params.put("userid", _authorizationManager.getUserID());
      _dao.delete("deleteBusinessUnit", params);
      log.debug("Business unit deleted.");
    }
    catch (NoRecordsUpdatedException dar)
    {
      throw new OptimisticLockException(new ResourceEntry("fcm.users.service.delete.notDeleted.txt"));
    }

    // The map is cleared and reused, so the cleanup statements receive only the username and the
    // business unit id, without the bu object or the userid entry. These statements run only if
    // the delete did not throw.
    params.clear();
    params.put("username", _authorizationManager.getUsername());
    params.put("businessUnit", new Long(businessUnit.getId()));

    int rowsDeleted = _dao.deleteMultiple("unassignAllUsersFromBusinessUnit", params);
    log.debug("User/Business Unit Rows deleted: " + rowsDeleted);
    rowsDeleted = _dao.deleteMultiple("unassignAllTxnsFromBusinessUnit", params);
    log.debug("Transaction/Business Unit Rows deleted: " + rowsDeleted);

    int rowsModified;
    
    // Templates and strategies are reassigned rather than deleted; each count is only logged and
    // does not affect the outcome.
    rowsModified = _dao.updateMultiple("assignTemplatesToDefaultBusinessUnit", params);
    log.debug("Templates reassigned to default business unit: " + rowsModified);
    
    rowsModified = _dao.updateMultiple("assignStrategiesToDefaultBusinessUnit", params);
    log.debug("Strategies reassigned to default business unit: " + rowsModified);

  }

  public Long getCurrentUser() throws ServiceException
  {
    // Returns the id held by the authorization manager for the current user, without querying the
    // database.
    return _authorizationManager.getUserID();
  }
  
}
