/*
 * Looks up the TAS password in the OMR credential store and hands the user name and password to
 * the registered TASClient bean. It searches for a credential named tasdds_ plus implName among
 * those of fmsysuser with @saspw appended. The auth domain is implName, or the OMR default domain
 * when implName is null or empty. The first match sets both values; when OMR is absent, the
 * connect fails or nothing matches, no value changes. Errors are logged, and the accessor is
 * closed at the end.
 */
package com.ralnoro.finserv.common.tas.niohc;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.tas.TASClient;
import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.finserv.creditfraud.webapp.util.OmrSettingAccessor;

import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TASUserPasswordUtil {
	private static final Log log = LogFactory.getLog(TASUserPasswordUtil.class);

	static final String OMR_TAS_SERVER_PASSWORD_HOLDER_ROOT = "tasdds_";

	static final String OMR_INTERNAL_USER_DOMAIN = "@saspw";

	public static void setTASUserPassword(
			final ServletContext servletContext, final String implName,
			final String fmsysuser) {
		OmrSettingAccessor omr = null;
		String tasPwCarrier = OMR_TAS_SERVER_PASSWORD_HOLDER_ROOT
				+ implName;
		try {
			try {
				omr = new OmrSettingAccessor(servletContext);
			} catch (OmrException e) {
				log.warn("No OMR was found (a normnal situation when running locally). "
						+ e.getMessage());
				return;
			}
			AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
			if (omr.connect()) {
				String implNameForUse = implName == null ? "" : implName
						.toString();
				String authDomain = implNameForUse.isEmpty() ? omr
						.getDefaultAuthDomain() : implNameForUse;
				List<OmrHelper.Credential> creds = omr.getCredentials(
						authDomain, fmsysuser + OMR_INTERNAL_USER_DOMAIN, true);
				// The user name set on the client is the carrier name itself, not fmsysuser.
				for (OmrHelper.Credential cred : creds) {
					if (tasPwCarrier.equals(cred._username)) {
						String tasPassword = cred._decodedPasswd;

						TASClient tasClient = (TASClient) appRegistry
								.getBean(TASClient.BEAN_NAME);
						tasClient.setUser(tasPwCarrier);
						tasClient.setPassword(tasPassword);
						log.debug(tasPwCarrier + " Passwd: set");
						break;
					}
				}
			}
		} catch (Exception e) {
			log.error(e);
		} finally {
			try {
				if (omr != null)
					omr.close();
			} catch (Exception e) {
			}
		}

	}	
}
