package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.StringUtil;

/**
 * Monitors the IOM service.
 *
 */
public class IomMonitorImpl extends AbstractMonitor {
  /**
   * Singleton. sasCode is static; run() rebuilds it before super.run(), and runTest reads it.
   */
  private static IomMonitorImpl theMonitor = new IomMonitorImpl();
  private static String sasCode;
  
  private IomMonitorImpl() {
  }
  public static IomMonitorImpl getInstance() { 
    return theMonitor;
  }
  
  @Override
  public void run() {
    // set up the test contents statement
    SasBuffer sb = new SasBuffer();
    // FCM_PROPERTY is always checked, whatever the property lookup returns.
    sb.appendSasStmt("proc contents data=RDB2.FCM_PROPERTY noprint; run");

    // check if the RH property is turned on; if yes, do a contents on that table too
    try {
      // Falls back to the registry bean when none was injected.
      if (rulesService == null) { // may not be initialized yet
        rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
      }
      if (StringUtil.equalsIgnoreTrailingSpaces("1", rulesService.getProperty("reporting_history_warehouse_ind"))) {
        sb.appendSasStmt("proc contents data=ADB2.FRH_MULTI_ORG_DIM noprint; run");
      }
    } catch (Throwable th) {
      // The failure is only logged. The test still runs with just the FCM_PROPERTY statement.
      log.error("Unable to lookup property reporting_history_warehouse_ind: " + th.getMessage());
    }
    
    // execute the thread
    sasCode = sb.toString();
    super.run();
  }

  @Override
  protected void runTest(String monitorUser) {
    try {
      RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(monitorUser);
      sasServer.runStatements(sasCode);
      // The test passes only when the SAS statements reported no errors.
      if (sasServer.getErrorCount() == 0) {
        // logged on every successful test, so it also serves as a heartbeat message
        super.logSuccess(monitorUser, "Test to " + sasServer.getIomHost() + ":" + sasServer.getIomPort() +
                         " was successful (will test again in " + monitorWaitMinutes + " minutes)", true);
      } else {
        super.logFailure(monitorUser, sasServer.getErrorCount() + " errors: " + sasServer.getErrorMessages());
      }
    } catch (Throwable th) {
      // Any failure, including creating the server connection, is recorded as a monitoring failure
      // instead of escaping the monitor thread.
      log.error("Error monitoring: " + th);
      super.logFailure(monitorUser, "Error monitoring IOM: " + th);
    }
  }
  
  @Override
  protected String getMonitorWaitMinutesPropertyName() {
    return "iom_monitor_wait_minutes";
  }
  @Override
  protected String getServiceName() {
    return "IOM";
  }
}
