/*
 * Exports an extremecomponents table as a single-sheet HSSF Excel workbook, with a report header,
 * data rows, optional totals rows and a footer row. The View calls beforeBody first, then body
 * once for each column of each row, then afterBody. beforeBody reads the money and percent
 * formats, builds the workbook, the style map and the header rows. body and totals send every
 * value through writeToCellFormatted, which picks a number, money, percent or text style and
 * widens the column. The calls share rownum, cellnum and hssfRow as a row and column cursor, and
 * afterBody returns the finished workbook.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.calc.CalcResult;
import org.extremecomponents.table.calc.CalcUtils;
import org.extremecomponents.table.context.Context;
import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.view.ExportViewUtils;
import org.extremecomponents.table.view.View;
import org.extremecomponents.util.ExtremeUtils;

/**
 * Excel export view for the EXTREME Table component, so that - values
 * appearing like money values will be formatted as such - values appearing like
 * percentages will be formatted as such - rolling lag time calculations will be
 * formatted as time strings and not integers - report header parameters and a
 * totals row are written to the sheet.
 * 
 */
public class XlsTotalView implements View {
	/**
	 * Only the start of beforeBody is logged.
	 */
	private static Logger logger = LogManager.getLogger(XlsTotalView.class);

	// following constants will be used to calculate the column width to format
	// as auto-size, and allow space for number formats (subtle, but improves
	// readability)
	public static final int WIDTH_MULT = 240; // minimum column width per

	// character
	public static final int HEIGHT_MULT = 255; // minimum row height per

	// Line
	public static final int MIN_CHARS = 8; // minimum number of characters to
	// count towards a column's width
	public static final short DEFAULT_FONT_HEIGHT = 8; // default font height, in

	// points
	public static final double NON_NUMERIC = -.99999;
	/**
	 * Used by beforeBody when the "table.exportableformat.money" preference is empty;
	 * DEFAULT_PERCENT_FORMAT plays the same role for "table.exportableformat.percent".
	 */
	public static final String DEFAULT_MONEY_FORMAT = "$###,###,##0.00"; // defined
	// here
	// as
	// a
	// backup
	// default
	// if
	// the
	// configuration
	// properties
	// are
	// improperly
	// set
	public static final String DEFAULT_PERCENT_FORMAT = "##0.0%";
	/**
	 * In writeToCellFormatted, a text value whose trimmed form equals this literal entity is
	 * written as an empty string.
	 */
	public static final String NBSP = "&nbsp;";

	// instance values
	private HSSFWorkbook _wb;
	/**
	 * The only sheet in the workbook, at index 0, named "Export Workbook" in beforeBody.
	 */
	private HSSFSheet sheet;
	/**
	 * Print setup of the sheet, set to fit the output to one page wide and one page tall.
	 */
	private HSSFPrintSetup ps;
	/**
	 * Maps a style name to an HSSFCellStyle built by initStyles; callers form keys by joining a
	 * base name and a modifier, e.g. "moneyStyle" + "_Totals".
	 */
	private Map styles;
	/**
	 * Index of the last row written; each writer increments it before calling createRow, so rows
	 * follow one another without overwriting.
	 */
	private short rownum;
	/**
	 * Column cursor: the next cell index in body rows, and the anchor column that setCellSize
	 * relies on while the header is built.
	 */
	private short cellnum;
	/**
	 * Row currently being filled by body; it is replaced whenever a first column arrives.
	 */
	private HSSFRow hssfRow;
	/**
	 * Read in beforeBody before initStyles runs, because initStyles bakes this format and
	 * percentFormat into the money and percent styles.
	 */
	private String moneyFormat;
	private String percentFormat;
	/**
	 * Source of localized header labels, the report title and the not-available text used in
	 * totals.
	 */
	ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/**
	 * Creates the workbook, its styles and the report header.
	 * 
	 * @see org.extremecomponents.table.view.View#beforeBody(org.extremecomponents.table.core.TableModel)
	 */
	@Override
	public void beforeBody(TableModel model) {
		// Order matters here: both formats must be set before initStyles reads them, and
		// createHeader must run last because it needs the sheet and the style map.
		logger.debug("XlsTotalView.init()");

		// grab these once
		moneyFormat = model.getPreferences().getPreference("table.exportableformat.money");
		if (StringUtils.isEmpty(moneyFormat)) {
			moneyFormat = DEFAULT_MONEY_FORMAT;
		}

		percentFormat = model.getPreferences().getPreference("table.exportableformat.percent");
		if (StringUtils.isEmpty(percentFormat)) {
			percentFormat = DEFAULT_PERCENT_FORMAT;
		}

		_wb = new HSSFWorkbook();
		sheet = _wb.createSheet();
		_wb.setSheetName(0, "Export Workbook");
		styles = initStyles(_wb);
		ps = sheet.getPrintSetup();
		sheet.setAutobreaks(true);
		ps.setFitHeight((short) 1);
		ps.setFitWidth((short) 1);
		createHeader(model);
	}

	@Override
	public void body(TableModel model, Column column) {
		// A first column starts a new data row just below the previous one and resets the column
		// cursor; the later columns of the same record reuse hssfRow.
		if (column.isFirstColumn()) {
			rownum++;
			cellnum = 0;
			hssfRow = sheet.createRow(rownum); // start a new row
		}

		// unescape the original value
		String value = StringEscapeUtils.unescapeHtml(ExportViewUtils.parseXLS(column.getValueAsString())).trim();

		// this is not added because we need to unescape first
		if (value.contains("<a href=")) {
			// For a link, keeps only the text between the first ">" and the first "</a>", so <a
			// href="x">123</a> becomes "123".
			value = StringUtils.substringBefore(value, "</a>").trim();
			value = StringUtils.substringAfter(value, ">").trim();
		}

		// For product cells or cells that are not a DisplayCell, use the
		// cell's display text instead
		if (column.getCell().contains(".sas.") || !column.getCell().contains("DisplayCell")) {
			// The cell class name decides the source: a name containing ".sas." or lacking
			// "DisplayCell" uses the column's display text, which is not HTML-unescaped or trimmed
			// here.
			value = ExportViewUtils.parseXLS(column.getCellDisplay());
		}

		HSSFCell hssfCell = hssfRow.createCell(cellnum);
		String alias = column.getAlias();
		String property = column.getProperty();
		// Property names are compared case-insensitively; alert and contact types are shown as
		// their localized label, and a value missing from the label bundle raises
		// MissingResourceException out of body.
		if ("ALERTTYPE".equals(property.toUpperCase()) || "CONTACTTYPE".equals(property.toUpperCase())) {
			Locale locale = model.getContext().getLocale();
			value = getAlertTypeName(locale, value);
			writeToCellFormatted(hssfCell, value, "formatAsText");
		} else if ("REPORTDATE".equals(property.toUpperCase())) {
			try {
				// The value must start as yyyy-MM-dd; the date is then rebuilt in a calendar for
				// the default time zone and reformatted with the request's dateFormat pattern.
				SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd");
				Date d1 = sdformat.parse(value);

				// Get a Calendar set to the time
				Format formatter = new SimpleDateFormat("yyyy");
				Format formatter2 = new SimpleDateFormat("MM");
				Format formatter3 = new SimpleDateFormat("dd");
				Calendar calOrig = new GregorianCalendar();
				// Year, month and day are taken from the parsed date one field at a time; the
				// month is reduced by one because Calendar months start at zero.
				int year = Integer.parseInt(formatter.format(d1));
				int month = Integer.parseInt(formatter2.format(d1)) - 1;
				int date = Integer.parseInt(formatter3.format(d1));

				int hour = calOrig.get(Calendar.HOUR_OF_DAY);
				int min = calOrig.get(Calendar.MINUTE);
				int sec = 0;

				// get Timezone offsets
				int tzo = calOrig.get(Calendar.ZONE_OFFSET) / 1000;
				int tzoM = (tzo % 3600) / 60;
				int tzoH = tzo / 3600;

				calOrig.set(year, month, date, hour, min, sec);
				if (tzoH < 0) {
					// For a negative zone offset the hour and minute are set to the size of the
					// offset, so adding the offset gives midnight of the parsed date. At -05:00
					// (tzoH -5, tzoM 0), 05:00 less 5 hours is 00:00 of the parsed date.
					// Positive offsets keep the parsed date with the current hour and minute.
					calOrig.set(Calendar.HOUR_OF_DAY, -tzoH);
					calOrig.set(Calendar.MINUTE, -tzoM);
					calOrig.set(Calendar.SECOND, 0);
					calOrig.add(Calendar.HOUR_OF_DAY, tzoH);
					calOrig.add(Calendar.MINUTE, tzoM);
				}

				String dateFormat = model.getContext().getParameter("dateFormat");
				formatter = new SimpleDateFormat(dateFormat);
				value = formatter.format(calOrig.getTime());

			} catch (Exception e) {
				// Any parse or format failure falls back to the first ten characters of the raw
				// value, including a missing dateFormat parameter. A shorter value is kept whole.
				value = StringUtils.left(value, 10);
			}
			writeToCellFormatted(hssfCell, value, "formatAsText");
		} else if ("sysBlockCode".equals(alias) || "transBlockCode".equals(alias)) {
			// Block codes are forced to text, so a plain numeric code such as "007" is not parsed
			// into the number 7.
			writeToCellFormatted(hssfCell, value, "formatAsText");
		} else if (alias.length() > 11 && !"CNT_".equals(alias.substring(0, 4))) {
			if ("formatAsText".equals((alias.substring(0, 12)))) {
				writeToCellFormatted(hssfCell, value, "formatAsText");
			} else {
				writeToCellFormatted(hssfCell, value, "");
			}
		} else {
			// Only aliases of nine to eleven characters can reach the checkMark style, because
			// longer aliases were handled by the branch above; for example, "checkMark1" is drawn
			// with the Wingdings 2 style.
			if (alias.length() >= 9) {
				if ("checkMark".equals(column.getAlias().substring(0, 9))) {
					writeToCellFormatted(hssfCell, value, "checkMark");
				} else {
					writeToCellFormatted(hssfCell, value, "");
				}

			} else {
				writeToCellFormatted(hssfCell, value, "");
			}
		}
		// The cursor advances once for every column, so the cell index matches the column order
		// given by the table model.
		cellnum++;
	}

	@Override
	public Object afterBody(TableModel model) {
		// Totals rows are written only when the table has rows; the footer row below is appended
		// in every case.
		if (model.getLimit().getTotalRows() != 0) {
			totals(model);
		}

		// Add a footer to indicate if data or no data at the end of the table
		Context context = model.getContext();
		String reportFooter = (String) context.getRequestAttribute("reportFooter");

		rownum++;
		cellnum = 0;
		hssfRow = sheet.createRow(rownum);
		HSSFCell hssfCell = hssfRow.createCell(cellnum);
		// The footer is wrapped in "***" and sent through the default style path; it does not
		// parse as a number, so it is written as text.
		writeToCellFormatted(hssfCell, "***" + reportFooter + "***", "");
		return _wb;
	}

	private void createHeader(TableModel model) {
		Context context = model.getContext();
		Locale locale = context.getLocale();

		// Row 0 holds the report date on the left, the division in the middle and the report ID on
		// the right.
		rownum = 0;
		cellnum = 0;

		int colnum = model.getColumnHandler().getHeaderColumns().size();
		// For 7 columns, mid is 3 and mergcol is 6. One or two columns would give mid 0, so mid is
		// forced to 1 and the report ID goes in column 2.
		int mid = (colnum - 1) / 2;
		int mergcol = colnum - 1;

		// quick fix to ensure minimum two cells are merged and
		// used for the left-aligned report name and the right-aligned division
		if (mid == 0) {
			mid = 1;
			mergcol = 2;
		}

		// Set parameters for header:
		Map param = (Map) context.getRequestAttribute("headerParams");

		HSSFRow titleRow = sheet.createRow(rownum);

		short i = 0;
		while (i < colnum) {
			HSSFCell titleCell = titleRow.createCell(cellnum);
			String value = "";
			String align = "Center";

			if (i == 0) {
				value = (String) context.getRequestAttribute("reportHeaderDate");
				align = "Left";
			} else if (i == mid) {
				value = (String) context.getRequestAttribute("division");
				align = "Center";
			} else if (i == mergcol) {
				// Right align reportID
				String reportID = (String) param.get("reportID");
				if (reportID == null) {
					reportID = "";
				}
				value = resourceBundleUtil.getString("fcm.reports.header.report.txt", locale) + " " + reportID;
				align = "Right";
			}

			// Every cell in the title row gets an alignment style keyed as "headerTitleStyle" plus
			// Left, Center or Right, even when it stays empty.
			titleCell.setCellStyle((HSSFCellStyle) styles.get(("headerTitleStyle" + align)));

			if (!"".equals(value)) {
				titleCell.setCellValue(value);
			}

			cellnum++;
			i++;
		}

		// If extra cell needed add right aligned reportID
		if (mergcol == 2) {
			// Used when the table has one or two columns: the report ID cell is placed in column
			// 2, beyond the table's own columns.
			HSSFCell titleCell = titleRow.createCell((short) mergcol);

			// Right align reportID
			String reportID = (String) param.get("reportID");
			if (reportID == null) {
				reportID = "";
			}
			String value = resourceBundleUtil.getString("fcm.reports.header.report.txt", locale) + " " + reportID;
			String align = "Right";
			titleCell.setCellStyle((HSSFCellStyle) styles.get(("headerTitleStyle" + align)));
			if (!"".equals(value)) {
				titleCell.setCellValue(value);
			}
		}

		rownum++;
		// Setting cellnum to mid is what positions the filter rows: setCellSize takes its label
		// and value columns from this cursor.
		cellnum = (short) mid;
		titleRow = sheet.createRow(rownum);
		HSSFCell titleCell = titleRow.createCell((short) mid);
		titleCell.setCellStyle((HSSFCellStyle) styles.get(("reportTitleStyleCenter")));

		// Center Report Description
		String reportName = model.getTableHandler().getTable().getTitle().trim();

		// Strip of div tag with extra spaces
		String[] splitReport = reportName.split("   ");
		// Keeps the text before the first run of three spaces, so "Alert Summary   <div>..."
		// becomes "Alert Summary".
		reportName = splitReport[0];

		String value = "";

		// A single headerDate takes precedence over a start and end date range; the keys that are
		// used are removed from the map.
		if ((param.get("headerDate") != null) || (param.get("headerStartDate") != null)) {
			if (param.get("headerDate") != null) {
				value = resourceBundleUtil.getString("fcm.reports.header.report.title.date.fmt.txt",
						new Object[] { StringEscapeUtils.unescapeHtml(reportName), param.get("headerDate") },
						Collections.singletonList(locale));
				param.remove("headerDate");
			} else if (param.get("headerStartDate") != null) {
				value = resourceBundleUtil.getString("fcm.reports.header.report.title.range.fmt.txt",
						new Object[] { StringEscapeUtils.unescapeHtml(reportName), param.get("headerStartDate"),
								param.get("headerEndDate") },
						Collections.singletonList(locale));
				param.remove("headerStartDate");
				param.remove("headerEndDate");
			}
		} else {
			value = resourceBundleUtil.getString("fcm.reports.header.report.title.fmt.txt",
					new Object[] { StringEscapeUtils.unescapeHtml(reportName) },
					Collections.singletonList(locale));

		}

		param.remove("reportName");
		titleCell.setCellValue(value);
		rownum++;

		// Put startTime and endTime on same line
		if (param.get("headerStartTime") != null) {
			titleRow = sheet.createRow(rownum);
			titleCell = titleRow.createCell((short) mid);
			titleCell.setCellStyle((HSSFCellStyle) styles.get(("reportTitleStyleCenter")));
			value = resourceBundleUtil.getString("fcm.reports.header.startTime.txt", locale) + ": "
					+ param.get("headerStartTime");
			value += resourceBundleUtil.getString("fcm.reports.header.endTime.txt", locale) + ": "
					+ param.get("headerEndTime");

			titleCell.setCellValue(value);
			param.remove("headerStartTime");
			param.remove("headerEndTime");
		}
		// The time row index is skipped even when no time row was written, so the filter rows
		// always start at row 3.
		rownum++;

		// Each filter that is present writes one label/value row through setCellSize and moves the
		// row cursor down; the order of these blocks sets the order of the rows.
		if (param.get("businessUnit") != null) {
			setCellSize("businessUnit", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.bu.txt", locale);
			rownum++;
		}

		if (param.get("strategies") != null) {
			setCellSize("strategies", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.strategies.txt", locale);
			rownum++;
		}

		if (param.get("multiOrg") != null) {
			setCellSize("multiOrg", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.multiOrg.txt", locale);
			rownum++;
		}

		// The alert type filter is shown only when no entity filter is present.
		if ((param.get("alertType") != null) && (param.get("entity") == null)) {
			setCellSize("alertType", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.alertType.txt", locale);
			rownum++;
		}

		if (param.get("queues") != null) {
			setCellSize("queues", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.queues.txt", locale);
			rownum++;
		}

		if (param.get("rule") != null) {
			setCellSize("rule", colnum, sheet, titleRow, titleCell, param, "fcm.reports.header.rule.txt",
					locale);
			rownum++;
		}

		if (param.get("ruleState") != null) {
			setCellSize("ruleState", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.ruleState.txt", locale);
			rownum++;
		}

		if (param.get("mcc") != null) {
			setCellSize("mcc", colnum, sheet, titleRow, titleCell, param, "fcm.reports.header.mcc.txt",
					locale);
			rownum++;
		}

		if (param.get("merCountry") != null) {
			setCellSize("merCountry", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.merCountry.txt", locale);
			rownum++;
		}

		if (param.get("minScore") != null) {
			setCellSize("minScore", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.minScore.txt", locale);
			rownum++;
		}

		if (param.get("maxScore") != null) {
			setCellSize("maxScore", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.maxScore.txt", locale);
			rownum++;
		}

		if (param.get("groups") != null) {
			setCellSize("groups", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.team.txt", locale);
			rownum++;
		}

		if (param.get("supervisors") != null) {
			setCellSize("supervisors", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.supervisors.txt", locale);
			rownum++;
		}

		if (param.get("agents") != null) {
			setCellSize("agents", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.agents.txt", locale);
			rownum++;
		}

		if (param.get("fraudTypes") != null) {
			setCellSize("fraudTypes", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.fraudTypes.txt", locale);
			rownum++;
		}

		if (param.get("sysBlockCodes") != null) {
			setCellSize("sysBlockCodes", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.sysBlockCodes.txt", locale);
			rownum++;
		}
		if (param.get("transBlockCodes") != null) {
			setCellSize("transBlockCodes", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.transBlockCodes.txt", locale);
			rownum++;
		}

		if (param.get("country") != null) {
			setCellSize("country", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.country.txt", locale);
			rownum++;
		}

		if (param.get("account") != null) {
			setCellSize("account", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.accountNumber.txt", locale);
			rownum++;
		}

		if (param.get("card") != null) {
			setCellSize("card", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.cardNumber.txt", locale);
			rownum++;
		}

		if (param.get("entity") != null) {
			setCellSize("entity", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.column.header.entity.txt", locale);
			rownum++;
		}

		if (param.get("activityType") != null) {
			setCellSize("activityType", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.activityType.txt", locale);
			rownum++;
		}

		// replace the service mode code with its localized label
		if (param.get("serviceMode") != null) {
			// The stored value is a code, looked up as "fcm.reports.form." + code + ".txt" and put
			// back before the row is rendered.
			String val = (String) param.get("serviceMode");
			param.remove("serviceMode");
			param.put("serviceMode", resourceBundleUtil.getString("fcm.reports.form." + val + ".txt", locale));
			setCellSize("serviceMode", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.serviceMode.txt", locale);
			rownum++;
		}

		if (param.get("selBusinessUnit") != null) {
			setCellSize("selBusinessUnit", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.bu.txt", locale);
			rownum++;
		}

		if (param.get("selMultiOrg") != null) {
			setCellSize("selMultiOrg", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.multiOrg.txt", locale);
			rownum++;
		}

		if (param.get("selAlertType") != null) {
			setCellSize("selAlertType", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.alertType.txt", locale);
			rownum++;
		}

		if (param.get("selStrategy") != null) {
			setCellSize("selStrategy", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.strategy.txt", locale);
			rownum++;
		}

		if (param.get("selGroup") != null) {
			setCellSize("selGroup", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.group.txt", locale);
			rownum++;
		}

		if (param.get("selGroups") != null) {
			setCellSize("selGroups", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.groups.txt", locale);
			rownum++;
		}

		if (param.get("selAgent") != null) {
			setCellSize("selAgent", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.agents.txt", locale);
			rownum++;
		}

		if (param.get("selSupervisor") != null) {
			setCellSize("selSupervisor", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.supervisors.txt", locale);
			rownum++;
		}

		if (param.get("selQueue") != null) {
			setCellSize("selQueue", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.queue.txt", locale);
			rownum++;
		}

		if (param.get("selAlert") != null) {
			setCellSize("selAlert", colnum, sheet, titleRow, titleCell, param,
					"fcm.reports.header.alert.txt", locale);
			rownum++;
		}

		//
		// END SPECIFIC PARAMETERS
		//

		rownum++;
		// The row skipped above leaves one blank row between the filters and the column titles.
		cellnum = 0;
		HSSFRow row = sheet.createRow(rownum);

		List columns = model.getColumnHandler().getHeaderColumns();
		for (Iterator iter = columns.iterator(); iter.hasNext();) {
			Column column = (Column) iter.next();

			String title = StringEscapeUtils.unescapeHtml(column.getValue().toString());
			HSSFCell cell = row.createCell(cellnum);
			cell.setCellStyle((HSSFCellStyle) styles.get("titleStyle"));
			cell.setCellType(CellType.STRING);
			cell.setCellValue(title);

			// sets the column width appropriately,
			// using the minimum Excel column width per letter
			int valWidth = (title + "").length() * WIDTH_MULT;
			// The width is the title length times WIDTH_MULT; "Amount" gives 6 × 240 = 1440. Body
			// cells can only widen a column beyond this.
			sheet.setColumnWidth(cell.getColumnIndex(), (short) valWidth);
			cellnum++;
		}
	}

	/**
	 * Builds the display text of a header filter parameter, used by createHeader
	 * to place filters in header
	 * 
	 * @param param
	 *            header parameters
	 * @param key
	 *            parameter name
	 * @param locale
	 *            locale for localized labels
	 */

	public StringBuilder getHeaderParams(Map param, String key, Locale locale) {
		// Returns an empty builder when the key is absent; otherwise the shape of the value is
		// matched by its exact runtime class name.
		StringBuilder sb = new StringBuilder();

		if (param.get(key) != null) {
			String value = "";

			// Only an exact java.util.ArrayList gets list handling; another List type falls
			// through to the final branch, which casts the value to String.
			if ("class java.util.ArrayList".equals(param.get(key).getClass().toString())) {
				List values = (List) param.get(key);
				// special list handling
				for (int i = 0; i < values.size(); i++) {
					// A map entry contributes its lovDesc, or its gridDesc for activityType; for
					// country the lovCode is added in front, e.g. "US-United States, CA-Canada".
					if ("class java.util.HashMap".equals(values.get(i).getClass().toString())) {
						Map value1 = (Map) values.get(i);
						String desc = "";
						if ("activityType".equals(key.toString())) {
							desc = (String) value1.get("gridDesc");
						} else {
							desc = (String) value1.get("lovDesc");
						}

						// Give country a code
						if ("country".equals(key.toString())) {
							String code = (String) value1.get("lovCode");
							sb.append(code + "-" + desc);
						} else {
							sb.append(desc);
						}

					} else {
						String value1 = "";
						// Plain alert type entries are shown as their localized label; every other
						// plain entry is shown through String.valueOf.
						if ("ALERTTYPE".equals(key.toString().toUpperCase())) {
							value1 = getAlertTypeName(locale, String.valueOf(values.get(i)));
						} else {
							value1 = String.valueOf(values.get(i));
						}
						sb.append(value1);
					}

					// Don't append comma on last element
					if (i != (values.size() - 1)) {
						sb.append(", ");
					}

				}

			} else if ("class [Ljava.lang.String;".equals(param.get(key).getClass().toString())) {
				// special array of strings handling
				String[] value1 = (String[]) param.get(key);
				for (int j = 0; j < value1.length; j++) {
					String val = value1[j];
					sb.append(val);
					if (j != value1.length - 1) {
						sb.append(", ");
					}
				}

			} else {
				// non-special class types handled here
				value = (String) param.get(key);
				sb.append(value);
			}
		}
		return sb;
	}

	/**
	 * styleModifier is "" for the default style, "_Totals" for totals rows, or "formatAsText" or
	 * "checkMark" from body; it is appended to the base style name to form the key.
	 */
	private void writeToCellFormatted(HSSFCell cell, String value, String styleModifier) {
		// NON_NUMERIC marks "not a number" until a parse succeeds; text cells skip the plain
		// numeric parse.
		double numeric = NON_NUMERIC;
		String val = value;
		try {
			// if NOT a text cell, parse value into a double and provide numeric
			if (!("formatAsText".equals(styleModifier))) {
				numeric = Double.parseDouble(val);
			}
		} catch (Exception e) {
			numeric = NON_NUMERIC;
		}

		// discern whether the value is money or a percentage -
		// by looking at first and last characters
		if (val.startsWith("$") || val.endsWith("%") || val.startsWith("($")) {
			boolean moneyFlag = val.startsWith("$") || val.startsWith("($");
			boolean percentFlag = val.endsWith("%");
			val = StringUtils.replace(val, "$", "");
			val = StringUtils.replace(val, "%", "");
			val = StringUtils.replace(val, ",", "");
			// The accounting form is turned into a negative number: "($1,234.50)" becomes
			// "(1234.50)", then "-1234.50)", then "-1234.50", which parses to -1234.5.
			val = StringUtils.replace(val, "(", "-");
			val = StringUtils.replace(val, ")", "");
			try {
				numeric = Double.parseDouble(val);
			} catch (Exception e) {
				numeric = NON_NUMERIC;
			}

			cell.setCellType(CellType.STRING);

			if (moneyFlag) {
				cell.setCellStyle((HSSFCellStyle) styles.get("moneyStyle" + styleModifier));
			} else if (percentFlag) {
				// The percent value is stored as a fraction, so "12.5%" becomes 0.125 and is shown
				// through the percent data format.
				numeric /= 100.00;
				cell.setCellStyle((HSSFCellStyle) styles.get("percentStyle" + styleModifier));
			}
		} else if (numeric != NON_NUMERIC) {
			cell.setCellStyle((HSSFCellStyle) styles.get("numericStyle" + styleModifier));
		} else {
			if (val.trim().equals(NBSP)) {
				val = "";
			}

			// The formatAsText modifier is dropped, so text from body uses the plain textStyle,
			// which has the built-in "text" format.
			if ("formatAsText".equals(styleModifier)) {
				styleModifier = "";
			}

			cell.setCellType(CellType.STRING);
			// setting style for checkmark or regular text
			if ("checkMark".equals(styleModifier)) {
				cell.setCellStyle((HSSFCellStyle) styles.get("checkMarkStyle"));
			} else {
				cell.setCellStyle((HSSFCellStyle) styles.get("textStyle" + styleModifier));
			}

		}

		// Any numeric value is later written with setCellValue(double), so in POI the cell ends up
		// numeric even after the STRING type set above.
		fixWidthAndPopulate(cell, numeric, val);
	}

	// this is a utility routine to populate the cell and widen its column
	// to fit the value
	private void fixWidthAndPopulate(HSSFCell cell, double numeric, String value) {
		int valWidth = 0;
		if (numeric != NON_NUMERIC) {
			// The width is the double's string plus three characters for "$,."; for 1234.5 the
			// string is "1234.5$,.", 9 × 240 = 2160.
			cell.setCellValue(numeric);
			// account for comma separators, $ and "."
			valWidth = (cell.getNumericCellValue() + "$,.").length() * WIDTH_MULT;
		} else {
			cell.setCellValue(value);
			valWidth = (cell.getStringCellValue() + "").length() * WIDTH_MULT;
			// ensure min valWidth
			if (valWidth < (WIDTH_MULT * MIN_CHARS)) {
				// Text columns are at least MIN_CHARS wide; for example, "Yes" would give 720 and
				// is raised to 1920.
				valWidth = WIDTH_MULT * MIN_CHARS;
			}
		}

		// finally, if previous column widths were not as wide as
		// the new width, make this new one wider
		if (valWidth > sheet.getColumnWidth(cell.getColumnIndex())) {
			// A column is only ever widened, so its final width fits the longest value written to
			// it.
			sheet.setColumnWidth(cell.getColumnIndex(), (short) valWidth);
		}
	}

	/**
	 * initialize cell styles using supplied workbook as factory
	 */
	private Map initStyles(HSSFWorkbook wb) {
		// Uses the default font height of 8 points for every font.
		return initStyles(wb, DEFAULT_FONT_HEIGHT);
	}

	/**
	 * Creates each style once per workbook and registers it under the name that callers join with
	 * a modifier. Money and percent styles take their data formats from the current moneyFormat
	 * and percentFormat fields.
	 */
	private Map initStyles(HSSFWorkbook w, short fontHeight) {
		Map result = new HashMap();

		// register cell styles in this hash
		final HSSFCellStyle titleStyle = w.createCellStyle();

		final HSSFCellStyle headerTitleStyleLeft = w.createCellStyle();
		final HSSFCellStyle headerTitleStyleRight = w.createCellStyle();
		final HSSFCellStyle headerTitleStyleCenter = w.createCellStyle();
		final HSSFCellStyle reportTitleStyleRight = w.createCellStyle();
		final HSSFCellStyle reportTitleStyleCenter = w.createCellStyle();
		final HSSFCellStyle headerParamStyle = w.createCellStyle();
		final HSSFCellStyle headerParamLabelStyle = w.createCellStyle();

		final HSSFCellStyle textStyle = w.createCellStyle();
		final HSSFCellStyle boldStyle = w.createCellStyle();
		final HSSFCellStyle numericStyle = w.createCellStyle();
		final HSSFCellStyle numericStyleBold = w.createCellStyle();
		final HSSFCellStyle moneyStyle = w.createCellStyle();
		final HSSFCellStyle moneyStyleBold = w.createCellStyle();
		final HSSFCellStyle percentStyle = w.createCellStyle();
		final HSSFCellStyle percentStyleBold = w.createCellStyle();
		final HSSFCellStyle checkMarkStyle = w.createCellStyle();
		final HSSFCellStyle numericStyle_Totals = w.createCellStyle();
		final HSSFCellStyle textStyle_Totals = w.createCellStyle();
		final HSSFCellStyle naStyle_Totals = w.createCellStyle();
		final HSSFCellStyle moneyStyle_Totals = w.createCellStyle();
		final HSSFCellStyle percentStyle_Totals = w.createCellStyle();

		result.put("textStyle_Totals", textStyle_Totals);
		result.put("naStyle_Totals", naStyle_Totals);
		result.put("numericStyle_Totals", numericStyle_Totals);
		result.put("moneyStyle_Totals", moneyStyle_Totals);
		result.put("percentStyle_Totals", percentStyle_Totals);

		result.put("titleStyle", titleStyle);

		result.put("headerTitleStyleLeft", headerTitleStyleLeft);
		result.put("headerTitleStyleRight", headerTitleStyleRight);
		result.put("headerTitleStyleCenter", headerTitleStyleCenter);
		result.put("reportTitleStyleRight", reportTitleStyleRight);
		result.put("reportTitleStyleCenter", reportTitleStyleCenter);
		result.put("headerParamStyle", headerParamStyle);
		result.put("headerParamLabelStyle", headerParamLabelStyle);

		result.put("textStyle", textStyle);
		result.put("boldStyle", boldStyle);
		result.put("numericStyle", numericStyle);
		result.put("numericStyleBold", numericStyleBold);
		result.put("moneyStyle", moneyStyle);
		result.put("moneyStyleBold", moneyStyleBold);
		result.put("percentStyle", percentStyle);
		result.put("percentStyleBold", percentStyleBold);
		result.put("checkMarkStyle", checkMarkStyle);
		result.put("textStyle_Totals", textStyle_Totals);
		result.put("numericStyle_Totals", numericStyle_Totals);
		result.put("moneyStyle_Totals", moneyStyle_Totals);
		result.put("percentStyle_Totals", percentStyle_Totals);

		HSSFDataFormat format = w.createDataFormat();

		// text fonts
		HSSFFont font = w.createFont();
		font.setColor(HSSFFont.COLOR_NORMAL);
		font.setFontName("Arial Unicode MS");
		font.setFontHeightInPoints(fontHeight);

		// bold fonts
		HSSFFont fontBold = w.createFont();
		fontBold.setColor(HSSFFont.COLOR_NORMAL);
		fontBold.setFontName("Arial Unicode MS");
		fontBold.setFontHeightInPoints(fontHeight);

		// Checkmark font
		HSSFFont checkMarkFont = w.createFont();
		checkMarkFont.setColor(HSSFFont.COLOR_NORMAL);
		// The check mark style differs from plain text only in its Wingdings 2 font.
		checkMarkFont.setFontName("Wingdings 2");
		checkMarkFont.setFontHeightInPoints(fontHeight);

		// assign fonts
		moneyStyle.setFont(font);
		// getFormat returns the index of a matching format in the workbook, adding the pattern if
		// it is new.
		moneyStyle.setDataFormat(format.getFormat(moneyFormat));
		moneyStyleBold.setFont(fontBold);
		moneyStyleBold.setDataFormat(format.getFormat(moneyFormat));
		moneyStyle_Totals.setFont(fontBold);
		moneyStyle_Totals.setDataFormat(format.getFormat(moneyFormat));
		percentStyle.setFont(font);
		percentStyle.setDataFormat(format.getFormat(percentFormat));
		percentStyleBold.setFont(fontBold);
		percentStyleBold.setDataFormat(format.getFormat(percentFormat));
		percentStyle_Totals.setFont(fontBold);
		percentStyle_Totals.setDataFormat(format.getFormat(percentFormat));
		numericStyle.setFont(font);
		numericStyleBold.setFont(fontBold);
		titleStyle.setFont(fontBold);
		headerTitleStyleLeft.setFont(fontBold);
		headerParamStyle.setWrapText(true);
		headerParamLabelStyle.setFont(fontBold);

		textStyle.setFont(font);
		textStyle.setWrapText(true);
		textStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));

		boldStyle.setFont(fontBold);
		boldStyle.setWrapText(true);

		textStyle_Totals.setFont(fontBold);
		checkMarkStyle.setFont(checkMarkFont);

		naStyle_Totals.setFont(fontBold);
		return result;
	}

	public void totals(TableModel model) {
		Column firstCalcColumn = model.getColumnHandler().getFirstCalcColumn();
		if (firstCalcColumn != null) {
			// assume that the number of rows will be equal to the
			// length of the array in the first calculated column
			int rows = firstCalcColumn.getCalc().length;
			for (int i = 0; i < rows; i++) {
				rownum++;
				HSSFRow row = sheet.createRow(rownum);
				cellnum = 0;
				for (Iterator iter = model.getColumnHandler().getColumns().iterator(); iter.hasNext();) {
					Column column = (Column) iter.next();
					// The first column carries the calculation's title; this test comes before the
					// calculated-column test, so it wins when a column is both.
					if (column.isFirstColumn()) {
						String calcTitle = CalcUtils.getFirstCalcColumnTitleByPosition(model, i);
						HSSFCell cell = row.createCell(cellnum);
						writeToCellFormatted(cell, calcTitle, "_Totals");
						cellnum++;
					} else if (column.isCalculated()) {
						CalcResult calcResult = CalcUtils.getCalcResultsByPosition(model, column, i);
						Number value = calcResult.getValue();
						HSSFCell cell = row.createCell(cellnum);
						if (value != null) {
							// first check to see if this should be treated as
							// time
							if (CalcBuilder2.patternMatch(column.getAlias(), "time")) {
								writeToCellFormatted(cell, CalcBuilder2.convertSecs(value), "_Totals");
							}

							// then check for the special case
							// lag time calculation
							else if ("lag_dhms".equals(column.getAlias())) {
								writeToCellFormatted(cell, CalcBuilder2.convertSecs(value, true), "_Totals");
							} else {
								writeToCellFormatted(cell, ExtremeUtils.formatNumber(column.getFormat(), value, model
										.getLocale()), "_Totals");
							}
						} else {
							// A missing result is written directly as localized not-available text
							// in naStyle_Totals, so it does not go through writeToCellFormatted
							// and does not widen the column.
							cell.setCellStyle((HSSFCellStyle) styles.get("naStyle_Totals"));
							cell.setCellValue(resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt",
									model.getLocale()));
						}
						cellnum++;
					} else {
						HSSFCell cell = row.createCell(cellnum);
						// Columns that are not calculated still get an empty cell with the totals
						// text style.
						writeToCellFormatted(cell, "", "_Totals");
						cellnum++;
					}
				}
			}
		}
	}

	public void setCellSize(String name, int colnum, HSSFSheet sheet, HSSFRow titleRow, HSSFCell titleCell, Map param,
			String messageKey, Locale locale) {
		HSSFRow tRow = titleRow;
		HSSFCell tCell = titleCell;

		// The cursor is moved one left and restored before returning, so every filter row has the
		// same layout. With mid 3, the label spans columns 1–2 and the value spans columns 3 to
		// the last column.
		cellnum--;
		int prevcell = 0;

		if (cellnum != 0) {
			// When the cursor reaches 0 (mid 1), the label region covers column 0 alone.
			prevcell = cellnum - 1;
		}

		// LabelField
		sheet.addMergedRegion(new CellRangeAddress(rownum, rownum, (short) prevcell, cellnum));
		tRow = sheet.createRow(rownum);
		tCell = tRow.createCell((short) prevcell);
		tCell.setCellStyle((HSSFCellStyle) styles.get(("reportTitleStyleRight")));

		String value = resourceBundleUtil.getString(messageKey, locale);
		tCell.setCellValue(value);

		// Value Field
		cellnum++;
		tRow = sheet.getRow(rownum);
		tCell = tRow.createCell(cellnum);
		tCell.setCellStyle((HSSFCellStyle) styles.get(("headerParamStyle")));
		// The value text is the comma-joined filter built by getHeaderParams, trimmed.
		value = String.valueOf(getHeaderParams(param, name, locale)).trim();

		tCell.setCellValue(value);

		int mergcol = colnum - 1;
		sheet.addMergedRegion(new CellRangeAddress(rownum, rownum, cellnum, (short) mergcol));

		int rowwidth = 1;

		// Make the row taller if the text is too long for the merged cells
		int colmerg = (mergcol - cellnum) + 1;
		// About DEFAULT_FONT_HEIGHT characters are allowed per merged column; with 7 columns and
		// mid 3, 4 columns give a limit of 32, so a 40-character value gets a row height of 2 ×
		// 255 twips (25.5 points).
		int newWidth = (rowwidth * colmerg) * DEFAULT_FONT_HEIGHT;

		if (value.length() > newWidth) {
			int height = 2 * HEIGHT_MULT;
			tRow.setHeight((short) height);
		}
	}

	/**
	 * The value itself is the key in the AlertTypeLabelResourceBundle for the given locale;
	 * ResourceBundle.getString throws MissingResourceException when the key is absent.
	 */
	public static String getAlertTypeName(Locale locale, String value) {

		ResourceBundle alertTypeLabelResourceBundle = ResourceBundle
				.getBundle("com.ralnoro.finserv.creditfraud.fcm.util.AlertTypeLabelResourceBundle", locale);
		return alertTypeLabelResourceBundle.getString(value);

	}
}
