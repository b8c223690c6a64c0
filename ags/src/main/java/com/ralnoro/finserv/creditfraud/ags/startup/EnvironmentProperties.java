/*
 * Builds one settings object for the alert engine from one of two sources. loadConfigProperties
 * first looks for an XML parameter file, named by the agsXmlConfigFile system property or
 * defaulting to ../etc/ags_parms.xml under user.dir. If the file exists, its AGSPARMS name/value
 * pairs are passed to setProperty, and password-like values are decoded. Otherwise the key=value
 * file named by the propFile system property is read line by line through the same setProperty
 * switch, the required database settings are checked, and database and keystore logins are fetched
 * from the metadata server through OmrHelper and stored on the instance.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.omr.OmrException;
import com.ralnoro.finserv.creditfraud.ags.omr.OmrHelper;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Mutable holder of string settings; every field stays null until a loader or setter assigns it,
 * so callers must treat an unset value as null rather than empty.
 */
public class EnvironmentProperties implements Constants {

    /**
     * Shared by all static loaders and by the XML error handler below.
     */
    private static final Logger log = LogManager.getLogger(Controller.class, LogManager.LogComponent.CONTROLLER);

	// database properties
	private String sorHost;
	/**
	 * Compared with "db2" in loadConfigPropertiesDefault to decide whether SOR_SCHEMA is
	 * mandatory.
	 */
	private String sorEngine;
	private String sorDsn;
	private String sorSchema;
	private String sorPort;
	private String sorDbHome;
	private String rhHost;
	/**
	 * The RH settings are optional as a group; a non-blank rhEngine makes host and DSN mandatory
	 * and, for db2, port and schema too, and it also makes an RH credential mandatory.
	 */
	private String rhEngine;
	private String rhDsn;
	private String rhSchema;
	private String rhPort;
	private String rhDbHome;
	// metadata server props
	private String metaServerHost;
	/**
	 * Kept as text and converted with Integer.parseInt only when the OmrHelper is created, so a
	 * non-numeric value fails there with NumberFormatException.
	 */
	private String metaServerPort;
	/**
	 * On the env-file path a blank value is replaced by DefaultAuth; the value also forms the
	 * keystore credential name, xams_ plus the domain.
	 */
	private String metaServerAuthDomain;
	private String metaServerRepository;
	// WMQ
	private String mqHome;
	/**
	 * Set from AGSUSERID; on the env-file path the metadata login whose trimmed user name equals
	 * this trimmed value becomes the SOR login.
	 */
	private String userId;
	// user credentials
	private String sorUser;
	private String rhUser;
	/**
	 * The as-is fields hold the password as returned by the metadata server, next to the decoded
	 * form in sorPasswd and rhPasswd.
	 */
	private String sorAsisPasswd;
	private String sorPasswd;
	private String rhAsisPasswd;
	private String rhPasswd;
	
	/**
	 * Both load paths fill the IOM login from the SOR login.
	 */
	private String iomUser;
	private String iomPasswd;

	// XAMS Keystore properties
	private String xamsKeystorePassword;
	/**
	 * Filled only on the env-file path, from the credential whose user name is xams_ plus the auth
	 * domain; setProperty has no key for it.
	 */
	private String xamsKeystoreUser;
	/**
	 * No loader here sets this; it is null unless setLaunchCommand is called.
	 */
	private String launchCommand;

	/**
	 * Read from the DB2_URL_TEMPLATE and ORACLE_URL_TEMPLATE keys by setProperty, on either path.
	 */
	private String db2UrlTemplate;
	private String oracleUrlTemplate;

	/**
	 * creates an instance of EnvironmentProperties and loads all relevant
	 * configuration options based on the values in the environment parameter
	 * file, which is provided through the propFile system property. This
	 * method is only called when no XML properties file is found
	 * 
	 * @return an instance of EnvironmentProperties
	 * @throws ServiceException if the propFile system property is not set or the file does not exist
	 * @throws java.io.IOException if a problem occurs reading the environment param file
	 */

	public static EnvironmentProperties loadConfigPropertiesFromEnvFile() throws ServiceException, IOException {

		// The readers are declared outside the try so the finally block can close whichever was
		// opened, including when a ServiceException is thrown before any file is opened.
		BufferedReader br = null;
        FileReader fr = null;
		File file = null;
		EnvironmentProperties ep = new EnvironmentProperties();
        try {
			String propFile = System.getProperty("propFile");
			if (propFile == null) {
				throw new ServiceException("System property propFile must be set in order to load environment properties from file.");
			}
			// Only existence is checked; a directory or unreadable path passes here and fails when
			// the FileReader opens it, with an IOException.
			file = new File(propFile);
			boolean exists = file.exists();
			if (!exists) {
				throw new ServiceException("Error: Command cannot be executed. Alert Engine property file not found at " + propFile);
			}
			// Match property lines most likely to be environment properties
			
			Pattern pattern = Pattern.compile("^\\s*(export)?\\s*(\\S+?)?\\s*(=)\\s*(.+)\\s*$");
			fr = new FileReader(file);
	        br = new BufferedReader(fr);
            String line = null;
            String key = null;
            String value = null;
			// Each line must contain '=': an optional leading export, a key without spaces, '=',
			// then the rest as the value. For example "export SOR_DBHOST = dbsrv;" gives key
			// SOR_DBHOST and value "dbsrv" after the trim and semicolon strip below, while comment
			// or blank lines without '=' do not match and are skipped.
			while ((line = br.readLine()) != null) {
				Matcher matcher = pattern.matcher(line);
				// The pattern is anchored at both ends and needs at least one value character, so
				// find succeeds at most once per line.
				while (matcher.find()) {
					// Property parm name is first word matched; value is latter part of string
                    if (matcher.groupCount() >= 4) {
                        key = matcher.group(2);
                        key = key != null ? key.trim() : key;
                        value = matcher.group(4);
                        value = value != null ? value.trim() : value;
                        // Only one trailing semicolon is removed: "a;;" becomes "a;".
                        if (value != null &&  value.endsWith(";")) {
                            value = value.substring(0, value.length() -1);
                        }
                        if (log.isDebugEnabled()) {
                        // Values of keys ending in _PW, such as SOR_PW and RH_PW, are masked in
                        // the debug log.
                        log.debug(" Found property " + key + "=" + (key != null && key.endsWith("_PW") ? "********" : value));
                    }
						// setProperty ignores keys it does not know, and a later line with the
						// same key overwrites the earlier value.
						ep.setProperty(key, value);
					}
				}
			}
        } finally {
            // Close failures are only logged, so they neither hide an exception from the try block
            // nor discard the loaded result.
            try {
                if (br != null) {
                    br.close();
						}
                if (fr != null) {
                    fr.close();
					}
            }
            catch (Exception e) {
                log.warn("Error closing env file handle " + e.getMessage());
			}
		}
		return ep;
	}

	private static String _getDefaultConfigFile() {
		// Builds the default path from the working directory: a user.dir of /opt/ags/bin gives
		// /opt/ags/bin/../etc/ags_parms.xml, with the ".." left unresolved.
		String sep = System.getProperty("file.separator");
		String configFileLocation = System.getProperty("user.dir") + sep + ".." + sep + "etc" + sep + "ags_parms.xml";

		return configFileLocation;
	}

	/**
	 * Determine if the XML configuration file is available. If the system
	 * property agsXmlConfigFile is set, its value names the configuration
	 * file; otherwise the default location ../etc/ags_parms.xml (relative
	 * to user.dir) is checked.
	 * @return true if the configuration file exists, otherwise it returns false
	 */
	public static boolean isConfigFileAvailable() {
		File configFile = null;
		String filename = System.getProperty("agsXmlConfigFile");
		// A blank or whitespace-only property counts as unset, so the default location is checked
		// instead.
		if (!StringUtil.isEmptyIgnoreSpace(filename)) {
			configFile = new File(filename);
		} else {
			configFile = new File(_getDefaultConfigFile());
		}
		return ( (configFile != null) && (configFile.exists()) );
	}

	/** Load configuration properties from the config file, if one is available,
	 * or otherwise from the environment file and the metadata server.
	 * Any failure is logged and terminates the process.
	 * @return the loaded configuration properties
	 */
	public static EnvironmentProperties loadConfigProperties() {
		EnvironmentProperties ep = null;
		// Throwable is caught, so any exception or error from either path prints a stack trace, is
		// logged as fatal, and ends the JVM with status 1.
		try {
			if (isConfigFileAvailable()) {
				// The XML loader catches its own parse, parser-setup and I/O exceptions and
				// returns whatever was set, so those failures do not reach the exit below; that
				// path also does no required-property checks and no metadata lookup.
				ep = loadConfigPropertiesFromXmlFile();
			} else {
				ep = loadConfigPropertiesDefault();
			}

		} catch (Throwable x) {
            x.printStackTrace();
            log.log(Level.ERROR, "FATAL error configuring ags. " + x.getMessage());
            System.exit(1);
		}
		return ep;
	}

	/**
	 * Requires non-blank METASERVER, METAPORT and AGSUSERID, reads every credential for the auth
	 * domain, sorts them by user name into SOR, keystore and RH logins, and copies them onto ep.
	 * The helper is closed in the finally block even when no matching credential is found.
	 */
	public static void loadCredentialsFromOmr(EnvironmentProperties ep) throws ServiceException, OmrException, IOException {

        log.log(Level.INFO, "Loading credentials from metadata server.");
		if (StringUtil.isEmptyIgnoreSpace(ep.getMetaServerHost())) {
            throw new ServiceException(" Alert Engine Controller error: Required property METASERVER not set.");
		}
		if (StringUtil.isEmptyIgnoreSpace(ep.getMetaServerPort())) {
            throw new ServiceException(" Alert Engine Controller error: Required property METAPORT not set.");
		}
		if (StringUtil.isEmptyIgnoreSpace(ep.getUserId())) {
            throw new ServiceException(" Alert Engine Controller error: Required property AGSUSERID not set.");
		}
		if (StringUtil.isEmptyIgnoreSpace(ep.getMetaServerAuthDomain())) {
			// TODO make this a constant
            log.log(Level.INFO, "OMR auth domain is not set, using default value of DefaultAuth");
			ep.setMetaServerAuthDomain("DefaultAuth");
		}

		OmrHelper omrHelper = new OmrHelper(ep.getMetaServerHost(), Integer.parseInt(ep.getMetaServerPort()));
		OmrHelper.Credential sorcred = null;
		OmrHelper.Credential rhcred = null;
		OmrHelper.Credential xamscred = null;
		try {
            List <OmrHelper.Credential >logins = omrHelper.getCredentials(ep.getMetaServerAuthDomain(), true); // decode passwords as the credential search is made
            // An empty result fails at once, before the command-specific logging.
            if (logins.size() == 0) {
            throw new ServiceException("No db/workspace credentials found for user " + omrHelper.getUsername() + " for auth domain " + ep.getMetaServerAuthDomain() + " but one is expected");
            }
            String command = System.getProperty("command");
            AgsCommand agsCommand = AgsCommand.getAgsCommand(command);
            // The command system property only controls logging here: START, TRACE and RESTART
            // report the matches, and any other command, or a null lookup result, skips the
            // report.
            if (agsCommand != null) {
                switch (agsCommand) {
                // Only report logins for the start-type commands
                case START:
                case TRACE:
                case RESTART:
                    log.info("Found " + logins.size() + " matching logins for user " + ep.getUserId() + " on authdomain " + ep.getMetaServerAuthDomain());
                    break;
                }
            }
			// With auth domain DefaultAuth this is xams_DefaultAuth.
			String xamsCredName = "xams_" + ep.getMetaServerAuthDomain();
			for (OmrHelper.Credential login : logins) {
                String username = login._username.trim();
                if (agsCommand != null) {
                    switch (agsCommand) {
                    case START:
                    case TRACE:
                    case RESTART:
                        log.info("Matching login found  for username: " + username);
                        break;
                    }
                }
                // If the user id matches the logging in userid, then we've found the main credential for the current user
                // at this point, we have to consider any user OTHER than the xams keystore owner as the db/workspace credential
				if (username.equals(ep.getUserId().trim())) {
					sorcred = login;
				// Store the keystore credential separately
				} else if (username.equals(xamsCredName)) {
					xamscred = login;
				} else {
					rhcred = login;
				}
			}

            // Verify expected credentials matched and fail if appropriate
			if (sorcred == null) {
                throw new ServiceException("No matching db/workspace sor credentials found for user " + omrHelper.getUsername() + " for auth domain " + ep.getMetaServerAuthDomain() + " but one is expected");
			}
			// An RH login is required only when RH_ENGINE is set; otherwise a missing one is
			// allowed and the RH user fields stay null.
			if ( (!StringUtil.isEmptyIgnoreSpace(ep.getRhEngine())) && (rhcred == null) ) {
                throw new ServiceException("No matching db/workspace rh credentials found for user " + omrHelper.getUsername() + " for auth domain " + ep.getMetaServerAuthDomain() + " but one is expected");
			}

		} finally {
			if (omrHelper != null) {
				omrHelper.close();
			}
		}
		// sorcred is non-null here, since the try block throws otherwise. The SOR connection gets
		// the decoded password, while the IOM login reuses the SOR user name with the as-is
		// password.
		ep.setSorUser(sorcred._username);
		ep.setIomUser(sorcred._username);
		ep.setSorPasswd(sorcred._decodedPasswd);
		ep.setSorAsisPasswd(sorcred._asisPasswd);
		ep.setIomPasswd(sorcred._asisPasswd);
		if (rhcred != null) {
			ep.setRhUser(rhcred._username);
			ep.setRhPasswd(rhcred._decodedPasswd);
			ep.setRhAsisPasswd(rhcred._asisPasswd);
		}
		// The keystore login is optional; without it both keystore fields stay null and no error
		// is raised.
		if (xamscred != null) {
			ep.setXamsKeystoreUser(xamscred._username);
			ep.setXamsKeystorePassword(xamscred._decodedPasswd);	
		}
		
        // Only user names are logged, never passwords.
        if (log.isDebugEnabled()) {
		log.debug("Credential " + sorcred._username);
		if (rhcred != null) {
			log.debug("Credential " + rhcred._username);
		}
		if (xamscred != null) {
			log.debug("Credential " + xamscred._username);
		}
        } // end if log.isDebugEnabled

	}

	/**
	 * Env-file path: read the properties, check the SOR settings and, if RH_ENGINE is set, the RH
	 * settings, then fill the logins from the metadata server. All checks run before the server is
	 * contacted, so a missing property fails without any connection attempt.
	 */
	public static EnvironmentProperties loadConfigPropertiesDefault() throws OmrException, ServiceException, IOException {
		// params based on values from env file
		EnvironmentProperties ep = loadConfigPropertiesFromEnvFile();

		if (StringUtil.isEmptyIgnoreSpace(ep.getSorEngine())) {
            throw new ServiceException(" Alert Engine Controller error: Required property SOR_ENGINE not set.");
		}
		if (StringUtil.isEmptyIgnoreSpace(ep.getSorHost())) {
            throw new ServiceException(" Alert Engine Controller error: Required property SOR_DBHOST not set.");
		}
		if (StringUtil.isEmptyIgnoreSpace(ep.getSorPort())) {
            throw new ServiceException(" Alert Engine Controller error: Required property SOR_DBPORT not set.");
		}
		if (StringUtil.isEmptyIgnoreSpace(ep.getSorDsn())) {
            throw new ServiceException(" Alert Engine Controller error: Required property SOR_DSN not set.");
		}
		// Only the exact value db2 makes SOR_SCHEMA mandatory; other engines need no schema.
		if (ep.getSorEngine().equals("db2") && (StringUtil.isEmptyIgnoreSpace(ep.getSorSchema()))) {
            throw new ServiceException(" Alert Engine Controller error: Required property SOR_SCHEMA not set.");
		}
		if (!StringUtil.isEmptyIgnoreSpace(ep.getRhEngine())) {		
			// if user provided rh engine, then host and dsn are mandatory
			if (StringUtil.isEmptyIgnoreSpace(ep.getRhHost())) {
                throw new ServiceException(" Alert Engine Controller error: Required property RH_DBHOST not set.");
			}
			if (StringUtil.isEmptyIgnoreSpace(ep.getRhDsn())) {
                throw new ServiceException(" Alert Engine Controller error: Required property RH_DSN not set.");
			}
			// For an RH engine other than db2, host and DSN are enough; port and schema may stay
			// blank.
			if ("db2".equalsIgnoreCase(ep.getRhEngine())) {
				// only db2 requires port/schema
				if (StringUtil.isEmptyIgnoreSpace(ep.getRhPort())) {
                    throw new ServiceException(" Alert Engine Controller error: Required property RH_DBPORT not set.");
				}
				if (StringUtil.isEmptyIgnoreSpace(ep.getRhSchema())) {
                    throw new ServiceException(" Alert Engine Controller error: Required property RH_SCHEMA not set.");
				}
			}
		}

		loadCredentialsFromOmr(ep);
		return ep;
	}

	/** load the configuration parameters from the configuration file
	 * @return an EnvironmentProperties holding the XML parameters
	 */
	private static EnvironmentProperties loadConfigPropertiesFromXmlFile() {
		// The instance is created before the try, so a parse or I/O failure still returns it, with
		// whatever properties were set before the failure.
		EnvironmentProperties ep = new EnvironmentProperties();

        try {
			//Get the DOM Builder Factory
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);

			//Get the DOM Builder
			DocumentBuilder builder = factory.newDocumentBuilder();

			//	Set the error handler
			builder.setErrorHandler(new ErrorHandler() {

                        // Logs without rethrowing, unlike error below.
                        @Override
				public void fatalError(SAXParseException exception) throws SAXException {
                            log.log(Level.ERROR, "Exception encountered parsing XML data base connection parms: " + exception);
                    }

                        // Rethrowing makes any recoverable parse error end the parse with a
                        // SAXException, which the catch below only prints.
                        @Override
				public void error(SAXParseException e) throws SAXParseException {
                            log.log(Level.ERROR, "** Error parsing XML database config parms, line " + e.getLineNumber() + ", uri " + e.getSystemId());
                            log.log(Level.ERROR, e.getMessage());
					throw (e);
				}

                        // Warnings are logged at ERROR level but do not stop parsing.
                        @Override
				public void warning(SAXParseException err) throws SAXParseException {
                            log.log(Level.ERROR, "** Warning parsing XML database config parms, line " + err.getLineNumber() + ", uri " + err.getSystemId());
                            log.log(Level.ERROR, "   " + err.getMessage());
				}
			});

			// Resolved the same way as in isConfigFileAvailable, so the file parsed is the one
			// whose existence was checked.
			String configFile = System.getProperty("agsXmlConfigFile");
			if (StringUtil.isEmptyIgnoreSpace(configFile)) {
				configFile = _getDefaultConfigFile();
			}
			log.log(Level.INFO,"Parsing file " + configFile);

			//Parse the document
                    Document document = builder.parse(new File(configFile));
                    // Matches AGSPARMS elements at any depth. Each should hold one name child and
                    // one value child, for example
                    // <AGSPARMS><name>SOR_DBHOST</name><value>dbsrv</value></AGSPARMS>.
                    NodeList agsParms = document.getElementsByTagName("AGSPARMS");

                    for (int i = 0; i < agsParms.getLength(); i++) {
                        log.log(Level.DEBUG, "Iterating over AGSPARMS");
					Element batchParm = (Element) agsParms.item(i);
					NodeList parmParts = batchParm.getChildNodes();
                        // Reset for each AGSPARMS element, so a name or value never carries over
                        // from the previous entry.
                        String name = null;
                        String value = null;
                        for (int j = 0; j < parmParts.getLength(); j++) {
                            Node parmPartNode = parmParts.item(j);
                            // Text and comment nodes between the child tags are skipped; only
                            // element children are read.
                            if (parmPartNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element parmPart = (Element) parmPartNode;
                                String tagName = parmPart.getTagName();
                                // Tag names are compared without case, so <NAME> and <Value> are
                                // accepted too.
                                if (tagName.equalsIgnoreCase("name")) {
							name = StringUtils.chomp(parmPart.getTextContent());
                                } else if (tagName.equalsIgnoreCase("value")) {
							value = StringUtils.chomp(parmPart.getTextContent());
                                } else {
                                    log.log(Level.ERROR, "Tag within AGSPARMS tag is not <name> or <value>: " + tagName);
						}
					}
                            } // end for each parm part

                            // A name counts as secret when it contains password, passwd, pswd or
                            // pw in any case; SOR_PW becomes sor_pw and matches on "pw".
                            boolean secretParm = (name.toLowerCase().indexOf("password") >= 0) ||
                                    (name.toLowerCase().indexOf("passwd") >= 0) ||
                                    (name.toLowerCase().indexOf("pswd") >= 0) ||
                                    (name.toLowerCase().indexOf("pw") >= 0);
                            if (secretParm) {
                                try {
						// If decoding fails, the error is logged and the undecoded text is stored
						// as the value.
						value = SasPasswordString.decode(value);
                                } catch (SasPasswordEncodingException se) {
                                    log.log(Level.ERROR, se);
					}
				}
                            log.log(Level.DEBUG, "Found tag with name " + name + " value " + (secretParm ? "********" : value));
				// As on the env-file path, unknown names are ignored and a repeated name
				// overwrites the earlier value.
				ep.setProperty(name, value);
			}

		// This file supplies SOR_USERID and SOR_PW directly, so the IOM login reuses them and the
		// as-is SOR password is set to the decoded value, whereas the env-file path takes the
		// as-is value from the metadata server.
		ep.setIomUser(ep.getSorUser());
		ep.setIomPasswd( ep.getSorPasswd());
		ep.setSorAsisPasswd(ep.getSorPasswd());

        log.log(Level.INFO, "Config properties from " + configFile);

            } catch (SAXException sxe) {
				//Error generated during parsing
				Exception x = sxe;
				// Unwraps the nested exception, if there is one, so the printed trace shows the
				// root failure.
				if (sxe.getException() != null) {
					x = sxe.getException();
				}
				x.printStackTrace();
            } catch (ParserConfigurationException pce) {
				// Parser with specified options can't be built
				pce.printStackTrace();
            } catch (IOException ioe) {
				// I/O error
				ioe.printStackTrace();
			}

		return ep;
	}

	/** set a property read from the env file or the XML config file
	 */
	private void setProperty(String key, String value) {
		// Keys are matched exactly and case-sensitively, and unknown keys are ignored. No key here
		// sets the MQ home, launch command, IOM or keystore fields, so those change only through
		// their setters or the metadata lookup.
		if (key.equals("SOR_DBHOST")) {
			sorHost = value;
		} else if (key.equals("SOR_DBHOME")) {
			sorDbHome = value;
		} else if (key.equals("SOR_DBPORT")) {
			sorPort = value;
		} else if (key.equals("SOR_ENGINE")) {
			sorEngine = value;
		} else if (key.equals("SOR_DSN")) {
			sorDsn = value;
		} else if (key.equals("SOR_SCHEMA")) {
			sorSchema = value;
		} else if (key.equals("SOR_USERID")) {
			sorUser = value;
		} else if (key.equals("SOR_PW")) {
			sorPasswd = value;
		} else if (key.equals("RH_DBHOST")) {
			rhHost = value;
		} else if (key.equals("RH_DBHOME")) {
			rhDbHome = value;
		} else if (key.equals("RH_DBPORT")) {
			rhPort = value;
		} else if (key.equals("RH_ENGINE")) {
			rhEngine = value;
		} else if (key.equals("RH_DSN")) {
			rhDsn = value;
		} else if (key.equals("RH_SCHEMA")) {
			rhSchema = value;
		} else if (key.equals("RH_USERID")) {
			rhUser = value;
		} else if (key.equals("RH_PW")) {
			rhPasswd = value;
		} else if (key.equals("METASERVER")) {
			metaServerHost = value;
		} else if (key.equals("METAPORT")) {
			metaServerPort = value;
		} else if (key.equals("AUTHDOMAIN")) {
			metaServerAuthDomain = value;
        } else if (key.equals("METAREPOSITORY")) {
            metaServerRepository = value;
        } else if (key.equals("AGSUSERID")) {
            userId = value;
        } else if (key.equals("DB2_URL_TEMPLATE")) {
            db2UrlTemplate = value;
        } else if (key.equals("ORACLE_URL_TEMPLATE")) {
            oracleUrlTemplate = value;
        }
	}

	public String getSorHost() {
		return sorHost;
	}

	public String getSorEngine() {
		return sorEngine;
	}

	public String getSorDsn() {
		return sorDsn;
	}

	public String getSorSchema() {
		return sorSchema;
	}

	public String getSorPort() {
		return sorPort;
	}

	public String getSorDbHome() {
		return sorDbHome;
	}

	public String getRhHost() {
		return rhHost;
	}

	public String getRhEngine() {
		return rhEngine;
	}

	public String getRhDsn() {
		return rhDsn;
	}

	public String getRhSchema() {
		return rhSchema;
	}

	public String getRhPort() {
		return rhPort;
	}

	public String getRhDbHome() {
		return rhDbHome;
	}

	public String getMetaServerHost() {
		return metaServerHost;
	}

	public String getMetaServerPort() {
		return metaServerPort;
	}

	public String getMetaServerAuthDomain() {
		return metaServerAuthDomain;
	}

	public String getMetaServerRepository() {
		return metaServerRepository;
	}

	/**
	 * No loader sets the MQ home, so this is null unless setMqHome was called.
	 */
	public String getMqHome() {
		return mqHome;
	}

	public void setSorHost(String sorHost) {
		this.sorHost = sorHost;
	}

	public void setSorEngine(String sorEngine) {
		this.sorEngine = sorEngine;
	}

	public void setSorDsn(String sorDsn) {
		this.sorDsn = sorDsn;
	}

	public void setSorSchema(String sorSchema) {
		this.sorSchema = sorSchema;
	}

	public void setSorPort(String sorPort) {
		this.sorPort = sorPort;
	}

	public void setSorDbHome(String sorDbHome) {
		this.sorDbHome = sorDbHome;
	}

	public void setRhHost(String rhHost) {
		this.rhHost = rhHost;
	}

	public void setRhEngine(String rhEngine) {
		this.rhEngine = rhEngine;
	}

	public void setRhDsn(String rhDsn) {
		this.rhDsn = rhDsn;
	}

	public void setRhSchema(String rhSchema) {
		this.rhSchema = rhSchema;
	}

	public void setRhPort(String rhPort) {
		this.rhPort = rhPort;
	}

	public void setRhDbHome(String rhDbHome) {
		this.rhDbHome = rhDbHome;
	}

	public void setMetaServerHost(String metaServerHost) {
		this.metaServerHost = metaServerHost;
	}

	public void setMetaServerPort(String metaServerPort) {
		this.metaServerPort = metaServerPort;
	}

	public void setMetaServerAuthDomain(String metaServerAuthDomain) {
		this.metaServerAuthDomain = metaServerAuthDomain;
	}

	public void setMetaServerRepository(String metaServerRepository) {
		this.metaServerRepository = metaServerRepository;
	}

	public void setMqHome(String mqHome) {
		this.mqHome = mqHome;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setSorUser(String sorUser) {
		this.sorUser = sorUser;
	}

	public void setRhUser(String rhUser) {
		this.rhUser = rhUser;
	}

	public void setSorAsisPasswd(String sorAsisPasswd) {
		this.sorAsisPasswd = sorAsisPasswd;
	}

	public void setSorPasswd(String sorPasswd) {
		this.sorPasswd = sorPasswd;
	}

	public void setRhAsisPasswd(String rhAsisPasswd) {
		this.rhAsisPasswd = rhAsisPasswd;
	}

	public void setRhPasswd(String rhPasswd) {
		this.rhPasswd = rhPasswd;
	}

	public String getUserId() {
		return userId;
	}

	public String getSorUser() {
		return sorUser;
	}

	public String getRhUser() {
		return rhUser;
	}

	/**
	 * On the env-file path this is the password as returned by the metadata server; on the XML
	 * path it equals the decoded SOR password.
	 */
	public String getSorAsisPasswd() {
		return sorAsisPasswd;
	}

	public String getSorPasswd() {
		return sorPasswd;
	}

	public String getRhAsisPasswd() {
		return rhAsisPasswd;
	}

	public String getRhPasswd() {
		return rhPasswd;
	}


	public String getIomUser() {
		return iomUser;
	}

	public void setIomUser(String iomUser) {
		this.iomUser = iomUser;
	}
	public String getIomPasswd() {
		return iomPasswd;
	}


	public void setIomPasswd(String iomPasswd) {
		this.iomPasswd = iomPasswd;
	}

	/**
	 * Null when the XML path was used or no xams_ credential was found.
	 */
	public String getXamsKeystoreUser() { return xamsKeystoreUser; }

	public String getXamsKeystorePassword() {
		return xamsKeystorePassword;
	}

	public void setXamsKeystorePassword(String xamsKeystorePassword) {
		this.xamsKeystorePassword = xamsKeystorePassword;
	}

	public void setXamsKeystoreUser(String xamsKeystoreUser) { this.xamsKeystoreUser = xamsKeystoreUser; }

	public String getLaunchCommand() {
		return launchCommand;
	}

	public void setLaunchCommand(String launchCommand) {
		this.launchCommand = launchCommand;
	}

	/**
	 * Null unless DB2_URL_TEMPLATE appeared in whichever file was loaded.
	 */
	public String getDb2UrlTemplate() {
        return db2UrlTemplate;
    }

    public void setDb2UrlTemplate(String db2UrlTemplate) {
        this.db2UrlTemplate = db2UrlTemplate;
    }

    public String getOracleUrlTemplate() {
        return oracleUrlTemplate;
    }

    public void setOracleUrlTemplate(String oracleUrlTemplate) {
        this.oracleUrlTemplate = oracleUrlTemplate;
    }

    /**
     * Lists every field on one line, each followed by four spaces, after Object's default
     * class-name-and-hash text; unset fields print as null.
     */
    @Override
	public String toString() {
        String retValue = "";
        String TAB = "    ";

        retValue = "EnvironmentProperties ( "
                + super.toString() + TAB 
                + "sorHost = " + this.sorHost + TAB
                + "sorEngine = " + this.sorEngine + TAB
                + "sorDsn = " + this.sorDsn + TAB
                + "sorSchema = " + this.sorSchema + TAB
                + "sorPort = " + this.sorPort + TAB
                + "sorDbHome = " + this.sorDbHome + TAB
                + "rhHost = " + this.rhHost + TAB
                + "rhEngine = " + this.rhEngine + TAB
                + "rhDsn = " + this.rhDsn + TAB
                + "rhSchema = " + this.rhSchema + TAB
                + "rhPort = " + this.rhPort + TAB
                + "rhDbHome = " + this.rhDbHome + TAB
                + "metaServerHost = " + this.metaServerHost + TAB
                + "metaServerPort = " + this.metaServerPort + TAB
                + "metaServerAuthDomain = " + this.metaServerAuthDomain + TAB
                + "metaServerRepository = " + this.metaServerRepository + TAB
                + "mqHome = " + this.mqHome + TAB
                + "userId = " + this.userId + TAB
                + "sorUser = " + this.sorUser + TAB
                + "rhUser = " + this.rhUser + TAB
                + "sorAsisPasswd = " + this.sorAsisPasswd + TAB
                + "sorPasswd = " + this.sorPasswd + TAB
                + "rhAsisPasswd = " + this.rhAsisPasswd + TAB
                + "rhPasswd = " + this.rhPasswd + TAB
                + "iomUser = " + this.iomUser + TAB
                + "iomPasswd = " + this.iomPasswd + TAB
                + "xamsKeystorePassword = " + this.xamsKeystorePassword + TAB
                + "xamsKeystoreUser = " + this.xamsKeystoreUser + TAB
                + "launchCommand = " + this.launchCommand + TAB
                + "db2UrlTemplate = " + this.db2UrlTemplate + TAB
                + "oracleUrlTemplate = " + this.oracleUrlTemplate + TAB
                + " )";

        return retValue;
    }
}
