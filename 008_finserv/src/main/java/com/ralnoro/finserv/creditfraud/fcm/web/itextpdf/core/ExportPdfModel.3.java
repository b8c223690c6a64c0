/*
 * Builds ordered lists of PDF export column definitions for two report families, the false
 * positives report and the scheduled new alerts report, and picks the layout by the name stored at
 * reports[reportNumber]. Each column is a TextValueCell, NumberValueCell or DateValueCell holding
 * a data key, an optional number pattern, optional average/total settings and a heading looked up
 * through ResourceBundleUtil with the shared locale field. The scheduled layouts also read the
 * "callResultList" request attribute and add one count column per entry between the fixed columns
 * and the trailing FP, prevented and total time columns. A report name that no branch knows yields
 * null instead of a list.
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

public class ExportPdfModel {

  /**
   * Both builders pass this to every heading lookup, so it has to hold the report's locale before
   * either builder is called.
   */
  private Locale locale;

  /**
   * Builds the columns of the fraud queue false positives aggregated report.
   * Headings are localised.
   */
  private List getFraudQueueFalsePositives(HttpServletRequest req, int reportNumber, String[] reports) {
    // The localized average and total labels are fetched again on each call; in this builder only
    // the business unit column of the fraud type layout receives them.
    String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
    // reportNumber must be a valid index into reports or the array access throws; the match is
    // case-sensitive, and a null entry matches no branch and reaches the null return.
    if ("viewFullFP".equals(reports[reportNumber])) {
      //viewFullFP

      List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
      // The trailing integer numbers the columns from 1 in the order they are added, so inserting
      // a column means renumbering every column after it.
      TextValueCell cell1 = new TextValueCell("businessUnit", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);

      columnList.add(cell1);
      TextValueCell cell2 = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 2);
      columnList.add(cell2);
      TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
      columnList.add(cell3);
      TextValueCell cell4 = new TextValueCell("strategy", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 4);
      columnList.add(cell4);
      TextValueCell cell5 = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), false, 5);
      columnList.add(cell5);
      TextValueCell cell6 = new TextValueCell("fraudTypeCode", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudtypecode.txt", locale), false, 6);
      columnList.add(cell6);
      // Count columns use the pattern ###0 for whole numbers; the null calc and title arguments
      // leave these columns with no average or total settings.
      NumberValueCell cell7 = new NumberValueCell("newAlerts", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.newalerts.txt", locale), 7);
      columnList.add(cell7);
      NumberValueCell cell8 = new NumberValueCell("fraudCount", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudcount.txt", locale), 8);
      columnList.add(cell8);
      // With the pattern #0.00 a ratio prints with two decimals, so 3.456 appears as 3.46 and 0.5
      // as 0.50.
      NumberValueCell cell9 = new NumberValueCell("fpRatio", "", "#0.00", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt", locale), 9);
      columnList.add(cell9);
      // The full layout returns nine columns, queue among them.
      return columnList;
    } else if ("viewFPByStrategy".equals(reports[reportNumber])) {
      //viewFPByStrategy
      List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
      // Same columns as the full layout minus queue, so fraud type code moves up to position 5 and
      // the list ends at 8.
      TextValueCell cell1 = new TextValueCell("businessUnit", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
      columnList.add(cell1);
      TextValueCell cell2 = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 2);
      columnList.add(cell2);
      TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
      columnList.add(cell3);
      TextValueCell cell4 = new TextValueCell("strategy", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 4);
      columnList.add(cell4);
      TextValueCell cell5 = new TextValueCell("fraudTypeCode", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudtypecode.txt", locale), false, 5);
      columnList.add(cell5);
      NumberValueCell cell6 = new NumberValueCell("newAlerts", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.newalerts.txt", locale), 6);
      columnList.add(cell6);
      NumberValueCell cell7 = new NumberValueCell("fraudCount", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudcount.txt", locale), 7);
      columnList.add(cell7);
      NumberValueCell cell8 = new NumberValueCell("fpRatio", "", "#0.00", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt", locale), 8);
      columnList.add(cell8);
      return columnList;
    } else if ("viewFPFraudType".equals(reports[reportNumber])) {
      //viewFPFraudType
      List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
      // Only this layout gives the business unit column the average and total labels; it drops
      // strategy, queue and new alerts, leaving six columns.
      TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
      columnList.add(cell1);
      TextValueCell cell2 = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 2);
      columnList.add(cell2);
      TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
      columnList.add(cell3);
      TextValueCell cell14 = new TextValueCell("fraudTypeCode", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudtypecode.txt", locale), false, 4);
      columnList.add(cell14);
      NumberValueCell cell5 = new NumberValueCell("fraudCount", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudcount.txt", locale), 5);
      columnList.add(cell5);
      NumberValueCell cell6 = new NumberValueCell("fpRatio", "", "#0.00", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt", locale), 6);
      columnList.add(cell6);
      return columnList;
    } else {
      // Callers get null here for an unrecognised report name and must check for it before using
      // the list.
      return null;
    }
  }

  /**
   * Builds the columns of the scheduled new alerts report.
   */
  private List getNewAlertsScheduled(HttpServletRequest req, int reportNumber, String[] reports) {
    String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
    // Both entries are the same not-available text; rate and FP columns take this array in the
    // slot where count columns take PdfConstants.AVG_TOTAL_CALC.
    String[] NO_CALC = {ResourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale), ResourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)};
    if ("viewNewCasesSchedFull".equals(reports[reportNumber])) {

      List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
      // Keys in these layouts are upper-cased, so this column's key is BUSINESSUNIT, unlike the
      // mixed-case keys of the false positives layouts.
      TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
      columnList.add(cell1);
      TextValueCell cell2 = new TextValueCell("strategy".toUpperCase(), "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 2);
      columnList.add(cell2);
      TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
      columnList.add(cell3);
      TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 4);
      columnList.add(cell4);
      TextValueCell cell5 = new TextValueCell("queue".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), false, 5);
      columnList.add(cell5);
      // Count columns in the scheduled layouts carry both the average/total calc constant and the
      // localized average and total labels.
      NumberValueCell cell6 = new NumberValueCell("newAlerts".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.newalerts.txt", locale), 6);
      columnList.add(cell6);
      // The percent pattern #0.0% multiplies by one hundred, so a stored rate of 0.125 prints as
      // 12.5%.
      NumberValueCell cell7 = new NumberValueCell("penetrationRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.penetrationrate.txt", locale), 7);
      columnList.add(cell7);
      NumberValueCell cell8 = new NumberValueCell("actioned".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale), 8);
      columnList.add(cell8);
      NumberValueCell cell9 = new NumberValueCell("resolved".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locale), 9);
      columnList.add(cell9);
      NumberValueCell cell10 = new NumberValueCell("resolvedRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolvedrate.txt", locale), 10);
      columnList.add(cell10);
      NumberValueCell cell11 = new NumberValueCell("analystActions".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.analystactions.txt", locale), 11);
      columnList.add(cell11);

      //one column per call result
      List<Map> callResult = (List<Map>) req.getAttribute("callResultList");

      // Numbering starts at 11, the position of the last fixed column, and the loop increments
      // before building each cell; with two call results they take 12 and 13, then FP 14,
      // prevented 15 and total time 16. The request attribute must be set, since a missing one
      // leaves callResult null and size() throws.
      int cellNum = 11;
      for (int i = 0; i < callResult.size(); i++) {
        Map callResultMap = callResult.get(i);
        cellNum = cellNum + 1;

        // RESULT_ID must be an Integer or the cast throws; an id of 7 gives the key NAS_COUNT_7,
        // and a missing id gives NAS_COUNT_null.
        Integer resultID = (Integer) callResultMap.get("RESULT_ID");
        String resultName = (String) callResultMap.get("RESULT_NAME");

        // The heading is the RESULT_NAME text exactly as stored, not a bundle lookup, so these
        // headings are not translated by locale.
        NumberValueCell cell = new NumberValueCell("NAS_COUNT_" + resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName, cellNum);
        columnList.add(cell);
      }

      // FP follows all call result columns, so its position depends on how many results the
      // request carried.
      cellNum = cellNum + 1;
      NumberValueCell cellFP = new NumberValueCell("FP", "decimal", "#0.00", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fp.txt", locale), cellNum);
      columnList.add(cellFP);

      cellNum = cellNum + 1;
      NumberValueCell cellPrevented = new NumberValueCell("prevented".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.prevented.txt", locale), cellNum);
      columnList.add(cellPrevented);
      cellNum = cellNum + 1;
      // Total time is the only DateValueCell and is marked hours, yet it still takes the count
      // pattern and the average/total calc like the count columns.
      DateValueCell cellTT = new DateValueCell("totalTime".toUpperCase(), "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt", locale), cellNum);
      columnList.add(cellTT);

      // The full scheduled layout returns eleven fixed columns, one per call result, and three
      // trailing columns.
      return columnList;
    } else if ("viewNewCasesSchedByStrategy".equals(reports[reportNumber])) {

      // The by-strategy layout is the full layout without the queue column, so every later fixed
      // column sits one position lower.
      List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
      TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
      columnList.add(cell1);
      TextValueCell cell2 = new TextValueCell("strategy".toUpperCase(), "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 2);
      columnList.add(cell2);
      TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
      columnList.add(cell3);
      TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 4);
      columnList.add(cell4);
      NumberValueCell cell5 = new NumberValueCell("newAlerts".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.newalerts.txt", locale), 5);
      columnList.add(cell5);
      NumberValueCell cell6 = new NumberValueCell("penetrationRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.penetrationrate.txt", locale), 6);
      columnList.add(cell6);

      NumberValueCell cell7 = new NumberValueCell("actioned".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale), 7);
      columnList.add(cell7);
      NumberValueCell cell8 = new NumberValueCell("resolved".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locale), 8);
      columnList.add(cell8);
      NumberValueCell cell9 = new NumberValueCell("resolvedRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolvedrate.txt", locale), 9);
      columnList.add(cell9);
      NumberValueCell cell10 = new NumberValueCell("analystActions".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.analystactions.txt", locale), 10);
      columnList.add(cell10);

      //one column per call result
      List<Map> callResult = (List<Map>) req.getAttribute("callResultList");
      // Numbering resumes from 10 here because queue is absent; with two call results they take 11
      // and 12, then FP 13, prevented 14 and total time 15.
      int cellNum = 10;
      for (int i = 0; i < callResult.size(); i++) {
        Map callResultMap = callResult.get(i);
        cellNum = cellNum + 1;

        Integer resultID = (Integer) callResultMap.get("RESULT_ID");
        String resultName = (String) callResultMap.get("RESULT_NAME");

        // Keys and headings for call result columns are built exactly as in the full layout, so
        // both layouts agree on the NAS_COUNT_ keys.
        NumberValueCell cell = new NumberValueCell("NAS_COUNT_" + resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName, cellNum);
        columnList.add(cell);
      }

      cellNum = cellNum + 1;
      NumberValueCell FP = new NumberValueCell("FP", "decimal", "#0.00", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fp.txt", locale), cellNum);
      columnList.add(FP);

      cellNum = cellNum + 1;
      NumberValueCell PREVENTED = new NumberValueCell("prevented".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.prevented.txt", locale), cellNum);
      columnList.add(PREVENTED);

      cellNum = cellNum + 1;
      DateValueCell cell13 = new DateValueCell("totalTime".toUpperCase(), "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt", locale), cellNum);
      columnList.add(cell13);

      return columnList;
    } else {
      // As in the false positives builder, a report name outside the two scheduled layouts returns
      // null rather than an empty list.
      return null;
    }
  }
}
