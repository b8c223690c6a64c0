/*
 * Reads a credential and SSL store file paths from OMR settings, publishes them as JVM system
 * properties, and then initializes the HTTP client behind the analysis search service's TAS
 * repository. The single method opens an OmrSettingAccessor for the servlet context and picks the
 * password of the credential whose username matches the holder key. It then reads the mid-tier
 * store paths and sets the properties, and only after that calls initialize on the client.
 * Failures after the accessor exists are logged rather than thrown, and an accessor that was
 * created is closed at the end.
 */
package com.ralnoro.finserv.common.tas.niohc;

import com.ralnoro.finserv.common.analysis.AnalysisSearchService;
import com.ralnoro.finserv.common.analysis.tas.TASClient;
import com.ralnoro.finserv.common.analysis.tas.TASRepository;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.finserv.creditfraud.webapp.util.OmrSettingAccessor;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TASUserPasswordUtil {
	private static final Logger log = LogManager.getLogger(TASUserPasswordUtil.class);
	// key to access the password from the credential set
	static final String OMR_TAS_SERVER_PASSWORD_HOLDER_ROOT = "midexplr_";
	// suffix to the username for the credential lookup
	static final String OMR_INTERNAL_USER_DOMAIN = "@saspw";
	// software component name representing the TAS
	static final String OMR_SOFTWARE_NAME_ROOT = "Fraud Mgmt Analysis Eng";
	static final String OMR_MIDTIER_SOFTWARE_NAME_ROOT = "FraudMgmtMid-Tier";
	// system property keys used for the ssl certs
	static final String NET_SSL_TRUSTSTORE_PROPERTY_NAME = "explore.ssl.trustStore";
	/**
	 * The key store path and its password are set together or not at all; see the check just
	 * before they are set.
	 */
	static final String NET_SSL_KEYSTORE_PROPERTY_NAME = "explore.ssl.keyStore";
	static final String NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME = "explore.ssl.keyStorePassword";
	// omr property names for above.
	static final String OMR_SSL_TRUSTSTORE_PROPERTY_NAME = "fraudappmid.explore.ssl.truststore.file";
	static final String OMR_SSL_KEYSTORE_PROPERTY_NAME = "fraudappmid.explore.ssl.keystore.file";

	/**
	 * A null implName is treated as empty, which selects the default auth domain. For example,
	 * implName "Prod" with fmsysuser "fm" looks up user "fm@saspw" in domain "Prod" and takes the
	 * password of the credential named "midexplr_Prod".
	 */
	public static void setTASUserPassword(ServletContext servletContext, String implName, String fmsysuser) {
		OmrSettingAccessor omr = null;
		String trustStore = null;
		String keyStore = null;
		String keyStorePassword = null;
		// Built before implName is normalised, so null and empty both give the bare holder root as
		// the key.
		String tasPwCarrier = OMR_TAS_SERVER_PASSWORD_HOLDER_ROOT + (implName == null ? "" : implName);
		try {
			try {
				omr = new OmrSettingAccessor(servletContext);
			} catch(OmrException e) {
				log.warn("No OMR was found (a normnal situation when running locally). " + e.getMessage());
				// Returning here skips both the system properties and the client initialization.
				return;
			}
			// If connect returns false, nothing is set and the client is not initialized, but the
			// accessor is still closed below.
			if (omr.connect()) {
				if (implName == null) {
					implName = "";
				}
				String authDomain = implName.isEmpty() ? omr.getDefaultAuthDomain() : implName;
				List<OmrHelper.Credential> creds = omr.getCredentials(authDomain, fmsysuser + OMR_INTERNAL_USER_DOMAIN, true);
				log.debug("Get Software Component : creds=" + creds +" auth="+authDomain);
				// The first matching credential wins. With no match the password stays null, so
				// the key store properties are skipped while the trust store can still be set.
				for (OmrHelper.Credential cred : creds) {
					if (tasPwCarrier.equals(cred._username)) {
						keyStorePassword = cred._decodedPasswd;
						break;
					}
				}
				Map<String, String> properties = omr.getSoftwareComponentProperties(OMR_SOFTWARE_NAME_ROOT, implName);
				log.debug("TAS Properties:" + properties);
				Map<String, String> midTierProps = omr.getSoftwareComponentAdvancedProperties(OMR_MIDTIER_SOFTWARE_NAME_ROOT, implName);
				log.debug("MidTier Properties:" + midTierProps);
				// A null or empty map skips every property, yet the client below is still
				// initialized.
				if (Objects.nonNull(midTierProps) && !midTierProps.isEmpty()) {
					if(midTierProps.containsKey(OMR_SSL_TRUSTSTORE_PROPERTY_NAME)) {
						trustStore = midTierProps.get(OMR_SSL_TRUSTSTORE_PROPERTY_NAME);
						log.info("trustStore: "+trustStore);
					}
					if(midTierProps.containsKey(OMR_SSL_KEYSTORE_PROPERTY_NAME)) {
						keyStore = midTierProps.get(OMR_SSL_KEYSTORE_PROPERTY_NAME);
						log.info("keyStore: "+keyStore);
					}
					if(Objects.nonNull(trustStore) && !trustStore.isEmpty()) {
						System.setProperty(NET_SSL_TRUSTSTORE_PROPERTY_NAME, trustStore);
						log.info("Set explore.ssl.trustStore="+trustStore);
					}
					// Requiring both values keeps a key store path from being published without
					// its password.
					if(Objects.nonNull(keyStore) && Objects.nonNull(keyStorePassword) && !keyStore.isEmpty() && !keyStorePassword.isEmpty()) {
						System.setProperty(NET_SSL_KEYSTORE_PROPERTY_NAME, keyStore);
						System.setProperty(NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME, keyStorePassword);
						log.info("Set explore.ssl.keyStore="+keyStore);
					}
				}
				AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
				AnalysisSearchService service = (AnalysisSearchService) appRegistry.getBean("analysisSearchService");
				// If the bean or repository is of another type a cast fails, and the
				// ClassCastException is caught and logged below.
				com.ralnoro.finserv.common.analysis.http.NioHttpClient client = ((TASClient)((TASRepository)service.getRepository("TASDB_0")).getClient()).getClient();
				// initialize the TAS client
				client.initialize();
			}
		} catch (Exception e) {
			// Errors are only logged, so the caller cannot tell whether the client was
			// initialized.
			log.error(e);
		}
		// Runs after the outer catch as well, so the accessor is closed even when a lookup or the
		// initialization failed.
		try {
			if (Objects.nonNull(omr)) {
				omr.close();
			}
		} catch (Exception cex) {
			// swallow exceptions - this is housekeeping.
		}
	}
}
