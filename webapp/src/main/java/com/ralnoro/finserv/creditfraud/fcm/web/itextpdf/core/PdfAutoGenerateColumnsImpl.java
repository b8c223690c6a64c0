/*
 * Builds the column definitions for a PDF report table from the current request. The public entry
 * point reads the request's "params" attribute: four fixed text columns come first, then one
 * numeric column for each hour string in its "time" list. Each hour column gets a header range
 * built from the request's "timeFormat" pattern, and its key comes from shifting the hour by the
 * "tz" offset. Headers are looked up per request locale through the shared resource bundle
 * utility.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PdfAutoGenerateColumnsImpl implements PdfAutoGenerateColumns {
	/**
	 * Taken from the app registry when the instance is created and used for every localized
	 * header.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/**
	 * Returns today at hour time+1, with minutes and seconds zeroed; time must parse as an int. A
	 * lenient calendar rolls "23" over to 00:00 of the next day.
	 */
	public static Calendar getEndTime(String time) {
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time) + 1);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}

	/**
	 * Returns a fresh list on each call; the request must carry the "params" attribute.
	 */
	public List addColumns(HttpServletRequest req) {
		return columnsToAdd(req);
	}

	@SuppressWarnings("unchecked")
	private List columnsToAdd(HttpServletRequest req) {
		Map param = (Map) req.getAttribute("params");

		List columns = new ArrayList();
		List cols = new ArrayList();

		// Each element is cast to String and later parsed as an hour, for example "9".
		cols = (List) param.get("time");

		// These fixed columns always come before the hour columns, in this order.
		columns.add(columnToAdd(req, "strategy", "display"));
		columns.add(columnToAdd(req, "businessUnit", "display"));
		columns.add(columnToAdd(req, "multiOrg", "display"));
		columns.add(columnToAdd(req, "alertType", "display"));

		for (int i = 0; i < cols.size(); i++) {
			String time = (String) cols.get(i);
			columns.add(columnToAdd(req, time, "display"));
		}

		return columns;

	}

	private TextValueCell columnToAdd(HttpServletRequest req,
			String property, String cell) {
		// The pattern is applied to both ends of each hour range and defaults to hours, minutes
		// and seconds.
		String timeFormat = req.getParameter("timeFormat");
		if (timeFormat == null)
			timeFormat = "HH:mm:ss";

		Format formatter = new SimpleDateFormat(timeFormat);
		Locale locale = req.getLocale();

		// AVERAGE AND TOTAL STRING
		String[] AVG_TOTAL_TITLE = {
				// AVERAGE TITLE
				resourceBundleUtil
								.getString(
										"fcm.reports.column.header.average.txt",
										locale),
				// TOTAL TITLE
				resourceBundleUtil.getString(
						"fcm.reports.column.header.total.txt", locale) };
		// Named properties get a text cell with a localized header; any other property falls
		// through and is treated as an hour.
		if ("strategy".equals(property)) {
			TextValueCell textCell = new TextValueCell(
					property,
					"",
					"",
					"###0",
					null,
					PdfTableConstants.black,
					null,
					AVG_TOTAL_TITLE,
					1,
					false,
					false,
					false,
					false,
					false,
					false,
					"",
					resourceBundleUtil
							.getString(
									"fcm.reports.column.header.strategy.txt",
									locale), false, 1);
			return textCell;
		}
		if ("businessUnit".equals(property)) {
			TextValueCell textCell = new TextValueCell(
					property,
					"",
					"",
					"###0",
					null,
					PdfTableConstants.black,
					null,
					AVG_TOTAL_TITLE,
					1,
					false,
					false,
					false,
					false,
					false,
					false,
					"",
					resourceBundleUtil
							.getString(
									"fcm.reports.column.header.businessunit.txt",
									locale), false, 1);
			return textCell;
		}

		if ("multiOrg".equals(property)) {
			TextValueCell textCell = new TextValueCell(
					property,
					"",
					"",
					"###0",
					null,
					PdfTableConstants.black,
					null,
					AVG_TOTAL_TITLE,
					1,
					false,
					false,
					false,
					false,
					false,
					false,
					"",
					resourceBundleUtil.getString(
							"fcm.reports.column.header.multiorg.txt", locale), false,
					1);
			return textCell;
		}
		if ("alertType".equals(property)) {
			TextValueCell textCell = new TextValueCell(
					property,
					"",
					"",
					"###0",
					null,
					PdfTableConstants.black,
					null,
					AVG_TOTAL_TITLE,
					1,
					false,
					false,
					false,
					false,
					false,
					false,
					"",
					resourceBundleUtil
							.getString(
									"fcm.reports.column.header.alerttype.txt",
									locale), false, 1);
			return textCell;
		}

		// Start of the hour slot. For property "9" with the default pattern, the header becomes
		// "09:00:00-10:00:00".
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(property));
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		
		// The cell's key is the shifted hour, while its header shows the unshifted range.
		String fmtTime = this.convertToGMT(req, Integer.parseInt(property));
		
		String formattedString = formatter.format(calendar.getTime()) + "-"
				+ formatter.format(getEndTime(property).getTime());
		NumberValueCell dateCell = new NumberValueCell(
				fmtTime,
				"",
				"N",
				"###0",
				null,
				PdfTableConstants.black,
				new String[] { "average", "total" },
				AVG_TOTAL_TITLE,
				1,
				false,
				false,
				false,
				false,
				false,
				false,
				formattedString,
				formattedString, false, 0);

		return dateCell;
	}

	/**
	 * Adds the "tz" offset to the hour and returns the wrapped hour without a leading zero. For
	 * example, time 22 with tz 180 gives 22+3=25, which wraps to "1".
	 */
	public String convertToGMT(HttpServletRequest req, int time) {

		Map param = (Map) req.getAttribute("params");
		// Integer division truncates, so 330 becomes 5 and -300 becomes -5.
		int tz = Integer.parseInt(param.get("tz").toString()) / 60;

		Calendar calendar = new GregorianCalendar();

		// The calendar is lenient, so hours outside 0–23 roll into the next or previous day. For
		// example, 1 + (-5) = -4 reads back as 20.
		calendar.set(Calendar.HOUR_OF_DAY, time + tz);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));

		return hour;
	}
}
