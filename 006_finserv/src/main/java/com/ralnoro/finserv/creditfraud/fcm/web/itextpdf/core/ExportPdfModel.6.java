package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
 * Builds the PDF column definitions for the fraud detection reports, resolving every header
 * through the resource bundle in the instance locale.
 */
public class ExportPdfModel 
{
	private Locale locale;
	/**
	 * Read once per instance, so every currency column in one export shares this format.
	 */
	private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/*****************************************************************************************************
	* Name: getFraudDetection
	* Description: Place all Fraud Detection PDF reports here. Add additional if statements as necessary
	* @throws  ApplicationException
	******************************************************************************************************/
	private List getFraudDetection(HttpServletRequest req, ReportForm repFrm, int reportNumber, 
		String[] reports) throws ApplicationException
	{
		// Labels for the average and total summary rows. They are built on each call so they
		// follow the locale set at that moment.
		String[] AVG_TOTAL_TITLE =
			{ resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
			resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) };
		// Score and percent-saved columns use this pair: an average label plus the not-available
		// text where the count and currency columns use AVG_TOTAL_CALC.
		String[] AVG_NA_CALC =
			{ resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
				resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale) };

		// The literal is the receiver of equals, so a null entry in reports matches no branch. A
		// reportNumber outside the array throws ArrayIndexOutOfBoundsException.
		if ("viewStrategyQueueAccount".equals(reports[reportNumber]))
		{
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
			// Among the text columns, only businessUnit and multiOrg get the average/total titles;
			// the others pass null.
			TextValueCell cell1 = new TextValueCell("businessUnit", "", null, 
				AVG_TOTAL_TITLE, "",
				resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),
				false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("strategy", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), 
				false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("alertType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), 
				false, 3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("multiOrg", "", null, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), 
				false, 4);
			columnList.add(cell4);
			TextValueCell cell5 = new TextValueCell("queue", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), 
				false, 5);
			columnList.add(cell5);
			// "###0" prints whole numbers without grouping separators, e.g. 1234.6 shows as 1235.
			NumberValueCell cell6 = new NumberValueCell("fraudEntities", "", "###0", 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudentities.txt", locale), 6);
			columnList.add(cell6);
			// A null array from the form throws NullPointerException at the loop bound. An empty
			// array adds no score columns, and availableCredit then takes index 7.
			String[] scoreMulti = repFrm.getScoreMulti();
			// Score columns follow the six fixed columns. Each selected score adds three, so two
			// scores use 7 to 12 and leave cellNum at 13.
			int cellNum = 7;
			for (int i = 0; i < scoreMulti.length; i++)
			{
				String score = scoreMulti[i];
				String minScore = "minScore", highScore = "highScore", avgScore = "avgScore";
				// Only the last character of each score name is kept, e.g. "score3" gives
				// highScore3, minScore3 and avgScore3, and "score12" gives the suffix "2". An
				// empty name throws StringIndexOutOfBoundsException.
				String scoreNum = score.substring(score.length() - 1);
				minScore = minScore + scoreNum;
				highScore = highScore + scoreNum;
				avgScore = avgScore + scoreNum;
				// Within each score the order is high, min, then avg. Header keys are lowercased,
				// e.g. fcm.reports.column.header.highscore3.txt.
				NumberValueCell cell7 = new NumberValueCell(highScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +highScore.toLowerCase() +".txt", locale), 
					cellNum);
				columnList.add(cell7);
				NumberValueCell cell8 = new NumberValueCell(minScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +minScore.toLowerCase() +".txt", locale), 
					cellNum+1);
				columnList.add(cell8);
				NumberValueCell cell9 = new NumberValueCell(avgScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +avgScore.toLowerCase() +".txt", locale), 
					cellNum+2);
				columnList.add(cell9);
				cellNum += 3;
			}
 			// The "currency" type pairs with the format from the webapp.currency.format system
 			// property.
 			NumberValueCell cell10 = new NumberValueCell("availableCredit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), 
				cellNum);
			columnList.add(cell10);
 			NumberValueCell cell11 = new NumberValueCell("creditLimit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale), 
				cellNum);
			columnList.add(cell11);
 			// As a DecimalFormat pattern, "#0.0%" multiplies by 100, e.g. 0.256 shows as 25.6%.
 			NumberValueCell cell12 = new NumberValueCell("pctSaved", "percent", "#0.0%", 
				null, AVG_NA_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale), 
				cellNum);
			columnList.add(cell12);
			return columnList;
		}
		// Same layout as viewStrategyQueueAccount, except that column 5 shows fraudType instead of
		// queue.
		if ("viewStrategyFraudType".equals(reports[reportNumber]))
		{
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
			TextValueCell cell1 = new TextValueCell("businessUnit", "", null, 
				AVG_TOTAL_TITLE, "",
				resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),
				false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("strategy", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), 
				false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("alertType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), 
				false, 3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("multiOrg", "", null, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), 
				false, 4);
			columnList.add(cell4);
			TextValueCell cell5 = new TextValueCell("fraudType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt", locale), 
				false, 5);
			columnList.add(cell5);
			NumberValueCell cell6 = new NumberValueCell("fraudEntities", "", "###0", 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudentities.txt", locale), 6);
			columnList.add(cell6);
			String[] scoreMulti = repFrm.getScoreMulti();
			int cellNum = 7;
			for (int i = 0; i < scoreMulti.length; i++)
			{
				String score = scoreMulti[i];
				String minScore = "minScore", highScore = "highScore", avgScore = "avgScore";
				String scoreNum = score.substring(score.length() - 1);
				minScore = minScore + scoreNum;
				highScore = highScore + scoreNum;
				avgScore = avgScore + scoreNum;
				NumberValueCell cell7 = new NumberValueCell(highScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +highScore.toLowerCase() +".txt", locale), 
					cellNum);
				columnList.add(cell7);
				NumberValueCell cell8 = new NumberValueCell(minScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +minScore.toLowerCase() +".txt", locale), 
					cellNum+1);
				columnList.add(cell8);
				NumberValueCell cell9 = new NumberValueCell(avgScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +avgScore.toLowerCase() +".txt", locale), 
					cellNum+2);
				columnList.add(cell9);
				cellNum += 3;
			}
 			NumberValueCell cell10 = new NumberValueCell("availableCredit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), 
				cellNum);
			columnList.add(cell10);
 			NumberValueCell cell11 = new NumberValueCell("creditLimit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale), 
				cellNum);
			columnList.add(cell11);
 			NumberValueCell cell12 = new NumberValueCell("pctSaved", "percent", "#0.0%", 
				null, AVG_NA_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale), 
				cellNum);
			columnList.add(cell12);
			return columnList;
		}
		// Has no strategy column: fraudType moves to column 2, and fraudEntities is given index 5.
		if ("viewFraudType".equals(reports[reportNumber]))
		{
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
			TextValueCell cell1 = new TextValueCell("businessUnit", "", null, 
				AVG_TOTAL_TITLE, "",
				resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),
				false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("fraudType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt", locale), 
				false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("alertType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), 
				false, 3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("multiOrg", "", null, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), 
				false, 4);
			columnList.add(cell4);
			NumberValueCell cell6 = new NumberValueCell("fraudEntities", "", "###0", 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudentities.txt", locale), 5);
			columnList.add(cell6);
			String[] scoreMulti = repFrm.getScoreMulti();
			int cellNum = 7;
			for (int i = 0; i < scoreMulti.length; i++)
			{
				String score = scoreMulti[i];
				String minScore = "minScore", highScore = "highScore", avgScore = "avgScore";
				String scoreNum = score.substring(score.length() - 1);
				minScore = minScore + scoreNum;
				highScore = highScore + scoreNum;
				avgScore = avgScore + scoreNum;
				NumberValueCell cell7 = new NumberValueCell(highScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +highScore.toLowerCase() +".txt", locale), 
					cellNum);
				columnList.add(cell7);
				NumberValueCell cell8 = new NumberValueCell(minScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +minScore.toLowerCase() +".txt", locale), 
					cellNum+1);
				columnList.add(cell8);
				NumberValueCell cell9 = new NumberValueCell(avgScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +avgScore.toLowerCase() +".txt", locale), 
					cellNum+2);
				columnList.add(cell9);
				cellNum += 3;
			}
 			NumberValueCell cell10 = new NumberValueCell("availableCredit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), 
				cellNum);
			columnList.add(cell10);
 			NumberValueCell cell11 = new NumberValueCell("creditLimit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale), 
				cellNum);
			columnList.add(cell11);
 			NumberValueCell cell12 = new NumberValueCell("pctSaved", "percent", "#0.0%", 
				null, AVG_NA_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale), 
				cellNum);
			columnList.add(cell12);
			return columnList;
		}
		// Account-level report: the entity column may be masked and there is no fraudEntities
		// count column.
		if ("viewFraudAccount".equals(reports[reportNumber]))
		{
			// Runs before the "mask" request attribute is read for the entity column below.
			MaskingWebUtil.configureRequest(req);
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
			TextValueCell cell1 = new TextValueCell("strategy", "", null, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), 
				false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("queue", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), 
				false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("fraudType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt", locale),
				false, 3);
			columnList.add(cell3);
			// The cast throws ClassCastException if the attribute holds a non-String.
			// Boolean.valueOf gives false when the attribute is absent or is anything other than
			// "true" in any case, so the mask flag is off then.
			MaskedIdValueCell cell4 = new MaskedIdValueCell("fraudEntity", "", null, 
				null, Boolean.valueOf((String) req.getAttribute("mask")), "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudentity.txt", locale), false, 1);
			columnList.add(cell4);
			TextValueCell cell5 = new TextValueCell("alertType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), 
				false, 3);
			columnList.add(cell5);
			String[] scoreMulti = repFrm.getScoreMulti();
			// Score columns here start at 6, since this report has five leading columns.
			int cellNum = 6;
			for (int i = 0; i < scoreMulti.length; i++)
			{
				String score = scoreMulti[i];
				String minScore = "minScore", highScore = "highScore", avgScore = "avgScore";
				String scoreNum = score.substring(score.length() - 1);
				minScore = minScore + scoreNum;
				highScore = highScore + scoreNum;
				avgScore = avgScore + scoreNum;
				NumberValueCell cell6 = new NumberValueCell(highScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +highScore.toLowerCase() +".txt", locale), 
					cellNum);
				columnList.add(cell6);
				NumberValueCell cell7 = new NumberValueCell(minScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +minScore.toLowerCase() +".txt", locale), 
					cellNum+1);
				columnList.add(cell7);
				NumberValueCell cell8 = new NumberValueCell(avgScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +avgScore.toLowerCase() +".txt", locale), 
					cellNum+2);
				columnList.add(cell8);
				cellNum += 3;
			}
 			NumberValueCell cell9 = new NumberValueCell("availableCredit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), 
				cellNum);
			columnList.add(cell9);
 			NumberValueCell cell10 = new NumberValueCell("creditLimit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale), 
				cellNum);
			columnList.add(cell10);
 			NumberValueCell cell11 = new NumberValueCell("pctSaved", "percent", "#0.0%", 
				null, AVG_NA_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale), 
				cellNum);
			columnList.add(cell11);
			return columnList;
		}
		// Reached when the selected report name matches none of the branches, so callers receive
		// null rather than an empty list.
		return null;
	}
}
