/*
 * Builds the ordered column definitions for PDF report exports by filling lists with
 * TextValueCell, NumberValueCell and DateValueCell objects, all held as PdfExportCell. Each
 * builder first refreshes the shared locales field from the request and then resolves every header
 * label through ResourceBundleUtil with those locales, so the labels follow the request's
 * preferred languages. getFraudSummary picks one of two column layouts from the name found at
 * reports[reportNumber], while getIndividualCallHistory always returns one fixed layout. Each cell
 * gets a trailing position number that rises by one in the same order the cells are added.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.PdfExportCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Its only state is the locales field, and both builders are private, so they are reached only
 * from inside this class.
 */
public class ExportPdfModel
{
    /** The locales. */
    private List<Locale> locales;

    /**
     * Returns 27 columns when reports[reportNumber] is "viewFullFSR" and 26 when it is
     * "viewFSRByStrategy", which is the same set minus queue. Any other name returns null,
     * including a null entry, because the literal is the receiver of equals. A reportNumber
     * outside the array's bounds throws ArrayIndexOutOfBoundsException at the first check. The
     * list comes back as a raw List, so callers get PdfExportCell elements without a compile-time
     * element type.
     */
    private List getFraudSummary(HttpServletRequest req, int reportNumber, String[] reports)
    {
        // Collections.list copies the request's locale Enumeration into a list with the preferred
        // locale first. The field is overwritten on every call, so the lookups below use this
        // request's locales and not an earlier one's.
        locales = Collections.list(req.getLocales());
        // Two-element array with the average label at index 0 and the total label at index 1,
        // shared by reference among the cells of whichever branch runs. It is resolved before the
        // report name is checked, so it is looked up even when the method returns null.
        String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};

        // Columns of the full fraud summary report
        if ("viewFullFSR".equals(reports[reportNumber]))
        {
            List<PdfExportCell> columnList = new ArrayList<>();

            // The first column passes an empty string where the other text columns pass a
            // localized header. It and strategy are the only text columns here that receive
            // AVG_TOTAL_TITLE.
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", "", false, 1);
            columnList.add(cell1);

            TextValueCell cell2 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 2);
            columnList.add(cell2);

            // alertType, multiOrg and queue pass null as the fourth argument, where businessUnit
            // and strategy pass the average/total array. They also leave the fifth argument empty.
            TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
            columnList.add(cell3);

            TextValueCell cell4 = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 4);
            columnList.add(cell4);

            TextValueCell cell5 = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locales), false, 5);
            columnList.add(cell5);

            // Count columns share one shape: pattern "###0", PdfConstants.AVG_TOTAL_CALC and the
            // average/total array. Only penetration, resolvedRate and fpRatio among the number
            // columns use NO_CALC instead.
            NumberValueCell cell6 = new NumberValueCell("totalAlerts", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totalAlerts.txt", locales), 6);
            columnList.add(cell6);

            NumberValueCell cell7 = new NumberValueCell("scheduled", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.scheduled.txt", locales), 7);
            columnList.add(cell7);

            NumberValueCell cell8 = new NumberValueCell("carryOver", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.carryOver.txt", locales), 8);
            columnList.add(cell8);

            NumberValueCell cell9 = new NumberValueCell("newAlerts", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.newAlerts.txt", locales), 9);
            columnList.add(cell9);

            NumberValueCell cell10 = new NumberValueCell("unscheduled", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.unscheduled.txt", locales), 10);
            columnList.add(cell10);

            NumberValueCell cell11 = new NumberValueCell("scheduledReviewed", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.scheduledReviewed.txt", locales), 11);
            columnList.add(cell11);

            // Of the number columns, this one and resolvedRate alone pass "percent" as the second
            // argument and a pattern ending in a percent sign.
            NumberValueCell cell12 = new NumberValueCell("penetration", "percent", "###0%", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.penetration.txt", locales), 12);
            columnList.add(cell12);

            NumberValueCell cell13 = new NumberValueCell("unscheduledReviewed", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.unscheduledReviewed.txt", locales), 13);
            columnList.add(cell13);

            NumberValueCell cell14 = new NumberValueCell("actioned", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locales), 14);
            columnList.add(cell14);

            NumberValueCell cell15 = new NumberValueCell("resolved", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locales), 15);
            columnList.add(cell15);

            NumberValueCell cell16 = new NumberValueCell("resolvedRate", "percent", "###0%", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolvedRate.txt", locales), 16);
            columnList.add(cell16);

            NumberValueCell cell17 = new NumberValueCell("analystActions", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.analystActions.txt", locales), 17);
            columnList.add(cell17);

            NumberValueCell cell18 = new NumberValueCell("skip", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.skip.txt", locales), 18);
            columnList.add(cell18);

            NumberValueCell cell19 = new NumberValueCell("reroute", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.reroute.txt", locales), 19);
            columnList.add(cell19);

            NumberValueCell cell20 = new NumberValueCell("reschedule", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.reschedule.txt", locales), 20);
            columnList.add(cell20);

            NumberValueCell cell21 = new NumberValueCell("pend", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.pend.txt", locales), 21);
            columnList.add(cell21);

            NumberValueCell cell22 = new NumberValueCell("pendBlock", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.pendBlock.txt", locales), 22);
            columnList.add(cell22);

            NumberValueCell cell23 = new NumberValueCell("verifiedOk", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.verifiedOk.txt", locales), 23);
            columnList.add(cell23);

            NumberValueCell cell24 = new NumberValueCell("confirmedFraud", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.confirmedFraud.txt", locales), 24);
            columnList.add(cell24);

            // fpRatio is the only column in this list with two decimal places ("#0.00"). It pairs
            // NO_CALC with an empty second argument, unlike the two percentage columns.
            NumberValueCell cell25 = new NumberValueCell("fpRatio", "", "#0.00", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fpRatio.txt", locales), 25);
            columnList.add(cell25);

            NumberValueCell cell26 = new NumberValueCell("prevented", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.prevented.txt", locales), 26);
            columnList.add(cell26);

            // The last column is a DateValueCell even though it takes a numeric pattern and
            // AVG_TOTAL_CALC, with "hours" as its second argument. Here the pattern is "###0",
            // whereas the by-strategy branch passes an empty pattern for the same column.
            DateValueCell cell27 = new DateValueCell("totalHours", "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totalHours.txt", locales), 27);
            columnList.add(cell27);

            // A new list is built on every call, so a caller may change it without affecting later
            // calls.
            return columnList;
        }
        // Columns of the fraud summary by strategy report
        else if ("viewFSRByStrategy".equals(reports[reportNumber]))
        {
            List<PdfExportCell> columnList = new ArrayList<>();

            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", "", false, 1);
            columnList.add(cell1);

            // Unlike the full report, the strategy header text is passed as both the fifth and
            // sixth arguments; the full report leaves the fifth argument empty.
            TextValueCell cell2 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 2);
            columnList.add(cell2);

            // The fifth argument is the raw alertType request parameter, and on the next cell the
            // multiOrg one. getParameter returns null when the parameter is missing, so the cell
            // then receives null instead of the empty string the full report passes.
            TextValueCell cell3 = new TextValueCell("alertType", "", null, null, req.getParameter("alertType"), ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
            columnList.add(cell3);

            TextValueCell cell4 = new TextValueCell("multiOrg", "", null, null, req.getParameter("multiOrg"), ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 4);
            columnList.add(cell4);

            // Positions from here on are one lower than in the full report because this layout has
            // no queue column. For example, totalAlerts is position 5 here and 6 there.
            NumberValueCell cell5 = new NumberValueCell("totalAlerts", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totalAlerts.txt", locales), 5);
            columnList.add(cell5);

            NumberValueCell cell6 = new NumberValueCell("scheduled", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.scheduled.txt", locales), 6);
            columnList.add(cell6);

            NumberValueCell cell7 = new NumberValueCell("carryOver", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.carryOver.txt", locales), 7);
            columnList.add(cell7);

            NumberValueCell cell8 = new NumberValueCell("newAlerts", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.newAlerts.txt", locales), 8);
            columnList.add(cell8);

            NumberValueCell cell9 = new NumberValueCell("unscheduled", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.unscheduled.txt", locales), 9);
            columnList.add(cell9);

            NumberValueCell cell10 = new NumberValueCell("scheduledReviewed", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.scheduledReviewed.txt", locales), 10);
            columnList.add(cell10);

            NumberValueCell cell11 = new NumberValueCell("penetration", "percent", "###0%", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.penetration.txt", locales), 11);
            columnList.add(cell11);

            NumberValueCell cell12 = new NumberValueCell("unscheduledReviewed", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.unscheduledReviewed.txt", locales), 12);
            columnList.add(cell12);

            NumberValueCell cell13 = new NumberValueCell("actioned", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locales), 13);
            columnList.add(cell13);

            // resolved uses "##0.0", one decimal place, while the full report formats the same
            // column with "###0".
            NumberValueCell cell14 = new NumberValueCell("resolved", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locales), 14);
            columnList.add(cell14);

            NumberValueCell cell15 = new NumberValueCell("resolvedRate", "percent", "###0%", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolvedRate.txt", locales), 15);
            columnList.add(cell15);

            NumberValueCell cell16 = new NumberValueCell("analystActions", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.analystActions.txt", locales), 16);
            columnList.add(cell16);

            NumberValueCell cell17 = new NumberValueCell("skip", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.skip.txt", locales), 17);
            columnList.add(cell17);

            NumberValueCell cell18 = new NumberValueCell("reroute", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.reroute.txt", locales), 18);
            columnList.add(cell18);

            NumberValueCell cell19 = new NumberValueCell("reschedule", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.reschedule.txt", locales), 19);
            columnList.add(cell19);

            NumberValueCell cell20 = new NumberValueCell("pend", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.pend.txt", locales), 20);
            columnList.add(cell20);

            NumberValueCell cell21 = new NumberValueCell("pendBlock", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.pendBlock.txt", locales), 21);
            columnList.add(cell21);

            NumberValueCell cell22 = new NumberValueCell("verifiedOk", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.verifiedOk.txt", locales), 22);
            columnList.add(cell22);

            NumberValueCell cell23 = new NumberValueCell("confirmedFraud", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.confirmedFraud.txt", locales), 23);
            columnList.add(cell23);

            NumberValueCell cell24 = new NumberValueCell("fpRatio", "", "#0.00", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fpRatio.txt", locales), 24);
            columnList.add(cell24);

            NumberValueCell cell25 = new NumberValueCell("prevented", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.prevented.txt", locales), 25);
            columnList.add(cell25);

            // The pattern is an empty string here, whereas the full report gives this column
            // "###0".
            DateValueCell cell26 = new DateValueCell("totalHours", "hours", "", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totalHours.txt", locales), 26);
            columnList.add(cell26);

            return columnList;
        }
        else
        {
            // Any report name other than the two above yields null rather than an empty list, so a
            // caller must check for null before iterating.
            return null;
        }
    }

    /**
     * Always builds the same 15 columns. Of its parameters, only req affects the result, supplying
     * both the locales and the tz parameter.
     */
    private List getIndividualCallHistory(HttpServletRequest req, Map reqMap, int reportNumber, String[] reports)
    {
        // Same refresh of the shared field as in getFraudSummary; whichever builder ran last
        // leaves its request's locales in the field.
        locales = Collections.list(req.getLocales());
        // Only three cells in this list use the array: totalTime, highScore and lagTime. The rest
        // pass null in that position.
        String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};

        List<PdfExportCell> columnList = new ArrayList<>();

        // This layout has no business unit column, so strategy takes position 1. None of its text
        // columns get the average/total array.
        TextValueCell cell1 = new TextValueCell("strategy", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locales), false, 4);
        columnList.add(cell4);

        // The third argument is the raw tz request parameter, which is null when absent. The
        // fourth argument is "timestamp,date" here and "timestamp,time" for startTime; the two
        // cells otherwise differ only in key, header and position.
        DateValueCell cell5 = new DateValueCell("callDate", "localTime", req.getParameter("tz"), "timestamp,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.callDate.txt", locales), 5);
        columnList.add(cell5);

        DateValueCell cell6 = new DateValueCell("startTime", "localTime", req.getParameter("tz"), "timestamp,time", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.startTime.txt", locales), 6);
        columnList.add(cell6);

        // totalTime follows the shape used for totalHours in the summary reports: "hours", pattern
        // "###0", AVG_TOTAL_CALC and the average/total array.
        DateValueCell cell7 = new DateValueCell("totalTime", "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totalTime.txt", locales), 7);
        columnList.add(cell7);

        TextValueCell cell8 = new TextValueCell("callResult", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.callResult.txt", locales), false, 8);
        columnList.add(cell8);

        TextValueCell cell9 = new TextValueCell("fraudType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudType.txt", locales), false, 9);
        columnList.add(cell9);

        TextValueCell cell10 = new TextValueCell("analyst", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.analyst.txt", locales), false, 10);
        columnList.add(cell10);

        TextValueCell cell11 = new TextValueCell("supervisor", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locales), false, 11);
        columnList.add(cell11);

        TextValueCell cell12 = new TextValueCell("team", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.team.txt", locales), false, 12);
        columnList.add(cell12);

        // highScore is the one column in the file given PdfConstants.AVG_NA_CALC instead of
        // AVG_TOTAL_CALC or NO_CALC.
        NumberValueCell cell13 = new NumberValueCell("highScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.highScore.txt", locales), 13);
        columnList.add(cell13);

        // lagTime passes "dhms" as its second argument and an empty pattern. It is the only cell
        // in the file whose seventh argument is a non-empty string, "lag_dhms".
        DateValueCell cell14 = new DateValueCell("lagTime", "dhms", "", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "lag_dhms", ResourceBundleUtil.getString("fcm.reports.column.header.lagTime.txt", locales), 14);
        columnList.add(cell14);

        TextValueCell cell15 = new TextValueCell("actionTaken", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.actionTaken.txt", locales), false, 15);
        columnList.add(cell15);

        // Returns a new 15-element list ordered by position, 1 through 15.
        return columnList;
    }
}
