/*
 * Manages groups, teams, business units and user notifications by running named statements on the
 * inherited _dao. Nearly every parameter carries the current user's id or username from
 * _authorizationManager, so statements can scope rows to that user and record who changed them.
 * The create methods build a domain object with a timestamped placeholder name, insert it, and
 * copy the generated key back as its id. The save methods first reject an empty or duplicate name,
 * then run the main update followed by bulk follow-up statements, and turn a
 * NoRecordsUpdatedException into OptimisticLockException. Supervisor lookups go to the injected
 * UserAdminService, which must be set before they are called.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsInsertedException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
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

/** 
 * GroupServiceImpl is an implementation of GroupService.
 * Methods exposed by this class manage the retrieval, insertion,
 * and update of Group related data. 
 * 
 */
public class GroupServiceImpl extends BaseService
	implements GroupService
{	
    private static final Log log = LogFactory.getLog(GroupServiceImpl.class);
    
    /**
     * Injected through setUserAdminService. Only the getSupervisors overloads use it, and they
     * throw NullPointerException if it was never set.
     */
    private UserAdminService _userAdminService;

    public void setUserAdminService(UserAdminService userAdminService) {
        this._userAdminService = userAdminService;
    }
    
    /** 
     * Get a list of Groups.
     * @return a list of Groups.
     * @throws ServiceException
     * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getGroups()
     */
    @SuppressWarnings("unchecked")
    public List<Group> getGroups()
        throws ServiceException 
    {
        // Passes the bare user id as the statement parameter. getActiveGroups reuses the same
        // "getGroups" statement but passes a map holding userid and id.
        return (List<Group>) _dao.retrieveList("getGroups",_authorizationManager.getUserID());
    }

    /** 
     * Get active groups
     * 
     * @return groups
     * @throws ServiceException
     */
    public List<Group> getActiveGroups(Long bu) throws ServiceException {
        // The business unit id goes under "id" in the same map as the user id, and a null bu is
        // put in as it is.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", _authorizationManager.getUserID());	
        params.put("id",bu);
        return (List<Group>) _dao.retrieveList("getGroups", params);	
    }
    
    /**
     * Fetches one business unit by id, scoped by the current user id. The result is cast, so the
     * statement must yield a BusinessUnit or null.
     */
    public BusinessUnit getBusinessUnit( Long businessUnitId ) throws ServiceException {
        Map<String, Long> params = new HashMap<String, Long>();
        params.put("userid", _authorizationManager.getUserID());	
        params.put("id",businessUnitId);
        return (BusinessUnit)_dao.retrieve("getBusinessUnit",params);
    }
      
    /** 
     * Get a group by it's id
     * 
     * @param groupId id of a group
     * @return a group
     * @throws ServiceException 
     */
    public Group getGroup (Long groupId) 
        throws ServiceException
    {
        // Returns whatever the "getGroup" statement yields for this id and user, null included.
        Map<String,Long> params = new HashMap<String,Long>();
        params.put("userid", _authorizationManager.getUserID());	
        params.put("id",groupId);
    	Group group = (Group) _dao.retrieve("getGroup",params);
    	return group;
    }

    /** 
     * Find group by group name
     * 
     * @param groupName
     * @return a group
     * @throws ServiceException 
     */
    public Group getGroup (String groupName) 
        throws ServiceException 
    {
        // The public name lookup always asks for the business-unit access check by passing filter
        // true.
        return getGroup(groupName, true);
    }

    /**
     * The filter flag reaches the statement as checkBUAccess. Public callers pass true, while
     * groupNameExists passes false for its duplicate check.
     */
    private Group getGroup (String groupName, boolean filter) 
        throws ServiceException 
    {    
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("name", groupName);
        params.put("userid", _authorizationManager.getUserID());
        params.put("checkBUAccess", filter);
    	return (Group) _dao.retrieve("getGroupByName",params);
    }
        
    /** 
     * Create a new Group
     * 
     * @return a new Group
     * @throws ServiceException 
     */
    public Group createGroup(Long businessUnit) 
        throws ServiceException
    {
        Group group = new Group();
        
        // The name embeds the current UTC time in milliseconds, e.g. "New Group (<millis>)".
        // Creations in different milliseconds therefore get different names, which keeps them
        // clear of the duplicate-name check in saveGroup.
        group.setName("New Group (" + DateUtil.currentTimeInMillisUTC() + ")");
        // Every new group starts with the group code "OB".
        group.setGroupCode("OB");
        group.setLastUpdateUser( _authorizationManager.getUsername() );
        group.setBusinessUnit(businessUnit);
        try
        {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("g", group);
            params.put("userid", _authorizationManager.getUserID());
            // The generated key is copied onto the group so the caller gets an object that can
            // later be saved or deleted by id. A failed insert is raised as ServiceException
            // instead of returning a group without an id.
            Key key = _dao.create("createGroup", params);
            if ( log.isDebugEnabled() )
            {
                log.debug("Newly inserted group key: " + key);
            }
            group.setId(key.longValue());
        }
        catch (NoRecordsInsertedException e)
        {
            throw new ServiceException
                ( new ResourceEntry("fcm.group.service.create.group.failed.txt") );
        }
        
        return group;
    }
    
    /** 
     * save existing Group
     * 
     * @param group a group to save
     * @throws ServiceException 
     * @throws OptimisticLockException 
     */
    public  void saveGroup(final Group group)
        throws ServiceException, OptimisticLockException
    {
        // The name checks run before the username is stamped or any statement runs, so a rejected
        // save leaves both the row and the object untouched.
        if ( StringUtil.isEmpty(group.getName()) )
        {
            throw new ServiceException
                (new ResourceEntry("fcm.groups.service.saveGroup.nameMissing.txt."));
        }
        
        // Rejects the save only when another group with a different id already holds this name.
        // Finding the group itself under its own id is allowed, so a save without a rename passes.
        if ( groupNameExists(group.getName(), group.getId()))
        {
            throw new ServiceException
                (new ResourceEntry("fcm.groups.service.saveGroup.nameExists.txt"));            
        }
        
        // The username is stamped on the object before the update so the statement can write it as
        // the last update user.
        group.setLastUpdateUser(_authorizationManager.getUsername());
        try
        {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("g", group);
            params.put("userid", _authorizationManager.getUserID());
            // The group row is updated first. If that update matches no row, the exception skips
            // the team, assignment and supervisor statements, and the version is left unchanged.
            _dao.update("updateGroup", params);
            
            // Update all business unit records for all associated teams.
            _dao.updateMultiple("updateTeamBusinessUnit", group );
             
            // These two bulk statements take the group itself as their parameter and run after the
            // team business-unit update. They are inside the same try, so any
            // NoRecordsUpdatedException they raise is also reported as an optimistic lock failure.
            _dao.updateMultiple("removeUserTeamAssignment", group);
            _dao.updateMultiple("removeUserTeamSupervisor", group);
        }
        catch (NoRecordsUpdatedException dar) { 
            /* The database is telling us this version does not match the DB. */
            throw new OptimisticLockException
                (new ResourceEntry("fcm.groups.service.saveGroup.notSaved.txt"));
        }     
        // The in-memory version is incremented only after every statement has succeeded, which
        // keeps the object in step with the row for the next save; version 4 becomes 5.
        if ( log.isDebugEnabled() )
        {
            log.debug("Group Updated.");
        }
        
        // Bump up the version
        group.setVersion(group.getVersion()+1);
    }
    

    /** 
     * check if an arbitraty group name already exists for the group name
     * 
     * @param name
     * @param id
     * @return true if group name exists, false otherwise
     * @throws ServiceException 
     */
    private boolean groupNameExists( String name, long id )
    	throws ServiceException
    {
        // An empty name never counts as a duplicate. saveGroup has already rejected empty names
        // before calling this.
        if( StringUtil.isEmpty(name))
        {
            return false;
        }
        // Looks the name up with filter false. Example: saving group 7 as "Fraud" while group 9
        // already has that name returns true; if the lookup returns group 7 itself, the ids match
        // and the result is false.
        Group group = getGroup(name, false);
        if(group != null &&  group.getId() != id)
        {
            return true;
        }
        return false;
    }
    
    /** 
     * delete a group
     * 
     * @param group
     * @throws ServiceException 
     * @throws OptimisticLockException 
     */
    public void deleteGroup(Group group)
        throws ServiceException, OptimisticLockException
    {
        try
        {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("g", group);
            params.put("userid", _authorizationManager.getUserID());
            // The username is set after the group is put in the map. This still takes effect
            // because the map holds the same object the statement reads.
            group.setLastUpdateUser(_authorizationManager.getUsername());
            // Unlike deleteTeam, no follow-up cleanup runs after a group is deleted.
            _dao.delete("deleteGroup", params);
        }
        catch (NoRecordsUpdatedException dar){
            /* The database is telling us this version does not match the DB. */
            throw new OptimisticLockException
                (new ResourceEntry("fcm.groups.service.deleteGroup.notDeleted.txt"));
        }     
        if ( log.isDebugEnabled() )
        {
            log.debug("Group deleted.");
        }        
    }
    
    
    /** 
     * Get a list of Teams.
     * @return a list of Teams.
     * @throws ServiceException
     */
    @SuppressWarnings("unchecked")
    public List<Team> getTeams()
        throws ServiceException
    {
        // Unlike getActiveTeams, this passes the username rather than the user id to the shared
        // "getTeams" statement.
        return (List<Team>)  _dao.retrieveList("getTeams", _authorizationManager.getUsername());
    }
    
    /** 
     * Get active teams
     * 
     * @return teams
     * @throws ServiceException
     */
    public List<Team> getActiveTeams(Long bu) throws ServiceException {
        // Both the user id and the business unit id are Long, so a Map<String, Long> is enough
        // here.
        Map<String, Long> params = new HashMap<String, Long>();
        params.put("userid", _authorizationManager.getUserID());	
        params.put("id",bu);
        return (List<Team>) _dao.retrieveList("getTeams", params);	
    }

    /**
     * Fetches one team by id, scoped by the current user id. Returns null or a Team, depending on
     * what the statement yields.
     */
    public Team getTeam( Long teamId )
        throws ServiceException
    {
        Map<String,Long> params = new HashMap<String,Long>();
        params.put("userid", _authorizationManager.getUserID());
        params.put("id", teamId);        
        return (Team) _dao.retrieve("getTeam", params);
    }
    
    public Team getTeam( String teamName )
        throws ServiceException
    {
        // The public team-name lookup always applies the business-unit access check, with filter
        // true.
        return getTeam(teamName, true);
    }

    /**
     * Passing filter false is reserved for teamNameExists, so its duplicate search is not narrowed
     * by checkBUAccess.
     */
    private Team getTeam( String teamName, boolean filter )
        throws ServiceException
    {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("name", teamName);
        params.put("userid", _authorizationManager.getUserID());
        params.put("checkBUAccess", filter);
        return (Team) _dao.retrieve("getTeamByName", params);
    }
    
    public BusinessUnit getBusinessUnit( String businessUnitName )
        throws ServiceException
    {
        // Public callers always get the business-unit access check; businessUnitNameExists uses
        // the private overload with false.
        return getBusinessUnit(businessUnitName, true);
    }        
            
    private BusinessUnit getBusinessUnit( String businessUnitName, boolean filter )
        throws ServiceException
    {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("name", businessUnitName);
        params.put("userid", _authorizationManager.getUserID());
        params.put("checkBUAccess", filter);
        return (BusinessUnit) _dao.retrieve("getBusinessUnitByName", params);            
    }
    
    /** 
     * Create a new Team
     * 
     * @return Team
     * @throws ServiceException 
     */
    public Team createTeam( Long groupId, Long bu )
	    throws ServiceException
    {
        Team team = new Team();
        Key key = null;
        
        team.setLastUpdateUser( _authorizationManager.getUsername() );
        // The team is linked to the given group and business unit before the insert, so the new
        // row carries both. Its placeholder name uses the same millisecond timestamp scheme as
        // createGroup.
        team.setName("New Team (" + DateUtil.currentTimeInMillisUTC() + ")");
        team.setGroupId( groupId );
        team.setBusinessUnit(bu);        
        try
        {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("t", team);
            params.put("userid", _authorizationManager.getUserID());
            key = _dao.create("createTeam", params);
            if ( log.isDebugEnabled() )
            {
                log.debug("Newly inserted team key: " + key);
            }
            // The generated key becomes the team id. An insert that adds no row is raised as
            // ServiceException.
            team.setId(key.longValue());
        }
        catch (NoRecordsInsertedException e)
        {
            throw new ServiceException
                (new ResourceEntry("fcm.group.service.create.team.failed.txt"));
        }
        
        return team;
    }
    
    /** 
     * save a Team
     * 
     * @param team
     * @throws ServiceException, OptimisticLockException 
     */
    public void saveTeam(final Team team)
        throws ServiceException, OptimisticLockException
    {
        // Same validation order as saveGroup: an empty name is rejected, then a name held by a
        // team with a different id.
        if ( StringUtil.isEmpty(team.getName()) )
        {
            throw new ServiceException
                (new ResourceEntry("fcm.groups.service.saveTeam.nameMissing.txt"));
        }
        
        if ( teamNameExists(team.getName(), team.getId()))
        {
            throw new ServiceException
                (new ResourceEntry("fcm.groups.service.saveTeam.nameExists.txt"));
        }
        
        team.setLastUpdateUser(_authorizationManager.getUsername());
        try
        {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("t", team);
            params.put("userid", _authorizationManager.getUserID());
            // Only the team row update is inside the try. The user reassignment steps that follow
            // run outside it, so their failures are not translated into OptimisticLockException.
            _dao.update("updateTeam", params);
        }
        catch (NoRecordsUpdatedException dar) { 
            /* The database is telling us this version does not match the DB. */
            throw new OptimisticLockException
                (new ResourceEntry("fcm.groups.service.saveTeam.notSaved.txt"));
        }     
        if ( log.isDebugEnabled() )
        {
            log.debug("Team updated.");
        }
        
        // Collects the users whose previous team differs from this team, that is, users being
        // moved in. A null old team id also lands here, because equals returns false. Example:
        // team 12 with old team ids 12, 5 and null collects the last two.
        List<User> otherTeamUsers = new ArrayList<User>();
        Long teamId = team.getId();
        
        // team.getUsers() must be non-null, and the team id must be non-null because equals is
        // called on it.
        for ( User user : team.getUsers() ) {
            if ( !teamId.equals( user.getOldTeamId() )) {
                otherTeamUsers.add(user);
            }
        }
        
        // Order matters: the version bumps on the users' previous teams run before the membership
        // update. A stale previous team therefore fails the save before any user is moved.
        unassignUsers(otherTeamUsers);
        updateTeamUsers(team);
    }
    

    /** 
     * check if an arbitraty team name already exists for the team name
     * 
     * @param name
     * @param id
     * @return true if team name exists, false otherwise
     * @throws ServiceException 
     */
    private boolean teamNameExists( String name, long id )
    	throws ServiceException
    {
        // An empty name never counts as a duplicate. Otherwise the same id comparison as
        // groupNameExists applies.
        if( StringUtil.isEmpty(name))
        {
            return false;
        }
                
        Team team = getTeam(name, false);
        if(team != null &&  team.getId() != id)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Same rule for business units, with an unfiltered lookup, used by saveBusinessUnit before it
     * updates.
     */
    private boolean businessUnitNameExists( String name, long id )
    	throws ServiceException
    {
        if( StringUtil.isEmpty(name))
        {
            return false;
        }
        
        BusinessUnit businessUnit = getBusinessUnit(name, false);
        if(businessUnit != null &&  businessUnit.getId() != id)
        {
            return true;
        }
        return false;
    }
    
    /**
     * After the team row is deleted, all user assignments to it are removed. A failed delete
     * throws before that cleanup runs.
     */
    public void deleteTeam(Team team)
        throws  ServiceException, OptimisticLockException
    {
        try
        {
            team.setLastUpdateUser( _authorizationManager.getUsername() );
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("t", team);
            params.put("userid", _authorizationManager.getUserID());
            _dao.delete("deleteTeam", params);            
        }        
        catch (NoRecordsUpdatedException dar) { 
            /* The database is telling us this version does not match the DB. */
            throw new OptimisticLockException
                (new ResourceEntry("fcm.groups.service.deleteTeam.notDeleted.txt"));
        }     
        
        unassignTeamUsers( team );
        
        if ( log.isDebugEnabled() )
        {
            log.debug("Team deleted");
        }
    }
    
    /**
     * Removes every user assignment for the given team ids in one bulk statement. A null or empty
     * list returns at once and makes no database call.
     */
    private void unassignTeamUsers(List<Long> teams)
        throws ServiceException
    {
        if ( ( teams == null ) || ( teams.size() == 0 ) ) { return; }
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "teams", teams );
        params.put( "username", _authorizationManager.getUsername() );
        
        _dao.deleteMultiple( "unassignAllUsersFromTeam", params );  
    }

    private void unassignTeamUsers( Team team )
        throws ServiceException
    {        
        // Wraps the single team id in a one-element list so the bulk statement can be reused.
        List<Long> teams = new ArrayList<Long>(1);
        teams.add( team.getId() );
        unassignTeamUsers( teams );
    }

    /**
     * Builds one Team stub per distinct previous team id, carrying only the id, the previous
     * version and the username, so each old team's version is bumped once. Users with a null old
     * team id are skipped. Three users leaving team 5 yield a single stub for team 5.
     */
    private void unassignUsers(List<User> users)
        throws ServiceException
    {
        if ( ( users == null ) || ( users.size() == 0 ) ) { return; }
        
        List<Team> teamsToUpdate = new ArrayList<Team>();
        Set<Long> teamdIds = new HashSet<Long>();
        
        for ( User user : users ) {
            if ( (user.getOldTeamId() != null ) 
                    && ( user.getTeamId() != user.getOldTeamId() ) )
            {
                Long teamId = user.getOldTeamId();
                if ( !teamdIds.contains(teamId))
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
                
        // The number of rows changed must equal the number of stubs. If, say, 1 of 2 rows changes,
        // a previous team's version no longer matched, and a ServiceException aborts saveTeam.
        int rowsUpdated = _dao.updateMultiple("updateTeamVersion", teamsToUpdate);
        
        // We must have all been updated or we have a problem.
        if (teamsToUpdate.size() != rowsUpdated) {
            if ( log.isDebugEnabled() )
            {
                log.debug("Problem encountered when updating team versions");
                log.debug("Only " + rowsUpdated + " rows updated out of " + teamsToUpdate.size() );
            }
            
            throw new ServiceException(new ResourceEntry(
                "fcm.groups.service.unassignUsers.problemEncountered.txt"));
        }
    }
    
    private void updateTeamUsers(Team team)
        throws ServiceException
    {
        // Stamps the current username on every user of the team, then hands the whole team to one
        // bulk statement. The users list must be non-null.
        List<User> users = team.getUsers();
        Iterator<User> iter = users.iterator();
        while ( iter.hasNext() )
        {
            User user = iter.next();
            user.setLastUpdateUser( _authorizationManager.getUsername() );
        }
        
        _dao.updateMultiple("updateTeamUsers",team);
    }
    /**
     * Deletes every team of the given group through one bulk statement and returns the row count.
     * The id is boxed into a Long for the parameter.
     */
    private int deleteAllTeamsFromGroup(long groupId)    
    {
        int rowsDeleted = _dao.deleteMultiple("removeAllTeamsFromGroup", new Long(groupId) );
        return rowsDeleted;
    }

    /** 
     * get the group code for the logged in user
     * 
     * @return String A groupCode of a logged in user
     * @throws ServiceException 
     */
    public String getUserGroupCode()
        throws  ServiceException
    {
        // The result is cast to String, so the statement must yield a String or null for the
        // current username.
        return (String) _dao.retrieve("getUserGroupCode", _authorizationManager.getUsername());
    }
        
    /**
     * Retrieves the list of group codes.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String,String>> getGroupCodes() throws  ServiceException{
        // Returns the statement's rows as a list of maps without conversion.
        return _dao.retrieveList("getGroupCodes",_authorizationManager.getUsername());
    }

    /** 
     * Get the new notifications pertaining to this user since the specified date
     * 
     * @param pollNotificationsTime
     * @return boolean true if messages exist, false otherwise
     * @throws ServiceException 
     */
    public boolean pollNotifications( Date pollNotificationsTime )
        throws ServiceException
    {
        // Asks for the number of notifications for this username since the given time. The
        // statement must return a non-null Integer because intValue is called on it: 0 gives false
        // and any positive count gives true.
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("userName", _authorizationManager.getUsername());
        params.put("pollTimestamp", pollNotificationsTime);
        
        Integer newNotifications = (Integer) 
            _dao.retrieve("pollNotifications", params);
        
        return (newNotifications.intValue() > 0);
    }
    
    /** 
     * Get a list of notifications for the logged in user
     * 
     * @param days 
     * @return notifications list of Maps with name-value pairs
     * @throws ServiceException 
     */
    @SuppressWarnings("unchecked")
    public List<Map<String,Object>> getNotifications(Integer days)
        throws ServiceException
    {
        // days is passed as pollExpirationDays, and the row maps are returned as they are.
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("userName", _authorizationManager.getUsername());
        params.put("pollExpirationDays", days);
        List<Map<String,Object>> msgs = (List<Map<String,Object>>) 
            _dao.retrieveList("getNotifications", params);
        
        return msgs;
    }
    
    /** 
     * Assign system notification message to users
     * 
     * @param messageId id of an already saved message
     * @param userIds A list of users to be assiged to a message.
     * @throws ServiceException 
     */
    private void assignNotificationToUsers( Long messageId, List<Long> userIds )
        throws ServiceException
    {
        // Links the saved message to every listed user id in a single update, stamped with the
        // current username.
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("lastUpdateUser", _authorizationManager.getUsername());
        params.put("messageId", messageId);
        params.put("users", userIds);
        _dao.update("assignNotificationToUsers", params);
    }
    
    /**
     * Create an arbitrary notification for selected users
     *
     * @param messageText A notification to be created
     * @param userIds A list of users to be assiged to a message.
     * @throws ServiceException 
     */
    public void createNotification( 
            String messageText, 
            List<Long> userIds)
        throws ServiceException
    {
        Map<String,Object> params = new HashMap<String,Object>();
        // The author is looked up by the current username first, so a null result fails at getId
        // before anything is inserted. The message row is created next, and its generated key is
        // then used to assign it to the users.
        User user = (User) _dao.retrieve("getUserByName", 
                _authorizationManager.getUsername());
                
        params.put("authorUserId", user.getId());
        params.put("lastUpdateUser", _authorizationManager.getUsername());
        params.put("messageText", messageText);
        
        Key key = _dao.create("createNotification", params);
        
        if ( log.isDebugEnabled() )
        {
            log.debug("Newly inserted notification key: " + key);
        }
        
        assignNotificationToUsers(key.longValue(), userIds);
    }
    
    /** 
     * Get a list of Supervisors.
     * @return a list of supervisors.
     * @throws ServiceException
     * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getSupervisors()
     */
    public List<User> getSupervisors()
        throws  ServiceException
    {
        // get supervisors across all units
        return _userAdminService.getUsersForPrivilege("SUPERVISOR");
    }
    
    /** 
     * get a list of Supervisores based on buId
     *        
     * @param buId business unit id
     * @return a list of supervisors.
     * @throws  ServiceException
     * @see com.ralnoro.finserv.creditfraud.fcm.service.GroupService#getSupervisors()
     */
    public List<User> getSupervisors(Long buId)
        throws  ServiceException
    {
        // get supervisors within the  bu
        return _userAdminService.getUsersForPrivilege("SUPERVISOR", buId);
    }

    /**
     * Get list of Business Units
     * @return a list of business units
     * @throws  ServiceException
     */
    @SuppressWarnings("unchecked")
    public List<BusinessUnit> getBusinessUnits () throws ServiceException {
        // The no-argument form always applies the business-unit access check.
        return this.getBusinessUnits(true);
    }

    @SuppressWarnings("unchecked")
    public List<BusinessUnit> getBusinessUnits (boolean filter) throws ServiceException {
        // The flag reaches the statement as checkBUAccess, together with the current user id.
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("checkBUAccess", filter);
        p.put("userid", _authorizationManager.getUserID());
        return _dao.retrieveList("getBusinessUnits", p);
    }

    public BusinessUnit createBusinessUnit () throws ServiceException {
        BusinessUnit businessUnit = new BusinessUnit();
        
        // The business unit is inserted first and its key copied back, because the next update
        // needs the new id to add the creator as a user of the unit.
        businessUnit.setName("New businessUnit (" + DateUtil.currentTimeInMillisUTC() + ")");
        businessUnit.setLastUpdateUser( _authorizationManager.getUsername() );        
        Key key = _dao.create("createBusinessUnit", businessUnit);        
        businessUnit.setId(key.longValue());
        try{
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("lastUpdateUser", businessUnit.getLastUpdateUser() );
            params.put("buId", businessUnit.getId() );
            _dao.update("addCreatorAsUserToBusinessUnit", params);
        }catch (NoRecordsInsertedException e){
            throw new ServiceException
            (new ResourceEntry("fcm.group.service.create.bu.failed"));
            
        }
        return businessUnit;
    }
    
     
    /**
     * Same name checks as saveGroup and saveTeam. Unlike saveGroup, the object's version is not
     * incremented after a successful save.
     */
    public void saveBusinessUnit (final BusinessUnit businessUnit)  throws ServiceException, OptimisticLockException  {
    	  if ( StringUtil.isEmpty(businessUnit.getName()) )
          {
              throw new ServiceException
                  (new ResourceEntry("fcm.groups.service.saveBusinessUnit.nameMissing.txt"));
          }
          
          if ( businessUnitNameExists(businessUnit.getName(), businessUnit.getId()))
          {
              throw new ServiceException
                  (new ResourceEntry("fcm.groups.service.saveBusinessUnit.nameExists.txt"));
          }
          
          businessUnit.setLastUpdateUser(_authorizationManager.getUsername());
          try
          {
              Map<String, Object> params = new HashMap<String, Object>();
              params.put("bu", businessUnit);
              params.put("userid", _authorizationManager.getUserID());
              // The business unit row is updated first. The bulk user update inside the same try
              // runs only if that update succeeds.
              _dao.update("updateBusinessUnit", params);
              
              // Update all business unit records for all associated users.
              _dao.updateMultiple("updateBusinessUnitUsers", businessUnit );
          }
          catch (NoRecordsUpdatedException dar) { 
              /* The database is telling us this version does not match the DB. */
              throw new OptimisticLockException
                  (new ResourceEntry("fcm.groups.service.saveBusinessUnit.notSaved.txt"));
          }     
          if ( log.isDebugEnabled() )
          {
              log.debug("Business Unit updated.");
          }      
    }

    public void deleteBusinessUnit (final BusinessUnit businessUnit) throws ServiceException,  OptimisticLockException {
        
        // One map serves both phases. It is cleared before the follow-up statements so the "bu"
        // and "userid" entries are not passed to them.
        Map<String, Object> params = new HashMap<String, Object>();
    	
        //save some information prior to row deletion
        businessUnit.setLastUpdateUser(_authorizationManager.getUsername());
        try{
	      	params.put("bu", businessUnit);
	        params.put("userid", _authorizationManager.getUserID());	
	        // The follow-up statements run only if this delete succeeds. A delete that matches no
	        // row becomes OptimisticLockException before any link is removed.
	        _dao.delete("deleteBusinessUnit", params);
	        if ( log.isDebugEnabled() )
	        {
	        	log.debug("Business unit deleted.");
	        }
    	
        }catch (NoRecordsUpdatedException dar){
            /* The database is telling us this version does not match the DB. */
            throw new OptimisticLockException
                (new ResourceEntry("fcm.users.service.delete.notDeleted.txt"));
        }
    	
        // un-associate the deleted BU from its users, templates and strategies
        params.clear();
        params.put("username", _authorizationManager.getUsername());
        params.put("businessUnit",  new Long(businessUnit.getId()));
        // The id is boxed as a Long. Row counts from the three follow-ups are only logged, so zero
        // affected rows is not treated as an error.
        int rowsDeleted = _dao.deleteMultiple("unassignAllUsersFromBusinessUnit", params);
        if ( log.isDebugEnabled() )
        {
            log.debug("User/Business Unit Rows deleted: " + rowsDeleted);
        }      

        int rowsModified = _dao.updateMultiple("assignTemplatesToDefaultBusinessUnit", params);
        if ( log.isDebugEnabled() )
        {
            log.debug("Templates reassigned to default business unit: " + rowsModified);
        }      

        rowsModified = _dao.updateMultiple("assignStrategiesToDefaultBusinessUnit", params);
        if ( log.isDebugEnabled() )
        {
            log.debug("Strategies reassigned to default business unit: " + rowsModified);
        }          	
        
    }

    /**
     * Returns the current user id straight from the authorization manager.
     */
    public Long getCurrentUser () throws ServiceException {
        return _authorizationManager.getUserID();
    }
    
 }
