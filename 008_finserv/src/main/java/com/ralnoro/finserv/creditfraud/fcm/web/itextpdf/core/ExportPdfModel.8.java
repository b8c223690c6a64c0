/*
 * Builds the ordered column models that a PDF report export uses for four reports: an hourly
 * score-band distribution, false positives, system performance and fraudulent transactions. Each
 * private builder returns a new list of PdfExportCell subclasses, one per column, whose first
 * argument is a field key such as reportDate. Header text comes from ResourceBundleUtil in the
 * instance locale, except for the fixed hour labels. A text, number, date or masked-id cell is
 * chosen for each column, and currency columns share the currencyFormat pattern read when the
 * instance is created. The fraudulent-transactions builder also reads the request and form, and
 * configures masking on the request before it reads the mask flag.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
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
 * The only state is locale and currencyFormat, and the builders only read them; each call
 * allocates its own list, so no two calls share a result.
 */
public class ExportPdfModel {

    /**
     * Locale for every header-text lookup in the builders below; all columns of one export are
     * labelled in this single locale.
     */
    private Locale locale;
    /**
     * A field initializer reads the system property webapp.currency.format, so it is fetched once
     * for each instance, before any constructor body runs. Later changes to the property do not
     * reach an existing instance. Every currency column uses it: availCredit and gainBlockToClose
     * in system performance, and six money columns in fraudulent transactions.
     */
    private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");

    /**
     * Model for Alert Score Distribution
     */
    private List getAlertsScoreBand(HttpServletRequest req, int colWidthLimit, String[] columnWidths)
    {
        // the model to return.
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

        /*********************************
         *  Create Column Header Label Cells
         *********************************/
        TextValueCell cell1 = new TextValueCell("scoreRange", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.scorerange.txt", locale), false, 1);
        // scoreRange heads the table as column 1 and has a localized label, unlike the hour
        // headers that follow.
        columnList.add(cell1);

        // Hourly counts CNT_INTERVAL1 to CNT_INTERVAL24 follow, labelled 01:00 to 24:00, and
        // interval N sits at position N + 1, so CNT_INTERVAL10 is labelled 10:00 at position 11.
        // All use the integer pattern ###0. Adding or removing an interval means renumbering every
        // later position, including total.
        NumberValueCell cell2 = new NumberValueCell("CNT_INTERVAL1", "", "###0", null, null, null, "", "01:00", 2);
        columnList.add(cell2);

        NumberValueCell cell3 = new NumberValueCell("CNT_INTERVAL2", "", "###0", null, null, null, "", "02:00", 3);
        columnList.add(cell3);

        NumberValueCell cell4 = new NumberValueCell("CNT_INTERVAL3", "", "###0", null, null, null, "", "03:00", 4);
        columnList.add(cell4);

        NumberValueCell cell5 = new NumberValueCell("CNT_INTERVAL4", "", "###0", null, null, null, "", "04:00", 5);
        columnList.add(cell5);

        NumberValueCell cell6 = new NumberValueCell("CNT_INTERVAL5", "", "###0", null, null, null, "", "05:00", 6);
        columnList.add(cell6);

        NumberValueCell cell7 = new NumberValueCell("CNT_INTERVAL6", "", "###0", null, null, null, "", "06:00", 7);
        columnList.add(cell7);

        NumberValueCell cell8 = new NumberValueCell("CNT_INTERVAL7", "", "###0", null, null, null, "", "07:00", 8);
        columnList.add(cell8);

        NumberValueCell cell9 = new NumberValueCell("CNT_INTERVAL8", "", "###0", null, null, null, "", "08:00", 9);
        columnList.add(cell9);

        NumberValueCell cell10 = new NumberValueCell("CNT_INTERVAL9", "", "###0", null, null, null, "", "09:00", 10);
        columnList.add(cell10);

        NumberValueCell cell11 = new NumberValueCell("CNT_INTERVAL10", "", "###0", null, null, null, "", "10:00", 11);
        columnList.add(cell11);

        NumberValueCell cell12 = new NumberValueCell("CNT_INTERVAL11", "", "###0", null, null, null, "", "11:00", 12);
        columnList.add(cell12);

        NumberValueCell cell13 = new NumberValueCell("CNT_INTERVAL12", "", "###0", null, null, null, "", "12:00", 13);
        columnList.add(cell13);

        NumberValueCell cell14 = new NumberValueCell("CNT_INTERVAL13", "", "###0", null, null, null, "", "13:00", 14);
        columnList.add(cell14);

        NumberValueCell cell15 = new NumberValueCell("CNT_INTERVAL14", "", "###0", null, null, null, "", "14:00", 15);
        columnList.add(cell15);

        NumberValueCell cell16 = new NumberValueCell("CNT_INTERVAL15", "", "###0", null, null, null, "", "15:00", 16);
        columnList.add(cell16);

        NumberValueCell cell17 = new NumberValueCell("CNT_INTERVAL16", "", "###0", null, null, null, "", "16:00", 17);
        columnList.add(cell17);

        NumberValueCell cell18 = new NumberValueCell("CNT_INTERVAL17", "", "###0", null, null, null, "", "17:00", 18);
        columnList.add(cell18);

        NumberValueCell cell19 = new NumberValueCell("CNT_INTERVAL18", "", "###0", null, null, null, "", "18:00", 19);
        columnList.add(cell19);

        NumberValueCell cell20 = new NumberValueCell("CNT_INTERVAL19", "", "###0", null, null, null, "", "19:00", 20);
        columnList.add(cell20);

        NumberValueCell cell21 = new NumberValueCell("CNT_INTERVAL20", "", "###0", null, null, null, "", "20:00", 21);
        columnList.add(cell21);

        NumberValueCell cell22 = new NumberValueCell("CNT_INTERVAL21", "", "###0", null, null, null, "", "21:00", 22);
        columnList.add(cell22);

        NumberValueCell cell23 = new NumberValueCell("CNT_INTERVAL22", "", "###0", null, null, null, "", "22:00", 23);
        columnList.add(cell23);

        NumberValueCell cell24 = new NumberValueCell("CNT_INTERVAL23", "", "###0", null, null, null, "", "23:00", 24);
        columnList.add(cell24);

        // The last interval is labelled 24:00 rather than 00:00, so the header row reads 01:00
        // through 24:00 in order.
        NumberValueCell cell25 = new NumberValueCell("CNT_INTERVAL24", "", "###0", null, null, null, "", "24:00", 25);
        columnList.add(cell25);

        // total takes position 26, after the score-range column and the 24 intervals, and uses the
        // same integer pattern, but its header is localized.
        NumberValueCell cell26 = new NumberValueCell("total", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale), 26);
        columnList.add(cell26);

        // Returns 26 cells in the order they were added, with positions 1 to 26 and no gaps.
        return columnList;
    }

    /**
     * Model for False Positives
     */
    private List getFalsePositives(HttpServletRequest req, int colWidthLimit, String[] columnWidths)
    {
        // the model to return.
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

        /*********************************
         *  Create Column Header Label Cells
         *********************************/
        TextValueCell cell1 = new TextValueCell("fraudTypeDesc", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudtypedesc.txt", locale), false, 1);
        columnList.add(cell1);

        // Counts in this report use ###0, a whole-number pattern with no grouping separator.
        NumberValueCell cell2 = new NumberValueCell("fraudTypeCnt", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudtypecnt.txt", locale), 2);
        columnList.add(cell2);

        // reportDate uses the localTime kind with the fixed string "0" and the date,date style,
        // while the transaction dates in getFraudulentTransactions take the tz request parameter
        // instead.
        DateValueCell cell3 = new DateValueCell("reportDate", "localTime", "0", "date,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.date.txt", locale), 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("businessUnit", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunitname.txt", locale), false, 4);
        columnList.add(cell4);

        TextValueCell cell5 = new TextValueCell("strategy", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategyname.txt", locale), false, 5);
        columnList.add(cell5);

        TextValueCell cell6 = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queuename.txt", locale), false, 6);
        columnList.add(cell6);

        TextValueCell cell7 = new TextValueCell("ruleName", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.rulename.txt", locale), false, 7);
        columnList.add(cell7);

        TextValueCell cell8 = new TextValueCell("ruleId", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.ruleid.txt", locale), false, 8);
        columnList.add(cell8);

        TextValueCell cell9 = new TextValueCell("multiOrg", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorgname.txt", locale), false, 9);
        columnList.add(cell9);

        NumberValueCell cell10 = new NumberValueCell("alertsGen", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertgencount.txt", locale), 10);
        columnList.add(cell10);

        NumberValueCell cell11 = new NumberValueCell("confFraud", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.conffraud.txt", locale), 11);
        columnList.add(cell11);

        NumberValueCell cell12 = new NumberValueCell("notConfFraud", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.notconffraud.txt", locale), 12);
        columnList.add(cell12);

        NumberValueCell cell13 = new NumberValueCell("pendActioned", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.pendactioned.txt", locale), 13);
        columnList.add(cell13);

        NumberValueCell cell14 = new NumberValueCell("outstandingNotActioned", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.outstandingnotactioned.txt", locale), 14);
        columnList.add(cell14);

        // pendingPct is the only column in this model with the percent kind and the pattern #0.0%,
        // which keeps one decimal place and adds a percent sign.
        NumberValueCell cell15 = new NumberValueCell("pendingPct", "percent", "#0.0%", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.pendingpct.txt", locale), 15);
        columnList.add(cell15);

        NumberValueCell cell16 = new NumberValueCell("resolvedFPRatio", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolvedfpratio.txt", locale), 16);
        columnList.add(cell16);

        // FPRatio closes the model at position 17, and positions run 1 to 17 in the order the
        // cells are added.
        NumberValueCell cell17 = new NumberValueCell("FPRatio", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt", locale), 17);
        columnList.add(cell17);


        // no extra link on FPs

        return columnList;
    }

    /**
     * Model for System Performance
     */
    private List getSystemPerformance(HttpServletRequest req, int colWidthLimit, String[] columnWidths)
    {
        // the model to return.
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

        /*********************************
         *  Create Column Header Label Cells
         *********************************/
        TextValueCell cell1 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttypename.txt", locale), false, 1);
        // alertType leads this model, while in getFraudulentTransactions it comes after the rule
        // columns; each builder sets its own order, so a shared field name does not mean a shared
        // position.
        columnList.add(cell1);

        // This reportDate column takes its header from the reportdate.txt key, while the
        // false-positive model labels the same field with the date.txt key.
        DateValueCell cell2 = new DateValueCell("reportDate", "localTime", "0", "date,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.reportdate.txt", locale), 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("strategy", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategyname.txt", locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queuename.txt", locale), false, 4);
        columnList.add(cell4);

        TextValueCell cell5 = new TextValueCell("ruleName", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.rulename.txt", locale), false, 5);
        columnList.add(cell5);

        TextValueCell cell6 = new TextValueCell("ruleId", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.ruleid.txt", locale), false, 6);
        columnList.add(cell6);

        TextValueCell cell7 = new TextValueCell("businessUnit", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunitname.txt", locale), false, 7);
        columnList.add(cell7);

        TextValueCell cell8 = new TextValueCell("multiOrg", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorgname.txt", locale), false, 8);
        columnList.add(cell8);

        TextValueCell cell9 = new TextValueCell("resultName", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.resultname.txt", locale), false, 9);
        columnList.add(cell9);

        // The two money columns take the currency kind and the shared currencyFormat pattern
        // rather than a literal pattern, so changing webapp.currency.format also changes the
        // fraudulent-transaction money columns.
        NumberValueCell cell10 = new NumberValueCell("availCredit", "currency", currencyFormat, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.avlcrdatcrt.txt", locale), 10);
        columnList.add(cell10);

        NumberValueCell cell11 = new NumberValueCell("gainBlockToClose", "currency", currencyFormat, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.gainblocktoclose.txt", locale), 11);
        columnList.add(cell11);

        NumberValueCell cell12 = new NumberValueCell("nonFraudCnt", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.nonfraudcnt.txt", locale), 12);
        columnList.add(cell12);

        // The model closes at position 13, and as in the other builders the trailing integer must
        // follow the order in which cells are added.
        TextValueCell cell13 = new TextValueCell("otherFraudCnt", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.otherfraudcnt.txt", locale), false, 13);
        columnList.add(cell13);


        // no link on system performance

        return columnList;
    }

     /**
     * Model for Fraudulent Transactions
     */
    private List getFraudulentTransactions(HttpServletRequest req, ReportForm repFrm, int colWidthLimit, String[] columnWidths)
                throws ApplicationException
    {
        // This runs before any cell is built because cell10 later reads the request attribute
        // mask. Whatever masking setup this call makes on the request must be in place by then, so
        // the call has to stay ahead of cell10.
        MaskingWebUtil.configureRequest(req);

        // the model to return.
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

        /*********************************
         *  Create Column Header Label Cells
         *********************************/
        DateValueCell cell1 = new DateValueCell("reportDate", "localTime", "0", "date,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.reportdate.txt", locale), 1);
        // Columns 1 to 8 identify where each alert came from: report date, strategy, queue, rule
        // name and id, alert type, business unit and multi-org.
        columnList.add(cell1);

        TextValueCell cell2 = new TextValueCell("strategy", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategyname.txt", locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queuename.txt", locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("ruleName", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.rulename.txt", locale), false, 4);
        columnList.add(cell4);

        TextValueCell cell5 = new TextValueCell("ruleId", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.ruleid.txt", locale), false, 5);
        columnList.add(cell5);

        TextValueCell cell6 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttypename.txt", locale), false, 6);
        columnList.add(cell6);

        TextValueCell cell7 = new TextValueCell("businessUnit", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunitname.txt", locale), false, 7);
        columnList.add(cell7);

        TextValueCell cell8 = new TextValueCell("multiOrg", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorgname.txt", locale), false, 8);
        columnList.add(cell8);

        // the last character of the selected score names the score column to show
        String score = repFrm.getScoreSingle()[0];
        // For example, a selected score of score3 gives scoreNum 3, so the column reads field
        // createScore3 and its header key is fcm.reports.column.header.createscore3.txt. Only the
        // final character counts, so score12 would give 2. Only the first selected value is used.
        // An empty array throws ArrayIndexOutOfBoundsException, and an empty string makes
        // substring(-1) throw StringIndexOutOfBoundsException.
        String scoreNum = score.substring(score.length() - 1);
        NumberValueCell cell9 = new NumberValueCell("createScore" + scoreNum, "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.createscore" + scoreNum + ".txt", locale), 9);
        columnList.add(cell9);

        // Boolean.valueOf gives true only for the string true, in any letter case. A missing
        // attribute arrives as null, which valueOf turns into false. The cast throws
        // ClassCastException if the attribute holds something other than a String.
        MaskedIdValueCell cell10 = new MaskedIdValueCell("entity", "", null, null, Boolean.valueOf((String)req.getAttribute("mask")), "", ResourceBundleUtil.getString("fcm.reports.column.header.entity.txt", locale), false, 10);
        columnList.add(cell10);

        // tranDate and tranTime take the tz request parameter, where reportDate passes the fixed
        // string "0", and getParameter returns null when tz is absent. The two cells differ only
        // in their field, header and style, time,date against date,date.
        DateValueCell cell11 = new DateValueCell("tranDate", "localTime", req.getParameter("tz"), "date,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.trandate.txt", locale), 11);
        columnList.add(cell11);

        DateValueCell cell12 = new DateValueCell("tranTime", "localTime", req.getParameter("tz"), "time,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.trantime.txt", locale), 12);
        columnList.add(cell12);

        // There are six money columns: tranAmt here and the five from avlCrdAtCrt to
        // gainBlockToClose. All of them use the currency kind with the shared currencyFormat.
        NumberValueCell cell13 = new NumberValueCell("tranAmt", "currency", currencyFormat, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.tranamount.txt", locale), 13);
        columnList.add(cell13);

        // Merchant name, city and country code, MCC, fraud type, POS code and auth decision are
        // plain text columns whose second argument is null.
        TextValueCell cell14 = new TextValueCell("merName", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.mername.txt", locale), false, 14);
        columnList.add(cell14);

        TextValueCell cell15 = new TextValueCell("merCity", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.mercity.txt", locale), false, 15);
        columnList.add(cell15);

        TextValueCell cell16 = new TextValueCell("merCntryCd", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.mercountry.txt", locale), false, 16);
        columnList.add(cell16);

        TextValueCell cell17 = new TextValueCell("mccCD", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.mcccd.txt", locale), false, 17);
        columnList.add(cell17);

        TextValueCell cell18 = new TextValueCell("fraudType", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt", locale), false, 18);
        columnList.add(cell18);

        TextValueCell cell19 = new TextValueCell("posCode", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.poscode.txt", locale), false, 19);
        columnList.add(cell19);

        TextValueCell cell20 = new TextValueCell("authDecision", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.authdecision.txt", locale), false, 20);
        columnList.add(cell20);

        NumberValueCell cell21 = new NumberValueCell("avlCrdAtCrt", "currency", currencyFormat, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.avlcrdatcrt.txt", locale), 21);
        columnList.add(cell21);

        NumberValueCell cell22 = new NumberValueCell("lossCrtToClose", "currency", currencyFormat, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.losscrttoclose.txt", locale), 22);
        columnList.add(cell22);

        NumberValueCell cell23 = new NumberValueCell("lossOpenToClose", "currency", currencyFormat, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.lossopentoclose.txt", locale), 23);
        columnList.add(cell23);

        NumberValueCell cell24 = new NumberValueCell("lossCrtToOpen", "currency", currencyFormat, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.losscrttoopen.txt", locale), 24);
        columnList.add(cell24);

        NumberValueCell cell25 = new NumberValueCell("gainBlockToClose", "currency", currencyFormat, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.gainblocktoclose.txt", locale), 25);
        columnList.add(cell25);

        // The three trailing text columns end the model at position 28.
        TextValueCell cell26 = new TextValueCell("verifyResult", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.verifyresult.txt", locale), false, 26);
        columnList.add(cell26);

        TextValueCell cell27 = new TextValueCell("agentBlock", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.agentblock.txt", locale), false, 27);
        columnList.add(cell27);

        TextValueCell cell28 = new TextValueCell("agentCF", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.agentcf.txt", locale), false, 28);
        columnList.add(cell28);

        // Returns 28 cells; the score column's field and header depend on the form, and every
        // other column is the same for each request.
        return columnList;
    }
}
