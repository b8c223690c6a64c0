package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontSelector;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * this Class Has Methods Which are related to Font Selectors Of Pdf
 * 
 */
public class PdfFontSelector {

	/**
	 * Font Selectors declared public for use by other classes.
	 */
	public FontSelector fsNormal;
	public FontSelector fsHeader;
	public FontSelector fsHeaderBlack;
	public FontSelector fsSmallHeader;

	/**
	 * titleFont declared public for use by other classes.
	 */
	public Font titleFont;

	/**
	 * locale of the request, used to get the language.
	 */
	private Locale locale;

	/**
	 * init() method is Used To pass the font according to the language of the
	 * browser. If it is japan , then we divert to kozminPro-Regular,If it is
	 * Korean we Divert to HYGoThic-Medium, if it is Chinese we divert to
	 * STSong-Light.
	 * 
	 * @param context
	 *            ServletContext,
	 * 
	 * @param req
	 *            HttpServletRequest,
	 * @throws DocumentException
	 * @throws IOException
	 */
	public void init(ServletContext context, HttpServletRequest req)
			throws DocumentException, IOException {

		// The title font is standard Helvetica in Cp1252 and is not embedded.
		BaseFont baseSerif = BaseFont.createFont("Helvetica", "Cp1252", false);
		titleFont = new Font(baseSerif, 14, Font.BOLD);
		List<BaseFont> bfList = new ArrayList<BaseFont>();
		List<String[]> fontPaths = new ArrayList<String[]>();
		// This Check Is For Getting Asien Language Font Names.
		locale = req.getLocale();
		if (locale.getLanguage().equals(new Locale("zh").getLanguage())) {
			// Chinese, Japanese and Korean use iText's named CJK fonts with UCS2 CMaps, so no font
			// file is read for them.
			fontPaths.add(new String[] { "STSong-Light", "UniGB-UCS2-H",
					"false", "false" });
		} else if (locale.getLanguage().equals(new Locale("ja").getLanguage())) {
			fontPaths.add(new String[] { "KozMinPro-Regular", "UniJIS-UCS2-H",
					"false", "false" });
		} else if (locale.getLanguage().equals(new Locale("ko").getLanguage())) {
			fontPaths.add(new String[] { "HYGoThic-Medium", "UniKS-UCS2-H",
					"false", "false" });
		} else {
			// All other languages use a Unicode TrueType font that is read from the web
			// application resources and embedded.
			fontPaths.add(new String[] { "/reports/fonts/ARIALUNI.TTF",
					BaseFont.IDENTITY_H, "true", "true" });
		}
		for (int i = 0; i < fontPaths.size(); i++) {
			try {
				BaseFont bf = getIdentityFont(fontPaths.get(i)[0], fontPaths
						.get(i)[1], Boolean.parseBoolean(fontPaths.get(i)[2]),
						fontPaths.get(i)[3], context);
				if (bf != null) {
					bfList.add(bf);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// header font selector
		fsHeader = new FontSelector();
		// adds every loaded font to the selector
		for (BaseFont baseFont : bfList) {
			Font font = new Font(baseFont, 6, Font.BOLD, new Color(153, 102, 0));
			fsHeader.addFont(font);
		}
		// black header font selector
		fsHeaderBlack = new FontSelector();
		// adds every loaded font to the selector
		for (BaseFont baseFont : bfList) {
			Font font = new Font(baseFont, 6, Font.BOLD, new Color(0, 0, 0));
			fsHeaderBlack.addFont(font);
		}

		// smaller header font selector for wide tables
		fsSmallHeader = new FontSelector();
		for (BaseFont baseFont : bfList) {
			Font font = new Font(baseFont, 4, Font.BOLD, new Color(153, 102, 0));
			fsSmallHeader.addFont(font);
		}
		// font selector for data cells
		fsNormal = new FontSelector();
		// adds every loaded font to the selector
		for (BaseFont baseFont : bfList) {
			Font font = new Font(baseFont, 6, Font.NORMAL);
			fsNormal.addFont(font);
		}
	}

	/**
	 * getIdentityFont is a utility method for the Pdf Library that reads the
	 * given font, either from the web project resources or by name, and
	 * drives a BaseFont out of it.
	 * 
	 * @param fontPath
	 *            - locale specific path where font exists inside project
	 *            resources.
	 * @param encoding
	 *            - as the font could be truety font and encoding is the best
	 *            value to be set to use this font.
	 * @param embedded
	 *            - as we could be using the external font here this value could
	 *            be set to true.
	 * @param isStream
	 *            - "true" if the font is a web project resource that is read
	 *            as a stream.
	 * @param context
	 *            - ServletContext object that given ablility to read inside the
	 *            web project.
	 * @return BaseFont of required paramertes used and driven from the properties
	 *         system out of it.
	 * @throws DocumentException
	 *             if a document-validation error occurs
	 * @throws IOException
	 */
	private BaseFont getIdentityFont(String fontPath, String encoding,
			Boolean embedded, String isStream, ServletContext context)
			throws DocumentException, IOException {

		// The name is the part after the last "/". For example, "/reports/fonts/ARIALUNI.TTF" gives
		// "ARIALUNI.TTF", and a path without a slash is used whole.
		String fontName = fontPath.substring(fontPath.lastIndexOf("/") + 1)
				.trim();

		BaseFont baseFont;

		if ("true".equals(isStream)) {
			// getResourceAsStream returns null for a missing resource, and getBytes then fails.
			// init catches that failure.
			InputStream istream = context.getResourceAsStream(fontPath);
			byte[] fontBytes = getBytes(istream);

			baseFont = BaseFont.createFont(fontName, encoding, embedded, true,
					fontBytes, null);
		} else {
			baseFont = BaseFont.createFont(fontPath, encoding, embedded);
		}
		// Subsetting embeds only the glyphs that are actually used, which keeps the PDF small.
		baseFont.setSubset(true);
		return baseFont;
	}

	/** Reads the whole stream into a byte array. */
	public static byte[] getBytes(InputStream is) throws IOException {
		byte[] buf;
		int size = 1024;
		if (is instanceof ByteArrayInputStream) {
			// For a ByteArrayInputStream, available() is its remaining length, so a single read
			// takes everything. Other streams are copied in 1024-byte chunks until read returns
			// -1.
			size = is.available();
			buf = new byte[size];
			is.read(buf, 0, size);
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			buf = new byte[size];
			int len;
			while ((len = is.read(buf, 0, size)) != -1) {
				bos.write(buf, 0, len);
			}
			buf = bos.toByteArray();
		}
		return buf;
	}

}
