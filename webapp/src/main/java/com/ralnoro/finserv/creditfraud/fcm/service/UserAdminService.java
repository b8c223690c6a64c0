/*
 * Declares the admin operations for users, roles and privileges, which callers fetch either by
 * numeric id or by name. Users and roles follow one pattern: create takes only a name and returns
 * the new object, and later changes go through save or delete with the whole object. Privileges
 * are only read here: listed generically, listed per role, or looked up as the users that hold
 * one.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.Privilege;
import com.ralnoro.finserv.creditfraud.fcm.domain.Role;
import com.ralnoro.finserv.creditfraud.fcm.domain.User;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.List;

/**
 * Admin operations on users, roles and privileges. Save and delete can raise
 * OptimisticLockException when the update touches no rows.
 */
public interface UserAdminService 
{
    public static final String BEAN_NAME = "userAdminService";

    public List<User> getAllUsers() throws ServiceException;

    public List<User> getActiveUsers() throws ServiceException;

    /**
     * Overload of getActiveUsers that also takes a business unit id; getUsersForPrivilege has the
     * same pairing.
     */
    public List<User> getActiveUsers(Long businessUnitId) throws ServiceException;
    
    public User getUser(long id) throws ServiceException;

    /**
     * Takes an int user id while getUser takes a long, so a caller holding a long id must narrow
     * it first.
     */
    public List<Integer> getUserMultiOrgs(int userId) throws ServiceException;

    public User getUser(String username) throws ServiceException;

    /**
     * The implementation stores the new user as INACTIVE before returning it.
     */
    public User createUser(String username) throws ServiceException;

    /**
     * The implementation rejects an empty username, or one already held by a user with another id.
     */
    public void saveUser(User user) throws ServiceException,OptimisticLockException;

    public void deleteUser(User user) throws ServiceException,OptimisticLockException;

    public Role getRole(long id) throws ServiceException;

    public Role getRole(String name) throws ServiceException;

    /**
     * Unlike save and delete, create declares only ServiceException and not
     * OptimisticLockException.
     */
    public Role createRole(String name) throws ServiceException;

    public void saveRole(Role role) throws ServiceException,OptimisticLockException;

    public void deleteRole(Role role) throws ServiceException,OptimisticLockException;

    public List<Role> getAllRoles() throws ServiceException;

    public List<Role> getActiveRoles() throws ServiceException;

    /**
     * Returns each privilege as a generic string-keyed map, whereas getPrivilegesByRole returns
     * typed Privilege objects.
     */
    public List<DataTransferMap<String,Object>> getPrivileges() throws ServiceException;
    
    public List<User> getUsersForPrivilege(String privilegeName) throws ServiceException;
    
    public List<User> getUsersForPrivilege(String privilegeName, Long businessUnitId) throws ServiceException;
    
    public List<EntityType> getAlertTypes() throws ServiceException;
    
    public List<Privilege> getPrivilegesByRole(long roleID) throws ServiceException;
    
}
