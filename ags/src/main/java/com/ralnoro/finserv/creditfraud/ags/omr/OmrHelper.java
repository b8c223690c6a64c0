/*
 * Connects to a metadata server at a given host and port and reads the logins of the current OS
 * user for an authentication domain. Each login comes back with its password both as stored and as
 * decoded. connect builds a connection factory for a bridge server, opens a connection with a
 * trusted-peer credential and narrows the remote object to IOMI. It then hands that object to a
 * metadata factory's connection as its handle. getCredentials connects on first use, and close
 * releases the metadata factory before the underlying connection. All connection state lives in
 * the instance fields.
 */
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

public class OmrHelper {

	private static final Logger log = LogManager.getLogger(OmrHelper.class, LogManager.LogComponent.OMRACCESS);

	private MdFactory _factory;
	private MdOMRConnection _connection;
	private IOMI _iOMI;
	private ConnectionInterface _cx;
	/**
	 * Set only at the end of a successful connect; getCredentials and close both test it.
	 */
	private boolean _connected;
	private int _omrPort;
	private String _omrHost;

	public OmrHelper(String omrHost, int omrPort) {

		_omrHost = omrHost;
		_omrPort = omrPort;
	}



	/**
	 * Uses the trimmed user.name property, with "@" and the USERDOMAIN property appended when that
	 * is non-blank. For example, "user" with domain "DOM" gives "user@DOM".
	 */
	public String getUsername() {

		String username = System.getProperty("user.name").trim();  // userid
	    String domain   = System.getProperty("USERDOMAIN"); // windows domain, not auth domain	
	    
	    if (!StringUtil.isEmptyIgnoreSpace(domain))
	    	username = username + "@" + domain;
	    
	    return username;
	}

	/**
	 * Each step needs the result of the one before: the factory from the configuration, the
	 * connection from the factory, and the remote object from the connection. The object must be
	 * narrowed before the metadata connection can take it as its handle. On any failure a partly
	 * opened connection is closed and cleared, and only the cause's message is carried into the
	 * OmrException.
	 */
	public void connect() throws OmrException {

		try {
			
			if (log.isDebugEnabled())
				log.debug("Attempt  to connect to metadata server " + _omrHost + ":" + _omrPort);

			BridgeServer server = null;
			ManualConnectionFactoryConfiguration cxfConfig = null;
			ConnectionFactoryInterface cxf = null;
			ConnectionFactoryManager cxfManager = null;

			ConnectionInterface cx = null;

			server = new com.ralnoro.services.connection.BridgeServer(
					"0217e202-b560-11db-ad91-001083ff6836", _omrHost, _omrPort);

			cxfConfig = new com.ralnoro.services.connection.ManualConnectionFactoryConfiguration(server);
			cxfManager = new com.ralnoro.services.connection.ConnectionFactoryManager();

			cxf = cxfManager.getFactory(cxfConfig);

			TrustedPeerCredential credential = new TrustedPeerCredential();

			cx = cxf.getConnection(credential);
			// Stored before the remaining steps so that the catch block can close it if narrowing
			// or the factory setup fails.
			_cx = cx;

			org.omg.CORBA.Object obj = cx.getObject();

			_iOMI = IOMIHelper.narrow(obj);

			_factory = new MdFactoryImpl(false);
			_connection = _factory.getConnection();
			_connection.setCMRHandle(_iOMI);
			// Set last, so it is true only after every step above has succeeded.
			_connected = true;
			
			log.info("Successfully connected to metadata server " + _omrHost + ":" + _omrPort);

		} catch (Exception e) {

			if (_cx != null) {
				try { _cx.close(); } catch (Exception ce) { }
				_cx = null;
			}
			throw new OmrException("Error connecting to metadata server " + _omrHost + ":" + _omrPort + " " +  e.getMessage());
		}
	}

	/**
	 * Does nothing unless a connect has succeeded. The finally block closes the underlying
	 * connection even when closing or disposing the factory throws. That failure is rethrown as an
	 * OmrException with its cause.
	 */
	public void close() throws OmrException {

		if (!_connected)
			return;

		log.info("Closing connection to metadata server " + _omrHost + ":" + _omrPort);
		try {
			
			if (_factory != null) {
				_factory.closeOMRConnection();
				_factory.dispose();
			}

		} catch (Exception e) {

			throw new OmrException("Error closing metadata server connection " + _omrHost + ":" + _omrPort, e);
		} finally {
			if (_cx != null) {
				_cx.close();
				_cx = null;
			}
		}
	}

	/**
	 * Both shorter overloads use the "DefaultAuth" domain; this one also includes group logins.
	 */
	public List<Credential> getCredentials() throws OmrException {
		
		return getCredentials("DefaultAuth", true);
	}
	
	public List<Credential> getCredentials(boolean includeGroupLogins) throws OmrException {
		
		return getCredentials("DefaultAuth", includeGroupLogins);
	}
	
	/**
	 * Connects if needed, then obtains a credential handle for getUsername() and lists that
	 * identity's logins in authDomain. A false includeGroupLogins sends PrimaryOnly=YES, and true
	 * sends NO. The options also cap the list at 100 entries and request blank-password logins and
	 * identity info. An OmrException passes through unchanged, while any other failure is wrapped
	 * in one with its cause.
	 */
	public List<Credential> getCredentials(String authDomain, boolean includeGroupLogins) throws OmrException {

		try {
			
			if (!_connected)
				connect();

			String username = getUsername();
			ISecurity_1_1 sec = ISecurity_1_1Helper.narrow(_iOMI);
			VariableArray2dOfStringHolder output = new VariableArray2dOfStringHolder();
			String primaryOnlyOpt = (includeGroupLogins ? "NO" : "YES");
			String[][] options = { { "PrimaryOnly", primaryOnlyOpt }, { "MaxListLen", "100" },
					{ "IncludeBlankPasswords", "YES" }, { "IdentityInfo", "YES" } };

			StringHolder holder = new StringHolder();
			// The handle arrives through the holder's value and is the first argument of the login
			// query below.
			sec.GetCredentials(username, holder);
			String credHandle = holder.value;

			if (log.isDebugEnabled())
				log.debug("Getting logins for user " + username + " for auth domain " + authDomain + " from " + _omrHost + ":" + _omrPort);

			sec.GetLoginForAuthDomain(credHandle, authDomain, options, output);

			String[][] val = output.value;

			List<Credential> credentials = new ArrayList<Credential>();

			// Each row holds the login name in column 0 and the stored password in column 1. The
			// stored value is kept next to its decoded form.
			for (int i = 0; i < val.length; i++) {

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

			throw new OmrException("Error in Metadata server access ", e);
		}

	}

	/**
	 * Command-line check that sets the server, port and auth domain as system properties and reads
	 * them back. It applies defaults for the user id, auth domain and engine, fetches the logins
	 * and prints which roles were found. Errors are logged, the helper is closed in finally, and
	 * the JVM exits with status 0.
	 */
	public static void main(String[] args) throws Exception {

		OmrHelper omrHelper = null;

		System.setProperty("METASERVER", "metaserver.example");
		System.setProperty("METAPORT", "38561");
		System.setProperty("AUTHDOMAIN", "Db32d1");
		System.setProperty("METASERVER", "metaserver.example");

		try {

			String serverHost = null;
			int serverPort = -1;

			String metaServer = System.getProperty("METASERVER");
			String metaPort = System.getProperty("METAPORT");

			// The port is parsed only when a server name is set; otherwise the host stays null and
			// the port stays -1.
			if (!StringUtil.isEmptyIgnoreSpace(metaServer)) {
				serverHost = metaServer;
				serverPort = Integer.parseInt(metaPort);
			}
			
			String userId = System.getProperty("AGSUSERID");
			String authDomain = System.getProperty("AUTHDOMAIN");
			String rhEngine = System.getProperty("RH_ENGINE");
			
			authDomain = (!StringUtil.isEmptyIgnoreSpace(authDomain) ? authDomain : "Db32d1");
			userId = (!StringUtil.isEmptyIgnoreSpace(userId) ? userId : "agsuser");
			rhEngine = (!StringUtil.isEmptyIgnoreSpace(rhEngine) ? rhEngine : "db2");

			
			Credential sorcred = null;
			Credential rhcred = null;
			Credential xamscred = null;

			System.out.println("Connecting to server " + serverHost + " on port " + serverPort);
			
			omrHelper = new OmrHelper(serverHost, serverPort);
			
			List<Credential> logins = omrHelper.getCredentials(authDomain, true);
			
			if (logins.size() == 0) {
				throw new ServiceException("No db/workspace credentials found for user " + omrHelper.getUsername() + " for auth domain " + authDomain +  " but one is expected");
			}
			log.info("Found " + logins.size() + " matching logins for user " + userId + " on authdomain " + authDomain);
			// A trimmed login name equal to the user id becomes the sor credential, and one equal
			// to the auth domain becomes the xams credential. Any other name becomes the rh
			// credential, and when several logins fall in one group the last one wins.
			for (Credential login : logins) {
				
				String username = login._username.trim();
				
				if (username.equals(userId)) {
					sorcred = login;
				}
				else if (username.equals(authDomain)) {
					xamscred = login;
				}
				else {
					rhcred = login;
				}
			}
			
			if (sorcred == null) {
				log.info("No matching db/workspace sor credentials found for user " + omrHelper.getUsername() + " for auth domain " + authDomain +  " but one is expected");
			}
			
			if (!StringUtil.isEmptyIgnoreSpace(rhEngine) && rhcred == null) {
				log.info("No matching db/workspace rh credentials found for user " + omrHelper.getUsername() + " for auth domain " + authDomain +  " but one is expected");
			}
			
			if (sorcred != null)
				System.out.println("Credential " + sorcred._username);
			if (rhcred != null)
				System.out.println("Credential " + rhcred._username);
			if (xamscred != null)
				System.out.println("Credential " + xamscred._username);

		} catch (Throwable e) {

			log.error("Unexpected error in program ", e);

		} finally {

			if (omrHelper != null)
				omrHelper.close();
		}

		System.exit(0);
	}

	/**
	 * A login name with its password as stored and as decoded. The package-private constructor
	 * limits creation to this package.
	 */
	public static class Credential {

		public String _username;
		public String _asisPasswd;
		public String _decodedPasswd;

		Credential(String username, String decodedPasswd, String asisPasswd) {

			this._username = username;
			this._decodedPasswd = decodedPasswd;
			this._asisPasswd = asisPasswd;
		}
	}
}
