// Stand-in for the vendor platform's signed-in user context (com.ralnoro.services.user.UserContextInterface):
// the user that a platform sign-on session carries.
package com.ralnoro.services.user;

public interface UserContextInterface {

    String getName();
}
