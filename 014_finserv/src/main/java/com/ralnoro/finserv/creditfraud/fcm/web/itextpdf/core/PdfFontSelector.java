/*
 * Builds the iText fonts for PDF export tables from the request's language. init picks one base
 * font, a built-in CJK font for Chinese, Japanese or Korean and otherwise a Unicode TrueType file
 * read from the web application's resources. It then wraps that font in four FontSelector sets
 * that differ only in size, weight and color. init must run before titleFont or any selector is
 * used, since they are all null until then.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontSelector;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PdfFontSelector {

    public FontSelector fsNormal;

    public FontSelector fsHeader;

    public FontSelector fsHeaderBlack;

    public FontSelector fsSmallHeader;

    public Font titleFont;

    private Locale locale;

    /**
     * Each font spec holds a name or resource path, an encoding, whether to embed the font, and
     * whether to read it as a stream. A font that fails to load is printed and skipped, so the
     * selectors can end up with no fonts at all. titleFont is Helvetica in Cp1252 whatever the
     * locale.
     */
    public void init(ServletContext context, HttpServletRequest req) throws DocumentException, IOException {
        BaseFont baseSerif = BaseFont.createFont(FontFactory.HELVETICA, "Cp1252", false);
        titleFont = new Font(baseSerif, 14, Font.BOLD);
        List<BaseFont> bfList = new ArrayList<BaseFont>();
        List<String[]> fontPaths = new ArrayList<String[]>();
        locale = req.getLocale();
        if (locale.getLanguage().equals(new Locale("zh").getLanguage())) {
            fontPaths.add(new String[] { "STSong-Light", "UniGB-UCS2-H", "false", "false" });
        } else if (locale.getLanguage().equals(new Locale("ja").getLanguage())) {
            fontPaths.add(new String[] { "KozMinPro-Regular", "UniJIS-UCS2-H", "false", "false" });
        } else if (locale.getLanguage().equals(new Locale("ko").getLanguage())) {
            fontPaths.add(new String[] { "HYGoThic-Medium", "UniKS-UCS2-H", "false", "false" });
        } else {
            fontPaths.add(new String[] { "reports/fonts/ARIALUNI.TTF", BaseFont.IDENTITY_H, "true", "true" });

        }

        for (int i = 0; i < fontPaths.size(); i++) {
            try {
                BaseFont bf = getIdentityFont(fontPaths.get(i)[0], fontPaths.get(i)[1], Boolean.parseBoolean(fontPaths.get(i)[2]), fontPaths.get(i)[3],
                        context);
                if (bf != null) {
                    bfList.add(bf);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        fsHeader = new FontSelector();
        for (BaseFont baseFont : bfList) {
            Font font = new Font(baseFont, 6, Font.BOLD, new Color(153, 102, 0));
            fsHeader.addFont(font);
        }

        fsHeaderBlack = new FontSelector();

        for (BaseFont baseFont : bfList) {
            Font font = new Font(baseFont, 6, Font.BOLD, new Color(0, 0, 0));
            fsHeaderBlack.addFont(font);
        }

        fsSmallHeader = new FontSelector();
        for (BaseFont baseFont : bfList) {
            Font font = new Font(baseFont, 4, Font.BOLD, new Color(153, 102, 0));
            fsSmallHeader.addFont(font);
        }

        fsNormal = new FontSelector();
        for (BaseFont baseFont : bfList) {
            Font font = new Font(baseFont, 6, Font.NORMAL);

            fsNormal.addFont(font);

        }

    }

    /**
     * Stream fonts are read as bytes from the servlet context and registered under the file name
     * after the last slash; other fonts are created by name. A missing resource makes getBytes
     * fail, and init catches that failure. Subsetting embeds only the glyphs the document uses.
     */
    private BaseFont getIdentityFont(String fontPath, String encoding, Boolean embedded, String isStream, ServletContext context)
            throws DocumentException, IOException {
        BaseFont baseFont;
        String fontName = fontPath.substring(fontPath.lastIndexOf("/") + 1).trim();
        if ("true".equals(isStream)) {
            InputStream istream = context.getResourceAsStream(fontPath);
            byte[] fontBytes;

            fontBytes = getBytes(istream);
            baseFont = BaseFont.createFont(fontName, encoding, embedded, true, fontBytes, null);

        } else {
            baseFont = BaseFont.createFont(fontPath, encoding, embedded);
        }

        baseFont.setSubset(true);
        return baseFont;
    }

    /**
     * A ByteArrayInputStream is read in a single call sized by available; any other stream is
     * copied in 1024-byte chunks until it ends. The caller keeps ownership of the stream, which is
     * not closed here.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        byte[] buf;
        int size = 1024, len;

        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            len = is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            while ((len = is.read(buf, 0, size)) != -1) {
                bos.write(buf, 0, len);
            }
            buf = bos.toByteArray();
        }
        return buf;
    }
}
