/*
 * Builds, for several report exports, the ordered list of PDF column definitions, each pairing a
 * data field name with a localized header and, for number and time columns, a display format and
 * often an average/total label pair. Every builder takes the request plus an index into an array
 * of report names, but only the agent-time builder branches on that name; the others always return
 * one fixed layout. Header text comes from ResourceBundleUtil using the shared locale field, and
 * currency columns use currencyFormat, read once per instance. The detailed-rules builder
 * configures masking on the request before it reads the mask flag.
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
import java.util.List;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds the two values every column builder shares: the locale for header lookups and the currency
 * pattern; the builders are private, so only code inside this class can ask for a layout.
 */
public class ExportPdfModel {

	/**
	 * Passed to every header lookup below except the hourly report's dayPart header, which uses
	 * the request's locale instead, so changing this field changes every other header's language.
	 */
	private Locale locale;
	/**
	 * A field initializer runs once as each instance is created, so a later change to this system
	 * property is only picked up by a new ExportPdfModel; only the two availableCredit columns
	 * read it.
	 */
	private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");

    /**
     * Looks up reports[reportNumber] and returns the 21-column detail layout for "viewAgentTime",
     * the 20-column layout for "viewAgentTimeSummary", and null for any other name, so callers
     * must handle null; an index outside the array throws ArrayIndexOutOfBoundsException and a
     * null array throws NullPointerException. The list is returned raw, so callers lose the
     * PdfExportCell element type.
     */
    private List getAgentTimeAnalysis(HttpServletRequest req, int reportNumber, String[] reports) {
        // Built fresh on each call from the locale, with the average label first and the total
        // label second; it is passed as the label array for every detail column that has any
        // summary values.
        String[] AVG_TOTAL_TITLE = {
                ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
                ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        // Keeps the average entry but puts the not-available text where the total would be; only
        // the percentage columns pctWork and pctIdle use it, in the same argument slot where
        // counts and times pass PdfConstants.AVG_TOTAL_CALC.
        String[] AVG_NA_CALC = {
                ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
                ResourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)};
        // Both entries are the not-available text, so neither the average nor the total position
        // gets a value; only the four ratio columns fphStrategy, fphWork, UPWH and UPHT use it.
        String[] NO_CALC = {
                ResourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale),
                ResourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)};
        // The literal is on the left of equals, so a null entry in reports simply fails this test
        // and the next one and leads to the null return instead of a NullPointerException.
        if ("viewAgentTime".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            // The trailing number runs from 1 to 21 in the same order the cells are added;
            // inserting or removing a column means renumbering every later cell to keep the two in
            // step.
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("supervisor", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locale), false, 2);
            columnList.add(cell2);
            // Unlike the other text cells, which pass an empty string in this slot, the agent
            // column passes the request's "agent" parameter, which is null when the request has no
            // such parameter.
            TextValueCell cell3 = new TextValueCell("agent", "", null, null, req.getParameter("agent"), ResourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locale), false, 3);
            columnList.add(cell3);
            // Count columns use the pattern "###0", which has no grouping separator and no decimal
            // places, so a count of 12345 shows as 12345 rather than with a thousands separator.
            NumberValueCell cell4 = new NumberValueCell("actioned", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale), 4);
            columnList.add(cell4);
            NumberValueCell cell5 = new NumberValueCell("negativeResponses", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.negativeresponses.txt", locale), 5);
            columnList.add(cell5);
            // The only column whose format is not a literal: it takes the configured currency
            // pattern and the "currency" kind, and still gets the average/total pair like the
            // counts.
            NumberValueCell cell6 = new NumberValueCell("availableCredit", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), 6);
            columnList.add(cell6);
            // Time columns are DateValueCell with the "hours" kind and no format pattern; all nine
            // of them here carry the average/total pair.
            DateValueCell cell7 = new DateValueCell("totalTimeInStrategy", "hours", null, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totaltimeinstrategy.txt", locale), 7);
            columnList.add(cell7);
            DateValueCell cell8 = new DateValueCell("inboundWorkTime", "hours", null, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.inboundworktime.txt", locale), 8);
            columnList.add(cell8);
            DateValueCell cell9 = new DateValueCell("outboundWorkTime", "hours", null, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.outboundworktime.txt", locale), 9);
            columnList.add(cell9);
            DateValueCell cell10 = new DateValueCell("workTime", "hours", null, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.worktime.txt", locale), 10);
            columnList.add(cell10);
            DateValueCell cell11 = new DateValueCell("pauseTime", "hours", null, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.pausetime.txt", locale), 11);
            columnList.add(cell11);
            DateValueCell cell12 = new DateValueCell("idleTime", "hours", null, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.idletime.txt", locale), 12);
            columnList.add(cell12);
            DateValueCell cell13 = new DateValueCell("avgTime", "hours", null, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.avgtime.txt", locale), 13);
            columnList.add(cell13);
            DateValueCell cell14 = new DateValueCell("avgWorkTime", "hours", null, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.avgworktime.txt", locale), 14);
            columnList.add(cell14);
            DateValueCell cell15 = new DateValueCell("avgIdleTime", "hours", null, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.avgidletime.txt", locale), 15);
            columnList.add(cell15);
            // Percentages use "#0.0%"; in java.text.DecimalFormat syntax, which this pattern
            // follows, the percent sign scales by 100, so a stored 0.125 would print as 12.5%.
            NumberValueCell cell16 = new NumberValueCell("pctWork", "percent", "#0.0%", null, AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.pctwork.txt", locale), 16);
            columnList.add(cell16);
            NumberValueCell cell17 = new NumberValueCell("pctIdle", "percent", "#0.0%", null, AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.pctidle.txt", locale), 17);
            columnList.add(cell17);
            // The ratio columns print two decimals with "#0.00" and pass NO_CALC, so their summary
            // positions carry only the not-available text.
            NumberValueCell cell18 = new NumberValueCell("fphStrategy", "", "#0.00", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fphstrategy.txt", locale), 18);
            columnList.add(cell18);
            NumberValueCell cell19 = new NumberValueCell("fphWork", "", "#0.00", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fphwork.txt", locale), 19);
            columnList.add(cell19);
            NumberValueCell cell20 = new NumberValueCell("UPWH", "", "#0.00", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.upwh.txt", locale), 20);
            columnList.add(cell20);
            NumberValueCell cell21 = new NumberValueCell("UPHT", "", "#0.00", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.upht.txt", locale), 21);
            columnList.add(cell21);
            // A new ArrayList is built on every call, so the caller may change the returned list
            // without affecting later exports.
            return columnList;
        }
        // The summary layout drops the supervisor and agent columns, adds numberOfAgents, and
        // passes null for both the calculation and label slots on every column, so none of its 20
        // columns gets average or total labels.
        if ("viewAgentTimeSummary".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
            columnList.add(cell1);
            // numberOfAgents appears only in this summary layout; its position number 2 shifts
            // every later column down by one compared with the detail layout.
            NumberValueCell cell2 = new NumberValueCell("numberOfAgents", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.numberofagents.txt", locale), 2);
            columnList.add(cell2);
            NumberValueCell cell3 = new NumberValueCell("actioned", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale), 3);
            columnList.add(cell3);
            NumberValueCell cell4 = new NumberValueCell("negativeResponses", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.negativeresponses.txt", locale), 4);
            columnList.add(cell4);
            // Same currency pattern as the detail layout, but without summary arrays.
            NumberValueCell cell5 = new NumberValueCell("availableCredit", "currency", currencyFormat, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), 5);
            columnList.add(cell5);
            DateValueCell cell6 = new DateValueCell("totalTimeInStrategy", "hours", null, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.totaltimeinstrategy.txt", locale), 6);
            columnList.add(cell6);
            DateValueCell cell7 = new DateValueCell("inboundWorkTime", "hours", null, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.inboundworktime.txt", locale), 7);
            columnList.add(cell7);
            DateValueCell cell8 = new DateValueCell("outboundWorkTime", "hours", null, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.outboundworktime.txt", locale), 8);
            columnList.add(cell8);
            DateValueCell cell9 = new DateValueCell("workTime", "hours", null, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.worktime.txt", locale), 9);
            columnList.add(cell9);
            DateValueCell cell10 = new DateValueCell("pauseTime", "hours", null, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.pausetime.txt", locale), 10);
            columnList.add(cell10);
            DateValueCell cell11 = new DateValueCell("idleTime", "hours", null, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.idletime.txt", locale), 11);
            columnList.add(cell11);
            DateValueCell cell12 = new DateValueCell("avgTime", "hours", null, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.avgtime.txt", locale), 12);
            columnList.add(cell12);
            DateValueCell cell13 = new DateValueCell("avgWorkTime", "hours", null, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.avgworktime.txt", locale), 13);
            columnList.add(cell13);
            DateValueCell cell14 = new DateValueCell("avgIdleTime", "hours", null, null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.avgidletime.txt", locale), 14);
            columnList.add(cell14);
            // The percentage columns keep the "#0.0%" pattern here but, like the rest of the
            // summary, pass null where the detail layout passes AVG_NA_CALC.
            NumberValueCell cell15 = new NumberValueCell("pctWork", "percent", "#0.0%", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.pctwork.txt", locale), 15);
            columnList.add(cell15);
            NumberValueCell cell16 = new NumberValueCell("pctIdle", "percent", "#0.0%", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.pctidle.txt", locale), 16);
            columnList.add(cell16);
            NumberValueCell cell17 = new NumberValueCell("fphStrategy", "", "#0.00", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fphstrategy.txt", locale), 17);
            columnList.add(cell17);
            NumberValueCell cell18 = new NumberValueCell("fphWork", "", "#0.00", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fphwork.txt", locale), 18);
            columnList.add(cell18);
            NumberValueCell cell19 = new NumberValueCell("UPWH", "", "#0.00", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.upwh.txt", locale), 19);
            columnList.add(cell19);
            NumberValueCell cell20 = new NumberValueCell("UPHT", "", "#0.00", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.upht.txt", locale), 20);
            columnList.add(cell20);
            // Twenty cells numbered 1 to 20 in add order.
            return columnList;
        }
        // Unknown report type
        return null;
    }

    /**
     * Ignores reportNumber and reports and always returns the same 16 columns, so unlike
     * getAgentTimeAnalysis it never returns null.
     */
    private List getHourlyCall(HttpServletRequest req, int reportNumber, String[] reports) {
        // Average and total labels shared by every summarized column in this layout, with the same
        // two-entry order as in the agent-time builder.
        String[] AVG_TOTAL_TITLE = {
                ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
                ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        // Used only by resolvedPct and fraudPct; this layout has no NO_CALC columns.
        String[] AVG_NA_CALC = {
                ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
                ResourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)};
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        // The dayPart column takes the "localTime" kind and the request's "tz" parameter, which is
        // null if absent; its header is looked up with req.getLocale() rather than the locale
        // field, so a request whose locale differs from that field gets this one header in a
        // different language.
        DateValueCell cell1 = new DateValueCell("dayPart", "localTime", req.getParameter("tz"), null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.daypart.txt", req.getLocale()), 1);
        columnList.add(cell1);
        // This text cell passes AVG_TOTAL_TITLE in its fourth argument, where every other text
        // cell in this class passes null, and it has no calculation array.
        TextValueCell cell2 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 2);
        columnList.add(cell2);
        // Counts here carry PdfConstants.AVG_TOTAL_CALC with the average/total labels, as in the
        // agent-time detail layout.
        NumberValueCell cell3 = new NumberValueCell("agents", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.agents.txt", locale), 3);
        columnList.add(cell3);
        DateValueCell cell4 = new DateValueCell("totalTimeInStrategy", "hours", null, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totaltimeinstrategy.txt", locale), 4);
        columnList.add(cell4);
        NumberValueCell cell5 = new NumberValueCell("actioned", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale), 5);
        columnList.add(cell5);
        NumberValueCell cell6 = new NumberValueCell("unknownBlock", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.unknownblock.txt", locale), 6);
        columnList.add(cell6);
        // resolved is the only count-like column with a decimal place: "##0.0" shows one digit
        // after the point, for example 7.25 as 7.2 or 7.3 depending on rounding mode, while the
        // other counts use "###0".
        NumberValueCell cell7 = new NumberValueCell("resolved", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locale), 7);
        columnList.add(cell7);
        // A percentage column, so it takes AVG_NA_CALC: the average position is kept and the total
        // position holds the not-available text.
        NumberValueCell cell8 = new NumberValueCell("resolvedPct", "percent", "#0.0%", null, AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolvedpct.txt", locale), 8);
        columnList.add(cell8);
        NumberValueCell cell9 = new NumberValueCell("fraud", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraud.txt", locale), 9);
        columnList.add(cell9);
        NumberValueCell cell10 = new NumberValueCell("fraudPct", "percent", "#0.0%", null, AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudpct.txt", locale), 10);
        columnList.add(cell10);
        NumberValueCell cell11 = new NumberValueCell("leftMessage", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.leftmessage.txt", locale), 11);
        columnList.add(cell11);
        NumberValueCell cell12 = new NumberValueCell("sentLetter", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.sentletter.txt", locale), 12);
        columnList.add(cell12);
        NumberValueCell cell13 = new NumberValueCell("sentEmail", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.sentemail.txt", locale), 13);
        columnList.add(cell13);
        NumberValueCell cell14 = new NumberValueCell("invalidContactDetails", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.invalidcontactdetails.txt", locale), 14);
        columnList.add(cell14);
        NumberValueCell cell15 = new NumberValueCell("sentSms", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.sentsms.txt", locale), 15);
        columnList.add(cell15);
        NumberValueCell cell16 = new NumberValueCell("sentSecureMsg", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.sentsecuremsg.txt", locale), 16);
        columnList.add(cell16);
        // Sixteen cells numbered 1 to 16 in add order, returned as a fresh list.
        return columnList;
    }

    /**
     * Uses neither the request nor the report index and array, and always returns the same 11
     * columns, none with summary arrays; only the locale field affects the result.
     */
    private List getRulesFired(HttpServletRequest req, int reportNumber, String[] reports) {
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        // The report date column passes the fixed values "0" and "date,date" where the hourly
        // report passes the request's time zone parameter and null.
        DateValueCell cell1 = new DateValueCell("reportDate", "localTime", "0", "date,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.reportdate.txt", locale), 1);
        columnList.add(cell1);
        TextValueCell cell2 = new TextValueCell("strategyName", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategyname.txt", locale), false, 2);
        columnList.add(cell2);
        TextValueCell cell3 = new TextValueCell("queueName", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queuename.txt", locale), false, 3);
        columnList.add(cell3);
        TextValueCell cell4 = new TextValueCell("ruleName", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.rulename.txt", locale), false, 4);
        columnList.add(cell4);
        TextValueCell cell5 = new TextValueCell("ruleId", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.ruleid.txt", locale), false, 5);
        columnList.add(cell5);
        TextValueCell cell6 = new TextValueCell("ruleType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.ruletype.txt", locale), false, 6);
        columnList.add(cell6);
        TextValueCell cell7 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttypename.txt", locale), false, 7);
        columnList.add(cell7);
        TextValueCell cell8 = new TextValueCell("businessUnitName", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunitname.txt", locale), false, 8);
        columnList.add(cell8);
        TextValueCell cell9 = new TextValueCell("multiOrgName", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorgname.txt", locale), false, 9);
        columnList.add(cell9);
        // The two count columns use "###0" and pass null for both summary slots, so no average or
        // total labels are attached.
        NumberValueCell cell10 = new NumberValueCell("ruleFiringCount", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.rulefiringcount.txt", locale), 10);
        columnList.add(cell10);
        NumberValueCell cell11 = new NumberValueCell("alertGenCount", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertgencount.txt", locale), 11);
        columnList.add(cell11);
        // Eleven cells numbered 1 to 11 in add order.
        return columnList;
    }

    /**
     * Must call MaskingWebUtil.configureRequest before building the entity cell, since the cell
     * reads the mask attribute that call sets; the ApplicationException in the signature is not
     * caught here and passes to the caller. Like getRulesFired it ignores the report index and
     * array.
     */
    private List getDetailedRulesFired(HttpServletRequest req, int reportNumber, String[] reports) throws ApplicationException {
        // Sets the "mask" request attribute read below
        MaskingWebUtil.configureRequest(req);
        // Only two columns: the entity column, whose masking depends on the request, and the alert
        // type.
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        // The attribute is cast to String, so a non-String value throws ClassCastException;
        // Boolean.valueOf gives true only for "true" in any letter case and false for null or any
        // other text, so a missing attribute means the entity is passed with masking off.
        MaskedIdValueCell cell1 = new MaskedIdValueCell("entity", "", null, null, Boolean.valueOf((String) req.getAttribute("mask")), "", ResourceBundleUtil.getString("fcm.reports.column.header.entity.txt", locale), false, 1);
        columnList.add(cell1);
        TextValueCell cell2 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 2);
        columnList.add(cell2);
        // A fresh two-element list; the alert type header key differs from the one getRulesFired
        // uses for its alertType column.
        return columnList;
    }

}
