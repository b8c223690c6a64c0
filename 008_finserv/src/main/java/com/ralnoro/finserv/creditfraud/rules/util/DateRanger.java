/*
 * Caches a user's transaction-history date range (earliest and latest dates) in the HttpSession,
 * backed by a shared copy in the ServletContext that carries the time it was loaded.
 * noteTransactionDateRangeForSession does work only when a session lacks either date. It then
 * reuses the application-context range if that range is complete and under an hour old; otherwise
 * it calls loadDateRange. loadDateRange asks the rulesService bean for the range and writes it to
 * both scopes, or clears both scopes when the range is incomplete. getUtcMillis is a separate
 * time-zone conversion helper.
 */
package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DateRanger {

	/**
	 * 1000*60*60*1 = 3,600,000 ms; an application-context range stamped earlier than now minus
	 * this is reloaded.
	 */
	private static final long TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC = 1000 * 60 * 60 * 1; // 1
																								// hour
	private static Log log = LogFactory
			.getLog("com.ralnoro.finserv.creditfraud.rules.service.DateRanger");

	private DateRanger() {

	}

	private static void loadDateRange(String user, HttpSession session,
			ServletContext appContext) {
		// Two slots exist up front so the catch blocks can print dateRange[0] and dateRange[1]
		// when the service call throws before reassigning the array.
		Date[] dateRange = new Date[2];
		try {
			RulesService rulesService = (RulesService) AppRegistryFactory
					.getAppRegistry().getBean("rulesService");
			dateRange = rulesService.getTransactionHistoryDateRange(user);

			if (dateRange != null && dateRange[0] != null
					&& dateRange[1] != null) {
				// The stamp is the load time, which noteTransactionDateRangeForSession compares
				// with its one-hour stale cutoff.
				Date now = new Date();
				appContext.setAttribute("transactionEarliestDate",
						dateRange[0]);
				appContext
						.setAttribute("transactionLatestDate", dateRange[1]);
				appContext.setAttribute(
						"transactionLatestDateFreshnessIndicator", now);
				session.setAttribute("transactionEarliestDate", dateRange[0]);
				session.setAttribute("transactionLatestDate", dateRange[1]);
			} else {
				// An incomplete range clears both scopes, so the next session without dates
				// triggers another load.
				appContext.removeAttribute("transactionEarliestDate");
				appContext.removeAttribute("transactionLatestDate");
				appContext
						.removeAttribute("transactionLatestDateFreshnessIndicator");
				session.removeAttribute("transactionEarliestDate");
				session.removeAttribute("transactionLatestDate");
			}
		} catch (IllegalStateException isx) {
			// Servlet session methods throw IllegalStateException on an invalidated session; this
			// is logged and swallowed.
			log.warn("Cannot set transaction date range for " + user + " to "
					+ dateRange[0] + " - " + dateRange[1]
					+ " because the session is no longer valid");
		} catch (Throwable thbl) {
			// Any other failure is logged and not rethrown, so the caller carries on without a
			// range.
			log.error("Unable to set date range from transaction database "
					+ user + " to " + dateRange[0] + " - " + dateRange[1]
					+ ": " + thbl.getMessage());
			thbl.printStackTrace();
		}
	}

	/**
	 * Class-level synchronization serializes the check-then-load on the shared application-context
	 * attributes across sessions.
	 */
	public static synchronized void noteTransactionDateRangeForSession(
			HttpSession session, String cvsBuildVersion)
			throws IllegalStateException {

		String user = (String) session.getAttribute("username");
		Date maxDateFromSession = (Date) session
				.getAttribute("transactionLatestDate");
		Date minDateFromSession = (Date) session
				.getAttribute("transactionEarliestDate");

		// Once both session dates are set this returns at once, so a session keeps its range even
		// after the application-context copy goes stale.
		if (maxDateFromSession == null || minDateFromSession == null) {
			ServletContext appContext = session.getServletContext();
			Date maxDateFromAppContext = (Date) appContext
					.getAttribute("transactionLatestDate");
			Date minDateFromAppContext = (Date) appContext
					.getAttribute("transactionEarliestDate");
			Date dateRangeFreshnessIndicator = (Date) appContext
					.getAttribute("transactionLatestDateFreshnessIndicator");

			Date staleDate = new Date(System.currentTimeMillis()
					- TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC);

			// Example: stamped 10:00, now 11:30, cutoff 10:30; 10:00 is before the cutoff, so the
			// range is reloaded.
			if (maxDateFromAppContext == null || minDateFromAppContext == null
					|| dateRangeFreshnessIndicator == null
					|| dateRangeFreshnessIndicator.before(staleDate)) {

				log.info("Loading date range for " + user
						+ " on " + new Date() + " because app context maxdate="
						+ maxDateFromAppContext + " was last refreshed "
						+ dateRangeFreshnessIndicator + " (" + "4.3"
						+ "." + "20151030" + " " + cvsBuildVersion
						+ ")");
				loadDateRange(user, session, appContext);
			}
			else {
				log.info("Using application context date range for user "
						+ user + " " + minDateFromAppContext + " - "
						+ maxDateFromAppContext + " established "
						+ dateRangeFreshnessIndicator);
				session.setAttribute("transactionEarliestDate",
						minDateFromAppContext);
				session.setAttribute("transactionLatestDate",
						maxDateFromAppContext);
			} 
		}
	}
	
	/*
	 * Shifts the given date's millis by the default time zone's offset at
	 * that instant; returns 0 for a null date.
	 */
	public static long getUtcMillis(Date localDate) {  
		    long utcMillis = 0;  
		    if(localDate!=null) {  
	       	  	 long localMillis = localDate.getTime();  
	       	  	 // Calendar.getInstance uses the default time zone, so the offset depends on the
	       	  	 // JVM's zone and on daylight saving at that instant.
	       	  	 Calendar cal = Calendar.getInstance();  
	       	  	 cal.setTime(localDate);  
	       	  	 int offset = cal.getTimeZone().getOffset(localMillis);  
	       	  	 // Example: at UTC+2 the offset is 7,200,000, so 1,000,000 becomes 8,200,000.
	       	  	 utcMillis = localMillis + offset;  
		     }  
		     return utcMillis;  
		 }

}
