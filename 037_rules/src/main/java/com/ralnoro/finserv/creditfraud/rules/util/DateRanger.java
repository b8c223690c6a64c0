package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches the transaction history date range in the servlet context for up to an hour and copies it
 * into each session that lacks it.
 */
public class DateRanger {

	// Default time before reloading the transaction date range (by app context in HttpSession session)
	private static final long TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC = 1000*60*60;

	/**
	 * The logger category names the service package, not this class's package, and log
	 * configuration must use that name.
	 */
	private static Log log = LogFactory.getLog("com.ralnoro.finserv.creditfraud.rules.service.DateRanger");

	// Dont allow instantiation of this class. All the constructors are private.
	private DateRanger() {
	}

	/**
	 * Retrieve the minimum and maximum dates from the transaction history.
	 * @param user
	 * @param session
	 * @param appContext
	 */
	private static void loadDateRange(String user, HttpSession session, ServletContext appContext) {
		// Allocated up front so the catch blocks can index it in their messages when the lookup
		// fails before it is assigned.
		Date[] dateRange = new Date[2];
		try {
			RulesService rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
			// Get the earliest and latest dates from the transaction history
			dateRange = rulesService.getTransactionHistoryDateRange("1".equals(rulesService.getProperty("reporting_history_warehouse_ind")), user);
            // Both bounds are required; otherwise every cached value is removed from the context
            // and the session, so the next call tries again.
            if (dateRange!=null  &&  dateRange[0]!=null && dateRange[1]!=null) {
                Date now = new Date();
                appContext.setAttribute("transactionEarliestDate", dateRange[0]);
                appContext.setAttribute("transactionLatestDate", dateRange[1]);
                // The freshness time is recorded only when a full range was loaded.
                appContext.setAttribute("transactionLatestDateFreshnessIndicator", now);
                session.setAttribute("transactionEarliestDate", dateRange[0]);
                session.setAttribute("transactionLatestDate", dateRange[1]);
            }
            else {
                appContext.removeAttribute("transactionEarliestDate");
                appContext.removeAttribute("transactionLatestDate");
                appContext.removeAttribute("transactionLatestDateFreshnessIndicator");
                session.removeAttribute("transactionEarliestDate");
                session.removeAttribute("transactionLatestDate");
            }
        } catch(IllegalStateException isx) {
            log.warn("Cannot set transaction date range for " + user + " to " + dateRange[0] + " - " + dateRange[1] +
                " because the session is no longer valid");
        } catch (Throwable thbl) {
            log.error("Unable to set date range from transaction database " + user + " to " + dateRange[0] + " - " + dateRange[1] + ": " + thbl.getMessage());
            thbl.printStackTrace();
        }
	}

    /**
     * note maxdate and mindate from the session or app context.
     * Detect use of staled values to force reload    
     * @param session
     * @param cvsBuildVersion
     * @throws IllegalStateException
     */
    public static synchronized void noteTransactionDateRangeForSession(HttpSession session, String cvsBuildVersion)
        throws IllegalStateException {
        // Static synchronized, so all sessions share one lock and at most one reload runs at a
        // time.
        String user = (String) session.getAttribute("username");

        // Get the latest transaction date
        // First check the session context.
        Date maxDateFromSession = (Date) session.getAttribute("transactionLatestDate"); 
        // Retrieve the earliest transaction date
        Date minDateFromSession = (Date) session.getAttribute("transactionEarliestDate"); 
        // Once both values are in the session they are kept there, and no staleness check applies
        // to them.
        if (maxDateFromSession == null || minDateFromSession == null) {
            // If not there, then upgrade to the application context, which is where this measure is initially 
            // loaded.
            ServletContext appContext = session.getServletContext();
            // Check to see if the date range is loaded already.
            Date maxDateFromAppContext = (Date) appContext.getAttribute("transactionLatestDate"); 
            Date minDateFromAppContext = (Date) appContext.getAttribute("transactionEarliestDate"); 
            // Retrieve the timestamp of the last refresh date
            Date dateRangeFreshnessIndicator = (Date) appContext.getAttribute("transactionLatestDateFreshnessIndicator"); 
            // With the one-hour age (3,600,000 ms), a range refreshed at 10:00 is used until 11:00
            // and reloaded on the first call after that.
            Date staleDate = new Date(System.currentTimeMillis()-TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC);
            if ((  maxDateFromAppContext != null && minDateFromAppContext != null) && 
                (dateRangeFreshnessIndicator != null) && 
                ((dateRangeFreshnessIndicator.before(staleDate) == false))) {
                // The date was already there; transfer its contents into the session context.
                log.info("Using application context date range for user " + user + " " + minDateFromAppContext + " - " + maxDateFromAppContext + " established " + dateRangeFreshnessIndicator);
                session.setAttribute("transactionEarliestDate", minDateFromAppContext); 
                session.setAttribute("transactionLatestDate", maxDateFromAppContext); 
            }
            // The mindate and maxdate were not found in the app context or are stale. 
            else {
                log.info("Loading date range for " + user + " on " + new Date() + " because app context maxdate=" + maxDateFromAppContext + " was last refreshed " + dateRangeFreshnessIndicator + " ("+"3.3.20131111"+ " "+cvsBuildVersion+ ")");
                loadDateRange(user, session, appContext);
            }
        }
    }

	/**
	 * This method converts a local date (presumable from a DateField) 
	 * to a number of milliseconds by adding the time zone offset in effect
	 * at the time of the date argument.
	 * @param localDate 
	 * @return the adjusted milliseconds, or 0 if localDate is null
	 */
	public static long getUtcMillis(Date localDate) {
		// A null date returns 0, which is the same value as the epoch.
		long utcMillis = 0l;
		if (localDate != null) {
			long localMillis = localDate.getTime();
			// From the local date, determine the time zone offset.
			Calendar cal = Calendar.getInstance();
			cal.setTime(localDate);
			// getOffset includes daylight saving in effect at that instant; in a zone at UTC+2,
			// localMillis 0 gives 7,200,000.
			int offset = cal.getTimeZone().getOffset(localMillis);
			// Add the offset to the time value of the local date.
			utcMillis = localMillis + offset;
		}
		return utcMillis;
	}
}
