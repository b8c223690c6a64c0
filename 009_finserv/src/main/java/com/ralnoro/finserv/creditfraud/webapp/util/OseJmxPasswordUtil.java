/*
 * Reads the metadata server settings from the servlet context, connects with them, and fetches the
 * logins of the given system user in one authentication domain, including logins inherited from
 * groups. The login whose name matches the configured engine JMX user name supplies the decoded
 * password that is handed to the OSE service. Errors are logged and not rethrown, and the accessor
 * is closed at the end.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.finserv.creditfraud.rules.service.OseService;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OseJmxPasswordUtil {
	private static final Log log = LogFactory.getLog(OseJmxPasswordUtil.class);

	public static void setOseJmxPassword(ServletContext servletContext, String implName,
		String fmsysuser) {
		OmrSettingAccessor omr = null;

		try {
			try {
				omr = new OmrSettingAccessor(servletContext);
			} catch (OmrException e) {
				// when running tests locally there will never be a connection to OMR
				log.warn("No OMR was found (a normnal situation when running locally). "
					+ e.getMessage());
				// No accessor exists yet, so there is nothing to close.
				return;
			}

			if (omr.connect()) {
				if (implName == null) {
					implName = "";
				}

				// An empty implName selects the default domain. For implName "x" the domain is "x"
				// and the second argument below is "osejmx_x".
				String authDomain = implName.isEmpty() ? omr.getDefaultAuthDomain() : implName;					
				List<OmrHelper.Credential> creds = omr.getCredentials(authDomain, fmsysuser + OmrSettingAccessor.OMR_INTERNAL_USER_DOMAIN, true);
				AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
				ConfigurationService cfg = (ConfigurationService) appRegistry.getBean("configurationService");
				String oseJmxUser = cfg.getSystemPropertyValue("engine_JMX_userName", "osejmx_" + implName);
				
				for (OmrHelper.Credential cred : creds) {
					// Only the first matching login is used, because the loop breaks after it.
					if (oseJmxUser.equals(cred._username)) {
						log.debug(oseJmxUser + " credential found");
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

		// This also runs after a failed connect, where close() returns at once.
		try {
			if (omr != null) {
				omr.close();
			}
		} catch (Exception e) {
		}
	}
}
