package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.fcm.domain.Group;
import com.ralnoro.finserv.creditfraud.fcm.domain.Team;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Group, team, business unit and notification operations. Lookups pass the invoking user's id so
 * that results follow that user's access, and writes record the invoking user as the last update
 * user.
 */
public interface GroupService
{
  /**
   * Name the implementation is registered under. Anything that looks the service up by name
   * depends on this exact string.
   */
  public static final String BEAN_NAME = "groupService";

  /**
   * Get all groups that are accessible by the current user.
   * 
   * @return list of groups
   * @throws ServiceException if problem occurs
   */
  public List<Group> getGroups() throws ServiceException;
  
  /**
   * Get the groups that are accessible by the current user for the given business unit.
   * 
   * @param bu the business unit id
   * @return list of groups
   * @throws ServiceException if problem occurs
   */
  public List<Group> getActiveGroups(Long bu) throws ServiceException;

  /**
   * Retrieves a group by id.
   * 
   * @param groupId the group id
   * @return a Group object
   * @throws ServiceException if problem occurs
   */
  public Group getGroup(Long groupId) throws ServiceException;
  
  /**
   * Retrieves a business unit by id. The delete allowed message is set to "YES", or to a message listing the entities tied to the business unit.
   * 
   * @param businessUnitId the business unit id
   * @return a BusinessUnit object
   * @throws ServiceException if problem occurs
   */
  public BusinessUnit getBusinessUnit(Long businessUnitId) throws ServiceException;

  /**
   * Retrieves a business unit by id, optionally checking whether it can be deleted.
   * 
   * @param businessUnitId the business unit id
   * @param checkCanItbeDeleted whether to set the delete allowed message
   * @return a BusinessUnit object
   * @throws ServiceException if problem occurs
   */
  public BusinessUnit getBusinessUnit(Long businessUnitId, boolean checkCanItbeDeleted) throws ServiceException;

  /**
   * Retrieves a group by name.
   * 
   * @param groupName the group name
   * @return a Group object
   * @throws ServiceException if problem occurs
   */
  public Group getGroup(String groupName) throws ServiceException;

  /**
   * Creates a group, set the invoking user as the last update user.
   * 
   * @param businessUnit the business unit id
   * @param name the group name
   * @return the created group
   * @throws ServiceException if problem occurs
   */
  public Group createGroup(Long businessUnit, String name) throws ServiceException;

  /**
   * Saves a group, set the invoking user as the last update user and increment the group's version number after a successful save.
   * 
   * @param g the group to save
   * @throws ServiceException if group not saved
   * @throws OptimisticLockException if the group row was not updated
   */
  public void saveGroup(Group g) throws ServiceException, OptimisticLockException;

  /**
   * Deletes a group.
   * 
   * @param g the group to delete
   * @throws ServiceException if problem occurs
   * @throws OptimisticLockException if the group row was not deleted
   */
  public void deleteGroup(Group g) throws ServiceException, OptimisticLockException;

  /**
   * Retrieves a team by id.
   * 
   * @param teamId the team id
   * @return a Team object
   * @throws ServiceException if problem occurs
   */
  public Team getTeam(Long teamId) throws ServiceException;

  /**
   * Retrieves a team by name.
   * 
   * @param teamName the team name
   * @return a Team object
   * @throws ServiceException if problem occurs
   */
  public Team getTeam(String teamName) throws ServiceException;

  /**
   * Retrieves a full teams list.
   * 
   * @return List of Team objects
   * @throws ServiceException if problem occurs
   */
  public List<Team> getTeams() throws ServiceException;

  /**
   * Retrieves the team list for a Business Unit
   * @param buId the business unit id to search for
   * @return List of Team objects
   * @throws ServiceException if problem occurs
   */
  public List<Team> getActiveTeams(Long buId) throws ServiceException;

  /**
   * Creates and save a team, sets the invoking user as the last update user.
   * 
   * @param groupId the group id
   * @param bu the business unit id
   * @param name the team name
   * @return the created team
   * @throws ServiceException if problem occurs
   */
  public Team createTeam(Long groupId, Long bu, String name) throws ServiceException;

  /**
   * Saves a team and its users, set the invoking user as the last update user.
   * 
   * @param t the team to save
   * @throws ServiceException if team not saved
   * @throws OptimisticLockException if the team row was not updated
   */
  public void saveTeam(Team t) throws ServiceException, OptimisticLockException;

  /**
   * Deletes a team.
   * 
   * @param t the team to delete
   * @throws ServiceException if problem occurs
   * @throws OptimisticLockException if the team row was not deleted
   */
  public void deleteTeam(Team t) throws ServiceException, OptimisticLockException;

  /**
   * Stores a new Notification / Message - Stores the message and routes to users.
   * 
   * @param messageText Text of the message to be delivered
   * @param userIds List of User IDs that the Message is pushed to.
   * @throws ServiceException if problem occurs.
   */
  public void createNotification(String messageText, List<Long> userIds) throws ServiceException;

  /**
   * Polls for notifications of the currently logged in user that are newer than the specified timestamp
   * 
   * @param pollNotificationsTime Time to retrieve notifications from
   * @return whether there are new notifications.
   * @throws ServiceException if problem occurs.
   */
  public boolean pollNotifications(Date pollNotificationsTime) throws ServiceException;

  /**
   * Retrieves the received notifications of the current user for a certain number of days
   * 
   * @param pollExpirationDays number of days to retrieve notifications for.
   * @return the notifications.
   * @throws ServiceException if problem occurs.
   */
  public List<Map<String, Object>> getNotifications(Integer pollExpirationDays) throws ServiceException;

  /**
   * Retrieves the user's group code.
   * 
   * @return the group code
   * @throws ServiceException if problem occurs
   */
  public String getUserGroupCode() throws ServiceException;

  /**
   * Retrieves the codes that are attached to groups for the current user
   * 
   * @return the group codes list.
   * @throws ServiceException if problem occurs
   */
  public List<Map<String, String>> getGroupCodes() throws ServiceException;

  /**
   * Retrieve the supervisors for all Business Units
   * @return List of user objects who are supervisors
   * @throws ServiceException if problem occurs
   */
  public List<User> getSupervisors()throws ServiceException;
  
  /**
   * Retrieve the supervisors for a Business Unit
   * @param buId the business unit id
   * @return List of user objects who are supervisors
   * @throws ServiceException if problem occurs
   */
  public List<User> getSupervisors(Long buId)throws ServiceException;
  
  /**
   * Retrieves all business units that are accessible by the current user.
   * 
   */
  public List<BusinessUnit> getBusinessUnits() throws ServiceException;
  
  /**
   * Retrieves business units. The flag is passed to the query together with the current user's id,
   * and getBusinessUnits() is this call with true.
   */
  public List<BusinessUnit> getBusinessUnits(boolean checkBUAccess) throws ServiceException;
  
  /**
   * Creates a business unit under the given multi-org root and records the invoking user as the
   * last update user. It then adds that user to the new unit and assigns stock transactions to it.
   * Throws ServiceException if either follow-up step inserts no records.
   */
  public BusinessUnit createBusinessUnit(Integer multiOrgRootId, String businessUnitName) throws ServiceException;

  /**
   * Saves a Business Unit, set the invoking user as the last update user.
   * 
   * @param bu the business unit to save
   * @throws ServiceException if business unit not saved
   * @throws OptimisticLockException if the business unit row was not updated
   */
  public void saveBusinessUnit(BusinessUnit bu) throws ServiceException, OptimisticLockException;
  
  /**
   * Deletes a business unit. Then it unassigns the unit's users and transactions and moves its
   * templates and strategies to the default business unit. Throws OptimisticLockException if the
   * row was not deleted, and in that case none of the cleanup steps run.
   */
  public void deleteBusinessUnit(BusinessUnit bu) throws ServiceException, OptimisticLockException;    
  
  /**
   * Returns the invoking user's id, not a User object.
   */
  public Long getCurrentUser() throws ServiceException; 

}
