/*
 * Finds a stored credential and gives its user name and password to the HTTP client behind the
 * analysis search service's "ESDB" repository. It opens an OmrSettingAccessor on the servlet
 * context and connects it. It then fetches the credentials for the chosen auth domain and compares
 * each one with the configured "es.user" property, and the first match is set on the client.
 * Failures are logged and never thrown, and the accessor is closed on every path where it was
 * created.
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

import java.util.List;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ESPasswordUtil
{
    private final static Logger log = LogManager.getLogger(ESPasswordUtil.class);

    private final static String ES_USER = "es.user";

    public static void setESPassword(
        ServletContext servletContext,
        String implName,
        String fmsysuser )
    {
        OmrSettingAccessor  oa = null;
        try
        {
            try
            {
                oa = new OmrSettingAccessor( servletContext );
            }
            catch( OmrException e )
            {
                log.warn( "No OMR was found (a normnal situation when running " +
                          "locally). " + e.getMessage( ) );
                // Returns before any lookup when the accessor cannot be built; the finally block
                // still runs but sees a null accessor and closes nothing.
                return;
            }

            // If connect() returns false nothing is looked up, and the accessor is still closed in
            // finally.
            if( oa.connect( ) )
            {
                // A null name is turned into an empty one so that the accessor's default auth
                // domain is used.
                if( implName == null )
                    implName = "";

                String authDomain =
                    ( implName.isEmpty() ? oa.getDefaultAuthDomain() : implName );

                List<OmrHelper.Credential>  creds;
                String                      esUser;

                creds =
                    oa.getCredentials(
                        authDomain,
                        fmsysuser + "@saspw",
                        true );

                AppRegistry appRegistry = AppRegistryFactory.getAppRegistry( );

                ConfigurationService cfg = (ConfigurationService) appRegistry.getBean(
                    "configurationService" );

                // Null when the property is not configured, which switches the matching rule in
                // the loop below.
                esUser = cfg.getSystemPropertyValue( ES_USER, null );

                AnalysisSearchService service = (AnalysisSearchService)appRegistry.getBean( "analysisSearchService" );
                ICustomApi api = ((ElasticSearchRepository)service.getRepository( "ESDB" )).getClient();
                NioHttpClient client = ((ElasticSearchClient)api).getClient();
                // The client is initialized before the loop, so user and password are set on an
                // initialized client.
                client.initialize();

                for( OmrHelper.Credential credential : creds )
                {
                    // A credential matches when its user equals the configured user and its
                    // identity name contains "ES". With no configured user, String.equals(null) is
                    // false, so only an identity containing "TAS ES" can match. The break keeps
                    // the first match, and with no match the client's credentials stay untouched.
                    if( (credential._username.equals( esUser ) && credential._identityName.contains( "ES" )) ||
                        (esUser == null && credential._identityName.contains( "TAS ES" )) )
                    {
                        // Only the disguised form of the stored password is logged.
                        log.debug( esUser + " asisPasswd: " + RuleAbstractTest.getDisguisedPassword( credential._asisPasswd ) );
                        client.setUser( credential._username );
                        client.setPassword( credential._decodedPasswd );

                        log.debug( "AnalysisSearchService set ES user password" );
                        break;
                    }
                }
            }
        }
        catch ( Exception e) {
            // Every exception after the accessor is built, including a failed lookup or cast, ends
            // here, so callers cannot tell whether a password was set.
            log.error(e);
        }
        finally
        {
            // Close quietly; failures here are ignored
            try
            {
                if( oa != null )
                    oa.close( );
            }
            catch( Exception e ) {}
        }
    }
}
