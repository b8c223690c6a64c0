/*
 * Builds, for the PDF export of fraud detection reports, the ordered list of column descriptors
 * that sets each column's data field, number format, localized header and summary-row settings.
 * getFraudDetection picks one of four layouts by matching the name at reports[reportNumber]. Each
 * layout adds its fixed text and count columns, then a high/min/average score triple for each
 * entry of the form's score selection, and closes with available credit, credit limit and percent
 * saved columns. Header text comes from ResourceBundleUtil using the shared locale field, and the
 * currency columns use the currencyFormat pattern read when the model is created. For the account
 * layout, the request's masking attribute is prepared before the masked entity column reads it.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.MaskedIdValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.PdfExportCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds the per-export settings (locale and currency pattern) that the column builders read, so
 * one instance should serve a single export in a single locale.
 */
public class ExportPdfModel {

    /**
     * Every ResourceBundleUtil lookup in this class passes this locale, so headers and summary
     * labels all follow it; it must be set before getFraudDetection runs or the lookups get
     * whatever value it holds at that time.
     */
    private Locale locale;
    /**
     * A field initializer, so the property is read once as each instance is built, before any
     * constructor body runs. Every currency column built by this instance then shares the same
     * pattern string.
     */
    private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");

    /**
     * Builds the list of export columns for the fraud detection report
     * selected by reportNumber.
     *
     * @param req           - HttpServletRequest request
     * @param repFrm - ReportForm
     * @param reportNumber  - index of the report in reports
     * @param reports       - report names
     * @return columnList - List of columns, or null for an unknown report
     * @throws ApplicationException
     */
    private List getFraudDetection(HttpServletRequest req, ReportForm repFrm, int reportNumber,
                                   String[] reports)
            throws ApplicationException {

        //Set cell headers for mulitcolumns in case needed in each report
        String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
                ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        // AVG_TOTAL_TITLE (built just above) pairs the average and total labels and is passed as
        // the title set to the first text column and to every number column. AVG_NA_CALC pairs the
        // average label with the not-available label and goes in the calculation slot of the score
        // and percent columns. The count and currency columns get PdfConstants.AVG_TOTAL_CALC in
        // that slot instead. Both arrays are rebuilt from the bundle on each call, so they follow
        // the current locale.
        String[] AVG_NA_CALC = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
                ResourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)};

        // Dispatches on the report name with equals called on the literal, so a null entry in
        // reports matches no branch and the method returns null. A reportNumber outside the array
        // bounds throws ArrayIndexOutOfBoundsException before any branch is tried. Each branch
        // builds a new list, so callers never share column lists.
        if ("viewStrategyQueueAccount".equals(reports[reportNumber])) {
            //Create generic table headers
            List<PdfExportCell> columnList = new ArrayList<>();
            // Only the first column and multiOrg get the average/total titles in their title slot;
            // the other text columns pass null there.
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE,
                    "", ResourceBundleUtil
                    .getString("fcm.reports.column.header.businessunit.txt", locale),
                    false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("strategy", "", null, null, "",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.strategy.txt", locale),
                    false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.alerttype.txt", locale),
                    false, 3);
            columnList.add(cell3);
            TextValueCell cell4 = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE,
                    "", ResourceBundleUtil
                    .getString("fcm.reports.column.header.multiorg.txt", locale),
                    false, 4);
            columnList.add(cell4);
            TextValueCell cell5 = new TextValueCell("queue", "", null, null, "",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.queue.txt", locale),
                    false, 5);
            columnList.add(cell5);
            // The fraud entity count uses pattern "###0", which as a DecimalFormat pattern prints
            // whole numbers without grouping separators, for example 12345 rather than 12,345.
            NumberValueCell cell6 = new NumberValueCell("fraudEntities", "", "###0",
                    null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil
                    .getString("fcm.reports.column.header.fraudentities.txt", locale),
                    6);
            columnList.add(cell6);

            // The score selection drives the variable part of the layout. A null array throws
            // NullPointerException at the length check, and an empty array adds no score columns,
            // so the credit columns then get number 7.
            String[] scoreMulti = repFrm.getScoreMulti();
            String score;
            int cellNum = 7;
            for (int i = 0; i < scoreMulti.length; i++) {
                score = scoreMulti[i];
                String scoreNum;
                String minScore = "minScore";
                String highScore = "highScore";
                String avgScore = "avgScore";

                // Only the last character of each selected entry is used as the suffix. For an
                // entry "score3" the fields become highScore3, minScore3 and avgScore3. An empty
                // entry makes substring(-1) throw StringIndexOutOfBoundsException, and entries
                // ending in the same character produce repeated columns.
                scoreNum = score.substring(score.length() - 1);
                minScore += scoreNum;
                highScore += scoreNum;
                avgScore += scoreNum;

                // The header key is built from the lowercased field name, so highScore3 looks up
                // "fcm.reports.column.header.highscore3.txt". Each selectable suffix therefore
                // needs its own bundle entries for high, min and avg.
                NumberValueCell cell7 = new NumberValueCell(highScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + highScore.toLowerCase() + ".txt", locale),
                        cellNum);
                columnList.add(cell7);
                NumberValueCell cell8 = new NumberValueCell(minScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + minScore.toLowerCase() + ".txt", locale),
                        cellNum + 1);
                columnList.add(cell8);
                NumberValueCell cell9 = new NumberValueCell(avgScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + avgScore.toLowerCase() + ".txt", locale),
                        cellNum + 2);
                columnList.add(cell9);
                // Each score adds three numbered columns. With two entries the numbers run 7, 8,
                // 9, then 10, 11, 12, and cellNum ends at 13.
                cellNum += 3;
            }
            // Receives the cellNum left by the loop. After two score entries that is 13, and the
            // credit limit and percent saved columns below receive the same 13.
            NumberValueCell cell10 = new NumberValueCell("availableCredit", "currency",
                    currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), cellNum);
            columnList.add(cell10);
            NumberValueCell cell11 = new NumberValueCell("creditLimit", "currency",
                    currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale), cellNum);
            columnList.add(cell11);
            // Pattern "#0.0%" multiplies by 100 and keeps one decimal when read as a DecimalFormat
            // pattern, so a stored 0.125 prints as 12.5%. It uses AVG_NA_CALC rather than the
            // average/total calculation, as the score columns do.
            NumberValueCell cell12 = new NumberValueCell("pctSaved", "percent",
                    "#0.0%", null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale), cellNum);
            columnList.add(cell12);
            // Columns are returned in insertion order, which is the order they are added here:
            // fixed text, count, score triples, then credit and percent.
            return columnList;

        }else if ("viewStrategyFraudType".equals(reports[reportNumber])) {
            //Create generic table headers
            List<PdfExportCell> columnList = new ArrayList<>();
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE,
                    "", ResourceBundleUtil
                    .getString("fcm.reports.column.header.businessunit.txt", locale),
                    false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("strategy", "", null, null, "",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.strategy.txt", locale),
                    false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.alerttype.txt", locale),
                    false, 3);
            columnList.add(cell3);
            TextValueCell cell4 = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE,
                    "", ResourceBundleUtil
                    .getString("fcm.reports.column.header.multiorg.txt", locale),
                    false, 4);
            columnList.add(cell4);
            TextValueCell cell5 = new TextValueCell("fraudType", "", null, null,
                    "", ResourceBundleUtil
                    .getString("fcm.reports.column.header.fraudtype.txt", locale),
                    false, 5);
            columnList.add(cell5);
            NumberValueCell cell6 = new NumberValueCell("fraudEntities", "",
                    "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil
                    .getString("fcm.reports.column.header.fraudentities.txt", locale),
                    6);
            columnList.add(cell6);

            // Same score expansion as the first layout: the numbering starts at 7 after the six
            // fixed columns, with three columns per selected entry.
            String[] scoreMulti = repFrm.getScoreMulti();
            String score;
            int cellNum = 7;
            for (int i = 0; i < scoreMulti.length; i++) {
                score = scoreMulti[i];
                String scoreNum;
                String minScore = "minScore";
                String highScore = "highScore";
                String avgScore = "avgScore";

                scoreNum = score.substring(score.length() - 1);
                minScore += scoreNum;
                highScore += scoreNum;
                avgScore += scoreNum;

                NumberValueCell cell7 = new NumberValueCell(highScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + highScore.toLowerCase() + ".txt", locale),
                        cellNum);
                columnList.add(cell7);
                NumberValueCell cell8 = new NumberValueCell(minScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + minScore.toLowerCase() + ".txt", locale),
                        cellNum + 1);
                columnList.add(cell8);
                NumberValueCell cell9 = new NumberValueCell(avgScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + avgScore.toLowerCase() + ".txt", locale),
                        cellNum + 2);
                columnList.add(cell9);
                cellNum += 3;
            }

            // Like the first layout, all three closing columns take the cellNum value left after
            // the loop.
            NumberValueCell cell10 = new NumberValueCell("availableCredit", "currency",
                    currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), cellNum);
            columnList.add(cell10);
            NumberValueCell cell11 = new NumberValueCell("creditLimit", "currency",
                    currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale), cellNum);
            columnList.add(cell11);
            NumberValueCell cell12 = new NumberValueCell("pctSaved", "percent",
                    "#0.0%", null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale), cellNum);
            columnList.add(cell12);

            // Returned list for the strategy and fraud type layout. It has the same count of
            // columns as the queue layout for the same score selection.
            return columnList;
        }else if ("viewFraudType".equals(reports[reportNumber])) {
            //Create generic table headers
            List<PdfExportCell> columnList = new ArrayList<>();
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE,
                    "", ResourceBundleUtil
                    .getString("fcm.reports.column.header.businessunit.txt", locale),
                    false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("fraudType", "", null, null, "",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.fraudtype.txt", locale),
                    false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.alerttype.txt", locale),
                    false, 3);
            columnList.add(cell3);
            TextValueCell cell4 = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE,
                    "", ResourceBundleUtil
                    .getString("fcm.reports.column.header.multiorg.txt", locale),
                    false, 4);
            columnList.add(cell4);
            // The entity count is numbered 5 here, while the score loop below still starts its
            // numbering at 7.
            NumberValueCell cell6 = new NumberValueCell("fraudEntities", "",
                    "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil
                    .getString("fcm.reports.column.header.fraudentities.txt", locale),
                    5);
            columnList.add(cell6);

            String[] scoreMulti = repFrm.getScoreMulti();
            String score;
            // Score triples take numbers 7, 8 and 9 for the first entry, as in the other layouts.
            int cellNum = 7;
            for (int i = 0; i < scoreMulti.length; i++) {
                score = scoreMulti[i];
                String scoreNum;
                String minScore = "minScore";
                String highScore = "highScore";
                String avgScore = "avgScore";

                scoreNum = score.substring(score.length() - 1);
                minScore += scoreNum;
                highScore += scoreNum;
                avgScore += scoreNum;

                NumberValueCell cell7 = new NumberValueCell(highScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + highScore.toLowerCase() + ".txt", locale),
                        cellNum);
                columnList.add(cell7);
                NumberValueCell cell8 = new NumberValueCell(minScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + minScore.toLowerCase() + ".txt", locale),
                        cellNum + 1);
                columnList.add(cell8);
                NumberValueCell cell9 = new NumberValueCell(avgScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + avgScore.toLowerCase() + ".txt", locale),
                        cellNum + 2);
                columnList.add(cell9);
                cellNum += 3;
            }

            // The closing columns again use the cellNum reached after the loop, for example 10
            // after one score entry.
            NumberValueCell cell10 = new NumberValueCell("availableCredit", "currency",
                    currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), cellNum);
            columnList.add(cell10);
            NumberValueCell cell11 = new NumberValueCell("creditLimit", "currency",
                    currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale), cellNum);
            columnList.add(cell11);
            NumberValueCell cell12 = new NumberValueCell("pctSaved", "percent",
                    "#0.0%", null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale), cellNum);
            columnList.add(cell12);
            return columnList;
        } else if ("viewFraudAccount".equals(reports[reportNumber])) {
            //Examine parameters for mask property request
            MaskingWebUtil.configureRequest(req);

            //Create generic table headers
            List<PdfExportCell> columnList = new ArrayList<>();
            // Here strategy is the first column and carries the average/total titles that business
            // unit carries in the other layouts.
            TextValueCell cell1 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.strategy.txt", locale),
                    false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("queue", "", null, null, "",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.queue.txt", locale),
                    false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("fraudType", "", null, null, "",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.fraudtype.txt", locale),
                    false, 3);
            columnList.add(cell3);
            // Boolean.valueOf(String) yields true only for "true" in any letter case, so a missing
            // (null) or other attribute value turns masking off for this column. The cast to
            // String throws ClassCastException if the attribute holds another type.
            MaskedIdValueCell cell4 = new MaskedIdValueCell("fraudEntity", "", null, null,
                    Boolean.valueOf((String) req.getAttribute("mask")),"",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.fraudentity.txt", locale),
                    false, 1);
            columnList.add(cell4);
            TextValueCell cell5 = new TextValueCell("alertType", "", null, null, "",
                    ResourceBundleUtil
                            .getString("fcm.reports.column.header.alerttype.txt", locale),
                    false, 3);
            columnList.add(cell5);

            String[] scoreMulti = repFrm.getScoreMulti();
            String score;
            // Numbering starts at 6 because this layout has five fixed columns and no count
            // column.
            int cellNum = 6;
            for (int i = 0; i < scoreMulti.length; i++) {
                score = scoreMulti[i];
                String scoreNum;
                String minScore = "minScore";
                String highScore = "highScore";
                String avgScore = "avgScore";
                // Same suffix rule as above: the last character of each entry names the field and
                // its header key.
                scoreNum = score.substring(score.length() - 1);
                minScore += scoreNum;
                highScore += scoreNum;
                avgScore += scoreNum;

                NumberValueCell cell6 = new NumberValueCell(highScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + highScore.toLowerCase() + ".txt", locale),
                        cellNum);
                columnList.add(cell6);
                NumberValueCell cell7 = new NumberValueCell(minScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + minScore.toLowerCase() + ".txt", locale),
                        cellNum + 1);
                columnList.add(cell7);
                NumberValueCell cell8 = new NumberValueCell(avgScore, "", "###0",
                        null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                        ResourceBundleUtil
                                .getString("fcm.reports.column.header."
                                        + avgScore.toLowerCase() + ".txt", locale),
                        cellNum + 2);
                columnList.add(cell8);
                // With one score entry the triple uses 6, 7 and 8, and cellNum becomes 9 for the
                // closing columns.
                cellNum += 3;
            }
            // Currency columns pass "currency" and the instance-wide currencyFormat pattern.
            // Counts and scores pass an empty string and "###0".
            NumberValueCell cell9 = new NumberValueCell("availableCredit", "currency", currencyFormat, null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE,"",
                    ResourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale),
                    cellNum);
            columnList.add(cell9);
            NumberValueCell cell10 = new NumberValueCell("creditLimit", "currency", currencyFormat, null,
                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale),
                    cellNum);
            columnList.add(cell10);
            NumberValueCell cell11 = new NumberValueCell("pctSaved", "percent", "#0.0%", null, AVG_NA_CALC,
                    AVG_TOTAL_TITLE, "",
                    ResourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale),
                    cellNum);
            columnList.add(cell11);
            // Returned list for the account layout. Its length is five fixed columns plus three
            // per score entry plus three closing columns.
            return columnList;
        }
        // Reached for any report name not matched above, so callers must handle a null column
        // list.
        return null;
    }

}
