/*
 * Fills in missing SOR, TDR, SSL and ES credentials from OMR before Spring resolves bean
 * placeholders. postProcessBeanFactory merges the configured properties. Only when db.pass or
 * tdr.db.pass is empty does it open an OmrHelper, fetch the credentials for omr.authdomain, and
 * copy matching user/password pairs for each group whose password is still empty. The enlarged set
 * goes to setProperties before the parent resolves placeholders. A failed lookup aborts setup,
 * while an empty result only logs an error.
 */
package com.ralnoro.finance.fraud.analysis.system;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

public class OMRPropertyConfigurer extends PropertySourcesPlaceholderConfigurer {
	public static Logger log = LogManager.getLogger(OMRPropertyConfigurer.class);

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		Properties result;
		try {
			// Fills result from the declared local properties and the configured property locations.
			// An I/O failure here aborts bean factory setup.
			result = mergeProperties();
		} catch (IOException e) {
			// An IOException cannot escape this override, so it is rethrown as the runtime
			// BeanInitializationException.
			throw new BeanInitializationException("Could not load properties", e);
		}

		// If the SOR or TDR password is missing from the loaded properties,
		// the credentials are looked up through OMR
		String sorpw = result.getProperty("db.pass");
		// The ES, TDR and SSL passwords are read here only to decide, per group, whether a
		// matching OMR credential may replace them.
		String espw = result.getProperty("es.pass");
		String tdrpw = result.getProperty("tdr.db.pass");
		String sslpw = result.getProperty("web.ssl.pass");

		boolean debugit = false;
		// Only the exact strings "true" or "1" turn debugging on; for example "TRUE" or "yes"
		// leave it off.
		String debug = result.getProperty("omr.debug");
		if (!StringUtil.isEmpty(debug) && ("true".equals(debug) || "1".equals(debug))) {
			debugit = true;
		}

		if (debugit) {
			log.atLevel(Level.DEBUG);
		}

		// Only an empty SOR or TDR password triggers the lookup; a missing ES or SSL password
		// alone leaves the properties as loaded.
		if (StringUtil.isEmpty(sorpw) || StringUtil.isEmpty(tdrpw)) {

			String omrdomain = result.getProperty("omr.authdomain");
			String omrconfig = result.getProperty("omr.config");

			// These user names are compared with each credential's username; a null user instead
			// matches a credential whose identity name contains the "TAS" label of its group.
			String sordbuser = result.getProperty("db.user");
			String esUser = result.getProperty("es.user");
			String tdrdbuser = result.getProperty("tdr.db.user");
			String sslUser = result.getProperty("web.ssl.user");

			Level logLevel = debugit ? Level.DEBUG : Level.INFO;

			// Try-with-resources closes the helper on every exit, including the
			// BeanInitializationException thrown below.
			try (OmrHelper omr = new OmrHelper(logLevel)) {
				if (!StringUtil.isEmpty(omrconfig)) {
					if (omrconfig.startsWith("@") && omrconfig.endsWith("@")) {
						// unresolved placeholder, keep the default config
					} else {
						log.debug("creating OMRHelper using config " + omrconfig);
						omr.setMetaConfigPath(omrconfig);
					}
				}

				String username = omr.getUsername();

				String usermsg = "userid=" + username + " domain=" + omrdomain + " sorid=" + sordbuser + " tdrid="
						+ tdrdbuser;
				log.debug("Searching for credentials for " + usermsg);
				
				Properties additionalProperties = new Properties();
				List<OmrHelper.Credential> credentials = null;
				try {
					credentials = omr.getCredentials(omrdomain, true);
				} catch (OmrException e) {
					throw new BeanInitializationException("Could not get credentials for " + usermsg, e);
				}
				// Without credentials the placeholders are resolved without calling setProperties,
				// so the loaded properties stay unchanged.
				if (credentials == null || credentials.isEmpty()) {
					log.error("No credentials returned from OMR for " + usermsg);
					super.postProcessBeanFactory(beanFactory);
					return;
				} else {
					log.debug(credentials.size() + " credentials retrieved for " + usermsg);

					// Each credential fills at most one group, tested in the order SOR, TDR, SSL,
					// ES; if several match one group, setProperty keeps the last. Example: with
					// db.user unset, an identity containing "TAS SOR" supplies db.user and
					// db.pass.
					for (OmrHelper.Credential cred : credentials) {
						log.debug("looking at credential " + cred.toString());
						if ((cred._username.equals(sordbuser) && cred._identityName.contains("SOR"))
								|| (sordbuser == null && cred._identityName.contains("TAS SOR"))) {

							log.debug("found SOR credential " + cred.toString());

							// A password already in the properties wins, and its user name is kept
							// too, since the whole credential is skipped.
							if (!StringUtil.isEmpty(sorpw)) {
								log.debug(
										"ignoring SOR credential since a password was found in properties");
							} else {
								additionalProperties.setProperty("db.user", cred._username);
								additionalProperties.setProperty("db.pass", cred._decodedPasswd);
							}
						} else if ((cred._username.equals(tdrdbuser) && cred._identityName.contains("TDR"))
								|| (tdrdbuser == null && cred._identityName.contains("TAS TDR"))) {

							log.debug("found TDR credential " + cred.toString());

							if (!StringUtil.isEmpty(tdrpw)) {
								log.debug(
										"ignoring TDR credential since a password was found in properties");
							} else {
								additionalProperties.setProperty("tdr.db.user", cred._username);
								additionalProperties.setProperty("tdr.db.pass", cred._decodedPasswd);
							}
						} else if ((cred._username.equals(sslUser) && cred._identityName.contains("SSL"))
								|| (sslUser == null && cred._identityName.contains("TAS SSL"))) {

							log.debug("found SSL credential " + cred.toString());

							if (!StringUtil.isEmpty(sslpw)) {
								log.debug(
										"ignoring SSL credential since a password was found in properties");
							} else {
								additionalProperties.setProperty("web.ssl.user", cred._username);
								additionalProperties.setProperty("web.ssl.pass", cred._decodedPasswd);
							}
						} else if ((cred._username.equals(esUser) && cred._identityName.contains("ES"))
								|| (esUser == null && cred._identityName.contains("TAS ES"))) {

							log.debug("found ES credential " + cred.toString());

							if (!StringUtil.isEmpty(espw)) {
								log.debug(
										"ignoring ES credential since a password was found in properties");
							} else {
								additionalProperties.setProperty("es.user", cred._username);
								additionalProperties.setProperty("es.pass", cred._decodedPasswd);
							}
						}
					}
				}
				result.putAll(additionalProperties);
				// Handing the merged set to setProperties makes it the local properties the parent
				// resolves placeholders from.
				setProperties(result);
			}
		} else {
			log.debug("using credentials from property settings");
		}

		// Both the lookup and the property-only branch end here, so the parent runs exactly once
		// on every path that does not throw.
		super.postProcessBeanFactory(beanFactory);
	}
}
