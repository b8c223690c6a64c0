package com.ralnoro.finserv.creditfraud.rules.service;

/**
 * Singleton class that does periodic background testing
 * of the RaptorWeb vs IOM connection.
 * 
 */
public class IomMonitorImpl extends AbstractMonitor {
    
    /**
     * singleton
     */
    private static IomMonitorImpl theMonitor = new IomMonitorImpl();
    
    /**
     * Static and set in run(), so runTest depends on run() having set it first.
     */
    private static String sasCode;
    
    /**
     * private ctor
     *
     */
    private IomMonitorImpl() {
    }
    
    /**
     * @return singleton
     */
    public static IomMonitorImpl getInstance() {
        return IomMonitorImpl.theMonitor;
    }
    
    /**
     * Run the monitor in its own thread.
     */
    public void run() {
        
        // The statement is built before delegating to super.run(), so it is ready when tests use
        // it. noprint keeps the contents step from producing output.
        SasBuffer sb = new SasBuffer();
        sb.appendSasStmt("proc contents data=RDB2.FCM_PROPERTY noprint; run");
        sasCode = sb.toString();
        
        super.run();
    }
    
    /**
     * Run the test for a given user.
     * @param monitorUser the user to use to connect
     */
    protected void runTest(String monitorUser) {
        String msg;
        try {
            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(monitorUser);
            sasServer.runStatements(sasCode);
            // Success needs an error count of exactly zero; any other count is logged as a failure
            // along with the messages.
            if (sasServer.getErrorCount().intValue() == 0) {
                msg = "Test to " + sasServer.getIomHost() + ":" + sasServer.getIomPort()
                    + " was successful (will test again in "
                    + super.monitorWaitMinutes + " minutes)";
                super.logSuccess(monitorUser, msg, true);
            } else {
                msg = sasServer.getErrorCount() + " errors: " + sasServer.getErrorMessages();
                super.logFailure(monitorUser, msg);
            }
        } catch (java.lang.Throwable th) {
            log.error("Error monitoring: " + th);
            msg = "Error monitoring IOM: " + th;
            super.logFailure(monitorUser, msg);
        }
    }

    /**
     * @return name
     */
    protected String getMonitorWaitMinutesPropertyName() {
        return "iom_monitor_wait_minutes";
    }
    
    /**
     * @return name
     */
    protected String getServiceName() {
        return "IOM";
    }
}
