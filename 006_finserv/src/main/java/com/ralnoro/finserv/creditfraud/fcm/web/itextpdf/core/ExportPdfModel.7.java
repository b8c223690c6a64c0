package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
 * Builds the column definitions for PDF report exports. Each method returns cells in display
 * order, and the last constructor argument of each cell is its 1-based column position, which is
 * kept equal to its place in the list.
 */
public class ExportPdfModel {
    
    /**
     * Read once, when the model is constructed. It is the number pattern for the availableCredit
     * column in both agent-time layouts, so a change to the property only shows in models built
     * after it.
     */
    private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
    
    /**
     * Every header in this class is looked up with this locale, except the dayPart header in
     * getHourlyCall, which uses the request's locale. The two can differ for the same export.
     */
    private Locale locale;

    /**
     * Builds the column layout for the report named by reports[reportNumber]. Only "viewAgentTime"
     * and "viewAgentTimeSummary" are handled, and any other name, including null, returns null.
     * reportNumber must be a valid index into reports, or the array access throws.
     */
    private List getAgentTimeAnalysis(HttpServletRequest req, int reportNumber, String reports[]) {
        final String AVG_TOTAL_TITLE[] = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };

        // Passed in the calc slot in place of PdfConstants.AVG_TOTAL_CALC for the percentage
        // columns. The second entry is the localized not-available text, not that constant's
        // entry.
        final String AVG_NA_CALC[] = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
            resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)
        };
        
        // Both entries are the not-available text. It is given to the per-hour columns
        // (fphStrategy, fphWork, UPWH, UPHT), while AVG_TOTAL_TITLE is still passed as their
        // titles.
        final String  NO_CALC[] = {
            resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)
        };
        if("viewAgentTime".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("businessUnit","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),false,1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("supervisor","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locale),false,2);
            columnList.add(cell2);
            // Unlike the other text cells, the agent column takes the "agent" request parameter as
            // its fifth argument. It is null when the request does not carry that parameter.
            TextValueCell cell3 = new TextValueCell("agent","",null,null,req.getParameter("agent"),resourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locale),false,3);
            columnList.add(cell3);
            // "###0" prints whole numbers without grouping separators, so 12345 prints as "12345".
            NumberValueCell cell4 = new NumberValueCell("actioned","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale),4);
            columnList.add(cell4);
            NumberValueCell cell5 = new NumberValueCell("negativeResponses","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.negativeresponses.txt", locale),5);
            columnList.add(cell5);
            NumberValueCell cell6 = new NumberValueCell("availableCredit","currency",currencyFormat,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale),6);
            columnList.add(cell6);
            DateValueCell cell7 = new DateValueCell("totalTimeInStrategy","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.totaltimeinstrategy.txt", locale),7);
            columnList.add(cell7);
            DateValueCell cell8 = new DateValueCell("inboundWorkTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.inboundworktime.txt", locale),8);
            columnList.add(cell8);
            DateValueCell cell9 = new DateValueCell("outboundWorkTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.outboundworktime.txt", locale),9);
            columnList.add(cell9);
            DateValueCell cell10 = new DateValueCell("workTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.worktime.txt", locale),10);
            columnList.add(cell10);
            DateValueCell cell11 = new DateValueCell("pauseTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.pausetime.txt", locale),11);
            columnList.add(cell11);
            DateValueCell cell12 = new DateValueCell("idleTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.idletime.txt", locale),12);
            columnList.add(cell12);
            DateValueCell cell13 = new DateValueCell("avgTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.avgtime.txt", locale),13);
            columnList.add(cell13);
            DateValueCell cell14 = new DateValueCell("avgWorkTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.avgworktime.txt", locale),14);
            columnList.add(cell14);
            DateValueCell cell15 = new DateValueCell("avgIdleTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.avgidletime.txt", locale),15);
            columnList.add(cell15);
            // In DecimalFormat pattern syntax, a trailing % multiplies by 100, so a stored 0.125
            // prints as "12.5%". Values must therefore be fractions, not percentages.
            NumberValueCell cell16 = new NumberValueCell("pctWork","percent","#0.0%",null,AVG_NA_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.pctwork.txt", locale),16);
            columnList.add(cell16);
            NumberValueCell cell17 = new NumberValueCell("pctIdle","percent","#0.0%",null,AVG_NA_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.pctidle.txt", locale),17);
            columnList.add(cell17);
            // "#0.00" always shows two decimals, so 1.5 prints as "1.50".
            NumberValueCell cell18 = new NumberValueCell("fphStrategy","","#0.00",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.fphstrategy.txt", locale),18);
            columnList.add(cell18);
            NumberValueCell cell19 = new NumberValueCell("fphWork","","#0.00",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.fphwork.txt", locale),19);
            columnList.add(cell19);
            NumberValueCell cell20 = new NumberValueCell("UPWH","","#0.00",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.upwh.txt", locale),20);
            columnList.add(cell20);
            NumberValueCell cell21 = new NumberValueCell("UPHT","","#0.00",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.upht.txt", locale),21);
            columnList.add(cell21);
            return columnList;
        } else if("viewAgentTimeSummary".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("businessUnit","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),false,1);
            columnList.add(cell1);
            NumberValueCell cell2 = new NumberValueCell("numberOfAgents","","###0",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.numberofagents.txt", locale),2);
            columnList.add(cell2);
            NumberValueCell cell3 = new NumberValueCell("actioned","","###0",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale),3);
            columnList.add(cell3);
            NumberValueCell cell4 = new NumberValueCell("negativeResponses","","###0",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.negativeresponses.txt", locale),4);
            columnList.add(cell4);
            NumberValueCell cell5 = new NumberValueCell("availableCredit","currency",currencyFormat,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale),5);
            columnList.add(cell5);
            DateValueCell cell6 = new DateValueCell("totalTimeInStrategy","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.totaltimeinstrategy.txt", locale),6);
            columnList.add(cell6);
            DateValueCell cell7 = new DateValueCell("inboundWorkTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.inboundworktime.txt", locale),7);
            columnList.add(cell7);
            DateValueCell cell8 = new DateValueCell("outboundWorkTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.outboundworktime.txt", locale),8);
            columnList.add(cell8);
            DateValueCell cell9 = new DateValueCell("workTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.worktime.txt", locale),9);
            columnList.add(cell9);
            DateValueCell cell10 = new DateValueCell("pauseTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.pausetime.txt", locale),10);
            columnList.add(cell10);
            DateValueCell cell11 = new DateValueCell("idleTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.idletime.txt", locale),11);
            columnList.add(cell11);
            DateValueCell cell12 = new DateValueCell("avgTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.avgtime.txt", locale),12);
            columnList.add(cell12);
            DateValueCell cell13 = new DateValueCell("avgWorkTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.avgworktime.txt", locale),13);
            columnList.add(cell13);
            DateValueCell cell14 = new DateValueCell("avgIdleTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.avgidletime.txt", locale),14);
            columnList.add(cell14);
            NumberValueCell cell15 = new NumberValueCell("pctWork","percent","#0.0%",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.pctwork.txt", locale),15);
            columnList.add(cell15);
            NumberValueCell cell16 = new NumberValueCell("pctIdle","percent","#0.0%",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.pctidle.txt", locale),16);
            columnList.add(cell16);
            NumberValueCell cell17 = new NumberValueCell("fphStrategy","","#0.00",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.fphstrategy.txt", locale),17);
            columnList.add(cell17);
            NumberValueCell cell18 = new NumberValueCell("fphWork","","#0.00",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.fphwork.txt", locale),18);
            columnList.add(cell18);
            NumberValueCell cell19 = new NumberValueCell("UPWH","","#0.00",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.upwh.txt", locale),19);
            columnList.add(cell19);
            NumberValueCell cell20 = new NumberValueCell("UPHT","","#0.00",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.upht.txt", locale),20);
            columnList.add(cell20);
            return columnList;
        }
        // Callers must handle null, which is returned for any report name not matched above.
        return null;
    }

    /**
     * Returns the same layout whatever reportNumber and reports hold. Neither parameter is read
     * here.
     */
    private List getHourlyCall(HttpServletRequest req, int reportNumber, String reports[]) {
        final String AVG_TOTAL_TITLE[] = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        
        final String AVG_NA_CALC[] = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        // The "tz" request parameter goes in the third argument, where other date cells pass null
        // or a fixed value. The header text uses req.getLocale() rather than the locale field.
        DateValueCell cell1 = new DateValueCell("dayPart","localTime",req.getParameter("tz"),null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.daypart.txt", req.getLocale()),1);
        columnList.add(cell1);
        // This is the only text cell in the class given AVG_TOTAL_TITLE as its fourth argument, so
        // the average and total labels are attached to the businessUnit column.
        TextValueCell cell2 = new TextValueCell("businessUnit","",null,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),false,2);
        columnList.add(cell2);
        NumberValueCell cell3 = new NumberValueCell("agents","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.agents.txt", locale),3);
        columnList.add(cell3);
        DateValueCell cell4 = new DateValueCell("totalTimeInStrategy","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.totaltimeinstrategy.txt", locale),4);
        columnList.add(cell4);
        NumberValueCell cell5 = new NumberValueCell("actioned","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale),5);
        columnList.add(cell5);
        NumberValueCell cell6 = new NumberValueCell("unknownBlock","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.unknownblock.txt", locale),6);
        columnList.add(cell6);
        // "##0.0" keeps one decimal, unlike the "###0" whole-number counts around it, so 3.25
        // prints as "3.2" or "3.3" depending on the rounding mode used.
        NumberValueCell cell7 = new NumberValueCell("resolved","","##0.0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locale),7);
        columnList.add(cell7);
        // Percentage columns take AVG_NA_CALC instead of PdfConstants.AVG_TOTAL_CALC, so their
        // second summary entry is the not-available text.
        NumberValueCell cell8 = new NumberValueCell("resolvedPct","percent","#0.0%",null,AVG_NA_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.resolvedpct.txt", locale),8);
        columnList.add(cell8);
        NumberValueCell cell9 = new NumberValueCell("fraud","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.fraud.txt", locale),9);
        columnList.add(cell9);
        NumberValueCell cell10 = new NumberValueCell("fraudPct","percent","#0.0%",null,AVG_NA_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.fraudpct.txt", locale),10);
        columnList.add(cell10);
        NumberValueCell cell11 = new NumberValueCell("leftMessage","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.leftmessage.txt", locale),11);
        columnList.add(cell11);
        NumberValueCell cell12 = new NumberValueCell("sentLetter","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.sentletter.txt", locale),12);
        columnList.add(cell12);
        NumberValueCell cell13 = new NumberValueCell("sentEmail","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.sentemail.txt", locale),13);
        columnList.add(cell13);
        NumberValueCell cell14 = new NumberValueCell("invalidContactDetails","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.invalidcontactdetails.txt", locale),14);
        columnList.add(cell14);
        NumberValueCell cell15 = new NumberValueCell("sentSms","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.sentsms.txt", locale),15);
        columnList.add(cell15);
        NumberValueCell cell16 = new NumberValueCell("sentSecureMsg","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.sentsecuremsg.txt", locale),16);
        columnList.add(cell16);
        return columnList;
    }

    /**
     * This layout uses no request values and passes null calc and titles throughout, so it carries
     * no average or total entries. The method parameters are not read.
     */
    private List getRulesFired(HttpServletRequest req, int reportNumber, String reports[]) {
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        // "0" and "date,date" are fixed here, in the slots where getHourlyCall passes the tz
        // parameter and null.
        DateValueCell cell1 = new DateValueCell("reportDate","localTime","0","date,date",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.reportdate.txt", locale),1);
        columnList.add(cell1);

        // Strategy name
        TextValueCell cell2 = new TextValueCell("strategyName","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.strategyname.txt", locale),false,2);
        columnList.add(cell2);

        // Queue name
        TextValueCell cell3 = new TextValueCell("queueName","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.queuename.txt", locale),false,3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("ruleName","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.rulename.txt", locale),false,4);
        columnList.add(cell4);
        TextValueCell cell5 = new TextValueCell("ruleId","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.ruleid.txt", locale),false,5);
        columnList.add(cell5);
        TextValueCell cell6 = new TextValueCell("ruleType","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.ruletype.txt", locale),false,6);
        columnList.add(cell6);
        // This header uses the alerttypename key, while getDetailedRulesFired labels its alertType
        // column with the alerttype key.
        TextValueCell cell7 = new TextValueCell("alertType","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.alerttypename.txt", locale),false,7);
        columnList.add(cell7);
        TextValueCell cell8 = new TextValueCell("businessUnitName","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.businessunitname.txt", locale),false,8);
        columnList.add(cell8);

        // Multi-organization
        TextValueCell cell9 = new TextValueCell("multiOrgName", null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.multiorgname.txt", locale),false,9);
        columnList.add(cell9);

        NumberValueCell cell10 = new NumberValueCell("ruleFiringCount","","###0",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.rulefiringcount.txt", locale),10);
        columnList.add(cell10);
        NumberValueCell cell11 = new NumberValueCell("alertGenCount","","###0",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.alertgencount.txt", locale),11);
        columnList.add(cell11);

        return columnList;
    }

    /**
     * Builds the entity and alertType columns for the detailed rules-fired export. The positions
     * are 1 and 2, matching list order.
     */
    private List getDetailedRulesFired(HttpServletRequest req, int reportNumber, String reports[]) throws ApplicationException {
        MaskingWebUtil.configureRequest(req);
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        // configureRequest must run first, because it is what sets the "mask" request attribute
        // read here. Boolean.valueOf returns false for a missing attribute or any text other than
        // "true" in any letter case, so the entity column is left unmasked in those cases. The
        // cast fails if the attribute holds a non-String.
        MaskedIdValueCell cell1 = new MaskedIdValueCell("entity","",null,null,Boolean.valueOf((String) req.getAttribute("mask")),"",resourceBundleUtil.getString("fcm.reports.column.header.entity.txt", locale),false,1);
        columnList.add(cell1);
        TextValueCell cell2 = new TextValueCell("alertType","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale),false,2);
        columnList.add(cell2);
        return columnList;
    }

}
