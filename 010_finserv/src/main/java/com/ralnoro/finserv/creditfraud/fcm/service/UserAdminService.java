package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.Role;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.List;

/**
 * createUser and createRole do not promise to validate their names; callers must pass a unique,
 * non-empty name. getActiveUsers(Long) needs a non-null unit. getUser and getRole are overloaded
 * on a long id versus a String name. A Long argument unboxes to the id form, so a null Long throws
 * NullPointerException at the call site before the service runs. Only save and delete declare
 * OptimisticLockException. Reads and creates declare only ServiceException, so a concurrent change
 * is reported only on those two.
 */
public interface UserAdminService {

    /** name of this bean */
    public static final String BEAN_NAME = "userAdminService";

    /**
     * Does what the name says: get all the users in the database
     * 
     * @return all the users
     * @throws ServiceException
     */
    public List<User> getAllUsers() throws ServiceException;

    /**
     * This method retrieves all of the active users in the database
     * 
     * @return all the active users
     * @throws ServiceException
     */
    public List<User> getActiveUsers() throws ServiceException;

    /**
     * This method retrieves active users in the database
     * 
     * @param businessUnit
     *            a non-null BU id
     * @return active users
     * @throws ServiceException
     */
    public List<User> getActiveUsers(Long businessUnit) throws ServiceException;

    /**
     * This method retrieves a user from the database that matches the id.
     * 
     * @param userID
     *            - the id to match
     * @return the user that matches the id
     * @throws ServiceException
     */
    public User getUser(long userID) throws ServiceException;

    /**
     * This method retrieves a user from the database that matches the username.
     * 
     * @param userName
     *            - the name to match
     * @return the user that matches the username
     * @throws ServiceException
     */
    public User getUser(String userName) throws ServiceException;

    /**
     * This method creates a new user with the specified username. Saves the new
     * user to the database and returns the newly created user to the caller.
     * This method assumes the username is a valid one (is unique and is not null
     * or empty)
     * 
     * @param userName
     *            user name to associate to the new user
     * @return newly created user
     * @throws ServiceException
     */
    public User createUser(String userName) throws ServiceException;

    /**
     * This method saves the passed user to the database.
     * 
     * @param user
     *            - the user to save to the db
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void saveUser(User user) throws ServiceException,
            OptimisticLockException;

    /**
     * This method deletes the passed user from the database
     * 
     * @param user
     *            - the user to delete from the database
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void deleteUser(User user) throws ServiceException,
            OptimisticLockException;

    /**
     * This method retrieves a role from the database that matches the id.
     * 
     * @param roleID
     *            - the id to match
     * @return the role that matches the id
     * @throws ServiceException
     */
    public Role getRole(long roleID) throws ServiceException;

    /**
     * This method retrieves a role from the database that matches the
     * role name.
     * 
     * @param roleName
     *            - the name to match
     * @return the role that matches the role name
     * @throws ServiceException
     */
    public Role getRole(String roleName) throws ServiceException;

    /**
     * This method creates a new role with the specified name. Saves the new
     * role to the database and returns the newly created role to the caller.
     * This method assumes the role name is a valid one (is unique and is not null
     * or empty)
     * 
     * @param roleName
     *            name to associate to the new role
     * @return newly created role
     * @throws ServiceException
     */
    public Role createRole(String roleName) throws ServiceException;

    /**
     * This method saves the passed role to the database.
     * 
     * @param role
     *            - the role to save to the db
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void saveRole(Role role) throws ServiceException,
            OptimisticLockException;

    /**
     * This method deletes the passed role from the database
     * 
     * @param role
     *            - the role to delete from the database
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void deleteRole(Role role) throws ServiceException,
            OptimisticLockException;

    /**
     * @return all the roles in the database
     * @throws ServiceException
     */
    public List<Role> getAllRoles() throws ServiceException;

    /**
     * This method retrieves all of the active roles in the database
     * 
     * @return all the active roles in the database
     * @throws ServiceException
     */
    public List<Role> getActiveRoles() throws ServiceException;

    /**
     * @return all privileges from the database as a List of
     *         DataTransferMaps
     */
    public List<DataTransferMap<String, Object>> getPrivileges()
            throws ServiceException;

    /**
     * This method takes a privilege name and returns all of the users that have
     * the privilege
     * 
     * @param privilegeName
     *            - name of the privilege
     * @return all of the users that possess the privilege
     * @throws ServiceException
     */
    public List<User> getUsersForPrivilege(String privilegeName)
            throws ServiceException;

    /**
     * Fetches all the users having the specified privilege in the specified
     * business unit.
     * 
     * @param privilegeName
     *            name of the privilege whose users are to be returned
     * @param businessUnitId
     *            ID of the business unit that identifies the users having the
     *            privilege
     * @return users matching the specified privilege and business unit
     * @throws ServiceException
     */
    public List<User> getUsersForPrivilege(String privilegeName,
            Long businessUnitId) throws ServiceException;

    /**
     * @return all alert types from the database as a List of EntityType
     *         objects
     */
    public List<EntityType> getAlertTypes() throws ServiceException;
}
