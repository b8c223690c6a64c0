/*
 * Builds an XSL-FO document as one string, ready for rendering to PDF, for an eXtremeComponents
 * table export with a report header, a footer with page numbers, data rows and totals rows. The
 * table library calls beforeBody once, then body once per cell, then afterBody, which returns the
 * finished text. All output goes into the xlsfo builder, which grows across those calls and which
 * nothing in the class clears. Header and footer content comes from the request attributes
 * "division", "headerParams" and "reportFooter", and getHeaderValues removes the keys it uses from
 * the headerParams map.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.bean.Export;
import org.extremecomponents.table.calc.CalcResult;
import org.extremecomponents.table.calc.CalcUtils;
import org.extremecomponents.table.context.Context;
import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.view.ExportViewUtils;
import org.extremecomponents.table.view.View;
import org.extremecomponents.util.ExtremeUtils;

public class PdfTotalView implements View {
	/**
	 * Holds the whole FO document as it grows. beforeBody opens the root, flow, table and
	 * table-body elements here, and afterBody closes them.
	 */
	private StringBuilder xlsfo = new StringBuilder();
	/**
	 * Export attribute keys. header and totals read them from the current Export to color the
	 * column-title row and the totals cells.
	 */
	public static final String HEADER_BACKGROUND_COLOR = "headerBackgroundColor";
	public static final String HEADER_TITLE = "headerTitle";
	public static final String HEADER_COLOR = "headerColor";
	
	/**
	 * Looked up from the application registry when the instance is built. It supplies every
	 * localized label in the header and the totals fallback text.
	 */
	ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/**
	 * The order matters: the static footer content must be written before the fo:flow that
	 * columnDefinitions opens, and the table header must come before the table-body that is opened
	 * last.
	 */
	public void beforeBody(TableModel model) {
		xlsfo.append(startRoot(model));
		xlsfo.append(regionAfter(model));
		xlsfo.append(columnDefinitions(model));
		xlsfo.append(header(model));
		xlsfo.append(" <fo:table-body> ");
	}

	/**
	 * The library calls this once for each cell, row by row. The first column opens an
	 * fo:table-row and the last column closes it, so a one-column table opens and closes the row
	 * in the same call.
	 */
	public void body(TableModel model, Column column) {
		if (column.isFirstColumn()) {
			xlsfo.append(" <fo:table-row> ");
		}

		String value = column.getCellDisplay();
		// Cell text that already contains external-graphic markup is kept as is, so an embedded
		// image stays intact. Any other text is first passed through ExportViewUtils.parsePDF.
		if (!StringUtils.contains(value, "external-graphic")) {
			value = ExportViewUtils.parsePDF(value);
		}

		xlsfo.append(" <fo:table-cell border=\"solid #7F9DB9 .5px\" display-align=\"center\" padding=\"3pt\"> ");
		xlsfo.append(" <fo:block hyphenate=\"true\" language=\"en\" ");
		// A column aliased "formatAsText" is rendered on a single line without wrapping. All other
		// columns wrap inside the fixed column width.
		if ("formatAsText".equals(column.getAlias())) {
			xlsfo.append("wrap-option=\"no-wrap\"");
		} else {
			xlsfo.append("wrap-option=\"wrap\"");
		}

		final String styleClass = column.getStyleClass();
		// The style class sets the alignment: numeric cells align right, text cells align left,
		// and any other class, or none, is centered.
		if ("numericTableCell".equals(styleClass)) {
			xlsfo.append(" text-align=\"right\"> ");
		} else if ("textTableCell".equals(styleClass)) {
			xlsfo.append(" text-align=\"left\">");
		} else {
			xlsfo.append(" text-align=\"center\">");
		}

		xlsfo.append(value);
		xlsfo.append(" </fo:block> ");
		xlsfo.append(" </fo:table-cell> ");

		if (column.isLastColumn()) {
			xlsfo.append(" </fo:table-row> ");
		}
	}

	public Object afterBody(TableModel model) {
		// Totals rows are added only when the limit reports at least one row. The table-body and
		// the root elements are closed in every case, so the document stays well formed.
		if (model.getLimit().getTotalRows() != 0) {// only show totals if we have data
			xlsfo.append(totals(model));
		}
		xlsfo.append(" </fo:table-body> ");
		xlsfo.append(endRoot());
		return xlsfo.toString();
	}

	/**
	 * Defines a landscape letter page, 11in wide and 8.5in high, with 0.25in margins on each side.
	 * The body's 0.50in bottom margin leaves room for the 0.25in after-region that carries the
	 * footer.
	 */
	public String startRoot(TableModel model) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">");
		sb.append(" <fo:layout-master-set> ");
		sb.append(" <fo:simple-page-master master-name=\"simple\" ");
		sb.append(" page-height=\"8.5in\" ");
		sb.append(" page-width=\"11in\" ");
		sb.append(" margin-top=\".25in\" ");
		sb.append(" margin-bottom=\".25in\" ");
		sb.append(" margin-left=\".25in\" ");
		sb.append(" margin-right=\".25in\"> ");
		sb.append(" <fo:region-body margin-top=\".25in\" margin-bottom=\".50in\"/> ");
		sb.append(" <fo:region-before extent=\"0in\"/> ");
		sb.append(" <fo:region-after extent=\".25in\"/> ");
		sb.append(" </fo:simple-page-master> ");
		sb.append(" </fo:layout-master-set> ");
		// This page-sequence stays open until endRoot closes it.
		sb.append(" <fo:page-sequence master-reference=\"simple\" initial-page-number=\"1\"> ");
		return sb.toString();
	}

	public String regionAfter(TableModel model) {
		Context context = model.getContext();
		// A missing footer attribute becomes an empty string. The text is XML-escaped and wrapped
		// in asterisks, so "Internal" becomes ***Internal***, and a missing footer prints just
		// ******.
		String reportFooter = (String) context.getRequestAttribute("reportFooter");
		if (reportFooter == null) {
			reportFooter = "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(" <fo:static-content flow-name=\"xsl-region-after\" display-align=\"after\"> ");
		sb.append(" <fo:block text-align=\"center\">***" + StringEscapeUtils.escapeXml(reportFooter) + "***</fo:block> ");
		// fo:page-number is filled in by the renderer on each page, so every page shows its own
		// number.
		sb.append(" <fo:block text-align=\"end\">Page <fo:page-number/></fo:block> ");
		sb.append(" </fo:static-content> ");
		return sb.toString();
	}

	public String columnDefinitions(TableModel model) {
		StringBuilder sb = new StringBuilder();
		sb.append(" <fo:flow flow-name=\"xsl-region-body\"> ");
		sb.append(" <fo:block> ");
		// The maximum width is 10.5in, which is the 11in page width minus the two 0.25in side
		// margins. Fixed layout takes column widths from the column definitions, not from the cell
		// content.
		sb.append(" <fo:table inline-progression-dimension.maximum=\"10.5in\" table-layout=\"fixed\" font-size=\"6pt\"> ");
		// Writes one fo:table-column per column, numbered from 1. For example, four columns
		// produce column-number 1 through 4.
		double columnCount = model.getColumnHandler().columnCount();
		for (int i = 1; i <= columnCount; i++) {
			sb.append(" <fo:table-column column-number=\"" + i + "\"/> ");
		}
		return sb.toString();
	}

	public String header(TableModel model) {
		StringBuilder sb = new StringBuilder();
		final Export export = model.getExportHandler().getCurrentExport();
		final String headerColor = export.getAttributeAsString(HEADER_COLOR);
		final String headerBackgroundColor = export
				.getAttributeAsString(HEADER_BACKGROUND_COLOR);
		sb.append(" <fo:table-header> ");
		
		sb.append(" <fo:table-row> ");
		// The first header row is one cell spanning every header column and holding the nested
		// report-header tables. With five header columns it gets number-columns-spanned="5".
		int colnum = model.getColumnHandler().getHeaderColumns().size();
		sb.append("<fo:table-cell text-align=\"center\" display-align=\"center\" "
				   +" number-columns-spanned=\""+colnum+"\">"+
				   "<fo:block>"+getHeaderValues(model).toString()+"</fo:block></fo:table-cell>");
		sb.append(" </fo:table-row> ");
		
		// The second header row shows the column titles, with its colors taken from the export's
		// headerColor and headerBackgroundColor attributes.
		sb.append(" <fo:table-row background-color=\"" + headerBackgroundColor
				+ "\" color=\"" + headerColor + "\"> ");
		List columns = model.getColumnHandler().getHeaderColumns();
		for (Iterator iter = columns.iterator(); iter.hasNext();) {
			Column column = (Column) iter.next();
			String title = column.getValue().toString();

			sb.append(" <fo:table-cell border=\"solid #7F9DB9 .5px\" text-align=\"center\" display-align=\"center\" padding=\"3pt\"> ");
			sb
					.append(" <fo:block hyphenate=\"true\" language=\"en\" wrap-option=\"wrap\">"
							+ title + "</fo:block> ");
			sb.append(" </fo:table-cell> ");
		}
		sb.append(" </fo:table-row> ");

		sb.append(" </fo:table-header> ");

		return sb.toString();
	}

	/**
	 * Closes, in reverse order, the elements opened by startRoot and columnDefinitions. The
	 * table-body was already closed by afterBody, which must run first.
	 */
	public String endRoot() {
		StringBuilder sb = new StringBuilder();
		sb.append(" </fo:table> ");
		sb.append(" </fo:block> ");
		sb.append(" </fo:flow> ");
		sb.append(" </fo:page-sequence> ");
		sb.append(" </fo:root> ");
		return sb.toString();
	}

	/**
	 * Writes one totals row per calc declared on the first calculated column. If that column has
	 * two calcs, rows i = 0 and i = 1 are produced, each spanning all columns.
	 */
	public StringBuilder totals(TableModel model) {
		StringBuilder sb = new StringBuilder();
		final Export export = model.getExportHandler().getCurrentExport();
		final String headerColor = export.getAttributeAsString(HEADER_COLOR);
		final String headerBackgroundColor = export
				.getAttributeAsString(HEADER_BACKGROUND_COLOR);
		final Column firstCalcColumn = model.getColumnHandler()
				.getFirstCalcColumn();

		// If no column is calculated, the builder stays empty and no totals rows appear.
		if (firstCalcColumn != null) {
			final int rows = firstCalcColumn.getCalc().length;

			for (int i = 0; i < rows; i++) {
				sb.append("<fo:table-row>");
				for (Iterator iter = model.getColumnHandler().getColumns()
						.iterator(); iter.hasNext();) {
					Column column = (Column) iter.next();

					// The first column always carries the calc title, even when it is itself
					// calculated. Its cell closes itself and uses continue to skip the shared
					// closing tag further down, which the other two branches rely on.
					if (column.isFirstColumn()) {
						String calcTitle = CalcUtils
								.getFirstCalcColumnTitleByPosition(model, i);
						sb
								.append(" <fo:table-cell border=\"solid #7F9DB9 .5px\" padding=\"3pt\" background-color=\"");
						sb.append(headerBackgroundColor + "\" color=\""
								+ headerColor + "\">");
						sb
								.append(" <fo:block text-align=\"left\" font-weight=\"bold\">"
										+ calcTitle);
						sb.append(" </fo:block></fo:table-cell> ");
						// the title cell is already closed
						continue;
					} else if (column.isCalculated()) {
						sb
								.append(" <fo:table-cell border=\"solid #7F9DB9 .5px\" padding=\"3pt\" background-color=\"");
						sb.append(headerBackgroundColor + "\" color=\""
								+ headerColor + "\"> ");
						sb
								.append(" <fo:block text-align=\"right\" font-weight=\"bold\">");
						CalcResult calcResult = CalcUtils
								.getCalcResultsByPosition(model, column, i);

						final Number value = calcResult.getValue();
						if (value != null) {
							// When CalcBuilder2.patternMatch matches the alias against "time", the
							// number is passed to CalcBuilder2.convertSecs. Otherwise it is
							// formatted with the column's format and the model locale.
							if(CalcBuilder2.patternMatch(column.getAlias(), "time")){
								sb.append(CalcBuilder2.convertSecs(value));
							} else {
								sb.append(ExtremeUtils.formatNumber(column
										.getFormat(), value, model.getLocale()));
							}
						} else {
							// A null calc result prints the localized not-available text instead
							// of a number.
							sb
									.append(resourceBundleUtil.getString(
											"fcm.reports.column.value.notAvailable.txt", model.getLocale()));
						}
						sb.append("</fo:block> ");
					} else {
						sb
								.append("<fo:table-cell border=\"solid #7F9DB9 .5px\" padding=\"3pt\" background-color=\"");
						sb.append(headerBackgroundColor + "\" color=\""
								+ headerColor + "\"> ");
						sb
								.append(" <fo:block text-align=\"left\" font-weight=\"bold\">");
						sb.append(" ");
						sb.append("</fo:block> ");
					}
					sb.append(" </fo:table-cell> ");
				}
				sb.append("</fo:table-row>");
			}
		}
		return sb;
	}

	/**
	 * Builds the report header. First comes a three-column table (2in + 6.5in + 2in = 10.5in, the
	 * full table width) with the date, division and report id, then a title row and an optional
	 * time row. After that comes a two-column table of the filter values that are present. The
	 * headerParams attribute must be set and must hold a non-empty List under "reportName", or the
	 * lookups below throw. Each key used is removed from that same map.
	 */
	public StringBuilder getHeaderValues(TableModel model) {
		StringBuilder sb = new StringBuilder();
		Export export = model.getExportHandler().getCurrentExport();
		Context context = model.getContext();
		Locale locale = context.getLocale();
		
		String division = (String) context.getRequestAttribute("division");
		if( division == null ) {
			division = "";
		}
		Map param = (Map) context.getRequestAttribute("headerParams");
		
		String report = resourceBundleUtil.getString("fcm.reports.header.report.txt", locale);
		String title = export.getAttributeAsString(HEADER_TITLE);
		title = title.replaceAll("<br>","</fo:block><fo:block  space-after.optimum=\"5pt\" text-align=\"center\"  color=\"black\" font-size=\"10pt\" font-weight=\"bold\" >");
		title = title.replaceAll("&", "&amp;");
		// Printed through Date.toString, so the timestamp uses the JVM's default format and time
		// zone, not the report locale.
		Date today = new Date();
		
		sb.append("<fo:table width=\"100%\" border-collapse=\"collapse\">");
		sb.append("<fo:table-column column-width=\"2in\"/>");
		sb.append("<fo:table-column column-width=\"6.5in\"/>");
		sb.append("<fo:table-column column-width=\"2in\"/>");
		sb.append("<fo:table-body>");
		
		sb.append("<fo:table-row border-bottom-style=\"solid\" border-bottom-color=\"#996600\" border-bottom-width=\"thin\">");
		sb.append("<fo:table-cell border-bottom-style=\"solid\" border-bottom-color=\"#996600\" border-bottom-width=\"thin\">");
		sb.append(" <fo:block text-align=\"left\"  color=\"#996600\" font-size=\"6pt\" >"
				+ today + "</fo:block> ");
		sb.append("</fo:table-cell >");
		
		sb.append("<fo:table-cell border-bottom-style=\"solid\" border-bottom-color=\"#996600\" border-bottom-width=\"thin\">");
		sb.append(" <fo:block text-align=\"center\"  color=\"#996600\" font-size=\"6pt\" >"
				+ StringEscapeUtils.escapeXml(division) + "</fo:block> ");
		sb.append("</fo:table-cell>");
		
		sb.append("<fo:table-cell border-bottom-style=\"solid\" border-bottom-color=\"#996600\" border-bottom-width=\"thin\">");
		sb.append(" <fo:block text-align=\"right\"  color=\"#996600\" font-size=\"6pt\" >"
				+ report +" "+ StringEscapeUtils.escapeXml(String.valueOf(param.get("reportID")))+ "</fo:block> ");
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");
		param.remove("reportID");
		
		// An empty spacer row spanning all three columns.
		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell number-columns-spanned=\"3\">");
		sb.append("<fo:block></fo:block>");
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");
		
		sb.append("<fo:table-row>");
		sb.append("<fo:table-cell number-columns-spanned=\"3\">");
		sb.append("<fo:block><fo:leader leader-pattern=\"space\" /></fo:block>");
		
		List reportName = (List) param.get("reportName");
		sb.append(" <fo:block  space-after.optimum=\"5pt\" text-align=\"center\"  color=\"black\" font-size=\"10pt\" font-weight=\"bold\" >");
		// Uses the last element of the reportName list. With no dates it uses the plain title
		// format. Otherwise the name and the "report" label are written first, followed by either
		// the single-date format or the start-to-end range format.
		if(param.get("headerDate") == null && param.get("headerStartDate") == null) {
			sb.append(resourceBundleUtil.getString("fcm.reports.header.report.title.fmt.txt", 
					new Object[] { reportName.get(reportName.size() - 1)}, Collections.singletonList(locale)));
		} else {
			sb.append(reportName.get(reportName.size() - 1) + " " + resourceBundleUtil.getString("fcm.reports.header.report.txt", locale));
			if(param.get("headerDate") != null) {
				sb.append(resourceBundleUtil.getString("fcm.reports.header.report.title.date.fmt.txt", 
						new Object[] { reportName.get(reportName.size() - 1), param.get("headerDate")}, Collections.singletonList(locale)));
				param.remove("headerDate");
			} else {
				sb.append(resourceBundleUtil.getString("fcm.reports.header.report.title.range.fmt.txt", 
						new Object[] { reportName.get(reportName.size() - 1), param.get("headerStartDate"), param.get("headerEndDate")}, Collections.singletonList(locale)));
				param.remove("headerStartDate");
				param.remove("headerEndDate");
			}
		}
		param.remove("reportName");
		sb.append("</fo:block> ");
		sb.append("</fo:table-cell>");
		sb.append("</fo:table-row>");
		// The time row appears only when a start time is given. The end time is then printed
		// through String.valueOf, so a missing end shows "null".
		if(param.get("headerStartTime") != null) {
			sb.append("<fo:table-row>");
			sb.append("<fo:table-cell text-align=\"center\" number-columns-spanned=\"3\" width=\"25%\">");
			sb.append(" <fo:block  space-after.optimum=\"5pt\" text-align=\"center\"  color=\"black\" font-size=\"6pt\"  font-weight=\"bold\" >");
			sb.append(resourceBundleUtil.getString("fcm.reports.header.startTime.txt", locale));
			sb.append(": ");
			sb.append(StringEscapeUtils.escapeXml(String.valueOf(param.get("headerStartTime"))));
			sb.append(resourceBundleUtil.getString("fcm.reports.header.endTime.txt", locale));
			sb.append(": ");
			sb.append(StringEscapeUtils.escapeXml(String.valueOf(param.get("headerEndTime"))));
			sb.append("</fo:block>");
			sb.append("</fo:table-cell>");
			sb.append("</fo:table-row>");
			param.remove("headerStartTime");
			param.remove("headerEndTime");
		}
		sb.append("</fo:table-body>");
		sb.append("</fo:table>");
		sb.append("<fo:block text-align=\"center\">");
		// The filter table has two 5in columns: labels on the right of the first, values on the
		// left of the second.
		sb.append("<fo:table table-layout=\"fixed\" width=\"100%\">");
		sb.append("<fo:table-column column-width=\"5in\"/>");
		sb.append("<fo:table-column column-width=\"5in\"/>");
		sb.append("<fo:table-body>");
		// Filters are listed in this fixed order, one row per key present. getHeaderParams checks
		// for null again, so a missing key adds nothing.
		if(param.get("businessUnit")!= null) {
			sb.append(getHeaderParams(param, "businessUnit", resourceBundleUtil.getString("fcm.reports.header.bu.txt", locale)));
		}
		if(param.get("strategies") != null ) {
			sb.append(getHeaderParams(param, "strategies", resourceBundleUtil.getString("fcm.reports.header.strategies.txt", locale)));
		}
		if(param.get("multiOrg") != null) {
			sb.append(getHeaderParams(param, "multiOrg", resourceBundleUtil.getString("fcm.reports.header.multiOrg.txt", locale)));				
		}
		if(param.get("alertType") != null ) {
			sb.append(getHeaderParams(param, "alertType",  
					resourceBundleUtil.getString("fcm.reports.header.alertType.txt", locale)));
		}
		
		if(param.get("queues") != null) {
			sb.append(getHeaderParams(param, "queues", resourceBundleUtil.getString("fcm.reports.header.queues.txt", locale)));
		}
		
		if( param.get("groups") != null  ) {
			sb.append(getHeaderParams(param, "groups", resourceBundleUtil.getString("fcm.reports.header.team.txt", locale)));
		}
		if( param.get("supervisors") != null  ) {
			sb.append(getHeaderParams(param, "supervisors", resourceBundleUtil.getString("fcm.reports.header.supervisors.txt", locale)));
		}
		if(param.get("agents") != null ) {
			sb.append(getHeaderParams(param, "agents", resourceBundleUtil.getString("fcm.reports.header.agents.txt", locale)));
		}
		if(param.get("fraudTypes") != null) {
			sb.append(getHeaderParams(param, "fraudTypes", resourceBundleUtil.getString("fcm.reports.header.fraudTypes.txt", locale)));
		}
		if( param.get("blockCodes") != null ) {
			sb.append(getHeaderParams(param, "blockCodes", resourceBundleUtil.getString("fcm.reports.header.blockCodes.txt", locale)));
		}
		if(param.get("country") != null ) {
			sb.append(getHeaderParams(param, "country", resourceBundleUtil.getString("fcm.reports.header.country.txt", locale)));
		}
		if(param.get("account") != null) {
			sb.append(getHeaderParams(param, "account", resourceBundleUtil.getString("fcm.reports.header.accountNumber.txt", locale)));
		}
		if(param.get("card") != null) {
			sb.append(getHeaderParams(param, "card", resourceBundleUtil.getString("fcm.reports.header.cardNumber.txt", locale))); 
		}
		if(param.get("activityType") != null) {
			sb.append(getHeaderParams(param, "activityType", resourceBundleUtil.getString("fcm.reports.header.activityType.txt", locale)));
		}
		if(param.get("serviceMode") != null) {
			sb.append(getHeaderParams(param, "serviceMode", resourceBundleUtil.getString("fcm.reports.header.serviceMode.txt", locale)));
		}
		sb.append("</fo:table-body>");
		sb.append("</fo:table>");
		sb.append("</fo:block>");
		return sb;
	}
	
	/**
	 * Writes one label/value row, or nothing if the key is absent. The value type is chosen by
	 * exact runtime class name, so only an exact ArrayList or String[] gets list handling. A list
	 * element is read as a map only if it is exactly a HashMap. Any other value type reaches a
	 * cast to String.
	 */
	public StringBuilder getHeaderParams(Map param, String key, String translation) {
		StringBuilder sb = new StringBuilder();
		if(param.get(key) != null) {
			sb.append("<fo:table-row>");
			sb.append("<fo:table-cell>");
			sb.append(" <fo:block  space-after.optimum=\"4pt\" text-align=\"right\"  color=\"black\" font-size=\"6pt\"  font-weight=\"bold\">");
			sb.append(translation+": ");
			sb.append("</fo:block>");
			sb.append("</fo:table-cell>");
			sb.append("<fo:table-cell>");
			sb.append(" <fo:block  space-after.optimum=\"4pt\" text-align=\"left\"  color=\"black\" font-size=\"6pt\" >");
			// The values go inside a CDATA section, so characters such as < in descriptions do not
			// break the FO markup.
			sb.append("<![CDATA[");
			if("class java.util.ArrayList".equals(param.get(key).getClass().toString())) {
				List values = (List) param.get(key);	
				for(int i=0; i< values.size(); i++) {
					if("class java.util.HashMap".equals(values.get(i).getClass().toString())) {
						Map value = (Map) values.get(i);
						String desc = "";
						// Map elements show their "gridDesc" for activityType and their "lovDesc"
						// for every other key.
						if("activityType".equals(key.toString())) {
							desc = (String) value.get("gridDesc");
						} else {
							desc = (String) value.get("lovDesc");
						}
						
						desc = desc.replaceAll("&", "&amp;");
						// For country, the code is prefixed to the description with a hyphen, as
						// in code-description.
						if("country".equals(key.toString())) {
							String code = (String) value.get("lovCode");
							code = code.replaceAll("&", "&amp;");
							sb.append(code+"-"+desc);
						} else {
							sb.append(desc);
						}
					} else {
						String value = (String) values.get(i);
						value = value.replaceAll("&", "&amp;");
						sb.append(value);
					}
					// A separator is added after every element but the last, so ["A", "B"] becomes
					// "A, B" and a single element gets no comma.
					if(i != values.size() -1) sb.append(", ");						
				}		
			} else if ("class [Ljava.lang.String;".equals(param.get(key).getClass().toString())) {
				String value[] = (String[]) param.get(key);
				for(int j=0;j<value.length; j++) {
					String val =value[j];
					val = val.replaceAll("&", "&amp;");
					sb.append(val);
					if(j != value.length - 1) sb.append(", "); 
				}				
			} else {
				String  value = (String) param.get(key);
				sb.append(value);
			}		
			sb.append("]]>");
			sb.append("</fo:block>");
			sb.append("</fo:table-cell>");
			sb.append("</fo:table-row>");
		}
		return sb;		
	}	
}
