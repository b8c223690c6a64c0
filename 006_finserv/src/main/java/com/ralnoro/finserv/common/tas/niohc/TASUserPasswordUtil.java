package com.ralnoro.finserv.common.tas.niohc;

import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.finserv.creditfraud.webapp.util.OmrSettingAccessor;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the TAS server password and the SSL store locations from the OMR, then publishes them as
 * JVM-wide SSL system properties.
 */
public class TASUserPasswordUtil {
  private static final Log log = LogFactory.getLog(TASUserPasswordUtil.class);
  
  static final String OMR_TAS_SERVER_PASSWORD_HOLDER_ROOT = "tasdds_";
  static final String OMR_INTERNAL_USER_DOMAIN = "@saspw";
  static final String OMR_SOFTWARE_NAME_ROOT = "Fraud Mgmt Analysis Eng";
  static final String OMR_MIDTIER_SOFTWARE_NAME_ROOT = "FraudMgmtMid-Tier";
  
  //JVM proeprties that can be used for SSL
  static final String NET_SSL_TRUSTSTORE_PROPERTY_NAME = "javax.net.ssl.trustStore"; //tracks the location of the truststore file.
  static final String NET_SSL_KEYSTORE_PROPERTY_NAME = "javax.net.ssl.keyStore";//tracks the location of the keystore file used by the client's to present identities to to servers.
  static final String NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME = "javax.net.ssl.keyStorePassword"; //tracks password for the distribution keystore.

  //OMR properties for SSL truststore values
  static final String OMR_SSL_TRUSTSTORE_PROPERTY_NAME ="fraudappmid.explore.ssl.truststore.file";
  static final String OMR_SSL_KEYSTORE_PROPERTY_NAME ="fraudappmid.explore.ssl.keystore.file";
  
  /**
   * Reads the TAS server user password from the OMR for the given Risk Analytic implementation credential authDomain.
   * <p/>
   * This method also sets the JVM SSL system properties if the OMR contain these values
   * @param servletContext the servlet context used to access the OMR
   * @param implName the Risk Analytic implementation credential authDomain
   * @param fmsysuser the internal system user whose credentials are read
   */
  public static void setTASUserPassword(ServletContext servletContext, String implName, String fmsysuser) {
   
    OmrSettingAccessor omr = null;    
    
    String trustStore = null;
    String keyStore = null;
    String keyStorePassword = null;

    // Name of the credential that carries the TAS server password
    String tasPwCarrier = OMR_TAS_SERVER_PASSWORD_HOLDER_ROOT + (implName == null ? "" : implName);
    try {
      try {
        omr = new OmrSettingAccessor(servletContext);
      } catch (OmrException e) {
        log.warn("No OMR was found (a normnal situation when running locally). " + e.getMessage());
        // With no OMR the method returns before anything is set. The accessor is still null here,
        // so the close step below is skipped.
        return;
      }
      if (omr.connect()) {
        if(implName==null) implName = "";
        // A null or empty implName falls back to the OMR default auth domain for the credential
        // lookup. The software component lookups below still receive the empty implName.
        String authDomain =  implName.isEmpty()? omr.getDefaultAuthDomain() : implName;

        // The internal domain suffix is appended to the user name, e.g. "fmsysuser" becomes
        // "fmsysuser@saspw".
        List<OmrHelper.Credential> creds = omr.getCredentials(authDomain, fmsysuser+OMR_INTERNAL_USER_DOMAIN, true);
        log.debug("Get Software Component : creds=" + creds + " auth=" + authDomain);
        for (OmrHelper.Credential cred : creds) {
          // The first credential whose user name equals the carrier name wins. If none matches,
          // keyStorePassword stays null and the keystore properties are never set.
          if (tasPwCarrier.equals(cred._username)) {
            keyStorePassword = cred._decodedPasswd;
            break;
          }
        }
        //Get the various SSl certs, if present
        Map<String,String> properties = omr.getSoftwareComponentProperties(OMR_SOFTWARE_NAME_ROOT, implName);
        log.debug("TAS Properties:" + properties);
        
        Map<String,String> midTierProps = omr.getSoftwareComponentAdvancedProperties(OMR_MIDTIER_SOFTWARE_NAME_ROOT, implName);
        log.debug("MidTier Properties:" + midTierProps);
        
        // A null or empty mid-tier map leaves every JVM SSL property untouched.
        if(midTierProps!=null&&!midTierProps.isEmpty()) {
        
          if (midTierProps.containsKey(OMR_SSL_TRUSTSTORE_PROPERTY_NAME)) {
            trustStore = midTierProps.get(OMR_SSL_TRUSTSTORE_PROPERTY_NAME);
            log.info("trustStore: " + trustStore);
          }
          if (midTierProps.containsKey(OMR_SSL_KEYSTORE_PROPERTY_NAME)) {
            keyStore = midTierProps.get(OMR_SSL_KEYSTORE_PROPERTY_NAME);
            log.info("keyStore: " + keyStore);
          } 

          //Each cert set is applied on its own when present
          if (trustStore != null && !trustStore.isEmpty()) {
            // System properties are process-wide, so this value is visible to all code in the JVM,
            // not just this caller.
            System.setProperty(NET_SSL_TRUSTSTORE_PROPERTY_NAME, trustStore);
            log.info("Set " + NET_SSL_TRUSTSTORE_PROPERTY_NAME + "="+trustStore);
          }

          // The keystore path and its password are set together, and only when both are non-empty.
          if (keyStore != null && keyStorePassword != null && !keyStore.isEmpty() && !keyStorePassword.isEmpty()) {
            System.setProperty(NET_SSL_KEYSTORE_PROPERTY_NAME, keyStore);
            System.setProperty(NET_SSL_KEYSTORE_PASSWORD_PROPERTY_NAME, keyStorePassword);
            log.info("Set " + NET_SSL_KEYSTORE_PROPERTY_NAME + "="+keyStore);
          }
        }

      }
    } catch (Exception e) {
      // Any failure after the accessor is built is logged and swallowed, so the caller never sees
      // it. Properties set before the failure stay in place.
      log.error(e);
    }
    // Close runs on every path that built an accessor, and errors from close are ignored.
    try {
      if (omr != null) {
        omr.close();
      }
    } catch (Exception e) {
    }
  }
}
