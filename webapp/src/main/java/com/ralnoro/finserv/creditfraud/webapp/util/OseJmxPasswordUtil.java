/*
 * Looks up the engine's JMX password in the metadata server and passes it to the OseService bean.
 * It fetches the logins of fmsysuser with the internal-user suffix for the chosen auth domain,
 * then picks the login that equals the configured JMX user name. Missing server settings only log
 * a warning, any other failure is logged, and the method never throws.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.finserv.creditfraud.rules.service.OseService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleAbstractTest;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import javax.servlet.ServletContext;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OseJmxPasswordUtil {

	private static final Logger log = LogManager.getLogger(OseJmxPasswordUtil.class);

	public static void setOseJmxPassword(ServletContext servletContext, String implName, String fmsysuser){
		OmrSettingAccessor omr = null ;
		try {
			try {
				omr = new OmrSettingAccessor(servletContext);
				}
			catch (OmrException e) {
    				log.warn("No OMR was found (a normnal situation when running locally). " + e.getMessage());
    				return ;
				}

			if ( omr.connect()) {
				if (implName == null)
					implName = "";
				// For example, a null or empty implName uses the accessor's default auth domain,
				// while "east" uses "east" as the auth domain.
				String authDomain = (implName.isEmpty()) ? omr.getDefaultAuthDomain() : implName;
				List<OmrHelper.Credential> creds = omr.getCredentials(authDomain, fmsysuser + OmrSettingAccessor.OMR_INTERNAL_USER_DOMAIN, true);
				AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
				ConfigurationService cfg = (ConfigurationService) appRegistry.getBean("configurationService");
				// Falls back to "osejmx_" plus implName; for example, "east" gives "osejmx_east",
				// and an empty implName gives "osejmx_".
				String oseJmxUser = cfg.getSystemPropertyValue("engine_JMX_userName", "osejmx_" + implName);
				for (OmrHelper.Credential cred : creds) {
					// Only the first login whose name matches is used; the loop stops there.
					if (oseJmxUser.equals(cred._username)) {
						log.debug(oseJmxUser + " asisPasswd: " + RuleAbstractTest.getDisguisedPassword(cred._asisPasswd));
		    			OseService ose = (OseService) appRegistry.getBean("oseService");
		    			ose.setOseJmxPassword(cred._decodedPasswd);
		    			log.debug("OseService set JMX user password");
						break;
					}
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
		// Close is attempted whenever the accessor was built, even if connect failed, and any
		// error from it is ignored.
		try {
			if (omr != null )
				omr.close();
		} catch (Exception e) {
		}
	}
}
