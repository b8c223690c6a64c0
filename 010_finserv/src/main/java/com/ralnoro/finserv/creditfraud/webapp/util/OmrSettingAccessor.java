/*
 * Opens and queries a connection to a metadata server. A constructor first fixes the host and
 * port, and the servlet variant also reads the trusted user, password and default authentication
 * domain from the Spring bean "localJpsProperties". connect() then builds the remote handle and
 * metadata factory and marks the object connected. getCredentials and the software-component
 * property lookups throw OmrException until then, and close() releases the factory. Callers
 * therefore follow the order construct, connect, query, close.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.IOMIHelper;
import com.ralnoro.meta.SASOMI.ISecurity_1_1;
import com.ralnoro.meta.SASOMI.ISecurity_1_1Helper;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.services.connection.BridgeServer;
import com.ralnoro.services.connection.ConnectionFactoryInterface;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.ManualConnectionFactoryConfiguration;
import com.ralnoro.util.SasPasswordString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.StringHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Class <code>OmrSettingAccessor</code> provides utilities for reading data from the OMR.
 */
@SuppressWarnings("deprecation")
public class OmrSettingAccessor {
	private static final Log log = LogFactory.getLog(OmrSettingAccessor.class);

	private MdFactory _factory;
	private MdOMRConnection _connection;
	/**
	 * Remote handle narrowed in connect(); getCredentials views it as the security interface, and
	 * it is also installed into _connection.
	 */
	private IOMI _iOMI;
	/**
	 * Set true only at the end of a successful connect(); the query methods and close() check it
	 * first.
	 */
	private boolean _connected;
	private int _omrPort;
	private String _omrHost;
	private String _omrUser;
	private String _omrPassword;
	/**
	 * Used when the Spring properties give no non-empty metadata.domain value.
	 */
	private String _defaultAuthDomain = "DefaultAuth";

	private static final String OMR_PROPERTY_BEAN = "localJpsProperties";

	public OmrSettingAccessor(ServletContext servletContext) throws OmrException {
		try {
			WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
			Properties props = null;
			try {
				// Any failure here, including a missing bean or one that is not a Properties, is
				// reported as a missing properties bean.
				props = (Properties)ctx.getBean(OMR_PROPERTY_BEAN);
				if (log.isDebugEnabled()) {
					log.debug("OMR Properties : " + props.stringPropertyNames());
				}
			} catch (Exception e) {
				throw new OmrException("Did not find OMR properties bean : " + OMR_PROPERTY_BEAN);
			}
			String omrHost = props.getProperty("omr_host");
			// A missing or non-numeric omr_port makes parseInt throw, which the outer catch wraps
			// as an unexpected loading error.
			Integer omrPort =  Integer.parseInt(props.getProperty("omr_port"));
			String omrUser = props.getProperty("omr_user");
			String omrPassword = props.getProperty("omr_password");
			String omrAuthDomain = props.getProperty("metadata.domain");

			if ((omrHost == null) || (omrHost.isEmpty())){
				throw new OmrException("OMR Host name cannot be empty.");
			}
			// Accepts 0 through 65535 inclusive.
			if ( (omrPort < 0) || (omrPort > 0xFFFF) ) {
				throw new OmrException("OMR Port number must be between 0 and "+0xFFFF+".");
			}
			if ( (omrPassword == null) || omrPassword.isEmpty() ||
					(omrUser == null) || (omrUser.isEmpty()) ) {
				throw new OmrException("OMR trusted credential is missing.");
			}

			_omrHost = omrHost;
			_omrPort = omrPort;
			_omrUser = omrUser;
			_omrPassword = omrPassword;
			if (omrAuthDomain != null && !omrAuthDomain.isEmpty()){
				_defaultAuthDomain = omrAuthDomain;
			}
		} catch (OmrException e) {
			// Rethrown unchanged so validation messages are not wrapped by the generic handler
			// below.
			throw e;		
		} catch (Exception e) {
			throw new OmrException("Unexpected error when loading OMR properties.", e);
		}
	}

	/**
	 * Sets only host and port with the same checks; user and password stay null, so this object
	 * needs connect(user, password) rather than the no-argument connect().
	 */
	public OmrSettingAccessor(String omrHost, int omrPort) throws OmrException {
		if ( (omrHost == null) || (omrHost.isEmpty()) ){
			throw new OmrException("Host name cannot be empty.");
		}

		if ( (omrPort < 0) || (omrPort > 0xFFFF) ) {
			throw new OmrException("Port number must be between 0 and "+0xFFFF+".");
		}

		_omrHost = omrHost;
		_omrPort = omrPort;
	}

	public String getDefaultAuthDomain() {
		return _defaultAuthDomain;
	}

	public boolean connect() {
		return connect(_omrUser, _omrPassword);
	}

	/**
	 * Builds a bridge-server connection factory for the host and port, logs in with the given
	 * user, and wraps the returned remote object for the metadata factory. Any exception is logged
	 * and turned into a false return, leaving _connected unchanged.
	 */
	public boolean connect(String omrUser, String omrPassword) {
		try {
			// class id of the metadata server
			String serverClassId = "0217e202-b560-11db-ad91-001083ff6836";

			// Creates a CX real quick to get the handle to the OMI object
			// that
			// represents the connection to the OMR. This handle is sent to
			// any
			// subsequent methods of the API via the MdOMRConnection interface
			// object (see below).

			log.info("Attempt  to connect to metadata server " + _omrHost + ":" + _omrPort);
			ConnectionInterface cx = null;
			BridgeServer server = new BridgeServer(serverClassId, _omrHost, _omrPort);
			ManualConnectionFactoryConfiguration cxfConfig = new ManualConnectionFactoryConfiguration(server);
			ConnectionFactoryManager cxfManager = new ConnectionFactoryManager();
			ConnectionFactoryInterface cxf = cxfManager.getFactory(cxfConfig);
			cx = cxf.getConnection(omrUser, omrPassword);
			org.omg.CORBA.Object obj = cx.getObject();
			_iOMI = IOMIHelper.narrow(obj);

			// Creates the Metadata Manager to get everything else
			_factory = new MdFactoryImpl(false);
			// A new factory is created per connect() and its connection is pointed at the remote
			// handle, so later object-store queries go through the same login.
			_connection = _factory.getConnection();
			_connection.setCMRHandle(_iOMI);
			_connected = true;
			log.info("Successfully connected to metadata server " + _omrHost + ":" + _omrPort);
			return true;
		} catch (Exception e) {
			log.error("Error connecting to metadata server " + _omrHost + ":" + _omrPort, e);
			return false;
		}
	}

	/**
	 * Does nothing when never connected; otherwise closes the server connection and disposes the
	 * factory, wrapping any failure in OmrException.
	 */
	public void close() throws OmrException {
		if (!_connected) {
			return;
		}
		log.info("Closing connection to metadata server " + _omrHost + ":" + _omrPort);
		try {
			if (_factory != null) {
				_factory.closeOMRConnection();
				_factory.dispose();
			}
		} catch (Exception e) {
			throw new OmrException("Error closing metadata server connection " + _omrHost + ":" + _omrPort, e);
		}
	}

	/**
	 * Resolves username to a credential handle on the server, then asks for its logins in
	 * authDomain. Each returned row becomes a Credential built from column 0 as login, column 1
	 * both decoded and as received, and column 3 as identity name; column 2 is not read. An empty
	 * result gives an empty list, and any failure after the connection check is wrapped in
	 * OmrException.
	 */
	public List<OmrHelper.Credential> getCredentials(String authDomain, String username,
			boolean includeGroupLogins) throws OmrException {
		if (!_connected) {
			throw new OmrException("Please connect to a Metadata server first.");
		}

		try {
			ISecurity_1_1 sec = ISecurity_1_1Helper.narrow(_iOMI);
			VariableArray2dOfStringHolder output = new VariableArray2dOfStringHolder();
			// The flag is inverted into the PrimaryOnly option: true sends "NO" and false sends
			// "YES". The list is capped at 100 entries, and blank passwords and identity details
			// are requested.
			String primaryOnlyOpt = includeGroupLogins ? "NO" : "YES";
			String[][] options = new String[][] {
					{ "PrimaryOnly", primaryOnlyOpt }, { "MaxListLen", "100" },
					{ "IncludeBlankPasswords", "YES" }, { "IdentityInfo", "YES" } };
			StringHolder holder = new StringHolder();
			sec.GetCredentials(username, holder);
			String credHandle = holder.value;
			if (log.isDebugEnabled()) {
				log.debug("Getting logins for user " + username + "(" + credHandle + ") for auth domain " 
					+ authDomain + " from " + _omrHost + ":" + _omrPort);
			}
			sec.GetLoginForAuthDomain(credHandle, authDomain, options, output);
			String[][] val = output.value;

			List<OmrHelper.Credential> credentials = new ArrayList<OmrHelper.Credential>();
			for (String[] element : val) {
				String login = element[0];
				String asisPasswd = element[1];
				String decodedPasswd = SasPasswordString.decode(element[1]);
				String identityName = element[3];
				OmrHelper.Credential cred = new OmrHelper.Credential(login, decodedPasswd, asisPasswd, identityName);
				credentials.add(cred);
				if (log.isDebugEnabled()) {
					log.debug("Credentials of " + username
							+ " : login="
							+ cred._username
							+ ", idName="
							+ cred._identityName
						);
				}
			}
			return credentials;
		} catch (Exception e) {
			throw new OmrException("Error in Metadata server access ", e);
		}
	}
	
	/**
	 * Selects components whose Name equals appName exactly; appName is inserted into the search
	 * text as is.
	 */
	public Map<String, String> getSoftwareComponentAdvancedProperties(
		String appName) 
	throws OmrException{
		String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name='"+appName+"']\"/>";
		return loadSoftwareComponentAdvancedProperties(xmlSelect);
	}
	public Map<String, String> getSoftwareComponentAdvancedProperties(
			String appNamePart, String implName)
		throws OmrException{
		// Selects components whose Name contains both appNamePart and implName.
		String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name contains '"+appNamePart+"' and @Name contains '"+implName+"' ]\"/>";
		return loadSoftwareComponentAdvancedProperties(xmlSelect);
	}

	/**
	 * Runs the search against the foundation repository and merges properties from every matching
	 * component's property sets named "Application Configuration" (case ignored), mapping each
	 * property name to its default value. If several components define the same name, the one seen
	 * last wins because HashMap.put replaces. No match gives an empty map; any failure is logged
	 * and wrapped.
	 */
	private Map<String, String> loadSoftwareComponentAdvancedProperties(
			String xmlSelect) 
			throws OmrException {
		if (!_connected) {
			throw new OmrException("Please connect to a Metadata server first.");
		}
		try{
			MdOMIUtil omiUtil = _factory.getOMIUtil();
			CMetadata repository = omiUtil.getFoundationRepository();
			int flags = 384;  // search flags for getMetadataObjectsSubset

			log.info("xmlSelect = " + xmlSelect);
			// A fresh object store per call holds the objects the search loads.
			MdObjectStore store = _factory.createObjectStore();
			List<SoftwareComponent> softwareComponents = _factory.getOMIUtil().getMetadataObjectsSubset(
					store, repository.getFQID(), 
					"SoftwareComponent", flags, xmlSelect);
			
			log.debug("softwareComponents size = " + softwareComponents.size());
			Map<String, String> advProps = new HashMap<String, String>();
			for (Iterator it = softwareComponents.iterator(); it.hasNext() ;){
				SoftwareComponent softwareComponent = (SoftwareComponent) it.next();
				log.debug("softwareComponent = " + softwareComponent.toString());
				List propertySets = softwareComponent.getPropertySets();
				log.debug("propertySets size = " + propertySets.size());
				for ( Iterator it3 = propertySets.iterator(); it3.hasNext();){
					PropertySet propertySet = (PropertySet) it3.next();
					log.debug("propertySet = " + propertySet.toString());
					
					String propertySetName = propertySet.getPropertySetName();
					if (propertySetName.equalsIgnoreCase("Application Configuration")){
						List properties = propertySet.getSetProperties();
						log.debug("properties size = " + properties.size());
						for (Iterator it4 = properties.iterator(); it4.hasNext(); ){
							Property p = (Property) it4.next();
							advProps.put(p.getName(), p.getDefaultValue());
							log.info(p.getName() + " = " + p.getDefaultValue());
						}
					}
				}
			}
			
			return advProps;
			
		} catch (Exception e) {
			log.error("Error in properties retrieval" + e.getMessage());
			throw new OmrException("Error in properties retrieval: ", e);
		}
	}
}
