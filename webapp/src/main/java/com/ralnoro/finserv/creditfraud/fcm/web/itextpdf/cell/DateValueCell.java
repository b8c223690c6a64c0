package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

/**
 * Cell for date and time columns of a PDF report. The type ("localTime", "hours" ...) selects the
 * rendering in PdfExportTable; for "localTime" the format holds the time-zone offset in minutes and
 * the parse holds the value kinds ("timestamp,date").
 */
public class DateValueCell extends TextValueCell {

	public DateValueCell(String property, Object propertyValue, String format, String parse, String[] calc,
			String[] calcTitle, String alias, String title, int position) {
		super(property, propertyValue, format, parse, calc, calcTitle, alias, title, position);
	}
}
