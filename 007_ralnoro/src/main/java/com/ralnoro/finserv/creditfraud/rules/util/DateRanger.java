/*
 * Keeps each session's transaction date range (earliest and latest transaction dates) in the HTTP
 * session, with one shared copy in the servlet context, so the rules service is asked at most
 * about once an hour. noteTransactionDateRangeForSession is the entry point. It returns at once
 * when the session already holds both dates, and it reuses the context copy while that copy's
 * freshness stamp is under an hour old. Otherwise it calls loadDateRange, which writes the new
 * range and stamp to both context and session, or clears every one of those keys. getUtcMillis is
 * a separate helper that shifts an instant by the default zone's offset.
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

    /** Maximum age of the app context's transaction date range. */
    private static final long TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC = 1 * 60 * 60 * 1000L;

    private static Log log = LogFactory.getLog("com.ralnoro.finserv.creditfraud.rules.service.DateRanger");

    private DateRanger() {
    }

    /**
     * Runs only from the synchronized entry point, so concurrent sessions never reload the range
     * at the same time.
     */
    private static void loadDateRange(String user, HttpSession session, ServletContext appContext) {

        // Pre-sized so the catch blocks have two elements to print when the failure comes before
        // the service returns a range.
        Date[] dateRange = new Date[2];

        try {
            RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().
                    getBean("rulesService");

            dateRange = rulesService.getTransactionHistoryDateRange(user);
            // A missing range, or either missing end, counts as no range. Every key is cleared so
            // the next call retries the load rather than serving the old dates.
            if (dateRange == null || dateRange[0] == null || dateRange[1] == null) {

                // remove possible prior context date range - we know it's
                // stale, and we don't have a more recent range.
                appContext.removeAttribute("transactionEarliestDate");
                appContext.removeAttribute("transactionLatestDate");
                appContext.removeAttribute("transactionLatestDateFreshnessIndicator");
                session.removeAttribute("transactionEarliestDate");
                session.removeAttribute("transactionLatestDate");
            } else {

                Date now = new Date();

                appContext.setAttribute("transactionEarliestDate", dateRange[0]);
                appContext.setAttribute("transactionLatestDate", dateRange[1]);
                // The freshness stamp is the load time, not a transaction date, and the hourly
                // staleness test compares against it.
                appContext.setAttribute("transactionLatestDateFreshnessIndicator", now);
                session.setAttribute("transactionEarliestDate", dateRange[0]);
                session.setAttribute("transactionLatestDate", dateRange[1]);
            }
        } catch (IllegalStateException ise) {
            // working with a stale httpServletRequest
            log.warn("Cannot set transaction date range for " + user + " to " + dateRange[0] + " - " + dateRange[1] + " because the session is no longer valid");
        } catch (Throwable t) {
            // Any other failure, such as a missing rulesService bean, is logged and swallowed, so
            // the caller goes on with whatever attributes were already present.
            log.error("Unable to set date range from transaction database " + user + " to " + dateRange[0] + " - " + dateRange[1] + ": " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Puts the transaction date range into the session, taking it from the app context
     * while that range is fresh and otherwise reloading it. This limits db hits
     * to 1 per hour.
     */
    public static synchronized void noteTransactionDateRangeForSession(HttpSession session, String cvsBuildVersion)
    			throws IllegalStateException {

        // The user whose transaction history bounds the range; it is also the label in the log
        // lines.
        String user = (String) session.getAttribute("username");
    	Date maxDateFromSession = (Date) session.getAttribute("transactionLatestDate");
    	Date minDateFromSession = (Date) session.getAttribute("transactionEarliestDate");

        // The method never replaces a range already in the session, even after the context copy
        // has been refreshed.
        if (maxDateFromSession == null || minDateFromSession == null) {
            
        	ServletContext appContext = session.getServletContext();
        	Date maxDateFromAppContext = (Date) appContext.getAttribute("transactionLatestDate");
        	Date minDateFromAppContext = (Date) appContext.getAttribute("transactionEarliestDate");
        	Date dateRangeFreshnessIndicator = (Date) appContext.getAttribute("transactionLatestDateFreshnessIndicator");
        	// The staleness limit is 1 × 60 × 60 × 1000 = 3,600,000 ms, one hour. Example: a stamp
        	// of 10:00 is still fresh at 10:59 (staleDate 09:59), and stale at 11:01 (staleDate
        	// 10:01, so before() is true).
        	Date staleDate = new Date(System.currentTimeMillis() - TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC);
        	
            if (maxDateFromAppContext == null || minDateFromAppContext == null
            		|| dateRangeFreshnessIndicator == null
            		|| dateRangeFreshnessIndicator.before(staleDate)) {
            	
                log.info("Loading date range for " + user + " on " + new Date() +
                				" because app context maxdate=" + maxDateFromAppContext +
                				" was last refreshed " + dateRangeFreshnessIndicator +
                				" (" + "4.4.20160922" + " " + cvsBuildVersion + ")");
                
            	// The reload writes both the shared context copy and this session.
            	loadDateRange(user, session, appContext);                
            } else {
            	// use values from app context
                log.info("Using application context date range for user " + user + " " + minDateFromAppContext + " - " + maxDateFromAppContext +
                			" established " + dateRangeFreshnessIndicator);
                // Copies the shared dates into this session, so later calls for it stop at the
                // session check without touching the context.
                session.setAttribute("transactionEarliestDate", minDateFromAppContext);
                session.setAttribute("transactionLatestDate", maxDateFromAppContext);                
            }
        } 
    }
    
    /**
     * Returns the epoch milliseconds of the given date shifted by the default
     * time zone's offset at that instant, or 0 for a null date.
     */
    public static long getUtcMillis(Date localDate) {
        // Example: in a zone at UTC+2 the offset is 7,200,000 ms, so a date at epoch 0 yields
        // 7,200,000; a null date yields 0.
        long utcMillis = 0;
        if (localDate != null) {
            long localMillis = localDate.getTime();
            Calendar cal = Calendar.getInstance();
            cal.setTime(localDate);
            // getOffset takes the instant itself, so any daylight-saving shift in effect at that
            // date is included.
            int offset = cal.getTimeZone().getOffset(localMillis);
            utcMillis = localMillis + offset;
        }
        return utcMillis;
    }

}
