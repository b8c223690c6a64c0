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
import com.ralnoro.metadata.util.ConfigurablePropertiesUtil;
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
 * Container to access Omr settings in Metadata server.
 * <p>
 * This handles connection and disconnection to Metadata server.
 */
public class OmrSettingAccessor {
	private static final Log log = LogFactory.getLog(OmrSettingAccessor.class);

	// Suffix for username
	static final String OMR_INTERNAL_USER_DOMAIN = "@saspw";

	// Root name used for software name,
	// e.g. FraudMgmtMid-Tier:fmappserv1@127.0.0.1
	static final String OMR_SOFTWARE_NAME_ROOT = "FraudMgmtMid-Tier";

	/** How to access the metadata server. */
	private MdFactory _factory;
	private MdOMRConnection _connection;
	private IOMI _iOMI;
	private boolean _connected;

	/** Bridge connection and its factory behind the current handle. */
	private ConnectionInterface _bridgeConnection;
	private ConnectionFactoryInterface _bridgeFactory;

	/** Settings needed to connect to an OMR server. */
	private int _omrPort;
	private String _omrHost;
	private String _omrUser;
	private String _omrPassword;

	/** Default authentication domain, overridable by the metadata.domain property */
	private String _defaultAuthDomain = "DefaultAuth";

	/** Bean Id of JPS properties */
	private static final String OMR_PROPERTY_BEAN = "localJpsProperties";

	/**
	 * Reads settings from the Spring bean "localJpsProperties". Any failure other than
	 * OmrException is wrapped, so callers only ever see OmrException. Host, user and password must
	 * be non-empty. The auth domain stays "DefaultAuth" unless metadata.domain is set and
	 * non-empty.
	 */
	public OmrSettingAccessor(ServletContext servletContext) throws OmrException {
		try {
			WebApplicationContext ctx = WebApplicationContextUtils
				.getRequiredWebApplicationContext(servletContext);
			Properties props = null;
			
			try {
				// A missing bean or one that is not a Properties both end up as this single
				// message, so props is non-null after this block.
				props = (Properties) ctx.getBean(OMR_PROPERTY_BEAN);
				if (log.isDebugEnabled()) {
					log.debug("OMR Properties : " + props.stringPropertyNames());
				}
			} catch (Exception e) {
				// This happens when running locally and the OMR properties are not set in it
				throw new OmrException("Did not find OMR properties bean : " + OMR_PROPERTY_BEAN);
			}
			
			String omrHost = props.getProperty("omr_host");
			// A missing or non-numeric omr_port makes parseInt throw. The outer catch reports it
			// as "Unexpected error..." rather than as a range error.
			Integer omrPort = Integer.parseInt(props.getProperty("omr_port"));
			String omrUser = props.getProperty("omr_user");
			String omrPassword = props.getProperty("omr_password");
			String omrAuthDomain = props.getProperty("metadata.domain");
			
			if (omrHost == null || omrHost.isEmpty()) {
				throw new OmrException("OMR Host name cannot be empty.");
			}
			if (omrPort < 0 || omrPort > 65535) {
				throw new OmrException("OMR Port number must be between 0 and 65535.");
			}
			if (omrPassword == null || omrPassword.isEmpty() || omrUser == null || omrUser.isEmpty()) {
				throw new OmrException("OMR trusted credential is missing.");
			}
			
			_omrHost = omrHost;
			_omrPort = omrPort;
			_omrUser = omrUser;
			_omrPassword = omrPassword;
			if (omrAuthDomain != null && !omrAuthDomain.isEmpty()) {
				_defaultAuthDomain = omrAuthDomain;
			}
		} catch (OmrException e) {
			throw e;
		} catch (Exception e) {
			throw new OmrException("Unexpected error when loading OMR properties.", e);
		}
	}

	/**
	 * Constructor of OMR setting accessor.
	 * 
	 * @param omrHost
	 *          Metadata server Host name.
	 * @param omrPort
	 *          The port number to connect to OMR server
	 * @throws OmrException
	 */
	public OmrSettingAccessor(String omrHost, int omrPort) throws OmrException {
		// This constructor sets no user or password, so connect() with no arguments passes nulls.
		// Use connect(user, password) with it.
		if (omrHost == null || omrHost.isEmpty()) {
			throw new OmrException("Host name cannot be empty.");
		}
		if (omrPort < 0 || omrPort > 65535) {
			throw new OmrException("Port number must be between 0 and 65535.");
		}
		_omrHost = omrHost;
		_omrPort = omrPort;
	}


	/**
	 * Get the default Authorization domains load from a JPS property.
	 * 
	 * @return The default Authorization domain.
	 */
	public String getDefaultAuthDomain() {
		return _defaultAuthDomain;
	}


	/**
	 * Connect to the metadata server using the configured credentials.
	 * 
	 * @return true, if it can connect to the metadata server.
	 */
	public boolean connect() {
		return connect(_omrUser, _omrPassword);
	}

	/**
	 * Connect to the metadata server using specified userName & password.
	 * 
	 * @param omrUser
	 *          The userId
	 * @param omrPassword
	 *          The password
	 * @return true, if it can connect to the metadata server.
	 */
	public boolean connect(String omrUser, String omrPassword) {
		// Each call builds a new bridge connection and replaces _iOMI, _factory and _connection.
		// Failures are logged and returned as false, never thrown. _connected becomes true only
		// after the handle is attached.
		try {
			releaseConnection();
			_connected = false;
			log.info("Attempt  to connect to metadata server " + _omrHost + ":" + _omrPort);
			ConnectionInterface cx = null;
			// connection pool manager is not needed for our purpose
			BridgeServer server = new BridgeServer("0217e202-b560-11db-ad91-001083ff6836",
				_omrHost, _omrPort);

			ManualConnectionFactoryConfiguration cxfConfig = new ManualConnectionFactoryConfiguration(
				server);
			ConnectionFactoryManager cxfManager = new ConnectionFactoryManager();
			ConnectionFactoryInterface cxf = cxfManager.getFactory(cxfConfig);
			_bridgeFactory = cxf;

			cx = cxf.getConnection(omrUser, omrPassword);
			_bridgeConnection = cx;
			org.omg.CORBA.Object obj = cx.getObject();
			_iOMI = IOMIHelper.narrow(obj);

			// The factory is bound to the CORBA handle from the bridge connection, so later
			// metadata calls run in that session.
			_factory = new MdFactoryImpl(false);
			_connection = _factory.getConnection();

			_connection.setCMRHandle(_iOMI);
			_connected = true;
			log.info("Successfully connected to metadata server " + _omrHost + ":" + _omrPort);
			return true;
		} catch (Exception e) {
			log.error("Error connecting to metadata server " + _omrHost + ":" + _omrPort, e);
			releaseConnection();
			return false;
		}
	}

	private void releaseConnection() {
		try {
			if (_factory != null) {
				_factory.closeOMRConnection();
				_factory.dispose();
			}
		} catch (Exception e) {
			log.warn("Error closing metadata server connection " + _omrHost + ":" + _omrPort, e);
		}
		_factory = null;
		_connection = null;
		closeBridge();
	}

	private void closeBridge() {
		try {
			if (_bridgeConnection != null) {
				_bridgeConnection.close();
			}
		} catch (Exception e) {
			log.warn("Error closing bridge connection " + _omrHost + ":" + _omrPort, e);
		}
		_bridgeConnection = null;
		try {
			if (_bridgeFactory != null) {
				_bridgeFactory.getAdminInterface().destroy();
			}
		} catch (Exception e) {
			log.warn("Error destroying bridge connection factory " + _omrHost + ":" + _omrPort, e);
		}
		_bridgeFactory = null;
	}

	/**
	 * Closing OMR Connection, it should be called always to avoid socket leaks.
	 * 
	 * @throws OmrException
	 */
	public void close() throws OmrException {
		// Returns without doing anything unless connect() succeeded at least once. _connected is
		// left as it is.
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
			throw new OmrException("Error closing metadata server connection " + _omrHost + ":"
				+ _omrPort, e);
		} finally {
			_factory = null;
			closeBridge();
		}
	}

	/**
	 * Get the credentials for specified authentication domain.
	 * 
	 * @param authDomain
	 *          The authentication domain, fraudms_rules.
	 * @param username
	 *          The userId
	 * @param includeGroupLogins
	 *          Also return logins inherited from groups, not only the primary ones.
	 * @return The decoded user credential information.
	 * @throws OmrException
	 */
	public List<OmrHelper.Credential> getCredentials(String authDomain, String username,
		boolean includeGroupLogins) throws OmrException {
		// Requires a successful connect(). Any lookup or decoding failure is rethrown as
		// OmrException.
		if (!_connected) {
			throw new OmrException("Please connect to a Metadata server first.");
		}
		try {
			// must cast to interface 1.1, not 1.0

			ISecurity_1_1 sec = ISecurity_1_1Helper.narrow(_iOMI);
			VariableArray2dOfStringHolder output = new VariableArray2dOfStringHolder();

			// PrimaryOnly is the inverse of includeGroupLogins: true sends "NO", so logins
			// inherited from groups are returned too. At most 100 logins come back. Blank
			// passwords are included, so decoded passwords can be empty.
			String primaryOnlyOpt = (includeGroupLogins ? "NO" : "YES");
			String[][] options = new String[][] { { "PrimaryOnly", primaryOnlyOpt },
				{ "MaxListLen", "100" }, { "IncludeBlankPasswords", "YES" }, { "IdentityInfo", "YES" }, };

			StringHolder holder = new StringHolder();
			// The user name is first resolved to a credential handle. The login lookup takes that
			// handle, not the name.
			sec.GetCredentials(username, holder);
			String credHandle = holder.value;

			if (log.isDebugEnabled()) {
				log.debug("Getting logins for user " + username + "(" + credHandle
					+ ") for auth domain " + authDomain + " from " + _omrHost + ":" + _omrPort);
			}
			sec.GetLoginForAuthDomain(credHandle, authDomain, options, output);
			String[][] val = output.value;

			List<OmrHelper.Credential> credentials = new ArrayList<OmrHelper.Credential>();
			// Row layout: column 0 is the login, 1 the encoded password and 3 the identity name.
			// Column 2 is not read. The encoded and decoded passwords are both kept. No rows gives
			// an empty list.
			for (String[] element : val) {
				String login = element[0];
				String asisPasswd = element[1];
				String decodedPasswd = SasPasswordString.decode(element[1]);
				String identityName = element[3];
				OmrHelper.Credential cred = new OmrHelper.Credential(login, decodedPasswd, asisPasswd,
					identityName);
				credentials.add(cred);
				if (log.isDebugEnabled()) {
					log.debug("Credentials of " + username + " : " 
						+ "login=" + cred._username 
						+ ", idName=" + cred._identityName);
				}
			}

			return credentials;

		} catch (Exception e) {
			throw new OmrException("Error in Metadata server access ", e);
		}

	}

	/**
	 * Get the properties of the software component with the specified name.
	 * 
	 * @param appName
	 *          The software component name.
	 * @return Map containing properties name, property value as Key Value pair for specified
	 *         SoftwareComponent
	 * @throws OmrException
	 */
	public Map<String, String> getSoftwareComponentProperties(String appName) throws OmrException {
		// For example, appName "FraudMgmtMid-Tier" gives <XMLSELECT
		// Search="SoftwareComponent[@Name='FraudMgmtMid-Tier']"/>, an exact name match.
		String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name='" + appName + "']\"/>";
		return loadSoftwareComponentProperties(xmlSelect);
	}

	/**
	 * Get the properties of the software components whose name contains appNamePart and implName.
	 * 
	 * @param appNamePart
	 *          First part the Application Name String.
	 * @param implName
	 *          Second part the Application Name String.
	 * @return Map containing properties name, property value as Key Value pair for specified
	 *         SoftwareComponent
	 * @throws OmrException
	 */
	public Map<String, String> getSoftwareComponentProperties(String appNamePart, String implName)
		throws OmrException {
		String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name contains '" + appNamePart
			+ "' and @Name contains '" + implName + "' ]\"/>";
		return loadSoftwareComponentProperties(xmlSelect);
	}

	/**
	 * Searches the foundation repository. All matching components fill the same two maps, so with
	 * several matches the later component's value wins for a shared key. No match gives an empty
	 * map.
	 */
	private Map<String, String> loadSoftwareComponentProperties(String xmlSelect)
		throws OmrException {
		if (!_connected) {
			throw new OmrException("Please connect to a Metadata server first.");
		}
		try {
			MdOMIUtil omiUtil = _factory.getOMIUtil();
			// including public & private properties
			int flags = 392;
			log.info("xmlSelect = " + xmlSelect);
			MdObjectStore store = _factory.createObjectStore();

			Map<String, String> publicProperties = new HashMap<String, String>();
			Map<String, String> privateProperties = new HashMap<String, String>();
			Map<String, String> returnProperties = new HashMap<String, String>();

			List<SoftwareComponent> checkList = omiUtil.getMetadataObjectsSubset(store,
				omiUtil.getFoundationReposID(), "SoftwareComponent", flags, xmlSelect);
			if (checkList.size() != 0) {
				// usually, there will be only one node
				for (SoftwareComponent obj : checkList) {
					ConfigurablePropertiesUtil.getObjectProperties(store, obj.getId(), publicProperties,
						privateProperties);
				}
			}
			returnProperties.putAll(publicProperties);
			// Private values are added after public ones, so a private property overrides a public
			// one with the same name.
			returnProperties.putAll(privateProperties);
			return returnProperties;

		} catch (Exception e) {
			log.error("Error in properties retrieval" + e.getMessage());
			throw new OmrException("Error in properties retrieval: ", e);
		}
	}

	/**
	 * Same search strings as getSoftwareComponentProperties, but values come from the components'
	 * property sets instead.
	 */
	public Map<String, String> getSoftwareComponentAdvancedProperties(String appName)
		throws OmrException {
		String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name='" + appName + "']\"/>";
		return loadSoftwareComponentAdvancedProperties(xmlSelect);
	}

	public Map<String, String> getSoftwareComponentAdvancedProperties(String appNamePart,
		String implName) throws OmrException {
		String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name contains '" + appNamePart
			+ "' and @Name contains '" + implName + "' ]\"/>";
		return loadSoftwareComponentAdvancedProperties(xmlSelect);
	}

	/**
	 * Only property sets named "Application Configuration" (any case) are read. Each property's
	 * default value is stored under its name, and a later set or component overwrites an earlier
	 * key. No match gives an empty map.
	 */
	private Map<String, String> loadSoftwareComponentAdvancedProperties(String xmlSelect)
		throws OmrException {
		if (!_connected) {
			throw new OmrException("Please connect to a Metadata server first.");
		}
		try {
			MdOMIUtil omiUtil = _factory.getOMIUtil();
			CMetadata repository = omiUtil.getFoundationRepository();
			
			int omiFlags = 384;
			log.info("xmlSelect = " + xmlSelect);
			MdObjectStore store = _factory.createObjectStore();
			List<SoftwareComponent> softwareComponents = _factory.getOMIUtil()
				.getMetadataObjectsSubset(store, repository.getFQID(), "SoftwareComponent", omiFlags,
					xmlSelect);

			log.debug("softwareComponents size = " + softwareComponents.size());
			Map<String, String> advProps = new HashMap<String, String>();
			// Iterate over software components
			for (Iterator<SoftwareComponent> it = softwareComponents.iterator(); it.hasNext();) {
				SoftwareComponent softwareComponent = it.next();
				// display
				log.debug("softwareComponent = " + softwareComponent.toString());
				List<PropertySet> propertySets = softwareComponent.getPropertySets();

				log.debug("propertySets size = " + propertySets.size());
				// Iterate over its property sets
				for (Iterator<PropertySet> propertySetIterator = propertySets.iterator(); propertySetIterator
					.hasNext();) {
					PropertySet propertySet = propertySetIterator.next();
					log.debug("propertySet = " + propertySet.toString());
					// is this the advanced property set?
					String propertySetName = propertySet.getPropertySetName();
					if (propertySetName.equalsIgnoreCase("Application Configuration")) {
						List<Property> properties = propertySet.getSetProperties();
						log.debug("properties size = " + properties.size());
						// Iterate over the property set's properties
						for (Iterator<Property> propertyIterator = properties.iterator(); propertyIterator
							.hasNext();) {
							Property p = propertyIterator.next();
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
