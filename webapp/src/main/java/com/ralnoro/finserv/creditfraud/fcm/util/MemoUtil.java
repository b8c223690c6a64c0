package com.ralnoro.finserv.creditfraud.fcm.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.custommonkey.xmlunit.HTMLDocumentBuilder;
import org.custommonkey.xmlunit.TolerantSaxDocumentBuilder;
import org.w3c.dom.Document;

/**
 * MemoUtil is an utility class to perform common operations on memo entries.
 */
public class MemoUtil {
    /** Defines the maximum length of memo preview */
    public static final short MEMO_PREVIEW_MAX_LENGHT = 100;

    /**
     * Static helpers only; never instantiated.
     */
    private MemoUtil() {
    }

    /**
     * Generate preview from String. If memo contains HTML tags return content
     * presented to user, otherwise return beginning (trimmed to 100 symbols) of
     * memo text.
     * 
     * @param memoText
     *            a String Text of memo
     * @return a String generated preview
     */
    public static String getMemoPreview(String memoText) {
        if (memoText == null) {
            return null;
        }
        // Goes to the parser when a '<' comes before the last '>'. "a > b" also goes, since
        // indexOf returns -1.
        if (memoText.indexOf("<") < memoText.lastIndexOf(">")) {
            try {
                DocumentBuilder db = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder();
                TolerantSaxDocumentBuilder tb = new TolerantSaxDocumentBuilder(
                        db);
                HTMLDocumentBuilder hdb = new HTMLDocumentBuilder(tb);
                Document doc = hdb.parse(memoText);
                String text = doc.getDocumentElement().getTextContent();
                // The extracted text is cut to 100 characters.
                return text.length() <= MEMO_PREVIEW_MAX_LENGHT ? text : text
                        .substring(0, MEMO_PREVIEW_MAX_LENGHT);
            } catch (Exception e) {
            }
        }
        // A parse failure is swallowed and ends here, so the raw markup is truncated as is.
        return memoText.length() <= MEMO_PREVIEW_MAX_LENGHT ? memoText
                : memoText.substring(0, MEMO_PREVIEW_MAX_LENGHT);
    }
}
