package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.finserv.creditfraud.rules.service.RuleAbstractTest;

import javax.servlet.ServletContext;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class reads trust and key stores and related passwords for point to point ssl connections to WMQ.
 * The locations of trust and key stores are read from the advanced properties of the FraudMgmtMid-Tier
 * software component in OMR for the given implementation (or of the configured application name).
 * The keystore password is read from the OMR credential whose username is "midssl_" followed by the implementation name.
 */
public class MQSslSettingUtil {
    private static final Logger log = LogManager.getLogger(MQSslSettingUtil.class);

    static final String NET_SSL_TRUSTSTORE_PROPERTY_NAME = "javax.net.ssl.trustStore";
    static final String NET_SSL_KEYSTORE_PROPERTY_NAME = "javax.net.ssl.keyStore";
    static final String NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME = "javax.net.ssl.keyStorePassword";
    
    
    // These are OMR property keys to be placed in the FraudMgmtMid-Tier application's advanced property map.
    static final String OMR_SSL_TRUSTSTORE_PROPERTY_NAME = "fraudappmid.jms.ssl.truststore.file"; // restrict to implementation in use
    static final String OMR_SSL_KEYSTORE_PROPERTY_NAME = "fraudappmid.jms.ssl.keystore.file"; // restrict to implementation in use

    // these are OMR username "carriers" which hold the keystore password for the given FraudMgmtMid-Tier implementation.
    static final String OMR_SSL_KEYSTORE_PASSWORD_CARRIER_ROOT = "midssl_";
    
    /**
     * The javax.net.ssl values are process-wide system properties, so they apply to the whole JVM
     * and not only to this connection. Without OMR, nothing is set.
     */
    public static void setSslSettingsWithOmr(ServletContext servletContext, String implName, String fmsysuser) {
        OmrSettingAccessor omr =  null;
        String trustStore = null;
        String keyStore = null;
        String keyStorePassword = null;
        
        try {
        	try {
            	omr = new OmrSettingAccessor(servletContext);
    		} 
            catch (OmrException e) {
            	// OMR couldn't be found.  When running locally this is normal.
            	log.warn("No OMR was found (a normnal situation when running locally). " + e.getMessage());
            	return;
    		}
    		
			if (omr.connect()) {
				if (implName==null) implName="";
				String authDomain = implName.isEmpty() ? omr.getDefaultAuthDomain() : implName;
            	List<OmrHelper.Credential> creds = omr.getCredentials(authDomain, fmsysuser + "@saspw", true);
    			
    			// With an empty implName the carrier is just "midssl_", and the credentials come
    			// from OMR's default auth domain.
    			String ksPwCarrier = OMR_SSL_KEYSTORE_PASSWORD_CARRIER_ROOT + implName;
    			for (OmrHelper.Credential cred : creds) {
    				if (ksPwCarrier.equals(cred._username)) {
    					keyStorePassword = cred._decodedPasswd;
        				log.debug(ksPwCarrier+" asisPasswd: "+RuleAbstractTest.getDisguisedPassword(cred._asisPasswd));
    					break;
    				} 
    			}
    			
    	        Map<String,String> props = null;
    	        String appName = servletContext.getInitParameter("application-name");
    	        // A non-empty "application-name" init parameter selects the component by that name
    	        // alone. Otherwise the FraudMgmtMid-Tier component for implName is used.
    	        if (appName != null && !appName.isEmpty()) {
    	        	props = omr.getSoftwareComponentAdvancedProperties(appName);
    	        } else {
    	        	props = omr.getSoftwareComponentAdvancedProperties("FraudMgmtMid-Tier", implName);
    	        }
    			if (props.containsKey(OMR_SSL_TRUSTSTORE_PROPERTY_NAME)) {
    				trustStore = props.get(OMR_SSL_TRUSTSTORE_PROPERTY_NAME);
    				log.debug("trustStore: " + trustStore);
    			}
    			if (props.containsKey(OMR_SSL_KEYSTORE_PROPERTY_NAME)) {
                    keyStore = props.get(OMR_SSL_KEYSTORE_PROPERTY_NAME);
    				log.debug("keyStore: "+keyStore);
                }
			}
			// This is also reached when connect() fails. In that case all three values are still
			// null and no property changes.
			if (trustStore != null && !trustStore.isEmpty()) {
				System.setProperty(NET_SSL_TRUSTSTORE_PROPERTY_NAME, trustStore);
				log.info("Set " + NET_SSL_TRUSTSTORE_PROPERTY_NAME + "=" + trustStore);
			}
			// The keystore path and its password are set together or not at all, so the JVM never
			// gets a keystore from OMR without its password. Only the path is logged, never the
			// password.
			if (keyStore != null && keyStorePassword != null && !keyStore.isEmpty() && !keyStorePassword.isEmpty()) {
                System.setProperty(NET_SSL_KEYSTORE_PROPERTY_NAME, keyStore);
                System.setProperty(NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME, keyStorePassword);
                log.info("Set " + NET_SSL_KEYSTORE_PROPERTY_NAME + "=" + keyStore);
            }
        } catch (Exception e) {
        	log.error(e);
        }
		try{
			if(omr!=null){
				omr.close();
			}
		} catch (Exception e){}
    }
}
