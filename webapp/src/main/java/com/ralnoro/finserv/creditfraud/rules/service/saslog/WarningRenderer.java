/*
 * Renders a log line as an anchored warning entry that reports green as its colour and shows
 * NOTE-prefixed text with the WARNING prefix instead.
 */
package com.ralnoro.finserv.creditfraud.rules.service.saslog;

public class WarningRenderer extends AnchoredLineRenderer {

    WarningRenderer(SasLog.LogLine line, String anchorId, String nextAnchorId, SasLog.Context context) {
        super(line, anchorId, nextAnchorId, context);
    }

    @Override
    LogLineRenderer.Color getColor() {
        return LogLineRenderer.Color.GREEN;
    }

    /**
     * Replace the existing note prefix with a warning prefix.
     */
    @Override
    String doGetDisplayText() {
        String answer = this.getLine().getText();
        // String.replace swaps every occurrence of the NOTE name in the text, not only the leading
        // one; text not starting with NOTE is returned unchanged.
        if (answer.startsWith(SasLog.LinePrefix.NOTE.name())) {
            answer = answer.replace(SasLog.LinePrefix.NOTE.name(), SasLog.LinePrefix.WARNING.name());
        }
        return answer;
    }

}
