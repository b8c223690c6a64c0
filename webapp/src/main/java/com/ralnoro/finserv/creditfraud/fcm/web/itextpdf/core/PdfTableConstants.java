package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;

/**
 * Fonts shared by the PDF report tables.
 */
public final class PdfTableConstants {

	/** Data cells. */
	public static final Font black = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.NORMAL);

	/** Totals and emphasised cells. */
	public static final Font boldBlack = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.BOLD);

	/** Column headers. */
	public static final Font headerFont = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.BOLD);

	private PdfTableConstants() {
	}
}
