/*
 * Base renderer: render() returns the line's text HTML-escaped, and subclasses change the result
 * by overriding getColor, doGetDisplayText or render.
 */
package com.ralnoro.finserv.creditfraud.rules.service.saslog;

import com.ralnoro.finserv.common.ags.util.StringUtils;

/**
 * Renders a log line as HTML, escaping its text.
 *
 * @see SasLogHtmlRenderer
 *
 */
class LogLineRenderer {
    private final SasLog.LogLine line;

    LogLineRenderer(final SasLog.LogLine line) {
        this.line = line;
    }

    String render() {
        return getDisplayText();
    }

    /**
     * The color string goes straight into the style attribute; colorIt() passes the Color enum
     * name, so RED yields "color:RED" around bold text.
     */
    String colorIt(final String color, final String text) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<span style=\"color:")
            .append(color)
            .append("\"><b>")
            .append(text)
            .append("</b></span>");
        return sb.toString();
    }

    String colorIt(final String color) {
        return colorIt(color, getDisplayText());
    }

    String colorIt() {
        return colorIt(getColor()
            .name());
    }

    // default to black
    Color getColor() {
        return LogLineRenderer.Color.BLACK;
    }

    /**
     * Subclasses override doGetDisplayText to pick part of the text, and escaping is applied here
     * to whatever it returns.
     */
    String getDisplayText() {
        final String text = doGetDisplayText();
        return htmlEscape(text);
    }

    String doGetDisplayText() {
        return getLine().getText();
    }

    final SasLog.LogLine getLine() {
        return this.line;
    }

    String htmlEscape(String text) {
        return StringUtils.getXmlEncode(text);
    }

    enum Color {
        BLACK,
        BLUE,
        BROWN,
        GRAY,
        GREEN,
        MAGENTA,
        NAVY,
        ORANGE,
        PURPLE,
        RED;
    }
}
