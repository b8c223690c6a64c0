/*
 * Looks up Elasticsearch credentials in OMR for the given system user and sets them on the HTTP
 * client behind the analysis search service's "ESDB" repository. setESPassword drives the lookup,
 * and initializeClient fetches and initializes that client. When OMR is missing or the connection
 * fails, the client is initialized without a user or password.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.analysis.AnalysisSearchService;
import com.ralnoro.finserv.common.analysis.elasticsearch.ElasticSearchClient;
import com.ralnoro.finserv.common.analysis.elasticsearch.ElasticSearchRepository;
import com.ralnoro.finserv.common.analysis.elasticsearch.ICustomApi;
import com.ralnoro.finserv.common.analysis.http.NioHttpClient;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.finserv.creditfraud.rules.service.RuleAbstractTest;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import javax.servlet.ServletContext;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ESPasswordUtil {
    private static final Logger log = LogManager.getLogger(ESPasswordUtil.class);
    private static final String ES_USER = "es.user";
    
    public static void setESPassword(ServletContext servletContext, String implName, String fmsysuser) {
        OmrSettingAccessor omr =  null;
        try {
            try {
            	omr = new OmrSettingAccessor(servletContext);
			} 
            catch (OmrException e) {
            	// OMR couldn't be found.  When running locally this is normal.
            	log.warn("No OMR was found (a normnal situation when running locally). " + e.getMessage());
            	// open an http client connection to pass to elastic search layer
            	initializeClient(null);
            	// The early return skips the close step below, which is harmless because omr is
            	// still null here.
            	return;
			}
    		
            if (omr.connect()) {
            	// A null implName is treated as empty, so the default auth domain is used.
            	if (implName==null) implName="";
            	String authDomain = implName.isEmpty() ? omr.getDefaultAuthDomain() : implName;
    			List<OmrHelper.Credential> creds = omr.getCredentials(authDomain, fmsysuser + "@saspw", true);
    			// username - this is what we use to find the right credentials in omr.
    			AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
    			ConfigurationService cfg = (ConfigurationService)appRegistry.getBean("configurationService");
    			// The null default leaves esUser null when the es.user property is absent, which
    			// changes how credentials are matched below.
    			String esUser = cfg.getSystemPropertyValue(ES_USER, null);
    	
    			// open an http client connection to pass to elastic search layer
    			NioHttpClient client = initializeClient(appRegistry);
    	
    			for (OmrHelper.Credential cred : creds) { // iterate over the user credentials found for the FMSYSUSER
    				// && binds tighter than ||, so a credential matches either by username plus an
    				// identity containing "ES", or, only when esUser is null, by an identity
    				// containing "TAS ES". The first match wins; with no match the client keeps no
    				// user.
    				if (cred._username.equals(esUser) && cred._identityName.contains("ES") || (esUser == null && cred._identityName.contains("TAS ES"))){
    					log.debug(esUser+" asisPasswd: "+RuleAbstractTest.getDisguisedPassword(cred._asisPasswd));
    					client.setUser(cred._username);
    					// The user and password are set after initializeClient has already run
    					// initialize on the client.
    					client.setPassword(cred._decodedPasswd);
    					log.debug("AnalysisSearchService set ES user password");
    					break;
    				} 
    			}
            } else {
            	initializeClient(null);
            }
        } catch (Exception e) {
        	// Any failure, including one in initializeClient, is only logged, so the close step
        	// still runs.
        	log.error(e);
        }
		try{
			if(omr!=null){
				omr.close();
			}
		} catch (Exception e){}
    }
    
	private static NioHttpClient initializeClient(AppRegistry appRegistry) throws Exception {
		// A null registry lets the fallback paths call this without one; it is then taken from the
		// factory.
		if (appRegistry == null) {
			appRegistry = AppRegistryFactory.getAppRegistry();
		}
		AnalysisSearchService service = (AnalysisSearchService)appRegistry.getBean("analysisSearchService");
		// from AnalysisSearchService get first the repository and then the API
		ElasticSearchRepository repo = (ElasticSearchRepository)service.getRepository("ESDB");
		ICustomApi iClient = repo.getClient();
		ElasticSearchClient esClient = (ElasticSearchClient)iClient;
		
		final NioHttpClient client = esClient.getClient();

		client.initialize();
		return client;
	}
}
