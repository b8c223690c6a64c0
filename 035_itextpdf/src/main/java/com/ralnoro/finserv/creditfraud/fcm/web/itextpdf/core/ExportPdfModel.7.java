/*
 * Builds the ordered list of PDF column definitions for one of four fraud-detection reports,
 * chosen by matching the name at reports[reportNumber] against fixed report names. Each branch
 * creates text cells for descriptive columns, then number cells for counts, scores, currency
 * amounts and a percentage, and gives every header a localized string from the request's preferred
 * locales. The locale list is stored in a field at the start of each call and read by every header
 * lookup after it. An unknown report name produces null instead of a list.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.MaskedIdValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.PdfExportCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the request locales and a currency pattern read from the system property
 * "webapp.currency.format" when the object is built; the pattern formats the availableCredit and
 * creditLimit columns of every report.
 */
public class ExportPdfModel {
    /**
     * Overwritten at the start of each getFraudDetection call, so header text always follows the
     * request most recently passed to that method.
     */
    private List<Locale> locales;

    //Data Format
    private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");

    /**
     * Returns a raw List whose elements are PdfExportCell subclasses, in the order the columns
     * were added; for example reports = {"viewFraudType"} with reportNumber 0 yields 11 cells. An
     * out-of-range reportNumber throws ArrayIndexOutOfBoundsException before any name is checked,
     * while a null entry at that index falls through every branch because each comparison calls
     * equals on the literal.
     */
    private List getFraudDetection(HttpServletRequest req, int reportNumber, String[] reports) throws ApplicationException {
        // The servlet API returns the client's Accept-Language locales in preference order, or the
        // server default locale when the header is absent, so this list is never empty.
        locales = Collections.list(req.getLocales());
        // Assigned afresh inside whichever branch matches, so no list is shared between calls.
        List<PdfExportCell> columnList;
        // Two localized labels, average then total, built once per call and passed to every
        // numeric cell and to some text cells in each report.
        String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};

        /* Fraud Detection - Fraud By Strategy Queue */
        if ("viewStrategyQueueAccount".equals(reports[reportNumber])) {
            // Strategy-queue report: five text columns (businessUnit, strategy, alertType,
            // multiOrg, queue) numbered 1 to 5, then seven number columns numbered 6 to 12, giving
            // 12 cells.
            columnList = new ArrayList<>();
            //text fields
            TextValueCell cell = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
            columnList.add(cell);
            cell = new TextValueCell("strategy", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 2);
            columnList.add(cell);
            cell = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
            columnList.add(cell);
            cell = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 4);
            columnList.add(cell);
            cell = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locales), false, 5);
            columnList.add(cell);

            // Count and currency columns are given AVG_TOTAL_CALC, while the score and percentage
            // columns below are given AVG_NA_CALC.
            NumberValueCell numberCell = new NumberValueCell("fraudEntities", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudEntities.txt", locales), 6);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("highScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.highScore.txt", locales), 7);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("minScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.minScore.txt", locales), 8);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("avgScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.avgScore.txt", locales), 9);
            columnList.add(numberCell);
            // Currency columns pass the "currency" type and the configured pattern instead of the
            // fixed "###0" used for counts and scores.
            numberCell = new NumberValueCell("availableCredit", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.availableCredit.txt", locales), 10);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("creditLimit", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.creditLimit.txt", locales), 11);
            columnList.add(numberCell);
            // The percentage column is the only one using the "percent" type and the "#0.0%"
            // pattern.
            numberCell = new NumberValueCell("pctSaved", "percent", "#0.0%", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.pctSaved.txt", locales), 12);
            columnList.add(numberCell);
            // Returning here means a name can match only one branch; the later checks run only
            // when this one fails.
            return columnList;
        }


        /*Fraud Detection - Fraud By Strategy Fraud Type*/
        if ("viewStrategyFraudType".equals(reports[reportNumber])) {
            // Same 12 columns and numbering as the strategy-queue report, except that position 5
            // is fraudType instead of queue.
            columnList = new ArrayList<>();
            //text fields
            TextValueCell cell = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
            columnList.add(cell);
            cell = new TextValueCell("strategy", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 2);
            columnList.add(cell);
            cell = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
            columnList.add(cell);
            cell = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 4);
            columnList.add(cell);
            cell = new TextValueCell("fraudType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudType.txt", locales), false, 5);
            columnList.add(cell);

            NumberValueCell numberCell = new NumberValueCell("fraudEntities", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudEntities.txt", locales), 6);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("highScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.highScore.txt", locales), 7);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("minScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.minScore.txt", locales), 8);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("avgScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.avgScore.txt", locales), 9);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("availableCredit", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.availableCredit.txt", locales), 10);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("creditLimit", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.creditLimit.txt", locales), 11);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("pctSaved", "percent", "#0.0%", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.pctSaved.txt", locales), 12);
            columnList.add(numberCell);

            return columnList;
        }

        /* Fraud Detection - View Fraud Type */
        if ("viewFraudType".equals(reports[reportNumber])) {
            // Has no strategy or queue column, so there are four text columns and every number
            // column sits one position earlier than in the two reports above, ending at 11.
            columnList = new ArrayList<PdfExportCell>();
            //text fields
            TextValueCell cell = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
            columnList.add(cell);
            cell = new TextValueCell("fraudType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudType.txt", locales), false, 2);
            columnList.add(cell);
            cell = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
            columnList.add(cell);
            cell = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 4);
            columnList.add(cell);

            NumberValueCell numberCell = new NumberValueCell("fraudEntities", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudEntities.txt", locales), 5);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("highScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.highScore.txt", locales), 6);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("minScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.minScore.txt", locales), 7);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("avgScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.avgScore.txt", locales), 8);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("availableCredit", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.availableCredit.txt", locales), 9);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("creditLimit", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.creditLimit.txt", locales), 10);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("pctSaved", "percent", "#0.0%", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.pctSaved.txt", locales), 11);
            columnList.add(numberCell);
            return columnList;
        }

        /* Fraud Detection - Fraud By Account */
        if ("viewFraudAccount".equals(reports[reportNumber])) {
            // Runs before the mask attribute is read below; it is the only branch that touches
            // request masking, since it is the only one with a fraudEntity column.
            MaskingWebUtil.configureRequest(req);

            // This report has 11 cells: three text columns, the masked entity column, alertType,
            // then six numeric columns.
            columnList = new ArrayList<PdfExportCell>();
            // Here strategy, not businessUnit, is the first column and carries the average and
            // total labels.
            TextValueCell cell = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 1);
            columnList.add(cell);
            cell = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locales), false, 2);
            columnList.add(cell);
            cell = new TextValueCell("fraudType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudType.txt", locales), false, 3);
            columnList.add(cell);
            // Boolean.valueOf yields true only for the string "true" in any case, so a missing
            // (null) attribute turns masking off; an attribute of a type other than String would
            // throw ClassCastException at the cast.
            MaskedIdValueCell maskCell = new MaskedIdValueCell("fraudEntity", "", null, null, Boolean.valueOf((String) req.getAttribute("mask")), "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudEntity.txt", locales), false, 1);
            columnList.add(maskCell);
            // Continues the numbering at 5 after the masked column.
            cell = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 5);
            columnList.add(cell);

            // This report has no fraudEntities count column, so the numeric columns start with
            // highScore at position 6.
            NumberValueCell numberCell = new NumberValueCell("highScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.highScore.txt", locales), 6);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("minScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.minScore.txt", locales), 7);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("avgScore", "", "###0", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.avgScore.txt", locales), 8);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("availableCredit", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.availableCredit.txt", locales), 9);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("creditLimit", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.creditLimit.txt", locales), 10);
            columnList.add(numberCell);
            numberCell = new NumberValueCell("pctSaved", "percent", "#0.0%", null, PdfConstants.AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.pctSaved.txt", locales), 11);
            columnList.add(numberCell);

            return columnList;
        }

        // Reached for any report name not matched above, including a null entry, so callers
        // receive null rather than an empty list.
        return null;
    }
}
