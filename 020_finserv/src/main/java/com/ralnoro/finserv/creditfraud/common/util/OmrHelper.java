/*
 * Locates metadata servers and reads stored logins from the first one that accepts a connection.
 * connect builds a candidate list with getOtherMetadataServers and tries each entry in order until
 * one yields an IOMI handle. The list holds the constructor's host and port first, then
 * TCPIPConnection entries from $SASCONFIG/metadataConfig.xml. getCredentials connects on first
 * use, asks that handle for the current OS user's logins in an authentication domain, and turns
 * each result row into a Credential. close releases the metadata factory and the bridge
 * connection, and main runs the whole sequence from system properties and sorts the returned
 * logins.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.common.service.ServiceException;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.StringHolder;

public class OmrHelper {
	
	private static final Log      log = LogFactory.getLog(OmrHelper.class);
	/**
	 * connect sets _factory, _connection, _iOMI and _cx, and getCredentials and close read them;
	 * _connected turns true only after all of them are assigned.
	 */
	private MdFactory 			  _factory;
	private MdOMRConnection		  _connection;
	private IOMI                  _iOMI;
	private ConnectionInterface   _cx;
	private boolean               _connected; 
	/**
	 * These start as the constructor values, but connect overwrites them with each server it
	 * tries, so after a failed connect they name the last server attempted.
	 */
	private int                   _omrPort;
	private String                _omrHost;
	
	

	/**
	 * Plain holder for one login row; note that the constructor takes the decoded password before
	 * the stored form.
	 */
	public static class Credential {
		public String _username;
		public String _asisPasswd; 
		public String _decodedPasswd;
		public String _identityName;
		
		public Credential(String username, String decodedPasswd, String asisPasswd, String identityName)
		{
			_username = username;
			_decodedPasswd = decodedPasswd;
			_asisPasswd = asisPasswd;
			_identityName = identityName;
		}
	}
	
	/**
	 * Only records the starting server; no connection is made until connect or getCredentials
	 * runs.
	 */
	public OmrHelper(String omrHost, int omrPort) {
	
		_omrHost = omrHost;
		_omrPort = omrPort;
	}

	
	/**
	 * Builds the account name that is passed to GetCredentials: the trimmed user.name system
	 * property, plus "@" and the USERDOMAIN system property when that is not blank, so "appuser"
	 * with "CORP" gives "appuser@CORP".
	 */
	public String getUsername() {
		
		String username = System.getProperty("user.name").trim();
		String domain   = System.getProperty("USERDOMAIN");
		
			if( !StringUtil.isEmptyIgnoreSpace(domain))
				username += "@" + domain;
		
			return username;
		

	}
	

	public void connect() throws OmrException {
		
		Collection<MetaServerConfig> msCfgs = null;
		
		// Any failure building the list, such as an unset SASCONFIG or a missing or unparsable
		// config file, ends connect here, before even the constructor's server is tried, and the
		// cause is dropped.
		try {
			msCfgs = getOtherMetadataServers();
		}
		catch(Exception ex) {
			throw new OmrException("No metadata server could be found.");
		}
	
		// try each known metadata server until one accepts the connection
		for(MetaServerConfig msCfg : msCfgs) {
			
			try	 {
				// The fields are set before the attempt so that the success and failure log lines,
				// and later close messages, name this server.
				_omrHost = msCfg.getHostName();
				_omrPort = msCfg.getPort();
				if (log.isDebugEnabled())
					log.debug("Attempt  to connect to metadata server " + _omrHost + ":" + _omrPort);
				ConnectionInterface cx = null;
				/** create connection through Bridge **/
				BridgeServer server = new BridgeServer("0217e202-b560-11db-ad91-001083ff6836",  
						                                _omrHost,  _omrPort);
				ManualConnectionFactoryConfiguration cxfConfig =
							new ManualConnectionFactoryConfiguration(server);        
						        
				ConnectionFactoryManager cxfManager = new ConnectionFactoryManager();
				ConnectionFactoryInterface cxf  = cxfManager.getFactory(cxfConfig);
						        
				TrustedPeerCredential cred = new TrustedPeerCredential();
				
				cx = cxf.getConnection(cred); 
				// Storing the connection before the later steps lets the catch below close it if
				// any of them fails.
				_cx = cx;
						        
				org.omg.CORBA.Object obj = cx.getObject();
				// getCredentials later narrows this same handle to ISecurity_1_1 for login
				// lookups.
				_iOMI = IOMIHelper.narrow(obj);
				
				_factory  =  new MdFactoryImpl(false);
				_connection = _factory.getConnection();
				_connection.setCMRHandle(_iOMI);
				_connected = true;
				log.info("Successfully connected to metadata server " + _omrHost + ":" + _omrPort);
				// The loop stops at the first server that succeeds, so later entries are never
				// contacted.
				break;
			}
			catch(Exception e) {
				// A partial connection is closed and cleared so that neither the next attempt nor
				// close touches it; errors from that close are ignored and the loop moves on.
				if( _cx != null ) {
					try { _cx.close(); } catch(Exception ce) { }
					_cx = null;
				}
				log.warn("Error connecting to metadata server " + _omrHost + ":" + _omrPort, e);
			}
		}//for
		
		if( ! _connected) {
			throw new OmrException("Unable to connect to any Metadata Servers");
		}
	}

	/** 
	 * <p>  Get metasevers information from Metadata config file located in SAS Config directory.
	 * return servers as a collection<metaserverconfig>.
	 * </p>
	 * @return the configured server first, followed by the metadata servers found in the config file
	 */
	@SuppressWarnings("resource")
	public Collection<MetaServerConfig> getOtherMetadataServers() throws ServiceException {
		
		// The constructor's server always comes first, so connect tries it before any server from
		// the file.
		Collection<MetaServerConfig> metaConfigs = new ArrayList<MetaServerConfig>();
		//set the default metadataserver which was passed to the constructor.
		metaConfigs.add( new MetaServerConfig(_omrHost, Integer.toString(_omrPort) ));
 
		String configPath = System.getenv("SASCONFIG");
		
		if (configPath == null) {
			log.error("Missing environmental property SASCONFIG");
			throw new ServiceException("Missing environmental property SASCONFIG");
		}
		File metadataConfigFile = new File(configPath + "/metadataConfig.xml");
		if (!metadataConfigFile.exists()) {
			log.error("Missing Metadata Configuration file: " + configPath + "/metadataConfig.xml");
			throw new ServiceException("Missing Metadata Configuration file: " + configPath + "/metadataConfig.xml");
		}
		
		InputStream metadataConfigStream = null;
		try {
			metadataConfigStream = new FileInputStream(metadataConfigFile);
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			// External entity resolution is turned off before the reader is created, so the file's
			// markup cannot pull in outside content.
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(metadataConfigStream);
			int eventType;
			String localName;
			String host = null;
			String port = null;
			while (xmlStreamReader.hasNext()) {
				eventType = xmlStreamReader.next();
				switch (eventType) {
					case XMLEvent.START_ELEMENT:
					case XMLEvent.START_DOCUMENT:
						// collect TCPIPConnection nodes whose name refers to a metadata server
						localName = xmlStreamReader.getLocalName();
						// Element names compare case-insensitively, and the Name attribute must
						// contain METADATA in any case, e.g. "Metadata Server" qualifies while
						// "Object Spawner" is only logged.
						if ("TCPIPConnection".equalsIgnoreCase(localName)) {
							try {
								String name = xmlStreamReader.getAttributeValue(null, "Name");
								if ((name != null) && name.toUpperCase().contains("METADATA")) {
									host = xmlStreamReader.getAttributeValue(null, "HostName");
									if (host == null) {
										// A missing HostName or Port is thrown only to the local
										// catch below, which logs it and goes on to the next
										// element, so one bad entry does not drop the rest.
										throw new ServiceException("Missing HostName attribute in metadataConfig.xml file");
									}
									port = xmlStreamReader.getAttributeValue(null, "Port");
									if (port == null) {
										throw new ServiceException("Missing Port attribute in metadataConfig.xml file");
									}
									MetaServerConfig msc = new MetaServerConfig(host, port);
									// Duplicates are skipped by MetaServerConfig equality, and the
									// port stays a string exactly as read from the attribute.
									if( ! metaConfigs.contains( msc)) {
										metaConfigs.add(new MetaServerConfig(host, port));
									}
						
								} else {
									log.info("Found TCPIPConnection element but name does not include \"Metadata\""); 
								}
							} catch (ServiceException se) {
								log.warn("Invalid Metadata Server Configuration", se);
							}
						}
						break;
					default:
							break;
				}
			}
		} catch (FileNotFoundException e) {
			// Covers the file disappearing between the exists check and the open.
			throw new ServiceException("Missing Metadata Configuration file: " + configPath + "/metadataConfig.xml");
		} catch (XMLStreamException e) {
			throw new ServiceException("Malformed Metadata Configuration file: " + configPath + "/metadataConfig.xml", e);
		} finally {
			if (metadataConfigStream != null) {
				try {
					metadataConfigStream.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		return metaConfigs;
	}
	
	
	public void close() throws OmrException {
		
		// Does nothing unless connect has succeeded.
		if( ! _connected)
			return;
		
		log.info("Closing connection to metadata server " + _omrHost + ":" + _omrPort);
		
		try {
			if( _factory != null ) {
				// The factory side is closed first; the finally block then closes the bridge
				// connection even if this throws, and it also runs on the normal return.
				_factory.closeOMRConnection();
				_factory.dispose();
			}
			return;
		}
		catch(Exception e) {
			throw new OmrException("Error closing metadata server connection " + _omrHost + ":" + _omrPort, e);
		}
		finally {
			if( _cx != null ) {
				_cx.close();
				_cx = null;
			}
		}
	}
	
	
	/**
	 * Defaults to the DefaultAuth domain with group logins included.
	 */
	public List<Credential> getCredentials()   throws OmrException {
					
		return getCredentials("DefaultAuth", true);
	}
	
	public List<Credential> getCredentials(boolean includeGroupLogins)   throws OmrException {
		
		return getCredentials("DefaultAuth", includeGroupLogins);
	}
		
	public List<Credential> getCredentials(String authDomain, boolean includeGroupLogins)   throws OmrException {
	
			
		try{
				
			// Connects lazily, so callers may skip connect; a connection failure surfaces as the
			// OmrException from connect.
			if( ! _connected)
				connect();
				
			String username = getUsername();
							
			ISecurity_1_1 sec = ISecurity_1_1Helper.narrow(_iOMI);
							
			VariableArray2dOfStringHolder output = new VariableArray2dOfStringHolder();
				//options array of string[2]
			String primaryOnlyOpt = includeGroupLogins ? "NO" : "YES";
				
			// The options are name/value pairs: at most 100 logins are requested, blank passwords
			// are kept and identity details are asked for.
			String[][] options = new String[][] {{"PrimaryOnly", primaryOnlyOpt}, 
												{"MaxListLen", "100"},
												{"IncludeBlankPasswords", "YES"},
												{"IdentityInfo", "YES"}};
				
			StringHolder holder = new StringHolder();
					
			//1st get credential handle //out
			sec.GetCredentials(username, holder);
				
			// The handle that GetCredentials fills in is the input to GetLoginForAuthDomain, so
			// that call must come second.
			String credHandle = holder.value;
						
			if (log.isDebugEnabled())
				log.debug("Getting logins for user " + username + " for auth domain " + authDomain +
				" from " + _omrHost + ":" + _omrPort);
				
						
			sec.GetLoginForAuthDomain(credHandle, authDomain, options, output);
					
			String[][] val = output.value; //result array
					
			List<Credential> credentials = new ArrayList<Credential>(); 
				        
			//add all credential information that we want
			for( String[] element : val) {
					// Rows are read by position: column 0 is the login, column 1 the stored
					// password (also decoded with SasPasswordString), and column 3 the identity
					// name; column 2 is unused and an empty result gives an empty list.
					String login = element[0];
					String asisPasswd = element[1];
					String decodedPasswd = SasPasswordString.decode(element[1]);
					String identityName = element[3];
					
					Credential cred = new Credential(login, decodedPasswd, asisPasswd, identityName);
					credentials.add(cred);
			}			
					
			return credentials;
			}
			catch (OmrException e) {
				// An OmrException from connect passes through unchanged; anything else, including
				// remote call errors, is wrapped with its cause.
				throw e;
			}
			catch (Exception e) {
				throw new OmrException("Error in Metadata server access ", e);
			}
		}

	
    public static void main(String[] args) throws Exception
    {
       OmrHelper omrHelper = null;
       // The properties set here are read back below, so only AGSUSERID and RH_ENGINE fall back to
       // their defaults.
       System.setProperty("METASERVER", "metadata-host.example");
       System.setProperty("METAPORT", "38561");
       System.setProperty("AUTHDOMAIN", "Db32d1");
       System.setProperty("METASERVER", "metadata-host.example");
    
 	   try {
	          
			String serverHost = null; 
			int serverPort = -1; 
			String metaServer = System.getProperty("METASERVER");
			String metaPort   = System.getProperty("METAPORT");

			// With no server property the helper gets a null host and port -1, and
			// getOtherMetadataServers still puts that pair first.
			if( ! StringUtil.isEmptyIgnoreSpace(metaServer)) {
				serverHost=metaServer;
				serverPort=Integer.parseInt(metaPort);
			}

			String userId = System.getProperty("AGSUSERID");
			String authDomain = System.getProperty("AUTHDOMAIN");
			String rhEngine = System.getProperty("RH_ENGINE");
		
			//defaults when the properties are not set
			authDomain = ! StringUtil.isEmptyIgnoreSpace(authDomain) ? authDomain : "Db32d1";
			userId  = ! StringUtil.isEmptyIgnoreSpace(userId) ? userId : "appuser";
			rhEngine = ! StringUtil.isEmptyIgnoreSpace(rhEngine) ? rhEngine : "db2";
		   
	       //build connection with server and user
		   Credential sorcred = null;
		   Credential rhcred = null;
		   Credential xamscred = null;
	
	       System.out.println("Connecting to server " + serverHost + " on port " + serverPort);

	       omrHelper = new OmrHelper(serverHost, serverPort);
	
	       List<Credential> logins = omrHelper.getCredentials(authDomain, true); // include group logins
	              

   	       if( logins.size() == 0 ) {
   	    	   // The Throwable handler below catches this, so it is only logged.
   	    	   throw new ServiceException("No db/workspace credentials found for user " + omrHelper.getUsername() +
   		    	                   " for auth domain " + authDomain + " but one is expected"); 
   	       }
   	       else {
   	    	   log.info("Found " + logins.size() + " matching logins for user " + userId +
   	    			   " on authdomain " + authDomain);
  	    		   
   	    		   // Each login is sorted by its trimmed name: a match with userId goes to
   	    		   // sorcred, a match with authDomain goes to xamscred, and anything else goes to
   	    		   // rhcred; a later match in the same group replaces an earlier one.
   	    		   for(Credential login : logins) {
	    		   
   	    			   String username = login._username.trim();
   	    			   
   	    			   if (username.equals(userId)) {
   	    				   sorcred= login;
   	    			   }
   	    			   else if (username.equals(authDomain) ) {
   	    				   xamscred = login;
   	    			   }
   	    			   else {
   	    				   rhcred = login;
   	    			   }
   	    		    }
   	    	   }
 	    		   
   	       if( sorcred == null) {
   	    	   log.info("No matching db/workspace sor credentials found for user " + omrHelper.getUsername() +
		    	                   		" for auth domain " + authDomain + " but one is expected"); 
		   }
   	    		   
   	       // rhEngine falls back to db2, so it is never blank here and a missing rh login is
   	       // always reported.
   	       if ( (! StringUtil.isEmptyIgnoreSpace(rhEngine)) && rhcred == null) {
   	    	   log.info("No matching db/workspace rh credentials found for user " + omrHelper.getUsername() +
		    	               		" for auth domain " + authDomain + " but one is expected"); 
		   }
   	    		   
   	       if( sorcred != null) {
   	    	   System.out.println("Credential " + sorcred._username);
   	       }
   	       if( rhcred != null) {
   	    	   System.out.println("Credential " + rhcred._username);
   	       }
   	       if( xamscred != null) {
   	    	   System.out.println("Credential " + xamscred._username);
   	       }
			      
 	   }
 	   catch (Throwable e) {
 		   log.error("Unexpected error in program ", e);	   
 	   }
 	   finally {
 		   // close runs whether or not the lookup succeeded, and the exit status is 0 either way.
 		   if (omrHelper != null) {
 			   omrHelper.close();
 		   }
 	   }
    
    System.exit(0);
    }
}
