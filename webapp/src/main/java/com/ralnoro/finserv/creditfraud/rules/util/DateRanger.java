/*
 * Keeps each session's earliest and latest transaction dates, using a copy cached in the servlet
 * context that all sessions share. A session that already has both dates is left alone. Otherwise
 * the context copy is used if its freshness timestamp is under an hour old; if not, the range is
 * fetched again from the rules service. A successful fetch fills both the context and the session,
 * while a failed or incomplete one clears them. getUtcMillis shifts a Date's millis by the host
 * zone's offset at that instant.
 */
package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateRanger {
    private static Logger log = LogManager.getLogger("com.ralnoro.finserv.creditfraud.rules.service.DateRanger");

    // Age after which the cached transaction date range is reloaded.
    private final static long TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC = 60 * 60 * 1000; // an hour

    /**
     * Private constructor; only the static methods are used.
     */
    private DateRanger() {}

    private static void loadDateRange(String user, HttpSession session, ServletContext appContext)
    {
        // Pre-sized so that the catch blocks can still print dateRange[0] and dateRange[1] when
        // getBean or the fetch throws before assignment.
        Date dateRange[] = new Date[2];

        try {
            AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
            RulesService rulesService = (RulesService) appRegistry.getBean("rulesService");

            dateRange = rulesService.getTransactionHistoryDateRange(user);

            // Put the fetched transaction maxdate and mindate into app context and session
            if (dateRange != null && dateRange[0] != null && dateRange[1] != null) {

                // Timestamp used to decide when the cached range becomes stale
                Date now = new Date( );

                // Index 0 is stored as the earliest date and index 1 as the latest. The freshness
                // timestamp is written only here, on a complete range.
                appContext.setAttribute("transactionEarliestDate", dateRange[0]);
                appContext.setAttribute("transactionLatestDate", dateRange[1]);
                appContext.setAttribute("transactionLatestDateFreshnessIndicator", now);

                session.setAttribute("transactionEarliestDate", dateRange[0]);
                session.setAttribute("transactionLatestDate", dateRange[1]);
            }
            else {
                // Reset:
                appContext.removeAttribute("transactionEarliestDate");
                // Removing the freshness indicator as well makes the next session without dates
                // fetch again, instead of reusing a cleared range.
                appContext.removeAttribute("transactionLatestDate");
                appContext.removeAttribute("transactionLatestDateFreshnessIndicator");
                session.removeAttribute("transactionEarliestDate");
                session.removeAttribute("transactionLatestDate");
            }
        }
        catch(IllegalStateException isx) {
            // Thrown by the session attribute calls when the session has been invalidated; the
            // context attributes may already have been updated by then.
            log.warn("Cannot set transaction date range for " + user + " to " + dateRange[0] + " - " + dateRange[1] + " because the session is no longer valid");
        }
        catch(Throwable thbl) {
            // Any other failure is logged and swallowed, so the caller sees no error and the
            // session simply lacks dates.
            log.error("Unable to set date range from transaction database " + user + " to " + dateRange[0] + " - " + dateRange[1] + ": " + thbl.getMessage());
            thbl.printStackTrace();
        }
    }

    /**
     * Synchronized on the class, so only one session at a time can check or reload the shared
     * context range. The IllegalStateException comes from getAttribute on an invalidated session.
     */
    public static synchronized void noteTransactionDateRangeForSession( HttpSession session, String cvsBuildVersion ) throws IllegalStateException {
        // Put transaction maxdate and mindate into session
        String user = (String) session.getAttribute("username");

        Date maxDateFromSession = (Date) session.getAttribute("transactionLatestDate");
        Date minDateFromSession = (Date) session.getAttribute("transactionEarliestDate");

        // A session holding both dates returns at once and is never refreshed, even after the
        // context copy goes stale.
        if (maxDateFromSession == null || minDateFromSession == null) {
            ServletContext appContext = session.getServletContext( );
            Date maxDateFromAppContext = (Date) appContext.getAttribute("transactionLatestDate");
            Date minDateFromAppContext = (Date) appContext.getAttribute("transactionEarliestDate");
            Date dateRangeFreshnessIndicator = (Date) appContext.getAttribute("transactionLatestDateFreshnessIndicator");

            // The cutoff is one hour before now: with now at 11:30 the cutoff is 10:30, so a range
            // stamped 10:00 is reloaded and one stamped 10:45 is reused.
            Date staleDate = new Date( System.currentTimeMillis( ) - TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC );

            if (maxDateFromAppContext == null ||
                    minDateFromAppContext == null ||
                    dateRangeFreshnessIndicator == null ||
                    dateRangeFreshnessIndicator.before( staleDate )) {
                // Missing attribute(s) or unspecified/old fresh indicator -- refresh

                log.info( "Loading date range for " + user + " on " + new Date( ) +
                        " because app context maxdate=" + maxDateFromAppContext +
                        " was last refreshed " + dateRangeFreshnessIndicator + " (" + "6.2.20240618" + " " + cvsBuildVersion +
                        ")" );

                loadDateRange(user, session, appContext);
            }
            else {
                // We had already stashed away the dates in app context, and they're not stale, so use these in the session.
                log.info( "Using application context date range for user " + user + " " +
                        minDateFromAppContext + " - " + maxDateFromAppContext +
                        " established " + dateRangeFreshnessIndicator);

                // Copies the shared context dates without calling the rules service.
                session.setAttribute("transactionEarliestDate", minDateFromAppContext);
                session.setAttribute("transactionLatestDate", maxDateFromAppContext);
            }
        }
    }

    // Convert the given local Date to millis as if the Date were in UTC
    // (adjust the value by the host locale's TZ offset for the given Date)
    public static long getUtcMillis( Date localDate )
    {
        // A null Date yields 0.
        long   utcMillis = 0;

        if( localDate != null )
        {
            long     localMillis   = localDate.getTime();
            Calendar calInLocalTZ  = Calendar.getInstance();
                     calInLocalTZ.setTime( localDate );
            TimeZone timeZone      = calInLocalTZ.getTimeZone();
            // getOffset(localMillis) includes daylight saving at that instant. For a zone 5 hours
            // behind UTC it returns -18,000,000, so the result is localMillis - 18,000,000.
            int      tzOffsetMillis= timeZone.getOffset( localMillis );
                     utcMillis     = localMillis + tzOffsetMillis;
        }

        return utcMillis;
    }   // END getUtcMillis
} // END class DateRanger
