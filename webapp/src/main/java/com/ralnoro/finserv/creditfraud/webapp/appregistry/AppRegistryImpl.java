package com.ralnoro.finserv.creditfraud.webapp.appregistry;

import com.ralnoro.finserv.common.appregistry.SpringAppRegistry;

/**
 * Centralized bean definitions.
 */
public class AppRegistryImpl extends SpringAppRegistry
{
    /*
     * Returns the names of the Spring configuration files to load.
     */
    @Override
    protected String[] getConfigFiles()
    {
        // A new array is built on each call, so a caller that edits the result can't change what
        // later calls return.
        return new String[] { "sasfcm-jms.xml", "creditfraud-auth.xml",
                        "creditfraud-services.xml", "creditfraud-data-access.xml", "creditfraud_rules-data.xml", "creditfraud_rules-services.xml",
                        "sefm_framework-data.xml", "sefm_framework-services.xml", "sasfcm-services.xml",
                        "sasfcm-data-access.xml", "ivr-data-access.xml", "ivr-auth.xml",
                        "ivr-services.xml", "ecm-data-access.xml", "ecm-services.xml",
                        "ecm-aop.xml", "Test.xml" };
    }

    /*
     * Returns the roots of the directory trees that will be searched to locate
     * configuration files corresponding to the names specified in getConfigFiles().
     */
    @Override
    protected String[] getSearchPaths()
    {
        // These roots overlap: com/ralnoro/finserv contains every other entry, and
        // com/ralnoro/finserv/common contains com/ralnoro/finserv/common/framework.
        return new String[]
        {
            "com/ralnoro/finserv",
            "com/ralnoro/finserv/common/framework",
            "com/ralnoro/finserv/creditfraud",
            "com/ralnoro/finserv/creditfraud/webapp",
            "com/ralnoro/finserv/creditfraud/fcm",
            "com/ralnoro/finserv/creditfraud/rules",
            "com/ralnoro/finserv/creditfraud/ivr",
            "com/ralnoro/finserv/creditfraud/ecm",
            "com/ralnoro/finserv/common"
        };
    }
}
