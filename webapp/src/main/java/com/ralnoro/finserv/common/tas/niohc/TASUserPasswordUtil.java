/*
 * Looks up TAS SSL trust store and key store settings in OMR, publishes them as JVM system
 * properties, then initializes the analysis search service's TAS HTTP client. The keystore
 * password is the password of the credential whose user name is the holder prefix followed by the
 * implementation name. The store paths come from the mid-tier component's advanced properties.
 * When OMR cannot be opened or connect returns false, the client is still initialized without
 * setting any property. An exception from a later step is logged and skips whatever follows it.
 */
package com.ralnoro.finserv.common.tas.niohc;

import com.ralnoro.finserv.common.analysis.AnalysisSearchService;
import com.ralnoro.finserv.common.analysis.tas.TASRepository;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.finserv.creditfraud.webapp.util.OmrSettingAccessor;

import javax.servlet.ServletContext;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TASUserPasswordUtil {

    static final private Logger log = LogManager.getLogger(TASUserPasswordUtil.class);

    /**
     * Prefix of the credential user name whose password becomes the keystore password; for
     * implName Prod, the name sought is midexplr_Prod.
     */
    static final String OMR_TAS_SERVER_PASSWORD_HOLDER_ROOT = "midexplr_";
	static final String OMR_INTERNAL_USER_DOMAIN="@saspw";
	static final String OMR_SOFTWARE_NAME_ROOT = "Fraud Mgmt Analysis Eng";
	static final String OMR_MIDTIER_SOFTWARE_NAME_ROOT = "FraudMgmtMid-Tier";

	/**
	 * System property names written for the TAS client; the OMR_ names below are the keys read
	 * from the mid-tier properties.
	 */
	static final String NET_SSL_TRUSTSTORE_PROPERTY_NAME = "tas.ssl.trustStore";
	static final String NET_SSL_KEYSTORE_PROPERTY_NAME = "tas.ssl.keyStore";
	static final String NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME = "tas.ssl.keyStorePassword";

	static final String OMR_SSL_TRUSTSTORE_PROPERTY_NAME  = "fraudappmid.explore.ssl.truststore.file";
	static final String OMR_SSL_KEYSTORE_PROPERTY_NAME = "fraudappmid.explore.ssl.keystore.file";

	
	/**
	 * <p>Look in OMR for the proper password for a given TAS SoftwareComponent implementation
	 * and populate System properties with it</p>
	 * <p>An empty implementation name falls back to the default authentication domain.</p>
	 */
	public static void setTASUserPassword(ServletContext servletContext, String implName, String fmsysuser) {        

        OmrSettingAccessor omr = null;        
        String trustStore = null;
        String keyStore = null;
        String keyStorePassword = null;                
        String tasPwCarrier = null;
       
        // A null implName gives the prefix alone, as an empty one does.
        tasPwCarrier = OMR_TAS_SERVER_PASSWORD_HOLDER_ROOT + (implName == null ? "" : implName);
       
        Map<String,String> properties;
        try {        
	        try {
				omr = new OmrSettingAccessor(servletContext);
	        } catch (OmrException e) {
	        	log.warn("No OMR was found (a normnal situation when running locally). " + e.getMessage());
	            // Without OMR the client is still initialized
	        	initializeClient();
	        	return;
	        }
			// If connect returns false, no property is set but the client is still initialized;
			// omr is still closed below.
			if (omr.connect()) {
				if (implName==null) implName="";
                String authDomain = implName.isEmpty()? omr.getDefaultAuthDomain(): implName;
                // The user looked up is fmsysuser with the internal domain suffix appended, so svc
                // becomes svc@saspw.
                List<OmrHelper.Credential> creds = omr.getCredentials(authDomain, fmsysuser + OMR_INTERNAL_USER_DOMAIN, true);
                log.debug("Get Software Component : creds=" + creds+ " auth=" + authDomain);        					
                // The first credential whose user name matches wins. With no match,
                // keyStorePassword stays null and the key store properties are not set.
                for (OmrHelper.Credential cred: creds) {
                    if (tasPwCarrier.equals(cred._username)) {
                        keyStorePassword = cred._decodedPasswd;
                        break;
                    }
                }

				properties = omr.getSoftwareComponentProperties(OMR_SOFTWARE_NAME_ROOT, implName);
                log.debug("TAS Properties:" + properties);

				// Retrieve trustStore/keyStore file locations.
				Map<String,String> midTierProps = omr.getSoftwareComponentAdvancedProperties(OMR_MIDTIER_SOFTWARE_NAME_ROOT, implName);

				log.debug("MidTier Properties:" + midTierProps);
				
				// A missing key leaves its path null, so only the paths actually found are applied
				// below.
				if (midTierProps != null && !midTierProps.isEmpty()) {
					if (midTierProps.containsKey(OMR_SSL_TRUSTSTORE_PROPERTY_NAME)) {
						trustStore = midTierProps.get(OMR_SSL_TRUSTSTORE_PROPERTY_NAME);
						log.info("trustStore: " + trustStore);
					}
					if (midTierProps.containsKey(OMR_SSL_KEYSTORE_PROPERTY_NAME)) {
						keyStore = midTierProps.get(OMR_SSL_KEYSTORE_PROPERTY_NAME);
						log.info("keyStore: " + keyStore);
					}
				}
				// Set System properties.
				if (trustStore != null && !trustStore.isEmpty()){
					System.setProperty(NET_SSL_TRUSTSTORE_PROPERTY_NAME, trustStore);
					log.info("Set " + NET_SSL_TRUSTSTORE_PROPERTY_NAME + "=" + trustStore);

				}

				// The key store path and password are set together or not at all; a path without a
				// matching password sets neither.
				if ((keyStore != null && !keyStore.isEmpty()) && (keyStorePassword != null && !keyStorePassword.isEmpty())) {
					System.setProperty(NET_SSL_KEYSTORE_PROPERTY_NAME, keyStore);
					System.setProperty(NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME, keyStorePassword);
					log.info("Set " + NET_SSL_KEYSTORE_PROPERTY_NAME + "=" + keyStore);
				}
                initializeClient();
            } else {
                initializeClient();
            }
        } catch (Exception e) {
        	// Errors are only logged, so callers cannot tell whether properties were set or
        	// whether the client was initialized.
        	log.error(e);
        }

        // Runs after both success and a logged failure; an error from close is ignored.
        try {
        	if (omr != null) omr.close(); 
       	} catch (Exception e2){}
    }
	    	 
	/**
	 * Fetches the TAS repository's client from the application registry and initializes it. This
	 * is the NioHttpClient class from the analysis http package, not the one in this package.
	 */
	private static void initializeClient() throws Exception {
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		AnalysisSearchService service = (AnalysisSearchService)appRegistry.getBean("analysisSearchService");
		TASRepository repo = (TASRepository)service.getRepository("TASDB_0");
		com.ralnoro.finserv.common.analysis.http.NioHttpClient client = repo.getClient().getClient();
		client.initialize();
	}

}
