package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Page event of the report PDF export: writes the report header table at the top of every page.
 */
public class ExportPdfPageHandler extends PdfPageEventHelper {

	private final PdfPTable headerTable;

	public ExportPdfPageHandler(PdfPTable headerTable) {
		this.headerTable = headerTable;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		if (headerTable == null) {
			return;
		}
		headerTable.setTotalWidth(document.right() - document.left());
		headerTable.writeSelectedRows(0, -1, document.left(), document.getPageSize().getHeight() - 10,
				writer.getDirectContent());
	}
}
