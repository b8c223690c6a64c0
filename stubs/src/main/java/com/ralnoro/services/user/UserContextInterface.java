// Stand-in for the vendor platform's signed-in user context (com.ralnoro.services.user.UserContextInterface):
// the user that a platform sign-on session carries.
package com.ralnoro.services.user;

public interface UserContextInterface {

    String getName();

    /** The metadata (authentication) server the user signed in to. */
    default com.ralnoro.services.information.ServerInterface getAuthServer() {
        throw new UnsupportedOperationException("No metadata server for " + getName());
    }

    /** Lets the identities of the authentication domain be read. */
    default void enableLocalAdminMode(String authDomain) {
    }

    /** The user's logins (identities) for an authentication domain. */
    default java.util.List<UserIdentityInterface> getIdentitiesByDomain(String authDomain, boolean inherited,
            String filter) {
        return new java.util.ArrayList<UserIdentityInterface>();
    }

    /** The metadata repository of the user's session. */
    default com.ralnoro.services.information.RepositoryInterface getAuthRepository() throws Exception {
        throw new UnsupportedOperationException("No metadata repository for " + getName());
    }
}
