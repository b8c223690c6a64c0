package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.creditfraud.common.util.SasBuffer;

/**
 * A monitor that periodically executes a dummy statement on the SAS IOM server
 * and reports whether or not it ran okay.
 */
public class IomMonitorImpl 
	extends AbstractMonitor
{
	
	/**
	 * Created eagerly as the single instance. The constructor is private, so getInstance is the
	 * only way to obtain it.
	 */
	private static IomMonitorImpl theMonitor = new IomMonitorImpl();
	private static String sasCode;
	
	// Private constructor here
	private IomMonitorImpl() {
	}
	
	public static IomMonitorImpl getInstance() {
		return theMonitor;
	}
	
	@Override
	public void run() {
		// Now prepare the code used to check the IOM
		final SasBuffer sb = new SasBuffer();
		sb.appendSasStmt(new String[]{"proc contents data=RDB2.FCM_PROPERTY noprint; run"});
		// sasCode is static and set only here, so runTest depends on run having built it first.
		sasCode = sb.toString();
		// Super class will do the rest
		super.run();
	}
	
	
	
	@Override
	protected void runTest(final String monitorUser) {
		// Catching Throwable means any connection or execution failure is logged as a monitor
		// failure instead of escaping the test.
		try {
			// Get a connection to SAS here
			final RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(monitorUser);
			sasServer.runStatements(sasCode);
			// A run counts as successful only when the statement finished with zero errors.
			if (sasServer.getErrorCount() == 0) {
				// No errors, so log a success.
				super.logSuccess(monitorUser, "Test to " +sasServer.getIomHost() + ":" + sasServer.getIomPort() + " was successful (will test again in " + monitorWaitMinutes + " minutes)", true);  		
			}
			else {
				// There was an error. We will log a failure.
				super.logFailure(monitorUser, sasServer.getErrorCount() + " errors: " + sasServer.getErrorMessages());
			}
		}
		catch(final Throwable th) {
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
