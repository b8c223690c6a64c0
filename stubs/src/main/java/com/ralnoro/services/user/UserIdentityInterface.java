/*
 * Stand-in for the platform's com.ralnoro.services.user.UserIdentityInterface: a login (principal
 * and stored password) of a user for an authentication domain.
 */
package com.ralnoro.services.user;

public interface UserIdentityInterface {
    Object getPrincipal();

    Object getCredential();
}
