/*
 * Builds the ordered column descriptors for a PDF export of a work-unit summary report, choosing
 * one of two layouts by the report name found at a given index of a name array. Each call looks up
 * the column headers and the two summary-row labels through ResourceBundleUtil against the
 * request's preferred locales, which it first stores in a field. Each column is a TextValueCell,
 * NumberValueCell or DateValueCell carrying a data key, a value kind, a format pattern, a
 * summary-calculation mode, the summary labels, a header and an order number. The finished list is
 * handed back to the caller to drive the export.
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

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the locale list of the request most recently passed in and builds column layouts from it.
 * The field is overwritten on every call, so it reflects whichever call ran last.
 */
public class ExportPdfModel {

    /**
     * Preferred locales of the current request, in the order the request lists them. It is
     * reassigned at the start of each call and read by every resource lookup made during that
     * call.
     */
    private List<Locale> locales;

    /**
     * Returns a new list of column descriptors for the report named by reports[reportNumber], or
     * null when that name matches neither layout. The index must lie inside the array; otherwise
     * the lookup throws ArrayIndexOutOfBoundsException before either branch is tested. Both
     * layouts are rebuilt from scratch on each call, so the caller may change the returned list
     * freely. The return type is raw, but every element added is a PdfExportCell.
     */
    private List getWorkUnitFraudSummary(HttpServletRequest req, int reportNumber, String[] reports) {
        // Collections.list copies the request's locale enumeration into a list. Under the servlet
        // API that enumeration falls back to the server's default locale when the client sends no
        // Accept-Language header, so the list handed to each lookup below is not empty.
        locales = Collections.list(req.getLocales());

        // Two localized labels, average first and total second, shared by reference across the
        // columns built below. The leading text columns get them as their label set, and each
        // numeric column receives the same array alongside its calculation mode.
        String[] AVG_TOTAL_TITLE = {
            ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales),
            ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)
        };

        // Comparing from the literal side means a null entry in the array fails both tests and
        // ends in the null return instead of throwing NullPointerException.
        if ("viewFullWUFSR".equals(reports[reportNumber])) {
            // Full layout: five text key columns (business unit, strategy, alert type, multi-org
            // and queue), followed by twenty-five measure columns numbered 5 to 29, thirty entries
            // in all.
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

            // The leading text column has an empty header. In this layout it and the strategy
            // column are the only text columns given the summary labels; the remaining text
            // columns pass null there.
            TextValueCell cell = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE,
                    "", "", false, 1);
            columnList.add(cell);

            cell = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE,
                    "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 1);
            columnList.add(cell);

            // From here the text columns take null for the label set and ascending order numbers,
            // so alert type, multi-org and queue follow at 2, 3 and 4.
            cell = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString(
                    "fcm.reports.column.header.alertType.txt", locales), false, 2);
            columnList.add(cell);

            cell = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString(
                    "fcm.reports.column.header.multiOrg.txt", locales), false, 3);
            columnList.add(cell);

            // Queue appears only in this full layout; its absence is what separates the strategy
            // layout below.
            cell = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString(
                    "fcm.reports.column.header.queue.txt", locales), false, 4);
            columnList.add(cell);

            // Count columns share one shape: empty kind, pattern ###0 and AVG_TOTAL_CALC. In
            // java.text.DecimalFormat syntax, ###0 prints whole numbers with no grouping
            // separator, so 1234.6 would print as 1235 under the default HALF_EVEN rounding.
            NumberValueCell numberCell = new NumberValueCell("totalWorkUnits", "", "###0",
                    null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.totalWorkUnits.txt", locales), 5);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("scheduledWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.scheduledWorkUnits.txt", locales), 6);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("prevDayWorkUnitCarryOver", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.prevDayWorkUnitCarryOver.txt", locales), 7);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("workUnitOpportunities", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.workUnitOpportunities.txt", locales), 8);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("newWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.newWorkUnits.txt", locales), 9);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("unscheduledWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.unscheduledWorkUnits.txt", locales), 10);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("scheduledActionedWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.scheduledActionedWorkUnits.txt", locales), 11);
            columnList.add(numberCell);

            // Rate columns differ from count columns in two ways: they use kind percent with
            // pattern #0.0%, and they pass PdfConstants.NO_CALC instead of AVG_TOTAL_CALC. In
            // DecimalFormat syntax the % suffix multiplies by 100, so a stored ratio of 0.125
            // renders as 12.5%.
            numberCell = new NumberValueCell("workUnitPenetrationRate", "percent", "#0.0%", null,
                    PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.workUnitPenetrationRate.txt", locales), 12);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("unscheduledReviewedWorkUnits", "", "###0",
                    null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.unscheduledReviewedWorkUnits.txt", locales), 13);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("actionedWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.actionedWorkUnits.txt", locales), 14);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("resolvedWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.resolvedWorkUnits.txt", locales), 15);
            columnList.add(numberCell);

            // Same rate shape as the penetration rate column, so this column also receives NO_CALC
            // rather than AVG_TOTAL_CALC.
            numberCell = new NumberValueCell("workUnitResolvedRate", "percent", "#0.0%", null,
                    PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.workUnitResolvedRate.txt", locales), 16);
            columnList.add(numberCell);

            // Action counts (skip, reroute, reschedule, pend and pendBlock) use the plain count
            // shape and occupy positions 17 to 21 in both layouts.
            numberCell = new NumberValueCell("skip", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.skip.txt", locales), 17);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("reroute", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.reroute.txt", locales), 18);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("reschedule", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.reschedule.txt", locales), 19);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("pend", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.pend.txt", locales), 20);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("pendBlock", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.pendBlock.txt", locales), 21);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("verifiedOk", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.verifiedOk.txt", locales), 22);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("confirmedFraud", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.confirmedFraud.txt", locales), 23);
            columnList.add(numberCell);

            // The only column of kind decimal in this layout. Pattern #0.00 keeps two fractional
            // digits, so 0.4 renders as 0.40 in DecimalFormat syntax, and unlike the rates this
            // column still takes AVG_TOTAL_CALC.
            numberCell = new NumberValueCell("fpRatio", "decimal", "#0.00", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.fpRatio.txt", locales), 24);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("prevented", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.prevented.txt", locales), 25);
            columnList.add(numberCell);

            // Elapsed time goes through DateValueCell rather than NumberValueCell, with kind hours
            // and an integer pattern. Its header comes from the total-hours key while its data key
            // is totalTime.
            DateValueCell dateCell = new DateValueCell("totalTime", "hours", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.totalHours.txt", locales), 26);
            columnList.add(dateCell);

            numberCell = new NumberValueCell("closedAlerts", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.closedAlerts.txt", locales), 27);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("nextDayWorkUnitCarryOver", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.nextDayWorkUnitCarryOver.txt", locales), 28);
            columnList.add(numberCell);

            // The last column is also a DateValueCell, but with an empty kind, and takes order 29.
            dateCell = new DateValueCell("alertMovement", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.alertMovement.txt", locales), 29);
            columnList.add(dateCell);

            // Returns as soon as the full layout is complete, so the strategy branch is never
            // evaluated for the same call.
            return columnList;
        } else if ("viewWUFSRByStrategy".equals(reports[reportNumber])) {
            // Strategy layout: the same columns as the full layout minus queue, so strategy, alert
            // type and multi-org move up to positions 2, 3 and 4 while the measures keep positions
            // 5 to 29.
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

            TextValueCell cell = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE,
                    "", "", false, 1);
            columnList.add(cell);

            // Strategy is the second text column in this layout and, like business unit, is passed
            // the summary labels.
            cell = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil
                    .getString("fcm.reports.column.header.strategy.txt", locales), false, 2);
            columnList.add(cell);

            cell = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString(
                    "fcm.reports.column.header.alertType.txt", locales), false, 3);
            columnList.add(cell);

            cell = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString(
                    "fcm.reports.column.header.multiOrg.txt", locales), false, 4);
            columnList.add(cell);

            // The measures here copy the full layout's data keys, patterns, calculation modes and
            // order numbers. The one difference is that fpRatio passes an empty kind instead of
            // decimal. A change to one layout's measures has to be repeated here for the two
            // exports to keep matching.
            NumberValueCell numberCell = new NumberValueCell("totalWorkUnits", "", "###0",
                    null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.totalWorkUnits.txt", locales), 5);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("scheduledWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.scheduledWorkUnits.txt", locales), 6);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("prevDayWorkUnitCarryOver", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.prevDayWorkUnitCarryOver.txt", locales), 7);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("workUnitOpportunities", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.workUnitOpportunities.txt", locales), 8);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("newWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.newWorkUnits.txt", locales), 9);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("unscheduledWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.unscheduledWorkUnits.txt", locales), 10);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("scheduledActionedWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.scheduledActionedWorkUnits.txt", locales), 11);
            columnList.add(numberCell);

            // Both rate columns keep NO_CALC here too, at positions 12 and 16 as in the full
            // layout.
            numberCell = new NumberValueCell("workUnitPenetrationRate", "percent", "#0.0%", null,
                    PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.workUnitPenetrationRate.txt", locales), 12);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("unscheduledReviewedWorkUnits", "", "###0",
                    null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.unscheduledReviewedWorkUnits.txt", locales), 13);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("actionedWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.actionedWorkUnits.txt", locales), 14);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("resolvedWorkUnits", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.resolvedWorkUnits.txt", locales), 15);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("workUnitResolvedRate", "percent", "#0.0%", null,
                    PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.workUnitResolvedRate.txt", locales), 16);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("skip", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.skip.txt", locales), 17);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("reroute", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.reroute.txt", locales), 18);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("reschedule", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.reschedule.txt", locales), 19);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("pend", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.pend.txt", locales), 20);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("pendBlock", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.pendBlock.txt", locales), 21);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("verifiedOk", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.verifiedOk.txt", locales), 22);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("confirmedFraud", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.confirmedFraud.txt", locales), 23);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("fpRatio", "", "#0.00", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.fpRatio.txt", locales), 24);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("prevented", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.prevented.txt", locales), 25);
            columnList.add(numberCell);

            // As in the full layout, total time and alert movement are DateValueCell columns, at
            // positions 26 and 29.
            DateValueCell dateCell = new DateValueCell("totalTime", "hours", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.totalHours.txt", locales), 26);
            columnList.add(dateCell);

            numberCell = new NumberValueCell("closedAlerts", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.closedAlerts.txt", locales), 27);
            columnList.add(numberCell);

            numberCell = new NumberValueCell("nextDayWorkUnitCarryOver", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.nextDayWorkUnitCarryOver.txt", locales), 28);
            columnList.add(numberCell);

            dateCell = new DateValueCell("alertMovement", "", "###0", null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
                            "fcm.reports.column.header.alertMovement.txt", locales), 29);
            columnList.add(dateCell);

            // The strategy list is complete at four text columns plus twenty-five measures,
            // twenty-nine entries in all.
            return columnList;

        }

        // Any other report name, or a null entry, yields null, so callers must check for null
        // before iterating.
        return null;
    }
}
