/*
 * Fills in database user and password properties from OMR before Spring resolves bean
 * placeholders. postProcessBeanFactory merges the configured properties. Only when db.pass or
 * tdr.db.pass is empty does it open an OmrHelper, fetch the credentials of the omr.authdomain
 * domain and sort each one into the SOR or TDR property pair. The augmented set is installed as
 * the local properties before the superclass resolves placeholders, so the lookup must finish
 * before that call.
 */
package com.ralnoro.finance.fraud.txserver.common;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * A {@link PropertySourcesPlaceholderConfigurer} that, when the SOR or TDR database password is missing from
 * the properties, looks the database credentials up in OMR using the "omr.authdomain" and "omr.config"
 * properties. i.e:<br/><br/><pre>
 * 
 *  &lt;bean class="com.ralnoro.finance.fraud.txserver.common.OMRPropertyConfigurer"&gt;
 *    &lt;property name="properties"&gt;
 *      &lt;props&gt;
 *      &lt;prop key="omr.authdomain"&gt;creditfraud.fundsTransfer.reporting&lt;/prop&gt;
 *      &lt;prop key="omr.config"&gt;SAS_FRAUD_TMM.txt&lt;/prop&gt;
 *      &lt;/props&gt;
 *    &lt;/property&gt;
 *  &lt;/bean&gt;
 * </pre>
 * 
 */
public class OMRPropertyConfigurer 
    extends PropertySourcesPlaceholderConfigurer 
    {
	/**
	 * Public and static, so the DEBUG level set from omr.debug applies to this class's logger for
	 * every instance.
	 */
	public static Logger log = Logger.getLogger(OMRPropertyConfigurer.class);

	public OMRPropertyConfigurer()
  {
    super();
  }

  /**
   * Runs once the bean definitions are loaded. An IOException from merging or an OmrException from
   * the lookup stops context start-up as a BeanInitializationException.
   */
  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException
  {
    Properties result;
    try
    {
	    // gather property values, the declared local properties included
	    result = mergeProperties();
    }
    catch(IOException e)
    {
      throw new BeanInitializationException("Could not load properties", e);
    }
    
    String sorpw = result.getProperty("db.pass");
    String tdrpw = result.getProperty("tdr.db.pass");
    String debug = result.getProperty("omr.debug");
    boolean debugit = false;
    if(!StringUtil.isEmpty(debug))
    {
    	// Only the exact strings "true" or "1" enable debug; "TRUE" or "yes" leave it off.
    	debugit = "true".equals(debug) || "1".equals(debug);
    }
    if(debugit)
    {
    	log.setLevel(Level.DEBUG);
    }
    // OMR is consulted when either password is empty. A password already present is kept, and its
    // OMR credential is skipped below.
    if(StringUtil.isEmpty(sorpw) || StringUtil.isEmpty(tdrpw))
    {
	    String omrdomain = result.getProperty("omr.authdomain");
	    String omrconfig = result.getProperty("omr.config");
	    String sordbuser = result.getProperty("db.user");
	    String tdrdbuser = result.getProperty("tdr.db.user");
	
	    // load up any credentials from OMR
	    Level logLevel = debugit ? Level.DEBUG : Level.INFO;
	    // The helper is closed by try-with-resources after the lookup, also when the lookup
	    // throws.
	    try (OmrHelper omr = new OmrHelper(logLevel)){
	      // A config path is applied only when it is non-empty and not wrapped in @ at both ends:
	      // "SAS_FRAUD_TMM.txt" is used, while "@omr.config@" leaves the helper's default.
	      if (!StringUtil.isEmpty(omrconfig) && (!omrconfig.startsWith("@") || !omrconfig.endsWith("@"))) {
	        log.debug("creating OMRHelper using config " + omrconfig);
	        omr.setMetaConfigPath(omrconfig);
	      }

	      String username = omr.getUsername();
	      String usermsg = "userid=" + username + " domain=" + omrdomain + " sorid=" + sordbuser + " tdrid=" + tdrdbuser;
	      log.debug("Searching for credentials for " + usermsg);
	
	      Properties additionalProperties = new Properties();
	
	      List<OmrHelper.Credential> credentials = null;
	      try
	      {
	      	credentials = omr.getCredentials(omrdomain, true);
	      }
	      catch(OmrException credentialError)
	      {
	        throw new BeanInitializationException("Could not get credentials for " + usermsg, credentialError);
	      }

	      if(credentials != null && !credentials.isEmpty())
	      {
	        log.debug(credentials.size() + " credentials retrieved for " + usermsg);
	
	        for (OmrHelper.Credential cred : credentials)
	        {
	          log.debug("looking at credential " + cred.toString());
	          // A credential counts as SOR when its username equals db.user or its identity name
	          // contains "SOR", otherwise as TDR by the same test. When several credentials match,
	          // the last one in the list wins because setProperty overwrites.
	          if (cred._username.equals(sordbuser) || cred._identityName.contains("SOR")) {
	            log.debug("found SOR credential " + cred.toString());
	            if (!StringUtil.isEmpty(sorpw)) {
	              log.debug("ignoring SOR credential since a password was found in properties");
	              continue;
	            }
	            // The user is taken from OMR along with the password, replacing any configured
	            // db.user.
	            additionalProperties.setProperty("db.user", cred._username);
							additionalProperties.setProperty("db.pass", cred._decodedPasswd);
	          } else if (cred._username.equals(tdrdbuser) || cred._identityName.contains("TDR")) {
	            log.debug("found TDR credential " + cred.toString());
	            if (!StringUtil.isEmpty(tdrpw)) {
	              log.debug("ignoring TDR credential since a password was found in properties");
	              continue;
	            }
	            additionalProperties.setProperty("tdr.db.user", cred._username);
							additionalProperties.setProperty("tdr.db.pass", cred._decodedPasswd);
	          }
	        }
	
	        // These values, added to the loaded properties, become the configurer's local properties, which
	        // super.postProcessBeanFactory merges when it resolves placeholders.
	        result.putAll(additionalProperties);
	        // Replaces the configurer's local properties with the merged set, which
	        // super.postProcessBeanFactory then uses for placeholders.
	        setProperties(result);
	      }
	      else
	      {
	        log.error("No credentials returned from OMR for " + usermsg);
	        // super.postProcessBeanFactory still runs below, so placeholders are resolved from the
	        // configured properties in this case.
	      }
	    }
    }
    else
    {
      log.debug("using credentials from property settings");
    }
    // Runs on every path that did not throw, with or without credentials from OMR.
    super.postProcessBeanFactory(beanFactory);
  }
}
