/*
 * Gives the Spring registry two fixed noDB config files and three package search paths, each kept
 * as one comma-separated string and split again on every call.
 */
package com.ralnoro.finserv.creditfraud.common.appregistry;

import com.ralnoro.finserv.common.appregistry.SpringAppRegistry;

public class NoDBAppRegistry extends SpringAppRegistry {

    private String configFiles;
    private String searchPaths;

    @Override
    protected String[] getConfigFiles() {
        // String.split keeps spaces next to commas, so the lists must not contain them; this value
        // yields two names.
        return configFiles.split(",");
    }

    @Override
    protected String[] getSearchPaths() {
        return searchPaths.split(",");
    }

    public NoDBAppRegistry() {
        super();
        // Loads only the noDB configs and searches fewer paths than AppRegistryImpl.
        configFiles = "creditfraud-noDB.xml,sasfcm-noDB.xml";
        searchPaths = "com/ralnoro/finserv," +
                      "com/ralnoro/finserv/creditfraud," + 
                      "com/ralnoro/finserv/creditfraud/fcm";
    }  
}
