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
 * Static helpers that keep the transaction date range in the session, shared through the
 * application context for up to an hour.
 */
public class DateRanger {
    
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC = 60 * 60 * 1000L; // one hour

	private static Log log = LogFactory.getLog( 
		"com.ralnoro.finserv.creditfraud.rules.service.DateRanger");

	
    private DateRanger() {
	}

	/**
     * Load the date range for the transaction database into the application 
     * context and the session for this user.
     */
    private static void loadDateRange(String user, HttpSession session, 
    		                          ServletContext appContext) {
    	// Pre-sized so the catch blocks have two slots to log if the service lookup throws before
    	// assigning.
    	Date[] dateRange = new Date[2];
		try{
			RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
            dateRange = rulesService.getTransactionHistoryDateRange(user);
    		// An incomplete range clears both scopes, so the next call for any session reloads it.
    		if (dateRange != null && dateRange[0] != null && dateRange[1] != null) {
    			// Session invalidation can happen anytime, any where, so every attempt at setting is caught by illegal state checks.
    			Date now = new Date(); 
                appContext.setAttribute("transactionEarliestDate", dateRange[0]);
                appContext.setAttribute("transactionLatestDate", dateRange[1]);
                // The stamp that noteTransactionDateRangeForSession compares against the stale
                // age.
                appContext.setAttribute("transactionLatestDateFreshnessIndicator", now);
    		    session.setAttribute("transactionEarliestDate", dateRange[0]);
                session.setAttribute("transactionLatestDate", dateRange[1]);
    		} else {
                appContext.removeAttribute("transactionEarliestDate");
                appContext.removeAttribute("transactionLatestDate");
                appContext.removeAttribute("transactionLatestDateFreshnessIndicator");
                session.removeAttribute("transactionEarliestDate");
                session.removeAttribute("transactionLatestDate");
    	    }
		} catch (IllegalStateException isx) {
		    log.warn("Cannot set transaction date range for " + 
				user + " to " + dateRange[0] + " - " + 
	            dateRange[1] + " because the session is no longer valid");
		} catch (Throwable thbl) {
			log.error("Unable to set date range from transaction database " +
			    user + " to " + dateRange[0] + " - " + 
				dateRange[1] + ": " + thbl.getMessage());
			thbl.printStackTrace();
		}
    }
    
    /**
     * Utility method to ensure that the transaction earliest and latest dates 
     * are in the session. They are taken from the application context when
     * that copy is fresh enough, otherwise they are obtained by running a
     * query against the transaction database.
     * 
     * @param session the user's session, which might no longer be valid
     * @throws IllegalStateException when complaining that the request
     *     is performing session operations "after the HTTP response has 
     *     been committed".
     */
    public static synchronized void noteTransactionDateRangeForSession(
    		HttpSession session, String cvsBuildVersion)
            throws IllegalStateException {
        // Synchronized on the class: one check or load at a time across all sessions, so callers
        // waiting behind a load then find a fresh shared range.
        String user = (String) session.getAttribute("username");
        Date maxDateFromSession   = (Date) session.getAttribute("transactionLatestDate");
        Date minDateFromSession   = (Date) session.getAttribute("transactionEarliestDate");
        // Runs only while the session lacks either date; once both are set, that session keeps
        // them.
        if (maxDateFromSession == null || minDateFromSession == null) {
            ServletContext appContext = session.getServletContext();
            Date maxDateFromAppContext = (Date) appContext.getAttribute("transactionLatestDate");
            Date minDateFromAppContext = (Date) appContext.getAttribute("transactionEarliestDate");
            Date dateRangeFreshnessIndicator = (Date) appContext.getAttribute("transactionLatestDateFreshnessIndicator");
            // At 10:00 the stale date is 09:00, so a stamp of 08:59 forces a reload.
            Date staleDate = new Date(System.currentTimeMillis() - TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC);
            if (maxDateFromAppContext == null || minDateFromAppContext == null || 
            		dateRangeFreshnessIndicator == null || 
            		dateRangeFreshnessIndicator.before(staleDate)) {
    			log.info("Loading date range for " + user + " on " + 
    					new Date() + " because app context maxdate=" + 
    					maxDateFromAppContext + " was last refreshed " + 
    					dateRangeFreshnessIndicator + 
    					" (" + "4.4.20181016" + " " + cvsBuildVersion + ")");
                loadDateRange(user, session, appContext);
            } else {
                /* application context (shared across all session) date range
                 * is pretty fresh. We are fine with keeping it.
                 */
    			log.info("Using application context date range for user " + 
    					user + " " + minDateFromAppContext + 
    					" - " + maxDateFromAppContext + " established " + dateRangeFreshnessIndicator);
                // copy date range to session from app context
                session.setAttribute("transactionEarliestDate", minDateFromAppContext);
                // The session gets the same Date instances held in the application context.
                session.setAttribute("transactionLatestDate", maxDateFromAppContext);
            }
        }
    }
    
    
    /** 
	 * Get the UTC milliseconds for an arbitrary local date time
	 * @return the UTC milliseconds for an arbitrary local date time, 0 for null
	 */
	public static long getUtcMillis(Date localDate) {
		// Adds the zone offset at that instant, including daylight saving. In UTC-5 the offset is
		// -18,000,000 ms, so the result is five hours earlier. A null date gives 0.
		long utcMillis = 0;
		if ( localDate  != null ){
			long localMillis = localDate.getTime();
			Calendar cal = Calendar.getInstance();
			cal.setTime(localDate);
			int offset = cal.getTimeZone().getOffset(localMillis);
			utcMillis = localMillis + offset;
		}
		return utcMillis;
	}

}
