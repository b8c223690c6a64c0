package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.common.util.StringUtil;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.StringHolder;

/**
 * Helper class that provides access to the OMR (Meta Data repository). It will be used
 * to get credentials for input/output servers that are defined in the OMR.
 */
public class OmrHelper { 

	/*
	 * Static fields
	 */
	private static final Log log = LogFactory.getLog(OmrHelper.class);
	
	/*
	 * Fields
	 */
	private MdFactory _factory;

    private MdOMRConnection _connection;
    
    private IOMI _iOMI;

    private ConnectionInterface _cx;
    
    private boolean _connected;

    private int _omrPort;

    private String _omrHost;
    
	/*
	 * Constructors
	 */
	public OmrHelper(final String omrHost, final int omrPort) {
		_omrHost = omrHost;
	    _omrPort = omrPort;
	}

	/*
	 * Public Methods
	 */

	/**
	 * Get the user name for the App Server JVM process.
	 * @return The user name for the App Server JVM process.
	 */
	public String getUsername() {
		// user.name is trimmed, and a non-blank USERDOMAIN system property is appended, e.g. "svc"
		// and "CORP" give "svc@CORP".
		String username = System.getProperty("user.name").trim();
		final String domain = System.getProperty("USERDOMAIN");
		if (!(StringUtil.isEmptyIgnoreSpace(domain))) {
			username = username + "@" + domain;
		}
	
		return username;
	}
	
	/**
	 * Connect to the OMR
	 * @throws OmrException
	 */
	public void connect() throws OmrException {
		// Any failure is rethrown as OmrException. Only the cause's message is copied into the
		// text, and the cause itself is not attached.
		try {
			if (log.isDebugEnabled()) {
				log.debug("Attempt  to connect to metadata server " + _omrHost + ":" + _omrPort );
			}
			ConnectionInterface cx = null;
			
			// Create target server representation from static data
			BridgeServer server = new BridgeServer("0217e202-b560-11db-ad91-001083ff6836", _omrHost, _omrPort);
			
			// Create a Connection Factory Configuration
			ManualConnectionFactoryConfiguration cxfConfig = new ManualConnectionFactoryConfiguration(server);
			
			// Create a Connection Factory Manager
			ConnectionFactoryManager cxfManager = new ConnectionFactoryManager();
			
			// Get an instance of the connection factory
			ConnectionFactoryInterface cxf = cxfManager.getFactory(cxfConfig);
			
			// Create a credential object
			TrustedPeerCredential cred = new TrustedPeerCredential();
			
			// Get a connection from the factory
			cx = cxf.getConnection( cred );
			_cx = cx;
			
			// Get the object contained in the connection
			org.omg.CORBA.Object obj = cx.getObject();
			
			// This static method narrows a CORBA Object to an IOMI reference
			_iOMI = IOMIHelper.narrow( obj );
			
			// _connected is set last, so a failed connect leaves it false and the next
			// getCredentials call tries again.
			_factory = new MdFactoryImpl();
		    _connection = _factory.getConnection();
		    _connection.setCMRHandle(_iOMI);
		    _connected = true;
		    log.info("Successfully connected to metadata server " + _omrHost + ":" + _omrPort);
		} 
		catch (Exception e) {
			if (_cx != null) {
				try { _cx.close(); } catch (Exception ignored) { }
				_cx = null;
			}
			throw new OmrException("Error connecting to metadata server " + _omrHost + ":" + _omrPort + " " + e.getMessage());
		}
	}
	
	/**
	 * Close connection to OMR.
	 * @throws OmrException
	 */
	public void close() throws OmrException {
		// Closing a helper that never connected does nothing.
		if (!_connected) {
			return;
		}
		log.info("Closing connection to metadata server " + _omrHost + ":" + _omrPort);
		try {
			if (_factory!=null) {
				_factory.closeOMRConnection();
			}
			if (_cx != null) {
				_cx.close();
				_cx = null;
			}
		}
		catch (Exception e) {
			throw new OmrException("Error closing metadata server connection " + _omrHost + ":" + _omrPort, e);
		}
	}
	
	/**
	 * Gets credentials defined in OMR for the DefaultAuth domain, including group logins.
	 */
	public List<Credential> getCredentials() throws OmrException {
		return getCredentials("DefaultAuth", true);
	}

	public List<Credential> getCredentials(final boolean includeGroupLogins) throws OmrException {
		return getCredentials("DefaultAuth", includeGroupLogins);
	}

	
	/**
	 * Gets credentials defined in OMR
	 * @param includeGroupLogins Whether to get logins of only primary group to which the user belongs
	 * to or to get all primary and group logins for domain.
	 */
	public List<Credential> getCredentials(final String authDomain, final boolean includeGroupLogins) throws OmrException {
		// Connects on first use, so callers need not call connect themselves.
		try {
			if (!_connected) {
				connect();
			}
			final String username = getUsername();
			// Narrow to ISecurity interface reference
			ISecurity_1_1 sec = ISecurity_1_1Helper.narrow(_iOMI);
			VariableArray2dOfStringHolder output = new VariableArray2dOfStringHolder();
			// PrimaryOnly is the inverse of includeGroupLogins: true sends "NO", false sends
			// "YES".
			final String primaryOnlyOpt = includeGroupLogins ? "NO" : "YES";
			
			// Define options for calls
			final String[][] options = {
			    	{"PrimaryOnly", primaryOnlyOpt},
			    	{"MaxListLen", "100"}, // Return max of 100 entries,
			    	{"IncludeBlankPasswords", "YES"}, //Passwords are returned in next value.
			    	{"IdentityInfo", "YES"} //Credential handles are also returned
			};

			// Establish CredHandle, used later to read credential info
			StringHolder holder = new StringHolder();
			// The credential handle for the process user must be obtained before logins can be
			// read for an auth domain.
			sec.GetCredentials(username, holder);
			final String credHandle = holder.value;
			if (log.isDebugEnabled()) {
				log.debug("Getting logins for user " + username + " for auth domain " + authDomain  + " from " + _omrHost + ":" + _omrPort);
			}
			
			// Make call to Metadata server
		    sec.GetLoginForAuthDomain(credHandle, authDomain, options, output);
		    
		    // Process the output
		    final String val[][] = output.value;
			final List<Credential> credentials = new ArrayList();
		    // Each row holds the login in column 0 and the stored password in column 1. Blank
		    // passwords are included because of the IncludeBlankPasswords option.
		    for (int i = 0; i < val.length; i++){
		    	final String login = val[i][0];
		    	final String asisPasswd = val[i][1];
		    	final String decodedPasswd = SasPasswordString.decode(val[i][1]);
		    	// Keep both the decoded and the as-is password
		    	final Credential cred = new Credential(login, decodedPasswd, asisPasswd);
		    	credentials.add(cred);
		    }
		    return credentials;
		}
		catch (OmrException e) {
			throw e;
		}
		catch (Exception e) {
			throw new OmrException("Error in Metadata server access ", e);
		}
	}
	
	/*
	 * Inner Classes 
	 */
	/** 
	 * Used to hold details about a credential as defined in the OMR.
	 */
	public static class Credential {
		public String _username;
		public String _asisPasswd;
		public String _decodedPasswd;

		/**
		 * The argument order is decoded before as-is, which differs from the field order.
		 */
		Credential(String username, String decodedPasswd, String asisPasswd) {
			_username = username;
			_decodedPasswd = decodedPasswd;
			_asisPasswd = asisPasswd;
		}
	}

}
