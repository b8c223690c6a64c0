package com.ralnoro.finserv.creditfraud.webapp.appregistry;

import com.ralnoro.finserv.common.appregistry.SpringAppRegistry;

/**
 * Application registry that supplies the Spring configuration used when
 * running without a database.
 */
public class NoDBAppRegistry extends SpringAppRegistry {

  @Override
  protected String[] getConfigFiles() {
    return new String[] { "creditfraud-noDB.xml",
      "sasfcm-noDB.xml" };
  }

  /**
   * Narrower than AppRegistryImpl: the webapp, rules, ivr and ecm paths are left out.
   */
  @Override
  protected String[] getSearchPaths() {
    return new String[] { "com/ralnoro/finserv",
      "com/ralnoro/finserv/creditfraud", "com/ralnoro/finserv/creditfraud/fcm" };
  }
}
