package com.ralnoro.finserv.creditfraud.webapp.appregistry;

import com.ralnoro.finserv.common.appregistry.SpringAppRegistry;

/**
 * Application registry that supplies the Spring configuration files and
 * search paths for the credit fraud web application.
 */
public class AppRegistryImpl extends SpringAppRegistry {

  /**
   * Full configuration for the deployed application. Entries are bare file names; the directories
   * are listed separately in getSearchPaths.
   */
  @Override
  protected String[] getConfigFiles() {
    return new String[] { "sasfcm-jms.xml",
      "creditfraud-auth.xml", "creditfraud-services.xml",
      "creditfraud-data-access.xml", "creditfraud_rules-data.xml",
      "creditfraud_rules-services.xml", "sasfcm-services.xml",
      "sasfcm-data-access.xml", "ivr-data-access.xml", "ivr-auth.xml",
      "ivr-services.xml", "ecm-data-access.xml", "ecm-services.xml",
      "ecm-aop.xml" };
  }

  /**
   * Runs from the shared com/ralnoro/finserv root down to each creditfraud module package.
   */
  @Override
  protected String[] getSearchPaths() {
    return new String[] { "com/ralnoro/finserv",
      "com/ralnoro/finserv/creditfraud", "com/ralnoro/finserv/creditfraud/webapp",
      "com/ralnoro/finserv/creditfraud/fcm", "com/ralnoro/finserv/creditfraud/rules",
      "com/ralnoro/finserv/creditfraud/ivr", "com/ralnoro/finserv/creditfraud/ecm" };
  }

}
