/*
 * Reads the metadata server's host, port, user, password and optional auth domain from a Spring
 * properties bean (or takes host and port directly), opens a bridge connection to that server and
 * attaches its handle to a metadata factory. It then serves two kinds of lookup: a user's logins
 * for an auth domain, and configuration properties of software components found by an XMLSELECT
 * search. connect must succeed before any lookup, since each lookup checks _connected and throws
 * otherwise. The factory, bridge connection, bridge factory and server handle are shared state
 * that connect builds and that releaseConnection and close tear down.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.finserv.creditfraud.rules.service.RuleAbstractTest;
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

import javax.servlet.ServletContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.omg.CORBA.StringHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class OmrSettingAccessor {

	private static final Logger log = LogManager.getLogger(OmrSettingAccessor.class);

    // constants used to deal with metadata
    final static String OMR_INTERNAL_USER_DOMAIN = "@saspw";
    final static String OMR_SOFTWARE_NAME_ROOT = "FraudMgmtMid-Tier";

    private MdFactory _factory;
    private MdOMRConnection _connection;
    private IOMI _iOMI;
    /**
     * Set to true only after every step of connect succeeds; the lookup methods rely on it before
     * touching _factory or _iOMI.
     */
    private boolean _connected;

    // Bridge connection and its factory behind the current handle
    private ConnectionInterface _bridgeConnection;
    private ConnectionFactoryInterface _bridgeFactory;

    private int _omrPort;
    private String _omrHost;
    private String _omrUser;
    private String _omrPassword;



    /**
     * Used when the caller has no auth domain of its own; replaced by the metadata.domain property
     * when that is set and not empty.
     */
    private String _defaultAuthDomain = "DefaultAuth";

    private static final String OMR_PROPERTY_BEAN = "localJpsProperties";

    /**
     * Takes settings only from the Spring bean named by OMR_PROPERTY_BEAN and validates them; no
     * connection is opened here. Any OmrException raised in the body passes out unchanged, and
     * every other exception is wrapped with a generic message.
     */
    public OmrSettingAccessor(ServletContext servletContext) throws OmrException {
        try {
            WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);

            Properties props = null;
            try {
                props = (Properties)ctx.getBean(OMR_PROPERTY_BEAN);
                if (log.isDebugEnabled()){
                    // Works on a clone so that disguising the passwords for the debug log leaves
                    // the shared bean's values untouched.
                    Properties clonedProps = (Properties)props.clone();
                    clonedProps.setProperty("publish.password", RuleAbstractTest.getDisguisedPassword(clonedProps.getProperty("publish.password")));
                    clonedProps.setProperty("server.admin.password", RuleAbstractTest.getDisguisedPassword(clonedProps.getProperty("server.admin.password")));
                    clonedProps.setProperty("omr_password", RuleAbstractTest.getDisguisedPassword(clonedProps.getProperty("omr_password")));
                    clonedProps.setProperty("web.anonymous.password", RuleAbstractTest.getDisguisedPassword(clonedProps.getProperty("web.anonymous.password")));
                    clonedProps.setProperty("secure.password", RuleAbstractTest.getDisguisedPassword(clonedProps.getProperty("secure.password")));
                    log.debug("OMR Properties : " + clonedProps.toString() );
                }
            }
            catch (Exception e) {
                // Any failure in the block above ends here, including a missing bean, a bean that
                // is not a Properties object, or an error while building the debug log.
                throw new OmrException("Did not find OMR properties bean : " + OMR_PROPERTY_BEAN);
            }

            String omrHost = props.getProperty("omr_host");
            // A missing or non-numeric omr_port throws NumberFormatException, which surfaces as
            // the "Unexpected error" OmrException further down.
            Integer omrPort = Integer.parseInt(props.getProperty("omr_port"));

			String omrUser = props.getProperty("omr_user");

			String omrPassword = props.getProperty("omr_password");
            String omrAuthDomain = props.getProperty("metadata.domain");

            if (omrHost == null || omrHost.isEmpty()) {
                throw new OmrException ("OMR Host name cannot be empty.");
            }

            // Bounds are inclusive, so 0 and 65535 both pass.
            if (omrPort < 0 || omrPort > 65535) {
                throw new OmrException ("OMR Port number must be between 0 and 65535.");
            }

            // User and password are both required here, because the no-argument connect uses
            // exactly these values.
            if (omrPassword == null || omrPassword.isEmpty()
            		|| omrUser == null || omrUser.isEmpty()){
            	throw new OmrException ("OMR trusted credential is missing.");
            }

            this._omrHost = omrHost;
            this._omrPort = omrPort;
            this._omrUser = omrUser;
            this._omrPassword = omrPassword;
            // metadata.domain, when set, overrides the default auth domain
            if (omrAuthDomain != null && !omrAuthDomain.isEmpty()) {
            	this._defaultAuthDomain = omrAuthDomain;
            }
        }
        catch (OmrException e){
            // Rethrown as is so the specific validation messages are not rewrapped by the generic
            // catch below.
            throw e;
        }
        catch (Exception e) {
            throw new OmrException ("Unexpected error when loading OMR properties.", e);
        }
    }

    /**
     * Validates only host and port and leaves the stored user and password unset, so with this
     * constructor callers pass credentials to connect(user, password).
     */
    public OmrSettingAccessor(String omrHost, int omrPort) throws OmrException {
        if (omrHost == null || omrHost.isEmpty()) {
            throw new OmrException ("Host name cannot be empty.");
        }
        if (omrPort < 0 || omrPort > 65535) {
            throw new OmrException ("Port number must be between 0 and 65535.");
        }
        _omrHost = omrHost;
        _omrPort = omrPort;
    }


    public String getDefaultAuthDomain() {
        return _defaultAuthDomain;
    }

    public boolean connect() {
    	// Uses the credentials stored by the ServletContext constructor.
    	return connect(_omrUser, _omrPassword);
    }

    public boolean connect(String omrUser, String omrPassword) {
        try {
            // Drops any earlier connection first, so calling connect again does not leave the
            // previous factory and bridge open.
            releaseConnection();
            _connected = false;
            log.info("Attempt  to connect to metadata server " + this._omrHost + ":" + this._omrPort);

            ConnectionInterface cx = null;

            // Logical server ID of the metadata server
            String url = "0217e202-b560-11db-ad91-001083ff6836";

            // Create a new BridgeServer object and use it to create
            // a ManualConnectionFactoryConfiguration object
            BridgeServer server = new BridgeServer(url, _omrHost, _omrPort);
            ManualConnectionFactoryConfiguration cxfConfig = new ManualConnectionFactoryConfiguration(server);

            // Create a new ConnectionFactoryManager, and use it to create
            // an instance of a ConnectionFactory
            ConnectionFactoryManager cxfManager = new ConnectionFactoryManager();

            ConnectionFactoryInterface cxf = cxfManager.getFactory(cxfConfig);
            // Stored in fields as soon as each is created, so that if a later step fails the catch
            // block can still close them through releaseConnection.
            _bridgeFactory = cxf;

            //get a connection from the factory to the specified server
            cx = cxf.getConnection(omrUser, omrPassword);
            _bridgeConnection = cx;

            // Get a reference to the object after connection
            org.omg.CORBA.Object obj = cx.getObject();

            // This object can be narrowed to the IOMI class
            this._iOMI = IOMIHelper.narrow(obj);

            _factory = new MdFactoryImpl(false);
            _connection = _factory.getConnection();
            // The metadata factory's connection works over the bridge's server handle, so the
            // factory and the bridge are always released together.
            _connection.setCMRHandle(_iOMI);
            _connected = true;

            log.info("Successfully connected to metadata server " + this._omrHost + ":" + this._omrPort);
            return true;
        }
        catch (Exception e)
        {
            log.error("Error connecting to metadata server " + this._omrHost + ":" + this._omrPort, e);
            // Clears whatever part of the connection was built before the failure; the caller
            // learns of the failure only through the false result and the log.
            releaseConnection();
            return false;
        }
    }

    /**
     * Each resource is closed in its own try, so a failure closing the factory still lets the
     * bridge be closed, and every field ends up null.
     */
    private void releaseConnection() {
        try {
            if (_factory != null) {
                _factory.closeOMRConnection();
                _factory.dispose();
            }
        }
        catch (Exception e) {
            log.warn("Error closing metadata server connection " + this._omrHost + ":" + this._omrPort, e);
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
        }
        catch (Exception e) {
            log.warn("Error closing bridge connection " + this._omrHost + ":" + this._omrPort, e);
        }
        _bridgeConnection = null;
        try {
            if (_bridgeFactory != null) {
                // The factory is destroyed through its admin interface only after its connection
                // has been closed.
                _bridgeFactory.getAdminInterface().destroy();
            }
        }
        catch (Exception e) {
            log.warn("Error destroying bridge connection factory " + this._omrHost + ":" + this._omrPort, e);
        }
        _bridgeFactory = null;
    }

    /**
     * Does nothing unless connected. Unlike releaseConnection, a failure closing the factory is
     * thrown as OmrException, but the finally block still drops the factory and closes the bridge.
     */
    public void close() throws OmrException {
       if (!_connected) {
          return;
       }

       log.info("Closing connection to metadata server " + this._omrHost + ":" + this._omrPort);
       try {
          if (_factory != null) {
             _factory.closeOMRConnection();
             _factory.dispose();
          }
       }
       catch (Exception e) {
           throw new OmrException("Error closing metadata server connection " + this._omrHost + ":" + this._omrPort, e);
       }
       finally {
           _factory = null;
           closeBridge();
       }
    }



    /**
     * Resolves the user name to a credentials handle on the server, then asks for that handle's
     * logins in the given auth domain. Each returned row becomes one Credential holding both the
     * stored and the decoded password. Any server or parsing error is wrapped in OmrException.
     */
    public List<OmrHelper.Credential> getCredentials(String authDomain, String username, boolean includeGroupLogins) throws OmrException
    {
        if (!_connected) {
            throw new OmrException ("Please connect to a Metadata server first.");
        }

        try
        {
            ISecurity_1_1 sec = ISecurity_1_1Helper.narrow(_iOMI);

            VariableArray2dOfStringHolder output = new VariableArray2dOfStringHolder();

            // For example, includeGroupLogins = true gives PrimaryOnly = "NO", so logins held
            // through groups are returned too; false limits the result to the user's own logins.
            String primaryOnlyOpt = includeGroupLogins ? "NO" : "YES";
            String[][] options = {
                    {"PrimaryOnly", primaryOnlyOpt},
                    {"MaxListLen", "100"},
                    {"IncludeBlankPasswords", "YES"},
                    {"IdentityInfo", "YES"}
            };

            StringHolder holder = new StringHolder();
            // The server fills the holder with a handle that stands for the user; the login query
            // below takes this handle, not the plain name.
            sec.GetCredentials(username, holder);
            String credHandle = holder.value;

            if (log.isDebugEnabled()) {
            	log.debug("Getting logins for user " + username +  "(" + credHandle +") for auth domain " + authDomain + " from " + this._omrHost + ":" + this._omrPort);
            }
            sec.GetLoginForAuthDomain(credHandle, authDomain, options, output);

            String[][] rows = output.value;
            List<OmrHelper.Credential> credentials = new ArrayList<OmrHelper.Credential>();
            // Each row is read by position: column 0 is the login, 1 the password as stored, and 3
            // the identity name.
            for (String[] element : rows) {
                String login = element[0];
                String asisPasswd = element[1];
                // The stored form is kept next to the decoded one, so callers can use either form.
                String decodedPasswd = SasPasswordString.decode(element[1]);
                String identityName = element[3];
                OmrHelper.Credential cred = new OmrHelper.Credential(login, decodedPasswd, asisPasswd, identityName);
                credentials.add(cred);
                if (log.isDebugEnabled()) {
                    log.debug("Credentials of " + username +" : login=" + cred._username + ", idName=" + cred._identityName
                    		+ ", asis="+ RuleAbstractTest.getDisguisedPassword(cred._asisPasswd)
                    		+ ", decoded="+ RuleAbstractTest.getDisguisedPassword(cred._decodedPasswd));
                }
            }

            return credentials;
        }
        catch (Exception e) {
			throw new OmrException ("Error in Metadata server access ", e);
        }
    }

	public Map<String, String> getSoftwareComponentProperties(String appName)
			throws OmrException {

        String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name='" + appName + "']\"/>";

	    return loadSoftwareComponentProperties(xmlSelect);
	}


    /**
     * Matches components whose name contains both parts, in any position; for "Mid-Tier" and
     * "impl1", a name holding both substrings matches.
     */
    public Map<String, String> getSoftwareComponentProperties(String appNamePart,
														String implName)
    		throws OmrException {

        // Must support names with multiple parts, do a "like" search on each part
        String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name contains '"
            + appNamePart + "' and @Name contains '" + implName +
            "' ]\"/>";
    	return loadSoftwareComponentProperties(xmlSelect);
    }

    /**
     * Searches the foundation repository and merges the configurable properties of every matching
     * component into one map. No match gives an empty map, not an error.
     */
    private Map<String, String> loadSoftwareComponentProperties(String xmlSelect)
    		throws OmrException{


        if (!_connected) {
            throw new OmrException ("Please connect to a Metadata server first.");
        }

        try {
        	/*
        	 * Metadata access:
        	 *   Get the handle to the util class
        	 */


        	MdOMIUtil omiUtil = _factory.getOMIUtil();

            // Query flags for the metadata search
            int flags = 392;

            // Output:  Log the search parameter
            log.info("xmlSelect = " + xmlSelect);

            /*
             * Metadata Query:
             *   Create a MetadataObjectStore
             */
            MdObjectStore store = _factory.createObjectStore();
            Map<String, String> publicProperties = new HashMap<String, String>();
            Map<String, String> privateProperties = new HashMap<String, String>();
            Map<String, String> returnProperties = new HashMap<String, String>();

            /*
             * Use the utility routine to get the subset of SoftwareComponents
             * matching the XMLSELECT searchString.
             */
            List<SoftwareComponent> checkList = omiUtil.getMetadataObjectsSubset(store, omiUtil.getFoundationReposID(), "SoftwareComponent", flags, xmlSelect);

            /*
             * Loop through the results. For each SoftwareComponent, use the utility
             * routine to extract the public and private properties.
             */

            if (checkList.size() != 0) {
                for (SoftwareComponent obj : checkList) {
                    // Both maps are shared across all matches, so when two components define the
                    // same key, the one handled later wins.
                    ConfigurablePropertiesUtil.getObjectProperties(store, obj.getId(), publicProperties, privateProperties);
                }
            }

        	returnProperties.putAll(publicProperties);
        	// Private values are added after public ones, so a key present in both keeps its
        	// private value.
        	returnProperties.putAll(privateProperties);

        	return returnProperties;
        }
        catch (Exception e) {
            log.error("Error in properties retrieval"+e.getMessage());
            throw new OmrException("Error in properties retrieval: ", e);
        }
    }

	/**
	 * Same exact-name search as getSoftwareComponentProperties, but the result holds only the
	 * "Application Configuration" property sets.
	 */
	public Map<String, String> getSoftwareComponentAdvancedProperties(String appName)
			throws OmrException {

        String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name='" + appName + "']\"/>";

	    return loadSoftwareComponentAdvancedProperties(xmlSelect);
	}


    /**
     * Same two-part "contains" search as above, read through the Application Configuration loader.
     */
    public Map<String, String> getSoftwareComponentAdvancedProperties(String appNamePart,
														String implName)
    		throws OmrException {

        // Must support names with multiple parts, do a "like" search on each part
        String xmlSelect = "<XMLSELECT Search=\"SoftwareComponent[@Name contains '"
            + appNamePart + "' and @Name contains '" + implName +
            "' ]\"/>";

    	return loadSoftwareComponentAdvancedProperties(xmlSelect);
    }

    /*
     * Collects the properties of the "Application Configuration" property sets
     * of the matching software components.
     */
    @SuppressWarnings("unchecked")
	private Map<String, String> loadSoftwareComponentAdvancedProperties(String xmlSelect)
    		throws OmrException{


        if (!_connected) {
            throw new OmrException ("Please connect to a Metadata server first.");
        }

        try {
        	/*
        	 * Metadata access:
        	 *   Get the handle to the util class
        	 */

        	MdOMIUtil omiUtil = _factory.getOMIUtil();

        	CMetadata repository = omiUtil.getFoundationRepository();

            // Query flags for the metadata search
            int flags = 384;

            // Output:  Log the search parameter
            log.info("xmlSelect = " + xmlSelect);

            MdObjectStore store = _factory.createObjectStore();
            List<SoftwareComponent> softwareComponents = null;
        	Map<String, String> advProps  = null;
        	Iterator<SoftwareComponent> it   = null;

            // Unlike the plain loader, this search names the repository by its FQID.
            softwareComponents = _factory.getOMIUtil().getMetadataObjectsSubset(
            		store,

            		repository.getFQID(), "SoftwareComponent", flags, xmlSelect);

            log.debug("softwareComponents size = " + softwareComponents.size());

            advProps = new HashMap<String, String>();
            it = softwareComponents.iterator();

            while (it.hasNext()) {
            	SoftwareComponent softwareComponent = it.next();
            	log.debug("softwareComponent = " + softwareComponent.toString());
            	List<PropertySet> propertySets = softwareComponent.getPropertySets();
            	log.debug("propertySets size = " + propertySets.size());
            	Iterator<PropertySet> propertySetIterator = propertySets.iterator();
            	while (propertySetIterator.hasNext()) {
            		PropertySet propertySet = propertySetIterator.next();
            		log.debug("propertySet = " + propertySet.toString());
            		String propertySetName = propertySet.getPropertySetName();

            		// Matched without regard to case; every other property set of the component is
            		// skipped.
            		if (propertySetName.equalsIgnoreCase("Application Configuration")) {
            			List<Property> properties = propertySet.getSetProperties();
            			log.debug("properties size = " + properties.size());
            			Iterator<Property> propertyIterator = properties.iterator();
            			while (propertyIterator.hasNext()) {
            				Property p = propertyIterator.next();
            				// Keyed by property name with the default value as its value; a name
            				// repeated in several sets or components keeps the value put last.
            				advProps.put(p.getName(),p.getDefaultValue());
            				log.info(p.getName() + " = " + p.getDefaultValue());
            			}
            		}
            	}
            }
	        return advProps;
        }
        catch (Exception e) {
            log.error("Error in properties retrieval"+e.getMessage());
            throw new OmrException("Error in properties retrieval: ", e);
        }
    }
}
