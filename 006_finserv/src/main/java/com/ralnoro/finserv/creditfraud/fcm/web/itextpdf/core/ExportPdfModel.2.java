package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
 * Builds the column definitions for the PDF export of each report. Each builder returns a fresh
 * list in which every cell's trailing number is its 1-based column slot, counted in the order the
 * cells are added.
 */
public class ExportPdfModel {

    private Locale locale;

    /**
     * Field initializers run in declaration order when an instance is created, so the currency
     * pattern is read once per instance. Later changes to the system property do not reach an
     * existing instance.
     */
    private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");
    private ResourceBundleUtil resourceBundleUtil =
        AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /**
     * Columns for the IVR alerts report: action time, type, lag, call result and memo, then four
     * contact flag columns. reportNumber and reports are not read here.
     */
    private List getIvrAlertsByAlertId(HttpServletRequest req, int reportNumber, String[] reports) {
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        // Holds the average header first and the total header second. It is rebuilt on every call,
        // so both labels follow the locale in effect at call time.
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };

        // A DateValueCell is also a TextValueCell, which is why the variable type differs from the
        // constructed type. The timestamp is shifted to the request's "tz" parameter, which is
        // passed through as-is and may be null when the request omits it.
        TextValueCell cell1 = new DateValueCell("actionTimestamp", "localTime",
                                                req.getParameter("tz"), "timestamp,timestamp", null,
                                                null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.actiontimestamp.txt",
                                                                             locale), 1);
        columnList.add(cell1);

        TextValueCell cell2 = new TextValueCell("actionType", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.actiontype.txt",
                                                                             locale), false, 2);
        columnList.add(cell2);

        // Lag is given in hours and uses an empty time zone rather than the request's "tz". It is
        // a duration, not a point in time, so there is nothing to shift.
        TextValueCell cell3 = new DateValueCell("lagTime", "hours", "", null, null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.lagtime.txt",
                                                                             locale), 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("callResult", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.callresult.txt",
                                                                             locale), false, 4);
        columnList.add(cell4);

        TextValueCell cell5 = new TextValueCell("memoText", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.memo.txt",
                                                                             locale), false, 5);
        columnList.add(cell5);

        // The last four columns share the "valueToImg" mode. Keep their slots 6 to 9 in the same
        // order as the add calls.
        TextValueCell cell6 = new TextValueCell("invalidContactDetails", "valueToImg", null, null,
                                                "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.invalidcontactdetails.txt",
                                                                             locale), false, 6);
        columnList.add(cell6);

        TextValueCell cell7 = new TextValueCell("contactHomePhone", "valueToImg", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.contacthomephone.txt",
                                                                             locale), false, 7);
        columnList.add(cell7);

        TextValueCell cell8 = new TextValueCell("contactWorkPhone", "valueToImg", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.contactworkphone.txt",
                                                                             locale), false, 8);
        columnList.add(cell8);

        TextValueCell cell9 = new TextValueCell("contactMobilePhone", "valueToImg", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.contactmobilephone.txt",
                                                                             locale), false, 9);
        columnList.add(cell9);

        return columnList;
    }

    /**
     * Columns for the temporarily blocked alerts report. The first four columns receive the
     * average/total titles; the rest receive none.
     */
    private List getTemporarilyBlockedAlerts(HttpServletRequest req, int reportNumber,
                                             String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        TextValueCell cell1 = new TextValueCell("alertValue", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt",
                                                                             locale), false, 1);
        columnList.add(cell1);

        // Only the date part of the block timestamp is shown, shifted to the request's "tz" zone.
        DateValueCell cell2 = new DateValueCell("blockDate", "localTime", req.getParameter("tz"),
                                                "timestamp,date", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.blockdate.txt",
                                                                             locale), 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("sysBlockCode", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.sysblockcode.txt",
                                                                             locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("transBlockCode", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.transblockcode.txt",
                                                                             locale), false, 4);
        columnList.add(cell4);

        TextValueCell cell5 = new TextValueCell("alertType", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                                             locale), false, 5);
        columnList.add(cell5);

        TextValueCell cell6 = new TextValueCell("multiOrg", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                             locale), false, 6);
        columnList.add(cell6);

        // The variable name does not matter to the output. The cell occupies slot 7 and sits
        // between slots 6 and 8 in the list.
        TextValueCell cell17 = new TextValueCell("lastAction", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.lastaction.txt",
                                                                              locale), false, 7);
        columnList.add(cell17);

        TextValueCell cell8 = new TextValueCell("lastSupervisor", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.lastsupervisor.txt",
                                                                             locale), false, 8);
        columnList.add(cell8);

        TextValueCell cell9 = new TextValueCell("lastAgent", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.lastagent.txt",
                                                                             locale), false, 9);
        columnList.add(cell9);

        TextValueCell cell10 = new TextValueCell("fvp", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.fvp.txt",
                                                                              locale), false, 10);
        columnList.add(cell10);

        return columnList;
    }

    /**
     * Columns for contacts grouped by team. Four fixed text columns come first, then one numeric
     * count column per call result in the "callResultList" request attribute.
     */
    private List getContactsByTeam(HttpServletRequest req, int reportNumber, String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        // Field names are upper-cased here, unlike most other reports. For example, "businessUnit"
        // becomes "BUSINESSUNIT" and "multiOrg" becomes "MULTIORG", so each name must match the
        // upper-case keys of this report's rows.
        TextValueCell cell1 =
            new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                           locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 =
            new TextValueCell("team".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.team.txt",
                                                           locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 =
            new TextValueCell("alertType".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                           locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 =
            new TextValueCell("multiOrg".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                           locale), false, 4);
        columnList.add(cell4);

        // The request attribute must be set before this runs. If it is missing, callResult.size()
        // throws a NullPointerException; an empty list yields only the four fixed columns.
        List<Map> callResult = (List) req.getAttribute("callResultList");
        // Starts at the last fixed slot. It is incremented before use, so the first call result
        // takes slot 5 and the third takes slot 7.
        int cellNum = 4;

        // one count column per call result
        for (int i = 0; i < callResult.size(); i++) {
            Map callResultMap = callResult.get(i);
            cellNum++;
            // Each map must hold an Integer under "RESULT_ID" and a String under "RESULT_NAME".
            // Any other type throws a ClassCastException.
            Integer resultID = (Integer)callResultMap.get("RESULT_ID");
            String resultName = (String)callResultMap.get("RESULT_NAME");

            // The value field is derived from the id. For example, RESULT_ID 12 reads "COUNT_12",
            // and a missing id gives "COUNT_null". The header is the raw result name, not a
            // resource bundle string, so it is not localized here.
            NumberValueCell cell =
                new NumberValueCell("COUNT_" + resultID, "", "###0", null,
                                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName,
                                    cellNum);
            columnList.add(cell);
        }

        return columnList;
    }

    /**
     * Same layout as the team report, but the second column groups by supervisor. The same
     * "callResultList" precondition and the count columns from slot 5 onward apply.
     */
    private List getContactsBySupervisor(HttpServletRequest req, int reportNumber, String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        TextValueCell cell1 =
            new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                           locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 =
            new TextValueCell("supervisor".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt",
                                                           locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 =
            new TextValueCell("alertType".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                           locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 =
            new TextValueCell("multiOrg".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                           locale), false, 4);
        columnList.add(cell4);

        // Must be present on the request. A null attribute fails at size(), and each entry needs
        // the RESULT_ID and RESULT_NAME types described for the team report.
        List<Map> callResult = (List) req.getAttribute("callResultList");
        int cellNum = 4;

        for (int i = 0; i < callResult.size(); i++) {
            Map callResultMap = callResult.get(i);
            cellNum++;
            Integer resultID = (Integer)callResultMap.get("RESULT_ID");
            String resultName = (String)callResultMap.get("RESULT_NAME");

            NumberValueCell cell =
                new NumberValueCell("COUNT_" + resultID, "", "###0", null,
                                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName,
                                    cellNum);
            columnList.add(cell);
        }

        return columnList;
    }

    /**
     * Same layout as the team report, but the second column groups by agent. Count columns again
     * start at slot 5, one per call result.
     */
    private List getContactsByAgent(HttpServletRequest req, int reportNumber, String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        TextValueCell cell1 =
            new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                           locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 =
            new TextValueCell("agent".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.agent.txt",
                                                           locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 =
            new TextValueCell("alertType".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                           locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 =
            new TextValueCell("multiOrg".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                           locale), false, 4);
        columnList.add(cell4);

        // Must be present on the request. An empty list leaves only the four fixed columns.
        List<Map> callResult = (List) req.getAttribute("callResultList");
        int cellNum = 4;

        for (int i = 0; i < callResult.size(); i++) {
            Map callResultMap = callResult.get(i);
            cellNum++;
            Integer resultID = (Integer)callResultMap.get("RESULT_ID");
            String resultName = (String)callResultMap.get("RESULT_NAME");

            NumberValueCell cell =
                new NumberValueCell("COUNT_" + resultID, "", "###0", null,
                                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName,
                                    cellNum);
            columnList.add(cell);
        }

        return columnList;
    }

    /**
     * Columns for the confirmed fraud alerts report. Business unit and strategy carry the
     * average/total titles; available credit is the only column with an average/total calculation.
     */
    private List getConfirmedFraudAlerts(HttpServletRequest req, int reportNumber,
                                         String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                                             locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt",
                                                                             locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                                             locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("multiOrg", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                             locale), false, 4);
        columnList.add(cell4);

        TextValueCell cell5 = new TextValueCell("queue", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.queue.txt",
                                                                             locale), false, 5);
        columnList.add(cell5);

        TextValueCell cell6 = new TextValueCell("alertValue", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt",
                                                                             locale), false, 6);
        columnList.add(cell6);

        // The same "statusDate" field feeds two columns. This one shows only its date, and the
        // next shows only its time, both in the request's "tz" zone.
        DateValueCell cell7 = new DateValueCell("statusDate", "localTime", req.getParameter("tz"),
                                                "timestamp,date", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.statusdate.txt",
                                                                             locale), 7);
        columnList.add(cell7);

        // Reads the same field as slot 7 but keeps only the time part. Removing either cell drops
        // half of the status timestamp from the export.
        DateValueCell cell8 = new DateValueCell("statusDate", "localTime", req.getParameter("tz"),
                                                "timestamp,time", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.statust.txt",
                                                                             locale), 8);
        columnList.add(cell8);

        // Formatted with the currency pattern read from the "webapp.currency.format" system
        // property when this instance was created.
        NumberValueCell cell9 = new NumberValueCell("availableCredit", "currency", currencyFormat,
                                                    null, PdfConstants.AVG_TOTAL_CALC,
                                                    AVG_TOTAL_TITLE, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt",
                                                                                 locale), 9);
        columnList.add(cell9);

        TextValueCell cell10 = new TextValueCell("fraudType", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt",
                                                                              locale), false, 10);
        columnList.add(cell10);

        TextValueCell cell11 = new TextValueCell("agent", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.agent.txt",
                                                                              locale), false, 11);
        columnList.add(cell11);

        TextValueCell cell12 = new TextValueCell("supervisor", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt",
                                                                              locale), false, 12);
        columnList.add(cell12);

        TextValueCell cell13 = new TextValueCell("serviceMode", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.servicemode.txt",
                                                                              locale), false, 13);
        columnList.add(cell13);

        return columnList;
    }

    /**
     * Chooses one of four column sets by the report name at reports[reportNumber]. reportNumber
     * must be a valid index, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private List getCallControl(HttpServletRequest req, int reportNumber, String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        // The literal comes first in each comparison, so a null entry in reports falls through
        // every branch instead of throwing.
        if ("viewCallControl".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt",
                                                                                 locale), false, 1);
            columnList.add(cell1);

            TextValueCell cell2 = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                                 locale), false, 2);
            columnList.add(cell2);
            // Count columns use the pattern "###0" and the average/total calculation. Together
            // with cell 4, these are the only numeric columns in this view.
            NumberValueCell cell3 = new NumberValueCell("available", "", "###0", null,
                                                        PdfConstants.AVG_TOTAL_CALC,
                                                        AVG_TOTAL_TITLE, "",
                                                        resourceBundleUtil.getString("fcm.reports.column.header.available.txt",
                                                                                     locale), 3);
            columnList.add(cell3);
            NumberValueCell cell4 = new NumberValueCell("agentsOn", "", "###0", null,
                                                        PdfConstants.AVG_TOTAL_CALC,
                                                        AVG_TOTAL_TITLE, "",
                                                        resourceBundleUtil.getString("fcm.reports.column.header.agentson.txt",
                                                                                     locale), 4);
            columnList.add(cell4);
            return columnList;
        } else if ("viewCallControlAgentView".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("agent", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.agent.txt",
                                                                                 locale), false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("supervisor", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt",
                                                                                 locale), false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                                                 locale), false, 3);
            columnList.add(cell3);
            TextValueCell cell4 = new TextValueCell("alertType", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                                                 locale), false, 4);
            columnList.add(cell4);
            TextValueCell cell5 = new TextValueCell("multiOrg", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                                 locale), false, 5);
            columnList.add(cell5);
            TextValueCell cell6 = new TextValueCell("fraudTypeCode", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.fraudtypecode.txt",
                                                                                 locale), false, 6);
            columnList.add(cell6);
            TextValueCell cell7 = new TextValueCell("alertValue", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt",
                                                                                 locale), false, 7);
            columnList.add(cell7);
            // Only the time part of the alert service timestamp is shown, in the request's "tz"
            // zone.
            DateValueCell cell8 = new DateValueCell("alertService", "localTime",
                                                    req.getParameter("tz"), "timestamp,time", null,
                                                    null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alertservice.txt",
                                                                                 locale), 8);
            columnList.add(cell8);
            return columnList;
        } else if ("viewCallControlAgent".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                                                 locale), false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("alertType", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                                                 locale), false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("multiOrg", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                                 locale), false, 3);
            columnList.add(cell3);
            DateValueCell cell4 = new DateValueCell("serviceTimestamp", "localTime",
                                                    req.getParameter("tz"), "timestamp,time", null,
                                                    null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.servicetimestamp.txt",
                                                                                 locale), 4);
            columnList.add(cell4);
            TextValueCell cell5 = new TextValueCell("alertValue", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt",
                                                                                 locale), false, 5);
            columnList.add(cell5);
            DateValueCell cell6 = new DateValueCell("actionTimestamp", "localTime",
                                                    req.getParameter("tz"), "timestamp,time", null,
                                                    null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.actiontimestamp.txt",
                                                                                 locale), 6);
            columnList.add(cell6);
            return columnList;
        } else if ("viewCallControlSup".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                                                    "", false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("alertType", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                                                 locale), false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("multiOrg", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                                 locale), false, 3);
            columnList.add(cell3);
            TextValueCell cell4 =
                new TextValueCell("agent", "", "", "", null, PdfTableConstants.black, null, null,
                                  1.0f, false, false, false, false, false, false, "",
                                  resourceBundleUtil.getString("fcm.reports.column.header.agent.txt",
                                                               locale), false, 4);
            columnList.add(cell4);
            DateValueCell cell5 = new DateValueCell("signOn", "localTime", req.getParameter("tz"),
                                                    "timestamp,time", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.signon.txt",
                                                                                 locale), 5);
            columnList.add(cell5);
            TextValueCell cell6 = new TextValueCell("alertValue", "", "", null, null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt",
                                                                                 locale), 6);
            columnList.add(cell6);
            // The "actionTimestamp" value is shown under the alert service header.
            DateValueCell cell7 = new DateValueCell("actionTimestamp", "localTime",
                                                    req.getParameter("tz"), "timestamp,time", null,
                                                    null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alertservice.txt",
                                                                                 locale), 7);
            columnList.add(cell7);
            return columnList;
        }

        // Returned when the report name matches none of the four call control views. Callers must
        // handle a null list.
        return null;
    }

}
