/*
 * Builds the ordered column layouts for a PDF report export, one list of cell descriptors per
 * report kind, with every header text looked up in a resource bundle under the requesting client's
 * locales. Each layout method first stores the request's locales in the shared locales field and
 * only then resolves headers, so that assignment has to come before any lookup. The agent-time
 * method picks one of two layouts from reports[reportNumber] and returns null for any other name,
 * while the other three methods ignore those two arguments. Numeric columns carry format patterns,
 * and the currency pattern comes from a system property read when the object is built.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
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
 * Keeps per-request state in the locales field, so one instance should serve one request at a
 * time; two overlapping calls on the same instance could each read locales set by the other and
 * mix header languages.
 */
public class ExportPdfModel {

    /**
     * Every header lookup below resolves against this list, which each layout method first sets
     * to its request's locales.
     */
    private List<Locale> locales;
    /**
     * Field initializers run during construction, so the currency pattern is fetched once per
     * instance, and a later change to the webapp.currency.format property reaches only instances
     * built after it. It feeds the availableCredit column in both agent-time layouts.
     */
    private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");

    /**
     * Chooses the layout by the report name at reports[reportNumber]: for example, reports
     * {"viewAgentTime", "viewAgentTimeSummary"} with reportNumber 1 yields the summary columns. An
     * index outside the array throws ArrayIndexOutOfBoundsException, and a null or unknown name
     * gives a null result that callers must handle. Both layouts list the same measures from
     * actioned to UPHT; the detail layout adds supervisor and agent columns with average and total
     * settings, while the summary adds an agent count and leaves those settings null.
     */
    private List getAgentTimeAnalysis(HttpServletRequest req, int reportNumber, String[] reports) {
        // Must come before AVG_TOTAL_TITLE below, because its two header lookups read this field.
        locales = Collections.list(req.getLocales());

        // Two-element label pair, average first and total second, resolved fresh on each call so
        // it matches this request's locales; every calculated column in this method shares this
        // one array.
        final String[] AVG_TOTAL_TITLE = new String[] {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales),ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};

        // With the literal on the left, a null entry in reports does not throw; it fails both name
        // tests and reaches the null result.
        if ("viewAgentTime".equals(reports[reportNumber])) {

            List<PdfExportCell> columnList = new ArrayList<>();
            // The business-unit cell takes the label pair as its own argument and an empty header
            // text, unlike the cells after it; its last argument is 1, and the following cells
            // count up to 21 in the order they are added.
            TextValueCell cell1 = new TextValueCell("businessUnit","",null,AVG_TOTAL_TITLE,"","",false,1);
            columnList.add(cell1);
            // The supervisor and agent cells receive the raw request parameters of the same names,
            // which are null when the request does not carry them.
            TextValueCell cell2 = new TextValueCell("supervisor","",null,null,req.getParameter("supervisor"),ResourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locales),false,2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("agent","",null,null,req.getParameter("agent"),ResourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locales),false,3);
            columnList.add(cell3);
            // Count columns use "###0", which as a DecimalFormat pattern prints whole numbers
            // without grouping, so 1234.6 would show as 1235.
            NumberValueCell cell4 = new NumberValueCell("actioned","","###0",null, PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locales),4);
            columnList.add(cell4);
            NumberValueCell cell5 = new NumberValueCell("confirmedFrauds","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.confirmedFrauds.txt", locales),5);
            columnList.add(cell5);
            // The currency column is the one format not written as a literal here; it takes the
            // configured currencyFormat read at construction.
            NumberValueCell cell6 = new NumberValueCell("availableCredit","currency",currencyFormat,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.availableCredit.txt", locales),6);
            columnList.add(cell6);
            // Time measures from here through avgIdleTime are DateValueCell columns with the
            // "hours" type and no pattern argument, so their display format is settled inside that
            // cell class.
            DateValueCell cell7 = new DateValueCell("totalTimeInStrategy","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.totalTimeInStrategy.txt", locales),7);
            columnList.add(cell7);
            DateValueCell cell8 = new DateValueCell("inboundWorkTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.inboundWorkTime.txt", locales),8);
            columnList.add(cell8);
            DateValueCell cell9 = new DateValueCell("outboundWorkTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.outboundWorkTime.txt", locales),9);
            columnList.add(cell9);
            DateValueCell cell10 = new DateValueCell("workTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.workTime.txt", locales),10);
            columnList.add(cell10);
            DateValueCell cell11 = new DateValueCell("pauseTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.pauseTime.txt", locales),11);
            columnList.add(cell11);
            DateValueCell cell12 = new DateValueCell("idleTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.idleTime.txt", locales),12);
            columnList.add(cell12);
            DateValueCell cell13 = new DateValueCell("avgTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.avgTime.txt", locales),13);
            columnList.add(cell13);
            DateValueCell cell14 = new DateValueCell("avgWorkTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.avgWorkTime.txt", locales),14);
            columnList.add(cell14);
            DateValueCell cell15 = new DateValueCell("avgIdleTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.avgIdleTime.txt", locales),15);
            columnList.add(cell15);
            // The two percentage columns use AVG_NA_CALC instead of AVG_TOTAL_CALC; as a
            // DecimalFormat pattern "#0.0%" scales by 100, so 0.256 would print as 25.6%.
            NumberValueCell cell16 = new NumberValueCell("pctWork","percent","#0.0%",null,PdfConstants.AVG_NA_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.pctWork.txt", locales),16);
            columnList.add(cell16);
            NumberValueCell cell17 = new NumberValueCell("pctIdle","percent","#0.0%",null,PdfConstants.AVG_NA_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.pctIdle.txt", locales),17);
            columnList.add(cell17);
            // From fphStrategy to UPHT the rate columns pass NO_CALC with two decimal places, so
            // 3.14159 would print as 3.14.
            NumberValueCell cell18 = new NumberValueCell("fphStrategy","","#0.00",null,PdfConstants.NO_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.fphStrategy.txt", locales),18);
            columnList.add(cell18);
            NumberValueCell cell19 = new NumberValueCell("fphWork","","#0.00",null,PdfConstants.NO_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.fphWork.txt", locales),19);
            columnList.add(cell19);
            NumberValueCell cell20 = new NumberValueCell("UPWH","","#0.00",null,PdfConstants.NO_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.UPWH.txt", locales),20);
            columnList.add(cell20);
            NumberValueCell cell21 = new NumberValueCell("UPHT","","#0.00",null,PdfConstants.NO_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.UPHT.txt", locales),21);
            columnList.add(cell21);

            // The detail list holds 21 cells.
            return columnList;

        } else if ("viewAgentTimeSummary".equals(reports[reportNumber])) {
            // The summary layout drops supervisor and agent and passes null for both the
            // calculation and the label-pair arguments on every cell.
            List<PdfExportCell> columnList = new ArrayList<>();
            // Here businessUnit is added first but given 2, and numberOfAgents is added next with
            // 1; the rest keep 4 to 21 as in the detail layout, and 3 is not used.
            TextValueCell cell1 = new TextValueCell("businessUnit","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales),false,2);
            columnList.add(cell1);
            NumberValueCell cell2 = new NumberValueCell("numberOfAgents","","###0",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.numberOfAgents.txt", locales),1);
            columnList.add(cell2);
            NumberValueCell cell4 = new NumberValueCell("actioned","","###0",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locales),4);
            columnList.add(cell4);
            NumberValueCell cell5 = new NumberValueCell("confirmedFrauds","","###0",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.confirmedFrauds.txt", locales),5);
            columnList.add(cell5);
            NumberValueCell cell6 = new NumberValueCell("availableCredit","currency",currencyFormat,null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.availableCredit.txt", locales),6);
            columnList.add(cell6);
            DateValueCell cell7 = new DateValueCell("totalTimeInStrategy","hours",null,null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.totalTimeInStrategy.txt", locales),7);
            columnList.add(cell7);
            DateValueCell cell8 = new DateValueCell("inboundWorkTime","hours",null,null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.inboundWorkTime.txt", locales),8);
            columnList.add(cell8);
            DateValueCell cell9 = new DateValueCell("outboundWorkTime","hours",null,null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.outboundWorkTime.txt", locales),9);
            columnList.add(cell9);
            DateValueCell cell10 = new DateValueCell("workTime","hours",null,null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.workTime.txt", locales),10);
            columnList.add(cell10);
            DateValueCell cell11 = new DateValueCell("pauseTime","hours",null,null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.pauseTime.txt", locales),11);
            columnList.add(cell11);
            DateValueCell cell12 = new DateValueCell("idleTime","hours",null,null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.idleTime.txt", locales),12);
            columnList.add(cell12);
            DateValueCell cell13 = new DateValueCell("avgTime","hours",null,null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.avgTime.txt", locales),13);
            columnList.add(cell13);
            DateValueCell cell14 = new DateValueCell("avgWorkTime","hours",null,null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.avgWorkTime.txt", locales),14);
            columnList.add(cell14);
            DateValueCell cell15 = new DateValueCell("avgIdleTime","hours",null,null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.avgIdleTime.txt", locales),15);
            columnList.add(cell15);
            NumberValueCell cell16 = new NumberValueCell("pctWork","percent","#0.0%",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.pctWork.txt", locales),16);
            columnList.add(cell16);
            NumberValueCell cell17 = new NumberValueCell("pctIdle","percent","#0.0%",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.pctIdle.txt", locales),17);
            columnList.add(cell17);
            NumberValueCell cell18 = new NumberValueCell("fphStrategy","","#0.00",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.fphStrategy.txt", locales),18);
            columnList.add(cell18);
            NumberValueCell cell19 = new NumberValueCell("fphWork","","#0.00",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.fphWork.txt", locales),19);
            columnList.add(cell19);
            NumberValueCell cell20 = new NumberValueCell("UPWH","","#0.00",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.UPWH.txt", locales),20);
            columnList.add(cell20);
            NumberValueCell cell21 = new NumberValueCell("UPHT","","#0.00",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.UPHT.txt", locales),21);
            columnList.add(cell21);
            // The summary list holds 20 cells.
            return columnList;
        } else {
            // Reached for any report name other than the two above, including a null entry.
            return null;
        }
    }

    /**
     * Builds the hourly layout without looking at reportNumber or reports, so every caller gets
     * the same 16 columns.
     */
    private List getHourlyCall(HttpServletRequest req, int reportNumber, String[] reports) {
        locales = Collections.list(req.getLocales());

        // Same average and total pair as in the agent-time method, resolved again because locales
        // was just reset from this request.
        final String[] AVG_TOTAL_TITLE = new String[] {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales),ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};

        List<PdfExportCell> columnList = new ArrayList<>();
        // The day-part column takes the request's tz parameter as its third argument, so its
        // rendering can depend on the caller's value; the parameter is null when absent.
        DateValueCell cell1 = new DateValueCell("dayPart","localTime",req.getParameter("tz"),null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.dayPart.txt", locales),1);
        columnList.add(cell1);
        // As in the agent-time detail layout, business unit carries the label pair, but here it
        // also gets a header text and is numbered 2.
        TextValueCell cell2 = new TextValueCell("businessUnit","",null,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales),false,2);
        columnList.add(cell2);
        NumberValueCell cell3 = new NumberValueCell("agents","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.agents.txt", locales),3);
        columnList.add(cell3);
        DateValueCell cell4 = new DateValueCell("totalTimeInStrategy","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.totalTimeInStrategy.txt", locales),4);
        columnList.add(cell4);
        NumberValueCell cell5 = new NumberValueCell("actioned","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locales),5);
        columnList.add(cell5);
        NumberValueCell cell6 = new NumberValueCell("pendingBlock","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.pendingBlock.txt", locales),6);
        columnList.add(cell6);
        // resolved uses "##0.0", keeping one decimal place, unlike the whole-number counts around
        // it.
        NumberValueCell cell7 = new NumberValueCell("resolved","","##0.0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locales),7);
        columnList.add(cell7);
        // The ratio columns resolvedPct and fraudPct use AVG_NA_CALC and "###0%", which as a
        // DecimalFormat pattern shows 0.256 as 26%.
        NumberValueCell cell8 = new NumberValueCell("resolvedPct","percent","###0%",null,PdfConstants.AVG_NA_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.resolvedPct.txt", locales),8);
        columnList.add(cell8);
        NumberValueCell cell9 = new NumberValueCell("fraud","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.fraud.txt", locales),9);
        columnList.add(cell9);
        NumberValueCell cell10 = new NumberValueCell("fraudPct","percent","###0%",null,PdfConstants.AVG_NA_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.fraudPct.txt", locales),10);
        columnList.add(cell10);
        NumberValueCell cell11 = new NumberValueCell("leftMessage","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.leftMessage.txt", locales),11);
        columnList.add(cell11);
        NumberValueCell cell12 = new NumberValueCell("sentLetter","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.sentLetter.txt", locales),12);
        columnList.add(cell12);
        NumberValueCell cell13 = new NumberValueCell("sentEmail","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.sentEmail.txt", locales),13);
        columnList.add(cell13);
        NumberValueCell cell14 = new NumberValueCell("invalidContactDetails","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.invalidContactDetails.txt", locales),14);
        columnList.add(cell14);
        NumberValueCell cell15 = new NumberValueCell("sentSms","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.sentSms.txt", locales),15);
        columnList.add(cell15);
        NumberValueCell cell16 = new NumberValueCell("sentSecureMsg","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",ResourceBundleUtil.getString("fcm.reports.column.header.sentSecureMsg.txt", locales),16);
        columnList.add(cell16);

        // Column numbers here run 1 to 16 in the order the cells are added.
        return columnList;
    }

    /**
     * Like the hourly method, ignores reportNumber and reports and returns the same 11 columns
     * each time; no cell carries a calculation setting, so no average or total labels are
     * resolved.
     */
    private List getRulesFired(HttpServletRequest req, int reportNumber, String[] reports) {
        locales = Collections.list(req.getLocales());

        List<PdfExportCell> columnList = new ArrayList<>();

        DateValueCell cell1 = new DateValueCell("reportDate","localTime","0","date,date",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.reportDate.txt", locales),1);
        columnList.add(cell1);
        TextValueCell cell2 = new TextValueCell("strategyName","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.strategyName.txt", locales),false,2);
        columnList.add(cell2);
        TextValueCell cell3 = new TextValueCell("queueName","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.queueName.txt", locales),false,3);
        columnList.add(cell3);
        TextValueCell cell4 = new TextValueCell("ruleName","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.ruleName.txt", locales),false,4);
        columnList.add(cell4);
        TextValueCell cell5 = new TextValueCell("ruleId","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.ruleId.txt", locales),false,5);
        columnList.add(cell5);
        TextValueCell cell6 = new TextValueCell("ruleType","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.ruleType.txt", locales),false,6);
        columnList.add(cell6);
        TextValueCell cell7 = new TextValueCell("alertType","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.alertTypeName.txt", locales),false,7);
        columnList.add(cell7);
        TextValueCell cell8 = new TextValueCell("businessUnitName","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.businessUnitName.txt", locales),false,8);
        columnList.add(cell8);
        TextValueCell cell9 = new TextValueCell("multiOrgName",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.multiOrgName.txt", locales),false,9);
        columnList.add(cell9);
        // The two count columns are the only numeric ones in this layout, and both use the
        // whole-number pattern "###0".
        NumberValueCell cell10 = new NumberValueCell("ruleFiringCount","","###0",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.rulesFiringCnt.txt", locales),10);
        columnList.add(cell10);
        NumberValueCell cell11 = new NumberValueCell("alertGenCount","","###0",null,null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.alertGenCnt.txt", locales),11);
        columnList.add(cell11);

        return columnList;
    }

    /**
     * Unlike the other layouts, this one reads a masking decision from the request, and it
     * declares ApplicationException, which callers must catch or pass on.
     */
    private List getDetailedRulesFired(HttpServletRequest req, int reportNumber, String[] reports) throws ApplicationException {
        locales = Collections.list(req.getLocales());

        // Has to run before the mask attribute is read below; each cell takes its flag from that
        // attribute as it stands after this call.
        MaskingWebUtil.configureRequest(req);
        List<PdfExportCell> columnList = new ArrayList<>();

        // Boolean.valueOf(String) yields true only for "true" in any letter case, so a missing
        // attribute or any other text gives false; an attribute that is not a String would fail
        // the cast with ClassCastException.
        MaskedIdValueCell cell1 = new MaskedIdValueCell("customer","",null,null,Boolean.valueOf((String)req.getAttribute("mask")),"",ResourceBundleUtil.getString("fcm.reports.column.header.customer.txt", locales),false,1);
        columnList.add(cell1);
        // Each of the six identifier cells re-reads the same attribute and passes 1 as its last
        // argument.
        MaskedIdValueCell cell2 = new MaskedIdValueCell("account","",null,null,Boolean.valueOf((String)req.getAttribute("mask")),"",ResourceBundleUtil.getString("fcm.reports.column.header.account.txt", locales),false,1);
        columnList.add(cell2);
        MaskedIdValueCell cell3 = new MaskedIdValueCell("card","",null,null,Boolean.valueOf((String)req.getAttribute("mask")),"",ResourceBundleUtil.getString("fcm.reports.column.header.card.txt", locales),false,1);
        columnList.add(cell3);
        MaskedIdValueCell cell4 = new MaskedIdValueCell("phone","",null,null,Boolean.valueOf((String)req.getAttribute("mask")),"",ResourceBundleUtil.getString("fcm.reports.column.header.phone.txt", locales),false,1);
        columnList.add(cell4);
        MaskedIdValueCell cell5 = new MaskedIdValueCell("online","",null,null,Boolean.valueOf((String)req.getAttribute("mask")),"",ResourceBundleUtil.getString("fcm.reports.column.header.online.txt", locales),false,1);
        columnList.add(cell5);
        MaskedIdValueCell cell6 = new MaskedIdValueCell("wire","",null,null,Boolean.valueOf((String)req.getAttribute("mask")),"",ResourceBundleUtil.getString("fcm.reports.column.header.wire.txt", locales),false,1);
        columnList.add(cell6);

        // The list holds exactly the six masked-identifier columns.
        return columnList;
    }
}
