/*
 * Reads SSL key store and trust store settings from the metadata server through OmrSettingAccessor
 * and copies them into JVM-wide javax.net.ssl system properties. The single entry point builds the
 * accessor from the servlet context and connects. It then picks the key store password from the
 * system user's logins and reads the store paths from a software component's application
 * properties. It sets the properties and closes the accessor in the finally block, logging
 * failures instead of throwing them to the caller.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MQSslSettingUtil {
	private static final Log log = LogFactory.getLog(MQSslSettingUtil.class);

	// Java
	static final String NET_SSL_TRUSTSTORE_PROPERTY_NAME = "javax.net.ssl.trustStore";
	static final String NET_SSL_KEYSTORE_PROPERTY_NAME = "javax.net.ssl.keyStore";
	static final String NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME = "javax.net.ssl.keyStorePassword";

	//OMR
	static final String OMR_SSL_TRUSTSTORE_PROPERTY_NAME = "fraudappmid.jms.ssl.truststore.file";
	static final String OMR_SSL_KEYSTORE_PROPERTY_NAME = "fraudappmid.jms.ssl.keystore.file";
	/**
	 * Login-name prefix of the credential holding the key store password; implName is appended, so
	 * "prod" gives "midssl_prod" and a null or empty implName gives just "midssl_".
	 */
	static final String OMR_SSL_KEYSTORE_PASSWORD_CARRIER_ROOT = "midssl_";
	static final String OMR_INTERNAL_USER_DOMAIN = "@saspw";
	static final String OMR_SOFTWARE_NAME_ROOT = "FraudMgmtMid-Tier";
	
	public static void setSslSetingsWithOmr(ServletContext servletContext,
																				String implName,
																				String fmsysuser) {	//	userid without @saspw
		OmrSettingAccessor omr = null;
		String trustStore = null;
		String keyStore = null;
		String keyStorePassword = null;

		try {
			// get trustStore and keyStore from OMR
			try {
				omr = new OmrSettingAccessor(servletContext);
			} catch (OmrException e) {
				log.warn("No OMR was found (a normnal situation when running locally). "
						+ e.getMessage());
				// Without configuration the method returns before any property is set; the finally
				// block still runs but has nothing to close.
				return;
			}
			if (omr.connect()) {

				// Get trusted password
				if (implName == null) {
					// Normalized so the empty check and the carrier name below work; empty means
					// the accessor's default authentication domain is searched.
					implName = "";
				}
				final String authDomain = (implName.isEmpty() ? omr
						.getDefaultAuthDomain() : implName);

				// get the user credentials of the fmsysuser
				final List<OmrHelper.Credential> creds = omr.getCredentials(authDomain,
						fmsysuser + OMR_INTERNAL_USER_DOMAIN, true);
				final String ksPwCarrier = OMR_SSL_KEYSTORE_PASSWORD_CARRIER_ROOT
						+ implName;
				for (OmrHelper.Credential cred : creds) {
					if (ksPwCarrier.equals(cred._username)) {
						keyStorePassword = cred._decodedPasswd;
						log.debug( ksPwCarrier + " password found");
						// Only the first login whose name matches is used; with no match the
						// password stays null and the key store is not set.
						break;
					}
				}

				// get OMR appliction properties
				Map<String, String> props = null;
				String appName = servletContext
					.getInitParameter("application-name");
				// A non-empty application-name init parameter selects a component by exact name;
				// otherwise any component whose name contains both the root name and implName is
				// read.
				if (appName!=null && !appName.isEmpty()){
					props = omr.getSoftwareComponentAdvancedProperties(appName);
				}else{
					props = omr.getSoftwareComponentAdvancedProperties(
								OMR_SOFTWARE_NAME_ROOT, implName);
				}
				if ( props.containsKey(OMR_SSL_TRUSTSTORE_PROPERTY_NAME)){
					trustStore = props.get(OMR_SSL_TRUSTSTORE_PROPERTY_NAME);
					log.debug( "trustStore: " + trustStore);
				}

				if ( props.containsKey(OMR_SSL_KEYSTORE_PROPERTY_NAME)){
					keyStore = props.get(OMR_SSL_KEYSTORE_PROPERTY_NAME);
					log.debug( "keyStore: " + keyStore);

				}
			}

			// DONE OMR SSL Setting
			// starts JVM SSL Setting
			if (trustStore!=null && !trustStore.isEmpty() ) {
				System.setProperty(NET_SSL_TRUSTSTORE_PROPERTY_NAME, trustStore);
				log.info( "Set "+NET_SSL_TRUSTSTORE_PROPERTY_NAME+"="+trustStore );
			}
			
			// The trust store may be set alone, but the key store is set only together with a
			// non-empty password.
			if (keyStore != null && keyStorePassword != null && 
					(!keyStore.isEmpty()) && !keyStorePassword.isEmpty()) {
				System.setProperty(NET_SSL_KEYSTORE_PROPERTY_NAME, keyStore);
				System.setProperty(NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME,
						keyStorePassword);
				log.info( "Set "+NET_SSL_KEYSTORE_PROPERTY_NAME+"="+keyStore );
			}

		} catch (Exception e) {
			log.error(e);

		} finally {
			try {
				if (omr!=null)
					omr.close();
			}catch (Exception e){
				
			}
		}
	}
	
}
