/*
 * Builds, for each fraud report, an ordered list of PDF column descriptors (TextValueCell,
 * DateValueCell, NumberValueCell) that pair a row field key with a localized header and a 1-based
 * column position. Every builder resolves its headers through ResourceBundleUtil with the shared
 * locale field and makes a two-entry average/total label array, which it hands to the first column
 * and to numeric columns that carry PdfConstants.AVG_TOTAL_CALC. Date columns take the time zone
 * from the request parameter "tz". The contacts reports also read the request attribute
 * "callResultList" to add one count column per call result. The call-control builder picks its
 * column set from the report name at reports[reportNumber].
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.PdfExportCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

/**
 * Builds the lists of PDF export columns for the various fraud reports.
 */
public class ExportPdfModel {

    /**
     * Locale used for every header and average/total label lookup, so it must be set before any
     * builder runs; otherwise ResourceBundleUtil receives whatever value the field holds at that
     * time.
     */
    private Locale locale;
    /**
     * Currency number pattern, read once per instance from the system property
     * "webapp.currency.format" through configService. It is applied only to the availableCredit
     * column in getConfirmedFraudAlerts.
     */
    private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");

    /**
     * Returns nine columns for the IVR alerts report, in positions 1 to 9. The request is read
     * only for its "tz" parameter; reportNumber and reports do not affect the result.
     */
    private List getIvrAlertsByAlertId(HttpServletRequest req, int reportNumber, String[] reports) {
        List<PdfExportCell> columnList = new ArrayList<>();
        // Entry 0 is the localized "average" label and entry 1 the "total" label. Here it is
        // passed only to the actionType column, the one that takes a label array in this report.
        final String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
                ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};

        // Shows actionTimestamp in local time, using the zone from the request's "tz" parameter
        // and the "timestamp,timestamp" format pair. A request without "tz" passes null to the
        // cell.
        TextValueCell cell1 = new DateValueCell("actionTimestamp", "localTime", req.getParameter("tz"), "timestamp,timestamp", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.actiontimestamp.txt", locale), 1);
        columnList.add(cell1);
        TextValueCell cell2 = new TextValueCell("actionType", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.actiontype.txt", locale), false, 2);
        columnList.add(cell2);
        // lagTime is formatted with the "hours" mode and an empty zone string instead of the
        // request zone, so no local-time conversion is requested for this column.
        TextValueCell cell3 = new DateValueCell("lagTime", "hours", "", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.lagtime.txt", locale), 3);
        columnList.add(cell3);
        TextValueCell cell4 = new TextValueCell("callResult", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.callresult.txt", locale), false, 4);
        columnList.add(cell4);
        TextValueCell cell5 = new TextValueCell("memoText", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.memo.txt", locale), false, 5);
        columnList.add(cell5);
        // The four "valueToImg" columns, invalidContactDetails and the three contact phone flags,
        // are rendered through that display mode rather than as plain text.
        TextValueCell cell6 = new TextValueCell("invalidContactDetails", "valueToImg", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.invalidcontactdetails.txt", locale), false, 6);
        columnList.add(cell6);
        TextValueCell cell7 = new TextValueCell("contactHomePhone", "valueToImg", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.contacthomephone.txt", locale), false, 7);
        columnList.add(cell7);
        TextValueCell cell8 = new TextValueCell("contactWorkPhone", "valueToImg", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.contactworkphone.txt", locale), false, 8);
        columnList.add(cell8);
        TextValueCell cell9 = new TextValueCell("contactMobilePhone", "valueToImg", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.contactmobilephone.txt", locale), false, 9);
        columnList.add(cell9);

        // The list is built fresh on each call and ordered by insertion, which matches the
        // position numbers 1 to 9 given to the cells.
        return columnList;
    }

    /**
     * Returns ten columns for the temporarily blocked alerts report. Of the request, only its "tz"
     * parameter is read, and reqMap, reportNumber and reports are not used in building the list.
     */
    private List getTemporarilyBlockedAlerts(HttpServletRequest req, Map reqMap, int reportNumber, String[] reports) {
        // Unlike most reports, this label array goes to four columns: alertValue, blockDate,
        // sysBlockCode and transBlockCode.
        final String [] AVG_TOTAL_TITLE = { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) };

        List<PdfExportCell> columnList = new ArrayList<>();
        TextValueCell cell1 = new TextValueCell("alertValue", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt", locale), false, 1);
        columnList.add(cell1 );

        // blockDate is converted to local time with the request's "tz" zone and printed with the
        // "timestamp,date" format pair, so only the date part is requested.
        DateValueCell cell2 = new DateValueCell("blockDate", "localTime", req.getParameter("tz"), "timestamp,date", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.blockdate.txt", locale), 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("sysBlockCode", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.sysblockcode.txt", locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("transBlockCode", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.transblockcode.txt", locale), false, 4);
        columnList.add(cell4);

        TextValueCell cell5 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 5);
        columnList.add(cell5);

        TextValueCell cell6 = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 6);
        columnList.add(cell6);

        // The last constructor argument, 7, sets the column position, whatever the local variable
        // is called.
        TextValueCell cell17 = new TextValueCell("lastAction", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.lastaction.txt", locale), false, 7);
        columnList.add(cell17);

        TextValueCell cell8 = new TextValueCell("lastSupervisor", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.lastsupervisor.txt", locale), false, 8);
        columnList.add(cell8);

        TextValueCell cell9 = new TextValueCell("lastAgent", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.lastagent.txt", locale), false, 9);
        columnList.add(cell9);

        // fvp closes the list at position 10, and the positions run 1 to 10 without gaps.
        TextValueCell cell10 = new TextValueCell("fvp", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fvp.txt", locale), false, 10);
        columnList.add(cell10);

        return columnList;
    }
    /**
     * Returns the team contacts columns: four fixed text columns, then one numeric count column
     * for each entry of the request attribute "callResultList". That attribute must be present as
     * a List of Maps, each holding an Integer RESULT_ID and a String RESULT_NAME.
     */
    private List getContactsByTeam(HttpServletRequest req, int reportNumber, String[] reports) {
        final String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
                ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        List<PdfExportCell> columnList = new ArrayList<>();

        // Field keys in the contacts reports are upper-cased, for example "BUSINESSUNIT", in line
        // with the upper-case COUNT_ keys built in the loop below.
        TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 = new TextValueCell("team".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.team.txt", locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 4);
        columnList.add(cell4);

        // one count column per call result, following the four fixed columns
        List<Map> callResult = (List) req.getAttribute("callResultList");
        // cellNum is incremented before each column is built, so call results get positions 5, 6
        // and so on. For example, results with IDs 3 and 7 produce COUNT_3 at position 5 and
        // COUNT_7 at position 6, and an empty list leaves only the four fixed columns.
        int cellNum = 4;
        for (int i = 0; i < callResult.size(); i++) {
            Map callResultMap = callResult.get(i);
            cellNum++;
            // The casts require RESULT_ID to be an Integer and RESULT_NAME a String. Any other
            // type throws ClassCastException, and a missing RESULT_ID yields the key "COUNT_null".
            Integer resultID = (Integer) callResultMap.get("RESULT_ID");
            String resultName = (String) callResultMap.get("RESULT_NAME");
            // Each count uses the "###0" pattern, with no grouping or decimals, and AVG_TOTAL_CALC
            // with the shared labels. The call result's own name becomes the header, so these
            // headers are not resolved through the locale.
            NumberValueCell cell = new NumberValueCell("COUNT_" + resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE, "", resultName, cellNum);
            columnList.add(cell);
        }

        return columnList;
    }
    /**
     * Supervisor version of the contacts layout. It matches getContactsByTeam except that column 2
     * is SUPERVISOR, and it has the same dependence on the "callResultList" request attribute.
     */
    private List getContactsBySupervisor(HttpServletRequest req, int reportNumber, String[] reports) {
        final String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
                ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        List<PdfExportCell> columnList = new ArrayList<>();

        TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 = new TextValueCell("supervisor".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 4);
        columnList.add(cell4);

        // The same loop as in getContactsByTeam: one COUNT_<RESULT_ID> column per call result,
        // numbered from position 5, with RESULT_NAME as the header.
        List<Map> callResult = (List) req.getAttribute("callResultList");
        int cellNum = 4;
        for (int i = 0; i < callResult.size(); i++) {
            Map callResultMap = callResult.get(i);
            cellNum++;
            Integer resultID = (Integer) callResultMap.get("RESULT_ID");
            String resultName = (String) callResultMap.get("RESULT_NAME");
            NumberValueCell cell = new NumberValueCell("COUNT_" + resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE, "", resultName, cellNum);
            columnList.add(cell);
        }

        return columnList;
    }
    /**
     * Agent version of the contacts layout, with AGENT as column 2. The four fixed columns and the
     * dynamic count columns are otherwise the same as in the team and supervisor builders.
     */
    private List getContactsByAgent(HttpServletRequest req, int reportNumber, String[] reports) {
        final String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
                ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        List<PdfExportCell> columnList = new ArrayList<>();

        TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 = new TextValueCell("agent".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 4);
        columnList.add(cell4);

        // The dynamic count columns are built exactly as in the other two contacts builders, so a
        // change to the count format or numbering should be made in all three.
        List<Map> callResult = (List) req.getAttribute("callResultList");
        int cellNum = 4;
        for (int i = 0; i < callResult.size(); i++) {
            Map callResultMap = callResult.get(i);
            cellNum++;
            Integer resultID = (Integer) callResultMap.get("RESULT_ID");
            String resultName = (String) callResultMap.get("RESULT_NAME");
            NumberValueCell cell = new NumberValueCell("COUNT_" + resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE, "", resultName, cellNum);
            columnList.add(cell);
        }

        return columnList;
    }

    /**
     * Returns thirteen columns for the confirmed fraud alerts report, using mixed-case field keys.
     * businessUnit and strategy both receive the average/total labels, and availableCredit is the
     * only numeric column.
     */
    private List getConfirmedFraudAlerts(HttpServletRequest req, Map reqMap, int reportNumber, String[] reports) {
        final String [] AVG_TOTAL_TITLE = { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) };
        List<PdfExportCell> columnList = new ArrayList<>();

        TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 4);
        columnList.add(cell4);

        TextValueCell cell5 = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), false, 5);
        columnList.add(cell5);

        TextValueCell cell6 = new TextValueCell("alertValue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt", locale), false, 6);
        columnList.add(cell6);

        // statusDate is used twice. This column requests the "timestamp,date" part and the next
        // one the "timestamp,time" part, both in the request's "tz" zone, so one stored timestamp
        // fills two adjacent columns.
        DateValueCell cell7 = new DateValueCell("statusDate", "localTime", req.getParameter("tz"), "timestamp,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.statusdate.txt", locale), 7);
        columnList.add(cell7);

        DateValueCell cell8 = new DateValueCell("statusDate", "localTime", req.getParameter("tz"), "timestamp,time", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.statust.txt", locale), 8);
        columnList.add(cell8);

        // availableCredit uses the "currency" mode with currencyFormat and AVG_TOTAL_CALC, so it
        // is the column that receives computed average and total values in this report.
        NumberValueCell cell9 = new NumberValueCell("availableCredit", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), 9);
        columnList.add(cell9);

        TextValueCell cell10 = new TextValueCell("fraudType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt", locale), false, 10);
        columnList.add(cell10);

        // The people columns agent, supervisor and serviceMode end the list at positions 11 to 13.
        TextValueCell cell11 = new TextValueCell("agent", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locale), false, 11);
        columnList.add(cell11);

        TextValueCell cell12 = new TextValueCell("supervisor", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locale), false, 12);
        columnList.add(cell12);

        TextValueCell cell13 = new TextValueCell("serviceMode", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.servicemode.txt", locale), false, 13);
        columnList.add(cell13);

        return columnList;
    }

    /**
     * Chooses one of four column layouts by comparing reports[reportNumber] with the call-control
     * report names. reportNumber must be a valid index into reports, or the first comparison
     * throws ArrayIndexOutOfBoundsException.
     */
    private List getCallControl(HttpServletRequest req, Map reqMap, int reportNumber, String[] reports) {
        final String [] AVG_TOTAL_TITLE = { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) };
        // Left unassigned here because each matching branch creates its own list, and the
        // non-matching path returns before the variable is read.
        List<PdfExportCell> columnList;

        // Summary layout: strategy plus two integer counts, available and agentsOn, both with
        // AVG_TOTAL_CALC, so averages and totals apply to those counts.
        if ("viewCallControl".equals(reports[reportNumber])) {
            columnList = new ArrayList<>();
            TextValueCell cell1 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 1);
            columnList.add(cell1);

            NumberValueCell cell2 = new NumberValueCell("available", "", "###0", null, PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.available.txt", locale), 2);
            columnList.add(cell2);

            NumberValueCell cell3 = new NumberValueCell("agentsOn", "", "###0", null, PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.agentson.txt", locale), 3);
            columnList.add(cell3);

        } else if ("viewCallControlAgentView".equals(reports[reportNumber])) {
            columnList = new ArrayList<>();

            // Agent-view layout of eight columns, with businessUnit as the only column given the
            // average/total labels, even though it sits at position 3.
            TextValueCell cell1 = new TextValueCell("agent", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locale), false, 1);
            columnList.add(cell1);

            TextValueCell cell2 = new TextValueCell("supervisor", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locale), false, 2);
            columnList.add(cell2);

            TextValueCell cell3 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 3);
            columnList.add(cell3);

            TextValueCell cell4 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 4);
            columnList.add(cell4);

            TextValueCell cell5 = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 5);
            columnList.add(cell5);

            TextValueCell cell6 = new TextValueCell("fraudTypeCode", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudtypecode.txt", locale), false, 6);
            columnList.add(cell6);

            TextValueCell cell7 = new TextValueCell("alertValue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt", locale), false, 7);
            columnList.add(cell7);

            // alertService is shown as local time of day ("timestamp,time") in the request's "tz"
            // zone.
            DateValueCell cell8 = new DateValueCell("alertService", "localTime", req.getParameter("tz"), "timestamp,time", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertservice.txt", locale), 8);
            columnList.add(cell8);
        } else if ("viewCallControlAgent".equals(reports[reportNumber])) {
            columnList = new ArrayList<>();
            // Agent layout of six columns, with two local time-of-day columns: serviceTimestamp at
            // position 4 and actionTimestamp at position 6.
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
            columnList.add(cell1);

            TextValueCell cell2 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 2);
            columnList.add(cell2);

            TextValueCell cell3 = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 3);
            columnList.add(cell3);

            DateValueCell cell4 = new DateValueCell("serviceTimestamp", "localTime", req.getParameter("tz"), "timestamp,time", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.servicetimestamp.txt", locale), 4);
            columnList.add(cell4);

            TextValueCell cell5 = new TextValueCell("alertValue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt", locale), false, 5);
            columnList.add(cell5);

            DateValueCell cell6 = new DateValueCell("actionTimestamp", "localTime", req.getParameter("tz"), "timestamp,time", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.actiontimestamp.txt", locale), 6);
            columnList.add(cell6);

        } else if ("viewCallControlSup".equals(reports[reportNumber])) {
            columnList = new ArrayList<>();
            // Supervisor layout of seven columns. The first three match the agent layout, and the
            // rest use a mix of constructor forms.
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
            columnList.add(cell1);

            TextValueCell cell2 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 2);
            columnList.add(cell2);

            TextValueCell cell3 = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 3);
            columnList.add(cell3);

            // The agent column uses the longer TextValueCell constructor, which spells out styling
            // directly: PdfTableConstants.black, a 1.0F value and six false flags. The other text
            // columns use the short form.
            TextValueCell cell4 = new TextValueCell("agent", "", "", "", null, PdfTableConstants.black, null, null, 1.0F,
                    false, false, false, false, false, false, "", ResourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locale), false, 4);
            columnList.add(cell4);

            DateValueCell cell5 = new DateValueCell("signOn", "localTime", req.getParameter("tz"), "timestamp,time", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.signon.txt", locale), 5);
            columnList.add(cell5);

            // This alertValue column is built with the nine-argument form, the same argument count
            // as the DateValueCell constructor, instead of the eight-argument form with a boolean
            // used for alertValue elsewhere.
            TextValueCell cell6 = new TextValueCell("alertValue", "", "", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt", locale), 6);
            columnList.add(cell6);

            // actionTimestamp is shown as local time of day, under the header resolved from the
            // alertservice key.
            DateValueCell cell7 = new DateValueCell("actionTimestamp", "localTime", req.getParameter("tz"), "timestamp,time", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertservice.txt", locale), 7);
            columnList.add(cell7);
        } else {
            // A report name matching none of the four layouts yields null instead of an empty
            // list, so callers have to check for null before reading the columns.
            return null;
        }

        return columnList;
    }


}
