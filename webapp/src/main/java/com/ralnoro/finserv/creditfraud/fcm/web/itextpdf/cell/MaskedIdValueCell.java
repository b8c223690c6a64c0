package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

/**
 * Cell for entity ids (account, card, customer numbers) that are masked in the PDF report when the
 * user may not see sensitive data.
 */
public class MaskedIdValueCell extends TextValueCell {

	/** Number of trailing characters left readable in a masked id. */
	private static final int VISIBLE_CHARS = 4;

	private static final char MASK_CHAR = '*';

	public MaskedIdValueCell(String property, Object propertyValue, String[] calc, String[] calcTitle, boolean mask,
			String alias, String title, boolean escapeAutoFormat, int position) {
		super(property, propertyValue, calc, calcTitle, mask, alias, title, escapeAutoFormat, position);
	}

	/**
	 * Returns value unchanged when mask is false; otherwise every character but the last four is
	 * replaced by '*'.
	 */
	public static String getCellValue(boolean mask, String value) {
		if (!mask || value == null || value.length() <= VISIBLE_CHARS) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length() - VISIBLE_CHARS; i++) {
			sb.append(MASK_CHAR);
		}
		return sb.append(value.substring(value.length() - VISIBLE_CHARS)).toString();
	}
}
