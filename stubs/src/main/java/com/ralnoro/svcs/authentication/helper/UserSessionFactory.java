// Stand-in for the vendor platform's sign-on session factory (com.ralnoro.svcs.authentication.helper.UserSessionFactory):
// hands out the user signed on to this process, named by the system property "platform.local.user"
// (none when it is not set).
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.user.UserContextInterface;

public class UserSessionFactory {

    public UserContextInterface getLocalUser() {
        final String name = System.getProperty("platform.local.user");
        if (name == null || name.isEmpty()) {
            return null;
        }
        return new UserContextInterface() {
            @Override
            public String getName() {
                return name;
            }
        };
    }
}
