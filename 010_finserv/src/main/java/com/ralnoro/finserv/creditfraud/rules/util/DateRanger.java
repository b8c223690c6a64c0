package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All things related to Date ranges for reports and UI
 */
public class DateRanger
{


    /**
     * Static utility; never instantiated.
     */
    private DateRanger()
    {
    }


    // Expire the date range data after an hour.
    private static final long TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC = (1000 * 60 * 60); // 60 minute re-load

    private static Log log = LogFactory.getLog("com.ralnoro.finserv.creditfraud.rules.service.DateRanger");

    /**
     * Query the database for the total date range of transactions and store it in the application context
     * and the session, or remove it from both when no complete range is found.
     * @param user       The user the range is loaded for.
     * @param session    The user session.
     * @param appContext the application server state.
     */
    private static void loadDateRange(String user, HttpSession session, ServletContext appContext)
    {
        // Holds two null slots so the catch blocks can log the range even when the query fails
        // before assigning it.
        Date[] dateRange = new Date[2];
        try
        {
            AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
            RulesService rulesService = (RulesService) appRegistry.getBean("rulesService");
            // Only the exact value "1" selects the warehouse history; any other value, including
            // null, does not.
            String reportingHistoryWarehouseIndicatorValue = rulesService.getProperty("reporting_history_warehouse_ind");
            // If the warehouse history is in use query to that table.
            dateRange =
                    rulesService.
                    getTransactionHistoryDateRange("1".equals(reportingHistoryWarehouseIndicatorValue), user);
            // Only a complete range is stored. A null or half-filled result removes the attributes
            // from both places, so the next call loads again.
            if (dateRange != null && dateRange[0] != null && dateRange[1] != null)
            {
                Date now = new Date();
                appContext.setAttribute("transactionEarliestDate", dateRange[0]);
                appContext.setAttribute("transactionLatestDate", dateRange[1]);
                // Records the load time, which noteTransactionDateRangeForSession compares against
                // the one-hour stale age.
                appContext.setAttribute("transactionLatestDateFreshnessIndicator", now);
                session.setAttribute("transactionEarliestDate", dateRange[0]);
                session.setAttribute("transactionLatestDate", dateRange[1]);
            }
            else
            {
                appContext.removeAttribute("transactionEarliestDate");
                appContext.removeAttribute("transactionLatestDate");
                appContext.removeAttribute("transactionLatestDateFreshnessIndicator");
                session.removeAttribute("transactionEarliestDate");
                session.removeAttribute("transactionLatestDate");
            }
        }
        catch (IllegalStateException isx)
        {
            // HttpSession methods throw IllegalStateException once the session is invalidated.
            // Here that is logged and not rethrown.
            log.warn("Cannot set transaction date range for " + user + " to " + dateRange[0] + " - " + dateRange[1] +
                    " because the session is no longer valid");
        }
        catch (Throwable thbl)
        {
            // Any other failure is logged and swallowed, so callers never see it.
            log.error("Unable to set date range from transaction database " + user + " to " + dateRange[0] + " - " +
                    dateRange[1] + ": " + thbl.getMessage());
            thbl.printStackTrace();
        }
    }

    /**
     * Place the range of transaction dates for data associated with a user session in the HttpSession. The range is
     * cached in the ServletContext and reused while it is not stale.
     * @param session The <code>HttpSession</code> for users in the context of retrieving data based on database queries
     *                (e.g. report and workload views). It is also checked to see if there are transaction dates to
     *                copy into it from the application context if the app context has non-stale date ranges.
     */
    public static synchronized void noteTransactionDateRangeForSession(HttpSession session, String cvsBuildVersion)
            throws IllegalStateException {
        String user = (String) session.getAttribute("username");

        // pick up the session
        Date maxDateFromSession = (Date) session.getAttribute("transactionLatestDate");
        Date minDateFromSession = (Date) session.getAttribute("transactionEarliestDate");

        // Check the application context for the application date range. If it is present and not stale
        // add it to the session.
        if (maxDateFromSession == null || minDateFromSession == null) {
            ServletContext appContext = session.getServletContext();
            Date maxDateFromAppContext =
                    (Date) appContext.getAttribute("transactionLatestDate");

            Date minDateFromAppContext =
                    (Date) appContext.getAttribute("transactionEarliestDate");
            Date dateRangeFreshnessIndicator =
                    (Date) appContext.getAttribute("transactionLatestDateFreshnessIndicator");
            Date staleDate =
                    new Date(System.currentTimeMillis() - TRANSACTION_DATE_RANGE_STALE_AGE_IN_MSEC);
            // Fresh means established no more than an hour ago: a range stored at 10:00 is reused
            // up to 11:00 and reloaded after that.
            if (maxDateFromAppContext != null && minDateFromAppContext != null && dateRangeFreshnessIndicator != null &&
                    !dateRangeFreshnessIndicator.before(staleDate)) {
                log.info("Using application context date range for user " + user + " " + minDateFromAppContext +
                        " - " + maxDateFromAppContext + " established " + dateRangeFreshnessIndicator);
                session.setAttribute("transactionEarliestDate", minDateFromAppContext);
                session.setAttribute("transactionLatestDate", maxDateFromAppContext);
            } else {
                // The transaction dates from the application context may be stale or not present. Re-query the database and
                // set the application and session state with them.
                log.info("Loading date range for " + user + " on " + new Date() +
                        " because app context maxdate=" +
                        maxDateFromAppContext + " was last refreshed " + dateRangeFreshnessIndicator + " (" + "4.2.20141225" + " " + cvsBuildVersion + ")");
                // Updates the application context as well as this session.
                loadDateRange(user, session, appContext);
            }
        }
    }


    /**
     * Convert a date to a millisecond UTC representation of the date.
     *
     * @param localDate the date in the local time zone to create a Date intended for use in a GMT report.
     *
     * @return the local time plus the time zone offset in milliseconds; 0 if null is passed.
     */
    public static long getUtcMillis(Date localDate)
    {
        // A null date yields 0, the same value as the epoch instant.
        long utcMillis = 0L;

        if (localDate != null)
        {
            long localMillis = localDate.getTime();
            Calendar cal = Calendar.getInstance();
            cal.setTime(localDate);
            // Uses the offset of the default time zone at that instant, daylight saving included.
            // At a fixed offset of -5 hours this adds -18,000,000 ms.
            int offset =
                    cal.getTimeZone().getOffset(localMillis);
             utcMillis = localMillis + offset;
        }
        return utcMillis;
    }

}
