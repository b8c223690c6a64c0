/*
 * Supplies the Spring application registry with a fixed list of configuration file names and a
 * list of search paths, both kept as comma-joined strings set in the constructor and split on each
 * request.
 */
package com.ralnoro.finserv.creditfraud.common.appregistry;

import com.ralnoro.finserv.common.appregistry.SpringAppRegistry;

public class AppRegistryImpl extends SpringAppRegistry {

    private String configFiles;
    private String searchPaths;

    @Override
    protected String[] getConfigFiles() {
        // split(",") does not trim, so an entry written with a space after a comma would keep that
        // space; each call returns a fresh array.
        return configFiles.split(",");
    }

    @Override
    protected String[] getSearchPaths() {
        return searchPaths.split(",");
    }

    public AppRegistryImpl() {
        super();
        configFiles =
            "sasfcm-jms.xml,"
          + "creditfraud-auth.xml,"
          + "creditfraud-services.xml,"
          + "creditfraud-data-access.xml,"
          + "creditfraud_rules-data.xml,"
          + "creditfraud_rules-services.xml,"
          + "sasfcm-services.xml,"
          + "sasfcm-data-access.xml,"
          + "ivr-data-access.xml,"
          + "ivr-auth.xml,"
          + "ivr-services.xml,"
          + "ecm-data-access.xml,"
          + "ecm-services.xml,"
          + "ecm-aop.xml"
          ;
        
        searchPaths = 
            "com/ralnoro/finserv," +
            "com/ralnoro/finserv/creditfraud," +
            "com/ralnoro/finserv/creditfraud/fcm," +
            "com/ralnoro/finserv/creditfraud/rules," +
            "com/ralnoro/finserv/creditfraud/ivr," +
            "com/ralnoro/finserv/creditfraud/ecm"
            ;
    }

}
