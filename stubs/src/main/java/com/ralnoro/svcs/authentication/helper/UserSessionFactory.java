// Stand-in for the vendor platform's sign-on session factory (com.ralnoro.svcs.authentication.helper.UserSessionFactory):
// hands out the user signed on to this process, named by the system property "platform.local.user"
// (none when it is not set). Its metadata server is the in-process stand-in (LocalMetadataServer): the
// user's identities of an authentication domain are the logins of that domain in the -Domr.stub.logins file.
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

            @Override
            public com.ralnoro.services.information.ServerInterface getAuthServer() {
                // Fixed values (host "in-process", port 0, empty domain) stand where the platform
                // gives the metadata server the user signed in to.
                return new com.ralnoro.services.information.ServerInterface() {
                    public String getHost() {
                        return "in-process";
                    }

                    public int getPort() {
                        return 0;
                    }

                    public String getDomain() {
                        return "";
                    }
                };
            }

            @Override
            public java.util.List<com.ralnoro.services.user.UserIdentityInterface> getIdentitiesByDomain(String authDomain,
                    boolean inherited, String filter) {
                // inherited and filter are unused: every login of the domain in the logins file
                // becomes an identity.
                com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder logins = new com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder();
                try {
                    ((com.ralnoro.meta.SASOMI.ISecurity_1_1) new com.ralnoro.services.connection.ConnectionFactoryManager()
                            .getFactory(new com.ralnoro.services.connection.ManualConnectionFactoryConfiguration(
                                    new com.ralnoro.services.connection.BridgeServer("", "in-process", 0)))
                            .getConnection(new com.ralnoro.services.connection.TrustedPeerCredential()).getObject())
                            .GetLoginForAuthDomain(name, authDomain, null, logins);
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                java.util.List<com.ralnoro.services.user.UserIdentityInterface> identities = new java.util.ArrayList<com.ralnoro.services.user.UserIdentityInterface>();
                for (final String[] login : logins.value) {
                    identities.add(new com.ralnoro.services.user.UserIdentityInterface() {
                        public Object getPrincipal() {
                            return login[0];
                        }

                        public Object getCredential() {
                            return login[1];
                        }
                    });
                }
                return identities;
            }
        };
    }
}
