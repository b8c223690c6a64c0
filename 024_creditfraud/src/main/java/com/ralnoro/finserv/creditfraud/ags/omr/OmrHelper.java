package com.ralnoro.finserv.creditfraud.ags.omr;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.IOMIHelper;
import com.ralnoro.meta.SASOMI.ISecurity_1_1;
import com.ralnoro.meta.SASOMI.ISecurity_1_1Helper;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.services.connection.BridgeServer;
import com.ralnoro.services.connection.ConnectionFactoryInterface;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.ManualConnectionFactoryConfiguration;
import com.ralnoro.services.connection.TrustedPeerCredential;
import com.ralnoro.util.SasPasswordString;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.omg.CORBA.StringHolder;

/**
 * Helper class to access the SAS OMR (OpenMetadata repository). This class can be used to retrieve the list
 * of user logins and decoded passwords that the invoking user can ran services as - e.g. to connect to a database.<br><br>
 * To run as the local userid the connection is made with a trusted peer credential.
 */
public class OmrHelper {
    private static final Logger log = LogManager.getLogger(OmrHelper.class, LogManager.LogComponent.OMRACCESS);

    /**
     * One login returned by the metadata server: the user id, the password exactly as stored, and
     * the result of SasPasswordString.decode applied to it.
     */
    public static class Credential {
        public String _username;
        public String _asisPasswd;
        public String _decodedPasswd;
        /**
         * Argument order is username, decoded, as-is, which differs from the field order above, so
         * callers must pass the decoded password second.
         */
        Credential(String username, String decodedPasswd, String asisPasswd) {
            _username = username;
            _decodedPasswd = decodedPasswd;
            _asisPasswd = asisPasswd;
        }
    }
 
    private MdFactory           _factory;
    private MdOMRConnection     _connection;
    private IOMI                _iOMI;
    private ConnectionInterface _cx;
    /**
     * Set only at the end of a successful connect. getCredentials uses it to connect on first use,
     * and close does nothing while it is false.
     */
    private boolean             _connected;
    private int                 _omrPort;
    private String              _omrHost;

    /**
     * Construct a OMR helper using the specified server and port to access
     * OMR using the invoking user's identity.
     * @param omrHost Host name of the omr to connect to
     * @param omrPort Port number of the omr to connect to
     */
    public OmrHelper(String omrHost, int omrPort) {
        _omrHost = omrHost;
        _omrPort = omrPort;
    }

    /**
     * Get the user name of the user the job is running as. The user name is returned
     * as user@domain where domain is the user domain the use is part of. 
     */
    public String getUsername() {
        // user.name is the JVM's account name. USERDOMAIN is looked up among system properties,
        // then in the process environment, and when it is absent or blank the bare name is
        // returned; e.g. "batch" with domain "CORP" gives "batch@CORP".
        String username = System.getProperty("user.name").trim();
        String domain = System.getProperty("USERDOMAIN");
        if (StringUtil.isEmptyIgnoreSpace(domain)) domain = System.getenv("USERDOMAIN");
        if (!StringUtil.isEmptyIgnoreSpace(domain)) {
            username = username + "@" + domain;
        }
        return username;
    }

    /**
     * Connect to the metadata server that was passed in the constructor.
     * @throws OmrException if connection fails for any reason.
     */
    public void connect() throws OmrException {
        try {
            if (log.isDebugEnabled()) log.debug("Attempt  to connect to metadata server "+_omrHost+":"+_omrPort);
            ConnectionInterface cx = null;

            // The fixed ID selects the metadata server service on the bridge connection; host and
            // port come from the constructor.
            BridgeServer server = new BridgeServer(             // Service ID of metadata server
                                "0217e202-b560-11db-ad91-001083ff6836", _omrHost, _omrPort);
        
            ManualConnectionFactoryConfiguration cxfConfig =    // Configuration object
                                new ManualConnectionFactoryConfiguration(server);
            
            ConnectionFactoryManager cxfManager =               // Create factory manager
                                new ConnectionFactoryManager();
            
            ConnectionFactoryInterface cxf =                    // Create factory relative...
                                cxfManager.getFactory(cxfConfig);   // ...to configuration

            // A trusted peer credential carries no user id or password, so the connection runs as
            // the local process identity, as the class comment describes.
            TrustedPeerCredential cred = new TrustedPeerCredential();

            cx = cxf.getConnection(cred);
            _cx = cx;
            org.omg.CORBA.Object obj = cx.getObject();
                                                                // Published OMI is Subject...
            _iOMI = IOMIHelper.narrow(obj);                     // ...cast to Subject type
            _factory = new MdFactoryImpl();                     // Factory to create API implementations...
            _connection = _factory.getConnection();             // Create connection to CMR metadata server
            // The metadata API connection is bound to the same IOMI handle, so both share one
            // server session.
            _connection.setCMRHandle(_iOMI);
            // Set last, so a failure at any earlier step leaves the helper unconnected and the
            // next getCredentials call tries again.
            _connected = true;
            log.info("Successfully connected to metadata server "+_omrHost+":"+_omrPort);
            
        } catch (Exception e) {
            // Every failure, checked or runtime, is turned into an OmrException carrying the
            // cause's message text.
            if (_cx != null) {
                try { _cx.close(); } catch (Exception ce) { }
                _cx = null;
            }
            throw new OmrException("Error connecting to metadata server "+_omrHost+":"+_omrPort+" "+e.getMessage());
        }
    }

    /**
     * Closes the connection to the metadata server.
     */
    public void close() throws OmrException {
        // Nothing to close if connect never completed.
        if (!_connected) return;
        log.info("Closing connection to metadata server "+_omrHost+":"+_omrPort);
        try {
            if (_factory != null) {
                _factory.closeOMRConnection();
            }
        } catch (Exception e) {
            throw new OmrException("Error closing metadata server connection "+_omrHost+":"+_omrPort,e);
        } finally {
            if (_cx != null) {
                _cx.close();
                _cx = null;
            }
        }
        
    }

    /**
     * Return all the matching user logins using the DefaultAuth auth domain that the invoking
     * user/service is associated with.
     * 
     * @return List of user logins - each login holds the user id, the stored password and the
     * decoded (clear text) password.
     * @throws OmrException if an error occurs accessing the Metadata server.
     */
    public List<Credential> getCredentials() throws OmrException {
        // Defaults to the DefaultAuth domain and includes logins inherited through groups.
        return getCredentials("DefaultAuth", true);
    }

    /**
     * Return all the matching user logins using the DefaultAuth auth domain that the invoking
     * user/service is associated with.
     *
     * @return List of user logins - each login holds the user id, the stored password and the
     * decoded (clear text) password.
     * @throws OmrException if an error occurs accessing the Metadata server.
     */
    public List<Credential> getCredentials(boolean includeGroupLogins) throws OmrException {
        return getCredentials("DefaultAuth", includeGroupLogins);
    }

    /**
     * Return all the matching user logins for the specified auth domain that the invoking
     * user/service is associated with.
     *
     * @return List of user logins - each login holds the user id, the stored password and the
     * decoded (clear text) password.
     * @throws OmrException if an error occurs accessing the Metadata server.
     */
    public List<Credential> getCredentials(String authDomain, boolean includeGroupLogins) throws OmrException {
        try {
            // Connects lazily, so callers need not call connect first.
            if (!_connected) connect();
            
            String username =
                getUsername();
            
            // The security interface is a narrowing of the same handle, so _iOMI must already be
            // set by connect.
            ISecurity_1_1 sec = ISecurity_1_1Helper.narrow(_iOMI);

            VariableArray2dOfStringHolder output = new VariableArray2dOfStringHolder();

            // PrimaryOnly is the inverse of includeGroupLogins: false sends YES, true sends NO.
            String primaryOnlyOpt = includeGroupLogins ? "NO" : "YES";        
            // MaxListLen limits the result to 100 rows. IncludeBlankPasswords YES means logins
            // without a password are returned too, so _asisPasswd may be blank.
            String[][] options = { { "PrimaryOnly",             primaryOnlyOpt },
                                   { "MaxListLen",             "100" },
                                   { "IncludeBlankPasswords",  "YES"   },
                                   { "IdentityInfo",           "YES"   }        
            };
        
            // Get auth credential for the user

            StringHolder holder = new StringHolder();
            // The returned handle is opaque and is only passed on to GetLoginForAuthDomain.
            sec.GetCredentials(username, holder);
            
            String credHandle = holder.value;
        
            // Get the login information for the specified auth domain.
            
            if (log.isDebugEnabled()) log.debug("Getting logins for user "+username+" for auth domain "+authDomain +
                                                " from "+_omrHost+":"+_omrPort);
            sec.GetLoginForAuthDomain(credHandle, authDomain, options, output);
            
            /* credential output is 2D array */

            String[][] val = output.value;
            // Only column 0 (login) and column 1 (stored password) of each row are read. An empty
            // result gives an empty list, not an exception.
            List<Credential> credentials = new ArrayList();
            for (int i=0;i<val.length;i++) {
                String login = val[i][0];
                String asisPasswd = val[i][1];
                String decodedPasswd = SasPasswordString.decode(val[i][1]);
                Credential cred = new Credential(login, decodedPasswd, asisPasswd);
                credentials.add(cred);
            }
            return credentials; 
        } catch (OmrException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new OmrException("Error in Metadata server access ",e);
        }
    }

    /**
     * Simple test harness to show how to retrieve user logins that the invoking user/service can run as.
     */
    public static void main(String[] args) throws Exception {
        OmrHelper omrHelper = null;
        
        System.setProperty("METASERVER",    "metaserver.example");
        System.setProperty("METAPORT",      "38561");
        System.setProperty("AUTHDOMAIN",    "Db32d1");
        System.setProperty("METASERVER",    "metaserver.example");
        

        try {

            String serverHost = null;
            int serverPort = -1;
            // METAPORT is parsed only when METASERVER is non-blank; otherwise the port stays -1
            // and the host stays null.
            String metaServer = System.getProperty("METASERVER");
            String metaPort = System.getProperty("METAPORT");
        
            if (!StringUtil.isEmptyIgnoreSpace(metaServer)) {
                serverHost = metaServer;
                serverPort = Integer.parseInt(metaPort);
            }
        
            String userId = System.getProperty("AGSUSERID");
            String authDomain = System.getProperty("AUTHDOMAIN" );
            String rhEngine = System.getProperty("RH_ENGINE");

            authDomain = !StringUtil.isEmptyIgnoreSpace(authDomain) ? authDomain : "Db32d1";
            userId = !StringUtil.isEmptyIgnoreSpace(userId) ? userId : "dbsvcuser";
            rhEngine = !StringUtil.isEmptyIgnoreSpace(rhEngine) ? rhEngine : "db2";
            
            Credential sorcred = null;
            Credential rhcred = null;
            Credential xamscred = null;
            
            System.out.println("Connecting to server "+serverHost+" on port "+serverPort);
            omrHelper = new OmrHelper(serverHost, serverPort);
            List<Credential> logins = omrHelper.getCredentials(authDomain, true);
        
            if (logins.size() == 0) {
                throw new ServiceException("No db/workspace credentials found for user "+omrHelper.getUsername()+" for auth domain "+authDomain +
                                            " but one is expected");
            }
            log.info("Found "+logins.size()+" matching logins for user "+userId+" on authdomain "+authDomain);
            
            // Each login is classed by its trimmed user id: equal to userId gives the sor
            // credential, equal to the auth domain name gives the xams one, and anything else
            // gives the rh one. A later match of the same kind overwrites an earlier one.
            for (Credential login : logins) {
                String username = login._username.trim();

                if (username.equals(userId)) {
                    sorcred = login;
                } else if (username.equals(authDomain)) {
                    xamscred = login;
                } else {
                    rhcred = login;
                }
            }

            if (sorcred == null) {
                log.info("No matching db/workspace sor credentials found for user "+omrHelper.getUsername()+" for auth domain "+authDomain +
                        " but one is expected");
            }
            
            if (!StringUtil.isEmptyIgnoreSpace(rhEngine) && rhcred == null) {
                log.info("No matching db/workspace rh credentials found for user "+omrHelper.getUsername()+" for auth domain "+authDomain +
                        " but one is expected");
            }
            
            if (sorcred != null) System.out.println("Credential "+sorcred._username);
            if (rhcred != null) System.out.println("Credential "+rhcred._username);
            if (xamscred != null) System.out.println("Credential "+xamscred._username);
            
        } catch (Throwable e) {
            log.error("Unexpected error in program ",e);
        } finally {
            // Runs even when the lookup fails, so the connection is released before exit.
            if (omrHelper != null) omrHelper.close();
        }
        System.exit(0);
    }
}
