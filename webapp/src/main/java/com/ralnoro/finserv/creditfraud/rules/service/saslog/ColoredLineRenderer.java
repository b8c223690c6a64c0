package com.ralnoro.finserv.creditfraud.rules.service.saslog;

/**
 * Renders a styled log line for highlighting. The color is taken from
 * the line's prefix and such lines are not anchored.
 *
 * @see LogLineRenderer
 *
 */
public class ColoredLineRenderer extends LogLineRenderer {
    private final String color;
    private final String text;

    ColoredLineRenderer(final SasLog.LogLine line) {
        super(line);
        final String lineText = getLine().getText();
        // The text before the first colon is the color, so "RED: x" gives "RED". The display text
        // starts two characters later, past the colon and the space.
        this.color = lineText.substring(0, lineText.indexOf(':'));
        this.text = lineText.substring(this.color.length() + 2);
    }

    @Override
    String doGetDisplayText() {
        return this.text;
    }

    @Override
    String render() {
        // The color comes from log text, so it is escaped like the line itself.
        return colorIt(htmlEscape(this.color));
    }

}
