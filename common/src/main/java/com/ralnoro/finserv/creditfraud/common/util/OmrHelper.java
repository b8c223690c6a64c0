package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.common.util.StringUtil;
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
import com.ralnoro.services.connection.TrustedPeerCredential;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.omg.CORBA.StringHolder;

/**
 * This class is used to get information from metadata.
 *
 * It uses a trusted peer connection to a metadata server and retrieves
 * credentials from metadata for users and groups.
 * 
 * Metadata server information is loaded from three sources: - the constructor -
 * from a metadataConfig.xml file - the SASCONFIG environment variable
 */
public class OmrHelper implements AutoCloseable {

	private final static Logger log = LogManager.getLogger(OmrHelper.class);

	private static final String NAME_METACFGFILE = "metadata configuration file ";
	private static final String NAME_METASERVER = "metadata server";
	private static final String DEFAULT_METACFGFILE = "metadataConfig.xml";

	private static final String OPT_DOMAIN = "-authdomain";
	private static final String OPT_CFG = "-config";
	private static final String OPT_HOST = "-host";
	private static final String OPT_PORT = "-port";
	private static final String OPT_USAGE = "-usage";
	private static final String OPT_TRACE = "-trace";
	private static final String OPT_HELP = "-help";

	private static final String OPT_DOMAIN_USAGE = OPT_DOMAIN
			+ " <domain name>";
	private static final String OPT_CFG_USAGE = OPT_CFG + " <path to file>";
	private static final String OPT_HOST_USAGE = OPT_HOST + " <host name>";
	private static final String OPT_PORT_USAGE = OPT_PORT + " <port number>";

	private ConnectionFactoryManager _cxfManager;
	private ConnectionFactoryInterface _cxf;
	private ConnectionInterface _cx;
	private MdFactory _factory;
	private MdOMRConnection _connection;
	private IOMI _iOMI;
	private boolean _connected = false;

	private final int _omrPort;
	private final String _omrHost;

	private final AtomicReference<String> cfgpath = new AtomicReference<String>();
	private MetaServerConfig _cfgConnected;

	/**
	 * Create an instance using the host and port information to connect to a
	 * metadata server.
	 * 
	 * @param arg_omrHost
	 *            host name for metadata service for connecting
	 * @param arg_omrPort
	 *            port for the metadata service for connecting to it
	 */
	public OmrHelper(String arg_omrHost, int arg_omrPort) {
		_omrHost = arg_omrHost;
		_omrPort = arg_omrPort;
	}

	/**
	 * Create an instance.
	 */
	public OmrHelper() {
		// relying on metadataConfig.xml file or environment variables to connect
		_omrHost = null;
		_omrPort = -1;
	}

	/**
	 * Create an instance, passing a log level to the logger.
	 * 
	 * @param logLevel
	 *            a log level, from the log4j class Level
	 */
	public OmrHelper(Level logLevel) {
		this();
		log.atLevel(logLevel);
	}

	/**
	 * Get the user name, including a domain name if one was specified in the
	 * "USERDOMAIN" system property.
	 * 
	 * @return properly formatted user name in the format "user.name" + "@" +
	 *         USERDOMAIN.
	 */
	public String getUsername() {
		// Example: user.name "user1" with USERDOMAIN "CORP" gives "user1@CORP". USERDOMAIN is read
		// as a system property, not an environment variable.
		String username = System.getProperty("user.name").trim();
		String domain = System.getProperty("USERDOMAIN");
		if (!StringUtil.isEmptyIgnoreSpace(domain)) {
			username += "@" + domain;
		}
		return username;
	}
	/**
	 * Make a connection to a metadata server. The list of metadata servers can
	 * come from various locations, depending on
	 * {@link #getOtherMetadataServers()}.
	 * 
	 * This program should be run by an OS user that has a metadata server
	 * connection that the SAS environment trusts.
	 * 
	 * @throws OmrException
	 *             if metadata servers can't be found or connected to
	 */
	public void connect() throws OmrException {
		Collection<MetaServerConfig> msCfgs = null;
		try {
			msCfgs = getOtherMetadataServers();
		} catch (Exception ex) {
			throw new OmrException("Could not find a metadata server", ex);
		}
		// try connecting to each metadata server until one is connected to
		for (MetaServerConfig msCfg : msCfgs) {
			if (connect(msCfg)) {
				break;
			}
		}
		if (!_connected) {
			throw new OmrException("Could not connect to a metadata server");
		}
	}

	/**
	 * Establish one connection with a metadata server.
	 * 
	 * @param msCfg
	 *            a metadata server configuration to use
	 * @return true if successfully connected to server
	 */
	private boolean connect(MetaServerConfig msCfg) {
		// These locals shadow the final fields; each server is tried with its own host and port,
		// and the fields keep their constructed values.
		String _omrHost = msCfg.getHostName();
		int _omrPort = msCfg.getPort();
		log.debug("Connecting to " + msCfg.toString());
		try {
			BridgeServer server = new BridgeServer(
					"0217e202-b560-11db-ad91-001083ff6836", _omrHost, _omrPort);
			ManualConnectionFactoryConfiguration cxfConfig = new ManualConnectionFactoryConfiguration(
					server);

			_cxfManager = new ConnectionFactoryManager();
			_cxf = _cxfManager.getFactory(cxfConfig);

			TrustedPeerCredential cred = new TrustedPeerCredential();
			_cx = _cxf.getConnection(cred);

			org.omg.CORBA.Object obj = _cx.getObject();
			_iOMI = IOMIHelper.narrow(obj);

			_factory = new MdFactoryImpl(false);
			_connection = _factory.getConnection();
			_connection.setCMRHandle(_iOMI);
			// This is set only after every step above succeeded; any exception leaves it false and
			// triggers the cleanup below.
			_connected = true;

			_cfgConnected = msCfg;
			log.info("Connected to " + msCfg.toString());
		} catch (Exception e) {
			log.warn("Error connecting to metadata server " + msCfg.toString(),
					e);
		}
		if (!_connected) {
			// A failed attempt releases whatever was partly built, so the next server in the list
			// starts from empty handles.
			close();
		}
		return _connected;
	}

	/**
	 * Get a set of metadata server configurations from known sources. If a host
	 * and port are set in this object, use those first. If a metadata
	 * configuration file path is set in this object, use that next. If a
	 * metadata configuration file path is set in the SASCONFIG environment
	 * variable, use that last.
	 * 
	 * @return the full set of metadata server configurations collected from all
	 *         known sources of possible configurations
	 */
	public Collection<MetaServerConfig> getOtherMetadataServers() {
		Collection<MetaServerConfig> metaConfigs = new ArrayList<MetaServerConfig>();

		// server info from construction of this object
		if (_omrHost != null && _omrPort > 0) {
			metaConfigs.add(new MetaServerConfig(_omrHost, _omrPort));
		}

		// server info from this object's reference to a configuration
		String configPath = cfgpath.get();
		if (configPath != null) {
			Collection<MetaServerConfig> moreConfigs = null;
			try {
				moreConfigs = getClusteredMetadataServers(configPath);
			} catch (Exception e) {
				log.warn("Error accessing configuration " + configPath, e);
			}
			if (moreConfigs != null && !moreConfigs.isEmpty()) {
				metaConfigs.addAll(moreConfigs);
				// Returning here means SASCONFIG is not consulted once the set configuration path
				// yields at least one server.
				return metaConfigs;
			}
		}

		// server info from where the deployed system expects configurations
		configPath = System.getenv("SASCONFIG");
		if (configPath != null) {
			Collection<MetaServerConfig> moreConfigs = null;
			try {
				// SASCONFIG names a directory; the default file name is appended to it.
				configPath = configPath + "/" + DEFAULT_METACFGFILE;
				moreConfigs = getClusteredMetadataServers(configPath);
			} catch (Exception e) {
				log.warn(
						"Error accessing SASCONIFG based configuration "
								+ configPath, e);
			}
			if (moreConfigs != null && !moreConfigs.isEmpty()) {
				metaConfigs.addAll(moreConfigs);
				return metaConfigs;
			}
		}

		// return what we found
		return metaConfigs;
	}

	/**
	 * Get a set of metadata servers as listed in the metadata configuration
	 * file.
	 * 
	 * @param configPath
	 *            full path to the metadata configuration file
	 * @return a set of metadata servers for a clustered deployment
	 * @throws Exception
	 *             an error accessing a metadata configuration file
	 */
	public Collection<MetaServerConfig> getClusteredMetadataServers(
			String configPath) throws Exception {
		// The path must already be in normal form, compared ignoring case;
		// "/cfg/../etc/metadataConfig.xml" normalizes to "/etc/metadataConfig.xml" and is
		// rejected, not resolved.
		String normalized_path = Paths.get(configPath).normalize().toString();
		if(!normalized_path.equalsIgnoreCase(Paths.get(configPath).toString()))
			throw new Exception("invalid Path error, path should remain the same after normalizing.");
		Collection<MetaServerConfig> metaConfigs = new ArrayList<MetaServerConfig>();
		File metadataConfigFile = new File(normalized_path);

		if (!metadataConfigFile.exists()) {
			// if the file does not exist, throw an exception
			log.error("Missing " + NAME_METACFGFILE + configPath);
			throw new Exception("Missing " + NAME_METACFGFILE + configPath);
		} else {
			InputStream metadataConfigStream = null;

			try {
				metadataConfigStream = new FileInputStream(metadataConfigFile);
				XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				// External entities and DTDs are switched off, so the parser reads only what is in
				// this file.
				xmlInputFactory.setProperty(
						"javax.xml.stream.isSupportingExternalEntities", false);
				xmlInputFactory.setProperty("javax.xml.stream.supportDTD",
						false);
				XMLStreamReader xmlStreamReader = xmlInputFactory
						.createXMLStreamReader(metadataConfigStream);

				String host = null;
				String port = null;

				while (xmlStreamReader.hasNext()) {
					int eventType = xmlStreamReader.next();

					switch (eventType) {
					case XMLStreamConstants.START_ELEMENT:
					case XMLStreamConstants.START_DOCUMENT:
						if ("TCPIPConnection".equalsIgnoreCase(xmlStreamReader
								.getLocalName())) {
							try {
								String name = xmlStreamReader
										.getAttributeValue(null, "Name");
								if (name == null || !name.toUpperCase()
										.contains("METADATA")) {
									log.info("Found TCPIPConnection element "
											+ "but name does not include \"Metadata\"");
									// This continues the while loop, not the switch, so the
									// element is skipped and parsing goes on.
									continue;
								}
								host = xmlStreamReader.getAttributeValue(null,
										"HostName");
								// A missing HostName or Port throws into the inner catch, which
								// logs it and skips only this element; the rest of the file is
								// still read.
								if (host == null) {
									throw new Exception(
											"Missing HostName attribute in metadataConfig.xml file");
								}
								port = xmlStreamReader.getAttributeValue(null,
										"Port");
								if (port == null) {
									throw new Exception(
											"Missing Port attribute in metadataConfig.xml file");
								}

								MetaServerConfig msc = new MetaServerConfig(
										host, port);
								// Repeated host and port pairs are added once, as far as
								// MetaServerConfig equality detects them.
								if (!metaConfigs.contains(msc)) {
									MetaServerConfig c = new MetaServerConfig(
											host, port);
									log.debug("Found metadata server " + c
											.toString());
									metaConfigs.add(c);
								}
							} catch (Exception se) {
								// invalid metadata server configuration for
								// metadata server
								log.warn("Invalid Metadata Server Configuration",
										se);
							}
						}
						break;

					}
				}
			} catch (FileNotFoundException e) {
				throw new Exception("Missing Metadata Configuration file: "
						+ configPath + "/" + DEFAULT_METACFGFILE);
			} catch (XMLStreamException e) {
				throw new Exception("Malformed Metadata Configuration file: "
						+ configPath + "/" + DEFAULT_METACFGFILE, e);
			} finally {
				if (metadataConfigStream != null) {
					try {
						metadataConfigStream.close();
					} catch (IOException ioe) {
					}
				}
			}
		}

		return metaConfigs;
	}

	/**
	 * Close the connection to the metadata server that is established.
	 */
	@Override
	public void close() {
		String cfgString = "unknown";
		if (_cfgConnected != null)
			cfgString = _cfgConnected.toString();

		log.info("Closing connection to " + cfgString);
		// Each resource is released in its own try, so one failure does not stop the rest; all
		// handles are nulled afterwards, so a second call does nothing but log.
		if (_factory != null) {
			try {
				_factory.closeOMRConnection();
				_factory.dispose();
			} catch (Exception e) {
				log.debug("Error closing connection to " + cfgString, e);
			}
		}
		if (_cx != null) {
			try {
				_cx.close();
			} catch (Exception e) {
				log.debug("Error closing connection to " + cfgString, e);
			}
		}
		if (_cxf != null) {
			try {
				_cxf.getAdminInterface().destroy();
			} catch (Exception e) {
				log.debug("Error closing connection to " + cfgString, e);
			}
		}
		if (_cxfManager != null) {
			try {
				_cxfManager.getConnectionResources().getThreadPool().term();
			} catch (Exception e) {
				log.debug("Error closing connection to " + cfgString, e);
			}
		}
		_connected = false;

		_cfgConnected = null;
		_connection = null;
		_iOMI = null;
		_factory = null;
		_cx = null;
		_cxf = null;
		_cxfManager = null;
	}

	/**
	 * Get the credentials for the OS user running program, using the default
	 * authentication domain for OS users, including group logins if they exist.
	 * 
	 * This will connect to any discoverable metadata server as needed.
	 * 
	 * @return the credentials found for the user
	 * @throws OmrException
	 *             an error getting credentials
	 * @see #connect()
	 */
	public List<Credential> getCredentials() throws OmrException {
		return getCredentials("DefaultAuth", true);
	}

	/**
	 * Get the credentials for the OS user running program, using the default
	 * authentication domain for OS users, optionally including group logins.
	 * 
	 * This will connect to any discoverable metadata server as needed.
	 * 
	 * @param includeGroupLogins
	 *            specifies whether group logins are included
	 * @return the credentials found for the user
	 * @throws OmrException
	 *             an error getting credentials
	 * @see #connect()
	 */
	public List<Credential> getCredentials(boolean includeGroupLogins)
			throws OmrException {
		return getCredentials("DefaultAuth", includeGroupLogins);
	}
	
	/**
	 * Get the credentials for the OS user running program, using the specified
	 * authentication domain for OS users, optionally including group logins.
	 * 
	 * This will connect to any discoverable metadata server as needed.
	 * 
	 * @param authDomain
	 *            specifies the authentication domain for the user
	 * @param includeGroupLogins
	 *            specifies whether group logins are included
	 * @return the credentials found for the user
	 * @throws OmrException
	 *             an error getting credentials
	 * @see #connect()
	 */
	public List<Credential> getCredentials(String authDomain,
			boolean includeGroupLogins) throws OmrException {

		// will fetch info from this object's host and port, metadataConfig.xml,
		// or environment variables
		if (!_connected) {
			// Connects on first use; later calls reuse the open connection until close().
			connect();
		}

		String username = getUsername();
		String msgInfo = "unknown";
		if (_cfgConnected != null)
			msgInfo = _cfgConnected.toString();
		msgInfo = "user=" + username + ", authdomain=" + authDomain
				+ " from metadata server " + msgInfo;

		ISecurity_1_1 sec = ISecurity_1_1Helper.narrow(_iOMI);
		VariableArray2dOfStringHolder output = new VariableArray2dOfStringHolder();
		// PrimaryOnly is the inverse of includeGroupLogins: asking for group logins sends "NO".
		String primaryOnlyOpt = (includeGroupLogins) ? "NO" : "YES";

		// MaxListLen limits the returned list to 100 logins.
		String options[][] = { { "PrimaryOnly", primaryOnlyOpt },
				{ "MaxListLen", "100" }, { "IncludeBlankPasswords", "YES" },
				{ "IdentityInfo", "YES" } };
		try {
			StringHolder holder = new StringHolder();
			sec.GetCredentials(username, holder);
			String credHandle = holder.value;
			log.debug("Getting credentials for " + msgInfo);
			sec.GetLoginForAuthDomain(credHandle, authDomain, options, output);
		} catch (Exception e) {
			throw new OmrException("Unable to get credentials for "
					+ msgInfo, e);
		}

		String[][] val = output.value;
		List<Credential> credentials = new ArrayList<Credential>();
		// Each row holds the login at index 0, the encoded password at 1 and the identity name at
		// 3; index 2 is not read.
		for (String[] element : val) {
			String login = element[0];
			String asisPasswd = element[1];
			String identityName = element[3];

			String decodedPasswd;
			try {
				decodedPasswd = SasPasswordString.decode(element[1]);
			} catch (SasPasswordEncodingException e) {
				log.debug("Unable to get credentials for " + msgInfo, e);
				// The first password that cannot be decoded ends the loop, returning only the
				// credentials collected before it.
				return credentials;
			}

			Credential cred = new Credential(login, decodedPasswd, asisPasswd,
					identityName);
			credentials.add(cred);
		}

		return credentials;
	}

	/**
	 * Retrieves properties for all SoftwareComponents that match the supplied
	 * appName name.
	 * 
	 * @param appName
	 *            the application name to search
	 * @return a map of name/value pairs for all properties found
	 * @throws OmrException
	 *             if properties can't be retrieved from metadata based on the
	 *             search
	 */
	public Map<String, String> getSoftwareComponentProperties(String appName)
			throws OmrException {
		String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name='"
				+ appName + "']\"/>";
		return loadSoftwareComponentProperties(xmlSelect);
	}

	public Map<String, String> getSoftwareComponentProperties(
			String appNamePart, String implName) throws OmrException {
		String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name contains '"
				+ appNamePart + "' and @Name contains '" + implName + "' ]\"/>";
		return loadSoftwareComponentProperties(xmlSelect);
	}

	private Map<String, String> loadSoftwareComponentProperties(
			String xmlSelect) throws OmrException {
		if (!_connected) {
			connect();
		}
		try {
			MdOMIUtil omiUtil = _factory.getOMIUtil();
			int flags = 392;
			log.info("xmlSelect = " + xmlSelect);
			MdObjectStore store = _factory.createObjectStore();
			Map<String, String> publicProperties = new java.util.HashMap<String, String>();
			Map<String, String> privateProperties = new java.util.HashMap<String, String>();
			Map<String, String> returnProperties = new java.util.HashMap<String, String>();
			List<SoftwareComponent> checkList = omiUtil.getMetadataObjectsSubset(
					store, omiUtil.getFoundationReposID(),
					"SoftwareComponent", flags, xmlSelect);

			if (checkList.size() != 0) {
				for (SoftwareComponent obj : checkList) {
					ConfigurablePropertiesUtil.getObjectProperties(store,
							obj.getId(), publicProperties, privateProperties);
				}
			}
			// Private properties are added after public ones, so a private value replaces a public
			// value with the same name.
			returnProperties.putAll(publicProperties);
			returnProperties.putAll(privateProperties);
			return returnProperties;
		} catch (Exception e) {
			log.error("Error in properties retrieval" + e.getMessage());
			throw new OmrException("Error in properties retrieval: ", e);
		}
	}

	/**
	 * Retrieves Advanced properties for all SoftwareComponents that match the
	 * supplied appName name.
	 * 
	 * @param appName
	 *            the application name to search
	 * @return a map of name/value pairs for all properties found
	 * @throws OmrException
	 *             if properties can't be retrieved from metadata based on the
	 *             search
	 */
	public Map<String, String> getSoftwareComponentAdvancedProperties(
			String appName) throws OmrException {
		String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name='"
				+ appName + "']\"/>";
		return loadSoftwareComponentAdvancedProperties(xmlSelect);
	}

	public Map<String, String> getSoftwareComponentAdvancedProperties(
			String appNamePart, String implName) throws OmrException {
		String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name contains '"
				+ appNamePart + "' and @Name contains '" + implName + "' ]\"/>";
		return loadSoftwareComponentAdvancedProperties(xmlSelect);
	}

	private Map<String, String> loadSoftwareComponentAdvancedProperties(
			String xmlSelect) throws OmrException {
		if (!_connected) {
			connect();
		}
		try {
			MdOMIUtil omiUtil = _factory.getOMIUtil();
			CMetadata repository = omiUtil.getFoundationRepository();
			int flags = 384;
			log.info("xmlSelect = " + xmlSelect);
			MdObjectStore store = _factory.createObjectStore();

			List<SoftwareComponent> softwareComponents = _factory
					.getOMIUtil().getMetadataObjectsSubset(
							store, repository.getFQID(),
							"SoftwareComponent", flags, xmlSelect);

			log.debug("softwareComponents size = " + softwareComponents.size());
			Map<String, String> advProps = new HashMap<String, String>();
			Iterator<SoftwareComponent> componentIterator = softwareComponents
					.iterator();
			while (componentIterator.hasNext()) {
				SoftwareComponent softwareComponent = componentIterator.next();
				log.debug("softwareComponent = "
						+ softwareComponent.toString());
				List<PropertySet> propertySets = softwareComponent
						.getPropertySets();

				log.debug("propertySets size = " + propertySets.size());
				Iterator<PropertySet> propertySetIterator = propertySets
						.iterator();
				while (propertySetIterator.hasNext()) {
					PropertySet propertySet = propertySetIterator.next();
					log.debug("propertySet = " + propertySet.toString());
					String propertySetName = propertySet.getPropertySetName();
					// Only the "Application Configuration" property set is read, matched ignoring
					// case.
					if (propertySetName
							.equalsIgnoreCase("Application Configuration"))
					{
						List<Property> properties = propertySet
								.getSetProperties();
						log.debug("properties size = " + properties.size());
						Iterator<Property> propertyIterator = properties
								.iterator();
						while (propertyIterator.hasNext()) {
							Property p = propertyIterator.next();
							// Properties from all matching components share one map; a later
							// component's value replaces an earlier one with the same name. The
							// default value is what is stored.
							advProps.put(p.getName(), p.getDefaultValue());
							log.info(p.getName() + " = "
									+ p.getDefaultValue());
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

	/**
	 * Set a metadata configuration file path to be used by this instance, in
	 * order to get metadata server configurations.
	 * 
	 * @param path
	 *            full path of a metadata configuration file
	 */
	public void setMetaConfigPath(String path) {
		String fullPath = path;
		// A path not ending in "xml" is taken as a directory: "/opt/cfg" becomes
		// "/opt/cfg/metadataConfig.xml".
		if (!fullPath.endsWith("xml")) {
			fullPath = path + "/" + DEFAULT_METACFGFILE;
		}
		File metadataConfigFile = new File(fullPath);
		if (metadataConfigFile.exists()) {
			log.debug("Setting " + NAME_METACFGFILE + " to " + fullPath);
			// The path is kept only if the file exists; otherwise the earlier path, if any, stays
			// in effect.
			cfgpath.set(fullPath);
		} else {
			log.error("Invalid path to " + NAME_METACFGFILE + fullPath);
		}
	}

	/**
	 * Log instructions for command line usage.
	 */
	public static void usage() {
		log.info(
				OmrHelper.class.getCanonicalName() + " " + OPT_USAGE);
		log.info(OmrHelper.class.getCanonicalName() + " " + OPT_DOMAIN_USAGE
				+ " " + OPT_TRACE + " [" + OPT_HOST_USAGE + " "
				+ OPT_PORT_USAGE + " ] [" + OPT_CFG_USAGE + "]");
	}

	/**
	 * Print a list of user names from metadata. Optionally, a different
	 * metadata server, authentication domain, or metadata configuration file
	 * path can be specified. To see usage info, specify {@link #OPT_USAGE} as
	 * an argument to this method.
	 * 
	 * @param args
	 *            optional arguments to change defaults for authentication
	 *            domain, metadata server connection, and metadata configuration
	 *            file path
	 */
	public static void main(String[] args) {

		String configpath = null;

		String authdomain = null;

		String host = null;
		boolean opt_trace = false;

		boolean opt_usage = false;
		int port = -1;
		int argc = 0;

		// Parsing stops at the end of the arguments or at the first empty argument.
		for (String arg = getCmdArg(args, argc++); !StringUtil.isEmpty(arg); arg = getCmdArg(args, argc++)) {
			String val = null;

			if (OPT_USAGE.equals(arg) || OPT_HELP.equals(arg)) {
				opt_usage = true;
				continue;
			}

			if (OPT_TRACE.equals(arg)) {
				opt_trace = true;
				continue;
			}

			// every other option takes a value
			val = getCmdArg(args, argc++);
			if (val == null) {
				break;
			}

			if (OPT_PORT.equals(arg)) {
				try {
					// An unparsable port is logged and leaves the port at -1, which makes the
					// given host be ignored below.
					port = new Integer(val);
				} catch (NumberFormatException e) {
					log.error("bad opt", e);
				}
				continue;
			}

			if (OPT_HOST.equals(arg)) {
				host = val;
				continue;
			}

			if (OPT_DOMAIN.equals(arg)) {
				authdomain = val;
				continue;
			}

			if (OPT_CFG.equals(arg)) {
				configpath = val;
				continue;
			}

		}

		// print usage on request and exit w/o error
		if (opt_usage) {
			usage();
			System.exit(0);
		}

		OmrHelper omrH = null;
		// Host and port are used only together; otherwise the helper relies on the configuration
		// file or SASCONFIG.
		if (host != null && port > 0) {
			omrH = new OmrHelper(host, port);
		} else {
			omrH = new OmrHelper();
		}

		if (opt_trace) {
			log.atLevel(Level.TRACE);
		}

		if (configpath != null) {
			omrH.setMetaConfigPath(Paths.get(configpath).normalize().toString());
		}

		List<Credential> logins = null;
		try {
			// Without -authdomain, authdomain is still null here and is passed on as is.
			logins = omrH.getCredentials(authdomain, true);
		} catch (OmrException e) {
			// warn user, they should probably check the command arguments used
			log.error("Unexpected error in program ", e);
			usage();
		} finally {
			// The connection is closed before the results are printed; printing needs only the
			// returned list and the local user name.
			omrH.close();
		}

		if (logins != null) {
			String username = omrH.getUsername();

			log.info("Found " + logins.size() + " accounts for " + username);
			for (Credential login : logins)
				log.info(login.toString());

			log.info("End of accounts for " + username);
		}

		System.exit(0);
	}

	/**
	 * Return an element from an array of arguments, or null if an element isn't there.
	 * @param argv    command line arguments
	 * @param i       an element number
	 * @return the element at the specified index in the Array, or null
	 */
	private static String getCmdArg(String[] argv, int i) {
		if (argv.length <= i) {
			return null;
		} else {
			return argv[i];
		}
	}

	/**
	 * Holds one login from metadata, with the password both as returned and decoded.
	 */
	public static class Credential {
		public String _username;
		public String _asisPasswd;
		public String _decodedPasswd;
		public String _identityName;

		public Credential(String username, String decodedPasswd,
				String asisPasswd, String identityName) {
			_username = username;
			_decodedPasswd = decodedPasswd;
			_asisPasswd = asisPasswd;
			_identityName = identityName;
		}

		/**
		 * The password fields are left out because main logs each credential with this method.
		 */
		@Override
		public String toString() {
			StringBuilder bldr = new StringBuilder();

			bldr.append("user:");
			bldr.append(_username);
			bldr.append(":");
			bldr.append(_identityName);
			bldr.append(":");

			return bldr.toString();
		}
	}
}
